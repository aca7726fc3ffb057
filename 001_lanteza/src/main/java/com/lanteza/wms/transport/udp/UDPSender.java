/*
 * Messages from many senders share one queue. The running flag, guarded by the queue's monitor, is
 * true from when a message schedules the drainer until the drainer finds the queue empty. Only the
 * first message to arrive while it is false submits a task, so at most one drain runs at a time
 * even on a multi-threaded executor.
 */
package com.lanteza.wms.transport.udp;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.LinkedList;
import java.util.concurrent.Executor;

/**
 * Sends the datagrams of its connections on the executor's threads, one at a time and in the order
 * they were given. Without an executor they are sent on the calling thread.
 */
public class UDPSender
{
	class PendingSend
	{
		IUDPSender sender = null;
		/**
		 * The array is queued as given, not copied, so the caller must leave it unchanged until it
		 * is sent.
		 */
		byte[] data = null;
		int offset = 0;
		int length = 0;

		PendingSend(IUDPSender sender, byte[] data, int offset, int length)
		{
			this.sender = sender;
			this.data = data;
			this.offset = offset;
			this.length = length;
		}
	}

	private Executor executor = null;
	private LinkedList<PendingSend> pendingSends = new LinkedList<PendingSend>();
	/**
	 * If execute throws, this is cleared and queued messages wait until the next handleMessage
	 * submits a drainer.
	 */
	private boolean running = false;

	private Runnable drainer = new Runnable()
	{
		public void run()
		{
			while (true)
			{
				PendingSend pendingSend = null;
				synchronized(pendingSends)
				{
					if (pendingSends.isEmpty())
					{
						running = false;
						break;
					}
					pendingSend = pendingSends.removeFirst();
				}
				// The send runs outside the lock, so handleMessage isn't blocked while a datagram
				// goes out.
				send(pendingSend.sender, pendingSend.data, pendingSend.offset, pendingSend.length);
			}
		}
	};

	public UDPSender(Executor executor)
	{
		this.executor = executor;
	}

	public void handleMessage(IUDPSender sender, byte[] data, int offset, int length)
	{
		if (executor == null)
		{
			send(sender, data, offset, length);
			return;
		}

		boolean start = false;
		synchronized(pendingSends)
		{
			pendingSends.add(new PendingSend(sender, data, offset, length));
			if (!running)
			{
				running = true;
				start = true;
			}
		}

		if (start)
		{
			try
			{
				executor.execute(drainer);
			}
			catch (Exception e)
			{
				synchronized(pendingSends)
				{
					running = false;
				}
				WMSLoggerFactory.getLogger(UDPSender.class).error("UDPSender.handleMessage: "+e.toString());
			}
		}
	}

	private void send(IUDPSender sender, byte[] data, int offset, int length)
	{
		try
		{
			sender.handleSendMessage(data, offset, length);
		}
		catch (Exception e)
		{
			// A failing send is logged and dropped, and the drainer carries on with the next one.
			WMSLoggerFactory.getLogger(UDPSender.class).error("UDPSender.send: "+e.toString());
		}
	}
}
