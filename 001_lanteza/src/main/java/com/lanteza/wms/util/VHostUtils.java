/*
 * Reads XML configuration into virtual-host objects: host ports with their socket, SSL and HTTP
 * provider settings, datagram settings, HTTP streamer adapters, startup streams, vhost-wide tuning
 * values and an MP3 tag map. loadConfigFile is the main entry point. It parses one file and drives
 * loadHostPortList, loadHostPort, loadHTTPStreamerAdapters and loadDatagramConfig. loadHostPort in
 * turn hands its child elements to loadHostPortSSLConfig, loadHostPortConfig and loadHTTPProvider.
 * Every loader catches and logs its own exceptions, so a bad element ends only the loader that hit
 * it, and the caller keeps whatever was set before the failure.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.SystemUtils;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.http.IHTTPProvider;
import com.lanteza.wms.http.IHTTPProvider2;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerAdapter;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.rtp.transport.UDPTransportManager;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.HostPortConfig;
import com.lanteza.wms.vhost.HostPortSSLConfig;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StartupStream;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.VHostWorkerThread;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Holds only static methods and no fields; every method works solely on its arguments and the
 * objects reached through them.
 */
public class VHostUtils
{
	/**
	 * Clears the per-thread logging context. Only VHostWorkerThread instances carry it, so on any
	 * other thread the call does nothing.
	 */
	public static void clearLoggingContext()
	{
		Thread thread = Thread.currentThread();
		if (thread != null && thread instanceof VHostWorkerThread)
		{
			((VHostWorkerThread) Thread.currentThread()).clear();
		}
	}

	/**
	 * Creates one HTTP provider from a provider element and attaches it to hostport. The class
	 * name comes from the child tag named by httpProviderStr, trimmed; a missing tag, a null value
	 * or a blank name skips the element silently. The class must have a public no-argument
	 * constructor and implement IHTTPProvider, otherwise the reflective call or the cast throws
	 * and the outer catch logs it. vhost is not read here.
	 */
	public static void loadHTTPProvider(Element elem, IVHost vhost, HostPort hostport)
	{
		try
		{
			XPath xpath = XMLUtils.newXPathFactory().newXPath();

			String httpProviderStr = Base64.insert("", 53 * 47);
			Node httpProviderNode = XMLUtils.getNodeByTagName(elem, httpProviderStr);
			if (httpProviderNode != null)
			{
				String httpProviderClassPath = XMLUtils.getNodeValue(httpProviderNode);
				
				if (httpProviderClassPath != null)
				{
					String httpProviderClassName = httpProviderClassPath.trim();
					if (httpProviderClassName.length() > 0)
					{
						// Class.forName throws ClassNotFoundException for an unknown name; that
						// lands in the outer catch, so nothing is added to hostport in that case.
						Class modClass = Class.forName(httpProviderClassName);

						if (modClass != null)
						{
							// instantiate class
							IHTTPProvider httpProvider = (IHTTPProvider) modClass.newInstance();
							if (httpProvider != null)
							{
								// Property loading has its own try, so a bad property block is
								// only logged and the provider is still configured and added.
								try
								{
									String propertyStr = Base64.insert("", 38 + 80);
									WMSProperties props = new WMSProperties();
									XMLUtils.loadConfigProperies(elem, propertyStr, props);
									httpProvider.setProperties(props);
								}
								catch (Exception e)
								{
									WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.split(117 - 43, "")+e.toString());
									e.printStackTrace();
								}
								
								// IHTTPProvider2 providers also get request filters and an
								// authentication method. Each getter's current value is passed as
								// the default, so an element without that tag leaves the
								// provider's own setting unchanged.
								if(httpProvider instanceof IHTTPProvider2)
								{
									String requestFiltersStr = Base64.insert("", -44 - 41);
									((IHTTPProvider2)httpProvider).setRequestFilters(XMLUtils.getXMLPropertyStr(xpath, requestFiltersStr, elem, ((IHTTPProvider2)httpProvider).getRequestFilters()));
									
									String authMethodStr = FileChunk.split(-16 - -6, "");
									((IHTTPProvider2)httpProvider).setAuthenticationMethod(XMLUtils.getXMLPropertyStr(xpath, authMethodStr, elem, ((IHTTPProvider2)httpProvider).getAuthenticationMethod()));
								}
								
								
								// The provider is added before init() runs. When init runs, the
								// provider is therefore already registered on hostport and already
								// holds its properties, filters and authentication method.
								hostport.addHttpProvider(httpProvider);
								
								if(httpProvider instanceof IHTTPProvider2)
								{
									((IHTTPProvider2)httpProvider).init();
								}
							}
							else
							{
								WMSLoggerFactory.getLogger(ServerUtils.class).error(Base64.insert("", 32 + 1) + httpProviderClassName + Base64.insert("", 49 * 59));
							}
						}
						else
						{
							WMSLoggerFactory.getLogger(ServerUtils.class).error(FileChunk.split(60 - 7, "") + httpProviderClassName + Base64.insert("", 7 * 23));
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.split(7 * 27, "")+e.toString());
			e.printStackTrace();
		}

	}

	/**
	 * Copies optional UDP socket settings from elem into config. All tags are located first, then
	 * each present one is applied on its own. A value that fails to parse is logged with its text
	 * and skipped, leaving that setting at what config already held, and the remaining settings
	 * are still applied.
	 */
	public static void loadDatagramConfig(Element elem, RTPUDPDatagramConfig config)
	{
		try
		{
			String reuseAddress = Base64.insert("", 13 + 101);
			Node reuseAddressNode = XMLUtils.getNodeByTagName(elem, reuseAddress);
			
			String multicastBindToAddress = FileChunk.split(149 / 32, "");
			Node multicastBindToAddressNode = XMLUtils.getNodeByTagName(elem, multicastBindToAddress);
			
			String multicastInterfaceAddress = Base64.insert("", 87 + 59);
			Node multicastInterfaceAddressNode = XMLUtils.getNodeByTagName(elem, multicastInterfaceAddress);
			
			String receiveBufferSize = FileChunk.split(64 - 16, "");
			Node receiveBufferSizeNode = XMLUtils.getNodeByTagName(elem, receiveBufferSize);

			String sendBufferSize = Base64.insert("", 202 / 59);
			Node sendBufferSizeNode = XMLUtils.getNodeByTagName(elem, sendBufferSize);
			
			String trafficClass = FileChunk.split(856 / 221, "");
			Node trafficClassNode = XMLUtils.getNodeByTagName(elem, trafficClass);
			
			String multicastTimeout = Base64.insert("", 29 + 48);
			Node multicastTimeoutNode = XMLUtils.getNodeByTagName(elem, multicastTimeout);

			String maximumPacketSize = Base64.insert("", 46 - 10);
			Node maximumPacketSizeNode = XMLUtils.getNodeByTagName(elem, maximumPacketSize);

			// Boolean.parseBoolean never throws. "true" in any letter case gives true; anything
			// else, including null or a value with surrounding spaces, gives false. So the catch
			// does not fire for bad text and such a value quietly sets false.
			if (reuseAddressNode != null)
			{
				String reuseAddressValue = XMLUtils.getNodeValue(reuseAddressNode);
				try
				{
					config.setReuseAddress(Boolean.parseBoolean(reuseAddressValue));
				}
				catch (Exception e)
				{
				    WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.split(441 / 92, "")+reuseAddressValue+FileChunk.split(63 * 45, "")+e.toString());
				}
			}

			if (multicastBindToAddressNode != null)
			{
				String multicastBindToAddressValue = XMLUtils.getNodeValue(multicastBindToAddressNode);
				try
				{
					config.setMulticastBindToAddress(Boolean.parseBoolean(multicastBindToAddressValue));
				}
				catch (Exception e)
				{
				    WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.split(7 + 76, "")+multicastBindToAddressValue+Base64.insert("", 11 * 21)+e.toString());
				}
			}
			
			if (multicastInterfaceAddressNode != null)
			{
				String multicastInterfaceAddressValue = XMLUtils.getNodeValue(multicastInterfaceAddressNode);
				// The interface address is trimmed and set only when non-blank, so an empty tag
				// keeps the previous address.
				if (multicastInterfaceAddressValue!=null && multicastInterfaceAddressValue.trim().length()>0)
				{
					config.setMulticastInterfaceAddress(multicastInterfaceAddressValue.trim());
				}
			}
			
			// Integer.parseInt does not trim. A value such as " 65536" with a leading space throws
			// NumberFormatException just as "abc" or null does; the catch logs it and config keeps
			// its prior receive buffer size.
			if (receiveBufferSizeNode != null)
			{
				String receiveBufferSizeValue = XMLUtils.getNodeValue(receiveBufferSizeNode);
				try
				{
					config.setReceiveBufferSize(Integer.parseInt(receiveBufferSizeValue));
				}
				catch (Exception e)
				{
				    WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.split(-51 - -58, "")+receiveBufferSizeValue+FileChunk.split(-49 - -41, "")+e.toString());
				}
			}
			
			if (sendBufferSizeNode != null)
			{
				String sendBufferSizeValue = XMLUtils.getNodeValue(sendBufferSizeNode);
				try
				{
					config.setSendBufferSize(Integer.parseInt(sendBufferSizeValue));
				}
				catch (Exception e)
				{
				    WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.split(-49 - -8, "")+sendBufferSizeValue+Base64.insert("", 109 - 74)+e.toString());
				}
			}

