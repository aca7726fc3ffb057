/*
 * Spreads inbound UDP binds across a fixed number of MINA DatagramAcceptors that are created only
 * when needed. bind picks a slot with findConnectorIndex, binds the requested address on that
 * acceptor (retrying the wildcard address on failure) and records a connection that remembers its
 * slot index. unbind uses that index to lower the slot's count before releasing the socket. The
 * slot counts, the connection list and the total are changed only under lock. init must be called
 * before bind, because it sizes the slot array and takes the executor used by every acceptor.
 */
package com.lanteza.wms.transport.udp;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.transport.IUDPMessageHandler;
import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.rtp.transport.RTPUDPHandler;
import com.lanteza.wms.rtp.transport.RTPUDPTransportMina;
import com.lanteza.wms.vhost.IVHost;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

import org.apache.mina.common.IoSessionConfig;
import org.apache.mina.common.ThreadModel;
import org.apache.mina.filter.executor.ExecutorExecutor;
import org.apache.mina.filter.executor.ExecutorFilter;
import org.apache.mina.transport.socket.nio.DatagramAcceptor;
import org.apache.mina.transport.socket.nio.DatagramAcceptorConfig;
import org.apache.mina.transport.socket.nio.DatagramSessionConfig;

public class UnicastIncoming implements IUDPTransportIncoming
{
	/**
	 * A connector holding fewer than this many connections is reused before any later slot is
	 * examined. The field is public and static, so changing it affects every instance.
	 */
	public static int MINCONNECTIONS = 20;
	
	private IVHost vhost = null;
	private int maxConnectors = -1;
	/**
	 * Sized by init to the requested number of slots. findConnectorIndex fills each slot with an
	 * acceptor when first needed, and nothing here ever empties one.
	 */
	private ConnectorHolder[] connectorHolders = null;
	private List<UnicastIncomingConnection> connections = new ArrayList<UnicastIncomingConnection>();
	private Object lock = new Object();
	private Executor executor = null;
	private long connectionCount = 0;
	
	public UnicastIncoming()
	{
	}

	public void init(int connectors, IVHost vhost)
	{
		this.maxConnectors = connectors;
		this.connectorHolders = new ConnectorHolder[connectors];
		this.vhost = vhost;
		this.executor = this.vhost.getTransportThreadPool().getExecutor();
	}	
	
	// Picks the first unused or lightly loaded connector, else the least loaded one
	private final int findConnectorIndex()
	{
		// k is the chosen slot and j the lowest count seen among full slots. With MINCONNECTIONS
		// 20 and counts [25, 21, 30], no slot is empty or under 20, so k ends at 1. With counts
		// [25, empty], slot 1 gets a new acceptor. Ties keep the earlier slot, and a count of
		// exactly 20 counts as full.
		int k=0,j=Integer.MAX_VALUE;

		for(int i=0;i<connectorHolders.length;i++)
		{
			if (connectorHolders[i]==null)
			{
				connectorHolders[i]=new ConnectorHolder(new DatagramAcceptor(new ExecutorExecutor(executor)));
				k=i;
				break;
			}
			else if (connectorHolders[i].count<MINCONNECTIONS)
			{
				k=i;
				break;
			}
			else
			{
				if (connectorHolders[i].count<j)
				{
					j=connectorHolders[i].count;
					k=i;
				}
			}
		}
		return k;
	}
	
