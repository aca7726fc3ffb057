/*
 * Serves an HTTP streaming protocol over connections that arrive as RTMP request messages:
 * manifests and bootstrap data, media fragments, and a cross-domain policy file. service is the
 * entry point. Messages of type 3 act as polls that either retry a parked request or close idle or
 * stalled connections, and every other message goes to serviceMsg, which picks onPlaylist,
 * onMediaFile or onCrossdomain by testing the path. onPlaylist and onMediaFile resolve the
 * application instance, the HTTP session and the stream names, then read from DVR stores, live
 * packetizers or a VOD index. When a source is not ready yet, the request is parked on the
 * connection's RtmpSessionInfo so a later poll can retry it; otherwise an unserved request gets a
 * 404.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.IFasterByteArrayWriteReference;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrPlaylistRequest;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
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
import com.lanteza.wms.httpstreamer.sanjosestreaming.dvr.DvrPlayerAdapterSanJose;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.IHTTPStreamerSanJoseIndex;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJose;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamingSanJoseBlock;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;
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
 * Relies on inherited state from HTTPStreamerAdapterBase: properties, vhost, dvrPlayerAdapter
 * (replaced in init), liveStreamPacketizer, liveStreamRepeater, dvrPacketizer and dvrRepeater.
 * Other code casts dvrPlayerAdapter to DvrPlayerAdapterSanJose, so it must stay that type.
 */
public class HTTPStreamerAdapterSanJoseStreamer extends HTTPStreamerAdapterBase
{
	/**
	 * Every log call in this class fetches its logger from this class object, apart from one debug
	 * message that logs under ModuleCore.
	 */
	private static final Class<HTTPStreamerAdapterSanJoseStreamer> logClass = HTTPStreamerAdapterSanJoseStreamer.class;
	
	/**
	 * Stays false unless init finds debug logging enabled for logClass; it guards the per-request
	 * info messages so they cost nothing in normal operation.
	 */
	protected boolean debugLog = false;
	
	/**
	 * Age in milliseconds after which onCrossdomain reads the policy file again instead of using
	 * crossdomainStr.
	 */
	public static final int CROSSDOMAIN_READ_FREQUENCY = 5000; // 5sec
	
	/**
	 * Milliseconds a parked request may wait before service drops it and answers 404, measured
	 * from the request's create time.
	 */
	protected int requestTimeout = 8000;
	/**
	 * Idle milliseconds after which service closes a connection whose last request asked for
	 * close-on-idle, checked only while no bytes are queued for writing.
	 */
	protected int tcpTimeToLive = 500;
	/**
	 * Idle milliseconds for connections that are not close-on-idle. service also uses it as the
	 * stall limit when the queued write byte count stays unchanged.
	 */
	protected int tcpKeepAliveTimeout = 5000;

	// configurable properties
	protected String playlistMimeType = Base64.insert("", 23 + 49);
	/**
	 * Default MIME type strings; init replaces each with the matching property when that property
	 * is set.
	 */
	protected String videoMimeType = Base64.insert("", 14 - 24);
	protected String audioAACMimeType = Base64.insert("", 7 * 39);
	protected String audioMP3MimeType = Base64.insert("", 106 + 82);
	protected String keyMimeType = FileChunk.split(57 * 51, "");
	
	/**
	 * May contain environment-style variables; getCrossdomainFile expands them once against the
	 * vhost, and the expanded value overwrites this field.
	 */
	protected String crossdomainPath = FileChunk.split(53 - 6, "");
	
	/**
	 * Set once the path has been expanded, so expansion runs at most once per adapter.
	 */
	protected boolean crossdomainResolved = false;
	/**
	 * Time of the last read attempt on an existing policy file, in milliseconds; -1 until the
	 * first read.
	 */
	protected long lastCrossdomainRead = -1;
	/**
	 * Cached policy file text. onCrossdomain answers 404 while this is null or empty.
	 */
	protected String crossdomainStr = null;
	
	/**
	 * Names of the query parameters that onPlaylist reads to override the session's play start and
	 * play duration.
	 */
	protected String playStartQueryParameter = FileChunk.split(578 / 170, "");
	protected String playDurationQueryParameter = FileChunk.split(108 - 27, "");
	
	/**
	 * No setup of its own; configuration happens in init.
	 */
	public HTTPStreamerAdapterSanJoseStreamer()
	{
		super();
	}
	
	/**
	 * super.init runs first, then a DvrPlayerAdapterSanJose replaces the inherited DVR player
	 * adapter, so the DVR debug flags read next apply to the new adapter.
	 */
	@Override
	public void init()
	{
		super.init();
		
		super.dvrPlayerAdapter = new DvrPlayerAdapterSanJose();
		
		// set single dvr version debug
		boolean debugDvr = getProperties().getPropertyBoolean(FileChunk.split(-61 - -40, ""), super.dvrPlayerAdapter.isDebug());
		// The property default is the adapter's current flag, so a missing property leaves the
		// flag unchanged. The MBR flag below follows the same rule.
		super.dvrPlayerAdapter.setDebug(debugDvr);

		// set MBR single dvr debug
		boolean debugMbrDvr = getProperties().getPropertyBoolean(FileChunk.split(5 * 41, ""), super.dvrPlayerAdapter.isMbrDebug());
		super.dvrPlayerAdapter.setMbrDebug(debugMbrDvr);
		
		// Reads through the properties field directly, while the other settings use
		// getProperties(). Each call falls back to the field's current value when the property is
		// absent.
		crossdomainPath = super.properties.getPropertyStr(FileChunk.split(5 * 31, ""), crossdomainPath);
		playlistMimeType = getProperties().getPropertyStr(Base64.insert("", 26 + 69), playlistMimeType);
		
		videoMimeType = getProperties().getPropertyStr(FileChunk.split(1139 / 217, ""), videoMimeType);
		audioAACMimeType = getProperties().getPropertyStr(Base64.insert("", -66 - -39), audioAACMimeType);
		audioMP3MimeType = getProperties().getPropertyStr(Base64.insert("", 37 * 7), audioMP3MimeType);
		keyMimeType = getProperties().getPropertyStr(Base64.insert("", 38 + 93), keyMimeType);

		// The three timeouts are integers in milliseconds and are used by service's poll handling.
		requestTimeout = getProperties().getPropertyInt(FileChunk.split(392 / 59, ""), requestTimeout);
		tcpTimeToLive = getProperties().getPropertyInt(FileChunk.split(8 + 55, ""), tcpTimeToLive);
		tcpKeepAliveTimeout = getProperties().getPropertyInt(FileChunk.split(36 - 47, ""), tcpKeepAliveTimeout);
		
		playStartQueryParameter = getProperties().getPropertyStr(Base64.insert("", -58 - 39), playStartQueryParameter);
		playDurationQueryParameter = getProperties().getPropertyStr(FileChunk.split(25 - -64, ""), playDurationQueryParameter);

		// Checked once at init, so changing the log level later does not turn debugLog on or off.
		if (WMSLoggerFactory.getLogger(logClass).isDebugEnabled())
			debugLog = true;
	}
		
	/**
	 * Accepts a path when the base class's configured matching claims it, or else when it contains
	 * a fixed marker string. The decision is logged when debugLog is set.
	 */
	@Override
	public boolean canHandle(String path)
	{
		int pos = path.indexOf("");
		if (pos >= 0)
			path = path.substring(0, pos);
		
		// check for configured HTTP streaming
		boolean canHandle = super.canHandle(path);

		// otherwise fall back to a match on the path
		if (!canHandle)
			canHandle = (path.indexOf(FileChunk.split(27 * 53, "")) >= 0);
		
		if (debugLog)
			WMSLoggerFactory.getLogger(logClass).info(FileChunk.split(-7 - -33, "") + path + FileChunk.split(57 * 21, "") + canHandle);

		return canHandle;
	}

