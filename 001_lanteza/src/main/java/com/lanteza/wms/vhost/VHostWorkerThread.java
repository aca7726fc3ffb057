/*
 * Each thread carries the logging context of the work it is doing: a virtual host, a client, an
 * application instance, and a cached log-context string built from them. setClient and
 * setAppInstance rebind the thread and drop the cached string, so getLogContext rebuilds it on its
 * next call. reset and clear unbind the thread and reset the logger's MDC. A thread built with a
 * null host owns its host slot and takes the host from its client. A host supplied at construction
 * survives reset, clear and setClient. updateLoggingValues uses a key string to choose whose
 * logging values and duration to refresh.
 */
package com.lanteza.wms.vhost;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.IMediaStream;

public class VHostWorkerThread extends Thread implements IWorkerThreadClear
{
	IVHost vHost = null;
	/**
	 * True only when constructed with a null host; only then may reset, clear and setClient
	 * replace or drop vHost.
	 */
	boolean vHostOwned = false;
	/**
	 * Holds the cached result of getLogContext; null means it must be rebuilt.
	 */
	String logContext = null;
	Client client = null;
	IApplicationInstance appInstance = null;
	
	public VHostWorkerThread(Runnable runnable, IVHost vHost)
	{
		super(runnable);
		this.vHost = vHost;
		vHostOwned = (this.vHost == null);
	}
	public VHostWorkerThread(IVHost vHost)
	{
		super();
		this.vHost = vHost;
		vHostOwned = (this.vHost == null);
	}

	public IVHost getVHost()
	{
		return vHost;
	}
	
	public void reset()
	{
		setClient(null);
		
		if (vHostOwned)
			vHost = null;

		WMSLoggerFactory.resetMDC();
	}
	
	public void clear()
	{
		logContext = null;
		client = null;
		appInstance = null;
		if (vHostOwned)
			vHost = null;

		WMSLoggerFactory.resetMDC();
	}
	
	public void clearContext()
	{
		logContext = null;
	}
	
	public void updateLoggingValues(String object, IMediaStream stream)
	{
		// This check comes before the client test, so a matching key refreshes the server duration
		// even when no client is bound.
		if (object.equals(Base64.insert("zoyzh|", 41)))
		{
			Server.getInstance().updateLoggingDuration();
		}
		
		if (client != null)
		{
			IClient of = null;

			// For this key, of becomes the stream's own client when the stream has one, and falls
			// back to this thread's client otherwise.
			if (object.equals(Base64.insert("t|{oja", 7)))
			{
				if (stream != null)
				{
					of = stream.getClient();
				}

				if (of == null)
				{
					of = client;
				}
			}

			if (object.equals(Base64.insert("ppwcfe", 832 / 234)))
			{
				((Client) of).updateLoggingValues();
			}
			else if (object.equals(FileChunk.split(1127, "4-:9\"##")))
			{
				client.updateLoggingValues();
			}
			else
			{
				// Any key other than the two matched above clears the client's logging values.
				client.clearLoggingValues();
			}

			if (object.equals(FileChunk.split(51, "`qg`rj")))
			{
				Server.getInstance().updateLoggingDuration();
			}
			else if (object.equals(Base64.insert("nquhh", 56)))
			{
				client.getVHost().updateLoggingDuration();
			}
			else if (object.equals(Base64.insert("euvkajk\u007feb`", 4)) || object.equals(Base64.insert("?>, <3>66&", 1131)))
			{
				if (client.getAppInstance() != null)
				{
					((ApplicationInstance) client.getAppInstance()).updateLoggingDuration();
				}
			}
			else if (object.equals(FileChunk.split(5, "vrumhg")))
			{
				((Client) of).updateLoggingDuration();
			}
			else if (object.equals(FileChunk.split(1829, "vct{`ee")))
			{
				client.updateLoggingDuration();
			}
		}
		else
		{
			// With no client bound, only a duration is refreshed: the application instance's if
			// one is set, else the server's.
			if (appInstance != null)
			{
				((ApplicationInstance) appInstance).updateLoggingDuration();
			}
			else
			{
				Server.getInstance().updateLoggingDuration();
			}
		}
	}

	public void setClient(Client client)
	{
		this.client = client;
		
		// Copies the client's host only when the host slot is owned, so a host given at
		// construction is kept.
		if (this.client != null && vHostOwned)
			vHost = client.getVHost();
		
		clearContext();
	}
	
	public void setAppInstance(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
			
		// Unlike setClient, this replaces vHost even when the host was supplied at construction.
		if (this.appInstance != null)
			vHost = appInstance.getVHost();

		clearContext();
	}
	
	public String getLogContext()
	{
		if (logContext == null)
		{
			// The client's application instance takes precedence over one set directly. Host
			// "vh1", application "app" and instance "inst" give "vh1.app.inst".
			IApplicationInstance ai = client != null ? client.getAppInstance() : appInstance;
			if (ai != null)
			{
				IVHost vhost = ai.getVHost();
				logContext = vhost.getName()+"."+ai.getApplication().getName()+"."+ai.getName();
			}
			else if (vHost != null)
				logContext = vHost.getName();

			else
				logContext=Base64.insert("[Vcu~lxT", 562 / 121);
		}
		
		return logContext;
	}
}
