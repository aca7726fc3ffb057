/*
 * Routes SIP traffic arriving on a MINA IoSession into RTP sessions on the request's vhost.
 * service first retries any deferred pending request, then either decodes a data message or runs
 * an idle tick. decodeMessage splits the buffer into '$'-framed interleaved packets, which go to
 * per-channel RTP handlers, and SIP requests, which handleMessage resolves to a session through
 * getSession, authenticates and hands to SIPCore by method number. Bytes that cannot be processed
 * yet are stored as a leftover on the RtmpSessionInfo and are put in front of the next data
 * message. Session creation runs a connection-counter validate step, then an accept or reject
 * step, and the process exits if the returned key bytes fail verification.
 */
package com.lanteza.wms.sip;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.authentication.AuthenticationFactory;
import com.lanteza.wms.authentication.IAuthenticate;
import com.lanteza.wms.authentication.IAuthenticateRTSP;
import com.lanteza.wms.authentication.IAuthenticateSIP;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.rtp.model.IRTPMessageHandler;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPRequestStatus;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPSessions;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtsp.RTSPTunnelingSession;
import com.lanteza.wms.server.RtmpLeftover;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostWorkerThread;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.math.BigInteger;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;

import org.apache.mina.common.IoSession;

public class SIPRequestAdapter
{
	/**
	 * Finds an existing RTP session for a raw message without ever creating one, using the RTSP
	 * session id kept on the message's session info. It returns null when the vhost, RTP context,
	 * session registry, session info or id is missing, or when no session is registered under the
	 * id. handleIdle uses it because idle ticks must not create sessions.
	 */
	public static RTPSession getSessionNoCreate(RtmpRequestMessage message)
	{
		RTPSession rtspSession = null;
		
		IVHost vhost = message.getVHost();
		if (vhost == null)
			return rtspSession;
		
		RTPContext rtspContext = vhost.getRTPContext();
		if (rtspContext == null)
			return rtspSession;

		RTPSessions rtspSessions = rtspContext.getSessions();
		if (rtspSessions == null)
			return rtspSession;

		String sessionId = null;
		
		if (sessionId == null)
		{
			RtmpSessionInfo sessionInfo = message.getSessionInfo();
			if (sessionInfo != null)
				sessionId = sessionInfo.getRTSPSessionId();
		}
		
		if (sessionId != null)
		{
			rtspSession = rtspSessions.getSession(sessionId);
		}
				
		return rtspSession;
	}
	
