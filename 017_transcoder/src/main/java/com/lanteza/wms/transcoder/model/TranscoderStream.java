/*
 * Holds the transcoding model for one source stream: a source description, a map of named output
 * destinations, and name groups that are set up and shut down through a LiveStreamTranscoder. The
 * destination accessors synchronize on the map. getDestinations and getDestinationNames return
 * copies, so callers can iterate without holding that lock. The count methods walk the
 * destinations and split audio and video outputs into pass-through and re-encoded ones. toString
 * renders the source followed by each destination as JSON-style text.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TranscoderStream
{
	/**
	 * The NAME constants are the bare names; the PLACEHOLDER constants wrap each one as ${...}.
	 */
	public static final String STREAMNAME_PLACEHOLDERNAME    = "SourceStreamName";
	public static final String AUDIOBITRATE_PLACEHOLDERNAME  = "SourceAudioBitrate";
	public static final String VIDEOBITRATE_PLACEHOLDERNAME  = "SourceVideoBitrate";
	
	public static final String STREAMNAME_PLACEHOLDER   = "${SourceStreamName}";
	public static final String AUDIOBITRATE_PLACEHOLDER = "${SourceAudioBitrate}";
	public static final String VIDEOBITRATE_PLACEHOLDER = "${SourceVideoBitrate}";

	/**
	 * Negative values kept apart from real codec ids. TranscoderStreamDestination compares a
	 * part's codec with these to mark pass-through (-1) or disabled (-2).
	 */
	public static final int TRANSCODING_PASSTHROUGH = -1;
	public static final int TRANSCODING_DISABLE = -2;

	public static final int ENCODING_IMPLEMENTATION_DEFAULT = 0;
	public static final int ENCODING_VIDEO_IMPLEMENTATION_DEFAULT = 0;
	public static final int ENCODING_VIDEO_IMPLEMENTATION_H264_QUICKSYNC = 1;
	public static final int ENCODING_VIDEO_IMPLEMENTATION_H264_NVIDIACUDA = 2;
	public static final int ENCODING_VIDEO_IMPLEMENTATION_H264_OPENCL = 3;
	public static final int ENCODING_VIDEO_IMPLEMENTATION_H264_QUICKSYNC2 = 4;
	public static final int ENCODING_VIDEO_IMPLEMENTATION_H264_NVIDIACUDA2 = 5;

	public static final int DECODING_VIDEO_IMPLEMENTATION_DEFAULT = 0;
	public static final int DECODING_VIDEO_IMPLEMENTATION_H264_QUICKSYNC = 1;
	/**
	 * QUICKSYNC_AUTO has the same value as QUICKSYNC, so the two select the same implementation.
	 */
	public static final int DECODING_VIDEO_IMPLEMENTATION_H264_QUICKSYNC_AUTO = 1;
	public static final int DECODING_VIDEO_IMPLEMENTATION_H264_QUICKSYNC_SOFTWARE = 2;

	public static final int ENCODING_AUDIO_IMPLEMENTATION_DEFAULT = 0;

	public static final int DECODING_AUDIO_IMPLEMENTATION_DEFAULT = 0;

	public static final int FRAMESIZE_FITMODE_LETTERBOX = 1;
	public static final int FRAMESIZE_FITMODE_FITWIDTH = 2;
	public static final int FRAMESIZE_FITMODE_FITHEIGHT = 3;
	public static final int FRAMESIZE_FITMODE_CROP = 4;
	public static final int FRAMESIZE_FITMODE_STRETCH = 5;
	public static final int FRAMESIZE_FITMODE_MATCHSOURCE = 6;

	public static final int FOURCC_YV12 = 0x32315659; // (((Integer) 'Y') | ((Integer) 'V' << 8) | ((Integer)'1' << 16) | ((Integer)'2' << 24)),
	public static final int FOURCC_I420 = 0x30323449; // (((Integer) 'I') | ((Integer) '4' << 8) | ((Integer)'2' << 16) | ((Integer)'0' << 24)),
	public static final int FOURCC_NV12 = 0x3231564E; // (((Integer) 'N') | ((Integer) 'V' << 8) | ((Integer)'1' << 16) | ((Integer)'2' << 24)),
	public static final int FOURCC_ARGB = 0x42475241; // (((Integer) 'A') | ((Integer) 'R' << 8) | ((Integer)'G' << 16) | ((Integer)'B' << 24)),
	public static final int FOURCC_BGRA = 0x41524742; // (((Integer) 'B') | ((Integer) 'G' << 8) | ((Integer)'R' << 16) | ((Integer)'A' << 24)),
    public static final int FOURCC_VUYA = 0x41595556; // (((Integer) 'V') | ((Integer) 'U' << 8) | ((Integer)'Y' << 16) | ((Integer)'A' << 24)),

	private TranscoderStreamSource source = new TranscoderStreamSource();

	/**
	 * Keyed by the caller's streamType string. As a HashMap it has no defined order, and that is
	 * the order getDestinations and toString see.
	 */
	private Map<String, TranscoderStreamDestination> destinations = new HashMap<String, TranscoderStreamDestination>();

	private TranscoderStreamNameGroups nameGroups = new TranscoderStreamNameGroups();
	
	public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStream transcoderStream)
	{
		// The stream passed in is forwarded as given and need not be this object.
		this.nameGroups.init(liveStreamTranscoder,transcoderStream);
	}

	public boolean isEmpty()
	{
		return destinations.size()<=0;
	}

	/**
	 * Has an empty body; the name groups are released only through shutdown.
	 */
	public void close(LiveStreamTranscoder liveStreamTranscoder)
	{
	}

	public void shutdown(LiveStreamTranscoder liveStreamTranscoder)
	{
		this.nameGroups.shutdown(liveStreamTranscoder);
	}
	
	/**
	 * A destination with no audio part is counted neither here nor in getCountOfTrueAudioEncodes.
	 * For example, with one pass-through audio, one encoded audio and one destination without
	 * audio, both methods return 1.
	 */
	public int getCountOfPassThroughAudioEncodes()
	{
		int passThruAudioCount = 0;
		synchronized(destinations)
		{
			for (TranscoderStreamDestination destination : destinations.values())
			{
				TranscoderStreamDestinationAudio audio = destination.getAudio();
				if (audio != null && audio.isPassThrough())
					passThruAudioCount++;
			}
		}
		return passThruAudioCount;
	}

	/**
	 * Counts destinations whose audio part exists and is not pass-through.
	 */
	public int getCountOfTrueAudioEncodes()
	{
		int audioCount = 0;
		synchronized(destinations)
		{
			for (TranscoderStreamDestination destination : destinations.values())
			{
				TranscoderStreamDestinationAudio audio = destination.getAudio();
				if (audio != null && !audio.isPassThrough())
					audioCount++;
			}
		}
		return audioCount;
	}

	/**
	 * A destination with no video part is counted neither here nor in getCountOfTrueVideoEncodes.
	 */
	public int getCountOfPassThroughVideoEncodes()
	{
		int passThruVideoCount = 0;
		synchronized(destinations)
		{
			for (TranscoderStreamDestination destination : destinations.values())
			{
				TranscoderStreamDestinationVideo video = destination.getVideo();
				if (video != null && video.isPassThrough())
					passThruVideoCount++;
			}
		}
		return passThruVideoCount;
	}

	public int getCountOfTrueVideoEncodes()
	{
		int videoCount = 0;
		synchronized(destinations)
		{
			for (TranscoderStreamDestination destination : destinations.values())
			{
				TranscoderStreamDestinationVideo video = destination.getVideo();
				if (video != null && !video.isPassThrough())
					videoCount++;
			}
		}
		return videoCount;
	}

	public TranscoderStreamSource getSource()
	{
		return source;
	}

	/**
	 * A second put under the same key replaces the earlier destination.
	 */
	public void putDestination(String streamType, TranscoderStreamDestination destinationObj)
	{
		synchronized(destinations)
		{
			destinations.put(streamType, destinationObj);
		}
	}

	public TranscoderStreamDestination getDestination(String streamType)
	{
		synchronized(destinations)
		{
			return destinations.get(streamType);
		}
	}

	/**
	 * Returns the removed destination, or null if the key had none.
	 */
	public TranscoderStreamDestination removeDestination(String streamType)
	{
		synchronized(destinations)
		{
			return destinations.remove(streamType);
		}
	}

	/**
	 * Returns a snapshot copy, so later changes to the map don't show up in it.
	 */
	public Set<String> getDestinationNames()
	{
		Set<String> names = new HashSet<String>();
		synchronized(destinations)
		{
			names.addAll(destinations.keySet());
		}
		return names;
	}

	public List<TranscoderStreamDestination> getDestinations()
	{
		List<TranscoderStreamDestination> list = new ArrayList<TranscoderStreamDestination>();
		synchronized(destinations)
		{
			list.addAll(destinations.values());
		}
		return list;
	}

	@Override
	public String toString()
	{	
		StringBuffer jsonBuf = new StringBuffer();
		jsonBuf.append(Base64.insert("", 40+70));
		jsonBuf.append(Base64.insert("junn~{\"b", 1849) +source.toString()+Base64.insert("549", 1815));
		jsonBuf.append(FileChunk.split(106, ""));
	 
		// dc counts the destinations already written, so the separator goes before every
		// destination except the first.
		int dc = 0;
		// getDestinations copies the map under its lock, so each destination's toString runs
		// without that lock held.
		for (TranscoderStreamDestination destination : getDestinations())
		{
			if (dc > 0)
				jsonBuf.append(Base64.insert("", 1007));
			jsonBuf.append(destination.toString());
			dc++;
		}
		
		jsonBuf.append("}");
	   	return jsonBuf.toString();
	}

	public TranscoderStreamNameGroups getNameGroups()
	{
		return nameGroups;
	}
	
}
