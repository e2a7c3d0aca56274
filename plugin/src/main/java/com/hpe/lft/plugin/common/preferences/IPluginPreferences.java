package com.hpe.lft.plugin.common.preferences;

/**
 * What the user chose not to be asked again.
 */
public interface IPluginPreferences {

	public boolean getAppModelDontShowSingleDeleteConfirmation();

	public void setAppModelDontShowSingleDeleteConfirmation(boolean value);

	public boolean getAppModelDontShowVriDeleteConfirmation();

	public void setAppModelDontShowVriDeleteConfirmation(boolean value);
}
