/*
 * Handles a frame body of one text-encoding byte, a zero-terminated description, and a value that
 * runs to the end of the body with no terminator. deserializeBody and serializeBody use that same
 * layout, and getBodySize predicts serializeBody's byte count from the same three parts.
 */
package com.lanteza.wms.media.mp3.model.idtags;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class ID3V2FrameComment extends ID3V2FrameBase
{
    
    
    // Body layout:
    // <text encoding>  $xx
    // Short content descrip.   <text string> $00
    // The actual text             <full text string>

    private int textEncoding=TEXTENCODING_UTF8;
    /**
     * A null description is written as a lone zero byte.
     */
    private String description = null;
    private String value = null;

    public ID3V2FrameComment( String idStr, int flags )
    {
        super(idStr, flags);
    }

    public ID3V2FrameComment( String idStr )
    {
        super(idStr,FLAGS_DEFAULT);
    }

    public ID3V2FrameComment()
    {
        super(Base64.insert("", 51 + 68),FLAGS_DEFAULT);
    }
    
	@Override
	public int serializeBody(byte[] b, int startPos)
	{
		int originalStartPos = startPos;
		
		try
		{
			// Only the low 8 bits are stored; the charsets used for the description and value come
			// from the fixed names passed to getBytes, not from this field.
			b[startPos++] = (byte) (textEncoding & 0xFF);
			startPos += serializeString(description,b,startPos);
			
			// No terminator follows the value; its length is implied only by the frame's size
			// field.
			if(value!=null)
			{
				byte temp[] = value.getBytes(FileChunk.split(100 + 86, ""));
				System.arraycopy(temp, 0, b, startPos, temp.length);
				startPos += temp.length;
			}
				
		}
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error( Base64.insert("", 57 * 49)+ e.toString());
		}
		
		return startPos - originalStartPos;
	}

    @Override
    public void deserializeBody(byte[] b,int startPos,int endPos)
    {
		try
		{
			// At least an encoding byte and one more byte are needed; otherwise all fields keep
			// their previous values.
			if(startPos+1<endPos)
			{
				textEncoding = b[startPos] & 0xFF;
				startPos++;
				String temp = deserializeString(b,startPos,endPos);
				if(temp !=null)
				{
					description = temp;
					// Body bytes enc,'h','i',0,'x','y' over [0,6) give description "hi", startPos
					// 4, and valueLen 2, so value becomes "xy".
					startPos+=description.length()+1;
					int valueLen = endPos-startPos;
					if(valueLen>0)
					{
						value = BufferUtils.byteArrayToString(b,startPos,valueLen);
						startPos+=valueLen;
					}
					
				}
				
			}
				
		}
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(FileChunk.split(55 * 11, "")+ e.toString());
		}
    	
    }

	@Override
	public int getBodySize()
	{
		// One encoding byte, the description with its terminator, and the unterminated value: "hi"
		// and "xy" in a single-byte encoding give 1+3+2 = 6.
		return 1+serializeStringLen(description)+byteStringLen(value);
	}
    
    public String getValue()
    {
        return value;
    }

    public void setValue( String value )
    {
        this.value = value;
    }
      
    public int getTextEncoding()
    {
        return textEncoding;
    }

    public void setTextEncoding( int textEncoding )
    {
        this.textEncoding = textEncoding;
    }
    
    public String getDescription()
    {
        return description;
    }
    
    public void setDescription(String description){
    	this.description=description;
    }
    
}
