package com.lanteza.wms.http;

import com.lanteza.wms.vhost.IVHost;

/**
 * An HTTP provider that chooses the requests it handles by its request filters and
 * can authenticate them.
 */
public interface IHTTPProvider2 extends IHTTPProvider
{
	public void init();
	/**
	 * Whether the uri matches the filters given to setRequestFilters.
	 */
	public boolean canHandle(String uri);
	public String getPath(IHTTPRequest req, boolean doHandle);
	public void setRequestFilters(String filters);
	public String getRequestFilters();
	public String getAuthenticationMethod();
	public void setAuthenticationMethod(String authenticationMethod);
	/**
	 * Runs the method set by setAuthenticationMethod against the request.
	 */
	public boolean doHTTPAuthentication(IVHost vhost, IHTTPRequest req, IHTTPResponse resp);
}
