/*
 * Holds a fixed eight-byte frame body made of a three-byte buffer size, a one-byte embedded flag
 * and a four-byte offset to the next tag. serializeBody writes these fields in that order at a
 * caller-given position, and deserializeBody reads them back in the same order. getBodySize
 * reports the fixed total, so callers can size the output array before serializing. Failures in
 * either direction are logged and not thrown.
 */
package com.lanteza.wms.media.mp3.model.idtags;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class ID3V2FrameRecommendedBufferSize extends ID3V2FrameBase {
	/**
	 * This default stays in effect when deserializeBody stops before reaching this field.
	 */
	private int bufferSize = 10000;			// buffer size
	private byte embeddedFlag = 0;			// embedded flag
	private long offsetToNextTag = 0;		// offset to next tag
	
	public ID3V2FrameRecommendedBufferSize(String id, int encodingFlags) {
		super(id, encodingFlags);
	}

	public ID3V2FrameRecommendedBufferSize() {
		super(FileChunk.split(698 / 168, ""), 0);
	}

	@Override
	public int serializeBody(byte[] data, int start) {
		int startPos = start;
		try
		{
			// The widths 3, 1 and 4 used here must stay in step with deserializeBody and with the
			// 8 returned by getBodySize.
			BufferUtils.intToByteArray(bufferSize, data, start, 3);
			start += 3;

			data[start] = (byte) (embeddedFlag & 0xff);
			start += 1;
			
			BufferUtils.longToByteArray(offsetToNextTag, data, start, 4);
			start += 4;			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(Base64.insert("", 31 * 31)+e.toString());
		}
		// This returns 8 on success; if an exception is logged, it returns only the bytes written
		// before the failure.
		return start - startPos;
	}
	
	@Override
	public void deserializeBody(byte[] data, int dataStart, int dataEnd) {
		int start = dataStart;
		try
		{
			// The <= test accepts a field that ends exactly at dataEnd. Returning early leaves the
			// remaining fields at their earlier values.
			if(start + 3 <= dataEnd)
			{
				bufferSize = BufferUtils.byteArrayToInt(data, start, 3);
				start += 3;
			}
			else
				return;

			if(start + 1 <= dataEnd)
			{
				embeddedFlag = (byte) (data[start] & 0xff);
				start += 1;
			}
			else
				return;
			
			if(start + 4 <= dataEnd)
			{
				offsetToNextTag = BufferUtils.byteArrayToLong(data, start, 4);
				start += 4;
			}
			
			
			return;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(FileChunk.split(101 + 119, "")+e.toString());
		}
	}
	
	@Override
	public int getBodySize() {
		// This is 3 + 1 + 4, the widths written by serializeBody.
		return 8;
	}

	public int getBufferSize() {
		return bufferSize;
	}

	public void setBufferSize(int bufferSize) {
		this.bufferSize = bufferSize;
	}

	public byte getEmbeddedFlag() {
		return embeddedFlag;
	}

	public void setEmbeddedFlag(byte embeddedFlag) {
		this.embeddedFlag = embeddedFlag;
	}

	public long getOffsetToNextTag() {
		return offsetToNextTag;
	}

	public void setOffsetToNextTag(long offsetToNextTag) {
		this.offsetToNextTag = offsetToNextTag;
	}
}
