package com.lanteza.wms.rtp.transport;

import com.lanteza.wms.vhost.IVHost;

import org.apache.mina.common.ExpiringSessionRecycler;
import org.apache.mina.common.IoSessionRecycler;
import org.apache.mina.filter.executor.ExecutorExecutor;
import org.apache.mina.transport.socket.nio.DatagramAcceptor;

/**
 * A MINA datagram acceptor (one I/O processor) of a vhost with the session recycler the ports bound
 * on it share
 */
public class UDPTransportUnicastAcceptor
{
	private DatagramAcceptor acceptor = null;
	private IoSessionRecycler recycler = null;

	public static UDPTransportUnicastAcceptor newInstance(IVHost vhost)
	{
		UDPTransportUnicastAcceptor unicastAcceptor = new UDPTransportUnicastAcceptor();
		// I/O runs on the vhost's transport thread pool. The vhost and that pool must not be null,
		// or this throws NullPointerException.
		unicastAcceptor.acceptor = new DatagramAcceptor(new ExecutorExecutor(vhost.getTransportThreadPool().getExecutor()));
		// The recycler is shared by every port bound on this acceptor, and sessions of remote
		// addresses gone idle are discarded after a time.
		unicastAcceptor.recycler = new ExpiringSessionRecycler();
		return unicastAcceptor;
	}

	public DatagramAcceptor getAcceptor()
	{
		return acceptor;
	}

	public IoSessionRecycler getRecycler()
	{
		return recycler;
	}
}
