package com.lanteza.wms.transport.udp;

/**
 * UDPSender calls this for one queued datagram at a time.
 */
public interface IUDPSender
{
	/**
	 * Sends the datagram now, on the sender's thread
	 */
	public void handleSendMessage(byte[] data, int offset, int length);
}
