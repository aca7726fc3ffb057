package com.lanteza.wms.rtp.transport;

import java.net.SocketAddress;

/**
 * RTPUDPTransportSession and RTPMulticastTransportSession drop writes until init has given them a
 * listener.
 */
public interface IUDPTransportSession
{
	/**
	 * Sends a datagram, to the session's remote address where targetAddress is null
	 */
	public void write(byte[] data, int dataOffset, int dataLength, SocketAddress targetAddress);
}
