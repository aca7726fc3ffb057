package com.lanteza.wms.rtp.transport;

import com.lanteza.wms.vhost.IVHost;

import org.apache.mina.common.ExpiringSessionRecycler;
import org.apache.mina.common.IoSessionRecycler;
import org.apache.mina.transport.socket.nio.DatagramConnector;

/**
 * A MINA datagram connector (one I/O processor) of a vhost with the session recycler the ports
 * connected on it share
 */
public class UDPTransportUnicastConnector
{
	private IVHost vhost = null;
	private DatagramConnector connector = null;
	private IoSessionRecycler recycler = null;

	public static UDPTransportUnicastConnector newInstance(IVHost vhost)
	{
		UDPTransportUnicastConnector unicastConnector = new UDPTransportUnicastConnector();
		unicastConnector.vhost = vhost;
		unicastConnector.connector = new DatagramConnector();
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
