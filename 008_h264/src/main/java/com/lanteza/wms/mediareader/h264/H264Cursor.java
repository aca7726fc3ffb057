/*
 * Merges the walks of up to three per-track QTMediaCursors into one stream of samples, with one
 * cursor for each track that is given. After construction and after every move, reposition or
 * end-flag change, selectCurrent compares the order keys of the active cursors to pick the current
 * one, and the sample getters then read that cursor. A track whose cursor is absent or at its end
 * takes no part, and once no track is active isAtEnd is true. The per-track methods reach one
 * track directly and return fixed defaults such as -1 or 0 when that track is absent.
 */
package com.lanteza.wms.mediareader.h264;

import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;
import com.lanteza.wms.mediareader.h264.atom.QTMediaCursor;

/**
 * Walks the samples of the audio, video and data tracks of an MP4 file together, one sample at a
 * time: either in time order (ORDER_TIME, the default) or in file order (ORDER_FILE).
 */
public class H264Cursor
{
	/**
	 * ORDER_FILE compares byte offsets in the file, and ORDER_TIME compares each cursor's timecode
	 * converted to milliseconds; orderKey treats any other value as time order.
	 */
	public static final int ORDER_FILE = 1;
	public static final int ORDER_TIME = 2;

	public static final int TYPE_AUDIO = 8;
	public static final int TYPE_VIDEO = 9;
	public static final int TYPE_DATA = 0x12;

	/**
	 * Target timescale for the TimeSL conversions; 10,000,000 per second matches the 100 ns units
	 * that the Smooth Streaming timecodes use.
	 */
	public static final long TIMESCALE_SL = 10000000L;

	private QTMediaCursor audioCursor = null;
	private QTMediaCursor videoCursor = null;
	private QTMediaCursor dataCursor = null;
	private int order = ORDER_TIME;

	/**
	 * Null exactly when no cursor is active; each method that reads it checks it first and returns
	 * a default instead of failing.
	 */
	private QTMediaCursor currentCursor = null;
	private int currentType = -1;

	public H264Cursor(QTAtomtrak videoTrak, QTAtomtrak audioTrak, QTAtomtrak dataTrak)
	{
		this(videoTrak, audioTrak, dataTrak, ORDER_TIME);
	}

	public H264Cursor(QTAtomtrak videoTrak, QTAtomtrak audioTrak, QTAtomtrak dataTrak, int order)
	{
		this.order = order;
		if (videoTrak != null)
			videoCursor = new QTMediaCursor(videoTrak);
		if (audioTrak != null)
			audioCursor = new QTMediaCursor(audioTrak);
		if (dataTrak != null)
			dataCursor = new QTMediaCursor(dataTrak);
		// currentCursor starts null, so without this first selection the cursor would report
		// isAtEnd even when it has samples.
		selectCurrent();
	}

	/**
	 * Drops all cursors, after which every getter returns its absent-track default and isAtEnd is
	 * true; nothing shown here rebuilds the cursors afterwards.
	 */
	public void close()
	{
		audioCursor = null;
		videoCursor = null;
		dataCursor = null;
		currentCursor = null;
		currentType = -1;
	}

	private static final boolean isActive(QTMediaCursor cursor)
	{
		return cursor != null && !cursor.isAtEnd();
	}

	/**
	 * Converting each track's own timecode to milliseconds lets tracks with different timescales
	 * be compared. Two samples within the same millisecond get equal keys and are settled by the
	 * tie rule.
	 */
	private final long orderKey(QTMediaCursor cursor)
	{
		if (order == ORDER_FILE)
			return cursor.getFileLoc();
		return cursor.timecodeToTimeMillis(cursor.getTimecode());
	}

	/**
	 * Make the track whose sample comes first the current one: data, then video, then audio when equal.
	 */
	private final void selectCurrent()
	{
		currentCursor = null;
		currentType = -1;
		long best = Long.MAX_VALUE;

		QTMediaCursor[] cursors = { dataCursor, videoCursor, audioCursor };
		int[] types = { TYPE_DATA, TYPE_VIDEO, TYPE_AUDIO };
		for (int i = 0; i < cursors.length; i++)
		{
			if (!isActive(cursors[i]))
				continue;
			long key = orderKey(cursors[i]);
			// The strict < keeps the first active cursor in data, video, audio order when keys
			// tie. For example, in time order with audio and video both at 1000 ms and data at
			// 1040 ms, video is chosen; once video moves on to 1033 ms, audio at 1000 ms becomes
			// current.
			if (currentCursor == null || key < best)
			{
				best = key;
				currentCursor = cursors[i];
				currentType = types[i];
			}
		}
	}

	public boolean isAtEnd()
	{
		return currentCursor == null;
	}

