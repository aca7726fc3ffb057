package com.lanteza.wms.transcoder.model;

import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mpeg2.MPEG2CodecConfigInfo;
import com.lanteza.wms.media.mpeg4.MPEG4CodecConfigInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * The video side of a transcoder session, shared by the video decoder, scaler and encoder workers
 * (they all lock on getLock()). It holds the source packets waiting for the decoder, the frames
 * the decoder has handed to the scaler, and the bookkeeping of the native frame buffers: the
 * decoder has decoderTotalFrames buffers and a buffer is free again once the scaler has moved its
 * frame on (incDecoderCurrentFrame); the scaler has encoderTotalFrames buffers and one is free
 * again once every encoder that got it is done with it (markEncoderFrameDone).
 */
public class TranscoderSessionVideo
{
	private Object lock = new Object();

	private Map<String, TranscoderSessionVideoEncode> encodes = new LinkedHashMap<String, TranscoderSessionVideoEncode>();
	private List<TranscoderVideoFrameSizeHolder> encoderFrameSizes = new ArrayList<TranscoderVideoFrameSizeHolder>();

	private LinkedList<TranscoderAMFPacketHolder> packets = new LinkedList<TranscoderAMFPacketHolder>();
	private LinkedList<TranscoderDecodedFrame> scalerDecodedFrames = new LinkedList<TranscoderDecodedFrame>();
	private Map<Long, Integer> encoderFrameCounters = new HashMap<Long, Integer>();

	private int decoderTotalFrames = 1;
	/**
	 * With two buffers the scaler can fill one while the encoders finish the other.
	 */
	private int encoderTotalFrames = 2;
	private int encoderCount = 0;
	private int passThroughCount = 0;

	private long decoderSentFrames = 0;
	private long decoderCurrentFrame = 0;
	private long encoderSentFrames = 0;
	private long encoderCurrentFrame = 0;

	private int decoderFilter = TranscoderSession.BEHINDFILTER_VIDEO_ALL;
	private boolean packetInProcess = false;
	private boolean lastDecodeKeyFrame = false;
	private boolean waitForKeyFrame = true;

	private MediaCodecInfoVideo codecInfo = null;
	private Object decoderConfigInfo = null;
	private int decoderWidth = 0;
	private int decoderHeight = 0;
	private double decoderFrameRate = 0.0;

	public Object getLock()
	{
		return lock;
	}

	public TranscoderSessionVideoEncode addEncodeSession(String name)
	{
		synchronized(lock)
		{
			TranscoderSessionVideoEncode encode = new TranscoderSessionVideoEncode();
			// A repeated name replaces the earlier encode; iteration follows insertion order.
			encodes.put(name, encode);
			return encode;
		}
	}

	public TranscoderSessionVideoEncode getEncode(String name)
	{
		synchronized(lock)
		{
			return encodes.get(name);
		}
	}

	public List<TranscoderSessionVideoEncode> getEncodes()
	{
		synchronized(lock)
		{
			// Returns a copy, so callers can iterate without holding the lock.
			return new ArrayList<TranscoderSessionVideoEncode>(encodes.values());
		}
	}

	/**
	 * Registers the frame size an encoder wants; encoders that want the same size share one scaler buffer.
	 */
	public void addEncoderFrameSize(TranscoderVideoFrameSize frameSize)
	{
		synchronized(lock)
		{
			// Sizes equal in every field share one holder, so each distinct size is listed once.
			if (getEncoderFrameSize(frameSize) == null)
				encoderFrameSizes.add(new TranscoderVideoFrameSizeHolder(frameSize));
		}
	}

	public TranscoderVideoFrameSizeHolder getEncoderFrameSize(TranscoderVideoFrameSize frameSize)
	{
		synchronized(lock)
		{
			for (TranscoderVideoFrameSizeHolder holder : encoderFrameSizes)
			{
				if (isSameFrameSize(holder.getVideoFrameSize(), frameSize))
					return holder;
			}
			return null;
		}
	}

	public List<TranscoderVideoFrameSizeHolder> getEncoderFrameSizes()
	{
		synchronized(lock)
		{
			return new ArrayList<TranscoderVideoFrameSizeHolder>(encoderFrameSizes);
		}
	}

