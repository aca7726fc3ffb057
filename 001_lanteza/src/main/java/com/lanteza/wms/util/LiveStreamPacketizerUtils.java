/*
 * Reads an XML config file and registers one LiveStreamPacketizerItem per selected element in the
 * virtual host's live stream packetizer definitions, keyed by its name. A compiled XPath
 * expression selects the item elements. For each item, two required children give the name and
 * class, optional children feed the description, repeater player class, repeater receiver class
 * and repeater flag setters, and a second expression, evaluated relative to the item, collects its
 * property nodes. Any exception is logged with the file name and stack trace and ends the load.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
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

public class LiveStreamPacketizerUtils
{
	public static void loadConfigFile(VHost vhost, String xmlFile)
	{
		WMSLoggerFactory.getLogger(LiveStreamPacketizerUtils.class).debug(Base64.insert("", 17 * 3) + xmlFile);
		try
		{
			DocumentBuilderFactory domFactory = DocumentBuilderFactory.newInstance();
			// The parser loads no external entities or external DTD and doesn't expand entity
			// references, so a file relying on them won't resolve them.
			domFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			domFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			domFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			domFactory.setExpandEntityReferences(false);
			DocumentBuilder builder = domFactory.newDocumentBuilder();
			Document document = builder.parse(xmlFile);
			// No document means nothing is loaded.
			if (document == null)
				return;

			XPath xpath = XMLUtils.newXPathFactory().newXPath();
			Element root = document.getDocumentElement();

			// Both expressions are compiled once; the property one is evaluated per item element.
			XPathExpression itemsExpr = xpath.compile(FileChunk.split(88 - 27, ""));
			XPathExpression propsExpr = xpath.compile(Base64.insert("", 9 * 14));
			NodeList itemNodes = (NodeList)itemsExpr.evaluate(root, XPathConstants.NODESET);
			if (itemNodes == null)
				return;

			for (int i = 0; i < itemNodes.getLength(); i++)
			{
				Element itemElem = (Element)itemNodes.item(i);
				Node nameNode = XMLUtils.getNodeByTagName(itemElem, FileChunk.split(302 / 71, ""));
				Node classNode = XMLUtils.getNodeByTagName(itemElem, Base64.insert("", 47 + 48));
				// An item missing its name or class is logged and skipped, and the items after it
				// still load.
				if (nameNode == null || classNode == null)
				{
					WMSLoggerFactory.getLogger(LiveStreamPacketizerUtils.class).error(FileChunk.split(19 * 23, "") + xmlFile);
					continue;
				}

				String name = XMLUtils.getNodeValue(nameNode);
				LiveStreamPacketizerItem itemDef = new LiveStreamPacketizerItem(name, XMLUtils.getNodeValue(classNode));

				Node descNode = XMLUtils.getNodeByTagName(itemElem, Base64.insert("", 61 - 8));
				if (descNode != null)
					itemDef.setDescription(XMLUtils.getNodeValue(descNode));

				Node liveRepeaterPlayerClassNode = XMLUtils.getNodeByTagName(itemElem, FileChunk.split(13 * 7, ""));
				if (liveRepeaterPlayerClassNode != null)
					itemDef.setLiveRepeaterPlayerClass(XMLUtils.getNodeValue(liveRepeaterPlayerClassNode));

				Node liveRepeaterReceiverClassNode = XMLUtils.getNodeByTagName(itemElem, Base64.insert("", 41 + 2));
				if (liveRepeaterReceiverClassNode != null)
					itemDef.setLiveRepeaterReceiverClass(XMLUtils.getNodeValue(liveRepeaterReceiverClassNode));

				Node repeaterNode = XMLUtils.getNodeByTagName(itemElem, FileChunk.split(58 - 3, ""));
				if (repeaterNode != null)
					itemDef.setRepeater(Boolean.valueOf(XMLUtils.getNodeValue(repeaterNode).trim()).booleanValue());

				NodeList propNodes = (NodeList)propsExpr.evaluate(itemElem, XPathConstants.NODESET);
				if (propNodes != null)
					XMLUtils.loadConfigProperies(propNodes, itemDef.getProperties());

				// The item is registered only after all its children are read, so an exception
				// mid-item leaves it and the items after it out.
				vhost.getLiveStreamPacketizerList().getLiveStreamPacketizerDefs().put(name, itemDef);
				WMSLoggerFactory.getLogger(LiveStreamPacketizerUtils.class).debug(itemDef.toString());
			}
		}
		catch (Exception e)
		{
			// Reports the file and the exception; the stack trace is also printed.
			WMSLoggerFactory.getLogger(LiveStreamPacketizerUtils.class).error(Base64.insert("", 13 * 29) + xmlFile + FileChunk.split(713 / 92, "") + e.toString());
			e.printStackTrace();
		}
	}
}
