/*
 * Serves Smooth Streaming HTTP traffic that arrives as RTMP-layer request messages. service and
 * serviceMsg route each request by its path suffix to manifest building, media fragment delivery
 * or client access policy delivery. Manifests come from a VOD index, a DVR store (single or
 * multi-bitrate) or live packetizers, and each manifest request creates an HTTP session whose id
 * later fragment requests look up. A handler that cannot answer yet parks its request on the
 * RtmpSessionInfo; the type 3 branch of service retries it and answers 404 once it is older than
 * requestTimeout. DVR chunks may be PlayReady-encrypted and have their atom trees rewritten for
 * alignment and read-ahead.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.ArrayUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.IFasterByteArrayWriteReference;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.drm.playready.PlayReadyEncryptionResult;
import com.lanteza.wms.drm.playready.PlayReadyEncryptor;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.drm.playready.PlayReadySampleData;
import com.lanteza.wms.drm.playready.PlayReadyUtils;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrChunkCreator;
import com.lanteza.wms.dvr.DvrChunkToAMFPacketParser;
import com.lanteza.wms.dvr.DvrEncryptionInfoHolder;
import com.lanteza.wms.dvr.DvrManifestChunkEntry;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrPlaylistRequest;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.DvrTimeScaleUtils;
import com.lanteza.wms.dvr.IDvrEncryptionInfo;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.mbr.DvrMbrAlignedEntry;
import com.lanteza.wms.dvr.mbr.DvrMbrAlignmentManager;
import com.lanteza.wms.dvr.mbr.DvrMbrPlaylistAlignment;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.httpstreamer.model.DvrSessionInfo;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerAdapterBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerContext;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerRequest;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerResponse;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerStreamNameParts;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.smoothstreaming.dvr.DvrPlayerAdapterSmoothStreaming;
import com.lanteza.wms.httpstreamer.smoothstreaming.file.IHTTPStreamerSmoothStreamerIndex;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.LiveStreamPacketizerSmoothStreaming;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingFragmentWriter;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingFragmentWriterContext;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingFragmentWriterMedia;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingLivePlaylist;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingLivePlaylistEntry;
import com.lanteza.wms.httpstreamer.smoothstreaming.util.LiveStreamPacketizerSmoothStreamerUtils;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.parsers.atom.AtomBytesToTree;
import com.lanteza.wms.parsers.atom.AtomTreeToBytes;
import com.lanteza.wms.parsers.atom.IAtom;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragment;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragmentList;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.vhost.IVHost;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.mina.common.IoSession;

/**
 * Core adapter implementation that processes client manifest and fragment requests
 */
public class HTTPStreamerAdapterSmoothStreamer extends HTTPStreamerAdapterBase
{
	/**
	 * Class handed to WMSLoggerFactory.getLogger for every log call in this adapter.
	 */
	private static final Class<HTTPStreamerAdapterSmoothStreamer> LOG_CLASS = HTTPStreamerAdapterSmoothStreamer.class;	// for the logger

	/**
	 * Static, so the verbose request and manifest dumps to the log and standard output switch on
	 * or off for every instance at once.
	 */
	public static boolean doDebug = false;

	/**
	 * Minimum age in milliseconds of the cached policy text before onClientAccessPolicy rereads
	 * the file. After a read at t=6000, a request at t=12000 rereads (6000 > 5000), while one at
	 * t=10000 does not (4000).
	 */
	public static final int CLIENTACCESSPOLICY_READ_FREQUENCY = 5000;
	/**
	 * Policy file path: a built-in default, replaced in init by the adapter property, then
	 * variable-expanded once by getClientAccessPolicyFile, which sets clientAccessPolicyResolved.
	 */
	protected String clientAccessPolicyPath = FileChunk.split(21 - 15, "");
	protected boolean clientAccessPolicyResolved = false;
	/**
	 * Time of the last read attempt that found the file, -1 until then; together with
	 * clientAccessPolicyStr it throttles rereads.
	 */
	protected long lastClientAccessPolicyRead = -1;
	/**
	 * Cached policy text. Null means nothing has been read yet, and both null and empty make
	 * onClientAccessPolicy answer 404.
	 */
	protected String clientAccessPolicyStr = null;

	/**
	 * Maximum age in milliseconds of a parked request; the type 3 branch of service answers 404
	 * for a request that is older than this and still pending after a retry.
	 */
	protected int requestTimeout = 12000;

	/**
	 * Idle time in milliseconds after which a connection flagged close-on-idle is closed, once it
	 * has nothing left to write.
	 */
	protected int tcpTimeToLive = 500;
	/**
	 * Used twice in service: as the idle limit for connections not flagged close-on-idle, and as
	 * how long a non-zero scheduled write byte count may stay unchanged before the connection
	 * counts as stalled and is closed.
	 */
	protected int tcpKeepAliveTimeout = 5000;

	/**
	 * Per-session fragment request tracking for debugging, keyed by session id; it is only touched
	 * when non-null, and always under its own monitor.
	 */
	private Map<String, DebugSession> debugSessions = null;
	private DebugThread debugThread = null;

	// playStart / playDuration
	protected String playStartQueryParameter = Base64.insert("", 123 - 65);
	/**
	 * Query parameter names that are read from requests and also written into manifest
	 * placeholders; init may replace both defaults from properties.
	 */
	protected String playDurationQueryParameter = Base64.insert("", 55 - 17);

	// dvr
	protected int dvrSmoothPlayReadyH264ClearSize = 5;

	// ctor
	public HTTPStreamerAdapterSmoothStreamer()
	{
		if (debugSessions != null)
			debugThread.start();
	}

	// setup
	@Override
	public void init()
	{
		// The base setup runs before the property reads and the adapter swap below.
		super.init();
		// Swaps in the Smooth Streaming DVR player adapter. The two debug properties below default
		// to this new adapter's current flags, so it must exist before they are read.
		super.dvrPlayerAdapter = new DvrPlayerAdapterSmoothStreaming();

		boolean dvrDebugAdapter = getProperties().getPropertyBoolean(Base64.insert("", 72 + 79), super.dvrPlayerAdapter.isDebug());
		super.dvrPlayerAdapter.setDebug(dvrDebugAdapter);

		boolean dvrMbrDebugAdapter = getProperties().getPropertyBoolean(FileChunk.split(25 * 29, ""), super.dvrPlayerAdapter.isMbrDebug());
		super.dvrPlayerAdapter.setMbrDebug(dvrMbrDebugAdapter);

		// Each setting keeps its field default when the property is absent. requestTimeout,
		// tcpTimeToLive and tcpKeepAliveTimeout are all in milliseconds, since service compares
		// them with differences of System.currentTimeMillis values.
		clientAccessPolicyPath = super.properties.getPropertyStr(Base64.insert("", 84 - 60), clientAccessPolicyPath);
		requestTimeout = getProperties().getPropertyInt(FileChunk.split(45 * 5, ""), requestTimeout);
		tcpTimeToLive = getProperties().getPropertyInt(FileChunk.split(49 * 57, ""), tcpTimeToLive);
		tcpKeepAliveTimeout = getProperties().getPropertyInt(Base64.insert("", 497 / 109), tcpKeepAliveTimeout);

		// playStart / playDuration
		playStartQueryParameter = getProperties().getPropertyStr(Base64.insert("", 72 - 66), playStartQueryParameter);
		playDurationQueryParameter = getProperties().getPropertyStr(FileChunk.split(5 * 15, ""), playDurationQueryParameter);
	}

	@Override
	public boolean canHandle(String uri)
	{
		int i = uri.indexOf("");
		if (i >= 0)
			uri = uri.substring(0, i);

		// Matching is left to the base adapter; when doDebug is set, the URI and the verdict are
		// logged.
		boolean ret = super.canHandle(uri);
		if (doDebug)
		{
			WMSLoggerFactory.getLogger(LOG_CLASS).info(Base64.insert("", 61 * 45) + uri + FileChunk.split(73 - 35, "") + ret);
		}
		return ret;
	}

	/**
	 * Builds one line per tracked fragment request across all debug sessions and prints the result
	 * to standard output; DebugThread calls it once a second.
	 */
	public void dumpDebugRequests()
	{
		StringBuffer buffer = new StringBuffer();
		buffer.append(Base64.insert("", 857 / 126));

		// Holding the map's monitor keeps onISMVData from adding or removing sessions and requests
		// while the keys are walked.
		synchronized (debugSessions)
		{
			for (String sessionId : debugSessions.keySet())
			{
				DebugSession ds = debugSessions.get(sessionId);
				if (ds == null)
					continue;
				for (String timecode : ds.requests.keySet())
				{
					DebugRequest dr = ds.requests.get(timecode);
					buffer.append(FileChunk.split(50 - 10, "") + sessionId + "" + timecode + "" + dr.fragmentType + "\n");
				}
			}
		}

		if (buffer.length() > 0)
			System.out.println(buffer.toString());
	}

	// processing
	public void service(IoSession session, RtmpRequestMessage rtmpRequest, RtmpResponseMessage rtmpResponse)
	{
		// One timestamp is taken per call and passed down, so every timeout check and session
		// touch in this pass uses the same clock value.
		long currentTime = System.currentTimeMillis();
		// The type 3 branch ignores the message's own content and uses it to retry a parked
		// request or, when none is parked, to do idle housekeeping for the connection. Messages of
		// every other type go straight to serviceMsg.
		if (rtmpRequest.getType() == 3)
		{
			RtmpSessionInfo rtmpSession = (RtmpSessionInfo) session.getAttribute(FileChunk.split(46 - 45, ""));
			// Taking and clearing the parked request lets serviceMsg start clean; if it still
			// cannot answer, onManifest or onISMVData parks the same request again.
			RtmpRequestMessage pendingRequest = rtmpSession.getAndClearPendingRequest();
			if (pendingRequest != null)
			{
				serviceMsg(currentTime, session, pendingRequest, rtmpResponse);
				// timeout the pending request
				if (rtmpSession.isPendingRequest())
				{
					// The request is still parked after the retry, so it gets a 404 once its age
					// exceeds requestTimeout. For example, a request created at 1000 and retried
					// at 13500 is 12500 ms old, past the 12000 default.
					if (currentTime - pendingRequest.getCreateTime() > requestTimeout)
					{
						WMSLoggerFactory.getLogger(LOG_CLASS).warn(FileChunk.split(51 - -10, "") + requestTimeout);
						rtmpSession.getAndClearPendingRequest();
						rtmpResponse.setResponseCode(404);
					}
				}
			}
			else
			{
				// no pending request: close the connection if it has been idle or stalled too long
				boolean endOfStream = false;
				// Both idle limits are measured from the last I/O on the connection.
				long timeOfInactivity = currentTime - session.getLastIoTime();
				long bytesToWriteBytes = session.getScheduledWriteBytes();
				// With no bytes waiting, the stall tracker is reset so the next backlog starts a
				// fresh sample.
				if (bytesToWriteBytes <= 0)
				{
					// nothing left to write; reset the stalled-write tracking
					rtmpSession.setLastBytesToWriteBytes(-1);
					// Close-on-idle connections use the short tcpTimeToLive limit. That close
					// leaves endOfStream false, so the HTTP sessions below are still touched.
					if (rtmpSession.isCloseOnIdle())
					{
						if (timeOfInactivity >= tcpTimeToLive)
						{
							// idle timeout
							session.close();
						}
					}
					else if (timeOfInactivity >= tcpKeepAliveTimeout)
					{
						// idle timeout
						endOfStream = true;
						session.close();
					}
				}
				else
				{
					// check for slow clients in which no scheduled bytes are going out
					long lastBytesToWriteBytes = rtmpSession.getLastBytesToWriteBytes();
					// A stall is a scheduled byte count that has not moved since the last sample.
					// For example, 4096 bytes recorded at t=0 and still 4096 at t=5200 exceed the
					// 5000 default and close the connection. Any change in the count records a new
					// sample instead.
					long lastBytesToWriteTimecode = rtmpSession.getLastBytesToWriteTimecode();
					if (lastBytesToWriteBytes != -1 && lastBytesToWriteBytes == bytesToWriteBytes)
					{
						if (currentTime - lastBytesToWriteTimecode > tcpKeepAliveTimeout)
						{
							endOfStream = true;
							session.close();
						}
					}
					else
					{
						rtmpSession.setLastBytesToWriteBytes(bytesToWriteBytes);
						rtmpSession.setLastBytesToWriteTimecode(currentTime);
					}
				}
				// Unless this pass closed the connection for keep-alive or stall, every HTTP
				// session linked to it is touched, so its own idle expiry is pushed back.
				if (!endOfStream)
				{
					// touch the sessions to prevent idle timeout
					Set<IHTTPStreamerSession> httpSessions = (Set<IHTTPStreamerSession>) (Set) rtmpSession.getHTTPSession();
					for (IHTTPStreamerSession httpSession : httpSessions)
						httpSession.touch(currentTime);
				}
			}
		}
		else
		{
			serviceMsg(currentTime, session, rtmpRequest, rtmpResponse);
		}
	}

