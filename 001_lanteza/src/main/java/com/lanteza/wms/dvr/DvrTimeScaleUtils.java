/*
 * Turns a playlist request into a request on the DVR time scale. The store overload gets its
 * manifest's time map and passes it to the time-map overload, which converts the start and, when
 * one is given, the end through toDvr.
 */
package com.lanteza.wms.dvr;

/**
 * Converts playlist requests given in packet or UTC time to DVR time through a store's time map.
 */
public class DvrTimeScaleUtils
{
	public static DvrPlaylistRequest convertToDvrTimeScale(IDvrStreamStore store, DvrPlaylistRequest request)
	{
		IDvrTimeMap timeMap = null;
		if (store != null && store.getManifest() != null)
			timeMap = store.getManifest().getTimeMap();
		return convertToDvrTimeScale(timeMap, request);
	}

	public static DvrPlaylistRequest convertToDvrTimeScale(IDvrTimeMap timeMap, DvrPlaylistRequest request)
	{
		if (request == null)
			return null;

		IDvrConstants.DvrTimeScale timeScale = request.getTimeScale();
		// A request already in DVR time, or one with no time map to convert through, comes back as
		// a new request with the same values and time scale.
		if (timeScale == IDvrConstants.DvrTimeScale.DVR_TIME || timeMap == null)
			return new DvrPlaylistRequest(timeScale, request.getPlaylistStart(), request.getPlaylistEnd());

		long start = timeMap.toDvr(request.getPlaylistStart(), timeScale);
		long end = -1;
		if (request.hasSpecifiedEnd())
			end = timeMap.toDvr(request.getPlaylistEnd(), timeScale);

		// A negative converted start is raised to 0. The end stays -1 when the request specified
		// none.
		return new DvrPlaylistRequest(IDvrConstants.DvrTimeScale.DVR_TIME, Math.max(start, 0), end);
	}
}
