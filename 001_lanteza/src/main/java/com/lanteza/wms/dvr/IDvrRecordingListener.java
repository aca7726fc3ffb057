package com.lanteza.wms.dvr;

/**
 * Listens to the recording events of the stores of a DVR stream manager.
 */
public interface IDvrRecordingListener
{
	public void recordingStarted(IDvrStreamStore store);

	public void recordingPaused(IDvrStreamStore store);

	public void recordingResumed(IDvrStreamStore store);

	public void recordingStopped(IDvrStreamStore store);

	public void recordingReset(IDvrStreamStore store);

	/**
	 * The old and new absolute timecodes bracket the jump; the time map record describes the new
	 * mapping.
	 */
	public void timeReset(IDvrStreamStore store, long oldAbsoluteTimecode, long newAbsoluteTimecode, TimeMapRecord tmRecord);
}
