package com.lanteza.wms.sip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import org.junit.Test;

/**
 * SIP requests as SIPRequestAdapter takes them in: the header block found (quickParseHeader, the
 * message constructor) and the request URI turned into application, instance and stream (SIPUrl).
 */
public class SIPRequestTest
{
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
		// The two leading bytes check that the offset is honoured. lengths[0] counts from the
		// offset to just past the blank line, hence the + 4 for CRLF CRLF.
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
		SIPUrl url = new SIPUrl("sip:live/inst/camera@127.0.0.1:5060;transport=udp", true);
		assertEquals("live", url.getAppName());
		assertEquals("inst", url.getAppInstanceName());
		assertEquals("camera", url.getStreamName());
		assertEquals("127.0.0.1", url.getHost());
		assertEquals(5060, url.getPort());

		SIPUrl shortUrl = new SIPUrl("sips:live/camera@localhost", true);
		assertEquals("live", shortUrl.getAppName());
		assertNull(shortUrl.getAppInstanceName());
		assertEquals("camera", shortUrl.getStreamName());
		// -1 when the URI names no port.
		assertEquals(-1, shortUrl.getPort());
	}

	@Test
	public void nonSIPUriIsRefusedWhenValidating()
	{
		try
		{
			// With validation, a scheme other than sip or sips is refused with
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
}
