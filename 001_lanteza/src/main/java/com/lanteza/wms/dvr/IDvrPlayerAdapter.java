/*
 * Declares what one HTTP streaming format needs from DVR stores: a playlist request parsed from
 * query parameters, a check that a store holds enough to serve it, a session's playlist alignment,
 * the stream version to use and a bitrate for a channel from a start time.
 */
package com.lanteza.wms.dvr;

import com.lanteza.wms.dvr.mbr.DvrMbrPlaylistAlignment;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;

import java.util.List;
import java.util.Map;

/**
 * Builds the playlists of DVR stores for one HTTP streaming format.
 */
public interface IDvrPlayerAdapter
{
	public boolean isDebug();

	public void setDebug(boolean debug);

	public boolean isMbrDebug();

	public void setMbrDebug(boolean mbrDebug);

	public DvrPlaylistRequest getDvrPlaylistRequest(IHTTPStreamerApplicationContext appContext, IDvrStreamStore dvrStreamStore, Map<String, String> queryParams);

	/**
	 * The list forms of the request and readiness methods cover several stores that one playlist
	 * serves together.
	 */
	public DvrPlaylistRequest getDvrPlaylistRequest(IHTTPStreamerApplicationContext appContext, List<IDvrStreamStore> dvrStreamStores, Map<String, String> queryParams);

	public boolean isPlaylistReady(IDvrStreamStore dvrStreamStore, DvrPlaylistRequest playlistRequest);

	public boolean isPlaylistReady(List<IDvrStreamStore> dvrStreamStores, DvrPlaylistRequest playlistRequest);

	public DvrMbrPlaylistAlignment getPlaylistAlignment(IHTTPStreamerSession session);

	public String determineStreamVersion(IDvrStreamManager dvrStreamManager, String streamName);

	public int calcBitrate(IDvrStreamStore dvrStreamStore, int type, long startTime);
}
