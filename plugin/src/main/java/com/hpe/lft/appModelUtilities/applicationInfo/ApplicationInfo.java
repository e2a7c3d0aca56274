package com.hpe.lft.appModelUtilities.applicationInfo;

/**
 * An application that is open on the machine of the engine.
 */
public class ApplicationInfo {
	public String id;
	public String name;
	public String technology;
}
