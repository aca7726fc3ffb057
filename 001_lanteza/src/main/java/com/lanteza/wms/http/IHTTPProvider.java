package com.lanteza.wms.http;

import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;

/**
 * An HTTP provider bound to a host port: it answers the HTTP requests handed to it.
 */
public interface IHTTPProvider
{
	/**
	 * Called for each request handed to this provider; the answer is written to resp.
	 */
	public void onHTTPRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp);
	public void setProperties(WMSProperties wmsProperties);
	public void onBind(IVHost vhost, HostPort hostPort);
	public void onUnbind(IVHost vhost, HostPort hostPort);
}
