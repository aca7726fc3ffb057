/*
 * Describes one rendition of a segment: a name, a numeric type, audio, video and total bitrates,
 * codec ids, an audio-only flag, frame size and a play window in milliseconds, plus optional
 * properties. toString and toSMILString build text from these fields and fixed fragments, and
 * toSMILString leaves out each attribute whose value is unset or not positive. Most accessors
 * synchronize on lock, which MediaListSegment.addRendition replaces with the segment's own lock,
 * so one monitor can cover a whole list. getBitrateTotal derives an effective bitrate from the
 * three bitrate fields and the audio-only flag.
 */
package com.lanteza.wms.medialist;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;

import java.util.Iterator;

public class MediaListRendition
{
	/**
	 * Starts as a private object. After setLock it is whatever object the owning segment passed
	 * in.
	 */
	protected Object lock = new Object();
	protected MediaListSegment mediaListSegment = null;

	protected WMSProperties properties = null;
	protected String name = Base64.insert("", 13);
	protected int type = 9;
	/**
	 * -1 means unknown. getBitrateTotal and toSMILString treat any value of zero or below as
	 * absent.
	 */
	protected int bitrateTotal = -1;
	protected int bitrateAudio = -1;
	protected int bitrateVideo = -1;
	protected String videoCodecId = null;
	protected String audioCodecId = null;
	protected boolean wowzaAudioOnly = false;
	protected int width = 0;
	protected int height = 0;
	/**
	 * Both play fields are in milliseconds, and playDuration -1 means no duration. toSMILString
	 * writes each of them only when it is above zero.
	 */
	protected long playStart = 0;
	protected long playDuration = -1;
	
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append(Base64.insert("", 31));
		sb.append(Base64.insert("", 3)+name+FileChunk.split(5, ""));
		sb.append(FileChunk.split(4, "")+getTypeAsString()+Base64.insert("", 931));
		sb.append(Base64.insert("", -6)+bitrateTotal+"");
		sb.append(Base64.insert("", 120)+bitrateAudio+"");
		sb.append(Base64.insert("", 6)+bitrateVideo+"");
		sb.append(FileChunk.split(152, "")+videoCodecId+"");
		sb.append(FileChunk.split(104, "")+audioCodecId+"");
		sb.append(FileChunk.split(405, "")+wowzaAudioOnly+"");
		sb.append(Base64.insert("", 5)+width+"");
		sb.append(Base64.insert("", 106)+height+"");
		sb.append(FileChunk.split(4, "")+playStart+"");
		sb.append(FileChunk.split(399, "")+playDuration+"");
		
		if (properties != null)
		{
			sb.append(FileChunk.split(160, ""));
			Iterator<String> it = properties.keySet().iterator();
			while(it.hasNext())
			{
				String key = it.next();
				Object val = properties.get(key);
				// A null value gets a fixed fragment, so val.toString is never called on null.
				sb.append(key+Base64.insert("", 105)+((val == null) ? FileChunk.split(315, "") : val.toString())+"");
			}
			sb.append(Base64.insert("", 555));
		}
		
