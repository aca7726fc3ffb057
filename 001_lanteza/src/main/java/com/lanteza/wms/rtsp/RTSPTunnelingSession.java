/*
 * Joins one response connection and any number of request connections into a single tunneled RTSP
 * exchange. Each request connection gets a RequestSession whose pendingBody keeps Base64 text that
 * cannot be decoded yet. handleMessage adds new body bytes to that text, decodes whole
 * four-character groups, and hands each complete decoded RTSP message to RTSPRequestAdapter on the
 * response connection. One lock object guards all mutable state and is also exposed through
 * getLock. closeSessionGET detaches the response connection and shuts down the RTP session whose
 * id was learned from decoded messages.
 */
package com.lanteza.wms.rtsp;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPSessions;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.vhost.IVHost;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;

public class RTSPTunnelingSession
{
	/**
	 * Holds the state for one request connection; pendingBody carries undecoded Base64 text
	 * between messages and is null when nothing is waiting.
	 */
	class RequestSession
	{
		IoSession session = null;
		byte[] pendingBody = null;
		
		public RequestSession(IoSession session)
		{
			this.session = session;
		}
	}
	
	private Object lock = new Object();
	private RTPContext rtpContext = null;
	private String rtspTunnelingSessionId = null;
	private String rtspSessionId = null;
	/**
	 * Decoded messages are dispatched on this connection; while it is null, handleMessage discards
	 * incoming bodies.
	 */
	private IoSession responseSession = null;
	private Map<IoSession,RequestSession> requestSessions = new HashMap<IoSession,RequestSession>();
	/**
	 * Stays -1 until closeSessionGET detaches the response connection, then holds that close time
	 * in milliseconds.
	 */
	private long closeTime = -1;
	
	public RTSPTunnelingSession(RTPContext rtpContext, String rtspTunnelingSessionId)
	{
		this.rtpContext = rtpContext;
		this.rtspTunnelingSessionId = rtspTunnelingSessionId;
	}

	public Object getLock()
	{
		return lock;
	}
	
	public IoSession getResponseSession()
	{
		synchronized(lock)
		{
			return responseSession;
		}
	}

	public void setResponseSession(IoSession responseSession)
	{
		WMSLoggerFactory.getLogger(null).info(Base64.insert("",26-20)+rtspTunnelingSessionId+"");
		synchronized(lock)
		{
			this.responseSession = responseSession;
		}
	}
	
	public RTPContext getRTPContext()
	{
		synchronized(lock)
		{
			return rtpContext;
		}
	}
	
	public String getRTSPTunnelingSessionId()
	{
		synchronized(lock)
		{
			return rtspTunnelingSessionId;
		}
	}