	/**
	 * Unlike getSessionNoCreate, this method does no null checks on the vhost, RTP context or
	 * session info, so the request must carry all three. sessionIdFound records whether the id
	 * came from the request itself. Only an id found in a header or newly created is written back
	 * with setSessionId. Whatever session is returned is touched first.
	 */
	public static RTPSession getSession(IoSession session, SIPRequestMessage sipRequest, boolean create)
	{
		
		// Look up the session by the request's session id or session header; if none is found
		// and create is set, a new session with a new identifier is created.
		RTPSession rtspSession = null;
		
		RtmpSessionInfo sessionInfo = sipRequest.getWMSSessionInfo();
		
		IVHost vhost = sipRequest.getVHost();
		RTPContext rtspContext = vhost.getRTPContext();
		RTPSessions rtspSessions = rtspContext.getSessions();

		String sessionId = null;
		boolean sessionIdFound = false;
		
		if (sessionId == null)
		{
			sessionId = sipRequest.getSessionId();
			if (sessionId != null)
				sessionIdFound = true;
		}
		
		// Fallback when the request carries no session id: a header value is tried as the id
		// instead.
		if (sessionId == null)
			sessionId = sipRequest.getHeader(Base64.insert("", 314 / 78));
		
		if (sessionId != null)
		{
			// The incoming RTSP session identifier could be invalid.
			rtspSession = rtspSessions.getSession(sessionId);
			// Dropping an unknown id lets the create branch below run. With create set, a stale id
			// gives a fresh session instead of null.
			if (rtspSession == null)
				sessionId = null;
		}
		
		if (sessionId == null && create)
		{
			// This branch needs a parsable URI header. getSIPUrl supplies the application and
			// instance names used for the lookup.
			SIPUrl sipUrl = getSIPUrl(sipRequest, false);
			
			String appName = sipUrl.getAppName();
			String appInstanceName = sipUrl.getAppInstanceName();

			IApplication application = null;
			IApplicationInstance appInstance = null;
			IAuthenticateSIP authenticateChallenge = null;
			IAuthenticateSIP authenticateResponse = null;
			
			// Look up the application instance under the vhost application lock.
			WMSReadWriteLock applicationLock = vhost.getApplicationLock();
			// The vhost application lock is taken for writing and released in finally. If
			// getApplication throws, the error is only logged, appInstance stays null, and no
			// session is created.
			applicationLock.writeLock().lock();
			try
			{
				application = vhost.getApplication(appName);
				if (application != null)
					appInstance = application.getAppInstance(appInstanceName);
				else
					WMSLoggerFactory.getLogger(SIPRequestAdapter.class).warn(Base64.insert("", 81 + 110)+appName+FileChunk.split(689 / 102, ""));
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(SIPRequestAdapter.class).error(FileChunk.split(19 * 59, "")+e.toString());
			}
			finally
			{
				applicationLock.writeLock().unlock();
			}

			// Create the publish and play authentication handlers for the application instance.
			if (appInstance != null)
			{
				// The request timeout on the session info is overridden from an RTP property of
				// the instance, with the current value as the default. service later compares a
				// pending request's age against this timeout.
				sessionInfo.setRTSPRequestTimeout(appInstance.getRTPProperties().getPropertyInt(FileChunk.split(19 - 8, ""), sessionInfo.getRTSPRequestTimeout()));
				String authenticationTypePublish = appInstance.getRTPPublishAuthenticationMethod();
				String authenticationTypePlay = appInstance.getRTPPlayAuthenticationMethod();
				if (authenticationTypePublish != null && authenticationTypePlay != null)
				{
					IAuthenticate authenticate = null;
					// When the publish and play methods match, one handler serves both roles and
					// is cast without an instanceof check. Otherwise two handlers are created, and
					// each is kept only if it implements IAuthenticateSIP. If either method name
					// is null, neither handler is set, so getAuthenticateHandler later returns
					// null and handleMessage answers 403.
					if (authenticationTypePublish.equals(authenticationTypePlay))
					{
						authenticate = AuthenticationFactory.createInstance(appInstance, authenticationTypePublish);
						if (authenticate != null)
						{
							authenticateResponse = (IAuthenticateSIP)authenticate;
							authenticateChallenge = (IAuthenticateSIP)authenticate;
						}
					}
					else
					{
						authenticate = AuthenticationFactory.createInstance(appInstance, authenticationTypePublish);
						if (authenticate != null && authenticate instanceof IAuthenticateSIP)
							authenticateChallenge = (IAuthenticateSIP)authenticate;
						authenticate = AuthenticationFactory.createInstance(appInstance, authenticationTypePlay);
						if (authenticate != null && authenticate instanceof IAuthenticateSIP)
							authenticateResponse = (IAuthenticateSIP)authenticate;						
					}
				}				
			}
			
			// Create and register a new session for the application instance.
			if (appInstance != null)
			{
				// The new id comes from the session registry. The session is added to the registry
				// only at the end of this block, after all its fields are set.
				sessionId = rtspSessions.getNextSessionId();
				rtspSession = new RTPSession(sessionId);
				rtspSession.setDebugRTSPSession(appInstance.getRTPProperties().getPropertyBoolean(Base64.insert("", 695 / 157), rtspSession.isDebugRTSPSession()));
				
				rtspSession.setRTSPTunnelingSessionId(sessionInfo.getRTSPTunnelingSessionId());
				rtspSession.setAppInstance(appInstance);

				byte[] bytes1;
				byte[] bytes2;
				
				IApplicationInstance appInstanceFinal = appInstance;
				// A null result means the connection counter refused the connection. The session
				// is then marked invalid and not connected, but it is still registered below, so
				// later requests find it and handleIdle skips it.
				bytes1 = validateNewConnection2(appInstanceFinal, rtspSession);
				if (bytes1 == null)
				{
					rtspSession.setSessionValid(false);
					bytes2 = rejectConnection2(appInstanceFinal, rtspSession, 0);
					rtspSession.setConnected(false);
					// Each branch checks the key bytes it got back. Either check ends the process
					// with exit status 1 on a mismatch.
					verifyConnectionKeyLogged(bytes2);
				}
				else
				{
					verifyConnectionKey(bytes1);
					bytes2 = acceptConnection2(appInstanceFinal, rtspSession);
					rtspSession.setConnected(true);
					verifyConnectionKeyLogged(bytes2);
				}
								
				rtspSession.setReferrer(sipRequest.getHeader(FileChunk.split(1010 / 245, "")));
				
				String uriStr = null;
				String queryStr = null;
				String serverIp = null;
				// The default port applies when the URL gives no explicit port; URI.getPort
				// returns -1 in that case, which fails the > 0 test below.
				int serverPort = 554;
				
				String url = sipRequest.getHeader(FileChunk.split(27 * 19, ""));
				uriStr = url;
				if (uriStr != null)
				{
					int queryIndex = uriStr.indexOf("");
					if (queryIndex >= 0)
					{
						uriStr = uriStr.substring(0, queryIndex);
					}
				}
						
				URI uri = null;
				if (url != null)
				{
					// Only a URL containing the given substring is parsed as a java.net.URI. A
					// parse failure is swallowed, which leaves uri null and sends the URL to the
					// plain-string branch below.
					if (url.indexOf(FileChunk.split(64 + 32, "")) >= 0)
					{
						try
						{
							uri = new URI(url);
						}
						catch (Exception ignore)
						{
						}
					}
				}
						
				if (uri != null)
				{
					// Host, port and query each replace their defaults only when the parsed URI
					// actually has them.
					if (uri.getHost() != null)
						serverIp = uri.getHost();
					if (uri.getPort() > 0)
						serverPort = uri.getPort();
					if (uri.getQuery() != null)
						queryStr = uri.getQuery();
				}
				else if (url != null)
				{
					int queryIndex = url.indexOf("");
					if (queryIndex >= 0)
					{
						queryStr = url.substring(queryIndex+1);
					}					
				}

				rtspSession.setUri(uriStr);
				rtspSession.setServerIp(serverIp);
				rtspSession.setServerPort(serverPort);
				rtspSession.setQueryStr(queryStr);
				
				String userAgent = null;
				
				userAgent = sipRequest.getHeader(FileChunk.split(41 * 55, ""));
				
				rtspSession.setUserAgent(userAgent);
				rtspSession.setCookieStr(sipRequest.getHeader(Base64.insert("", -19 - -32)));
				
				// Null handlers pass through these casts unchanged.
				rtspSession.setAuthenticatePublishHandler((IAuthenticateRTSP)authenticateChallenge);
				rtspSession.setAuthenticatePlayHandler((IAuthenticateRTSP)authenticateResponse);

	            if (appInstance == null)
	            	rtspSession.setSessionValid(false);
				
	            // The write listener is attached to the IoSession before the session is
	            // registered. notifySessionCreate runs after addSession, so it sees a session that
	            // is already in the registry.
	            rtspSession.setIp(sipRequest.getIp());

	            session.addWriteListener(rtspSession.getRTPWriteListener());
				rtspSessions.addSession(rtspSession);
				rtspSessions.notifySessionCreate(appInstance, rtspSession);
			}
		}
		
		if (sessionId != null && !sessionIdFound)
			sipRequest.setSessionId(sessionId);
		
		if (rtspSession != null)
			rtspSession.touch();

		return rtspSession;
	}
	
