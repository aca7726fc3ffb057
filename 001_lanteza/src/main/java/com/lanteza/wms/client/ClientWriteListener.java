/*
 * Ties queued MINA writes to the response they belong to. While a response is being built,
 * getPendingTracker makes a tracker. Each write queued in that time adds its byte size and one
 * packet to the tracker and is mapped by write id. As bytes go out, the tracker gains sent bytes
 * and becomes the last tracker, and as writes complete its packet count drops. onResponseWriteStop
 * ends the pending tracker, so the next response gets a fresh one.
 */
package com.lanteza.wms.client;

import com.lanteza.wms.server.IResponseListener;
import com.lanteza.wms.server.RtmpResponseMessage;

import java.util.HashMap;
import java.util.Map;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoFilter;
import org.apache.mina.common.support.IWriteListener;
import org.apache.mina.common.support.WriteListenerSupport;

/**
 * Follows the writes to a client: the players fill the pending tracker while a response is
 * made; the writes queued for it are counted on the tracker, and as they go out the tracker
 * becomes the last one, with how much of it was sent.
 */
public class ClientWriteListener implements IWriteListener, IResponseListener
{
	private Client client = null;
	private ClientResponseTracker pendingTracker = null;
	private ClientResponseTracker lastTracker = null;
	private Map<Long, ClientResponseTracker> trackersByWriteId = new HashMap<Long, ClientResponseTracker>();

	public ClientWriteListener(Client client)
	{
		this.client = client;
	}

	public synchronized void onQueWriteRequest(IoFilter.WriteRequest writeRequest)
	{
		ClientResponseTracker pendingTracker = this.pendingTracker;
		// Writes queued while no tracker is pending are not followed, and the later callbacks for
		// them find nothing in the map.
		if (pendingTracker == null)
			return;

		Object message = writeRequest.getMessage();
		// Only ByteBuffer messages add to the size; other message types still count as one packet.
		if (message instanceof ByteBuffer)
			pendingTracker.incSize(((ByteBuffer)message).remaining());
		pendingTracker.incPacketCount();
		trackersByWriteId.put(new Long(WriteListenerSupport.getWriteId(writeRequest)), pendingTracker);
	}

	public synchronized void onWriteWriteRequest(IoFilter.WriteRequest writeRequest, long writeLength)
	{
		ClientResponseTracker tracker = trackersByWriteId.get(new Long(WriteListenerSupport.getWriteId(writeRequest)));
		if (tracker != null)
		{
			tracker.incSent(writeLength);
			lastTracker = tracker;
		}
	}

	public synchronized void onCompleteWriteRequest(IoFilter.WriteRequest writeRequest)
	{
		// Removing the entry here keeps the map from growing. When the last packet of a tracker
		// completes, its count reaches zero and it becomes the last tracker.
		ClientResponseTracker tracker = trackersByWriteId.remove(new Long(WriteListenerSupport.getWriteId(writeRequest)));
		if (tracker != null && tracker.decPacketCount() == 0)
			lastTracker = tracker;
	}

	public synchronized void onResponseWriteStart(RtmpResponseMessage responseMessage)
	{
	}

	public synchronized void onResponseWriteStop(RtmpResponseMessage responseMessage)
	{
		pendingTracker = null;
	}

	public synchronized ClientResponseTracker getLastTracker()
	{
		return lastTracker;
	}

	public synchronized ClientResponseTracker getPendingTracker()
	{
		if (pendingTracker == null)
			pendingTracker = new ClientResponseTracker();
		return pendingTracker;
	}
}
