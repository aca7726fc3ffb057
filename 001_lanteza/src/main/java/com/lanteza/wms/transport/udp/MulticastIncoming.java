/*
 * Receives multicast UDP traffic by starting one MulticastListener thread per bound address and
 * port. Each listener is wrapped in a MulticastIncomingConnection that the caller later passes
 * back to unbind. A private lock guards the connection list and count; each connection's own
 * monitor guards its shutdown.
 */
package com.lanteza.wms.transport.udp;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.transport.IUDPMessageHandler;
import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

public class MulticastIncoming implements IUDPTransportIncoming {

    private IVHost vHost = null;
    
    private int connectorCount = -1;
    
    private List<MulticastIncomingConnection> connections = new ArrayList<MulticastIncomingConnection>();

    private Object lock = new Object();
    
    private Executor executor = null;

    /**
     * Tracks the size of the connections list; it is changed only together with that list, under
     * the lock.
     */
    private long connectionCount = 0;

    public MulticastIncoming()
	{
	}
	
	/**
	 * Must be called before bind, because listeners receive the executor taken here from the
	 * virtual host's transport thread pool.
	 */
	public void init(int connectorCount, IVHost vHost)
	{
		this.vHost = vHost;
		this.executor = vHost.getTransportThreadPool().getExecutor();
	}	
	
	/**
	 * Returns null if setup throws. The listener's bind only stores the settings, and the socket
	 * is opened inside the listener thread, so socket errors occur after this method has returned.
	 */
	public IUDPTransportIncomingConnection bind(RTPUDPDatagramConfig config, IUDPMessageHandler messsageHandler, String address, int port)
	{
		MulticastIncomingConnection connection = null;
		
		try
		{	
			synchronized(lock)
			{
				MulticastListener listener = new MulticastListener();
				
				listener.bind(config, executor, messsageHandler, address, port);
				
				connection = new MulticastIncomingConnection(this, listener);

				connections.add(connection);

				connectionCount++;

				// The listener runs as a daemon thread, so it does not keep the JVM alive, and at
				// the highest thread priority.
				listener.setDaemon(true);
				listener.setPriority(Thread.MAX_PRIORITY);
				listener.start();
			}
		}
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(UnicastOutgoing.class).error(FileChunk.split(297 / 96, "") + e.toString());
			e.printStackTrace();
		}
		
		return connection;
	}
	
	/**
	 * Null, foreign or already-removed connections are ignored, so a repeated unbind does nothing.
	 * Removal happens under the lock, while shutdown happens under the connection's own monitor,
	 * outside the lock.
	 */
	public void unbind(IUDPTransportIncomingConnection connection)
	{
		MulticastIncomingConnection localConnection = null;
		
		try
		{
			synchronized(lock)
			{
				if (connection != null && connection instanceof MulticastIncomingConnection && connections.contains(connection))
				{
					localConnection = (MulticastIncomingConnection)connection;
					connectionCount--;
					connections.remove(localConnection);
				}
			}
			
			if (localConnection != null)
			{
				synchronized(localConnection)	// make sure there are no other threads being used this connection
				{
					localConnection.isOpen = false;
					// Leaves the group and asks the listener thread to stop; the thread ends on
					// its own later, so this call does not wait for it.
					localConnection.listener.unbind();
				}
			}
		}
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(UnicastOutgoing.class).error(Base64.insert("", 115 + 87) + e.toString());
			e.printStackTrace();
		}
	}
	
	public long getConnectionCount()
	{
		synchronized(lock)
		{
			return connectionCount;
		}
	}
	
}
