package com.lanteza.wms.client;

import com.lanteza.wms.server.IResponseListener;
import com.lanteza.wms.server.RtmpResponseMessage;

/**
 * Follows the responses written to a client: the players fill the pending tracker, which
 * goes with the next response; the last tracker is the one of the response most recently
 * written, with how much of it went out.
 */
public class ClientWriteListener implements IResponseListener
{
	private Client client = null;
	private ClientResponseTracker pendingTracker = new ClientResponseTracker();
	private ClientResponseTracker writingTracker = null;
	private ClientResponseTracker lastTracker = null;

	public ClientWriteListener(Client client)
	{
		this.client = client;
	}

	public synchronized ClientResponseTracker getPendingTracker()
	{
		return pendingTracker;
	}

	public synchronized ClientResponseTracker getLastTracker()
	{
		return lastTracker;
	}

	public void onResponseWriteStart(RtmpResponseMessage responseMessage)
	{
		synchronized (this)
		{
			if (pendingTracker.isEmpty())
				return;
			writingTracker = pendingTracker;
			writingTracker.setSize(responseMessage.getContentLength());
			writingTracker.setSent(0);
			pendingTracker = new ClientResponseTracker();
		}
	}

	public void onResponseWriteStop(RtmpResponseMessage responseMessage)
	{
		synchronized (this)
		{
			if (writingTracker == null)
				return;
			writingTracker.setSent(writingTracker.getSize());
			lastTracker = writingTracker;
			writingTracker = null;
		}
	}
}
