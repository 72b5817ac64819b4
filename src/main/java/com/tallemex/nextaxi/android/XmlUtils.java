/*
 * Parses reply text into a DOM document and reads single values out of it by element name.
 * parseXmlString reports any failure, from building the parser to malformed text, by printing the
 * stack trace and returning null, so its result must be checked before elements are taken from it.
 */
package com.tallemex.nextaxi.android;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Helpers for the XML that dispatch and the map services send.
 */
public class XmlUtils {

	/**
	 * Parses XML text into a DOM document. Returns null when the text is not well-formed XML.
	 */
	public static Document parseXmlString(String xml) {
		try {
			// A fresh factory with default settings is made on each call. By default it is not
			// namespace-aware, so names are matched as written, prefix included.
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			DocumentBuilder builder = factory.newDocumentBuilder();
			InputSource source = new InputSource(new StringReader(xml));
			return builder.parse(source);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * The text of the first element named tag below parent, at any depth; "" when there is none.
	 * For example, the "lat" of a Places "location" element.
	 */
	public static String getValue(Element parent, String tag) {
		NodeList nodes = parent.getElementsByTagName(tag);
		if (nodes.getLength() == 0)
			return "";
		// getTextContent joins the text of every descendant, so a nested element's text comes
		// along with the element's own.
		return nodes.item(0).getTextContent();
	}
}
