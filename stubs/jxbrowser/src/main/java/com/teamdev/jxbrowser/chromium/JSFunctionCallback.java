/*
 * Stand-in (see Browser): Java code that the page calls as a function.
 */
package com.teamdev.jxbrowser.chromium;

public interface JSFunctionCallback {
	Object invoke(Object... args);
}
