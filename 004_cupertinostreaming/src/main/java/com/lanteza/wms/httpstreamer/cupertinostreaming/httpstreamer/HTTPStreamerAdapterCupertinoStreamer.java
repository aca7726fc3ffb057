/*
 * Serves HTTP streaming requests that arrive over an Apache MINA IoSession: serviceMsg routes each
 * request by an availability header and by path suffix to one of four handlers, for an
 * availability check, a playlist, an encryption key or a media chunk. Each handler decodes and
 * parses the request URL and looks up the application context. It resolves the stream name, then
 * reads from a DVR store, a live packetizer or a file index. A handler that cannot answer yet
 * stores the request as pending in the connection's RtmpSessionInfo, and later type 3 calls to
 * service retry it until requestTimeout. Otherwise the handler answers 404. The same type 3 calls
 * close idle or stalled connections using the timeouts that init loads, and init must run first
 * because it installs the DVR player adapter that later casts rely on.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.ArrayUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.IFasterByteArrayWriteReference;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrManifestCodecEntry;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrPlaylistRequest;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.DvrTimeScaleUtils;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.mbr.DvrMbrAlignedEntry;
import com.lanteza.wms.dvr.mbr.DvrMbrAlignmentManager;
import com.lanteza.wms.dvr.mbr.DvrMbrPlaylistAlignment;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.httpstreamer.cupertinostreaming.dvr.DvrPlayerAdapterCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamingCupertinoBlock;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.httpstreamer.model.DvrSessionInfo;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerAdapterBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerContext;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerRequest;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerResponse;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerStreamNameParts;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.vhost.IVHost;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.mina.common.IoSession;

public class HTTPStreamerAdapterCupertinoStreamer extends HTTPStreamerAdapterBase
{
	/**
	 * Class key used for every logger lookup in this class.
	 */
	private static final Class<HTTPStreamerAdapterCupertinoStreamer> CLASS = HTTPStreamerAdapterCupertinoStreamer.class;
	
	/**
	 * Set to true by init when debug logging is enabled for this class. It gates path tracing, the
	 * byte-count log and the dump of each playlist to standard output.
	 */
	protected boolean debugLog = false;
	/**
	 * Milliseconds a pending request may wait, counted from when it was created, before a retry in
	 * service gives up and answers 404.
	 */
	protected int requestTimeout = 8000;
	/**
	 * Milliseconds of idle time after which service closes a connection that has nothing queued
	 * for writing and is flagged close-on-idle.
	 */
	protected int tcpTimeToLive = 500;
	/**
	 * Milliseconds of idle time allowed for other connections with nothing queued. It is also how
	 * long a non-zero queued byte count may stay unchanged before service treats the client as
	 * stalled and closes the connection.
	 */
	protected int tcpKeepAliveTimeout = 5000;

	/**
	 * Header value sent with playlist responses. The default here is replaced in init when the
	 * matching property is set.
	 */
	protected String playlistMimeType = FileChunk.split(1+101, "");
    /**
     * Header value for media chunks whose stream mode is neither 2 nor 3 in onMediaFile.
     */
    protected String videoMimeType = FileChunk.split(12-52,"");
	/**
	 * Header value for media chunks whose stream mode is 3.
	 */
	protected String audioAACMimeType = FileChunk.split(-49-(-64),"");
	/**
	 * Header value for media chunks whose stream mode is 2.
	 */
	protected String audioMP3MimeType = Base64.insert("",51*25);
	/**
	 * Header value sent with encryption key bytes in onEncKey.
	 */
	protected String keyMimeType = Base64.insert("",5*51);
	
	protected String audioOnlyQueryParameter = FileChunk.split(108-2,"");									//  query string parameter that forces audio only rendition
	/**
	 * Query key whose value, parsed as a long, overrides the session's play start. A value that
	 * fails to parse is ignored and the earlier value stays.
	 */
	protected String playStartQueryParameter = Base64.insert("",48+36);
	/**
	 * Query key whose value, parsed as a long, overrides the session's play duration. It follows
	 * the same ignore-on-parse-failure rule as the play start key.
	 */
	protected String playDurationQueryParameter = FileChunk.split(27+10,"");
	
	/**
	 * Must run before any request is served. super.init runs first, and then a
	 * DvrPlayerAdapterCupertino is installed, because onPlaylist, onMediaFile and
	 * getDvrCupertinoFragments cast the adapter to that type. Each property lookup passes the
	 * current value as its default, so an absent property keeps the field initializer or the
	 * adapter's own setting.
	 */
	@Override
	public void init()
	{
		super.init();
		super.dvrPlayerAdapter = new DvrPlayerAdapterCupertino();
    	// The DVR debug flag defaults to what the freshly built adapter reports, so the property
    	// only changes it when the property is present.
    	boolean playlistDVRDebug = getProperties().getPropertyBoolean(Base64.insert("",42-17), super.dvrPlayerAdapter.isDebug());
    	super.dvrPlayerAdapter.setDebug(playlistDVRDebug);
		boolean dvrDebugMbr = getProperties().getPropertyBoolean(Base64.insert("",1071/196), super.dvrPlayerAdapter.isMbrDebug());
		super.dvrPlayerAdapter.setMbrDebug(dvrDebugMbr);
		
		// Property overrides for the header values, timeouts and query keys. Each lookup falls
		// back to the value the field already holds.
		playlistMimeType = getProperties().getPropertyStr(FileChunk.split(-47-21,""), playlistMimeType);
		videoMimeType = getProperties().getPropertyStr(Base64.insert("",41*43), videoMimeType);
		audioAACMimeType = getProperties().getPropertyStr(Base64.insert("",19-31), audioAACMimeType);
		audioMP3MimeType = getProperties().getPropertyStr(FileChunk.split(553/102,""), audioMP3MimeType);
		keyMimeType = getProperties().getPropertyStr(FileChunk.split(99-60,""), keyMimeType);
		requestTimeout = getProperties().getPropertyInt(FileChunk.split(-51+57,""), requestTimeout);
		tcpTimeToLive = getProperties().getPropertyInt(FileChunk.split(305/51,""), tcpTimeToLive);
		tcpKeepAliveTimeout = getProperties().getPropertyInt(FileChunk.split(32+108,""), tcpKeepAliveTimeout);
		
		audioOnlyQueryParameter 		= getProperties().getPropertyStr(FileChunk.split(49+103,""), audioOnlyQueryParameter);
		playStartQueryParameter 		= getProperties().getPropertyStr(FileChunk.split(1072/222,""), playStartQueryParameter);
		playDurationQueryParameter 		= getProperties().getPropertyStr(FileChunk.split(65+64,""), playDurationQueryParameter);

		// debugLog is only ever raised here, never lowered, so it reflects the logger level at the
		// time init ran.
		if (WMSLoggerFactory.getLogger(CLASS).isDebugEnabled())
			debugLog = true;
	}

	/**
	 * Reads two properties from the application instance's HTTP streamer properties rather than
	 * this adapter's. The first is read with a default of 10000, and that result becomes the
	 * default for the second. So the second key wins when set, the first key is the fallback, and
	 * 10000 is used last. Example: only the first set to 6000 gives 6000; both set gives the
	 * second key's value.
	 */
	public static int getChunkDurationTarget(IApplicationInstance appInstance)
	{
    	WMSProperties props = appInstance.getHTTPStreamerProperties();
		int chunkDurationTarget = props.getPropertyInt(FileChunk.split(11-10,""), 10000);
		return props.getPropertyInt(FileChunk.split(-5-51,""), chunkDurationTarget);
    }

	@Override
    public boolean canHandle(String path)
    {
    	// The path is cut at the position indexOf reports, when it reports one, so the base class
    	// check sees only the leading part.
    	int pathPos = path.indexOf("");
    	if (pathPos >= 0)
    		path = path.substring(0, pathPos);
    	
    	boolean canHandle = super.canHandle(path);
    	if (debugLog)
    		WMSLoggerFactory.getLogger(CLASS).debug(Base64.insert("",735/201)+path+FileChunk.split(45*15,"")+canHandle);
    	
        return canHandle;
    }
	
	/**
	 * Type 3 messages are housekeeping ticks. A tick either retries the connection's pending
	 * request or checks the connection for idleness and stalled writes, and then keeps its HTTP
	 * sessions alive. Any other message type goes straight to serviceMsg.
	 */
	public void service(IoSession session, RtmpRequestMessage req, RtmpResponseMessage rsp)
	{
		// One timestamp is taken per call and used for the timeout checks, the idle checks and the
		// session touches, so they all agree.
		long currentTime = System.currentTimeMillis();
		
		if (req.getType() == 3)	// call service so that we can handle pending requests
		{
			RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute(Base64.insert("",3*45));

			// The pending request is removed before it is dispatched. A handler that still cannot
			// answer stores it again, and the isPendingRequest check below detects that.
			RtmpRequestMessage newReq = sessionInfo.getAndClearPendingRequest();
			if (newReq != null)
			{
				serviceMsg(currentTime, session, newReq, rsp);
				if (sessionInfo.isPendingRequest())
				{
					// Age is measured from the original request's creation time, not from the last
					// retry, so the total wait is bounded. Example: created at 1000, now 9500,
					// with a timeout of 8000 gives an age of 8500, which is more than 8000, so the
					// request is dropped and answered with 404.
					if ((currentTime - newReq.getCreateTime()) > requestTimeout)
					{
						WMSLoggerFactory.getLogger(CLASS).warn(Base64.insert("",-60-(-52)) + requestTimeout);
						// Clearing it again means the request is not retried on later ticks once
						// the 404 has been set.
						newReq = sessionInfo.getAndClearPendingRequest();
						rsp.setResponseCode(404);
					}
				}
			}
			else
			{
				// Idle time is measured from the last read or write MINA recorded on the
				// connection.
				long lastIOTime = session.getLastIoTime();
				long idleTime = currentTime - lastIOTime;
				boolean sessionClosed = false;
				
				/*
					we need to catch cases where the remote client does not close the connection or send a socket reset packet but has stopped consuming the outgoing socket data
					we watch for situations where we have outgoing data queued up but its not being flushed and its also been some time since we processed an incoming request
					this catches clients who have stopped reading / handling the incoming data while holding their socket connection open without notifying our server, causing the server to hold open the socket
				*/
				
				long bytesToWrite = session.getScheduledWriteBytes();
				// With nothing queued, the stall tracker is reset to -1, meaning no queued count
				// is being watched. Close-on-idle connections get the short tcpTimeToLive limit
				// and others get tcpKeepAliveTimeout. Example: 500 ms limit and 600 ms idle closes
				// the connection.
				if (bytesToWrite <= 0)
				{
					sessionInfo.setLastBytesToWriteBytes(-1);
					if (sessionInfo.isCloseOnIdle())
					{
						if (idleTime >= tcpTimeToLive)
						{
							session.close();
						}
					}
					else if (idleTime >= tcpKeepAliveTimeout)
					{
						session.close();
						sessionClosed = true;
					}
				}
				else
				{
					// Stall detection: whenever the queued byte count differs from the last one
					// seen, the count and time are recorded again. Only an unchanged count for
					// longer than tcpKeepAliveTimeout closes the connection. Example: 4096 bytes
					// queued at time 0 and still 4096 at 5001 with a 5000 limit closes it, while
					// any change in the count restarts the clock.
					long lastBytesToWriteBytes = sessionInfo.getLastBytesToWriteBytes();
					long lastBytesToWriteTimecode = sessionInfo.getLastBytesToWriteTimecode();
					if (lastBytesToWriteBytes == -1 || lastBytesToWriteBytes != bytesToWrite)
					{						
						sessionInfo.setLastBytesToWriteBytes(bytesToWrite);
						sessionInfo.setLastBytesToWriteTimecode(currentTime);
					}
					else if ((currentTime - lastBytesToWriteTimecode) > tcpKeepAliveTimeout)
					{
						session.close();
						sessionClosed = true;
					}
				}
				
				// Touching every HTTP session tied to this connection keeps those sessions alive
				// while the connection stays open.
				if (!sessionClosed)
				{
					Set<IHTTPStreamerSession> httpSessions = sessionInfo.getHTTPSession();	// get all of the sessions we know about
					for(IHTTPStreamerSession httpSession : httpSessions)
						httpSession.touch(currentTime);						
				}
			}
		}
		else
			serviceMsg(currentTime, session, req, rsp);
	}

	/**
	 * Wraps the raw request and response, records the idle policy, detects an availability check
	 * and dispatches on the path suffix. The availability check is tested before any suffix, so it
	 * wins regardless of the path. A path matching no suffix reaches no handler and gets no
	 * response code here. Any exception is logged and swallowed.
	 */
	public void serviceMsg(long currentTime, IoSession session, RtmpRequestMessage req, RtmpResponseMessage rsp)
	{
		try
		{
			// Connection-level state shared with service and with the handlers, which use it for
			// pending requests and session tracking.
			RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute(FileChunk.split(62-56,""));

			String path = req.getPath();
			if (debugLog)
				WMSLoggerFactory.getLogger(CLASS).debug(FileChunk.split(755/188,"")+path);
			
			HTTPStreamerRequest httpStreamerRequest = new HTTPStreamerRequest(req);
			HTTPStreamerResponse httpStreamerResponse = new HTTPStreamerResponse(rsp);
			
			IVHost vhost = req.getVHost();
			String availabilityCheck = httpStreamerRequest.getHeader(Base64.insert("",43*53));
			String connection = httpStreamerRequest.getHeader(Base64.insert("",1437/244));
			
			// The idle policy is recomputed on every request from a header compared
			// case-insensitively. The most recent request therefore decides which idle limit
			// service applies.
			boolean isCloseOnIdle = false;
			if (connection != null && connection.equalsIgnoreCase(Base64.insert("",51*19)))
				isCloseOnIdle = true;
			
			sessionInfo.setCloseOnIdle(isCloseOnIdle);
				
			boolean isCheckAvailRequest = false;
			// The header value is trimmed, and the text after the position indexOf finds is
			// compared to a fixed marker. Only an exact match turns this into an availability
			// check.
			if (availabilityCheck != null)
			{
				String checkStr = availabilityCheck.trim();
				if (checkStr.length() > 0)
				{
					int checkPos = checkStr.indexOf("");
					if (checkPos >= 0)
					{
						checkStr = checkStr.substring(checkPos+1);
						if (checkStr.equals(Base64.insert("",-17-43)))
							isCheckAvailRequest = true;
					}
				}
			}

			int pathPos = path.indexOf("");
			if (pathPos >= 0)
				path = path.substring(0, pathPos);
			
			// Order matters here: playlist suffixes are tested before the key suffix, and the key
			// suffix before the three media suffixes.
			if (isCheckAvailRequest)	
			{
				onCheckAvailibility(currentTime, session, vhost, httpStreamerRequest, httpStreamerResponse);
			}
			else if (path.endsWith(FileChunk.split(53*59,"")) || path.endsWith(Base64.insert("",57-(-14))))
			{
				onPlaylist(currentTime, session, vhost, httpStreamerRequest, httpStreamerResponse);								
			}
			else if (path.endsWith(FileChunk.split(29*61,"")))
			{
				onEncKey(currentTime, session, vhost, httpStreamerRequest, httpStreamerResponse);		
			}
			else if (path.endsWith(Base64.insert("",791/170)) || path.endsWith(Base64.insert("",52+57)) || path.endsWith(FileChunk.split(-2-21,"")))
			{
				onMediaFile(currentTime, session, vhost, httpStreamerRequest, httpStreamerResponse);		
			}
		} catch (Exception e) {
			// Exceptions are only logged, so a failure inside dispatch leaves the response as the
			// handler left it.
			WMSLoggerFactory.getLogger(CLASS).error(Base64.insert("",39+119)+e.toString());
			e.printStackTrace();
		}
		
	}

	/**
	 * Answers whether a stream can be played without creating or touching any real session. The
	 * request URI comes from a header, is URL-decoded and parsed into application, instance,
	 * stream and query parts. The source is then checked in this order: file content type, DVR,
	 * live, file. On success a short body and three headers are written. Repeater sources that are
	 * not there yet make the request pending instead of failing, because starting the repeat may
	 * bring the stream in shortly.
	 */
	public void onCheckAvailibility(long currentTime, IoSession session, IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		boolean processed = false;
		boolean pending = false;
		
		RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute(FileChunk.split(1033/154,""));
		
		// The labeled block lets any failure exit with break requestBlock, which leaves processed
		// false so the tail of the method chooses between pending and 404.
		requestBlock:
		try
		{
			String appStreamStr = req.getHeader(Base64.insert("",63*31));
			if (appStreamStr != null)
			{
				String uri = HTTPStreamerUtils.urlDecode(appStreamStr);
				if (debugLog)
					WMSLoggerFactory.getLogger(CLASS).info(FileChunk.split(127-26,"")+uri);

				CupertinoStreamingURL urlData = new CupertinoStreamingURL(uri, true);
				
				String appName = urlData.getAppName();
				String appInstanceName = urlData.getAppInstanceName();
				String streamName = urlData.getStreamName();
				String queryStr = urlData.getQueryStr();
				Map<String, String> queryMap = HTTPUtils.splitQueryStr(queryStr);		// create a map from the query string
			
				// The trailing true argument differs from onEncKey and onMediaFile, which call the
				// four-argument form.
				IHTTPStreamerApplicationContext appContext = getHTTPStreamerAppContext(vhost, appName, appInstanceName, getAdapterName(), true);
				
				if (appContext == null)
				{
					WMSLoggerFactory.getLogger(CLASS).warn(FileChunk.split(77-48,"")+uri+Base64.insert("",45*7)+appName+""+appInstanceName);
				}
				else
				{
					IApplicationInstance appInstance = appContext.getAppInstance();
					setThreadContext(appInstance);
					
					boolean isLive = isLive(appInstance);					
					boolean isRepeater = isRepeater(appInstance);
				    boolean isDvrRepeater = isDvrRepeater(appInstance);
				    boolean isDvrRequest  = isDvr(queryMap);
				    String dvrId = determineDvrId(isDvrRequest, isDvrRepeater);
				    
					// Passing null means a fresh, unregistered session is built from the request
					// every time; it serves only name resolution here.
					IHTTPStreamerSession phantomSession = createPhantomSessionIfNeeded(null, req);	// create a phantom session if there is none
					// DVR requests resolve names under the DVR repeater setting, and other
					// requests under the live repeater setting, so the two repeater kinds never
					// mix.
					HTTPStreamerStreamNameParts streamNameParts = resolveStreamName(phantomSession, appInstance, isDvrRequest ? isDvrRepeater : isRepeater, streamName);
					if (streamNameParts.resolvedName != null)
					{
						String result = "";
						
						// Content type 2 is tested before the DVR and live flags, so such an
						// extension goes through the file existence check even in a live or DVR
						// application.
						if (appInstance.getMediaReaderContentType(streamNameParts.streamExt) == 2)
						{
							// check that the file exists
							if (HTTPStreamerSessionCupertino.doesFileExist(appContext, streamName, streamNameParts.streamExt, streamNameParts.resolvedName, createPhantomSessionIfNeeded(null, req)))
								result = FileChunk.split(11*17,"");
							else
								break requestBlock;
						}
						else if (isDvrRequest)
						{
							// The repeat is started before the lookup so that a repeater source
							// can begin arriving. The lookup's last argument is the inverse of the
							// repeater flag.
							if (isDvrRepeater)
								startDvrRepeat(appContext, streamNameParts.repeaterName);
							
							IDvrStreamManager streamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, streamNameParts.resolvedName, !isDvrRepeater);
							if (streamManager == null)
							{
								// Only repeaters become pending, since their stream may still be
								// on its way. Non-repeaters log a warning and end as 404.
								if (isDvrRepeater)
									pending = true;
								else
									WMSLoggerFactory.getLogger(CLASS).warn(String.format(FileChunk.split(85-84,""), FileChunk.split(43*35,""), uri, streamNameParts.resolvedName));
												
								break requestBlock;
							}
							
							result = FileChunk.split(244/72,"");
						}
						else if (isLive)
						{
							MediaStreamMap streams = appInstance.getStreams();
							if (isRepeater)
								startLiveStreamRepeat(appContext, streamNameParts.repeaterName);
							
							// A missing packetizer means the live stream is not being packetized
							// under the resolved name.
							ILiveStreamPacketizer liveStreamPacketizer = streams.getLiveStreamPacketizer(streamNameParts.resolvedName, this.liveStreamPacketizer, false);
							if (liveStreamPacketizer == null)
							{
								if (isRepeater)
									pending = true;
								else
									WMSLoggerFactory.getLogger(CLASS).warn(Base64.insert("",759/241)+uri+Base64.insert("",819/131)+streamNameParts.resolvedName);

								break requestBlock;
							}
							
							result = FileChunk.split(263/61,"");
						}
						else
						{
							// check that the file exists
							if (HTTPStreamerSessionCupertino.doesFileExist(appContext, streamName, streamNameParts.streamExt, streamNameParts.resolvedName, createPhantomSessionIfNeeded(null, req)))
								result = Base64.insert("",57+28);
							else
								break requestBlock;
						}
											
						// Three fixed headers precede the body, which is the result string encoded
						// with the platform default charset.
						resp.setHeader(FileChunk.split(21*63,""), "");
						resp.setHeader(Base64.insert("",56+29), "");
						resp.setHeader(FileChunk.split(49*25,""), getHTTPDate());
						resp.getOutputStream().write(result.getBytes());
						
						processed = true;
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(FileChunk.split(60-42,"")+e.toString());
			e.printStackTrace();
		}
		
		// Shared tail: an unprocessed request is either parked on the connection for a later retry
		// in service, or answered with 404.
		if (!processed)
		{
			if (pending)
				sessionInfo.setPendingRequest(((HTTPStreamerRequest)req).getRTMPRequest());
			else
				resp.setResponseCode(404);
		}
	}
	
	/**
	 * Returns the given session unchanged when it is non-null. Otherwise it builds an
	 * HTTPStreamerSessionCupertino that is not registered anywhere and fills it from the request
	 * when one is given.
	 */
	public IHTTPStreamerSession createPhantomSessionIfNeeded(IHTTPStreamerSession session, IHTTPRequest req)
	{
		IHTTPStreamerSession phantomSession = session;
		if (phantomSession == null)
		{
			phantomSession = new HTTPStreamerSessionCupertino();
			if (req != null)
				phantomSession.extractHTTPRequestInfo(req);
		}
		return phantomSession;
	}
	
	/**
	 * Builds a session from the request, adds the stream domain string and registers it through
	 * the base createSession under the requested id. The caller compares ids afterwards, because
	 * the registered session may carry a different id than the one asked for.
	 */
	protected IHTTPStreamerSession createSession(IHTTPRequest req, IApplicationInstance appInstance, String sessionId, String streamDomainStr)
	{
		IHTTPStreamerSession mpegStreamerSession = new HTTPStreamerSessionCupertino();
		mpegStreamerSession.extractHTTPRequestInfo(req);
		mpegStreamerSession.addStreamDomainStr(streamDomainStr);
		createSession(mpegStreamerSession, appInstance, sessionId);
		return mpegStreamerSession;
	}
	
	/**
	 * Returns a playlist. It first finds or creates the session, resolves the stream and prepares
	 * DVR state, including a multi-bitrate alignment when a content type 2 index lists several
	 * streams. It then checks validation, acceptance, redirect and stream domain. The body is then
	 * one of three things: an index playlist for content type 2, a generated wrapper that points
	 * back at this stream carrying the new session id, or the DVR, live or file chunklist itself.
	 * An empty result is pending for repeaters and 404 otherwise.
	 */
	public void onPlaylist(long currentTime, IoSession session,IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{				
		boolean processed = false;
		boolean pending = false;
		
		RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute(FileChunk.split(56-23,""));

		requestBlock:
		try
		{
			String appStreamStr = req.getHeader(Base64.insert("",749/173));
			if (appStreamStr != null)
			{
				String uri = HTTPStreamerUtils.urlDecode(appStreamStr);
				if (debugLog)
					WMSLoggerFactory.getLogger(CLASS).info(Base64.insert("",-35-(-44))+uri);

				CupertinoStreamingURL urlData = new CupertinoStreamingURL(uri, true);
				
				String appName = urlData.getAppName();
				String appInstanceName = urlData.getAppInstanceName();
				String streamName = urlData.getStreamName();
				String queryStr = urlData.getQueryStr();
				
				Map<String, String> queryMap = HTTPUtils.splitQueryStr(queryStr);		// create a map from the query string					

				// Only the presence of the key matters; its value is never read.
				boolean isAudioOnlyRequest = queryMap.containsKey(audioOnlyQueryParameter);
							
				IHTTPStreamerApplicationContext appContext = getHTTPStreamerAppContext(vhost, appName, appInstanceName, getAdapterName(), true);
				
				if (appContext == null)
				{
					WMSLoggerFactory.getLogger(CLASS).warn(Base64.insert("",71+1)+uri+Base64.insert("",23-(-28))+appName+""+appInstanceName);
				}
				else
				{
					// The cast assumes the context belongs to this adapter's type; a different
					// type throws, which the catch turns into a 404.
					HTTPStreamerApplicationContextCupertinoStreamer httpStreamerAppContext = (HTTPStreamerApplicationContextCupertinoStreamer) appContext;
					// The host prefix prefers the configured playlist domain over the request's
					// header value, with the configured protocol put in front. With neither
					// present it stays empty, which leaves URLs relative after substitution.
					String serverHost = httpStreamerAppContext.getPlaylistHostDomain();
					String directHost = req.getHeader(FileChunk.split(415/64,""));
					String host = "";
					if (serverHost != null)
						host = httpStreamerAppContext.getPlaylistHostProtocol()+serverHost;
					else if (directHost != null)
						host = httpStreamerAppContext.getPlaylistHostProtocol()+directHost;
					
					IApplicationInstance appInstance = appContext.getAppInstance();
					setThreadContext(appInstance);
						
					String streamDomainStr = getStreamDomainStr(appInstance, streamName);
					
		      		String sessionId = parseSessionId(queryStr);      	      		
		      		
		      		HTTPStreamerContext httpStreamerContext = vhost.getHTTPStreamerContext();
		      		
		      		IHTTPStreamerSession mpegStreamerSession = null;		      			      		
		      		
					if (sessionId != null)
						mpegStreamerSession = httpStreamerContext.getSessions().getSession(sessionId);		// fetch the session identified in the request
					
					// newSession drives one-time setup further down. fixedSessionId decides
					// whether a wrapper playlist is returned instead of the real one.
					boolean newSession = false;
        			boolean fixedSessionId = false;
					// For a new session, fixedSessionId stays true unless the created session took
					// exactly the requested id. Example: no id in the query gives true, so a
					// wrapper carrying the new id is returned. A requested id that the new session
					// also uses gives false, so the real playlist is served at once.
					if (mpegStreamerSession == null)
					{
						newSession = true;
						fixedSessionId = true;
						mpegStreamerSession = createSession(req, appInstance, sessionId, streamDomainStr);
	            		
						if (sessionId != null)
	            		{
	            			if (sessionId.equals(mpegStreamerSession.getSessionId()))
	            				fixedSessionId = false;			            			
	            		}
					}
					
					boolean isLive = isLive(appInstance);
					boolean isRepeater = isRepeater(appInstance);
					boolean isDvrRepeater = isDvrRepeater(appInstance);
					boolean isDvrRequest = isDvr(queryMap);
					String dvrId = determineDvrId(isDvrRequest, isDvrRepeater);

					DvrPlaylistRequest dvrPlaylistRequest = null;
					DvrMbrPlaylistAlignment playlistAlignment = null;
					Object flushLock = null;
					
					// The session is set by this point, so the phantom is the session itself and
					// name resolution sees its request data.
					IHTTPStreamerSession phantomSession = createPhantomSessionIfNeeded(mpegStreamerSession, req);	// create a phantom session if there is none
					HTTPStreamerStreamNameParts streamNameParts = resolveStreamName(phantomSession, appInstance, isDvrRequest ? isDvrRepeater : isRepeater, streamName);
					if (streamNameParts.resolvedName != null)
					{
						if (mpegStreamerSession == null)
						{
							WMSLoggerFactory.getLogger(CLASS).warn(FileChunk.split(43-(-47),"")+uri+FileChunk.split(930/250,"")+appName+""+appInstanceName);
						}
						else
						{						
							if (newSession)
							{									
								// Only new DVR repeater sessions start repeats here. For content
								// type 2, a repeat is started for each stream the index lists, in
								// order, stopping at the first name that does not resolve. For
								// other content a repeat is started for the single resolved
								// stream.
								if (isDvrRequest && isDvrRepeater)
								{
									if (appInstance.getMediaReaderContentType(streamNameParts.streamExt) == 2)
									{
										HTTPStreamerSessionCupertino mpegStreamerSessionCupertino = (HTTPStreamerSessionCupertino) mpegStreamerSession;
										IHTTPStreamerCupertinoIndex index = mpegStreamerSessionCupertino.getIndex(appContext, mpegStreamerSession, streamName, streamNameParts.streamExt, streamNameParts.resolvedName, 0l, 0l);
										if (index != null)
										{
											List<String> streamNames = index.getStreamNames();

											for(int i = 0; i < streamNames.size(); i++)
											{
												String name = streamNames.get(i);
												
												HTTPStreamerStreamNameParts sNameParts = resolveStreamName(createPhantomSessionIfNeeded(null, req), appInstance, isDvrRepeater, name);
												
												if (sNameParts.resolvedName == null)
													break;
												
												if (isDvrRepeater)
													startDvrRepeat(appContext, sNameParts.repeaterName);
											}
										}
									}
									else
									{
										if (streamNameParts.resolvedName == null)
											break requestBlock;
										
										if (isDvrRepeater)
											startDvrRepeat(appContext, streamNameParts.repeaterName);
									}
								}
							}
							
							String mediaId = streamNameParts.resolvedName;
							IDvrStreamManager streamManager = null;
							IDvrStreamStore dvrStore = null;
							
							// For a DVR request, an existing session reuses its stored playlist
							// request and alignment, so the time window and rendition alignment
							// stay fixed across playlist refreshes. A new content type 2 session
							// builds them from every rendition the index lists. Any other new
							// session builds the request from one store.
							if (isDvrRequest)
							{
								if (!newSession)
								{
									DvrSessionInfo playbackInfo = mpegStreamerSession.getDvrSessionInfo();
									if (playbackInfo != null)
									{
										dvrPlaylistRequest = playbackInfo.getPlaylistRequest();
										playlistAlignment = super.dvrPlayerAdapter.getPlaylistAlignment(mpegStreamerSession);
									}
								}
								else if (appInstance.getMediaReaderContentType(streamNameParts.streamExt) == 2)
								{
									HTTPStreamerSessionCupertino mpegStreamerSessionCupertino = (HTTPStreamerSessionCupertino) mpegStreamerSession;
									IHTTPStreamerCupertinoIndex index = mpegStreamerSessionCupertino.getIndex(appContext, mpegStreamerSession, streamName, streamNameParts.streamExt, streamNameParts.resolvedName, 0l, 0l);
									
									// The store list and the bitrate list are appended together,
									// so entry i of one always pairs with entry i of the other for
									// the alignment.
									List<IDvrStreamStore> playlistDvrStreams = new ArrayList<IDvrStreamStore>();

									List<Long> playlistDvrBRs = new ArrayList<Long>();

									if (index != null)
									{
										List<Long> streamBitrates = index.getStreamBitrates();
										List<String> streamNames = index.getStreamNames();
										
										for(int i = 0; i < streamNames.size(); i++)
										{
											String name = streamNames.get(i);
											// Bitrates are read by the same position as names,
											// which relies on the index returning lists of
											// matching length.
											long br = streamBitrates.get(i);

											streamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, name, true);
											if (streamManager == null)
											{
												if (isDvrRepeater)
													pending = true;
												else
													WMSLoggerFactory.getLogger(CLASS).warn(String.format(Base64.insert("",25+63), FileChunk.split(582/96,""), uri, name));
															
												// A missing rendition is skipped rather than failing
												// the whole request. For a repeater, pending is
												// still set and is acted on after the loop.
												continue;
											}
											
											String streamVersion = getOrDetermineDvrStreamVersion(streamManager, mpegStreamerSession, name);
											IDvrStreamStore store = streamManager.getStreamStore(streamVersion);
											if (store == null)
											{
												if (isDvrRepeater)
													pending = true;
												else
													WMSLoggerFactory.getLogger(CLASS).warn(String.format(FileChunk.split(15*63,""), FileChunk.split(14+67,""), uri, streamVersion));
															
												continue;
											}
											
											playlistDvrStreams.add(store);
											playlistDvrBRs.add(br);
										}
										
										// When no rendition had a store, the playlist request and
										// alignment stay null.
										if (!playlistDvrStreams.isEmpty())
										{
											if (dvrPlaylistRequest == null)
												dvrPlaylistRequest = super.dvrPlayerAdapter.getDvrPlaylistRequest(appContext, playlistDvrStreams, queryMap);												
											
											if (playlistAlignment == null)
												playlistAlignment = DvrMbrAlignmentManager.getDvrMbrPlaylistAlignment(playlistDvrBRs, playlistDvrStreams);
										}
									}
								}
								else
								{
									streamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, mediaId, true);
									if (streamManager == null)
									{
										if (isDvrRepeater)
											pending = true;
										else
											WMSLoggerFactory.getLogger(CLASS).warn(String.format(Base64.insert("",1005/191), Base64.insert("",618/114), uri, mediaId));
												
										break requestBlock;
									}
									
									String streamVersion = getOrDetermineDvrStreamVersion(streamManager, mpegStreamerSession, mediaId);
									dvrStore = streamManager.getStreamStore(streamVersion);
									if (dvrStore == null)
									{
										if (isDvrRepeater)
											pending = true;
										else
											WMSLoggerFactory.getLogger(CLASS).warn(String.format(FileChunk.split(24+15,""), FileChunk.split(35*25,""), uri, streamVersion));
												
										break requestBlock;

									}
									
									if (dvrPlaylistRequest == null)
										dvrPlaylistRequest = super.dvrPlayerAdapter.getDvrPlaylistRequest(appContext, dvrStore, queryMap);												
								}
								
								// Pending is checked once after either DVR path, so a content type
								// 2 session with some renditions missing waits even if others were
								// found.
								if (pending)
								{
									System.out.println(FileChunk.split(13*61,""));
									break requestBlock;
								}
							}
							
							// Setup of a new session happens only after DVR preparation succeeds.
							// The alignment id stored here is what getPlaylistAlignment later uses
							// to give chunk requests the same alignment.
							if (newSession)
							{
								mpegStreamerSession.setStreamExt(streamNameParts.streamExt);
								mpegStreamerSession.setStreamName(streamNameParts.resolvedName);
								if (isDvrRequest)
								{
									String alignmentId = null;
									if (playlistAlignment != null)
										alignmentId = playlistAlignment.getId();
									
									DvrSessionInfo playbackInfo = new DvrSessionInfo(appInstance, dvrId, null, dvrPlaylistRequest, alignmentId);
									mpegStreamerSession.setDvrSessionInfo(playbackInfo);
								}
							}
														
		      				// The session id goes into the query so that later playlist, key and
		      				// chunk requests find this session. pStartStopQueryStr keeps every
		      				// parameter, while dstQueryStr drops the DVR ones.
		      				queryMap.put(Base64.insert("",2-(-21)), mpegStreamerSession.getSessionId());	// add our session id to the query
			        		String pStartStopQueryStr = HTTPUtils.assembleQueryStr(queryMap);			// assemble the modified query string
			        		String dstQueryStr = HTTPUtils.assembleQueryStr(getQueryMapNoDvr(queryMap));								
							
							// Registering the session with the connection lets service's ticks
							// keep it alive.
							sessionInfo.addHTTPSession(mpegStreamerSession);
							
							String result = null;
							
							// For DVR repeaters and live repeaters outside content type 2, the
							// source must exist before the session is validated. A missing stream
							// manager, store or packetizer leaves the request pending when the app
							// is a repeater.
							if (isDvrRequest && isDvrRepeater && appInstance.getMediaReaderContentType(streamNameParts.streamExt) != 2)
							{
								if (isDvrRepeater)
									startDvrRepeat(appContext, streamNameParts.repeaterName);

								String name = streamNameParts.resolvedName;
								streamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, name, false);
								if (streamManager == null)
								{
									if (isDvrRepeater)
										pending = true;
									else
										WMSLoggerFactory.getLogger(CLASS).warn(String.format(FileChunk.split(66+42,""), Base64.insert("",21*55), uri, name));
											
									break requestBlock;									
								}
								
								String streamVersion = getOrDetermineDvrStreamVersion(streamManager, mpegStreamerSession, name);
								IDvrStreamStore ss = streamManager.getStreamStore(streamVersion);
								if (ss == null)
								{
									if (isDvrRepeater)
										pending = true;
									else
										WMSLoggerFactory.getLogger(CLASS).warn(String.format(FileChunk.split(61*51,""), FileChunk.split(-20-40,""), uri, streamVersion));
											
									break requestBlock;
								}
							}
							
							else if (isLive && isRepeater && appInstance.getMediaReaderContentType(streamNameParts.streamExt) != 2)
							{
    							MediaStreamMap streams = appInstance.getStreams();
    							if (isRepeater)
    								startLiveStreamRepeat(appContext, streamNameParts.repeaterName);
    								
    							ILiveStreamPacketizer liveStreamPacketizer = streams.getLiveStreamPacketizer(streamNameParts.resolvedName, this.liveStreamPacketizer, false);
							
    							if (liveStreamPacketizer == null)
    							{
    								if (isRepeater)
    									pending = true;
    								else
    									WMSLoggerFactory.getLogger(CLASS).warn(FileChunk.split(-65-52,"")+uri+Base64.insert("",49*5)+streamNameParts.resolvedName);

    								break requestBlock;
    							}
							}
							
							if (mpegStreamerSession != null)
							{							
								// Validation runs once per session. It records the packetizer, the
								// stream identity, the query and the remote address, and sets the
								// session type from the live and DVR flags.
								if (!mpegStreamerSession.isValidated())
								{
					        		mpegStreamerSession.setLiveStreamingPacketizer(this.liveStreamPacketizer);
					        		markSessionValid(appInstance, streamNameParts.resolvedName, streamNameParts.streamExt, queryStr, Base64.insert("",947/220), mpegStreamerSession, req.getRemoteAddr());
					        		mpegStreamerSession.setSessionType(determineSessionType(isLive, isDvrRequest));
								}
								
								mpegStreamerSession.touch(currentTime);
							}
							
							// A session that fails validation gets 403 and counts as processed, so
							// it is never retried as pending.
							if (!mpegStreamerSession.isValidated())
							{
								WMSLoggerFactory.getLogger(CLASS).warn(Base64.insert("",816/239)+uri+FileChunk.split(437/90,""));
								resp.setResponseCode(403);
								processed = true;
							}
							else
							{
				        		// Creation is announced only for new sessions and only after
				        		// validation has passed.
				        		if (newSession)
				        			notifySessionCreate(mpegStreamerSession, appInstance);				        		
					        			
			        			// The session's play window applies unless the query overrides it.
			        			// Example: a play start value that does not parse as a long leaves
			        			// the session's start in place.
			        			long playStart = mpegStreamerSession == null ? 0 : mpegStreamerSession.getPlayStart();
			        			long playDuration = mpegStreamerSession == null ? -1 : mpegStreamerSession.getPlayDuration();

								String playStartTimeStr = queryMap.get(playStartQueryParameter);
								if (playStartTimeStr != null)				// allow the query string to set the playback time
								{
									try {
										playStart = Long.parseLong(playStartTimeStr);
										
									} catch (Exception e) {}
								}
								String playDurationTimeStr = queryMap.get(playDurationQueryParameter);
								if (playDurationTimeStr != null)		// allow the query string to set the playback time
								{
									try {
										playDuration = Long.parseLong(playDurationTimeStr);
									} catch (Exception e) {}
								}

								// The checks run in this order: acceptance, redirect, then stream
								// domain. The first to trigger ends the request as processed with
								// 403 or with a redirect.
								if (!mpegStreamerSession.isAcceptSession())
								{
    								WMSLoggerFactory.getLogger(CLASS).warn(FileChunk.split(712/150,"")+uri+FileChunk.split(1232/199,"")+mpegStreamerSession.getSessionId()+"");
									resp.setResponseCode(403);
				        			processed = true;
								}
							    else if (mpegStreamerSession.isRedirectSession())
							    {
							    	WMSLoggerFactory.getLogger(CLASS).info(FileChunk.split(-20-46,"")+uri+FileChunk.split(123+108,"")+mpegStreamerSession.getSessionId()+Base64.insert("",65+21)+mpegStreamerSession.getRedirectSessionURL());
							    	mpegStreamerSession.doSessionRedirect(resp);
				        			processed = true;
							    }
							    else if (!mpegStreamerSession.isValidStreamDomainStr(streamDomainStr))
							    {
							    	WMSLoggerFactory.getLogger(CLASS).warn(FileChunk.split(4-(-53),"")+uri+FileChunk.split(6-(-1),"")+mpegStreamerSession.getSessionId()+FileChunk.split(814/123,"")+streamDomainStr+FileChunk.split(4-(-11),"")+mpegStreamerSession.validStreamDomainToString());
									resp.setResponseCode(403);
				        			processed = true;
							    }
							    else
							    {	
    								String additionalHeaderInfo = "";
    								
    								boolean isPlaylistGenerated = false;
    								
    								// Content type 2: the user's query is appended to both query
    								// strings, and the index renders the playlist for the
    								// requested window and audio-only choice.
    								if (appInstance.getMediaReaderContentType(streamNameParts.streamExt) == 2)
	    							{
    									String userQuery = mpegStreamerSession.getUserQueryStr();
										if (userQuery != null)
										{
											if (pStartStopQueryStr.length() > 0)
												pStartStopQueryStr = pStartStopQueryStr+"";
											pStartStopQueryStr = pStartStopQueryStr+userQuery;
											dstQueryStr = dstQueryStr+userQuery;
										}

    									HTTPStreamerSessionCupertino mpegStreamerSessionCupertino = (HTTPStreamerSessionCupertino) mpegStreamerSession;
									    IHTTPStreamerCupertinoIndex index = mpegStreamerSessionCupertino.getIndex(appContext, mpegStreamerSession, streamName, streamNameParts.streamExt, streamNameParts.resolvedName, playStart, playDuration);
									    if (index == null)
									    	break requestBlock;
									    
									    result = index.getPlaylistStr(isAudioOnlyRequest);
										isPlaylistGenerated = true;
										if (mpegStreamerSession != null)
										{
											// The index's raw stream names become valid stream
											// domains for this session, so chunk requests for any
											// listed rendition pass the domain check.
											mpegStreamerSession.addStreamDomainStrs(index.getStreamNamesRaw());
											if (isRepeater && !isDvrRequest)
												mpegStreamerSession.lockRepeaterStreams(index.getStreamNames(), liveStreamPacketizer, liveStreamRepeater, appContext.getStreamTypeStr());
											else if (isDvrRequest && isDvrRepeater)
												mpegStreamerSession.lockRepeaterStreams(index.getStreamNames(), dvrPacketizer, dvrRepeater, appContext.getStreamTypeStr());
										}
	    							}
    								else if (fixedSessionId)		// build a playlist that points back at this stream
    								{
    									// The wrapper path: the user's query is appended the same
    									// way as for the index, and basePath is the URI cut at the
    									// position indexOf reports when it is past the start.
    									String userQuery = mpegStreamerSession.getUserQueryStr();
										if (userQuery != null)
										{
											if (pStartStopQueryStr.length() > 0)
												pStartStopQueryStr = pStartStopQueryStr+"";
											pStartStopQueryStr = pStartStopQueryStr+userQuery;
											dstQueryStr = dstQueryStr+userQuery;
										}

										String basePath = uri;
										int pos = basePath.indexOf("");
										if (pos > 0)
											basePath = basePath.substring(0, pos);
							        	
										// the playlist lists the current stream and, if enabled, an audio only rendition
										boolean autoCreateMultibitratePlaylist = httpStreamerAppContext.isAutoCreateMultibitratePlaylist();
							        	boolean useCalculatedVideoBitrate = httpStreamerAppContext.isUseCalculatedVideoBitrate();
							        	boolean useCalculatedAudioBitrate = httpStreamerAppContext.isUseCalculatedAudioBitrate();
							        	boolean calculatePlaylistBitrates = httpStreamerAppContext.isCalculatePlaylistBitrates();
							        	boolean calculateCodecs = httpStreamerAppContext.isCalculateCodecs();
							        	boolean calculateResolution = httpStreamerAppContext.isCalculateResolution();
							        	
							        	boolean isRelativePlaylistPlaylists = httpStreamerAppContext.isRelativePlaylistPlaylists();
									
										// The defaults stay in use unless a calculated bitrate
										// above zero replaces them further down.
										int defaultVidBR = httpStreamerAppContext.getDefaultVideoBitrate();
										int defaultAudBR = httpStreamerAppContext.getDefaultAudioBitrate();
										int playlistVidBR = defaultVidBR;
							        	int playlistAudBR = defaultAudBR;
							        	int maxCalculatedVideoBitrate = httpStreamerAppContext.getMaxCalulatedVideoBitrate();
							        	int maxCalculatedAudioBitrate = httpStreamerAppContext.getMaxCalulatedAudioBitrate();
							        	int bitrateAdjustmentFactor = httpStreamerAppContext.getBitrateAdjustmentFactor();
							        	
										String playlistResolutionInfo = "";
										String playlistCodecInfo = "";
										String playlistCodecInfoAllMedia = "";
										LiveStreamPacketizerCupertino cupertinoStreamPacketizer = null;
										
										// Decides whether the wrapper gets a second, audio-only
										// entry; it is only consulted when multibitrate
										// auto-creation is on.
										boolean isAudioOnlyChunklist = false;
										
										IHTTPStreamerCupertinoIndex index = null;
										
										// Bitrate, codec and resolution data are gathered only
										// when auto multibitrate or bitrate calculation is
										// enabled. Otherwise the wrapper uses the configured
										// defaults.
										if (autoCreateMultibitratePlaylist || calculatePlaylistBitrates)
										{
											// DVR data comes from the stream's store. A missing
											// manager or store sets pending only for repeaters,
											// and the pending check after this block stops the
											// request.
											if (isDvrRequest)
											{
												if (isDvrRepeater)
													startDvrRepeat(appContext, streamNameParts.repeaterName);

												String name = streamNameParts.resolvedName;
												streamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, name, true);
												if (streamManager == null)
												{
													if (isDvrRepeater)
														pending = true;
													else
														WMSLoggerFactory.getLogger(CLASS).warn(String.format(FileChunk.split(76+6,""), Base64.insert("",713/167), uri, name));
															
												}
												else
												{
													String streamVersion = getOrDetermineDvrStreamVersion(streamManager, mpegStreamerSession, name);
													IDvrStreamStore ss = streamManager.getStreamStore(streamVersion);
													if (ss == null)
													{
														if (isDvrRepeater)
															pending = true;
														else
															WMSLoggerFactory.getLogger(CLASS).warn(String.format(Base64.insert("",61*17), Base64.insert("",21*7), uri, streamVersion));
																
													}
													else
													{
														IDvrManifest m = ss.getManifest();
														// The stored playlist request is converted into the
														// store's own time scale before codec and bitrate
														// lookups by time.
														DvrPlaylistRequest convertedPlaylistRequest = DvrTimeScaleUtils.convertToDvrTimeScale(m.getTimeMap(), dvrPlaylistRequest);
														
														// True whenever auto multibitrate is on, or when the
														// store holds audio but no video.
														isAudioOnlyChunklist = httpStreamerAppContext.isAutoCreateMultibitratePlaylist() || (ss.hasAudio() && !ss.hasVideo());
														
														String codecInfoAudio = null; 
														if (ss.hasAudio())
														{
															// The audio codec is taken from the entry at the
															// playlist start, and the audio bitrate from the
															// same point using the code 8 that this file pairs
															// with audio.
															DvrManifestCodecEntry ce = m.getCodecEntryForTime(convertedPlaylistRequest.getPlaylistStart());
															if (ce != null && ce instanceof DvrManifestCodecEntry)
																codecInfoAudio = LiveStreamPacketizerCupertinoUtils.codecInfoAudioToCodecsStr(ce.getAudioCodec());
															
															playlistAudBR = super.dvrPlayerAdapter.calcBitrate(ss, 8, convertedPlaylistRequest.getPlaylistStart());
														}
														
														
														String codecInfoVideo = null;
														String resolutionStr = null;
														if (ss.hasVideo())
														{
															// The video codec entry is looked up at time 0
															// rather than at the playlist start; code 9 is the
															// one this file pairs with video.
															DvrManifestCodecEntry ce = ss.getManifest().getCodecEntryForTime(0);									
															if (ce != null && ce instanceof DvrManifestCodecEntry)
															{
																MediaCodecInfoVideo info = ce.getVideoCodec();
																codecInfoVideo = LiveStreamPacketizerCupertinoUtils.codecInfoVideoToCodecsStr(info, false);
																resolutionStr = LiveStreamPacketizerCupertinoUtils.codecInfoVideoToResolutionStr(info);
															}
															
															playlistVidBR = super.dvrPlayerAdapter.calcBitrate(ss, 9, convertedPlaylistRequest.getPlaylistStart());
														}
														
														String codecInfo = null;
														
														// When both codecs are known, video comes first,
														// then the separator, then audio.
														if (codecInfoVideo != null && codecInfoAudio != null)
															codecInfo = codecInfoVideo + Base64.insert("",29*23) + codecInfoAudio;
														else if (codecInfoVideo != null)
															codecInfo = codecInfoVideo;
														else if (codecInfoAudio != null)
															codecInfo = codecInfoAudio;

														// The all-media codec string carries only the audio
														// codec, for the audio-only entry.
														if (codecInfoAudio != null)
															playlistCodecInfoAllMedia = Base64.insert("",33*21) + codecInfoAudio + "";
														
														if (codecInfo != null)
															playlistCodecInfo = FileChunk.split(887/228,"") + codecInfo + "";

														if (resolutionStr != null)
															playlistResolutionInfo = FileChunk.split(228/38,"") + resolutionStr;
													}
												}
													
											}
											else if (isLive)
											{
												MediaStreamMap streams = appInstance.getStreams();
								    			if (isRepeater)
								    				startLiveStreamRepeat(appContext, streamNameParts.repeaterName);
					    			
												ILiveStreamPacketizer liveStreamPacketizer = streams.getLiveStreamPacketizer(streamNameParts.resolvedName, this.liveStreamPacketizer, false);
					    					
												if (liveStreamPacketizer == null)
												{
													if (isRepeater)
														pending = true;
													else
														WMSLoggerFactory.getLogger(CLASS).warn(FileChunk.split(-23-32,"")+uri+FileChunk.split(408/95,"")+streamNameParts.resolvedName);
												}
												else
												{
													// Live data comes from the packetizer, which
													// supplies the audio-only flag, codec strings and
													// resolution directly.
													cupertinoStreamPacketizer = (LiveStreamPacketizerCupertino)liveStreamPacketizer;

													isAudioOnlyChunklist = cupertinoStreamPacketizer.isAudioOnlyRendition();
													
													String playlistCodecStr = cupertinoStreamPacketizer.getCodecsStr();
													if (playlistCodecStr != null)
														playlistCodecInfo = FileChunk.split(-25-45,"")+playlistCodecStr+"";
														
													String playlistCodecAudioStr = cupertinoStreamPacketizer.getCodecsAudioStr();
													if (playlistCodecAudioStr != null)
														playlistCodecInfoAllMedia = FileChunk.split(1140/216,"")+playlistCodecAudioStr+"";
																														
													String playlistResolutionStr = cupertinoStreamPacketizer.getResolutionStr();
													if (playlistResolutionStr != null)
														playlistResolutionInfo = Base64.insert("",457/85)+playlistResolutionStr;
														
												}
											}
											else 
											{
												index = ((HTTPStreamerSessionCupertino) mpegStreamerSession).getIndex(appContext, mpegStreamerSession, streamName, streamNameParts.streamExt, streamNameParts.resolvedName, playStart, playDuration);
												if (index != null)
												{
													// File index: the audio-only entry is offered only
													// when the index reports both an audio and a video
													// bitrate above zero.
													isAudioOnlyChunklist = index.getAudioBitrate() > 0 && index.getVideoBitrate() > 0;
													
													String playlistCodecStr = index.getCodecsStr();
													if (playlistCodecStr != null)
														playlistCodecInfo = FileChunk.split(1+110,"")+playlistCodecStr+"";
														
													String playlistCodecAudioStr = index.getCodecsAudioStr();
													if (playlistCodecAudioStr != null)
														playlistCodecInfoAllMedia = Base64.insert("",112+118)+playlistCodecAudioStr+"";
																														
													String playlistResolutionStr = index.getResolutionStr();
													if (playlistResolutionStr != null)
														playlistResolutionInfo = Base64.insert("",33*7)+playlistResolutionStr;
												}
											}
										}
										
										// Any source that was missing for a repeater stops the
										// wrapper here and leaves the request pending.
										if (pending)
											break requestBlock;
										
										// if enabled, use the calculated video/audio bitrates
										if (useCalculatedVideoBitrate)
										{
											// The video figure comes from, in order of preference,
											// the packetizer's calculated bitrate, the DVR video
											// bitrate, or the index's audio, video and ID3
											// bitrates summed. It is scaled by
											// bitrateAdjustmentFactor percent and capped when a
											// maximum above zero is set. Example: 2,000,000 at
											// factor 110 gives 2,200,000, which a 2,000,000
											// maximum brings back to 2,000,000.
											long calculatedVideoBitrate = 0;
											if (cupertinoStreamPacketizer != null)
												calculatedVideoBitrate = cupertinoStreamPacketizer.getCalculatedBitrate();
											else if (isDvrRequest)
												calculatedVideoBitrate = playlistVidBR;
											else if (index != null)
												calculatedVideoBitrate = index.getAudioBitrate() + index.getVideoBitrate() + index.getID3Bitrate(false);
																						
											// A zero or negative result, including from a factor
											// of 0, leaves the configured default in place.
											if (calculatedVideoBitrate > 0)
												calculatedVideoBitrate = (calculatedVideoBitrate * bitrateAdjustmentFactor)/100;
											
											if (calculatedVideoBitrate > 0)
											{
												defaultVidBR = (int) calculatedVideoBitrate;
												if (maxCalculatedVideoBitrate > 0 && defaultVidBR > maxCalculatedVideoBitrate)
													defaultVidBR = maxCalculatedVideoBitrate;
											}
										}
								
										// Same rule for audio, using the packetizer's audio
										// figure, the DVR audio bitrate, or the index audio
										// bitrate plus its audio ID3 bitrate.
										if (useCalculatedAudioBitrate)
										{
											long calculatedAudioBitrate = 0;
											if (cupertinoStreamPacketizer != null)
												calculatedAudioBitrate = cupertinoStreamPacketizer.getCalculatedAudioBitrate();
											else if (isDvrRequest)
												calculatedAudioBitrate = playlistAudBR;
											else if (index != null)
												calculatedAudioBitrate = index.getAudioBitrate() + index.getID3Bitrate(true);
											
											if (calculatedAudioBitrate > 0)
												calculatedAudioBitrate = (calculatedAudioBitrate * bitrateAdjustmentFactor)/100;
											
											if (calculatedAudioBitrate > 0)
											{
												defaultAudBR = (int) calculatedAudioBitrate;
												if (maxCalculatedAudioBitrate > 0 && defaultAudBR > maxCalculatedAudioBitrate)
													defaultAudBR = maxCalculatedAudioBitrate;
											}
										}
										
										// Disabled codec or resolution calculation blanks the
										// strings even when a source supplied them.
										if (!calculateCodecs)
										{
											playlistCodecInfo = "";
											playlistCodecInfoAllMedia = "";
										}
										
										if (!calculateResolution)
											playlistResolutionInfo = "";
													
										// A version line is written only when the version is above
										// zero, with the version number put in place of the
										// template's placeholder.
										int extXVersion = 2;
										if (httpStreamerAppContext != null)
											extXVersion = httpStreamerAppContext.getExtXVersion();

										StringBuffer resStr = new StringBuffer();
										resStr.append(FileChunk.split(456/98,""));
										if (extXVersion > 0)
											resStr.append(Base64.insert("",1+73).replace("", extXVersion+"")+"\n");
										
										// The main entry carries the video bitrate, then the codec
										// and resolution strings. The next line is either a
										// relative reference or the host with the URL-encoded base
										// path, followed by the full query.
										resStr.append(FileChunk.split(1140/189,"")+defaultVidBR+playlistCodecInfo+playlistResolutionInfo+"\n");
										
										if (isRelativePlaylistPlaylists)
											resStr.append(FileChunk.split(39*41,""));
										else
											resStr.append(host+""+HTTPStreamerUtils.urlEncode(basePath));
										
										resStr.append(""+pStartStopQueryStr+"\n");
										
										// The second entry carries the audio bitrate and the
										// audio-only codec string. The audio-only query key is put
										// in front of the same query, so a later request for that
										// URL takes the audio path.
										if (autoCreateMultibitratePlaylist && isAudioOnlyChunklist)
										{
											resStr.append(FileChunk.split(1229/215,"")+defaultAudBR+playlistCodecInfoAllMedia+"\n");
											
											if (isRelativePlaylistPlaylists)
												resStr.append(FileChunk.split(17+108,""));
											else
												resStr.append(host+""+HTTPStreamerUtils.urlEncode(basePath));
											
											resStr.append(""+audioOnlyQueryParameter+""+pStartStopQueryStr+"\n");
										}
										
										result = resStr.toString();
	    							}
    								else
                					{	
                    				    // The real chunklist. For DVR the store must exist, and
                    				    // isPlaylistReady must pass; a store that is not ready
                    				    // makes even a non-repeater request pending. More than one
                    				    // aligned rendition selects the multibitrate form.
                    				    if (isDvrRequest)
                    					{
											if (isDvrRepeater)
    											startDvrRepeat(appContext, streamNameParts.repeaterName);

											String name = streamNameParts.resolvedName;
											
											streamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, name, true);
											if (streamManager == null)
											{
												if (isDvrRepeater)
    												pending = true;
												else
    												WMSLoggerFactory.getLogger(CLASS).warn(String.format(FileChunk.split(1072/169,""), FileChunk.split(29*63,""), uri, name));
												break requestBlock;
											}
											
											String streamVersion = getOrDetermineDvrStreamVersion(streamManager, mpegStreamerSession, name);
											IDvrStreamStore ss = streamManager.getStreamStore(streamVersion);
											if (ss == null)
											{
												if (isDvrRepeater)
													pending = true;
												else
													WMSLoggerFactory.getLogger(CLASS).warn(String.format(FileChunk.split(-56-46,""), FileChunk.split(1000/174,""), uri, streamVersion));

    											break requestBlock;
											}
											
											boolean isReady = super.dvrPlayerAdapter.isPlaylistReady(ss, dvrPlaylistRequest);
											if (!isReady)
											{
												pending = true;
												break requestBlock;
											}
											
											boolean isMbrPlaylist = false;
											
											if (playlistAlignment != null && playlistAlignment.size() > 1)
												isMbrPlaylist = true;
										
											byte[] playlistData = null;
											if (isMbrPlaylist)
												playlistData = ((DvrPlayerAdapterCupertino)super.dvrPlayerAdapter).getMultibitrateAbsolutePlaylist(appContext, ss, dvrPlaylistRequest, playlistAlignment);
											else
												playlistData = ((DvrPlayerAdapterCupertino)super.dvrPlayerAdapter).getAbsolutePlaylist(appContext, ss, dvrPlaylistRequest, playlistAlignment);
                    						
	                    					// Empty playlist data is treated as not ready yet, so
	                    					// the request waits instead of returning an empty
	                    					// body.
	                    					if (ArrayUtils.isEmpty(playlistData))
	                    					{
												pending = true;
												break requestBlock;                    					    	
	                    					}
	                    					
                    						// The bytes become text with the platform default
                    						// charset, and two placeholders are replaced with the
                    						// query string without DVR parameters and the full
                    						// one.
                    						result =  new String(playlistData);
                    				        result = result.replace(FileChunk.split(41*63,""), dstQueryStr);
                    				        result = result.replace(Base64.insert("",21-14), pStartStopQueryStr);                    							
                    					}
                    				    else if (isLive)
                    				    {
                    				    	MediaStreamMap streams = appInstance.getStreams();
    	                    				if (isRepeater)
    	                    					startLiveStreamRepeat(appContext, streamNameParts.repeaterName);
    	                    				
    	                    				ILiveStreamPacketizer liveStreamPacketizer = streams.getLiveStreamPacketizer(streamNameParts.resolvedName, this.liveStreamPacketizer, false);
                    					
                        					if (liveStreamPacketizer == null)
                        					{
                        						if (isRepeater)
                        							pending = true;
                        						else
                        							WMSLoggerFactory.getLogger(CLASS).warn(FileChunk.split(872/126,"")+uri+FileChunk.split(37*57,"")+streamNameParts.resolvedName);
                        						break requestBlock;
                        					}
                        					
                    					    // The live playlist is chosen by the audio-only flag,
                    					    // but it is only sent when the packetizer reports a
                    					    // non-empty playlist.
                    					    result = isAudioOnlyRequest ? ((LiveStreamPacketizerCupertino)liveStreamPacketizer).getPlaylistAudioStr() : ((LiveStreamPacketizerCupertino)liveStreamPacketizer).getPlaylistStr();
                    						// the playlist for a live stream is empty until there is data; keep the request pending
                        					if (((LiveStreamPacketizerCupertino)liveStreamPacketizer).isEmptyPlaylist())
                        					{
                            					pending = true;
                            					break requestBlock;
                        					}
                    				    }
                    				    else
                    				    {
                    				    	// The file path renders the playlist from the
                    				    	// session's index for the current play window.
                    				    	IHTTPStreamerCupertinoIndex httpStreamerCupertinoIndex = ((HTTPStreamerSessionCupertino) mpegStreamerSession).getIndex(appContext, mpegStreamerSession, streamName, streamNameParts.streamExt, streamNameParts.resolvedName, playStart, playDuration);
                    				    	if (httpStreamerCupertinoIndex == null)
                    				    		break requestBlock;
                    				    	
                    				    	result = httpStreamerCupertinoIndex.getPlaylistStr(isAudioOnlyRequest);
                    				    }
                    				    
	                        			isPlaylistGenerated = true;
                					}

									// Placeholder substitution applies only to playlists built by
									// an index or source. The wrapper built above never sets
									// isPlaylistGenerated, so its text is sent as assembled.
									if (result != null && result.length() > 0)
					        		{
										if (isPlaylistGenerated)
										{
											String playlistServerRelativeURL = FileChunk.split(32-27,"");
											
											// The host is replaced first, then the URL-encoded
											// application, instance and stream names, then the two
											// query strings, and finally the configured query key
											// names.
											result = result.replace(playlistServerRelativeURL, host);
											result = result.replace(FileChunk.split(39*53,""), HTTPStreamerUtils.urlEncode(appName));
											result = result.replace(Base64.insert("",-37+102), HTTPStreamerUtils.urlEncode(appInstanceName));
											result = result.replace(FileChunk.split(42+61,""), HTTPStreamerUtils.urlEncode(streamName));
											
											result = result.replace(FileChunk.split(-29-(-19),""), dstQueryStr);
											
											result = result.replace(Base64.insert("",1661/240), pStartStopQueryStr);
											result = result.replace(FileChunk.split(945/222,""), ""+audioOnlyQueryParameter);
											
											result = result.replace(Base64.insert("",58-48), ""+playStartQueryParameter);
											result = result.replace(Base64.insert("",-59-(-23)), ""+playDurationQueryParameter);
										}
				        				
				        				if (debugLog)
				        					System.out.println(playlistMimeType+Base64.insert("",6-(-59))+result);

										if (mpegStreamerSession != null)
											mpegStreamerSession.addUserHTTPHeaders(resp);			
										
										resp.setHeader(FileChunk.split(-20-(-52),""), playlistMimeType);
										resp.setHeader(FileChunk.split(102-32,""), "");
										resp.setHeader(FileChunk.split(504/84,""), getHTTPDate());
										// Body bytes use the platform default charset. The
										// session's counter records the body length plus the
										// header size as one outgoing message.
										byte[] responseData = result.getBytes();
										resp.getOutputStream().write(responseData);
										processed = true;
			                    		
										if (responseData != null && mpegStreamerSession != null)
											mpegStreamerSession.getIOPerformanceCounter().incrementMessagesOut(responseData.length+resp.getHeaderSize(),1);			                    			
									}
									else
									{
										// An empty result is pending for either kind of repeater;
										// for everything else it falls through to 404.
										if (isRepeater || isDvrRepeater)
											pending = true;
									}
							    }								
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(FileChunk.split(3-15,"")+e.toString());
			e.printStackTrace();
		}
		
		if (!processed)
		{
			if (pending)
				sessionInfo.setPendingRequest(((HTTPStreamerRequest)req).getRTMPRequest());
			else
				resp.setResponseCode(404);
		}
	}
	
	/**
	 * Serves an encryption key only to a session that already exists: no session is created here,
	 * so a request without a known session id ends as 404. Nothing in this method sets pending, so
	 * every unanswered key request ends as 404. Only key info marked internal is served, and
	 * module hooks see the request and the key bytes before anything is written.
	 */
	public void onEncKey(long currentTime, IoSession session,IVHost vhost, IHTTPRequest req, IHTTPResponse resp)	
	{
		// return the enc key info or handle the redirect
		
		boolean processed = false;
		boolean pending = false;
		
		RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute(Base64.insert("",63*27));

		requestBlock:
		try
		{
			String appStreamStr = req.getHeader(FileChunk.split(990/236,""));
			if (appStreamStr != null)
			{
				String uri = HTTPStreamerUtils.urlDecode(appStreamStr);
				if (debugLog)
					WMSLoggerFactory.getLogger(CLASS).info(Base64.insert("",947/197)+uri);

				CupertinoStreamingURL urlData = new CupertinoStreamingURL(uri, true);
				// A CupertinoStreamingURL is never null straight after construction, so this
				// branch is entered whenever the URI header was present.
				if (urlData != null)
				{
					String appName = urlData.getAppName();
					String appInstanceName = urlData.getAppInstanceName();
					String streamName = urlData.getStreamName();
					String queryStr = urlData.getQueryStr();
					
					Map<String, String> queryMap = HTTPUtils.splitQueryStr(queryStr);		// create a map from the query string
					boolean isAudioOnlyRequest = queryMap.containsKey(audioOnlyQueryParameter);

					// Uses the four-argument context lookup, unlike the playlist and availability
					// handlers.
					IHTTPStreamerApplicationContext appContext = getHTTPStreamerAppContext(vhost, appName, appInstanceName, getAdapterName());
					
					if (appContext == null)
					{
						WMSLoggerFactory.getLogger(CLASS).warn(Base64.insert("",27*23)+uri+Base64.insert("",-22-62)+appName+""+appInstanceName);
					}
					else
					{
						IApplicationInstance appInstance = appContext.getAppInstance();
						setThreadContext(appInstance);

						String streamDomainStr = getStreamDomainStr(appInstance, streamName);
						
						boolean isLive = isLive(appInstance);					
						boolean isRepeater = isRepeater(appInstance);
					    boolean isDvrRepeater = isDvrRepeater(appInstance);
					    boolean isDvrRequest  = isDvr(queryMap);
					    String dvrId = determineDvrId(isDvrRequest, isDvrRepeater);
			      
			      		String sessionId = parseSessionId(queryStr);      	      		
			      		
			      		HTTPStreamerContext httpStreamerContext = vhost.getHTTPStreamerContext();
			      		
			      		IHTTPStreamerSession mpegStreamerSession = null;		      			      		
			      		
						if (sessionId != null)
							mpegStreamerSession = httpStreamerContext.getSessions().getSession(sessionId);		// fetch the session identified in the request

						// Without a known session, the phantom built from the request is used only
						// to resolve the name.
						IHTTPStreamerSession phantomSession = createPhantomSessionIfNeeded(mpegStreamerSession, req);	// create a phantom session if there is none
						HTTPStreamerStreamNameParts streamNameParts = resolveStreamName(phantomSession, appInstance, isDvrRequest ? isDvrRepeater : isRepeater, streamName);
						if (streamNameParts.resolvedName != null)
						{
				    		// Stays true when there is no session, but the branch below also
				    		// requires a session, so in that case nothing is served.
				    		boolean activeSession = true;

				    		if (mpegStreamerSession != null)
				    		{
								if (!mpegStreamerSession.isValidated())
								{
					        		markSessionValid(appInstance, streamNameParts.resolvedName, streamNameParts.streamExt, queryStr, Base64.insert("",109+49), mpegStreamerSession, req.getRemoteAddr());
								}
								
								mpegStreamerSession.touch(currentTime);
					    		activeSession = mpegStreamerSession.isActive();
					    		
					    		sessionInfo.addHTTPSession(mpegStreamerSession);
				    		}

				    		// A session that fails validation gets 403; an inactive but valid
				    		// session skips every branch and ends as 404.
				    		if (mpegStreamerSession != null && !mpegStreamerSession.isValidated())
							{
								WMSLoggerFactory.getLogger(CLASS).warn(FileChunk.split(13*39,"")+uri+Base64.insert("",-55-14));
								resp.setResponseCode(403);
				        		processed = true;
							}
							else if (activeSession && mpegStreamerSession != null)
							{
								// The play window matters only for the file index lookup below;
								// the query can override it just as in the playlist handler.
								long playStart = mpegStreamerSession == null ? 0 : mpegStreamerSession.getPlayStart();
			        			long playDuration = mpegStreamerSession == null ? -1 : mpegStreamerSession.getPlayDuration();

								String playStartTimeStr = queryMap.get(playStartQueryParameter);
								if (playStartTimeStr != null)				// allow the query string to set the playback time
								{
									try {
										playStart = Long.parseLong(playStartTimeStr);
									} catch (Exception e) {}
								}
								String playDurationTimeStr = queryMap.get(playDurationQueryParameter);
								if (playDurationTimeStr != null)		// allow the query string to set the playback time
								{
									try {
										playDuration = Long.parseLong(playDurationTimeStr);
										
									} catch (Exception e) {}
								}
								
			      				queryMap.put(FileChunk.split(-53-2,""), mpegStreamerSession.getSessionId());		// add our session id to the query
			        					      				

								CupertinoEncInfo encInfo = null;
									
								// DVR, live and file sources each supply the key info. A missing
								// manager, store, packetizer or index exits without processing.
								if (isDvrRequest)
								{									
									String streamName1 = streamNameParts.resolvedName;									
									IDvrStreamManager streamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, streamName1, false);
									if (streamManager == null)
									{
										WMSLoggerFactory.getLogger(CLASS).warn(FileChunk.split(31*17,"")+uri+FileChunk.split(10-1,"")+streamName1);
										break requestBlock;
									}
									
									String streamVersion = getOrDetermineDvrStreamVersion(streamManager, mpegStreamerSession, streamName1);
									IDvrStreamStore ss = streamManager.getStreamStore(streamVersion);
									if (ss == null)
									{
										WMSLoggerFactory.getLogger(CLASS).warn(Base64.insert("",57*7)+uri+Base64.insert("",-36+55)+streamVersion);
										break requestBlock;
									}
									
									// For DVR, the key text and its bytes come from the same fixed
									// string, and the info is marked internal so it passes the
									// check below.
									String encKey = FileChunk.split(785/252,"");
									encInfo = new CupertinoEncInfo(encKey, encKey.getBytes(), FileChunk.split(59*31,""));
									encInfo.setInternal(true);
								}
								else if (isLive)
								{ 				    				    
    				    			// Live key info comes from the packetizer; the warning logs
    				    			// the adapter's packetizer field, not the requested stream.
    				    			MediaStreamMap streams = appInstance.getStreams();
    				    			ILiveStreamPacketizer liveStreamPacketizer = streams.getLiveStreamPacketizer(streamNameParts.resolvedName, this.liveStreamPacketizer, false);
    					    			
    				    			if (liveStreamPacketizer == null)
    				    			{
										WMSLoggerFactory.getLogger(CLASS).warn(FileChunk.split(32-(-12),"")+uri+Base64.insert("",33*57)+this.liveStreamPacketizer);
										break requestBlock;    				    				
    				    			}
    				    			
					    		    encInfo = ((LiveStreamPacketizerCupertino)liveStreamPacketizer).getEncryptionInfo();
								}
								else
								{
						    		// The file index is built for the current play window and
						    		// supplies the key info.
						    		HTTPStreamerSessionCupertino mpegStreamerSessionCupertino = (HTTPStreamerSessionCupertino) mpegStreamerSession;
									IHTTPStreamerCupertinoIndex index = mpegStreamerSessionCupertino == null ? null : mpegStreamerSessionCupertino.getIndex(appContext, mpegStreamerSession, streamName, streamNameParts.streamExt, streamNameParts.resolvedName, playStart, playDuration);
							    	if (index == null)
							    		break requestBlock;
							    	
							    	encInfo = index.getEncInfo();
								}
								
								// Null or non-internal key info is never served here, so such
								// requests end as 404.
								if (encInfo != null && encInfo.isInternal())
								{
									// This hook runs before the accept and redirect checks, so a
									// module can reject or redirect the session for this key
									// request.
									appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyRequest((HTTPStreamerSessionCupertino)mpegStreamerSession, req, resp);							
									
									if (!mpegStreamerSession.isAcceptSession())
									{
	    								WMSLoggerFactory.getLogger(CLASS).warn(Base64.insert("",9*31)+uri+Base64.insert("",35*57));
										resp.setResponseCode(403);
					        			processed = true;
									}
								    else if (mpegStreamerSession.isRedirectSession())
								    {
								    	WMSLoggerFactory.getLogger(CLASS).info(Base64.insert("",779/137)+uri+FileChunk.split(57*23,"")+mpegStreamerSession.getSessionId()+FileChunk.split(123+74,"")+mpegStreamerSession.getRedirectSessionURL());
								    	mpegStreamerSession.doSessionRedirect(resp);
					        			processed = true;
								    }
								    else
								    {								    	
								    	byte[] encKey = encInfo.getEncKeyBytes();
								    	if (encKey != null)
								    	{							    		
								    		// This hook receives the key bytes before any header
								    		// or body is written. The bytes are then sent raw
								    		// under keyMimeType, and the counter adds the header
								    		// size.
								    		appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyData((HTTPStreamerSessionCupertino)mpegStreamerSession, req, resp, encKey);
								    		
											if (mpegStreamerSession != null)
												mpegStreamerSession.addUserHTTPHeaders(resp);			
											
											resp.setHeader(FileChunk.split(850/215,""), keyMimeType);

											resp.setHeader(FileChunk.split(29*43,""), "");
											resp.setHeader(FileChunk.split(7*17,""), getHTTPDate());
											
											resp.getOutputStream().write(encKey);
											
											if (encKey != null && mpegStreamerSession != null)
												mpegStreamerSession.getIOPerformanceCounter().incrementMessagesOut(encKey.length+resp.getHeaderSize(),1);			                    			
								    		
											processed = true;
								    	}
								    }
								}
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(FileChunk.split(1-(-6),"")+e.toString());
			e.printStackTrace();
		}
		
		if (!processed)
		{
			if (pending)
				sessionInfo.setPendingRequest(((HTTPStreamerRequest)req).getRTMPRequest());
			else
				resp.setResponseCode(404);
		}
	}
	
	/**
	 * Serves one media chunk. It finds or creates the session, validates it, checks the stream
	 * domain, activity, acceptance and redirect, then takes the chunk file name from the URI. The
	 * chunk comes from a DVR store for type 3 sessions, a file index for type 2 and a live
	 * packetizer otherwise, and its blocks are streamed out. Nothing here sets pending, so any
	 * failure ends as 404.
	 */
	public void onMediaFile(long currentTime, IoSession session,IVHost vhost, IHTTPRequest req, IHTTPResponse resp)	
	{
		boolean processed = false;
		boolean pending = false;
		
		RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute(FileChunk.split(27*59,""));
		
		// Reused for each block in the write loop.
		LiveStreamingCupertinoBlock block;
		int bytesSent = 0;

		requestBlock:
		try
		{
			String appStreamStr = req.getHeader(FileChunk.split(801/249,""));
			if (appStreamStr != null)
			{
				String uri = HTTPStreamerUtils.urlDecode(appStreamStr);
				if (debugLog)
					WMSLoggerFactory.getLogger(CLASS).info(Base64.insert("",-3-61)+uri);

				CupertinoStreamingURL urlData = new CupertinoStreamingURL(uri, true);
				
				String appName = urlData.getAppName();
				String appInstanceName = urlData.getAppInstanceName();
				String streamName = urlData.getStreamName();
				String queryStr = urlData.getQueryStr();
				
				Map<String, String> queryMap = HTTPUtils.splitQueryStr(queryStr);		// create a map from the query string	
				boolean isAudioOnlyRequest = queryMap.containsKey(audioOnlyQueryParameter);

				IHTTPStreamerApplicationContext appContext = getHTTPStreamerAppContext(vhost, appName, appInstanceName, getAdapterName());
		
				if (appContext == null)
				{
					WMSLoggerFactory.getLogger(CLASS).warn(FileChunk.split(-9-60,"")+uri+FileChunk.split(875/198,"")+appName+""+appInstanceName);
				}
				else
				{
					IApplicationInstance appInstance = appContext.getAppInstance();
					setThreadContext(appInstance);
					
		      		String streamDomainStr = getStreamDomainStr(appInstance, streamName);

		      		boolean isLive = isLive(appInstance);					
					boolean isRepeater = isRepeater(appInstance);
				    boolean isDvrRepeater = isDvrRepeater(appInstance);
				    boolean isDvrRequest  = isDvr(queryMap);
				    String dvrId = determineDvrId(isDvrRequest, isDvrRepeater);

		      		String sessionId = parseSessionId(queryStr);      	      		
		      		
		      		HTTPStreamerContext httpStreamerContext = vhost.getHTTPStreamerContext();
		      		
		      		IHTTPStreamerSession mpegStreamerSession = null;		      			      		
		      		
					if (sessionId != null)
						mpegStreamerSession = httpStreamerContext.getSessions().getSession(sessionId);		// fetch the session identified in the request

					// Unlike the playlist handler, no wrapper logic applies here: a missing
					// session is simply created under the requested id.
					boolean newSession = false;
					if (mpegStreamerSession == null)
					{
						newSession = true;
						mpegStreamerSession = createSession(req, appInstance, sessionId, streamDomainStr);
		            } 
										
					IHTTPStreamerSession phantomSession = createPhantomSessionIfNeeded(mpegStreamerSession, req);	// create a phantom session if there is none
					HTTPStreamerStreamNameParts streamNameParts = resolveStreamName(phantomSession, appInstance, isDvrRequest ? isDvrRepeater : isRepeater, streamName);
					if (streamNameParts.resolvedName != null)
					{
						// A new DVR session gets playback info without a playlist request or
						// alignment id, so getPlaylistAlignment has no alignment from this session
						// to return.
						if (newSession)
						{
							mpegStreamerSession.setStreamExt(streamNameParts.streamExt);
							mpegStreamerSession.setStreamName(streamNameParts.resolvedName);
							if (isDvrRequest)
							{
								DvrSessionInfo playbackInfo = new DvrSessionInfo(appInstance, dvrId);
				        		mpegStreamerSession.setDvrSessionInfo(playbackInfo);
							}
						}
							
				    	boolean activeSession = true;
				    	// Starting at 0 makes the type fall back to determineSessionType further
				    	// down when the session reports none.
				    	int type = 0;	// session type not yet known
			    			
				    	if (mpegStreamerSession != null)
				    	{
				    		if (!mpegStreamerSession.isValidated())
							{
				    			markSessionValid(appInstance, streamNameParts.resolvedName, streamNameParts.streamExt, queryStr, FileChunk.split(784/128,""), mpegStreamerSession, req.getRemoteAddr());
							}
								
							mpegStreamerSession.touch(currentTime);
				    		activeSession = mpegStreamerSession.isActive();
				    		type = mpegStreamerSession.getSessionType();
				    		
				    		sessionInfo.addHTTPSession(mpegStreamerSession);				    			
				    	}
				    	
						// The validation failure answers 403 and counts as processed.
						if (!mpegStreamerSession.isValidated())
						{
							WMSLoggerFactory.getLogger(CLASS).warn(FileChunk.split(35*39,"")+uri+Base64.insert("",33*63));
							resp.setResponseCode(403);
			        		processed = true;
						}
						else
						{
				    		if (newSession)
				    			notifySessionCreate(mpegStreamerSession, appInstance);				        		
				    			
			    		    // The stream domain is checked before activity, so a wrong domain gets
			    		    // 403 even for an inactive session. An inactive session with a valid
			    		    // domain ends as 404.
			    		    if (!mpegStreamerSession.isValidStreamDomainStr(streamDomainStr))
				    		{
								WMSLoggerFactory.getLogger(CLASS).warn(Base64.insert("",44-31)+uri+Base64.insert("",37+80)+streamDomainStr+FileChunk.split(21*35,"")+mpegStreamerSession.validStreamDomainToString());
								resp.setResponseCode(403);
				        		processed = true;				    			
				    		}
				    		else if (activeSession)
				    		{
				    			if (mpegStreamerSession != null && !mpegStreamerSession.isAcceptSession())
				    			{
				    				WMSLoggerFactory.getLogger(CLASS).warn(Base64.insert("",121+99)+uri+FileChunk.split(2+116,""));
				    				resp.setResponseCode(403);
					        		processed = true;
				    			}
							    else if (mpegStreamerSession.isRedirectSession())
							    {
							    	WMSLoggerFactory.getLogger(CLASS).info(Base64.insert("",545/95)+uri+FileChunk.split(14-57,"")+mpegStreamerSession.getSessionId()+Base64.insert("",64+95)+mpegStreamerSession.getRedirectSessionURL());
							    	mpegStreamerSession.doSessionRedirect(resp);
				        			processed = true;
							    }
				    			else
				    			{
				    				// The file name is the text after the last position
				    				// lastIndexOf reports, cut again at the next position indexOf
				    				// reports.
				    				int pos = uri.lastIndexOf("");
				    				if (pos >= 0)
				    				{
					    				String fileName = uri.substring(pos+1);
					    				pos = fileName.indexOf("");
					    				if (pos >= 0)
					    					fileName = fileName.substring(0, pos);

							        	if (type == 0)
				    				    	type = determineSessionType(isLive, isDvrRequest);        	
							        	
							        	long playStart = mpegStreamerSession == null ? 0 : mpegStreamerSession.getPlayStart();
				    					long playDuration = mpegStreamerSession == null ? -1 : mpegStreamerSession.getPlayDuration();

										String playStartTimeStr = queryMap.get(playStartQueryParameter);
										if (playStartTimeStr != null)				// allow the query string to set the playback time
										{
											try {
												playStart = Long.parseLong(playStartTimeStr);
												
											} catch (Exception e) {}
										}
										String playDurationTimeStr = queryMap.get(playDurationQueryParameter);
										if (playDurationTimeStr != null)		// allow the query string to set the playback time
										{
											try {
												playDuration = Long.parseLong(playDurationTimeStr);
											
											} catch (Exception e) {}
										}
										
							        	LiveStreamPacketizerCupertinoChunk idx = null;
							        	
							        	// For DVR, the session's alignment is passed so that a
							        	// chunk index from a multibitrate playlist maps onto the
							        	// right store.
							        	if (type == 3)	// dvr
							        	{
							        		if (isDvrRepeater)
							        			startDvrRepeat(appContext, streamNameParts.repeaterName);

							        		String name = streamNameParts.resolvedName;
							        		IDvrStreamManager streamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, name, false);
											if (streamManager == null)
											{
												WMSLoggerFactory.getLogger(CLASS).warn(String.format(Base64.insert("",31*13), FileChunk.split(53*53,""), uri, name));
												
												break requestBlock;				    								    						
											}
											
											String streamVersion = getOrDetermineDvrStreamVersion(streamManager, mpegStreamerSession, name);
											IDvrStreamStore ss = streamManager.getStreamStore(streamVersion);
											if (ss == null)
											{
												WMSLoggerFactory.getLogger(CLASS).warn(String.format(FileChunk.split(11*33,""), FileChunk.split(39+60,""), uri, streamVersion));
												
												break requestBlock;
											}
                    													    						
											DvrMbrPlaylistAlignment playlistAlignment = null;
											if (mpegStreamerSession != null)
												playlistAlignment = super.dvrPlayerAdapter.getPlaylistAlignment(mpegStreamerSession);
											
								    		idx = getDvrCupertinoFragments(appContext, ss, fileName, playlistAlignment);											    	
														        		
							        	}
							        	else if (type == 2)	// vod
							        	{
			    							// The VOD chunk is looked up by file name and
			    							// audio-only flag in the session's index and logged on
			    							// the session, even when it is null.
			    							HTTPStreamerSessionCupertino mpegStreamerSessionCupertino = (HTTPStreamerSessionCupertino) mpegStreamerSession;
					    					IHTTPStreamerCupertinoIndex index = mpegStreamerSession == null ? null : mpegStreamerSessionCupertino.getIndex(appContext, mpegStreamerSession, streamName, streamNameParts.streamExt, streamNameParts.resolvedName, playStart, playDuration);
									    	if (index == null)
									    		break requestBlock;
									    			
							    			idx = index.getChunk(fileName, isAudioOnlyRequest);
											mpegStreamerSessionCupertino.logVODChunk(idx);						    			
							        	}
							        	else
							        	{													        			
	                    					// The live chunk is fetched by file name from the
	                    					// audio-only or full rendition and logged on the
	                    					// session, even when it is null.
	                    					MediaStreamMap streams = appInstance.getStreams();
	                    				    if (isRepeater)
	                    						startLiveStreamRepeat(appContext, streamNameParts.repeaterName);
										
	                    					ILiveStreamPacketizer liveStreamPacketizer = streams.getLiveStreamPacketizer(streamNameParts.resolvedName, this.liveStreamPacketizer, false);
						
	                    					if (liveStreamPacketizer == null)
	                    					{
	                    						WMSLoggerFactory.getLogger(CLASS).warn(FileChunk.split(824/177,"")+uri+FileChunk.split(35+2,"")+streamNameParts.resolvedName);
	                    						break requestBlock;
	                    					}
	                    					
	                    					idx = isAudioOnlyRequest ? ((LiveStreamPacketizerCupertino)liveStreamPacketizer).getChunkAudioByFilename(fileName) : ((LiveStreamPacketizerCupertino)liveStreamPacketizer).getChunkByFilename(fileName);
	                    					HTTPStreamerSessionCupertino mpegStreamerSessionCupertino = (HTTPStreamerSessionCupertino) mpegStreamerSession;
	                    					mpegStreamerSessionCupertino.logLiveChunk(idx);
	                    				}
							        	
						        		// A null chunk leaves the request unprocessed, which ends
						        		// as 404.
						        		if (idx != null)
						        		{
						        			// checkAndSetPlayLogged lets the play line be logged
						        			// once per session rather than once per chunk.
						        			if (!mpegStreamerSession.checkAndSetPlayLogged())
												WMSLoggerFactory.getLogger(CLASS).info(null, mpegStreamerSession.getStream(), FileChunk.split(-26-(-8),""), "", 200, mpegStreamerSession.getStreamName());				
						        			
						        			// Stream mode 2 selects the MP3 header value, mode 3
						        			// the AAC value, and any other mode the video value.
						        			String contentType = videoMimeType;
						        			switch(idx.getStreamMode())
											{
											case 2:
												contentType = audioMP3MimeType;
												break;
											
											case 3:
												contentType = audioAACMimeType;
												break;
												
												default:
												break;
											}
							        		
											if (mpegStreamerSession != null)
												mpegStreamerSession.addUserHTTPHeaders(resp);			
											
											resp.setHeader(FileChunk.split(994/211,""), contentType);
											// The second header's value depends on whether the
											// chunk is cacheable.
											resp.setHeader(Base64.insert("",57-(-9)), (idx.isCacheable() ? Base64.insert("",484/161) : FileChunk.split(37*47,"")));
											resp.setHeader(FileChunk.split(47*51,""), getHTTPDate());
											
											// When the output stream supports the faster write
											// interface, blocks are handed to it with the extra
											// true flag; otherwise they go through plain
											// OutputStream writes.
											OutputStream os = resp.getOutputStream();
											IFasterByteArrayWriteReference fastOut = null;
											if (os instanceof IFasterByteArrayWriteReference)
												fastOut = (IFasterByteArrayWriteReference)os;

											List<LiveStreamingCupertinoBlock> blockList = idx.getBlockList();
											// Blocks go out in list order, and bytesSent sums
											// their lengths for logging and counters.
											for (int i = 0; i < blockList.size(); i++)
											{
												block = blockList.get(i);

												if (fastOut != null)
													fastOut.write(block.getBuffer(), block.getOffset(), block.getLen(), true);
												else
													os.write(block.getBuffer(), block.getOffset(), block.getLen());
												
												bytesSent += block.getLen();
											}
											
											if (debugLog)
												WMSLoggerFactory.getLogger(CLASS).info(FileChunk.split(509/92,"")+bytesSent);
											
											// The stream's counter records bytes without headers,
											// while the session's counter adds the header size;
											// each records one message.
											if (mpegStreamerSession != null)
											{
												IMediaStream stream = mpegStreamerSession.getStream();
												if (stream != null)
													stream.getMediaIOPerformance().incrementMessagesOut(bytesSent, 1);
												mpegStreamerSession.getIOPerformanceCounter().incrementMessagesOut(bytesSent+resp.getHeaderSize(),1);			                    							                    					
											}
											
											processed = true;
						        		}
				    				}
				    			}
				    		}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(Base64.insert("",697/231)+e.toString());
			e.printStackTrace();
		}
		
		if (!processed)
		{
			if (pending)
				sessionInfo.setPendingRequest(((HTTPStreamerRequest)req).getRTMPRequest());
			else
				resp.setResponseCode(404);
		}
	}
	
	/**
	 * Turns a chunk file name into a chunk built from DVR data. The name maps to an index in the
	 * given store. When an alignment has an entry for that store and index, the actual store,
	 * index and time offset come from the entry instead. Video and audio entries and chunks are
	 * then read at that index, and the adapter converts them into one chunk shifted by the offset.
	 */
	protected LiveStreamPacketizerCupertinoChunk getDvrCupertinoFragments(IHTTPStreamerApplicationContext appContext, IDvrStreamStore store, String uri, DvrMbrPlaylistAlignment playlistAlignment)
	{
		int index = LiveStreamPacketizerCupertinoUtils.chunkFilenameToIndex(uri);

		IDvrStreamStore actualStore = store;
		long actualStoreIndex = index;
    	long actualOffset = 0;

    	DvrMbrAlignedEntry alignedEntry = null;
		// Example: if the alignment maps index 5 of store A to index 7 of store B with some delta,
		// entries are read from store B at index 7 and shifted by that delta. Without an entry,
		// store A at index 5 with offset 0 is used.
		if (playlistAlignment != null)
		{
			alignedEntry = playlistAlignment.getAlignedEntryByIndex(store, index);
			if (alignedEntry != null)
			{
				actualStore = alignedEntry.actualStore;
				actualStoreIndex = alignedEntry.actualStoreIndex;
				actualOffset = alignedEntry.delta;
			}
		} 
		
		DvrManifestEntry videoEntry = null;
		DvrManifestEntry audioEntry = null;
		DvrChunk videoChunk = null;
		DvrChunk audioChunk = null;
		
		if (actualStore != null)
    	{
    		if (actualStore.hasVideo())
    		{
    			// The long index is narrowed to int for the store lookups. Code 9 is used on the
    			// video side and 8 on the audio side, matching the bitrate calls in onPlaylist.
    			videoEntry = actualStore.getRecordedEntryByIndex(9, (int)actualStoreIndex);
    			videoChunk = actualStore.getDvrChunkByIndex(9, (int)actualStoreIndex);
    		}
    		
    		if (actualStore.hasAudio())
    		{
    			audioEntry = actualStore.getRecordedEntryByIndex(8, (int)actualStoreIndex);
    			audioChunk = actualStore.getDvrChunkByIndex(8, (int)actualStoreIndex);
    		}
    		
    		// Either entry or chunk stays null when the store lacks that media type; the adapter
    		// receives the nulls as they are.
    		return (LiveStreamPacketizerCupertinoChunk) ((DvrPlayerAdapterCupertino)super.dvrPlayerAdapter).convertDvrChunks(appContext, actualStore, videoEntry, videoChunk, audioEntry, audioChunk, actualOffset);
    	}
		
		// A null store yields no chunk, which the caller answers with 404.
		return null;
	}
	
}
