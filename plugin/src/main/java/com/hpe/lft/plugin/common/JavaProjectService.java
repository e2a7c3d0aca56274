package com.hpe.lft.plugin.common;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Status;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.IPackageFragment;
import org.eclipse.jdt.core.IPackageFragmentRoot;
import org.eclipse.jdt.core.JavaCore;

public class JavaProjectService {

	/**
	 * The Java package of the file's folder; the default package ("") at the root of a source
	 * folder and outside of one.
	 */
	public static String getPackageNameFromFile(IFile file) {
		IJavaElement folder = JavaCore.create(file.getParent());
		return folder instanceof IPackageFragment ? folder.getElementName() : "";
	}

	/**
	 * Writes ClassName.java into the package of the project's first source folder, making the
	 * package if needed and replacing the file if it is there.
	 */
	public static void createApplicationModelJavaFile(String code, IJavaProject javaProject, String packageName, String className) throws CoreException {
		for (IPackageFragmentRoot root : javaProject.getPackageFragmentRoots()) {
			if (root.getKind() == IPackageFragmentRoot.K_SOURCE) {
				IPackageFragment javaPackage = root.createPackageFragment(packageName, true, null);
				javaPackage.createCompilationUnit(className + ".java", code, true, null);
				return;
			}
		}
		throw new CoreException(Status.error("The project has no source folder: " + javaProject.getElementName()));
	}
}
