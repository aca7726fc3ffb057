/*
 * Carries a video track's description and turns it into a big-endian byte record and back.
 * serialize always writes version 2, which adds display width and height after the codec private
 * data. deserialize reads the version byte and keeps display size equal to the coded size for a
 * version 1 record, so it reads both layouts.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

public class SmoothStreamingMediaInfoVideo
{
	private int bitrate = -1;
	private int width = -1;
	private int height = -1;
	private int displayWidth = -1;
	private int displayHeight = -1;
	private long trackDuration = 0;
	private String fourCC = "";
	private byte[] codecPrivateData = null;
	
	/**
	 * On an exception the partly read object is still returned; a version 2 record cut off before
	 * the display fields keeps display size equal to coded size.
	 */
	public static SmoothStreamingMediaInfoVideo deserialize(byte buffer[], int offset, int length)
	{
		SmoothStreamingMediaInfoVideo mediaInfoVideo = new SmoothStreamingMediaInfoVideo();
		
		try
		{
        	ByteArrayInputStream bais = new ByteArrayInputStream(buffer, offset, length);
    		DataInputStream dis = new DataInputStream(bais);
    		 
    		int version = dis.readByte();
    		mediaInfoVideo.bitrate = dis.readInt();
    		mediaInfoVideo.width = dis.readInt();
    		// A version 1 record with width 1280 and height 720 ends with display size 1280 by
    		// 720.
    		mediaInfoVideo.displayWidth = mediaInfoVideo.width;
    		mediaInfoVideo.height = dis.readInt();
    		mediaInfoVideo.displayHeight = mediaInfoVideo.height;
			mediaInfoVideo.trackDuration = dis.readLong();
			mediaInfoVideo.fourCC = dis.readUTF();
			// Only a positive length allocates codecPrivateData; the zero written for a null array
			// leaves it null.
			short csize = dis.readShort();
			if(csize > 0)
			{
    			mediaInfoVideo.codecPrivateData = new byte[csize];
    			dis.read(mediaInfoVideo.codecPrivateData);
			}
			
			// display size is only present from version 2 on
			if(version > 1)
			{
				mediaInfoVideo.displayWidth = dis.readInt();
				mediaInfoVideo.displayHeight = dis.readInt();
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(SmoothStreamingMediaInfoVideo.class).error(FileChunk.split(30 + 43, "")+e.toString());
		}
		
		return mediaInfoVideo;
	}
	
	/**
	 * The record is 21 fixed bytes, 2 plus the encoded fourCC, 2 plus the private data length,
	 * then 8 for display size; a 4-character ASCII fourCC with 30 bytes of private data gives 21 +
	 * 6 + 32 + 8 = 67. Returns null if writing fails.
	 */
	public byte[] serialize()
	{
		byte[] retBuffer = null;

		try
		{
        	ByteArrayOutputStream baos = new ByteArrayOutputStream();
    		DataOutputStream dos = new DataOutputStream(baos);
    		
            int version = 2;

    		dos.writeByte(version);
    		dos.writeInt(bitrate);
    		dos.writeInt(width);
    		dos.writeInt(height);
			dos.writeLong(trackDuration);
			dos.writeUTF(fourCC);
			if(codecPrivateData != null)
			{
				dos.writeShort((short)codecPrivateData.length);
				dos.write(codecPrivateData);
			}
			else
			{
				dos.writeShort(0);
			}
			
			dos.writeInt(displayWidth);
			dos.writeInt(displayHeight);

			retBuffer = baos.toByteArray();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(SmoothStreamingMediaInfoVideo.class).error(Base64.insert("", 35 * 57)+e.toString());
		}
		
		return retBuffer;
	}
	
	public int getVideoBitrate() {
		return bitrate;
	}
	public void setVideoBitrate(int bitrate) {
		this.bitrate = bitrate;
	}
	
	public String getVideoFourCC() {
		return fourCC;
	}
	public void setVideoFourCC(String fourCC) {
		this.fourCC = fourCC;
	}
	
	public int getVideoWidth() {
		return width;
	}
	/**
	 * Changes only the coded width; displayWidth keeps its own value and is set through its own
	 * setter.
	 */
	public void setVideoWidth(int width) {
		this.width = width;
	}

	public int getVideoHeight() {
		return height;
	}
	public void setVideoHeight(int height) {
		this.height = height;
	}

	public long getVideoTrackDuration() {
		return trackDuration;
	}
	public void setVideoTrackDuration(long trackDuration) {
		this.trackDuration = trackDuration;
	}
	
	public byte[] getVideoCodecPrivateData() {
		return codecPrivateData;
	}
	public void setVideoCodecPrivateData(byte[] codecPrivateData) {
		this.codecPrivateData = codecPrivateData;
	}	

	public int getDisplayWidth() {
		return displayWidth;
	}
	public void setDisplayWidth(int displayWidth) {
		this.displayWidth = displayWidth;
	}

	public int getDisplayHeight() {
		return displayHeight;
	}
	public void setDisplayHeight(int displayHeight) {
		this.displayHeight = displayHeight;
	}
	
}