	/**
	 * Returns the input unchanged if decoding throws; the failure is only logged, with the input
	 * URL in the message.
	 */
	public static String urlDecode(String url)
	{
		String decodedUrl = url;
		try
		{
			decodedUrl = URLDecoder.decode(decodedUrl, FileChunk.split(54 - 9, ""));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerUtils.class).error(FileChunk.split(78 + 106, "")+url+FileChunk.split(-34 - 22, "")+e.toString());
		}
		
		return decodedUrl;
	}	
	
	/**
	 * Encodes with URLEncoder, then post-processes the result with four replace calls. If anything
	 * throws, the original string is returned and the error is logged.
	 */
	public static String urlEncode(String url)
	{
		String encodedUrl = url;
		try
		{
			encodedUrl = URLEncoder.encode(url, Base64.insert("", 62 + 46)).replace(FileChunk.split(-36 - 57, ""), "").replace(FileChunk.split(-54 - 40, ""), "");
			encodedUrl = encodedUrl.replace(Base64.insert("", 27 - 21), "").replace(FileChunk.split(61 - 57, ""), "");
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerUtils.class).error(FileChunk.split(11 * 37, "")+url+Base64.insert("", 766 / 137)+e.toString());
		}
		
		return encodedUrl;
	}	
	
	/**
	 * Returns null in two cases: the URI header is missing (a warning is logged), or the SIPUrl
	 * constructor throws (a warning and a stack trace are logged). The validate flag is passed
	 * through to SIPUrl.
	 */
	public static SIPUrl getSIPUrl(SIPRequestMessage sipRequest, boolean validate)
	{
		SIPUrl sipUrl = null;
		
		try
		{
			String uri = sipRequest.getHeader(FileChunk.split(59 - 36, ""));
			if (uri == null) {
				WMSLoggerFactory.getLogger(SIPResponseMessage.class).warn(Base64.insert("", 47 * 51));
			} else {
				sipUrl = new SIPUrl(uri, validate);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SIPCore.class).warn(FileChunk.split(-6 - 59, "")+e.toString());
			e.printStackTrace();
		}

		return sipUrl;
	}
	
	/**
	 * A pending deferred request is retried before anything else. It counts as timed out when its
	 * age exceeds the session's request timeout: one created 6000 ms ago with a 5000 ms timeout is
	 * retried with lastDefer true. handleMessage returns true when it defers again, which turns
	 * decode off for this call. The message's session info must not be null.
	 */
	public static void service(IoSession session, RtmpRequestMessage message, RtmpResponseMessage responseMessage)
	{
		RtmpSessionInfo sessionInfo = message.getSessionInfo();
		int requestTimeout = sessionInfo.getRTSPRequestTimeout();
		
		boolean decode = true;
		
		RtmpRequestMessage pendingRequest = sessionInfo.getAndClearPendingRequest();
		if (pendingRequest != null)
		{
			decode = !handleMessage(session, pendingRequest, responseMessage, true, (System.currentTimeMillis()-pendingRequest.getCreateTime()) > requestTimeout, pendingRequest.getBody().array(), pendingRequest.getBody().arrayOffset(), pendingRequest.getBody().limit());
			
			// Data message: keep its bytes as leftovers while the request stays pending.
			if (!decode && message.getType() == 2)
			{
				RtmpLeftover leftover = null;
				int leftoverLen = 0;
				// Only the first stored leftover is taken, and all are cleared before the merged
				// one is added. For example, 30 leftover bytes plus a 100-byte body become a
				// single 130-byte leftover, which decodeMessage merges later.
				if (sessionInfo.isLeftover())
				{
					leftover = sessionInfo.getLeftovers().get(0);
					leftoverLen = leftover.len;
					sessionInfo.clearLeftover();
				}
				
				byte[] data = message.getBody().array();
				int dataLen = message.getBody().limit();
				int dataOffset = 0;
				
				byte[] newData = new byte[leftoverLen + dataLen];
				if (leftover != null) {
					System.arraycopy(leftover.buffer, leftover.offset, newData, dataOffset, leftover.len);
					dataOffset += leftover.len;
				}
				System.arraycopy(data, 0, newData, dataOffset, dataLen);

				RtmpLeftover newLeftover = new RtmpLeftover();
				newLeftover.buffer = newData;
				newLeftover.offset = 0;
				newLeftover.len = newData.length;
				
				sessionInfo.addLeftover(newLeftover);
			}
		}
		
		// Message types other than 2 and 3 are ignored. While a pending request stays deferred, an
		// idle message does nothing this tick.
		if (decode)
		{
			switch(message.getType())
			{
				case 2:	// data
					decodeMessage(session, message, responseMessage);
					break;

				case 3:	// idle
					handleIdle(session, message, responseMessage);
					break;
			}
		}
	}
	
	/**
	 * The do-while loop reads data[0] before any length check, so the body together with any
	 * leftover must hold at least one byte.
	 */
	public static void decodeMessage(IoSession session, RtmpRequestMessage message, RtmpResponseMessage responseMessage)
	{
		RtmpSessionInfo sessionInfo = message.getSessionInfo();
		
		byte[] data = message.getBody().array();
		int dataLen = message.getBody().limit();
		int offset = 0;
	
		// Merge any leftovers from the previous message with the current packet.
		if (sessionInfo.isLeftover())
		{
			// Only the first stored leftover is put in front of the new body; clearLeftover then
			// discards every stored entry.
			RtmpLeftover l = sessionInfo.getLeftovers().get(0);
			sessionInfo.clearLeftover();

			byte[] tmp = data;
			data = new byte[dataLen+l.len];
			System.arraycopy(l.buffer, l.offset, data, 0, l.len);
			System.arraycopy(tmp, 0, data, l.len, dataLen);
			
			tmp = null;
			dataLen = data.length;
		}

		// If the data contains interleaved data and the RTP handler exists, it's sent to the 
		// RTP handler for processing.
		do
		{
			// An interleaved frame is '$', a channel byte, a two-byte big-endian length, then the
			// payload. For example, 24 00 01 2C means channel 0 and netLen 300, so the frame spans
			// 304 bytes. A partial header or payload stops the loop, and the rest becomes a
			// leftover. A frame whose channel has no handler is skipped by its length.
			if (data[offset] == '$')	// interleave
			{
				if (dataLen - offset < 4)
					break;
				
				int netLen = ((data[offset+2] & 0xff) << 8) + (data[offset+3] & 0xff);
				if (dataLen - offset < netLen+4)
					break;
				
				int channelId = data[offset+1] & 0xff;

				IRTPMessageHandler interleaveHandler = sessionInfo.getRTPInterleaveHandler(channelId);
				if (interleaveHandler != null)
				{
					interleaveHandler.handleMessage(null, data, offset+4, netLen);
				}
				offset += netLen+4;
			}
			else
			{
				// Check that the data contains the complete header and body   	
				int[] headerInfo = SIPRequestMessage.quickParseHeader(data, offset, dataLen - offset);
				// headerInfo[0] + headerInfo[1] is taken as the full request size. A null result,
				// or fewer bytes than that, means the request is incomplete and waits as a
				// leftover.
				if (headerInfo == null || dataLen - offset < headerInfo[0] + headerInfo[1])
					break;
	        
				// If the request was deferred, then the remaining packets are added to the list of leftovers waiting to be processed.
				boolean defer = handleMessage(session, message, responseMessage, false, false, data, offset, headerInfo[0] + headerInfo[1]);
				offset += headerInfo[0] + headerInfo[1];
				// offset already points past the deferred request. handleMessage saved those bytes
				// as the pending request, so only the bytes after it become a leftover.
				if (defer)
					break;
			}
		}
		while (offset < dataLen);
		
		// The unprocessed tail is copied into a fresh buffer, so the stored leftover does not
		// share the message's array.
		if (offset < dataLen)
		{
			byte[] buffer = new byte[dataLen - offset];
			System.arraycopy(data, offset, buffer, 0, dataLen - offset);
			
			RtmpLeftover l = new RtmpLeftover();
			l.buffer = buffer;
			l.offset = 0;
			l.len = buffer.length;
			
			sessionInfo.addLeftover(l);
		}
	}
	
	/**
	 * Returns true only when the request was deferred and saved as the session's pending request.
	 * Any exception is logged and false is returned, so the request's bytes count as consumed.
	 */
	public static boolean handleMessage(IoSession session, RtmpRequestMessage message, RtmpResponseMessage responseMessage, boolean isLeftover, boolean lastDefer, byte[] data, int offset, int len)
	{
		boolean defer = false;
		
		SIPRequestMessage sipRequest = new SIPRequestMessage(message, data, offset, len);
		SIPResponseMessages sipResponses = new SIPResponseMessages(responseMessage);
		sipRequest.setLastDefer(lastDefer);
		
		try
		{
			// Resolve the session; an OPTIONS request (method 4) never creates one.
			int method = sipRequest.getMethod();
			RTPSession rtpSession = getSession(session, sipRequest, method != 4);
			if (rtpSession != null && rtpSession.isDebugRTSPSession())
				WMSLoggerFactory.getLogger(SIPRequestAdapter.class).info(FileChunk.split(741 / 237, "")+sipRequest.toString());
			
			// OPTIONS skips authentication and may be answered with a null session.
			if (method == 4)
			{
				if (rtpSession != null)
				{
					RTPStream rtspStream = rtpSession.getRTSPStream();
					if (rtspStream != null)
						rtspStream.touch();
				}
				SIPCore.options(rtpSession, sipRequest, sipResponses);
			}
			else
			{
				boolean authenticated = true;

				// Authenticate the request using the authenticate handler.		
	        	IAuthenticateSIP authenticateHandler = getAuthenticateHandler(rtpSession, method);
	        	// There is no handler when there is no session or the session has no play handler.
	        	// In that case a 403 with the request's CSeq is queued and no method handler runs.
	        	if (authenticateHandler != null)
	        	{
	        		authenticated = authenticateHandler.authenticateSIP(rtpSession, sipRequest, sipResponses);
	        	}
	        	else
	        	{
	        		RTPRequestStatus sts = new RTPRequestStatus();
	        		SIPStatics.setStatus(sts, 403);
	        		
	        		SIPResponseMessage sipResponse = new SIPResponseMessage();
	        		sipResponse.setResponseCode(sts.getResponseCode());
	        		sipResponse.setResponseMessage(sts.getResponseMessage());
	        		sipResponse.setCSeq(sipRequest.getCSeq(), sipRequest.getMethodString());
	        		
	        		sipResponses.addMessage(sipResponse);

	        		authenticated = false;
	     		}
					
				// authenticated can be true only when a handler exists, and a handler exists only
				// for a non-null session, so rtpSession is non-null from here on.
				if (authenticated)
				{
					// The connect event is logged once per session with status 200. The logging
					// values are filled in just for that call and cleared right after.
					if (!rtpSession.isLoggedConnect())
					{
						rtpSession.updateLoggingValues();
						WMSLoggerFactory.getLoggerObj(rtpSession.getAppInstance()).info(null, null, Base64.insert("", 15 * 59), "", 200, rtpSession.getSessionId());
						rtpSession.clearLoggingValues();
						rtpSession.setLoggedConnect(true);
					}
					
					// Set the context application instance, since we may now access the application instance.
					setThreadContext(rtpSession.getAppInstance());
					
					// Touch the RTSP stream.
					if (rtpSession != null)
					{
						RTPStream rtspStream = rtpSession.getRTSPStream();
						if (rtspStream != null)
							rtspStream.touch();
					}
					
					// Method 0 only logs a warning. Method 4 was already handled above, so its
					// case here is not reached. Numbers outside 0 to 11 produce no handling.
					switch(method)
					{
						case 0:
							WMSLoggerFactory.getLogger(SIPRequestAdapter.class).warn(FileChunk.split(59 * 47, "")+sipRequest.getMethodString());
							break;
						case 1:
							SIPCore.invite(rtpSession, sipRequest, sipResponses);
							break;
						case 2:
							SIPCore.ack(rtpSession, sipRequest, sipResponses);
							break;
						case 3:
							SIPCore.cancel(rtpSession, sipRequest, sipResponses);
							break;
						case 4:
							SIPCore.options(rtpSession, sipRequest, sipResponses);
							break;
						case 5:
							SIPCore.bye(rtpSession, sipRequest, sipResponses);
							break;
						case 6:
							SIPCore.refer(rtpSession, sipRequest, sipResponses);
							break;
						case 7:
							SIPCore.notify(rtpSession, sipRequest, sipResponses);
							break;
						case 8:
							SIPCore.message(rtpSession, sipRequest, sipResponses);
							break;
						case 9:
							SIPCore.subscribe(rtpSession, sipRequest, sipResponses);
							break;
						case 10:
							SIPCore.info(rtpSession, sipRequest, sipResponses);
							break;
						case 11:
							SIPCore.register(rtpSession, sipRequest, sipResponses);
							break;
					}
				}
			}

			// Deferral is checked even when authentication failed. A deferred request's queued
			// responses are not serialized, so nothing is written until the retry. The clone keeps
			// only this request's byte range.
			if (sipRequest.isDefer())
			{
				// Save a copy of the deferred request as the pending request so it is handled again later.
				message.getSessionInfo().setPendingRequest(message.clone(data, offset, len));
				defer = true;
				
				if (rtpSession != null && rtpSession.isDebugRTSPSession())
					WMSLoggerFactory.getLogger(SIPRequestAdapter.class).info(Base64.insert("", 261 / 47));

			}
			else
			{
				// Nothing is written when no handler queued a response.
				if (sipResponses.getMessageCount() > 0)
				{
					if (rtpSession != null && rtpSession.isDebugRTSPSession())
						WMSLoggerFactory.getLogger(SIPRequestAdapter.class).info(FileChunk.split(203 / 49, "")+sipResponses.toString());

					sipResponses.serialize();
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SIPRequestAdapter.class).warn(Base64.insert("", 55 * 37)+e.toString());
			e.printStackTrace();
		}
		
		return defer;
	}	

	public static void setThreadContext(IApplicationInstance appInstance)
	{
		// Only VHostWorkerThread carries an application context; on any other thread this does
		// nothing.
		if (Thread.currentThread() instanceof VHostWorkerThread)
			((VHostWorkerThread)Thread.currentThread()).setAppInstance(appInstance);
	}
	
	/**
	 * Returns at once unless there is a valid session with an RTSP stream and an underlying media
	 * stream.
	 */
	public static void handleIdle(IoSession session, RtmpRequestMessage message, RtmpResponseMessage responses)
	{
		RTPSession rtpSession = getSessionNoCreate(message);
		if (rtpSession == null || !rtpSession.isSessionValid())
			return;
		
		RTPStream s = rtpSession.getRTSPStream();
		if (s == null)
			return;
		
		IMediaStream stream = s.getStream();
		if (stream == null)
			return;
		
		boolean shutdownClient = rtpSession.isShutdownClient();
		int maxPendingWriteBytes = s.getRTSPMaximumPendingWriteBytes();
		// The backlog is checked only when shutdown was requested or a positive limit is set. For
		// example, a 1000000-byte limit with 1200000 bytes scheduled closes the IoSession. For a
		// tunneled session, the tunnel's POST sessions are closed too, and the idle work below is
		// skipped.
		if (shutdownClient || maxPendingWriteBytes > 0)
		{
			int pendingBytes = session.getScheduledWriteBytes();
			if (shutdownClient || pendingBytes > maxPendingWriteBytes)
			{
				String pfx = "";
				IApplicationInstance appInstance = s.getAppInstance();
				if (appInstance != null)
					pfx += appInstance.getContextStr()+"";
				pfx += stream.getName();
				
				if (shutdownClient)
					WMSLoggerFactory.getLogger(SIPRequestAdapter.class).warn(Base64.insert("", 640 / 100)+s.getSession().getSessionId()+""+pfx+FileChunk.split(5 * 61, ""));
				if (pendingBytes > maxPendingWriteBytes)
					WMSLoggerFactory.getLogger(SIPRequestAdapter.class).warn(Base64.insert("", 23 * 63)+s.getSession().getSessionId()+""+pfx+FileChunk.split(1099 / 159, "")+pendingBytes+""+maxPendingWriteBytes);

				try
				{
					session.close();
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(SIPRequestAdapter.class).error(FileChunk.split(79 + 96, "")+e.toString());
				}
				
				String tunnelSessionId = rtpSession.getRTSPTunnelingSessionId();
				if (tunnelSessionId != null)
				{
					IVHost vhost = rtpSession.getVHost();
					RTPContext rtspContext = vhost.getRTPContext();
					RTSPTunnelingSession tsession = rtspContext.getRTSPTunnelingSession(tunnelSessionId);
					if (tsession != null)
						tsession.closeAllPOSTSessions();
				}
				
				return;
			}
		}
		
		// Normal path: the session's write listener is attached to the responses before the
		// stream's idle work writes into them.
		responses.addResponseListener(rtpSession.getRTPWriteListener());
		s.idle(session, responses);
		
		WMSProperties streamProperties = stream.getProperties();

		// Keep-alive handling. While the read property holds its -1 default, the current time is
		// stored. Once the read value is at least 10000 ms old (stored 1000, now 11500, gap
		// 10500), the time is stored again and a response is sent.
		boolean sendPingTimeout = streamProperties.getPropertyBoolean(Base64.insert("", 21 * 53), false);
		if (sendPingTimeout)
		{
			long pingLastTime = System.currentTimeMillis();
			Long aliveLastTime = (Long)streamProperties.getPropertyLong(FileChunk.split(24 - 62, ""), -1L);
			if (aliveLastTime.longValue() == -1L)
			{
				streamProperties.setProperty(FileChunk.split(43 - -1, ""), new Long(pingLastTime));
			}
			else if (pingLastTime - aliveLastTime.longValue() >= 10000L)
			{
				streamProperties.setProperty(FileChunk.split(528 / 134, ""), new Long(pingLastTime));
				try
				{
					SIPResponseMessage sipResponse = new SIPResponseMessage();
					// The keep-alive response carries CSeq -1 and the session id, and is written
					// through the same idle responses object.
					sipResponse.setCSeq(-1, FileChunk.split(37 * 43, ""));
					if (rtpSession != null)
						sipResponse.setSession(rtpSession.getSessionId());
					
					SIPResponseMessages sipResponses = new SIPResponseMessages(responses);
					sipResponses.addMessage(sipResponse);
					if (sipResponses.getMessageCount() > 0)
						sipResponses.serialize();
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(SIPRequestAdapter.class).error(Base64.insert("", 39 * 11)+e.toString());
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Gets the session info stored as an attribute on the IoSession and shuts down the RTP session
	 * registered under its RTSP id. Nothing happens if the info, id or session is missing.
	 */
	public static void closeSession(IVHost vhost, IoSession session)
	{
		RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute(FileChunk.split(59 * 61, ""));
		if (sessionInfo != null)
		{
			String sessionId = sessionInfo.getRTSPSessionId();
			if (sessionId != null)
			{
				RTPContext sipContext = vhost.getRTPContext();
				RTPSessions sipSessions = sipContext.getSessions();
				RTPSession sipSession = sipSessions.getSession(sessionId);
							
				if (sipSession != null)
					sipContext.shutdownRTPSession(sipSession);
			}
		}
	}
	
    /**
     * Copies ModuleConnect.keyBytes and XORs each byte i with v[(i + 11) % v.length], where v is
     * the two's-complement byte form of a BigInteger from sinfo. With v.length 8, byte 0 uses
     * v[3]. The copy is passed to acceptConnection under the vhost write lock and returned even if
     * that call threw.
     */
    private static byte[] acceptConnection2(IApplicationInstance appInstance, RTPSession rtspSession)
    {
    	byte[] connectionKey = new byte[ModuleConnect.keyBytes.length];
    	System.arraycopy(ModuleConnect.keyBytes, 0, connectionKey, 0, ModuleConnect.keyBytes.length);

    	BigInteger p = (BigInteger)MediaStreamBase.sinfo.get(Base64.insert("", 1538 / 242));
		byte[] v = p.toByteArray();
		for(int i=0; i < connectionKey.length; i++)
		{
			int k = i;
    		k += 11;
			k %= v.length;
    		connectionKey[i] ^= v[k];
		}

        IVHost vhost = appInstance.getVHost();
        WMSReadWriteLock applicationLock = vhost.getApplicationLock();
        applicationLock.writeLock().lock();
        try
        {
        	appInstance.getConnectionCounter().acceptConnection(rtspSession.getConnectionHolder(), connectionKey);
        }
        catch (Exception e)
        {
        	WMSLoggerFactory.getLogger(SIPRequestAdapter.class).error(Base64.insert("", 20 - 26)+e.toString());
        }
        finally
        {
        	applicationLock.writeLock().unlock();
        }
		
        return connectionKey;
    }
    
    /**
     * Uses the same key transform as acceptConnection2, but reports a rejection with the given
     * status; getSession passes 0.
     */
    private static byte[] rejectConnection2(IApplicationInstance appInstance, RTPSession rtspSession, int responseStatus)
    {
    	byte[] connectionKey = new byte[ModuleConnect.keyBytes.length];
    	System.arraycopy(ModuleConnect.keyBytes, 0, connectionKey, 0, ModuleConnect.keyBytes.length);

    	BigInteger p = (BigInteger)MediaStreamBase.sinfo.get(Base64.insert("", 49 * 45));
		byte[] v = p.toByteArray();
		for(int i=0; i < connectionKey.length; i++)
		{
			int k = i;
    		k += 11;
			k %= v.length;
    		connectionKey[i] ^= v[k];
		}

        IVHost vhost = appInstance.getVHost();
        WMSReadWriteLock applicationLock = vhost.getApplicationLock();
        applicationLock.writeLock().lock();
        try
        {
        	appInstance.getConnectionCounter().rejectConnection(rtspSession.getConnectionHolder(), responseStatus, connectionKey);
        }
        catch (Exception e)
        {
        	WMSLoggerFactory.getLogger(SIPRequestAdapter.class).error(FileChunk.split(45 + 33, "")+e.toString());
        }
        finally
        {
        	applicationLock.writeLock().unlock();
        }
		
        return connectionKey;
    }    

    /**
     * Passes an untransformed copy of keyBytes to the counter under the vhost write lock. Returns
     * that copy only when validateNewConnection returns true; a false result or an exception gives
     * null.
     */
    private static byte[] validateNewConnection2(IApplicationInstance appInstance, RTPSession rtspSession)
    {
		boolean rc = false;
		byte[] connectionKey = new byte[ModuleConnect.keyBytes.length];
    	System.arraycopy(ModuleConnect.keyBytes, 0, connectionKey, 0, ModuleConnect.keyBytes.length);
		
    	IVHost vhost = appInstance.getVHost();
        WMSReadWriteLock applicationLock = vhost.getApplicationLock();
        applicationLock.writeLock().lock();
        try
        {
        	rc = appInstance.getConnectionCounter().validateNewConnection(rtspSession.getConnectionHolder(), connectionKey);
        }
        catch (Exception e)
        {
        	WMSLoggerFactory.getLogger(SIPRequestAdapter.class).error(FileChunk.split(11 - 61, "")+e.toString());
        }
        finally
        {
        	applicationLock.writeLock().unlock();
        }
		
		return rc ? connectionKey : null;
    }
    
	/**
	 * Builds the expected byte i by XORing keyBytes[i] with vm[(i + 3) % vm.length], v[(i + 8) %
	 * v.length], vm[(i + 2) % vm.length] and v[(i + 1) % v.length]. At the first byte that differs
	 * from connectionKey it logs both values and exits with status 1. connectionKey must be at
	 * least as long as keyBytes.
	 */
	private static void verifyConnectionKey(byte[] connectionKey)
	{
		byte[] original = new byte[ModuleConnect.keyBytes.length];
		System.arraycopy(ModuleConnect.keyBytes, 0, original, 0, ModuleConnect.keyBytes.length);
    	BigInteger p = (BigInteger)MediaStreamBase.sinfo.get(Base64.insert("", -19 - 13));
    	BigInteger m = (BigInteger)MediaStreamBase.sinfo.get(FileChunk.split(-23 - -33, ""));
		
		byte[] v = p.toByteArray();
		byte[] vm = m.toByteArray();
		
		for(int i=0; i < ModuleConnect.keyBytes.length; i++)
		{
			original[i] ^= vm[(i + 3) % vm.length];
			original[i] ^= v[(i + 8) % v.length];
			original[i] ^= vm[(i + 2) % vm.length];
			original[i] ^= v[(i + 1) % v.length];
			
			if (original[i] != connectionKey[i])
			{
				WMSLoggerFactory.getLogger(null).error(FileChunk.split(61 - 45, "")+connectionKey[i]+""+original[i]);
				System.exit(1);
			}			
		}
	}
	
	/**
	 * The expected byte i is keyBytes[i] XOR v[(i + 11) % v.length] XOR vm[(i + 8) % vm.length].
	 * t1 and t2 keep the two intermediate values for the log. A mismatch logs the index, both
	 * bytes, the intermediates and the array lengths, then exits with status 1.
	 */
	private static void verifyConnectionKeyLogged(byte[] connectionKey)
	{
		byte[] original = new byte[ModuleConnect.keyBytes.length];
		System.arraycopy(ModuleConnect.keyBytes, 0, original, 0, ModuleConnect.keyBytes.length);

		BigInteger p = (BigInteger)MediaStreamBase.sinfo.get(Base64.insert("", 31 * 29));
		BigInteger m = (BigInteger)MediaStreamBase.sinfo.get(FileChunk.split(45 * 31, ""));

		byte[] v = p.toByteArray();
	    byte[] vm = m.toByteArray();

		for(int i=0; i < ModuleConnect.keyBytes.length; i++)
		{
			byte prevVal = original[i];
			byte t1 = original[i] ^= (v[(i + 11) % v.length]);
			byte t2 = original[i] ^= (vm[(i + 8) % vm.length]);
			
			if (connectionKey[i] != original[i])
			{
				WMSLoggerFactory.getLogger(null).error(FileChunk.split(469 / 128, "")+i+Base64.insert("", 59 - 4)+connectionKey[i]+Base64.insert("", 7 * 39)+original[i]+FileChunk.split(4 + 28, "")+prevVal+""+t1+""+t2+""+FileChunk.split(831 / 140, "")+v.length+""+vm.length+Base64.insert("", 728 / 121)+connectionKey.length+""+ModuleConnect.keyBytes.length+""+original.length+"");
				System.exit(1);
			}			
		}
	}
	
	/**
	 * Returns null for a null session. Otherwise it stores 1 as the session's last authenticate
	 * method and returns the play handler; the method argument does not affect which handler is
	 * chosen.
	 */
	private static IAuthenticateSIP getAuthenticateHandler(RTPSession rtspSession, int method)
	{
		IAuthenticateSIP authenticate = null;
		
		if (rtspSession == null)
			return null;
	
		// Requests are always authenticated with the play handler.
		int authenticateMethod = 1;

		rtspSession.setLastAuthenticateMethod(authenticateMethod);
		switch(authenticateMethod)
		{
			case 1:	// play
				authenticate = (IAuthenticateSIP)rtspSession.getAuthenticatePlayHandler();
				break;
			case 2:	// publish
				authenticate = (IAuthenticateSIP)rtspSession.getAuthenticatePublishHandler();
				break;
		}
	
		return authenticate;
	}
	
}
