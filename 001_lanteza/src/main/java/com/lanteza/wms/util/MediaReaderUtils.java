/*
 * Reads media reader definitions from an XML file into a MediaReaderList. Each element matched by
 * the reader XPath needs both a name tag and a playlist-file tag, and elements lacking either are
 * skipped without a log entry. For each valid element, a MediaReaderItem is created and registered
 * by name. Then any description, file extension, content type and properties found in that element
 * are applied. Parse or evaluation failures are logged and end the load, leaving the items already
 * registered in the list.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.MediaReaderItem;
import com.lanteza.wms.stream.MediaReaderList;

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

public class MediaReaderUtils
{
	public static void loadConfigFile(MediaReaderList readerList, String filePath)
	{
		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(Base64.insert("", 343 / 69)+filePath);

		try
		{
			// The entity features are set on the factory before newDocumentBuilder, so the parser
			// created here does not resolve external general or parameter entities.
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// do not resolve external entities while parsing
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document doc = db.parse(filePath);

			XPathFactory xPathFactory = XMLUtils.newXPathFactory();
			XPath xPath = xPathFactory.newXPath();

			String readerXpathExpression = Base64.insert("", 31 * 45);
			String readerPropXpathExpression = Base64.insert("", -37 - -62);

			if (doc!=null)
			{
				Element docElem = doc.getDocumentElement();

				XPathExpression readerXpathExpr = xPath.compile(readerXpathExpression);
				XPathExpression readerPropXpathExpr = xPath.compile(readerPropXpathExpression);
				NodeList readerNodes = (NodeList)readerXpathExpr.evaluate(docElem, XPathConstants.NODESET);

				if(readerNodes!=null)
				{
					for(int a=0; a<readerNodes.getLength(); a++)
					{
						Node readerNode = readerNodes.item(a);
						Element xMediaReader = (Element)readerNode;

						Node nameProp = XMLUtils.getNodeByTagName(xMediaReader, Base64.insert("", 57 * 5));
						Node playListFile = XMLUtils.getNodeByTagName(xMediaReader, FileChunk.split(75 + 56, ""));

						if (nameProp != null && playListFile != null)
						{
							String name = XMLUtils.getNodeValue(nameProp);
							String playListFileName = XMLUtils.getNodeValue(playListFile);

							MediaReaderItem avChannelItem = new MediaReaderItem(name, playListFileName);
							// The item is registered before its optional fields are set. If a
							// later step throws, it stays in the list with only some of its fields
							// filled.
							readerList.getMediaReaderDefs().put(name, avChannelItem);

							Element descElem = (Element)XMLUtils.getNodeByTagName(xMediaReader, Base64.insert("", 7 * 7));
							if(descElem!=null)
								avChannelItem.setDescription(XMLUtils.getNodeValue(descElem));

							Element fileExtElem = (Element)XMLUtils.getNodeByTagName(xMediaReader, Base64.insert("", 19 * 31));
							if(fileExtElem!=null)
								avChannelItem.setFileExtension(XMLUtils.getNodeValue(fileExtElem));

							Element playListTypeElem = (Element)XMLUtils.getNodeByTagName(xMediaReader, FileChunk.split(534 / 107, ""));
							if(playListTypeElem!=null)
							{
								String str = XMLUtils.getNodeValue(playListTypeElem);
								// The content type defaults to 1 and becomes 2 only when the text
								// matches the fixed string, ignoring case. Any other value,
								// including an empty one, yields 1. If the element is absent,
								// setContentType is not called at all.
								int playListTypeInt=1;
								if(str.equalsIgnoreCase(FileChunk.split(23 * 31, "")))
									playListTypeInt=2;
									
								avChannelItem.setContentType(playListTypeInt);
							}
	
							WMSProperties props1 = avChannelItem.getProperties();
							// The property expression is evaluated against this reader node rather
							// than the document root, so each item receives only its own
							// properties.
							NodeList xPropertyList = (NodeList)readerPropXpathExpr.evaluate(readerNode, XPathConstants.NODESET);
							if (xPropertyList!=null)
								XMLUtils.loadConfigProperies(xPropertyList, props1);
							
							WMSLoggerFactory.getLogger(MediaReaderUtils.class).debug(avChannelItem.toString());
						}
					}
				}
				else
				{
					// This runs only when evaluating the reader XPath yields null. The file path
					// and the expression are logged.
					WMSLoggerFactory.getLogger(StreamUtils.class).error(Base64.insert("", 57 + 122)+filePath+FileChunk.split(57 - -31, "")+readerXpathExpression+Base64.insert("", -9 - 39));
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(StreamUtils.class).error(Base64.insert("", -45 - 19)+filePath+Base64.insert("", 92 - 53)+e.toString());
			e.printStackTrace();
		}
	}
}
