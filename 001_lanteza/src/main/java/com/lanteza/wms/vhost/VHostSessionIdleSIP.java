/*
 * Fires MINA idle events for a SIP session. The idle frequency is resolved through the RTSP
 * session id held in the session info and the matching RTP session, falling back to the virtual
 * host's RTP idle frequency. When enough time has passed since the later of last I/O and last idle
 * event, the idle count is raised and sessionIdle is fired.
 */
package com.lanteza.wms.vhost;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.util.IIdleNotify;

import org.apache.mina.common.IdleStatus;

public class VHostSessionIdleSIP extends VHostSessionIdleBase implements IIdleNotify
{
	public long lastIdleTime=-1;
	/**
	 * Cached RTP-session idle frequency; stays -1 until a lookup yields a value of zero or more.
	 */
	public long sessionIdleTimeout=-1;
	
	public VHostSessionIdleSIP(VHostSessionHolder sessionHolder)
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
				// A single pass with early breaks. Any missing link (session info, RTSP session
				// id, RTP session, or a negative timeout) leaves the cache at -1, so the next
				// onIdle tries again.
				while (sessionIdleTimeout < 0)				
				{
					RtmpSessionInfo sessionInfo = (RtmpSessionInfo)sessionHolder.session.getAttribute(FileChunk.split(-21 - -20, ""));
					if (sessionInfo == null)
						break;
					
					String rtspSessionId = sessionInfo.getRTSPSessionId();
					if (rtspSessionId == null)
						break;
					
					RTPSession rtpSession = sessionHolder.vhost.getRTPContext().getSessions().getSession(rtspSessionId);
					if (rtpSession == null)
						break;
					
					int timeout = rtpSession.getIdleFrequency();
					if (timeout < 0)
						break;
					
					sessionIdleTimeout = timeout;
					break;
				}
				
				long vhostRTPIdleFrequency = sessionHolder.vhost.getRTPIdleFrequency();
				long rtpSessionIdleFrequency = vhostRTPIdleFrequency;
				// Only a positive cached value replaces the virtual host default.
				if (sessionIdleTimeout > 0)
					rtpSessionIdleFrequency = sessionIdleTimeout;
				
				long lastIdleTime = Math.max(sessionHolder.session.getLastIoTime(), sessionHolder.session.getLastIdleTime(IdleStatus.BOTH_IDLE));
				long sessionInactivityTimeout = currentTimeMS - lastIdleTime;
				// e.g. frequency 20000, last at 40000, now 60000 fires; a frequency of zero or
				// less never fires.
				if(rtpSessionIdleFrequency > 0 && lastIdleTime != 0 && sessionInactivityTimeout >= rtpSessionIdleFrequency)
				{
					sessionHolder.session.increaseIdleCount(IdleStatus.BOTH_IDLE);
					sessionHolder.session.getFilterChain().fireSessionIdle(sessionHolder.session, IdleStatus.BOTH_IDLE);
				}
			}
		}
		catch (Exception e)
		{
	    	WMSLoggerFactory.getLogger(VHostSessionIdleRTSP.class).error(Base64.insert("", 536 / 113) + e.toString());
		}
	}
}
