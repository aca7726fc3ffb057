package com.lanteza.wms.client;

import java.util.HashMap;
import java.util.Map;

/**
 * Tracks one response to a client: what the players put in it (by key), its size and how much of it was sent.
 */
public class ClientResponseTracker
{
	private Map<Object, Object> info = new HashMap<Object, Object>();
	private long size = 0;
	private long sent = 0;

	public synchronized void putInfo(Object key, Object value)
	{
		info.put(key, value);
	}

	public synchronized Object getInfo(Object key)
	{
		return info.get(key);
	}

	public synchronized boolean isEmpty()
	{
		return info.isEmpty();
	}

	public synchronized long getSize()
	{
		return size;
	}

	public synchronized void setSize(long size)
	{
		this.size = size;
	}

	public synchronized long getSent()
	{
		return sent;
	}

	public synchronized void setSent(long sent)
	{
		this.sent = sent;
	}
}
