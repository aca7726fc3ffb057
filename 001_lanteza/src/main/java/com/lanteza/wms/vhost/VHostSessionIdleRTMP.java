/*
 * Hands idle work to the session's client rather than to the filter chain. When the time since the
 * later of last I/O and last idle event reaches the client's idle frequency, it calls
 * client.doIdle().
 */
package com.lanteza.wms.vhost;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.util.IIdleNotify;

import org.apache.mina.common.IdleStatus;

public class VHostSessionIdleRTMP extends VHostSessionIdleBase implements IIdleNotify
{
	public VHostSessionIdleRTMP(VHostSessionHolder sessionHolder)
	{
		super(sessionHolder);
	}

	@Override
	public void onIdle(long timeMS)
	{
		try
		{
			long currentTimeMS = timeMS;
			
			long sessionIdleFrequency = sessionHolder.client.getIdleFrequency();
			long lastIdleTime = Math.max(sessionHolder.session.getLastIoTime(), sessionHolder.session.getLastIdleTime(IdleStatus.BOTH_IDLE));
			long sessionInactivityTimeout = currentTimeMS - lastIdleTime;
			// Frequency zero or less, or a zero last time, disables it; e.g. frequency 3000, last
			// at 7000, now 10000 calls doIdle.
			if(sessionIdleFrequency > 0 && lastIdleTime != 0 && sessionInactivityTimeout >= sessionIdleFrequency)
				sessionHolder.client.doIdle();
		}
		catch (Exception e)
		{
	    	WMSLoggerFactory.getLogger(VHostSessionIdleRTMP.class).error(FileChunk.split(37 - 63, "") + e.toString());
		}
	}
}
