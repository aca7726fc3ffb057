/*
 * Holds the changing play state of one file stream, which the playlist player and a media reader
 * both read and write. A reader pass is bracketed by enterReader and leaveReader. While a pass is
 * open, setInterruptPlay raises a flag that isBreakLoop reports. The limits and outcome of the
 * pass travel through the PlaylistWriteControl and PlaylistReaderWriteResults the cursor owns.
 * Timecodes are kept in media time and shifted to player time by startTCOffset. The last codec
 * configs and sample descriptions sent are remembered so a repeat can be detected, until
 * resetSampleDesc forgets them.
 */
package com.lanteza.wms.stream.file;

import com.lanteza.wms.stream.FastPlaySettings;
import com.lanteza.wms.stream.IMediaReaderStreamPosition;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Play position and state of a file stream, shared between the playlist player and the
 * media reader that writes its packets: timecodes, seek state, codec configs sent and
 * the write control and results of the current pass.
 */
public class PlaylistCursor
{
	private PlaylistNode node = null;
	private boolean firstStream = false;
	private boolean playlistReset = false;
	private boolean startPlaying = false;
	private boolean fillBuffer = false;
	private boolean delayedFillBuffer = false;
	private boolean waitForKeyFrame = false;
	private boolean seeking = false;
	private boolean sendAbsAudioTC = false;
	private boolean sendAbsVideoTC = false;
	private boolean sendAbsBroadcastTC = false;
	private boolean lastAudioWasZero = false;
	private boolean videoCanDFrame = true;
	private boolean videoCanPFrame = true;
	private long startTC = 0;
	private long startTCOffset = 0;
	/**
	 * Starts at -1, while the other timecodes start at 0. No method here changes it except its
	 * setter.
	 */
	private long endTC = -1;
	private long lastTC = 0;
	private long lastAudioTC = 0;
	private long lastVideoTC = 0;
	private long lastBroadcastTC = 0;
	private long lastVideoFastTC = 0;
	/**
	 * reset() puts it back to -1, its starting value.
	 */
	private long forceVideoTC = -1;
	private long realStartTC = 0;
	private long realStartTime = 0;
	private long seekReqLocation = 0;
	private long seekResLocation = 0;
	private int seekType = 0;
	private int seekTarget = 1;
	private int seekVideoTarget = 3;
	private int sendSeqCount = 0;
	private int lastSendBufferTime = 0;
	/**
	 * Together with videoSampleDesc, set back to -1 by resetSampleDesc, so -1 means nothing has
	 * been recorded since the last reset.
	 */
	private long audioSampleDesc = -1;
	private long videoSampleDesc = -1;
	/**
	 * reset() clears seekStartStreamPos but leaves seekVideoStreamPos as it is.
	 */
	private IMediaReaderStreamPosition seekStartStreamPos = null;
	private IMediaReaderStreamPosition seekVideoStreamPos = null;
	private FastPlaySettings fastPlaySettings = null;
	private byte[] lastAudioCodecConfig = null;
	private byte[] lastVideoCodecConfig = null;
	private int audioPacketCount = 0;
	private int videoPacketCount = 0;
	private int dataPacketCount = 0;
	/**
	 * Only addSeekType and clearSeekTypes change this list. The getter hands out a copy.
	 */
	private List<Integer> seekTypes = new ArrayList<Integer>();
	/**
	 * breakLoop can be raised only while inReader is true, and both enterReader and leaveReader
	 * lower it. An interrupt asked for outside a pass is therefore dropped, and one from an
	 * earlier pass never carries into the next.
	 */
	private boolean inReader = false;
	private boolean breakLoop = false;
	/**
	 * Both objects are created once and live as long as the cursor. enterReader resets the results
	 * on each pass, but nothing in this class resets the write control.
	 */
	private PlaylistWriteControl writeControl = new PlaylistWriteControl();
	private PlaylistReaderWriteResults writeResults = new PlaylistReaderWriteResults();

