/*
 * Creates outgoing multicast connections, each with its own socket that joins and connects to the
 * group. Each connection is assigned one of a fixed number of shared UDPSender slots chosen by a
 * load-spreading rule. The lock guards the slot counts, the connection list and the total; each
 * connection's monitor guards closing its socket.
 */
package com.lanteza.wms.transport.udp;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.vhost.IVHost;

import java.net.InetAddress;
import java.net.MulticastSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

public class MulticastOutgoing implements IUDPTransportOutgoing
{
	/**
	 * Target fill level per sender slot; slot selection prefers any slot below this count before
	 * choosing the least loaded one.
	 */
	public static int MINCONNECTIONS = 20;
	
	
	private int connectorCount = -1;
	
    private IVHost vHost = null;
    
    private Executor executor = null;
    
    /**
     * Sized by init and filled lazily, from index 0 upward, by selectConnectorIndex; it must be
     * called with the lock held.
     */
    private ConnectorHolder[] connectors = null;
    private List<MulticastOutgoingConnection> connections = new ArrayList<MulticastOutgoingConnection>();

    private Object lock = new Object();
    
    private long connectionCount = 0;

    public MulticastOutgoing()
	{
	}
	
	public void init(int connectorCount, IVHost vHost)
	{
		this.connectorCount = connectorCount;
		connectors = new ConnectorHolder[this.connectorCount];
		
		this.vHost = vHost;
		this.executor = vHost.getTransportThreadPool().getExecutor();
	}	
	
	/**
	 * Picks the first empty slot, creating its sender, or else the first slot with fewer than
	 * MINCONNECTIONS users, or else the slot with the lowest count. Example with counts [25, 22,
	 * 30]: no slot is under 20, the lowest count is 22, so index 1 is returned. The variable
	 * lowIndex holds a count, not an index.
	 */
	private int selectConnectorIndex()
	{
		int connectorIndex = 0;
		int lowIndex = Integer.MAX_VALUE;
		for(int idx = 0; idx < connectors.length; idx++)
		{
			if (connectors[idx] == null)
			{
				connectors[idx] = new ConnectorHolder(new UDPSender(executor));
				connectorIndex = idx;
				break;
			}
			else if (connectors[idx].count < MINCONNECTIONS)
			{
				connectorIndex = idx;
				break;
			}
			else if (connectors[idx].count < lowIndex)
			{
				lowIndex = connectors[idx].count;
				connectorIndex = idx;
			}
			
		}

		return connectorIndex;
	}
	
	/**
	 * Returns null on failure, closing any socket already created. The slot count and totals are
	 * increased only after everything succeeds.
	 */
	public IUDPTransportOutgoingConnection connect(RTPUDPDatagramConfig config, String address, int port)
	{
		MulticastOutgoingConnection connection = null;
		MulticastSocket socket = null;
		
		try
		{
			synchronized(lock)
			{
				int connectorIndex = selectConnectorIndex();
				ConnectorHolder connector = connectors[connectorIndex];
		        
        		InetAddress addr = InetAddress.getByName(address);

        		// Binds locally to the same port number as the destination group.
        		socket = new MulticastSocket(port);

        		socket.setTrafficClass(config.getTrafficClass());
        		socket.setReceiveBufferSize(config.getReceiveBufferSize());
        		socket.setSendBufferSize(config.getSendBufferSize());
        		socket.setReuseAddress(config.isReuseAddress());
        		socket.setSoTimeout(config.getMulticastTimeout());
				
        		socket.joinGroup(addr);
        		// Connecting fixes the default destination, which lets handleSendMessage send
        		// packets built without an address.
        		socket.connect(addr, port);
				
				connection = new MulticastOutgoingConnection(this, socket, connector.sender, connectorIndex);
		        		
				connections.add(connection);
				
				connector.count++;
				
				connectionCount++;
			}
		}
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(MulticastOutgoing.class).error(FileChunk.split(568 / 129, "") + e.toString());
		}
		
		if (connection == null)
		{
			if (socket != null)
			{
			    try { socket.close(); } catch(Exception e) {}
			}
		}
		
		return connection;
	}
	
	public void disconnect(IUDPTransportOutgoingConnection connection)
	{
		MulticastOutgoingConnection connectionTmp = null;
		MulticastSocket socket = null;
	    
		try
		{
			synchronized(lock)
			{
				// Connections that are unknown or already removed are skipped, so a second
				// disconnect call does not lower the counts again.
				if (connection != null && connection instanceof MulticastOutgoingConnection && connections.contains(connection))
				{
					connectionTmp = (MulticastOutgoingConnection)connection;
					int connectorIndex = connectionTmp.connectorIndex;
					connectors[connectorIndex].count--;
					connectionCount--;
					socket = connectionTmp.socket;
					
					connections.remove(connectionTmp);
				}
			}
		}
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(MulticastOutgoing.class).error(Base64.insert("", 17 * 41) + e.toString());
		}
		
		// The socket is closed while holding the connection's monitor. The send methods are
		// synchronized on the same object, so the close waits for any send in progress, and later
		// sends see isOpen false.
		if (connectionTmp != null)
		{
			synchronized(connectionTmp)	// make sure there are no other threads being used this connection
			{
				connectionTmp.isOpen = false;
				if (socket != null)
				{
				    try { socket.close(); } catch(Exception e) {}
				}
			}
		}
	}

	public long getConnectionCount()
	{
		synchronized(lock)
		{
			return connectionCount;
		}
	}
	
	/**
	 * Pairs one shared UDPSender with the number of connections currently assigned to it.
	 */
	class ConnectorHolder
	{
		public int count = 0;
       	public UDPSender sender = null;
        
       	public ConnectorHolder(UDPSender sender)
       	{
       		this.sender = sender;
       	}
    }
	
}