			if (trafficClassNode != null)
			{
				String trafficClassValue = XMLUtils.getNodeValue(trafficClassNode);
				try
				{
					config.setTrafficClass(Integer.parseInt(trafficClassValue));
				}
				catch (Exception e)
				{
				    WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.split(-41 - 10, "")+trafficClassValue+FileChunk.split(3 * 39, "")+e.toString());
				}
			}
		
			if (multicastTimeoutNode != null)
			{
				String multicastTimeoutValue = XMLUtils.getNodeValue(multicastTimeoutNode);
				try
				{
					config.setMulticastTimeout(Integer.parseInt(multicastTimeoutValue));
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.insert("", 1474 / 211)+multicastTimeoutValue+FileChunk.split(17 * 21, "")+e.toString());
				}
			}

			if (maximumPacketSizeNode != null)
			{
				String maximumPacketSizeValue = XMLUtils.getNodeValue(maximumPacketSizeNode);
				try
				{
					config.setDatagramMaximumPacketSize(Integer.parseInt(maximumPacketSizeValue));
				}
				catch (Exception e)
				{
				    WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.split(10 - -6, "")+maximumPacketSizeValue+Base64.insert("", 43 * 43)+e.toString());
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.insert("", 524 / 100)+e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Applies TCP socket options to a HostPortConfig with the same pattern as loadDatagramConfig.
	 * All tags are located first, then each present tag is parsed and applied independently, with
	 * parse failures logged per setting. vhost is not read.
	 */
	public static void loadHostPortConfig(Element elem, IVHost vhost, HostPortConfig config)
	{
		try
		{
			String reuseAddress = Base64.insert("", 39 * 57);
			Node reuseAddressNode = XMLUtils.getNodeByTagName(elem, reuseAddress);

			String receiveBufferSize = Base64.insert("", 60 + 70);
			Node receiveBufferSizeNode = XMLUtils.getNodeByTagName(elem, receiveBufferSize);

			String sendBufferSize = Base64.insert("", 63 * 31);
			Node sendBufferSizeNode = XMLUtils.getNodeByTagName(elem, sendBufferSize);

			String trafficClass = FileChunk.split(95 - 18, "");
			Node trafficClassNode = XMLUtils.getNodeByTagName(elem, trafficClass);

			String keepAlive = Base64.insert("", 469 / 139);
			Node keepAliveNode = XMLUtils.getNodeByTagName(elem, keepAlive);

			String oobInline = FileChunk.split(16 - -37, "");
			Node oobInlineNode = XMLUtils.getNodeByTagName(elem, oobInline);

			String soLinger = Base64.insert("", 380 / 123);
			Node soLingerNode = XMLUtils.getNodeByTagName(elem, soLinger);

			String tcpNoDelay = Base64.insert("", 113 + 3);
			Node tcpNoDelayNode = XMLUtils.getNodeByTagName(elem, tcpNoDelay);

			String acceptorBackLog = FileChunk.split(38 + 79, "");
			Node acceptorBackLogNode = XMLUtils.getNodeByTagName(elem, acceptorBackLog);

			String connectionTimeout = FileChunk.split(-38 - -23, "");
			Node connectionTimeoutNode = XMLUtils.getNodeByTagName(elem, connectionTimeout);

			// The acceptor backlog is applied first, then the other options in turn. Each has its
			// own try, so a parse failure in one does not stop the next.
			if (acceptorBackLogNode != null)
			{
				String acceptorBackLogValue = XMLUtils.getNodeValue(acceptorBackLogNode);
				try
				{
					config.setAcceptorBackLog(Integer.parseInt(acceptorBackLogValue));
				}
				catch (Exception e)
				{
				    WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.split(13 + 38, "")+acceptorBackLogValue+Base64.insert("", 1101 / 181)+e.toString());
				}
			}

			if (reuseAddressNode != null)
			{
				String reuseAddressValue = XMLUtils.getNodeValue(reuseAddressNode);
				try
				{
					config.setReuseAddress(Boolean.parseBoolean(reuseAddressValue));
				}
				catch (Exception e)
				{
				    WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.insert("", 12 + 53)+reuseAddressValue+FileChunk.split(2 - 23, "")+e.toString());
				}
			}

			if (receiveBufferSizeNode != null)
			{
				String receiveBufferSizeValue = XMLUtils.getNodeValue(receiveBufferSizeNode);
				try
				{
					config.setReceiveBufferSize(Integer.parseInt(receiveBufferSizeValue));
				}
				catch (Exception e)
				{
				    WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.insert("", 47 - 49)+receiveBufferSizeValue+Base64.insert("", 29 - 25)+e.toString());
				}
			}

			if (sendBufferSizeNode != null)
			{
				String sendBufferSizeValue = XMLUtils.getNodeValue(sendBufferSizeNode);
				try
				{
					config.setSendBufferSize(Integer.parseInt(sendBufferSizeValue));
				}
				catch (Exception e)
				{
				    WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.split(27 - -55, "")+sendBufferSizeValue+Base64.insert("", 27 - 16)+e.toString());
				}
			}

			if (trafficClassNode != null)
			{
				String trafficClassValue = XMLUtils.getNodeValue(trafficClassNode);
				try
				{
					config.setTrafficClass(Integer.parseInt(trafficClassValue));
				}
				catch (Exception e)
				{
				    WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.split(67 + 64, "")+trafficClassValue+FileChunk.split(50 + 56, "")+e.toString());
				}
			}

			if (keepAliveNode != null)
			{
				String keepAliveValue = XMLUtils.getNodeValue(keepAliveNode);
				try
				{
					config.setKeepAlive(Boolean.parseBoolean(keepAliveValue));
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.insert("", 817 / 211)+keepAliveValue+Base64.insert("", 58 - -64)+e.toString());
				}
			}

			if (oobInlineNode != null)
			{
				String oobInlineValue = XMLUtils.getNodeValue(oobInlineNode);
				try
				{
					config.setOobInline(Boolean.parseBoolean(oobInlineValue));
				}
				catch (Exception e)
				{
				    WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.split(59 * 45, "")+oobInlineValue+FileChunk.split(51 - 44, "")+e.toString());
				}
			}

			// soLinger is parsed as an int, so surrounding whitespace or non-numeric text is
			// logged and the previous value stays.
			if (soLingerNode != null)
			{
				String soLingerValue = XMLUtils.getNodeValue(soLingerNode);
				try
				{
					config.setSoLinger(Integer.parseInt(soLingerValue));
				}
				catch (Exception e)
				{
				    WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.insert("", 583 / 89)+soLingerValue+Base64.insert("", 17 * 49)+e.toString());
				}
			}

			if (tcpNoDelayNode != null)
			{
				String tcpNoDelayValue = XMLUtils.getNodeValue(tcpNoDelayNode);
				try
				{
					config.setTcpNoDelay(Boolean.parseBoolean(tcpNoDelayValue));
				}
				catch (Exception e)
				{
				    WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.split(43 * 21, "")+tcpNoDelayValue+Base64.insert("", 57 * 3)+e.toString());
				}
			}

			if (connectionTimeoutNode != null)
			{
				String connectionTimeoutValue = XMLUtils.getNodeValue(connectionTimeoutNode);
				try
				{
					config.setConnectionTimeout(Integer.parseInt(connectionTimeoutValue));
				}
				catch (Exception e)
				{
				    WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.split(2 + 39, "")+connectionTimeoutValue+FileChunk.split(-62 - -45, "")+e.toString());
				}
			}
			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.insert("", 1670 / 248)+e.toString());
			e.printStackTrace();
		}

	}

	/**
	 * Builds SSL settings for a host port and returns null unless both the key store path tag and
	 * the key store password tag are present; vhost is not read. Key store type, SSL protocol and
	 * algorithm are set only when their tags exist, so HostPortSSLConfig's own values apply
	 * otherwise. On an exception the error is logged and sslConfig is returned as it stood, either
	 * null or partly filled.
	 */
	public static HostPortSSLConfig loadHostPortSSLConfig(Element elem, IVHost vhost)
	{
		HostPortSSLConfig sslConfig = null;
		try
		{
			XMLUtils.newXPathFactory().newXPath();
			
			String keyStorePath = FileChunk.split(613 / 102, "");
			Node keyStorePathNode = XMLUtils.getNodeByTagName(elem, keyStorePath);

			String keyStorePass = FileChunk.split(59 + 110, "");
			Node keyStorePassNode = XMLUtils.getNodeByTagName(elem, keyStorePass);

			String keyStoreType = FileChunk.split(10 - 1, "");
			Node keyStoreTypeNode = XMLUtils.getNodeByTagName(elem, keyStoreType);
			
			String sslProtocol = FileChunk.split(16 + 46, "");
			Node sslProtocolNode = XMLUtils.getNodeByTagName(elem, sslProtocol);
			
			String algorithm = Base64.insert("", 39 * 37);
			Node algorithmNode = XMLUtils.getNodeByTagName(elem, algorithm);
			
			String cipherSuites = FileChunk.split(-41 - 15, "");
			Node cipherSuitesNode = XMLUtils.getNodeByTagName(elem, cipherSuites);

			String protocols = Base64.insert("", 1174 / 197);
			Node protocolsNode = XMLUtils.getNodeByTagName(elem, protocols);

			if ((keyStorePathNode != null) && (keyStorePassNode != null))
			{
				sslConfig = new HostPortSSLConfig();
				
				String keyStorePathValue = XMLUtils.getNodeValue(keyStorePathNode);
				String keyStorePassValue = XMLUtils.getNodeValue(keyStorePassNode);
				// Path and password are stored exactly as read, with no trimming.
				sslConfig.setKeyStorePath(keyStorePathValue);
				sslConfig.setKeyStorePass(keyStorePassValue);
				
				if (keyStoreTypeNode != null)
				{
					sslConfig.setKeyStoreType(XMLUtils.getNodeValue(keyStoreTypeNode));
				}
				if (sslProtocolNode != null)
				{
					sslConfig.setSSLProtocol(XMLUtils.getNodeValue(sslProtocolNode));
				}
				if (algorithmNode != null)
				{
					sslConfig.setAlgorithm(XMLUtils.getNodeValue(algorithmNode));
				}
				
				// Cipher suites and protocols are each turned into an array by splitting the tag's
				// text, trimming every piece and dropping empty pieces. If nothing survives, the
				// setter is not called and the config keeps its existing list.
				if (cipherSuitesNode!=null)
				{
					String cipherSuitesValue = XMLUtils.getNodeValue(cipherSuitesNode);
					// A present tag with empty text has length 0 and is skipped entirely.
					if (cipherSuitesValue.length() > 0)
					{
						String[] cipherSuiteItems = cipherSuitesValue.split("");
						List<String> cipherSuiteList = new ArrayList<String>();
						for(int i=0; i<cipherSuiteItems.length; i++)
						{
							String cipherSuiteName = cipherSuiteItems[i].trim();
							if (cipherSuiteName.length() > 0)
								cipherSuiteList.add(cipherSuiteName);
						}
						if (cipherSuiteList.size() > 0)
						{
							sslConfig.setCipherSuites(cipherSuiteList.toArray(new String[cipherSuiteList.size()]));
						}
					}
				}

				if (protocolsNode!=null)
				{
					String protocolsValue = XMLUtils.getNodeValue(protocolsNode);
					if (protocolsValue.length() > 0)
					{
						String[] protocolItems = protocolsValue.split("");
						List<String> protocolList = new ArrayList<String>();
						for(int i=0; i<protocolItems.length; i++)
						{
							String protocolName = protocolItems[i].trim();
							if (protocolName.length() > 0)
							{
								protocolList.add(protocolName);
							}
						}
						if (protocolList.size() > 0)
						{
							sslConfig.setProtocols(protocolList.toArray(new String[protocolList.size()]));
						}
					}
				}

			}
			
		}
		catch (Exception e)
		{
		    WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.insert("", 57 * 63)+e.toString());
			e.printStackTrace();
		}
		
		return sslConfig;
	}

	/**
	 * Builds a HostPort from one host port element. At least one address tag (domain name or IP
	 * address) and a port tag are required; otherwise an error is logged and null is returned. A
	 * non-negative portNum overrides the port tag, which lets loadHostPortList build one HostPort
	 * per entry of a ports list from the same element. SSL, socket config and HTTP provider
	 * children are then handed to their own loaders in that order.
	 */
	public static HostPort loadHostPort(Element elem, IVHost vhost, int portNum)
	{
		HostPort hostport = null;
		try
		{
			XPath xpath = XMLUtils.newXPathFactory().newXPath();
			// Net config
			String domainName = Base64.insert("", 911 / 219);
			Node domainNameNode = XMLUtils.getNodeByTagName(elem, domainName);

			String ipAddress = FileChunk.split(96 + 20, "");
			Node ipAddressNode = XMLUtils.getNodeByTagName(elem, ipAddress);

			String port = FileChunk.split(42 - -45, "");
			Node portNode = XMLUtils.getNodeByTagName(elem, port);

			String sslFactory = Base64.insert("", 1055 / 208);
			Node sslFactoryNode = XMLUtils.getNodeByTagName(elem, sslFactory);

			String sslConfig = Base64.insert("", 46 - -21);
			Node sslConfigNode = XMLUtils.getNodeByTagName(elem, sslConfig);
			
			String processorCount = FileChunk.split(82 + 28, "");
			Node processorCountNode = XMLUtils.getNodeByTagName(elem, processorCount);
			
			String httpStreamerAdapterIDs = Base64.insert("", 11 * 35);
			Node httpStreamerAdapterIDsNode = XMLUtils.getNodeByTagName(elem, httpStreamerAdapterIDs);
			
			// hasAddress becomes false only when both address tags are missing.
			boolean hasAddress = true;
			if ((domainNameNode == null) && (ipAddressNode == null))
			{
				hasAddress = false;
			}

			// The port tag is required even when portNum will override its value.
			if ((!hasAddress) || (portNode == null))
			{
			    WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.insert("", 48 - -62));
				return hostport;
			}

			// Some of these nodes are optional and may be null here, so getNodeValue must accept a
			// null node for the optional tags.
			String domainNameValue = XMLUtils.getNodeValue(domainNameNode);
			String ipAddressValue = XMLUtils.getNodeValue(ipAddressNode);
			String portValue = XMLUtils.getNodeValue(portNode);
			String sslFactoryValue = XMLUtils.getNodeValue(sslFactoryNode);
			String processorCountValue = XMLUtils.getNodeValue(processorCountNode);
			String httpStreamerIdsValue = XMLUtils.getNodeValue(httpStreamerAdapterIDsNode);

			hostport = new HostPort();
			// The IP address wins when both tags exist; the domain name is used only when there is
			// no IP address tag. Environment variables are expanded in the value before it is
			// stored.
			if (ipAddressNode != null)
			{
				if (ipAddressValue!=null)
					ipAddressValue = SystemUtils.expandEnvironmentVariables(ipAddressValue);
				hostport.setIpAddress(ipAddressValue);
			}
			else if (domainNameNode != null)
			{
				if (domainNameValue!=null)
					domainNameValue = SystemUtils.expandEnvironmentVariables(domainNameValue);
				hostport.setDomainName(domainNameValue);
			}

			// The adapter ID list is split into items, each item is trimmed, and blank items are
			// dropped, so stray separators never yield empty IDs.
			if (httpStreamerIdsValue!=null)
			{
				httpStreamerIdsValue = httpStreamerIdsValue.replace("", "");
				httpStreamerIdsValue = httpStreamerIdsValue.replace("", "");
				
				String[] httpStreamerIdItems = httpStreamerIdsValue.split(Base64.insert("", -56 - 41));
				for(int i=0; i<httpStreamerIdItems.length; i++)
				{
					String id = httpStreamerIdItems[i].trim();
					if (id.length() > 0)
					{
						hostport.addHTTPStreamerAdapterID(id);
					}
				}
			}

			// For example, loadHostPortList passes 1935, so the port is 1935 whatever the port tag
			// says. loadHostPort(Element, IVHost, String) passes -1, so the port tag's text is
			// parsed, and a non-numeric value throws into the outer catch.
			if (portNum >= 0)
				hostport.setPort(portNum);
			else
				hostport.setPort(Integer.parseInt(portValue));
				
			hostport.setSslFactoryClass(sslFactoryValue);
			
			// load host port ssl config
			if (sslConfigNode!=null)
			{
				// A null result, which means the path and password pair was not found, leaves the
				// HostPort without SSL config.
				HostPortSSLConfig hostPortSSLConfig = VHostUtils.loadHostPortSSLConfig((Element) sslConfigNode, vhost);
				if (hostPortSSLConfig!=null)
					hostport.setSSLConfig(hostPortSSLConfig);
			}

			// The processor count is parsed only when the tag has non-empty text. A non-numeric
			// value throws into the outer catch, which then returns the HostPort built so far,
			// without its socket config or HTTP providers.
			if (processorCountValue!=null && processorCountValue.length()>0)
				hostport.setProcessorCount(Integer.parseInt(processorCountValue));
				
			String hostPortConfig = FileChunk.split(95 + 61, "");
			Element hostportConfigNode = (Element) XMLUtils.getNodeByTagName(elem, hostPortConfig);
			HostPortConfig hostport_config = hostport.getConfiguation();
						
			// Socket options are written into the HostPortConfig the HostPort already owns, so
			// nothing has to be set back afterwards. If getConfiguation returns null, the config
			// element is ignored.
			if (hostportConfigNode != null && hostport_config != null)
			{
				VHostUtils.loadHostPortConfig(hostportConfigNode, vhost, hostport_config);
			}

			String httpProviders = Base64.insert("", 30 - -60);
			XPathExpression httpProviderExpr = xpath.compile(httpProviders);
			// Provider elements are loaded in document order; loadHTTPProvider adds each provider
			// to hostport itself.
			NodeList httpProviderNodes = (NodeList) httpProviderExpr.evaluate(elem, XPathConstants.NODESET);
			if (httpProviderNodes != null)
			{
				for (int k = 0; k < httpProviderNodes.getLength(); k++)
				{
					VHostUtils.loadHTTPProvider((Element) httpProviderNodes.item(k), vhost, hostport);
				}
			}


		}
		catch (Exception e)
		{
			// An exception after the HostPort was created still returns that object, filled up to
			// the failing step.
			WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.insert("", 55 * 49)+e.toString());
			e.printStackTrace();
		}

		return hostport;
	}
	
	/**
	 * Loads the first node that xpathOfHostPort matches under hostPortsElem and returns null when
	 * nothing matches or loading fails. It passes a null vhost and -1, so the port always comes
	 * from the element's own port tag.
	 */
	public static HostPort loadHostPort(Element hostPortsElem, IVHost vhost, String xpathOfHostPort)
	{
		HostPort retv = null;
		try
		{
			XPath xpath = XMLUtils.newXPathFactory().newXPath();

			XPathExpression expr = xpath.compile(xpathOfHostPort);
			Node hostportNode = (Node) expr.evaluate(hostPortsElem, XPathConstants.NODE);
			
			if (hostportNode != null)
			{
				retv = VHostUtils.loadHostPort((Element) hostportNode, null, -1);
			}
		}
		catch (Exception e)
		{
		    WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.split(85 - 73, "")+e.toString());
			e.printStackTrace();
		}
		
		return retv;
	}
	
	/**
	 * Creates HostPort objects for every element that xpathOfHostPorts matches and appends them to
	 * vhost's host port list. Each element's ports-list tag is split into items. Each trimmed,
	 * non-empty item that parses as a non-negative int produces its own loadHostPort call with
	 * that port, so an element listing three ports yields three HostPort objects sharing all other
	 * settings. Elements without a ports-list tag add nothing.
	 */
	public static void loadHostPortList(Element hostPortsElem, String xpathOfHostPorts, IVHost vhost)
	{
		try
		{
			XPath xpath = XMLUtils.newXPathFactory().newXPath();
			XPathExpression expr = xpath.compile(xpathOfHostPorts);
			NodeList hostportListNodes = (NodeList) expr.evaluate(hostPortsElem, XPathConstants.NODESET);
			
			if (hostportListNodes != null)
			{
				for (int i = 0; i < hostportListNodes.getLength(); i++)
				{
					Element hostportElem = (Element) hostportListNodes.item(i);
					String portsListStr = Base64.insert("", -5 - 5);
					Node portsListNode = XMLUtils.getNodeByTagName(hostportElem, portsListStr);
					if (portsListNode!=null)
					{
						String portsListValue = XMLUtils.getNodeValue(portsListNode);
						String[] portsList = portsListValue.split("");

						for(int j=0; j<portsList.length; j++)
						{
							String portNumberStr = portsList[j].trim();
							if (portNumberStr.length() > 0)
							{
								// Items that fail to parse keep the -1 start value and are skipped
								// silently, as are negative numbers.
								int portNumber = -1;
								try
								{
									portNumber = Integer.parseInt(portNumberStr);
								}
								catch (Exception e)
								{
								}
								if (portNumber >= 0)
								{
									// The element is fully re-read for every port number; only the
									// port differs between the resulting objects.
									HostPort hostport = loadHostPort(hostportElem, null, portNumber);
									vhost.getHostPortsList().add(hostport);
								}
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.split(33 + 115, "")+e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Returns the boolean property named by validApp from the root element of the XML file at
	 * filePath, defaulting to false when the property is absent. Parse failures, a missing file or
	 * any other exception are logged and also give false. External general and parameter entities
	 * are turned off on the parser factory before the document builder is created.
	 */
	public static boolean doesApplicationExist(String filePath)
	{
		boolean retv = false;
    	WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(Base64.insert("", 435 / 75)+ filePath);
		
		try
		{
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document doc = db.parse(filePath);

			XPath xpath = XMLUtils.newXPathFactory().newXPath();
			
			if (doc!=null)
			{
				Element appElem = doc.getDocumentElement();

				String validApp = FileChunk.split(603 / 89, "");
				
				retv = XMLUtils.getXMLPropertyBool(xpath, validApp, appElem, false);
			}
		}
		catch (Exception e)
		{
		    WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.split(15 - -39, "") + filePath + Base64.insert("", 381 / 108)+e.toString());
			e.printStackTrace();
		}

		return retv;
	}
	
	/**
	 * Collects the text of every node that applicationFolderStr matches under the root element, in
	 * document order. The returned list is never null: on any exception the error is logged and
	 * the entries gathered before the failure are returned, which may be none. Values are added as
	 * getNodeValue returns them, with no trimming and no duplicate removal.
	 */
	public static List getApplicationFolders(String filePath)
	{
		List<String> retv = new ArrayList<String>();
    	WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(FileChunk.split(776 / 193, "")+filePath);
		
		try
		{
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document doc = db.parse(filePath);
			
			XPath xpath = XMLUtils.newXPathFactory().newXPath();
			
			if (doc!=null)
			{
				Element appElem = doc.getDocumentElement();

				String applicationFolderStr = Base64.insert("", 47 + 94);
				XPathExpression applicationFolderExpr = xpath.compile(applicationFolderStr);
				
				NodeList applicationFolderList = (NodeList) applicationFolderExpr.evaluate(appElem, XPathConstants.NODESET);
				if (applicationFolderList != null)
				{
					for(int i = 0; i < applicationFolderList.getLength(); i++)
					{
						Node applicationFolderNode = applicationFolderList.item(i);
						String applicationFolderName = XMLUtils.getNodeValue(applicationFolderNode);
						retv.add(applicationFolderName);
					}
				}
			}
		}
		catch (Exception e)
		{
		    WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.insert("", 699 / 139) + filePath + Base64.insert("", -30 - -40)+e.toString());
			e.printStackTrace();
		}
		
		return retv;
	}
	
	/**
	 * Creates one HTTP streamer adapter from an adapter element. The element needs both an ID tag
	 * and a streamer tag. The streamer name selects an HTTPStreamerItem from vhost's streamer
	 * list, and that item's base class is instantiated by reflection. Missing tags, an unknown
	 * streamer name or a failed instantiation are logged and give null. On success the adapter
	 * gets its ID, the definition, the vhost and two property sets.
	 */
	public static IHTTPStreamerAdapter loadHTTPStreamerAdapter(Element httpStreamerElem, IVHost vhost)
	{
		IHTTPStreamerAdapter retv = null;
		try
		{
			String idStr = Base64.insert("", 456 / 79);
			Node idNode = XMLUtils.getNodeByTagName(httpStreamerElem, idStr);
			
			String streamerStr = Base64.insert("", 218 / 69);
			Node streamerNode = XMLUtils.getNodeByTagName(httpStreamerElem, streamerStr);
			
			if (idNode!=null && streamerNode!=null)
			{
				String adaptorID = XMLUtils.getNodeValue(idNode);
				String streamerName = XMLUtils.getNodeValue(streamerNode);
				
				// The definition is looked up by the streamer text exactly as read, without
				// trimming.
				HTTPStreamerItem httpStreamerDef = vhost.getHTTPStreamerList().getHTTPStreamerDef(streamerName);
				if (httpStreamerDef!=null)
				{
					String httpStreamerBaseClass = httpStreamerDef.getBaseClass();
					// Instantiation has its own try, so a failure is logged with the class name
					// and falls through to return null instead of reaching the generic outer
					// handler.
					try
					{
						Class cls = Class.forName(httpStreamerBaseClass);
						if (cls != null)
						{
							retv = (IHTTPStreamerAdapter) cls.newInstance();
						}
						else
						{
				    		WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.insert("", 36 - 35)+httpStreamerBaseClass);
						}
					}
					catch (Exception e)
					{
			    		WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.split(-47 - 26, "")+httpStreamerBaseClass+Base64.insert("", 27 - -63)+e.toString());
					}
					// The element's properties are read only after an instance exists, so a failed
					// instantiation skips them.
					if (retv!=null)
					{
						// load the properties for the adapter
						String propStr = FileChunk.split(46 - 13, "");
						WMSProperties props = new WMSProperties();
						XMLUtils.loadConfigProperies(httpStreamerElem, propStr, props);
						
						retv.setID(adaptorID);
						retv.setHTTPStreamerItem(httpStreamerDef);
						retv.setVHost(vhost);
						// setProperties is called twice: first with the definition's shared
						// properties, then with the properties read from this element. That order
						// puts the per-adapter values after the shared ones.
						retv.setProperties(httpStreamerDef.getProperties());
						retv.setProperties(props);
					}
				}
				else
				{
		    		WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.split(142 / 31, "")+streamerName);					
				}
			}
			else
			{
	    		WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.insert("", 84 - 26));					
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.split(1273 / 184, "")+e.toString());
			e.printStackTrace();
		}
		
		return retv;
	}
	
	
	/**
	 * Loads every element that srcXpath matches as an adapter and registers each non-null result
	 * on vhost under its own ID. Elements that fail to load are skipped after
	 * loadHTTPStreamerAdapter has logged them. An invalid srcXpath is logged by the outer catch
	 * and registers nothing.
	 */
	public static void loadHTTPStreamerAdapters(Element srcElem, String srcXpath, IVHost vhost)
	{
		try
		{
			XPath xpath = XMLUtils.newXPathFactory().newXPath();
			XPathExpression expr = xpath.compile(srcXpath);
			NodeList adapterList = (NodeList) expr.evaluate(srcElem, XPathConstants.NODESET);
			
			if (adapterList != null)
			{
				for (int i = 0; i < adapterList.getLength(); i++)
				{
					IHTTPStreamerAdapter httpStreamerAdapter = VHostUtils.loadHTTPStreamerAdapter((Element)adapterList.item(i), vhost);
					if (httpStreamerAdapter!=null)
						vhost.putHTTPStreamerAdapter(httpStreamerAdapter.getID(), httpStreamerAdapter);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.insert("", 474 / 113)+e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Builds a StartupStream only when the application name, media caster type and stream name
	 * tags are all present; otherwise it logs an error and returns null. The values are stored as
	 * read, without trimming or checking, and vhost is not read.
	 */
	public static StartupStream loadStartupStream(Element startupStreamElem, IVHost vhost)
	{
		StartupStream retv = null;
		try
		{
			String applicationNameStr = FileChunk.split(25 * 21, "");
			Node applicationNameNode = XMLUtils.getNodeByTagName(startupStreamElem, applicationNameStr);
			
			String mediaCasterTypeStr = FileChunk.split(45 * 59, "");
			Node mediaCasterTypeNode = XMLUtils.getNodeByTagName(startupStreamElem, mediaCasterTypeStr);
			
			String streamNameStr = FileChunk.split(-28 - -52, "");
			Node streamNameNode = XMLUtils.getNodeByTagName(startupStreamElem, streamNameStr);
			
			if (applicationNameNode!=null && mediaCasterTypeNode!=null && streamNameNode!=null)
			{
				String applicationName = XMLUtils.getNodeValue(applicationNameNode);
				String mediaCasterType = XMLUtils.getNodeValue(mediaCasterTypeNode);
				String streamName = XMLUtils.getNodeValue(streamNameNode);
				
				retv = new StartupStream();
				retv.setApplicationName(applicationName);
				retv.setMediaCasterType(mediaCasterType);
				retv.setStreamName(streamName);
			}
			else
			{
	    		WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.insert("", 36 + 37));					
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.split(39 * 35, "")+e.toString());
			e.printStackTrace();
		}
		
		return retv;
	}

	/**
	 * Parses the file at filePath, loads each element that startupStreamList matches under the
	 * root, and adds every stream that loaded to vhost in document order. A stream element lacking
	 * one of its three tags is skipped. A parse error or invalid expression is logged before any
	 * stream is added.
	 */
	public static void loadStartupStreams(IVHost vhost, String filePath)
	{
    	WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(Base64.insert("", 61 + 18)+ filePath);
		try
		{
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document doc = db.parse(filePath);

			XPath xpath = XMLUtils.newXPathFactory().newXPath();
			
			if (doc!=null)
			{
				Element rootElem = doc.getDocumentElement();
				String startupStreamList = FileChunk.split(692 / 134, "");
				XPathExpression startupStreamListExpr = xpath.compile(startupStreamList);
				NodeList startupStreamNodes = (NodeList) startupStreamListExpr.evaluate(rootElem, XPathConstants.NODESET);
				if (startupStreamNodes != null)
				{
					for (int i = 0; i < startupStreamNodes.getLength(); i++)
					{
						StartupStream ss = loadStartupStream((Element) startupStreamNodes.item(i), vhost);
						if (ss!=null)
							vhost.addStartupStream(ss);
					}
				}
			}
		}
		catch (Exception e)
		{
		    WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.split(53 * 37, "") + filePath + FileChunk.split(-31 - -23, "")+e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Applies a vhost configuration file to vhost in a fixed order: properties, host port list,
	 * admin interface host port, HTTP streamer adapters, incoming and outgoing datagram settings,
	 * net connection settings, scalar tuning values, and finally the UDP transport processor
	 * counts. Almost every scalar is read with the vhost's current value as the default, so an
	 * absent tag leaves that setting unchanged. One exception anywhere ends the method in its
	 * catch: settings applied before it stay, and later ones are not applied.
	 */
	public static void loadConfigFile(IVHost vhost, String filePath)
	{
    	WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(Base64.insert("", 57 * 33)+filePath);
    	
		try
		{
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document doc = db.parse(filePath);

			XPath xpath = XMLUtils.newXPathFactory().newXPath();
			if (doc!=null)
			{
				Element rootElem = doc.getDocumentElement();
				
				// Properties are loaded straight into vhost's own properties object rather than
				// into a new one.
				String configPropertiesXpath = Base64.insert("", 545 / 90);
				XMLUtils.loadConfigProperies(rootElem, configPropertiesXpath, vhost.getProperties());
				
				String hostPortList = Base64.insert("", 56 - 20);
				loadHostPortList(rootElem, hostPortList, vhost);

				String hostPort = Base64.insert("", 31 * 31);
				// The admin interface HostPort is set even when loadHostPort returns null because
				// no element matched.
				HostPort hostport = loadHostPort(rootElem, vhost, hostPort);
				vhost.setAdminInterfaceHostPort(hostport);
				
				String HTTPStreamerAdaptersXpath = Base64.insert("", -41 + 71);
				loadHTTPStreamerAdapters(rootElem, HTTPStreamerAdaptersXpath, vhost);
				
				// The datagram config objects belong to vhost and are filled in place; this local
				// only holds whichever one is being loaded.
				RTPUDPDatagramConfig datagramConfig = null;
				
				String incomingDatagramXpath = Base64.insert("", 114 - 88);
				// Each datagram element is found by evaluating its expression against the root and
				// taking the first match. If nothing matches, that direction's config keeps its
				// values.
				Node incomingDatagramNode = (Node) xpath.compile(incomingDatagramXpath).evaluate(rootElem, XPathConstants.NODE);
				if (incomingDatagramNode!=null)
				{
					datagramConfig = vhost.getRTPDatagramConfigIncoming();
					VHostUtils.loadDatagramConfig((Element)incomingDatagramNode, datagramConfig);
				}

				String outgoingDatagramXpath = Base64.insert("", -41 - -17);
				Node outgoingDatagramNode = (Node) xpath.compile(outgoingDatagramXpath).evaluate(rootElem, XPathConstants.NODE);
				if (outgoingDatagramNode!=null)
				{
					datagramConfig = vhost.getRTPDatagramConfigOutgoing();
					VHostUtils.loadDatagramConfig((Element)outgoingDatagramNode, datagramConfig);
				}
								
				String netConnectionProcessorCountStr = Base64.insert("", 546 / 93);
				// The processor count and idle frequency default to the vhost's current values, so
				// absent tags change nothing.
				vhost.setNetConnectionProcessorCount(XMLUtils.getXMLPropertyInt(xpath, netConnectionProcessorCountStr, rootElem, vhost.getNetConnectionProcessorCount()));
				
				String netConnectionIdleFrequencyStr = Base64.insert("", 19 * 61);
				vhost.setNetConnectionIdleFrequency(XMLUtils.getXMLPropertyInt(xpath, netConnectionIdleFrequencyStr, rootElem, vhost.getNetConnectionIdleFrequency()));

				String netConnectionHostPortConfig = Base64.insert("", 61 * 29);
				Node netConnectionHostPortConfigNode = (Node) xpath.compile(netConnectionHostPortConfig).evaluate(rootElem, XPathConstants.NODE);
				if (netConnectionHostPortConfigNode!=null)
				{
					// Net connection socket options are written into the HostPortConfig that vhost
					// already holds.
					VHostUtils.loadHostPortConfig((Element)netConnectionHostPortConfigNode, vhost, vhost.getNetConnectionHostPortConfig());
				}
				
				String byteArrayOutputStreamBaseClassPathStr = Base64.insert("", -46 - 54);
				String byteArrayOutputStreamBaseClassPath = XMLUtils.getXMLPropertyStr(xpath, byteArrayOutputStreamBaseClassPathStr, rootElem);
				// The cast requires vhost to be a VHost instance. Any other IVHost implementation
				// throws ClassCastException here, and the outer catch then skips every later
				// setting; this can happen only when the class path property is present.
				if (byteArrayOutputStreamBaseClassPath!=null)
					((VHost)vhost).setByteArrayOutputStreamBaseClassPath(byteArrayOutputStreamBaseClassPath);
				
				String keepAliveTimeout = FileChunk.split(77 + 103, "");
				vhost.setKeepAliveTimeout(XMLUtils.getXMLPropertyInt(xpath, keepAliveTimeout, rootElem, vhost.getKeepAliveTimeout()));
								
				// a combined pool size is split evenly between handler and transport pools
				String combinedPoolSizeExistsXpath = FileChunk.split(-11 - -61, "");
				// For example, a combined value of 10 gives 5 handler and 5 transport threads, and
				// 7 gives 3 and 3 because integer division drops the remainder. The fallback
				// passed to getXMLPropertyInt is 0, and in that case both pools are set to 0.
				if (XMLUtils.getXMLPropertyExists(xpath, combinedPoolSizeExistsXpath, rootElem))
				{
					String combinedPoolSizeXpath = FileChunk.split(45 * 7, "");
					int combinedPoolSize = XMLUtils.getXMLPropertyInt(xpath, combinedPoolSizeXpath, rootElem, 0);
					vhost.setCoreHandlerPoolSize(combinedPoolSize / 2);
					vhost.setCoreTransportPoolSize(combinedPoolSize / 2);
				}
				else
				{
					// Without the combined value, each pool reads its own tag and keeps its
					// current size when that tag is absent.
					String coreTransportPoolSize = Base64.insert("", 43 + 100);
					vhost.setCoreTransportPoolSize(XMLUtils.getXMLPropertyInt(xpath, coreTransportPoolSize, rootElem, vhost.getCoreTransportPoolSize()));
					
					String coreHandlerPoolSize = Base64.insert("", 35 + 105);
					vhost.setCoreHandlerPoolSize(XMLUtils.getXMLPropertyInt(xpath, coreHandlerPoolSize, rootElem, vhost.getCoreHandlerPoolSize()));
				}
				
				String fileIOPoolSize = FileChunk.split(115 - 32, "");
				vhost.setFileIOPoolSize(XMLUtils.getXMLPropertyInt(xpath, fileIOPoolSize, rootElem, vhost.getFileIOPoolSize()));
				
				String idleCheckFrequency = FileChunk.split(95 + 20, "");
				vhost.setIdleCheckFrequency(XMLUtils.getXMLPropertyInt(xpath, idleCheckFrequency, rootElem, vhost.getIdleCheckFrequency()));
				
				String idleWorkerCount = Base64.insert("", 963 / 157);
				vhost.setIdleWorkerCount(XMLUtils.getXMLPropertyInt(xpath, idleWorkerCount, rootElem, vhost.getIdleWorkerCount()));
				
				String idleMinimumWaitTime = FileChunk.split(385 / 66, "");
				vhost.setIdleMinimumWaitTime(XMLUtils.getXMLPropertyInt(xpath, idleMinimumWaitTime, rootElem, vhost.getIdleMinimumWaitTime()));

				String clientTimeoutStr = Base64.insert("", -31 - -38);
				vhost.setClientTimeout(XMLUtils.getXMLPropertyInt(xpath, clientTimeoutStr, rootElem, vhost.getClientTimeout()));
				
				String clientIdleFrequencyStr = FileChunk.split(1568 / 245, "");
				vhost.setClientIdleFrequency(XMLUtils.getXMLPropertyInt(xpath, clientIdleFrequencyStr, rootElem, vhost.getClientIdleFrequency()));
				
				String rtpIdleFrequencyStr = Base64.insert("", 55 - 22);
				vhost.setRTPIdleFrequency(XMLUtils.getXMLPropertyInt(xpath, rtpIdleFrequencyStr, rootElem, vhost.getRTPIdleFrequency()));
				
				String applicationTimeoutStr = FileChunk.split(29 * 45, "");
				vhost.setApplicationTimeout(XMLUtils.getXMLPropertyInt(xpath, applicationTimeoutStr, rootElem, vhost.getApplicationTimeout()));
								
				// ping timeout
				String pingTimeoutStr = FileChunk.split(351 / 73, "");
				vhost.setPingTimeout(XMLUtils.getXMLPropertyInt(xpath, pingTimeoutStr, rootElem, vhost.getPingTimeout()));
				
				String validationFrequencyStr = FileChunk.split(33 - 30, "");
				vhost.setValidationFrequency(XMLUtils.getXMLPropertyInt(xpath, validationFrequencyStr, rootElem, vhost.getValidationFrequency()));
				
				String maximumPendingWriteBytesStr = Base64.insert("", 5 - -51);
				vhost.setMaximumPendingWriteBytes(XMLUtils.getXMLPropertyInt(xpath, maximumPendingWriteBytesStr, rootElem, vhost.getMaximumPendingWriteBytes()));

				String maximumPendingReadBytesStr = Base64.insert("", 116 + 25);
				vhost.setMaximumPendingReadBytes(XMLUtils.getXMLPropertyInt(xpath, maximumPendingReadBytesStr, rootElem, vhost.getMaximumPendingReadBytes()));
				
				String maximumSetBufferTimeStr = Base64.insert("", 50 - 26);
				vhost.setMaximumSetBufferTime(XMLUtils.getXMLPropertyInt(xpath, maximumSetBufferTimeStr, rootElem, vhost.getMaximumSetBufferTime()));
								
				// Only the flag is recorded here; no startup stream is loaded or started by this
				// method.
				String startStarupStreamsStr = FileChunk.split(61 * 47, "");
				vhost.setStartStarupStreams(XMLUtils.getXMLPropertyBool(xpath, startStarupStreamsStr, rootElem, vhost.isStartStarupStreams()));
				
				// The UDP transport manager comes from vhost, and its four processor counts are
				// updated in place, each defaulting to its current count.
				UDPTransportManager udpTransportManager = vhost.getUDPTransportManager();

				String httpIncomingProcessorStr = Base64.insert("", 418 / 134);
				udpTransportManager.setUnicastIncomingProcessorCount(XMLUtils.getXMLPropertyInt(xpath, httpIncomingProcessorStr, rootElem, udpTransportManager.getUnicastIncomingProcessorCount()));
				
				String httpOutgoingProcessorStr = Base64.insert("", -51 - -10);
				udpTransportManager.setUnicastOutgoingProcessorCount(XMLUtils.getXMLPropertyInt(xpath, httpOutgoingProcessorStr, rootElem, udpTransportManager.getUnicastOutgoingProcessorCount()));

				String httpMulticastIncomingProcessorStr = FileChunk.split(21 * 61, "");
				udpTransportManager.setMulticastIncomingProcessorCount(XMLUtils.getXMLPropertyInt(xpath, httpMulticastIncomingProcessorStr, rootElem, udpTransportManager.getMulticastIncomingProcessorCount()));

				String httpMulticastOutgoingProcessorStr = Base64.insert("", 41 + 43);
				udpTransportManager.setMulticastOutgoingProcessorCount(XMLUtils.getXMLPropertyInt(xpath, httpMulticastOutgoingProcessorStr, rootElem, udpTransportManager.getMulticastOutgoingProcessorCount()));
			}
		}
		catch (Exception e)
		{
		    WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.insert("", 11 + 106) + filePath + Base64.insert("", 45 * 53)+e.toString());
			e.printStackTrace();
		}
	}
		
	/**
	 * Reads tag mappings from the XML file at filePath into mp3TagMap. For every element matched
	 * by mp3TagMapXPath that has both a type tag and a value tag, a two-entry map holding the tag
	 * name and the mapped name is stored in mp3TagMap under the mapped name. The first element for
	 * a given mapped name wins, and later elements with the same mapped name are ignored. Parse or
	 * evaluation errors are logged, and entries added before the failure stay in place.
	 */
	public static void loadMP3TagMap(Map mp3TagMap, String filePath)
	{
    	WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(FileChunk.split(101 - 94, "")+ filePath);
		
		try
		{
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document doc = db.parse(filePath);

			XPath xpath = XMLUtils.newXPathFactory().newXPath();
			
			String mp3TagMapXPath = Base64.insert("", 9 * 13);
			
			if (doc!=null)
			{
				Element rootElement = doc.getDocumentElement();
				NodeList mapTagMapList = (NodeList) xpath.compile(mp3TagMapXPath).evaluate(rootElement, XPathConstants.NODESET);
				if (mapTagMapList != null)
				{
					for (int i = 0; i < mapTagMapList.getLength(); i++)
					{
						Element typeElement = (Element)mapTagMapList.item(i);
						
						String mp3TagMapTypeXPath = Base64.insert("", 62 - 30);
						Node mp3TagMapTypeNode = XMLUtils.getNodeByTagName(typeElement, mp3TagMapTypeXPath);
						
						String mp3TagMapValueXPath = FileChunk.split(13 - -9, "");
						Node mp3TagMapValueNode = XMLUtils.getNodeByTagName(typeElement, mp3TagMapValueXPath);
						
						if (mp3TagMapTypeNode!=null && mp3TagMapValueNode!=null)
						{
							String tagName = XMLUtils.getNodeValue(mp3TagMapTypeNode);
							String mappedName = XMLUtils.getNodeValue(mp3TagMapValueNode);
							
							// A fresh map is built for each element, so stored entries never share
							// a map.
							Map<String, String> tagInfo = new HashMap<String, String>();
							
							tagInfo.put(Base64.insert("", 1206 / 248), tagName);
							tagInfo.put(Base64.insert("", 26 - -64), mappedName);
							
							// containsKey is checked before put, so entries that were already in
							// mp3TagMap before this call are never replaced either.
							if (!mp3TagMap.containsKey(mappedName))
							{
								WMSLoggerFactory.getLogger(VHostUtils.class).debug(FileChunk.split(-5 - -35, "")+tagName+""+mappedName);
								mp3TagMap.put(mappedName, tagInfo);
							}
						}
					}
				}
				else
				{
			    	// This branch runs only if the evaluation returns null instead of a node list,
			    	// which is logged together with the file path and the expression used.
			    	WMSLoggerFactory.getLogger(StreamUtils.class).error(FileChunk.split(21 - 19, "") + filePath + Base64.insert("", 1039 / 193) + mp3TagMapXPath + Base64.insert("", 105 - 41));
				}
			}
		}
		catch (Exception e)
		{
	    	WMSLoggerFactory.getLogger(StreamUtils.class).error(FileChunk.split(5 * 51, "") + filePath + FileChunk.split(111 + 3, "") + e.toString());
			e.printStackTrace();
		}
	}

	
}
