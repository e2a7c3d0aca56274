/*
 * Stand-in for the browser that the Design page runs in (the real one is served by no registry).
 * It draws nothing: it runs the page's scripts in Rhino, so the page's bridge and the Java
 * callbacks really call each other. Loading is asynchronous, as in a real browser.
 */
package com.teamdev.jxbrowser.chromium;

import com.teamdev.jxbrowser.chromium.events.LoadEvent;
import com.teamdev.jxbrowser.chromium.events.LoadAdapter;

import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

public class Browser {

	private static final Pattern SCRIPT = Pattern.compile("<script([^>]*)>(.*?)</script>", Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
	private static final Pattern SRC = Pattern.compile("src\\s*=\\s*[\"']([^\"']*)[\"']");
	// The little of the DOM that the page and the automation injection use: elements keep what is
	// set on them, and a script element with a src is loaded and run when it is appended.
	private static final String DOCUMENT = "var window = this;"
			+ "function __element(tag) { return { tagName: tag.toUpperCase(), children: [], style: {},"
			+ " appendChild: function (c) { this.children.push(c); if (c.tagName == 'SCRIPT' && c.src) __loadScript(c.src); return c; } }; }"
			+ "var document = { head: __element('head'), body: __element('body'), elements: {},"
			+ " createElement: __element,"
			+ " getElementById: function (id) { return this.elements[id] || (this.elements[id] = __element('div')); } };"
			+ "document.documentElement = { getElementsByTagName: function (tag) { return tag == 'head' ? [document.head] : [document.body]; } };";

	private final List<LoadAdapter> loadListeners = new CopyOnWriteArrayList<>();
	private ScriptableObject scope;
	private URI pageUri;
	private boolean disposed;

	/**
	 * The type is ignored. JxBrowser picks heavyweight or lightweight rendering from it, while
	 * this stub renders nothing either way.
	 */
	public Browser(BrowserType type) {
	}

	public void addLoadListener(LoadAdapter listener) {
		loadListeners.add(listener);
	}

	/**
	 * The handler is dropped. Unlike JxBrowser, this stub never consults it,
	 * canNavigateOnBackspace included.
	 */
	public void setLoadHandler(DefaultLoadHandler handler) {
	}

	public String getRemoteDebuggingURL() {
		return null;
	}

	public void loadURL(String url) {
		pageUri = url.contains(":/") ? URI.create(url) : new java.io.File(url).toURI();
		Thread loader = new Thread(() -> {
			try {
				String html = read(pageUri);
				synchronized (this) {
					Context cx = Context.enter();
					try {
						scope = cx.initStandardObjects();
						ScriptableObject.putProperty(scope, "__loadScript", new BaseFunction() {
							@Override
							public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
								runScriptFrom(cx, String.valueOf(args[0]));
								return null;
							}
						});
						cx.evaluateString(scope, DOCUMENT, "document", 1, null);
						Matcher script = SCRIPT.matcher(html);
						while (script.find()) {
							Matcher src = SRC.matcher(script.group(1));
							if (src.find()) {
								runScriptFrom(cx, src.group(1));
							} else {
								cx.evaluateString(scope, script.group(2), pageUri.toString(), 1, null);
							}
						}
					} finally {
						Context.exit();
					}
				}
				for (LoadAdapter listener : loadListeners) {
					listener.onDocumentLoadedInMainFrame(new LoadEvent(this));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}, "Browser page loader");
		loader.setDaemon(true);
		loader.start();
	}

	private void runScriptFrom(Context cx, String src) {
		URI uri = pageUri.resolve(src);
		try {
			cx.evaluateString(scope, read(uri), uri.toString(), 1, null);
		} catch (java.io.IOException e) {
			throw Context.reportRuntimeError("Failed to load script " + uri + ": " + e);
		}
	}

	private static String read(URI uri) throws java.io.IOException {
		try (InputStream in = uri.toURL().openStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	public synchronized JSValue executeJavaScriptAndReturnValue(String javaScript) {
		if (scope == null || disposed) {
			return JSValue.wrap(this, null);
		}
		Context cx = Context.enter();
		try {
			return JSValue.wrap(this, cx.evaluateString(scope, javaScript, "executeJavaScript", 1, null));
		} finally {
			Context.exit();
		}
	}

	synchronized Object call(org.mozilla.javascript.Function function, Scriptable thisObject, Object... args) {
		Context cx = Context.enter();
		try {
			Object[] jsArgs = new Object[args.length];
			for (int i = 0; i < args.length; i++) {
				jsArgs[i] = args[i] instanceof JSObject ? ((JSObject) args[i]).scriptable : Context.javaToJS(args[i], scope);
			}
			return function.call(cx, scope, thisObject, jsArgs);
		} finally {
			Context.exit();
		}
	}

	Scriptable getScope() {
		return scope;
	}

	public void dispose() {
		disposed = true;
		scope = null;
	}
}
