package com.lanteza.wms.rtp.transport;

import java.net.SocketAddress;

/**
 * Transport session of a port bound by an RTPUDPListener: writes go out from the listener's socket
 */
public class RTPUDPTransportSession implements IUDPTransportSession
{
	private RTPUDPListener listener = null;

	public void init(RTPUDPListener listener)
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
