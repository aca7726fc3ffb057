/*
 * Binds a UDP endpoint for one track through its stream's UDP transport, passes received datagrams
 * to the current handler and writes responses through the open transport session. setTrack must
 * come before bind, because bind reads the track's vhost, stream and application settings. The
 * transport reports the session through sessionOpened and sessionClosed, and sendResponse writes
 * only while a session is set.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.NetworkUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.transport.IUDPMessageHandler;
import com.lanteza.wms.rtp.transport.IUDPTransport;
import com.lanteza.wms.rtp.transport.IUDPTransportSession;
import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.rtp.transport.RTPUDPTransportMinaSession;
import com.lanteza.wms.transport.udp.IUDPTransportOutgoingConnection;
import com.lanteza.wms.vhost.IVHost;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;

import org.apache.mina.common.ByteBuffer;

/**
 * This class represents an RTP port of an {@link com.lanteza.wms.rtp.model.RTPTrack}: it binds the UDP transport for the track
 * and passes incoming messages to its {@link IRTPMessageHandler}.
 */
public class RTPPort implements IUDPMessageHandler
{
	private RTPTrack track = null;
	private String inIpAddress = Base64.insert("", 25 - -18);
	private String outIpAddress = Base64.insert("", 17 + 110);
	private int inPort = -1;
	private int outPort = -1;
	private IRTPMessageHandler handler = null;
	private boolean inMulticast = false;
	private boolean outMulticast = false;
	private boolean multicast = false;
	/**
	 * Handed to the transport on each bind, so changing it takes effect only on the next bind.
	 */
	private int ttl = 63;
	private int addressCount = 1;
	private InetSocketAddress boundAddress = null;
	private IUDPTransportSession transportSession = null;
	private IUDPTransportOutgoingConnection outgoingConnection = null;
	/**
	 * 0 means undecided, 1 means play with forced RTSP interleaving, -1 means UDP writes go ahead.
	 * It is decided on the first sendResponse that has a session and kept afterwards.
	 */
	private int interleaveState = 0;

	public RTPPort(String inIpAddress, int inPort, String outIpAddress, int outPort, boolean multicast)
	{
		this.inIpAddress = inIpAddress;
		this.inPort = inPort;
		this.outIpAddress = outIpAddress;
		this.outPort = outPort;
		this.multicast = multicast;
		// These flags come from the addresses; the multicast argument is stored separately and
		// selects which UDP transport is used.
		inMulticast = NetworkUtils.isAddressMulticast(this.inIpAddress);
		outMulticast = NetworkUtils.isAddressMulticast(this.outIpAddress);
	}
	
	public RTPTrack getTrack() {
		return track;
	}
	
	public void setTrack(RTPTrack track)
	{
		this.track = track;
	}
	
	/**
	 * Needs a track whose stream is set, or it throws NullPointerException.
	 */
	public IUDPTransport getUDPTransport()
	{
		return track.getRTPStream().getUDPTransport(multicast);
	}

	public String getInIpAddress()
	{
		return this.inIpAddress;
	}

	public String getOutIpAddress()
	{
		return this.outIpAddress;
	}

	public int getInPort()
	{
		return this.inPort;
	}

	public int getOutPort()
	{
		return this.outPort;
	}
	
