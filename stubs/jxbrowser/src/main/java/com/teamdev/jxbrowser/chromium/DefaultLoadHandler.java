/*
 * Stand-in (see Browser).
 */
package com.teamdev.jxbrowser.chromium;

public class DefaultLoadHandler {
	public boolean canNavigateOnBackspace() {
		return true;
	}
}
