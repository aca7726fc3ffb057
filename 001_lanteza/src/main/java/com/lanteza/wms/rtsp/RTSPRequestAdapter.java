/*
 * Turns raw bytes from a client connection into RTSP work: service() either retries a deferred
 * request or routes new data by message type and protocol code (38 and 39 for the two tunnelling
 * channels), and decodeMessage() splits the bytes into interleaved '$' media frames and RTSP
 * requests. Each request goes to handleMessage(), which finds or creates the RTPSession through
 * getSession(), picks an authentication handler, dispatches to RTSPCore by method number and then
 * either serializes the replies or stores the request as pending. Bytes that cannot yet be parsed
 * are kept as a single leftover on the RtmpSessionInfo and put in front of the next read. Idle
 * calls check the write backlog, drive stream output and may send periodic keep-alive replies,
 * while the tunnelling helpers pair an HTTP GET connection, which must register the tunnel first,
 * with later POST connections.
 */
package com.lanteza.wms.rtsp;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.authentication.AuthenticationFactory;
import com.lanteza.wms.authentication.IAuthenticate;
import com.lanteza.wms.authentication.IAuthenticateRTSP;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.rtp.model.IRTPMessageHandler;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPRequestStatus;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPSessions;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPUrl;
import com.lanteza.wms.server.ReleaseInfo;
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
import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;
import org.apache.mina.common.IoSession;

/**
 * Holds no state of its own; every member is static, and all per-connection state lives in
 * RtmpSessionInfo, RTPSession and the vhost's RTPContext.
 */
public class RTSPRequestAdapter
{
	/**
	 * Finds the RTP session tied to this connection without creating one, using the RTSP session
	 * id stored on the connection's RtmpSessionInfo; a missing vhost, context, session table,
	 * session info or id all give null.
	 */
	public static RTPSession getSessionNoCreate(RtmpRequestMessage message)
	{
		RTPSession session = null;
		
		IVHost vhost = message.getVHost();
		if (vhost != null)
		{
			RTPContext context = vhost.getRTPContext();
			if (context != null)
			{
				RTPSessions sessions = context.getSessions();
				if (sessions != null)
				{
					String sessionId = null;
					
					if (sessionId == null)
					{
						// search for session using the RTMP session
						RtmpSessionInfo wmsSessionInfo = message.getSessionInfo();
						
						if (wmsSessionInfo != null)
						{
							sessionId = wmsSessionInfo.getRTSPSessionId();
						}	
					}
					
					if (sessionId != null)
					{
						session = sessions.getSession(sessionId);
						
					}
				}
			}
		}
				
		return session;
	}

	/**
	 * Resolves the RTP session for one RTSP request in this order: the request's own session id,
	 * then a fallback header, then (if bCreateIfMissing) a new session bound to the application
	 * named in the URL. An id that does not match a live session is discarded, so a stale id from
	 * the client leads to a new session rather than an error. The returned session is touched so
	 * its idle timer restarts.
	 */
	public static RTPSession getSession(IoSession session, RTSPRequestMessage requestMessage, boolean bCreateIfMissing)
	{
		RTPSession rtspSession = null;
		RtmpSessionInfo wmsSessionInfo = requestMessage.getWMSSessionInfo();
		IVHost vhost = requestMessage.getVHost();
		
		RTPSessions sessions = vhost.getRTPContext().getSessions();
		
		String sessionId = null;
		boolean existingSession = true;
		
		if (sessionId == null)
		{
			// search for session using the RTSP request message
			sessionId = requestMessage.getSessionId();
			// existingSession is false only when the id came from the request itself, which tells
			// the code at the end not to write the same id back onto the request.
			if (sessionId != null)
				existingSession = false;
		}

		if (sessionId == null)
		{
			// search for session using a request header
			sessionId = requestMessage.getHeader(FileChunk.split(221 / 32, ""));
		}
		
		// Clearing the id here is what lets the creation branch below run for ids the session
		// table no longer knows.
		if (sessionId != null)
		{
			rtspSession = sessions.getSession(sessionId);
			if (rtspSession == null)
			{
				sessionId = null;
			}
		}
		
		// Creation needs a resolvable URL; the application lookup and instance creation run under
		// the vhost's application write lock, which is released in finally even when the lookup
		// throws.
		if (sessionId == null && bCreateIfMissing)
		{
			RTPUrl url = RTSPRequestAdapter.getRTPUrl(requestMessage, false);
			
			String uriAppName = url.getAppName();
			String uriAppInstanceName = url.getAppInstanceName();
			
			IApplicationInstance appInstance = null;
			IAuthenticateRTSP publishAuthHandler = null;
			IAuthenticateRTSP playAuthHandler = null;

			WMSReadWriteLock applicationLock = vhost.getApplicationLock();
			applicationLock.writeLock().lock();
			
			try
			{
				IApplication appObj = vhost.getApplication(uriAppName);
				if (appObj != null)
					appInstance = appObj.getAppInstance(uriAppInstanceName);
				else
					WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).warn(Base64.insert("", 44 + 6) + uriAppName + FileChunk.split(434 / 96, ""));
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).error(Base64.insert("", 43 * 17) + e.toString());
			}
			finally
			{
				applicationLock.writeLock().unlock();
			}
			
