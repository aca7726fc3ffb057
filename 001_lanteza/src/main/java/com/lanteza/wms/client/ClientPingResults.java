package com.lanteza.wms.client;

import com.lanteza.wms.module.IModulePingResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The pings sent to a client that wait for its answer, by ping id.
 */
public class ClientPingResults
{
	private Map<Integer, PendingPing> pendingPings = new HashMap<Integer, PendingPing>();

	/**
	 * The time is in milliseconds since the client connected.
	 */
	class PendingPing
	{
		long time = 0;
		int pingId = 0;
		IModulePingResult result = null;
	}

	public synchronized boolean exists(int pingId)
	{
		return pendingPings.containsKey(new Integer(pingId));
	}

	/**
	 * Adds a ping sent at time (milliseconds since the client connected).
	 */
	public synchronized int add(long time, int pingId, IModulePingResult result)
	{
		PendingPing ping = new PendingPing();
		ping.time = time;
		ping.pingId = pingId;
		ping.result = result;
		pendingPings.put(new Integer(pingId), ping);
		return pingId;
	}

	/**
	 * Ends a ping: on success the round trip time is set on the client; the one who pinged is told.
	 */
	public long handleResult(Client client, int pingId, boolean pingSuccess)
	{
		PendingPing ping = null;
		synchronized (this)
		{
			// Removal under the lock ends each ping once, even when an answer and a timeout race.
			ping = pendingPings.remove(new Integer(pingId));
		}
		// An unknown or already ended ping returns 0.
		if (ping == null)
			return 0;

		// Connected at 10000, ping sent at 2000, answer at 12150 gives (12150 - 10000) - 2000 =
		// 150 ms.
		if (pingSuccess)
			client.setPingRoundTripTime((System.currentTimeMillis() - client.getConnectTime()) - ping.time);

		if (ping.result != null)
			ping.result.onResult(client, ping.time, pingId, pingSuccess);
		return ping.time;
	}

	/**
	 * Fails the pings that have waited longer than the client's ping timeout.
	 */
	public void checkPingTimeout(Client client, long elapsedTime)
	{
		List<Integer> timedOut = new ArrayList<Integer>();
		long pingTimeout = client.getPingTimeout();
		synchronized (this)
		{
			for (PendingPing ping : pendingPings.values())
			{
				// Only a wait longer than the timeout fails: with a 5000 timeout, a ping at 1000
				// fails from elapsed 6001.
				if (elapsedTime - ping.time > pingTimeout)
					timedOut.add(new Integer(ping.pingId));
			}
		}
		// Ended outside the lock, since handleResult takes it again and runs callbacks.
		for (Integer pingId : timedOut)
			handleResult(client, pingId.intValue(), false);
	}
}
