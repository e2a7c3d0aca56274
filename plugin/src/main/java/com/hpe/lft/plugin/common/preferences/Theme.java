/*
 * The two appearance themes that getTheme tells apart.
 */
package com.hpe.lft.plugin.common.preferences;

public enum Theme {
	LIGHT, DARK
}
