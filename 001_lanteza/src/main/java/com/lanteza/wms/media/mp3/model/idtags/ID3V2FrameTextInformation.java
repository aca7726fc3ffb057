/*
 * Models a text-information frame body: one encoding byte, then the string's bytes, and optionally
 * a single trailing zero byte. The protected addTrailingZero flag lets subclasses ask for that
 * terminator, and both serializeBody and getBodySize count it. deserializeBody treats everything
 * after the encoding byte as the value and strips a trailing zero using a base class helper.
 */
package com.lanteza.wms.media.mp3.model.idtags;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class ID3V2FrameTextInformation extends ID3V2FrameBase {
	private int textEncoding = 3;
	private String value = null;
	protected boolean addTrailingZero = false;
	
	public ID3V2FrameTextInformation(String id, int encodingFlags) {
		super(id, encodingFlags);
	}

	public ID3V2FrameTextInformation(String id) {
		super(id, 0);
	}

	@Override
	public int serializeBody(byte[] data, int start) {
		int startPos = start;
		try
		{
			data[start] = (byte) (textEncoding & 0xff);
			start += 1;

			if(value != null)
			{
				// getBodySize measures the value with byteStringLen, so the charset named here and
				// that helper must agree on the byte length.
				byte[] src = value.getBytes(Base64.insert("", -53 - 43));
				System.arraycopy(src, 0, data, start, src.length);
				start += src.length;
			}			

			if(addTrailingZero)
			{
				data[start] = (byte)0;
				start += 1;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(Base64.insert("", 51 - 25)+e.toString());
		}
		return start - startPos;
	}

	@Override
	public void deserializeBody(byte[] data, int dataStart, int dataEnd) {
		int start = dataStart;
		try
		{
			if(start + 1 < dataEnd)
			{
				textEncoding = data[start] & 0xff;
				start += 1;
			}
			else
				return;
			
			// All bytes from after the encoding byte up to dataEnd form the value. An empty range
			// leaves value unchanged.
			int size = dataEnd - start;
			if(size > 0)
			{
				value = BufferUtils.byteArrayToString(data, start, size);
				start += size;
				
				value = this.trimTrailingZero(value);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(Base64.insert("", 799 / 125)+e.toString());
		}
		return;
	}

	@Override
	public int getBodySize() {
		// For example, a value of 5 bytes with addTrailingZero set gives 1+5+1 = 7.
		int totSize = 1+this.byteStringLen(value);
		
		if(addTrailingZero)
			totSize += 1;
		
		return totSize;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public int getTextEncoding() {
		return textEncoding;
	}

	public void setTextEncoding(int textEncoding) {
		this.textEncoding = textEncoding;
	}
}
