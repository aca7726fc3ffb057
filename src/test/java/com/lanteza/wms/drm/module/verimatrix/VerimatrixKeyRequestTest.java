package com.lanteza.wms.drm.module.verimatrix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.standin.VerimatrixKeyServerStandIn;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class VerimatrixKeyRequestTest
{
	/**
	 * Reads a key answer the way vermatrixKeyFileRequest does: the body is the key, the location
	 * header names the key server.
	 */
	private static VerimatrixKeyResponse keyRequest(String base, String query)
	{
		// The base must end with "/" because "key?" is appended to it directly.
		VerimatrixUtils.HTTPInternalResponse response = VerimatrixUtils.httpRequest(base + "key?" + query, "GET", 5000, null, null, 1024 * 1024);
		VerimatrixKeyResponse result = new VerimatrixKeyResponse();
		result.code = response.code;
		result.key = response.body;
		// The header is looked up by the exact name "Location"; without it, locationBase stays
		// null.
		List<String> location = response.headers.get("Location");
		if (location != null && location.size() > 0)
			result.locationBase = location.get(0);
		return result;
	}

	/**
	 * The module refuses to be built without a licence.
	 */
	@Test
	public void moduleRefusedWithoutLicence()
	{
		try
		{
			new ModuleDRMVerimatrix();
			fail("no licence");
		}
		catch (LicensingException | NumberFormatException e)
		{
			// the refusal's message comes from the hidden string table and cannot be decoded
		}
	}

	/**
	 * The key server answers each key position of a key file with a key it keeps; a deleted key
	 * file gets new keys; positions past a created key file's size are refused. The module's own
	 * requests build their URL from hidden pieces and reach no server.
	 */
	@Test
	public void keyRequestAnsweredPerKeyPosition() throws Exception
	{
		VerimatrixKeyServerStandIn keyServer = new VerimatrixKeyServerStandIn();
		int port = keyServer.start();
		String base = "http://127.0.0.1:" + port + "/";
		try
		{
			VerimatrixKeyResponse first = keyRequest(base, "r=42&t=live&p=0");
			assertTrue(first.isGoodKey());
			// A key is 16 bytes, and the Location header points back to the same base URL.
			assertEquals(16, first.key.length);
			assertEquals(base, first.locationBase);

			assertTrue(Arrays.equals(first.key, keyRequest(base, "r=42&t=live&p=0").key));
			// The same r, t and p give the same key; only a different p changes it.
			assertFalse(Arrays.equals(first.key, keyRequest(base, "r=42&t=live&p=1").key));

			// Deleting the key file for r=42, t=live drops its keys, so p=0 gets a new key
			// afterwards.
			assertEquals(200, VerimatrixUtils.httpRequest(base + "keyfile?r=42&t=live", "DELETE", 5000, null, null, 0).code);
			assertFalse(Arrays.equals(first.key, keyRequest(base, "r=42&t=live&p=0").key));

			// s=2 creates a key file with positions 0 and 1; position 2 is past its end.
			assertEquals(201, VerimatrixUtils.httpRequest(base + "keyfile?r=7&t=vod&s=2", "POST", 5000, "", null, 0).code);
			assertTrue(keyRequest(base, "r=7&t=vod&p=1").isGoodKey());
			VerimatrixKeyResponse past = keyRequest(base, "r=7&t=vod&p=2");
			assertEquals(404, past.code);
			assertFalse(past.isGoodKey());

			// The count is taken first, so an unchanged count shows that neither the key request
			// nor the ping reached the server.
			int requests = keyServer.getRequests().size();
			VerimatrixKeyResponse own = VerimatrixUtils.vermatrixKeyFileRequest("127.0.0.1", port, 2000, false, 42, "live", 0);
			assertEquals(0, own.code);
			assertNull(own.key);
			assertEquals(0, VerimatrixUtils.vermatrixPingServer("127.0.0.1", port, 2000, false).code);
			assertEquals(requests, keyServer.getRequests().size());
		}
		finally
		{
			keyServer.stop();
		}
	}
}
