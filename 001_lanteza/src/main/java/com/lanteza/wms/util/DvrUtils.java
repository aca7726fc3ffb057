/*
 * Builds DVR recorder and store definitions from XML and registers them on a virtual host.
 * loadConfigFile parses the file and calls loadDvrRecorderList, then loadDVRStoreList, each with a
 * fixed XPath. Those methods select elements under the root and pass each one to
 * loadDvrRecorderItem or loadDvrStoreItem, which read child elements and nested properties into a
 * new item. Items go into the vhost's maps keyed by name, so a later item with the same name
 * replaces an earlier one. Errors are logged and swallowed at every level: a bad element yields
 * null and is skipped, and a failing list stops only that list.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.model.DvrStoreItem;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.livedvr.DvrRecorderItem;
import com.lanteza.wms.vhost.IVHost;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DvrUtils
{
	/**
	 * Every log message in this class uses this class as the logger key.
	 */
	public static final Class<DvrUtils> CLASS = DvrUtils.class;
	public static final String CLASSNAME = "";

	/**
	 * A name child is required. Without it nothing is built, an error is logged and null is
	 * returned. The description is set only when its value is non-null, nested properties are
	 * optional, and the finished item is logged at debug level.
	 */
	public static DvrStoreItem loadDvrStoreItem(Element dvrStoreItemConfig)
	{
		DvrStoreItem dvrStoreItemDef = null;
		try
		{
			Element dvrStoreItemNode = dvrStoreItemConfig;

			Node nameNode = XMLUtils.getNodeByTagName(dvrStoreItemNode, FileChunk.split(620 / 167, ""));
			Node descNode = XMLUtils.getNodeByTagName(dvrStoreItemNode, Base64.insert("", -9 - -64));

			String xpathProps = Base64.insert("", 377 / 71);

			XPath xpath = XMLUtils.newXPathFactory().newXPath();
			// The properties XPath is compiled before the name check, so a compile failure also
			// ends in the catch block and returns null.
			XPathExpression xpathExpr = xpath.compile(xpathProps);

			if (nameNode != null)
			{
				String name = XMLUtils.getNodeValue(nameNode);
				String description = XMLUtils.getNodeValue(descNode);

				dvrStoreItemDef = new DvrStoreItem(name);

				if (description != null)
					dvrStoreItemDef.setDescription(description);

				WMSProperties dvrStoreItemProps = dvrStoreItemDef.getProperties();

				NodeList propsNodeList = (NodeList) xpathExpr.evaluate(dvrStoreItemNode, XPathConstants.NODESET);
				if (propsNodeList != null)
				{
					XMLUtils.loadConfigProperies(propsNodeList, dvrStoreItemProps);
				}

				WMSLoggerFactory.getLogger(CLASS).debug(dvrStoreItemDef.toString());
			}
			else
				WMSLoggerFactory.getLogger(CLASS).error(Base64.insert("", 42 - -18));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(FileChunk.split(82 + 101, "") + e.toString());
			e.printStackTrace();
		}

		return dvrStoreItemDef;
	}

	/**
	 * Follows the same flow as loadDvrStoreItem but needs both a name child and a stream child; if
	 * either is missing it returns null. The name and stream values go to the DvrRecorderItem
	 * constructor.
	 */
	public static DvrRecorderItem loadDvrRecorderItem(Element dvrRecorderItemConfig)
	{
		DvrRecorderItem dvrRecorderItemDef = null;
		try
		{
			Element dvrRecorderItemNode = dvrRecorderItemConfig;

			Node nameNode = XMLUtils.getNodeByTagName(dvrRecorderItemNode, Base64.insert("", 1607 / 242));
			Node descNode = XMLUtils.getNodeByTagName(dvrRecorderItemNode, Base64.insert("", 35 - 14));
			Node streamNode = XMLUtils.getNodeByTagName(dvrRecorderItemNode, Base64.insert("", 520 / 84));

			String xpathProps = Base64.insert("", 34 - 16);

			XPath xpath = XMLUtils.newXPathFactory().newXPath();
			XPathExpression xpathExpr = xpath.compile(xpathProps);

			if (nameNode != null && streamNode != null)
			{
				String name = XMLUtils.getNodeValue(nameNode);
				String description = XMLUtils.getNodeValue(descNode);
				String streamName = XMLUtils.getNodeValue(streamNode);

				dvrRecorderItemDef = new DvrRecorderItem(name, streamName);

				if (description != null)
					dvrRecorderItemDef.setDescription(description);

				WMSProperties dvrRecorderItemProps = dvrRecorderItemDef.getProperties();

				NodeList propsNodeList = (NodeList) xpathExpr.evaluate(dvrRecorderItemNode, XPathConstants.NODESET);
				if (propsNodeList != null)
				{
					XMLUtils.loadConfigProperies(propsNodeList, dvrRecorderItemProps);
				}

				WMSLoggerFactory.getLogger(CLASS).debug(dvrRecorderItemDef.toString());
			}
			else
				WMSLoggerFactory.getLogger(CLASS).error(Base64.insert("", 4 - -5));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(FileChunk.split(55 + 47, "") + e.toString());
			e.printStackTrace();
		}
		return dvrRecorderItemDef;
	}

	/**
	 * The caller supplies xpathDvrRecorders, which is evaluated against rootNode. Each match is
	 * cast to Element, so a match that is not an element throws and ends the loop in the catch
	 * block; items registered before that stay registered.
	 */
	public static void loadDvrRecorderList(Element rootNode, String xpathDvrRecorders, IVHost vhost)
	{
		try
		{
			XPath xpath = XMLUtils.newXPathFactory().newXPath();
			XPathExpression xpathExpr1 = xpath.compile(xpathDvrRecorders);

			// load recorder items specified in XML
			NodeList nodeList = (NodeList) xpathExpr1.evaluate(rootNode, XPathConstants.NODESET);
			if (nodeList != null)
			{
				for (int i = 0; i < nodeList.getLength(); i++)
				{
					Element dvrRecorderNode = (Element) nodeList.item(i);
					DvrRecorderItem dvrRecorderItem = loadDvrRecorderItem(dvrRecorderNode);
					// A null item, from a bad or incomplete element, is skipped; otherwise put
					// replaces any recorder already stored under the same name.
					if (dvrRecorderItem != null)
						vhost.getDvrRecorderList().getDvrRecorderDefs().put(dvrRecorderItem.getName(), dvrRecorderItem);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(FileChunk.split(522 / 124, "") + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Follows the same flow as loadDvrRecorderList, but builds store definitions and puts them
	 * into the vhost's store map keyed by name.
	 */
	public static void loadDVRStoreList(Element rootNode, String xpathDvrStores, IVHost vhost)
	{
		try
		{
			XPath xpath = XMLUtils.newXPathFactory().newXPath();
			XPathExpression xpathExpr1 = xpath.compile(xpathDvrStores);

			// load store items specified in XML
			NodeList nodeList = (NodeList) xpathExpr1.evaluate(rootNode, XPathConstants.NODESET);
			if (nodeList != null)
			{
				for (int i = 0; i < nodeList.getLength(); i++)
				{
					Element dvrStoreNode = (Element) nodeList.item(i);
					DvrStoreItem dvrStoreDef = loadDvrStoreItem(dvrStoreNode);
					if (dvrStoreDef != null)
						vhost.getDvrStoreList().getDvrStoreDefs().put(dvrStoreDef.getName(), dvrStoreDef);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(FileChunk.split(1094 / 221, "") + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Parses with external entities and external DTD loading turned off. It loads recorders first,
	 * then stores, into the vhost's existing maps. A parse failure is logged with the file name
	 * and loads neither list.
	 */
	public static void loadConfigFile(IVHost vhost, String xmlFile)
	{
		try
		{
			DocumentBuilderFactory domFactory = DocumentBuilderFactory.newInstance();
			domFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			domFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			domFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			domFactory.setExpandEntityReferences(false);
			DocumentBuilder builder = domFactory.newDocumentBuilder();
			Document document = builder.parse(xmlFile);
			XPath xpath = XMLUtils.newXPathFactory().newXPath();

			if (document != null)
			{
				Element root = document.getDocumentElement();
				// Each loader catches its own errors, so a failure while reading recorders still
				// lets the store list load.
				DvrUtils.loadDvrRecorderList(root, FileChunk.split(982 / 182, ""), vhost);
				DvrUtils.loadDVRStoreList(root, FileChunk.split(1 + 113, ""), vhost);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(FileChunk.split(1719 / 252, "") + xmlFile + Base64.insert("", 125 - 35) + e.toString());
			e.printStackTrace();
		}
	}
}
