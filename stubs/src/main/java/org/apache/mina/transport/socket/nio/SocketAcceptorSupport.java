package org.apache.mina.transport.socket.nio;

import java.net.SocketAddress;
import java.util.Iterator;

import org.apache.mina.common.IoAcceptorConfig;
import org.apache.mina.common.IoServiceConfig;
import org.apache.mina.common.IoSession;

/**
 * Stand-in for the server maker's SocketAcceptor.suspend(SocketAddress) (not part of MINA 1.0.10),
 * used by VHost.closeHostPort: the acceptor stops accepting connections on the address while the
 * sessions it has already accepted there stay open. On MINA 1.0.10 the address is unbound with
 * the bind's disconnect-on-unbind turned off; that bind is over, so the setting stays off.
 */
public class SocketAcceptorSupport
{
	public static void suspend(SocketAcceptor acceptor, SocketAddress address)
	{
		Iterator<?> iter = acceptor.getManagedSessions(address).iterator();
		while (iter.hasNext())
		{
			IoServiceConfig config = ((IoSession)iter.next()).getServiceConfig();
			if (config instanceof IoAcceptorConfig)
				((IoAcceptorConfig)config).setDisconnectOnUnbind(false);
		}
		acceptor.unbind(address);
	}
}
