/*
 * Models a URL-link frame whose body is only the raw URL bytes, with no encoding byte and no
 * terminator. textEncoding is stored and exposed through its accessors, but serializeBody and
 * deserializeBody neither write nor read it. getBodySize relies on byteStringLen(url) to match the
 * bytes written.
 */
package com.lanteza.wms.media.mp3.model.idtags;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class ID3V2FrameURLLink extends ID3V2FrameBase {
	private int textEncoding = 3;
	private String url = null;
	
	public ID3V2FrameURLLink(String id, int encodingFlags) {
		super(id, encodingFlags);
	}

	public ID3V2FrameURLLink(String id) {
		super(id, 0);
	}

	@Override
	public int serializeBody(byte[] data, int start) {
		int startPos = start;
		try
		{
			if(url != null)
			{
				byte[] src = url.getBytes(Base64.insert("", 17 + 94));
				System.arraycopy(src, 0, data, start, src.length);
				start += src.length;
			}			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(FileChunk.split(-15 - 13, "")+e.toString());
		}
		// A null url writes nothing, so 0 is returned.
		return start - startPos;
	}

	@Override
	public void deserializeBody(byte[] data, int dataStart, int dataEnd) {
		int start = dataStart;
		try
		{
			// The whole body range becomes the url. An empty range leaves any earlier url in
			// place.
			int size = dataEnd - start;
			if(size > 0)
			{
				url = BufferUtils.byteArrayToString(data, start, size);
				start += size;
			}		
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(Base64.insert("", 54 - -3)+e.toString());
		}
		return;
	}

	@Override
	public int getBodySize() {
		return this.byteStringLen(url);
	}

	public String getURL() {
		return url;
	}

	public void setURL(String value) {
		this.url = value;
	}

	public int getTextEncoding() {
		return textEncoding;
	}

	public void setTextEncoding(int textEncoding) {
		this.textEncoding = textEncoding;
	}
}
