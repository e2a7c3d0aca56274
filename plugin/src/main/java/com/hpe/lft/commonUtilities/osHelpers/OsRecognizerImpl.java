/*
 * Maps os.name to Windows or Mac by prefix; every other name, even an empty one, gives Linux.
 */
package com.hpe.lft.commonUtilities.osHelpers;

public class OsRecognizerImpl {

	public String recognizeOs() {
		String name = System.getProperty("os.name", "");
		if (name.startsWith("Windows")) {
			return "Windows";
		}
		return name.startsWith("Mac") ? "Mac" : "Linux";
	}
}
