/*
 * Drives idle work for the net connection stored on the session. It calls the connection's doIdle
 * at its idle frequency when an idle handler is set, then runs the connection's ping-timeout and
 * last-idle-ping checks whether or not idle work was due.
 */
package com.lanteza.wms.vhost;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.netconnection.INetConnection;
import com.lanteza.wms.util.IIdleNotify;

import org.apache.mina.common.IdleStatus;

public class VHostSessionIdleNetConnection extends VHostSessionIdleBase implements IIdleNotify
{
	public VHostSessionIdleNetConnection(VHostSessionHolder sessionHolder)
	{
		super(sessionHolder);
	}

	@Override
	public void onIdle(long timeMS)
	{
		try
		{
			long currentTimeMS = timeMS;
			INetConnection netConnection = (INetConnection)sessionHolder.session.getAttribute(FileChunk.split(767 / 196, ""));
			
			if (netConnection.getIdleHandler() != null)
			{
				// Measured from the last idle event only; e.g. frequency 2000, last idle at 8000,
				// now 10000 calls doIdle.
				if (currentTimeMS - sessionHolder.session.getLastIdleTime(IdleStatus.BOTH_IDLE) >= netConnection.getIdleFrequency())
					netConnection.doIdle();
			}
			
			netConnection.checkPingTimeout();
			netConnection.checkLastIdlePing();
		}
		catch (Exception e)
		{
	    	WMSLoggerFactory.getLogger(VHostSessionIdleNetConnection.class).error(FileChunk.split(23 * 9, "") + e.toString());
		}
	}
}
