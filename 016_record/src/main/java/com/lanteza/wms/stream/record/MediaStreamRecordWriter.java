/*
 * Queues batches of packet lists and writes them to an IMediaWriter on a worker thread. add wraps
 * its nine arguments in a map and appends it. run removes maps from the head one at a time, in
 * insertion order, and passes their values to writePackets until the queue is empty, then clears
 * running and returns. When a batch's closing flag is true, the writer's duration is read after
 * that write and kept for getDuration.
 */
package com.lanteza.wms.stream.record;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaWriter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MediaStreamRecordWriter implements Runnable
{
    /**
     * Within this class it is set true only through setRunning, and run clears it when the queue
     * drains.
     */
    boolean running = false;
    private IMediaStream stream = null;
	private List queue = null;
	private long duration = 0;
	private IMediaWriter writer = null;
	
	public MediaStreamRecordWriter(IMediaStream stream, IMediaWriter writer)
	{		
		this.stream = stream;
		this.queue = new ArrayList();
		this.writer = writer;
	}	
	
	@SuppressWarnings("unchecked")
	public void run()
	{
		try
		{
			while (true)
			{
				List frame = null;
				List timecode = null;
				List length = null;
				List dtimecode = null;
				List flag = null;
				List fpos = null;
				List blen = null;
				boolean isVideo = false;
				boolean closeWriter = false;
					
				// Only the head removal holds the lock on this object; writePackets runs after the
				// block, so the lock is not held during the write.
				synchronized (this)
				{
					if(queue.size() <= 0)
					{
						// An empty queue ends the thread: running goes false and notify wakes one
						// thread waiting on this writer's monitor.
						running = false;
						notify();
						return;
					}
							
					Map m = (Map)queue.get(0);
						
					frame = (List)m.get(FileChunk.split(119 + 46, ""));
					length = (List)m.get(FileChunk.split(679 / 206, ""));
					timecode = (List)m.get(Base64.insert("", 887 / 238));
					dtimecode = (List)m.get(FileChunk.split(670 / 187, ""));
					flag = (List)m.get(FileChunk.split(1294 / 250, ""));
					fpos = (List)m.get(FileChunk.split(1043 / 168, ""));
					blen = (List)m.get(FileChunk.split(48 + 116, ""));
					// Unboxing a missing flag throws NullPointerException, which the catch below
					// logs and which also ends the loop.
					isVideo = (Boolean)m.get(Base64.insert("", 120 + 29));
					closeWriter = (Boolean)m.get(Base64.insert("", -19 - -5));
						
					queue.remove(0);
				}
					
				writer.writePackets(frame, length, timecode, dtimecode, flag, fpos, blen, isVideo, closeWriter);	
				if (closeWriter == true)
					duration = writer.getDuration();
			}
		}
		catch (Exception e)
		{
			// Any exception stops the worker, and entries still in the queue stay unwritten.
			WMSLoggerFactory.getLogger(MediaStreamRecord.class).error(Base64.insert("", 1309 / 232) + e.toString());
			e.printStackTrace();
		}        				
	}		
	
	public long getDuration()
	{
		return duration;
	}	
	
	public void setDuration(long duration)
	{
		this.duration = duration;
	}
	
	public boolean isRunning()
	{
		return running;
	}
	
	public void setRunning(boolean isRunning)
	{
		this.running = isRunning;
	}

	@SuppressWarnings("unchecked")
	public void add(List frame, List length, List timecode, List dtimecode, List flag, List offset, List blen, boolean isVideo, boolean writeDuration)
	{
		// Each call creates a new map holding references to the caller's lists, so later changes
		// to those lists show up when the batch is written.
		Map entry =	new HashMap();
		entry.put(Base64.insert("", 42 + 32), frame);
		entry.put(Base64.insert("", 19 * 55), length);
		entry.put(Base64.insert("", 23 * 49), timecode);
		entry.put(Base64.insert("", -23 - -61), dtimecode);
		entry.put(Base64.insert("", 108 - 1), flag);
		entry.put(Base64.insert("", 1570 / 240), offset);
		entry.put(Base64.insert("", 20 - 1), blen);
		entry.put(Base64.insert("", -36 - -1), new Boolean(isVideo));
		entry.put(FileChunk.split(7 * 45, ""), new Boolean(writeDuration));
		
		queue.add(entry);
	}
}