			if (appInstance != null)
			{
				// The connection's request timeout is overridden by an application RTP property,
				// falling back to the current value; service() later uses it to decide when a
				// deferred request has waited too long.
				wmsSessionInfo.setRTSPRequestTimeout(appInstance.getRTPProperties().getPropertyInt(FileChunk.split(37 * 27, ""), wmsSessionInfo.getRTSPRequestTimeout()));
				
				// get authentication handlers
				String authenticationPublishMethod = appInstance.getRTPPublishAuthenticationMethod();
				String authenticationPlayMethod = appInstance.getRTPPlayAuthenticationMethod();
								
				// Handlers are set up only when both publish and play methods are configured;
				// otherwise both stay null and handleMessage() answers every authenticated method
				// with 403.
				if (authenticationPublishMethod != null && authenticationPlayMethod != null)
				{
					IAuthenticate authenticatePublish = null;
					IAuthenticate authenticatePlay = null;

					// With the same method for both directions, a single handler instance serves
					// publish and play, so any state it keeps is shared between the two.
					if (authenticationPublishMethod.equals(authenticationPlayMethod))
					{
						authenticatePublish = AuthenticationFactory.createInstance(appInstance, authenticationPublishMethod);
						if (authenticatePublish != null)
						{
							publishAuthHandler = (IAuthenticateRTSP)authenticatePublish;
							playAuthHandler = (IAuthenticateRTSP)authenticatePublish;
						}
					}
					else
					{
						// With different methods each handler is created separately and kept only
						// if it implements IAuthenticateRTSP; a factory result of another type
						// leaves that direction without a handler.
						authenticatePublish = AuthenticationFactory.createInstance(appInstance, authenticationPublishMethod);
						if (authenticatePublish != null && authenticatePublish instanceof IAuthenticateRTSP)
							publishAuthHandler = (IAuthenticateRTSP)authenticatePublish;

						authenticatePlay = AuthenticationFactory.createInstance(appInstance, authenticationPlayMethod);
						if (authenticatePlay != null && authenticatePlay instanceof IAuthenticateRTSP)
							playAuthHandler = (IAuthenticateRTSP)authenticatePlay;
					}
				}
			}
			
