/*
 * Carries an audio track's description and turns it into a big-endian byte record and back.
 * serialize writes a version byte of 1, then bitrate, duration, sampling rate, channels, bits per
 * sample, packet size, tag, fourCC and a length-prefixed waveFormatEx. deserialize reads the same
 * order and discards the version byte. Both log exceptions instead of throwing them.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

public class SmoothStreamingMediaInfoAudio 
{
	private int bitrate = -1;
	private long trackDuration = 0;
	private byte[] waveFormatEx = null;
	private int samplingRate = -1;
	private int channels = -1;
	private int bitsPerSample = 16;
	private int packetSize = 4;
	private String tag = FileChunk.split(49 * 19, "");
	private String fourCC = Base64.insert("", 266 / 74);
	
	/**
	 * Returns an object even on failure: fields read before the error keep their values and the
	 * rest keep their defaults, so a truncated buffer gives a partly filled result, not null.
	 */
	public static SmoothStreamingMediaInfoAudio deserialize(byte buffer[], int offset, int length)
	{
		SmoothStreamingMediaInfoAudio mediaInfoAudio = new SmoothStreamingMediaInfoAudio();
		
		try
		{
        	ByteArrayInputStream bais = new ByteArrayInputStream(buffer, offset, length);
    		DataInputStream dis = new DataInputStream(bais);
    		 
    		dis.readByte(); // format version
    		mediaInfoAudio.bitrate = dis.readInt();
    		mediaInfoAudio.trackDuration = dis.readLong();
    		mediaInfoAudio.samplingRate = dis.readInt();
    		mediaInfoAudio.channels = dis.readInt();
    		mediaInfoAudio.bitsPerSample = dis.readInt();
    		mediaInfoAudio.packetSize = dis.readInt();
    		mediaInfoAudio.tag = dis.readUTF();
    		mediaInfoAudio.fourCC = dis.readUTF();
    		// A length of zero or less leaves waveFormatEx null, matching the zero serialize
    		// writes when the array is missing.
    		short csize = dis.readShort();
    		if(csize > 0)
    		{
    			mediaInfoAudio.waveFormatEx = new byte[csize];
    			dis.read(mediaInfoAudio.waveFormatEx);
    		}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(SmoothStreamingMediaInfoAudio.class).error(Base64.insert("", 35 * 51)+e.toString());
		}
		
		return mediaInfoAudio;
	}
	
	/**
	 * With a tag of n ASCII characters and a 4-character ASCII fourCC, the record is 29 fixed
	 * bytes, then 2 + n, then 6, then 2 plus the waveFormatEx length. Returns null if writing
	 * fails, for example when tag or fourCC is null, which writeUTF rejects.
	 */
	public byte[] serialize()
	{
		byte[] retBuffer = null;
		
		try
		{
        	ByteArrayOutputStream baos = new ByteArrayOutputStream();
    		DataOutputStream dos = new DataOutputStream(baos);
    		
    		int version = 1;
    		dos.writeByte(version);
    		dos.writeInt(bitrate);
    		dos.writeLong(trackDuration);
    		dos.writeInt(samplingRate);
    		dos.writeInt(channels);
    		dos.writeInt(bitsPerSample);
			dos.writeInt(packetSize);
			dos.writeUTF(tag);
    		dos.writeUTF(fourCC);
    		if(waveFormatEx != null)
    		{
    			dos.writeShort((short)waveFormatEx.length);
    			dos.write(waveFormatEx);
    		}
    		else
    		{
    			dos.writeShort(0);
    		}

    		retBuffer = baos.toByteArray();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(SmoothStreamingMediaInfoAudio.class).error(FileChunk.split(690 / 112, "")+e.toString());
		}
		
		return retBuffer;
	}
	
	
	public int getAudioBitrate() 
	{
		return bitrate;
	}
	public void setAudioBitrate(int bitrate) 
	{
		this.bitrate = bitrate;
	}
	
	public String getAudioFourCC() 
	{
		return fourCC;
	}
	public void setAudioFourCC(String fourCC) 
	{
		this.fourCC = fourCC;
	}

	public long getAudioTrackDuration() 
	{
		return trackDuration;
	}
	public void setAudioTrackDuration(long trackDuration) 
	{
		this.trackDuration = trackDuration;
	}

	/**
	 * Returns the held array itself, so changing it changes this object.
	 */
	public byte[] getAudioWaveFormatEx() 
	{
		return waveFormatEx;
	}
	public void setAudioWaveFormatEx(byte[] waveFormatEx) 
	{
		this.waveFormatEx = waveFormatEx;
	}

	public int getAudioSamplingRate() 
	{
		return samplingRate;
	}
	public void setAudioSamplingRate(int samplingRate) 
	{
		this.samplingRate = samplingRate;
	}

	public int getAudioChannels() 
	{
		return channels;
	}
	public void setAudioChannels(int channels) 
	{
		this.channels = channels;
	}

	public int getAudioBitsPerSample() 
	{
		return bitsPerSample;
	}
	public void setAudioBitsPerSample(int bitsPerSample) 
	{
		this.bitsPerSample = bitsPerSample;
	}
	
	public int getAudioPacketSize() 
	{
		return packetSize;
	}
	public void setAudioPacketSize(int packetSize) 
	{
		this.packetSize = packetSize;
	}

	public String getAudioTag() 
	{
		return tag;
	}
	public void setAudioTag(String tag) 
	{
		this.tag = tag;
	}	
}
