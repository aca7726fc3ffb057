/*
 * Queues outgoing stream data for one transcoder destination and sends it from a worker thread.
 * Producers add pass-through packets, onMetadata packets, metadata updates or packet-sorter
 * holders to a shared list under the session data lock, then call runIfNeeded. run removes one
 * holder at a time under that lock and sends it outside the lock. Each holder goes to the packet
 * sorter or the destination publisher, and every holder is followed by a metadata update. After a
 * bounded number of holders, or when the list is empty or the worker is inactive, run clears
 * isRunning, calls runIfNeeded and returns.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragment;
import com.lanteza.wms.stream.publish.Publisher;

import java.util.LinkedList;
import java.util.List;

public class TranscoderWorkerDataEncoder extends TranscoderWorkerBase implements ITranscoderWorkerSorterSender
{
	private String name = null;
	private TranscoderStreamDestinationData streamDestinationData = null;
	private TranscoderSessionData sessionData = null;
	private TranscoderSessionDestination sessionDestination = null;

		
	private long lastTimecode = -1;
    private List<TranscoderEncodeFrameHolder> frameHolders = new LinkedList<TranscoderEncodeFrameHolder>();
	
    private boolean passThrough = true;
    
	public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStreamDestinationData streamDestinationData)
	{	
		super.init(liveStreamTranscoder);
		this.name = streamDestinationData.getDestination().getName();
		sessionData = transcodingSession.getSessionData();
		sessionDestination = transcodingSession.getSessionDestination(name);
		// The lock comes from the session data, so enqueueing here and dequeueing in run are
		// serialized with any other code that holds the same session lock.
		this.lock = sessionData.getLock();
		// Taken from the stream destination data; run does not use it, and isPassThrough only
		// reports it back.
		this.passThrough = streamDestinationData.isPassThrough();
		this.streamDestinationData = streamDestinationData;
	}

	public void addSorterPacket(TranscoderPacketSorterHolder holder)
	{
		synchronized(lock)
		{
			frameHolders.add(new TranscoderEncodeFrameHolder(holder));
			runIfNeeded();
		}
	}
	
	public void addPassThroughOnMetadataPacket(AMFPacket packet, long timecode, boolean isSetDataFrame)
	{
		synchronized(lock)
		{
			frameHolders.add(new TranscoderEncodeFrameHolder(packet, timecode, isSetDataFrame));
			runIfNeeded();
		}
	}
	
	public void addPassThroughOnMetadataUpdate(AMFPacket packet)
	{
		synchronized(lock)
		{
			frameHolders.add(new TranscoderEncodeFrameHolder(packet));
			runIfNeeded();
		}
	}
	
	public void addPassThroughPacket(AMFPacket packet)
	{
		// skip onMetadata packets
		if (FLVUtils.isOnMetadataPacket(packet))
		{
			return;
		}
		
		synchronized(lock)
		{
			frameHolders.add(new TranscoderEncodeFrameHolder(packet));
			runIfNeeded();
		}
	}
	
    protected boolean isWorkWaiting()
    {
		synchronized(lock)
		{
        	if (!active)
        		return false;

	        return (frameHolders.size() > 0); 
		}   
    }

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}
	
	/**
	 * Returns false and logs when updating the destination's metadata throws, so a failing send
	 * never escapes into the run loop.
	 */
	public boolean sendPassThroughOnMetadataPacket(AMFPacket onMetadataPacket, long absTimecode, boolean isSetDataFrame)
	{
		boolean res = false;
		try
		{
			sessionDestination.updateOnMetadata(onMetadataPacket, absTimecode, isSetDataFrame);
			res = true;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.insert("", 59+103) + name + Base64.insert("", 124+53)+e.toString());
			e.printStackTrace();
		}
		
		return res;
	}

	public boolean sendPassThroughPacket(AMFPacket packet)
	{
		boolean res = false;
		try
		{
			// With a packet sorter, the packet's bytes are copied into a type-18 holder keyed by
			// this destination's name. Without one, the bytes go straight to the publisher under
			// the destination lock. If there is no publisher, the packet is dropped and the method
			// still returns true.
			TranscoderPacketSorterSession packetSorter = transcodingSession.getPacketSorter();
			if (packetSorter != null)
			{
				// 18: data packet type
				TranscoderPacketSorterHolder sorterHolder = new TranscoderPacketSorterHolder(this, 18, packet.getAbsTimecode());
				sorterHolder.addFragment(packet.getData(), 0, packet.getSize());
				packetSorter.addDataPacket(name, sorterHolder);
			}
			else
			{				
				synchronized(sessionDestination.getLock())
				{					
					Publisher publisher = sessionDestination.getPublisher();
					if (publisher != null)
					{
						publisher.addDataData(packet.getData(), 0, packet.getSize(), packet.getAbsTimecode());
					}
				}
			}
			res = true;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.split(15*29, "") + name + FileChunk.split(1365/208, "") + e.toString());
			e.printStackTrace();
		}
		
		return res;
	}

	
	public boolean sendSorterHolder(TranscoderPacketSorterHolder holder)
	{
		boolean res = false;
		try
		{
			// The destination lock keeps startDataData and the following addDataDataInc calls
			// together as one packet. The fragment count is passed up front, and the fragments are
			// then added in list order.
			synchronized(sessionDestination.getLock())
			{
				Publisher publisher = sessionDestination.getPublisher();
				if (publisher != null)
				{
					publisher.startDataData(holder.fragmentList.size(), holder.packetTimecode);
					for(RTPPacketFragment fragment : (List<RTPPacketFragment>)(List)holder.fragmentList.getFragmentsInternal())
					{
						publisher.addDataDataInc(fragment.getBuffer(), fragment.getOffset(), fragment.getLen());
					}
				}
			}
			res = true;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.split(117+4, "") + name + Base64.insert("", -50-8) + e.toString());
			e.printStackTrace();
		}
		
		return res;
	}	
	
	public void run()
	{
        int cycleCount = 0;
		
		while (true)
		{
            try
            {					
					TranscoderEncodeFrameHolder frameHolder = null;
					boolean doExit = false;
					
					// Only the dequeue happens under the lock, so producers are not blocked while
					// the send calls run.
					synchronized(lock)
					{
						if (active)
						{
							// Because the check is <=, one run handles maxCycleCount + 1 holders.
							// For example, with maxCycleCount 2, cycleCount goes 0, 1, 2 and three
							// holders are sent before 3 > 2 ends the run.
							if (cycleCount <= maxCycleCount)
							{
								if (frameHolders.size() > 0)
								{
									frameHolder = frameHolders.remove(0);
									cycleCount++;
								}
								else
								{
			                   		doExit = true;
								}							
							}
							else
							{
								doExit = true;
							}
						}
						else
						{
	                   		doExit = true;
						}
						
                    	// Clearing isRunning and calling runIfNeeded while still holding the lock,
                    	// the same lock producers take to enqueue, means that exiting and adding a
                    	// new holder cannot interleave.
                    	if (doExit)
                    	{
	       					isRunning = false;
							runIfNeeded();
                       		return;
                    	}
					}

					// SEND THE STREAM DATA
					if  (frameHolder.packet != null)
					{
						sendPassThroughPacket(frameHolder.packet);
					}
					
					if  (frameHolder.onMetadataPacket != null)
					{
						sendPassThroughOnMetadataPacket(frameHolder.onMetadataPacket, frameHolder.timecode, frameHolder.isSetDataFrame);
					}
					
					if (frameHolder.sorterHolder != null)
					{
						sendSorterHolder(frameHolder.sorterHolder);
					}															
				
					// Runs after every holder, whatever its type, so a pending metadata update is
					// sent at least once per dequeued holder.
					sessionDestination.sendOnMetadataUpdate();
					
            } 
            catch (Exception e)
            {
            	// A failure on one holder is logged and the loop continues with the next holder.
            	// cycleCount has already counted the failed one.
            	WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(Base64.insert("", 15*47) + e.toString());
            	e.printStackTrace();
            }
		}
	}
	
	public boolean isPassThrough()
	{
		return this.passThrough;
	}
}
