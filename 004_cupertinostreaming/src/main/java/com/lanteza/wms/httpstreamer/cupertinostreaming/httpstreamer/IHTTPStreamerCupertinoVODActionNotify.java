/*
 * Each life event gets the index itself; the first four also get the application context, session,
 * playlist prefix, tier name and requested tier, while the fill events get the index item and
 * chunk being written plus a reset flag, and onDestroy gets only the index.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer;

import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndexItem;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;

/**
 * Listener told of the life of a stored file's Cupertino index: created, initialized, opened,
 * indexed, each chunk filled, and destroyed.
 */
public interface IHTTPStreamerCupertinoVODActionNotify
{
	/**
	 * The tier name and the requested tier arrive as separate arguments, so a listener receives
	 * both values.
	 */
	public void onCreate(IHTTPStreamerCupertinoIndex httpStreamerChunkIndex, IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession session, String playlistPrefix, String tierName, String requestedTier);
	public void onInit(IHTTPStreamerCupertinoIndex httpStreamerChunkIndex, IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession session, String playlistPrefix, String tierName, String requestedTier);
	public void onOpen(IHTTPStreamerCupertinoIndex httpStreamerChunkIndex, IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession session, String playlistPrefix, String tierName, String requestedTier);
	public void onIndex(IHTTPStreamerCupertinoIndex httpStreamerChunkIndex, IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession session, String playlistPrefix, String tierName, String requestedTier);
	/**
	 * Start and end share one argument list, so a listener can pair them by the index item and
	 * chunk objects.
	 */
	public void onFillChunkStart(IHTTPStreamerCupertinoIndex httpStreamerChunkIndex, IHTTPStreamerCupertinoIndexItem httpStreamerIndexChunk, LiveStreamPacketizerCupertinoChunk liveStreamPacketizerCupertinoChunk, boolean isReset);
	public void onFillChunkEnd(IHTTPStreamerCupertinoIndex httpStreamerChunkIndex, IHTTPStreamerCupertinoIndexItem httpStreamerIndexChunk, LiveStreamPacketizerCupertinoChunk liveStreamPacketizerCupertinoChunk, boolean isReset);
	/**
	 * Takes only the index, so any session or context a listener needs at this point must be kept
	 * from an earlier call.
	 */
	public void onDestroy(IHTTPStreamerCupertinoIndex httpStreamerChunkIndex);
}
