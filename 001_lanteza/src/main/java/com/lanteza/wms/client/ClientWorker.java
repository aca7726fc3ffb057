/*
 * Drains a client's queued request data on a worker thread. run takes one item at a time from the
 * client until none is left. For each item it runs any request chunks that are already decoded,
 * then passes the raw read buffer to processNextReq to decode and run. The thread and running
 * fields are read and written under this object's monitor, and run clears both when the queue is
 * empty or an exception ends the loop.
 */
package com.lanteza.wms.client;

import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestData;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.request.RequestProcessData;
import com.lanteza.wms.request.RequestProcessFunctions;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.List;

import org.apache.mina.common.ByteBuffer;

/**
 * Processes the data a client sent: splits it into messages and runs them.
 */
public class ClientWorker implements Runnable
{
	private Client client = null;
	private boolean running = false;
	private Thread thread = null;

	public ClientWorker(Client client)
	{
		this.client = client;
	}

	/**
	 * Decodes the chunks in data (len bytes from offset) into messages and runs the complete ones.
	 */
	public static void processNextReq(IVHost vhost, Client client, ByteBuffer data, int offset, int len)
	{
		// Decoding fills this list completely before processFunctions runs any of its entries.
		List<RequestFunction> requestFunctions = new ArrayList<RequestFunction>();
		RequestProcessData.processNextRequest(vhost, client, data, offset, len, requestFunctions);
		// touch is called once after decoding and again after the functions have run.
		client.touch();
		RequestProcessFunctions.processFunctions(vhost, client, requestFunctions);
		client.touch();
	}

	public void run()
	{
		synchronized (this)
		{
			thread = Thread.currentThread();
		}
		try
		{
			while (true)
			{
				RequestData requestData;
				synchronized (this)
				{
					// The empty-queue check and the reset of thread and running happen under one
					// lock, so isRunning and getThread never see only one of them cleared.
					requestData = client.getNextRequestData();
					if (requestData == null)
					{
						thread = null;
						running = false;
						break;
					}
				}

				IVHost vhost = client.getVHost();
				List requestChunks = requestData.getRequestChunks();
				if (requestChunks != null && requestChunks.size() > 0)
					RequestProcessFunctions.processFunctions(vhost, client, requestChunks);
				// The length is readLimit minus packetStartPointer, so a start of 10 and a limit
				// of 110 pass 100 bytes from offset 10.
				if (requestData.getReadBuffer() != null)
					processNextReq(vhost, client, requestData.getReadBuffer(), requestData.getPacketStartPointer(), requestData.getReadLimit() - requestData.getPacketStartPointer());
			}
		}
		catch (Exception e)
		{
			// Only the exception's toString is logged before the worker marks itself stopped.
			WMSLoggerFactory.getLogger(ClientWorker.class).error("ClientWorker.run: " + e.toString());
			synchronized (this)
			{
				thread = null;
				running = false;
			}
		}
	}

	public synchronized boolean isRunning()
	{
		return running;
	}

	public synchronized void setRunning(boolean running)
	{
		this.running = running;
	}

	public synchronized Thread getThread()
	{
		return thread;
	}
}
