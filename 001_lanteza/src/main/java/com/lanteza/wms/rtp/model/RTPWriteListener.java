/*
 * Measures how the writes of one RTP response move through a MINA session. getPendingTracker
 * creates the tracker for the response being written; each write queued while it exists is counted
 * against it and mapped by write id; byte progress and completion callbacks then find the tracker
 * by that id, count bytes down and stamp the completion time once its last write is done.
 * onResponseWriteStop ends the response, so later writes are not tracked until a new tracker is
 * requested. All methods synchronize on this instance.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.IResponseListener;
import com.lanteza.wms.server.RtmpResponseMessage;

import java.util.HashMap;
import java.util.Map;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoFilter;
import org.apache.mina.common.support.IWriteListener;

public class RTPWriteListener implements IWriteListener, IResponseListener
{
	private RTPSession session = null;
	private RTPResponseTracker pendingTracker = null;
	private RTPResponseTracker lastTracker = null;
	private Map<Long, RTPResponseTracker> trackersByWriteId = new HashMap<Long, RTPResponseTracker>();
	private boolean closed = false;

	public RTPWriteListener(RTPSession session)
	{
		this.session = session;
	}
	
	/**
	 * After this, completion callbacks for earlier writes find no tracker and do nothing.
	 */
	public synchronized void unhook()
	{
		session = null;
		pendingTracker = null;
		lastTracker = null;
		trackersByWriteId.clear();
	}

	@Override
	public synchronized void onQueWriteRequest(IoFilter.WriteRequest writeRequest)
	{
		RTPResponseTracker pendingTracker = this.pendingTracker;
		if(pendingTracker != null)
		{
			boolean isTrackReady = true;
			
			int writeLength = 0;
			
			Object objBuf = writeRequest.getMessage();
			// A message that is not a ByteBuffer is logged and counted as zero bytes, though it
			// still adds to the packet count.
			if(objBuf instanceof ByteBuffer)
				writeLength = ((ByteBuffer) objBuf).limit();
			else
			{
				WMSLoggerFactory.getLogger(null).warn(Base64.insert("", 9 - 27));
			}
			
			if(isTrackReady)
			{
				long remaining = pendingTracker.incTotalSize(writeLength);
				pendingTracker.incPacketCount();
				
				// The send time is stamped when incTotalSize returns exactly this write's length;
				// a first 1200-byte write returning 1200 gets stamped and later ones do not.
				if(remaining == writeLength)
				{
					pendingTracker.setSendTime(System.currentTimeMillis());
				}
				
				trackersByWriteId.put(new Long(writeRequest.getWriteId()), pendingTracker);
			}
		}
	}

	@Override
	public synchronized void onWriteWriteRequest(IoFilter.WriteRequest writeRequest, long writeLength)
	{
		long writeId = writeRequest.getWriteId();
		// A negative write id has no entry in the map, so it returns early.
		if(writeId < 0)
			return;
			
		RTPResponseTracker tracker = trackersByWriteId.get(new Long(writeId));
		if(tracker != null)
		{
			tracker.decRemaingSize(writeLength);
			// lastTracker lets callers see which response most recently had bytes written.
			lastTracker = tracker;
		}
		
	}

	@Override
	public synchronized void onCompleteWriteRequest(IoFilter.WriteRequest writeRequest)
	{
		long writeId = writeRequest.getWriteId();
		if(writeId < 0)
			return;
		
		RTPResponseTracker tracker = trackersByWriteId.remove(new Long(writeId));
		if(tracker != null)
		{
			tracker.decPacketCount();
			
			// When the last write completes, any bytes still counted as remaining are cleared so
			// the tracker ends at zero before its completion time is stamped.
			if(tracker.getPacketCount() == 0)
			{
				long remaining = tracker.getRemaining();
				if(remaining != 0)
					tracker.decRemaingSize(remaining);
				
				tracker.setCompleteTime(System.currentTimeMillis());
			}
		}

	}

	@Override
	public synchronized void onResponseWriteStart(RtmpResponseMessage responseMessage)
	{
	}

	@Override
	public synchronized void onResponseWriteStop(RtmpResponseMessage responseMessage)
	{
		// Dropping the reference makes the next getPendingTracker call create a fresh tracker, so
		// the next response is measured apart from this one.
		pendingTracker = null;
	}
	
	public synchronized RTPResponseTracker getLastTracker()
	{
		return lastTracker;
	}

	public synchronized RTPResponseTracker getPendingTracker()
	{
		if(pendingTracker == null)
		{
			pendingTracker = new RTPResponseTracker();
		}
		return pendingTracker;
	}
}
