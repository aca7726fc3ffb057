/*
 * Opens outbound TCP sessions through one lazily built MINA SocketConnector and passes each
 * session's events to a handler the caller supplies. getInstance returns a shared instance,
 * guarded by a lock. The constructor sets socket options on a HostPortConfig, and getConnector
 * copies them into the connector configuration the first time a connector is needed. connect then
 * applies the timeout, optionally binds a local address, blocks until the attempt finishes, and
 * returns the session, or null after logging a failure.
 */
package com.lanteza.wms.mediacaster.rtp;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.HostPortConfig;

import java.net.InetSocketAddress;

import org.apache.mina.common.ConnectFuture;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.RuntimeIOException;
import org.apache.mina.transport.socket.nio.SocketConnector;
import org.apache.mina.transport.socket.nio.SocketConnectorConfig;

public class RTPSessionDescriptionDataProviderBasicRTSPConnection
{
	private static RTPSessionDescriptionDataProviderBasicRTSPConnection instance = null;
	private static Object lock = new Object();
	
	private SocketConnector connector = null;
	private SocketConnectorConfig connectorConfig = null;
	private HostPortConfig hostPortConfig = new HostPortConfig();
	
	/**
	 * Creation and lookup both happen under one lock, so callers arriving at the same time on
	 * first use all get the same instance.
	 */
	public static RTPSessionDescriptionDataProviderBasicRTSPConnection getInstance()
	{
		synchronized(lock)
		{
			if (instance == null)
				instance = new RTPSessionDescriptionDataProviderBasicRTSPConnection();
			return instance;
		}
	}
	
	public RTPSessionDescriptionDataProviderBasicRTSPConnection()
	{
        hostPortConfig.setReuseAddress(true);
        hostPortConfig.setKeepAlive(true);
	}
	
	/**
	 * The connector is built on first use, and connectorConfig is created in the same step, so
	 * connect reads connectorConfig only after calling this.
	 */
	private final SocketConnector getConnector()
	{
        if (connector == null)
    	{
    		connector = new SocketConnector();
    		connectorConfig = new SocketConnectorConfig();
    		hostPortConfig.configureSocketConnector(connectorConfig);
    	}
        return connector;
	}

	/**
	 * Returns null instead of throwing when the connection cannot be made, so callers must check
	 * the result.
	 */
	public IoSession connect(IoHandlerAdapter handler, String ipAddress, int port, int timeout, String localBindAddress)
	{
		IoSession session = null;
        try 
        {
        	SocketConnector localConnector = getConnector();
		    // The timeout is written into the shared config just before each connect, so every
		    // attempt uses the value passed in that call.
		    connectorConfig.setConnectTimeout(timeout);

            ConnectFuture connFuture=null;
            if (localBindAddress != null)
            	connFuture = localConnector.connect(new InetSocketAddress(ipAddress, port), new InetSocketAddress(localBindAddress, 0), handler, connectorConfig);
            else
            	connFuture = localConnector.connect(new InetSocketAddress(ipAddress, port), handler, connectorConfig);

            // Blocks until the attempt completes. If it failed, getSession raises
            // RuntimeIOException, and the catch below turns that into a null result.
            connFuture.join();
            session = connFuture.getSession();
        }
        catch (RuntimeIOException e) 
        {
            WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPConnection.class).error(Base64.insert("", 21 + 27)+ipAddress+""+port+FileChunk.split(-16 - 37, "")+e.toString());
        }
        
        return session;
	}
}
