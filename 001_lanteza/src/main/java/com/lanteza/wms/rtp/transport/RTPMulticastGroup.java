/*
 * Each group owns its own UDPRunner, so datagrams for one group reach its handler one at a time in
 * arrival order; incPacketCount bumps an atomic counter and returns the new value.
 */
package com.lanteza.wms.rtp.transport;

import java.net.SocketAddress;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.mina.common.ByteBuffer;

/**
 * A multicast group joined on a shared multicast socket and the handler its datagrams go to
 */
public class RTPMulticastGroup
{
	private String address = null;
	private int port = 0;
	private IUDPMessageHandler handler = null;
	private UDPRunner runner = new UDPRunner();
	private AtomicLong packetCount = new AtomicLong();

	public RTPMulticastGroup(String address, int port, IUDPMessageHandler handler)
	{
		this.address = address;
		this.port = port;
		this.handler = handler;
	}

	public void handleMessage(Executor executor, SocketAddress sourceAddress, ByteBuffer message)
	{
		// The runner adopts the executor passed with the latest datagram whenever it differs from
		// the one it holds.
		if (runner.getExecutor() != executor)
			runner.setExecutor(executor);
		runner.handleMessage(sourceAddress, handler, message);
	}

	public long incPacketCount()
	{
		return packetCount.incrementAndGet();
	}

	public String toString()
	{
		return address+":"+port;
	}
}
