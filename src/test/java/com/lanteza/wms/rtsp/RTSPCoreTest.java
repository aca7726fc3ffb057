/*
 * Calls RTSPCore's static handlers directly. Each test parses raw request text into an
 * RTSPRequestMessage and passes it with an RTPSession and an RTSPResponseMessages wrapping one
 * RtmpResponseMessage. It then checks the queued RTSP response, the session's validity and whether
 * the server response was marked to close.
 */
package com.lanteza.wms.rtsp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.rtp.RTPTestSupport;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.server.RtmpResponseMessage;

import org.junit.Test;

/**
 * RTSP requests answered by RTSPCore into the RTSP responses of a server response, as
 * RTSPRequestAdapter hands them over.
 */
public class RTSPCoreTest
{
	/**
	 * Parses the whole UTF-8 encoding from offset 0, with null as the first argument.
	 */
	private static RTSPRequestMessage request(String text) throws Exception
	{
		byte[] bytes = text.getBytes("UTF-8");
		return new RTSPRequestMessage(null, bytes, 0, bytes.length);
	}

	@Test
	public void optionsIsAnsweredForTheSession() throws Exception
	{
		RTPSession rtpSession = new RTPSession("4711");
		RtmpResponseMessage response = new RtmpResponseMessage("_vhost_");
		RTSPResponseMessages responses = new RTSPResponseMessages(response);

		// The session has no vhost, app instance or stream; OPTIONS still gets a 200 answer.
		RTSPCore.options(rtpSession, request("OPTIONS rtsp://127.0.0.1/app/camera RTSP/1.0\r\nCSeq: 2\r\n\r\n"), responses);

		assertEquals(1, responses.getMessageCount());
		RTSPResponseMessage message = responses.getMessages().get(0);
		assertEquals(200, message.getResponseCode());
		assertFalse(response.isDidClose());
	}

	@Test
	public void describeOfALiveStreamIsAnsweredWithItsSDP() throws Exception
	{
		RTPTestSupport support = new RTPTestSupport();
		RTPSession rtpSession = new RTPSession("4713");
		// The support vhost resolves the name "app" to the support application, and the stream
		// below names that app.
		rtpSession.setVHost(support.vhost);
		rtpSession.setAppInstance(support.appInstance);
		RTPStream rtpStream = new RTPStream(support.rtpContext, "app/inst/camera");
		rtpStream.setAppName("app");
		rtpStream.setAppInstanceName("inst");
		rtpStream.setStreamName("camera");
		rtpStream.setLive(true);
		rtpSession.addRTSPStream(rtpStream);
		RtmpResponseMessage response = new RtmpResponseMessage("_vhost_");
		RTSPResponseMessages responses = new RTSPResponseMessages(response);

		RTSPCore.describe(rtpSession, request("DESCRIBE rtsp://127.0.0.1/app/inst/camera RTSP/1.0\r\nCSeq: 4\r\n\r\n"), responses);

		assertEquals(1, responses.getMessageCount());
		RTSPResponseMessage message = responses.getMessages().get(0);
		assertEquals(200, message.getResponseCode());
		assertTrue(rtpSession.isSessionValid());
		assertFalse(response.isDidClose());
		// the SDP goes in the body; its origin line carries the session id
		String sdp = message.body.toString("UTF-8");
		assertTrue(sdp.contains("4713 4713"));
	}

	@Test
	public void describeOfAStreamWithoutApplicationIsRefusedAndClosed() throws Exception
	{
		RTPTestSupport support = new RTPTestSupport();
		RTPSession rtpSession = new RTPSession("4712");
		// Unlike the test above, the session gets no vhost or app instance, and the app name is
		// not "app".
		RTPStream rtpStream = new RTPStream(support.rtpContext, "nosuchapp/inst/camera");
		rtpStream.setAppName("nosuchapp");
		rtpSession.addRTSPStream(rtpStream);
		RtmpResponseMessage response = new RtmpResponseMessage("_vhost_");
		RTSPResponseMessages responses = new RTSPResponseMessages(response);

		RTSPCore.describe(rtpSession, request("DESCRIBE rtsp://127.0.0.1/nosuchapp/camera RTSP/1.0\r\nCSeq: 3\r\n\r\n"), responses);

		assertEquals(1, responses.getMessageCount());
		// The refusal is 403, the session is marked invalid and the server response is set to
		// close.
		assertEquals(403, responses.getMessages().get(0).getResponseCode());
		assertFalse(rtpSession.isSessionValid());
		assertTrue(response.isDidClose());
	}
}
