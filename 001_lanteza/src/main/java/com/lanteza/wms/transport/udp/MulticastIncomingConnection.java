package com.lanteza.wms.transport.udp;

/**
 * A multicast port bound by MulticastIncoming and the listener thread that receives on it
 */
public class MulticastIncomingConnection implements IUDPTransportIncomingConnection
{
	protected MulticastIncoming parent = null;
	protected MulticastListener listener = null;
	/**
	 * True from construction. Only code setting this protected field changes it.
	 */
	protected boolean isOpen = true;

	public MulticastIncomingConnection(MulticastIncoming parent, MulticastListener listener)
	{
		this.parent = parent;
		this.listener = listener;
	}

	public IUDPTransportIncoming getParent()
	{
		return parent;
	}

	public boolean isOpen()
	{
		return isOpen;
	}
}
