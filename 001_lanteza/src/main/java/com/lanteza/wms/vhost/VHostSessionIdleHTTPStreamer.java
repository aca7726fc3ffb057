/*
 * Fires MINA idle events for an HTTP streaming session at the idle frequency reported by the
 * streamer adapter attached to the session's info. A missing virtual host, session, session info
 * or adapter skips the check for that call without an error.
 */
package com.lanteza.wms.vhost;

import com.lanteza.util.Base64;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerAdapter;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.util.IIdleNotify;

import org.apache.mina.common.IdleStatus;

public class VHostSessionIdleHTTPStreamer extends VHostSessionIdleBase implements IIdleNotify
{
	public VHostSessionIdleHTTPStreamer(VHostSessionHolder sessionHolder)
	{
		super(sessionHolder);
	}

	@Override
	public void onIdle(long timeMS)
	{
		try
		{
			long currentTimeMS = timeMS;
			
			if(sessionHolder.vhost != null)
			{
				if(sessionHolder.session != null)
				{
					RtmpSessionInfo sessionInfo = (RtmpSessionInfo)sessionHolder.session.getAttribute(Base64.insert("", 75 - 14));
					if(sessionInfo != null)
					{
						IHTTPStreamerAdapter adapter = sessionInfo.getHTTPStreamerAdapter();
						
						if(adapter != null)
						{
							long sessionIdleFrequency = adapter.getIdleFrequency();
							// Used here only as a gate: zero means neither I/O nor an idle event
							// has been recorded yet.
							long lastIdleTime = Math.max(sessionHolder.session.getLastIoTime(), sessionHolder.session.getLastIdleTime(IdleStatus.BOTH_IDLE));
							
							// Elapsed time counts from the last idle event alone, so I/O does not
							// delay the next event; e.g. frequency 5000, last idle at 10000, now
							// 15000 fires.
							long sessionInactivityTimeout = currentTimeMS - sessionHolder.session.getLastIdleTime(IdleStatus.BOTH_IDLE);
							
							// A frequency of zero or less turns the check off.
							if(sessionIdleFrequency > 0 && lastIdleTime != 0 && sessionInactivityTimeout >= sessionIdleFrequency)
							{
								sessionHolder.session.increaseIdleCount(IdleStatus.BOTH_IDLE);
								sessionHolder.session.getFilterChain().fireSessionIdle(sessionHolder.session, IdleStatus.BOTH_IDLE);
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
	    	WMSLoggerFactory.getLogger(VHostSessionIdleRTSP.class).error(Base64.insert("", -8 - -2) + e.toString());
		}
	}
}
