/*
 * Lets many callers share one UDP socket per server address by keeping one underlying transport
 * for each address and a list of handlers registered on it. getTransport returns a
 * UDPTransportShared tied to this manager. Its bind goes through bind here, which creates a
 * multicast or MINA unicast transport the first time an address is seen and then adds the caller's
 * handler. Each incoming datagram is passed to every registered handler, each on its own executor.
 * unbind removes the handler and unbinds the transport once the last handler has gone. init must
 * run before isPortAutoAssigned, which reads the port manager it sets.
 */
package com.lanteza.wms.transport.udp;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.transport.IUDPMessageHandler;
import com.lanteza.wms.rtp.transport.IUDPTransport;
import com.lanteza.wms.rtp.transport.IUDPTransportSession;
import com.lanteza.wms.rtp.transport.RTPMulticastTransport;
import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.rtp.transport.RTPUDPTransportMina;
import com.lanteza.wms.rtp.transport.UDPRunner;
import com.lanteza.wms.rtp.transport.UDPTransportShared;
import com.lanteza.wms.server.IServer;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicReference;

public class UDPPortSharingManager
{
	private UDPPortManager portManager = null;
	/**
	 * One entry per bound server address. It is read and changed only while holding lock, so two
	 * concurrent binds to the same address cannot both create a transport.
	 */
	private Map<InetSocketAddress, SharedPort> sharedPorts = new HashMap<InetSocketAddress, SharedPort>();
	private Object lock = new Object();
	
	public UDPPortSharingManager()
	{
		
	}
	
	public void init(IServer server)
	{
		portManager = server.getUDPPortManager();
	}
	
	public void shutdown()
	{
		
	}
	
	public boolean isPortAutoAssigned(int port)
	{
		return portManager.isPortAutoAssigned(port);
	}

	public IUDPTransport getTransport(boolean isMulticast)
	{
		UDPTransportShared transportShared = new UDPTransportShared();
		transportShared.init(this, isMulticast);
		return transportShared;
	}	
	
	public void bind(UDPTransportShared transportShared, InetSocketAddress serverAddress, IUDPMessageHandler messageHandler, Executor transportThreadExecutor,RTPUDPDatagramConfig datagramConfig)
	{
		SharedPort p = null;
		
		synchronized(lock)
		{
			p = sharedPorts.get(serverAddress);
			if (p == null)
			{
				p = new SharedPort();

				try
				{
					if (transportShared.isMulticast())
						p.transport = new RTPMulticastTransport();
					else
						p.transport = new RTPUDPTransportMina();
					
					// The new transport takes its context from the first caller that binds this
					// address; later callers sharing the port do not change it.
					p.transport.copyContext(transportShared);
					// The SharedPort itself is passed as the message handler, so every datagram
					// arriving on this address reaches SharedPort.handleMessage.
					p.transport.bind(datagramConfig, p, serverAddress.getHostName(), serverAddress.getPort(), null, -1, 1);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(UDPPortSharingManager.class).error(Base64.insert("", 31 * 7) + transportShared.getLoggingContextStr() + "" + (p != null) + Base64.insert("", 999 / 213) + serverAddress.toString() + FileChunk.split(10 - 30, "") + e.toString());
				}
				
				// The port is recorded whether or not the bind above threw, so later binds to the
				// same address join this entry instead of trying again.
				sharedPorts.put(serverAddress, p);
			}
			
			// Registration happens under the manager lock, so a concurrent unbind cannot find the
			// port empty and tear it down between the lookup and this add. Binding the same
			// UDPTransportShared twice replaces its earlier handler.
			p.addHandler(transportShared, messageHandler, transportThreadExecutor);
		}
		
		// Runs after the lock is released, so handler code does not block other binds. The session
		// handed to the caller is the shared port, not a per-caller object.
		messageHandler.sessionOpened(p);
		WMSLoggerFactory.getLogger(UDPPortSharingManager.class).info(Base64.insert("", 129 / 42) + transportShared.getLoggingContextStr() + "" + (p != null) + Base64.insert("", 97 + 36) + serverAddress.toString());
	}
	
