/*
 * Helpers that read the XML configuration through DOM and XPath. Every getXMLProperty method goes
 * through evaluateNode, which logs an XPath error and returns null, so a bad expression looks the
 * same as a missing node and yields the default. Text always comes from getNodeValue, so values
 * are trimmed before they are parsed. loadConfigProperies selects a set of property elements and
 * turns each Name, Value and Type triple into a typed entry of a WMSProperties.
 */
package com.lanteza.util;

import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Reading of the XML configuration files.
 */
public class XMLUtils
{
	public static XPathFactory newXPathFactory()
	{
		// Each call creates a new factory; callers get their own XPath from it.
		return XPathFactory.newInstance();
	}

	/**
	 * The first element with the given tag name below elem, or null.
	 */
	public static Node getNodeByTagName(Element elem, String tagName)
	{
		if (elem == null)
			return null;
		// getElementsByTagName searches all descendants, not only direct children, and item(0) is
		// the first in document order, so a deeper match inside an earlier sibling wins.
		NodeList nodes = elem.getElementsByTagName(tagName);
		if (nodes == null || nodes.getLength() == 0)
			return null;
		return nodes.item(0);
	}

	/**
	 * The trimmed text of a node, or null.
	 */
	public static String getNodeValue(Node node)
	{
		if (node == null)
			return null;
		// getTextContent joins the text of every descendant, so an element with child elements
		// yields all their text run together.
		String value = node.getTextContent();
		return value == null ? null : value.trim();
	}

	public static String getNodeValue(Element elem)
	{
		return getNodeValue((Node)elem);
	}

	public static String getNodeValueByTagName(Element elem, String tagName)
	{
		return getNodeValue(getNodeByTagName(elem, tagName));
	}

	private static Node evaluateNode(XPath xpath, String expression, Element elem)
	{
		try
		{
			// Any evaluation error, including a result that is not a Node, ends in the catch below
			// and gives null.
			return (Node)xpath.evaluate(expression, elem, XPathConstants.NODE);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(XMLUtils.class).error("XMLUtils.evaluateNode[" + expression + "]: " + e.toString());
		}
		return null;
	}

	public static boolean getXMLPropertyExists(XPath xpath, String expression, Element elem)
	{
		// An expression that fails to evaluate also reports false, as if the node were absent.
		return evaluateNode(xpath, expression, elem) != null;
	}

	public static String getXMLPropertyStr(XPath xpath, String expression, Element elem)
	{
		return getXMLPropertyStr(xpath, expression, elem, null);
	}

	/**
	 * The text of the node the expression selects, or defaultValue if there is none.
	 */
	public static String getXMLPropertyStr(XPath xpath, String expression, Element elem, String defaultValue)
	{
		Node node = evaluateNode(xpath, expression, elem);
		if (node == null)
			return defaultValue;
		// A node that is present but empty gives "", not defaultValue.
		return getNodeValue(node);
	}

	public static int getXMLPropertyInt(XPath xpath, String expression, Element elem, int defaultValue)
	{
		String value = getXMLPropertyStr(xpath, expression, elem, null);
		// Empty text counts as missing, so an empty element gives defaultValue rather than a parse
		// error.
		if (value == null || value.length() == 0)
			return defaultValue;
		try
		{
			// The text is already trimmed, so " 8080 " parses as 8080.
			return Integer.parseInt(value);
		}
		catch (NumberFormatException e)
		{
			WMSLoggerFactory.getLogger(XMLUtils.class).warn("XMLUtils.getXMLPropertyInt[" + expression + "]: not a number: " + value);
		}
		return defaultValue;
	}

	public static boolean getXMLPropertyBool(XPath xpath, String expression, Element elem, boolean defaultValue)
	{
		String value = getXMLPropertyStr(xpath, expression, elem, null);
		if (value == null || value.length() == 0)
			return defaultValue;
		// Any text other than "true" (in any case) gives false, not the default; "yes" gives
		// false.
		return Boolean.parseBoolean(value);
	}

	/**
	 * Loads the property elements that the expression selects below root.
	 */
	public static void loadConfigProperies(Element root, String expression, WMSProperties props)
	{
		try
		{
			XPath xpath = newXPathFactory().newXPath();
			// A result that is not a NodeList, or an XPath error, is caught and logged, and props
			// is left as it was.
			NodeList nodes = (NodeList)xpath.evaluate(expression, root, XPathConstants.NODESET);
			if (nodes != null)
				loadConfigProperies(nodes, props);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(XMLUtils.class).error("XMLUtils.loadConfigProperies[" + expression + "]: " + e.toString());
		}
	}

	/**
	 * Loads property elements, each with a Name, a Value and an optional Type (Boolean, Integer,
	 * Long, Double; else String), into props.
	 */
	public static void loadConfigProperies(NodeList nodes, WMSProperties props)
	{
		for (int i = 0; i < nodes.getLength(); i++)
		{
			Node node = nodes.item(i);
			// Skips text and comment nodes between the property elements.
			if (!(node instanceof Element))
				continue;
			Element elem = (Element)node;

			String name = getNodeValueByTagName(elem, "Name");
			// Elements without a Name are skipped.
			if (name == null || name.length() == 0)
				continue;
			String value = getNodeValueByTagName(elem, "Value");
			String type = getNodeValueByTagName(elem, "Type");

			Object propValue = value;
			try
			{
				// The Type match ignores case; a missing or unknown Type keeps the value as a
				// String.
				if (value != null && type != null)
				{
					if (type.equalsIgnoreCase("Boolean"))
						propValue = Boolean.valueOf(value);
					else if (type.equalsIgnoreCase("Integer"))
						propValue = Integer.valueOf(value);
					else if (type.equalsIgnoreCase("Long"))
						propValue = Long.valueOf(value);
					else if (type.equalsIgnoreCase("Double"))
						propValue = Double.valueOf(value);
				}
			}
			catch (NumberFormatException e)
			{
				// After a failed parse propValue still holds the text, so Type Integer with Value
				// "abc" stores the String "abc".
				WMSLoggerFactory.getLogger(XMLUtils.class).warn("XMLUtils.loadConfigProperies[" + name + "]: not a " + type + ": " + value);
			}
			// Without a Value nothing is stored, and an existing property of that name stays as it
			// is.
			if (propValue != null)
				props.setProperty(name, propValue);
		}
	}
}
