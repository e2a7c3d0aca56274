package com.hpe.lft.sdkUtilities.reflection;

import com.hpe.lft.xmlSerializer.Property;

import java.util.Collection;
import java.util.List;

/**
 * The test object types of each technology and their description properties. An unknown
 * technology, type, property or enum is an IllegalArgumentException.
 */
public interface ITypeRegistryWrapper {

	public Collection<String> getTechnologies();

	public Collection<String> getTypesPerTechnology(String technology);

	public List<Property> getProperties(String technology, String type);

	public Property getProperty(String technology, String type, String name);

	public Collection<String> getEnumValues(String technology, String type, String enumType);

	public boolean getIsFlags(String technology, String type, String enumType);

	/**
	 * All the flags together for a flags enum, else the greatest value.
	 */
	public long getMaxValue(String technology, String type, String enumType);
}
