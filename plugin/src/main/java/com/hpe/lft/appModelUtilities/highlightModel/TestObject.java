package com.hpe.lft.appModelUtilities.highlightModel;

import com.hpe.lft.xmlSerializer.Property;

import java.util.List;

/**
 * A test object as the Design page sends it to be found: its type, its description and its
 * parent, up to the top-level one.
 */
public class TestObject {

	private String type;
	private List<Property> description;
	private TestObject parent;

	/**
	 * The description path from the top-level test object down to this one, a line each: the type,
	 * then name=value for each description property, separated by tabs.
	 */
	public String toPath() {
		StringBuilder line = new StringBuilder(type);
		if (description != null) {
			for (Property property : description) {
				line.append('\t').append(property.getName()).append('=').append(property.getValue());
			}
		}
		return parent == null ? line.toString() : parent.toPath() + "\n" + line;
	}
}
