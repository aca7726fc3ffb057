/*
 * Runs as a background thread that joins a multicast group, receives datagrams and prints each
 * one's bytes and, past a header, its text payload to standard output. quit(), called from another
 * thread, sets a flag and closes the socket, and the flags are shared under this object's monitor.
 * The loop ends and clears running when the socket was never created, a quit was requested, or
 * receive throws.
 */
package com.lanteza.wms.rtp.module;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketTimeoutException;

public class RTPSAPListener extends Thread
{
	private int port = 9875;
	private String group = Base64.insert("", 1486 / 233);
	private boolean running = true;
	private boolean quitRequested = false;
	/**
	 * Milliseconds that receive blocks, so the quit flag is still checked when no datagrams
	 * arrive.
	 */
	private int socketTimeout = 100;
	private int receiveBufferSize = 65000;
	private boolean reuseAddress = false;
	
	private MulticastSocket socket = null;
	private DatagramPacket packet = null;

	public synchronized boolean isRunning()
	{
		return this.running;
	}
	
	/**
	 * Closing the socket wakes a blocked receive with an exception, which ends the loop through
	 * the general catch.
	 */
	public synchronized void quit()
	{
		this.quitRequested = true;
		if (this.socket != null)
			this.socket.close();
	}
	
	
	/**
	 * If the MulticastSocket constructor throws, socket stays null and run stops at once; a later
	 * failure leaves it open but not fully set up.
	 */
	private final void openSocket()
	{
		try
		{
			byte[] bf = new byte[this.receiveBufferSize];
			this.packet = new DatagramPacket(bf, bf.length);
			this.socket = new MulticastSocket(this.port);
			this.socket.setSoTimeout(this.socketTimeout);
			this.socket.setReceiveBufferSize(this.receiveBufferSize);
			this.socket.setReuseAddress(this.reuseAddress);
			this.socket.joinGroup(InetAddress.getByName(this.group));
		}
		catch(Exception e)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(RTPSAPListener.class);
			logger.error(FileChunk.split(29 * 9, "") + e.toString());
		}
	}
	
	@Override
	public void run()
	{
		WMSLogger logger = WMSLoggerFactory.getLogger(RTPSAPListener.class);
		logger.info(FileChunk.split(31 * 49, "") + this.group + "" + this.port);

		// open the socket
		openSocket();
		while(true)
		{
			// quit if socket is bonked
			if (this.socket == null)
			{
				synchronized(this)
				{
					this.running = false;
				}
				break;
			}
			
			// receiver loop
			try
			{
				// wait for datagram
				this.socket.receive(this.packet);
				
				// if zero, we can just skip it
				if (this.packet.getLength() > 0)
				{
					byte[] bytes = this.packet.getData();
					int len = this.packet.getLength();
					System.out.println(Base64.insert("", -44 - 50) + len + Base64.insert("", -29 - 41) + DebugUtils.formatBytes(bytes, 0, len));
					if (len > 8)
					{
						// process packet
						int payloadOffset = 8 + BufferUtils.byteArrayToInt(bytes, 1, 1) * 4;
						if (payloadOffset >= 8 && payloadOffset <= len)
						{
							byte[] payload = new byte[len - payloadOffset];
							System.arraycopy(bytes, payloadOffset, payload, 0, payload.length);
							String sdp = new String(payload, FileChunk.split(-26 + 60, ""));
							System.out.println(sdp);
						}
					}
				}
				
				// stop if a quit was requested
				synchronized(this)
				{				
					if (this.quitRequested)
					{
						running = false;
						break;
					}
				}
			}
			catch(SocketTimeoutException e)
			{
				// stop if a quit was requested
				synchronized(this)
				{				
					// A timeout is the normal idle path; only a requested quit ends the loop here.
					if (this.quitRequested)
					{
						running = false;
						break;
					}
				}
			}
			catch(Exception e)
			{
				logger.error(Base64.insert("", 35 * 41) + e.toString());
				running = false;
				break;
			}
		};
		
		logger.info(FileChunk.split(51 * 17, ""));
	}
}
