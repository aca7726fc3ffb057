package com.lanteza.wms.transcoder.model;

import com.lanteza.wms.media.model.MediaCodecInfoAudio;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;

/**
 * The audio side of a transcoder session, shared by the audio decoder and encoder workers (they
 * lock on getLock()). It holds the source packets waiting for the decoder and the bookkeeping of
 * the decoder's native sample buffers: there are decoderTotalFrames of them and one is free again
 * once every encoder that got it is done with it (markEncoderFrameDone).
 */
public class TranscoderSessionAudio
{
	private Object lock = new Object();

	private Map<String, TranscoderSessionAudioEncode> encodes = new LinkedHashMap<String, TranscoderSessionAudioEncode>();
	private LinkedList<TranscoderAMFPacketHolder> packets = new LinkedList<TranscoderAMFPacketHolder>();
	private Map<Long, Integer> encoderFrameCounters = new HashMap<Long, Integer>();

	/**
	 * With 1 buffer the decoder waits until every encoder is done with the previous frame.
	 */
	private int decoderTotalFrames = 1;
	private int encoderCount = 0;
	private int passThroughCount = 0;

	private long decoderSentFrames = 0;
	private long decoderCurrentFrame = 0;

	private int decoderFilter = TranscoderSession.BEHINDFILTER_AUDIO_ALL;

	private MediaCodecInfoAudio codecInfo = null;
	private int decoderChannels = 0;
	private int decoderSampleRate = 0;

	public Object getLock()
	{
		return lock;
	}

	public TranscoderSessionAudioEncode addEncodeSession(String name)
	{
		synchronized(lock)
		{
			TranscoderSessionAudioEncode encode = new TranscoderSessionAudioEncode();
			// A repeated name replaces the earlier encode; LinkedHashMap keeps insertion order.
			encodes.put(name, encode);
			return encode;
		}
	}

	public TranscoderSessionAudioEncode getEncode(String name)
	{
		synchronized(lock)
		{
			return encodes.get(name);
		}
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
	 * buffer count), or -1 while all of them are still being encoded.
	 */
	public long getDecoderNextFrame()
	{
		synchronized(lock)
		{
			// Example with 4 buffers: sent 10 and current 7 give 10, which is buffer 10 % 4 = 2.
			// Sent 11 and current 7 give -1.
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
			// The current count never passes the sent count, so the number of buffers in use never
			// goes negative.
			if (decoderCurrentFrame < decoderSentFrames)
				decoderCurrentFrame++;
		}
	}

	public boolean isDecoderWorkWaiting()
	{
		synchronized(lock)
		{
			// Work needs both a queued packet and a free buffer; a packet alone does not count.
			return packets.size() > 0 && getDecoderNextFrame() >= 0;
		}
	}

	/**
	 * Records how many encoders were handed the frame in the given decoder buffer.
	 */
	public void addEncoderFrameCounter(long frame, int count)
	{
		synchronized(lock)
		{
			// Replaces any earlier count for the same frame. A count of 0 or 1 is freed by the
			// first markEncoderFrameDone.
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
			// Frames never registered, or already freed, are ignored, so an extra done call has no
			// effect.
			if (count == null)
				return;

			if (count.intValue() <= 1)
			{
				encoderFrameCounters.remove(key);
				// Audio has no scaler, so the last encoder frees the decoder buffer directly.
				incDecoderCurrentFrame();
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
			encoderFrameCounters.clear();
			// Every sent frame counts as done, which frees all decoderTotalFrames buffers.
			decoderCurrentFrame = decoderSentFrames;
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

	public MediaCodecInfoAudio getCodecInfo()
	{
		synchronized(lock)
		{
			return codecInfo;
		}
	}

	public void setCodecInfo(MediaCodecInfoAudio codecInfo)
	{
		synchronized(lock)
		{
			this.codecInfo = codecInfo;
		}
	}

	public void setDecoderAudioInfo(int channels, int sampleRate)
	{
		synchronized(lock)
		{
			this.decoderChannels = channels;
			this.decoderSampleRate = sampleRate;
		}
	}
}
