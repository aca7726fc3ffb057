/*
 * Callbacks for each accepted or rejected connection and each disconnect, passing counter, holder,
 * GMT date and millisecond time; rejections also carry an int reason.
 */
package com.lanteza.wms.client;

import java.util.Date;

public interface IConnectionNotify
{
	public void onAcceptConnection(ConnectionCounter counter, ConnectionHolder connectionHolder, Date gmtTime, long timeMS);

	public void onRejectConnection(ConnectionCounter counter, ConnectionHolder connectionHolder, int reason, Date gmtTime, long timeMS);

	public void onDisconnect(ConnectionCounter counter, ConnectionHolder connectionHolder, boolean disconnectCounted, Date gmtTime, long timeMS);
}