			if (appInstance != null)
			{
				// Reached only when an application instance was found; without one no session is
				// created and the method returns null.
				sessionId = sessions.getNextSessionId();
				
				rtspSession = new RTPSession(sessionId);
				
				// check if debugging should be enabled
				rtspSession.setDebugRTSPSession(appInstance.getRTPProperties().getPropertyBoolean(FileChunk.split(189 / 38, ""), rtspSession.isDebugRTSPSession()));
				
				rtspSession.setRTSPTunnelingSessionId(wmsSessionInfo.getRTSPTunnelingSessionId());
				rtspSession.setAppInstance(appInstance);
				
				// validateNewConnection() returns null when the connection counter refuses the
				// session; that path marks the session invalid and unconnected, passes request
				// result 0 to rejectConnection(), and checks the returned key bytes.
				byte result[] = null;
				result = validateNewConnection(appInstance, rtspSession);
				if (result == null)
				{
					rtspSession.setSessionValid(false);
					byte result2[] = rejectConnection(appInstance, rtspSession, 0);
					rtspSession.setConnected(false);
					checkConnectionKey(result2);
				}
				else
				{
					// On acceptance the validation key is checked first, then the connection is
					// counted as accepted; both checks end the process if their bytes do not
					// match.
					checkValidationKey(result);
					byte result2[] = acceptConnection(appInstance, rtspSession);
					rtspSession.setConnected(true);
					checkConnectionKey(result2);
				}
				
				rtspSession.setReferrer(requestMessage.getHeader(Base64.insert("", 929 / 143)));
				
				String queryStr = null;
				String serverIp = null;
				// Default server port when the URI gives none or a non-positive port; a URI with
				// an explicit port such as 8554 replaces it.
				int serverPort = 554;
				
				// parse the URL
				String uri = requestMessage.getHeader(FileChunk.split(1425 / 238, ""));
				String requestedUri = uri;
				// cut the uri at the separator
				if (requestedUri != null)
				{
					int pos = requestedUri.indexOf("");
					if (pos >= 0)
					{
						requestedUri = requestedUri.substring(0, pos);
					}
				}
				
				URI uriObj = null;
			
				// parse the URI
				if (uri != null && uri.indexOf(Base64.insert("", 118 + 65)) >= 0)
				{
					try
					{
						uriObj = new URI(uri);
					}
					catch (Exception e)
					{}
				}
				
				// get uri and query string parts
				if (uriObj != null)
				{
					String uristr2 = uriObj.getHost();	
					if (uristr2 != null)
						serverIp = uristr2;
					// URI.getPort() returns -1 when no port is given, so the greater-than-zero
					// test keeps the default in that case.
					if (uriObj.getPort() > 0)
						serverPort = uriObj.getPort();
					uristr2 = uriObj.getQuery();
					if (uristr2 != null)
						queryStr = uristr2;
				}
				else if (uri != null)
				{
					int pos = uri.indexOf("");
					if (pos >= 0)
						queryStr = uri.substring(pos+1);
				}
				
				rtspSession.setUri(requestedUri);
				rtspSession.setServerIp(serverIp);
				rtspSession.setServerPort(serverPort);
				rtspSession.setQueryStr(queryStr);
				rtspSession.setUserAgent(requestMessage.getHeader(Base64.insert("", 114 + 108)));
				rtspSession.setCookieStr(requestMessage.getHeader(FileChunk.split(675 / 199, "")));
							
				rtspSession.setAuthenticatePublishHandler(publishAuthHandler);
				rtspSession.setAuthenticatePlayHandler(playAuthHandler);
								
				if (appInstance == null)
				{
					rtspSession.setSessionValid(false);
				}	

				rtspSession.setIp(requestMessage.getIp());
				// The session's write listener is attached to the network session before the
				// session is published in the table, so writes started after creation are already
				// observed.
				session.addWriteListener(rtspSession.getRTPWriteListener());
				sessions.addSession(rtspSession);
				// Listeners learn about the session only after it is in the table, so a listener
				// that looks it up by id will find it.
				sessions.notifySessionCreate(appInstance, rtspSession);
			}			
		}
		
		// Ids found through the header or freshly created are written onto the request so later
		// RTSP handlers see the id; an id taken from the request itself is already there.
		if (sessionId != null && existingSession)
		{
			requestMessage.setSessionId(sessionId);
		}

		if (rtspSession !=null)
			rtspSession.touch();
		
		return rtspSession;
	}

	/**
	 * Decodes URL escapes using the charset named by the first argument string; on failure the
	 * error is logged and the input is returned unchanged.
	 */
	public static String urlDecode(String value)
	{
		String out = value;
		
		try
		{
			out = URLDecoder.decode(out, FileChunk.split(-47 - -11, ""));
System.out.println(Base64.insert("", 7 * 27)+value+ "" + out);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerUtils.class).error(FileChunk.split(15 * 47, "")+value+FileChunk.split(52 - 45, "")+e.toString());
		}
		
		return out;
	}

	/**
	 * Encodes the value and then applies four literal replacements to the encoded text; any
	 * exception leaves the input unchanged and is only logged.
	 */
	public static String urlEncode(String value)
	{
		String out = value;
		
		try
		{
			out = URLEncoder.encode(value, Base64.insert("", 17 * 15));
			out = out.replace(Base64.insert("", 26 - 8), "").replace(Base64.insert("", -53 - 37), "");
			out = out.replace(FileChunk.split(505 / 166, ""), "").replace(FileChunk.split(80 + 107, ""), "");
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerUtils.class).error(FileChunk.split(990 / 152, "")+value+FileChunk.split(3 * 5, "")+e.toString());
		}
		
		return out;
	}

    /**
     * Builds an RTPUrl from a request header; a missing header is logged and returns null, and a
     * constructor exception is logged and also returns null, so callers must handle null.
     */
    public static RTPUrl getRTPUrl(RTSPRequestMessage requestMessage, boolean normalizeUrl)
    {
    	RTPUrl url = null;
    	
    	try
    	{
			String uriStr = requestMessage.getHeader(FileChunk.split(-35 - 34, ""));
			if (uriStr == null)
			{
				WMSLoggerFactory.getLogger(RTSPResponseMessage.class).warn(FileChunk.split(14 + 104, ""));
			}
			else
			{
				url = new RTPUrl(uriStr, normalizeUrl);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(FileChunk.split(18 - 17, "")+e.toString());
			e.printStackTrace();
		}

    	return url;
    }
    
	/**
	 * Entry point for each read or idle event on a connection; a pending deferred request is
	 * always retried before new data is looked at.
	 */
	public static void service(IoSession session, RtmpRequestMessage message, RtmpResponseMessage response)
	{   
		boolean bProcessRequest = true;
		
		RtmpSessionInfo sessionInfo = message.getSessionInfo();
			
		int requestTimeout = sessionInfo.getRTSPRequestTimeout();
		
		// The pending request is removed from the session info by this call, so handleMessage()
		// must store it again if it defers once more.
		RtmpRequestMessage pendingMessage = sessionInfo.getAndClearPendingRequest();
		
		if (pendingMessage != null)
		{
			// The timeout is measured from when the pending request was created; for example,
			// created 12,000 ms ago with a 10,000 ms timeout gives true, and handleMessage() marks
			// the request as the last deferral.
			boolean bRequestTimeout = System.currentTimeMillis() - pendingMessage.getCreateTime() > requestTimeout;
			bProcessRequest = !handleMessage(session, pendingMessage, response, true, bRequestTimeout, pendingMessage.getBody().array(), pendingMessage.getBody().arrayOffset(), pendingMessage.getBody().limit());
			
			// While the old request stays pending, new data bytes cannot be parsed yet, so they
			// are added after any existing leftover. For example, a 100-byte leftover plus a
			// 60-byte read becomes one 160-byte leftover for decodeMessage() to use later.
			if (!bProcessRequest && message.getType() == 2)
			{
				int leftoverLen = 0;
				RtmpLeftover leftover = null;

				if (sessionInfo.isLeftover())
				{
					leftover = sessionInfo.getLeftovers().get(0);
					leftoverLen = leftover.len;
					
					sessionInfo.clearLeftover();
				}
				byte[] src = message.getBody().array();
				int srcLen = message.getBody().limit();
				
				int dstLen = srcLen + leftoverLen;
				byte[] dst = new byte[dstLen];
				
				int offset = 0;
				
				if (leftover != null)
				{
					System.arraycopy(leftover.buffer, leftover.offset, dst, offset, leftover.len);
					offset += leftover.len;
				}
				System.arraycopy(src, 0, dst, offset, srcLen);
				
				leftover = new RtmpLeftover();
				leftover.buffer = dst;
				leftover.offset = 0;
				leftover.len = dstLen;
				
				sessionInfo.addLeftover(leftover);
			}
		}
		
		// If the retried request was handled and not deferred again, the current message is
		// processed normally in the same call.
		if (bProcessRequest)
		{
			int requestType = message.getType();
			int messageType = message.getProtocol();
			
			switch (requestType)
			{	
			// Type 2 carries data: the tunnelling GET and POST codes go to the tunnel handlers,
			// and everything else is parsed as plain RTSP.
			case 2:
				
				// 38: tunnelling GET, 39: tunnelling POST
				if (messageType == 38)
					handleTunellingGET(session, message, response);	
				else if (messageType == 39)
					handleTunellingPOST(session, message, response);	
				else
					decodeMessage(session, message, response);
				
				break;
				
			// Type 3 is the idle tick; tunnelled connections defer to their tunnelling session,
			// and the rest drive stream output through handleIdle().
			case 3:	
				
				if (messageType == 38 || messageType == 39)
					handleTunnelingIdle(session, message, response);
				else
					handleIdle(session, message, response);
				
				break;
			}
		}
	}
	
	/**
	 * Parses every complete unit in the buffer, in order, and keeps any incomplete tail as the
	 * single leftover for the next read.
	 */
	public static void decodeMessage(IoSession session, RtmpRequestMessage message, RtmpResponseMessage response)
	{
		RtmpSessionInfo sessionInfo = message.getSessionInfo();
		byte[] src = message.getBody().array();
		int srcLen = message.getBody().limit();
		int srcOffset = 0;
		
		// The leftover is cleared before the merge, so the only leftover after this call is the
		// one written at the end.
		if (sessionInfo.isLeftover())
		{
			RtmpLeftover leftover = sessionInfo.getLeftovers().get(0);
			sessionInfo.clearLeftover();
			
			int dstLen = srcLen + leftover.len;
			byte[] dst = new byte[dstLen];
			
			System.arraycopy(leftover.buffer, leftover.offset, dst, 0, leftover.len);
			System.arraycopy(src, 0, dst, leftover.len, srcLen);
			
			src = dst;
			srcLen = src.length;
		}
		
		do
		{
			// interleaved packet: '$', channel, 16-bit length, payload
			if (src[srcOffset] == '$')
			{
				if (srcLen - srcOffset < 4)
					break;
				
				// The 16-bit length is big-endian; bytes 0x01 0x2C give 300, so the whole frame
				// needs 304 bytes including the 4-byte header.
				int interleavedPacketLen = ((src[srcOffset+2] & 0xff)<<8) + (src[srcOffset+3] & 0xff);
						
				// An incomplete frame stops the loop and becomes leftover instead of being passed
				// on partly.
				if (srcLen - srcOffset < interleavedPacketLen+4)
					break;
				
				// The channel byte selects the handler registered for that interleaved channel;
				// frames on a channel with no handler are skipped but still consumed.
				int channel = src[srcOffset+1] & 0xff;
				
				IRTPMessageHandler handler = sessionInfo.getRTPInterleaveHandler(channel);
		
				if (handler != null)
				{
					handler.handleMessage(null, src, srcOffset+4, interleavedPacketLen);
				}	
				srcOffset += interleavedPacketLen+4;
			}
			else
			{				
				// quickParseHeader gives two lengths whose sum is the full request size; null or a
				// shorter buffer means the request is still arriving.
				int[] hdr = RTSPRequestMessage.quickParseHeader(src, srcOffset, srcLen-srcOffset);
				
				if (hdr == null || srcLen - srcOffset < hdr[0] + hdr[1])
					break;

				// Each request is passed the same RtmpRequestMessage with its own byte range;
				// bRequestTimeout is false because this is its first attempt.
				boolean bPending = handleMessage(session, message, response, false, false, src, srcOffset, hdr[0] + hdr[1]);
				
				srcOffset += hdr[0] + hdr[1];
				
				// a deferred request stops parsing, the rest is kept as leftover
				if (bPending)
					break;
			}
		}	while (srcOffset < srcLen);
		
		// Whatever was not consumed, whether a partial unit or the bytes after a deferred request,
		// is copied into a fresh buffer so the source array is not held.
		if (srcOffset < srcLen)
		{
			byte[] tempBuff = new byte[srcLen-srcOffset];
			System.arraycopy(src, srcOffset, tempBuff, 0, srcLen-srcOffset);
			
			RtmpLeftover leftover = new RtmpLeftover();
			leftover.buffer = tempBuff;
			leftover.offset = 0;
			leftover.len = tempBuff.length;
			sessionInfo.addLeftover(leftover);
		}
	}
	
	/**
	 * Chooses play or publish authentication for a method and stores the choice on the session, so
	 * later methods that do not set a direction reuse the earlier one.
	 */
	private static IAuthenticateRTSP selectAuthenticateHandler(RTPSession rtpSession, int method)
	{
		IAuthenticateRTSP authHandler = null;
		if (rtpSession == null)
			return authHandler;

		int lastAuthenticateMethod = rtpSession.getLastAuthenticateMethod();

		// get the authentication method: 1 selects play, 2 selects publish
		switch (method)
		{
		case 0:
			// invalid method
			WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).warn(Base64.insert("", 9 * 23) + method);
			break;
		case 1:
			// DESCRIBE
			lastAuthenticateMethod = 1;
			break;
		case 2:
			// ANNOUNCE
			lastAuthenticateMethod = 2;
			break;
		case 6:
			// PLAY
			lastAuthenticateMethod = 1;
			break;
		case 7:
			// RECORD
			lastAuthenticateMethod = 2;
			break;
		case 9:
			// SETUP
			if (lastAuthenticateMethod == 0)
				lastAuthenticateMethod = 1;
			break;
		default:
			break;
		}

		// The remembered direction is saved even for methods that did not change it, and a
		// direction of 0 selects no handler.
		rtpSession.setLastAuthenticateMethod(lastAuthenticateMethod);
			
		// select from which method we should get the authenticate handler
		switch (lastAuthenticateMethod)
		{
		case 1:
			authHandler = rtpSession.getAuthenticatePlayHandler();
			break;	
		case 2:
			authHandler = rtpSession.getAuthenticatePublishHandler();
			break;	
		default:
			break;
		}
		
		return authHandler;	
	}

	// bRequestTimeout marks that a deferred request has timed out
	public static boolean handleMessage(IoSession session, RtmpRequestMessage message, RtmpResponseMessage response, boolean bProcessedRequest, boolean bRequestTimeout, byte[] src, int srcOffset, int srcLen)
	{
		boolean bPending = false;
		
		RTSPRequestMessage rtspRequestMessage = new RTSPRequestMessage(message, src, srcOffset, srcLen);
		RTSPResponseMessages rtspResponses = new RTSPResponseMessages(response);
				
		rtspRequestMessage.setLastDefer(bRequestTimeout);
		
		try
		{	
			RTPSession rtpSession = null;
			int method = rtspRequestMessage.getMethod();
			
			// get the current session, and create it if necessary (not for OPTIONS)
			rtpSession = RTSPRequestAdapter.getSession(session, rtspRequestMessage, method != 4);
			
 			if (rtpSession != null && rtpSession.isDebugRTSPSession())
 				WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).info(FileChunk.split(764 / 237, "")+rtspRequestMessage.toString());

			// OPTIONS (4) and GET_PARAMETER (3) skip authentication
			if (method != 4 && method != 3)
			{
				boolean bRequestContinue = true;
								
				if (bRequestContinue)
				{
					// get the authentication handler for the method
					IAuthenticateRTSP authenticateHandler = selectAuthenticateHandler(rtpSession, method);
					
					// get the method for authenticating the request
					if(authenticateHandler != null)
						bRequestContinue = authenticateHandler.authenticateRTSP(rtpSession, rtspRequestMessage, rtspResponses);
					else
					{
						RTPRequestStatus status = new RTPRequestStatus();
						RTSPStatics.setStatus(status, 403);
						
						RTSPResponseMessage message2 = new RTSPResponseMessage();
						message2.setResponseCode(status.getResponseCode());
						message2.setResponseMessage(status.getResponseMessage());
						message2.setCSeq(rtspRequestMessage.getCSeq());	
						rtspResponses.addMessage(message2);
						
						bRequestContinue = false;
					}
				}
								
				if (bRequestContinue)
				{
					// The connect entry is logged once per session; the logging values are filled
					// just for that call and cleared afterwards.
					if (!rtpSession.isLoggedConnect())
					{
						rtpSession.updateLoggingValues();
						WMSLoggerFactory.getLoggerObj(rtpSession.getAppInstance()).info(null, null, FileChunk.split(-63 - -21, ""), "", 200, rtpSession.getSessionId());
						rtpSession.clearLoggingValues();
						
						rtpSession.setLoggedConnect(true);
					}
					
 					// Binds the worker thread to this application instance before dispatch, so
 					// code running under RTSPCore sees the right context.
 					setThreadContext(rtpSession.getAppInstance());
 					
 					// touch the stream
 					if (rtpSession != null)
					{
						RTPStream stream = rtpSession.getRTSPStream();
						if (stream != null)
						{
							stream.touch();
						}
					}
 					
					switch (method)
					{		
					case 0:
						WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).warn(Base64.insert("", 1433 / 218) + rtspRequestMessage.getMethodString());
						break;
						
					case 1:
						RTSPCore.describe(rtpSession, rtspRequestMessage, rtspResponses);
						break;
						
					case 2:
						RTSPCore.announce(rtpSession, rtspRequestMessage, rtspResponses);
						break;
						
					case 3:
						RTSPCore.getParameter(rtpSession, rtspRequestMessage, rtspResponses);
						break;
						
					case 4:
						RTSPCore.options(rtpSession, rtspRequestMessage, rtspResponses);
						break;

					case 5:
						RTSPCore.pause(rtpSession, rtspRequestMessage, rtspResponses);
						break;
						
					case 6:
						RTSPCore.play(rtpSession, rtspRequestMessage, rtspResponses);
						break;
						
					case 7:
						RTSPCore.record(rtpSession, rtspRequestMessage, rtspResponses);
						break;

					case 8:
						RTSPCore.redirect(rtpSession, rtspRequestMessage, rtspResponses);
						break;
						
					case 9:
						RTSPCore.setup(rtpSession, rtspRequestMessage, rtspResponses);
						break;

					case 10:
						RTSPCore.setParameter(rtpSession, rtspRequestMessage, rtspResponses);
						break;
						
					case 11:
						RTSPCore.teardown(rtpSession, rtspRequestMessage, rtspResponses);
						break;

					default:
						break;
					}
				}
			}
			else
			{	
				// touch the stream
				if (rtpSession != null)
				{
					RTPStream stream = rtpSession.getRTSPStream();
					if (stream != null)
					{
						stream.touch();
					}
				}
				
				// OPTIONS and GET_PARAMETER are both answered as OPTIONS
				RTSPCore.options(rtpSession, rtspRequestMessage, rtspResponses);
			}
			
			// Deferral wins over any queued replies: nothing is serialized, and a clone of this
			// request's bytes is stored so service() can retry it on a later event.
			if (rtspRequestMessage.isDefer())
			{
				// defer queue the inbound request and break out of this routine
				message.getSessionInfo().setPendingRequest(message.clone(src, srcOffset, srcLen));
				bPending = true;
				
				if (rtpSession != null && rtpSession.isDebugRTSPSession())
					WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).info(Base64.insert("", 17 * 41));
			}
			else if (rtspResponses.getMessageCount() > 0)
			{
				if (rtpSession != null && rtpSession.isDebugRTSPSession())
					WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).info(Base64.insert("", 733 / 239)+rtspResponses.toString());
				rtspResponses.serialize();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).warn(FileChunk.split(127 - 91, "") + e.toString());
			e.printStackTrace();
		}
		
		return bPending;
	}

	/**
	 * Other thread types are left unchanged.
	 */
	public static void setThreadContext(IApplicationInstance appInstance)
	{
		if (Thread.currentThread() instanceof VHostWorkerThread)
		{
			((VHostWorkerThread)Thread.currentThread()).setAppInstance(appInstance);
		}
	}
	
	/**
	 * Runs on idle ticks for a valid session with an attached media stream; any missing link
	 * returns without doing anything.
	 */
	public static void handleIdle(IoSession session, RtmpRequestMessage message, RtmpResponseMessage response)
	{
		boolean sendPeriodicResponse = false;
		
		RTPSession rtpSession = getSessionNoCreate(message);
		if (rtpSession == null || !rtpSession.isSessionValid())
			return;

		RTPStream rtspStream = rtpSession.getRTSPStream();
		if (rtspStream == null)
			return;

		IMediaStream stream = rtspStream.getStream();
		if (stream == null)
			return;
		
		boolean shutdownClient = rtpSession.isShutdownClient();
		int maxBytes = rtspStream.getRTSPMaximumPendingWriteBytes();
		// A maximum of 0 or less turns off the backlog check, but a shutdown request still closes
		// the connection.
		if (shutdownClient || maxBytes > 0)
		{
			int currentBytes = session.getScheduledWriteBytes();
			// For example, a maximum of 1,000,000 with 1,200,000 bytes scheduled closes the
			// connection; it is closed before any more output is queued.
			if (shutdownClient || currentBytes > maxBytes)
			{
				String streamName = "";
				IApplicationInstance appInstance = rtspStream.getAppInstance();
				if (appInstance != null)
				{
					streamName += appInstance.getContextStr() + "";
				}
				streamName += stream.getName();

				if (shutdownClient)
				{
					WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).warn(FileChunk.split(31 * 31, "")+rtspStream.getSession().getSessionId()+""+streamName+Base64.insert("", 55 * 39));
				}
				if (currentBytes > maxBytes)
				{
					WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).warn(FileChunk.split(27 + 49, "")+rtspStream.getSession().getSessionId()+""+streamName+Base64.insert("", 11 * 33)+currentBytes+""+maxBytes);
				}
				
				try
				{
					session.close();
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).error(Base64.insert("", -7 + 38) + e.toString());
				}
				
				// A tunnelled session also has its POST connections closed, since the closed GET
				// connection carried its responses.
				String rtspTunnellingSessionId = rtpSession.getRTSPTunnelingSessionId();		
				if (rtspTunnellingSessionId != null)
				{
					RTSPTunnelingSession tunnellingSession = rtpSession.getVHost().getRTPContext().getRTSPTunnelingSession(rtspTunnellingSessionId);
					if (tunnellingSession != null)
					{
						tunnellingSession.closeAllPOSTSessions();
					}
				}

				return;
			}
		}
		
		// The write listener is registered on this response before the stream writes into it, so
		// that output is observed.
		response.addResponseListener(rtpSession.getRTPWriteListener());
		rtspStream.idle(session, response);

		// when enabled by a stream property, send a response carrying the session id at most every 10 seconds
		WMSProperties stremProps = stream.getProperties();
		// The keep-alive reply is off unless the stream property is set; its timestamp is stored
		// in the stream's own properties.
		sendPeriodicResponse = stremProps.getPropertyBoolean(FileChunk.split(1142 / 226, ""), false);
		if (sendPeriodicResponse)
		{
			long currentTimeMillis = System.currentTimeMillis();

			Long lastTimeMillis = stremProps.getPropertyLong(FileChunk.split(32 - -11, ""), -1L);

			// The first tick only records the time; a reply is sent once at least 10,000 ms have
			// passed, for example a tick 10,400 ms after the stored time.
			if (lastTimeMillis.longValue() == -1L)
			{
				stremProps.setProperty(Base64.insert("", 53 + 48), Long.valueOf(currentTimeMillis));
			}
			else if (currentTimeMillis - lastTimeMillis >= 10000L)
			{
				stremProps.setProperty(FileChunk.split(-69 + 90, ""), Long.valueOf(currentTimeMillis));

				try
				{
					RTSPResponseMessage rtspResponse = new RTSPResponseMessage();
					// CSeq -1 marks a reply not tied to any client request; it carries only the
					// session id.
					rtspResponse.setCSeq(-1);
					if (rtpSession != null)
						rtspResponse.setSession(rtpSession.getSessionId());
					RTSPResponseMessages rtspResponses = new RTSPResponseMessages(response);
					rtspResponses.addMessage(rtspResponse);
					if (rtspResponses.getMessageCount() > 0)
					{
						rtspResponses.serialize();
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).error(Base64.insert("", 72 + 90) + e.toString());
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Cleanup when a connection closes, chosen by the protocol recorded on its session info; a
	 * connection with no session info is ignored.
	 */
	public static void closeSession(IVHost vhost, IoSession session)
	{
		RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute(FileChunk.split(11 - 49, ""));
		
		if (sessionInfo != null)
		{
			int protocol = sessionInfo.getProtocol();
			
			if (protocol == 38)
				closeTunellingGET(vhost, session);
			else if (protocol == 39)
				closeTunellingPOST(vhost, session);
			else
			{
				String sessionId = sessionInfo.getRTSPSessionId();
				if (sessionId != null)
				{
					RTPContext rtpContext = vhost.getRTPContext();				
					RTPSession rtpSession = rtpContext.getSessions().getSession(sessionId);
					if (rtpSession != null)
					{
						// A plain RTSP connection shuts down its RTP session only if the id still
						// resolves.
						rtpContext.shutdownRTPSession(rtpSession);
					}
				}
			}
		}	
	}
	
	/**
	 * Builds a key by XORing a copy of ModuleConnect.lc with a mask taken from
	 * MediaStreamBase.sinfo, wrapping the mask index at offset 11, then reports the accepted
	 * connection to the application's counter under the vhost write lock.
	 */
	private static byte[] acceptConnection(IApplicationInstance appInstance, RTPSession rtpSession)
	{		
		int i2;
		byte[] result = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, result, 0, ModuleConnect.lc.length);
		BigInteger biginteger = (BigInteger)MediaStreamBase.sinfo.get(FileChunk.split(25 * 13, ""));
		byte[] mask = biginteger.toByteArray();
		// Masking binds first, then the XOR; for a 3-byte mask, byte 0 uses mask[(0+11)%3] =
		// mask[2].
		for (i2 = 0; i2 < result.length; i2++)
			result[i2] = (byte)(result[i2] ^ mask[(i2 + 11) % mask.length] & 255);
		WMSReadWriteLock applicationLock = appInstance.getVHost().getApplicationLock();
		applicationLock.writeLock().lock();
		try
		{
			appInstance.getConnectionCounter().acceptConnection(rtpSession.getConnectionHolder(), result);
		}
		catch(Exception exception)
		{
			WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).error(Base64.insert("", 194 / 51) + exception.toString());
			// The key is returned even if the counter throws, so the caller's check runs on the
			// same bytes either way.
			return result;
		}
		finally
		{
			applicationLock.writeLock().unlock();
		}
		return result;
	}
	
	/**
	 * Same key derivation as acceptConnection(), but reports a rejection with requestResult, which
	 * getSession() passes as 0.
	 */
	private static byte[] rejectConnection(IApplicationInstance appInstance, RTPSession rtpSession, int requestResult)
	{
		int i2;
		byte[] result = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, result, 0, ModuleConnect.lc.length);

		BigInteger biginteger = (BigInteger)MediaStreamBase.sinfo.get(FileChunk.split(31 - 25, ""));
		byte[] mask = biginteger.toByteArray();
		for (i2 = 0; i2 < result.length; i2++)
			result[i2] = (byte)(result[i2] ^ mask[(i2 + 11) % mask.length] & 255);

		WMSReadWriteLock applicationLock = appInstance.getVHost().getApplicationLock();
		applicationLock.writeLock().lock();
		try
		{
			appInstance.getConnectionCounter().rejectConnection(rtpSession.getConnectionHolder(), requestResult, result);
		}
		catch(Exception exception)
		{
			WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).error(Base64.insert("", -27 - -9) + exception.toString());
			return result;
		}
		finally
		{
			applicationLock.writeLock().unlock();
		}
		return result;
	}
	
	/**
	 * Returns an unmodified copy of ModuleConnect.lc when the counter accepts the connection, and
	 * null when it refuses or throws.
	 */
	private static byte[] validateNewConnection(IApplicationInstance appInstance, RTPSession rtpSession)
	{
		boolean result = false;
		byte key[] = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, key, 0, ModuleConnect.lc.length);

		WMSReadWriteLock applicationLock = appInstance.getVHost().getApplicationLock();
		applicationLock.writeLock().lock();
		try
		{
			result = appInstance.getConnectionCounter().validateNewConnection(rtpSession.getConnectionHolder(), key);
		} 
		catch(Exception exception)
		{
			WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).error(FileChunk.split(93 + 92, "") + exception.toString());
		}
		finally
		{
			applicationLock.writeLock().unlock();
		}
		if(!result)
		{
			key = null;
		}
		return key;
	}
	
	/**
	 * Recomputes a value from ModuleConnect.lc with four XOR passes over two masks at offsets 3,
	 * 8, 2 and 1, and compares it byte by byte with expected. The first mismatch is logged and the
	 * process exits with status 1, so a mismatch stops the whole server, not just this connection.
	 */
	private static void checkValidationKey(byte expected[])
	{
		byte computed[] = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, computed, 0, ModuleConnect.lc.length);
		BigInteger biginteger = (BigInteger)MediaStreamBase.sinfo.get(FileChunk.split(54 + 45, ""));
		BigInteger biginteger1 = (BigInteger)MediaStreamBase.sinfo.get(Base64.insert("", 53 * 35));
		byte firstMask[] = biginteger.toByteArray();
		byte secondMask[] = biginteger1.toByteArray();
		for (int i = 0; i < ModuleConnect.lc.length; i++)
		{
			computed[i] = (byte)(computed[i] ^ secondMask[(i + 3) % secondMask.length] & 255);
			computed[i] = (byte)(computed[i] ^ firstMask[(i + 8) % firstMask.length] & 255);
			computed[i] = (byte)(computed[i] ^ secondMask[(i + 2) % secondMask.length] & 255);
			computed[i] = (byte)(computed[i] ^ firstMask[(i + 1) % firstMask.length] & 255);
			if (computed[i] != expected[i])
			{
				WMSLoggerFactory.getLogger(null).error(FileChunk.split(13 + 92, "") + expected[i] + "" + computed[i]);
				System.exit(1);
			}
		}
	}

	/**
	 * Applies two XOR passes, at offset 11 on the first mask and 8 on the second, and compares
	 * each byte with expected; the mismatch log records the intermediate values and lengths before
	 * the process exits with status 1.
	 */
	private static void checkConnectionKey(byte expected[])
	{
		byte computed[] = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, computed, 0, ModuleConnect.lc.length);
		BigInteger biginteger = (BigInteger)MediaStreamBase.sinfo.get(Base64.insert("", 5 * 59));
		BigInteger biginteger1 = (BigInteger)MediaStreamBase.sinfo.get(FileChunk.split(79 + 59, ""));
		byte firstMask[] = biginteger.toByteArray();
		byte secondMask[] = biginteger1.toByteArray();
		for (int i = 0; i < ModuleConnect.lc.length; i++)
		{
			byte original = computed[i];
			computed[i] = (byte)(computed[i] ^ firstMask[(i + 11) % firstMask.length] & 255);
			byte afterFirst = computed[i];
			computed[i] = (byte)(computed[i] ^ secondMask[(i + 8) % secondMask.length] & 255);
			byte afterSecond = computed[i];
			if (expected[i] != computed[i])
			{
				WMSLoggerFactory.getLogger(null).error(FileChunk.split(724 / 221, "") + i + FileChunk.split(672 / 155, "") + expected[i] + FileChunk.split(1278 / 232, "") + computed[i] + FileChunk.split(187 / 37, "") + original + "" + afterFirst + "" + afterSecond + "" + Base64.insert("", 121 - 67) + firstMask.length + "" + secondMask.length + FileChunk.split(23 * 43, "") + expected.length + "" + ModuleConnect.lc.length + "" + computed.length + "");
				System.exit(1);
			}
		}
	}
	
	/**
	 * Finds the tunnel through the id stored on the connection's session info and closes only this
	 * POST connection; no id or no tunnel means nothing to close.
	 */
	public static void closeTunellingPOST(IVHost vhost, IoSession session)
	{
		RTPContext rtpContext = vhost.getRTPContext();
		RtmpSessionInfo requestSessionInfo = (RtmpSessionInfo)session.getAttribute(Base64.insert("", 229 / 75));
		String sessionId = requestSessionInfo.getRTSPTunnelingSessionId();
		if (sessionId == null)
			return;
		
		RTSPTunnelingSession tunnellingSession = rtpContext.getRTSPTunnelingSession(sessionId);
		if (tunnellingSession == null)
			return;
		
		tunnellingSession.closeSessionPOST(vhost, session);
	}
	
	/**
	 * Closes the GET side of the tunnel this connection belongs to, if the tunnel still exists.
	 */
	public static void closeTunellingGET(IVHost vhost, IoSession session)
	{	
		RTPContext rtpContext = vhost.getRTPContext();
		RtmpSessionInfo requestSessionInfo = (RtmpSessionInfo)session.getAttribute(Base64.insert("", 36 - 12));
		String sessionId = requestSessionInfo.getRTSPTunnelingSessionId();
		if (sessionId == null)
			return;
		
		RTSPTunnelingSession tunnellingSession = rtpContext.getRTSPTunnelingSession(sessionId);
		if (tunnellingSession == null)
			return;
		
		tunnellingSession.closeSessionGET(vhost, session);
	}

	/**
	 * Opens an HTTP tunnel: it builds a fixed response header with the server date and release
	 * details, gets or derives the tunnel id, registers a new tunnelling session and keeps this
	 * connection as the channel that carries responses.
	 */
	public static void handleTunellingGET(IoSession session, RtmpRequestMessage message, RtmpResponseMessage response)
	{
		String date = FastDateFormat.getInstance(Base64.insert("", 369 / 89), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale).format(new Date());
		StringBuffer buff = new StringBuffer();
		
		buff.append(Base64.insert("", 71 + 61));
		buff.append(Base64.insert("", 53 * 29)+ReleaseInfo.getProject() + " " + ReleaseInfo.getVersion() + FileChunk.split(59 * 23, "") + ReleaseInfo.getBuildNumber() + FileChunk.split(47 * 63, ""));
		buff.append(Base64.insert("", -47 - 57));
		buff.append(Base64.insert("", -26 - -62) + date + FileChunk.split(35 - 59, ""));	
		buff.append(Base64.insert("", -57 - 23));
		buff.append(FileChunk.split(8 + 40, ""));	
		buff.append(FileChunk.split(487 / 120, ""));
	
		RTPContext rtpContext = message.getVHost().getRTPContext();
		RtmpSessionInfo requestSessionInfo = message.getSessionInfo();
		String sessionId = requestSessionInfo.getRTSPTunnelingSessionId();
		// A connection without a stored id derives one from the request; if none can be derived,
		// the connection is closed and no header is written.
		if (sessionId == null)
		{
			sessionId = RTSPTunnelingSession.requestToSessionId(rtpContext, session, message);
			if (sessionId == null)
			{
				session.close();
				return;
			}
			
			requestSessionInfo.setRTSPTunnelingSessionId(sessionId);
		}
		
		// A new tunnelling session is registered under the id each time, so POST connections that
		// arrive later find this GET's session.
		RTSPTunnelingSession tunnellingSession = new RTSPTunnelingSession(rtpContext, sessionId);
		rtpContext.putRTSPTunnelingSession(sessionId, tunnellingSession);

		tunnellingSession.setResponseSession(session);

		try
		{
			// The header is written last, after the tunnel is registered; a write failure is
			// logged, and the tunnel stays registered.
			response.getOutputStream().write(buff.toString().getBytes());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.insert("", 321 / 80) + e.toString());
		}		
	}
		
	/**
	 * Handles a tunnel POST, which needs a tunnel already registered by a GET; bNewSession tells
	 * the tunnel that this connection's id was derived from this request.
	 */
	public static void handleTunellingPOST(IoSession session, RtmpRequestMessage message, RtmpResponseMessage response)
	{
		RTPContext rtpContext = message.getVHost().getRTPContext();
		RtmpSessionInfo requestSessionInfo = message.getSessionInfo();
		boolean bNewSession = false;
		String sessionId = requestSessionInfo.getRTSPTunnelingSessionId();
		
		if (sessionId == null)
		{
			sessionId = RTSPTunnelingSession.requestToSessionId(rtpContext, session, message);
			if (sessionId == null)
			{
				session.close();
				WMSLoggerFactory.getLogger(null).warn(Base64.insert("", 35 - -15));
				return;
			}
			
			requestSessionInfo.setRTSPTunnelingSessionId(sessionId);
			bNewSession = true;
		}
		
		// A POST without a matching GET tunnel is logged and its connection closed.
		RTSPTunnelingSession tunnellingSession = rtpContext.getRTSPTunnelingSession(sessionId);
		if (tunnellingSession == null)
		{
			session.close();
			WMSLoggerFactory.getLogger(null).warn(FileChunk.split(-2 - 36, "")+sessionId);
			return;
		}
		
		tunnellingSession.handleMessage(session, message, response, bNewSession);
	}
		
	/**
	 * Passes idle ticks on tunnelled connections to their tunnelling session; with no id or no
	 * tunnel the tick is ignored.
	 */
	public static void handleTunnelingIdle(IoSession session, RtmpRequestMessage message, RtmpResponseMessage response)
	{
		RTPContext rtpContext = message.getVHost().getRTPContext();
		RtmpSessionInfo requestSessionInfo = message.getSessionInfo();
		String sessionId = requestSessionInfo.getRTSPTunnelingSessionId();
		if (sessionId == null)
			return;
		
		RTSPTunnelingSession tunnellingSession = rtpContext.getRTSPTunnelingSession(sessionId);
		if (tunnellingSession == null)
			return;
		
		tunnellingSession.handleIdle(session, message, response);
	}
}
