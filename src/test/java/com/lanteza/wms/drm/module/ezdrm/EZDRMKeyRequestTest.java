package com.lanteza.wms.drm.module.ezdrm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lanteza.util.XMLUtils;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.standin.EZDRMKeyServerStandIn;

import java.io.ByteArrayInputStream;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;

import org.junit.Test;
import org.w3c.dom.Element;

public class EZDRMKeyRequestTest
{
	private static EZDRMUtils.HTTPInternalResponse request(String url, String username, String password, String contentId)
	{
		// Values are joined in unencoded, so they must not contain characters that have a meaning
		// in a query.
		String query = "?Username=" + username + "&Password=" + password + (contentId == null ? "" : "&ContentID=" + contentId);
		return EZDRMUtils.httpRequest(url + query, "POST", 5000, null, null, 1024 * 1024);
	}

	/**
	 * Reads the answer the way keyRequest does: parsed without external entities, values by XPath.
	 */
	private static EZDRMKeyResponse read(EZDRMUtils.HTTPInternalResponse response) throws Exception
	{
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// With external entities off, parsing never fetches files or URLs named in the body.
		dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
		dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		// parse throws on a body that is not XML, so even the 401 answer read further down must be
		// XML.
		Element root = dbf.newDocumentBuilder().parse(new ByteArrayInputStream(response.body)).getDocumentElement();
		XPath xpath = XMLUtils.newXPathFactory().newXPath();
		EZDRMKeyResponse keyResponse = new EZDRMKeyResponse();
		// The status is copied even on a refusal, so the code and the missing key can be checked
		// together.
		keyResponse.code = response.statusCode;
		keyResponse.keyId = XMLUtils.getXMLPropertyStr(xpath, "KeyID", root);
		keyResponse.keyChecksum = XMLUtils.getXMLPropertyStr(xpath, "KeyChecksum", root);
		keyResponse.contentKey = XMLUtils.getXMLPropertyStr(xpath, "ContentKey", root);
		keyResponse.licenseURL = XMLUtils.getXMLPropertyStr(xpath, "LicenseURL", root);
		return keyResponse;
	}

	/**
	 * The module refuses to be built without a licence.
	 */
	@Test
	public void moduleRefusedWithoutLicence()
	{
		try
		{
			new ModuleDRMEZDRM();
			fail("no licence");
		}
		catch (LicensingException | NumberFormatException e)
		{
			// the refusal's message comes from the hidden string table and cannot be decoded
		}
	}

	/**
	 * The key server answers the account's key request with a key it keeps for the content; a
	 * request without a content gets a new key each time; wrong credentials get no key. The
	 * module's own keyRequest names its verb with a hidden string and never reaches the server.
	 */
	@Test
	public void keyRequestAnsweredPerContent() throws Exception
	{
		EZDRMKeyServerStandIn keyServer = new EZDRMKeyServerStandIn("user", "secret");
		String url = keyServer.start();
		try
		{
			EZDRMKeyResponse first = read(request(url, "user", "secret", "live-1"));
			assertEquals(200, first.code);
			assertEquals(32, first.keyId.length());
			assertEquals(24, first.contentKey.length());
			assertEquals(12, first.keyChecksum.length());
			// The licence URL ends with "/license/" followed by the key id.
			assertTrue(first.licenseURL.endsWith("/license/" + first.keyId));

			EZDRMKeyResponse again = read(request(url, "user", "secret", "live-1"));
			assertEquals(first.keyId, again.keyId);
			assertEquals(first.contentKey, again.contentKey);

			EZDRMKeyResponse fresh1 = read(request(url, "user", "secret", null));
			EZDRMKeyResponse fresh2 = read(request(url, "user", "secret", null));
			assertFalse(fresh1.keyId.equals(fresh2.keyId));
			// Three keys are kept: one for live-1, which was asked for twice, and one for each
			// request without a content id.
			assertEquals(3, keyServer.getKeyCount());

			EZDRMUtils.HTTPInternalResponse refused = request(url, "user", "wrong", "live-1");
			assertEquals(401, refused.statusCode);
			assertNull(read(refused).contentKey);

			// The count is taken first, so an unchanged count shows that keyRequest sent nothing.
			int requests = keyServer.getRequests().size();
			EZDRMKeyResponse own = EZDRMUtils.keyRequest(url, "user", "secret", 2000);
			assertEquals(0, own.code);
			assertNull(own.contentKey);
			assertEquals(requests, keyServer.getRequests().size());
		}
		finally
		{
			keyServer.stop();
		}
	}
}
