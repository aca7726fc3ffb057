/*
 * Parses a SIP URI string once, in the constructor, into scheme, host, port and an application,
 * instance and stream name taken from the user part. With validate set, a missing sip scheme, a
 * non-numeric port or an empty host throws IllegalArgumentException; without it parsing goes on,
 * leaving scheme null, port -1 and the names at their defaults.
 */
package com.lanteza.wms.sip;

import java.util.ArrayList;
import java.util.List;

/**
 * A SIP URI (sip:user@host:port;params?headers) whose user part names the stream as
 * [application/[appInstance/]]streamName
 */
public class SIPUrl
{
	private String url = null;
	private String scheme = null;
	private String host = null;
	private int port = -1;
	private String appName = "";
	private String appInstanceName = null;
	private String streamName = "";

	public SIPUrl(String url, boolean validate)
	{
		this.url = url;
		decode(validate);
	}

	private void decode(boolean validate)
	{
		String str = url.trim();
		int pos = str.indexOf(':');
		// Only a scheme beginning with "sip", in any case (sip or sips), is stripped; otherwise
		// the whole string is read as user@host.
		if (pos > 0 && str.substring(0, pos).toLowerCase().startsWith("sip"))
		{
			scheme = str.substring(0, pos).toLowerCase();
			str = str.substring(pos+1);
		}
		else if (validate)
			throw new IllegalArgumentException("SIPUrl: not a SIP URI: "+url);

		// Headers after '?' and parameters after ';' are cut before user and host are split, so
		// "sip:live/cam@h:5060;transport=udp" gives host h and port 5060.
		pos = str.indexOf('?');
		if (pos >= 0)
			str = str.substring(0, pos);
		pos = str.indexOf(';');
		if (pos >= 0)
			str = str.substring(0, pos);

		String userPart = null;
		String hostPart = str;
		pos = str.lastIndexOf('@');
		if (pos >= 0)
		{
			userPart = str.substring(0, pos);
			hostPart = str.substring(pos+1);
		}

		pos = hostPart.lastIndexOf(':');
		// A colon counts as a port separator only if it follows any ']', so a bracketed IPv6 host
		// such as [::1] keeps its last group; a bad port without validate still cuts the host.
		if (pos >= 0 && hostPart.indexOf(']') < pos)
		{
			try
			{
				port = Integer.parseInt(hostPart.substring(pos+1));
			}
			catch (NumberFormatException e)
			{
				if (validate)
					throw new IllegalArgumentException("SIPUrl: bad port: "+url);
			}
			hostPart = hostPart.substring(0, pos);
		}
		host = hostPart;
		if (validate && host.length() == 0)
			throw new IllegalArgumentException("SIPUrl: no host: "+url);

		if (userPart != null)
		{
			List<String> elements = new ArrayList<String>();
			// Blank segments are dropped, so "live//cam1" gives app live and stream cam1; with
			// three or more, segments after the second are rejoined, so a/b/c/d gives app a,
			// instance b, stream c/d.
			String[] parts = userPart.split("/");
			for (int i = 0; i < parts.length; i++)
			{
				if (parts[i].trim().length() > 0)
					elements.add(parts[i].trim());
			}

			if (elements.size() == 1)
				streamName = elements.get(0);
			else if (elements.size() == 2)
			{
				appName = elements.get(0);
				streamName = elements.get(1);
			}
			else if (elements.size() > 2)
			{
				appName = elements.get(0);
				appInstanceName = elements.get(1);
				StringBuffer sb = new StringBuffer();
				for (int i = 2; i < elements.size(); i++)
				{
					if (sb.length() > 0)
						sb.append('/');
					sb.append(elements.get(i));
				}
				streamName = sb.toString();
			}
		}
	}

	public String getUrl()
	{
		return url;
	}

	public String getScheme()
	{
		return scheme;
	}

	public String getHost()
	{
		return host;
	}

	public int getPort()
	{
		return port;
	}

	public String getAppName()
	{
		return appName;
	}

	public String getAppInstanceName()
	{
		return appInstanceName;
	}

	public String getStreamName()
	{
		return streamName;
	}
}
