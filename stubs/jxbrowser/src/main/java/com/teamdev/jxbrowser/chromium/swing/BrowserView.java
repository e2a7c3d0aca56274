/*
 * Stand-in (see com.teamdev.jxbrowser.chromium.Browser): a plain AWT component that draws
 * nothing, with the one child that takes the keyboard focus.
 */
package com.teamdev.jxbrowser.chromium.swing;

import com.teamdev.jxbrowser.chromium.Browser;

import java.awt.BorderLayout;
import java.awt.Canvas;
import java.awt.Container;

public class BrowserView extends Container {

	private static final long serialVersionUID = 1L;
	public BrowserView(Browser browser) {
		setLayout(new BorderLayout());
		add(new Canvas(), BorderLayout.CENTER);
	}
}
