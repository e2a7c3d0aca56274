/*
 * Reads and writes the plug-in's boolean preferences in the workspace instance scope, each false
 * when never set. Every setter flushes at once so that the choice is stored right away; a flush
 * failure is only logged. The theme is read from the Eclipse theme node, not from the plug-in's
 * own node.
 */
package com.hpe.lft.plugin.common.preferences;

import com.hpe.lft.commonUtilities.Logger;
import com.hpe.lft.logger.ILeanFTLogger;

import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.osgi.service.prefs.BackingStoreException;

/**
 * The preferences, kept in the plug-in's node of the workspace's Eclipse preferences.
 */
public class EclipsePluginPreferencesImpl implements IPluginPreferences {

	public static final String NODE = "com.hp.lft.appmodel.editor";
	public static final String DONT_SHOW_SINGLE_DELETE_CONFIRMATION = "appModelDontShowSingleDeleteConfirmation";
	public static final String DONT_SHOW_VRI_DELETE_CONFIRMATION = "appModelDontShowVriDeleteConfirmation";
	public static final String PLUGIN_DISABLED = "pluginDisabled";
	// Where Eclipse keeps the theme that Window > Preferences > Appearance set.
	private static final String THEME_NODE = "org.eclipse.e4.ui.css.swt.theme";

	private static ILeanFTLogger logger = Logger.getLogger(EclipsePluginPreferencesImpl.class);
	/**
	 * Fetched once per object and shared by all the getters and setters.
	 */
	private final IEclipsePreferences preferences = InstanceScope.INSTANCE.getNode(NODE);

	@Override
	public boolean getAppModelDontShowSingleDeleteConfirmation() {
		return preferences.getBoolean(DONT_SHOW_SINGLE_DELETE_CONFIRMATION, false);
	}

	@Override
	public void setAppModelDontShowSingleDeleteConfirmation(boolean value) {
		preferences.putBoolean(DONT_SHOW_SINGLE_DELETE_CONFIRMATION, value);
		flush();
	}

	@Override
	public boolean getAppModelDontShowVriDeleteConfirmation() {
		return preferences.getBoolean(DONT_SHOW_VRI_DELETE_CONFIRMATION, false);
	}

	@Override
	public void setAppModelDontShowVriDeleteConfirmation(boolean value) {
		preferences.putBoolean(DONT_SHOW_VRI_DELETE_CONFIRMATION, value);
		flush();
	}

	public boolean getPluginDisabled() {
		return preferences.getBoolean(PLUGIN_DISABLED, false);
	}

	public Theme getTheme() {
		// Any theme id containing "dark" counts as dark; an unset id reads as the empty string and
		// gives LIGHT.
		String themeId = InstanceScope.INSTANCE.getNode(THEME_NODE).get("themeid", "");
		return themeId.contains("dark") ? Theme.DARK : Theme.LIGHT;
	}

	private void flush() {
		try {
			preferences.flush();
		} catch (BackingStoreException e) {
			logger.error("Failed to store the preferences", e);
		}
	}
}
