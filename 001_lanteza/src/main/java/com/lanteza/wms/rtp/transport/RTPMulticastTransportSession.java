package com.lanteza.wms.rtp.transport;

import java.net.SocketAddress;

/**
 * Transport session of a multicast port: writes go out from the multicast listener's socket
 */
public class RTPMulticastTransportSession implements IUDPTransportSession
{
	private RTPMulticastListener listener = null;

	public void init(RTPMulticastListener listener)
	{
		this.listener = listener;
	}

	public void write(byte[] data, int dataOffset, int dataLength, SocketAddress targetAddress)
	{
		// Before init there is no listener, so the write is dropped silently.
		if (listener != null)
			listener.write(data, dataOffset, dataLength, targetAddress);
	}
}
