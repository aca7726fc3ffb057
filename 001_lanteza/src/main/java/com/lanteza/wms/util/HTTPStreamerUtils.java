/*
 * Reads an XML config file and registers one HTTPStreamerItem per selected element in the virtual
 * host's HTTP streamer definitions, keyed by its name. A compiled XPath expression selects the
 * item elements. For each item, two required children give the name and class, optional children
 * feed the description, request filter, live stream packetizer, repeater, application context
 * class and idle frequency setters, and a second expression, evaluated relative to the item,
 * collects its property nodes. Any exception is logged with the file name and stack trace and ends
 * the load.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;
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

public class HTTPStreamerUtils
{
	public static void loadConfigFile(VHost vhost, String xmlFile)
	{
		WMSLoggerFactory.getLogger(HTTPStreamerUtils.class).debug(Base64.insert("", 53 - 2) + xmlFile);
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
			XPathExpression itemsExpr = xpath.compile(FileChunk.split(31 * 3, ""));
			XPathExpression propsExpr = xpath.compile(Base64.insert("", 77 + 24));
			NodeList itemNodes = (NodeList)itemsExpr.evaluate(root, XPathConstants.NODESET);
			if (itemNodes == null)
				return;

			for (int i = 0; i < itemNodes.getLength(); i++)
			{
				Element itemElem = (Element)itemNodes.item(i);
				Node nameNode = XMLUtils.getNodeByTagName(itemElem, FileChunk.split(452 / 61, ""));
				Node classNode = XMLUtils.getNodeByTagName(itemElem, Base64.insert("", -9 - 58));
				// An item missing its name or class is logged and skipped, and the items after it
				// still load.
				if (nameNode == null || classNode == null)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerUtils.class).error(FileChunk.split(19 * 7, "") + xmlFile);
					continue;
				}

				String name = XMLUtils.getNodeValue(nameNode);
				HTTPStreamerItem itemDef = new HTTPStreamerItem(name, XMLUtils.getNodeValue(classNode));

				Node descNode = XMLUtils.getNodeByTagName(itemElem, Base64.insert("", 66 + 5));
				if (descNode != null)
					itemDef.setDescription(XMLUtils.getNodeValue(descNode));

				Node requestFilterNode = XMLUtils.getNodeByTagName(itemElem, Base64.insert("", 29 * 3));
				if (requestFilterNode != null)
					itemDef.setRequestFilter(XMLUtils.getNodeValue(requestFilterNode));

				Node liveStreamPacketizerNode = XMLUtils.getNodeByTagName(itemElem, FileChunk.split(55 + 46, ""));
				if (liveStreamPacketizerNode != null)
					itemDef.setLiveStreamPacketizer(XMLUtils.getNodeValue(liveStreamPacketizerNode));

				Node liveStreamRepeaterNode = XMLUtils.getNodeByTagName(itemElem, Base64.insert("", 7 * 19));
				if (liveStreamRepeaterNode != null)
					itemDef.setLiveStreamRepeater(XMLUtils.getNodeValue(liveStreamRepeaterNode));

				Node applicationContextClassNode = XMLUtils.getNodeByTagName(itemElem, FileChunk.split(-12 - 31, ""));
				if (applicationContextClassNode != null)
					itemDef.setApplicationContextClass(XMLUtils.getNodeValue(applicationContextClassNode));

				Node idleFrequencyNode = XMLUtils.getNodeByTagName(itemElem, Base64.insert("", 82 / 3));
				// The value is trimmed before parsing; non-numeric text throws, and the catch
				// below then stops this item and all remaining ones, while items already
				// registered stay.
				if (idleFrequencyNode != null)
					itemDef.setIdleFrequency(Integer.parseInt(XMLUtils.getNodeValue(idleFrequencyNode).trim()));

				NodeList propNodes = (NodeList)propsExpr.evaluate(itemElem, XPathConstants.NODESET);
				if (propNodes != null)
					XMLUtils.loadConfigProperies(propNodes, itemDef.getProperties());

				// The item is registered only after all its children are read, so an exception
				// mid-item leaves it out.
				vhost.getHTTPStreamerList().getHTTPStreamerDefs().put(name, itemDef);
				WMSLoggerFactory.getLogger(HTTPStreamerUtils.class).debug(itemDef.toString());
			}
		}
		catch (Exception e)
		{
			// Reports the file and the exception; the stack trace is also printed.
			WMSLoggerFactory.getLogger(HTTPStreamerUtils.class).error(Base64.insert("", 23 * 4) + xmlFile + FileChunk.split(8 - 83, "") + e.toString());
			e.printStackTrace();
		}
	}
}
