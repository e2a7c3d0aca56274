/*
 * Focus notifications and a focus query that each editor page implements.
 */
package com.hp.lft.appmodel.editor.ui;

public interface IApplicationModelEvents
{
	public void gotFocus();
	
	public void lostFocus();
	
	public boolean getIsFocused();
}