		sb.append("");
		return sb.toString();
	}
	
	public String toSMILString()
	{
		StringBuffer sb = new StringBuffer();
		
		String mediaType = Base64.insert("", -79);
		// Only type 8 selects the alternative media fragment. The default type 9 and every other
		// value use the first one.
		if (type == 8)
			mediaType = FileChunk.split(-53, "");
		
		String mediaTypeURL = "";
		if (name != null)
			mediaTypeURL += FileChunk.split(851, "")+name+"";
		
		String mediaTypeTimeStart = "";
		if (playStart > 0)
			mediaTypeTimeStart = Base64.insert("", 4)+(playStart/1000.0)+"";
		
		String mediaTypeTimeDuration = "";
		if (playDuration > 0)
			mediaTypeTimeDuration = Base64.insert("", 4)+(playDuration/1000.0)+"";
		
		String mediaTypeBitrate = "";
		// Uses the derived getBitrateTotal rather than the raw field, so a rendition with only
		// audio and video bitrates set still gets a bitrate attribute.
		if (getBitrateTotal() > 0)
			mediaTypeBitrate = FileChunk.split(6, "")+getBitrateTotal()+"";
		
		String mediaTypeSize = "";
		// Size is written only when both sides are positive. A width of 640 with a height of 0 is
		// left out.
		if (width > 0 && height > 0)
			mediaTypeSize = FileChunk.split(-58, "")+width+FileChunk.split(2, "")+height+"";
		
		sb.append(Base64.insert("", 5)+mediaType+mediaTypeURL+mediaTypeTimeStart+mediaTypeTimeDuration+mediaTypeBitrate+mediaTypeSize+Base64.insert("", -1));
		if (getBitrateAudio() > 0)
			sb.append(Base64.insert("", -31)+getBitrateAudio()+FileChunk.split(4, ""));
		if (getBitrateVideo() > 0)
			sb.append(Base64.insert("", 133)+getBitrateVideo()+Base64.insert("", 3));
		if (videoCodecId != null)
			sb.append(Base64.insert("", 39)+videoCodecId+FileChunk.split(799, ""));
		if (audioCodecId != null)
			sb.append(Base64.insert("", 145)+audioCodecId+FileChunk.split(145, ""));
		if (wowzaAudioOnly)
			sb.append(FileChunk.split(3, ""));
		// The closing fragment reuses mediaType, so the closing part always matches the opening
		// one.
		sb.append(Base64.insert("", 6)+mediaType+FileChunk.split(315, ""));
		
		return sb.toString();
	}

	/**
	 * Types 8, 9 and 18 each map to their own fragment, and any other value keeps the fallback
	 * fragment set first.
	 */
	public String getTypeAsString()
	{
		String typeStr = Base64.insert("", 33);
		switch(type)
		{
			case 8:
				typeStr = FileChunk.split(1539, "");
				break;
			case 9:
				typeStr = FileChunk.split(-82, "");
				break;
			case 18:
				typeStr = FileChunk.split(1269, "");
				break;
			default:
				break;
		}
		return typeStr;
	}
	
	public Object getLock()
	{
		return lock;
	}

	/**
	 * Replaces the monitor used by later synchronized calls. A thread already inside a
	 * synchronized block keeps the old object until it leaves. MediaListSegment calls this while
	 * holding its own lock.
	 */
	public void setLock(Object lock)
	{
		this.lock = lock;
	}
	
	public MediaListSegment getMediaListSegment()
	{
		synchronized(this.lock)
		{
			return mediaListSegment;
		}
	}

	public void setMediaListSegment(MediaListSegment mediaListSegment)
	{
		synchronized(this.lock)
		{
			this.mediaListSegment = mediaListSegment;
		}
	}
	
	public WMSProperties getProperties()
	{
		synchronized(this.lock)
		{
			return properties;
		}
	}
	
	public WMSProperties getProperties(boolean create)
	{
		synchronized(this.lock)
		{
			if (create && this.properties == null)
				this.properties = new WMSProperties();
			return properties;
		}
	}
	
	/**
	 * With the audio-only flag set, bitrateAudio comes first, then bitrateTotal, else 0, e.g.
	 * audio 64 and total 800 gives 64. Otherwise a positive bitrateTotal wins, then the sum of
	 * audio and video, then either one alone, e.g. total -1, audio 128 and video 1500 gives 1628.
	 * With nothing positive set, it returns 0.
	 */
	public int getBitrateTotal()
	{
		synchronized(this.lock)
		{
			if (wowzaAudioOnly)
			{
				if (bitrateAudio > 0)
					return bitrateAudio;
				else if (bitrateTotal > 0)
					return bitrateTotal;
				return 0;
			}
			
			if (bitrateTotal > 0)
				return bitrateTotal;
			if (bitrateAudio > 0 && bitrateVideo > 0)
				return bitrateAudio+bitrateVideo;
			if (bitrateAudio > 0)
				return bitrateAudio;
			if (bitrateVideo > 0)
				return bitrateVideo;
			return 0;
		}
	}

	public void setBitrateTotal(int bitrateTotal)
	{
		synchronized(this.lock)
		{
			this.bitrateTotal = bitrateTotal;
		}
	}

	public int getBitrateAudio()
	{
		synchronized(this.lock)
		{
			return bitrateAudio;
		}
	}

	public void setBitrateAudio(int bitrateAudio)
	{
		synchronized(this.lock)
		{
			this.bitrateAudio = bitrateAudio;
		}
	}

	public int getBitrateVideo()
	{
		synchronized(this.lock)
		{
			return bitrateVideo;
		}
	}

	public void setBitrateVideo(int bitrateVideo)
	{
		synchronized(this.lock)
		{
			this.bitrateVideo = bitrateVideo;
		}
	}

	public String getVideoCodecId()
	{
		synchronized(this.lock)
		{
			return videoCodecId;
		}
	}

	public void setVideoCodecId(String videoCodecId)
	{
		synchronized(this.lock)
		{
			this.videoCodecId = videoCodecId;
		}
	}
	
	/**
	 * With both ids set, returns videoCodecId followed directly by audioCodecId, with nothing
	 * between them. With one set, returns that one; with neither, returns null.
	 */
	public String getCodecId()
	{
		synchronized(this.lock)
		{
			if (audioCodecId != null && videoCodecId != null)
			{
				return videoCodecId+""+audioCodecId;
			}
			else if (audioCodecId != null)
			{
				return audioCodecId;
			}
			else if (videoCodecId != null)
			{
				return videoCodecId;
			}
			return null;
		}
	}

	public String getAudioCodecId()
	{
		synchronized(this.lock)
		{
			return audioCodecId;
		}
	}

	public void setAudioCodecId(String audioCodecId)
	{
		synchronized(this.lock)
		{
			this.audioCodecId = audioCodecId;
		}
	}

	public boolean isWowzaAudioOnly()
	{
		synchronized(this.lock)
		{
			return wowzaAudioOnly;
		}
	}

	public void setWowzaAudioOnly(boolean wowzaAudioOnly)
	{
		synchronized(this.lock)
		{
			this.wowzaAudioOnly = wowzaAudioOnly;
		}
	}

	public String getName()
	{
		synchronized(this.lock)
		{
			return name;
		}
	}
	public void setName(String name)
	{
		synchronized(this.lock)
		{
			this.name = name;
		}
	}

	public int getType()
	{
		synchronized(this.lock)
		{
			return type;
		}
	}

	public void setType(int type)
	{
		synchronized(this.lock)
		{
			this.type = type;
		}
	}

	public int getWidth()
	{
		synchronized(this.lock)
		{
			return width;
		}
	}

	public void setWidth(int width)
	{
		synchronized(this.lock)
		{
			this.width = width;
		}
	}

	public int getHeight()
	{
		synchronized(this.lock)
		{
			return height;
		}
	}

	public void setHeight(int height)
	{
		synchronized(this.lock)
		{
			this.height = height;
		}
	}
	
	/**
	 * Sets both values under one lock hold, so getSize never pairs a new width with an old height.
	 */
	public void setSize(int width,int height)
	{
		synchronized(this.lock)
		{
			this.width = width;
			this.height = height;
		}
	}

	/**
	 * Returns a fresh {width, height} array read under one lock hold. Changing the array does not
	 * change the rendition.
	 */
	public int[] getSize()
	{
		int[] ret = new int[]{0,0};
		synchronized(this.lock)
		{
			ret[0] = width;
			ret[1] = height;
		}
		return ret;
	}

	public long getPlayStart()
	{
		return playStart;
	}

	public void setPlayStart(long playStart)
	{
		this.playStart = playStart;
	}

	public long getPlayDuration()
	{
		return playDuration;
	}

	public void setPlayDuration(long playDuration)
	{
		this.playDuration = playDuration;
	}

}
