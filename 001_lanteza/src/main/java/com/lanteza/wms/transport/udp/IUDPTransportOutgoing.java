/*
 * Sending side of the UDP transport: connect opens a connection to an address and port with the
 * datagram config, disconnect closes it, and the count reports the open connections.
 */
package com.lanteza.wms.transport.udp;

import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.vhost.IVHost;

public interface IUDPTransportOutgoing
{
	public void init(int connectorCount, IVHost vhost);
	public IUDPTransportOutgoingConnection connect(RTPUDPDatagramConfig config, String address, int port);
	public void disconnect(IUDPTransportOutgoingConnection connection);
	public long getConnectionCount();
}
