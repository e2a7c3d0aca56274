/*
 * Stand-in (see Browser): the kinds of browser; this one draws nothing either way.
 */
package com.teamdev.jxbrowser.chromium;

public enum BrowserType {
	HEAVYWEIGHT, LIGHTWEIGHT
}
