/*
 * A bound receiving port: the transport that bound it, and whether it is open.
 */
package com.lanteza.wms.transport.udp;

public interface IUDPTransportIncomingConnection
{
	public IUDPTransportIncoming getParent();
	public boolean isOpen();
}
