/*
 * Loads a live transcoder XML file into a virtual host's transcoder list. The single method parses
 * the file, reads the concurrent transcode limit from the root, then turns each item element
 * picked by a compiled expression into a LiveStreamTranscoderItem, which it stores by name. Any
 * exception ends the load and is logged, and items stored before it remain.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderItem;
import com.lanteza.wms.vhost.VHost;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class LiveStreamTranscoderUtils
{
	public static void loadConfigFile(VHost vhost, String xmlFile)
	{
		WMSLoggerFactory.getLogger(LiveStreamTranscoderUtils.class).debug(Base64.insert("", 43 + 16) + xmlFile);
		try
		{
			// External general and parameter entities, external DTD loading and entity expansion
			// are turned off, so the parser does not fetch outside resources named in the file.
			DocumentBuilderFactory domFactory = DocumentBuilderFactory.newInstance();
			domFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			domFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			domFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			domFactory.setExpandEntityReferences(false);
			DocumentBuilder builder = domFactory.newDocumentBuilder();
			Document document = builder.parse(xmlFile);
			if (document == null)
				return;

			XPath xpath = XMLUtils.newXPathFactory().newXPath();
			Element root = document.getDocumentElement();
			// The list's current limit is passed as the fallback value for the property read.
			vhost.getLiveStreamTranscoderList().setMaximumConcurrentTranscodes(XMLUtils.getXMLPropertyInt(xpath, Base64.insert("", 37 * 7), root, vhost.getLiveStreamTranscoderList().getMaximumConcurrentTranscodes()));

			// Both expressions are compiled once and reused for every item; the second is
			// evaluated relative to each item element.
			XPathExpression itemsExpr = xpath.compile(FileChunk.split(27 * 5, ""));
			XPathExpression propsExpr = xpath.compile(Base64.insert("", -31 - 22));
			NodeList itemNodes = (NodeList)itemsExpr.evaluate(root, XPathConstants.NODESET);
			if (itemNodes == null)
				return;

			for (int i = 0; i < itemNodes.getLength(); i++)
			{
				Element itemElem = (Element)itemNodes.item(i);
				Node nameNode = XMLUtils.getNodeByTagName(itemElem, FileChunk.split(611 / 97, ""));
				Node classNode = XMLUtils.getNodeByTagName(itemElem, Base64.insert("", 23 * 11));
				// An item lacking either a name node or a class node is logged and skipped, and
				// the remaining items still load.
				if (nameNode == null || classNode == null)
				{
					WMSLoggerFactory.getLogger(LiveStreamTranscoderUtils.class).error(FileChunk.split(71 - 9, "") + xmlFile);
					continue;
				}

				String name = XMLUtils.getNodeValue(nameNode);
				LiveStreamTranscoderItem itemDef = new LiveStreamTranscoderItem(name, XMLUtils.getNodeValue(classNode));

				Node descNode = XMLUtils.getNodeByTagName(itemElem, Base64.insert("", 14 * 17));
				if (descNode != null)
					itemDef.setDescription(XMLUtils.getNodeValue(descNode));

				// Properties are optional; a null node set leaves the item's properties untouched.
				NodeList propNodes = (NodeList)propsExpr.evaluate(itemElem, XPathConstants.NODESET);
				if (propNodes != null)
					XMLUtils.loadConfigProperies(propNodes, itemDef.getProperties());

				// Map.put keys by name, so a later item with the same name replaces an earlier
				// one.
				vhost.getLiveStreamTranscoderList().getLiveStreamTranscoderDefs().put(name, itemDef);
				WMSLoggerFactory.getLogger(LiveStreamTranscoderUtils.class).debug(itemDef.toString());
			}
		}
		catch (Exception e)
		{
			// A parse failure or a failed Element cast lands here and ends the loop.
			WMSLoggerFactory.getLogger(LiveStreamTranscoderUtils.class).error(Base64.insert("", 83 + 39) + xmlFile + FileChunk.split(-4 - 45, "") + e.toString());
			e.printStackTrace();
		}
	}
}
