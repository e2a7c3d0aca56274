package com.hpe.lft.plugin.common.codegeneration;

import com.hpe.lft.xmlSerializer.ApplicationModel;
import com.hpe.lft.xmlSerializer.TestObject;

import java.util.List;

/**
 * Makes the Java class of an application model: an accessor for each test object, so that
 * MyModel.parent().child() reaches the test object "child" under "parent".
 */
public class ApplicationModelCodeGenerator {

	/**
	 * Without a model, the class has no accessors when generateDefaultContent is set, and there is
	 * no class (null) when it is not.
	 */
	public static String generateCodeForApplicationModel(ApplicationModel applicationModel, String packageName, String className, boolean generateDefaultContent) {
		if (applicationModel == null && !generateDefaultContent) {
			return null;
		}
		StringBuilder code = new StringBuilder();
		if (!packageName.isEmpty()) {
			code.append("package ").append(packageName).append(";\n\n");
		}
		code.append("public class ").append(className).append(" {\n");
		if (applicationModel != null) {
			appendTestObjects(code, applicationModel.getTestObjects(), "static ", "\t", new int[1]);
		}
		return code.append("}\n").toString();
	}

	private static void appendTestObjects(StringBuilder code, List<TestObject> testObjects, String modifier, String indent, int[] classCount) {
		for (TestObject testObject : testObjects) {
			// Numbered class names, so that a test object named as one of its ancestors still compiles.
			String type = "TestObject" + (++classCount[0]);
			code.append(indent).append("public ").append(modifier).append(type).append(' ').append(toIdentifier(testObject.getName())).append("() {\n")
				.append(indent).append("\treturn new ").append(type).append("();\n")
				.append(indent).append("}\n\n")
				.append(indent).append("/** ").append(testObject.getType()).append(" */\n")
				.append(indent).append("public static class ").append(type).append(" {\n");
			appendTestObjects(code, testObject.getChildren(), "", indent + "\t", classCount);
			code.append(indent).append("}\n\n");
		}
	}

	/**
	 * The name with each character that Java does not allow in a name replaced by '_', as the
	 * Design page does when it copies a test object's code path.
	 */
	private static String toIdentifier(String name) {
		String identifier = name == null || name.isEmpty() ? "_" : name.replaceAll("[^A-Za-z0-9_$]", "_");
		return Character.isDigit(identifier.charAt(0)) ? "_" + identifier : identifier;
	}
}
