/*
 * Holds one preferences object for the plug-in, created by initPlugin and dropped by
 * cleanupPlugin, so getPluginPreferences returns null outside that span.
 */
package com.hpe.lft.plugin.common;

import com.hpe.lft.plugin.common.preferences.EclipsePluginPreferencesImpl;
import com.hpe.lft.plugin.common.preferences.IPluginPreferences;

/**
 * The plug-in's shared state, from initPlugin to cleanupPlugin.
 */
public class PluginService {

	private static final PluginService instance = new PluginService();
	private EclipsePluginPreferencesImpl pluginPreferences;

	public static PluginService getInstance() {
		return instance;
	}

	public void initPlugin() {
		pluginPreferences = new EclipsePluginPreferencesImpl();
	}

	public void cleanupPlugin() {
		pluginPreferences = null;
	}

	public IPluginPreferences getPluginPreferences() {
		return pluginPreferences;
	}

	/**
	 * Before initPlugin or after cleanupPlugin this throws NullPointerException.
	 */
	public boolean getPluginDisabled() {
		return pluginPreferences.getPluginDisabled();
	}
}