	private static boolean isSameFrameSize(TranscoderVideoFrameSize size1, TranscoderVideoFrameSize size2)
	{
		if (size1 == size2)
			return true;
		if (size1 == null || size2 == null)
			return false;
		// crop and srcRect compare by content. Two null arrays count as equal; one null and one
		// set array do not.
		return size1.width == size2.width && size1.height == size2.height && size1.fitMode == size2.fitMode && size1.fourcc == size2.fourcc
			&& Arrays.equals(size1.crop, size2.crop) && Arrays.equals(size1.srcRect, size2.srcRect);
	}

	public void addPacket(TranscoderAMFPacketHolder packetHolder)
	{
		synchronized(lock)
		{
			packets.add(packetHolder);
		}
	}

	public TranscoderAMFPacketHolder popPacket()
	{
		synchronized(lock)
		{
			return packets.size() > 0 ? packets.removeFirst() : null;
		}
	}

	public TranscoderAMFPacketHolder peekPacket()
	{
		synchronized(lock)
		{
			return packets.size() > 0 ? packets.getFirst() : null;
		}
	}

	/**
	 * The decoder buffer the next decoded frame goes to (as a running count, taken modulo the
	 * buffer count), or -1 while all decoder buffers still hold frames the scaler has not moved on.
	 */
	public long getDecoderNextFrame()
	{
		synchronized(lock)
		{
			// Example with decoderTotalFrames 1: sent 5 and current 4 give -1 until the scaler
			// moves frame 4 on.
			if (decoderSentFrames - decoderCurrentFrame < decoderTotalFrames)
				return decoderSentFrames;
			return -1;
		}
	}

	public void incDecoderSentFrames()
	{
		synchronized(lock)
		{
			decoderSentFrames++;
		}
	}

	public void incDecoderCurrentFrame()
	{
		synchronized(lock)
		{
			// Called once the scaler has moved a frame on; it never passes decoderSentFrames.
			if (decoderCurrentFrame < decoderSentFrames)
				decoderCurrentFrame++;
		}
	}

	public boolean isDecoderWorkWaiting()
	{
		synchronized(lock)
		{
			if (getDecoderNextFrame() < 0)
				return false;
			// A packet already being decoded counts as work even with the queue empty, but only
			// while a decoder buffer is free.
			return packetInProcess || packets.size() > 0;
		}
	}

	public void addScalerDecodedFrame(TranscoderDecodedFrame decodedFrame)
	{
		synchronized(lock)
		{
			scalerDecodedFrames.add(decodedFrame);
		}
	}

	public TranscoderDecodedFrame popScalerDecodedFrame()
	{
		synchronized(lock)
		{
			// Frames come out in the order the decoder added them.
			return scalerDecodedFrames.size() > 0 ? scalerDecodedFrames.removeFirst() : null;
		}
	}

	/**
	 * The scaler buffer the next frame goes to (as a running count), or -1 while all of them are
	 * still being encoded.
	 */
	public long getEncoderNextFrame()
	{
		synchronized(lock)
		{
			// With the default 2 buffers, sent 8 and current 6 give -1. Once one frame is done
			// (current 7) it gives 8, which is buffer 8 % 2 = 0.
			if (encoderSentFrames - encoderCurrentFrame < encoderTotalFrames)
				return encoderSentFrames;
			return -1;
		}
	}

	public void incEncoderSentFrames()
	{
		synchronized(lock)
		{
			encoderSentFrames++;
		}
	}

	public boolean isScalerWorkWaiting()
	{
		synchronized(lock)
		{
			// The scaler has work only with a decoded frame waiting and a free encoder buffer.
			return scalerDecodedFrames.size() > 0 && getEncoderNextFrame() >= 0;
		}
	}

	/**
	 * Records how many encoders were handed the frame in the given scaler buffer.
	 */
	public void addEncoderFrameCounter(long frame, int count)
	{
		synchronized(lock)
		{
			// Replaces any earlier count for the frame. The frame is the running count from
			// getEncoderNextFrame.
			encoderFrameCounters.put(new Long(frame), new Integer(count));
		}
	}