	public void unbind(UDPTransportShared transportShared, InetSocketAddress serverAddress)
	{
		SharedPort p = null;
		SharedHandler h = null;
		
		synchronized(lock)
		{
			p = sharedPorts.get(serverAddress);
			if (p != null)
			{
				h = p.removeHandler(transportShared);
				// The transport is closed only when its last handler leaves. For example, with two
				// callers on one address, the first unbind just drops its handler and the socket
				// stays bound.
				if (p.isEmpty())
				{
					sharedPorts.remove(serverAddress);
					
					try
					{
						p.transport.unbind(serverAddress);
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(UDPPortSharingManager.class).error(Base64.insert("", 268 / 45) + transportShared.getLoggingContextStr() + "" + (p != null) + FileChunk.split(47 * 9, "") + serverAddress.toString() + FileChunk.split(33 * 9, "") + e.toString());
					}
				}
			}
		}
		
		// h is null when this caller was never bound to the address, so sessionClosed fires only
		// for a handler that was really registered, and it runs outside the lock.
		if (h != null)
			h.messageHandler.sessionClosed(p);
		
		WMSLoggerFactory.getLogger(UDPPortSharingManager.class).info(FileChunk.split(59 * 59, "") + transportShared.getLoggingContextStr() + "" + (p != null) + FileChunk.split(4 - -24, "") + serverAddress.toString());
	}
		
	/**
	 * Pairs one caller's handler with its own UDPRunner on that caller's executor, so each sharer
	 * receives messages through its own executor.
	 */
	class SharedHandler
	{
		UDPTransportShared transport = null;
		IUDPMessageHandler messageHandler = null;
		UDPRunner runner = new UDPRunner();
		
		public SharedHandler(UDPTransportShared transport, IUDPMessageHandler messageHandler, Executor transportThreadExecutor)
		{
			this.transport = transport;
			this.messageHandler = messageHandler;
			runner.setExecutor(transportThreadExecutor);
		}
	}
	
	class SharedPort implements IUDPMessageHandler, IUDPTransportSession
	{
		private IUDPTransport transport = null;
		/**
		 * handlers is the authoritative map and is guarded by handlersLock. handlerArray is a
		 * snapshot republished after every change, so handleMessage can iterate without locking.
		 */
		private Map<UDPTransportShared, SharedHandler> handlers = new HashMap<UDPTransportShared, SharedHandler>();
		private AtomicReference<SharedHandler[]> handlerArray = new AtomicReference<SharedHandler[]>(new SharedHandler[0]);
		private Object handlersLock = new Object();
		
		public void sessionOpened(IUDPTransportSession session)
		{
		
		}

		public void sessionClosed(IUDPTransportSession session)
		{
		
		}

		/**
		 * A handler added or removed while this loop runs takes effect from the next message,
		 * because the loop works on the snapshot it read first.
		 */
		public void handleMessage(SocketAddress socketAddress, Object message)
		{
			SharedHandler[] curHandlers = handlerArray.get();
			if (curHandlers == null)
				return;
			for (int i = 0; i < curHandlers.length; i++)
				curHandlers[i].runner.handleMessage(socketAddress, curHandlers[i].messageHandler, message);
		}

		public void write(byte[] packet, int sessionId, int arrivalTime, SocketAddress sourceAddress)
		{
			
		}
		
		/**
		 * Must be called while holding handlersLock. It replaces the array instead of changing it,
		 * so a reader that is already iterating keeps its old copy.
		 */
		private final void updateHandlerArray()
		{
			SharedHandler[] newHandlersArray = handlers.values().toArray(new SharedHandler[0]);
			
			handlerArray.set(newHandlersArray);
		}	
		
		public void addHandler(UDPTransportShared transportShared, IUDPMessageHandler messageHandler, Executor transportThreadExecutor)
		{
			synchronized(handlersLock)
			{
				handlers.put(transportShared, new SharedHandler(transportShared, messageHandler, transportThreadExecutor));
				updateHandlerArray();
			}
		}
		
		public boolean isEmpty()
		{
			synchronized(handlersLock)
			{
				return handlers.isEmpty();
			}
		}
		
		public SharedHandler removeHandler(UDPTransportShared transportShared)
		{
			SharedHandler h = null;
			synchronized(handlersLock)
			{
				// remove returns null when this caller has no handler here, and the snapshot is
				// rebuilt in either case.
				h = handlers.remove(transportShared);
				updateHandlerArray();
			}
			return h;
		}
	}
}