	public boolean isAtAudioEnd()
	{
		return !isActive(audioCursor);
	}

	public boolean isAtVideoEnd()
	{
		return !isActive(videoCursor);
	}

	public boolean isAtDataEnd()
	{
		return !isActive(dataCursor);
	}

	public void moveNextSample()
	{
		if (currentCursor == null)
			return;
		currentCursor.moveNextSample();
		selectCurrent();
	}

	public void movePrevSample()
	{
		if (currentCursor == null)
			return;
		// Steps back only the current cursor and then reselects, so it does not undo
		// moveNextSample. With video just moved to 1033 ms and audio now current at 1000 ms, it is
		// audio that steps back.
		currentCursor.movePrevSample();
		selectCurrent();
	}

	public int getCurrentType()
	{
		return currentType;
	}

	public long getSample()
	{
		return currentCursor == null ? -1 : currentCursor.getSample();
	}

	public long getFileLoc()
	{
		return currentCursor == null ? -1 : currentCursor.getFileLoc();
	}

	public long getSize()
	{
		return currentCursor == null ? 0 : currentCursor.getSize();
	}

	public long getSampleDesc()
	{
		return currentCursor == null ? 0 : currentCursor.getSampleDesc();
	}

	public long getTimeMillis()
	{
		if (currentCursor == null)
			return 0;
		return currentCursor.timecodeToTimeMillis(currentCursor.getTimecode());
	}

	public long getTimeScaled(int timescale)
	{
		if (currentCursor == null)
			return 0;
		return currentCursor.timecodeToTimeScaled(currentCursor.getTimecode(), timescale);
	}

	public int getCTTSMillis()
	{
		if (currentCursor == null)
			return 0;
		return (int)currentCursor.timecodeToTimeMillis(currentCursor.getCTTS());
	}

	public boolean isKeyFrame()
	{
		if (currentCursor == null)
			return false;
		// Audio and data samples always count as key frames; only the video cursor is asked.
		if (currentCursor != videoCursor)
			return true;
		return currentCursor.isKeyFrame();
	}

	/**
	 * Snapshots each track's sample index and end flag, using sample 0 for an absent track, so
	 * that setCurrentPosition can restore all three tracks at once.
	 */
	public H264CursorPosition getCurrentPosition()
	{
		return new H264CursorPosition(audioCursor == null ? 0 : audioCursor.getSample(), isAtAudioEnd(), videoCursor == null ? 0 : videoCursor.getSample(), isAtVideoEnd(), dataCursor == null ? 0 : dataCursor.getSample(), isAtDataEnd());
	}

	public void setCurrentPosition(H264CursorPosition position)
	{
		if (position == null)
			return;
		setTrackPosition(audioCursor, position.getAudioSample(), position.isAudioAtEnd());
		setTrackPosition(videoCursor, position.getVideoSample(), position.isVideoAtEnd());
		setTrackPosition(dataCursor, position.getDataSample(), position.isDataAtEnd());
		selectCurrent();
	}

	private static final void setTrackPosition(QTMediaCursor cursor, long sample, boolean atEnd)
	{
		if (cursor == null)
			return;
		// The end flag is restored only when moveToSample reports success; otherwise the flag is
		// not touched here.
		if (cursor.moveToSample((int)sample))
			cursor.setAtEnd(atEnd);
	}

	private final void setSample(QTMediaCursor cursor, long sample)
	{
		if (cursor == null)
			return;
		cursor.moveToSample((int)sample);
		// Reselects because moving one track can change which track's sample comes first.
		selectCurrent();
	}

	public boolean containsAudio()
	{
		// Stricter than isAtAudioEnd being false: it asks whether the track has any samples at
		// all, wherever the cursor stands.
		return audioCursor != null && audioCursor.getSampleCount() > 0;
	}

	public boolean containsVideo()
	{
		return videoCursor != null && videoCursor.getSampleCount() > 0;
	}

	public boolean containsData()
	{
		return dataCursor != null && dataCursor.getSampleCount() > 0;
	}

	// audio

	public long getAudioSample()
	{
		return audioCursor == null ? -1 : audioCursor.getSample();
	}

	public void setAudioSample(long sample)
	{
		setSample(audioCursor, sample);
	}

	public void setAudioSample(int sample)
	{
		setSample(audioCursor, sample);
	}

	public long getAudioSampleCount()
	{
		return audioCursor == null ? 0 : audioCursor.getSampleCount();
	}

	public boolean getAudioSampleValid(long sample)
	{
		return audioCursor != null && audioCursor.isValidSample(sample);
	}

	public long getAudioTimescale()
	{
		// Returns 1000 rather than 0 when there is no audio track, so the result is never zero.
		return audioCursor == null ? 1000 : audioCursor.getTimescale();
	}

