/*
 * Stand-in (see com.teamdev.jxbrowser.chromium.Browser): tells which system this runs on.
 */
package com.teamdev.jxbrowser.chromium.internal;

public class Environment {
	public static boolean isMac() {
		return System.getProperty("os.name", "").toLowerCase().startsWith("mac");
	}
}
