package com.lanteza.wms.transport.udp;

import com.lanteza.wms.rtp.transport.RTPUDPHandler;

import java.net.InetSocketAddress;

import org.apache.mina.transport.socket.nio.DatagramAcceptor;

/**
 * A unicast port bound by UnicastIncoming on one of its datagram acceptors
 */
public class UnicastIncomingConnection implements IUDPTransportIncomingConnection
{
	protected UnicastIncoming parent = null;
	protected DatagramAcceptor acceptor = null;
	/**
	 * Index of the acceptor within the parent's connectors.
	 */
	protected int connectorIndex = -1;
	protected RTPUDPHandler handlerAdapter = null;
	protected boolean isOpen = true;

	public UnicastIncomingConnection(UnicastIncoming parent, DatagramAcceptor acceptor, int connectorIndex, RTPUDPHandler handlerAdapter)
	{
		this.parent = parent;
		this.acceptor = acceptor;
		this.connectorIndex = connectorIndex;
		this.handlerAdapter = handlerAdapter;
	}

	/**
	 * The local address the port is bound to
	 */
	public InetSocketAddress getAddress()
	{
		// Taken from the handler adapter.
		return handlerAdapter.getLocalAddress();
	}

	public IUDPTransportIncoming getParent()
	{
		return parent;
	}

	public boolean isOpen()
	{
		return isOpen;
	}
}
