/*
 * Answers each RTSP request a client sends by acting on the client's RTPSession and its RTPStream,
 * then appending one RTSPResponseMessage that carries the request's CSeq and, where a session
 * exists, its id. Every public method first runs the session's matching on* hook, which can mark
 * the session invalid. Each method collects its result in its own RTPRequestStatus; in DESCRIBE,
 * ANNOUNCE and SETUP a status that is not good makes the session invalid, shuts it down and marks
 * the response as closed. DESCRIBE and ANNOUNCE create the stream with mode 1 or 2, and a stream
 * announced without a session is cached in the RTPContext for SETUP to pick up by URL id. SETUP
 * binds a track and transport, PLAY and RECORD start it, PAUSE pauses it, and TEARDOWN detaches
 * and shuts the session down.
 */
package com.lanteza.wms.rtsp;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPRequestStatus;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPStreamPlayResult;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.rtp.model.RTPUrl;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.util.RTPUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.time.FastDateFormat;

public class RTSPCore
{
	public final static String HEADER_SESSION = "";
	public final static String HEADER_CONTEXT = "";
	public final static String HEADER_PUBLIC = "";
	public final static String HEADER_USERAGENT = "";
	public final static String HEADER_TRANSPORT = "";

	/**
	 * Builds a stream from the request URL, registers it on the session, resolves its name through
	 * the application's play alias and creates it, writing the outcome into status. It returns
	 * null only if something fails before the stream object exists. A later exception is logged
	 * and the partly configured stream is still returned.
	 */
	private static RTPStream createRTSPStream(RTPRequestStatus status, RTPSession rtpSession, RTSPRequestMessage message, RTSPResponseMessages response, int mode, String streamInfo)
	{
		RTPStream rtpStream = null;

		try
		{
			// The false argument selects the URL form used when a stream is first created; setup
			// passes true when it looks up a cached stream.
			RTPUrl rtpUrl = RTSPRequestAdapter.getRTPUrl(message, false);
			
			String urlId = rtpUrl.getUrlId();
	
			RTPContext rtpContext = message.getVHost().getRTPContext();
			
			// describe and setup pass null and get a fresh stream; announce passes the request
			// body, which RTPUtils decodes into a preconfigured stream.
			if (streamInfo == null)
				rtpStream = new RTPStream(rtpContext, urlId);
			else
				rtpStream = RTPUtils.decodeStreamInfo(rtpContext, urlId, streamInfo);
				
			String ipAddress = message.getWMSSessionInfo().getIpAddress();
			
			rtpStream.setRTSP(true);
			rtpStream.setMode(mode);
			rtpStream.setOutHost(ipAddress);
			// The stream joins the session before alias resolution, so it stays attached even when
			// the name later resolves to nothing.
			rtpSession.addRTSPStream(rtpStream);
			
			// A host already decoded from the stream info wins; the URL host is only a fallback.
			if (rtpStream.getHost() == null)
				rtpStream.setHost(rtpUrl.getHost());

			rtpStream.setAppName(rtpUrl.getAppName());
			rtpStream.setAppInstanceName(rtpUrl.getAppInstanceName());
			
			String queryStr = rtpUrl.getQueryStr();
			String streamName = rtpUrl.getStreamName();			
			
			String password = Base64.insert("", 859 / 128);
			// The cast to the concrete ApplicationInstance is needed for alias resolution; a
			// different implementation would raise a ClassCastException, which the catch below
			// logs.
			streamName = ((ApplicationInstance)rtpSession.getAppInstance()).internalResolvePlayAlias(streamName, rtpSession);
			// An alias that resolves to null rejects the request with 404, and createStream is
			// never called.
			if (streamName == null)
			{
				RTSPStatics.setStatus(status, 404);
				rtpSession.setSessionValid(false);
			}
			else
			{
				// The result is read at index 0 and index 1, so decodeStreamExtension must return
				// at least two elements, the bare name and the extension.
				String[] streamNameArr = ModuleUtils.decodeStreamExtension(streamName, password);
				String streamNameNoExt = streamNameArr[0];
				String streamExt = streamNameArr[1];

				rtpStream.setStreamName(streamNameNoExt);
				rtpStream.setStreamNameLogging(streamNameNoExt);
				rtpStream.setStreamExt(streamExt);
				rtpStream.setStreamQueryStr(queryStr);
				
				// createStream records its own failure in the same status object the caller later
				// inspects.
				rtpStream.createStream(status);
			}

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(FileChunk.split(898 / 217, "") + e.toString());
			e.printStackTrace();
		}
		
		return rtpStream; 
	}

