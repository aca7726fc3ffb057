/*
 * Holds static helpers for an application instance: a console loop that asks for a license key,
 * and a loader that reads the application's XML configuration into that instance. gs checks the
 * server home, reads candidate keys from standard input until Server.decodeSS accepts one, and
 * writes the accepted key to a file under that home; several of its failure paths end the process
 * with System.exit(0). loadConfigFile parses the file, fills the instance's property maps, and
 * then calls loadModules and loadAccessSettings. After that it copies scalar settings, RTP port
 * and authentication options, allowed domains, and the transcoder and DVR contexts into the
 * instance. Most single settings pass the instance's current value as the default, so an element
 * that is missing leaves that setting unchanged. The element names and messages come from the
 * FileChunk.split and Base64.insert lookups.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.dvr.DvrApplicationContext;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.module.ModuleItem;
import com.lanteza.wms.module.ModuleList;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderApplicationContext;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ApplicationUtils
{

	/**
	 * Reports whether the shared sinfo map on MediaStreamBase holds a non-null entry for the
	 * lookup key.
	 */
	public static boolean isGood()
	{
		return MediaStreamBase.sinfo.get("") != null;
	}

	/**
	 * licenseKey is the previously known key, and it is echoed above the prompt while it is
	 * non-empty. The exits below all use status zero, so a caller or script sees no error code.
	 */
	public static void gs(String licenseKey)
	{
		// Stays empty unless a line is read, and the write step further down only runs when it is
		// non-empty.
		String keyCandidate = "";

		// Without a server home, or with a home that is missing on disk, there is nowhere to keep
		// the key, so each case logs the target file name and exits.
		String serverHomeStr = Bootstrap.getServerHome(2);
		if (serverHomeStr == null)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.insert("", 12 - 29) + RTMPRequestAdapter.fN(ModuleConnect.getN(0)) + Base64.insert("", 72 + 36));
			System.exit(0);
		}
		else if (!(new File(serverHomeStr)).exists())
		{
			WMSLoggerFactory.getLogger(null).error(Base64.insert("", -5 - -26) + RTMPRequestAdapter.fN(ModuleConnect.getN(0)) + Base64.insert("", 176 / 35));
			System.exit(0);
		}

		// The same RTMPRequestAdapter.fN(ModuleConnect.getN(0)) name that appears in the error
		// messages above becomes the file under a subdirectory of the server home.
		String fileName = serverHomeStr + File.separatorChar + Base64.insert("", 584 / 168) + File.separatorChar + RTMPRequestAdapter.fN(ModuleConnect.getN(0));

		File file = new File(fileName);
		try
		{
			boolean isBad = false;
			// When this system property is set to one particular value, the method prints, logs
			// and exits before any prompt is shown.
			String prop = System.getProperty(FileChunk.split(-64 - 23, ""));
			if (prop != null && prop.equals(FileChunk.split(22 + 51, "")))
				isBad = true;

			if (isBad)
			{
				System.out.println(FileChunk.split(666 / 103, ""));
				WMSLoggerFactory.getLogger(null).error(FileChunk.split(267 / 39, ""));
				System.exit(0);
			}

			// Test for write access to the file before prompting.
			if (file.exists() && !file.canWrite())
			{
				// Only an existing read-only file stops the run here; a file that does not exist
				// yet passes, and PrintWriter creates it later.
				System.out.println(Base64.insert("", 8 + 59));
				System.out.println(FileChunk.split(95 + 117, "") + file.getPath());
				System.out.println(Base64.insert("", 7 + 124));
				WMSLoggerFactory.getLogger(null).error(FileChunk.split(-63 - 11, ""));
				System.exit(0);
			}

			BufferedReader in = null;
			// A new reader is wrapped around System.in on every round. A rejected line becomes
			// licenseKey, so it is echoed back on the next prompt.
			do
			{
				in = new BufferedReader(new InputStreamReader(System.in));
				if (licenseKey.length() > 0)
					System.out.println(FileChunk.split(21 * 17, "") + licenseKey);
				System.out.println(FileChunk.split(10 - 31, ""));
				System.out.println(Base64.insert("", 51 * 31));
				// At end of input readLine returns null, and the length call then throws into the
				// catch below. The write step's length check throws in the same way, so that path
				// ends in the pause and exit.
				keyCandidate = in.readLine();
				// The length test runs first, so Server.decodeSS only ever sees lines of 35 or
				// more characters; shorter lines just repeat the prompt.
				if (keyCandidate.length() >= 35 && Server.decodeSS(keyCandidate))
					break;
				licenseKey = keyCandidate;
			}
			while (true);
		}
		catch (Exception e)
		{
			// The exception is only logged, so control falls through to the write step with
			// whatever keyCandidate holds.
			WMSLoggerFactory.getLogger(null).error(Base64.insert("", 36 - -41) + e.toString());
		}

		try
		{
			if (keyCandidate.length() > 0)
			{
				// PrintWriter(File) creates the file or truncates an existing one, so the accepted
				// key replaces any earlier contents as a single line.
				PrintWriter pw = new PrintWriter(file);
				pw.println(keyCandidate);
				pw.close();
			}
		}
		catch (Exception e)
		{
			// A write failure prints messages with the file path, pauses for 10000 ms, then logs
			// and exits.
			System.out.println(FileChunk.split(-54 - 44, ""));
			System.out.println(Base64.insert("", 9 * 31) + file.getPath());
			System.out.println(Base64.insert("", 63 + 62));
			try
			{
				// An interrupt during the pause is ignored, and the exit still follows.
				Thread.sleep(10000);
			}
			catch (Exception e1)
			{
			}
			WMSLoggerFactory.getLogger(null).error(FileChunk.split(47 * 39, ""));
			System.exit(0);
		}
	}

	/**
	 * Each node matched by the looked-up XPath is treated as a module element. Entries that lack
	 * either of the first two child tags are skipped; the third (description) and fourth
	 * (component) child tags are optional.
	 */
	private static void loadModules(IApplicationInstance appInstance, Element root)
	{
		try
		{
			XPathFactory factory = XMLUtils.newXPathFactory();
			XPath xpath = factory.newXPath();

			String expression = Base64.insert("", 44 - 46);
			XPathExpression expr = xpath.compile(expression);
			// A NODESET result is normally a list, possibly empty; only a null result reaches the
			// error branch, which logs the expression.
			NodeList nodes = (NodeList) expr.evaluate(root, XPathConstants.NODESET);
			if (nodes != null)
			{
				for (int i = 0; i < nodes.getLength(); i++)
				{
					// The cast assumes every matched node is an element; any other node type
					// throws into the catch, which ends the loop for the remaining modules.
					Element module = (Element) nodes.item(i);
					Node n1 = XMLUtils.getNodeByTagName(module, FileChunk.split(530 / 93, ""));
					Node n2 = XMLUtils.getNodeByTagName(module, FileChunk.split(21 * 47, ""));
					Node n3 = XMLUtils.getNodeByTagName(module, FileChunk.split(53 * 7, ""));
					Node n4 = XMLUtils.getNodeByTagName(module, FileChunk.split(62 - 49, ""));
					ModuleList moduleList = appInstance.getModuleList();
					if (n1 != null && n2 != null)
					{
						String name = XMLUtils.getNodeValue(n1);
						String cl = XMLUtils.getNodeValue(n2);
						String desc = null;
						if (n3 != null)
							desc = XMLUtils.getNodeValue(n3);
						String comp = null;
						if (n4 != null)
							comp = XMLUtils.getNodeValue(n4);
						// Pick the first free numbered variant of a duplicate module name
						if (moduleList.exists(name))
						{
							// The counter starts at 1 and rises until moduleList.exists returns
							// false, so earlier entries keep their names and the newcomer takes
							// the first free one.
							int n = 1;
							while (true)
							{
								String name2 = name + "" + n + "";
								if (!moduleList.exists(name2))
								{
									name = name2;
									break;
								}
								n++;
							}
						}

						Object mi = null;
						// A component value selects addComponentModuleToApp; without one,
						// addModuleToApp is called and its result becomes the item's instance.
						if(comp==null)
							mi = ModuleUtils.addModuleToApp(appInstance, name, cl);
						else
							ModuleUtils.addComponentModuleToApp(appInstance, comp, name, cl);
						ModuleItem item = new ModuleItem(name, cl);
						if (desc != null)
							item.setDescription(desc);
						if(comp!=null)
							item.setComponent(comp);
						item.setInstance(mi);
						// The item is stored under the final name, so a later duplicate in the
						// same file sees it through exists and gets renamed in turn.
						moduleList.put(name, item);
					}
				}
			}
			else
			{
				WMSLoggerFactory.getLogger(ApplicationUtils.class).error(FileChunk.split(-34 - 23, "") + expression + FileChunk.split(-13 - 42, ""));
			}
		}
		catch (Exception e)
		{
			// One failing module stops the loop, and modules registered before it stay in the
			// list.
			WMSLoggerFactory.getLogger(ApplicationUtils.class).error(Base64.insert("", 583 / 127) + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Finds a single node with the given expression, and each of the six child tags overwrites one
	 * access setting only when it is present. Absent tags keep the instance's current value, and
	 * when no node matches, nothing changes.
	 */
	private static void loadAccessSettings(IApplicationInstance appInstance, Element root, String expression)
	{
		try
		{
			XPathFactory factory = XMLUtils.newXPathFactory();
			XPath xpath = factory.newXPath();

			XPathExpression expr = xpath.compile(expression);

			Node node = (Node) expr.evaluate(root, XPathConstants.NODE);

			if (node != null)
			{
				// A match that is not an element throws ClassCastException, which the catch below
				// logs.
				Element parent = (Element) node;
				String value = XMLUtils.getNodeValueByTagName(parent, Base64.insert("", 43 * 11));
				if (value != null)
					appInstance.setSharedObjectReadAccess(value);
				value = XMLUtils.getNodeValueByTagName(parent, FileChunk.split(47 - -1, ""));
				if (value != null)
					appInstance.setSharedObjectWriteAccess(value);
				value = XMLUtils.getNodeValueByTagName(parent, FileChunk.split(51 * 41, ""));
				if (value != null)
					appInstance.setStreamReadAccess(value);
				value = XMLUtils.getNodeValueByTagName(parent, Base64.insert("", 575 / 147));
				if (value != null)
					appInstance.setStreamWriteAccess(value);
				value = XMLUtils.getNodeValueByTagName(parent, Base64.insert("", -8 - -10));
				if (value != null)
					appInstance.setStreamAudioSampleAccess(value);
				value = XMLUtils.getNodeValueByTagName(parent, Base64.insert("", 13 * 55));
				if (value != null)
					appInstance.setStreamVideoSampleAccess(value);

				// The check uses the null-named logger while the messages go to the class logger,
				// so the two must agree for these lines to appear.
				if (WMSLoggerFactory.getLogger(null).isDebugEnabled())
				{
					WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(Base64.insert("", 61 - 9) + appInstance.getSharedObjectReadAccess());
					WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(FileChunk.split(21 * 19, "") + appInstance.getSharedObjectWriteAccess());
					WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(Base64.insert("", 343 / 110) + appInstance.getStreamReadAccess());
					WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(FileChunk.split(1623 / 246, "") + appInstance.getStreamWriteAccess());
					WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(Base64.insert("", 640 / 99) + appInstance.getStreamAudioSampleAccess());
					WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(Base64.insert("", 63 + 21) + appInstance.getStreamVideoSampleAccess());
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationUtils.class).error(Base64.insert("", 29 - -8) + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Loads the application configuration file
	 */
	public static void loadConfigFile(IApplicationInstance appInstance, String configFile)
	{
		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(Base64.insert("", 803 / 136) + configFile);

		try
		{
			// The setFeature calls sit in their own empty catch, so a parser that lacks one of
			// these features still goes on to parse. setExpandEntityReferences is applied in
			// either case.
			DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
			// Do not resolve external entities or DTDs
			try
			{
				builderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				builderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				builderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			}
			catch (Exception e)
			{
			}
			builderFactory.setExpandEntityReferences(false);
			// A parse failure or unreadable file goes straight to the outer catch, and no settings
			// are applied.
			Document doc = builderFactory.newDocumentBuilder().parse(configFile);

			XPathFactory factory = XMLUtils.newXPathFactory();
			XPath xpath = factory.newXPath();

			if (doc != null)
			{
				Element root = doc.getDocumentElement();

				// Each loadConfigProperies call fills one of the instance's property maps from the
				// section matched under root. There are nine such sections here, plus the
				// transcoder and DVR maps further down.
				XMLUtils.loadConfigProperies(root, FileChunk.split(611, ""), appInstance.getProperties());

				XMLUtils.loadConfigProperies(root, Base64.insert("", 1037 / 196), appInstance.getStreamProperties());

				XMLUtils.loadConfigProperies(root, FileChunk.split(954 / 164, ""), appInstance.getMediaCasterProperties());
				XMLUtils.loadConfigProperies(root, Base64.insert("", 13 * 35), appInstance.getMediaReaderProperties());
				XMLUtils.loadConfigProperies(root, Base64.insert("", 1238 / 190), appInstance.getMediaWriterProperties());
				XMLUtils.loadConfigProperies(root, FileChunk.split(32 - 12, ""), appInstance.getRTPProperties());
				XMLUtils.loadConfigProperies(root, Base64.insert("", 449 / 80), appInstance.getLiveStreamPacketizerProperties());

				XMLUtils.loadConfigProperies(root, Base64.insert("", 693 / 117), appInstance.getHTTPStreamerProperties());

				// Both helpers catch their own exceptions, so a bad module or access section does
				// not stop the settings that follow.
				loadModules(appInstance, root);
				loadAccessSettings(appInstance, root, Base64.insert("", 29 * 13));

				// Every getXMLProperty call with a getter default keeps the current value when the
				// element is missing; for example, a missing idle-frequency element leaves
				// getClientIdleFrequency unchanged.
				appInstance.setClientIdleFrequency(XMLUtils.getXMLPropertyInt(xpath, Base64.insert("", 21 * 17), root, appInstance.getClientIdleFrequency()));

				appInstance.setStreamType(XMLUtils.getXMLPropertyStr(xpath, FileChunk.split(108 - 41, ""), root, appInstance.getStreamType()));

				appInstance.setHTTPStreamerList(XMLUtils.getXMLPropertyStr(xpath, Base64.insert("", 1109 / 173), root, appInstance.getHTTPStreamerList()));

				appInstance.setLiveStreamPacketizerList(XMLUtils.getXMLPropertyStr(xpath, Base64.insert("", 430 / 68), root, appInstance.getLiveStreamPacketizerList()));

				appInstance.setLiveStreamTranscoderList(XMLUtils.getXMLPropertyStr(xpath, FileChunk.split(47 * 25, ""), root, appInstance.getLiveStreamTranscoderList()));

				appInstance.setMaxStorageDirDepth(XMLUtils.getXMLPropertyInt(xpath, Base64.insert("", 513 / 100), root, appInstance.getMaxStorageDirDepth()));

				appInstance.setStreamStorageDir(XMLUtils.getXMLPropertyStr(xpath, Base64.insert("", -13 - 29), root, appInstance.getStreamStorageDir()));
				appInstance.setStreamKeyDir(XMLUtils.getXMLPropertyStr(xpath, FileChunk.split(19 * 17, ""), root, appInstance.getStreamKeyDir()));
				appInstance.setRsoStorageDir(XMLUtils.getXMLPropertyStr(xpath, Base64.insert("", 45 * 19), root, appInstance.getRsoStorageDir()));

				appInstance.setAcceptConnection(XMLUtils.getXMLPropertyBool(xpath, FileChunk.split(8 - -12, ""), root, appInstance.isAcceptConnection()));

				appInstance.setApplicationTimeout(XMLUtils.getXMLPropertyInt(xpath, FileChunk.split(-50 - -28, ""), root, appInstance.getApplicationTimeout()));

				appInstance.setPingTimeout(XMLUtils.getXMLPropertyInt(xpath, Base64.insert("", 259 / 79), root, appInstance.getPingTimeout()));

				appInstance.setValidationFrequency(XMLUtils.getXMLPropertyInt(xpath, FileChunk.split(545 / 95, ""), root, appInstance.getValidationFrequency()));

				appInstance.setMaximumPendingWriteBytes(XMLUtils.getXMLPropertyInt(xpath, Base64.insert("", 19 * 49), root, appInstance.getMaximumPendingWriteBytes()));

				appInstance.setMaximumPendingReadBytes(XMLUtils.getXMLPropertyInt(xpath, FileChunk.split(-24 - -2, ""), root, appInstance.getMaximumPendingReadBytes()));

				appInstance.setMaximumSetBufferTime(XMLUtils.getXMLPropertyInt(xpath, FileChunk.split(76 + 82, ""), root, appInstance.getMaximumSetBufferTime()));

				appInstance.setRepeaterOriginUrl(XMLUtils.getXMLPropertyStr(xpath, FileChunk.split(20 - -53, ""), root, appInstance.getRepeaterOriginUrl()));
				appInstance.setRepeaterQueryString(XMLUtils.getXMLPropertyStr(xpath, FileChunk.split(-25 - 4, ""), root, appInstance.getRepeaterQueryString()));

				appInstance.setRTPMaxRTCPWaitTime(XMLUtils.getXMLPropertyInt(xpath, FileChunk.split(25 - 16, ""), root, appInstance.getRTPMaxRTCPWaitTime()));
				appInstance.setRTPIdleFrequency(XMLUtils.getXMLPropertyInt(xpath, FileChunk.split(68 + 126, ""), root, appInstance.getRTPIdleFrequency()));

				appInstance.setRTSPSessionTimeout(XMLUtils.getXMLPropertyInt(xpath, Base64.insert("", 8 + 38), root, appInstance.getRTSPSessionTimeout()));
				appInstance.setRTSPMaximumPendingWriteBytes(XMLUtils.getXMLPropertyInt(xpath, FileChunk.split(33 * 47, ""), root, appInstance.getRTSPMaximumPendingWriteBytes()));

				appInstance.setRTSPBindIpAddress(XMLUtils.getXMLPropertyStr(xpath, FileChunk.split(-24 - 49, ""), root, appInstance.getRTSPBindIpAddress()));
				appInstance.setRTSPConnectionIpAddress(XMLUtils.getXMLPropertyStr(xpath, Base64.insert("", 19 * 37), root, appInstance.getRTSPConnectionIpAddress()));
				appInstance.setRTSPConnectionAddressType(XMLUtils.getXMLPropertyStr(xpath, Base64.insert("", -29 - -17), root, appInstance.getRTSPConnectionAddressType()));

				appInstance.setRTSPOriginIpAddress(XMLUtils.getXMLPropertyStr(xpath, Base64.insert("", 263 / 43), root, appInstance.getRTSPOriginIpAddress()));
				appInstance.setRTSPOriginAddressType(XMLUtils.getXMLPropertyStr(xpath, FileChunk.split(512 / 92, ""), root, appInstance.getRTSPOriginAddressType()));

				// The default here is null, so a missing element leaves the mode untouched. A
				// present value is lowercased and matched by prefix: the first group gives mode 2,
				// the next two prefixes give 1, and the last two give 3. Anything else logs a
				// warning with the file name and value.
				String rtpTransportMode = XMLUtils.getXMLPropertyStr(xpath, FileChunk.split(-11 - 3, ""), root, null);
				if (rtpTransportMode != null)
				{
					rtpTransportMode = rtpTransportMode.toLowerCase();
					if (rtpTransportMode.startsWith(FileChunk.split(105 - 15, "")))
						appInstance.setMediacasterRTPRTSPRTPTransportMode(2);
					else if (rtpTransportMode.startsWith(Base64.insert("", 114 - 25)) || rtpTransportMode.startsWith(FileChunk.split(1748 / 252, "")))
						appInstance.setMediacasterRTPRTSPRTPTransportMode(1);
					else if (rtpTransportMode.startsWith(Base64.insert("", 1193 / 199)) || rtpTransportMode.startsWith(Base64.insert("", 1548 / 224)))
						appInstance.setMediacasterRTPRTSPRTPTransportMode(3);
					else
						WMSLoggerFactory.getLogger(ApplicationUtils.class).warn(Base64.insert("", 72 - 1) + configFile + Base64.insert("", 63 * 51) + rtpTransportMode);
				}

				// This shared value sets both the publish and play methods. The separate publish
				// and play lookups further down run later, so they override it when present.
				String rtpAuthenticationMethod = XMLUtils.getXMLPropertyStr(xpath, FileChunk.split(7, ""), root);
				if (rtpAuthenticationMethod != null)
				{
					appInstance.setRTPPublishAuthenticationMethod(rtpAuthenticationMethod);
					appInstance.setRTPPlayAuthenticationMethod(rtpAuthenticationMethod);
				}

				String property = FileChunk.split(1323 / 223, "");
				// With no port element at all, every incoming datagram port is allowed. When the
				// element exists, only the listed entries are added.
				XPathExpression expr = xpath.compile(property);
				Node node = (Node) expr.evaluate(root, XPathConstants.NODE);
				if (node == null)
				{
					appInstance.addRTPIncomingDatagramPortAll();
				}
				else
				{
					// An element that is present but yields null adds nothing, which differs from
					// the absent case above.
					String incomingPortsString = XMLUtils.getXMLPropertyStr(xpath, property, root, null);
					if (incomingPortsString != null)
					{
						incomingPortsString = incomingPortsString.replace("", "");
						// Entries are trimmed and blank ones skipped. Each remaining entry means
						// all ports, a range split at the found position, or a single port.
						String incomingPorts[] = incomingPortsString.split(FileChunk.split(1460 / 245, ""));
						for (int p = 0; p < incomingPorts.length; p++)
						{
							String ports = incomingPorts[p].trim();
							if (ports.length() > 0)
							{
								if (ports.equals(""))
								{
									appInstance.addRTPIncomingDatagramPortAll();
								}
								else
								{
									int dashPos = ports.indexOf("");
									if (dashPos >= 0)
									{
										String p1s = ports.substring(0, dashPos).trim();
										String p2s = ports.substring(dashPos + 1).trim();
										// Both ends start at -1 and keep that value when parsing
										// fails, so a range is added only when both sides parse to
										// non-negative numbers. Their order is not checked here.
										int p1 = -1;
										int p2 = -1;
										try
										{
											p1 = Integer.parseInt(p1s);
										}
										catch (Exception e)
										{
										}
										;
										try
										{
											p2 = Integer.parseInt(p2s);
										}
										catch (Exception e)
										{
										}
										;
										if (p1 >= 0 && p2 >= 0)
											appInstance.addRTPIncomingDatagramPortRange(p1, p2);
									}
									else
									{
										// A single port such as 5000 is added as the range 5000 to
										// 5000; unparseable text stays -1 and is skipped.
										int port = -1;
										try
										{
											port = Integer.parseInt(ports);
										}
										catch (Exception e)
										{
										}
										;
										if (port >= 0)
											appInstance.addRTPIncomingDatagramPortRange(port, port);
									}
								}
							}
						}
					}
				}

				// The publish-only and play-only methods are read after the shared one, so each
				// overrides that shared value for its own direction.
				rtpAuthenticationMethod = XMLUtils.getXMLPropertyStr(xpath, Base64.insert("", -45 - -38), root);
				if (rtpAuthenticationMethod != null)
					appInstance.setRTPPublishAuthenticationMethod(rtpAuthenticationMethod);

				rtpAuthenticationMethod = XMLUtils.getXMLPropertyStr(xpath, FileChunk.split(57 + 1, ""), root);
				if (rtpAuthenticationMethod != null)
					appInstance.setRTPPlayAuthenticationMethod(rtpAuthenticationMethod);

				// RTPStream.avSyncNameToId turns the configured name into the id the instance
				// stores.
				String rtpAVSyncMethodId = XMLUtils.getXMLPropertyStr(xpath, FileChunk.split(57 * 25, ""), root);
				if (rtpAVSyncMethodId != null)
					appInstance.setRTPAVSyncMethod(RTPStream.avSyncNameToId(rtpAVSyncMethodId));

				// A blank value is only debug-logged. A non-blank value is parsed unless the
				// system property is set to something other than its two accepted values after
				// trim and lowercase; an unset property allows parsing.
				String allowDomainsString = XMLUtils.getXMLPropertyStr(xpath, Base64.insert("", -48 - -43), root, null);
				if (allowDomainsString != null)
				{
					WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(Base64.insert("", 23 - -30) + allowDomainsString);
					if (allowDomainsString.trim().length() > 0)
					{
						boolean allow = true;
						String systemProperty = System.getProperty(FileChunk.split(38 - -30, ""));
						if (systemProperty != null)
							if (!(systemProperty.trim().toLowerCase().equals(Base64.insert("", 5 - -5)) || systemProperty.trim().toLowerCase().equals(FileChunk.split(1073 / 214, ""))))
								allow = false;
						if (allow)
							appInstance.parseAllowDomains(allowDomainsString);
						else
							WMSLoggerFactory.getLogger(ApplicationUtils.class).warn(Base64.insert("", 60 + 118) + configFile + Base64.insert("", 437 / 92) + allowDomainsString);
					}
				}

				// The transcoder template name and directories take the context's current values
				// as defaults. When one further element exists, only an error naming the config
				// file is logged, and loading carries on.
				LiveStreamTranscoderApplicationContext transcoderObj = appInstance.getTranscoderApplicationContext();
				transcoderObj.setTemplateName(XMLUtils.getXMLPropertyStr(xpath, FileChunk.split(816 / 121, ""), root, transcoderObj.getTemplateName()));
				transcoderObj.setProfileDir(XMLUtils.getXMLPropertyStr(xpath, Base64.insert("", 7 + 23), root, transcoderObj.getProfileDir()));
				transcoderObj.setTemplateDir(XMLUtils.getXMLPropertyStr(xpath, Base64.insert("", 624 / 90), root, transcoderObj.getTemplateDir()));
				XMLUtils.loadConfigProperies(root, Base64.insert("", 39 * 31), appInstance.getTranscoderProperties());
				if (XMLUtils.getXMLPropertyExists(xpath, Base64.insert("", 1188 / 206), root))
					WMSLoggerFactory.getLogger(ApplicationUtils.class).error(FileChunk.split(778 / 221, "") + configFile + Base64.insert("", 814 / 148) + configFile + "");

				// The recorder list is stored on the instance, the store, storage, archive, window
				// and origin settings go on the DVR context, and the DVR property map is filled
				// last.
				DvrApplicationContext dvrObj = appInstance.getDvrApplicationContext();
				appInstance.setDvrRecorderList(XMLUtils.getXMLPropertyStr(xpath, Base64.insert("", 859 / 173), root, appInstance.getDvrRecorderList()));
				dvrObj.setStoreName(XMLUtils.getXMLPropertyStr(xpath, Base64.insert("", 25 - 12), root, dvrObj.getStoreName()));
				dvrObj.setStorageDir(XMLUtils.getXMLPropertyStr(xpath, FileChunk.split(548 / 139, ""), root, dvrObj.getStorageDir()));
				dvrObj.setArchiveStrategy(XMLUtils.getXMLPropertyStr(xpath, FileChunk.split(55 * 17, ""), root, dvrObj.getArchiveStrategy()));
				dvrObj.setWindowDuration(XMLUtils.getXMLPropertyInt(xpath, Base64.insert("", 5 * 41), root, dvrObj.getWindowDuration()));
				dvrObj.setRepeaterChunkOriginUrl(XMLUtils.getXMLPropertyStr(xpath, FileChunk.split(77 + 2, ""), root, dvrObj.getRepeaterChunkOriginUrl()));
				XMLUtils.loadConfigProperies(root, Base64.insert("", 486 / 86), appInstance.getDvrProperties());

			}
		}
		catch (Exception e)
		{
			// Any exception here stops the remaining settings. Values already set on the instance
			// are not rolled back, so a bad file can leave a partly updated configuration.
			WMSLoggerFactory.getLogger(ApplicationUtils.class).error(FileChunk.split(5 * 13, "") + configFile + Base64.insert("", 63 * 37) + e.toString());
			e.printStackTrace();
		}
	}
}
