package com.lanteza.wms.sharedobject;

import com.lanteza.wms.client.IClient;

/**
 * A client connected to a shared object, with the version of the object it has seen (-1: none yet).
 */
public class SharedObjectClient
{
	private IClient client = null;
	/**
	 * Stays -1 until setVersion is called.
	 */
	private int version = -1;

	public SharedObjectClient(IClient client)
	{
		this.client = client;
	}

	public IClient getClient()
	{
		return client;
	}

	public int getVersion()
	{
		return version;
	}

	public void setVersion(int version)
	{
		this.version = version;
	}
}
