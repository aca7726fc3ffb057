/*
 * An outgoing connection: its transport, whether it is open or multicast, and datagram sending.
 */
package com.lanteza.wms.transport.udp;

public interface IUDPTransportOutgoingConnection
{
	public IUDPTransportOutgoing getParent();
	public boolean isOpen();
	public boolean isMulticast();
	public void sendMessage(byte[] data, int offset, int length);
}
