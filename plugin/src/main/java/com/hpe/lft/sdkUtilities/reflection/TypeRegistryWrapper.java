/*
 * Loads types.json into a shared static map of technologies on the first construction and answers
 * queries from it; later instances reuse the map. Each technology maps type names to their
 * property lists and enum names to their values, in file order since LinkedHashMap keeps it.
 * Lookups go through known, which turns a missing technology, type or enum into
 * IllegalArgumentException naming it.
 */
package com.hpe.lft.sdkUtilities.reflection;

import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.hpe.lft.xmlSerializer.Property;
import com.hpe.lft.xmlSerializer.PropertyTypeAdapter;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The type registry, read once from types.json beside this class.
 */
public class TypeRegistryWrapper implements ITypeRegistryWrapper {

	private static Map<String, Technology> technologies;

	static class Technology {
		LinkedHashMap<String, List<Property>> types;
		LinkedHashMap<String, EnumType> enums;
	}

	static class EnumType {
		boolean flags;
		LinkedHashMap<String, Long> values;
	}

	public TypeRegistryWrapper() {
		// The class lock keeps two threads that construct at once from both loading the file.
		synchronized (TypeRegistryWrapper.class) {
			if (technologies == null) {
				try (Reader reader = new InputStreamReader(TypeRegistryWrapper.class.getResourceAsStream("types.json"), StandardCharsets.UTF_8)) {
					technologies = new GsonBuilder().registerTypeAdapter(Property.class, new PropertyTypeAdapter()).create()
							.fromJson(reader, new TypeToken<LinkedHashMap<String, Technology>>() {}.getType());
				} catch (IOException e) {
					throw new UncheckedIOException(e);
				}
			}
		}
	}

	@Override
	public Collection<String> getTechnologies() {
		return technologies.keySet();
	}

	@Override
	public Collection<String> getTypesPerTechnology(String technology) {
		return technology(technology).types.keySet();
	}

	@Override
	public List<Property> getProperties(String technology, String type) {
		return known(technology(technology).types.get(type), "type", type);
	}

	@Override
	public Property getProperty(String technology, String type, String name) {
		for (Property property : getProperties(technology, type)) {
			if (property.getName().equals(name)) {
				return property;
			}
		}
		// Reached only when no property matched, so it always throws.
		return known(null, "property", name);
	}

	@Override
	public Collection<String> getEnumValues(String technology, String type, String enumType) {
		return enumType(technology, type, enumType).values.keySet();
	}

	@Override
	public boolean getIsFlags(String technology, String type, String enumType) {
		return enumType(technology, type, enumType).flags;
	}

	@Override
	public long getMaxValue(String technology, String type, String enumType) {
		EnumType enumeration = enumType(technology, type, enumType);
		long maxValue = 0;
		for (long value : enumeration.values.values()) {
			// Flags are OR-ed, so 1, 2 and 4 give 7; otherwise the largest wins, so 1, 5 and 3
			// give 5. Both start at 0, so an enum with no values gives 0.
			maxValue = enumeration.flags ? maxValue | value : Math.max(maxValue, value);
		}
		return maxValue;
	}

	private Technology technology(String technology) {
		return known(technologies.get(technology), "technology", technology);
	}

	private EnumType enumType(String technology, String type, String enumType) {
		// Called only to check the type, so an unknown type fails even though enums are looked up
		// per technology, not per type.
		getProperties(technology, type);
		return known(technology(technology).enums.get(enumType), "enum", enumType);
	}

	private static <T> T known(T found, String kind, String name) {
		if (found == null) {
			throw new IllegalArgumentException("Unknown " + kind + ": " + name);
		}
		return found;
	}
}
