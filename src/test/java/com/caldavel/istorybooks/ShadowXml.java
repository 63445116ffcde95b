/*
 * A Robolectric shadow for android.util.Xml whose parse runs the app's SAX parsing on the JDK's
 * parser. Each call builds a new namespace-aware reader, hands it the caller's content handler and
 * feeds it the stream.
 */
package com.caldavel.istorybooks;

import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.SAXParserFactory;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * The device's XML parser (native Expat, which Robolectric lacks), on the JDK's namespace-aware SAX parser.
 */
@Implements(Xml.class)
public class ShadowXml {

	@Implementation
	public static void parse(InputStream in, Xml.Encoding encoding, ContentHandler contentHandler) throws IOException, SAXException {
		try {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			factory.setNamespaceAware(true);
			XMLReader reader = factory.newSAXParser().getXMLReader();
			reader.setContentHandler(contentHandler);
			InputSource source = new InputSource(in);
			// Xml.Encoding constants are named with underscores, while the parser wants charset
			// names, so UTF_8 becomes "UTF-8" and US_ASCII becomes "US-ASCII".
			source.setEncoding(encoding.name().replace('_', '-'));
			reader.parse(source);
		} catch (javax.xml.parsers.ParserConfigurationException e) {
			// Wrapped so that callers only ever see the exceptions the signature declares.
			throw new SAXException(e);
		}
	}
}
