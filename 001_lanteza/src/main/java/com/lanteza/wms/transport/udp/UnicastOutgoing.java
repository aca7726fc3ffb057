/*
 * Spreads outbound UDP connections across a fixed number of MINA DatagramConnectors that are
 * created only when needed. connect picks a slot, starts an asynchronous connect on that connector
 * and records a connection holding the slot index and the connect future. disconnect uses those to
 * lower the slot's count and close the session. Slot counts, the connection list and the total are
 * changed only under lock. init must run first to size the slots and take the transport pool
 * executor.
 */
package com.lanteza.wms.transport.udp;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.rtp.transport.RTPUDPHandler;
import com.lanteza.wms.vhost.IVHost;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

import org.apache.mina.common.ConnectFuture;
import org.apache.mina.common.ExpiringSessionRecycler;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.IoSessionConfig;
import org.apache.mina.common.ThreadModel;
import org.apache.mina.filter.executor.ExecutorExecutor;
import org.apache.mina.filter.executor.ExecutorFilter;
import org.apache.mina.transport.socket.nio.DatagramConnector;
import org.apache.mina.transport.socket.nio.DatagramConnectorConfig;
import org.apache.mina.transport.socket.nio.DatagramSessionConfig;

public class UnicastOutgoing implements IUDPTransportOutgoing
{
	public static int MINCONNECTIONS = 20;
	
	private IVHost vhost = null;
	private int maxConnectors = -1;
	private ConnectorHolder[] connectorHolders = null;
	private List<UnicastOutgoingConnection> connections = new ArrayList<UnicastOutgoingConnection>();
	private Object lock = new Object();
	private Executor executor = null;
	private long connectionCount = 0;
	
	public UnicastOutgoing()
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
		// Uses the same selection as the inbound side. For example, counts [20, 3] pick slot 1
		// because slot 0 is full. A newly filled slot gets a DatagramConnector that runs on the
		// transport pool.
		int k=0,j=Integer.MAX_VALUE;

		for(int i=0;i<connectorHolders.length;i++)
		{
			if (connectorHolders[i]==null)
			{
				connectorHolders[i]=new ConnectorHolder(new DatagramConnector(new ExecutorExecutor(executor)));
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
	
	public IUDPTransportOutgoingConnection connect(RTPUDPDatagramConfig datagramConfig, String remoteAddress, int remotePort)
	{
		UnicastOutgoingConnection connection = null;
		try
		{
			synchronized(lock)
			{
				int idx = findConnectorIndex();
				ConnectorHolder holder = connectorHolders[idx];
				
				InetSocketAddress socketAddress;
				// A null remote address gives a wildcard address with the given port.
				if (remoteAddress == null)
					socketAddress = new InetSocketAddress(remotePort);
				else
					socketAddress = new InetSocketAddress(remoteAddress, remotePort);				
												
				DatagramConnectorConfig dcc = new DatagramConnectorConfig();
				
				dcc.setThreadModel(ThreadModel.MANUAL);
				dcc.getFilterChain().addLast(Base64.insert("", 28 - 25), new ExecutorFilter(new ExecutorExecutor(executor)));
				
				dcc.setSessionRecycler(new ExpiringSessionRecycler(0));
				
				IoSessionConfig config = dcc.getSessionConfig();

				if(datagramConfig!=null)
				{
					if (config instanceof DatagramSessionConfig)
					{
						datagramConfig.configureSessionConfig((DatagramSessionConfig)config);
					}
				}
				
				// No message handler is attached; the handler only carries the target address.
				RTPUDPHandler handler = new RTPUDPHandler(null,socketAddress,null);				
				
				// The connect is asynchronous. The returned future is kept so that disconnect can
				// reach the session later.
				ConnectFuture connectFuture = holder.connector.connect(socketAddress,handler,dcc);
				
				// The connection is listed and counted as soon as the attempt starts, not when it
				// completes.
				connection = new UnicastOutgoingConnection(this, holder.connector, idx, handler, connectFuture);
				connections.add(connection);
				holder.count++;
				connectionCount++;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(UnicastOutgoing.class).error(FileChunk.split(1210 / 239, "")+e.toString());
			e.printStackTrace();
		}
		return connection;
	}
	
	public void disconnect(IUDPTransportOutgoingConnection outgoingConnection)
	{
		IoSession session = null;
		UnicastOutgoingConnection connection = null;
		
		try
		{
			synchronized(lock)
			{
				// Only connections this instance created and still lists are handled, so
				// disconnecting twice does nothing the second time.
				if (outgoingConnection instanceof UnicastOutgoingConnection && connections.contains(outgoingConnection))
				{
					connection = (UnicastOutgoingConnection)outgoingConnection;
					
					int idx = connection.connectorIndex;

					connectorHolders[idx].count--;
					connectionCount--;
					
					// The session is taken from the future while still under lock and is
					// null-checked below before it is closed.
					session = connection.connectFuture.getSession();
					
					connections.remove(connection);

				}
			}
					
			if (connection != null)
			{
				// isOpen is cleared and the session closed under the connection's own monitor,
				// after the manager lock is released.
				synchronized(connection)
				{
					connection.isOpen = false;
					
					if (session != null)
						session.close();
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(UnicastOutgoing.class).error(FileChunk.split(41 * 37, "")+e.toString());
			e.printStackTrace();
		}
	}
	
	class ConnectorHolder
	{
		public DatagramConnector connector = null;
		public int count = 0;
		
		public ConnectorHolder(DatagramConnector connector)
		{
			this.connector = connector;
		}
	}

	/**
	 * Read under lock for the same reason as on the inbound side: connect and disconnect write
	 * this count under lock.
	 */
	public long getConnectionCount()
	{
		synchronized(lock)
		{
			return connectionCount;
		}
	}

}
