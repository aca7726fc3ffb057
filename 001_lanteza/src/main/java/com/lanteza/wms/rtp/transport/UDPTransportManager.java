/*
 * Hands out pooled MINA unicast acceptors and connectors round-robin for a virtual host, creating
 * each pool slot on first use. Session closing is deferred: killSession only queues a session and
 * doIdle closes the queued ones on its caller's thread. The two unicast processor counts set the
 * pool sizes; the multicast counts are only stored and reported.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.List;

import org.apache.mina.common.IoSession;

public class UDPTransportManager
{
	private IVHost vhost = null;
	
	/**
	 * Sets how many acceptors the pool cycles through; the acceptor index wraps modulo this value,
	 * and the outgoing count plays the same role for connectors.
	 */
	private int unicastIncomingProcessorCount = 2;
	private int unicastOutgoingProcessorCount = 4;
	private int multicastIncomingProcessorCount = 1;
	private int multicastOutgoingProcessorCount = 1;

	private Object lock = new Object();
	
	private List<UDPTransportUnicastAcceptor>  unicastAcceptors = new ArrayList<UDPTransportUnicastAcceptor>();
	private int nextAcceptorIndex = 0;

	private List<UDPTransportUnicastConnector>  unicastConnectors = new ArrayList<UDPTransportUnicastConnector>();
	private int nextConnectorIndex = 0;
	
	/**
	 * Guarded by its own monitor; sessions queued here stay open until the next doIdle.
	 */
	private List<IoSession> pendingKillSessions = new ArrayList<IoSession>();
	
	public UDPTransportManager()
	{
	}
	
	public void init(IVHost vhost)
	{
		this.vhost = vhost;
	}
	
	/**
	 * Only queues the session; it is closed on the next doIdle call.
	 */
	public void killSession(IoSession session)
	{
		synchronized(this.pendingKillSessions)
		{
			this.pendingKillSessions.add(session);
		}
	}
	
	public void doIdle()
	{
		// The queue is copied under the lock and closed outside it, so killSession callers never
		// wait on a close. A failing close is ignored and the loop moves to the next session.
		List<IoSession> killSessions = new ArrayList<IoSession>();

		synchronized(this.pendingKillSessions)
		{
			killSessions.addAll(this.pendingKillSessions);
			this.pendingKillSessions.clear();
		}
		
		for(int i=0;i<killSessions.size();i++)
		{
			try
			{
				IoSession session = killSessions.get(i);
				session.close();
			}
			catch(Exception e)
			{}
		}
		killSessions.clear();
	}
	
	/**
	 * Example with an incoming count of 2: call 1 creates and returns acceptor 0, call 2 creates
	 * acceptor 1, and call 3 returns acceptor 0 again. Slots fill in order because the index
	 * advances by one, so an index equal to the list size means a new slot. init should run first
	 * so newInstance receives the vhost rather than null.
	 */
	public UDPTransportUnicastAcceptor getNextAcceptor()
	{
		UDPTransportUnicastAcceptor acceptor = null;
		
		synchronized(this.lock)
		{
			if(this.nextAcceptorIndex >= this.unicastAcceptors.size())
			{
				this.unicastAcceptors.add(UDPTransportUnicastAcceptor.newInstance(this.vhost));
			}
			
			acceptor = this.unicastAcceptors.get(this.nextAcceptorIndex);
			
			this.nextAcceptorIndex = (this.nextAcceptorIndex+1) % this.unicastIncomingProcessorCount;
		}
		return acceptor;
	}
	
	/**
	 * Same scheme for connectors with a default count of 4: the first four calls create connectors
	 * 0 to 3, and the fifth returns connector 0.
	 */
	public UDPTransportUnicastConnector getNextConnector()
	{
		UDPTransportUnicastConnector connector = null;
		
		synchronized(this.lock)
		{
			if(this.nextConnectorIndex >= this.unicastConnectors.size())
			{
				this.unicastConnectors.add(UDPTransportUnicastConnector.newInstance(this.vhost));
			}
			
			connector = this.unicastConnectors.get(this.nextConnectorIndex);
			
			this.nextConnectorIndex = (this.nextConnectorIndex+1) % this.unicastOutgoingProcessorCount;
		}
		return connector;
	}

	public int getUnicastIncomingProcessorCount()
	{
		return unicastIncomingProcessorCount;
	}

	/**
	 * A new count only changes where later indexes wrap; the pools only grow, so existing
	 * acceptors or connectors stay in the list.
	 */
	public void setUnicastIncomingProcessorCount(int unicastIncomingProcessorCount)
	{
		this.unicastIncomingProcessorCount = unicastIncomingProcessorCount;
	}

	public int getUnicastOutgoingProcessorCount()
	{
		return unicastOutgoingProcessorCount;
	}

	public void setUnicastOutgoingProcessorCount(int unicastOutgoingProcessorCount)
	{
		this.unicastOutgoingProcessorCount = unicastOutgoingProcessorCount;
	}

	public int getMulticastIncomingProcessorCount()
	{
		return multicastIncomingProcessorCount;
	}

	public void setMulticastIncomingProcessorCount(int multicastIncomingProcessorCount)
	{
		this.multicastIncomingProcessorCount = multicastIncomingProcessorCount;
	}

	public int getMulticastOutgoingProcessorCount()
	{
		return multicastOutgoingProcessorCount;
	}

	public void setMulticastOutgoingProcessorCount(int multicastOutgoingProcessorCount)
	{
		this.multicastOutgoingProcessorCount = multicastOutgoingProcessorCount;
	}

	@Override
	public String toString()
	{
		// Lists the four processor counts, each after a fixed label string.
		StringBuffer sb = new StringBuffer();
		sb.append(Base64.insert("", 47 - 8)+
				Base64.insert("", 50 + 113)+this.unicastIncomingProcessorCount+""+
				Base64.insert("", 116 + 5)+this.unicastOutgoingProcessorCount+""+
				Base64.insert("", 15 * 45)+this.multicastIncomingProcessorCount+""+
				FileChunk.split(-8 - 22, "")+this.multicastOutgoingProcessorCount+""+
				"");
		return sb.toString();
	}
	
}
