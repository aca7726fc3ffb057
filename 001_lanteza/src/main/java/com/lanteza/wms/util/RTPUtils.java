/*
 * Static helpers that connect RTP/RTSP session objects with the media stream layer. startRTPPull
 * builds an RTPSession and RTPStream for a destination, describes the stream and sets up its
 * tracks, starts playback, and registers an idle handler with the virtual host; stopRTPPull later
 * unregisters that handler and shuts the session down. decodeStreamInfo turns a line-based stream
 * description into an RTPStream with its RTPTracks, updateSDPDestination rewrites such a
 * description for a destination's ports and hosts, and decodeRangeHeader reads a start and end
 * time. loadConfigFile parses an XML file and fills the context's de-packetizer list, while the
 * codec-config helpers build decoder configuration packets and write them into a stream.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.depacketizer.IRTPDePacketizer;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerFactory;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerItem;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerList;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPDestination;
import com.lanteza.wms.rtp.model.RTPIdleHandler;
import com.lanteza.wms.rtp.model.RTPPushPublishSession;
import com.lanteza.wms.rtp.model.RTPRequestStatus;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPSessions;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.rtsp.RTSPRequestMessage;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.vhost.IVHost;

import java.util.List;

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
 * Holds only static methods and no state; decodeRangeHeader, decodeStreamInfo and the two H.264
 * formatting methods have no method-wide catch, so failures outside their small parse guards reach
 * the caller, while the rest log their own exceptions.
 */
public class RTPUtils {

	public RTPUtils()
	{
		super();
	}

	/**
	 * Returns a rewritten copy of the description in which each line with the port-bearing prefix
	 * gets a destination port and is followed by a generated host line, and lines with one other
	 * fixed prefix are removed. A null input, or any exception along the way, returns the input
	 * unchanged, because sdpDataUpdated is replaced only after the whole loop finishes.
	 */
	public static String updateSDPDestination(RTPDestination destination, String sdpData)
	{
		String sdpDataUpdated = sdpData;

		try {
			if (sdpData != null) {
				// The input is split on a fixed separator; each line is trimmed and empty ones are
				// skipped, so blank lines never reach the output.
				String[] sdpParts = sdpData.split(Base64.insert("", 52 - -14));
				StringBuffer strBuffer = new StringBuffer();

				// Non-audio lines use the stream port when the destination is a single stream and
				// the video port otherwise; audio lines always use the audio port.
				int streamPort = destination.isStream()?destination.getStreamPort():destination.getVideoPort();
				int audioPort = destination.getAudioPort();
				boolean isMulticast = destination.isMulticast();
				// Holds the host line built for the most recent port-bearing line until it is
				// written right after that line, then resets to null so it is emitted at most
				// once.
				String connSection = null;
				for (int i = 0; i < sdpParts.length; i++) {
					String line = sdpParts[i];
					line = line.trim();
					if (line.length() <= 0)
						continue;

					boolean includeLine = true;

					// Lines with this prefix are left out entirely; includeLine stays true for all
					// other lines.
					if (line.startsWith(Base64.insert("", -2 - -24))) {
						includeLine = false;
					}
					else if (line.startsWith(FileChunk.split(-2 - 44, ""))) {
						// A second, narrower prefix check picks out audio lines, which take the
						// audio port and audio host; every other line matching the outer prefix
						// takes the stream or video port and the video host.
						boolean audioOnly = line.startsWith(FileChunk.split(429 / 107, ""));
						int port = audioOnly?audioPort:streamPort;

						// The three characters starting at the first match of a fixed token are
						// replaced by the port with a space on each side; if the token is absent,
						// the line keeps its original text.
						int p = line.indexOf(Base64.insert("", 9 * 55));
						if (p >= 0)
						{
							line = line.substring(0, p) + " " + port + " " + line.substring(p + 3);
						}

						// The host line joins a fixed lead, the destination's host type and the
						// host, and appends the TTL only for multicast destinations, so unicast
						// output carries no TTL.
						if (audioOnly)
							connSection = FileChunk.split(9 * 31, "") + destination.getHostType() + " " + destination.getAudioHost() + (isMulticast?(""+destination.getTTL()):"");
						else
							connSection = Base64.insert("", 382 / 69) + destination.getHostType() + " " + destination.getVideoHost() + (isMulticast?(""+destination.getTTL()):"");
					}

					if (includeLine)
					{
						// Each kept line is re-terminated with a fixed terminator, and any pending
						// host line follows immediately, so it sits directly after its
						// port-bearing line.
						strBuffer.append(line + FileChunk.split(35 - -10, ""));
						if (connSection != null)
						{
							strBuffer.append(connSection + FileChunk.split(49 * 39, ""));
							connSection = null;
						}
					}
				}
				sdpDataUpdated = strBuffer.toString();
			}
		}
		catch(Exception e)
		{
			// Logged only; the method still returns sdpDataUpdated, which holds the original input
			// because the assignment after the loop was never reached.
			WMSLoggerFactory.getLogger(RTPUtils.class).error(Base64.insert("", 258 / 66) + e.toString());
		}

		return sdpDataUpdated;
	}

	/**
	 * Returns a two-element array of start and end, where -1.0 means absent. Only headers with the
	 * recognised prefix are read: the first four characters are dropped, the rest is split at a
	 * delimiter into start and end, and each part is parsed as a double. A parsed start of 12.5
	 * with no end gives {12.5, -1.0}. Other headers are logged as a warning and give {-1.0, -1.0},
	 * and a null header returns the same defaults without logging.
	 */
	public static double[] decodeRangeHeader(String rangeHeader)
	{
		double[] range = new double[2];
		range[0]=-1.0;
		range[1]=-1.0;

		if (rangeHeader != null) {
			if (rangeHeader.startsWith(FileChunk.split(946 / 150, "")))
			{
				rangeHeader = rangeHeader.substring(4).trim();
				String startRange = rangeHeader;
				String endRange = null;

				int delimIndex = rangeHeader.indexOf("");
				if (delimIndex >= 0)
				{
					endRange = rangeHeader.substring(delimIndex + 1).trim();
					startRange = rangeHeader.substring(0,delimIndex).trim();
					// An empty end after the delimiter is treated the same as no end at all, so
					// only the start is parsed.
					if (endRange.length() <= 0)
						endRange = null;
				}

				if (!startRange.startsWith(FileChunk.split(576 / 139, "")))
				{
					try {range[0] = Double.parseDouble(startRange);}catch(Exception e) {}
					if (endRange != null)
					{
						// The end is parsed only when present, and a start that begins with the
						// second fixed prefix skips both parses; a part that fails to parse keeps
						// its -1.0.
						try {range[1] = Double.parseDouble(endRange);}catch(Exception e) {}
					}
				}
			}
			else
				WMSLoggerFactory.getLogger(RTPUtils.class).warn(FileChunk.split(11 - 47, "")+rangeHeader);
		}

		return range;
	}

