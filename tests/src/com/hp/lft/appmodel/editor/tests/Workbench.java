package com.hp.lft.appmodel.editor.tests;

import com.hp.lft.appmodel.editor.ui.ApplicationModelEditor;
import com.hp.lft.appmodel.editor.ui.ApplicationModelWebControlEditor;
import com.teamdev.jxbrowser.chromium.Browser;
import com.teamdev.jxbrowser.chromium.JSValue;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;

/**
 * Test helpers: a Java project with a model file, the editor on it, and its Design page's script.
 */
class Workbench {

	static final String MODEL = "<ApplicationModel>"
			+ "<TestObject name=\"parent\" type=\"Browser\" technology=\"Web\"><Description><Property name=\"title\" value=\"Shop\"/></Description>"
			+ "<TestObject name=\"child\" type=\"Button\" technology=\"Web\"><Description><Property name=\"name\" value=\"Buy\"/></Description></TestObject>"
			+ "</TestObject></ApplicationModel>";

	static IWorkbenchPage page() {
		return PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
	}

	/**
	 * A new Java project with src as its source folder, and src/com/acme/MyModel.xml in it.
	 */
	static IFile javaProjectWithModel(String name, String xml) throws CoreException {
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(name);
		if (project.exists()) {
			project.delete(true, null);
		}
		project.create(null);
		project.open(null);
		IProjectDescription description = project.getDescription();
		description.setNatureIds(new String[] {JavaCore.NATURE_ID});
		project.setDescription(description, null);
		IFolder folder = project.getFolder("src");
		folder.create(true, true, null);
		folder.getFolder("com").create(true, true, null);
		folder.getFolder("com/acme").create(true, true, null);
		JavaCore.create(project).setRawClasspath(new IClasspathEntry[] {JavaCore.newSourceEntry(folder.getFullPath())}, null);
		IFile file = folder.getFile("com/acme/MyModel.xml");
		file.create(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)), true, null);
		return file;
	}

	static ApplicationModelEditor open(IFile file) throws Exception {
		ApplicationModelEditor editor = (ApplicationModelEditor) IDE.openEditor(page(), file);
		waitFor(() -> (Boolean) field(design(editor), "isLoaded"));
		return editor;
	}

	static ApplicationModelWebControlEditor design(ApplicationModelEditor editor) {
		return (ApplicationModelWebControlEditor) field(editor, "applicationModelWebControlEditor");
	}

	/**
	 * Runs a script in the Design page and gives its value as text.
	 */
	static String js(ApplicationModelEditor editor, String script) {
		Browser browser = (Browser) field(design(editor), "browser");
		JSValue value = browser.executeJavaScriptAndReturnValue("String(" + script + ")");
		return value.getStringValue();
	}

	static Object field(Object object, String name) {
		try {
			Field field = object.getClass().getDeclaredField(name);
			field.setAccessible(true);
			return field.get(object);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/**
	 * Calls a protected method of MultiPageEditorPart, with int arguments.
	 */
	static Object call(ApplicationModelEditor editor, String name, Object... arguments) {
		try {
			Class<?>[] types = new Class<?>[arguments.length];
			java.util.Arrays.fill(types, int.class);
			java.lang.reflect.Method method = org.eclipse.ui.part.MultiPageEditorPart.class.getDeclaredMethod(name, types);
			method.setAccessible(true);
			return method.invoke(editor, arguments);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/**
	 * Runs the UI's events until the condition holds, for 20 seconds at most.
	 */
	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		Display display = Display.getCurrent();
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			if (!display.readAndDispatch()) {
				Thread.sleep(10);
			}
		}
	}
}