	public PlaylistCursor()
	{
	}

	// clears the state of the current read; the node, offsets and seek settings stay
	public void reset()
	{
		// Also leaves lastTC, the per-kind last timecodes, seekVideoStreamPos and the seek type
		// list untouched. It calls resetSampleDesc, so the next pass sends codec configs again.
		startPlaying = false;
		fillBuffer = false;
		delayedFillBuffer = false;
		waitForKeyFrame = false;
		sendAbsAudioTC = false;
		sendAbsVideoTC = false;
		sendAbsBroadcastTC = false;
		forceVideoTC = -1;
		seekStartStreamPos = null;
		resetSampleDesc();
		resetPacketCounts();
	}

	public void resetPacketCounts()
	{
		audioPacketCount = 0;
		videoPacketCount = 0;
		dataPacketCount = 0;
	}

	// forget the sample descriptions and codec configs sent so that they are sent again
	public void resetSampleDesc()
	{
		audioSampleDesc = -1;
		videoSampleDesc = -1;
		lastAudioCodecConfig = null;
		lastVideoCodecConfig = null;
	}

	public void enterReader()
	{
		// The stale flag is cleared and the results reset before the pass writes anything. That
		// way a leftover interrupt cannot end the new pass, and the counts and first timecode
		// describe this pass only.
		inReader = true;
		breakLoop = false;
		writeResults.reset();
	}

	public void leaveReader()
	{
		inReader = false;
		breakLoop = false;
	}

	// asks a reader pass that is running to stop
	public void setInterruptPlay()
	{
		// Outside a pass this does nothing, so no interrupt is stored for later.
		if (inReader)
			breakLoop = true;
	}

	public boolean isBreakLoop()
	{
		return breakLoop;
	}

	public PlaylistWriteControl getWriteControl()
	{
		return writeControl;
	}

	public PlaylistReaderWriteResults getWriteResults()
	{
		return writeResults;
	}

	public List<Integer> getSeekTypes()
	{
		// Returns a copy, so a caller cannot change the cursor's list through the result.
		return new ArrayList<Integer>(seekTypes);
	}

	public void addSeekType(int seekType)
	{
		seekTypes.add(new Integer(seekType));
	}

	public void clearSeekTypes()
	{
		seekTypes.clear();
	}

	// a timecode of the media as sent to the player
	public long calcTCAdj(long timecode)
	{
		// Example: with startTCOffset 5000, a media timecode of 1200 becomes 6200. With an offset
		// of 0 the timecode passes through unchanged.
		return timecode + startTCOffset;
	}

	public long getLastTCAdj()
	{
		return calcTCAdj(lastTC);
	}

	public void incLastVideoFastTC(long timecode)
	{
		// Adds to the running value instead of replacing it. Use setLastVideoFastTC to set it
		// outright.
		lastVideoFastTC += timecode;
	}

	public void incSendSeqCount()
	{
		sendSeqCount++;
	}

	public void incAudioPacketCount()
	{
		audioPacketCount++;
	}

	public void incVideoPacketCount()
	{
		videoPacketCount++;
	}

	public void incDataPacketCount()
	{
		dataPacketCount++;
	}

	// returns true when the config is the one sent last, else keeps it as the last one sent
	public boolean compareAndSetAudioCodecConfig(byte[] codecConfig)
	{
		// A match needs both arrays to be non-null with equal contents. Example: after {1,2} was
		// stored, passing {1,2} returns true and stores nothing; passing {1,3} returns false and
		// stores {1,3}. A null argument never matches and is stored, so the next non-null config
		// counts as new.
		if (lastAudioCodecConfig != null && codecConfig != null && Arrays.equals(lastAudioCodecConfig, codecConfig))
			return true;
		lastAudioCodecConfig = codecConfig;
		return false;
	}