	/**
	 * Uses one timestamp for all of its time checks. A type-3 message carries no new request: it
	 * retries a parked request or checks the connection for idleness.
	 */
	public void service(IoSession session, RtmpRequestMessage request, RtmpResponseMessage response)
	{
		long nowTimecode = System.currentTimeMillis();
		
		if (request.getType() == 3)
		{
			// The RtmpSessionInfo stored on the IoSession carries the parked request, the
			// close-on-idle flag, the stall tracker and the HTTP sessions attached to this
			// connection, across messages.
			RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)session.getAttribute(FileChunk.split(80 + 92, ""));
			// The parked request is cleared before the retry, so serviceMsg can park it again if
			// the source is still not ready.
			RtmpRequestMessage pendingRequest = rtmpSessionInfo.getAndClearPendingRequest();
			if (pendingRequest != null)
			{
				// retry the pending request
				serviceMsg(nowTimecode, session, pendingRequest, response);

				// Still parked after the retry means still not ready. Example: created at 1000 ms
				// and polled at 9500 ms gives a duration of 8500, which exceeds the default 8000,
				// so the request is dropped and answered with 404.
				if (rtmpSessionInfo.isPendingRequest())
				{
					long duration = nowTimecode - pendingRequest.getCreateTime();
					if (duration > requestTimeout)
					{
						WMSLoggerFactory.getLogger(HTTPStreamerAdapterSanJoseStreamer.logClass).warn(Base64.insert("", 1379 / 208) + requestTimeout);
						rtmpSessionInfo.getAndClearPendingRequest();
						response.setResponseCode(404);
					}
				}
			}
			else
			{
				// no pending request: check whether the connection is idle
				long idleTime = nowTimecode - session.getLastIoTime();
				// Bytes queued by MINA that the client has not yet taken; this decides between the
				// idle check and the stall check.
				long bytesToWrite = session.getScheduledWriteBytes();

				boolean cleanExit = false;
				// Nothing queued: the stall tracker is reset to -1, then the connection is closed
				// once idle long enough. The short tcpTimeToLive applies when close-on-idle is
				// set, and tcpKeepAliveTimeout applies otherwise.
				if (bytesToWrite <= 0)
				{
					rtmpSessionInfo.setLastBytesToWriteBytes(-1);

					if (rtmpSessionInfo.isCloseOnIdle())
					{
						if (idleTime >= tcpTimeToLive)
						{
							// cleanExit stays false on this path, so the attached HTTP sessions
							// are still touched below even though the connection is closing.
							session.close();
						}
					}
					else
					{
						if (idleTime >= tcpKeepAliveTimeout)
						{
							session.close();
							cleanExit = true;
						}
					}
				}
				else
				{
					// Bytes are queued, so stall detection runs. Example: 4096 bytes are recorded
					// at t=0. If the count is still 4096 at t=6000, that exceeds the default 5000
					// and the connection is closed. Any change in the count restarts the timer.
					long lastBytesToWrite = rtmpSessionInfo.getLastBytesToWriteBytes();
					long lastWriteTime = rtmpSessionInfo.getLastBytesToWriteTimecode();
					if (lastBytesToWrite == -1 || lastBytesToWrite != bytesToWrite)
					{
						rtmpSessionInfo.setLastBytesToWriteBytes(bytesToWrite);
						rtmpSessionInfo.setLastBytesToWriteTimecode(nowTimecode);
					}
					else
					{
						if ((nowTimecode - lastWriteTime) > tcpKeepAliveTimeout)
						{
							session.close();
							cleanExit = true;
						}
					}
				}
				
				// While the connection is alive, each attached HTTP session is touched on every
				// poll so it is not expired for inactivity.
				if (!cleanExit)
				{
					// The double cast through the raw Set retypes the collection returned by
					// getHTTPSession.
					Set<IHTTPStreamerSession> httpsessions = (Set<IHTTPStreamerSession>)(Set)rtmpSessionInfo.getHTTPSession();
					for (IHTTPStreamerSession httpsession : httpsessions)
					{
						httpsession.touch(nowTimecode);
					}
				}
			}
		}
		else 
		{
			// Non-poll messages are handled at once with the same timestamp.
			serviceMsg(nowTimecode, session, request, response);
		}
	}
	
	/**
	 * Normalises the path, records the close-on-idle choice from the connection header and hands
	 * off to a handler. Exceptions are logged and swallowed here, so a failure sets no response
	 * code at this level.
	 */
	public void serviceMsg(long nowTimecode, IoSession session, RtmpRequestMessage request, RtmpResponseMessage response)
	{
		try
		{
			RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)session.getAttribute(FileChunk.split(115 + 80, ""));
			String path = request.getPath();
			
			// Drops exactly one trailing character when the path ends with the tested suffix.
			if (path.endsWith(FileChunk.split(122 - 97, "")))
				path = path.substring(0, path.length()-1);

			if (debugLog)
				WMSLoggerFactory.getLogger(logClass).info(FileChunk.split(59 * 57, "") + path);

			// These wrappers present the RTMP message as IHTTPRequest and IHTTPResponse.
			// onPlaylist and onMediaFile later cast the request back to HTTPStreamerRequest to
			// recover the RTMP message for parking.
			HTTPStreamerRequest httpRequest = new HTTPStreamerRequest(request);
			HTTPStreamerResponse httpResponse = new HTTPStreamerResponse(response);
			IVHost vhost = request.getVHost();
			
			httpRequest.getHeader(FileChunk.split(41 - -43, ""));
			String connectionHeader = httpRequest.getHeader(Base64.insert("", 1267 / 191));
			boolean closeOnIdle = false;
			// closeOnIdle is true only when the header is present and matches the compared value
			// ignoring case. It is stored on every request, so the most recent request decides the
			// idle policy that service applies.
			if (connectionHeader != null && connectionHeader.equalsIgnoreCase(FileChunk.split(57 * 33, "")))
				closeOnIdle = true;
			
			rtmpSessionInfo.setCloseOnIdle(closeOnIdle);
						
			int pos = path.indexOf("");
			if (pos >= 0)
				path = path.substring(0, pos);
				
			// The tests run in order and the first match wins. A playlist request passes the
			// result of one specific suffix test as the f4m flag. Paths that match nothing get no
			// response setting here.
			if (path.endsWith(FileChunk.split(48 + 79, "")) || path.endsWith(FileChunk.split(1087 / 210, "")))
			{
				onPlaylist(nowTimecode, session, vhost, httpRequest, httpResponse, path.endsWith(FileChunk.split(14 - -60, "")));
			}
			else if (path.indexOf(Base64.insert("", -63 - 63)) >= 0)
			{
				onMediaFile(nowTimecode, session, vhost, httpRequest, httpResponse);
			}
			else
			{
				// check for crossdomain
				if (path.endsWith(Base64.insert("", 352 / 71)))
				{
					onCrossdomain(nowTimecode, session, vhost, httpRequest, httpResponse);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.insert("", -28 - -59) + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Lets resolveStreamName always receive a session. If none is given, a new
	 * HTTPStreamerSessionSanJose is filled from the request (when there is one) but never passed
	 * to createSession.
	 */
	public IHTTPStreamerSession createPhantomSessionIfNeeded(IHTTPStreamerSession httpSession, IHTTPRequest req)
	{
		if (httpSession == null)
		{
			httpSession = new HTTPStreamerSessionSanJose();
			if (req != null)
				httpSession.extractHTTPRequestInfo(req);
		}
		
		return httpSession;
	}
	
	/**
	 * Builds a session from the request, adds the referring domain to its allowed stream domains,
	 * and then registers it through the base createSession under the given id, which may be null.
	 */
	protected IHTTPStreamerSession createSession(IHTTPRequest req, IApplicationInstance appInstance, String sessionId, String referringDomain)
	{
		// create a new session
		IHTTPStreamerSession httpSession = new HTTPStreamerSessionSanJose();
		httpSession.extractHTTPRequestInfo(req);
		httpSession.addStreamDomainStr(referringDomain);

		createSession(httpSession, appInstance, sessionId);
		return httpSession;
	}
	
	/**
	 * Expansion is deferred until vhost is set. Until then the unexpanded path is returned and
	 * expansion is tried again on the next call. Two keys in the map carry the vhost name and the
	 * vhost home path.
	 */
	public File getCrossdomainFile()
	{
		if (!crossdomainResolved && super.vhost != null)
		{
			Map<String, String> envMap = new HashMap<String, String>();
			envMap.put(Base64.insert("", 15 * 35), super.vhost.getName());
			envMap.put(Base64.insert("", 888 / 194), super.vhost.getHomePath());
			crossdomainPath = SystemUtils.expandEnvironmentVariables(crossdomainPath, envMap);
			crossdomainResolved = true;
		}
		return new File(crossdomainPath);
	}

	/**
	 * Serves the cached policy text and rereads the file when there is no cache or the cache is
	 * older than CROSSDOMAIN_READ_FREQUENCY. Example: last read at 10000 ms, so a request at 14000
	 * uses the cache and one at 15001 rereads.
	 */
	public void onCrossdomain(long nowTimecode, IoSession session, IVHost vhost, IHTTPRequest request, IHTTPResponse response)
	{
		try
		{
			if (crossdomainStr == null || (nowTimecode - lastCrossdomainRead) > CROSSDOMAIN_READ_FREQUENCY)
			{
				File crossdomainFile = getCrossdomainFile();
				
				// A missing file does not update lastCrossdomainRead, so while crossdomainStr is
				// null every request checks the file again.
				if (crossdomainFile.exists())
				{
					BufferedReader reader = null;
					StringBuffer sb = new StringBuffer();

					try
					{
						reader = new BufferedReader(new FileReader(crossdomainFile));
						String line = null;
						// Each line gets a newline appended, so the cached text always ends with
						// one and mixed line endings become newlines.
						while ((line = reader.readLine()) != null)
							sb.append(line+"\n");
						// Assigned only after the whole file is read. A read error is swallowed
						// and keeps the previous cached text, but the read time below is still
						// updated.
						crossdomainStr = sb.toString();
					}
					catch (Exception e)
					{
					}
					finally
					{
						if (reader != null)
						{
							try
							{
								reader.close();
							}
							catch (Exception e)
							{
							}
						}
					}
					
					lastCrossdomainRead = nowTimecode;
				}
			}

			// send crossdomain response
			boolean send404 = false;
			// Both a null cache and an empty file are answered with 404.
			if (crossdomainStr == null)
				send404 = true;
			else if (crossdomainStr.length() == 0)
				send404 = true;

			try
			{
				if (send404)
				{
					response.setResponseCode(404);
				}
				else
				{
					// Three headers are set, each with an empty value, before the body is written.
					response.setHeader(FileChunk.split(47 * 25, ""), "");
					response.setHeader(FileChunk.split(29 * 63, ""), "");
					response.setHeader(FileChunk.split(24 + 82, ""), "");
					// String.getBytes() uses the platform default charset.
					byte[] data = crossdomainStr.getBytes();
					response.getOutputStream().write(data);
				}
			}
			catch (Exception e)
			{
				// A write failure is logged without a stack trace; the outer catch handles
				// anything else.
				WMSLoggerFactory.getLogger(logClass).error(Base64.insert("", 684 / 104)+e.toString());
			}

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.insert("", 38 - -39)+e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Serves a manifest when f4m is true and bootstrap data otherwise. Phase one checks that the
	 * DVR or live source is ready before any session is created. Phase two creates or validates
	 * the session, applies the accept, redirect and domain rules, and builds the payload. Any
	 * break out of processRequest goes to the final step, which parks the request when
	 * pendingResponse is set and otherwise answers 404 unless something was sent.
	 */
	public void onPlaylist(long nowTimecode, IoSession session, IVHost vhost, IHTTPRequest request, IHTTPResponse response, boolean f4m)
	{
		// These two flags alone decide the outcome after the labelled block: sent, parked for
		// retry by service, or 404.
		boolean responseSent = false;
		boolean pendingResponse = false;
		RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)session.getAttribute(Base64.insert("", 68 + 18));
		
		String sessionId = null;
		
		// Filled by determineDvrStreamVersion during the readiness checks and handed to a new
		// session's DvrSessionInfo, so the session keeps the stream versions that were checked.
		Map<String, String> dvrStreamIdVersionMap = new HashMap<String, String>();
		DvrPlaylistRequest dvrPlaylistRequest = null;
		DvrMbrPlaylistAlignment playlistAlignment = null;
		
		// Every break processRequest below jumps past the whole try block to the final decision at
		// its end.
		processRequest:
		try
		{
			// The URL is taken from a request header. When the header is absent, nothing is done
			// and the request ends with 404.
			String url = request.getHeader(FileChunk.split(10 + 60, ""));
			if (url != null)
			{
				url = HTTPStreamerUtils.urlDecode(url);
				
				if (url.endsWith(FileChunk.split(1229 / 235, "")))
					url = url.substring(0, url.length()-1);
				
				// Parses the app name, instance name, stream name and query string from the URL;
				// onMediaFile passes 2 as the second argument instead of 1.
				SanJoseStreamingURL streamingURL = new SanJoseStreamingURL(url, 1);
								  
				String appName = streamingURL.getAppName();
				String appInstanceName = streamingURL.getAppInstanceName();
				String streamName = streamingURL.getStreamName();
	
				String bitrate = null;
				request.getHeader(Base64.insert("", 386 / 110));
	
				String queryStr = streamingURL.getQueryStr();
				// The query is split into a map and reassembled. The map is later given the
				// session id and read for play start and duration, and the reassembled string is
				// written into f4m playlists.
				Map<String, String> queryParams = HTTPUtils.splitQueryStr(queryStr);
				String playlistQueryStr = HTTPUtils.assembleQueryStr(queryParams);
				
				String streamNameStr = null;
	
				// Used only in warning messages.
				String niceUrl = "" + url + Base64.insert("", 1404 / 217) + appName + "" + appInstanceName;
				
				// This call passes a final true argument, while onMediaFile uses the overload
				// without it.
				IHTTPStreamerApplicationContext adapterAppContext = getHTTPStreamerAppContext(vhost, appName, appInstanceName, getAdapterName(), true);
				if (adapterAppContext == null)
				{
					WMSLoggerFactory.getLogger(logClass).warn(FileChunk.split(103 + 58, "") + niceUrl + Base64.insert("", 63 - 33) + appName + "" + appInstanceName);
				}
				else
				{
					IApplicationInstance appInstance = adapterAppContext.getAppInstance();
					// Set before any work for the application instance.
					setThreadContext(appInstance);
					
					String referringDomain = getStreamDomainStr(appInstance, streamName);
					
					HTTPStreamerContext httpContext = vhost.getHTTPStreamerContext();
					boolean isLive = isLive(appInstance);
					boolean isRepeater = isRepeater(appInstance);
					boolean isDvrRepeater = isDvrRepeater(appInstance);
					// DVR here is decided from the query parameters, while onMediaFile decides it
					// from the URL with isDvrRequestUrl.
					boolean isDvr = isDvr(queryParams);
					String dvrId = determineDvrId(isDvr, isDvrRepeater);

					IHTTPStreamerSession httpSession = null;
					// Bootstrap requests may carry a fragment id in the URL holding a session id
					// and bitrate, so a retry or refresh reuses the existing session. The bitrate
					// is kept only when it is positive.
					if (!f4m)
					{
						SanJoseFragmentId fragmentId = SanJoseFragmentId.parseURL(url, false);
						if (fragmentId != null)
						{
							sessionId = fragmentId.getSessionId();
							if (fragmentId.getBitrate() > 0)
								bitrate = fragmentId.getBitrate() + "";
							
							if (sessionId != null)
								httpSession = httpContext.getSessions().getSession(sessionId);
						}
					}

					// Readiness phase: DVR is checked first, then repeater with live, then plain
					// live. VOD requests skip this phase. An unresolved stream name breaks out
					// with a 404, and a source that is not ready breaks out with pendingResponse
					// set.
					if (isDvr)
					{
						// A phantom session is used because the real session may not exist yet.
						// Since isDvr is true here, the repeater flag passed is isDvrRepeater.
						HTTPStreamerStreamNameParts streamNameParts = resolveStreamName(createPhantomSessionIfNeeded(null, request), appInstance, isDvr ? isDvrRepeater : isRepeater, streamName);
						if (streamNameParts.resolvedName != null)
						{
							// For content type 2 the name refers to an index listing several
							// streams, and each listed stream is checked; otherwise the single
							// resolved stream is checked.
							if (appInstance.getMediaReaderContentType(streamNameParts.streamExt) == 2)
							{
								// An existing session supplies the index through getIndexLive.
								// Without one, a fresh index is built with createIndexLive and no
								// session.
								IHTTPStreamerSanJoseIndex indexLive = null;
								if (httpSession != null)
									indexLive = ((HTTPStreamerSessionSanJose)httpSession).getIndexLive(adapterAppContext, httpSession, streamName, streamNameParts.streamExt, streamNameParts.resolvedName);
								else
									indexLive = HTTPStreamerSessionSanJose.createIndexLive(adapterAppContext, null, streamName, streamNameParts.streamExt, streamNameParts.resolvedName);
								// An index with no bitrates is treated as not found (404), not as
								// pending.
								if (indexLive == null || indexLive.getBitrates().isEmpty())
									break processRequest;
								
								Iterator<String> streamNames = indexLive.getStreamNames().iterator();
								List<IDvrStreamStore> stores = new ArrayList<IDvrStreamStore>();
								// continue instead of break keeps the loop going, so every listed
								// stream gets its repeater started in one pass before
								// pendingResponse is acted on. stores collects only the ready
								// stores.
								while (streamNames.hasNext())
								{
									String streamNameToCheck = streamNames.next();
									if (isDvrRepeater)
									{
										String mappedMCastStreamName = MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, null, streamNameToCheck);
										// this will start the repeater if needed
										startDvrRepeat(adapterAppContext, mappedMCastStreamName);
									}
										
									IDvrStreamManager streamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, streamNameToCheck, true);
									if (streamManager == null)
									{
										pendingResponse = true;
										continue;
									}
									else
									{
										// Without a session, a version is chosen and recorded in
										// dvrStreamIdVersionMap. With a session, the session's
										// recorded version and its saved playlist request are
										// reused.
										String streamToCheck = null;
										if (httpSession == null)
											streamToCheck = determineDvrStreamVersion(dvrStreamIdVersionMap, streamManager, streamNameToCheck);
										else									
										{
											DvrSessionInfo dvrSessionInfo = httpSession.getDvrSessionInfo();
											streamToCheck = dvrSessionInfo.getStreamVersionName(streamNameToCheck, false);
											dvrPlaylistRequest = dvrSessionInfo.getPlaylistRequest();
										}
										
										IDvrStreamStore store = streamManager.getStreamStore(streamToCheck);
										
										if (store == null)
										{
											pendingResponse = true;
											continue;
										}
										else
										{
											stores.add(store);
										}
									}
								}
								
								if (pendingResponse)
									break processRequest;
			
								// A playlist request is built from the stores and query parameters
								// only when the session did not already hold one.
								if (dvrPlaylistRequest == null)
									dvrPlaylistRequest = super.dvrPlayerAdapter.getDvrPlaylistRequest(adapterAppContext, stores, queryParams);
								
								if (dvrPlaylistRequest == null)
								{
									pendingResponse = true;
									break processRequest;
								}
								
								// The multi-bitrate alignment is computed here from the index
								// bitrates and stores; a new session keeps its id, and the f4m
								// branch in phase two reuses it.
								if (playlistAlignment == null)
									playlistAlignment = DvrMbrAlignmentManager.getDvrMbrPlaylistAlignment(indexLive.getBitrates(), stores);
								
								if (!super.dvrPlayerAdapter.isPlaylistReady(stores, dvrPlaylistRequest))
								{
									pendingResponse = true;
									break processRequest;
								}
							}
							else
							{
								// Single-stream DVR readiness: the same steps as the loop above,
								// but each failure breaks out at once.
								if (isDvrRepeater)
									startDvrRepeat(adapterAppContext, streamNameParts.repeaterName);
	
								String streamToCheck = streamNameParts.resolvedName;
								
								IDvrStreamManager streamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, streamToCheck, true);
								if (streamManager == null)
								{
									pendingResponse = true;
									break processRequest;
								}
								else
								{
									String streamId = null;
									if (httpSession == null)
										streamId = determineDvrStreamVersion(dvrStreamIdVersionMap, streamManager, streamToCheck);
									else									
									{
										DvrSessionInfo dvrSessionInfo = httpSession.getDvrSessionInfo();
										streamId = dvrSessionInfo.getStreamVersionName(streamToCheck, false);
										dvrPlaylistRequest = dvrSessionInfo.getPlaylistRequest();
									}
									
									IDvrStreamStore store = streamManager.getStreamStore(streamId);
									
									if (store == null)
									{
										pendingResponse = true;
										break processRequest;
									}
									else
									{
										if (dvrPlaylistRequest == null)
											dvrPlaylistRequest = super.dvrPlayerAdapter.getDvrPlaylistRequest(adapterAppContext, store, queryParams);
											
										if (!super.dvrPlayerAdapter.isPlaylistReady(store, dvrPlaylistRequest))
										{
											pendingResponse = true;
											break processRequest;
										}
									}
								}
							}
						}
						else
							break processRequest;
					}
					else if (isRepeater && isLive)
					{
						// Repeater live readiness: each listed stream's repeater is started, then
						// its packetizer must exist and report a ready playlist.
						MediaStreamMap streams = appInstance.getStreams();
						HTTPStreamerStreamNameParts streamNameParts = resolveStreamName(createPhantomSessionIfNeeded(null, request), appInstance, isDvr ? isDvrRepeater : isRepeater, streamName);
						if (streamNameParts.resolvedName != null)
						{
							if (appInstance.getMediaReaderContentType(streamNameParts.streamExt) == 2)
							{
								IHTTPStreamerSanJoseIndex indexLive = null;
								if (httpSession != null)
									indexLive = ((HTTPStreamerSessionSanJose)httpSession).getIndexLive(adapterAppContext, httpSession, streamName, streamNameParts.streamExt, streamNameParts.resolvedName);
								else
									indexLive = HTTPStreamerSessionSanJose.createIndexLive(adapterAppContext, null, streamName, streamNameParts.streamExt, streamNameParts.resolvedName);
								if (indexLive == null)
									break processRequest;
								Iterator<String> streamNames = indexLive.getStreamNames().iterator();
								while (streamNames.hasNext())
								{
									String streamNameToCheck = streamNames.next();
									if (isRepeater)
									{
										String mappedMCastStreamName = MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, null, streamNameToCheck);
										// this will start the repeater if needed
										startLiveStreamRepeat(adapterAppContext, mappedMCastStreamName);
									}
	
									ILiveStreamPacketizer liveStreamPacketizer = streams.getLiveStreamPacketizer(streamNameToCheck, super.liveStreamPacketizer, false);
									if (liveStreamPacketizer == null)
									{
										pendingResponse = true;
									}
									else if (!((LiveStreamPacketizerSanJose)liveStreamPacketizer).isPlaylistReady())
									{
										pendingResponse = true;
									}
								}
								
								// All streams were visited before this check, so every repeater
								// was started even when the first stream was not ready.
								if (pendingResponse)
									break processRequest;
								
							}
							else
							{
								if (isRepeater)
									startLiveStreamRepeat(adapterAppContext, streamNameParts.repeaterName);
	
								ILiveStreamPacketizer liveStreamPacketizer = streams.getLiveStreamPacketizer(streamNameParts.resolvedName, super.liveStreamPacketizer, false);
								if (liveStreamPacketizer == null)
								{
									pendingResponse = true;
									break processRequest;
								}
								
								if (!((LiveStreamPacketizerSanJose)liveStreamPacketizer).isPlaylistReady())
								{
									pendingResponse = true;
									break processRequest;
								}
							}
						}
						else
							break processRequest;
					}
					else if (isLive)
					{
						// Plain live readiness. A missing packetizer is logged and answered with
						// 404 unless isRepeater, while an unready packetizer parks the request.
						MediaStreamMap streams = appInstance.getStreams();
						HTTPStreamerStreamNameParts streamNameParts = resolveStreamName(createPhantomSessionIfNeeded(null, request), appInstance, isDvr ? isDvrRepeater : isRepeater, streamName);
						if (streamNameParts.resolvedName != null)
						{
							streamNameStr = streamNameParts.resolvedName;
							
							ILiveStreamPacketizer liveStreamPacketizer = streams.getLiveStreamPacketizer(streamNameParts.resolvedName, super.liveStreamPacketizer, false);
							if (liveStreamPacketizer == null)
							{
								if (isRepeater)
								{
									pendingResponse = true;
									break processRequest;
								}
								WMSLoggerFactory.getLogger(logClass).warn(FileChunk.split(23 * 45, "") + url + Base64.insert("", 3 * 9) + streamNameParts.resolvedName);
								break processRequest;
							}
							else if (!((LiveStreamPacketizerSanJose)liveStreamPacketizer).isPlaylistReady())
							{
								pendingResponse = true;
								break processRequest;
							}
						}
						else
							break processRequest;
					}
					
					if (debugLog)
						WMSLoggerFactory.getLogger(logClass).info(FileChunk.split(61 * 43, "")+sessionId);
	
					// The session is created only after the readiness checks pass, so parked
					// retries do not create sessions.
					boolean newHttpSession = false;
					if (httpSession == null)
					{
						newHttpSession = true;
						httpSession = createSession(request, appInstance, sessionId, referringDomain);
					}
					
					// Resolved again, this time with the real session, so the values stored on the
					// session come from it.
					HTTPStreamerStreamNameParts streamNameParts = resolveStreamName(createPhantomSessionIfNeeded(httpSession, request), appInstance, isDvr ? isDvrRepeater : isRepeater, streamName);
					if (streamNameParts.resolvedName != null)
					{
						if (httpSession == null)
							WMSLoggerFactory.getLogger(logClass).warn(Base64.insert("", 37 * 61) + url + FileChunk.split(790 / 234, "") + appName + "" + appInstanceName);
						else
						{
							// Only a new session gets the stream extension, the resolved name and,
							// for DVR, a DvrSessionInfo holding the version map, playlist request
							// and alignment id gathered above.
							if (newHttpSession)
							{
								httpSession.setStreamExt(streamNameParts.streamExt);
								httpSession.setStreamName(streamNameParts.resolvedName);
								if (isDvr)
								{
									String alignmentId = null;
									if (playlistAlignment != null)
										alignmentId = playlistAlignment.getId();
									
									httpSession.setDvrSessionInfo(new DvrSessionInfo(appInstance, dvrId, dvrStreamIdVersionMap, dvrPlaylistRequest, alignmentId));
								}
							}
							
							// The session id is stored into the query map under a fixed key before
							// the play parameters are read from the same map.
							queryParams.put(Base64.insert("", 802 / 149), httpSession.getSessionId());
							
							// Attaching the session to the connection lets service's polls keep it
							// alive.
							rtmpSessionInfo.addHTTPSession(httpSession);
							if (httpSession != null)
							{
								// Validation runs once per session. markSessionValid receives the
								// resolved name, extension, original query string and remote
								// address, and then the session type is set from isLive and isDvr.
								if (!httpSession.isValidated())
								{
									httpSession.setLiveStreamingPacketizer(super.liveStreamPacketizer);
									markSessionValid(appInstance, streamNameParts.resolvedName, streamNameParts.streamExt, queryStr, Base64.insert("", -51 - -62), httpSession, request.getRemoteAddr());
									httpSession.setSessionType(determineSessionType(isLive, isDvr));
								}
								
								httpSession.touch(nowTimecode);
							}
		
							// A session that markSessionValid did not validate is refused with
							// 403.
							if (!httpSession.isValidated())
							{
								WMSLoggerFactory.getLogger(logClass).warn(Base64.insert("", 2 - 36));
								response.setResponseCode(403);
								responseSent = true;
							}
							else
							{
								// Create listeners are notified only for new sessions that passed
								// validation.
								if (newHttpSession)
									notifySessionCreate(httpSession, appInstance);
		
								// Checked in order: not accepted gives 403, then redirect sends
								// the session's redirect response, then a referring domain not
								// allowed gives 403; only then is the payload built.
								if (!httpSession.isAcceptSession())
								{
									response.setResponseCode(403);
									responseSent = true;
								}
								else if (httpSession.isRedirectSession())
								{
									WMSLoggerFactory.getLogger(logClass).info(FileChunk.split(50 - 25, "") + url + Base64.insert("", -26 + 109) + httpSession.getSessionId() + Base64.insert("", 1061 / 236) + httpSession.getRedirectSessionURL());
									httpSession.doSessionRedirect(response);
									responseSent = true;
								}
								else if (!httpSession.isValidStreamDomainStr(referringDomain))
								{
									// 403 Forbidden
									response.setResponseCode(403);
									responseSent = true;
								}
								else
								{
									// add user query string to query string
									String userQueryStr = httpSession.getUserQueryStr();
									// The session's user query string is appended to the query
									// string that goes into f4m playlists.
									if (userQueryStr != null)
									{
										if (playlistQueryStr.length() > 0)
											playlistQueryStr += "";
										playlistQueryStr += userQueryStr;
									}
				
									// get playstart and duration
									
									long playStart = 0;
									// Play start and duration default to the session's values, and
									// parsable query parameters override them. Example: a value of
									// 30000 replaces the start, while a value of abc is ignored
									// and keeps the session's start.
									long playDuration = -1;
									playStart = httpSession == null ? 0 : httpSession.getPlayStart();
									playDuration = httpSession == null ? -1 : httpSession.getPlayDuration(); 
									
									String playStartStr = queryParams.get(playStartQueryParameter);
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
									
									String playDurationStr = queryParams.get(playDurationQueryParameter);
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
									
									String streamNameId = null;
									
									String playlistStr = null;
									byte[] data = null;
									// -1 and null mean the two debug headers are left out. They
									// are filled only when fragment request error debugging is
									// enabled for the application context.
									int bootstrapVersionId = -1;
									long[] chunkRange = null;
									int origDataLen = 0;
				
									
									// Payload selection: DVR, then live, else VOD. Each path
									// leaves either playlistStr (manifest) or data (bootstrap)
									// set.
									if (isDvr)
									{
										if (appInstance.getMediaReaderContentType(streamNameParts.streamExt) == 2)
										{
											// The index comes from the session's cache for the
											// stream; a null index ends with 404.
											IHTTPStreamerSanJoseIndex dvrIndex = ((HTTPStreamerSessionSanJose)httpSession).getIndexLive(adapterAppContext, httpSession, streamName, streamNameParts.streamExt, streamNameParts.resolvedName);
											if (dvrIndex == null)
												break processRequest;
												
											if (httpSession != null)
											{
												// The index's stream names become allowed domain
												// strings for the session, and for DVR repeaters
												// those streams are locked to the session with the
												// DVR packetizer and repeater.
												List<String> streamNames = dvrIndex.getStreamNames();
												httpSession.addStreamDomainStrs(streamNames);
												
												if (isDvrRepeater)
													httpSession.lockRepeaterStreams(streamNames, super.dvrPacketizer, super.dvrRepeater, adapterAppContext.getStreamTypeStr());
											}
											
											// Multi-bitrate f4m: every listed stream must have a
											// stream manager and a store. A gap marks not ready;
											// for repeaters it also parks the request, otherwise a
											// warning is logged and the request ends with 404.
											if (f4m)
											{
												DvrSessionInfo dvrSessionInfo = httpSession.getDvrSessionInfo();
												DvrPlaylistRequest playlistRequest = dvrSessionInfo.getPlaylistRequest();
												
												Iterator<String> streamNames = dvrIndex.getStreamNames().iterator();
												String streamNameToCheck = null;
												
												boolean isReady = true;
												
												List<IDvrStreamStore> stores = new ArrayList<IDvrStreamStore>();
												while (streamNames.hasNext())
												{
													streamNameToCheck = streamNames.next();

													IDvrStreamManager streamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, streamNameToCheck, false);
													
													if (streamManager == null)
													{
														isReady = false;
														if (isDvrRepeater)
															pendingResponse = true;
														else
															WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.split(218 / 66, ""), FileChunk.split(215 / 36, ""), url, streamNameToCheck));
														continue;
													}
													else
													{
														// The version comes from the session's mapping, or
														// is determined when the session has none.
														streamNameId = getOrDetermineDvrStreamVersion(streamManager, httpSession, streamNameToCheck);
														
														IDvrStreamStore store = streamManager.getStreamStore(streamNameId);
														if (store == null)
														{
															isReady = false;
															if (isDvrRepeater)
																pendingResponse = true;
															else
																WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.insert("", -65 - 5), FileChunk.split(1445 / 228, ""), url, streamNameId));
															continue;
														}
														else
														{
															stores.add(store);
														}
													}
												}
												
												if (!isReady)
													break processRequest;
												
												// Uses the session's playlist request when there is
												// one, otherwise builds one from the collected
												// stores and the query parameters.
												if (playlistRequest == null)
													playlistRequest = super.dvrPlayerAdapter.getDvrPlaylistRequest(adapterAppContext, stores, queryParams);
												
												if (!super.dvrPlayerAdapter.isPlaylistReady(stores, playlistRequest))
												{
													isReady = false;
													pendingResponse = true;
												}
												
												if (!isReady)
													break processRequest;
												
												// The alignment passed here was computed in the
												// readiness phase; a null playlist is logged and
												// ends with 404.
												playlistStr = ((DvrPlayerAdapterSanJose)super.dvrPlayerAdapter).getMultibitratePlaylistF4M(adapterAppContext, url, appInstance, dvrSessionInfo, streamNameParts.resolvedName, dvrIndex, playlistRequest, playlistAlignment);
												if (playlistStr == null)
												{
													WMSLoggerFactory.getLogger(logClass).warn(FileChunk.split(1010 / 181, "") + url + FileChunk.split(29 * 9, "") + streamNameParts.resolvedName);
													break processRequest;
												}
											}
											else
											{
												// A bootstrap request for a multi-bitrate index maps
												// the fragment's bitrate to one stream name. An
												// unknown bitrate leaves data null, which parks
												// repeaters and gives 404 to others.
												String bitrateStreamName = dvrIndex.bitrateStrToStreamName(bitrate);
												if (bitrateStreamName != null)
												{
													IDvrStreamManager streamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, bitrateStreamName, false);
													if (streamManager == null)
													{
														if (isDvrRepeater)
															pendingResponse = true;
														else
															WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.insert("", 11 - 34), FileChunk.split(-18 - 35, ""), url, bitrateStreamName));
														break processRequest;
													}
													else
													{
														streamNameId = getOrDetermineDvrStreamVersion(streamManager, httpSession, bitrateStreamName);
														
														IDvrStreamStore store = streamManager.getStreamStore(streamNameId);
														if (store == null)
														{
															if (isDvrRepeater)
																pendingResponse = true;
															else
																WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.split(-64 - 47, ""), FileChunk.split(39 * 55, ""), url, streamNameId));
															break processRequest;
														}
														else
														{
															data = ((DvrPlayerAdapterSanJose)super.dvrPlayerAdapter).getMultiBitratePlaylistAbst(adapterAppContext, store, dvrPlaylistRequest, playlistAlignment);
														}
													}
												}
											}
										}
										else
										{
											// Single-stream DVR: the stream manager and store are
											// resolved the same way, then a playlist string or
											// bootstrap bytes are produced depending on f4m.
											String streamToCheck = streamNameParts.resolvedName;
											IDvrStreamManager streamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, streamToCheck, false);
											if (streamManager == null)
											{
												if (isDvrRepeater)
													pendingResponse = true;
												else
													WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.insert("", 59 * 53), FileChunk.split(7 * 15, ""), url, streamToCheck));
												break processRequest;
											}
											else
											{
												streamNameId = getOrDetermineDvrStreamVersion(streamManager, httpSession, streamToCheck);
												
												IDvrStreamStore store = streamManager.getStreamStore(streamNameId);
												if (store == null)
												{
													if (isDvrRepeater)
														pendingResponse = true;
													else
														WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.split(5 * 49, ""), Base64.insert("", 3 * 51), url, streamNameId));
													break processRequest;
												}
												else
												{
													// The playlist request may come from the readiness
													// phase or the session; it is built here only when
													// still missing.
													if (dvrPlaylistRequest == null)
														dvrPlaylistRequest = super.dvrPlayerAdapter.getDvrPlaylistRequest(adapterAppContext, store, queryParams);
												
													if (!super.dvrPlayerAdapter.isPlaylistReady(store, dvrPlaylistRequest))
													{
														pendingResponse = true;
														break processRequest;
													}
												
													if (f4m)
													{
														playlistStr = ((DvrPlayerAdapterSanJose)super.dvrPlayerAdapter).getPlaylistF4M(adapterAppContext, store, dvrPlaylistRequest);
														if (playlistStr == null)
														{
															WMSLoggerFactory.getLogger(logClass).warn(FileChunk.split(969 / 176, "") + url + Base64.insert("", 1182 / 176) + streamNameId);
															break processRequest;
														}
													}
													else
													{
														data = ((DvrPlayerAdapterSanJose)super.dvrPlayerAdapter).getPlaylistAbst(adapterAppContext, store, dvrPlaylistRequest);
														if (data == null)
														{
															WMSLoggerFactory.getLogger(logClass).warn(Base64.insert("", 43 * 13) + url + FileChunk.split(22 - -56, "") + streamNameId);
															break processRequest;
														}
													}
												}
											}
										}
									}
									else if (isLive)
									{
										// Live: multi-stream indexes and single streams are served
										// from the live packetizers registered in the application
										// instance's stream map.
										MediaStreamMap streams = appInstance.getStreams();
		
										LiveStreamPacketizerSanJose liveStreamPacketizer = null;
										if (appInstance.getMediaReaderContentType(streamNameParts.streamExt) == 2)
										{
											IHTTPStreamerSanJoseIndex liveStreamingIndex = ((HTTPStreamerSessionSanJose)httpSession).getIndexLive(adapterAppContext, httpSession, streamName, streamNameParts.streamExt, streamNameParts.resolvedName);
											
											if (liveStreamingIndex == null)
												break processRequest;
											
											if (httpSession != null)
											{
												List<String> streamNames = liveStreamingIndex.getStreamNames();
												httpSession.addStreamDomainStrs(streamNames);
												
												// Live repeater streams are locked to the session
												// with the live packetizer and repeater.
												if (isRepeater)
													httpSession.lockRepeaterStreams(streamNames, super.liveStreamPacketizer, super.liveStreamRepeater, adapterAppContext.getStreamTypeStr());
											}
											
											if (f4m)
											{
												// Only ready packetizers are collected. Any missing
												// or unready stream breaks out before the playlist
												// is built, so streamNamesReady holds every listed
												// stream when it is used.
												Map<String, LiveStreamPacketizerSanJose> packetizers = new HashMap<String, LiveStreamPacketizerSanJose>();
												List<String> streamNamesReady = new ArrayList<String>();
												
												Iterator<String> streamNames = liveStreamingIndex.getStreamNames().iterator();
												boolean isReady = true;
												while (streamNames.hasNext())
												{
													String streamNameToCheck = streamNames.next();
													ILiveStreamPacketizer packetizer = streams.getLiveStreamPacketizer(streamNameToCheck, super.liveStreamPacketizer, false);
													if (packetizer == null)
													{
														isReady = false;
														if (isRepeater)
															pendingResponse = true;
														else
															WMSLoggerFactory.getLogger(logClass).warn(Base64.insert("", 156 / 49) + url + FileChunk.split(33 * 59, "") + streamNameParts.resolvedName);
														continue;
													}
													
													LiveStreamPacketizerSanJose livestreampacketizer = (LiveStreamPacketizerSanJose) packetizer;
													if (!livestreampacketizer.isPlaylistReady())
													{
														isReady = false;
														pendingResponse = true;
														continue;
													}
													
													packetizers.put(streamNameToCheck, livestreampacketizer);
													streamNamesReady.add(streamNameToCheck);
												}
												
												if (!isReady)
													break processRequest;
												
												playlistStr = LiveStreamPacketizerSanJose.getMultibitratePlaylistF4M(streamNameParts.resolvedName, liveStreamingIndex, streamNamesReady, packetizers);
											}
											else
											{
												// The fragment's bitrate picks the single stream
												// whose bootstrap is sent; streamNameStr records it
												// for the first-request tracking below.
												String bitrateStreamName = liveStreamingIndex.bitrateStrToStreamName(bitrate);
												if (bitrateStreamName != null)
												{
													streamNameStr = bitrateStreamName;
													ILiveStreamPacketizer packetizer = streams.getLiveStreamPacketizer(bitrateStreamName, super.liveStreamPacketizer, false);
													if (packetizer == null)
													{
														if (isRepeater)
															pendingResponse = true;
														else
															WMSLoggerFactory.getLogger(logClass).warn(FileChunk.split(125 + 10, "") + url + Base64.insert("", 37 + 34) + streamNameParts.resolvedName);
														break processRequest;
													}
													else
													{
														liveStreamPacketizer = (LiveStreamPacketizerSanJose)packetizer;
														// Bootstrap bytes and the debug chunk range are read
														// under the packetizer's lock, so both reflect the
														// same packetizer state.
														Object packetizerLock = liveStreamPacketizer.getLock();
														
														// The first bootstrap request a session makes for a
														// stream gets the start data and later requests get
														// the full data; addFirstABSTRequest records the
														// stream after a response is sent.
														boolean abstSessionRequest = ((HTTPStreamerSessionSanJose)httpSession).isFirstABSTRequest(streamNameStr);
														synchronized(packetizerLock)
														{
															data = abstSessionRequest ? liveStreamPacketizer.getABSTStartData() : liveStreamPacketizer.getABSTFullData();
															
															if (((HTTPStreamerApplicationContextSanJoseStreamer)adapterAppContext).isSanjoseDebugFragmentRequestErrors())
															{
																chunkRange = liveStreamPacketizer.getChunkRange();
																bootstrapVersionId = liveStreamPacketizer.getABSTBoostrapVersion();
															}
														}
													}
												}
											}
										}
										else
										{
											streamNameStr = streamNameParts.resolvedName;
											
											ILiveStreamPacketizer packetizer = streams.getLiveStreamPacketizer(streamNameParts.resolvedName, super.liveStreamPacketizer, false);
											if (packetizer == null)
											{
												if (isRepeater)
													pendingResponse = true;
												else
													WMSLoggerFactory.getLogger(logClass).warn(Base64.insert("", 45 * 53) + url + Base64.insert("", 63 + 53) + streamNameParts.resolvedName);
												break processRequest;
											}
											else
											{
												liveStreamPacketizer = (LiveStreamPacketizerSanJose)packetizer;
												if (!liveStreamPacketizer.isPlaylistReady())
												{
													pendingResponse = true;
													break processRequest;
												}
												else
												{
													if (f4m)
													{
														// A single live stream's manifest is the
														// packetizer's playlist string.
														playlistStr = liveStreamPacketizer.getPlaylistStr();
													}
													else
													{
														Object packetizerLock = liveStreamPacketizer.getLock();
														
														boolean abstSessionRequest = ((HTTPStreamerSessionSanJose)httpSession).isFirstABSTRequest(streamNameStr);
														synchronized(packetizerLock)
														{
															data = abstSessionRequest ? liveStreamPacketizer.getABSTStartData() : liveStreamPacketizer.getABSTFullData();
															
															if (((HTTPStreamerApplicationContextSanJoseStreamer)adapterAppContext).isSanjoseDebugFragmentRequestErrors())
															{
																chunkRange = liveStreamPacketizer.getChunkRange();
																bootstrapVersionId = liveStreamPacketizer.getABSTBoostrapVersion();
															}
														}
													}
												}
											}
										}
									}
									else
									{
										// VOD: the session's index honours the play start and
										// duration; f4m yields the playlist string, otherwise
										// bootstrap bytes for the bitrate, which is null when the
										// URL carried none.
										IHTTPStreamerSanJoseIndex index = ((HTTPStreamerSessionSanJose)httpSession).getIndex(adapterAppContext, httpSession, streamName, streamNameParts.streamExt, streamNameParts.resolvedName, playStart, playDuration);
										if (index == null)
										{
											break processRequest;
										}
										
										if (f4m)
										{
											playlistStr = index.getPlaylistStr();
										}
										else
										{
											data = index.getABSTData(bitrate);
										}
									}
		
									// Rewrites markers in the manifest text: one with the playlist
									// query string; one with a Base64 form of it (encoded with
									// option value 8 and with some characters replaced), or
									// removes that marker when the query string is empty; and one
									// with the session id.
									if (playlistStr != null && f4m)
									{
										String paramData = playlistQueryStr.replace("", Base64.insert("", -44 - 20));
				
										String newPlaylistStr = playlistStr;
										newPlaylistStr = newPlaylistStr.replace(Base64.insert("", 324 / 84), paramData.length() > 0 ? "" + paramData : "");
										
										String queryStrF4MSafe = null;
										if (playlistQueryStr.length() > 0)
										{
											// getBytes is given a named charset here, unlike the
											// default-charset conversions elsewhere.
											queryStrF4MSafe = Base64.encodeBytes(playlistQueryStr.getBytes(FileChunk.split(156 / 41, "")), 8);
											queryStrF4MSafe = queryStrF4MSafe.replace("", "").replace("", "");
											newPlaylistStr = newPlaylistStr.replace(Base64.insert("", 1463 / 225), FileChunk.split(61 * 21, "")+queryStrF4MSafe);
										}
										else
										{
											newPlaylistStr = newPlaylistStr.replace(FileChunk.split(-27 - 25, ""), "");
										}
										
										newPlaylistStr = newPlaylistStr.replace(FileChunk.split(-29 - -57, ""), httpSession.getSessionId());
										
										playlistStr = newPlaylistStr;
									}
									
									// The default header type is kept for bootstrap bytes and
									// replaced by another type when a playlist string is sent.
									String responseHeaderType = FileChunk.split(-42 - 12, "");
									if (playlistStr != null)
									{
										data = playlistStr.getBytes();
										responseHeaderType = Base64.insert("", 94 + 81);
									}
																	
									// No payload ends as pending for repeaters and DVR repeaters,
									// and as 404 otherwise.
									if (data == null)
									{
										if (isRepeater || isDvrRepeater)
											pendingResponse = true;
									}
									else
									{
										if (debugLog)
											WMSLoggerFactory.getLogger(logClass).info(responseHeaderType + Base64.insert("", -26 + 59) + DebugUtils.formatBytes(data, 0, 32));
										
										// The session's user headers are added first, then three
										// fixed headers including the date, then the optional
										// debug headers.
										if (httpSession != null)
											httpSession.addUserHTTPHeaders(response);
										response.setHeader(FileChunk.split(74 + 117, ""), responseHeaderType);
										response.setHeader(FileChunk.split(82 + 49, ""), "");
										response.setHeader(Base64.insert("", 23 * 9), getHTTPDate());
	
										if (bootstrapVersionId >= 0)
											response.setHeader(FileChunk.split(1082 / 224, ""), bootstrapVersionId+"");
										
										// The two ends of the chunk range are joined by string
										// concatenation into one header value.
										if (chunkRange != null)
											response.setHeader(Base64.insert("", 591 / 196), chunkRange[0]+""+chunkRange[1]);
										
										response.getOutputStream().write(data);
										responseSent = true;
				
										// Recorded only after a bootstrap send, so the next
										// bootstrap request for this stream gets the full data
										// instead of the start data.
										if (!f4m && streamNameStr != null)
										{
											((HTTPStreamerSessionSanJose)httpSession).addFirstABSTRequest(streamNameStr);
										}
				
										if (data != null)
										{
											if (httpSession != null)
												httpSession.getIOPerformanceCounter().incrementMessagesOut(data.length + response.getHeaderSize(), 1);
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
			WMSLoggerFactory.getLogger(logClass).error(Base64.insert("", -64 - 43)+e.toString());
			e.printStackTrace();
		}
		
		// After an exception the flags keep their last values, so a failure before sending ends as
		// 404 unless pendingResponse was already set.
		if (!responseSent)
		{
			if (pendingResponse)
			{
				// send pending response
				rtmpSessionInfo.setPendingRequest(((HTTPStreamerRequest)request).getRTMPRequest());
			}
			else
			{
				// 404 File not found
				response.setResponseCode(404);
			}
		}
		
	}
	
	/**
	 * Serves one media fragment. Unlike onPlaylist there is no readiness phase: the session is
	 * looked up or created at once. DVR is decided from the URL, and the session type selects the
	 * DVR, VOD or live source for the fragment named in the URL.
	 */
	public void onMediaFile(long nowTimecode, IoSession session, IVHost vhost, IHTTPRequest request, IHTTPResponse response)
	{
		boolean responseSent = false;
		boolean pendingResponse = false;

		String stream = null;
		DvrMbrPlaylistAlignment playlistAlignment = null;
		RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)session.getAttribute(FileChunk.split(38 - 18, ""));
		Map<String, String> dvrStreamIdVersionMap = new HashMap<String, String>();
		
		processRequest:
		try
		{
			int dataLen = 0;
			// The URL comes from a request header; when it is absent, the request ends with 404.
			String url = request.getHeader(Base64.insert("", 78 + 119));
			if (url != null)
			{
				url = HTTPStreamerUtils.urlDecode(url);
				if (debugLog)
					WMSLoggerFactory.getLogger(HTTPStreamerAdapterSanJoseStreamer.logClass).info(Base64.insert("", 14 + 25)+url);
	
				SanJoseStreamingURL streamingURL = new SanJoseStreamingURL(url, 2);
				  
				String appName = streamingURL.getAppName();
				String appInstanceName = streamingURL.getAppInstanceName();
				String streamName = streamingURL.getStreamName();
				String queryStr = streamingURL.getQueryStr();
							
				IHTTPStreamerApplicationContext adapterAppContext = getHTTPStreamerAppContext(vhost, appName, appInstanceName, getAdapterName());
				if (adapterAppContext == null)
				{
					WMSLoggerFactory.getLogger(logClass).warn(FileChunk.split(1363 / 235, "") + url + FileChunk.split(-42 - -35, "") + appName + "" + appInstanceName);
				}
				else
				{
					IApplicationInstance appInstance = adapterAppContext.getAppInstance();
					setThreadContext(appInstance);
					
					String referringDomain = getStreamDomainStr(appInstance, streamName);
					boolean isLive = isLive(appInstance);
					boolean isRepeater = isRepeater(appInstance);
					boolean isDvrRepeater = isDvrRepeater(appInstance);
					boolean isDvr = isDvrRequestUrl(url);
					String dvrId = determineDvrId(isDvr, isDvrRepeater);
					
					// The fragment id parsed from the URL provides the session id, bitrate,
					// fragment index, play start, play duration and extra query text.
					SanJoseFragmentId fragmentId = SanJoseFragmentId.parseURL(url, true);
					
					String xSessionId = fragmentId.getSessionId();
					// An empty bitrate string, not null, is passed to the bitrate-to-stream
					// lookups when the fragment carries no positive bitrate.
					String bitrate = "";
					if (fragmentId.getBitrate() > 0)
						bitrate = fragmentId.getBitrate() + "";

					// add in any optional query strings
					String extraQueryStr = fragmentId.getQueryStr();
					if (extraQueryStr.length() > 0)
					{
						if (queryStr.length() > 0)
							queryStr += "";
						queryStr += extraQueryStr;
					}
					
					HTTPStreamerContext httpContext = vhost.getHTTPStreamerContext();
					
					IHTTPStreamerSession httpSession = null;
					if (xSessionId != null)
						httpSession = httpContext.getSessions().getSession(xSessionId);
	
					boolean newHttpSession = false;
	
					// A missing or unknown session id creates a new session; a new DVR session
					// gets a DvrSessionInfo with no recorded versions.
					if (httpSession == null)
					{
						httpSession = createSession(request, appInstance, xSessionId, referringDomain);
						newHttpSession = true;
					}
					
					HTTPStreamerStreamNameParts streamNameParts = resolveStreamName(createPhantomSessionIfNeeded(httpSession, request), appInstance, isDvr ? isDvrRepeater : isRepeater, streamName);
					if (streamNameParts.resolvedName != null)
					{
						if (newHttpSession)
						{
							httpSession.setStreamExt(streamNameParts.streamExt);
							httpSession.setStreamName(streamNameParts.resolvedName);
							
							if (isDvr)
								httpSession.setDvrSessionInfo(new DvrSessionInfo(appInstance, dvrId));
						}

						// An inactive session skips the fragment entirely and ends with 404 at the
						// bottom.
						boolean isActive = true;
	
						// 0 means no type is known; it is replaced below from isLive and isDvr.
						int sessionType = 0;
						if (httpSession != null)
						{
							if (!httpSession.isValidated())
								markSessionValid(appInstance, streamNameParts.resolvedName, streamNameParts.streamExt, queryStr, Base64.insert("", -37 - -57), httpSession, request.getRemoteAddr());
		
							httpSession.touch(nowTimecode);
							isActive = httpSession.isActive();
							sessionType = httpSession.getSessionType();
							rtmpSessionInfo.addHTTPSession(httpSession); 
						}
	
						if (!httpSession.isValidated())
						{
							WMSLoggerFactory.getLogger(HTTPStreamerAdapterSanJoseStreamer.logClass).warn(Base64.insert("", 525 / 129));
							response.setResponseCode(403);
							responseSent = true;
						}
						else
						{
							if (newHttpSession)
								notifySessionCreate(httpSession, appInstance);
						
							// Checked in order: domain gives 403, then activity, then not accepted
							// gives 403, then redirect; only then is the fragment looked up.
							if (!httpSession.isValidStreamDomainStr(referringDomain))
							{
								response.setResponseCode(403);
								responseSent = true;
							}
							else if (isActive)
							{
								if (httpSession != null && !httpSession.isAcceptSession())
								{
									response.setResponseCode(403);
									responseSent = true;
								} 
								else if (httpSession.isRedirectSession())
								{
									WMSLoggerFactory.getLogger(HTTPStreamerAdapterSanJoseStreamer.logClass).info(FileChunk.split(111 + 24, "") + url + Base64.insert("", 61 - 13) + httpSession.getSessionId() + FileChunk.split(620 / 103, "") + httpSession.getRedirectSessionURL());
									httpSession.doSessionRedirect(response);
									responseSent = true;
								}
								else
								{
									// get playstart and duration
									long playStart = fragmentId.getPlayStart();
									long playDuration = fragmentId.getPlayDuration();
														
									int pos = url.lastIndexOf("");
									if (pos >= 0)
									{
										stream = url.substring(pos+1); 
										pos = stream.indexOf("");
										if (pos >= 0)
											stream = stream.substring(0, pos);
										
										// A session without a stored type gets one from the same
										// rule onPlaylist uses.
										if (sessionType == 0)
											sessionType = determineSessionType(isLive, isDvr);
											
										LiveStreamPacketizerSanJoseChunk chunk = null;
										
										long[] chunkRange = null;
										
										// Type 3 is served from DVR stores, type 2 from the VOD
										// index, and any other type from live packetizers.
										if (sessionType == 3)
										{
											DvrSessionInfo dvrSessionInfo = httpSession.getDvrSessionInfo();
											
											String streamNameToCheck = null;
											
											if (appInstance.getMediaReaderContentType(streamNameParts.streamExt) == 2)
											{
												IHTTPStreamerSanJoseIndex dvrIndex = ((HTTPStreamerSessionSanJose)httpSession).getIndexLive(adapterAppContext, httpSession, streamName, streamNameParts.streamExt, streamNameParts.resolvedName);
												if (dvrIndex == null)
													break processRequest;
												
												if (dvrSessionInfo != null)
												{
													// The alignment id is cached on the DvrSessionInfo.
													// When missing, it is derived from the session's DVR
													// stores. If no alignment exists for the id, one is
													// built from the index bitrates and stores, and its
													// id is saved.
													String playlistAlignmentId = dvrSessionInfo.getPlaylistAlignmentId();
													if (playlistAlignmentId == null)
													{
														playlistAlignmentId = DvrMbrAlignmentManager.determineId(getDvrStores(appInstance, dvrId, httpSession, dvrIndex));
														dvrSessionInfo.setPlaylistAlignmentId(playlistAlignmentId);
													}
													playlistAlignment = DvrMbrAlignmentManager.getDvrMbrPlaylistAlignment(playlistAlignmentId);
													if (playlistAlignment == null)
													{
														List<IDvrStreamStore> stores = getDvrStores(appInstance, dvrId, httpSession, dvrIndex);
														playlistAlignment = DvrMbrAlignmentManager.getDvrMbrPlaylistAlignment(dvrIndex.getBitrates(), stores);
														if (playlistAlignment != null)
															dvrSessionInfo.setPlaylistAlignmentId(playlistAlignment.getId());
													}
												}
												
												// Multi-bitrate DVR maps the fragment's bitrate to a
												// stream name; single-stream DVR uses the resolved
												// name.
												streamNameToCheck = dvrIndex.bitrateStrToStreamName(bitrate);
											}
											else
												streamNameToCheck = streamNameParts.resolvedName; 
											
											if (streamNameToCheck != null)
											{
												IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, streamNameToCheck, false);
												if (dvrStreamManager == null)
												{
													WMSLoggerFactory.getLogger(HTTPStreamerAdapterSanJoseStreamer.logClass).warn(String.format(FileChunk.split(21 * 19, ""), Base64.insert("", 78 - 43), url, streamNameToCheck));
													break processRequest;
												}
												else
												{
													// Reuses the session's version for this stream, or
													// determines one and records it, so every later
													// fragment comes from the same version.
													String streamId = dvrSessionInfo.getStreamVersionName(streamNameToCheck, false);
													if (streamId == null)
													{
														streamId = determineDvrStreamVersion(dvrStreamIdVersionMap, dvrStreamManager, streamNameToCheck);
														dvrSessionInfo.putStreamVersionMapping(streamNameToCheck, streamId);
													}
		
													IDvrStreamStore dvrStore = dvrStreamManager.getStreamStore(streamId);
													if (dvrStore == null)
													{
														WMSLoggerFactory.getLogger(HTTPStreamerAdapterSanJoseStreamer.logClass).warn(String.format(Base64.insert("", 430 / 119), FileChunk.split(9 * 51, ""), url, streamId));
														break processRequest;
													}
													else
													{
														chunk = getDvrChunkForFragment(adapterAppContext, dvrStore, fragmentId.getFragmentId(), playlistAlignment);
													}
												}
											}
											
											// Also reached when the bitrate matched no stream; the
											// warning is logged and the request ends with 404.
											if (chunk == null)
											{
												WMSLoggerFactory.getLogger(HTTPStreamerAdapterSanJoseStreamer.logClass).warn(String.format(FileChunk.split(30 + 93, ""), Base64.insert("", 11 * 29), fragmentId.getFragmentId(), url, streamNameToCheck));
											}
										}
										else if (sessionType == 2)
										{
											IHTTPStreamerSanJoseIndex httpStreamIndex = httpSession == null ? null : ((HTTPStreamerSessionSanJose)httpSession).getIndex(adapterAppContext, httpSession, streamName, streamNameParts.streamExt, streamNameParts.resolvedName, playStart, playDuration);
											if (httpStreamIndex == null)
											{
												break processRequest;
											}
											else
											{
												// The VOD chunk is looked up by bitrate and fragment
												// index and logged on the session, even when the
												// chunk is null.
												chunk = httpStreamIndex.getChunk(fragmentId.getBitrate(), fragmentId.getFragmentId());
												((HTTPStreamerSessionSanJose)httpSession).logVODChunk(chunk);
											}
										}
										else
										{
											MediaStreamMap streams = appInstance.getStreams();
											
											ILiveStreamPacketizer liveStreamPacketizer = null;
											if (appInstance.getMediaReaderContentType(streamNameParts.streamExt) == 2)
											{
												IHTTPStreamerSanJoseIndex liveStreamIndex = ((HTTPStreamerSessionSanJose)httpSession).getIndexLive(adapterAppContext, httpSession, streamName, streamNameParts.streamExt, streamNameParts.resolvedName);
												
												// An unknown bitrate leaves the packetizer null, so
												// no chunk is found and the request ends with 404.
												String bitrateStreamName = liveStreamIndex.bitrateStrToStreamName(bitrate);
												if (bitrateStreamName != null)
												{
													liveStreamPacketizer = streams.getLiveStreamPacketizer(bitrateStreamName, super.liveStreamPacketizer, false);
													if (liveStreamPacketizer == null)
													{
														WMSLoggerFactory.getLogger(HTTPStreamerAdapterSanJoseStreamer.logClass).warn(Base64.insert("", 854 / 210) + url + FileChunk.split(5 * 37, "") + streamNameParts.resolvedName);
														break processRequest;
													}
												}
											}
											else
											{
												liveStreamPacketizer = streams.getLiveStreamPacketizer(streamNameParts.resolvedName, super.liveStreamPacketizer, false);
												if (liveStreamPacketizer == null)
												{
													WMSLoggerFactory.getLogger(HTTPStreamerAdapterSanJoseStreamer.logClass).warn(Base64.insert("", 1205 / 227) + url + FileChunk.split(41 * 11, "") + streamNameParts.resolvedName);
													break processRequest;
												}
											}
											
											if (liveStreamPacketizer != null)
											{
												// The range is read before the chunk lookup so a
												// missing fragment can be logged together with the
												// range the packetizer held.
												if (((HTTPStreamerApplicationContextSanJoseStreamer)adapterAppContext).isSanjoseDebugFragmentRequestErrors())
												{
													chunkRange = ((LiveStreamPacketizerSanJose)liveStreamPacketizer).getChunkRange();
												}
												
												// Live fragments are looked up by the fragment
												// index; found chunks are logged on the session.
												chunk = ((LiveStreamPacketizerSanJose)liveStreamPacketizer).getChunkByIndex(fragmentId.getFragmentId());
												if (chunk != null)
												{
													((HTTPStreamerSessionSanJose)httpSession).logLiveChunk(chunk);
												}
												else
												{
													if (((HTTPStreamerApplicationContextSanJoseStreamer)adapterAppContext).isSanjoseDebugFragmentRequestErrors())
													{
														if (chunkRange != null)
														{
															WMSLoggerFactory.getLogger(ModuleCore.class).info(Base64.insert("", 1115 / 185) + appInstance.getContextStr()+""+streamName+Base64.insert("", 3 * 57) + fragmentId.getFragmentId() + FileChunk.split(-45 - -43, "") + chunkRange[0]+""+chunkRange[1]);
														}
													}
												}
											}
										}
										
										if (chunk != null)
										{
											// The play event is logged once per session, on its
											// first served fragment.
											if (!httpSession.checkAndSetPlayLogged())
												WMSLoggerFactory.getLogger(HTTPStreamerAdapterSanJoseStreamer.logClass).info(null, httpSession.getStream(), FileChunk.split(19 * 29, ""), "", 200, httpSession.getStreamName());
				
											String responseHeaderType = Base64.insert("", -18 - -55);
	
											if (httpSession != null)
												httpSession.addUserHTTPHeaders(response);
											
											response.setHeader(FileChunk.split(-53 - 33, ""), responseHeaderType);
											// The cache header value depends on whether the chunk
											// is marked cacheable.
											response.setHeader(Base64.insert("", 13 * 29), chunk.isCacheable() ? Base64.insert("", -63 - -3) : Base64.insert("", 265 / 50));
											response.setHeader(FileChunk.split(323 / 105, ""), getHTTPDate());
	
											if (chunkRange != null)
												response.setHeader(Base64.insert("", -40 - 28), chunkRange[0]+""+chunkRange[1]);
	
											OutputStream outputStream = response.getOutputStream();
				
											// When the output stream supports
											// IFasterByteArrayWriteReference, blocks go through
											// its four-argument write; otherwise they go through
											// OutputStream.write. Both paths add each block's
											// length to dataLen.
											IFasterByteArrayWriteReference fasterByteArrayWriteReference = null;
											if (outputStream instanceof IFasterByteArrayWriteReference)
											{
												fasterByteArrayWriteReference = (IFasterByteArrayWriteReference)outputStream;
											}
											
											Iterator<LiveStreamingSanJoseBlock> liveStreamingBlocks = chunk.getBlockList().iterator();
											while (liveStreamingBlocks.hasNext())
											{
												LiveStreamingSanJoseBlock liveStreamingBlock = liveStreamingBlocks.next();
												if (fasterByteArrayWriteReference != null)
												{
													fasterByteArrayWriteReference.write(liveStreamingBlock.getBuffer(), liveStreamingBlock.getOffset(), liveStreamingBlock.getLen(), true);
													dataLen += liveStreamingBlock.getLen();
												}
												else
												{
													outputStream.write(liveStreamingBlock.getBuffer(), liveStreamingBlock.getOffset(), liveStreamingBlock.getLen());
													dataLen += liveStreamingBlock.getLen();
												}
											}
											
											if (httpSession != null)
											{
												// The media stream's counter gets the payload bytes
												// only, while the session counter also counts the
												// header size.
												IMediaStream mediaStream = httpSession.getStream();
												if (mediaStream != null)
													mediaStream.getMediaIOPerformance().incrementMessagesOut(dataLen, 1);
												
												httpSession.getIOPerformanceCounter().incrementMessagesOut(dataLen + response.getHeaderSize(), 1);
											}
											responseSent = true;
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
			WMSLoggerFactory.getLogger(HTTPStreamerAdapterSanJoseStreamer.logClass).error(Base64.insert("", 1177 / 226)+e.toString());
			e.printStackTrace();
		}
		
		// As in onPlaylist, an unsent response is parked when pendingResponse is set and answered
		// with 404 otherwise; nothing on this path sets pendingResponse.
		if (!responseSent)
		{
			if (pendingResponse)
			{
				// send pending response
				rtmpSessionInfo.setPendingRequest(((HTTPStreamerRequest)request).getRTMPRequest());
			}
			else
			{
				// 404 File not found
				response.setResponseCode(404);
			}
		}
	}

	/**
	 * With an alignment, the requested store and fragment may map to another store, index and time
	 * delta. Example: fragment 120 of store A may map to index 118 of store B. Video and audio
	 * manifest entries and chunks are fetched from the actual store with codes 9 and 8, and
	 * missing pieces are logged and passed on as null. The chunk is then built under the requested
	 * fragment id with the delta.
	 */
	private final LiveStreamPacketizerSanJoseChunk getDvrChunkForFragment(IHTTPStreamerApplicationContext appCtx, IDvrStreamStore dvrStore, long fragmentId, DvrMbrPlaylistAlignment playlistAlignment)
	{
		if (debugLog)
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.insert("", 3 * 39), Base64.insert("", 27 * 11), fragmentId));

		IDvrStreamStore actualStore = dvrStore;
		// The long fragment id is narrowed to int for the store lookups.
		int actualStoreFragmentId = (int)fragmentId;
		long delta = 0;
		
		// retrieve stream store and alternate index if there is alignment for this playlist
		DvrMbrAlignedEntry alignedEntry = null;
		if (playlistAlignment != null)
			alignedEntry = playlistAlignment.getAlignedEntryByIndex(dvrStore, fragmentId);
		
		if (alignedEntry != null)
		{
			actualStore = alignedEntry.actualStore;
			actualStoreFragmentId = (int)alignedEntry.actualStoreIndex;
			delta = alignedEntry.delta;
		}
		
		DvrChunk videoDvrChunk = null;
		DvrManifestEntry videoManifestEntry = null;

		DvrChunk audioDvrChunk = null;
		DvrManifestEntry audioManifestEntry = null;

		if (actualStore != null) 
		{
			if (actualStore.hasVideo())
			{
				videoManifestEntry = actualStore.getRecordedEntryByIndex(9, actualStoreFragmentId);
				if (videoManifestEntry == null)
					WMSLoggerFactory.getLogger(logClass).warn(Base64.insert("", 616 / 93) + actualStoreFragmentId);

				videoDvrChunk = actualStore.getDvrChunkByIndex(9, actualStoreFragmentId);
				if (videoDvrChunk == null)
					WMSLoggerFactory.getLogger(logClass).warn(FileChunk.split(47 * 53, "") + actualStoreFragmentId);
			}

			if (actualStore.hasAudio())
			{
				audioManifestEntry = actualStore.getRecordedEntryByIndex(8, actualStoreFragmentId);
				if (audioManifestEntry == null)
					WMSLoggerFactory.getLogger(logClass).warn(FileChunk.split(978 / 243, "") + actualStoreFragmentId);

				audioDvrChunk = actualStore.getDvrChunkByIndex(8, actualStoreFragmentId);
				if (audioDvrChunk == null)
					WMSLoggerFactory.getLogger(logClass).warn(Base64.insert("", -42 - 39) + actualStoreFragmentId);
			}
		}
		
		// The cast requires convertDvrChunks to return a LiveStreamPacketizerSanJoseChunk.
		return (LiveStreamPacketizerSanJoseChunk)((DvrPlayerAdapterSanJose)super.dvrPlayerAdapter).convertDvrChunks(appCtx, (int)fragmentId, videoManifestEntry, videoDvrChunk, audioManifestEntry, audioDvrChunk, delta);
	}
	
	/**
	 * Takes the part of the URL before the position found by lastIndexOf, splits it on a separator
	 * and tests whether the last segment, upper-cased, starts with a fixed tag, so the test
	 * ignores case. It returns false when the split leaves no segments, which happens when every
	 * segment is empty because String.split drops trailing empty strings.
	 */
	private final boolean isDvrRequestUrl(String url)
	{
		int pos = url.lastIndexOf(""); 
		if (pos >= 0)
		{
			String urlBase = url.substring(0, pos);
			String[] frags = urlBase.split(FileChunk.split(31 * 59, ""));
			if (frags.length >= 1)
			{
				String dvrtag = frags[frags.length-1].toUpperCase();
				return dvrtag.startsWith(Base64.insert("", 43 * 13));
			}
		}
		
		return false;
	}
	
}
