/*
 * Stand-in (see Browser): a script function that Java can call.
 */
package com.teamdev.jxbrowser.chromium;

import org.mozilla.javascript.Function;

public class JSFunction extends JSObject {

	JSFunction(Browser browser, Function function) {
		super(browser, function);
	}

	@Override
	public boolean isFunction() {
		return true;
	}

	public JSValue invoke(JSObject thisObject, Object... args) {
		return wrap(browser, browser.call((Function) scriptable, thisObject == null ? browser.getScope() : thisObject.scriptable, args));
	}
}
