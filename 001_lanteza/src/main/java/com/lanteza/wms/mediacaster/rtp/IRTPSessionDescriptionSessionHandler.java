package com.lanteza.wms.mediacaster.rtp;

/**
 * Passed to getSessionDescriptionData so the caller hears when the connection behind the
 * description ends.
 */
public interface IRTPSessionDescriptionSessionHandler
{
	/**
	 * The connection the session description came over (RTSP) is gone
	 */
	public void onDisconnect();
}
