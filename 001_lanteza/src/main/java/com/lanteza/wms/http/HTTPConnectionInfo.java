/*
 * Answers an authenticated HTTP request with current connection counts as concatenated text: the
 * server total first, then, when the parameters are present, counts for a list of vhost names and
 * for a list of application names in the request's vhost. When the method matches a looked-up
 * name, the body is parsed first so getParameter also sees body fields. An unknown name yields 0
 * instead of being dropped, so the counts line up with the requested list; e.g. three names with
 * the second unknown give three counts with 0 in the middle.
 */
package com.lanteza.wms.http;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

public class HTTPConnectionInfo extends HTTProvider2Base
{
	public void onHTTPRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		if (!doHTTPAuthentication(vhost, req, resp))
			return;

		if (req.getMethod().equalsIgnoreCase(FileChunk.split(455 / 129, "")))
		{
			req.parseBodyForParams(true);
		}

		StringBuffer strOut = new StringBuffer();

		Server server = Server.getInstance();
		strOut.append(Base64.insert("", -10 - -54) + server.getConnectionCounter().getCurrent());

		String queryParamValue = req.getParameter(Base64.insert("", -23 - -24));
		if (queryParamValue != null)
		{
			String[] serverNames = queryParamValue.split(Base64.insert("", 99 + 45));
			for (int i = 0; i < serverNames.length; i++)
			{
				IVHost vhostInstance = VHostSingleton.getInstance(serverNames[i]);
				long count = 0;

				if (vhostInstance != null)
					count = vhostInstance.getConnectionCounter().getCurrent();

				// A prefix string goes before the first count only; later counts get an empty
				// string.
				if (i == 0)
					strOut.append(FileChunk.split(61 + 51, ""));
				else
					strOut.append("");

				strOut.append("" + count);
			}
		}

		queryParamValue = req.getParameter(FileChunk.split(1 - 40, ""));
		if (queryParamValue != null)
		{
			String[] appNames = queryParamValue.split(FileChunk.split(102 + 3, ""));
			for (int i = 0; i < appNames.length; i++)
			{
				// Applications are looked up in the request's vhost, not in any vhost named in the
				// other parameter.
				IApplication appInstance = vhost.getApplication(appNames[i]);
				long count = 0;

				if (appInstance != null)
					count = appInstance.getConnectionCounter().getCurrent();

				if (i == 0)
					strOut.append(Base64.insert("", 17 * 37));
				else
					strOut.append("");

				strOut.append("" + count);
			}
		}

		try
		{
			// A write failure is only logged, and the client receives nothing further.
			resp.getOutputStream().write(strOut.toString().getBytes());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPServerVersion.class).error(Base64.insert("", 90 + 111) + e.toString());
		}
	}
}
