/*
 * Stand-in (see Browser): there is no browser process to start, so this only keeps the state.
 */
package com.teamdev.jxbrowser.chromium;

public class BrowserCore {

	private static boolean initialized;

	public static void initialize() {
		initialized = true;
	}

	public static boolean isInitialized() {
		return initialized;
	}

	public static void shutdown() {
		initialized = false;
	}
}