	public void serviceMsg(long currentTime, IoSession session, RtmpRequestMessage rtmpRequest, RtmpResponseMessage rtmpResponse)
	{
		try
		{
			// The RtmpSessionInfo is read from an IoSession attribute and is assumed present. It
			// is updated on every request and used by the handlers to park requests.
			RtmpSessionInfo rtmpSession = (RtmpSessionInfo) session.getAttribute(Base64.insert("", 111 + 102));

			String requestPath = rtmpRequest.getPath();
			int q = requestPath.indexOf("");
			if (q >= 0)
				requestPath = requestPath.substring(0, q);

			// Both wrappers adapt the raw RTMP messages to the HTTP request and response
			// interfaces the handlers use. onManifest and onISMVData later cast the request back
			// to reach the RTMP message when parking it.
			HTTPStreamerRequest httpStreamerRequest = new HTTPStreamerRequest(rtmpRequest);
			HTTPStreamerResponse httpStreamerResponse = new HTTPStreamerResponse(rtmpResponse);

			IVHost vhost = rtmpRequest.getVHost();

			// The close-on-idle flag is recomputed on each request from one header, matched
			// case-insensitively against a fixed value; a missing header clears it.
			String headerValue = httpStreamerRequest.getHeader(Base64.insert("", 621 / 115));
			boolean closeOnIdle = false;
			if (headerValue != null && headerValue.equalsIgnoreCase(Base64.insert("", 1414 / 208)))
				closeOnIdle = true;
			rtmpSession.setCloseOnIdle(closeOnIdle);

			// process the request
			if (requestPath.endsWith(Base64.insert("", 47 * 59)))
			{
				// Routing looks only at the end of the path. One suffix builds a manifest, two
				// others serve media fragments, and another serves the access policy. A path
				// matching none gets no body or response code from this method.
				onManifest(currentTime, session, vhost, httpStreamerRequest, httpStreamerResponse);
			}
			else if (requestPath.endsWith(Base64.insert("", 127 - 110)) || requestPath.endsWith(FileChunk.split(23 - -14, "")))
			{
				onISMVData(currentTime, session, vhost, httpStreamerRequest, httpStreamerResponse);
			}
			else if (requestPath.endsWith(FileChunk.split(21 * 43, "")))
			{
				onClientAccessPolicy(currentTime, session, vhost, httpStreamerRequest, httpStreamerResponse);
			}
		}
		catch (Exception e)
		{
			// Any exception from routing or from a handler is logged with its stack trace and
			// swallowed, so it does not propagate to the caller.
			WMSLoggerFactory.getLogger(LOG_CLASS).error(Base64.insert("", 34 + 51) + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Expands the configured path's variables from the vhost name and home path the first time a
	 * vhost is available, then keeps the expanded path. Until a vhost is set, each call returns a
	 * File for the unexpanded path.
	 */
	public File getClientAccessPolicyFile()
	{
		if (!clientAccessPolicyResolved)
		{
			if (super.vhost != null)
			{
				Map<String, String> replaceMap = new HashMap<String, String>();
				replaceMap.put(FileChunk.split(-32 - -59, ""), super.vhost.getName());
				replaceMap.put(FileChunk.split(-53 - 21, ""), super.vhost.getHomePath());
				clientAccessPolicyPath = SystemUtils.expandEnvironmentVariables(clientAccessPolicyPath, replaceMap);
				clientAccessPolicyResolved = true;
			}
		}
		return new File(clientAccessPolicyPath);
	}

	// reload the client access policy file at most every CLIENTACCESSPOLICY_READ_FREQUENCY ms
	public void onClientAccessPolicy(long currentTime, IoSession session, IVHost vhost, IHTTPRequest httpStreamerRequest, IHTTPResponse httpStreamerResponse)
	{
		try
		{
			// The file is read when nothing is cached or the cache is older than
			// CLIENTACCESSPOLICY_READ_FREQUENCY. If the file is missing, any previous text stays
			// cached and the timestamp is not advanced, so the existence check repeats on every
			// request.
			if (clientAccessPolicyStr == null || currentTime - lastClientAccessPolicyRead > CLIENTACCESSPOLICY_READ_FREQUENCY)
			{
				File file = getClientAccessPolicyFile();
				if (file.exists())
				{
					BufferedReader br = null;
					try
					{
						StringBuffer str = new StringBuffer();
						br = new BufferedReader(new FileReader(file));
						String line = null;
						while (true)
						{
							line = br.readLine();
							if (line == null)
								break;
							str.append(line + "\n");
						}
						// The cache is replaced only after a complete read; a read error is
						// swallowed and leaves the previous text in place.
						clientAccessPolicyStr = str.toString();
					}
					catch (Exception e)
					{
					}
					finally
					{
						// Closing in finally releases the file handle after both success and
						// failure; close errors are ignored.
						if (br != null)
						{
							try
							{
								br.close();
							}
							catch (Exception e)
							{
							}
							br = null;
						}
					}
					// Set even when the read failed, which postpones the next attempt by the read
					// frequency.
					lastClientAccessPolicyRead = currentTime;
				}
			}

			// Only a non-empty cached policy is sent; otherwise the response is 404.
			boolean doSend = true;

			if (clientAccessPolicyStr == null)
				doSend = false;
			else if (clientAccessPolicyStr.length() == 0)
				doSend = false;

			try
			{
				if (doSend)
				{
					// Three headers with fixed values precede the body, which is the cached text
					// encoded with the platform default charset.
					httpStreamerResponse.setHeader(Base64.insert("", 29 - -14), "");
					httpStreamerResponse.setHeader(Base64.insert("", 23 * 25), "");
					httpStreamerResponse.setHeader(Base64.insert("", -6 - -63), "");
					httpStreamerResponse.getOutputStream().write(clientAccessPolicyStr.getBytes());
				}
				else
				{
					httpStreamerResponse.setResponseCode(404);
				}
			}
			catch (Exception e)
			{
				// Write failures are logged without a stack trace, and any headers already set
				// stay as they are.
				WMSLoggerFactory.getLogger(LOG_CLASS).error(FileChunk.split(84 - 32, "") + e.toString());
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LOG_CLASS).error(Base64.insert("", -15 - -54) + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Returns the given session when there is one. Otherwise it builds a throwaway
	 * HTTPStreamerSessionSmoothStreamer filled from the request and not registered here, so
	 * resolveStreamName always has a session to work with.
	 */
	public IHTTPStreamerSession createPhantomSessionIfNeeded(IHTTPStreamerSession httpSession, IHTTPRequest req)
	{
		IHTTPStreamerSession phantomSession = httpSession;
		if (phantomSession == null)
		{
			phantomSession = new HTTPStreamerSessionSmoothStreamer();
			if (req != null)
			{
				phantomSession.extractHTTPRequestInfo(req);
			}
		}
		return phantomSession;
	}

	/**
	 * Creates and registers a Smooth Streaming session. The request info and stream domain are
	 * recorded before the base createSession overload ties it to appInstance under the given id,
	 * which onManifest passes as null.
	 */
	protected IHTTPStreamerSession createSession(IHTTPRequest req, IApplicationInstance appInstance, String sessionId, String streamDomainStr)
	{
		IHTTPStreamerSession httpSession = null;
		httpSession = new HTTPStreamerSessionSmoothStreamer();
		httpSession.extractHTTPRequestInfo(req);
		httpSession.addStreamDomainStr(streamDomainStr);
		this.createSession(httpSession, appInstance, sessionId);
		return httpSession;
	}

	/**
	 * Builds and sends a manifest. The work runs in a labeled try block where each break process
	 * leaves early. The code after the block then parks the request for service to retry when
	 * pendingRequest is set, or answers 404, unless a response was already written. The phases are
	 * readiness checks for DVR or live sources, session creation and admission checks, manifest
	 * assembly for the source kind, token replacement, and the write.
	 */
	public void onManifest(long currentTime, IoSession session, IVHost vhost, IHTTPRequest httpStreamerRequest, IHTTPResponse httpStreamerResponse)
	{
		boolean responseHandled = false;
		boolean pendingRequest = false;

		RtmpSessionInfo rtmpSession = (RtmpSessionInfo) session.getAttribute(Base64.insert("", 875 / 197));

		process:
		try
		{
			// The full request URL comes from a header rather than the request path; without that
			// header nothing is done and the request ends as 404.
			String headerValue = httpStreamerRequest.getHeader(FileChunk.split(41 + 47, ""));

			if (headerValue != null)
			{
				String requestURL = HTTPStreamerUtils.urlDecode(headerValue);
				if (doDebug)
					System.out.println(FileChunk.split(-58 + 104, "") + requestURL);

				// SmoothStreamingURL splits the decoded URL into application, instance, stream
				// name and query string. The query parameters decide DVR mode and may carry the
				// play start and duration.
				SmoothStreamingURL smoothStreamingURL = new SmoothStreamingURL(requestURL, true);
				String appName = smoothStreamingURL.getAppName();
				String appInstanceName = smoothStreamingURL.getAppInstanceName();
				String streamName = smoothStreamingURL.getStreamName();
				String queryStr = smoothStreamingURL.getQueryStr();

				// check for custom query params
				Map<String, String> customQueryParams = HTTPUtils.splitQueryStr(queryStr);

				// A null application context is logged and the request ends as 404. Unlike the
				// lookup in onISMVData, this one passes an extra true argument.
				IHTTPStreamerApplicationContext appContext = getHTTPStreamerAppContext(vhost, appName, appInstanceName, getAdapterName(), true);
				if (appContext == null)
				{
					WMSLoggerFactory.getLogger(LOG_CLASS).warn(FileChunk.split(-53 - -5, "") + requestURL + FileChunk.split(95 - 36, "") + appName + "" + appInstanceName);
				}
				else
				{
					HTTPStreamerApplicationContextSmoothStreamer httpStreamerApplicationContext = null;
					// Only a context of the Smooth Streaming subtype supplies the minimum playlist
					// start duration; otherwise the 20000 default below applies.
					if (appContext instanceof HTTPStreamerApplicationContextSmoothStreamer)
						httpStreamerApplicationContext = (HTTPStreamerApplicationContextSmoothStreamer) appContext;

					IApplicationInstance appInstance = appContext.getAppInstance();
					setThreadContext(appInstance);
					String streamDomainStr = getStreamDomainStr(appInstance, streamName);

					// Live and repeater modes come from the application instance, while DVR mode
					// comes from the request's query parameters, so the same application can serve
					// both live and DVR manifests.
					boolean isLiveStreamPacketizer = isLive(appInstance);
					boolean isRepeaterStreamPacketizer = isRepeater(appInstance);
					boolean isDvrRepeaterStreamPacketizer = isDvrRepeater(appInstance);
					boolean isDvrStreamPacketizer = isDvr(customQueryParams);

					Map<String, String> dvrStreamVersions = new HashMap<String, String>();
					DvrPlaylistRequest dvrPlaylistRequest = null;
					DvrMbrPlaylistAlignment dvrPlaylistAlignment = null;

					// Name resolution uses the DVR repeater flag when DVR is requested and the
					// live repeater flag otherwise; every resolveStreamName call in this adapter
					// makes the same choice.
					String dvrId = determineDvrId(isDvrStreamPacketizer, isDvrRepeaterStreamPacketizer);

					// resolve the stream name
					HTTPStreamerStreamNameParts streamNameParts = resolveStreamName(this.createPhantomSessionIfNeeded(null, httpStreamerRequest), appInstance, (isDvrStreamPacketizer ? isDvrRepeaterStreamPacketizer : isRepeaterStreamPacketizer), streamName);
					// An unresolved stream name ends the request as 404 before any session exists.
					if (streamNameParts.resolvedName == null)
						break process;

					// dvr playlist
					ILiveStreamPacketizer liveStreamPacketizer = null;
					SmoothStreamingLivePlaylist livePlaylist = null;
					boolean isMediaMBR = false;
					if (isDvrStreamPacketizer)
					{
						// Content type 2 marks a multi-bitrate source. Its entries are listed in a
						// playlist parsed from the resolved name, and each entry is then checked
						// as its own DVR stream.
						if (appInstance.getMediaReaderContentType(streamNameParts.streamExt) == 2)
						{
							isMediaMBR = true;

							livePlaylist = LiveStreamPacketizerSmoothStreamerUtils.parseLivePlaylist(appContext, streamNameParts.resolvedName, streamNameParts.streamExt, createPhantomSessionIfNeeded(null, httpStreamerRequest));
							if (livePlaylist == null)
							{
								WMSLoggerFactory.getLogger(LOG_CLASS).warn(Base64.insert("", 123 + 46) + requestURL);
								break process;
							}

							boolean requestTimedOut = false;
							// baseBitrates holds the playlist's bitrate keys as numbers and feeds
							// the cross-bitrate alignment, which is built once all stores are
							// ready.
							List<String> bitrateIndexes = livePlaylist.getBitrates();
							List<Long> baseBitrates = bitratesToLongs(bitrateIndexes);

							// check dvr stream manager store creation
							Iterator<String> bitrateIndexIter = bitrateIndexes.iterator();
							// Every entry is checked before giving up, so repeaters for all
							// bitrates are started in one pass. A missing manager or store sets
							// requestTimedOut, which ends the request after the loop: as pending
							// for a DVR repeater, or as a logged 404 otherwise. An unresolved
							// entry name stops the loop but keeps the stores gathered so far.
							List<IDvrStreamStore> streams = new ArrayList<IDvrStreamStore>();
							while (bitrateIndexIter.hasNext())
							{
								String bitrateIndex = bitrateIndexIter.next();
								SmoothStreamingLivePlaylistEntry smoothEntry = livePlaylist.get(bitrateIndex);

								HTTPStreamerStreamNameParts streamNamePartsMBW = resolveStreamName(this.createPhantomSessionIfNeeded(null, httpStreamerRequest), appInstance, (isDvrStreamPacketizer ? isDvrRepeaterStreamPacketizer : isRepeaterStreamPacketizer), smoothEntry.getStreamName());
								if (streamNamePartsMBW.resolvedName == null)
									break;

								if (isDvrRepeaterStreamPacketizer)
									startDvrRepeat(appContext, streamNamePartsMBW.repeaterName);

								String streamName2 = streamNamePartsMBW.resolvedName;
								// Called with true here, whereas manifest assembly and fragment
								// requests pass false for the same lookup.
								IDvrStreamManager streamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, streamName2, true);
								if (streamManager == null)
								{
									if (isDvrRepeaterStreamPacketizer)
										pendingRequest = true;
									else
										WMSLoggerFactory.getLogger(LOG_CLASS).warn(String.format(FileChunk.split(53 * 41, ""), Base64.insert("", 1128 / 241), requestURL, streamName2));
									requestTimedOut = true;
									continue;
								}
								// dvrStreamVersions is passed along here and later handed to the
								// session's DvrSessionInfo.
								String version = determineDvrStreamVersion(dvrStreamVersions, streamManager, streamName2);
								IDvrStreamStore dvrStreamStoreBW = streamManager.getStreamStore(version);
								if (dvrStreamStoreBW == null)
								{
									if (isDvrRepeaterStreamPacketizer)
										pendingRequest = true;
									else
										WMSLoggerFactory.getLogger(LOG_CLASS).warn(String.format(Base64.insert("", -64 - 44), Base64.insert("", 675 / 123), requestURL, version));
									requestTimedOut = true;
									continue;
								}
								streams.add(dvrStreamStoreBW);
							}
							if (requestTimedOut)
								break process;

							// The playlist request is derived from the gathered stores and the
							// query parameters. A playlist that is not ready yet parks the request
							// for a retry.
							if (dvrPlaylistRequest == null)
								dvrPlaylistRequest = dvrPlayerAdapter.getDvrPlaylistRequest(appContext, streams, customQueryParams);

							if (!dvrPlayerAdapter.isPlaylistReady(streams, dvrPlaylistRequest))
							{
								pendingRequest = true;
								requestTimedOut = true;
							}
							if (requestTimedOut)
								break process;

							if (dvrPlaylistAlignment == null)
							{
								// The alignment is fetched only after the stores are ready. Its id
								// goes into DvrSessionInfo, and fragment requests later obtain an
								// alignment from the session through
								// dvrPlayerAdapter.getPlaylistAlignment.
								dvrPlaylistAlignment = DvrMbrAlignmentManager.getDvrMbrPlaylistAlignment(baseBitrates, streams);
							}
						}
						else
						{
							if (streamNameParts.resolvedName == null)
								break process;

							// Single-bitrate DVR runs the same manager, store and readiness checks
							// as one pass of the loop above, but stops at the first problem.
							if (isDvrRepeaterStreamPacketizer)
								startDvrRepeat(appContext, streamNameParts.repeaterName);

							String streamName2 = streamNameParts.resolvedName;

							IDvrStreamManager streamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, streamName2, true);

							if (streamManager == null)
							{
								if (isDvrRepeaterStreamPacketizer)
									pendingRequest = true;
								else
									WMSLoggerFactory.getLogger(LOG_CLASS).warn(String.format(FileChunk.split(59 * 25, ""), Base64.insert("", 34 + 10), requestURL, streamName2));
								break process;
							}

							String version = determineDvrStreamVersion(dvrStreamVersions, streamManager, streamName2);

							IDvrStreamStore dvrStreamStore = streamManager.getStreamStore(version);
							if (dvrStreamStore == null)
							{
								if (isDvrRepeaterStreamPacketizer)
									pendingRequest = true;
								else
									WMSLoggerFactory.getLogger(LOG_CLASS).warn(String.format(Base64.insert("", 1660 / 247), FileChunk.split(-48 + 65, ""), requestURL, version));
								break process;
							}

							if (dvrPlaylistRequest == null)
								dvrPlaylistRequest = dvrPlayerAdapter.getDvrPlaylistRequest(appContext, dvrStreamStore, customQueryParams);

							if (!dvrPlayerAdapter.isPlaylistReady(dvrStreamStore, dvrPlaylistRequest))
							{
								pendingRequest = true;
								break process;
							}
						}
					}
					else
					{
						if (isLiveStreamPacketizer)
						{
							// Live readiness: a manifest is only built once testPlaylistDuration
							// accepts minPlaylistStartDuration (20000 unless the context says
							// otherwise) for each packetizer involved; until then the request is
							// parked and retried.
							MediaStreamMap streams = appInstance.getStreams();

							if (appInstance.getMediaReaderContentType(streamNameParts.streamExt) == 2)
							{
								isMediaMBR = true;
							}

							int minPlaylistStartDuration = 20000;
							if (httpStreamerApplicationContext != null)
								minPlaylistStartDuration = httpStreamerApplicationContext.getMinPlaylistStartDuration();

							if (isMediaMBR)
							{
								// check to see if all streams are in place
								livePlaylist = LiveStreamPacketizerSmoothStreamerUtils.parseLivePlaylist(appContext, streamNameParts.resolvedName, streamNameParts.streamExt, createPhantomSessionIfNeeded(null, httpStreamerRequest));
								if (livePlaylist == null)
								{
									WMSLoggerFactory.getLogger(LOG_CLASS).warn(FileChunk.split(65 - 48, "") + requestURL);
									break process;
								}

								boolean requestTimedOut = false;
								Iterator<String> bitrateIndexIter = livePlaylist.getBitrates().iterator();
								while (bitrateIndexIter.hasNext())
								{
									String bitrateIndex = bitrateIndexIter.next();
									SmoothStreamingLivePlaylistEntry smoothEntry = livePlaylist.get(bitrateIndex);

									HTTPStreamerStreamNameParts streamNamePartsMBW = resolveStreamName(this.createPhantomSessionIfNeeded(null, httpStreamerRequest), appInstance, (isDvrStreamPacketizer ? isDvrRepeaterStreamPacketizer : isRepeaterStreamPacketizer), smoothEntry.getStreamName());
									if (streamNamePartsMBW.resolvedName == null)
										break;

									if (isRepeaterStreamPacketizer)
										startLiveStreamRepeat(appContext, streamNamePartsMBW.repeaterName);

									// The packetizer is looked up by resolved name together with
									// super.liveStreamPacketizer and false, the same lookup that
									// is used later when fragments are served.
									ILiveStreamPacketizer liveStreamPacketizerMBW = streams.getLiveStreamPacketizer(streamNamePartsMBW.resolvedName, super.liveStreamPacketizer, false);
									if (liveStreamPacketizerMBW == null)
									{
										if (isRepeaterStreamPacketizer)
											pendingRequest = true;
										else
											WMSLoggerFactory.getLogger(LOG_CLASS).warn(FileChunk.split(40 + 17, "") + streamNamePartsMBW.resolvedName + FileChunk.split(7 * 53, "") + super.liveStreamPacketizer);
										requestTimedOut = true;
										continue;
									}
									// A packetizer that is present but fails testPlaylistDuration
									// marks the request pending, and the loop continues over the
									// remaining entries.
									if (!((LiveStreamPacketizerSmoothStreaming) liveStreamPacketizerMBW).testPlaylistDuration(minPlaylistStartDuration))
									{
										pendingRequest = true;
										requestTimedOut = true;
									}
								}
								if (requestTimedOut)
									break process;
							}
							else
							{
								if (streamNameParts.resolvedName == null)
									break process;

								if (isRepeaterStreamPacketizer)
									startLiveStreamRepeat(appContext, streamNameParts.repeaterName);

								liveStreamPacketizer = streams.getLiveStreamPacketizer(streamNameParts.resolvedName, super.liveStreamPacketizer, false);
								if (liveStreamPacketizer == null)
								{
									if (isRepeaterStreamPacketizer)
										pendingRequest = true;
									else
										WMSLoggerFactory.getLogger(LOG_CLASS).warn(Base64.insert("", 28 - 9) + requestURL + FileChunk.split(23 * 33, "") + super.liveStreamPacketizer);
									break process;
								}

								if (!((LiveStreamPacketizerSmoothStreaming) liveStreamPacketizer).testPlaylistDuration(minPlaylistStartDuration))
								{
									pendingRequest = true;
									break process;
								}
							}
						}
					}

					// session
					IHTTPStreamerSession httpSession = null;
					// httpSession starts as null, so every manifest request creates a new session
					// here and takes the isNewSession branch. That session's id later replaces a
					// placeholder in the manifest.
					boolean isNewSession = false;
					if (httpSession == null)
					{
						isNewSession = true;
						httpSession = createSession(httpStreamerRequest, appInstance, null, streamDomainStr);
					}
					if (isNewSession)
					{
						httpSession.setStreamExt(streamNameParts.streamExt);
						httpSession.setStreamName(streamNameParts.resolvedName);
						// dvr
						if (isDvrStreamPacketizer)
						{
							// For DVR, the session keeps the DVR id, the chosen stream versions,
							// the playlist request and the alignment id, which is null for
							// single-bitrate sources.
							String dvrMbrPlaylistAlignmentId = null;
							if (dvrPlaylistAlignment != null)
								dvrMbrPlaylistAlignmentId = dvrPlaylistAlignment.getId();

							httpSession.setDvrSessionInfo(new DvrSessionInfo(appInstance, dvrId, dvrStreamVersions, dvrPlaylistRequest, dvrMbrPlaylistAlignmentId));
						}
					}
					if (httpSession == null)
					{
						WMSLoggerFactory.getLogger(LOG_CLASS).warn(Base64.insert("", 97 - 34) + requestURL + Base64.insert("", -26 - -34) + appName + "" + appInstanceName);
					}
					else
					{
						// Linking the session to the connection lets service touch it during idle
						// housekeeping.
						rtmpSession.addHTTPSession(httpSession);

						// Validation runs once per session. It records the packetizer, passes the
						// stream, query string and remote address to markSessionValid, and sets
						// the session type from the live and DVR flags.
						if (!httpSession.isValidated())
						{
							httpSession.setLiveStreamingPacketizer(super.liveStreamPacketizer);
							markSessionValid(appInstance, streamNameParts.resolvedName, streamNameParts.streamExt, queryStr, Base64.insert("", 55 * 23), httpSession, httpStreamerRequest.getRemoteAddr());
							httpSession.setSessionType(determineSessionType(isLiveStreamPacketizer, isDvrStreamPacketizer));
						}

						// Creation listeners are notified only after validation, so they see the
						// session's stream and type.
						if (isNewSession)
							notifySessionCreate(httpSession, appInstance);

						// Admission checks run in the order accept, redirect, stream domain. Each
						// failure writes its own response and sets responseHandled, so the code
						// after the block leaves the response alone.
						if (!httpSession.isAcceptSession())
						{
							httpStreamerResponse.setResponseCode(403);
							responseHandled = true;
							break process;
						}
						if (httpSession.isRedirectSession())
						{
							WMSLoggerFactory.getLogger(LOG_CLASS).info(FileChunk.split(411 / 67, "") + requestURL + Base64.insert("", -32 - -13) + httpSession.getSessionId() + Base64.insert("", 468 / 78) + httpSession.getRedirectSessionURL());
							httpSession.doSessionRedirect(httpStreamerResponse);
							responseHandled = true;
							break process;
						}

						if (!httpSession.isValidStreamDomainStr(streamDomainStr))
						{
							httpStreamerResponse.setResponseCode(403);
							responseHandled = true;
							break process;
						}

						// touch
						httpSession.touch(currentTime);

						// Fragment requests read this playlist back from the session to choose the
						// stream for each bitrate.
						if (isMediaMBR)
						{
							((HTTPStreamerSessionSmoothStreamer) httpSession).setLivePlaylist(livePlaylist);
						}

						// check-valid
						if (httpSession.isActive())
						{
							// Only an active session gets a manifest; an inactive one leaves
							// responseHandled false and ends as 404. The defaults come from the
							// session, and query values override them only when they parse as a
							// long; a malformed value silently keeps the default.
							long playStart = (httpSession == null ? 0 : httpSession.getPlayStart());
							long playDuration = (httpSession == null ? -1 : httpSession.getPlayDuration());

							// Removing the two parameters keeps them out of the rebuilt query
							// string; the manifest gets the parameter names back through their own
							// placeholders.
							String playStartStr = customQueryParams.remove(playStartQueryParameter);
							if (playStartStr != null)
							{
								try
								{
									playStart = Long.parseLong(playStartStr);
								}
								catch (Exception e)
								{
								}
							}

							String playDurationStr = customQueryParams.remove(playDurationQueryParameter);
							if (playDurationStr != null)
							{
								try
								{
									playDuration = Long.parseLong(playDurationStr);
								}
								catch (Exception e)
								{
								}
							}

							// build the query str
							String newQueryStr = HTTPUtils.assembleQueryStr(customQueryParams);
							// The session's user query string, if any, is appended after the
							// remaining custom parameters.
							String userQueryStr = httpSession.getUserQueryStr();
							if (userQueryStr != null)
							{
								if (newQueryStr.length() > 0)
									newQueryStr += "";
								newQueryStr += userQueryStr;
							}

							String manifestStr = "";

							// replaceTokens is never cleared, so the placeholder replacement below
							// runs for every source kind.
							boolean replaceTokens = true;
							// Neither live nor DVR means on-demand content. The session's index
							// supplies the manifest text and the stream names the session may
							// later request.
							if (!isLiveStreamPacketizer && !isDvrStreamPacketizer)
							{
								IHTTPStreamerSmoothStreamerIndex index = ((HTTPStreamerSessionSmoothStreamer) httpSession).getIndex(httpSession, appContext, streamNameParts.streamExt, streamNameParts.resolvedName, playStart, playDuration);
								if (index == null)
									break process;
								httpSession.addStreamDomainStrs(index.getStreamNames());
								manifestStr = index.getPlaylistStr();
							}
							else if (isDvrStreamPacketizer)
							{
								// Single-bitrate DVR: the store is looked up again without
								// creation, and its absolute playlist becomes the manifest. An
								// empty playlist ends the request as 404.
								if (!isMediaMBR)
								{
									String streamName2 = streamNameParts.resolvedName;
									IDvrStreamManager streamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, streamName2, false);
									if (streamManager == null)
										break process;
									IDvrStreamStore dvrStreamStore = streamManager.getStreamStore(getOrDetermineDvrStreamVersion(streamManager, httpSession, streamName2));
									if (dvrStreamStore == null)
										break process;
									if (dvrPlaylistRequest == null)
										dvrPlayerAdapter.getDvrPlaylistRequest(appContext, dvrStreamStore, customQueryParams);

									byte[] dvrAbsolutePlaylistBytes = ((DvrPlayerAdapterSmoothStreaming) dvrPlayerAdapter).getAbsolutePlaylist(appContext, dvrStreamStore, dvrPlaylistRequest);
									if (ArrayUtils.isEmpty(dvrAbsolutePlaylistBytes))
										break process;

									manifestStr = new String(dvrAbsolutePlaylistBytes);
								}
								else
								{
									if (livePlaylist != null)
									{
										// Multi-bitrate DVR: each entry's store yields a bitrate
										// for the manifest. It comes from the playlist when the
										// context uses SMIL bitrates; otherwise calcBitrate
										// computes it for type 9 at the converted playlist start.
										DvrSessionInfo dvrSessionInfo = httpSession.getDvrSessionInfo();

										DvrPlaylistRequest playlistRequest = dvrSessionInfo.getPlaylistRequest();
										long totalOfPlaylistStartTimes = 0;

										Map<String, String> bitrateMap = new HashMap<String, String>();
										boolean bitrateMapUnique = true;

										boolean useBaseBitrates = ((HTTPStreamerApplicationContextSmoothStreamer) appContext).isSmoothStreamingUseSMILBitrates();
										Iterator<String> mapIter = livePlaylist.getBitrates().iterator();
										while (mapIter.hasNext())
										{
											String bitrate = mapIter.next();
											SmoothStreamingLivePlaylistEntry playlistBW = livePlaylist.get(bitrate);

											HTTPStreamerStreamNameParts streamNamePartsMBW = resolveStreamName(this.createPhantomSessionIfNeeded(httpSession, httpStreamerRequest), appInstance, (isDvrStreamPacketizer ? isDvrRepeaterStreamPacketizer : isRepeaterStreamPacketizer), playlistBW.getStreamName());
											if (streamNamePartsMBW.resolvedName == null)
												break;

											String streamName2 = streamNamePartsMBW.resolvedName;
											IDvrStreamManager streamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, streamName2, false);
											if (streamManager == null)
												continue;
											IDvrStreamStore dvrStreamStore = streamManager.getStreamStore(getOrDetermineDvrStreamVersion(streamManager, httpSession, streamName2));
											if (dvrStreamStore == null)
												continue;

											String bitrateKey = bitrate;
											if (playlistBW.getEntryBitrateVideo() > 0)
												bitrateKey = playlistBW.getEntryBitrateVideo() + "";

											if (playlistRequest != null)
											{
												DvrPlaylistRequest playlistRequestTmp = DvrTimeScaleUtils.convertToDvrTimeScale(dvrStreamStore, playlistRequest);
												if (playlistRequestTmp != null)
												{
													// This value is assigned, not added to. It holds the
													// start converted for the current store, or keeps
													// the previous entry's value when the conversion
													// returns null.
													totalOfPlaylistStartTimes = playlistRequestTmp.getPlaylistStart();
												}
											}

											String calcBitrate = useBaseBitrates ? bitrateKey : dvrPlayerAdapter.calcBitrate(dvrStreamStore, 9, totalOfPlaylistStartTimes) + "";

											// The playlist is remapped only if every entry ends up
											// with a distinct bitrate. For example, two entries
											// both computed as 800000 set bitrateMapUnique to
											// false and leave the playlist keys unchanged.
											if (!bitrateMap.containsValue(calcBitrate))
											{
												bitrateMap.put(bitrate, calcBitrate);
											}
											else
											{
												bitrateMapUnique = false;
											}
										}

										if (bitrateMapUnique)
											livePlaylist.remapBitrates(bitrateMap);

										// getMultibitratePlaylist receives the remapped playlist,
										// the playlist request and the alignment from the
										// readiness checks. The playlist's stream names then
										// become valid stream domains for the session, and for DVR
										// repeaters they are passed to lockRepeaterStreams.
										manifestStr = ((DvrPlayerAdapterSmoothStreaming) dvrPlayerAdapter).getMultibitratePlaylist(appContext, customQueryParams, appInstance, dvrSessionInfo, streamNameParts.resolvedName, !useBaseBitrates, livePlaylist, playlistRequest, dvrPlaylistAlignment);
										if (httpSession != null)
										{
											List<String> streamNames = livePlaylist.getStreamNames();
											httpSession.addStreamDomainStrs(streamNames);
											if (isDvrRepeaterStreamPacketizer)
												httpSession.lockRepeaterStreams(streamNames, dvrPacketizer, dvrRepeater, appContext.getStreamTypeStr());
										}
									}
								}
							}
							else
							{
								if (isLiveStreamPacketizer)
								{
									if (isMediaMBR)
									{
										if (livePlaylist != null)
										{
											// Live multi-bitrate: the manifest is stitched
											// together from XML pieces that each packetizer keeps.
											// One stream, the audio master, supplies the header,
											// stream indexes, samples, audio, data and protection
											// parts, and every stream adds its own video quality
											// level.
											String XML_SMOOTH_STREAMING_MEDIA = "";

											boolean XML_IS_VIDEO = false;
											String XML_STREAM_INDEX_VIDEO = "";
											String XML_QUALITY_LEVELS_VIDEO = "";
											String XML_SAMPLES_VIDEO = "";

											boolean XML_IS_AUDIO = false;
											boolean XML_IS_DATA = false;
											boolean XML_IS_PROTECTION = false;
											String XML_STREAM_INDEX_AUDIO = "";
											String XML_QUALITY_LEVELS_AUDIO = "";
											String XML_SAMPLES_AUDIO = "";
											String XML_DATA = "";
											String XML_PROTECTION = "";

											MediaStreamMap streams = appInstance.getStreams();

											Map<String, String> bitrateMap = new HashMap<String, String>();
											boolean bitrateMapUnique = true;

											boolean useBaseBitrates = ((HTTPStreamerApplicationContextSmoothStreamer) appContext).isSmoothStreamingUseSMILBitrates();

											// stream that supplies the audio; defaults to the first available stream
											String masteredAudioStream = null;
											// audioBitrate holds the value of
											// getAudioStreamName(). The master is the first entry
											// that has a packetizer, unless a later entry's
											// resolved name equals this value.
											String audioBitrate = livePlaylist.getAudioStreamName();

											// set bitrate keys
											Iterator<String> bitrateIndexIter = livePlaylist.getBitrates().iterator();
											// First pass: picks the audio master and computes each
											// entry's bitrate, which is the base bitrate when
											// useBaseBitrates is set and the packetizer's measured
											// video bitrate otherwise. The playlist is remapped
											// only if all results are distinct. Entries without a
											// packetizer are skipped, and an unresolved name ends
											// the pass.
											while (bitrateIndexIter.hasNext())
											{
												String bitrateIndex = bitrateIndexIter.next();
												SmoothStreamingLivePlaylistEntry smoothEntry = livePlaylist.get(bitrateIndex);

												HTTPStreamerStreamNameParts streamNamePartsMBW = resolveStreamName(this.createPhantomSessionIfNeeded(httpSession, httpStreamerRequest), appInstance, (isDvrStreamPacketizer ? isDvrRepeaterStreamPacketizer : isRepeaterStreamPacketizer), smoothEntry.getStreamName());
												if (streamNamePartsMBW.resolvedName == null)
													break;
												ILiveStreamPacketizer liveStreamPacketizerMBW = streams.getLiveStreamPacketizer(streamNamePartsMBW.resolvedName, super.liveStreamPacketizer, false);
												if (liveStreamPacketizerMBW == null)
													continue;
												LiveStreamPacketizerSmoothStreaming liveStreamPacketizerSmoothStreaming = (LiveStreamPacketizerSmoothStreaming) liveStreamPacketizerMBW;

												if (masteredAudioStream == null)
													masteredAudioStream = streamNamePartsMBW.resolvedName;
												if (streamNamePartsMBW.resolvedName.equals(audioBitrate))
												{
													masteredAudioStream = streamNamePartsMBW.resolvedName;
												}

												String bitrateKey = bitrateIndex;
												if (smoothEntry.getEntryBitrateVideo() > 0)
													bitrateKey = smoothEntry.getEntryBitrateVideo() + "";

												String calcBitrate = useBaseBitrates ? bitrateKey : liveStreamPacketizerSmoothStreaming.getVideoBitrate() + "";

												if (!bitrateMap.containsValue(calcBitrate))
												{
													bitrateMap.put(bitrateIndex, calcBitrate);
												}
												else
												{
													bitrateMapUnique = false;
												}
											}

											if (bitrateMapUnique)
												livePlaylist.remapBitrates(bitrateMap);

											// iterate through all streams and build manifest
											bitrateIndexIter = livePlaylist.getBitrates().iterator();

											// The second pass walks the possibly remapped keys.
											// videoQualityLevelCount numbers the video quality
											// levels in order, so three streams get levels 0, 1
											// and 2, and the video stream index later receives the
											// total, 3.
											int videoQualityLevelCount = 0;
											while (bitrateIndexIter.hasNext())
											{
												String bitrateIndex = bitrateIndexIter.next();
												SmoothStreamingLivePlaylistEntry smoothEntry = livePlaylist.get(bitrateIndex);

												HTTPStreamerStreamNameParts streamNamePartsMBW = resolveStreamName(this.createPhantomSessionIfNeeded(httpSession, httpStreamerRequest), appInstance, (isDvrStreamPacketizer ? isDvrRepeaterStreamPacketizer : isRepeaterStreamPacketizer), smoothEntry.getStreamName());
												if (streamNamePartsMBW.resolvedName == null)
													break;
												ILiveStreamPacketizer liveStreamPacketizerMBW = streams.getLiveStreamPacketizer(streamNamePartsMBW.resolvedName, super.liveStreamPacketizer, false);
												if (liveStreamPacketizerMBW == null)
													continue;
												LiveStreamPacketizerSmoothStreaming liveStreamPacketizerSmoothStreaming = (LiveStreamPacketizerSmoothStreaming) liveStreamPacketizerMBW;

												String curQualityLevelsVideo = liveStreamPacketizerSmoothStreaming.getXMLQualityLevelVideo();
												// Two placeholders in each quality-level fragment
												// are filled with the bitrate key and the running
												// level number.
												curQualityLevelsVideo = curQualityLevelsVideo.replace(Base64.insert("", 5 * 41), bitrateIndex);
												curQualityLevelsVideo = curQualityLevelsVideo.replace(Base64.insert("", -29 - -14), FileChunk.split(47 * 41, "") + videoQualityLevelCount + "");
												videoQualityLevelCount++;

												if (streamNamePartsMBW.resolvedName.equals(masteredAudioStream))
												{
													XML_IS_VIDEO = liveStreamPacketizerSmoothStreaming.isXMLIsVideo();
													XML_IS_AUDIO = liveStreamPacketizerSmoothStreaming.isXMLIsAudio();
													XML_IS_DATA = liveStreamPacketizerSmoothStreaming.isXMLIsData();
													XML_IS_PROTECTION = liveStreamPacketizerSmoothStreaming.isXMLIsProtection();

													String curQualityLevelsAudio = liveStreamPacketizerSmoothStreaming.getXMLQualityLevelAudio();
													int audioBitrateInt = liveStreamPacketizerSmoothStreaming.getAudioBitrate();
													String audioBitrateKey = audioBitrateInt + "";
													String audioBitrateKey2 = null;
													// The audio level uses the measured audio bitrate,
													// unless SMIL bitrates are on and the playlist
													// supplies a positive numeric audio bitrate or,
													// failing that, a non-null audio bitrate string.
													if (livePlaylist.getEntryBitrateAudio() > 0)
														audioBitrateKey2 = livePlaylist.getEntryBitrateAudio() + "";
													else if (livePlaylist.getAudioBitrate() != null)
														audioBitrateKey2 = livePlaylist.getAudioBitrate();

													if (useBaseBitrates && audioBitrateKey2 != null)
														audioBitrateKey = audioBitrateKey2;

													curQualityLevelsAudio = curQualityLevelsAudio.replace(Base64.insert("", 3 * 31), audioBitrateKey);

													XML_SMOOTH_STREAMING_MEDIA = liveStreamPacketizerSmoothStreaming.getXMLSmoothStreamingMedia();
													XML_STREAM_INDEX_VIDEO = liveStreamPacketizerSmoothStreaming.getXMLStreamIndexVideo();
													XML_QUALITY_LEVELS_VIDEO = curQualityLevelsVideo;
													XML_SAMPLES_VIDEO = liveStreamPacketizerSmoothStreaming.getXMLSamplesVideo();
													XML_STREAM_INDEX_AUDIO = liveStreamPacketizerSmoothStreaming.getXMLStreamIndexAudio();
													XML_QUALITY_LEVELS_AUDIO = curQualityLevelsAudio;
													XML_SAMPLES_AUDIO = liveStreamPacketizerSmoothStreaming.getXMLSamplesAudio();
													XML_DATA = liveStreamPacketizerSmoothStreaming.getXMLData();
													XML_PROTECTION = liveStreamPacketizerSmoothStreaming.getXMLProtection();
												}
												else
												{
													// Streams other than the master contribute only
													// their video quality level, appended in playlist
													// order.
													XML_QUALITY_LEVELS_VIDEO += curQualityLevelsVideo;
												}
											}

											// Assembly order is fixed: prefix, media header, audio
											// block, video block with its level count filled in,
											// data, protection, then the fixed suffix. Each block
											// appears only when the master reports that kind of
											// track.
											StringBuffer smoothAssembled = new StringBuffer();
											smoothAssembled.append(FileChunk.split(32 - -30, ""));
											smoothAssembled.append(XML_SMOOTH_STREAMING_MEDIA);

											if (XML_IS_AUDIO)
											{
												smoothAssembled.append(XML_STREAM_INDEX_AUDIO);
												smoothAssembled.append(XML_QUALITY_LEVELS_AUDIO);
												smoothAssembled.append(XML_SAMPLES_AUDIO);
												smoothAssembled.append(FileChunk.split(104 + 31, ""));
											}
											if (XML_IS_VIDEO)
											{
												XML_STREAM_INDEX_VIDEO = XML_STREAM_INDEX_VIDEO.replace(FileChunk.split(33 * 63, ""), videoQualityLevelCount + "");
												smoothAssembled.append(XML_STREAM_INDEX_VIDEO);
												smoothAssembled.append(XML_QUALITY_LEVELS_VIDEO);
												smoothAssembled.append(XML_SAMPLES_VIDEO);
												smoothAssembled.append(FileChunk.split(566 / 101, ""));
											}
											if (XML_IS_DATA)
											{
												smoothAssembled.append(XML_DATA);
											}
											if (XML_IS_PROTECTION)
											{
												smoothAssembled.append(XML_PROTECTION);
											}
											smoothAssembled.append(FileChunk.split(33 * 49, ""));

											manifestStr = smoothAssembled.toString();
										}

										// livePlaylist is non-null here, because the readiness
										// phase ended the request otherwise. Its stream names
										// become allowed stream domains, and for live repeaters
										// they are passed to lockRepeaterStreams.
										if (httpSession != null)
										{
											List<String> streamNames = livePlaylist.getStreamNames();
											httpSession.addStreamDomainStrs(streamNames);
											if (isRepeaterStreamPacketizer)
												httpSession.lockRepeaterStreams(streamNames, super.liveStreamPacketizer, super.liveStreamRepeater, appContext.getStreamTypeStr());
										}
									}
									else
									{
										// Single-bitrate live: the packetizer's stored manifest
										// text has its video and audio bitrate placeholders
										// replaced with the measured values.
										if (liveStreamPacketizer == null)
											break process;
										String XML_ISMC = ((LiveStreamPacketizerSmoothStreaming) liveStreamPacketizer).getXMLISMC();
										int XML_VIDEO_BITRATE = ((LiveStreamPacketizerSmoothStreaming) liveStreamPacketizer).getVideoBitrate();
										int XML_AUDIO_BITRATE = ((LiveStreamPacketizerSmoothStreaming) liveStreamPacketizer).getAudioBitrate();
										// bitrate substitution variables
										manifestStr = XML_ISMC.replace(Base64.insert("", -28 - -53), XML_VIDEO_BITRATE + "").replace(FileChunk.split(111 + 5, ""), XML_AUDIO_BITRATE + "");
									}
								}
							}

							// touch
							httpSession.touch(currentTime);

							// replace tokens
							if (replaceTokens)
							{
								// Placeholders are replaced with the configured play-start and
								// play-duration parameter names, with the processed query string
								// in two forms that each collapse to empty when there is no query,
								// and with the session id.
								String newQueryStrFinal = newQueryStr.replace("", FileChunk.split(20 + 64, ""));

								manifestStr = manifestStr.replace(Base64.insert("", -24 - 18), playStartQueryParameter);
								manifestStr = manifestStr.replace(FileChunk.split(281 / 58, ""), playDurationQueryParameter);
								manifestStr = manifestStr.replace(FileChunk.split(433 / 95, ""), newQueryStrFinal.length() > 0 ? ("" + newQueryStrFinal) : "");
								manifestStr = manifestStr.replace(Base64.insert("", 35 * 51), newQueryStrFinal.length() > 0 ? ("" + newQueryStrFinal + FileChunk.split(40 - -40, "")) : "");
								manifestStr = manifestStr.replace(FileChunk.split(418 / 118, ""), httpSession.getSessionId());
							}

							// send to client
							if (doDebug)
								System.out.println(FileChunk.split(40 - -30, "") + manifestStr);

							// User-defined headers are added first, then four fixed headers, the
							// last of which carries the current date from getHTTPDate.
							if (httpSession != null)
								httpSession.addUserHTTPHeaders(httpStreamerResponse);

							httpStreamerResponse.setHeader(Base64.insert("", 390 / 77), "");
							httpStreamerResponse.setHeader(Base64.insert("", 1037 / 234), "");
							httpStreamerResponse.setHeader(Base64.insert("", -48 - 25), "");
							httpStreamerResponse.setHeader(FileChunk.split(11 * 33, ""), getHTTPDate());

							// The manifest is encoded with the platform default charset. The byte
							// count plus the response header size is recorded as one outgoing
							// message on the session.
							byte[] manifestBytes = manifestStr.getBytes();
							httpStreamerResponse.getOutputStream().write(manifestBytes);
							responseHandled = true;

							httpSession.touch(currentTime);

							// client io performance
							if (manifestBytes != null)
							{
								if (httpSession != null)
									httpSession.getIOPerformanceCounter().incrementMessagesOut((manifestBytes.length + httpStreamerResponse.getHeaderSize()), 1);
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LOG_CLASS).error(FileChunk.split(-14 - 4, "") + e.toString());
			e.printStackTrace();
		}

		// Reached on every path, including after an exception. A parked request is retried by the
		// type 3 branch of service until it succeeds or exceeds requestTimeout.
		if (!responseHandled)
		{
			if (pendingRequest)
			{
				// set the pending request
				rtmpSession.setPendingRequest(((HTTPStreamerRequest) httpStreamerRequest).getRTMPRequest());
			}
			else
			{
				httpStreamerResponse.setResponseCode(404);
			}
		}
	}

	/**
	 * Serves one audio or video fragment. The URL's parsed fragment id supplies the session id,
	 * fragment type (8 audio, 9 video), bitrate, chunk id and start timecode. The session is
	 * looked up or created under that id and admitted with the same checks as in onManifest. The
	 * data comes from a DVR store, a VOD index or a live packetizer. A fragment that is not
	 * available yet parks the request for retry, and other failures end as 404.
	 */
	public void onISMVData(long currentTime, IoSession session, IVHost vhost, IHTTPRequest httpStreamerRequest, IHTTPResponse httpStreamerResponse)
	{
		boolean responseHandled = false;
		boolean pendingRequest = false;

		RtmpSessionInfo rtmpSession = (RtmpSessionInfo) session.getAttribute(Base64.insert("", 111 - 27));

		process:
		try
		{
			// As in onManifest, the request URL comes from a header; without it the request ends
			// as 404.
			String headerValue = httpStreamerRequest.getHeader(FileChunk.split(36 - -16, ""));
			if (headerValue != null)
			{
				String requestURL = HTTPStreamerUtils.urlDecode(headerValue);

				SmoothStreamingURL smoothStreamingURL = new SmoothStreamingURL(requestURL, true);
				String appName = smoothStreamingURL.getAppName();
				String appInstanceName = smoothStreamingURL.getAppInstanceName();
				String streamName = smoothStreamingURL.getStreamName();
				String queryStr = smoothStreamingURL.getQueryStr();

				// check for custom query params
				Map<String, String> customQueryParams = HTTPUtils.splitQueryStr(queryStr);

				IHTTPStreamerApplicationContext appContext = getHTTPStreamerAppContext(vhost, appName, appInstanceName, getAdapterName());
				if (appContext == null)
				{
					WMSLoggerFactory.getLogger(LOG_CLASS).warn(FileChunk.split(-11 - 44, "") + requestURL + FileChunk.split(24 - 15, "") + appName + "" + appInstanceName);
				}
				else
				{
					HTTPStreamerApplicationContextSmoothStreamer httpStreamerApplicationContext = null;
					if (appContext instanceof HTTPStreamerApplicationContextSmoothStreamer)
						httpStreamerApplicationContext = (HTTPStreamerApplicationContextSmoothStreamer) appContext;

					IApplicationInstance appInstance = appContext.getAppInstance();
					setThreadContext(appInstance);
					String streamDomainStr = getStreamDomainStr(appInstance, streamName);

					boolean isMediaMBR = false;
					boolean isLiveStreamPacketizer = isLive(appInstance);
					boolean isRepeaterStreamPacketizer = isRepeater(appInstance);
					boolean isDvrRepeaterStreamPacketizer = isDvrRepeater(appInstance);
					boolean isDvrStreamPacketizer = isDvr(customQueryParams);
					String dvrId = determineDvrId(isDvrStreamPacketizer, isDvrRepeaterStreamPacketizer);

					// An unparsable fragment URL is logged and answered with 404.
					SmoothStreamerFragmentId smoothStreamerFragmentId = SmoothStreamerFragmentId.parseURL(requestURL);
					if (smoothStreamerFragmentId == null)
					{
						WMSLoggerFactory.getLogger(LOG_CLASS).warn(FileChunk.split(104 - 78, "") + requestURL + "");
						break process;
					}

					// debug
					DebugSession debugSessionObj = null;
					DebugRequest debugRequest = null;
					// Debug tracking records each requested fragment per session. The entry is
					// removed after a successful write, so DebugThread prints only requests that
					// have not been served yet.
					if (debugSessions != null)
					{
						synchronized (debugSessions)
						{
							debugSessionObj = debugSessions.get(smoothStreamerFragmentId.getSessionId());
							if (debugSessionObj == null)
							{
								debugSessionObj = new DebugSession();
								debugSessionObj.sessionId = smoothStreamerFragmentId.getSessionId();
								debugSessions.put(debugSessionObj.sessionId, debugSessionObj);
							}

							debugRequest = debugSessionObj.requests.get(smoothStreamerFragmentId.getChunkId() + "");
							if (debugRequest == null)
							{
								debugRequest = new DebugRequest();
								debugRequest.fragmentType = smoothStreamerFragmentId.getFragmentType();
								debugRequest.timecode = smoothStreamerFragmentId.getStartTimecode() + "";
								debugSessionObj.requests.put(debugRequest.timecode, debugRequest);
							}
						}
					}

					// session
					String sessionId = smoothStreamerFragmentId.getSessionId();
					HTTPStreamerContext httpStreamerContext = vhost.getHTTPStreamerContext();
					IHTTPStreamerSession httpSession = null;
					boolean isNewSession = false;
					// Without a session id in the URL there is no session, so the fetch below is
					// skipped and the request ends as 404. An unknown id creates and registers a
					// session under that id.
					if (sessionId != null)
					{
						httpSession = httpStreamerContext.getSessions().getSession(sessionId);
						if (httpSession == null)
						{
							isNewSession = true;
							httpSession = createSession(httpStreamerRequest, appInstance, sessionId, streamDomainStr);
						}
					}
					// resolve the stream name
					HTTPStreamerStreamNameParts streamNameParts = resolveStreamName(this.createPhantomSessionIfNeeded(httpSession, httpStreamerRequest), appInstance, (isDvrStreamPacketizer ? isDvrRepeaterStreamPacketizer : isRepeaterStreamPacketizer), streamName);
					// A phantom session stands in when no real session exists, so name resolution
					// still works; an unresolved name ends the request as 404.
					if (streamNameParts.resolvedName == null)
						break process;

					if (isNewSession)
					{
						httpSession.setStreamExt(streamNameParts.streamExt);
						httpSession.setStreamName(streamNameParts.resolvedName);
						// dvr
						if (isDvrStreamPacketizer)
						{
							// A session first seen on a fragment request gets a DvrSessionInfo
							// with only the application and DVR id, without the versions, playlist
							// request or alignment id that a manifest request records.
							httpSession.setDvrSessionInfo(new DvrSessionInfo(appInstance, dvrId));
						}
					}

					boolean continueProcessing = true;

					if (httpSession != null)
					{
						if (!httpSession.isValidated())
						{
							markSessionValid(appInstance, streamNameParts.resolvedName, streamNameParts.streamExt, queryStr, Base64.insert("", 976 / 203), httpSession, httpStreamerRequest.getRemoteAddr());
						}

						// touch
						httpSession.touch(currentTime);

						boolean isActive = httpSession.isActive();
						// Creation listeners fire only for a session that is both new on this
						// request and active. An inactive session stops processing without a
						// response and ends as 404.
						boolean isNewSessionOnThisRequest = isActive && isNewSession;
						int sessionType = httpSession.getSessionType();

						rtmpSession.addHTTPSession(httpSession);

						if (!isActive)
						{
							continueProcessing = false;
						}
						else
						{
							if (isNewSessionOnThisRequest)
								notifySessionCreate(httpSession, appInstance);

							// The admission order is the same as in onManifest: accept, redirect,
							// stream domain, each failure writing its own response.
							if (!httpSession.isAcceptSession())
							{
								httpStreamerResponse.setResponseCode(403);
								responseHandled = true;
								continueProcessing = false;
							}
							else if (httpSession.isRedirectSession())
							{
								WMSLoggerFactory.getLogger(LOG_CLASS).info(FileChunk.split(54 + 119, "") + requestURL + FileChunk.split(61 * 11, "") + httpSession.getSessionId() + Base64.insert("", 127 + 93) + httpSession.getRedirectSessionURL());
								httpSession.doSessionRedirect(httpStreamerResponse);
								responseHandled = true;
								continueProcessing = false;
							}
							else
							{
								if (!httpSession.isValidStreamDomainStr(streamDomainStr))
								{
									httpStreamerResponse.setResponseCode(403);
									responseHandled = true;
									continueProcessing = false;
								}
							}
						}
					}

					// fetch the fragment
					if (continueProcessing && httpSession != null)
					{
						// Unlike onManifest, the play parameters are read with get, so
						// customQueryParams stays unchanged; they only matter for the VOD index
						// lookup.
						long playStart = (httpSession == null ? 0 : httpSession.getPlayStart());
						long playDuration = (httpSession == null ? -1 : httpSession.getPlayDuration());

						String playStartStr = customQueryParams.get(playStartQueryParameter);
						if (playStartStr != null)
						{
							try
							{
								playStart = Long.parseLong(playStartStr);
							}
							catch (Exception e)
							{
							}
						}

						String playDurationStr = customQueryParams.get(playDurationQueryParameter);
						if (playDurationStr != null)
						{
							try
							{
								playDuration = Long.parseLong(playDurationStr);
							}
							catch (Exception e)
							{
							}
						}

						RTPPacketFragmentList fragmentList = null;

						if (isDvrStreamPacketizer)
						{
							isMediaMBR = (appInstance.getMediaReaderContentType(streamNameParts.streamExt) == 2);

							// DVR fragments come in two types only, 8 for audio and 9 for video;
							// any other type ends as 404.
							int fragmentType = smoothStreamerFragmentId.getFragmentType();
							if (fragmentType == 8 || fragmentType == 9)
							{
								// The URL timecode is divided by 10000 to give the DVR store's
								// time key; for example, 123450000 becomes 12345.
								long timecode = smoothStreamerFragmentId.getStartTimecode() / 10000L;

								// Single-bitrate DVR is served by time from the stream's own
								// store, after its repeater is started when DVR repeating is on.
								if (!isMediaMBR)
								{
									if (isDvrRepeaterStreamPacketizer)
										startDvrRepeat(httpStreamerApplicationContext, streamNameParts.repeaterName);

									String streamName2 = streamNameParts.resolvedName;
									IDvrStreamManager streamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, streamName2, false);
									if (streamManager == null)
									{
										WMSLoggerFactory.getLogger(LOG_CLASS).warn(String.format(Base64.insert("", 43 * 59), Base64.insert("", 618 / 181), requestURL, streamName2));
										break process;
									}

									String version = getOrDetermineDvrStreamVersion(streamManager, httpSession, streamName2);

									IDvrStreamStore dvrStreamStore = streamManager.getStreamStore(version);
									if (dvrStreamStore == null)
									{
										WMSLoggerFactory.getLogger(LOG_CLASS).warn(String.format(FileChunk.split(1 + 43, ""), FileChunk.split(273 / 82, ""), requestURL, version));
										break process;
									}

									// timecode based playback
									fragmentList = getDvrSmoothStreamingFragmentsByTime(dvrStreamStore, fragmentType, timecode);
								}
								else
								{
									// Multi-bitrate DVR uses the playlist that the manifest
									// request stored on the session; a session that never fetched
									// a manifest has none and gets 404.
									SmoothStreamingLivePlaylist livePlaylist = ((HTTPStreamerSessionSmoothStreamer) httpSession).getLivePlaylist();
									if (livePlaylist == null)
										break process;
									// audio
									if (fragmentType == 8)
									{
										// Audio is always read from the first playlist entry's
										// stream.
										SmoothStreamingLivePlaylistEntry smoothEntry = livePlaylist.get(0);

										HTTPStreamerStreamNameParts streamNamePartsMBW = this.resolveStreamName(this.createPhantomSessionIfNeeded(httpSession, httpStreamerRequest), appInstance, (isDvrStreamPacketizer ? isDvrRepeaterStreamPacketizer : isRepeaterStreamPacketizer), smoothEntry.getStreamName());
										if (streamNamePartsMBW.resolvedName == null)
											break process;

										if (isDvrRepeaterStreamPacketizer)
											startDvrRepeat(httpStreamerApplicationContext, streamNamePartsMBW.repeaterName);

										String streamName2 = streamNamePartsMBW.resolvedName;
										IDvrStreamManager streamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, streamName2, false);
										if (streamManager == null)
											break process;

										String version = getOrDetermineDvrStreamVersion(streamManager, httpSession, streamName2);

										IDvrStreamStore dvrStreamStore = streamManager.getStreamStore(version);
										if (dvrStreamStore == null)
											break process;

										// URLs with a chunks section are served by position: the
										// chunk id plus the session's first chunk index, mapped
										// through the session's alignment. Other URLs are served
										// by time.
										if (smoothStreamerFragmentId.hasChunksSection())
										{
											DvrMbrPlaylistAlignment playlistAlignment = dvrPlayerAdapter.getPlaylistAlignment(httpSession);
											fragmentList = getDvrSmoothStreamingFragmentsByIndex(dvrStreamStore, fragmentType, smoothStreamerFragmentId.getChunkId() + getFirstChunkIndex(httpSession), playlistAlignment);
										}
										else
										{
											// timecode based playback
											fragmentList = getDvrSmoothStreamingFragmentsByTime(dvrStreamStore, fragmentType, timecode);
										}
									}
									// video
									else if (fragmentType == 9)
									{
										// Video uses the entry keyed by the requested bitrate, and
										// falls back to the first entry when that bitrate is not
										// in the playlist.
										SmoothStreamingLivePlaylistEntry smoothEntry = livePlaylist.get(smoothStreamerFragmentId.getBitrate() + "");

										if (smoothEntry == null)
											smoothEntry = livePlaylist.get(0);

										HTTPStreamerStreamNameParts streamNamePartsMBW = this.resolveStreamName(this.createPhantomSessionIfNeeded(httpSession, httpStreamerRequest), appInstance, (isDvrStreamPacketizer ? isDvrRepeaterStreamPacketizer : isRepeaterStreamPacketizer), smoothEntry.getStreamName());
										if (streamNamePartsMBW.resolvedName == null)
											break process;

										if (isDvrRepeaterStreamPacketizer)
											startDvrRepeat(httpStreamerApplicationContext, streamNamePartsMBW.repeaterName);

										String streamName2 = streamNamePartsMBW.resolvedName;
										IDvrStreamManager streamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, streamName2, false);
										if (streamManager == null)
											break process;

										String version = getOrDetermineDvrStreamVersion(streamManager, httpSession, streamName2);

										IDvrStreamStore dvrStreamStore = streamManager.getStreamStore(version);
										if (dvrStreamStore == null)
											break process;

										if (smoothStreamerFragmentId.hasChunksSection())
										{
											DvrMbrPlaylistAlignment playlistAlignment = dvrPlayerAdapter.getPlaylistAlignment(httpSession);
											fragmentList = getDvrSmoothStreamingFragmentsByIndex(dvrStreamStore, fragmentType, smoothStreamerFragmentId.getChunkId() + getFirstChunkIndex(httpSession), playlistAlignment);
										}
										else
										{
											// timecode based playback
											fragmentList = getDvrSmoothStreamingFragmentsByTime(dvrStreamStore, fragmentType, timecode);
										}

										// fall back to the first playlist entry when the requested bitrate has no fragment
										if (fragmentList == null && smoothEntry.getIndex() > 0)
										{
											// Only a non-first entry falls back, so the first
											// entry is never retried against itself. The fallback
											// repeats the whole lookup and fetch against entry 0.
											smoothEntry = livePlaylist.get(0);

											streamNamePartsMBW = this.resolveStreamName(this.createPhantomSessionIfNeeded(httpSession, httpStreamerRequest), appInstance, (isDvrStreamPacketizer ? isDvrRepeaterStreamPacketizer : isRepeaterStreamPacketizer), smoothEntry.getStreamName());
											if (streamNamePartsMBW.resolvedName == null)
												break process;

											streamName2 = streamNamePartsMBW.resolvedName;

											streamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, streamName2, false);
											if (streamManager == null)
												break process;

											version = getOrDetermineDvrStreamVersion(streamManager, httpSession, streamName2);

											dvrStreamStore = streamManager.getStreamStore(version);
											if (dvrStreamStore == null)
												break process;

											if (smoothStreamerFragmentId.hasChunksSection())
											{
												DvrMbrPlaylistAlignment playlistAlignment = dvrPlayerAdapter.getPlaylistAlignment(httpSession);
												fragmentList = getDvrSmoothStreamingFragmentsByIndex(dvrStreamStore, fragmentType, smoothStreamerFragmentId.getChunkId() + getFirstChunkIndex(httpSession), playlistAlignment);
											}
											else
											{
												fragmentList = getDvrSmoothStreamingFragmentsByTime(dvrStreamStore, fragmentType, timecode);
											}
										}
									}
								}
							}
							else
								break process;
						}
						else
						{
							// On-demand: the session's index returns the fragment for the type,
							// bitrate, chunk id and info flag, and the result is logged on the
							// session even when it is null.
							if (!isLiveStreamPacketizer)
							{
								IHTTPStreamerSmoothStreamerIndex index = ((HTTPStreamerSessionSmoothStreamer) httpSession).getIndex(httpSession, appContext, streamNameParts.streamExt, streamNameParts.resolvedName, playStart, playDuration);
								if (index == null)
									break process;
								fragmentList = index.getFragment(smoothStreamerFragmentId.getFragmentType(), smoothStreamerFragmentId.getBitrate(), smoothStreamerFragmentId.getChunkId(), smoothStreamerFragmentId.isInfo());
								((HTTPStreamerSessionSmoothStreamer) httpSession).logVODFragment(smoothStreamerFragmentId, fragmentList);
							}
							else
							{
								isMediaMBR = (appInstance.getMediaReaderContentType(streamNameParts.streamExt) == 2);

								MediaStreamMap streams = appInstance.getStreams();

								// Requires the Smooth Streaming application context subtype,
								// because the live path reads the key frame alignment tolerance
								// from it directly.
								int keyFrameAlignmentTolerance = httpStreamerApplicationContext.getKeyFrameAlignmentTolerance();

								if (isMediaMBR)
								{
									SmoothStreamingLivePlaylist livePlaylist = ((HTTPStreamerSessionSmoothStreamer) httpSession).getLivePlaylist();
									if (livePlaylist == null)
										break process;
									// audio
									if (smoothStreamerFragmentId.getFragmentType() == 8)
									{
										SmoothStreamingLivePlaylistEntry smoothEntry = livePlaylist.get(0);

										HTTPStreamerStreamNameParts streamNamePartsMBW = this.resolveStreamName(this.createPhantomSessionIfNeeded(httpSession, httpStreamerRequest), appInstance, (isDvrStreamPacketizer ? isDvrRepeaterStreamPacketizer : isRepeaterStreamPacketizer), smoothEntry.getStreamName());
										if (streamNamePartsMBW.resolvedName == null)
											break process;

										ILiveStreamPacketizer liveStreamPacketizerMBW = streams.getLiveStreamPacketizer(streamNamePartsMBW.resolvedName, super.liveStreamPacketizer, false);
										if (liveStreamPacketizerMBW == null)
											break process;
										LiveStreamPacketizerSmoothStreaming liveStreamPacketizerSmoothStreaming = (LiveStreamPacketizerSmoothStreaming) liveStreamPacketizerMBW;
										// Live audio is taken from the first playlist entry's
										// packetizer, using the start timecode in the URL's own
										// units without division.
										fragmentList = liveStreamPacketizerSmoothStreaming.getAudioPacket(smoothStreamerFragmentId.getStartTimecode(), smoothStreamerFragmentId.isInfo());
									}
									// video
									else if (smoothStreamerFragmentId.getFragmentType() == 9)
									{
										SmoothStreamingLivePlaylistEntry smoothEntry = livePlaylist.get(smoothStreamerFragmentId.getBitrate() + "");

										if (smoothEntry == null)
											smoothEntry = livePlaylist.get(0);

										HTTPStreamerStreamNameParts streamNamePartsMBW = this.resolveStreamName(this.createPhantomSessionIfNeeded(httpSession, httpStreamerRequest), appInstance, (isDvrStreamPacketizer ? isDvrRepeaterStreamPacketizer : isRepeaterStreamPacketizer), smoothEntry.getStreamName());
										if (streamNamePartsMBW.resolvedName == null)
											break process;

										ILiveStreamPacketizer liveStreamPacketizerMBW = streams.getLiveStreamPacketizer(streamNamePartsMBW.resolvedName, super.liveStreamPacketizer, false);
										if (liveStreamPacketizerMBW == null)
											break process;
										LiveStreamPacketizerSmoothStreaming liveStreamPacketizerSmoothStreaming = (LiveStreamPacketizerSmoothStreaming) liveStreamPacketizerMBW;
										// Video is fetched with the key frame alignment tolerance.
										// A null result for a non-first entry retries the first
										// entry's packetizer.
										fragmentList = liveStreamPacketizerSmoothStreaming.getVideoPacket(smoothStreamerFragmentId.getStartTimecode(), smoothStreamerFragmentId.isInfo(), keyFrameAlignmentTolerance);

										// fall back to the first playlist entry when the requested bitrate has no fragment
										if (fragmentList == null && smoothEntry.getIndex() > 0)
										{
											smoothEntry = livePlaylist.get(0);

											streamNamePartsMBW = this.resolveStreamName(this.createPhantomSessionIfNeeded(httpSession, httpStreamerRequest), appInstance, (isDvrStreamPacketizer ? isDvrRepeaterStreamPacketizer : isRepeaterStreamPacketizer), smoothEntry.getStreamName());
											if (streamNamePartsMBW.resolvedName == null)
												break process;

											liveStreamPacketizerMBW = streams.getLiveStreamPacketizer(streamNamePartsMBW.resolvedName, super.liveStreamPacketizer, false);
											if (liveStreamPacketizerMBW == null)
												break process;
											liveStreamPacketizerSmoothStreaming = (LiveStreamPacketizerSmoothStreaming) liveStreamPacketizerMBW;
											fragmentList = liveStreamPacketizerSmoothStreaming.getVideoPacket(smoothStreamerFragmentId.getStartTimecode(), smoothStreamerFragmentId.isInfo(), keyFrameAlignmentTolerance);
										}
									}
								}
								else
								{
									// Single-bitrate live serves both types from one packetizer. A
									// missing packetizer is logged and ends as 404, while a type
									// other than 8 or 9 leaves fragmentList null and parks the
									// request.
									ILiveStreamPacketizer liveStreamPacketizerSS = streams.getLiveStreamPacketizer(streamNameParts.resolvedName, super.liveStreamPacketizer, false);
									if (liveStreamPacketizerSS == null)
									{
										WMSLoggerFactory.getLogger(LOG_CLASS).warn(FileChunk.split(1107 / 232, "") + requestURL + Base64.insert("", 28 + 55) + super.liveStreamPacketizer);
										break process;
									}
									// video
									if (smoothStreamerFragmentId.getFragmentType() == 9)
									{
										fragmentList = ((LiveStreamPacketizerSmoothStreaming) liveStreamPacketizerSS).getVideoPacket(smoothStreamerFragmentId.getStartTimecode(), smoothStreamerFragmentId.isInfo(), keyFrameAlignmentTolerance);
									}
									// audio
									else if (smoothStreamerFragmentId.getFragmentType() == 8)
									{
										fragmentList = ((LiveStreamPacketizerSmoothStreaming) liveStreamPacketizerSS).getAudioPacket(smoothStreamerFragmentId.getStartTimecode(), smoothStreamerFragmentId.isInfo());
									}
								}
								((HTTPStreamerSessionSmoothStreamer) httpSession).logLiveFragment(smoothStreamerFragmentId, fragmentList);
							}
						}

						// Missing data is treated as not ready yet: the request is parked and
						// retried by service until requestTimeout passes.
						if (fragmentList == null)
						{
							if (doDebug)
								System.out.println(Base64.insert("", 576 / 135) + requestURL + "");
							pendingRequest = true;
						}
						else
						{
							// log
							if (!httpSession.checkAndSetPlayLogged())
							{
								// The play is logged once per session, on its first delivered
								// fragment.
								WMSLoggerFactory.getLogger(LOG_CLASS).info(null, httpSession.getStream(), Base64.insert("", 66 + 78), "", 200, httpSession.getStreamName());
							}

							if (httpSession != null)
								httpSession.addUserHTTPHeaders(httpStreamerResponse);

							// set headers
							httpStreamerResponse.setHeader(FileChunk.split(1033 / 174, ""), "");
							httpStreamerResponse.setHeader(FileChunk.split(48 - 20, ""), "");
							httpStreamerResponse.setHeader(FileChunk.split(1338 / 252, ""), "");
							httpStreamerResponse.setHeader(Base64.insert("", 29 * 41), getHTTPDate());

							// write the packets
							int totalBytes = 0;

							// Fragments are written in list order straight from their buffers,
							// through the faster write interface when the stream offers one.
							// totalBytes sums only the payload lengths; the header size is added
							// just for the session counter.
							OutputStream out = httpStreamerResponse.getOutputStream();
							IFasterByteArrayWriteReference fastWriter = null;
							if (out instanceof IFasterByteArrayWriteReference)
								fastWriter = (IFasterByteArrayWriteReference) out;

							Iterator<RTPPacketFragment> fragmentIter = ((List<RTPPacketFragment>) (List) fragmentList.getFragments()).iterator();
							while (fragmentIter.hasNext())
							{
								RTPPacketFragment fragment = fragmentIter.next();
								if (fastWriter != null)
									fastWriter.write(fragment.getBuffer(), fragment.getOffset(), fragment.getLen(), true);
								else
									out.write(fragment.getBuffer(), fragment.getOffset(), fragment.getLen());
								totalBytes += fragment.getLen();
							}

							if (httpSession != null)
							{
								IMediaStream stream = httpSession.getStream();
								if (stream != null)
									stream.getMediaIOPerformance().incrementMessagesOut(totalBytes, 1);
								httpSession.getIOPerformanceCounter().incrementMessagesOut(totalBytes + httpStreamerResponse.getHeaderSize(), 1);
							}

							responseHandled = true;

							if (doDebug)
								System.out.println(Base64.insert("", 11 - 30) + requestURL + FileChunk.split(113 + 42, "") + totalBytes);

							// debug
							if (debugSessions != null)
							{
								// A served fragment is dropped from debug tracking.
								synchronized (debugSessions)
								{
									if (debugRequest != null)
										debugSessionObj.requests.remove(smoothStreamerFragmentId.getStartTimecode() + "");
								}
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LOG_CLASS).error(FileChunk.split(109 + 23, "") + e.toString());
			e.printStackTrace();
		}

		// Same ending as in onManifest: a pending request is parked, and anything else left
		// unhandled gets 404.
		if (!responseHandled)
		{
			if (pendingRequest)
			{
				// set the pending request
				rtmpSession.setPendingRequest(((HTTPStreamerRequest) httpStreamerRequest).getRTMPRequest());
			}
			else
			{
				httpStreamerResponse.setResponseCode(404);
			}
		}
	}

	/**
	 * Offset added to a URL chunk id before the aligned lookup, or 0 without a session or
	 * DvrSessionInfo. For example, chunk id 7 with a first index of 120 reads aligned chunk 127.
	 */
	private final long getFirstChunkIndex(IHTTPStreamerSession httpSession)
	{
		long firstChunkIndex = 0;
		if (httpSession != null)
		{
			DvrSessionInfo dvrSessionInfo = httpSession.getDvrSessionInfo();
			if (dvrSessionInfo != null)
				firstChunkIndex = dvrSessionInfo.getFirstChunkIndex();
		}
		return firstChunkIndex;
	}

	/**
	 * Returns the chunk at a DVR time key wrapped as a single fragment, or null when the store or
	 * chunk is missing. When the chunk's manifest entry holds a PlayReadyKeyInfo from
	 * getEncryption(2), each raw packet is encrypted and the chunk is rebuilt. Then, if read-ahead
	 * is configured, the chunk's read-ahead atom is rewritten with the start and duration of the
	 * following recorded entries.
	 */
	protected RTPPacketFragmentList getDvrSmoothStreamingFragmentsByTime(IDvrStreamStore dvrStreamStore, int fragmentType, long timecode)
	{
		RTPPacketFragmentList fragmentList = null;

		byte[] chunkBytes = null;
		byte[] decryptedBytes = null;

		if (dvrStreamStore != null)
		{
			int dvrReadAhead = getReadAheadCount(dvrStreamStore);

			DvrChunk dvrChunk = dvrStreamStore.getDvrChunkAtTime(fragmentType, timecode);
			DvrManifestEntry recordedEntry = dvrStreamStore.getManifest().getRecordedEntryByTimeKey(fragmentType, timecode);

			// nothing at timecode 1: retry at timecode 0
			if (dvrChunk == null && timecode == 1)
			{
				// The retry at 0 applies only to a time key of exactly 1, such as a URL timecode
				// of 10000 divided down; any other miss returns null.
				dvrChunk = dvrStreamStore.getDvrChunkAtTime(fragmentType, 0);
				recordedEntry = dvrStreamStore.getManifest().getRecordedEntryByTimeKey(fragmentType, 0);
			}

			// Encryption needs both the chunk and its manifest entry. Without the entry, the chunk
			// is sent as stored, though read-ahead is still applied.
			if (dvrChunk != null && recordedEntry != null)
			{
				DvrEncryptionInfoHolder encryptions = null;
				if (recordedEntry instanceof DvrManifestChunkEntry)
					encryptions = ((DvrManifestChunkEntry) recordedEntry).getEncryptions();

				PlayReadyEncryptor encryptor = null;
				PlayReadyKeyInfo keyInfo = null;
				if (encryptions != null && !encryptions.isEmpty())
				{
					IDvrEncryptionInfo encryptionInfo = encryptions.getEncryption(2);
					// The casts through Object allow the instanceof test between the two declared
					// types.
					if (encryptionInfo != null && (Object) encryptionInfo instanceof PlayReadyKeyInfo)
					{
						encryptor = new PlayReadyEncryptor();
						keyInfo = (PlayReadyKeyInfo) (Object) encryptionInfo;
						encryptor.init(keyInfo);
					}
				}
				if (encryptor != null)
				{
					PlayReadySampleData playReadySampleData = new PlayReadySampleData();
					RTPPacketFragmentList packets = new RTPPacketFragmentList();
					// Audio (type 8) and video (type 9) packets are encrypted by different
					// helpers, with video also receiving dvrSmoothPlayReadyH264ClearSize. A packet
					// that yields no result is left out of the rebuilt chunk.
					for (byte[] data : (List<byte[]>) (List) DvrChunkToAMFPacketParser.rawPacketsFromDvrChunk(dvrChunk))
					{
						int dataLen = data.length;
						PlayReadyEncryptionResult playReadyEncryptionResult = null;
						if (fragmentType == 8)
						{
							playReadyEncryptionResult = PlayReadyUtils.encryptAudio(encryptor, data, 0, dataLen);
						}
						else if (fragmentType == 9)
						{
							playReadyEncryptionResult = PlayReadyUtils.encryptVideo(encryptor, data, 0, dataLen, dvrSmoothPlayReadyH264ClearSize);
						}

						if (playReadyEncryptionResult != null)
						{
							packets.addPacketFragments(playReadyEncryptionResult.getFragments());
							playReadySampleData.add(playReadyEncryptionResult);
						}
					}

					// flush is called after the last packet and before createEncryptedDvrChunk
					// reads the sample data.
					playReadySampleData.flush();

					dvrChunk = createEncryptedDvrChunk(dvrChunk, encryptor.getKeyInfo(), playReadySampleData, packets);
				}
			}
			if (dvrChunk != null)
			{
				if (dvrReadAhead > 0)
				{
					// Asks for one more entry than the read-ahead count and drops the first. For
					// example, a count of 2 requests 3 entries from the time key and announces the
					// second and third. If one entry or none comes back, the read-ahead atom is
					// left unchanged.
					List<DvrManifestEntry> recordedEntries = dvrStreamStore.getRecordedEntriesWithLimit(fragmentType, timecode, dvrReadAhead + 1);
					if (recordedEntries.size() > 1)
					{
						recordedEntries = recordedEntries.subList(1, recordedEntries.size());
						List<DvrStartDuration> readAheadDurations = new ArrayList<DvrStartDuration>();
						for (DvrManifestEntry recordedEntry2 : recordedEntries)
						{
							long start = recordedEntry2.getStartTimecode();
							long stop = recordedEntry2.getStopTimecode();
							// Durations are stop minus start in store units; buildReadAheadAtom
							// later scales both values by 10000.
							long duration = stop - start;
							DvrStartDuration d = new DvrStartDuration(start, duration);
							readAheadDurations.add(d);
						}

						dvrChunk = createReadAheadDvrChunk(fragmentType, dvrChunk, readAheadDurations);
					}
				}

				chunkBytes = dvrChunk.getBytes();

				fragmentList = new RTPPacketFragmentList();
				fragmentList.addPacketFragment(new RTPPacketFragment(chunkBytes));
			}
		}

		return fragmentList;
	}

	// number of chunks to announce as read-ahead
	private final int getReadAheadCount(IDvrStreamStore dvrStreamStore)
	{
		// For example, a minimum of 3 available chunks gives 2 read-ahead entries, while a minimum
		// of 1 or less gives a count of zero or below, which disables read-ahead.
		return dvrStreamStore.getDvrManager().getMinimumAvailableChunks() - 1;
	}

	/**
	 * Index-based counterpart of getDvrSmoothStreamingFragmentsByTime, used for multi-bitrate DVR.
	 * The requested index is mapped through playlistAlignment, which must be non-null, to the
	 * store and index that actually hold the chunk and to a time delta. Encryption works as in the
	 * time-based path. With read-ahead configured, the chunk is rebuilt with the requested index,
	 * the delta applied to its timing, and the aligned following entries as read-ahead.
	 */
	protected RTPPacketFragmentList getDvrSmoothStreamingFragmentsByIndex(IDvrStreamStore dvrStreamStore, int fragmentType, long chunkIndex, DvrMbrPlaylistAlignment playlistAlignment)
	{
		RTPPacketFragmentList fragmentList = null;

		byte[] chunkBytes = null;
		byte[] decryptedBytes = null;

		if (dvrStreamStore == null)
			return fragmentList;

		long alignedChunkIndex = 0;
		// The aligned entry may point into a different store than the one requested; a missing
		// entry or store is logged and yields null.
		DvrMbrAlignedEntry alignedEntry = playlistAlignment.getAlignedEntryByIndex(dvrStreamStore, chunkIndex);
		if (alignedEntry == null)
		{
			WMSLoggerFactory.getLogger(LOG_CLASS).warn(String.format(FileChunk.split(-9 - 42, ""), FileChunk.split(15 * 23, ""), chunkIndex, dvrStreamStore.getStreamName()));
			return fragmentList;
		}
		if (alignedEntry.actualStore == null)
		{
			WMSLoggerFactory.getLogger(LOG_CLASS).warn(String.format(Base64.insert("", 18 - -33), FileChunk.split(63 * 57, ""), chunkIndex, dvrStreamStore.getStreamName(), alignedEntry.actualStore));
			return fragmentList;
		}

		int dvrReadAhead = getReadAheadCount(dvrStreamStore);
		DvrChunk dvrChunk = alignedEntry.actualStore.getDvrChunkByIndex(fragmentType, (int)alignedEntry.actualStoreIndex);
		DvrManifestEntry recordedEntry = alignedEntry.actualStore.getManifest().getRecordedEntryByIndex(fragmentType, (int)alignedEntry.actualStoreIndex);
		// Offset between the actual entry and the aligned position, which createAlignedDvrChunk
		// adds to the chunk's timing.
		long deltaFromActualEntryToAlignedEntryStart = alignedEntry.delta;

		if (dvrChunk != null && recordedEntry != null)
		{
			DvrEncryptionInfoHolder encryptions = null;
			if (recordedEntry instanceof DvrManifestChunkEntry)
				encryptions = ((DvrManifestChunkEntry) recordedEntry).getEncryptions();

			PlayReadyEncryptor encryptor = null;
			PlayReadyKeyInfo keyInfo = null;
			if (encryptions != null && !encryptions.isEmpty())
			{
				IDvrEncryptionInfo encryptionInfo = encryptions.getEncryption(2);
				if (encryptionInfo != null && (Object) encryptionInfo instanceof PlayReadyKeyInfo)
				{
					encryptor = new PlayReadyEncryptor();
					keyInfo = (PlayReadyKeyInfo) (Object) encryptionInfo;
					encryptor.init(keyInfo);
				}
			}
			if (encryptor != null)
			{
				PlayReadySampleData playReadySampleData = new PlayReadySampleData();
				RTPPacketFragmentList packets = new RTPPacketFragmentList();
				for (byte[] data : (List<byte[]>) (List) DvrChunkToAMFPacketParser.rawPacketsFromDvrChunk(dvrChunk))
				{
					int dataLen = data.length;
					PlayReadyEncryptionResult playReadyEncryptionResult = null;
					if (fragmentType == 8)
					{
						playReadyEncryptionResult = PlayReadyUtils.encryptAudio(encryptor, data, 0, dataLen);
					}
					else if (fragmentType == 9)
					{
						playReadyEncryptionResult = PlayReadyUtils.encryptVideo(encryptor, data, 0, dataLen, dvrSmoothPlayReadyH264ClearSize);
					}
					if (playReadyEncryptionResult != null)
					{
						packets.addPacketFragments(playReadyEncryptionResult.getFragments());
						playReadySampleData.add(playReadyEncryptionResult);
					}
				}
				playReadySampleData.flush();

				dvrChunk = createEncryptedDvrChunk(dvrChunk, encryptor.getKeyInfo(), playReadySampleData, packets);
			}
		}
		// Unlike the time-based path, a missing manifest entry yields null even when the chunk
		// exists. The index and delta are rewritten only inside the read-ahead branch, so without
		// read-ahead the chunk goes out with its stored index and timing.
		if (dvrChunk != null && recordedEntry != null)
		{
			if (dvrReadAhead > 0)
			{
				List<DvrStartDuration> readAheadDurations = new ArrayList<DvrStartDuration>();
				// Each following aligned index, from 1 up to the read-ahead count, contributes its
				// actual entry's start shifted by that entry's own delta. Entries that cannot be
				// aligned or found are skipped, so the list can be shorter than the count.
				for (int i = 1; i <= dvrReadAhead; i++)
				{
					DvrMbrAlignedEntry aTmp = playlistAlignment.getAlignedEntryByIndex(dvrStreamStore, chunkIndex + i);
					if (aTmp == null)
					{
						WMSLoggerFactory.getLogger(LOG_CLASS).warn(String.format(FileChunk.split(127 - 37, ""), FileChunk.split(801 / 129, ""), chunkIndex + i, dvrStreamStore.getStreamName()));
						continue;
					}
					if (aTmp.actualStore == null)
					{
						continue;
					}
					DvrManifestEntry rEntry = (DvrManifestChunkEntry)aTmp.actualStore.getRecordedEntryByIndex(fragmentType, (int)aTmp.actualStoreIndex);
					if (rEntry == null)
					{
						continue;
					}

					long start = rEntry.getStartTimecode();
					long duration = rEntry.getStopTimecode() - start;

					DvrStartDuration d = new DvrStartDuration(start + aTmp.delta, duration);
					readAheadDurations.add(d);
				}

				// The cast keeps only the low 32 bits of the index, which matches the 4-byte
				// header field written in createAlignedDvrChunk.
				dvrChunk = createAlignedDvrChunk(fragmentType, dvrStreamStore.isLive(), (int)chunkIndex, dvrChunk, deltaFromActualEntryToAlignedEntryStart, readAheadDurations);
			}

			chunkBytes = dvrChunk.getBytes();

			fragmentList = new RTPPacketFragmentList();
			fragmentList.addPacketFragment(new RTPPacketFragment(chunkBytes));
		}

		return fragmentList;
	}

	/**
	 * Returns a rewritten deep copy and leaves the stored chunk untouched. The track atom and the
	 * atom read into uuidAtom must both exist, since both are dereferenced without checks.
	 */
	private final DvrChunk createAlignedDvrChunk(int fragmentType, boolean isLive, int chunkIndex, DvrChunk dvrChunk, long delta, List<DvrStartDuration> readAheadDurations)
	{
		DvrChunk newChunk = new DvrChunk();
		newChunk.deepCopy(dvrChunk);

		byte[] chunkBytes = newChunk.getBytes();
		IAtom chunkAtoms = new AtomBytesToTree().bytesToAtoms(chunkBytes);

		IAtom trackAtom = chunkAtoms.getAtom(Base64.insert("", 17 * 55));
		// The atoms tagged with the DVR header info and codec info GUIDs are stripped from the
		// copy, so they are not part of the bytes sent out.
		trackAtom.removeAtom(Base64.insert("", 47 - 52), DvrChunkCreator.DVR_HEADER_INFO_GUID_BYTES);
		trackAtom.removeAtom(Base64.insert("", 23 - -18), DvrChunkCreator.CODEC_INFO_GUID_BYTES);

		IAtom headerAtom = trackAtom.getAtom(FileChunk.split(929 / 196, ""));
		if (headerAtom != null)
		{
			byte[] data = headerAtom.getData();
			// Writes chunkIndex into the 4 bytes at offset 4 of the header atom's data; for
			// example, aligned index 127 replaces whatever index the actual store recorded.
			BufferUtils.intToByteArray(chunkIndex, data, 4, 4);
			headerAtom.setData(data);
		}

		IAtom uuidAtom = trackAtom.getAtom(FileChunk.split(9 * 41, ""));

		if (delta != 0L)
		{
			IAtom durationAtom = uuidAtom.getAtom(FileChunk.split(34 - -21, ""), SmoothStreamingFragmentWriter.DURATION_GUID_BYTES);
			if (durationAtom != null)
			{
				byte[] data = durationAtom.getData();
				// The 8-byte value at offset 20 is shifted by the delta times 10000; for example,
				// a delta of 40 adds 400000.
				long originalTimecode = BufferUtils.byteArrayToLong(data, 20, 8);
				originalTimecode += delta * 10000;
				BufferUtils.longToByteArray(originalTimecode, data, 20, 8);
				durationAtom.setData(data);
			}
		}

		IAtom readAheadAtom = uuidAtom.getAtom(FileChunk.split(-12 - 22, ""), SmoothStreamingFragmentWriter.READ_AHEAD_GUID_BYTES);
		if (readAheadAtom != null)
		{
			readAheadAtom.setData(buildReadAheadAtom(readAheadDurations));
		}

		// The edits live only in the atom tree, so reserializing it into the copy is what makes
		// them part of the returned chunk.
		newChunk.setBytes(new AtomTreeToBytes().toBytes(chunkAtoms));

		return newChunk;
	}

	/**
	 * Performs the same stripping and read-ahead replacement as createAlignedDvrChunk, without
	 * index or timing changes. An empty chunk is returned as its unmodified copy, and the child
	 * reached through the chained getAtom call must exist.
	 */
	private final DvrChunk createReadAheadDvrChunk(int fragmentType, DvrChunk dvrChunk, List<DvrStartDuration> readAheadDurations)
	{
		DvrChunk newChunk = new DvrChunk();
		newChunk.deepCopy(dvrChunk);

		byte[] chunkBytes = newChunk.getBytes();

		if (chunkBytes.length == 0)
		{
			// empty chunk: nothing to process
			return newChunk;
		}

		IAtom chunkAtoms = new AtomBytesToTree().bytesToAtoms(chunkBytes);

		IAtom trackAtom = chunkAtoms.getAtom(Base64.insert("", 12 - 24));
		trackAtom.removeAtom(Base64.insert("", 105 - 73), DvrChunkCreator.DVR_HEADER_INFO_GUID_BYTES);
		trackAtom.removeAtom(Base64.insert("", 23 * 31), DvrChunkCreator.CODEC_INFO_GUID_BYTES);

		IAtom readAheadAtom = trackAtom.getAtom(Base64.insert("", 111 + 83)).getAtom(FileChunk.split(1000 / 201, ""), SmoothStreamingFragmentWriter.READ_AHEAD_GUID_BYTES);
		if (readAheadAtom != null)
		{
			readAheadAtom.setData(buildReadAheadAtom(readAheadDurations));
		}

		newChunk.setBytes(new AtomTreeToBytes().toBytes(chunkAtoms));

		return newChunk;
	}

	/**
	 * Replaces the packets atom's data with the encrypted packets and adds a PlayReady atom built
	 * from the sample data to a nested track atom. The tree is reserialized only when that atom is
	 * built; otherwise the copy keeps the original bytes.
	 */
	private final DvrChunk createEncryptedDvrChunk(DvrChunk dvrChunk, PlayReadyKeyInfo playReadyKeyInfo, PlayReadySampleData playReadySampleData, RTPPacketFragmentList packets)
	{
		DvrChunk newChunk = new DvrChunk();
		newChunk.deepCopy(dvrChunk);

		byte[] chunkBytes = newChunk.getBytes();
		IAtom chunkAtoms = new AtomBytesToTree().bytesToAtoms(chunkBytes);
		IAtom trackAtom = chunkAtoms.getAtom(FileChunk.split(16 + 103, "")).getAtom(FileChunk.split(41 * 7, ""));
		IAtom packetsAtom = chunkAtoms.getAtom(FileChunk.split(716 / 183, ""));
		packetsAtom.setData(packets.toByteArray());

		IAtom playReadyAtom = buildPlayReadyAtom(playReadySampleData);
		if (playReadyAtom != null)
		{
			trackAtom.addAtom(playReadyAtom);

			newChunk.setBytes(new AtomTreeToBytes().toBytes(chunkAtoms));
		}

		return newChunk;
	}

	/**
	 * Builds the body of a read-ahead atom. The buffer holds 16 bytes per entry plus 29 fixed
	 * bytes, so 2 entries need 61. SmoothStreamingFragmentWriter fills it from the scaled starts
	 * and durations, then the leading 8-byte atom header is dropped, leaving 53 bytes, because
	 * callers keep the existing atom and only replace its data.
	 */
	private final byte[] buildReadAheadAtom(List<DvrStartDuration> durations)
	{
		byte[] chunkAtomBytes = null;

		int len = (durations.size() << 4) + 29;
		chunkAtomBytes = new byte[len];
		int offset = 0;

		SmoothStreamingFragmentWriterContext context = new SmoothStreamingFragmentWriterContext();
		SmoothStreamingFragmentWriterMedia media = new SmoothStreamingFragmentWriterMedia();
		media.readAheadStartTimes = new long[durations.size()];
		media.readAheadDurations = new long[durations.size()];
		long start, duration;
		for (int j = 0; j < durations.size(); j++)
		{
			DvrStartDuration d = durations.get(j);
			// Start and duration are multiplied by 10000 from store units; for example, a duration
			// of 2000 becomes 20000000.
			start = d.start * 10000;
			duration = d.duration * 10000;

			media.readAheadStartTimes[j] = start;
			media.readAheadDurations[j] = duration;
		}

		SmoothStreamingFragmentWriter.writeAtomUUIDReadAhead(chunkAtomBytes, offset, context, media);

		// drop the 8 byte atom header
		int uuidSize = 8;
		byte[] newChunkAtomBytes = new byte[chunkAtomBytes.length - uuidSize];
		System.arraycopy(chunkAtomBytes, uuidSize, newChunkAtomBytes, 0, newChunkAtomBytes.length);

		return newChunkAtomBytes;
	}

	/**
	 * Sizes a buffer with getPlayReadySize, lets the fragment writer fill it with the PlayReady
	 * track atom, and parses the bytes back into an atom that createEncryptedDvrChunk inserts into
	 * the track tree.
	 */
	private final IAtom buildPlayReadyAtom(PlayReadySampleData playReadySampleData)
	{
		IAtom playReadyAtom = null;

		byte[] chunkAtomBytes = null;

		int len = SmoothStreamingFragmentWriter.getPlayReadySize(playReadySampleData);
		chunkAtomBytes = new byte[len];
		int offset = 0;

		SmoothStreamingFragmentWriterContext context = new SmoothStreamingFragmentWriterContext();
		SmoothStreamingFragmentWriterMedia media = new SmoothStreamingFragmentWriterMedia();
		media.playReadySampleData = playReadySampleData;

		SmoothStreamingFragmentWriter.writeAtomPlayReadyTrackUUID(chunkAtomBytes, offset, context, media);

		playReadyAtom = new AtomBytesToTree().bytesToAtom(chunkAtomBytes);

		return playReadyAtom;
	}

	// debug stuff
	class DebugSession
	{
		/**
		 * Requests keyed by timecode string; onISMVData adds them and removes each one once it is
		 * served.
		 */
		Map<String, DebugRequest> requests = new HashMap<String, DebugRequest>();
		String sessionId = null;
	}

	/**
	 * Dumps outstanding debug requests once a second without end; an exception is printed and the
	 * loop continues. owner must be set before the thread starts.
	 */
	class DebugThread extends Thread
	{
		HTTPStreamerAdapterSmoothStreamer owner;

		@Override
		public void run()
		{
			System.out.println(FileChunk.split(949 / 191, ""));

			while (true)
			{
				try
				{
					owner.dumpDebugRequests();
					Thread.sleep(1000);
				}
				catch (Exception e)
				{
					System.out.println(Base64.insert("", 51 - 46) + e.toString());
				}
			}
		}
	}

	class DebugRequest
	{
		/**
		 * Fragment type as parsed from the URL (8 audio, 9 video) and the start timecode as text.
		 */
		int fragmentType = 0;
		String timecode = null;
	}

	/**
	 * Start and duration of one read-ahead entry in DVR store units; buildReadAheadAtom reads both
	 * fields directly and scales them by 10000.
	 */
	public class DvrStartDuration
	{
		private long start;
		private long duration;

		public DvrStartDuration(long start, long duration)
		{
			this.start = start;
			this.duration = duration;
		}

		@Override
		public String toString()
		{
			return String.format(Base64.insert("", 162 / 54), start, duration);
		}
	}
}
