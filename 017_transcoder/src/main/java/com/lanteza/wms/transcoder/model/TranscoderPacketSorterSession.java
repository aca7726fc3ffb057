package com.lanteza.wms.transcoder.model;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

/**
 * Puts the encoded audio, video and data packets of each destination back in timecode order
 * before they are published. Packets are held in a window of bufferSize milliseconds: a packet
 * goes out once the source audio and video have both been submitted to the decoders bufferSize
 * past its timecode, or once it has waited bufferSize in wall clock time. Every flushInterval
 * milliseconds the thread hands the packets that are due back to their workers (addSorterPacket).
 * On shutdown everything left goes out.
 */
public class TranscoderPacketSorterSession extends Thread
{
	private Object lock = new Object();
	/**
	 * Milliseconds of stream time and of wall time a packet may wait. With 750, a packet at
	 * timecode 9,250 becomes due once the source reaches 10,000.
	 */
	private int bufferSize = 750;
	private int flushInterval = 75;
	private String sorterName = null;
	private boolean running = true;

	private Map<String, LinkedList<TranscoderPacketSorterHolder>> destinations = new HashMap<String, LinkedList<TranscoderPacketSorterHolder>>();

	/**
	 * Each starts at -1 until the first submit and only moves forward, so late or repeated
	 * timecodes change nothing.
	 */
	private long audioSubmitTimecode = -1;
	private long videoSubmitTimecode = -1;
	private long dataSubmitTimecode = -1;

	public void setBufferSize(int bufferSize)
	{
		this.bufferSize = bufferSize;
	}

	public void setFlushInterval(int flushInterval)
	{
		this.flushInterval = flushInterval;
	}

	public void setSorterName(String sorterName)
	{
		this.sorterName = sorterName;
	}

	public void addAudioPacket(String destinationName, TranscoderPacketSorterHolder sorterHolder)
	{
		addPacket(destinationName, sorterHolder);
	}

	public void addVideoPacket(String destinationName, TranscoderPacketSorterHolder sorterHolder)
	{
		addPacket(destinationName, sorterHolder);
	}

	public void addDataPacket(String destinationName, TranscoderPacketSorterHolder sorterHolder)
	{
		addPacket(destinationName, sorterHolder);
	}

	public void addAudioSubmitTimecode(long timecode)
	{
		synchronized(lock)
		{
			if (timecode > audioSubmitTimecode)
				audioSubmitTimecode = timecode;
		}
	}

	public void addVideoSubmitTimecode(long timecode)
	{
		synchronized(lock)
		{
			if (timecode > videoSubmitTimecode)
				videoSubmitTimecode = timecode;
		}
	}

	public void addDataSubmitTimecode(long timecode)
	{
		synchronized(lock)
		{
			if (timecode > dataSubmitTimecode)
				dataSubmitTimecode = timecode;
		}
	}

	private void addPacket(String destinationName, TranscoderPacketSorterHolder sorterHolder)
	{
		boolean sendNow = false;
		synchronized(lock)
		{
			if (!running)
				sendNow = true;
			else
			{
				LinkedList<TranscoderPacketSorterHolder> queue = destinations.get(destinationName);
				if (queue == null)
				{
					queue = new LinkedList<TranscoderPacketSorterHolder>();
					destinations.put(destinationName, queue);
				}

				// insert after the last packet with a timecode not greater than this one
				ListIterator<TranscoderPacketSorterHolder> iterator = queue.listIterator(queue.size());
				// Scanning from the tail makes an in-order arrival a single step, and packets with
				// equal timecodes stay in arrival order.
				while (iterator.hasPrevious())
				{
					if (iterator.previous().packetTimecode <= sorterHolder.packetTimecode)
					{
						// Steps back over the smaller packet so that add lands after it. If no
						// such packet exists the iterator ends at the head and the packet goes
						// first.
						iterator.next();
						break;
					}
				}
				iterator.add(sorterHolder);
			}
		}

		// After shutdown no thread flushes, so the packet goes straight to its worker, outside the
		// lock.
		if (sendNow)
			sorterHolder.sender.addSorterPacket(sorterHolder);
	}

	/**
	 * Hands the packets that are due (all of them when force is set) to their workers, in timecode
	 * order within each destination. Returns how many went out.
	 */
	private int flush(long now, boolean force)
	{
		List<TranscoderPacketSorterHolder> due = new ArrayList<TranscoderPacketSorterHolder>();
		synchronized(lock)
		{
			// the source has been submitted up to the later of audio and video when only one is
			// there, else up to the earlier one (data comes now and then, so only counts alone)
			long sourceTimecode = dataSubmitTimecode;
			// For example, audio at 5,000 and video at 4,200 give 4,200. With no video ever
			// submitted, audio at 5,000 alone gives 5,000.
			if (audioSubmitTimecode >= 0 && videoSubmitTimecode >= 0)
				sourceTimecode = Math.min(audioSubmitTimecode, videoSubmitTimecode);
			else if (audioSubmitTimecode >= 0 || videoSubmitTimecode >= 0)
				sourceTimecode = Math.max(audioSubmitTimecode, videoSubmitTimecode);
			// HashMap iteration has no set order, so destinations are not ordered against each
			// other.
			for (LinkedList<TranscoderPacketSorterHolder> queue : destinations.values())
			{
				while (queue.size() > 0)
				{
					TranscoderPacketSorterHolder first = queue.getFirst();
					boolean isDue = force;
					// A negative sourceTimecode means nothing was submitted yet, so only the
					// wall-clock rule can release packets.
					if (!isDue && sourceTimecode >= 0 && first.packetTimecode <= sourceTimecode - bufferSize)
						isDue = true;
					if (!isDue && now - first.systime >= bufferSize)
						isDue = true;
					// Stopping at the first packet that is not due keeps each destination in
					// order, even when a later packet would qualify by wall clock.
					if (!isDue)
						break;
					due.add(queue.removeFirst());
				}
			}
		}

		// Workers are called after the lock is released, so they can add packets without blocking
		// on it. A worker that throws is logged and the rest still get their packets.
		for (TranscoderPacketSorterHolder sorterHolder : due)
		{
			try
			{
				sorterHolder.sender.addSorterPacket(sorterHolder);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(TranscoderPacketSorterSession.class).error("TranscoderPacketSorterSession.flush[" + sorterName + "]: " + e.toString());
			}
		}
		return due.size();
	}

	/**
	 * notifyAll wakes the thread at once instead of letting it wait out flushInterval.
	 */
	public void shutdown()
	{
		synchronized(lock)
		{
			running = false;
			lock.notifyAll();
		}
	}

	public void run()
	{
		while (true)
		{
			synchronized(lock)
			{
				if (running)
				{
					try
					{
						// wait(0) would block until notified, so the wait is at least 1 ms.
						lock.wait(Math.max(1, flushInterval));
					}
					catch (InterruptedException e)
					{
					}
				}
				// Checked after the wait, so a shutdown during it ends the loop without another
				// timed flush. An interrupt just starts the next round.
				if (!running)
					break;
			}
			flush(System.currentTimeMillis(), false);
		}
		// The forced flush hands out everything still queued. Packets added after this point go
		// out directly through addPacket.
		flush(System.currentTimeMillis(), true);
	}
}
