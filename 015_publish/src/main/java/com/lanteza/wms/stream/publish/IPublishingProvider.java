package com.lanteza.wms.stream.publish;

/**
 * Source of the packets a server side Stream publishes through its Publisher.
 */
public interface IPublishingProvider
{
	/**
	 * Stream moves to its next playlist item when this returns false or throws.
	 */
	public boolean play(Publisher publisher);
	public boolean seek(long timecode);
	public boolean seek(long timecode, int seekType);
	public void close();
	/**
	 * Stream passes durations and seek timecodes in milliseconds.
	 */
	public long getDuration();
	public void setDuration(long duration);
	public void setRealTimeStartTime(long realTimeStartTime);
}
