/*
 * Implements the play side of a stored-media stream by keeping a Playlist and handing playback to
 * a PlaylistPlayer that shares that same list. init must run first because it creates the player,
 * and most later calls just forward to it. Name requests change the shared playlist: setName
 * appends to it or replaces it and then resets the player, while stopName only removes entries.
 * Playback, pause, seek, length and size queries go straight through to the player.
 */
package com.lanteza.wms.stream.file;

import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.MediaStreamMap;

import java.io.OutputStream;

/**
 * Play side of a stream that plays stored media: keeps the playlist built from the play
 * requests and hands the work to a PlaylistPlayer.
 */
public class MediaStreamFilePlay implements IMediaStreamPlay
{
	protected IMediaStream parent = null;
	protected MediaStreamMap streams = null;
	protected Playlist playlist = new Playlist();
	/**
	 * Stays null until init runs, so any forwarding method called before init throws a
	 * NullPointerException.
	 */
	protected PlaylistPlayer player = null;
	protected boolean throttled = true;

	public void init(IMediaStream parent, MediaStreamMap streams)
	{
		this.parent = parent;
		this.streams = streams;
		// The player gets the very playlist object this class edits, so changes made by setName
		// and stopName reach it without any copying.
		this.player = new PlaylistPlayer(playlist, parent);
	}

	public IMediaStream getParent()
	{
		return parent;
	}

	public boolean isThrottled()
	{
		return throttled;
	}

	public int play(OutputStream outputStream, AMFObj audioParentAMFObj, AMFObj videoParentAMFObj, AMFObj dataParentAMFObj, long[] stats)
	{
		return player.play(parent, outputStream, audioParentAMFObj, videoParentAMFObj, dataParentAMFObj, stats);
	}

	public boolean play()
	{
		return player.play();
	}

	// a playTransition of 0 adds the item to the playlist, any other value starts a new playlist
	public void setName(String name, String altName, String ext, String queryStr, double playStart, double playLen, int playTransition)
	{
		// Computed before the clear so the size check sees the old list. Examples: an empty list
		// with transition 0 gives true, because the first item starts a fresh list; a list of two
		// items with transition 0 gives false, and the item is appended; any nonzero transition
		// gives true.
		boolean playlistChanged = playTransition != 0 || playlist.size() == 0;
		if (playTransition != 0)
			playlist.clear();
		playlist.add(new PlaylistNode(name, ext, queryStr, playStart, playLen, playTransition));
		// The player is reset on every setName call, and the flag tells it whether the list was
		// replaced or started anew rather than only extended.
		player.reset(playlistChanged);
	}

	public void switchName(String name, String altName, String ext, String queryStr, double playStart, double playLen, int playTransition)
	{
		player.switchName(name, altName, ext, queryStr, playStart, playLen, playTransition);
	}

	public void stopName(String name, String altName, String ext, String queryStr, double playStart, double playLen, int playTransition)
	{
		// Removes every entry whose name equals name. The player is not reset here.
		playlist.remove(name);
	}

	public void pause(int pause, long timecode)
	{
		player.pause(pause, timecode);
	}

	public void pauseRaw(int pause, long timecode)
	{
		player.pauseRaw(pause, timecode);
	}

	public void seek(int timecode)
	{
		player.seek(timecode);
	}

	public void reset(boolean isPauseCheckedFlag)
	{
		player.reset(false);
	}

	public void resetNoLookup()
	{
		player.reset(false);
	}

	public void startPlay()
	{
		player.startPlay();
	}

	public void switchPlay()
	{
		player.switchPlay();
	}

	public void interruptPlay()
	{
		player.interruptPlay();
	}

	public void close()
	{
		// close is the only caller here that passes true to the player's reset; reset and
		// resetNoLookup pass false.
		player.reset(true);
	}

	public void shutdown()
	{
		player.shutdown();
	}

	public double length()
	{
		return player.length();
	}

	public long size()
	{
		return player.size();
	}

	public void setBufferTime(int bufferTime)
	{
		player.setBufferTime(bufferTime);
	}

	public void initLiveStreamRepeating(String packetizerList, String repeaterList)
	{
	}

	public void updateLoggingValues()
	{
		player.updateLoggingValues();
	}
}
