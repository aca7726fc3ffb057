/*
 * Receives a ping's outcome: its returned time, its number and whether it succeeded.
 */
package com.lanteza.wms.netconnection;

public interface INetConnectionPingResult
{
	public void onResult(INetConnection netConnection, long rtnTime, int rtnNumber, boolean pingResult);
}
