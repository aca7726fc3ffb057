/*
 * Looks up a method name in the virtual host's authentication list and loads the named class by
 * reflection. It then initializes the object with either an application instance or the virtual
 * host, plus the list entry. A null host or name, an unknown method or a failed load gives null;
 * the last two are logged.
 */
package com.lanteza.wms.authentication;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.IVHost;

/**
 * Creates the handler of an authentication method named in the virtual host's authentication list.
 */
public class AuthenticationFactory
{
	private static IAuthenticate newInstance(IVHost vhost, String method)
	{
		if (vhost == null || method == null)
			return null;

		AuthenticationItem authItem = vhost.getAuthenticationList().get(method);
		if (authItem == null)
		{
			WMSLoggerFactory.getLogger(AuthenticationFactory.class).warn("AuthenticationFactory.createInstance: authentication method not found: " + method);
			return null;
		}

		IAuthenticate authenticate = null;
		try
		{
			// newInstance needs an accessible no-argument constructor. A class that is not an
			// IAuthenticate fails the cast and is logged like any other load error.
			authenticate = (IAuthenticate)Class.forName(authItem.getClassName()).newInstance();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AuthenticationFactory.class).error("AuthenticationFactory.createInstance[" + method + "]: " + e.toString());
		}
		return authenticate;
	}

	public static IAuthenticate createInstance(IApplicationInstance appInstance, String method)
	{
		IAuthenticate authenticate = newInstance(appInstance.getVHost(), method);
		if (authenticate != null)
			authenticate.init(appInstance, appInstance.getVHost().getAuthenticationList().get(method));
		return authenticate;
	}

	public static IAuthenticate createInstance(IVHost vhost, String method)
	{
		IAuthenticate authenticate = newInstance(vhost, method);
		if (authenticate != null)
			authenticate.init(vhost, vhost.getAuthenticationList().get(method));
		return authenticate;
	}
}
