/*
 * Converts a Property to and from a JSON object with name, type and value members and a properties
 * array, recursing into each nested property in both directions. Reading accepts a string, number
 * or boolean for the three text members, and drops JSON nulls and unknown members.
 */
package com.hpe.lft.xmlSerializer;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

/**
 * A property in the page's JSON. The page may give a value as a string, a number or a boolean;
 * the model keeps it as text.
 */
public class PropertyTypeAdapter extends TypeAdapter<Property> {

	@Override
	public void write(JsonWriter out, Property property) throws IOException {
		if (property == null) {
			out.nullValue();
			return;
		}
		out.beginObject();
		out.name("name").value(property.getName());
		out.name("type").value(property.getType());
		out.name("value").value(property.getValue());
		out.name("properties").beginArray();
		for (Property innerProperty : property.getProperties()) {
			write(out, innerProperty);
		}
		out.endArray();
		out.endObject();
	}

	@Override
	public Property read(JsonReader in) throws IOException {
		if (in.peek() == JsonToken.NULL) {
			in.nextNull();
			return null;
		}
		Property property = new Property();
		in.beginObject();
		while (in.hasNext()) {
			String field = in.nextName();
			// A JSON null for any member, properties included, leaves that field as the new
			// Property had it.
			if (in.peek() == JsonToken.NULL) {
				in.nextNull();
			} else if (field.equals("properties")) {
				in.beginArray();
				while (in.hasNext()) {
					property.getProperties().add(read(in));
				}
				in.endArray();
			} else if (field.equals("name") || field.equals("type") || field.equals("value")) {
				// nextString also accepts a number token and returns its text, so 5 becomes "5",
				// but a boolean needs nextBoolean, so true becomes "true".
				String text = in.peek() == JsonToken.BOOLEAN ? String.valueOf(in.nextBoolean()) : in.nextString();
				if (field.equals("name")) {
					property.setName(text);
				} else if (field.equals("type")) {
					property.setType(text);
				} else {
					property.setValue(text);
				}
			} else {
				in.skipValue();
			}
		}
		in.endObject();
		return property;
	}
}
