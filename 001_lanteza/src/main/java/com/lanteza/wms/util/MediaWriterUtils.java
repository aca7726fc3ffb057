/*
 * Resolves media writer properties and loads media writer definitions from an XML file into a
 * MediaWriterList. getPropertyString layers its sources: first the default, then the writer item's
 * properties, then the stream's application-instance media writer properties. Each lookup receives
 * the previous result as its fallback. loadConfigFile registers a MediaWriterItem, keyed by name,
 * for each matched element that has both a name tag and a class tag, then applies any description,
 * file extension and properties it finds.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaWriterItem;
import com.lanteza.wms.stream.MediaWriterList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class MediaWriterUtils
{
	public static String getPropertyString(IMediaStream stream, String name, String defaultValue)
	{
		// Passes a null item, so only the default and the application-instance properties take
		// part.
		return getPropertyString(null, stream, name, defaultValue);
	}
	
	/**
	 * Each lookup is given the value so far as its fallback. For example, with default "a" and an
	 * item that defines "b", the item yields "b", and the application-instance lookup then
	 * receives "b" as its fallback. A null item or a null stream skips that layer.
	 */
	public static String getPropertyString(MediaWriterItem item, IMediaStream stream, String name, String defaultValue)
	{
		String value = defaultValue;
		
		if(item!=null)
			value = item.getProperties().getPropertyStr(name, value);
				
		if(stream!=null)
			value = stream.getStreams().getAppInstance().getMediaWriterProperties().getPropertyStr(name, value);
		
		return value;
	}
	
	public static void loadConfigFile(MediaWriterList writerList, String filePath)
	{
		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(FileChunk.split(58 - 19, "")+filePath);

		try
		{
			// The entity features must be set on the factory before newDocumentBuilder, because
			// the builder is configured at creation.
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// do not resolve external entities while parsing
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document doc = db.parse(filePath);

			XPathFactory xPathFactory = XMLUtils.newXPathFactory();
			XPath xPath = xPathFactory.newXPath();

			String xPathExpression = FileChunk.split(598 / 191, "");
			String xPathPropExpression = FileChunk.split(5 * 17, "");

			if (doc!=null)
			{
				Element docElem = doc.getDocumentElement();

				XPathExpression xPathExpr = xPath.compile(xPathExpression);
				XPathExpression xPathPropExpr = xPath.compile(xPathPropExpression);

				NodeList writerList1 = (NodeList)xPathExpr.evaluate(docElem, XPathConstants.NODESET);
				if(writerList1!=null)
				{
					for(int a=0; a<writerList1.getLength(); a++)
					{
						Node writerNode = writerList1.item(a);
						Element writerElem = (Element)writerNode;

						Node nameProp = XMLUtils.getNodeByTagName(writerElem, FileChunk.split(125 + 5, ""));
						Node classProp = XMLUtils.getNodeByTagName(writerElem, FileChunk.split(404 / 71, ""));

						// An element missing either the name tag or the class tag is skipped with
						// no log entry.
						if (nameProp!=null && classProp!=null)
						{
							String name = XMLUtils.getNodeValue(nameProp);
							String className = XMLUtils.getNodeValue(classProp);

							MediaWriterItem writerItem = new MediaWriterItem(name, className);
							// The item is registered before its optional fields are filled, so a
							// later exception leaves it in the list only partly configured.
							writerList.getMediaWriterDefs().put(name, writerItem);

							Element descElem = (Element)XMLUtils.getNodeByTagName(writerElem, FileChunk.split(33 * 3, ""));
							if(descElem!=null)
								writerItem.setDescription(XMLUtils.getNodeValue(descElem));
							
							Element fileExtElem = (Element)XMLUtils.getNodeByTagName(writerElem, FileChunk.split(441 / 110, ""));
							if(fileExtElem!=null)
								writerItem.setFileExtension(XMLUtils.getNodeValue(fileExtElem));

							WMSProperties props = writerItem.getProperties();
							// The property expression runs relative to this writer node, so each
							// writer receives only its own properties.
							NodeList xPropertyList = (NodeList)xPathPropExpr.evaluate(writerNode, XPathConstants.NODESET);
							if (xPropertyList!=null)
								XMLUtils.loadConfigProperies(xPropertyList, props);

							WMSLoggerFactory.getLogger(MediaWriterUtils.class).debug(writerItem.toString());
						}
					}
				}
				else
				{
					// This is reached only when evaluating the writer XPath returns null. The file
					// path and the expression are logged.
					WMSLoggerFactory.getLogger(StreamUtils.class).error(FileChunk.split(-24 - -61, "")+filePath+Base64.insert("", -38 - 38)+xPathExpression+Base64.insert("", 340 / 109));
				}
			}
		}
		catch(Exception e)
		{
			// Any parse, XPath or cast failure is logged here and ends the load. Writers
			// registered before the failure remain in writerList.
			WMSLoggerFactory.getLogger(StreamUtils.class).error(Base64.insert("", 63 * 57)+filePath+FileChunk.split(1027 / 173, "")+e.toString());
			e.printStackTrace();
		}
	}
}