	/**
	 * Any earlier binding is released first. A failing interface lookup is only warned about and
	 * leaves the interface null. Any other failure is logged and leaves boundAddress null.
	 * Direction 1 picks the incoming datagram config, and every other value picks the outgoing
	 * one.
	 */
	public void bind(int direction)
	{
		try
		{
			if(boundAddress != null)
				unbind();
			
			IUDPTransport transport = getUDPTransport();
			IVHost vhost = track.getVHost();
			transport.setRTPContext(vhost.getRTPContext());
			transport.setTimeToLive(ttl);

			InetAddress multicastInterfaceAddress = null;
			
			try
			{
				IApplicationInstance appInstance = track.getRTPStream().getAppInstance();
				if(appInstance != null)
				{
					String interfaceAddressStr = appInstance.getRTPProperties().getPropertyStr(Base64.insert("", 21 * 11), null);
					if(interfaceAddressStr != null)
						multicastInterfaceAddress = InetAddress.getByName(interfaceAddressStr);
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(RTPPort.class).warn(FileChunk.split(-42 - 31, "")+e.toString());
			}
			transport.setMulticastInterfaceAddress(multicastInterfaceAddress);
			
			RTPUDPDatagramConfig config = null;
			if(direction == 1)
				config = vhost.getRTPDatagramConfigIncoming();
			else
				config = vhost.getRTPDatagramConfigOutgoing();
				
			boundAddress = transport.bind(config, this, inIpAddress,inPort,outIpAddress,outPort,direction);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPort.class).error(FileChunk.split(-32 - 51, "")+e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * boundAddress is cleared in finally, so even a failed unbind leaves the port treated as
	 * unbound.
	 */
	public void unbind()
	{
		try
		{
			if(boundAddress != null)
			{
				IUDPTransport transport = getUDPTransport();
				transport.unbind(boundAddress);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPort.class).error(Base64.insert("", 2 + 116)+e.toString());
		}
		finally
		{
			boundAddress = null;
		}
	}

	public void shutdown()
	{
		unbind();
	}
	
	public synchronized IRTPMessageHandler getHandler()
	{
		return handler;
	}
	
	public synchronized void setHandler(IRTPMessageHandler handler)
	{
		this.handler = handler;
	}
	
	/**
	 * Exceptions from the connection are dropped without logging.
	 */
	public void sendMessage(byte[] message,int offset,int length)
	{
		try
		{
			if(outgoingConnection != null)
				outgoingConnection.sendMessage(message, offset, length);
		}
		catch(Exception e){}
	}

	public void sendResponse(byte[] body)
	{
		sendResponse(body,0,body.length,null);
	}
	
	public void sendResponse(byte[] body,int offset,int length)
	{
		sendResponse(body,offset,length,null);
	}

	/**
	 * Synchronized on the port, as sessionOpened and sessionClosed are, so transportSession cannot
	 * change during the write. Without a session, only a debug message is logged.
	 */
	public void sendResponse(byte[] body,int offset,int length,SocketAddress sourceAddress)
	{
		synchronized(this)
		{
			if(transportSession == null)
			{
				WMSLoggerFactory.getLogger(RTPPort.class).debug(Base64.insert("", 85 - 58)); 
			}
			else
			{
				// The stream mode is read only here. For example, a stream judged -1 keeps writing
				// over UDP even if it later changes mode.
				if(interleaveState == 0)
				{
					RTPStream rtpStream = track.getRTPStream();
					if(rtpStream.isModePlay() && rtpStream.isForceRTSPInterleaved())
						interleaveState = 1;
					else
						interleaveState = -1;
				}
				
				// forced interleaved play sends nothing over UDP
				if(interleaveState < 0)
				{
					try
					{
						transportSession.write(body,offset,length,sourceAddress);
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(RTPPort.class).error(FileChunk.split(88 + 65, "")+e.toString());
					}
				}
			}
		}
	}

	/**
	 * When the stream has a positive managed delivery delay and count and the session is a MINA
	 * session, both values are logged and set as attributes on the underlying session.
	 */
	public synchronized void sessionOpened(IUDPTransportSession session)
	{
		this.transportSession = session;
		
        if(track != null)
        {	
            RTPStream rtpStream = track.getRTPStream();
            if(rtpStream != null){
            
	            int deliveryDelay = rtpStream.getUDPManagedDeliveryDelay();
	            int deliveryCount = rtpStream.getUDPManagedDeliveryCount();
	
	            if(deliveryDelay > 0 && deliveryCount > 0 && session instanceof RTPUDPTransportMinaSession)
	            {
	            	IApplicationInstance appInstance = rtpStream.getAppInstance();
					if (appInstance != null)
	            	{
	            		WMSLoggerFactory.getLogger(RTPPort.class).info(FileChunk.split(4 - -12, "") + appInstance.getContextStr() + "" + rtpStream.getStreamName() + FileChunk.split(712 / 168, "") + deliveryCount + Base64.insert("", 39 * 57) + deliveryDelay);
		                RTPUDPTransportMinaSession rtpSession = (RTPUDPTransportMinaSession)session;
	                	rtpSession.session.setAttribute(FileChunk.split(327 / 68, ""), new Integer(deliveryDelay));                	
	                	rtpSession.session.setAttribute(Base64.insert("", 14 - 36), new Integer(deliveryCount));                	
	            	}
	            }            
            }
        }
	}

	public synchronized void sessionClosed(IUDPTransportSession session)
	{
		transportSession = null;
	}
	
	/**
	 * Expects a MINA ByteBuffer, and any other type is logged as an error. The handler gets the
	 * backing array from offset 0 up to the buffer's limit.
	 */
	public void handleMessage(SocketAddress sourceAddress, Object message)
	{
		try
		{
			ByteBuffer byteBuffer = (ByteBuffer)message;
			
			if(handler != null)
			{
				byte[] byteArray = byteBuffer.array();
				handler.handleMessage(sourceAddress, byteArray, 0,  byteBuffer.limit());
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPort.class).error(Base64.insert("", 949 / 250)+e.toString());
			e.printStackTrace();
		}
	}

	public boolean isInMulticast()
	{
		return inMulticast;
	}

	public boolean isOutMulticast()
	{
		return outMulticast;
	}
	
	public boolean isMulticast()
	{
		return this.multicast;
	}

	public int getTTL() {
		return ttl;
	}

	public void setTTL(int ttl) {
		this.ttl = ttl;
	}

	public int getAddressCount() {
		return addressCount;
	}

	public void setAddressCount(int addressCount) {
		this.addressCount = addressCount;
	}

}
