package com.hpe.lft.xmlSerializer;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;

/**
 * A test object of the model: its description properties, the image and the visual relations
 * that the Design page stores on it (each relation a property: its kind as the type, the related
 * test object as the value), and its children.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class TestObject {

	@XmlAttribute
	private String name;
	@XmlAttribute
	private String type;
	@XmlAttribute
	private String technology;
	@XmlElementWrapper(name = "Description")
	@XmlElement(name = "Property")
	private List<Property> description = new ArrayList<Property>();
	@XmlAttribute
	private String imageName;
	@XmlElement(name = "Image")
	private String image;
	@XmlElementWrapper(name = "VisualRelations")
	@XmlElement(name = "Property")
	private List<Property> visualRelations = new ArrayList<Property>();
	@XmlElement(name = "TestObject")
	private List<TestObject> children = new ArrayList<TestObject>();

	public String getName() {
		return name;
	}

	public String getType() {
		return type;
	}

	public List<TestObject> getChildren() {
		return children;
	}

	@Override
	public boolean equals(Object other) {
		if (!(other instanceof TestObject)) {
			return false;
		}
		TestObject testObject = (TestObject) other;
		return Objects.equals(name, testObject.name) && Objects.equals(type, testObject.type)
				&& Objects.equals(technology, testObject.technology) && Objects.equals(description, testObject.description)
				&& Objects.equals(imageName, testObject.imageName) && Objects.equals(image, testObject.image)
				&& Objects.equals(visualRelations, testObject.visualRelations) && Objects.equals(children, testObject.children);
	}

	@Override
	public int hashCode() {
		return Objects.hash(name, type, technology, description, imageName, image, visualRelations, children);
	}
}
