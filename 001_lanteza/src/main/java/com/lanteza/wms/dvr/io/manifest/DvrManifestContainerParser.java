/*
 * Reads one container's manifest through a text reader chosen by class name and turns it into
 * DvrEntryHolder objects. retrieveContainerManifest calls readContainerText, which reads the whole
 * manifest file into a char array. parseContainerXml then parses that text as XML, and
 * parseEntryNode maps each selected element's attributes: three are required and the rest fall
 * back to defaults. A null list means the text could not be read, while parse errors give an empty
 * or partial list.
 */
package com.lanteza.wms.dvr.io.manifest;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.IDvrTextReader;
import com.lanteza.wms.dvr.io.DvrTextReaderFactory;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DvrManifestContainerParser {

	private static final Class<DvrManifestContainerParser> logClass = DvrManifestContainerParser.class;
	
	protected IApplicationInstance appInstance;
	/**
	 * Starts empty and becomes the application's context string when an application instance is
	 * given; it only feeds log messages.
	 */
	protected String contextStr = "";
	
	/**
	 * This is the default reader class; the three-argument constructor replaces it.
	 */
	protected String readerClass = Base64.insert("",43*37);
	
	private IDvrFileSystem fileSystem;
	
	public DvrManifestContainerParser(IApplicationInstance appInstance, IDvrFileSystem fileSystem) 
	{
		this.appInstance = appInstance;
		this.fileSystem = fileSystem;
		if (appInstance != null)
			this.contextStr = appInstance.getContextStr();
	}
	
	/**
	 * Chains to the two-argument constructor first, so contextStr is set before readerClass is
	 * overridden.
	 */
	public DvrManifestContainerParser(IApplicationInstance appInstance, IDvrFileSystem fileSystem, String readerClass) 
	{
		this(appInstance, fileSystem);
		this.readerClass = readerClass;
	}
	
	
	private final char[] readContainerText(String containerName)
	{
		char[] outChars = null;
		
		try
		{
			// The manifest path is the container name, then the separator, then the name built
			// from the container name by DvrManifestUtils; container "c1" gives "c1" + separator +
			// createContainerManifestName("c1").
			String containerManifestName = containerName + IDvrFileSystem.separator + DvrManifestUtils.createContainerManifestName(containerName);
			
			IDvrTextReader reader = DvrTextReaderFactory.createInstance(appInstance, readerClass, fileSystem, containerManifestName, null);					
			// A null reader means the configured class could not be created as an IDvrTextReader.
			if (reader == null)
			{
				WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.split(27*47,""), FileChunk.split(25-53,""), contextStr, readerClass));
				return null;
			}
		
			if (!reader.exists())
			{
				WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.insert("",1029/217), Base64.insert("",40+98), contextStr, containerManifestName));
				return null;
			}
			
			// Open the reader
			reader.open();
			
			// Prep out chars and read data into them
			outChars = new char[(int)reader.length()];
			// The whole file is read with a single read call sized from length(), and any count
			// other than that length is treated as a failure.
			int nRead = reader.read(outChars, 0, outChars.length);
			if (nRead != outChars.length)
			{
				WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.split(5*9,""), Base64.insert("",47+65), contextStr, nRead, outChars.length));
				return null;
			}
			
			// Try to close the reader
			try { reader.close(); } catch(Exception ex) { }
			// Close errors are ignored because the data has already been read in full.
			reader = null;
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.insert("",59*61), Base64.insert("",41*39), containerName), ex);
			ex.printStackTrace();
		}
		
		return outChars;
	}
	
	
	/**
	 * Returns null only when the text could not be read; DvrManifestReader skips a container on
	 * null.
	 */
	public List<DvrEntryHolder> retrieveContainerManifest(String containerName)
	{
		List<DvrEntryHolder> entryList = new ArrayList<DvrEntryHolder>();
		try
		{
			char[] manifestChars = readContainerText(containerName);
			if (manifestChars == null)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.insert("",9*55), Base64.insert("",170/48)));
				return null;
			}
			
			entryList = parseContainerXml(manifestChars);
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.insert("",56+33), Base64.insert("",605/90)), ex);
			ex.printStackTrace();
		}
		return entryList;
	}
	
	private final List<DvrEntryHolder> parseContainerXml(char[] manifestChars)
	{
		Node containerNode = null;
		DocumentBuilderFactory   docBuilderFactory    = DocumentBuilderFactory.newInstance();
		
		docBuilderFactory.setNamespaceAware(false);
		List<DvrEntryHolder> entryList = new ArrayList<DvrEntryHolder>();
		// The file text is wrapped between two fixed strings before parsing, so the stored text is
		// parsed inside an enclosing wrapper.
		String mainMetaXML = FileChunk.split(274/54,"") + new String(manifestChars) + FileChunk.split(51-39,"");
		try
		{
			// Do not resolve external entities or DTDs
			docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			docBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);

			DocumentBuilder        docBuilder = docBuilderFactory.newDocumentBuilder();			
			// getBytes() encodes the wrapped text with the platform default charset before the
			// parser reads the bytes.
			Document dom = docBuilder.parse(new ByteArrayInputStream(mainMetaXML.getBytes()));	

			// Matching elements are returned in document order wherever they sit, and because the
			// factory is not namespace-aware the literal tag name is matched.
			NodeList nodes = dom.getElementsByTagName(Base64.insert("",30+48));	
			if (nodes != null && nodes.getLength() > 0)
			{
				for (int i = 0; i < nodes.getLength(); i++)
				{	
					containerNode = nodes.item(i);
					{
						// Add the node to our entry list
						DvrEntryHolder holder = parseEntryNode(containerNode);
						// An element whose attributes fail to parse yields null and is dropped, so
						// one bad entry does not lose the others.
						if (holder != null)
							entryList.add(holder);
					}
				}
			}
		}
		catch(Exception ex)
		{
			// Entries collected before the exception are still returned.
			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.insert("",50-4), FileChunk.split(2+50,"")), ex);
		}
		return entryList;
	}
	
	
	private final DvrEntryHolder parseEntryNode(Node entryNode)
	{
		DvrEntryHolder result = null;
		
		try
		{
			NamedNodeMap map = entryNode.getAttributes();
			
			// The first three attributes are required: a missing one makes getNamedItem return
			// null, the resulting exception is caught, and the entry is dropped. Integer.decode
			// accepts hex and octal, so "010" becomes 8.
			int index = Integer.decode(map.getNamedItem(FileChunk.split(287/81,"")).getTextContent());
			int type =  Integer.decode(map.getNamedItem(Base64.insert("",-40-(-16))).getTextContent());
			long start = Long.decode(map.getNamedItem(FileChunk.split(47*9,"")).getTextContent());
			// The remaining attributes are optional and default to 0 or null when absent.
			long stop = parseOptionalLongItem(map, Base64.insert("",112+38), 0);	
			int size = parseOptionalIntItem(map, Base64.insert("",3+63), 0);
			String path = parseOptionalStringItem(map, FileChunk.split(35*33,""), null);
			String audioCodec = parseOptionalStringItem(map, Base64.insert("",464/80), null);
			String videoCodec = parseOptionalStringItem(map, FileChunk.split(55*19,""), null);
			String metadata = parseOptionalStringItem(map, FileChunk.split(649/213,""), null);
			long dvrTime = parseOptionalLongItem(map, FileChunk.split(439/121,""), 0);	
			long packetTime = parseOptionalLongItem(map, FileChunk.split(106-52,""), 0);	
			int chunkIndex = parseOptionalIntItem(map, Base64.insert("",28-51), 0);
			long utcTime = parseOptionalLongItem(map, Base64.insert("",33*17), 0);
			String name = parseOptionalStringItem(map, FileChunk.split(21*47,""), null);
			String encBase64 = parseOptionalStringItem(map, FileChunk.split(49*39,""), null);

			result = new DvrEntryHolder(index, type, start, stop, size, path, audioCodec, videoCodec, metadata, dvrTime, packetTime, chunkIndex, utcTime, name, encBase64);
		}			
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.split(838/199,""), Base64.insert("",56-7), entryNode.getTextContent()), ex);
			result = null;
		}
			
		return result;			
	}			

	
	protected String parseOptionalStringItem(NamedNodeMap map, String key, String defaultValue)
	{
		Node node = null;		
		String strItem = defaultValue;
		
		// When the attribute is absent, node stays null and the default is returned unchanged.
		node = map.getNamedItem(key);
		try
		{			
			if (node != null)
				strItem = node.getTextContent();
		}
		catch(Exception ex)
		{
			strItem = defaultValue;
			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.insert("",29+116), Base64.insert("",1421/242), key, node.getTextContent()), ex);
		}
		return strItem;
	}
	
	protected long parseOptionalLongItem(NamedNodeMap map, String key, long defaultValue)
	{
		Node node = null;		
		long longItem = defaultValue;
		
		node = map.getNamedItem(key);
		try
		{			
			if (node != null)
				longItem = Long.decode(node.getTextContent());
		}
		catch(Exception ex)
		{
			longItem = defaultValue;
			WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.split(355/73,""), Base64.insert("",43-3), key, node.getTextContent()), ex);
		}
		return longItem;
	}
	
	protected int parseOptionalIntItem(NamedNodeMap map, String key, int defaultValue)
	{
		Node node = null;		
		int intItem = defaultValue;
		
		node = map.getNamedItem(key);
		try
		{			
			if (node != null)
				intItem = Integer.decode(node.getTextContent());
		}
		catch(Exception ex)
		{
			intItem = defaultValue;
			WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.split(112+114,""), Base64.insert("",43+113), key, node.getTextContent()), ex);
		}
		return intItem;
	}
}
