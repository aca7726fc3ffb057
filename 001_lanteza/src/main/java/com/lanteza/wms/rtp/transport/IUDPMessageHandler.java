/*
 * Receives session open and close events and each datagram with the address it came from.
 */
package com.lanteza.wms.rtp.transport;

import java.net.SocketAddress;

public interface IUDPMessageHandler
{
	public void sessionOpened(IUDPTransportSession session);
	public void sessionClosed(IUDPTransportSession session);
	public void handleMessage(SocketAddress socketAddress, Object message);
}
