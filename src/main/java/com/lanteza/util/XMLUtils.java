package com.lanteza.util;

import com.lanteza.wms.application.WMSProperties;

import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * XML helpers for the configuration files.
 */
public class XMLUtils
{
	public static XPathFactory newXPathFactory()
	{
		// A new factory on every call. XPath objects are not thread-safe.
		return XPathFactory.newInstance();
	}

	/**
	 * Returns the first direct child element with the given tag name, or null.
	 */
	public static Node getNodeByTagName(Element parent, String tagName)
	{
		if (parent == null)
			return null;
		NodeList children = parent.getChildNodes();
		// Searches direct children only, unlike Element.getElementsByTagName, which searches all
		// descendants.
		for (int i = 0; i < children.getLength(); i++)
		{
			Node child = children.item(i);
			if (child.getNodeType() == Node.ELEMENT_NODE && child.getNodeName().equals(tagName))
				return child;
		}
		return null;
	}

	/**
	 * Returns the trimmed text of a node, or null for a node without text.
	 */
	public static String getNodeValue(Node node)
	{
		if (node == null)
			return null;
		String value = node.getTextContent();
		// getTextContent joins the text of all descendants. An empty element gives "" rather than
		// null.
		return value == null ? null : value.trim();
	}

	/**
	 * Loads Property elements (Name, Value and an optional Type of String, Integer or Boolean)
	 * into props; a later property of the same name replaces an earlier one.
	 */
	public static void loadConfigProperties(NodeList propNodes, WMSProperties props)
	{
		for (int i = 0; i < propNodes.getLength(); i++)
		{
			Node propNode = propNodes.item(i);
			if (!(propNode instanceof Element))
				continue;
			String name = getNodeValue(getNodeByTagName((Element)propNode, "Name"));
			String value = getNodeValue(getNodeByTagName((Element)propNode, "Value"));
			String type = getNodeValue(getNodeByTagName((Element)propNode, "Type"));
			// Only a missing Name or Value element skips the property. An empty one gives "" and
			// is kept.
			if (name == null || value == null)
				continue;

			Object typedValue = value;
			// Type is compared case-insensitively. A missing or unrecognized type leaves the value
			// as a String.
			if ("Integer".equalsIgnoreCase(type))
			{
				try
				{
					// A value that is not an int keeps its String form.
					typedValue = Integer.valueOf(value);
				}
				catch (NumberFormatException e)
				{
				}
			}
			else if ("Boolean".equalsIgnoreCase(type))
				typedValue = Boolean.valueOf(value);
			props.setProperty(name, typedValue);
		}
	}
}
