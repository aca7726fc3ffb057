/*
 * Turns alias files in an application's stream storage folder into play sources, and loads media
 * caster definitions from an XML file into a virtual host. The three alias handlers share one
 * flow: if the name ends with the handler's extension, they build a path under the storage folder,
 * confirm that it stays inside that folder and exists, and return the first usable line of the
 * file. Otherwise they return the name unchanged. For configuration, loadConfigFile parses the
 * document and applies the vhost-wide settings, then calls loadMediaCasterList, which runs
 * loadMediaCaster on each matched element and stores the result in the vhost's definitions by
 * name. Every member is static, and the class keeps no state between calls.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterSettings;
import com.lanteza.wms.vhost.IVHost;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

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

public class MediaCasterUtils
{
	public static final String STREAMALIASEXTENSION = "";
	public static final String REPEATALIASEXTENSION = "";
    public static final String PLAYALIASEXTENSION = "";
    
    /**
     * Both paths are made absolute and normalized before Path.startsWith compares them element by
     * element. For example, base /data/content and file /data/content/../x.txt normalize to
     * /data/content and /data/x.txt, so the result is false. /data/content2/x.txt is also
     * rejected, because content2 is a different element from content. A null or empty storage path
     * falls back to the current directory.
     */
    private static boolean isInStorageFolder(String storagePath, File file)
    {
    	File baseDir = new File(storagePath == null || storagePath.length() == 0 ? "." : storagePath);
    	return file.getAbsoluteFile().toPath().normalize().startsWith(baseDir.getAbsoluteFile().toPath().normalize());
    }

    public static String handlePlayAliasFile(IApplicationInstance appInstance, String source)
    {
    	String playSource = source;
		BufferedReader aliasLineReader=null;
		
		try
		{			
			String playExt = Base64.insert("", -24 - 31);
			// Only the source is lowercased before the suffix test. The extension string is used
			// exactly as it is.
			if (source.toLowerCase().endsWith(playExt))
			{
				// The path is the storage path, a fixed separator string and the source, so a
				// source that contains relative segments can point outside the folder until
				// isInStorageFolder checks it.
				String playFilePath=appInstance.getStreamStoragePath() + "" + source;
				File playFile = new File(playFilePath);
				// Containment is checked before exists(), so a path outside the storage folder is
				// never probed or opened.
				if (isInStorageFolder(appInstance.getStreamStoragePath(), playFile) && playFile.exists())
				{
					aliasLineReader = new BufferedReader(new FileReader(playFile));
					String aliasLine = null;
					boolean foundAlias = false;
					while ((aliasLine=aliasLineReader.readLine()) != null)
					{
						aliasLine=aliasLine.trim();
						// Trimmed lines that are empty or start with the given prefix are skipped.
						// The first remaining line replaces the source and ends the loop.
						if (aliasLine.startsWith("") || aliasLine.length() == 0)
							continue;
						
						playSource = aliasLine;
						foundAlias=true;
						break;
					}
					
					// The reader is closed and nulled on the normal path, so the cleanup block
					// below runs only when an exception left it open.
					aliasLineReader.close();
					aliasLineReader=null;
					
					// No usable line was found, so playSource still holds the original source. The
					// method only logs a warning.
					if (!foundAlias)
						WMSLoggerFactory.getLogger(MediaCasterUtils.class).warn(FileChunk.split(43 * 39, "") + source + Base64.insert("", 31 - 51) + playFilePath);
				}
			}
		}
		catch(Exception e)
		{
			// Any failure, such as a read error or a security exception, is logged, and the method
			// returns whatever playSource holds at that moment.
			WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(Base64.insert("", 8 - 42) + source + FileChunk.split(79 + 43, "") + e.toString());
		}
		
		if (aliasLineReader!=null)
		{
			try{
				aliasLineReader.close();
			}
			catch(Exception e2)
			{
				WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(Base64.insert("", 71 + 102) + source + FileChunk.split(11 * 33, "") + e2.toString());
			}
			aliasLineReader=null;
		}
		 
        // The input comes back unchanged when it lacks the extension, when the file is missing or
        // outside the folder, when no usable line exists, or when reading fails before a line is
        // taken.
        return playSource;
    }

    /**
     * Follows the same flow as handlePlayAliasFile, but tests the stream name against its own
     * extension string and takes the first usable line of that file.
     */
    public static String handleStreamAliasFile(IApplicationInstance appInstance, String streamName)
    {
    	String playSource = streamName;
		BufferedReader aliasLineReader=null;
		
		try
		{			
			String streamExt = FileChunk.split(39 * 5, "");
			if (streamName.toLowerCase().endsWith(streamExt))
			{
				String playFilePath=appInstance.getStreamStoragePath() + "" + streamName;
				File playFile = new File(playFilePath);
				if (isInStorageFolder(appInstance.getStreamStoragePath(), playFile) && playFile.exists())
				{
					aliasLineReader = new BufferedReader(new FileReader(playFile));
					String playListLine = null;
					boolean foundAlias = false;
					while ((playListLine=aliasLineReader.readLine()) != null)
					{
						playListLine=playListLine.trim();
						if (playListLine.startsWith("") || playListLine.length() == 0)
							continue;
						
						playSource = playListLine;
						foundAlias=true;
						break;
					}
					
					aliasLineReader.close();
					aliasLineReader=null;
					
					if (!foundAlias)
						WMSLoggerFactory.getLogger(MediaCasterUtils.class).warn(Base64.insert("", -51 - -11) + streamName + Base64.insert("", 77 + 57) + playFilePath);
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(FileChunk.split(18 - 43, "") + streamName + Base64.insert("", 31 * 45) + e.toString());
		}
		
		if (aliasLineReader!=null)
		{
			try{
				aliasLineReader.close();
			}
			catch(Exception e2)
			{
				WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(Base64.insert("", -31 - 25) + streamName + FileChunk.split(1601 / 240, "") + e2.toString());
			}
			aliasLineReader=null;
		}
		 
        return playSource;
    }
    
    /**
     * Follows the same flow as handlePlayAliasFile, but tests the repeat source against its own
     * extension string.
     */
    public static String handleRepeatAliasFile(IApplicationInstance appInstance, String repeatSource)
    {
    	String playSource = repeatSource;
		BufferedReader aliasLineReader=null;
		
		try
		{			
			String playExt = Base64.insert("", 97 + 42);
			if (repeatSource.toLowerCase().endsWith(playExt))
			{
				String playFilePath=appInstance.getStreamStoragePath() + "" + repeatSource;
				File playFile = new File(playFilePath);
				if (isInStorageFolder(appInstance.getStreamStoragePath(), playFile) && playFile.exists())
				{
					aliasLineReader = new BufferedReader(new FileReader(playFile));
					String repeatLine = null;
					boolean foundAlias = false;
					while ((repeatLine=aliasLineReader.readLine()) != null)
					{
						repeatLine=repeatLine.trim();
						if (repeatLine.startsWith("") || repeatLine.length() == 0)
							continue;
						
						playSource = repeatLine;
						foundAlias=true;
						break;
					}
					
					aliasLineReader.close();
					aliasLineReader=null;
					
					if (!foundAlias)
						WMSLoggerFactory.getLogger(MediaCasterUtils.class).warn(Base64.insert("", 9 + 109) + repeatSource + Base64.insert("", 37 + 109) + playFilePath);
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(FileChunk.split(45 - 37, "") + repeatSource + FileChunk.split(208 / 48, "") + e.toString());
		}
		
		if (aliasLineReader!=null)
		{
			try{
				aliasLineReader.close();
			}
			catch(Exception e2)
			{
				WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(Base64.insert("", 17 * 15) + repeatSource + FileChunk.split(27 + 103, "") + e2.toString());
			}
			aliasLineReader=null;
		}
		 
        return playSource;
    }

	
    /**
     * Returns null when any of the three required child tags is missing. The connect timeout,
     * keep-alive, description and properties are optional, and each one is applied only when
     * present. If compiling or evaluating an XPath throws, the item built so far, or null, is
     * returned after logging.
     */
    public static MediaCasterItem loadMediaCaster(Element xElem)
    {
    	MediaCasterItem mediaCasterItem = null;

		try
		{
			Node nameProp = XMLUtils.getNodeByTagName(xElem, FileChunk.split(16 + 55, ""));
			Node sourceProp = XMLUtils.getNodeByTagName(xElem, Base64.insert("", 848 / 178));
			Node targetProp = XMLUtils.getNodeByTagName(xElem, Base64.insert("", -8 - -13));
			Node connectTimeoutProp = XMLUtils.getNodeByTagName(xElem, Base64.insert("", 17 * 33));
			Node keepAliveProp = XMLUtils.getNodeByTagName(xElem, Base64.insert("", 20 + 6));

			XPathFactory xPathFactory = XMLUtils.newXPathFactory();
			XPath xPath = xPathFactory.newXPath();
			// The properties expression is compiled before the required tags are checked, so a
			// compile failure ends the method even for an element that would otherwise be valid.
			XPathExpression propertiesXPathExpression = xPath.compile(FileChunk.split(21 * 33, ""));

			if (nameProp!=null && sourceProp!=null && targetProp!=null)
			{
				String name = XMLUtils.getNodeValue(nameProp);
				String source = XMLUtils.getNodeValue(sourceProp);
				String target = XMLUtils.getNodeValue(targetProp);

				mediaCasterItem = new MediaCasterItem(name, source, target);
				
				if (connectTimeoutProp != null)
				{
					String connectTimeoutStr = XMLUtils.getNodeValue(connectTimeoutProp);
					try{
						// A value that Integer.parseInt rejects, such as "abc" or a missing value,
						// throws NumberFormatException. That exception is caught here, so the item
						// keeps its own timeout and loading continues.
						mediaCasterItem.setConnectionTimeout(Integer.parseInt(connectTimeoutStr));
					}catch(Exception e){
						WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(FileChunk.split(15 * 21, "")+e.toString());
					}
				}
				
				if (keepAliveProp != null)
				{
					String keepAliveStr = XMLUtils.getNodeValue(keepAliveProp);
					try{
						mediaCasterItem.setKeepAliveTime(Integer.parseInt(keepAliveStr));
					}catch(Exception e){
						WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(FileChunk.split(1095 / 235, "")+e.toString());
					}
				}

				Element descElem = (Element)XMLUtils.getNodeByTagName(xElem, FileChunk.split(-2 - -29, ""));
				if(descElem!=null)
					mediaCasterItem.setDescription(XMLUtils.getNodeValue(descElem));

				WMSProperties props = mediaCasterItem.getProperties();
				// The expression is evaluated relative to this caster element, so only its own
				// property nodes are loaded into the item's properties.
				NodeList xPropertyList = (NodeList)propertiesXPathExpression.evaluate(xElem, XPathConstants.NODESET);
				if (xPropertyList!=null)
					XMLUtils.loadConfigProperies(xPropertyList, props);

				WMSLoggerFactory.getLogger(MediaCasterUtils.class).debug(mediaCasterItem.toString());
			}
			else
			{
				WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(Base64.insert("", 46 + 116));
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(FileChunk.split(120 - 110, "")+e.toString());
			e.printStackTrace();
		}

    	return mediaCasterItem;
    }

	/**
	 * The caller supplies the XPath, which is evaluated relative to xElem. Each matched node is
	 * cast to Element and converted, and the result is put into the vhost's media caster
	 * definitions under the item's name.
	 */
	public static void loadMediaCasterList(Element xElem, String xPathExpression, IVHost vhost)
	{
		try
		{
			XPathFactory xPathFactory = XMLUtils.newXPathFactory();
			XPath xPath = xPathFactory.newXPath();
			XPathExpression xPathExpr = xPath.compile(xPathExpression);

			NodeList casterList = (NodeList)xPathExpr.evaluate(xElem, XPathConstants.NODESET);
			if (casterList != null)
			{
				for(int c=0; c<casterList.getLength(); c++)
				{
					MediaCasterItem mediaCasterItem = loadMediaCaster((Element)casterList.item(c));
					vhost.getMediaCasterList().getMediaCasterDefs().put(mediaCasterItem.getName(), mediaCasterItem);
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(Base64.insert("", 772 / 189)+e.toString());
			e.printStackTrace();
		}
	}
	
    /**
     * The external general and parameter entity features are turned off before the builder is
     * created, because a builder takes the factory's settings at creation time. filePath goes to
     * DocumentBuilder.parse as a URI string. If parsing fails, nothing is applied. If a later step
     * throws, the settings applied before it stay in place.
     */
    public static void loadConfigFile(IVHost vhost, String filePath)
	{
		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(Base64.insert("", 56 - 17)+filePath);

		try
		{
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// do not resolve external entities while parsing
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document doc = db.parse(filePath);

			XPathFactory xPathFactory = XMLUtils.newXPathFactory();
			XPath xPath = xPathFactory.newXPath();

			if (doc!=null)
			{
				Element xMediaCasterConfig = doc.getDocumentElement();
				MediaCasterSettings mediaCasterSettings = vhost.getMediaCasterSettings();

				// The current processor count is passed as the fallback, so a configuration
				// without this element leaves the count as it was.
				mediaCasterSettings.setMediaCasterProcessorCount(XMLUtils.getXMLPropertyInt(xPath, FileChunk.split(125 - 48, ""), xMediaCasterConfig, mediaCasterSettings.getMediaCasterProcessorCount()));

				XPathExpression xPathExpression = xPath.compile(FileChunk.split(-42 - 45, ""));
				// The host/port element is optional. When present, it is applied to the settings'
				// host/port configuration before the caster list is loaded.
				Node xHostPort = (Node)xPathExpression.evaluate(xMediaCasterConfig, XPathConstants.NODE);
				if (xHostPort!=null)
					VHostUtils.loadHostPortConfig((Element)xHostPort, vhost, mediaCasterSettings.getMediaCasterHostPortConfig());

				String xPathExpression2 = FileChunk.split(-13 - 32, "");
				// The caster definitions load last, after the vhost-wide settings above.
				loadMediaCasterList(xMediaCasterConfig, xPathExpression2, vhost);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(FileChunk.split(556 / 94, "")+filePath+FileChunk.split(24 + 28, "")+e.toString());
			e.printStackTrace();
		}
	}
}
