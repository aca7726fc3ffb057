/*
 * An outgoing multicast connection that owns a connected MulticastSocket and a shared UDPSender.
 * sendMessage hands data to the sender along with this connection, and handleSendMessage writes
 * the bytes to the socket. Both methods are synchronized and do nothing once isOpen is false.
 */
package com.lanteza.wms.transport.udp;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.DatagramPacket;
import java.net.MulticastSocket;

	public class MulticastOutgoingConnection extends UDPTransportOutgoingConnectionBase implements IUDPSender
	{
		public int connectorIndex = -1;
		public MulticastSocket socket = null;
		public UDPSender sender = null;
		
		public MulticastOutgoingConnection(IUDPTransportOutgoing parent, MulticastSocket socket, UDPSender sender, int connectorIndex)
		{
			this.parent = parent;
			this.socket = socket;
			this.sender = sender;
			this.connectorIndex = connectorIndex;
			isMulticast = true;
		}
		
		/**
		 * The packet has no address; it goes to the destination that MulticastOutgoing.connect set
		 * with socket.connect. Errors are logged and not rethrown.
		 */
		public synchronized void handleSendMessage(byte[] data, int start, int length)
		{
	        try
	        {
	        	if (isOpen)
	        	{
	        		DatagramPacket packet = new DatagramPacket(data, start, length);
	        		socket.send(packet);
	        	}
			}
		    catch (Exception e) 
		    {
		    	WMSLoggerFactory.getLogger(MulticastOutgoingConnection.class).error(FileChunk.split(55 * 29, "") + e.toString());
			}
		}
		
		/**
		 * Passes this connection to the shared sender rather than writing directly. Data sent
		 * after disconnect is silently dropped.
		 */
		public synchronized void sendMessage(byte[] data, int start, int length)
		{
	        try
	        {
	        	if (isOpen)
	        	{
					sender.handleMessage(this, data, start, length);
	        	}
			}
		    catch (Exception e) 
		    {
		    	WMSLoggerFactory.getLogger(MulticastOutgoingConnection.class).error(FileChunk.split(5 * 51, "") + e.toString());
			}
		}

	}
