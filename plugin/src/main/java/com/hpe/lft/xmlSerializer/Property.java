/*
 * Holds one XML-bound property, with name, type and value attributes and nested Property elements,
 * used by JAXB for model files and by Gson through PropertyTypeAdapter. Two properties are equal
 * when all four fields are, the nested lists compared in order, and hashCode hashes the same
 * fields so the two agree.
 */
package com.hpe.lft.xmlSerializer;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

/**
 * A property: of a test object's description, of a type in the type registry (where a group
 * property holds its inner properties), or a visual relation.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class Property {

	@XmlAttribute
	private String name;
	@XmlAttribute
	private String type;
	@XmlAttribute
	private String value;
	/**
	 * Starts as an empty list, so a property built without nested elements equals another whose
	 * list is also empty.
	 */
	@XmlElement(name = "Property")
	private List<Property> properties = new ArrayList<Property>();

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public List<Property> getProperties() {
		return properties;
	}

	@Override
	public boolean equals(Object other) {
		if (!(other instanceof Property)) {
			return false;
		}
		Property property = (Property) other;
		return Objects.equals(name, property.name) && Objects.equals(type, property.type)
				&& Objects.equals(value, property.value) && Objects.equals(properties, property.properties);
	}

	@Override
	public int hashCode() {
		return Objects.hash(name, type, value, properties);
	}
}
