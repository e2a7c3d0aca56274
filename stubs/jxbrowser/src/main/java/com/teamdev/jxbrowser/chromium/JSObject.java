/*
 * Stand-in (see Browser): a script object. A JSFunctionCallback set as a property becomes a
 * function that the page can call.
 */
package com.teamdev.jxbrowser.chromium;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

public class JSObject extends JSValue {

	final Browser browser;
	final Scriptable scriptable;

	JSObject(Browser browser, Scriptable scriptable) {
		super(scriptable);
		this.browser = browser;
		this.scriptable = scriptable;
	}

	@Override
	public boolean isObject() {
		return true;
	}

	public JSValue getProperty(String name) {
		synchronized (browser) {
			return wrap(browser, ScriptableObject.getProperty(scriptable, name));
		}
	}

	public boolean setProperty(String name, Object value) {
		synchronized (browser) {
			Object jsValue = value;
			if (value instanceof JSFunctionCallback) {
				JSFunctionCallback callback = (JSFunctionCallback) value;
				jsValue = new BaseFunction(browser.getScope(), ScriptableObject.getFunctionPrototype(browser.getScope())) {
					@Override
					public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
						Object[] javaArgs = new Object[args.length];
						for (int i = 0; i < args.length; i++) {
							Object arg = args[i] instanceof CharSequence ? args[i].toString() : args[i];
							javaArgs[i] = arg instanceof Scriptable ? wrap(browser, arg) : Context.jsToJava(arg, Object.class);
						}
						return Context.javaToJS(callback.invoke(javaArgs), scope);
					}
				};
			}
			ScriptableObject.putProperty(scriptable, name, jsValue);
			return true;
		}
	}
}
