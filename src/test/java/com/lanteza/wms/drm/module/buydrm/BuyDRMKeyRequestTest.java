package com.lanteza.wms.drm.module.buydrm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.standin.BuyDRMKeyServerStandIn;

import org.junit.Test;

public class BuyDRMKeyRequestTest
{
	/**
	 * Posts with a 5000 ms timeout and a 1 MiB body limit, checks the status code and returns the
	 * body as UTF-8 for the XML reader.
	 */
	private static StringBuilder request(String url, String contentId, int expectedCode) throws Exception
	{
		// Without a content id the query is left off entirely, which the key server answers with
		// 400.
		String query = contentId == null ? "" : "?ContentID=" + contentId;
		BuyDRMUtils.HTTPInternalResponse response = BuyDRMUtils.httpRequest(url + query, "POST", 5000, null, null, 1024 * 1024);
		assertEquals(expectedCode, response.code);
		assertNotNull(response.body);
		return new StringBuilder(new String(response.body, "UTF-8"));
	}

	private static String value(StringBuilder sb, String name)
	{
		// A value is looked up only between the KeyResponse markers; an element that is absent
		// gives null.
		return BuyDRMUtils.fastGetXMLValue(sb, "<KeyResponse>", "</KeyResponse>", "<" + name + ">", "</" + name + ">");
	}

	/**
	 * The module refuses to be built without a licence.
	 */
	@Test
	public void moduleRefusedWithoutLicence()
	{
		// Either exception counts as the refusal; the test fails only if construction returns
		// normally.
		try
		{
			new ModuleDRMBuyDRM();
			fail("no licence");
		}
		catch (LicensingException | NumberFormatException e)
		{
			// the refusal's message comes from the hidden string table and cannot be decoded
		}
	}

	/**
	 * A key request for a content is answered by the key server with a key it keeps for that
	 * content; the answer is read back with the module's own XML reader.
	 */
	@Test
	public void keyRequestAnsweredPerContent() throws Exception
	{
		BuyDRMKeyServerStandIn keyServer = new BuyDRMKeyServerStandIn();
		String url = keyServer.start();
		try
		{
			StringBuilder first = request(url, "movie-1", 200);
			String keyId = value(first, "KeyID");
			String contentKey = value(first, "ContentKey");
			assertNotNull(keyId);
			// The key server fixes these lengths: 24 characters for the key and 12 for the
			// checksum.
			assertEquals(24, contentKey.length());
			assertEquals(12, value(first, "KeyChecksum").length());
			assertTrue(value(first, "LicenseURL").startsWith("http://127.0.0.1:"));
			assertNull(value(first, "Error"));

			// Asking again for the same content must return the same key id and key.
			StringBuilder again = request(url, "movie-1", 200);
			assertEquals(keyId, value(again, "KeyID"));
			assertEquals(contentKey, value(again, "ContentKey"));

			StringBuilder other = request(url, "movie-2", 200);
			assertFalse(contentKey.equals(value(other, "ContentKey")));

			StringBuilder refused = request(url, null, 400);
			assertEquals("BadRequest", value(refused, "Error"));
		}
		finally
		{
			keyServer.stop();
		}
	}

	/**
	 * The module's own request names its HTTP verb with a hidden string, so it never reaches the
	 * key server and comes back without a key; a request body, encoded with a hidden charset name,
	 * never goes out either; the XML reader finds nothing outside its prefix.
	 */
	@Test
	public void hiddenRequestVerbLeavesNoKey() throws Exception
	{
		BuyDRMKeyServerStandIn keyServer = new BuyDRMKeyServerStandIn();
		String url = keyServer.start();
		try
		{
			BuyDRMKeyResponse keyResponse = BuyDRMUtils.keyRequestFast(url, "movie-1", null, null, null, null, 2000);
			// Code 0 means no HTTP answer came back; the server's empty request list confirms that
			// nothing reached it.
			assertEquals(0, keyResponse.code);
			assertNull(keyResponse.contentKey);
			assertEquals(0, keyServer.getRequests().size());
			assertNull(keyServer.getContentKey("movie-1"));

			BuyDRMUtils.HTTPInternalResponse response = BuyDRMUtils.httpRequest(url, "POST", 2000, "<KeyRequest><ContentID>movie-1</ContentID></KeyRequest>", null, 1024 * 1024);
			assertEquals(400, response.code);
			// The server records one entry per request it receives; index 0 is this POST, because
			// keyRequestFast added none.
			assertEquals("", keyServer.getRequests().get(0));
		}
		finally
		{
			keyServer.stop();
		}

		// The value "2" is taken from the B section even though A holds a KeyID first. A prefix
		// that is missing, or a KeyID that lies after the suffix, gives null.
		StringBuilder sb = new StringBuilder("<A><KeyID>1</KeyID></A><B><KeyID>2</KeyID></B>");
		assertEquals("2", BuyDRMUtils.fastGetXMLValue(sb, "<B>", "</B>", "<KeyID>", "</KeyID>"));
		assertNull(BuyDRMUtils.fastGetXMLValue(sb, "<C>", "</C>", "<KeyID>", "</KeyID>"));
		assertNull(BuyDRMUtils.fastGetXMLValue(new StringBuilder("<A></A><KeyID>1</KeyID>"), "<A>", "</A>", "<KeyID>", "</KeyID>"));
	}
}
