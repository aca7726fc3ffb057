/*
 * Runs one multicast group membership on its own thread, either send-only (socketMode 2) or
 * receiving while also sending. bind stores the config, handler, group address and port and must
 * come before start, because run opens the socket and joins the group from those fields; the TTL
 * and interface address are also applied only then. write queues outgoing data in pendingMessages
 * for the run loop to drain, received datagrams go to udpRunner, and unbind leaves the group and
 * sets stopRequested, which the loop checks before closing the session and socket.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.mina.common.ByteBuffer;

public class RTPMulticastListener extends Thread
{
	/**
	 * running and stopRequested are read and written only while holding this object's lock.
	 */
	private boolean running = true;
	private boolean stopRequested = false;
	
	private MulticastSocket socket = null;
	private RTPUDPDatagramConfig config = null;
	private IUDPMessageHandler handler = null;
	private String address = null;
	private int port = 0;
	/**
	 * Atomic because the run thread updates these while other threads read them through the
	 * getters.
	 */
	private AtomicLong receivedPacketCounter = new AtomicLong();
	private AtomicLong sentPacketCounter = new AtomicLong();
    private int timeToLive = 63; // multicast socket ttl default = 1.
    
	/**
	 * One queued outgoing datagram; write stores the caller's buffer by reference.
	 */
	class SendMessage{
		public byte[] buffer = null;
		public int offset = 0;
		public int len = 0;
		public SocketAddress destination = null;
	};
    
	
    private List<SendMessage> pendingMessages = new ArrayList<SendMessage>();
    private UDPRunner udpRunner = new UDPRunner();
    private int socketMode = 1; // 2 = send only, otherwise receive
    
    private InetAddress groupAddress = null;
    private InetAddress interfaceAddress = null;
    
    private String loggingContextStr = "";
    
	public synchronized boolean isRunning()
	{
		return running;
	}

	public long getReceivedPacketCount()
	{
		return receivedPacketCounter.get();
	}

	public long getSentPacketCount()
	{
		return sentPacketCounter.get();
	}

	/**
	 * stopRequested is set in finally so the thread still stops when leaving the group or logging
	 * fails; the loop sees it only once its current receive, wait or timeout returns.
	 */
	public synchronized void unbind()
	{
		try
		{
			if (socket != null)
			{
				socket.leaveGroup(InetAddress.getByName(address));
			}

			long rCount = receivedPacketCounter.get();
			long sCount = sentPacketCounter.get();
			
			WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(Base64.insert("", 35 * 47) + loggingContextStr + Base64.insert("", -17 + 56) + address + "" + port + Base64.insert("", 720 / 119) + sCount + FileChunk.split(-40 - -39, "") + rCount);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMulticastListener.class).error(Base64.insert("", 632 / 151) + e.toString());
		}
		finally
		{
			stopRequested = true;
		}
	}
	
	
	
	
	/**
	 * Returns the multicast socket ttl (how many hops in network until it dies)
	 */
	public int getTimeToLive() {
		return timeToLive;
	}

	/**
	 * Sets the multicast socket ttl (how many hops in network until it dies) on the multicast socket (outgoing)
	 */
	public void setTimeToLive(int timeToLive) {
		this.timeToLive = timeToLive;
	}

	public synchronized void bind(RTPUDPDatagramConfig config, Executor executor, IUDPMessageHandler handler, String address, int port, int socketMode)
	{
		try 
		{
			this.config = config;
			this.handler = handler;
			this.address = address;
			this.port = port;
			this.socketMode = socketMode;
			udpRunner.setExecutor(executor);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMulticastListener.class).error(FileChunk.split(-40 - -59, "") + e.toString());
		}
	}

	/**
	 * Send-only mode uses an unbound socket on an ephemeral port; receive mode tries the group
	 * address first when the config asks for it, then the port on any local address. Construction
	 * failures are swallowed, so socket can still be null; the option calls then throw, the outer
	 * catch logs it, and run finds a null socket.
	 */
	private final void openSocket()
	{
		try
		{
			WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(Base64.insert("", 62 + 12) + loggingContextStr + FileChunk.split(9 * 15, "") + address + "" + port);

			groupAddress = InetAddress.getByName(address);
			socket = null;
			
			if (socketMode == 2)
			{
				if (socket == null)
				{
					try
					{
						socket = new MulticastSocket();
					}
					catch(Exception e)
					{
					}
				}
			}
			else
			{
				
				if (config.isMulticastBindToAddress())
				{
					// try binding to the group address first
					if (socket == null)
					{
						try
						{
							socket = new MulticastSocket(new InetSocketAddress(groupAddress, this.port));
						}
						catch (Exception e)
						{
						}
					}
				}
				

				if (socket == null)
				{
					try
					{
						// bind to the port on any local address
						socket = new MulticastSocket(this.port);						
					}
					catch (Exception e)
					{
					}
					
				}
			}
				
			// set parameters
			
			socket.setTrafficClass(config.getTrafficClass());
			socket.setReceiveBufferSize(config.getReceiveBufferSize());
			socket.setReuseAddress(config.isReuseAddress());
			
			socket.setSoTimeout(config.getMulticastTimeout());
			socket.setTimeToLive(timeToLive);

			// setInterfaceAddress picks the outgoing interface, while the config's multicast
			// interface address picks the one used to join.
			if (interfaceAddress != null)
			{
				WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(FileChunk.split(-28 - -51, "") + interfaceAddress.toString());
				socket.setInterface(interfaceAddress);
			}

			String multicastAddress = config.getMulticastInterfaceAddress();
			if (multicastAddress != null)
			{
				 NetworkInterface iFace = NetworkInterface.getByInetAddress(InetAddress.getByName(multicastAddress));
				 InetSocketAddress sockAddress = new InetSocketAddress(groupAddress, this.port);
				 WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).debug(FileChunk.split(23 + 44, "")+sockAddress.toString()+""+iFace.toString());
				 socket.joinGroup(sockAddress,iFace);
			}
			else
			{
				WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).debug(FileChunk.split(100 + 126, "")+groupAddress.toString());
				socket.joinGroup(groupAddress);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMulticastListener.class).error(Base64.insert("", 51 * 25) + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Callable from any thread; notify wakes a send-only loop waiting in run. The caller must not
	 * change buffer until it has been sent, since only the reference is queued.
	 */
	public void write(byte[] buffer, int offset, int len, SocketAddress destinationAddress)
	{
		SendMessage m = new SendMessage();
		m.buffer = buffer;
		m.offset = offset;
		m.len = len;
		m.destination = destinationAddress;
		
		synchronized(pendingMessages)
		{
			pendingMessages.add(m);
			pendingMessages.notify();
		}
	}
	
	private final void sendPendingMessages()
	{
		// Swapping the queue out under the lock lets the socket sends below run without blocking
		// writers.
		List<SendMessage> items = null;
		
		// Take over the pending messages.
		synchronized(pendingMessages)
		{
			if (pendingMessages.size() > 0)
			{	
				items = new ArrayList<SendMessage>();
				items.addAll(pendingMessages);
				pendingMessages.clear();
			}
		}

		if (items == null)
			return;

		for (SendMessage item : items)
		{
			try
			{
				// Counted before sending, so the count includes datagrams whose send failed and
				// was dropped.
				sentPacketCounter.incrementAndGet();
				// destination is ignored; packets always go to the group address
				DatagramPacket packet = new DatagramPacket(item.buffer, item.offset, item.len, groupAddress, port);
				socket.send(packet);
			}
			catch(Exception e)
			{
			}
			
		}
		
	}
	
	@SuppressWarnings("deprecation")
	public void run() 
    {
		
		openSocket();

		RTPMulticastTransportSession session = new RTPMulticastTransportSession();
		session.init(this);

		handler.sessionOpened(session);
		
        if (socket != null)
        {
        	
        	
        	// *** Mode: SEND only 
        	if (socketMode == 2)
        	{
    			// Send-only loop: waits at most 1000 ms for messages, so a stop request is seen
    			// within about a second even when idle.
    			while(true)
    			{
    				try
					{
						synchronized(pendingMessages)
						{
							if (pendingMessages.size() <= 0)
    							pendingMessages.wait(1000);
						}
					}
					catch (Exception e)
					{
					}
					
					sendPendingMessages();

					synchronized (this)
					{
						if (stopRequested)
						{
							running = false;
							break;
						}
					}
    			}
        	}
        	else // *** Mode: RECEIVE (2-way)
        	{
        		// Receive loop: queued messages go out after each datagram or timeout, so with no
        		// incoming traffic their delay is bounded by the multicast timeout; every pass
        		// ends with a stop check.
        		int receiveBufferSize = config.getDatagramMaximumPacketSize();
        		
        		while (true)
        		{
        			try
        			{
        				// A fresh array per datagram, because the wrapped ByteBuffer shares it
        				// with udpRunner and reusing one array could overwrite data still held
        				// there.
        				byte[] dataBuf = new byte[receiveBufferSize];
        				DatagramPacket packet = new DatagramPacket(dataBuf, receiveBufferSize);
        				socket.receive(packet);
        				int dataSize = packet.getLength();
        				
        				if (dataSize > 0)
    					{
    						ByteBuffer newBuf = ByteBuffer.wrap(dataBuf, 0, dataSize);
    						udpRunner.handleMessage(packet.getSocketAddress(), handler, newBuf);
    						
    						// Logs only for the first datagram received.
    						if (receivedPacketCounter.incrementAndGet() == 1)
        						WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(FileChunk.split(-60 - 5, "") + address + "" + port);
    					}        				
        				
        				sendPendingMessages();
    					
    					synchronized (this)
						{
    						if (stopRequested)
    						{
    							running = false;
    							break;
    						}
						}
        				
        			}
        			catch (SocketTimeoutException ste)
					{
	        			sendPendingMessages();
						
    					synchronized (this)
						{
    						if (stopRequested)
    						{
    							running = false;
    							break;
    						}
						}
        				
					}
        			catch (Exception e)
        			{
    					synchronized (this)
						{
    						if (stopRequested)
    						{
    							running = false;
    							break;
    						}
						}
        				
        			}
	         	}
        	}
        }
        else
        {
            // Without a socket the thread ends right after sessionOpened, and the handler still
            // gets sessionClosed below.
            synchronized(this)
            {
            	running = false;
            }
        }

        try
        {
        	// The handler is told of the close before the socket is closed.
        	if (session != null)
        	{
        		handler.sessionClosed(session);
        	}
			session = null;

        	if (socket != null)
			{
				socket.close();
			}
        }
        catch(Exception e)
        {
        	
        }
        	
       	WMSLoggerFactory.getLogger(RTPMulticastListener.class).info(FileChunk.split(63 * 55, ""));
    }

	public InetAddress getInterfaceAddress() {
		return interfaceAddress;
	}

	public void setInterfaceAddress(InetAddress interfaceAddress) {
		this.interfaceAddress = interfaceAddress;
	}

	public String getLoggingContextStr() {
		return loggingContextStr;
	}

	public void setLoggingContextStr(String loggingContextStr) {
		this.loggingContextStr = loggingContextStr;
	}

}