	public IUDPTransportIncomingConnection bind(RTPUDPDatagramConfig datagramConfig, IUDPMessageHandler messageHandler, String localAddress, int localPort)
	{
		UnicastIncomingConnection connection = null;
		try
		{
			synchronized(lock)
			{
				// The slot is picked and its count raised below inside one lock, so concurrent
				// binds see each other's counts. With zero connectors, or if init was never
				// called, the lookup fails and bind falls into its catch and returns null.
				int connectorIdx = findConnectorIndex();
				
				ConnectorHolder holder = connectorHolders[connectorIdx];
				
				InetSocketAddress socketAddress;
				if (localAddress == null)
					socketAddress = new InetSocketAddress(localPort);
				else
					socketAddress = new InetSocketAddress(localAddress, localPort);

				DatagramAcceptorConfig dgc = new DatagramAcceptorConfig();

				// With the MANUAL model, session events are handed to the vhost transport pool by
				// the ExecutorFilter added here.
				dgc.setThreadModel(ThreadModel.MANUAL);
				dgc.getFilterChain().addLast(Base64.insert("", 9 - -49), new ExecutorFilter(new ExecutorExecutor(executor)));

				IoSessionConfig config = dgc.getSessionConfig();
				
				// Datagram options are applied only when a config is given and the session config
				// is a datagram one.
				if(datagramConfig!=null)
				{
					if (config instanceof DatagramSessionConfig)
					{
						datagramConfig.configureSessionConfig((DatagramSessionConfig)config);
					}
				}
				
				RTPUDPHandler handlerAdapter = new RTPUDPHandler(messageHandler, socketAddress, null);
				
				boolean bound = false;
				String errMessage = FileChunk.split(98 + 110, "");
				try
				{
					holder.acceptor.bind(socketAddress, handlerAdapter, dgc);
					bound = true;
				}
				catch (Exception e)
				{
					errMessage = e.toString();
				}
				
				// Retry on the wildcard address if binding to the given address failed
				if (!bound && socketAddress.getAddress() != null)
				{
					// getAddress is null only for a host name that did not resolve, and then no
					// retry is made. A new RTPUDPHandler is built so it carries the wildcard
					// address that is actually bound.
					socketAddress = new InetSocketAddress(socketAddress.getPort());
					
					handlerAdapter = new RTPUDPHandler(messageHandler, socketAddress, null);
															
					try
					{
						holder.acceptor.bind(socketAddress, handlerAdapter, dgc);
						bound = true;
					}
					catch (Exception e)
					{
						errMessage = e.toString();
					}	
				}
				
				if (bound)
					WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(FileChunk.split(-61 - 59, "")+socketAddress.toString());
				else
					WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).warn(FileChunk.split(133 / 32, "")+socketAddress.toString() + FileChunk.split(504 / 78, "") + errMessage);
				
				// The connection is created, listed and counted even when both binds failed; a
				// failure shows only in the warning logged above.
				connection = new UnicastIncomingConnection(this, holder.acceptor, connectorIdx, handlerAdapter);
				connections.add(connection);

				holder.count++;
				connectionCount++;
				
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(UnicastOutgoing.class).error(Base64.insert("", 63 + 20)+e.toString());
			e.printStackTrace();
		}
		
		return connection;
	}
	
	public void unbind(IUDPTransportIncomingConnection incomingConnection)
	{
		UnicastIncomingConnection connection = null;
		try
		{
			synchronized(lock)
			{
				// Only connections this instance created and still lists are handled, so a second
				// unbind of the same connection does nothing.
				if (incomingConnection instanceof UnicastIncomingConnection && connections.contains(incomingConnection))
				{
					connection = (UnicastIncomingConnection)incomingConnection;
					
					int idx = connection.connectorIndex;

					connectorHolders[idx].count--;
					connectionCount--;
					
					connections.remove(connection);
				}
			}
			
			// The socket is released after lock is given up, under the connection's own monitor,
			// so this does not hold up binds and unbinds of other connections.
			if (connection != null)
			{
				synchronized(connection)
				{
					connection.handlerAdapter.unbind();
					connection.acceptor.unbind(connection.getAddress());
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(UnicastOutgoing.class).error(FileChunk.split(42 - 37, "")+e.toString());
			e.printStackTrace();
		}
	}
	
	class ConnectorHolder
	{
		public DatagramAcceptor acceptor = null;
		public int count = 0;
		
		public ConnectorHolder(DatagramAcceptor acceptor)
		{
			this.acceptor = acceptor;
		}
	}

	/**
	 * Read under lock because bind and unbind change it under lock, and without a lock a read of a
	 * long field is not guaranteed to be atomic.
	 */
	public long getConnectionCount()
	{
		synchronized(lock)
		{
			return connectionCount;
		}
	}

}
