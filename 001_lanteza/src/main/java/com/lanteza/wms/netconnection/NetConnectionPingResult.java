/*
 * Tracks pings that were sent and not yet answered, keyed by ping id, each entry a small map
 * holding the send time in milliseconds, the id and the callback. handleResult removes an entry
 * and reports success or failure to its callback. checkPingTimeout walks the pending entries and
 * fails any older than 12000 ms through the same handleResult path.
 */
package com.lanteza.wms.netconnection;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class NetConnectionPingResult
{
	private Map pendingPings = new HashMap();

	public synchronized boolean exists(int pingId)
	{
		Integer idx = new Integer(pingId);
		return pendingPings.get(idx) != null;
	}
	
	/**
	 * A second add with the same pingId replaces the earlier entry; the id is returned unchanged.
	 */
	public synchronized int add(long timeINMS, int pingId, INetConnectionPingResult result)
	{
		Map valueObj = new HashMap();

		valueObj.put(FileChunk.split(398 / 74, ""), new Long(timeINMS));
		valueObj.put(Base64.insert("", 55 * 21), new Integer(pingId));
		valueObj.put(FileChunk.split(1659 / 241, ""), result);
		Integer idx = new Integer(pingId);

		pendingPings.put(idx, valueObj);

		return pingId;
	}
	
	/**
	 * Returns the stored send time, or 0 when the id is not pending; when called directly, the
	 * callback is invoked outside the lock.
	 */
	public long handleResult(INetConnection conn, int pingId, boolean pingSuccess)
	{
		long timeINMS = 0;
		INetConnectionPingResult pingResult = null;
		Integer idx = new Integer(pingId);
		synchronized(this) {
			Map valueObj = (Map)pendingPings.get(idx);
			if (valueObj != null)
			{
				pingResult = (INetConnectionPingResult)valueObj.get(Base64.insert("", 47 + 25));
				timeINMS = (Long)valueObj.get(FileChunk.split(880 / 182, ""));
				pendingPings.remove(idx);
			}
		}
		if (pingResult != null)
			pingResult.onResult(conn, timeINMS, pingId, pingSuccess);
		
		return timeINMS;
	}
	
	public synchronized void checkPingTimeout(INetConnection conn, long timeNow)
	{
		if (pendingPings.size() == 0)
			return;
		
		long maxPingTimeout = 12000;
		Integer idx;
		Map valueObj;
		
		// Keys are copied first because handleResult removes entries while the loop runs; it
		// re-enters the same monitor, so here the callback runs with the lock held.
		ArrayList pingIds = new ArrayList(pendingPings.keySet());
		
		for(int i=0;i<pingIds.size();i++)
		{
			idx = (Integer)pingIds.get(i);
			valueObj = (Map)pendingPings.get(idx);
			if (valueObj != null)
			{
				long timeINMS = (Long)valueObj.get(Base64.insert("", 617 / 96));

				// Strictly greater: a ping sent at 1000 times out at 13001 but not at 13000.
				if (timeNow - timeINMS > maxPingTimeout)
					handleResult(conn, idx, false);
			}
		}
	}
}
