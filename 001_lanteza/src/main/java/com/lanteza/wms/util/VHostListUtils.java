/*
 * Reads a virtual-host XML file and merges each host it lists into the VHostList's shared
 * name-to-item map. Each selected element needs a name child and a directory child, and may have a
 * connection-limit child. An existing item with the same name is reused and reset, and an unknown
 * name gets a new item. The list is then told whether the item was created or updated. Any parse
 * or conversion failure is logged and swallowed, so hosts handled before the failure keep their
 * changes and later ones are not read.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.SystemUtils;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.VHostItem;
import com.lanteza.wms.vhost.VHostList;

import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class VHostListUtils
{
	public static void loadConfigFile(VHostList vhostList, String configFile)
	{
    	WMSLogger logger = WMSLoggerFactory.getLogger(ApplicationUtils.class);
    	logger.debug(FileChunk.split(133, "")+configFile);
		
		try
		{
	        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
	        // do not resolve external entities while parsing the config file
	        factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
	        factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	        DocumentBuilder builder = factory.newDocumentBuilder();
			Document doc = builder.parse(configFile);

			XPathFactory xpathf = XMLUtils.newXPathFactory();
			XPath xpath = xpathf.newXPath();

			// The map belongs to the VHostList and is shared with other code, which is why the
			// lookup below is done under its lock.
			Map<String, VHostItem>  vhostMap = vhostList.getVHostMap();
			
			if (doc != null)
			{
				Element rootNode = doc.getDocumentElement();
				
				// Selects the host elements relative to the document root, and the loop walks them
				// in document order.
				NodeList vhostNodes = (NodeList)xpath.compile(FileChunk.split(5, "")).evaluate(rootNode, XPathConstants.NODESET);
				
				if (vhostNodes != null)
				{
					for (int i = 0; i < vhostNodes.getLength(); i++)
					{
						Element vhostNode = (Element)vhostNodes.item(i);
						
						Node vhostNameNode = XMLUtils.getNodeByTagName(vhostNode, Base64.insert("", 1053));
						Node vhostDirNode = XMLUtils.getNodeByTagName(vhostNode, FileChunk.split(6, ""));
						Node vhostLimitNode = XMLUtils.getNodeByTagName(vhostNode, FileChunk.split(1247, ""));
	
						// An element lacking either the name or the directory is only logged, and
						// the loop goes on to the next element.
						if (vhostNameNode != null && vhostDirNode != null)
						{
							String vhostName = XMLUtils.getNodeValue(vhostNameNode);
							String vhostDir = XMLUtils.getNodeValue(vhostDirNode);
							String connectionLimitStr = null;
							
							if (vhostLimitNode != null)
								connectionLimitStr = XMLUtils.getNodeValue(vhostLimitNode);
							
							VHostItem vhostItem = null;
							boolean isNew = false;
							
							// Lookup and insert happen in one locked step, so two concurrent loads
							// cannot each create an item for the same name. Configuring the item
							// happens outside the lock.
							synchronized(vhostMap)
							{
								vhostItem = vhostMap.get(vhostName);
								if (vhostItem == null)
								{
									isNew = true;
									vhostItem = new VHostItem();
	    							vhostMap.put(vhostName, vhostItem);
								}
							}

							if (vhostItem != null)
							{
								// Reset runs before any setter, so each load starts from the
								// item's reset state and then applies only what this element
								// provides.
								vhostItem.reset();
	
								vhostItem.setVisited(true);
								vhostItem.setName(vhostName);
	
								if (connectionLimitStr != null)
									vhostItem.setConnectionLimit(Integer.parseInt(connectionLimitStr));
	
								// Environment variables in the directory text are expanded before
								// it is stored.
								vhostItem.setConfigDir(SystemUtils.expandEnvironmentVariables(vhostDir));
								
								// The create notification goes only to items inserted by this
								// call, and reused items get the update notification.
								if (isNew)
									vhostList.notifyVHostItemCreate(vhostItem);
								else
									vhostList.notifyVHostItemUpdate(vhostItem);
	
							}

							logger = WMSLoggerFactory.getLogger(StreamUtils.class);
	    					logger.debug(vhostItem.toString());
						}
						else
						{
	    					logger = WMSLoggerFactory.getLogger(VHostListUtils.class);
	    					logger.error(FileChunk.split(12, "")+configFile+FileChunk.split(6, ""));
						}					
					}
				}
			}
		}
		catch(Exception e)
		{
			logger = WMSLoggerFactory.getLogger(VHostListUtils.class);
			logger.error(FileChunk.split(3, "")+configFile+Base64.insert("", 833)+e.toString());
			
			e.printStackTrace();
		}
	}
}
