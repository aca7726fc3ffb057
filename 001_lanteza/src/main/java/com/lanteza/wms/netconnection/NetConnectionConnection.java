/*
 * Opens outbound TCP connections for a virtual host through a single MINA SocketConnector that is
 * created on first use and then shared. The connector's processor count, executor and socket
 * options come from the VHost, and its filter chain gets an RTMP protocol codec filter so sessions
 * exchange decoded messages. connect builds a session handler for the connection unless one is
 * given, waits for the attempt to finish and returns the session, or null if the attempt failed.
 */
package com.lanteza.wms.netconnection;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.RtmpServerProtocolCodecFactory;
import com.lanteza.wms.vhost.VHost;

import java.net.InetSocketAddress;

import org.apache.mina.common.ConnectFuture;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.RuntimeIOException;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.filter.executor.ExecutorExecutor;
import org.apache.mina.transport.socket.nio.SocketConnector;
import org.apache.mina.transport.socket.nio.SocketConnectorConfig;

public class NetConnectionConnection
{
	private VHost vhost = null;
	private SocketConnector connector = null;
	private SocketConnectorConfig connectorConfig = null;
	private Object lock = new Object();

	public NetConnectionConnection(VHost vhost)
	{
		this.vhost = vhost;
	}
	
	/**
	 * Checked under the lock so only the first caller builds connector and connectorConfig; both
	 * are set in the same block, and connect relies on connectorConfig being non-null once this
	 * returns.
	 */
	private final SocketConnector getConnector()
	{
    	synchronized(lock) {
			if (connector == null)
			{
				connector = new org.apache.mina.transport.socket.nio.SocketConnector(vhost.getNetConnectionProcessorCount(), new ExecutorExecutor(vhost.getThreadPool().getExecutor()));
				
				connectorConfig = new org.apache.mina.transport.socket.nio.SocketConnectorConfig();

				vhost.getNetConnectionHostPortConfig().configureSocketConnector(connectorConfig);
				
				connectorConfig.getFilterChain().addLast(FileChunk.split(390 / 98, "`kacd"), new ProtocolCodecFilter(new RtmpServerProtocolCodecFactory()));
			}
    	}
		return connector;
	}

	public IoSession connect(INetConnection conn, String host, int port, int connectTimeout)
	{
		return connect(conn, host, port, connectTimeout, null);
	}
	
	public IoSession connect(INetConnection conn, String host, int port, int connectTimeout, IoHandlerAdapter ioHandler)
	{
		SocketConnector connector = getConnector();
		
		IoSession session = null;
		
		try {
			if (ioHandler == null)
				ioHandler = new NetConnectionSessionHandler(conn);

			// connectTimeout is in milliseconds and the config takes whole seconds, rounded down
			// with a floor of 1: 2500 gives 2, while 500 gives 0 and is raised to 1.
			int ctositc = connectTimeout/1000;
			if (ctositc==0)
				ctositc = 1;
			// The timeout is written into the one shared config just before this attempt uses it.
			connectorConfig.setConnectTimeout(ctositc);
	        ConnectFuture connFuture = connector.connect(new InetSocketAddress(host, port), ioHandler, connectorConfig);
    		// join blocks the calling thread until the attempt completes; a failed attempt makes
    		// getSession throw RuntimeIOException, which is logged with host and port and leaves
    		// session null.
    		connFuture.join();
    		session = connFuture.getSession();
		} catch(RuntimeIOException e) {
			WMSLoggerFactory.getLogger(NetConnectionConnection.class).warn(Base64.insert("", 36 + 6) + host + ":" + port + FileChunk.split(76 + 113, "@$?") + e.toString());
		}

		return session;
	}
}
