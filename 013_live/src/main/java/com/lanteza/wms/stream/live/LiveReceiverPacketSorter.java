package com.lanteza.wms.stream.live;

import com.lanteza.wms.amf.AMFPacket;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

/**
 * Puts the audio, video and data packets of a live stream back into timecode order.
 * Each packet is held for the sort time after it was received, then released in
 * timecode order (packets with the same timecode keep the order they came in).
 */
public class LiveReceiverPacketSorter
{
	class SortEntry
	{
		AMFPacket packet = null;
		long receiveTime = 0;

		SortEntry(AMFPacket packet, long receiveTime)
		{
			this.packet = packet;
			this.receiveTime = receiveTime;
		}
	}

	private LinkedList<SortEntry> entries = new LinkedList<SortEntry>();

	public void addAudio(AMFPacket packet, long receiveTime)
	{
		addPacket(packet, receiveTime);
	}

	public void addVideo(AMFPacket packet, long receiveTime)
	{
		addPacket(packet, receiveTime);
	}

	public void addData(AMFPacket packet, long receiveTime)
	{
		addPacket(packet, receiveTime);
	}

	public synchronized void addPacket(AMFPacket packet, long receiveTime)
	{
		long timecode = packet.getAbsTimecode();
		// Walk back from the tail to the last entry whose timecode is not later than the new one.
		// Packets that arrive in order stop after one step.
		ListIterator<SortEntry> iter = entries.listIterator(entries.size());
		while (iter.hasPrevious())
		{
			SortEntry entry = iter.previous();
			if (entry.packet.getAbsTimecode() <= timecode)
			{
				// Step forward past that entry so add() inserts after it. Equal timecodes keep
				// their arrival order, and with no such entry the packet goes first.
				iter.next();
				break;
			}
		}
		iter.add(new SortEntry(packet, receiveTime));
	}

	/**
	 * Returns, in timecode order, the packets that have been held for sortTime milliseconds at currentTime.
	 */
	@SuppressWarnings("unchecked")
	public synchronized <T extends AMFPacket> List<T> getPackets(long currentTime, int sortTime)
	{
		List<T> ready = new ArrayList<T>();
		while (!entries.isEmpty())
		{
			SortEntry entry = entries.getFirst();
			// Example: with sortTime 500, a packet received at 1000 is released once currentTime
			// reaches 1500. A held head also holds back every entry behind it, which keeps the
			// output in timecode order.
			if (entry.receiveTime + sortTime > currentTime)
				break;
			entries.removeFirst();
			// Unchecked cast: the caller's T is not checked here, so a mismatch shows only where
			// an element is used.
			ready.add((T)entry.packet);
		}
		return ready;
	}
}
