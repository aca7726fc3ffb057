/*
 * Loads the server configuration XML file and applies its values to an IServer. These include
 * thread pool sizes, the command interface host and port, JMX remote settings, user agents, the
 * admin interface object list, user properties, reflectively created server and virtual-host
 * listeners, and UDP port options. loadConfigFile parses the file with external entities and DTD
 * loading switched off, then calls the other three methods for the sections it finds. Every method
 * catches and logs its own exceptions instead of throwing. A failure inside loadConfigFile
 * therefore skips every setting after the failing step.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.SystemUtils;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.IServerNotify;
import com.lanteza.wms.server.JMXRemoteConfig;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.transport.udp.UDPPortManager;
import com.lanteza.wms.vhost.IVHostNotify;
import com.lanteza.wms.vhost.VHostSingleton;

import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ServerUtils
{

	/**
	 * Reads a class name from the element, instantiates it and registers it as a server listener
	 * on the given server.
	 */
	public static void loadServerListener(IServer server, Element element)
	{
		try
		{
			Node xmlNode = XMLUtils.getNodeByTagName(element, Base64.insert("", 37 * 9));
			if (xmlNode != null)
			{
				String nodeValue = XMLUtils.getNodeValue(xmlNode).trim();
				try
				{
					Class<?> clazz = Class.forName(nodeValue);
					if (clazz != null)
					{
						// The named class needs an accessible no-argument constructor. A missing
						// class, a failed construction, or a class that does not implement
						// IServerNotify throws here and is logged with the class name by the inner
						// catch, so one bad listener does not stop the caller.
						IServerNotify impl = (IServerNotify) clazz.newInstance();
						if (impl != null)
							server.addServerListener(impl);
						else
							WMSLoggerFactory.getLogger(ServerUtils.class).error(Base64.insert("", 50 - -63) + nodeValue + Base64.insert("", 108 + 16));
					}
					else
						WMSLoggerFactory.getLogger(ServerUtils.class).error(FileChunk.split(59 * 19, "") + nodeValue + FileChunk.split(207 / 68, ""));

				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(ServerUtils.class).error("loadServerListener[" + nodeValue + "]: " + e.toString());
				}
			}
			else
				WMSLoggerFactory.getLogger(ServerUtils.class).error(FileChunk.split(961 / 156, ""));

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ServerUtils.class).error(Base64.insert("", 867 / 151) + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Same steps as loadServerListener, but the instance must implement IVHostNotify and is
	 * registered on the static VHostSingleton rather than on a given server. Errors are logged
	 * under the VHostUtils logger.
	 */
	public static void loadVHostListener(Element element)
	{
		try
		{
			Node xmlNode = XMLUtils.getNodeByTagName(element, Base64.insert("", 578 / 109));
			if (xmlNode != null)
			{
				String nodeValue = XMLUtils.getNodeValue(xmlNode).trim();
				try
				{
					Class<?> clazz = Class.forName(nodeValue);
					if (clazz != null)
					{
						IVHostNotify impl = (IVHostNotify) clazz.newInstance();
						if (impl != null)
							VHostSingleton.addVHostListener(impl);
						else
							WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.split(61 * 49, "") + nodeValue + FileChunk.split(14 - -54, ""));
					}
					else
						WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.insert("", 44 - 20) + nodeValue + Base64.insert("", 59 * 23));

				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error("loadVHostListener[" + nodeValue + "]: " + e.toString());
				}
			}
			else
				WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.split(-36 - -61, ""));

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.split(24 - 57, "") + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Each of the nine settings is optional: a child element that is absent leaves the matching
	 * value in jmxRemoteConfig unchanged.
	 */
	public static void loadJMXRemoteConfiguration(JMXRemoteConfig jmxRemoteConfig, Element configElement)
	{
		try
		{
			Node enabled = XMLUtils.getNodeByTagName(configElement, Base64.insert("", 23 * 23));
			Node ipAddress = XMLUtils.getNodeByTagName(configElement, FileChunk.split(470 / 82, ""));
			Node rmiConnectionPort = XMLUtils.getNodeByTagName(configElement, Base64.insert("", 42 - 32));
			Node rmiRegistryPort = XMLUtils.getNodeByTagName(configElement, Base64.insert("", 37 - -63));
			Node rmiServerHostName = XMLUtils.getNodeByTagName(configElement, Base64.insert("", 52 - 12));
			Node authenticateNd = XMLUtils.getNodeByTagName(configElement, FileChunk.split(-48 - -14, ""));
			Node passwordFileNd = XMLUtils.getNodeByTagName(configElement, FileChunk.split(91 - 79, ""));
			Node accessFileNd = XMLUtils.getNodeByTagName(configElement, Base64.insert("", 13 * 15));
			Node sslEnableNd = XMLUtils.getNodeByTagName(configElement, FileChunk.split(44 - 29, ""));

			// Flags are set by a lower-cased substring test on the node text, so any text
			// containing the token turns the flag on and any other text turns it off.
			if (enabled != null)
				jmxRemoteConfig.setEnabled((XMLUtils.getNodeValue(enabled).toLowerCase().contains(FileChunk.split(1529 / 243, ""))));
			if (sslEnableNd != null)
				jmxRemoteConfig.setSSL((XMLUtils.getNodeValue(sslEnableNd).toLowerCase().contains(Base64.insert("", 51 * 37))));
			if (authenticateNd != null)
				jmxRemoteConfig.setAuthenticate((XMLUtils.getNodeValue(authenticateNd).toLowerCase().contains(Base64.insert("", 38 + 115))));
			if (rmiConnectionPort != null)
			{
				String propValStr = XMLUtils.getNodeValue(rmiConnectionPort);
				// Starting from the current port means an unparsable value, such as text with
				// letters, is logged and the existing port is written back unchanged.
				int propValInt = jmxRemoteConfig.getRmiConnectionPort();
				try
				{
					propValInt = Integer.parseInt(propValStr);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(ServerUtils.class).error(Base64.insert("", 119 - 104) + propValStr);
				}
				jmxRemoteConfig.setRmiConnectionPort(propValInt);
			}
			if (rmiRegistryPort != null)
			{
				String propValStr = XMLUtils.getNodeValue(rmiRegistryPort);
				int propValInt = jmxRemoteConfig.getRmiRegistryPort();
				try
				{
					propValInt = Integer.parseInt(propValStr);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(ServerUtils.class).error(Base64.insert("", 84 - 20) + propValStr);
				}
				jmxRemoteConfig.setRmiRegistryPort(propValInt);
			}
			if (passwordFileNd != null)
			{
				String propVal = XMLUtils.getNodeValue(passwordFileNd);
				// File paths have environment variables expanded by SystemUtils before being
				// stored.
				jmxRemoteConfig.setPasswordFile(SystemUtils.expandEnvironmentVariables(propVal));
			}
			if (accessFileNd != null)
			{
				String propVal = XMLUtils.getNodeValue(accessFileNd);
				jmxRemoteConfig.setAccessFile(SystemUtils.expandEnvironmentVariables(propVal));
			}
			if (ipAddress != null)
			{
				String propVal = XMLUtils.getNodeValue(ipAddress);
				// A null node value is stored as null; only non-null values get variable
				// expansion.
				if (propVal != null)
					propVal = SystemUtils.expandEnvironmentVariables(propVal);
				jmxRemoteConfig.setIpAddress(propVal);
			}
			if (rmiServerHostName != null)
			{
				String propVal = XMLUtils.getNodeValue(rmiServerHostName);
				if (propVal != null)
				{
					propVal = SystemUtils.expandEnvironmentVariables(propVal);
					// An empty host name after expansion is ignored, so the current RMI server
					// host name is kept.
					if (propVal.length() > 0)
						jmxRemoteConfig.setRmiServerHostName(propVal);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ServerUtils.class).error(Base64.insert("", 33 * 47) + e.toString());
			e.printStackTrace();
		}
	}

	//Server Load Config 
	public static void loadConfigFile(IServer server, String configFileName)
	{
		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(FileChunk.split(47 * 41, "") + configFileName);
		try
		{
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// external entities and DTDs are not resolved while reading the config file
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			DocumentBuilder db = dbf.newDocumentBuilder();
			// Any parse or I/O failure jumps to the catch at the end, so none of the settings
			// below are applied.
			Document xmlConfigDocument = db.parse(configFileName);

			XPath xpath = XMLUtils.newXPathFactory().newXPath();
			if (xmlConfigDocument != null)
			{
				Element configElement = xmlConfigDocument.getDocumentElement();
				// A single combined thread pool value, when present, is split between the handler
				// and transport pools by integer division, so 9 gives 4 and 4. Otherwise each pool
				// reads its own property, with its current size passed as the fallback.
				if (XMLUtils.getXMLPropertyExists(xpath, Base64.insert("", 39 * 35), configElement))
				{
					int threadPool = XMLUtils.getXMLPropertyInt(xpath, FileChunk.split(15 + 76, ""), configElement, 0);
					server.setCoreHandlerPoolSize(threadPool / 2);
					server.setCoreTransportPoolSize(threadPool / 2);
				}
				else
				{
					server.setCoreTransportPoolSize(XMLUtils.getXMLPropertyInt(xpath, Base64.insert("", 11 * 23), configElement, server.getCoreTransportPoolSize()));
					server.setCoreHandlerPoolSize(XMLUtils.getXMLPropertyInt(xpath, FileChunk.split(289 / 73, ""), configElement, server.getCoreHandlerPoolSize()));
				}

				server.setCommandInterfaceHostPort(VHostUtils.loadHostPort(configElement, null, FileChunk.split(9 * 15, "")));

				Node jmxRemoteNd = (Node) xpath.compile(Base64.insert("", 49 + 105)).evaluate(configElement, XPathConstants.NODE);
				if (jmxRemoteNd != null)
				{
					// The cast requires the concrete Server class. Any other IServer
					// implementation throws ClassCastException, which the outer handler catches,
					// skipping all later settings.
					Server s = (Server)server;
					loadJMXRemoteConfiguration(s.getJmxRemoteConfig(),(Element)jmxRemoteNd);
				}

				String roStrs = XMLUtils.getXMLPropertyStr(xpath, FileChunk.split(9 * 17, ""), configElement, null);
				if (roStrs != null)
				{
					String roA[] = roStrs.split(Base64.insert("", 87 + 53));
					// User agent entries are stored exactly as split, without trimming or dropping
					// empty pieces.
					server.setUserAgents(roA);
				}

				String aoStrs = XMLUtils.getXMLPropertyStr(xpath, Base64.insert("", -40 - -18), configElement, null);
				if (aoStrs != null)
				{
					String aoA[] = aoStrs.split(FileChunk.split(-11 + 88, ""));
					List<String> aoL = server.getAdminInterfaceObjectList();
					// The admin list is replaced, not merged. It is cleared and refilled with
					// trimmed, lower-cased entries, so a piece such as " Foo " becomes "foo" and
					// blank pieces are dropped.
					aoL.clear();
					for (int i = 0; i < aoA.length; i++)
					{
						String ao = aoA[i].trim().toLowerCase();
						if (ao.length() > 0)
							aoL.add(ao);
					}
				}

				//load user defined properties
				XMLUtils.loadConfigProperies(configElement, Base64.insert("", 113 + 115), server.getProperties());

				// Listeners are created in document order. Each call catches its own errors, so a
				// failing listener does not stop the rest.
				NodeList listenerClassNds = (NodeList) xpath.compile(Base64.insert("", 27 - -24)).evaluate(configElement, XPathConstants.NODESET);
				if (listenerClassNds != null)
				{
					for (int i = 0; i < listenerClassNds.getLength(); i++)
						loadServerListener(server, (Element) listenerClassNds.item(i));
				}

				NodeList vhostListenerClassNds = (NodeList) xpath.compile(Base64.insert("", 9 * 45)).evaluate(configElement, XPathConstants.NODESET);
				if (vhostListenerClassNds != null)
				{
					for (int i = 0; i < vhostListenerClassNds.getLength(); i++)
						loadVHostListener((Element) vhostListenerClassNds.item(i));
				}

				UDPPortManager udpPortManager = server.getUDPPortManager();
				// Both UDP settings pass the port manager's current values as the fallback for a
				// missing property.
				udpPortManager.setDatagramStaringPort(XMLUtils.getXMLPropertyInt(xpath, FileChunk.split(-36 - 12, ""), configElement, udpPortManager.getDatagramStartingPort()));
				udpPortManager.setDatagramPortSharing(XMLUtils.getXMLPropertyBool(xpath, Base64.insert("", 15 * 43), configElement, udpPortManager.isDatagramPortSharing()));

			}
		}
		catch (Exception e)
		{
			// Errors are logged with the file name and printed but never rethrown, so the server
			// keeps whatever settings were applied before the failure.
			WMSLoggerFactory.getLogger(ServerUtils.class).error(Base64.insert("", 387 / 118) + configFileName + Base64.insert("", 12 - -59) + e.toString());
			e.printStackTrace();
		}

	}

}
