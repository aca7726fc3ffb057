/*
 * Feeds one RTSP PLAY request to RTSPRequestAdapter, directly or through an HTTP tunnel, and
 * counts how often it reaches the play authentication handler of the RTSP session registered under
 * id 5001; that handler counts each call and refuses it. data wraps bytes in a request message for
 * the shared session info with a given protocol number, and session() gives a proxy IoSession
 * whose getAttribute always returns that info. The last test checks that an idle tunneled POST
 * session is not closed.
 */
package com.lanteza.wms.rtsp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.lanteza.wms.authentication.IAuthenticateRTSP;
import com.lanteza.wms.rtp.RTPTestSupport;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.server.ServerHandler;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.IoSession;
import org.junit.Before;
import org.junit.Test;

/**
 * RTSP data as RTSPRequestAdapter takes it in from a session, directly or tunneled over HTTP: each
 * whole request reaches the session's authentication handler once.
 */
public class RTSPRequestAdapterTest
{
	/**
	 * Ends with the blank line, so these bytes form one whole request.
	 */
	private static final String REQUEST = "PLAY rtsp://127.0.0.1/app/inst/camera RTSP/1.0\r\nCSeq: 5\r\n\r\n";

	private RTPTestSupport support = new RTPTestSupport();
	private RtmpSessionInfo sessionInfo = new RtmpSessionInfo(false, "");
	private int requests = 0;

	@Before
	public void setUp()
	{
		// the RTSP session of the connection; its play handler counts and refuses each request
		RTPSession rtpSession = new RTPSession("5001");
		rtpSession.setLastAuthenticateMethod(1);
		rtpSession.setAuthenticatePlayHandler(new IAuthenticateRTSP()
		{
			public boolean authenticateRTSP(RTPSession session, RTSPRequestMessage req, RTSPResponseMessages res)
			{
				requests++;
				return false;
			}
		});
		// The session is found through the id that the session info also carries below.
		support.rtpContext.getSessions().addSession(rtpSession);
		sessionInfo.setRTSPSessionId("5001");
	}

	private RtmpRequestMessage data(byte[] body, int protocol)
	{
		RtmpRequestMessage message = new RtmpRequestMessage(sessionInfo, "_vhost_", protocol, false);
		message.setVHost(support.vhost);
		message.setType(2);
		message.setBody(ByteBuffer.wrap(body));
		// The content length equals the body length, so the whole body is offered as request data.
		message.setContentLength(body.length);
		return message;
	}

	private IoSession session()
	{
		Map<String, Object> answers = new HashMap<String, Object>();
		answers.put("getAttribute", sessionInfo);
		return RTPTestSupport.answering(IoSession.class, answers);
	}

	@Test
	public void dataArrivingWhenAPendingRequestCompletesIsHandledOnce() throws Exception
	{
		byte[] bytes = REQUEST.getBytes("UTF-8");
		// A full copy of the request waits as pending; service must handle it and then the new
		// request, two calls in total, and leave nothing over.
		sessionInfo.setPendingRequest(data(bytes, 34).clone(bytes, 0, bytes.length));

		RTSPRequestAdapter.service(null, data(bytes, 34), new RtmpResponseMessage("_vhost_"));

		// the pending request and the new one
		assertEquals(2, requests);
		assertFalse(sessionInfo.isLeftover());
	}

	@Test
	public void tunneledRequestSplitInsideABase64GroupIsDecoded() throws Exception
	{
		RTSPTunnelingSession tunnel = new RTSPTunnelingSession(support.rtpContext, "tunnel");
		tunnel.setResponseSession(session());
		IoSession post = session();
		String encoded = java.util.Base64.getEncoder().encodeToString(REQUEST.getBytes("UTF-8"));

		// Splitting after two characters cuts the first four-character Base64 group, so neither
		// part decodes on its own and the tunnel must carry the remainder until the second part
		// completes the request.
		tunnel.handleMessage(post, data(encoded.substring(0, 2).getBytes("UTF-8"), 39), new RtmpResponseMessage("_vhost_"), false);
		tunnel.handleMessage(post, data(encoded.substring(2).getBytes("UTF-8"), 39), new RtmpResponseMessage("_vhost_"), false);

		assertEquals(1, requests);
	}

	@Test
	public void idleTunneledPostSessionStaysOpen() throws Exception
	{
		final boolean[] closed = new boolean[1];
		// Records close and returns zero, false or null for other methods, so any call the idle
		// handler makes on the session succeeds.
		IoSession session = (IoSession)Proxy.newProxyInstance(IoSession.class.getClassLoader(), new Class<?>[]{IoSession.class}, (p, method, args) -> {
			switch (method.getName())
			{
				case "close":
					closed[0] = true;
					return null;
				case "getAttribute":
					return sessionInfo;
				default:
					Class<?> rt = method.getReturnType();
					if (rt == long.class)
						return Long.valueOf(0);
					if (rt == int.class)
						return Integer.valueOf(0);
					if (rt == boolean.class)
						return Boolean.FALSE;
					return null;
			}
		});
		ServerHandler handler = new ServerHandler("_vhost_", false, null, null);
		// what sessionCreated sets from a socket session
		Field vhost = ServerHandler.class.getDeclaredField("vHost");
		vhost.setAccessible(true);
		vhost.set(handler, support.vhost);
		// Marks the session info as tunneled with protocol 39 and open, which is what sessionIdle
		// examines.
		sessionInfo.setProtocol(39);
		sessionInfo.setOpen(true);

		handler.sessionIdle(session, IdleStatus.BOTH_IDLE);

		assertFalse(closed[0]);
	}
}
