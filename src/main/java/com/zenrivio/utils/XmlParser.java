/*
 * Parses a flat XML raw resource into an array of XmlElement name/value pairs, using an inner SAX
 * handler that writes into the parser's own fields. The root element only creates the list; each
 * child element becomes one XmlElement whose value is the text gathered inside it. Configuration,
 * SAX and IO exceptions are caught and ignored before the list is converted to an array.
 */
package com.zenrivio.utils;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class XmlParser {

	/**
	 * Created when the root element starts; null until then.
	 */
	ArrayList<XmlElement> elements;
	/**
	 * Child element being read; null between children, so text outside a child is dropped.
	 */
	XmlElement current;
	/**
	 * Text gathered for current across characters calls, since SAX may split one text run into
	 * several calls.
	 */
	String text = "";

	/**
	 * A new parser for every call, because its fields hold the state of a single parse.
	 */
	public static XmlElement[] parseRawResource(Context context, int resId) {
		XmlParser me = new XmlParser();
		return me.parse(context, resId);
	}

	private XmlElement[] parse(Context context, int resId) {

		InputStream stream = context.getResources().openRawResource(resId);

		SAXParserFactory spf = SAXParserFactory.newInstance();
		SAXParser sp;
		try {
			sp = spf.newSAXParser();
			XMLReader reader = sp.getXMLReader();
			XmlHandler handler = new XmlHandler();
			reader.setContentHandler(handler);
			InputSource src = new InputSource(stream);
			reader.parse(src);
			
		} catch (ParserConfigurationException e) {
			//Ignore
		} catch (SAXException e) {
			// Ignore
		} catch (IOException e) {
			// Ignore
		} finally {
			try {
				stream.close();
			} catch (Exception ex) {
			}
		}
		return elements.toArray(new XmlElement[elements.size()]);

	}

	public class XmlHandler extends DefaultHandler {

		@Override
		public void startElement(String uri, String localName, String qName,
				Attributes attributes) throws SAXException {
			// The root element only starts the list; each child becomes an element
			if (elements == null) {
				elements = new ArrayList<XmlElement>();
			} else {
				// Expects one level under the root: in <a><b>x</b></a>, b replaces a as current,
				// so only b is added.
				current = new XmlElement(localName, "");
				super.startElement(uri, localName, qName, attributes);
			}
		}

		@Override
		public void startDocument() throws SAXException {
			super.startDocument();
		}

		@Override
		public void endElement(String uri, String localName, String qName)
				throws SAXException {
			if (current != null) {
				if (text != "") {
					// An element without text keeps the empty value it was created with.
					current.value = text;
					text = "";
				}
				elements.add(current);
				current = null;
			}
			super.endElement(uri, localName, qName);
		}

		@Override
		public void endDocument() throws SAXException {
			super.endDocument();
		}

		@Override
		public void characters(char[] ch, int start, int length)
				throws SAXException {
			if (current != null) {
				if (ch != null && length > 0) {
					// Cuts out the reported slice, e.g. start 4 and length 3 take characters 4 to
					// 6 of the buffer.
					text += new String(ch).substring(start, start + length);
				}
				super.characters(ch, start, length);
			}
		}

	}

}
