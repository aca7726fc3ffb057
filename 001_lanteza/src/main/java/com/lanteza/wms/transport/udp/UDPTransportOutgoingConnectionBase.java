package com.lanteza.wms.transport.udp;

/**
 * State of an outgoing UDP connection: the transport it belongs to and whether it is open
 */
public abstract class UDPTransportOutgoingConnectionBase implements IUDPTransportOutgoingConnection
{
	protected IUDPTransportOutgoing parent = null;
	/**
	 * Connections start open and unicast. Subclasses set these fields.
	 */
	protected boolean isOpen = true;
	protected boolean isMulticast = false;

	public IUDPTransportOutgoing getParent()
	{
		return parent;
	}

	public boolean isOpen()
	{
		return isOpen;
	}

	public boolean isMulticast()
	{
		return isMulticast;
	}

	public abstract void sendMessage(byte[] data, int offset, int length);
}
