/*
 * Loads the main manifest text of a DVR store and turns it into a DvrManifestHolder of name-value
 * settings. retrieveManifest reads the text in one of two ways: through a text reader created from
 * a configured class name, or directly from the file at the file system's absolute path.
 * parseManifest then parses the text as XML and copies each direct child element's name and
 * trimmed text. A read or parse failure surfaces as a null result, after being logged or
 * swallowed.
 */
package com.lanteza.wms.dvr.io.manifest;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.IDvrTextReader;
import com.lanteza.wms.dvr.io.DvrTextReaderFactory;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.logging.WMSLoggerFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.helpers.DefaultHandler;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Reads the main manifest of a DVR store: an XML element whose child elements hold its settings
 * (name and value).
 */
public class DvrPrimaryManifestParser
{
	private static final Class<DvrPrimaryManifestParser> logClass = DvrPrimaryManifestParser.class;

	protected IApplicationInstance appInstance;
	/**
	 * Used only to tag log messages; it stays empty when no application instance is given.
	 */
	protected String contextStr = "";
	/**
	 * A null or empty class name selects the direct file read in readManifestText.
	 */
	protected String readerClass = "";

	private IDvrFileSystem fileSystem;

	public DvrPrimaryManifestParser(IApplicationInstance appInstance, IDvrFileSystem fileSystem)
	{
		this.appInstance = appInstance;
		this.fileSystem = fileSystem;
		if (appInstance != null)
			this.contextStr = appInstance.getContextStr();
	}

	public DvrPrimaryManifestParser(IApplicationInstance appInstance, IDvrFileSystem fileSystem, String readerClass)
	{
		this(appInstance, fileSystem);
		this.readerClass = readerClass;
	}

	/**
	 * @return the settings of the main manifest, or null when it doesn't exist or can't be read
	 */
	public DvrManifestHolder retrieveManifest()
	{
		if (fileSystem == null)
			return null;

		// Null means the file was missing, unreadable or short; an empty holder, by contrast,
		// means the file was present but blank.
		String text = readManifestText(DvrManifestUtils.MAIN_MANIFEST_FILENAME);
		if (text == null)
			return null;

		return parseManifest(text);
	}

	private final String readManifestText(String manifestName)
	{
		try
		{
			if (readerClass != null && readerClass.length() > 0)
			{
				IDvrTextReader reader = DvrTextReaderFactory.createInstance(appInstance, readerClass, fileSystem, manifestName, null);
				if (reader == null || !reader.exists())
					return null;

				reader.open();
				// The reader's length is cast to int and used as a char count, and the text is
				// accepted only if one read call fills the whole array.
				char[] chars = new char[(int)reader.length()];
				int nRead = reader.read(chars, 0, chars.length);
				// Close failures are ignored because the data is already in memory.
				try { reader.close(); } catch (Exception ex) { }
				if (nRead != chars.length)
				{
					WMSLoggerFactory.getLogger(logClass).warn("DvrPrimaryManifestParser.readManifestText[" + contextStr + "]: short read: " + nRead + "/" + chars.length);
					return null;
				}
				return new String(chars);
			}

			// Existence is checked through the file system first, and then the absolute path must
			// name a regular file, so a directory gives null rather than a logged read error.
			if (!fileSystem.exists(manifestName))
				return null;

			File file = new File(fileSystem.getAbsolutePath(manifestName));
			if (!file.isFile())
				return null;
			// This path decodes the bytes as UTF-8; the reader path returns its chars as they
			// come.
			return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error("DvrPrimaryManifestParser.readManifestText[" + contextStr + "]: " + manifestName, e);
		}
		return null;
	}

	protected DvrManifestHolder parseManifest(String text)
	{
		DvrManifestHolder holder = new DvrManifestHolder();

		// Whitespace-only text gives an empty holder, not null.
		String xml = text.trim();
		if (xml.length() == 0)
			return holder;

		Element root = parseRoot(xml);
		if (root == null)
			root = parseRoot("<manifest>" + xml + "</manifest>");
		if (root == null)
		{
			WMSLoggerFactory.getLogger(logClass).warn("DvrPrimaryManifestParser.parseManifest[" + contextStr + "]: main manifest is not XML");
			return null;
		}

		// Only direct child elements become settings, while text and comments under the root are
		// skipped. A nested element contributes all of its descendant text through getTextContent.
		NodeList nodes = root.getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++)
		{
			Node node = nodes.item(i);
			if (node.getNodeType() != Node.ELEMENT_NODE)
				continue;
			holder.getProperties().setProperty(node.getNodeName(), node.getTextContent().trim());
		}
		return holder;
	}

	private final Element parseRoot(String xml)
	{
		try
		{
			DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
			docBuilderFactory.setNamespaceAware(false);
			// Do not resolve external entities or DTDs
			docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			docBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);

			DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
			// report errors by exception only
			docBuilder.setErrorHandler(new DefaultHandler());
			// The string is re-encoded as UTF-8 bytes, so text without an encoding declaration
			// parses as written.
			Document dom = docBuilder.parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
			return dom.getDocumentElement();
		}
		catch (Exception e)
		{
			// Any failure returns null, including a feature that setFeature rejects, which lets
			// parseManifest try the wrapped form and then give up.
			return null;
		}
	}
}
