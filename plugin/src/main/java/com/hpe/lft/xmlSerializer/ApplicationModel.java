package com.hpe.lft.xmlSerializer;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The root of an application model file: its top-level test objects. Equal to another root with
 * the same content.
 */
@XmlRootElement(name = "ApplicationModel")
@XmlAccessorType(XmlAccessType.FIELD)
public class ApplicationModel {

	@XmlElement(name = "TestObject")
	private List<TestObject> testObjects = new ArrayList<TestObject>();

	public List<TestObject> getTestObjects() {
		return testObjects;
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof ApplicationModel && testObjects.equals(((ApplicationModel) other).testObjects);
	}

	@Override
	public int hashCode() {
		return testObjects.hashCode();
	}
}
