package com.lanteza.wms.rtp.transport;

import com.lanteza.wms.vhost.IVHost;

import org.apache.mina.common.ExpiringSessionRecycler;
import org.apache.mina.common.IoSessionRecycler;
import org.apache.mina.filter.executor.ExecutorExecutor;
import org.apache.mina.transport.socket.nio.DatagramConnector;

/**
 * A MINA datagram connector (one I/O processor) of a vhost with the session recycler the ports
 * connected on it share
 */
public class UDPTransportUnicastConnector
{
	private DatagramConnector connector = null;
	private IoSessionRecycler recycler = null;

	public static UDPTransportUnicastConnector newInstance(IVHost vhost)
	{
		UDPTransportUnicastConnector unicastConnector = new UDPTransportUnicastConnector();
		// I/O runs on the vhost's transport thread pool. The vhost and that pool must not be null,
		// or this throws NullPointerException.
		unicastConnector.connector = new DatagramConnector(new ExecutorExecutor(vhost.getTransportThreadPool().getExecutor()));
		// The recycler is shared by every port connected through this connector, and sessions of
		// remote addresses gone idle are discarded after a time.
		unicastConnector.recycler = new ExpiringSessionRecycler();
		return unicastConnector;
	}

	public DatagramConnector getConnector()
	{
		return connector;
	}

	public IoSessionRecycler getRecycler()
	{
		return recycler;
	}
}
