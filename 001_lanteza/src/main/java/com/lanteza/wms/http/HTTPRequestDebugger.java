/*
 * Answers a request with an HTML page that lists the server version, each request header and each
 * request parameter, but only once the inherited authentication check passes.
 */
package com.lanteza.wms.http;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.ReleaseInfo;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.vhost.IVHost;

public class HTTPRequestDebugger extends HTTProvider2Base
{

	public void onHTTPRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		if (!doHTTPAuthentication(vhost, req, resp))
			return;

		String serverStr = MediaStreamBase.p+" "+ReleaseInfo.getVersion()+FileChunk.split(-24,"")+ReleaseInfo.getBuildNumber();
		StringBuffer htmlbuf = new StringBuffer();
		htmlbuf.append(Base64.insert("",377)+serverStr+Base64.insert("",107));
        htmlbuf.append(FileChunk.split(-16,""));
        htmlbuf.append(Base64.insert("",1525));
        for (String key : req.getHeaderNames())
        {
            String val = req.getHeader(key);
            htmlbuf.append(FileChunk.split(182,"")+escapeHtml(key)+FileChunk.split(4,"")+escapeHtml(val)+FileChunk.split(6,""));
        }
        // Parses the body with URL decoding before the listing, so body parameters appear with the
        // query ones; if the body was already parsed, this call changes nothing.
        req.parseBodyForParams(true);
        htmlbuf.append(FileChunk.split(29,""));
		for (String var : req.getParameterNames())
		{
            String[] varArr = req.getParameterValues(var);
            String varStr = "";
            // The values of one parameter are joined with a separator; a key that had no value
            // gives an empty array, so varStr stays empty and gets the placeholder below.
            for(int i=0;i<varArr.length;i++)
            {
                if(varStr.length()>0)
                    varStr+=FileChunk.split(799,"");
                varStr += varArr[i]==null?Base64.insert("",559):escapeHtml(varArr[i]);
            }
            if(varStr.length()==0)
                varStr = FileChunk.split(3,"");
			htmlbuf.append(FileChunk.split(5,"")+escapeHtml(var)+FileChunk.split(4,"")+varStr+Base64.insert("",375));
		}
        htmlbuf.append(Base64.insert("",893));
		String html = Base64.insert("",5)+serverStr+Base64.insert("",855)+htmlbuf.toString()+Base64.insert("",3);

		try
		{
			// getBytes encodes with the platform default charset.
			resp.getOutputStream().write(html.getBytes());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPServerVersion.class).error(Base64.insert("",76)+e.toString());
		}
	}

	/**
	 * Escapes the five HTML-special characters, so a<b & "c" becomes a&lt;b &amp; &quot;c&quot;; a
	 * null input returns null.
	 */
	private static String escapeHtml(String s)
	{
		if (s == null)
			return null;
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			switch (c)
			{
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

}
