/*
 * Writes an ApplicationModel as indented XML and reads one back from a reader or from a UTF-8
 * file. Both directions use one JAXB context that is built on first use and shared by all
 * instances. Each read builds its own namespace-aware SAX parser and hands it to the unmarshaller
 * in a SAXSource. The path overload opens the file and closes it once parsing ends.
 */
package com.hpe.lft.xmlSerializer;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.sax.SAXSource;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Reads and writes application model files.
 */
public class XmlSerializer {

	/**
	 * Null until getContext first runs; getContext is synchronized, so concurrent first calls
	 * build only one context.
	 */
	private static JAXBContext context;

	private static synchronized JAXBContext getContext() throws JAXBException {
		if (context == null) {
			// The runtime's own factory: inside OSGi the API's lookup of an implementation finds none.
			context = com.sun.xml.bind.v2.ContextFactory.createContext(new Class[] {ApplicationModel.class}, Collections.<String, Object>emptyMap());
		}
		return context;
	}

	public void serialize(ApplicationModel applicationModel, Writer writer) throws JAXBException {
		Marshaller marshaller = getContext().createMarshaller();
		marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
		marshaller.marshal(applicationModel, writer);
	}

	/**
	 * A parse error is a JAXBException whose cause tells what is wrong.
	 */
	public ApplicationModel deSerialize(Reader reader) throws SAXException, JAXBException {
		XMLReader xmlReader;
		try {
			SAXParserFactory parserFactory = SAXParserFactory.newInstance();
			parserFactory.setNamespaceAware(true);
			xmlReader = parserFactory.newSAXParser().getXMLReader();
		} catch (ParserConfigurationException e) {
			// A parser factory that cannot be configured surfaces as a SAXException, which keeps
			// the method's declared exceptions unchanged.
			throw new SAXException(e);
		}
		return (ApplicationModel) getContext().createUnmarshaller().unmarshal(new SAXSource(xmlReader, new InputSource(reader)));
	}

	public ApplicationModel deSerialize(String path) throws IOException, SAXException, JAXBException {
		try (Reader reader = Files.newBufferedReader(Paths.get(path), StandardCharsets.UTF_8)) {
			return deSerialize(reader);
		}
	}
}
