/*
 * Packs the five recording flags of a DVR store into two bytes and reads them back. serialize
 * writes a leading byte of 1 and then one bit per flag, while deserialize rebuilds a state from
 * the second byte only. Both methods must use the same bit constants, because the bytes carry no
 * names.
 */
package com.lanteza.wms.dvr;

import com.lanteza.wms.logging.WMSLoggerFactory;

/**
 * The recording state of a DVR store as it is sent to repeaters.
 */
public class DvrStreamStoreState
{
	private static final Class<DvrStreamStoreState> logClass = DvrStreamStoreState.class;

	/**
	 * Each flag has its own bit, so all five fit in the low five bits of one byte.
	 */
	private static final int FLAG_RECORDING = 0x01;
	private static final int FLAG_RECORDING_PAUSED = 0x02;
	private static final int FLAG_LIVE = 0x04;
	private static final int FLAG_CAN_RECORD = 0x08;
	private static final int FLAG_CAN_PLAY = 0x10;

	private boolean isRecording = false;
	private boolean isRecordingPaused = false;
	private boolean isLive = false;
	private boolean canRecord = false;
	private boolean canPlay = false;

	public DvrStreamStoreState(boolean isRecording, boolean isRecordingPaused, boolean isLive, boolean canRecord, boolean canPlay)
	{
		this.isRecording = isRecording;
		this.isRecordingPaused = isRecordingPaused;
		this.isLive = isLive;
		this.canRecord = canRecord;
		this.canPlay = canPlay;
	}

	public boolean isLive()
	{
		return isLive;
	}

	public byte[] serialize()
	{
		int flags = 0;
		if (isRecording)
			flags |= FLAG_RECORDING;
		if (isRecordingPaused)
			flags |= FLAG_RECORDING_PAUSED;
		if (isLive)
			flags |= FLAG_LIVE;
		if (canRecord)
			flags |= FLAG_CAN_RECORD;
		if (canPlay)
			flags |= FLAG_CAN_PLAY;
		// The first byte is always 1. For example, with only recording and live set the flags are
		// 0x01 | 0x04 = 0x05, so the result is {1, 5}.
		return new byte[] {1, (byte)flags};
	}

	public static DvrStreamStoreState deserialize(byte[] data)
	{
		// An array shorter than two bytes has no flags byte, so null is returned after a warning
		// instead of an index exception.
		if (data == null || data.length < 2)
		{
			WMSLoggerFactory.getLogger(logClass).warn("DvrStreamStoreState.deserialize: state data too short");
			return null;
		}
		// Masking with 0xff turns the signed byte into 0..255 before the bit tests. The first byte
		// is not checked.
		int flags = data[1] & 0xff;
		return new DvrStreamStoreState((flags & FLAG_RECORDING) != 0, (flags & FLAG_RECORDING_PAUSED) != 0, (flags & FLAG_LIVE) != 0, (flags & FLAG_CAN_RECORD) != 0, (flags & FLAG_CAN_PLAY) != 0);
	}

	@Override
	public String toString()
	{
		return "DvrStreamStoreState[recording:" + isRecording + " paused:" + isRecordingPaused + " live:" + isLive + " canRecord:" + canRecord + " canPlay:" + canPlay + "]";
	}
}
