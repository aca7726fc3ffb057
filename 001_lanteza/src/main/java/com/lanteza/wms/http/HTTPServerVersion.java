/*
 * Answers an authenticated HTTP request with a short version string built from the product name,
 * release version and build number. That string is placed twice between fixed fragments and
 * written in one call. A failed write is only logged, and nothing is written when authentication
 * fails.
 */
package com.lanteza.wms.http;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.ReleaseInfo;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.vhost.IVHost;

public class HTTPServerVersion extends HTTProvider2Base
{
	public void onHTTPRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		if (!doHTTPAuthentication(vhost, req, resp))
			return;

		String shortVersion = MediaStreamBase.productName + " " + ReleaseInfo.getVersion() + FileChunk.split(15*9, "") + ReleaseInfo.getBuildNumber();
		String fmt = Base64.insert("", 506/144) + shortVersion + Base64.insert("", -29-(-35)) + shortVersion + Base64.insert("", 73-50);
		try {
			resp.getOutputStream().write(fmt.getBytes());
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(HTTPServerVersion.class).error(Base64.insert("", 40-(-42)) + e.toString());
		}
	}
}