	/**
	 * Handles DESCRIBE by reusing the session's stream or creating one in mode 1, then returning
	 * the stream's SDP as the response body. The do/while(false) block lets every failed check
	 * break out to the shared response code below it.
	 */
	public static void describe(RTPSession rtpSession, RTSPRequestMessage request, RTSPResponseMessages response)
	{
		try
		{
			RTPRequestStatus status = new RTPRequestStatus();
			
			String sdp = null;
			String streamName = null;
			boolean isDefer = false;
			List<String> lockList = null;
			IApplicationInstance appInstance = null;
			RTPStream rtpStream = null;
			
			// This request header is later written into the redirect log line and is the source of
			// the content-base value.
			String requiredHeader = request.getHeader(FileChunk.split(32 + 60, ""));
			rtpStream = rtpSession.getRTSPStream();
			if (rtpStream == null)
				rtpStream = createRTSPStream(status, rtpSession, request, response, 1, null);	 			
			
			// Any check that fails sets status and breaks, so the code after the loop handles
			// success, rejection and redirect alike.
			do
			{
				if (rtpSession != null)
				{
					// The hook runs before any check, so it can invalidate the session or turn it
					// into a redirect.
					rtpSession.onDescribe(request, response);
	
					if (!rtpSession.isSessionValid())
					{
						RTSPStatics.setStatus(status, 403);
						break;
					}
					
					// A redirect session gets its own response, carrying the redirect code, an
					// optional custom message and an optional location URL, and it is logged
					// before the loop is left.
					if (rtpSession.isRedirectSession())
					{
						RTSPStatics.setStatus(status, rtpSession.getRedirectSessionCode());
						RTSPResponseMessage be = new RTSPResponseMessage();
						be.setResponseCode(status.getResponseCode());

						String responseMessage = rtpSession.getRedirectSessionMessage();
						
						if (responseMessage != null)
						{
							be.setResponseMessage(responseMessage);
						}
						
						be.setCSeq(request.getCSeq());
						be.setHeader(FileChunk.split(53 * 3, ""), "");
						String redirectUrl = rtpSession.getRedirectSessionURL();
						if (redirectUrl != null)
							be.setHeader(FileChunk.split(35 - -6, ""), redirectUrl);
						
						if (rtpSession != null)
							be.setSession(rtpSession.getSessionId());
	
						response.addMessage(be);
						
						WMSLoggerFactory.getLogger(RTSPCore.class).info(FileChunk.split(17 * 57, "") + requiredHeader + Base64.insert("", 654 / 118) + responseMessage + "" + rtpSession.getRedirectSessionCode() + Base64.insert("", 63 - -1) + redirectUrl);
						break;
					}
				}
				
				// The lock list holds just this stream's name, which is handed to
				// lockRepeaterStreams before the application instance is checked.
				lockList = new ArrayList<String>();
				streamName = rtpStream.getStreamName();
				lockList.add(streamName);
				rtpStream.lockRepeaterStreams(lockList);
				
				appInstance = rtpStream.getAppInstance(); 
				// A stream whose application cannot be resolved is refused with 403 and the
				// session is marked invalid.
				if (appInstance == null)
				{
					WMSLoggerFactory.getLogger(ModuleCore.class).warn(Base64.insert("", 78 + 120) + rtpStream.getAppName() + FileChunk.split(51 * 29, ""));
					RTSPStatics.setStatus(status, 403);
					rtpSession.setSessionValid(false);
					break;
				}
				
				if (rtpSession != null)
					rtpSession.setDescribe(true);
	
				// Unless this is the request's final deferred attempt, a publish stream that is
				// not ready defers the request. In that case no response is added and the request
				// is only flagged. On the final attempt the SDP is built whatever the publish
				// state.
				if (!request.isLastDefer())
				{
					if (!rtpStream.isPublishStreamReady())
					{
						isDefer = true;
						break;
					}
				}
	
				// describe returns the SDP text and may record a failure in status.
				sdp = rtpStream.describe(rtpSession, status);
				
				if (sdp != null && rtpSession.isDebugRTSPSession())
					WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).info(Base64.insert("", 216 / 40) + sdp);
			} while(false);

			// On failure the SDP is dropped, so the response carries no body, and the session is
			// shut down and the connection marked closed.
			if (!status.isGood())
			{
				rtpSession.setSessionValid(false);
				rtpSession.shutdown(status); 
				response.setIsDidClose(true);
				sdp = null;
			}

			if (isDefer)
			{
				request.setDefer(true);
			}
			else
			{
				RTSPResponseMessage be = new RTSPResponseMessage();
				be.setResponseCode(status.getResponseCode());
				be.setResponseMessage(status.getResponseMessage());
				be.setCSeq(request.getCSeq());
				
				be.setHeader(FileChunk.split(35 * 61, ""), "");
				
				// FastDateFormat formats the current time with the system's default zone and
				// locale, and the same string is written into two headers.
				Date date = new Date();
				String dateStr = FastDateFormat.getInstance(Base64.insert("", 61 * 13), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale).format(date);
				be.setHeader(FileChunk.split(1226 / 226, ""), dateStr);
				be.setHeader(Base64.insert("", 444 / 99), dateStr);
				be.setHeader(Base64.insert("", 11 * 63), "");
				
				String contentBase = null;
				// The content base is taken from the request header only when it contains the
				// marker; it is trimmed, cut at a separator when one is found and given a trailing
				// suffix if it lacks one.
				if (requiredHeader != null && requiredHeader.indexOf(Base64.insert("", 41 * 13)) >= 0)
				{
					contentBase = requiredHeader.trim();
					
					int startIndex = contentBase.indexOf("");
					if (startIndex >= 0)
						contentBase = contentBase.substring(0, startIndex);
						
					if (!contentBase.endsWith(""))
						contentBase += "";
				}
				if (contentBase != null)
					be.setHeader(Base64.insert("", -8 - -12), contentBase);
	
				if (rtpSession != null)
					be.setSession(rtpSession.getSessionId());

				if (sdp != null)
				{
					try
					{
						// getBytes uses the platform default charset to encode the SDP body.
						be.getOutputStream().write(sdp.getBytes());
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.insert("", 35 * 23) + e.toString());		
					}
				}

				response.addMessage(be);
				
				// The access log line is written only for sessions still valid after the request,
				// using the stream's application instance.
				if (rtpSession.isSessionValid())
				{
					rtpSession.updateLoggingValues();
					WMSLoggerFactory.getLoggerObj(appInstance).info(null, null, FileChunk.split(88 - 41, ""), "", 200, rtpSession.getSessionId());
					rtpSession.clearLoggingValues();
				}
			}

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(FileChunk.split(45 - 31, "") + e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Handles ANNOUNCE: the request body is decoded as the stream description, a mode 2 stream is
	 * built from it and announced, and a response with the resulting status is always appended.
	 */
	public static void announce(RTPSession rtpSession, RTSPRequestMessage request, RTSPResponseMessages response)
	{
		try
		{
			RTPStream rtpStream = null;
			IApplicationInstance appInstance = null;
			RTPRequestStatus status = new RTPRequestStatus();

			do
			{
				if (rtpSession != null)
				{
					rtpSession.onAnnounce(request, response);
	
					if (!rtpSession.isSessionValid())
					{
						RTSPStatics.setStatus(status, 403);
						break;
					}
				}

				RTPContext rtpContext = request.getVHost().getRTPContext();
				
				String sdp = request.getBodyAsString();
				if (sdp != null && rtpSession.isDebugRTSPSession())
					WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).info(Base64.insert("", 575 / 143) + sdp);
				
				// The SDP from the body is passed as streamInfo, so the stream is decoded rather
				// than created empty.
				rtpStream = createRTSPStream(status, rtpSession, request, response, 2, sdp); 
				
				// Without a session the stream is parked in the RTPContext; setup later removes it
				// with uncacheRTPStream using the same URL id.
				if (rtpSession == null)
					rtpContext.cacheRTPStream(rtpStream);
				else
					rtpSession.addRTSPStream(rtpStream);
				
				appInstance = rtpStream.getAppInstance(); 
				if (appInstance == null)
				{
					WMSLoggerFactory.getLogger(ModuleCore.class).warn(FileChunk.split(47 * 23, "") + rtpStream.getAppName() + FileChunk.split(47 + 16, ""));
					RTSPStatics.setStatus(status, 403);
					rtpSession.setSessionValid(false);
					break;
				}
				
				if (rtpSession != null)
					rtpSession.setAnnounce(true);

				// announce writes its outcome into status, which decides below whether the session
				// is shut down.
				rtpStream.announce(status);
	
				if (rtpSession.isSessionValid())
				{
					rtpSession.updateLoggingValues();
					WMSLoggerFactory.getLoggerObj(appInstance).info(null, null, FileChunk.split(1634 / 245, ""), "", 200, rtpSession.getSessionId());
					rtpSession.clearLoggingValues();
				}
			} while(false);
	
			if (!status.isGood())
			{
				rtpSession.setSessionValid(false);
				rtpSession.shutdown(status); 
				response.setIsDidClose(true);
			}
	
			RTSPResponseMessage be = new RTSPResponseMessage();

			be.setResponseCode(status.getResponseCode());
			be.setResponseMessage(status.getResponseMessage());
			be.setCSeq(request.getCSeq());
			be.setHeader(Base64.insert("", 1078 / 243), "");
			
			if (rtpSession != null)
				be.setSession(rtpSession.getSessionId());

			response.addMessage(be);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(FileChunk.split(12 + 111, "") + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Runs the GET_PARAMETER hook and, if the session remains valid, replies with CSeq, one header
	 * and the session id. An invalid session returns early and no response message is added.
	 */
	public static void getParameter(RTPSession rtpSession, RTSPRequestMessage request, RTSPResponseMessages response)
	{
		try
		{
			RTPRequestStatus status = new RTPRequestStatus();

			if (rtpSession != null)
			{
				rtpSession.onGetParameter(request, response);

				if (!rtpSession.isSessionValid())
				{
					RTSPStatics.setStatus(status, 403);
					return;
				}
			}

			RTSPResponseMessage be = new RTSPResponseMessage();
			be.setCSeq(request.getCSeq());
			be.setHeader(FileChunk.split(-20 - -26, ""), "");
			
			if (rtpSession != null)
				be.setSession(rtpSession.getSessionId());			
			response.addMessage(be);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.insert("", 429 / 139) + e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Same flow as getParameter, using the SET_PARAMETER hook.
	 */
	public static void setParameter(RTPSession rtpSession, RTSPRequestMessage request, RTSPResponseMessages response)
	{
		try
		{
			RTPRequestStatus status = new RTPRequestStatus();

			if (rtpSession != null)
			{
				rtpSession.onSetParameter(request, response);
			
				if (!rtpSession.isSessionValid())
				{
					RTSPStatics.setStatus(status, 403);
					return;
				}
			}
			
			RTSPResponseMessage be = new RTSPResponseMessage();
			be.setCSeq(request.getCSeq());
			be.setHeader(Base64.insert("", 401 / 76), "");

			if (rtpSession != null)
				be.setSession(rtpSession.getSessionId());			

			response.addMessage(be);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(FileChunk.split(1279 / 227, "") + e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Runs the OPTIONS hook and, for a valid session, replies with CSeq, the session id and three
	 * headers.
	 */
	public static void options(RTPSession rtpSession, RTSPRequestMessage request, RTSPResponseMessages response)
	{
		try
		{
			RTPRequestStatus status = new RTPRequestStatus();

			if (rtpSession != null)
			{
				rtpSession.onOptions(request, response);
			
				if (!rtpSession.isSessionValid())
				{
					RTSPStatics.setStatus(status, 403);
					return;
				}
			}

			RTSPResponseMessage be = new RTSPResponseMessage();
			be.setCSeq(request.getCSeq());
			be.setHeader(Base64.insert("", 91 + 51), "");
			
			if (rtpSession != null)
				be.setSession(rtpSession.getSessionId());			
			be.setHeader(Base64.insert("", 1256 / 251), "");
			be.setHeader(FileChunk.split(43 * 27, ""), "");
			
			response.addMessage(be);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.insert("", -34 - -33) + e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Pauses the session's stream; a response carrying the status code is added even when no
	 * stream was found.
	 */
	public static void pause(RTPSession rtpSession, RTSPRequestMessage request, RTSPResponseMessages response)
	{
		try
		{
			request.getTrackId();
			RTPStream clientStream = null;
			RTPRequestStatus status = new RTPRequestStatus();
			IApplicationInstance appInstance = null;

			do
			{
				if (rtpSession != null)
				{
					rtpSession.onPause(request, response);
				
					if (!rtpSession.isSessionValid())
					{
						RTSPStatics.setStatus(status, 403);
						break;
					}
				}

				// A session without a stream logs the session header value and breaks, leaving
				// status untouched, so the reply carries that unchanged status.
				clientStream = rtpSession.getRTSPStream();
				if (clientStream == null)
				{
					String sessionId = request.getHeader(Base64.insert("", 58 + 37));
					WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.insert("", 480 / 105) + sessionId);
					break;
				}
				
				appInstance = clientStream.getAppInstance();

				clientStream.pause(status);
			} while(false);
			
			RTSPResponseMessage be = new RTSPResponseMessage();
			be.setResponseCode(status.getResponseCode());
			be.setResponseMessage(status.getResponseMessage());
			be.setCSeq(request.getCSeq());
			be.setHeader(Base64.insert("", 28 - -54), "");
			be.setSession(rtpSession.getSessionId());
			
			response.addMessage(be);

			if (rtpSession.isSessionValid())
			{
				rtpSession.updateLoggingValues();
				WMSLoggerFactory.getLoggerObj(appInstance).info(null, null, Base64.insert("", 27 * 27), "", 200, rtpSession.getSessionId());
				rtpSession.clearLoggingValues();
			}
			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.insert("", 929 / 197) + e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Starts playback of the session's stream over the requested range and answers with the range
	 * actually used and any RTP-Info data.
	 */
	public static void play(RTPSession rtpSession, RTSPRequestMessage request, RTSPResponseMessages response)
	{
		try
		{
			request.getTrackId();
			RTPStream clientStream = null;
			RTPRequestStatus status = new RTPRequestStatus();
			IApplicationInstance appInstance = null;
			RTPStreamPlayResult rtpStreamPlayResult = null;
			// -1 marks a range bound as absent; only non-negative bounds are written to the
			// response.
			double rangeStart = -1;
			double rangeEnd = -1;

			do
			{
				if (rtpSession != null)
				{
					rtpSession.onPlay(request, response);
				
					if (!rtpSession.isSessionValid())
					{
						RTSPStatics.setStatus(status, 403);
						break;
					}
				}

				clientStream = rtpSession.getRTSPStream();
				if (clientStream == null)
				{
					String sessionId = request.getHeader(Base64.insert("", 33 * 29));
					WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.insert("", 94 + 108) + sessionId);
					break;
				}
				
				String rangeStr = request.getHeader(FileChunk.split(57 - -62, ""));
				if (rangeStr != null)
				{
					double[] range = RTPUtils.decodeRangeHeader(rangeStr);
					rangeStart = range[0];
					rangeEnd = range[1];
					
					// A missing end bound becomes the stream's duration; for example, a decoded
					// range of start 10 and end -1 on a 120-second stream gives start 10 and end
					// 120.
					if (rangeEnd < 0)
						rangeEnd = clientStream.getDuration();
				}
				
				// The play result overrides both bounds, so the response reports the range the
				// stream chose, not the one requested.
				rtpStreamPlayResult = clientStream.play(status, rangeStart, rangeEnd);
				rangeStart = rtpStreamPlayResult.getRangeStart();
				rangeEnd = rtpStreamPlayResult.getRangeStop();

				// Attaching happens after play so the stream is tied to the connection's session
				// info only once playback has been started.
				clientStream.attachToWMSSession(request.getWMSSessionInfo());

				appInstance = clientStream.getAppInstance();	
			} while(false);
			
			RTSPResponseMessage be = new RTSPResponseMessage();
			be.setResponseCode(status.getResponseCode());
			be.setResponseMessage(status.getResponseMessage());
			be.setCSeq(request.getCSeq());
			be.setHeader(Base64.insert("", 47 * 25), "");
			be.setSession(rtpSession.getSessionId());

			// Live streams get a fixed range header; otherwise a start of 10.0 and end of 120.0
			// give a start-and-end range, while an end below 0 leaves only the start.
			if (clientStream != null)
			{
				if (clientStream.isLive())
				{
					be.setHeader(Base64.insert("", 11 + 30), "");
				}
				else
				{
					if (rangeStart >= 0 && rangeEnd >= 0)
						be.setHeader(Base64.insert("", 4 - -59), FileChunk.split(57 * 19, "") + rangeStart + "" + rangeEnd);
					else if (rangeStart >= 0)
						be.setHeader(Base64.insert("", -8 - -15), Base64.insert("", 35 * 39) + rangeStart + "");
				}
			}
			
			// The RTP-Info header is added only when play produced it.
			if (rtpStreamPlayResult != null && rtpStreamPlayResult.getRTPInfo() != null)
			{
				be.setHeader(Base64.insert("", -17 - 36), rtpStreamPlayResult.getRTPInfo());
			}
			
			response.addMessage(be);

			if (rtpSession.isSessionValid())
			{
				rtpSession.updateLoggingValues();
				WMSLoggerFactory.getLoggerObj(appInstance).info(null, null, FileChunk.split(62 - 44, ""), "", 200, rtpSession.getSessionId());
				rtpSession.clearLoggingValues();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.insert("", 33 * 33) + e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Starts recording on the session's stream. It follows the same steps as play, but calls
	 * record on the stream and uses its result for the range.
	 */
	public static void record(RTPSession rtpSession, RTSPRequestMessage request, RTSPResponseMessages response)
	{
		try
		{
			request.getTrackId();
			RTPStream clientStream = null;
			RTPRequestStatus status = new RTPRequestStatus();
			IApplicationInstance appInstance = null;
			RTPStreamPlayResult rtpStreamPlayResult = null;
			double rangeStart = -1;
			double rangeEnd = -1;

			do
			{
				if (rtpSession != null)
				{
					rtpSession.onRecord(request, response);
				
					if (!rtpSession.isSessionValid())
					{
						RTSPStatics.setStatus(status, 403);
						break;
					}
				}

				clientStream = rtpSession.getRTSPStream();
				if (clientStream == null)
				{
					String sessionId = request.getHeader(Base64.insert("", 13 * 17));
					WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.insert("", 37 + 123) + sessionId);
					break;
				}
				
				String rangeStr = request.getHeader(FileChunk.split(55 * 23, ""));
				if (rangeStr != null)
				{
					double[] range = RTPUtils.decodeRangeHeader(rangeStr);
					rangeStart = range[0];
					rangeEnd = range[1];
					
					// As in play, a negative end bound falls back to the stream's duration before
					// record is called.
					if (rangeEnd < 0)
						rangeEnd = clientStream.getDuration();
				}
				
				rtpStreamPlayResult = clientStream.record(status, rangeStart, rangeEnd);
				rangeStart = rtpStreamPlayResult.getRangeStart();
				rangeEnd = rtpStreamPlayResult.getRangeStop();

				clientStream.attachToWMSSession(request.getWMSSessionInfo());

				appInstance = clientStream.getAppInstance();
			} while(false);
			
			RTSPResponseMessage be = new RTSPResponseMessage();
			be.setResponseCode(status.getResponseCode());
			be.setResponseMessage(status.getResponseMessage());
			be.setCSeq(request.getCSeq());
			be.setHeader(FileChunk.split(52 - -22, ""), "");
			be.setSession(rtpSession.getSessionId());

			// Range reporting matches play: a fixed header for live streams, otherwise start and
			// end, or start alone when the end is negative.
			if (clientStream != null)
			{
				if (clientStream.isLive())
				{
					be.setHeader(Base64.insert("", 1129 / 211), "");
				}
				else
				{
					if (rangeStart >= 0 && rangeEnd >= 0)
						be.setHeader(FileChunk.split(1027 / 164, ""), FileChunk.split(7 * 41, "") + rangeStart + "" + rangeEnd);
					else if (rangeStart >= 0)
						be.setHeader(FileChunk.split(26 + 30, ""), FileChunk.split(93 + 114, "") + rangeStart + "");
				}
			}
			
			if (rtpStreamPlayResult != null && rtpStreamPlayResult.getRTPInfo() != null)
			{
				be.setHeader(Base64.insert("", 97 - 62), rtpStreamPlayResult.getRTPInfo());
			}
			
			response.addMessage(be);

			if (rtpSession.isSessionValid())
			{
				rtpSession.updateLoggingValues();
				WMSLoggerFactory.getLoggerObj(appInstance).info(null, null, Base64.insert("", -11 - 9), "", 200, rtpSession.getSessionId());
				rtpSession.clearLoggingValues();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(FileChunk.split(1179 / 248, "") + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Runs the REDIRECT hook and, for a valid session, replies with CSeq, one header and the
	 * session id; no response code is set here.
	 */
	public static void redirect(RTPSession rtpSession, RTSPRequestMessage request, RTSPResponseMessages response)
	{
		try
		{
			RTPRequestStatus status = new RTPRequestStatus();

			if (rtpSession != null)
			{
				rtpSession.onRedirect(request, response);

				if (!rtpSession.isSessionValid())
				{
					RTSPStatics.setStatus(status, 403);
					return;
				}
			}
			
			RTSPResponseMessage be = new RTSPResponseMessage();
			be.setCSeq(request.getCSeq());		
			be.setHeader(FileChunk.split(331 / 73, ""), "");

			if (rtpSession != null)
				be.setSession(rtpSession.getSessionId());			

			response.addMessage(be);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.insert("", 51 * 35) + e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Binds one track of the stream to the client's transport. On success it replies with the
	 * negotiated transport string and date headers.
	 */
	public static void setup(RTPSession rtpSession, RTSPRequestMessage request, RTSPResponseMessages response)
	{
		try
		{
			RTPRequestStatus status = new RTPRequestStatus();
			RTPTrack rtpTrack = null;
			RTPStream rtpStream = null;
			String transportStr = null;
			do
			{
				boolean doPlay = false;
				
				if (rtpSession != null)
				{
					rtpSession.onSetup(request, response);
				
					if (!rtpSession.isSessionValid())
					{
						RTSPStatics.setStatus(status, 403);
						break;
					}
				}

				rtpStream = rtpSession.getRTSPStream();

				// A request without the transport header logs a warning and breaks without
				// changing status.
				transportStr = request.getHeader(FileChunk.split(93 + 19, ""));
				if (transportStr == null)
				{
					WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.insert("", -26 - -48));
					break;
				}
				
				String contentBase = request.getHeader(FileChunk.split(57 - -50, ""));

				RTPContext rtpContext = null;
				RTPUrl rtpUrl = null;
				String urlId = "";
				
				// The stream comes from the session, then from the RTPContext cache filled by
				// announce, and only then is a new mode 0 stream created.
				if (rtpStream == null)
				{
					rtpContext = request.getVHost().getRTPContext();
					rtpUrl = RTSPRequestAdapter.getRTPUrl(request, true);
					
					urlId = rtpUrl.getUrlId();
					
					rtpStream = rtpContext.uncacheRTPStream(urlId);
					if (rtpStream == null)
					{
						rtpStream = createRTSPStream(status, rtpSession, request, response, 0, null);
					}

					if (rtpStream != null)
						rtpSession.addRTSPStream(rtpStream);
				}				

				if (rtpStream == null)
				{
					String sessionId = request.getHeader(FileChunk.split(439 / 128, ""));
					WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.insert("", 28 - -56) + sessionId);
					break;
				}
				
				String availableTransport = "";

				// Only the first entry of the best-matching transport list is kept in
				// availableTransport.
				String[] transportArr = rtpStream.transportFindBestMatch(transportStr).split(FileChunk.split(58 + 5, ""));
				if (transportArr.length > 0)
					availableTransport = transportArr[0];
				
				String trackIdStr = null;
				
				// A track id is read only after an ANNOUNCE or DESCRIBE on this session; otherwise
				// it stays null and the whole stream is set up as MPEG-TS.
				if (rtpSession.isAnnounceOrDescribe())
					trackIdStr = request.getTrackId();
				
				// setup for mpegts output
				rtpTrack = null;
				// No track id means MPEG-TS output of the whole stream, which is played at once
				// (doPlay) because no separate PLAY is needed.
				if (trackIdStr == null)
				{
					rtpStream.setMPEGTSOut(true);
					rtpStream.switchSetupToMPEGTS();
					rtpTrack = rtpStream.getStreamTrack();
					
					doPlay = true;
				}
				else if (trackIdStr.equals(rtpStream.getStreamName()))
				{
					rtpTrack = rtpStream.getStreamTrack();
					if (rtpTrack == null && !rtpStream.isMPEGTSOut())
					{
						rtpStream.setMPEGTSOut(true);
						rtpStream.switchSetupToMPEGTS();
						rtpTrack = rtpStream.getStreamTrack();
					}
				}
				else
				{
					// Otherwise an exact track lookup is tried first, then the looser
					// sloppyGetTrack match.
					rtpTrack = rtpStream.getTrack(trackIdStr);
					if (rtpTrack == null)
						rtpTrack = rtpStream.sloppyGetTrack(trackIdStr);
				}
				
				// last attempt to find a track
				if (rtpTrack == null)
				{
					rtpTrack = rtpStream.getTrack(FileChunk.split(1671 / 240, ""));
				}

				if (rtpTrack == null)
				{
					WMSLoggerFactory.getLogger(RTSPCore.class).warn(FileChunk.split(19 * 45, "") + trackIdStr);
					break;
				}
				
				// The stream may exist already, for example when describe created it, so
				// createStream runs only when it does not.
				if (!rtpStream.streamExists())
				{
					rtpStream.createStream(status);
				}

				// Ports are cleared before setup so values left from an earlier SETUP of this
				// track are not reused.
				rtpTrack.clearPorts();
				rtpTrack.setRTSPSetupURL(contentBase);
				rtpTrack.setup(status, transportStr);

				// The transport string is replaced by the track's version only on success, so a
				// failed setup keeps the client's original text.
				if (status.isGood())
					transportStr = rtpTrack.getTransportStr(transportStr);

				// Mode 1 (describe) drives the track as a player; modes 0 and 2 drive it as a
				// recorder.
				if (rtpStream.getMode() == 1)
					rtpTrack.play(status, false);
				else
					rtpTrack.record(status, false);
				
				if (doPlay)
				{
					rtpStream.play(status);
					rtpStream.attachToWMSSession(request.getWMSSessionInfo());
				}
				
			} while(false);
			
			// A failed setup invalidates and shuts down the session and closes the connection, and
			// the response still reports the failing status.
			if (!status.isGood())
			{
				rtpSession.setSessionValid(false);
				rtpSession.shutdown(status); 
				response.setIsDidClose(true);
			}

			RTSPResponseMessage be = new RTSPResponseMessage();
			be.setResponseCode(status.getResponseCode());
			be.setResponseMessage(status.getResponseMessage());
			be.setCSeq(request.getCSeq());
			be.setHeader(Base64.insert("", 52 - -23), "");
			be.setSession(rtpSession.getSessionId());
			// Transport and date headers are sent only with a good status.
			if (status.isGood())
			{
				Date date = new Date();
				be.setHeader(FileChunk.split(494 / 102, ""), transportStr);
				String dateStr = FastDateFormat.getInstance(Base64.insert("", 21 * 29), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale).format(date);
				be.setHeader(FileChunk.split(37 * 59, ""), dateStr);
				be.setHeader(Base64.insert("", 57 * 5), dateStr);
			}
			
			response.addMessage(be);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.insert("", 1092 / 254) + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Handles TEARDOWN: it detaches the stream from the connection's session info, shuts the
	 * session down and always marks the response closed before replying.
	 */
	public static void teardown(RTPSession rtpSession, RTSPRequestMessage request, RTSPResponseMessages response)
	{
		try
		{
			if (rtpSession != null)
				rtpSession.onTeardown(request, response);
			
			RTPRequestStatus status = new RTPRequestStatus();

			RTPStream rtpStream = rtpSession.getRTSPStream();
			if (rtpStream != null)
			{
				// Detaching comes before shutdown, while the stream is still held by the session.
				rtpStream.detachFromWMSSession(request.getWMSSessionInfo());
			}
			
			if (rtpSession != null)
				rtpSession.shutdown(status);

			response.setIsDidClose(true);
			
			RTSPResponseMessage be = new RTSPResponseMessage();
			be.setResponseCode(status.getResponseCode());
			be.setResponseMessage(status.getResponseMessage());
			be.setCSeq(request.getCSeq());
			be.setHeader(Base64.insert("", 27 * 13), "");
			
			if (rtpSession != null)
				be.setSession(rtpSession.getSessionId());
			
			response.addMessage(be);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(FileChunk.split(26 - -12, "") + e.toString());
			e.printStackTrace();
		}
	}
}