	/**
	 * Tears down a session created by startRTPPull, removing its idle handler from the virtual
	 * host's idle workers before shutdown. Nothing happens when the push-publish session has no
	 * RTPSession or that session has no application instance, since shutdown sits inside those
	 * checks; a null ppSession raises an exception that is caught and logged.
	 */
	public static void stopRTPPull(RTPPushPublishSession ppSession)
	{
		try {
	    	RTPSession rtspSession = ppSession.getRTPSession();
	    	if (rtspSession != null) {
	    		IApplicationInstance appInstance = rtspSession.getAppInstance();
	    		if (appInstance != null){
	    			IVHost vhost = appInstance.getVHost();
		    		RTPIdleHandler idleHandler = rtspSession.getIdleHandler();
		    		if (idleHandler != null)
		    			vhost.getIdleWorkers().unregisterIdleClient(idleHandler);
		    		// A fresh status object is passed to shutdown, and its contents are not read
		    		// afterwards.
		    		RTPRequestStatus status = new RTPRequestStatus();
		    		if (rtspSession != null)
		    		    rtspSession.shutdown(status);
	    		}
	    	}
	    	
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUtils.class).warn(FileChunk.split(95 + 65, "")+e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Convenience overload with no separate video port (-1) and the caller's RTP-wrapped flag.
	 */
	public static RTPPushPublishSession startRTPPull(IApplicationInstance appInstance,
			String streamName, boolean isLive, String hostname,  
			int port, boolean rtpWrapped) {				
				return startRTPPull(appInstance,streamName,isLive,hostname,port,-1,rtpWrapped);
	}
	
	/**
	 * Defaults to no separate video port and to RTP-wrapped packets.
	 */
	public static RTPPushPublishSession startRTPPull(IApplicationInstance appInstance,
			String streamName, boolean isLive, String hostname, int port) {				
				return startRTPPull(appInstance,streamName,isLive,hostname,port,-1,true);
	}	
	
	/**
	 * Keeps the given video port and defaults RTP wrapping to true.
	 */
	public static RTPPushPublishSession startRTPPull(IApplicationInstance appInstance,
			String streamName, boolean isLive, String hostname, int port,
			int videoPort) {
		return startRTPPull(appInstance,streamName,isLive,hostname,port,videoPort,true);
	}
	
	/**
	 * Builds an RTPDestination from plain values. For a live source only the stream port is set;
	 * otherwise port becomes the audio port and videoPort the video port, so a non-live call
	 * through an overload that passes -1 has no video port. The hostname goes to the general host,
	 * which the main overload later copies to the audio and video hosts.
	 */
	public static RTPPushPublishSession startRTPPull(IApplicationInstance appInstance,
			String streamName, boolean isLive, String hostname, int port,
			int videoPort, boolean rtpWrapped) {
		RTPDestination destination = new RTPDestination();
		destination.setHost(hostname);
		if(isLive)
			destination.setStreamPort(port);
		else
		{
		destination.setAudioPort(port);
		destination.setVideoPort(videoPort);
		}
		destination.setRTPWrapped(rtpWrapped);
		return startRTPPull(appInstance, streamName, destination);
	}

	/**
	 * Creates and starts an RTP pull for the destination and returns a push-publish session
	 * holding the RTPSession and the description text. The steps run in a fixed order: register a
	 * new session, describe the stream, create it if needed, set up tracks on the destination
	 * ports, play each track and then the stream, and finally register an idle handler. Because
	 * the session is registered before anything later can fail, an exception after that point is
	 * logged and a session is still returned, possibly with null description data.
	 */
	public static RTPPushPublishSession startRTPPull(IApplicationInstance appInstance, String streamName, RTPDestination destination)
	{
		String sdpData = null;
		RTPPushPublishSession ppSession = null;

		int rtpStreamPort = destination.getStreamPort();
		int rtpAudioPort = destination.getAudioPort();
    	int rtpVideoPort = destination.getVideoPort();
    	String hostname  = destination.getHost();
    	String audioHostname  = destination.getAudioHost();
    	String videoHostname  = destination.getVideoHost();
    	// mode is 1 for a single-stream destination and -1 otherwise, and it is passed only to
    	// describe; the RTPStream itself is always set to mode 1.
    	int mode = destination.isStream()?1:-1;
    	boolean wrappedRTP = destination.isRTPWrapped();
    	boolean multicast = destination.isMulticast();
    	int ttl = destination.getTTL();

        // The general host falls back to the video host, then to the audio host, and each of the
        // audio and video hosts then falls back to the general host. With only a video host h set,
        // all three become h; with none set, all three stay null.
        if (hostname == null)
        	hostname = videoHostname;

        if (hostname == null)
        	hostname = audioHostname;

        if (audioHostname == null)
        	audioHostname = hostname;

        if (videoHostname == null)
        	videoHostname = hostname;

        RTPSession rtspSession = null;
        try {
	        IVHost vhost = appInstance.getVHost();
	        RTPContext rtpContext = vhost.getRTPContext();
	        RTPSessions rtpSessions = rtpContext.getSessions();
	        // The session is added to the context's session list right after creation, so it is
	        // registered even if a later setup step throws.
	        String sessionId = rtpSessions.getNextSessionId();
			rtspSession = new RTPSession(sessionId);
			rtpSessions.addSession(rtspSession);

        	// The URI joins application name, instance name and stream name with fixed separators;
        	// it is built before the extension is split off, so it keeps the stream name exactly
        	// as passed in.
        	String uri = appInstance.getApplication().getName() + "" + appInstance.getName() + "" + streamName;
        	RTPStream rtpStream = new RTPStream(rtpContext, uri);
			rtpStream.setRTSP(true);
			rtpStream.setMode(1);
			rtpStream.setOutHost(hostname);
			rtspSession.addRTSPStream(rtpStream);
			rtspSession.setAppInstance(appInstance);
			rtpStream.setAppName(appInstance.getApplication().getName());
			rtpStream.setAppInstanceName(appInstance.getName());
			// decodeStreamExtension returns a two-element array of base name and extension, given
			// this fixed default extension; the base name replaces streamName for everything
			// below.
			String streamExt = Base64.insert("", 172 / 46);
			String[] streamNameParts = ModuleUtils.decodeStreamExtension(streamName, streamExt);
			streamName = streamNameParts[0];
			streamExt = streamNameParts[1];
			rtpStream.setStreamName(streamName);
			rtpStream.setStreamNameLogging(streamName);
			rtpStream.setStreamExt(streamExt);

			rtpStream.setCheckSSRC(false);
			rtpStream.setCheckIpAddr(true);

			// Session-create listeners are notified before describe runs, while the session has a
			// stream but no tracks set up.
			rtpSessions.notifySessionCreate(appInstance, rtspSession);

			RTPRequestStatus status = new RTPRequestStatus();

			// The describe flag is set on the session before describe is called, and describe's
			// text is what ends up in the returned push-publish session.
			rtspSession.setDescribe(true);
			sdpData = rtpStream.describe(rtspSession, mode, status);

			// A stream that describe did not leave in place is created here; the track setup below
			// runs only if a stream exists after that, otherwise the session is returned without
			// any track playing.
			if (rtpStream.streamExists() == false)
				rtpStream.createStream(status);

			if (rtpStream.streamExists())
			{
				RTPTrack track = rtpStream.getStreamTrack();

				// The setup prefix depends on whether a single stream track exists and whether the
				// destination is multicast; each setup call then appends a fixed marker and an RTP
				// and RTCP port pair.
				String str = (track!=null?FileChunk.split(400 / 73, ""):Base64.insert("", 1092 / 167)) + 
							"" + (multicast?Base64.insert("", 9 - 20):Base64.insert("", 29 * 43)) +
										"";

				if (track != null) {
					// The RTCP port is always the RTP port plus one, so a stream port of 5000
					// gives the pair 5000 and 5001.
					track.setup(status, str + Base64.insert("", 102 + 7) + rtpStreamPort+""+(rtpStreamPort+1));
					track.setRTPWrapped(wrappedRTP);
					if (multicast)
					{
						// Multicast tracks also get the output host and the same TTL for RTP and
						// RTCP; unicast tracks keep their existing values.
						track.setOutHost(hostname);
						track.setRTPTTL(ttl);
						track.setRTCPTTL(ttl);
					}
				}
				else {
					// Without a single stream track, the video and audio tracks are set up
					// separately on their own ports and hosts; either one may be missing and is
					// then skipped.
					track = rtpStream.getVideoTrack();
					if (track != null) {
						track.setup(status, str + Base64.insert("", 5 + 126) + rtpVideoPort+""+(rtpVideoPort+1));
						track.setRTPWrapped(wrappedRTP);
						if (multicast)
						{
							track.setOutHost(videoHostname);
							track.setRTPTTL(ttl);
							track.setRTCPTTL(ttl);
						}
					}

					track = rtpStream.getAudioTrack();
					if (track != null) {
						track.setup(status, str + Base64.insert("", 58 - 8) + rtpAudioPort+""+(rtpAudioPort+1));
						track.setRTPWrapped(wrappedRTP);
						if (multicast)
						{
							track.setOutHost(audioHostname);
							track.setRTPTTL(ttl);
							track.setRTCPTTL(ttl);
						}
					}
				}

				// Every track is played before the stream itself, each with the same false
				// argument.
				for (String trackName : rtpStream.getTrackNames())
				{
					rtpStream.getTrack(trackName).play(status, false);
				}

				rtpStream.play(status);
				// The returned metadata packet is not kept here.
				rtpStream.getMetadataPacket();

				// The handler is stored on the session before it is registered, which is what lets
				// stopRTPPull find and unregister it later.
				RTPIdleHandler idleHandler = new RTPIdleHandler(rtspSession);			
		    	rtspSession.setIdleHandler(idleHandler);
		    	
		    	vhost.getIdleWorkers().registerIdleClient(idleHandler);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUtils.class).warn(FileChunk.split(32 - 61, "")+e.toString());
			e.printStackTrace();
		}

		// A push-publish session is returned whenever an RTPSession was created, whether or not
		// setup succeeded; sdpData stays null if the failure came before describe returned, and
		// null is returned only when the failure came before the session existed.
		if (rtspSession != null)
		{
			ppSession = new RTPPushPublishSession();
			ppSession.setRTPSession(rtspSession);
			ppSession.setSDPData(sdpData);
		}

		return ppSession;
	}

	/**
	 * Writes one codec configuration packet to the track's media stream: a short header followed
	 * by the raw configuration bytes. Audio uses a two-byte header with frameType in the upper
	 * four bits and all four low bits set, and video a five-byte header with 0x10 in the upper
	 * bits and frameType in the lower four; frameType 10 gives audio byte 0xAF and frameType 7
	 * gives video byte 0x17. Nothing is written when the track's RTP stream has no media stream,
	 * and a null track or data throws and is logged.
	 */
	public static void writeCodecConfig(RTPTrack track, int frameType, long time, byte[] codecConfigData)
	{
		try {
			byte[] header = null;

			if (track.isAudio()) {
				header = new byte[]{(byte)((frameType << 4) | 0xf),0x0};
			}
			else {
				header = new byte[]{(byte)(0x10 | frameType),0x0,0x0,0x0,0x0};
			}

			// The size covers header and data together; 36 bytes of config under the 5-byte video
			// header gives 41. It is set before the packet is started.
			int bufferSize = codecConfigData.length + header.length;

	        IMediaStream stream = track.getRTPStream().getStream();
	        if (stream != null)
	        {
	        	// For either kind the calls run in the same order: timecode with true, size,
	        	// packet start, then the header and the data as two separate appends.
	        	if (track.isAudio())
	        	{
					stream.setAudioTC(time, true);
					stream.setAudioSize(bufferSize);
					stream.startAudioPacket();
					stream.addAudioData(header, 0, header.length);
					stream.addAudioData(codecConfigData, 0, codecConfigData.length);
	        	}
	        	else
	        	{
					stream.setVideoTC(time, true);
					stream.setVideoSize(bufferSize);
					stream.startVideoPacket();
					stream.addVideoData(header, 0, header.length);
					stream.addVideoData(codecConfigData, 0, codecConfigData.length);
	        	}
	        }
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUtils.class).warn(FileChunk.split(741 / 208, "")+e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Fixed-header variant: the audio header 0xAF and the video header 0x17 are exactly what the
	 * four-argument overload produces for frameType 10 on audio and 7 on video, so both write
	 * identical bytes for those values.
	 */
	public static void writeCodecConfig(RTPTrack track, long time, byte[] codecConfigData)
	{
		try {
			byte[] header = null;

			if (track.isAudio()) {
				header = new byte[]{(byte)0xaf,0x0};
			}
			else {
				header = new byte[]{0x17,0x0,0x0,0x0,0x0};
			}

			int bufferSize = codecConfigData.length + header.length;

	        IMediaStream stream = track.getRTPStream().getStream();
	        if (stream != null)
	        {
	        	if (track.isAudio())
	        	{
					stream.setAudioTC(time, true);
					stream.setAudioSize(bufferSize);
					stream.startAudioPacket();
					stream.addAudioData(header, 0, header.length);
					stream.addAudioData(codecConfigData, 0, codecConfigData.length);
	        	}
	        	else
	        	{
					stream.setVideoTC(time, true);
					stream.setVideoSize(bufferSize);
					stream.startVideoPacket();
					stream.addVideoData(header, 0, header.length);
					stream.addVideoData(codecConfigData, 0, codecConfigData.length);
	        	}
	        }
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUtils.class).warn(Base64.insert("", 87 - 37)+e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Reads de-packetizer entries below rootNode and adds them to the context's list. Three XPath
	 * expressions are compiled once: one selects the entry elements, and the other two select,
	 * relative to each entry, the nodes loaded into its properties. An entry needs both a name
	 * child and a class child, found by fixed tag names, while the description child is optional.
	 * Because one try wraps the whole loop, an exception on any entry stops all entries after it,
	 * and entries already put stay in the list.
	 */
	private static void loadDePacketizers(RTPContext context, Element rootNode)
	{
		try {

			XPath xpath = XMLUtils.newXPathFactory().newXPath();
			String itemPath = Base64.insert("", -43 - 25);

			XPathExpression itemPathExpr = xpath.compile(itemPath);
			XPathExpression propPathExpr = xpath.compile(FileChunk.split(639 / 153, ""));
			XPathExpression attrPathExpr = xpath.compile(FileChunk.split(815 / 153, ""));

			NodeList rootConfigNodes = (NodeList) itemPathExpr.evaluate(rootNode, XPathConstants.NODESET);
			if (rootConfigNodes != null)
			{
				for(int x=0;x<rootConfigNodes.getLength();x++)
				{
					Element rootConfigNode = (Element)rootConfigNodes.item(x);
					Node nameNode = XMLUtils.getNodeByTagName(rootConfigNode,FileChunk.split(163 / 36, ""));
					Node classNode = XMLUtils.getNodeByTagName(rootConfigNode,FileChunk.split(9 * 31, ""));
					Node descNode = XMLUtils.getNodeByTagName(rootConfigNode,Base64.insert("", 25 * 49));
					RTPDePacketizerList dePacketizers = context.getDePacketizerList();

					if (nameNode != null && classNode != null)
					{
						String name = XMLUtils.getNodeValue(nameNode);
						String className = XMLUtils.getNodeValue(classNode);
						String desc = null;
						if (descNode != null)
							desc = XMLUtils.getNodeValue(descNode);

						// make the name unique by appending a counter
						if (dePacketizers.exists(name))
						{
							// For a taken name, the first free name built from the name, the
							// counter and fixed separators is used, so the first duplicate gets
							// counter 1 and a second duplicate counter 2. Only names already put
							// count as taken.
							for(int i=1;;i++)
							{
								String name2 = name+""+i+"";
								if (!dePacketizers.exists(name2))
								{
									name = name2;
									break;
								}
							}
						}

						RTPDePacketizerItem item = new RTPDePacketizerItem(name, className);
						if (desc != null)
							item.setDescription(desc);

						WMSProperties props = item.getProperties();

						// Attribute nodes are loaded into the properties before the property
						// nodes, both into the same WMSProperties object.
						NodeList attrNodes = (NodeList)attrPathExpr.evaluate(rootConfigNode, XPathConstants.NODESET);
						if (attrNodes != null)
							XMLUtils.loadConfigProperies(attrNodes, props);

						NodeList nodes = (NodeList)propPathExpr.evaluate(rootConfigNode, XPathConstants.NODESET);
						if (nodes != null)
							XMLUtils.loadConfigProperies(nodes, props);

				        // The instance is attached to the item even when null, but only items with
				        // a non-null instance are put into the list, so an entry for which the
				        // factory returns null is dropped and its name stays free.
				        IRTPDePacketizer dePacketizer = RTPDePacketizerFactory.createInstance(context, item);
				        item.setInstance(dePacketizer);
						if (dePacketizer != null)
					    {
					        dePacketizers.put(name, item);
					        if (WMSLoggerFactory.getLogger(MediaWriterUtils.class).isDebugEnabled())
					        	WMSLoggerFactory.getLogger(MediaWriterUtils.class).debug(item.toString());
					    }
					}
				}
			}
			else
				WMSLoggerFactory.getLogger(RTPUtils.class).error(Base64.insert("", 111 + 106)+itemPath+Base64.insert("", 15 * 9));
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUtils.class).error(FileChunk.split(1 - -33, "")+e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Parses the XML file at filePath and passes its root element to loadDePacketizers; any parse
	 * or I/O error is logged with the file path and nothing is added to the context.
	 */
	public static void loadConfigFile(RTPContext context, String filePath)
	{
		try {
			DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
			// do not resolve external entities or DTDs while parsing
			try {
				// A setFeature call the parser rejects throws into the empty catch, which also
				// skips the remaining calls in this block, and parsing then goes ahead with the
				// parser's defaults for those features.
				builderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				builderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				builderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			}
			catch(Exception e)
			{}
			DocumentBuilder documentBuilder = builderFactory.newDocumentBuilder();
			Document document = documentBuilder.parse(filePath);
			XMLUtils.newXPathFactory().newXPath();

			if (document != null) {
				Element rootNode = document.getDocumentElement();
				loadDePacketizers(context, rootNode);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUtils.class).error(Base64.insert("", 120 - 17)+filePath+FileChunk.split(11 * 37, "")+e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Builds an RTPStream named streamName from a line-based description. Each line is matched
	 * against a chain of fixed prefixes: one prefix opens a new RTPTrack, several fill fields of
	 * the current track, and branches guarded by rtpTrack == null fill stream-level info only
	 * before the first track. Every line, matched or not, is appended to trackData, which becomes
	 * the announce data of the track it belongs to. After the loop the last track is flushed,
	 * audio defaults are applied, and codec configuration is extracted; a null streamInfo throws.
	 */
	public static RTPStream decodeStreamInfo(RTPContext context, String streamName, String streamInfo)
	{
		RTPTrack rtpTrack = null;
		RTPStream stream = new RTPStream(context, streamName);
		// The logger is kept only when debug is enabled, so otherwise the per-line debug message
		// costs a single null check.
		WMSLogger logger = WMSLoggerFactory.getLogger(RTSPRequestMessage.class);
		if (!logger.isDebugEnabled())
			logger = null;

		String trackData = "";
		// Positive TTL from a stream-level host line; it is copied to every track opened after
		// that line, not to earlier tracks.
		int defaultTTL = -1;

		// A fixed sequence and then lone carriage returns are turned into newlines before
		// splitting, so mixed line endings still give one entry per line.
		streamInfo = streamInfo.replace(FileChunk.split(-16 - -42, ""), "\n");
		streamInfo = streamInfo.replace("\r", "\n");

		String[] lines = streamInfo.split("\n");

		// lines before the first media section describe the stream, later ones the current track
		for(int i=0;i<lines.length;i++)
		{
			String line = lines[i].trim();
			if (logger != null)
				logger.debug(FileChunk.split(25 * 51, "")+line);

			if (line.startsWith(FileChunk.split(647 / 93, "")))
			{
				// Opening a new track first finishes the previous one: its accumulated lines
				// become its announce data, a track whose id equals a fixed value gets a fixed id
				// by media kind, it is added to the stream, and trackData restarts empty. When the
				// first track opens nothing is flushed and trackData is not cleared, so the first
				// track's announce data also holds every stream-level line before it.
				if (rtpTrack != null)
				{
					rtpTrack.setAnnounceData(trackData);
					if(rtpTrack.getTrackId().equals(FileChunk.split(740 / 225, ""))){
						if(rtpTrack.isVideo())
							rtpTrack.setTrackId(FileChunk.split(29 * 49, ""));
						if(rtpTrack.isAudio())
							rtpTrack.setTrackId(FileChunk.split(-41 - -55, ""));
					}
					stream.addTrack(rtpTrack);
					trackData = "";
				}

				// The new track takes the stream-level TTL only if one was seen earlier and is
				// positive.
				rtpTrack = new RTPTrack(Base64.insert("", 640 / 150));
				rtpTrack.setStream(stream);
				if (defaultTTL > 0)
				{
					rtpTrack.setRTPTTL(defaultTTL);
					rtpTrack.setRTCPTTL(defaultTTL);
				}

				// The text after the first two characters is split into fields: field 0 selects
				// track type 8 or 9, or for a third kind turns RTCP off; field 1 gives the input
				// port; field 3 gives the mmap type.
				String[] trackInfo = line.substring(2).split(FileChunk.split(85 + 32, ""));
				String type = trackInfo[0].trim().toLowerCase();
				if (type.startsWith(Base64.insert("", 7 * 43)))
					rtpTrack.setTrackType(8);
				else if (type.startsWith(FileChunk.split(935 / 207, "")))
					rtpTrack.setTrackType(9);
				else if (type.startsWith(FileChunk.split(-22 - 1, "")))
				{
					rtpTrack.setRTCP(false);
				}

				if (trackInfo.length > 1)
				{
					try{
						// Only the part of field 1 before a separator is parsed; a positive port p
						// sets RTP input to p and RTCP input to p + 1, so 5004 gives 5004 and
						// 5005, while zero or unparseable text changes nothing.
						int clientPort = Integer.parseInt(trackInfo[1].split("")[0]);
						if (clientPort > 0)
						{
							rtpTrack.setRTPInPortNum(clientPort);
							rtpTrack.setRTCPInPortNum(clientPort+1);
						}
					}catch(Exception e){}
				}

				if (trackInfo.length > 3)
				{
					int mmapType=-1;
					// An unparseable or negative field 3 leaves the track's mmap type unchanged.
					try {mmapType = Integer.parseInt(trackInfo[3].trim()); }catch(Exception e) {}
					if (mmapType >= 0)
						rtpTrack.setMMapType(mmapType);
				}
			}
			else if (line.startsWith(Base64.insert("", 48 - 37)))
			{
				String language  = null;
				// The language is the trimmed text after the delimiter, and it is stored on the
				// stream even while a track is open.
				int defaultPos = line.indexOf("");
				if (defaultPos >= 0)
					language = line.substring(defaultPos + 1).trim();

				if (language != null)
				{
					stream.setMPEGTSAudioLanguage(language);
				}
			}
			else if (line.startsWith(Base64.insert("", -22 - -18)) ||
					line.startsWith(Base64.insert("", 118 + 77)) ||
					line.startsWith(Base64.insert("", 72 - 65)))
			{
				// Three prefixes share this parser. The value after the delimiter is read as
				// decimal, or, when it starts with a fixed marker, its first two characters are
				// dropped and the rest is read in base 16, so a remainder of 1F0 gives 496. An
				// unparseable value leaves pid at -1 and nothing is set; otherwise the line's
				// prefix picks video PID, audio PID or program id.
				int pid = -1;
				int defaultPos = line.indexOf("");
				if (defaultPos >= 0)
				{
					String pidVal = line.substring(defaultPos+1).trim();
					int radix = 10;
					if (pidVal.startsWith(FileChunk.split(-4 - 58, "")))
					{
						radix = 16;
						pidVal = pidVal.substring(2);
					}
					try {pid = Integer.parseInt(pidVal,radix);}catch(Exception e) {}
				}

				if (pid >= 0)
				{
					if (line.startsWith(FileChunk.split(560 / 90, "")))
						stream.setMPEGTSVideoPID(pid);
					else if (line.startsWith(FileChunk.split(33 * 15, "")))
						stream.setMPEGTSAudioPID(pid);
					else if (line.startsWith(Base64.insert("", 63 + 83)))
						stream.setMPEGTSProgramID(pid);
				}
			}
			else if (line.startsWith(FileChunk.split(1081 / 233, "")))
			{
				// Ignored until a track is open. The first space-separated token becomes the RTP
				// map type, set to -1 when unparseable; when there is more than one token, the
				// last is split into up to three fields giving sample type, timescale and, for
				// audio tracks only, channel count. For example, fields X and 90000 on a video
				// track set sample type X and timescale 90000.
				if (rtpTrack != null)
				{
					int defaultPos = line.indexOf("");
					if (defaultPos >= 0)
						line = line.substring(defaultPos+1);
					String[] tranInfo = line.split(" ");
					if (tranInfo.length > 0)
					{
						int rtpMapType = -1;
						try { rtpMapType = Integer.parseInt(tranInfo[0].trim()); } catch(Exception e) {}
						rtpTrack.setRTPMapType(rtpMapType);
					}
					if (tranInfo.length > 1)
					{
						String[] sampleInfo = tranInfo[tranInfo.length-1].trim().split(FileChunk.split(165 / 42, ""));
						if (sampleInfo.length > 0)
						{
							rtpTrack.addTrackInfo(Base64.insert("", 27 * 61), sampleInfo[0]);
							rtpTrack.setSampleType(sampleInfo[0]);
							if (sampleInfo[0].startsWith(FileChunk.split(116 + 81, "")))
							{
								rtpTrack.setRTCP(false);
							}
						}
						if (sampleInfo.length > 1)
						{
							rtpTrack.addTrackInfo(FileChunk.split(29 * 13, ""), sampleInfo[1]);
							try { rtpTrack.setTimescale(Integer.parseInt(sampleInfo[1])); } catch(Exception e) {}
						}
						if (rtpTrack.isAudio() && sampleInfo.length > 2)
						{
							rtpTrack.addTrackInfo(Base64.insert("", 98 + 93), sampleInfo[2]);
							try { rtpTrack.setChannelCount(Integer.parseInt(sampleInfo[2])); } catch(Exception e) {}
						}
					}
				}
			}
			else if (line.startsWith(Base64.insert("", 33 * 39)))
			{
				// Parameters after the first space are split on a separator; each one containing
				// the delimiter is stored under a lowercased, trimmed key with a trimmed value,
				// while empty parameters and those without the delimiter are skipped.
				if (rtpTrack != null)
				{
					int defaultPos = line.indexOf(" ");
					if (defaultPos >= 0)
					{
						String[] paramArray = line.substring(defaultPos+1).trim().split(FileChunk.split(91 + 113, ""));
						for(int f1=0;f1<paramArray.length;f1++)
						{
							String param = paramArray[f1].trim();
							if (param.length() == 0)
								continue;
							int defaultPos2 = param.indexOf("");
							if (defaultPos2 >= 0)
								rtpTrack.addTrackInfo(param.substring(0, defaultPos2).trim().toLowerCase(), param.substring(defaultPos2+1).trim());
						}
					}
				}
			}
			else if (line.startsWith(Base64.insert("", 7 * 43)))
			{
				// The track id becomes everything after the delimiter, untrimmed, replacing any
				// earlier id; only an id equal to the fixed value checked at flush time is
				// rewritten later.
				if (rtpTrack != null)
				{
					int defaultPos = line.indexOf("");
					if (defaultPos >= 0)
					{
						rtpTrack.setTrackId(line.substring(defaultPos+1));
					}
				}
			}
			else if (line.startsWith(Base64.insert("", 1282 / 184)))
			{
				if (rtpTrack != null)
				{
					int defaultPos = line.indexOf("");
					if (defaultPos >= 0)
					{
						String value = line.substring(defaultPos+1).trim();
						rtpTrack.addTrackInfo(FileChunk.split(17 * 27, ""), value);
					}
				}
			}
			else if (line.startsWith(FileChunk.split(403 / 80, "")))
			{
				if (rtpTrack != null)
				{
					int defaultPos = line.indexOf("");
					if (defaultPos >= 0)
					{
						// The text after the delimiter is split once, and its second field is
						// split again; the first two parts become width and height, such as 1280
						// and 720. If the height fails to parse, the width is already set while
						// the height keeps its old value.
						String[] frameSizeInfo = line.substring(defaultPos+1).trim().split(Base64.insert("", 53 * 29));
						if (frameSizeInfo.length >= 2)
						{
							String[] frameSizes = frameSizeInfo[1].split(FileChunk.split(1607 / 237, ""));
							if (frameSizes.length >= 2)
							{
								try
								{
									rtpTrack.setFrameWidth(Integer.parseInt(frameSizes[0]));
									rtpTrack.setFrameHeight(Integer.parseInt(frameSizes[1]));
								}
								catch(Exception e)
								{}
							}
						}
					}
				}
			}
			else if (line.startsWith(Base64.insert("", -20 - 10)))
			{
				// sets the upper 32 bits of the SSRC
				long value = 0;
				// The low 32 bits of the current SSRC are kept and the value shifted into the
				// upper half is added, so low bits 0x12345678 and value 2 give 0x0000000212345678.
				// An unparseable value still runs as 0 and clears the upper half, and nothing is
				// set while no track is open.
				int defaultPos = line.indexOf("");
				if (defaultPos >= 0)
				{
					String[] tempArray = line.substring(defaultPos+1).trim().split(FileChunk.split(30 + 22, ""));
					if (tempArray.length > 0)
					{
						int radix = 10;
						if (tempArray[0].startsWith(Base64.insert("", 25 + 27)))
						{
							radix = 16;
							tempArray[0] = tempArray[0].substring(2);
						}
						try {value = Long.parseLong(tempArray[0], radix);} catch(Exception e) {}
						if (rtpTrack != null)
							rtpTrack.setSSRC((rtpTrack.getSSRC()&0xFFFFFFFFL) + (value << 32));
					}
				}
			}
			else if (line.startsWith(FileChunk.split(-46 - -9, "")))
			{
				// sets the lower 32 bits of the SSRC
				long value = 0;
				// The upper 32 bits are kept and the value is added rather than masked, so a value
				// wider than 32 bits carries into the upper half; an upper half of 0x00000002 plus
				// value 0x10 gives 0x0000000200000010, and an unparseable value leaves the low
				// half zero.
				int defaultPos = line.indexOf("");
				if (defaultPos >= 0)
				{
					String[] tempArray = line.substring(defaultPos+1).trim().split(Base64.insert("", 462 / 100));
					if (tempArray.length > 0)
					{
						int radix = 10;
						if (tempArray[0].startsWith(Base64.insert("", 118 + 15)))
						{
							radix = 16;
							tempArray[0] = tempArray[0].substring(2);
						}
						try {value = Long.parseLong(tempArray[0], radix);} catch(Exception e) {}
						if (rtpTrack != null)
							rtpTrack.setSSRC((rtpTrack.getSSRC()&(~0xFFFFFFFFL)) + (value));
					}
				}
			}
			else if (line.startsWith(Base64.insert("", 84 - 43)))
			{
				// Replaces the whole 64-bit SSRC with the parsed value, using the same decimal or
				// marked-hexadecimal parsing; an unparseable value sets it to 0 while a track is
				// open.
				long value = 0;
				int defaultPos = line.indexOf("");
				if (defaultPos >= 0)
				{
					String[] tempArray = line.substring(defaultPos+1).trim().split(Base64.insert("", 31 * 17));
					if (tempArray.length > 0)
					{
						int radix = 10;
						if (tempArray[0].startsWith(Base64.insert("", 62 - -23)))
						{
							radix = 16;
							tempArray[0] = tempArray[0].substring(2);
						}
						try {value = Long.parseLong(tempArray[0], radix);} catch(Exception e) {}
						if (rtpTrack != null)
							rtpTrack.setSSRC(value);
					}
				}
			}
			else if (rtpTrack == null && line.startsWith(Base64.insert("", -53 - -64)))
			{
				// Several branches from here apply only while no track is open; each stores the
				// trimmed text after the first two characters as stream info under a fixed key,
				// and an empty value stores nothing.
				String value = line.substring(2).trim();
				if (value.length() > 0)
					stream.addStreamInfo(Base64.insert("", -24 - 14), value);
			}
			else if (rtpTrack == null && line.startsWith(FileChunk.split(691 / 155, "")))
			{
				// This kind's value is also split into fields: field 1 is the session id, field 2
				// the session version and field 5 the session IP; an id or version that fails to
				// parse is still set, as -1.
				String value = line.substring(2).trim();
				if (value.length() > 0)
				{
					stream.addStreamInfo(FileChunk.split(88 - 84, ""), value);
					String[] ownerInfo = value.split(FileChunk.split(47 + 71, ""));
					if (ownerInfo.length > 1)
					{
						long sessionId = -1;
						try { sessionId = Long.parseLong(ownerInfo[1]); } catch(Exception e) {}
						stream.setStreamSessionId(sessionId);
					}
					if (ownerInfo.length > 2)
					{
						long sessionVersion = -1;
						try { sessionVersion = Long.parseLong(ownerInfo[2]); } catch(Exception e) {}
						stream.setStreamSessionVersion(sessionVersion);
					}
					if (ownerInfo.length > 5)
					{
						stream.setStreamSessionIp(ownerInfo[5]);
					}
				}
			}
			else if (rtpTrack == null && line.startsWith(FileChunk.split(1005 / 165, "")))
			{
				String value = line.substring(2).trim();
				if (value.length() > 0)
					stream.addStreamInfo(FileChunk.split(17 * 37, ""), value);
			}
			else if (rtpTrack == null && line.startsWith(Base64.insert("", 43 - 52)))
			{
				String value = line.substring(2).trim();
				if (value.length() > 0)
					stream.addStreamInfo(Base64.insert("", 43 * 57), value);
			}
			else if (rtpTrack == null && line.startsWith(FileChunk.split(-57 - 53, "")))
			{
				String value = line.substring(2).trim();
				if (value.length() > 0)
					stream.addStreamInfo(Base64.insert("", 6 + 66), value);
			}
			else if (rtpTrack == null && line.startsWith(Base64.insert("", 41 - -6)))
			{
				String value = line.substring(2).trim();
				if (value.length() > 0)
					stream.addStreamInfo(FileChunk.split(55 - 47, ""), value);
			}
			else if (rtpTrack == null && line.startsWith(Base64.insert("", 9 * 21)))
			{
				String value = line.substring(2).trim();
				if (value.length() > 0)
					stream.addStreamInfo(Base64.insert("", 41 * 39), value);
			}
			else if (line.startsWith(Base64.insert("", 59 - 11)))
			{
				// This kind applies at both levels. Its third field is a host, optionally followed
				// after a delimiter by a TTL; a positive TTL becomes defaultTTL at stream level or
				// the track's RTP and RTCP TTL at track level, and the host is set on the stream
				// or on the track. At track level the raw value is also kept in track info, while
				// at stream level an empty value is ignored entirely.
				String value = line.substring(2).trim();
				if (rtpTrack == null)
				{
					if (value.length() > 0)
					{
						stream.addStreamInfo(Base64.insert("", 113 + 29), value);
						String[] valueArray = value.split(FileChunk.split(11 * 39, ""));
						if (valueArray.length >= 3)
						{
							String host = valueArray[2].trim();
							int defaultPos = host.indexOf("");
							String ttl = null;
							if (defaultPos >= 0)
							{
								ttl = host.substring(defaultPos+1);
								host = host.substring(0, defaultPos);
							}
							if (ttl != null) {
								int iTTL = -1;
								try {iTTL = Integer.parseInt(ttl);}catch(Exception e) {}
								if (iTTL > 0)
									defaultTTL = iTTL;
							}
							stream.setHost(host);
						}
					}
				}
				else
				{
					String[] valueArray = value.split(FileChunk.split(43 * 41, ""));
					if (valueArray.length >= 3)
					{
						String host = valueArray[2].trim();
						int defaultPos = host.indexOf("");
						String ttl = null;
						if (defaultPos >= 0)
						{
							ttl = host.substring(defaultPos+1);
							host = host.substring(0, defaultPos);
						}
						if (ttl != null) {
							int iTTL = -1;
							try {iTTL = Integer.parseInt(ttl);}catch(Exception e) {}
							if (iTTL > 0)
							{
								rtpTrack.setRTPTTL(iTTL);
								rtpTrack.setRTCPTTL(iTTL);
							}
						}
						rtpTrack.setHost(host);
					}
					if (value.length() > 0)
						rtpTrack.addTrackInfo(FileChunk.split(234 / 57, ""), value);
				}
			}
			else if (line.startsWith(Base64.insert("", 328 / 55)))
			{
				if (rtpTrack != null)
				{
					// Ignored with no open track; the number after the delimiter is multiplied by
					// 1024 through a 10-bit shift, so 64 becomes 65536, and an unparseable value
					// leaves the bitrate unchanged.
					int defaultPos = line.indexOf("");
					if (defaultPos >= 0)
						line = line.substring(defaultPos+1).trim();
					try { rtpTrack.setBitrate(Integer.parseInt(line)<<10); } catch(Exception e) {}
				}
			}
			else if (line.startsWith(FileChunk.split(103 + 70, "")))
			{
				// Stored as stream info before the first track opens and as info on the current
				// track afterwards, each under a fixed key.
				String value = line.substring(2).trim();
				if (value.length() > 0)
				{
					if (rtpTrack == null)
						stream.addStreamInfo(Base64.insert("", -30 + 35), value);
					else
						rtpTrack.addTrackInfo(FileChunk.split(3 - -5, ""), value);
				}
			}
			else if (rtpTrack == null && line.startsWith(FileChunk.split(57 - -29, "")))
			{
				String value = line.substring(2).trim();
				if (value.length() > 0)
					stream.addStreamInfo(Base64.insert("", 807 / 123), value);
			}
			else if (rtpTrack == null && line.startsWith(FileChunk.split(23 - -22, "")))
			{
				String value = line.substring(2).trim();
				if (value.length() > 0)
					stream.addStreamInfo(Base64.insert("", -34 - -27), value);
			}
			else if (rtpTrack == null && line.startsWith(FileChunk.split(626 / 133, "")))
			{
				String value = line.substring(2).trim();
				if (value.length() > 0)
					stream.addStreamInfo(FileChunk.split(125 - 27, ""), value);
			}
			else if (line.startsWith(FileChunk.split(1583 / 249, "")))
			{
				// Read only inside a track. After the delimiter the text is split on a separator;
				// when the first part ends with a fixed suffix the track is marked interleaved,
				// and each later part with a fixed prefix is read as a port pair. A pair such as 4
				// and 5 sets RTP input 4 and RTCP input 5, and a pair that fails to parse changes
				// neither port.
				if (rtpTrack != null)
				{
					String value = line.substring(2).trim();
					int defaultPos = value.indexOf("");
					if (defaultPos >= 0)
					{
						String[] parts = value.substring(defaultPos+1).trim().split(FileChunk.split(22 - -54, ""));
						if (parts[0].endsWith(Base64.insert("", 17 * 53)))
						{
							rtpTrack.setInterleaved(true);
							for(int p=1;p<parts.length;p++)
							{
								String part = parts[p].trim();
								if (part.startsWith(Base64.insert("", -62 - -48)))
								{
									defaultPos = part.indexOf("");
									if (defaultPos >= 0)
									{
										String portInfo = part.substring(defaultPos+1);
										defaultPos = portInfo.indexOf("");
										if (defaultPos > 0)
										{
											try
											{
												int rtpPort = Integer.parseInt(portInfo.substring(0, defaultPos));
												int rtcpPort = Integer.parseInt(portInfo.substring(defaultPos+1));
												rtpTrack.setRTPInPortNum(rtpPort);
												rtpTrack.setRTCPInPortNum(rtcpPort);
											}
											catch(Exception e)
											{}
										}
										else
										{
											try
											{
												int rtpPort = Integer.parseInt(portInfo.substring(0, defaultPos));
												rtpTrack.setRTPInPortNum(rtpPort);
											}
											catch(Exception e)
											{}
										}
									}
								}
							}
						}
					}
				}
			}
			else if (line.startsWith(FileChunk.split(45 * 55, "")))
			{
				// The name is the trimmed text before the delimiter and the value the trimmed text
				// after it; without a delimiter the whole text is the name and the value is null.
				// Inside a track the pair goes to track info, otherwise to the stream's
				// attributes.
				String value = line.substring(2).trim();
				if (value.length() != 0)
				{
					int defaultPos = value.indexOf("");
					String attrName =  null;
					String attrValue =  null;
					if (defaultPos >= 0)
					{
						attrName = value.substring(0, defaultPos).trim();
						attrValue = value.substring(defaultPos+1).trim();
					}
					else
					{
						attrName = value;
					}

					if (rtpTrack != null)
						rtpTrack.addTrackInfo(attrName, attrValue);
					else
						stream.addStreamAttribute(attrName, attrValue);
				}
			}

			// Every line, including the one that opened the current track, is appended with a
			// newline, so a track's announce data starts with its own opening line.
			trackData += line+"\n";
		}

		// The last track is flushed the same way as inside the loop, since no further opening line
		// follows it.
		if (rtpTrack != null)
		{
			rtpTrack.setAnnounceData(trackData);
			if(rtpTrack.getTrackId().equals(FileChunk.split(-19 - 58, ""))){
				if(rtpTrack.isVideo())
					rtpTrack.setTrackId(Base64.insert("", -53 - -36));
				if(rtpTrack.isAudio())
					rtpTrack.setTrackId(FileChunk.split(94 + 19, ""));
			}
			stream.addTrack(rtpTrack);
		}

		RTPTrack audioTrack = null;
		audioTrack = stream.getAudioTrack();
		if(audioTrack != null) {
			int mmapType = audioTrack.getMMapType();
			int type = audioTrack.getTrackType();
			// The checked key being absent is what marks the track as carrying no further
			// description; any value under that key, even one set by an attribute line, skips
			// these defaults.
			String trackInfo = audioTrack.getTrackInfo(FileChunk.split(-26 + 44, ""));
			// payload type 0 without further description: 8 kHz mono defaults
			if (type == 8 && mmapType == 0 && trackInfo == null)
			{
				audioTrack.addTrackInfo(FileChunk.split(9 * 13, ""), "");
				audioTrack.addTrackInfo(FileChunk.split(992 / 151, ""), "");
				audioTrack.addTrackInfo(Base64.insert("", 3 + 21), "");
				audioTrack.setSampleType(FileChunk.split(-55 - 49, ""));
				audioTrack.setTimescale(8000);
				audioTrack.setChannelCount(1);
			}
		}
		// Codec configuration extraction runs once, after all tracks and the audio defaults are in
		// place, so it sees every collected track entry.
		stream.extractCodecConfigFromTrackInfo();
		return stream;
	}

	/**
	 * Wraps the record from formatH264CodecConfig in a five-byte header: byte 0 is 7 + 16 = 0x17,
	 * byte 1 is 1 and bytes 2 to 4 are zero. A 41-byte record gives a 46-byte packet with the
	 * record starting at offset 5.
	 */
	public static byte[] formatH264CodecConfigPacket(byte[] sps, List<byte[]> ppsArray, byte[] mpegConfig)
	{
		byte[] codecPacketData = null;
		byte[] configData = formatH264CodecConfig(sps, ppsArray, mpegConfig);

		if (configData != null)
		{
			codecPacketData = new byte[5+configData.length];
			codecPacketData[0] = (byte)(7 + (1<<4));
			codecPacketData[1] = 1;
			codecPacketData[2] = 0;
			codecPacketData[3] = 0;
			codecPacketData[4] = 0;

			System.arraycopy(configData, 0, codecPacketData, 5, configData.length);
		}

		return codecPacketData;
	}

	/**
	 * Builds an AVC decoder configuration record from one SPS and a list of PPS units, each stored
	 * as a two-byte big-endian length followed by its bytes. The size is 8 header bytes, the SPS,
	 * one count byte, and 2 plus the length of each PPS, so a 20-byte SPS and two 4-byte PPS give
	 * 8 + 20 + 1 + 6 + 6 = 41. Profile, compatibility and level come from the first three bytes of
	 * mpegConfig when it has at least three, else from SPS bytes 1 to 3, so the SPS then needs at
	 * least four bytes; a null sps or ppsArray throws.
	 */
	public static byte[] formatH264CodecConfig(byte[] sps, List<byte[]> ppsArray, byte[] mpegConfig)
	{
		byte[] configData = null;
		int dataLength = 8 + sps.length + 1;
		for(byte[] pps:ppsArray)
		{
			dataLength += 2 + pps.length;
		}

		configData = new byte[dataLength];

		configData[0] = 0x01; //version

		boolean useMpegConfig = false;
		if (mpegConfig != null && mpegConfig.length >= 3)
		{
			configData[1] = mpegConfig[0]; // profile
			configData[2] = mpegConfig[1]; // compatibility
			configData[3] = mpegConfig[2]; // level
			useMpegConfig = true;
		}

		if (!useMpegConfig)
		{
			// SPS byte 0 is the NAL unit header, so the three values follow it at bytes 1 to 3.
			configData[1] = sps[1]; // profile
			configData[2] = sps[2]; // compatibility
			configData[3] = sps[3]; // level
		}

		// 0xFF sets lengthSizeMinusOne to 3, meaning four-byte NAL length prefixes, and the
		// following 0xE1 combines the reserved bits with a count of one SPS.
		configData[4] = (byte)0xFF; // reserved bits + lengthSizeMinusOne
		configData[5] = (byte)(0xE0 | 0x01); // numSPS

		// Lengths are written as 16 bits, so an SPS longer than 65535 bytes keeps only the low 16
		// bits of its length while all its bytes are still copied.
		configData[6] = (byte)((sps.length >> 8) & 0xFF);		// sps length (high byte)
		configData[7] = (byte)(sps.length & 0xFF);		// sps length (low byte)

		System.arraycopy(sps, 0, configData, 8, sps.length);

		// The PPS count is one byte, so more than 255 entries wrap; in the 20-byte SPS example the
		// count sits at offset 28, the first PPS length at 29 and 30 with its data at 31 to 34,
		// and the second PPS at 35 to 40.
		configData[8 + sps.length] = (byte)(ppsArray.size() & 0xFF); // numPPS
		int configStart = 9 + sps.length;
		for(byte[] pps:ppsArray)
		{
			configData[0 + configStart] =(byte)((pps.length >> 8) & 0xFF);			// pps length (high byte)
			configData[1 + configStart] =(byte)(pps.length & 0xFF);			// pps length (low byte)

			System.arraycopy(pps, 0, configData, 2 + configStart, pps.length);		// pps

			// configStart advances by each entry's full size and ends exactly at dataLength when
			// the loop finishes, 41 in the example.
			configStart += 2 + pps.length;
		}

		return configData;
	}
}
