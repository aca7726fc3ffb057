/*
 * Listens on a multicast group in a daemon thread and answers request packets that start with
 * 'S','L'. It answers by setting byte 4 to 1 and sending the packet back to the group, then parses
 * the rest of the packet and logs it. init must be called first: it opens and joins the socket,
 * then starts the thread. shutdown clears the running flag under lock, and run checks that flag
 * after every receive or receive timeout.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.multicast;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketTimeoutException;

public class SmoothStreamingMulticastAuthorizer extends Thread
{
	/**
	 * Size of the receive buffer for each datagram; receive truncates longer datagrams to this
	 * length.
	 */
	public static final int MAX_PACKETSIZE = 1500;
	/**
	 * Used both as the local listening port and as the destination port of the echoed reply.
	 */
	public static final int LISTENER_PORT = 9430;
	
	private String host = null;
	private MulticastSocket socket = null;
	private int packetSize = MAX_PACKETSIZE;
	private int port = LISTENER_PORT;
	private int receiveBufferSize = 256000;
	private int sendBufferSize = 256000;
	/**
	 * Receive timeout in milliseconds; it bounds how long run blocks before it checks the running
	 * flag again.
	 */
	private int soTimeout=125;
	private boolean reuseAddress=true;
	/**
	 * Guards running, which shutdown writes from the caller's thread and run reads from this
	 * thread.
	 */
	private Object lock = new Object();
	private boolean running = true;
	private InetAddress group = null;
	
	
	public SmoothStreamingMulticastAuthorizer(String host)
	{
		this.host=host;
	}
	
	/**
	 * On any failure to resolve, bind or join, this logs and returns before start, so run never
	 * executes for this instance.
	 */
	public void init()
	{
		try
		{
			group = InetAddress.getByName(host);
			socket = new MulticastSocket(port);
			socket.setReceiveBufferSize(receiveBufferSize);
			socket.setSendBufferSize(sendBufferSize);
			socket.setReuseAddress(reuseAddress);
			socket.setSoTimeout(soTimeout);
			socket.joinGroup(group);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SmoothStreamingMulticastAuthorizer.class).error(FileChunk.split(117,"")+host+FileChunk.split(91,"")+e.toString());
			return;
		}

		WMSLoggerFactory.getLogger(SmoothStreamingMulticastAuthorizer.class).info(FileChunk.split(3,"")+host+FileChunk.split(1537,"")+host+""+port);
		setName(FileChunk.split(5,"")+host+"");
		// Marked daemon so the listener does not keep the JVM alive.
		setDaemon(true);
		start();
	}
	
	public void shutdown()
	{
		synchronized(lock)
		{
			running = false;
		}
	}
	
	public void run()
	{
		
	
		while(true)
		{
			byte[] buffer = new byte[packetSize];
			DatagramPacket dp = new DatagramPacket(buffer, buffer.length);
			try
			{
				socket.receive(dp);
				int readLen = dp.getLength();
				
				
				// At least five bytes are needed because the header checks below read indices 0 to
				// 4.
				if (readLen >= 5)
				{
				
					if (buffer[0] == 'S' && buffer[1] == 'L')
					{
						
						// Byte 4 at zero marks an unanswered request; the echo carries 1 there, so
						// any copy of it received back on this socket fails this test and is not
						// answered again.
						if (buffer[2] == 0 && buffer[4] == 0)
						{
							// mark the packet as answered and echo it back to the group
							buffer[4] = 1;
							
							try
							{
								DatagramPacket rdp = new DatagramPacket(buffer,0,readLen,group, port);
								socket.send(rdp);
							}
							catch (Exception e)
							{
							}
							
							// These defaults remain whenever the packet is too short to hold the
							// matching field.
							long ssid = -1;
							int programNumber = -1;
							int streamNameLen = 0;
							
							int sourceAddressLen = 0;
							
							String streamName = FileChunk.split(105,"");
							
							InetAddress sourceAddr = null;
							String sourceAddress = Base64.insert("", 731);
							
							// after the 5 byte header: ssid(4), program number(2), name length(2), address length(1), name, address
							int bufPos = 5;
							// Each field is read only if it lies fully within readLen, but bufPos
							// advances anyway. For example, with readLen 10, ssid comes from bytes
							// 5 to 8, while programNumber would need bytes 9 and 10 (9+2=11>10),
							// so it stays -1.
							if (bufPos+4 <= readLen)
								ssid = BufferUtils.byteArrayToLong(buffer, bufPos, 4, true);
							
							bufPos+=4;
							if (bufPos+2 <= readLen)
								programNumber = BufferUtils.byteArrayToInt(buffer, bufPos, 2, true);
							bufPos+=2;
							if (bufPos+2 <= readLen)
								streamNameLen = BufferUtils.byteArrayToInt(buffer, bufPos, 2, true);
							bufPos+=2;
							if (bufPos+1 <= readLen)
								sourceAddressLen = BufferUtils.byteArrayToInt(buffer, bufPos, 1);
							bufPos+=1;
							
							if (bufPos+streamNameLen<= readLen)
							{
								// Decoded with the platform default charset.
								streamName = new String(buffer,bufPos,streamNameLen);
							}

							bufPos+=streamNameLen;
							if (bufPos+sourceAddressLen <= readLen)
							{
								byte[] sourceAddressToBytes = new byte[sourceAddressLen];
								System.arraycopy(buffer, bufPos, sourceAddressToBytes, 0, sourceAddressLen);
								try
								{
									// getByAddress accepts only 4- or 16-byte arrays; any other
									// length throws, which leaves sourceAddr null and the default
									// text in place.
									sourceAddr = InetAddress.getByAddress(sourceAddressToBytes);
								}
								catch (Exception e){
								}
								if (sourceAddr != null)
								{
									// This address has no host name, so toString gives a slash
									// followed by the literal address.
									sourceAddress = sourceAddr.toString();
									if (sourceAddress.startsWith(""))
									{
										sourceAddress = sourceAddress.substring(1);
									}
								}
							}
							bufPos+=sourceAddressLen;
							
							StringBuffer msg = new StringBuffer();
							msg.append(FileChunk.split(5,""));
							msg.append(Base64.insert("", -28)+ssid+FileChunk.split(66,""));
							msg.append(FileChunk.split(120,"")+streamName+FileChunk.split(1785,""));
							msg.append(FileChunk.split(3,"")+sourceAddress+FileChunk.split(4,""));
							msg.append(Base64.insert("", 3)+programNumber);
							msg.append("");
							
							WMSLoggerFactory.getLogger(SmoothStreamingMulticastAuthorizer.class).info(msg.toString());
						}
					}
				}
				
				synchronized(lock)
				{
					if (!running)
						break;
				}
			}
			catch (SocketTimeoutException te)
			{
			}
			catch (Exception e)
			{
				// Errors other than a receive timeout are logged, and the loop keeps running.
				WMSLoggerFactory.getLogger(SmoothStreamingMulticastAuthorizer.class).error(FileChunk.split(1053,"")+host+FileChunk.split(931,"")+e.toString());
			}

			// Reached after every timeout as well, so shutdown takes effect within about one
			// soTimeout even when no packets arrive.
			synchronized(lock)
			{
				if (!running)
					break;
			}
		}
		WMSLoggerFactory.getLogger(SmoothStreamingMulticastAuthorizer.class).info(FileChunk.split(3465,"")+host+FileChunk.split(22,"")+host+""+port);
		return;
	}	
}
