/*
 * Binds RTP UDP endpoints through Apache MINA, either as a listening acceptor or, when direction
 * is 2, as a connector session from a local address to an optional remote one. Each bind first
 * reserves the address through the inherited socket-address bookkeeping under the socket lock. It
 * then takes an acceptor or connector round-robin from the context's UDPTransportManager and
 * records an AcceptorHolder keyed by the requested address. unbind and unbindAll remove holders,
 * release the reservation, unbind the acceptor and close the handler's sessions. Packet counts are
 * read from each holder's RTPUDPHandler.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.Executor;

import org.apache.mina.common.IoSession;
import org.apache.mina.common.IoSessionConfig;
import org.apache.mina.common.ThreadModel;
import org.apache.mina.filter.executor.ExecutorExecutor;
import org.apache.mina.filter.executor.ExecutorFilter;
import org.apache.mina.transport.socket.nio.DatagramAcceptor;
import org.apache.mina.transport.socket.nio.DatagramAcceptorConfig;
import org.apache.mina.transport.socket.nio.DatagramConnector;
import org.apache.mina.transport.socket.nio.DatagramConnectorConfig;
import org.apache.mina.transport.socket.nio.DatagramSessionConfig;

public class RTPUDPTransportMina extends UDPTransportBase implements IUDPTransport
{
	/**
	 * Per-binding record: the adapter carries the counters and the active sessions, acceptor stays
	 * null for connector bindings, and bindAddress is the address actually used, which can be the
	 * wildcard fallback rather than the map key.
	 */
	class AcceptorHolder
	{
		public RTPUDPHandler handlerAdapter = null;
		public DatagramAcceptor acceptor = null;
		public int direction = 0;
		public InetSocketAddress bindAddress = null;
		
		public AcceptorHolder(RTPUDPHandler handlerAdapter, DatagramAcceptor acceptor, int direction,InetSocketAddress address)
		{
			this.acceptor = acceptor;
			this.handlerAdapter = handlerAdapter;
			this.direction = direction;
			this.bindAddress = address;
		}
	}
	
	/**
	 * Writes happen in blocks synchronized on the map itself; the key is the address the caller
	 * asked for.
	 */
	Map<InetSocketAddress,AcceptorHolder> acceptorHolders = new HashMap<>();

	public RTPUDPTransportMina()
	{
		super();
	}

	/**
	 * Probes an address by opening a DatagramSocket and closing it at once. The result is true
	 * only if the open succeeded; any exception, such as a non-local host or a port in use, gives
	 * false.
	 */
	private final boolean canBindAddress(InetSocketAddress address)
	{
        DatagramSocket socket = null;
        boolean result = false;
        
        try {
        	socket = new DatagramSocket( address );
        	result = true;
        }
        catch( Exception e ){}
        
        try {
	        if( socket != null ){
	        	socket.close();
	        	socket = null;
	        }
        }
        catch( Exception e){}
        
        return result;
	}	
	
	@Override
	public InetSocketAddress bind(RTPUDPDatagramConfig config,IUDPMessageHandler outer, String inBindAddress, int inPort,String outBindAddress, int outPort, int direction)
	{
		
		InetSocketAddress bindAddress = null;
		
		if( inBindAddress == null )
			bindAddress =new InetSocketAddress(inPort);     
        else
        	bindAddress =new InetSocketAddress(inBindAddress, inPort);
		
		// addressKey keeps the requested address even if bindAddress falls back below. The map
		// key, the return value and the released reservation all use it, so callers must unbind
		// with what bind returned.
		InetSocketAddress addressKey = bindAddress;
		boolean acquired = false;
		
		// make sure the address can be bound before using it, else fall back to the wildcard address
		synchronized(this.getSocketLock())
		{
			// If the reservation is refused, only a warning is logged and bind returns null
			// without touching MINA.
			if(!acquireSocketAddress(bindAddress))
			{
				WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).warn(FileChunk.split(409 / 121, "")+loggingContextStr+Base64.insert("", 19 + 98)+bindAddress.toString());
			}
			else
			{
				if(inBindAddress != null)
				{
					if(!canBindAddress(bindAddress))
						bindAddress = new InetSocketAddress(inPort);
				}
				acquired = true;
			}
		}
		
		if(!acquired)
			return null;
		
		boolean success = false;
		
		Executor executor = this.getExecutor();
		
		try
		{
			// Direction 2 takes the connector path; every other value takes the acceptor path.
			if (direction == 2)
			{
				InetSocketAddress remoteAddress = null;
				// An outPort of zero or less leaves remoteAddress null, and the success log then
				// prints a fixed string in place of a remote address.
				if (outPort > 0)
				{
					if (outBindAddress == null)
						remoteAddress = new InetSocketAddress(outPort);
					else
						remoteAddress = new InetSocketAddress(outBindAddress, outPort);
				}

				
		        DatagramConnectorConfig connectorCfg = new DatagramConnectorConfig();
		        
		    	// add the executor filter
		    	UDPTransportUnicastConnector connector = rtpContext.getUDPTransportManager().getNextConnector();
		    	
		        // MANUAL leaves threading to the filter chain, so the ExecutorFilter added next
		        // runs session events on this transport's executor.
		        connectorCfg.setThreadModel(ThreadModel.MANUAL);
		        connectorCfg.getFilterChain().addLast(Base64.insert("", 76 - 25), new ExecutorFilter(new ExecutorExecutor(executor)));
		        // The pooled connector's recycler is reused, so sessions are tracked per pooled
		        // connector.
		        connectorCfg.setSessionRecycler(connector.getRecycler());
				
		        IoSessionConfig scfg = connectorCfg.getSessionConfig();
		        // The datagram config is optional and is applied only when MINA's session config
		        // is a DatagramSessionConfig.
		        if(config != null)
		        {
		        	if(scfg instanceof DatagramSessionConfig)
		        		config.configureSessionConfig((DatagramSessionConfig) scfg);
		        }
				
				// pool of connectors
				
		        RTPUDPHandler adapter = new RTPUDPHandler(outer, bindAddress, this.rtpContext);

				DatagramConnector dconn = connector.getConnector();
				boolean connectSuccess = false;
				String errMsg = Base64.insert("", 11 * 11);
				try
				{
					dconn.connect(remoteAddress, bindAddress, adapter, connectorCfg);
					connectSuccess = true;
				}
				catch(Exception connectError)
				{
					errMsg = connectError.toString();
				}
				
				// A failed connect is only logged: success is still set and the holder stored, so
				// the reservation stays held until unbind.
				if(connectSuccess)
				{
					WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(Base64.insert("", 590 / 138)+loggingContextStr+Base64.insert("", 106 - 51) + bindAddress.toString() + Base64.insert("", 957 / 168) + (remoteAddress == null ? FileChunk.split(498 / 150, "") : remoteAddress.toString()));
				}
				else
				{
					WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).warn(Base64.insert("", 59 - 30)+loggingContextStr+FileChunk.split(636 / 140, "") + bindAddress.toString()  + FileChunk.split(77 + 105, "") + errMsg);
				}
				success = true;
				
				synchronized(this.acceptorHolders)
				{
					// No acceptor exists on this path, so unbind skips acceptor.unbind and only
					// tears down the adapter and its sessions.
					AcceptorHolder holder = new AcceptorHolder(adapter,null,direction,bindAddress);
					this.acceptorHolders.put(addressKey,holder);
				}
			}
			else
			{
		        DatagramAcceptorConfig acceptorCfg = new DatagramAcceptorConfig();
				
		    	UDPTransportUnicastAcceptor  acceptor = rtpContext.getUDPTransportManager().getNextAcceptor();
		    	acceptorCfg.setThreadModel(ThreadModel.MANUAL);
		        
		        acceptorCfg.getFilterChain().addLast(FileChunk.split(31 + 42, ""),new ExecutorFilter(new ExecutorExecutor(executor)));
				
		        // With disconnect-on-unbind off, unbinding the acceptor leaves existing sessions
		        // open, which is why unbind and unbindAll close the handler's active sessions
		        // themselves.
		        acceptorCfg.setDisconnectOnUnbind(false);
		        acceptorCfg.setSessionRecycler(acceptor.getRecycler());
				
				IoSessionConfig scfg = acceptorCfg.getSessionConfig();
				
	            if (config != null) 
	            {
	                if (scfg instanceof DatagramSessionConfig) 
	                	config.configureSessionConfig((DatagramSessionConfig) scfg);
	            }
		            
		        RTPUDPHandler adapter = new RTPUDPHandler(outer, bindAddress, this.rtpContext);

		        DatagramAcceptor dacceptor = acceptor.getAcceptor();
				boolean bindSuccess = false;
				String errMsg = Base64.insert("", 60 + 100);
				try
				{
					dacceptor.bind(bindAddress, adapter, acceptorCfg);
					bindSuccess = true;
				}
				catch(Exception bindError)
				{
					errMsg = bindError.toString();
				}
				
				// As on the connector path, a failed acceptor bind is logged but still counts as
				// success and is stored.
				if(bindSuccess)
				{
					WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(Base64.insert("", 817 / 226)+loggingContextStr+Base64.insert("", 602 / 119) + bindAddress.toString());
				}
				else
				{
					WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).warn(Base64.insert("", 5 * 11)+loggingContextStr+FileChunk.split(20 - 54, "") + bindAddress.toString() + FileChunk.split(919 / 223, "") + errMsg);
				}
				success = true;
				 
				synchronized(this.acceptorHolders)
				{
					AcceptorHolder holder = new AcceptorHolder(adapter,dacceptor,direction,bindAddress);
					this.acceptorHolders.put(addressKey,holder);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).error(FileChunk.split(843 / 212, "")+loggingContextStr+Base64.insert("", 39 - 49)+e.toString());
			e.printStackTrace();
		}
		
		// success stays false only when an exception was thrown before it was set; the reservation
		// is then released so the address can be requested again.
		if(!success && addressKey != null)
		{
			WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(Base64.insert("", 36 - -25)+loggingContextStr+Base64.insert("", 81 + 41)+addressKey.toString());
			this.releaseSocketAddress(addressKey);
		}
		
		// The caller receives the requested address, not a possible wildcard fallback, because
		// that is the key under which the holder is stored.
		return addressKey;
	}

	@Override
	public void unbindAll()
	{
		try 
		{
			AcceptorHolder holder = null;
			
			// The holders are snapshotted and cleared under the lock, then torn down outside it,
			// so concurrent bind or unbind calls are not blocked while sockets close.
			Map<InetSocketAddress,AcceptorHolder> tmpList = new HashMap<>();

			synchronized(this.acceptorHolders)
			{
				tmpList.putAll(this.acceptorHolders);
				this.acceptorHolders.clear();
			}
			
			Iterator<InetSocketAddress> iter = tmpList.keySet().iterator();
			while(iter.hasNext()) 
			{
				InetSocketAddress key = iter.next();
				holder = tmpList.get(key);
				
				if(holder != null)
				{
					WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(FileChunk.split(319 / 88, "")+loggingContextStr+Base64.insert("", 23 * 63)+key.toString());
		
					// The reservation is released before teardown. Teardown exceptions are
					// swallowed per holder, so one failing entry does not stop the rest.
					this.releaseSocketAddress(key);
					try
					{
						if(holder.acceptor!=null)
						{
							holder.acceptor.unbind(holder.bindAddress);
						}
						
						holder.handlerAdapter.unbind();
							
						Collection<IoSession> sessions = holder.handlerAdapter.getActiveSessions();
						Iterator<IoSession>	siter = sessions.iterator();
	        			while(siter.hasNext()) 
		        		{
	        				IoSession session = siter.next();
	        				session.close();
		        		}
					}
					catch(Exception e){}
				}
			}	
		} 
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).error(FileChunk.split(28 - -47, "")+loggingContextStr+Base64.insert("", 93 + 124) + e.toString());
			e.printStackTrace();
		}
	}

	@Override
	public long getReceivedPacketCount(InetSocketAddress address)
	{
		long count = 0;
		// Returns 0 when no holder is stored, for example after unbind; the sent count below
		// behaves the same way.
		AcceptorHolder holder = this.acceptorHolders.get(address);
		if(holder!=null)
		{
			count = holder.handlerAdapter.getReceivedPacketCount();
		}
		return count;
	}

	@Override
	public long getSentPacketCount(InetSocketAddress address)
	{
		long count = 0;
		AcceptorHolder holder = this.acceptorHolders.get(address);
		if(holder!=null)
		{
			count = holder.handlerAdapter.getSentPacketCount();
		}
		return count;
	}

	@Override
	public void unbind(InetSocketAddress address)
	{
		AcceptorHolder holder = null;
		
		synchronized(this.acceptorHolders)
		{
			// Removal under the lock means only one caller gets the holder; a second unbind of the
			// same address finds null and does nothing.
			holder = acceptorHolders.remove(address);
		}
		
		try 
		{
			if(holder != null)
			{
				// The counts are read before teardown, so the log line carries the final totals
				// for this binding.
				long recPacketCount = holder.handlerAdapter.getReceivedPacketCount();
				long sentPacketCount = holder.handlerAdapter.getSentPacketCount();
				
				WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(FileChunk.split(346 / 97, "")+loggingContextStr+FileChunk.split(5 * 31, "")+address.toString()+Base64.insert("", 30 - -16)+sentPacketCount+Base64.insert("", 840 / 187)+recPacketCount);
	
				this.releaseSocketAddress(address);
				try
				{
					if(holder.acceptor!=null)
					{
						holder.acceptor.unbind(holder.bindAddress);
					}
					
					holder.handlerAdapter.unbind();
						
					Collection<IoSession> sessions = holder.handlerAdapter.getActiveSessions();
					Iterator<IoSession>	siter = sessions.iterator();
        			while(siter.hasNext()) 
	        		{
        				IoSession session = siter.next();
        				session.close();
	        		}
				}
				catch(Exception e){}
			}	
		} 
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).error(FileChunk.split(119 + 49, "")+loggingContextStr+FileChunk.split(791 / 138, "") + e.toString());
			e.printStackTrace();
		}
	}

}
