package com.lanteza.wms.authentication;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.vhost.IVHost;

/**
 * An authentication method, set up from its item in the authentication list.
 */
public interface IAuthenticate
{
	/**
	 * The method is set up either for one application instance or for a whole virtual host.
	 */
	public void init(IApplicationInstance appInstance, AuthenticationItem authItem);

	public void init(IVHost vhost, AuthenticationItem authItem);
}
