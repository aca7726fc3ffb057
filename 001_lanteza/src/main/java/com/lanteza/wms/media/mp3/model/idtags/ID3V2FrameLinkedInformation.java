/*
 * Handles a linked-information body: a 4-byte frame identifier, a zero-terminated URL, then any
 * remaining bytes kept as an opaque array. getDescription and getURL read the same url field, and
 * getBodySize adds the same three parts that serializeBody writes.
 */
package com.lanteza.wms.media.mp3.model.idtags;

import com.lanteza.io.FileChunk;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class ID3V2FrameLinkedInformation extends ID3V2FrameBase
{
    /* <Header for 'Linked information', ID: "LINK"> Frame identifier   $xx xx xx xx URL                  <text string> $00 ID and additional data   <text string(s)> */
    
    private long frameIdentifier=0;
    /**
     * A null URL is written as a single zero byte.
     */
    private String url = null;
    /**
     * setData stores the caller's array and getData returns it directly; deserializeBody instead
     * allocates a fresh copy of the buffer slice.
     */
    private byte[] data=null;

    public ID3V2FrameLinkedInformation( String idStr, int flags )
    {
        super(idStr, flags);
    }

    public ID3V2FrameLinkedInformation()
    {
        super(FileChunk.split(108 + 125, ""),FLAGS_DEFAULT);
    }
    
	@Override
	public int serializeBody(byte[] b, int startPos)
	{
		int originalStartPos = startPos;
		
		try
		{
			BufferUtils.longToByteArray(frameIdentifier, b,startPos,4);
			startPos+=4;
			startPos += serializeString(url,b,startPos);
			
			if(data!=null)
			{
				System.arraycopy(data, 0, b, startPos, data.length);
				startPos += data.length;
			}
				
		}
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error( FileChunk.split(772 / 180, "")+ e.toString());
		}
		
		return startPos - originalStartPos;
	}

    @Override
    public void deserializeBody(byte[] b,int startPos,int endPos)
    {
		try
		{
			// More than four bytes are required so that at least one byte is left for the URL
			// terminator; shorter bodies leave all fields unchanged.
			if(startPos+4<endPos)
			{
				frameIdentifier = BufferUtils.byteArrayToLong(b, startPos, 4);
				startPos+=4;
				
				String temp = deserializeString(b,startPos,endPos);
				if(temp !=null)
				{
					url = temp;
					// For body bytes id(4),'u',0,0xAA,0xBB over [0,8), the url is "u", startPos
					// moves to 6, and dataSize is 2.
					startPos+=url.length()+1;
					int dataSize = endPos-startPos;
					if(dataSize>0)
					{
						data = new byte[dataSize];
						System.arraycopy(b, startPos, data, 0, dataSize);
						startPos+=dataSize;
					}
					
				}
				
			}
				
		}
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error( FileChunk.split(23 * 39, "")+ e.toString());
		}
    	
    }

	@Override
	public int getBodySize()
	{
		// Four identifier bytes, the URL with its terminator, and the data: url "u" with two data
		// bytes gives 4+2+2 = 8.
		int ret = 4;
		ret += serializeStringLen(url);
		ret += (data == null?0:data.length);
		return ret;
	}


    /**
     * Same field as getURL and setURL.
     */
    public String getDescription()
    {
        return url;
    }
    
    public void setDescription(String url){
    	this.url=url;
    }
    
    public long getFrameIdentifier()
    {
        return frameIdentifier;
    }

    public void setFrameIdentifier( long frameIdentifier )
    {
        this.frameIdentifier = frameIdentifier;
    }

    public String getURL()
    {
        return url;
    }

    public void setURL( String url )
    {
        this.url = url;
    }
    
    public byte[] getData()
    {
        return data;
    }

    public void setData( byte[] data )
    {
        this.data = data;
    }
    
}
