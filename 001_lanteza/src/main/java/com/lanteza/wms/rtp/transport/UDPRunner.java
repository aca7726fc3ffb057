/*
 * The running flag, guarded by the queue's lock, allows at most one scheduled drainer, which keeps
 * handling serial and in order.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.SocketAddress;
import java.util.LinkedList;
import java.util.concurrent.Executor;

/**
 * Hands received datagrams to their message handler on the executor's threads, one at a time and
 * in the order they came in. Without an executor the datagram is handled on the calling thread.
 */
public class UDPRunner
{
	class PendingMessage
	{
		SocketAddress address = null;
		IUDPMessageHandler handler = null;
		Object message = null;

		PendingMessage(SocketAddress address, IUDPMessageHandler handler, Object message)
		{
			this.address = address;
			this.handler = handler;
			this.message = message;
		}
	}

	private Executor executor = null;
	private LinkedList<PendingMessage> pendingMessages = new LinkedList<PendingMessage>();
	/**
	 * True from the moment a drainer is scheduled until it finds the queue empty.
	 */
	private boolean running = false;

	private Runnable drainer = new Runnable()
	{
		public void run()
		{
			while (true)
			{
				PendingMessage pendingMessage = null;
				synchronized(pendingMessages)
				{
					if (pendingMessages.isEmpty())
					{
						// Cleared under the same lock handleMessage adds under, so a message added
						// after this check schedules a new drainer rather than waiting unseen.
						running = false;
						break;
					}
					pendingMessage = pendingMessages.removeFirst();
				}
				// Handled outside the lock so new datagrams can be queued while the handler works;
				// handle logs and swallows its exceptions, so the drainer keeps going.
				handle(pendingMessage.address, pendingMessage.handler, pendingMessage.message);
			}
		}
	};

	public void setExecutor(Executor executor)
	{
		this.executor = executor;
	}

	public Executor getExecutor()
	{
		return executor;
	}

	public void handleMessage(SocketAddress address, IUDPMessageHandler handler, Object message)
	{
		// Read once so a concurrent setExecutor cannot switch paths partway through this call.
		Executor executor = this.executor;
		if (executor == null)
		{
			handle(address, handler, message);
			return;
		}

		boolean start = false;
		synchronized(pendingMessages)
		{
			pendingMessages.add(new PendingMessage(address, handler, message));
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
				synchronized(pendingMessages)
				{
					// If the executor refuses the task, the flag is reset, and the queued messages
					// wait until the next message schedules a drainer.
					running = false;
				}
				WMSLoggerFactory.getLogger(UDPRunner.class).error("UDPRunner.handleMessage: "+e.toString());
			}
		}
	}

	private void handle(SocketAddress address, IUDPMessageHandler handler, Object message)
	{
		try
		{
			handler.handleMessage(address, message);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(UDPRunner.class).error("UDPRunner.handle: "+e.toString());
		}
	}
}
