/*
 * Feeds hand-written SIP text to SIPRequestMessage.quickParseHeader, the SIPUrl parser and
 * SIPRequestAdapter.service, and checks what each yields. The adapter test registers an RTP
 * session with a counting authenticator in a test context, links an RTMP session to it through a
 * shared session id, and queues a pending request, so it can count how many requests reach
 * authentication.
 */
package com.lanteza.wms.sip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.lanteza.wms.authentication.IAuthenticateRTSP;
import com.lanteza.wms.authentication.IAuthenticateSIP;
import com.lanteza.wms.rtp.RTPTestSupport;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtsp.RTSPRequestMessage;
import com.lanteza.wms.rtsp.RTSPResponseMessages;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;

import org.apache.mina.common.ByteBuffer;
import org.junit.Test;

/**
 * SIP requests as SIPRequestAdapter takes them in: the header block found (quickParseHeader, the
 * message constructor) and the request URI turned into application, instance and stream (SIPUrl).
 */
public class SIPRequestTest
{
	/**
	 * Content-Length 4 matches the four bytes of the body, v=0 plus a newline, and the header
	 * block ends at the first blank line, CRLF CRLF.
	 */
	private static final String INVITE =
		"INVITE sip:live/inst/camera@127.0.0.1:5060 SIP/2.0\r\n" +
		"Via: SIP/2.0/UDP 127.0.0.1:5070\r\n" +
		"CSeq: 1 INVITE\r\n" +
		"Content-Length: 4\r\n" +
		"\r\n" +
		"v=0\n";

	@Test
	public void headerBlockIsFound() throws Exception
	{
		// Two extra bytes sit before the request and are skipped by the offset, so the expected
		// length is counted from the offset, not from the start of the array.
		byte[] request = ("xx" + INVITE).getBytes("UTF-8");
		int[] lengths = SIPRequestMessage.quickParseHeader(request, 2, request.length - 2);
		assertEquals(INVITE.indexOf("\r\n\r\n") + 4, lengths[0]);

		// a request whose header block has not all come in yet is not parsed
		byte[] partial = INVITE.substring(0, 40).getBytes("UTF-8");
		assertNull(SIPRequestMessage.quickParseHeader(partial, 0, partial.length));
	}

	@Test
	public void requestUriNamesApplicationInstanceAndStream()
	{
		// The user part holds app/instance/stream, and the ;transport=udp parameter after the port
		// stays out of it, so the port still reads as 5060.
		SIPUrl url = new SIPUrl("sip:live/inst/camera@127.0.0.1:5060;transport=udp", true);
		assertEquals("live", url.getAppName());
		assertEquals("inst", url.getAppInstanceName());
		assertEquals("camera", url.getStreamName());
		assertEquals("127.0.0.1", url.getHost());
		assertEquals(5060, url.getPort());

		// With only two path parts the second is the stream and there is no instance; the sips
		// scheme is accepted too, and with no port in the URI the port is -1.
		SIPUrl shortUrl = new SIPUrl("sips:live/camera@localhost", true);
		assertEquals("live", shortUrl.getAppName());
		assertNull(shortUrl.getAppInstanceName());
		assertEquals("camera", shortUrl.getStreamName());
		assertEquals(-1, shortUrl.getPort());
	}

	@Test
	public void nonSIPUriIsRefusedWhenValidating()
	{
		try
		{
			// With validation on, an http URI makes the constructor throw
			// IllegalArgumentException.
			new SIPUrl("http://127.0.0.1/live/camera", true);
			fail();
		}
		catch (IllegalArgumentException e)
		{
		}
		// without validation it is taken as it is
		assertEquals("", new SIPUrl("127.0.0.1", false).getStreamName());
	}

	/** The play handler of a SIP session: counts the requests it is given and refuses them */
	private static class CountingAuthenticator implements IAuthenticateSIP, IAuthenticateRTSP
	{
		/**
		 * Raised only by SIP authentication; the RTSP method refuses without counting.
		 */
		int requests = 0;

		public boolean authenticateSIP(RTPSession rtpSession, SIPRequestMessage req, SIPResponseMessages res)
		{
			requests++;
			return false;
		}

		public boolean authenticateRTSP(RTPSession rtpSession, RTSPRequestMessage req, RTSPResponseMessages res)
		{
			return false;
		}
	}

	@Test
	public void dataArrivingWhenAPendingRequestCompletesIsHandledOnce() throws Exception
	{
		RTPTestSupport support = new RTPTestSupport();
		CountingAuthenticator authenticator = new CountingAuthenticator();
		// The same id 6001 is set on the session info below, so the adapter's requests can be
		// matched to this RTP session and its play handler.
		RTPSession rtpSession = new RTPSession("6001");
		rtpSession.setAuthenticatePlayHandler(authenticator);
		support.rtpContext.getSessions().addSession(rtpSession);
		RtmpSessionInfo sessionInfo = new RtmpSessionInfo(false, "");
		sessionInfo.setRTSPSessionId("6001");

		byte[] bye = "BYE sip:live/inst/camera@127.0.0.1:5060 SIP/2.0\r\nCSeq: 2 BYE\r\n\r\n".getBytes("UTF-8");
		RtmpRequestMessage message = new RtmpRequestMessage(sessionInfo, "_vhost_", 40, false);
		message.setVHost(support.vhost);
		message.setType(2);
		message.setBody(ByteBuffer.wrap(bye));
		// The pending request is a clone of the same BYE bytes, so two complete requests are on
		// hand: the one left pending and the message body itself.
		sessionInfo.setPendingRequest(message.clone(bye, 0, bye.length));

		SIPRequestAdapter.service(null, message, new RtmpResponseMessage("_vhost_"));

		// the pending request and the new one
		assertEquals(2, authenticator.requests);
		// Both requests are consumed, and nothing is kept over for a later call.
		assertFalse(sessionInfo.isLeftover());
	}
}
