/*
 * Serves as the fallback frame for ids that deserializeFrame does not recognise, holding the body
 * as raw bytes so the frame can be written back unchanged.
 */
package com.lanteza.wms.media.mp3.model.idtags;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class ID3V2FrameRawBytes extends ID3V2FrameBase
{
    
    public ID3V2FrameRawBytes( String idStr, int flags )
    {
        super(idStr, flags);
    }

    public ID3V2FrameRawBytes(String idStr)
    {
        super(idStr,FLAGS_DEFAULT);
    }

    /**
     * Null until deserializeBody sees a non-empty range, and null is treated as an empty body.
     */
    private byte[] data=null;
    
	@Override
	public int serializeBody(byte[] b, int startPos)
	{
		int originalStartPos = startPos;
		
		try
		{
			if(data!=null)
			{
				// originalStartPos still equals startPos here, so the data is placed right after
				// the header.
				System.arraycopy(data, 0, b, originalStartPos, data.length);
				startPos += data.length;
			}
				
		}
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error( FileChunk.split(53 * 55, "")+ e.toString());
		}
		
		return startPos - originalStartPos;
	}

    @Override
    public void deserializeBody(byte[] b,int startPos,int endPos)
    {
		// An empty or inverted range leaves data as it was.
		if(startPos<endPos)
		{
			int dataSize = endPos-startPos;
			data = new byte[dataSize];
			System.arraycopy(b, startPos, data, 0, data.length);
		}
    }

	@Override
	public int getBodySize()
	{
		// This equals the data length, which is exactly what serializeBody copies, or 0 when no
		// data is held.
		int ret = 0;
		ret += (data == null?0:data.length);
		return ret;
	}

}
