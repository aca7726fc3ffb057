package com.lanteza.wms.vhost;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.security.KeyStore;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

/**
 * The trust managers shared by the SSL contexts of the host ports: those of the JVM's default trust
 * store.
 */
public class WowzaTrustManagerFactory
{
	public static final TrustManager[] trustManagers;

	static
	{
		TrustManager[] managers = null;
		try
		{
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			// A null KeyStore makes the factory use the JVM's default trust store.
			tmf.init((KeyStore)null);
			managers = tmf.getTrustManagers();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(WowzaTrustManagerFactory.class).error("WowzaTrustManagerFactory: " + e.toString());
		}
		// If setup fails, trustManagers is null and the failure is only logged. Users of this
		// field have to handle null.
		trustManagers = managers;
	}
}
