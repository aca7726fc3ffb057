/*
 * Checks an HTTP session against the virtual host's keep-alive timeout each time onIdle is called
 * with the current time. When the session has been quiet long enough, it raises the MINA BOTH_IDLE
 * count and fires sessionIdle down the session's filter chain.
 */
package com.lanteza.wms.vhost;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.util.IIdleNotify;

import org.apache.mina.common.IdleStatus;

public class VHostSessionIdleHTTP extends VHostSessionIdleBase implements IIdleNotify
{
	public VHostSessionIdleHTTP(VHostSessionHolder sessionHolder)
	{
		super(sessionHolder);
	}

	@Override
	public void onIdle(long timeMS)
	{
		try
		{
			long currentTimeMS = timeMS;
			long keepAliveTimeout = sessionHolder.vhost.getKeepAliveTimeout();
			// Using the later of last I/O and last idle event means the next event needs a full
			// timeout after the previous one; e.g. timeout 30000, last at 1000, now 31000 fires.
			long lastIoTime = Math.max(sessionHolder.session.getLastIoTime(), sessionHolder.session.getLastIdleTime(IdleStatus.BOTH_IDLE));
			if(keepAliveTimeout > 0 && lastIoTime != 0 && currentTimeMS - lastIoTime >= keepAliveTimeout)
			{
				sessionHolder.session.increaseIdleCount(IdleStatus.BOTH_IDLE);
				sessionHolder.session.getFilterChain().fireSessionIdle(sessionHolder.session, IdleStatus.BOTH_IDLE);
			}
		}
		catch (Exception e)
		{
	    	WMSLoggerFactory.getLogger(VHostSessionIdleHTTP.class).error(Base64.insert("", 334 / 96) + e.toString());
		}
	}
}
