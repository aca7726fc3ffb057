/*
 * Applies the idle timeout of the media caster stored on the session. Once the current time minus
 * the later of last I/O and last idle event reaches that timeout, it raises the BOTH_IDLE count
 * and fires sessionIdle through the filter chain.
 */
package com.lanteza.wms.vhost;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.IMediaCaster;
import com.lanteza.wms.util.IIdleNotify;

import org.apache.mina.common.IdleStatus;

public class VHostSessionIdleMediaCaster extends VHostSessionIdleBase implements IIdleNotify
{
	public VHostSessionIdleMediaCaster(VHostSessionHolder sessionHolder)
	{
		super(sessionHolder);
	}

	@Override
	public void onIdle(long timeMS)
	{
		try
		{
			long currentTimeMS = timeMS;
			// If the attribute is absent, the next call throws; the catch below logs it and
			// nothing is fired.
			IMediaCaster mediaCaster = (IMediaCaster)sessionHolder.session.getAttribute(FileChunk.split(-17 - -21, ""));
			long idleTimeout = mediaCaster.getIdleTimeout();
			long lastIoTime = Math.max(sessionHolder.session.getLastIoTime(), sessionHolder.session.getLastIdleTime(IdleStatus.BOTH_IDLE));
			// Zero or negative timeout, or no recorded time, disables the check; e.g. timeout
			// 10000, last at 5000, now 15000 fires.
			if(idleTimeout > 0 && lastIoTime != 0 && currentTimeMS - lastIoTime >= idleTimeout)
			{
				sessionHolder.session.increaseIdleCount(IdleStatus.BOTH_IDLE);
				sessionHolder.session.getFilterChain().fireSessionIdle(sessionHolder.session, IdleStatus.BOTH_IDLE);
			}
		}
		catch (Exception e)
		{
	    	WMSLoggerFactory.getLogger(VHostSessionIdleMediaCaster.class).error(Base64.insert("", 45 * 47) + e.toString());
		}
	}
}
