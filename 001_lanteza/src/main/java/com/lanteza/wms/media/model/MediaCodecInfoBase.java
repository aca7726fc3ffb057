/*
 * Holds the codec fields shared by audio and video descriptors: a type tag, a codec id and an
 * optional codec configuration byte array. A subclass extends equality, hashing, copying and the
 * binary form by calling these methods first and then handling its own fields. serialize writes a
 * version byte, a 4-byte type, a 4-byte codec id, a 3-byte config length and the config bytes.
 * getSerializeSize counts exactly those bytes, so callers can size the buffer first. deserialize
 * reads the same layout and returns the offset just past it, where a subclass continues.
 */
package com.lanteza.wms.media.model;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;

import java.util.Arrays;

public abstract class MediaCodecInfoBase implements IMediaCodecInfo
{
	protected int version = -1;
	
	protected int type;
	protected int codecId;
	protected byte[] codecConfig;
	
	public MediaCodecInfoBase()
	{
		this.type = -1;
		this.codecId = -1;
		this.codecConfig = null;
	}
	
	public void deepCopy(MediaCodecInfoBase srcObj)
	{
		type = srcObj.type;
		codecId = srcObj.codecId;
		codecConfig = null;
		if (srcObj.codecConfig != null)
		{
			// The new array means the copy never shares config bytes with the source; a null
			// source config leaves this one null.
			this.codecConfig = new byte[srcObj.codecConfig.length];
			System.arraycopy(srcObj.codecConfig, 0, this.codecConfig, 0, this.codecConfig.length);
		}
	}	
	
	/**
	 * This overloads rather than overrides Object.equals, and Arrays.equals counts two null
	 * configs as equal.
	 */
	public boolean equals(MediaCodecInfoBase otherObj)
	{
		if (otherObj == null) return false;
		return this.type == otherObj.type && this.codecId == otherObj.codecId &&
				Arrays.equals(this.codecConfig, otherObj.codecConfig); 
	}

	@Override
	public int hashCode()
	{
	  final int prime = 31;
	  int result = 17;

	  result = prime * result + this.type;	  
	  result = prime * result + this.codecId;
	  result = prime * result + Arrays.hashCode(codecConfig);	  
	  
	  return result;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	public int getType()
	{
		return this.type;
	}

	public boolean isAudio()
	{
		return this.type == 8;
	}
	
	public boolean isVideo()
	{
		return this.type == 9;
	}

	public int getCodecId()
	{
		return this.codecId;
	}

	public void setCodecId(int codecId)
	{
		this.codecId = codecId;
	}

	public byte[] getCodecConfig()
	{
		return this.codecConfig;
	}

	public void setCodecConfig(byte[] codecConfig)
	{
		this.codecConfig = codecConfig;
	}

	public int getSerializeSize()
	{
		// One version byte plus two 4-byte ints makes 9, then a 3-byte length and the config, so a
		// 2-byte config gives 14.
		return 9+(3+(this.codecConfig!=null?this.codecConfig.length:0));
	}
	
	public int serialize(byte[] outputBuffer,int start)
	{
		// serialization format version
		outputBuffer[start] = 0x02;
		start++;
		BufferUtils.intToByteArray(type, outputBuffer, start, 4);
		start += 4;
		BufferUtils.intToByteArray(codecId, outputBuffer, start, 4);
		start += 4;
		if (this.codecConfig != null)
		{
			BufferUtils.intToByteArray(this.codecConfig.length, outputBuffer, start, 3);
			start += 3;
			System.arraycopy(this.codecConfig, 0, outputBuffer, start, this.codecConfig.length);
			start += this.codecConfig.length;
		}
		else
		{
			BufferUtils.intToByteArray(0, outputBuffer, start, 3);
			start += 3;
		}
		return start;		
	}
	
	public int deserialize(byte[] inputBuffer,int start,int length)
	{
		// The version byte is stored but not checked, and the rest is read the same way whatever
		// its value.
		version = inputBuffer[start];
		start++;
		this.type = BufferUtils.byteArrayToInt(inputBuffer, start, 4);
		start += 4;
		this.codecId = BufferUtils.byteArrayToInt(inputBuffer, start, 4);
		start += 4;
		int configLen = BufferUtils.byteArrayToInt(inputBuffer, start, 3);
		start += 3;
		// A zero length reads no config bytes and leaves codecConfig as it was.
		if (configLen > 0)
		{
			this.codecConfig = new byte[configLen];
			System.arraycopy(inputBuffer, start, this.codecConfig, 0, configLen);
			start += configLen;
		}
		return start;	
	}
	
	public String toCodecsStr()
	{
		return Base64.insert("phlff}e", 1183/226);
	}
	
}
