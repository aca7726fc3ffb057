/*
 * Holds the parameters of a video track (coded and display size, profile, level, frame rate) on
 * top of the inherited codec info, and converts them to and from bytes. Serialization extends the
 * base layout. The base class writes or reads its part first and returns the offset where six
 * 4-byte ints and one 8-byte double follow, in a fixed order. So serialize, deserialize and
 * getSerializeSize must be changed together. toString and toCodecsStr build their text from the
 * codec id, and codec id 7 takes its own path for profile and level.
 */
package com.lanteza.wms.media.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.media.h264.H264Utils;

public class MediaCodecInfoVideo extends MediaCodecInfoBase
{
    protected int videoWidth = 0;
    protected int videoHeight = 0;
    protected int displayWidth = 0;
    protected int displayHeight = 0;
    protected int videoProfile = 0;
    protected int videoLevel = 0;
    protected double frameRate = 0;

	public MediaCodecInfoVideo()
	{
		type = 9;
	}
		
	/**
	 * The base copy runs first. Every field here is primitive, so plain assignment makes the copy
	 * fully independent of rhs.
	 */
	public void deepCopy(MediaCodecInfoVideo rhs)
	{
	    super.deepCopy(rhs);
		videoWidth = rhs.videoWidth;
		videoHeight = rhs.videoHeight;
		displayWidth = rhs.displayWidth;
		displayHeight = rhs.displayHeight;
		videoProfile = rhs.videoProfile;
	    videoLevel = rhs.videoLevel;
	    frameRate = rhs.frameRate;
	}
	
	/**
	 * Equality needs the base state and all seven video fields to match. frameRate is compared
	 * with exact double equality.
	 */
	public boolean equals(MediaCodecInfoVideo rhs)
	{
		return (super.equals(rhs) &&
			videoWidth == rhs.videoWidth &&
			videoHeight == rhs.videoHeight &&
			displayWidth == rhs.displayWidth &&
			displayHeight == rhs.displayHeight &&
		    videoProfile == rhs.videoProfile &&
	        videoLevel == rhs.videoLevel && 
	        frameRate == rhs.frameRate );
	}

	/**
	 * Mixes the same fields that equals compares, so objects that equal each other also hash the
	 * same.
	 */
	@Override
	public int hashCode() 
	{
		final int prime = 31;
		int result = super.hashCode();
		result = prime * result + videoWidth;
		result = prime * result + videoHeight;
		result = prime * result + displayWidth;
		result = prime * result + displayHeight;
		result = prime * result + videoProfile;
		result = prime * result + videoLevel;
		
		// The 64-bit pattern of the double is folded in as its high half and then its low half, so
		// every bit of frameRate affects the hash.
		long temp = Double.doubleToLongBits(frameRate);
		result = prime * result + (int) (temp >>> 32);
		result = prime * result + (int) temp;
		return result;
	}	

	public int getVideoWidth()
	{
		return videoWidth;
	}

	public void setVideoWidth(int videoWidth)
	{
		this.videoWidth = videoWidth;
	}

	public int getVideoHeight()
	{
		return videoHeight;
	}

	public void setVideoHeight(int videoHeight)
	{
		this.videoHeight = videoHeight;
	}

	public int getVideoProfile()
    {
        return videoProfile;
    }

    public void setVideoProfile(int videoProfile)
    {
        this.videoProfile = videoProfile;
    }
    
    public int getVideoLevel()
    {
        return videoLevel;
    }

    public void setVideoLevel(int videoLevel)
    {
        this.videoLevel = videoLevel;
    }

	@Override
	public int getSerializeSize()
	{
		// Adds 32 bytes to the base size: 24 for the six int fields and 8 for frameRate.
		int ret = super.getSerializeSize();
		ret+= 6*4; // videoWidth->videoLevel
		ret+= 8;   // frameRate
		return ret;
	}

	@Override
	public int serialize(byte[] b, int offset)
	{
		// The base writes its fields and returns the next free offset. The video fields then take
		// 4 bytes each, in the same order that deserialize reads them.
		offset = super.serialize(b, offset);

	    BufferUtils.intToByteArray(videoWidth, b, offset, 4); offset+=4;
    	BufferUtils.intToByteArray(videoHeight, b, offset, 4); offset+=4;
        BufferUtils.intToByteArray(displayWidth, b, offset, 4); offset+=4;
        BufferUtils.intToByteArray(displayHeight, b, offset, 4); offset+=4;
		BufferUtils.intToByteArray(videoProfile, b, offset, 4); offset+=4;
        BufferUtils.intToByteArray(videoLevel, b, offset, 4); offset+=4;		
        
        // Stores the raw IEEE 754 bit pattern, so the value read back is bit-for-bit identical.
        BufferUtils.longToByteArray(Double.doubleToLongBits(frameRate), b, offset, 8); offset+=8;
		
		return offset;
	}
	
