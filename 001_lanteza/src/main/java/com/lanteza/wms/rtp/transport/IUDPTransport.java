package com.lanteza.wms.rtp.transport;

import com.lanteza.wms.rtp.model.RTPContext;

import java.net.InetAddress;
import java.net.InetSocketAddress;

public interface IUDPTransport
{
	/**
	 * Binds a port; direction 1 is incoming, 2 outgoing (to outBindAddress:outPort). Returns the
	 * address the port is known by (to unbind it), null if it could not be bound
	 */
	public InetSocketAddress bind(RTPUDPDatagramConfig config, IUDPMessageHandler handler, String inBindAddress, int inPort, String outBindAddress, int outPort, int direction);
	/**
	 * Takes the address that bind returned for the port.
	 */
	public void unbind(InetSocketAddress address);
	public void unbindAll();
	/**
	 * Takes the RTP context, time to live, multicast interface and logging context from the other
	 * transport.
	 */
	public void copyContext(IUDPTransport transport);
	public void setRTPContext(RTPContext rtpContext);
	public RTPContext getRTPContext();
	public void setTimeToLive(int timeToLive);
	public int getTimeToLive();
	public void setMulticastInterfaceAddress(InetAddress multicastInterfaceAddress);
	public InetAddress getMulticastInterfaceAddress();
	public void setLoggingContextStr(String loggingContextStr);
	public String getLoggingContextStr();
	/**
	 * UDPTransportBase returns 0 for both counts unless a subclass overrides them.
	 */
	public long getReceivedPacketCount(InetSocketAddress address);
	public long getSentPacketCount(InetSocketAddress address);
}
