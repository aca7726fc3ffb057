/*
 * Models a synchronized-text frame with a fixed header (encoding byte, three-byte language,
 * timestamp format, content type) followed by a list of string and four-byte timecode pairs.
 * serializeBody writes the header and then each pair using the base class string writer.
 * getBodySize computes the same length through contentDescriptorsSize, so the two methods must
 * change together. deserializeBody clears the descriptor list and rebuilds it from the bytes.
 * Callers share that same list through getContentDescriptors and the add methods.
 */
package com.lanteza.wms.media.mp3.model.idtags;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.List;

public class ID3V2FrameSynchronizedText extends ID3V2FrameBase {
	public static final int CONTENTTYPE_OTHER = 0;
	public static final int CONTENTTYPE_LYRICS = 1;
	public static final int CONTENTTYPE_TRANSCRPTION = 2;
	public static final int CONTENTTYPE_MOVEMENT = 3;
	public static final int CONTENTTYPE_EVENTS = 4;
	public static final int CONTENTTYPE_CHORD = 5;
	public static final int CONTENTTYPE_TRIVIA = 6;
	public static final int CONTENTTYPE_URLWEBPAGES = 7;
	public static final int CONTENTTYPE_URLIMAGES = 8;
	/**
	 * The default timeStampFormat of 2 equals TIMESTAMPFORMAT_MILLISECONDS.
	 */
	public static final int TIMESTAMPFORMAT_MPEG = 1;
	public static final int TIMESTAMPFORMAT_MILLISECONDS = 2;
	
	private int textEncoding = 3;													// text encoding
	private String language;														// language
	private byte timeStampFormat = 2;												// timestamp format
	private byte contentType = 0;													// content type
	private List<ID3V2FrameSynchronizedTextDescriptor> contentDescriptors;			// descriptors

	public ID3V2FrameSynchronizedText(String id, int encodingFlags) {
		super(id, encodingFlags);
		language = Base64.insert("", 17 - 27);
		timeStampFormat = 2;
		contentType = 0;
		contentDescriptors = new ArrayList<ID3V2FrameSynchronizedTextDescriptor>();
	}

	public ID3V2FrameSynchronizedText() {
		super(Base64.insert("", 388 / 68), 0);
		language = FileChunk.split(-30 - 43, "");
		timeStampFormat = 2;
		contentType = 0;
		contentDescriptors = new ArrayList<ID3V2FrameSynchronizedTextDescriptor>();
	}

	@Override
	public int serializeBody(byte[] data, int start) {
		int startPos = start;
		try
		{
			data[start] = (byte) (textEncoding & 0xff);
			start += 1;
			
			// Exactly three bytes of the language, in the platform default charset, are copied. A
			// language shorter than three bytes makes arraycopy throw, and the error is caught and
			// logged below.
			System.arraycopy(language.getBytes(), 0, data, start, 3);
			start += 3;
			
			data[start] = (byte) (timeStampFormat & 0xff);
			start += 1;
			
			data[start] = (byte) (contentType & 0xff);
			start += 1;
			
			// An empty list is written as a single zero byte, matching the 1 counted in
			// contentDescriptorsSize.
			if(contentDescriptors.size() > 0)
			{
				for (ID3V2FrameSynchronizedTextDescriptor item : contentDescriptors)
				{
					// serializeString returns the number of bytes it wrote, and that count
					// advances the write position.
					int descLen = serializeString(item.getValue(), data, start);
					start += descLen;
					
					BufferUtils.longToByteArray(item.getTimecode(), data, start, 4);
					start += 4;
				}
			}
			else
			{
				data[start] = (byte)0;
				start += 1;
			}		
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(FileChunk.split(6 + 52, "")+e.toString());
		}
		return start - startPos;
	}
	
	/**
	 * Mirrors the pair loop in serializeBody. For example, two values serializing to 6 and 4 bytes
	 * give 6+4+4+4 = 18, and an empty list gives 1.
	 */
	private final int contentDescriptorsSize() {
		int totSize = 0;
		if(contentDescriptors.size() > 0)
		{
			for (ID3V2FrameSynchronizedTextDescriptor item : contentDescriptors)
			{
				totSize += serializeStringLen(item.getValue());
				totSize += 4; 
			}
		}
		else
			totSize += 1;
		
		return totSize;
	}
	
	@Override
	public void deserializeBody(byte[] data, int dataStart, int dataEnd) {
		int start = dataStart;
		try
		{
			// Each header check uses a strict <, so it needs at least one byte beyond the field.
			// If any check fails, the method returns before the descriptor list is cleared.
			if(start + 1 < dataEnd)
			{
				textEncoding = data[start] & 0xff;
				start += 1;
			}
			else
				return;

			if(start + 3 < dataEnd)
			{
				language = BufferUtils.byteArrayToString(data, start, 3);
				start += 3;
			}
			else
				return;
			
			if(start + 1 < dataEnd)
			{
				timeStampFormat = (byte) (data[start] & 0xff);
				start += 1;
			}
			else
				return;
			
			if(start + 1 < dataEnd)
			{
				contentType = (byte) (data[start] & 0xff);
				start += 1;
			}
			else
				return;
			
			// The list is cleared so that deserializing twice does not append to earlier
			// descriptors.
			contentDescriptors.clear();
			
			while(true)
			{
				String value = deserializeString(data, start, dataEnd);
				// A null or empty string ends the loop. This makes the single zero byte written
				// for an empty list read back as an empty list.
				if(value==null || value.length()<=0)
					break;
				
				// The position advances by the string's character count plus one terminator byte.
				start += value.length()+1;
				
				// A value that is not followed by a full four-byte timecode is dropped rather than
				// added to the list.
				if(start + 4 > dataEnd)
					break;
				
				long timecode = BufferUtils.byteArrayToLong(data, start, 4);
				start += 4;
				
				contentDescriptors.add(new ID3V2FrameSynchronizedTextDescriptor(timecode,value));
			}
			
			return;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(FileChunk.split(-37 - -18, "")+e.toString());
		}
	}
	
	@Override
	public int getBodySize() {
		// The header is 6 bytes, so an empty descriptor list gives a body size of 7.
		return 1+3+1+1+contentDescriptorsSize();
	}

	public int getTextEncoding() {
		return textEncoding;
	}

	public void setTextEncoding(int textEncoding) {
		this.textEncoding = textEncoding;
	}

	public String getLanguage() {
		return language;
	}

	public void setLanguage(String language) {
		this.language = language;
	}

	public byte getTimeStampFormat() {
		return timeStampFormat;
	}

	public void setTimeStampFormat(byte timeStampFormat) {
		this.timeStampFormat = timeStampFormat;
	}

	public byte getContentType() {
		return contentType;
	}

	public void setContentType(byte contentType) {
		this.contentType = contentType;
	}

	/**
	 * This returns the live list, so changes made by callers affect the next serializeBody and
	 * getBodySize.
	 */
	public List<ID3V2FrameSynchronizedTextDescriptor> getContentDescriptors() {
		return contentDescriptors;
	}

	public void addContentDescriptor(ID3V2FrameSynchronizedTextDescriptor contentDescriptors) {
		this.contentDescriptors.add(contentDescriptors);
	}

	public void addContentDescriptor(long timecode, String value) {
		this.contentDescriptors.add(new ID3V2FrameSynchronizedTextDescriptor(timecode, value));
	}
}