	public boolean compareAndSetVideoCodecConfig(byte[] codecConfig)
	{
		// Same rule as for audio, applied to the video config.
		if (lastVideoCodecConfig != null && codecConfig != null && Arrays.equals(lastVideoCodecConfig, codecConfig))
			return true;
		lastVideoCodecConfig = codecConfig;
		return false;
	}

	public PlaylistNode getNode()
	{
		return node;
	}

	public void setNode(PlaylistNode node)
	{
		// Only replaces the node. The timecodes and flags of the previous node stay until
		// something resets them.
		this.node = node;
	}

	public boolean isFirstStream()
	{
		return firstStream;
	}

	public void setFirstStream(boolean firstStream)
	{
		this.firstStream = firstStream;
	}

	public boolean isPlaylistReset()
	{
		return playlistReset;
	}

	public void setPlaylistReset(boolean playlistReset)
	{
		this.playlistReset = playlistReset;
	}

	public boolean isStartPlaying()
	{
		return startPlaying;
	}

	public void setStartPlaying(boolean startPlaying)
	{
		this.startPlaying = startPlaying;
	}

	public boolean isFillBuffer()
	{
		return fillBuffer;
	}

	public void setFillBuffer(boolean fillBuffer)
	{
		this.fillBuffer = fillBuffer;
	}

	public boolean isDelayedFillBuffer()
	{
		return delayedFillBuffer;
	}

	public void setDelayedFillBuffer(boolean delayedFillBuffer)
	{
		this.delayedFillBuffer = delayedFillBuffer;
	}

	public boolean isWaitForKeyFrame()
	{
		return waitForKeyFrame;
	}

	public void setWaitForKeyFrame(boolean waitForKeyFrame)
	{
		this.waitForKeyFrame = waitForKeyFrame;
	}

	public void setSeeking(boolean seeking)
	{
		this.seeking = seeking;
	}

	public boolean isSendAbsAudioTC()
	{
		return sendAbsAudioTC;
	}

	public void setSendAbsAudioTC(boolean sendAbsAudioTC)
	{
		this.sendAbsAudioTC = sendAbsAudioTC;
	}

	public boolean isSendAbsVideoTC()
	{
		return sendAbsVideoTC;
	}

	public void setSendAbsVideoTC(boolean sendAbsVideoTC)
	{
		this.sendAbsVideoTC = sendAbsVideoTC;
	}

	public boolean isSendAbsBroadcastTC()
	{
		return sendAbsBroadcastTC;
	}

	public void setSendAbsBroadcastTC(boolean sendAbsBroadcastTC)
	{
		this.sendAbsBroadcastTC = sendAbsBroadcastTC;
	}

	public void setLastAudioWasZero(boolean lastAudioWasZero)
	{
		this.lastAudioWasZero = lastAudioWasZero;
	}

	public void setVideoCanDFrame(boolean videoCanDFrame)
	{
		this.videoCanDFrame = videoCanDFrame;
	}

	public void setVideoCanPFrame(boolean videoCanPFrame)
	{
		this.videoCanPFrame = videoCanPFrame;
	}

	public long getStartTC()
	{
		return startTC;
	}

	public void setStartTC(long startTC)
	{
		this.startTC = startTC;
	}

	public long getStartTCOffset()
	{
		return startTCOffset;
	}

	public void setStartTCOffset(long startTCOffset)
	{
		this.startTCOffset = startTCOffset;
	}

	public long getEndTC()
	{
		return endTC;
	}

	public void setEndTC(long endTC)
	{
		this.endTC = endTC;
	}

	public long getLastTC()
	{
		return lastTC;
	}

	public void setLastTC(long lastTC)
	{
		this.lastTC = lastTC;
	}

	public long getLastAudioTC()
	{
		return lastAudioTC;
	}

	public void setLastAudioTC(long lastAudioTC)
	{
		this.lastAudioTC = lastAudioTC;
	}

	public long getLastVideoTC()
	{
		return lastVideoTC;
	}

	public void setLastVideoTC(long lastVideoTC)
	{
		this.lastVideoTC = lastVideoTC;
	}

