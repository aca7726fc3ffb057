/*
 * Receives a client ping's outcome: its returned time, its number and whether it succeeded.
 */
package com.lanteza.wms.module;

import com.lanteza.wms.client.IClient;

public interface IModulePingResult
{
	public void onResult(IClient client, long rtnTime, int rtnNumber, boolean bPingResult);
}