	/**
	 * One encoder is done with the frame; when the last one is, the buffer is free again.
	 */
	public void markEncoderFrameDone(long frame)
	{
		synchronized(lock)
		{
			Long key = new Long(frame);
			Integer count = encoderFrameCounters.get(key);
			// Unknown or already freed frames are ignored, so extra done calls change nothing.
			if (count == null)
				return;

			// The last encoder frees the scaler buffer only; the decoder buffer is freed
			// separately through incDecoderCurrentFrame.
			if (count.intValue() <= 1)
			{
				encoderFrameCounters.remove(key);
				if (encoderCurrentFrame < encoderSentFrames)
					encoderCurrentFrame++;
			}
			else
				encoderFrameCounters.put(key, new Integer(count.intValue() - 1));
		}
	}

	/**
	 * Frees every buffer at once (used when every encode passes the source through and nothing is decoded).
	 */
	public void markEncoderAllFramesDone()
	{
		synchronized(lock)
		{
			// Frees decoder and scaler buffers alike; queued packets and decoded frames are left
			// as they are.
			encoderFrameCounters.clear();
			decoderCurrentFrame = decoderSentFrames;
			encoderCurrentFrame = encoderSentFrames;
		}
	}

	public int getDecoderTotalFrames()
	{
		return decoderTotalFrames;
	}

	public void setDecoderTotalFrames(int decoderTotalFrames)
	{
		this.decoderTotalFrames = decoderTotalFrames;
	}

	public int getEncoderTotalFrames()
	{
		return encoderTotalFrames;
	}

	public void setEncoderTotalFrames(int encoderTotalFrames)
	{
		this.encoderTotalFrames = encoderTotalFrames;
	}

	public int getEncoderCount()
	{
		return encoderCount;
	}

	public void setEncoderCount(int encoderCount)
	{
		this.encoderCount = encoderCount;
	}

	public int getPassThroughCount()
	{
		return passThroughCount;
	}

	public void setPassThroughCount(int passThroughCount)
	{
		this.passThroughCount = passThroughCount;
	}

	public int getDecoderFilter()
	{
		synchronized(lock)
		{
			return decoderFilter;
		}
	}

	public void setDecoderFilter(int decoderFilter)
	{
		synchronized(lock)
		{
			this.decoderFilter = decoderFilter;
		}
	}

	public boolean isPacketInProcess()
	{
		synchronized(lock)
		{
			return packetInProcess;
		}
	}

	public void setPacketInProcess(boolean packetInProcess)
	{
		synchronized(lock)
		{
			this.packetInProcess = packetInProcess;
		}
	}

	public boolean isLastDecodeKeyFrame()
	{
		synchronized(lock)
		{
			return lastDecodeKeyFrame;
		}
	}

	public void setLastDecodeKeyFrame(boolean lastDecodeKeyFrame)
	{
		synchronized(lock)
		{
			this.lastDecodeKeyFrame = lastDecodeKeyFrame;
		}
	}

	public boolean isWaitForKeyFrame()
	{
		synchronized(lock)
		{
			return waitForKeyFrame;
		}
	}

	public void setWaitForKeyFrame(boolean waitForKeyFrame)
	{
		synchronized(lock)
		{
			this.waitForKeyFrame = waitForKeyFrame;
		}
	}

	public MediaCodecInfoVideo getCodecInfo()
	{
		synchronized(lock)
		{
			return codecInfo;
		}
	}

	public void setCodecInfo(MediaCodecInfoVideo codecInfo)
	{
		synchronized(lock)
		{
			this.codecInfo = codecInfo;
		}
	}

	public void setDecoderConfigInfo(H264CodecConfigInfo configInfo)
	{
		// decoderConfigInfo holds whichever of the three codec configurations was set last.
		this.decoderConfigInfo = configInfo;
	}

	public void setDecoderConfigInfo(MPEG4CodecConfigInfo configInfo)
	{
		this.decoderConfigInfo = configInfo;
	}

	public void setDecoderConfigInfo(MPEG2CodecConfigInfo configInfo)
	{
		this.decoderConfigInfo = configInfo;
	}

	public void setDecoderWidth(int decoderWidth)
	{
		this.decoderWidth = decoderWidth;
	}

	public void setDecoderHeight(int decoderHeight)
	{
		this.decoderHeight = decoderHeight;
	}

	public double getDecoderFrameRate()
	{
		return decoderFrameRate;
	}

	public void setDecoderFrameRate(double decoderFrameRate)
	{
		this.decoderFrameRate = decoderFrameRate;
	}
}
