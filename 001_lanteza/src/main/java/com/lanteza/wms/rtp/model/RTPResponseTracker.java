package com.lanteza.wms.rtp.model;

/**
 * Follows the writes of one RTSP response: how many bytes and write requests are still on their way
 * and when sending started and finished
 */
public class RTPResponseTracker
{
	private long totalSize = 0;
	private long remaining = 0;
	private int packetCount = 0;
	/**
	 * -1 means sending has not started or completed yet; the times are whatever the caller passes
	 * in.
	 */
	private long sendTime = -1;
	private long completeTime = -1;

	/**
	 * Adds bytes to send, returns the bytes now outstanding
	 */
	public synchronized long incTotalSize(int size)
	{
		// totalSize only grows, while remaining falls as writes are reported done. For example,
		// incTotalSize(100) twice and then decRemaingSize(150) leaves a total of 200 and 50
		// remaining.
		totalSize += size;
		remaining += size;
		return remaining;
	}

	public synchronized void decRemaingSize(long size)
	{
		remaining -= size;
	}

	public synchronized long getRemaining()
	{
		return remaining;
	}

	public synchronized long getTotalSize()
	{
		return totalSize;
	}

	public synchronized void incPacketCount()
	{
		packetCount++;
	}

	public synchronized void decPacketCount()
	{
		packetCount--;
	}

	public synchronized int getPacketCount()
	{
		return packetCount;
	}

	public synchronized long getSendTime()
	{
		return sendTime;
	}

	public synchronized void setSendTime(long sendTime)
	{
		this.sendTime = sendTime;
	}

	public synchronized long getCompleteTime()
	{
		return completeTime;
	}

	public synchronized void setCompleteTime(long completeTime)
	{
		this.completeTime = completeTime;
	}
}