	public void resetAudioAtEnd()
	{
		if (audioCursor != null)
			audioCursor.setAtEnd(false);
		selectCurrent();
	}

	public long audioSampleToTimecode(long sample)
	{
		return audioCursor == null ? 0 : audioCursor.sampleToTimecode(sample);
	}

	public long audioTimecodeToSample(long timecode)
	{
		return audioCursor == null ? -1 : audioCursor.timecodeToSample(timecode);
	}

	public long audioTimecodeToTimeMillis(long timecode)
	{
		return audioCursor == null ? 0 : audioCursor.timecodeToTimeMillis(timecode);
	}

	public long audioTimeMillisToTimecode(long timeMillis)
	{
		return audioCursor == null ? 0 : audioCursor.timeMillisToTimecode(timeMillis);
	}

	public long audioTimecodeToTimeSL(long timecode)
	{
		return audioCursor == null ? 0 : audioCursor.timecodeToTimeScaled(timecode, TIMESCALE_SL);
	}

	public long audioGetTotalTrackSize()
	{
		return audioCursor == null ? 0 : audioCursor.getTotalTrackSize();
	}

	// video

	public long getVideoSample()
	{
		return videoCursor == null ? -1 : videoCursor.getSample();
	}

	public void setVideoSample(long sample)
	{
		setSample(videoCursor, sample);
	}

	public void setVideoSample(int sample)
	{
		setSample(videoCursor, sample);
	}

	public long getVideoSampleCount()
	{
		return videoCursor == null ? 0 : videoCursor.getSampleCount();
	}

	public void resetVideoAtEnd()
	{
		if (videoCursor != null)
			videoCursor.setAtEnd(false);
		selectCurrent();
	}

	public long videoSampleToTimecode(long sample)
	{
		return videoCursor == null ? 0 : videoCursor.sampleToTimecode(sample);
	}

	public long videoTimecodeToSample(long timecode)
	{
		return videoCursor == null ? -1 : videoCursor.timecodeToSample(timecode);
	}

	public long videoTimecodeToTimeMillis(long timecode)
	{
		return videoCursor == null ? 0 : videoCursor.timecodeToTimeMillis(timecode);
	}

	public long videoTimeMillisToTimecode(long timeMillis)
	{
		return videoCursor == null ? 0 : videoCursor.timeMillisToTimecode(timeMillis);
	}

	public long videoTimecodeToTimeSL(long timecode)
	{
		return videoCursor == null ? 0 : videoCursor.timecodeToTimeScaled(timecode, TIMESCALE_SL);
	}

	public long videoGetTotalTrackSize()
	{
		return videoCursor == null ? 0 : videoCursor.getTotalTrackSize();
	}

	public long videoFindKeySample(long sample, int mode)
	{
		return videoCursor == null ? -1 : videoCursor.findKeySample(sample, mode);
	}

	public int getVideoKeyFrameCount()
	{
		return videoCursor == null ? 0 : videoCursor.getKeyFrameCount();
	}

	public long getVideoKeyFrameSample(int index)
	{
		return videoCursor == null ? -1 : videoCursor.getKeyFrameSample(index);
	}

	// data

	public long getDataSample()
	{
		return dataCursor == null ? -1 : dataCursor.getSample();
	}

	public void setDataSample(long sample)
	{
		setSample(dataCursor, sample);
	}

	public void setDataSample(int sample)
	{
		setSample(dataCursor, sample);
	}

	public long getDataSampleCount()
	{
		return dataCursor == null ? 0 : dataCursor.getSampleCount();
	}

	public boolean getDataSampleValid(long sample)
	{
		return dataCursor != null && dataCursor.isValidSample(sample);
	}

	public void setDataAtEnd()
	{
		// Marks data as finished and reselects, which takes data samples out of the merged walk
		// until resetDataAtEnd is called; audio and video have only the reset form.
		if (dataCursor != null)
			dataCursor.setAtEnd(true);
		selectCurrent();
	}

	public void resetDataAtEnd()
	{
		if (dataCursor != null)
			dataCursor.setAtEnd(false);
		selectCurrent();
	}

	public long dataSampleToTimecode(long sample)
	{
		return dataCursor == null ? 0 : dataCursor.sampleToTimecode(sample);
	}

	public long dataTimecodeToSample(long timecode)
	{
		return dataCursor == null ? -1 : dataCursor.timecodeToSample(timecode);
	}

	public long dataTimecodeToTimeMillis(long timecode)
	{
		return dataCursor == null ? 0 : dataCursor.timecodeToTimeMillis(timecode);
	}

	public long dataTimeMillisToTimecode(long timeMillis)
	{
		return dataCursor == null ? 0 : dataCursor.timeMillisToTimecode(timeMillis);
	}
}
