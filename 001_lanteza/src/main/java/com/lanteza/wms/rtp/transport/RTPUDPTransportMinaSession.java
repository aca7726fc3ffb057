/*
 * Wraps a MINA IoSession so RTP code can send byte ranges on it, counting each write on the owning
 * RTPUDPHandler. init must be called before write; with a null session, write does nothing.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.SocketAddress;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.BroadcastIoSession;

public class RTPUDPTransportMinaSession implements IUDPTransportSession
{
	public IoSession session = null;
	public RTPUDPHandler  udpHandler = null;
	
	public void init(IoSession session, RTPUDPHandler udpHandler)
	{
		this.session = session;
		this.udpHandler = udpHandler;
	}

	public void write(byte[] data, int dataOffset, int dataLength, SocketAddress targetAddress)
	{
		try
		{
	        if(session != null)
	        {
	        	// Only a BroadcastIoSession can send to an explicit target; otherwise
	        	// targetAddress is ignored and data goes to the session's own peer.
	        	if(targetAddress != null && this.session instanceof BroadcastIoSession)
	        		((BroadcastIoSession)this.session).write(ByteBuffer.wrap(data, dataOffset, dataLength),targetAddress);
	        	else
	        		this.session.write(ByteBuffer.wrap(data, dataOffset, dataLength));
	        	// The count rises once the write call returns without an exception, whether or not
	        	// MINA's asynchronous write later completes.
	        	if(this.udpHandler!=null)
	        		this.udpHandler.incSentPacketCount();
	        }
		} 
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(RTPUDPTransportMinaSession.class).error(Base64.insert("", 41 * 51)+e.toString());
		}
	}
	
}
