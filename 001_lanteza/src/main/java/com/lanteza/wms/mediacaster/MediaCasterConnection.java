/*
 * Opens outgoing TCP sessions for the media casters of one virtual host using MINA. A single
 * SocketConnector and its config are created on the first connect call from the host's media
 * caster settings and thread pool, then reused for every later call. connect blocks until the
 * attempt finishes and returns the session, or null on failure.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.VHost;

import java.net.InetSocketAddress;

import org.apache.mina.common.ConnectFuture;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.RuntimeIOException;
import org.apache.mina.filter.executor.ExecutorExecutor;
import org.apache.mina.transport.socket.nio.SocketConnector;
import org.apache.mina.transport.socket.nio.SocketConnectorConfig;

public class MediaCasterConnection {
	private VHost vhost = null;
	private SocketConnector connector = null;
	private SocketConnectorConfig connectorConfig = null;

	public MediaCasterConnection(VHost vhost) {
		this.vhost = vhost;
	}
	
	/**
	 * Builds the connector lazily, sized by the media caster processor count and running on the
	 * host's thread pool executor. connectorConfig is filled by the host/port config at the same
	 * moment, so it is only valid after this has run.
	 */
	private final SocketConnector getConnector() {
		
		if(connector == null) {
			connector =  new SocketConnector(vhost.getMediaCasterSettings().getMediaCasterProcessorCount(), new ExecutorExecutor(vhost.getThreadPool().getExecutor()));
			connectorConfig = new SocketConnectorConfig();
			vhost.getMediaCasterSettings().getMediaCasterHostPortConfig().configureSocketConnector(connectorConfig);
		}
		
		return connector;
	}
	
	public IoSession connect(IoHandlerAdapter ioHandlerAdapter, String hostname, int portNumber, int connectTimeOut) {
		return connect(ioHandlerAdapter, hostname, portNumber, connectTimeOut, null);
	}

	public IoSession connect(IoHandlerAdapter ioHandlerAdapter, String hostname, int portNumber, int connectTimeOut, String localHostname) {
		SocketConnector connector = getConnector();
		
		ConnectFuture connectFuture = null;
		IoSession ioSession = null;
		
		try {
			if(localHostname != null) {
				// Binding the local side to port 0 selects the given local address and lets the
				// system choose the port.
				connectFuture = connector.connect(new InetSocketAddress(hostname, portNumber),new InetSocketAddress(localHostname, 0), ioHandlerAdapter, connectorConfig);
			}
			else {
				connectFuture = connector.connect(new InetSocketAddress(hostname, portNumber), ioHandlerAdapter, connectorConfig);
			}
			// join waits for the attempt to finish; a failed connect surfaces as a
			// RuntimeIOException, which is logged with the host and port, and null is returned.
			connectFuture.join();
			ioSession = connectFuture.getSession();
		}
		catch(RuntimeIOException e) {
			WMSLoggerFactory.getLogger(MediaCasterConnection.class).error(FileChunk.split(33 * 35, "")+hostname+""+portNumber+FileChunk.split(49 * 39, "")+e.toString());
		}

		return ioSession;
	}

	
}
