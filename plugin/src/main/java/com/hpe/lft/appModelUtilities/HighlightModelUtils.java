/*
 * Turns JSON from the Design page into a test object or an application description with Gson,
 * using PropertyTypeAdapter for every Property so that nested descriptions parse the same way.
 */
package com.hpe.lft.appModelUtilities;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.hpe.lft.appModelUtilities.applicationInfo.ApplicationInfo;
import com.hpe.lft.appModelUtilities.highlightModel.TestObject;
import com.hpe.lft.xmlSerializer.Property;
import com.hpe.lft.xmlSerializer.PropertyTypeAdapter;

/**
 * Reads what the Design page sends for highlighting.
 */
public class HighlightModelUtils {

	private final Gson gson = new GsonBuilder().registerTypeAdapter(Property.class, new PropertyTypeAdapter()).create();

	public TestObject fromJson(String json) {
		return gson.fromJson(json, TestObject.class);
	}

	public ApplicationInfo toApplicationInfo(String json) {
		return gson.fromJson(json, ApplicationInfo.class);
	}
}
