/*
 * Stand-in (see com.teamdev.jxbrowser.chromium.Browser).
 */
package com.teamdev.jxbrowser.chromium.events;

public class LoadAdapter {
	public void onDocumentLoadedInMainFrame(LoadEvent event) {
	}
}