	public void handleMessage(IoSession session,RtmpRequestMessage requestMessage, RtmpResponseMessage responseMessage, boolean firstMessage)
	{
		synchronized(lock)
		{
			RequestSession requestSession = requestSessions.get(session);
			// The first message on a connection registers it here, so that closeSessionPOST and
			// closeAllPOSTSessions can find it later.
			if(requestSession == null)
			{
				requestSession = new RequestSession(session);
				requestSessions.put(session, requestSession);
				WMSLoggerFactory.getLogger(null).info(Base64.insert("",48 - -6)+rtspTunnelingSessionId+"");
			}
			
			do
			{
				if(responseSession == null)
					break;
				
				byte[] data = requestMessage.getBody().array(); // this should be Base64 encoded string data

				int idx = 0;
				int length = requestMessage.getContentLength();
				
				// Only the first message still carries its own header, so idx moves past that
				// header and its length is taken off the declared content length.
				if(firstMessage)
				{
					int[] headerInfo = RTSPRequestMessage.quickParseHeader(data,0,data.length);
					if(headerInfo != null)
					{
						idx = headerInfo[0];
						length -= idx;
					}
				}

				// Clamps the length to the bytes actually present; a negative result ends
				// processing.
				if(length > data.length - idx)
					length = data.length - idx;

				if(length < 0)
					break;

				// Leftover text from the previous message goes in front of the new bytes, and the
				// combined buffer then starts at index 0.
				if(requestSession.pendingBody != null)
				{
					byte[] newData = new byte[requestSession.pendingBody.length+length];
					int offset = 0;
					System.arraycopy(requestSession.pendingBody, 0, newData, offset, requestSession.pendingBody.length);
					offset += requestSession.pendingBody.length;
					System.arraycopy(data, idx, newData, offset, length);
					offset += length;
					data = newData;
					idx = 0;
					length = offset;
					requestSession.pendingBody = null;
				}
				
				if(length <= 0)
					break;
				
				// only whole groups of four Base64 characters are decoded
				int decodeLength = length - length%4;
				
				// Fewer than four characters in total are all kept for the next message; for
				// example, length 3 gives decodeLength 0. With length 10, decodeLength is 8 and
				// the last two characters are not decoded this time.
				if(decodeLength <= 0)
				{
					requestSession.pendingBody = new byte[length];
					System.arraycopy(data, idx, requestSession.pendingBody, 0, length);
					break;
				}

				byte[] outData = null;
				try
				{
					String strData = new String(data,idx,decodeLength);
					outData = Base64.decode(strData);
				}
				catch (Exception e1)
				{
					WMSLoggerFactory.getLogger(null).warn(FileChunk.split(71+99,"")+rtspTunnelingSessionId+FileChunk.split(84+108,"")+e1.toString());
				}

				// A decode failure is only logged, so outData stays null and processing ends here.
				if(outData == null)
					break;

				int outDataLen = outData.length;
				boolean isCompleteMessage = false;
				// check whether the decoded data holds a complete RTSP message; otherwise keep it for the next request
				int[] outHeaderInfo = RTSPRequestMessage.quickParseHeader(outData, 0, outDataLen);
				if(outHeaderInfo != null)
				{
					// The first value marks where the header ends and the second is the body
					// length. The decoded message is cut to their sum, so any extra decoded bytes
					// are dropped from it.
					if (outDataLen >= outHeaderInfo[0] + outHeaderInfo[1])
					{
						outDataLen = outHeaderInfo[0] + outHeaderInfo[1];
						isCompleteMessage = true;
					}
				}
				
				// The whole encoded length, not just the decoded part, is saved, so the next
				// message decodes it again from the start together with the new text.
				if(!isCompleteMessage)
				{
					System.out.println(Base64.insert("",1197/201)+length);
					requestSession.pendingBody = new byte[length];
					System.arraycopy(data, idx, requestSession.pendingBody, 0, requestSession.pendingBody.length);
				}
				else
				{
					// Converts decoded bytes back into the number of Base64 characters they used:
					// 4 characters per 3 bytes, rounded up to a full group. For outDataLen 10,
					// (10/3)<<2 is 12 and the remainder adds 4, giving 16; with length 24, the
					// last 8 characters become pendingBody.
					int offset = ((outDataLen/3)<<2)+(outDataLen%3 > 0 ? 4 : 0);
					if(offset < length)
					{
						requestSession.pendingBody = new byte[length-offset];
						System.arraycopy(data, idx+offset, requestSession.pendingBody, 0, requestSession.pendingBody.length);
					}
						
					try
					{
						IVHost vhost = rtpContext.getVHost();
						// The session info stored on the response connection gives the rebuilt
						// request message its session context.
						RtmpSessionInfo info = (RtmpSessionInfo)responseSession.getAttribute(FileChunk.split(49-43,""));
						RtmpRequestMessage rmsg = new RtmpRequestMessage(info,vhost.getName(), 34, false);
						rmsg.setVHost(vhost);
						rmsg.setBody(ByteBuffer.wrap(outData,0,outDataLen));
						RTSPRequestAdapter.decodeMessage(responseSession,rmsg,responseMessage);
						
						String strRTSPSessionId = info.getRTSPSessionId();
						// Only the first RTSP session id seen is kept; closeSessionGET uses it to
						// find the RTP session to shut down.
						if(rtspSessionId == null && strRTSPSessionId != null)
							rtspSessionId = strRTSPSessionId;
					}
					catch (Exception e1)
					{
						WMSLoggerFactory.getLogger(null).warn(FileChunk.split(889/129,"")+rtspTunnelingSessionId+FileChunk.split(2+22,"")+e1.toString());
					}
				}
			}
			while(false);
		}
	}
	
	public void handleIdle(IoSession session,RtmpRequestMessage requestMessage, RtmpResponseMessage responseMessage)
	{
		synchronized(lock)
		{
			if(responseSession != null)
				RTSPRequestAdapter.handleIdle(responseSession, requestMessage, responseMessage);
		}
	}

	public long getCloseTime()
	{
		synchronized(lock)
		{
			return closeTime;
		}
	}
	
