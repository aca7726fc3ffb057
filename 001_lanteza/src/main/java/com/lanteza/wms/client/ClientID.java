package com.lanteza.wms.client;

/**
 * Hands out client ids in sequence.
 */
public class ClientID
{
	private int clientID = 0;

	public ClientID(int startID)
	{
		this.clientID = startID;
	}

	/**
	 * Returns the current id, then counts up: ClientID(5) hands out 5, 6, 7.
	 */
	public synchronized int incClientID()
	{
		return clientID++;
	}
}
