package com.lanteza.wms.mediacaster;

import com.lanteza.wms.netconnection.NetConnection;

/**
 * A media caster that pulls its stream over a net connection
 */
public interface IMediaCasterNetConnection
{
	public NetConnection getNetConnection();
	/**
	 * Time of the net connection's last validation.
	 */
	public long getNetConnectionLastValidateTime();
}
