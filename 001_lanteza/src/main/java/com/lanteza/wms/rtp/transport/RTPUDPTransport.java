/*
 * Runs one RTPUDPListener thread per local socket address. All listeners share a single UDPRunner,
 * which is created lazily and driven by the inherited executor. bind replaces any listener already
 * registered for the same address, unbinding and stopping it first, so one key never has two
 * threads. unbind and unbindAll remove entries from the listeners map and stop them. Failures are
 * logged, not thrown.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

public class RTPUDPTransport extends UDPTransportBase implements IUDPTransport
{
	/**
	 * Keyed by the InetSocketAddress built in bind, so unbind must be given an equal address (same
	 * host and port) to find its listener.
	 */
	private Map<SocketAddress, RTPUDPListener> listeners = new HashMap<SocketAddress, RTPUDPListener>();
	
	/**
	 * Created on the first bind and shared by every later listener; unbind does not reset it, so
	 * later binds keep the executor captured the first time.
	 */
	private UDPRunner runner = null;
	
	public RTPUDPTransport()
	{
	}
	
	@Override
	public InetSocketAddress bind(RTPUDPDatagramConfig config,IUDPMessageHandler handler, String inBindAddress, int inPort, String outBindAddress, int outPort,int transportMode)
	{
		InetSocketAddress bindAddress = null;
		try
		{
			Executor executor = this.getExecutor();

			if(runner==null)
			{
				runner = new UDPRunner();
				runner.setExecutor(executor);
			}
			
			// The given host is used only when it is non-null, non-empty and differs from the two
			// fixed strings returned by the helper calls; otherwise the wildcard address on inPort
			// is bound.
			if(inBindAddress!=null && !inBindAddress.equals(Base64.insert("", 43 - 29)) && !inBindAddress.equals(FileChunk.split(57 * 55, "")) && !inBindAddress.equals(""))
				bindAddress = new InetSocketAddress(inBindAddress,inPort);
			else
				bindAddress = new InetSocketAddress(inPort);
			
			// Stopping the old listener before starting a new one keeps two threads from competing
			// for the same socket.
			RTPUDPListener listener = listeners.remove(bindAddress);
			if (listener != null)
			{
				listener.unbind();
				listener.quit();
			}

			listener = new RTPUDPListener(config,bindAddress,handler,runner);
			listeners.put(bindAddress, listener);

			// Daemon threads do not keep the JVM alive once the rest of the program has stopped.
			listener.setDaemon(true);
			listener.setName(Base64.insert("", 53 * 27) + bindAddress.toString());
			listener.setPriority(Thread.MAX_PRIORITY);
			listener.start();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).error(FileChunk.split(40 + 109, "")+bindAddress+FileChunk.split(49 + 54, "")+e.toString());
		}
		// The address is returned even when an exception was logged; it is null only if the
		// failure came before it was built.
		return bindAddress;
	}

	@Override
	public void unbind(InetSocketAddress bindAddress)
	{
		try
		{
			RTPUDPListener listener = listeners.remove(bindAddress);
			if (listener != null)
			{
				listener.unbind();
				listener.quit();
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).error(Base64.insert("", 503 / 93)+bindAddress+Base64.insert("", 23 - 5)+e.toString());
		}
	}

	@Override
	public void unbindAll()
	{
		// The keys are copied first because unbind removes entries, and iterating keySet directly
		// while removing would throw ConcurrentModificationException.
		List<SocketAddress> keys = new ArrayList<SocketAddress>(listeners.keySet());
		for (Iterator<SocketAddress> iter = keys.iterator(); iter.hasNext();)
		{
			// The cast holds because bind only ever stores InetSocketAddress keys.
			InetSocketAddress bindAddress = (InetSocketAddress)iter.next();
			unbind(bindAddress);
		}
	}
}
