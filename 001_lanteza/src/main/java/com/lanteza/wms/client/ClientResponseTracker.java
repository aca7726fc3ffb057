package com.lanteza.wms.client;

import java.util.HashMap;
import java.util.Map;

/**
 * Follows the writes of one response to a client: what the players put in it (by key), its
 * size and how much of it was sent.
 */
public class ClientResponseTracker
{
	/**
	 * Keys and values are whatever the players put in.
	 */
	private Map<Object, Object> info = new HashMap<Object, Object>();
	private long size = 0;
	private long sent = 0;
	private int packetCount = 0;

	public synchronized void putInfo(Object key, Object value)
	{
		info.put(key, value);
	}

	public synchronized Object getInfo(Object key)
	{
		return info.get(key);
	}

	/**
	 * Adds bytes to send.
	 */
	public synchronized void incSize(long size)
	{
		this.size += size;
	}

	public synchronized long getSize()
	{
		return size;
	}

	/**
	 * Adds bytes sent.
	 */
	public synchronized void incSent(long sent)
	{
		this.sent += sent;
	}

	public synchronized long getSent()
	{
		return sent;
	}

	public synchronized void incPacketCount()
	{
		packetCount++;
	}

	/**
	 * Returns the count after the decrement; 0 means the last queued write of this response is
	 * done.
	 */
	public synchronized int decPacketCount()
	{
		return --packetCount;
	}
}
