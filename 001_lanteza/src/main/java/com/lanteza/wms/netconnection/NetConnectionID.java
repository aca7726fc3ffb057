package com.lanteza.wms.netconnection;

/**
 * Hands out net connection ids in sequence.
 */
public class NetConnectionID
{
	private int netConnectionID = 0;

	public NetConnectionID(int startID)
	{
		this.netConnectionID = startID;
	}

	public synchronized int incNetConnectionID()
	{
		// Returns the current id and then advances, so the first id handed out is startID.
		return netConnectionID++;
	}
}
