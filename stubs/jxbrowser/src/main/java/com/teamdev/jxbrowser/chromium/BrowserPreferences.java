/*
 * Stand-in (see Browser): this browser has no engine to pass switches to, so they are dropped.
 */
package com.teamdev.jxbrowser.chromium;

public class BrowserPreferences {
	public static void setChromiumSwitches(String... switches) {
	}
}
