/*
 * Stand-in (see Browser): a value that a script gave back to Java.
 */
package com.teamdev.jxbrowser.chromium;

import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;

public class JSValue {

	final Object value;

	JSValue(Object value) {
		this.value = value;
	}

	static JSValue wrap(Browser browser, Object value) {
		if (value instanceof Function) {
			return new JSFunction(browser, (Function) value);
		}
		if (value instanceof Scriptable && !(value instanceof CharSequence)) {
			return new JSObject(browser, (Scriptable) value);
		}
		return new JSValue(value instanceof CharSequence ? value.toString() : value);
	}

	public boolean isObject() {
		return false;
	}

	public boolean isFunction() {
		return false;
	}

	public boolean isBoolean() {
		return value instanceof Boolean;
	}

	public boolean isString() {
		return value instanceof String;
	}

	public boolean getBooleanValue() {
		return (Boolean) value;
	}

	public String getStringValue() {
		return (String) value;
	}

	public JSObject asObject() {
		return (JSObject) this;
	}

	public JSFunction asFunction() {
		return (JSFunction) this;
	}
}