	/**
	 * Allocates exactly getSerializeSize() bytes and writes from 0. The returned offset is dropped
	 * because the array fits the data exactly.
	 */
	public byte[] serialize()
	{
    	byte[] b = new byte[getSerializeSize()];
    	
    	serialize(b, 0);
    	
    	return b;
	}

	@Override
	public int deserialize(byte[] b, int offset, int length)
	{
		// The base reads its fields first and returns the offset just past them.
		offset = super.deserialize(b, offset, length);
		
		videoWidth = BufferUtils.byteArrayToInt(b, offset, 4); offset+=4;
		videoHeight = BufferUtils.byteArrayToInt(b, offset, 4); offset+=4;
        displayWidth = BufferUtils.byteArrayToInt(b, offset, 4); offset+=4;
        displayHeight = BufferUtils.byteArrayToInt(b, offset, 4); offset+=4;
		videoProfile = BufferUtils.byteArrayToInt(b, offset, 4); offset+=4;
        videoLevel = BufferUtils.byteArrayToInt(b, offset, 4); offset+=4;
        
        // The frame rate is read only when the inherited version is above 1 and offset+8 does not
        // exceed length. Otherwise frameRate keeps its current value (0 on a fresh object), and
        // the returned offset is 8 bytes short of the full serialized size.
        if (version > 1)
        {
            if (offset+8 <= length)
            {
                frameRate = Double.longBitsToDouble(BufferUtils.byteArrayToLong(b, offset, 8));  offset+=8;
            }
        }
        
		return offset;
	}
	
    public int getDisplayWidth()
    {
        return displayWidth;
    }

    public void setDisplayWidth(int displayWidth)
    {
        this.displayWidth = displayWidth;
    }

    public int getDisplayHeight()
    {
        return displayHeight;
    }

    public void setDisplayHeight(int displayHeight)
    {
        this.displayHeight = displayHeight;
    }

    public double getFrameRate()
    {
        return frameRate;
    }

    public void setFrameRate(double frameRate)
    {
        this.frameRate = frameRate;
    }

    @Override
    public String toString()
	{
		// For codec id 7, profile and level are shown through H264Utils name lookups. For any
		// other codec they are printed as plain numbers.
		return String.format(
				Base64.insert("", 23 * 39),
				FLVUtils.videoCodecToString(codecId),
				(codecId == 7) ? H264Utils.profileIDCToString(videoProfile) : (videoProfile + ""),
				(codecId == 7) ? H264Utils.levelIDCToString(videoLevel) : (videoLevel + ""),
				videoWidth,
				videoHeight,
				displayWidth,
				displayHeight,
				frameRate);
	}
	
	@Override
	public String toCodecsStr()
	{
		// This default is returned unchanged for any codec id outside 2 to 11.
		String codecsStr = FileChunk.split(604 / 181, "");
		switch (getCodecId())
		{
			case 2:
				codecsStr = Base64.insert("", 114 + 42);
		        break;
			case 3:
				codecsStr = Base64.insert("", 754 / 196);
		        break;
			case 4:
				codecsStr = Base64.insert("", 1472 / 225);
		        break;
			case 5:
				codecsStr = Base64.insert("", 60 + 37);
		        break;
			case 6:
				codecsStr = FileChunk.split(33 + 48, "");
		        break;
			case 7:
				// These locals shadow the fields of the same name, but they hold the same values
				// because they come from the getters.
				int videoLevel = getVideoLevel();
				int videoProfile = getVideoProfile();
				
				// When both values are positive, the decimal profile and level are appended
				// straight after the prefix. For example, profile 66 and level 30 append "6630".
				// If either is zero or negative, a fixed string is used.
				if (videoLevel > 0 && videoProfile > 0)
					codecsStr = Base64.insert("", -5 - 2) + videoProfile + "" + videoLevel;
				else
					codecsStr = Base64.insert("", 24 + 50);
				break;
			case 8:
				codecsStr = Base64.insert("", 49 * 45);
		        break;
			case 9:
				codecsStr = FileChunk.split(4 + 27, "");
		        break;
			case 10:
				codecsStr = Base64.insert("", 553 / 155);
		        break;
			case 11:
				codecsStr = Base64.insert("", -17 - 8);
				break;		    
			default:
		}
		return codecsStr;
	}
	
}