	public void closeSessionGET(IVHost vhost, IoSession session)
	{
		boolean flag = false;
		RTPSessions sessions = null;
		RTPSession clientSession = null;
		
		synchronized(lock)
		{
			do
			{
				// A connection that is not the current response connection changes nothing, and
				// flag stays false.
				if(responseSession != session)
					break;
				
				if(rtspSessionId != null)
				{
					sessions = rtpContext.getSessions();
					clientSession = sessions.getSession(rtspSessionId);
				}
				
				responseSession = null;
				closeTime = System.currentTimeMillis();
				flag = true;
			}
			while(false);
		}
		
		try
		{
			// Runs after the lock is released, and only for a client session that is still
			// connected.
			if(sessions != null && clientSession != null)
			{
				if(clientSession.isConnected())
					rtpContext.shutdownRTPSession(clientSession);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.insert("",63*25)+rtspTunnelingSessionId+Base64.insert("",17-16)+e.toString());
		}
		WMSLoggerFactory.getLogger(null).info(Base64.insert("",745/233)+rtspTunnelingSessionId+Base64.insert("",32 - -14)+flag);
	}
	
	public void closeSessionPOST(IVHost vhost, IoSession session)
	{
		boolean flag = false;

		RequestSession requestSession = null;
		synchronized(lock)
		{
			requestSession = requestSessions.remove(session);
			if(requestSession != null)
				flag = true;
		}

		WMSLoggerFactory.getLogger(null).info(FileChunk.split(1670/239,"")+rtspTunnelingSessionId+FileChunk.split(19+40,"")+flag);
	}

	public void closeAllPOSTSessions()
	{
		// Connections are copied while the lock is held and closed after it is released, so no
		// close call runs under the lock.
		List<RequestSession> activeSessions = new ArrayList<RequestSession>();
		synchronized(lock)
		{
			activeSessions.addAll(requestSessions.values());
		}
		
		for(RequestSession requestSession : activeSessions)
		{
			try
			{
				requestSession.session.close();
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(null).error(FileChunk.split(-3 - -29,"")+rtspTunnelingSessionId+FileChunk.split(222/45,"")+e.toString());
			}
		}
	}
	
	public void shutdown()
	{
		synchronized(lock)
		{
			// Drops the references without closing any connection, so calling closeAllPOSTSessions
			// afterwards finds nothing to close.
			requestSessions.clear();
			responseSession = null;
		}
		WMSLoggerFactory.getLogger(null).info(FileChunk.split(302/51,"")+rtspTunnelingSessionId+"");
	}

	/**
	 * Returns the response connection of the tunneling session that the given connection belongs
	 * to. It follows the session info attribute, then the tunneling id, then the RTPContext
	 * lookup, and returns null if any link is missing.
	 */
	public static IoSession getResponseSession(IVHost vhost, IoSession session)
	{
		IoSession responseSession = null;
		RtmpSessionInfo info = (RtmpSessionInfo)session.getAttribute(Base64.insert("",-48 - 16));
		if(info != null)
		{
			String tunnelingSessionId = info.getRTSPTunnelingSessionId();
			if(tunnelingSessionId != null)
			{
				RTSPTunnelingSession tunnelingSession = vhost.getRTPContext().getRTSPTunnelingSession(tunnelingSessionId);
				if(tunnelingSession != null)
				{
					synchronized(tunnelingSession.lock)
					{
						responseSession = tunnelingSession.getResponseSession();
					}
				}
			}
		}
		return responseSession;
	}
	
	/**
	 * 
	 * @param requestMessage
	 * @return the Rtsp Tunneling Session Id
	 */
	public static String requestToSessionId(RTPContext rtpContext, IoSession session,RtmpRequestMessage requestMessage)
	{
		String strRemote = FileChunk.split(57-24,"");
		SocketAddress remoteAddress = session.getRemoteAddress();
		if(remoteAddress instanceof InetSocketAddress)
			strRemote = ((InetSocketAddress)remoteAddress).getAddress().toString().replace("","");

		String strSessionId = null;

		byte[] data = requestMessage.getBody().array();
		if(data != null)
		{
			int[] headerInfo = RTSPRequestMessage.quickParseHeader(data,0,data.length);
			// The header is fully parsed only when quickParseHeader finds one with a positive
			// length.
			if(headerInfo != null && headerInfo[0] > 0)
			{
				Map header = RTSPRequestMessage.fullParseHeader(data,0,headerInfo[0]);
				if(header != null)
				{
					String hdrSessionId = (String)header.get(FileChunk.split(-53 - -22,""));
					if(hdrSessionId != null)
						strSessionId = hdrSessionId;
				}
			}
		}
		String rtspTunnelSessionId = null;
		// The key is the remote address text followed by the header value; when that header is
		// absent the result is null.
		if(strSessionId != null)
			rtspTunnelSessionId = strRemote+""+strSessionId;
		return rtspTunnelSessionId;
	}
}