	public long getLastBroadcastTC()
	{
		return lastBroadcastTC;
	}

	public void setLastBroadcastTC(long lastBroadcastTC)
	{
		this.lastBroadcastTC = lastBroadcastTC;
	}

	public long getLastVideoFastTC()
	{
		return lastVideoFastTC;
	}

	public void setLastVideoFastTC(long lastVideoFastTC)
	{
		this.lastVideoFastTC = lastVideoFastTC;
	}

	public long getForceVideoTC()
	{
		return forceVideoTC;
	}

	public void setForceVideoTC(long forceVideoTC)
	{
		this.forceVideoTC = forceVideoTC;
	}

	public void setRealStartTC(long realStartTC)
	{
		this.realStartTC = realStartTC;
	}

	public long getRealStartTime()
	{
		return realStartTime;
	}

	public void setRealStartTime(long realStartTime)
	{
		this.realStartTime = realStartTime;
	}

	public long getSeekReqLocation()
	{
		return seekReqLocation;
	}

	public void setSeekReqLocation(long seekReqLocation)
	{
		this.seekReqLocation = seekReqLocation;
	}

	public long getSeekResLocation()
	{
		return seekResLocation;
	}

	public void setSeekResLocation(long seekResLocation)
	{
		this.seekResLocation = seekResLocation;
	}

	public int getSeekType()
	{
		return seekType;
	}

	public void setSeekType(int seekType)
	{
		this.seekType = seekType;
	}

	public int getSeekTarget()
	{
		return seekTarget;
	}

	public void setSeekTarget(int seekTarget)
	{
		this.seekTarget = seekTarget;
	}

	public int getSeekVideoTarget()
	{
		return seekVideoTarget;
	}

	public void setSeekVideoTarget(int seekVideoTarget)
	{
		this.seekVideoTarget = seekVideoTarget;
	}

	public int getSendSeqCount()
	{
		return sendSeqCount;
	}

	public void setSendSeqCount(int sendSeqCount)
	{
		this.sendSeqCount = sendSeqCount;
	}

	public int getLastSendBufferTime()
	{
		return lastSendBufferTime;
	}

	public void setLastSendBufferTime(int lastSendBufferTime)
	{
		this.lastSendBufferTime = lastSendBufferTime;
	}

	public long getAudioSampleDesc()
	{
		return audioSampleDesc;
	}

	public void setAudioSampleDesc(long audioSampleDesc)
	{
		this.audioSampleDesc = audioSampleDesc;
	}

	public long getVideoSampleDesc()
	{
		return videoSampleDesc;
	}

	public void setVideoSampleDesc(long videoSampleDesc)
	{
		this.videoSampleDesc = videoSampleDesc;
	}

	public IMediaReaderStreamPosition getSeekStartStreamPos()
	{
		return seekStartStreamPos;
	}

	public void setSeekStartStreamPos(IMediaReaderStreamPosition seekStartStreamPos)
	{
		this.seekStartStreamPos = seekStartStreamPos;
	}

	public IMediaReaderStreamPosition getSeekVideoStreamPos()
	{
		return seekVideoStreamPos;
	}

	public void setSeekVideoStreamPos(IMediaReaderStreamPosition seekVideoStreamPos)
	{
		this.seekVideoStreamPos = seekVideoStreamPos;
	}

	public void setFastPlaySettings(FastPlaySettings fastPlaySettings)
	{
		this.fastPlaySettings = fastPlaySettings;
	}

	/**
	 * Overwrites the config without comparing. Setting null makes the next
	 * compareAndSetAudioCodecConfig return false whatever it is given.
	 */
	public void setLastAudioCodecConfig(byte[] lastAudioCodecConfig)
	{
		this.lastAudioCodecConfig = lastAudioCodecConfig;
	}

	public void setLastVideoCodecConfig(byte[] lastVideoCodecConfig)
	{
		this.lastVideoCodecConfig = lastVideoCodecConfig;
	}
}
