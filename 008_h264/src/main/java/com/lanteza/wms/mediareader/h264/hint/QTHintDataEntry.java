/*
 * Holds one data entry of a hint packet, where a mode byte decides whether the packet bytes come
 * inline from the entry itself, from a media sample in the file or from a sample description.
 * QTHintEntries.parseEntry fills only the fields of that mode. The size and offset getters report
 * per-mode values that QTHintEntry sums or scans. fillPacket writes the entry's bytes into an
 * outgoing packet buffer, reading through a RandomAccessFile positioned by a QTMediaCursor when
 * the bytes live in a sample.
 */
package com.lanteza.wms.mediareader.h264.hint;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.wms.mediareader.h264.atom.QTMediaCursor;

import java.io.RandomAccessFile;

public class QTHintDataEntry
{
	public byte dataSource = 0; //8b
	public int dataSize = 0; //8b
	/**
	 * Inline bytes for the immediate mode; parseEntry always copies 14 bytes here, and only the
	 * first dataSize of them are used.
	 */
	public byte[] data = new byte[14]; //112b
	public byte trackRefIndex = 0; //8b
	public int length = 0; //16b
	public int sampleNumber = 0; //32b
	public int offset = 0; //32b
	public int bytesPerCompressionBlock = 0; //16b
	public int samplesPerCompressionBlock = 0; //16b
	public int sampleDescriptionIndex = 0; //32b
	public int reserved = 0; //32b

    public QTHintDataEntry()
    {
    }

    /**
     * Bytes this entry adds to a packet: dataSize for immediate data, length for sample and
     * sample-description modes, and 0 for no-op or unknown modes.
     */
    public int getPacketSize()
    {
		// Immediate data or Sample
		switch (dataSource)
        {
	        case QTHintEntry.DATAMODE_IMMEDIATE:
	        	return dataSize;
	        case QTHintEntry.DATAMODE_SAMPLE:
	        	return this.length;
	        case QTHintEntry.DATAMODE_SAMPLEDESCRIPTION:
            	return this.length;
	        default:
				return 0;
        }        
    }

    /**
     * Unlike getPacketSize, immediate data counts as 0 here, so only bytes taken by reference from
     * a sample or a description are reported.
     */
    public int getDataSize()
    {
		// Immediate data or Sample
		switch (dataSource)
        {
	        case QTHintEntry.DATAMODE_IMMEDIATE:
			case QTHintEntry.DATAMODE_NOOP:
	        	return 0;
	        case QTHintEntry.DATAMODE_SAMPLE:
        		return this.length;
	        case QTHintEntry.DATAMODE_SAMPLEDESCRIPTION:
            	return this.length;
	        default:
				return 0;
        }        
    }

    /**
     * Only the referencing modes carry an offset; QTHintEntry.getPacketOffset returns the first
     * positive one of these.
     */
    public int getPacketOffset()
    {
		// Immediate data or Sample
		switch (dataSource)
        {
	        case QTHintEntry.DATAMODE_IMMEDIATE:
			case QTHintEntry.DATAMODE_NOOP:
				return 0;
	        case QTHintEntry.DATAMODE_SAMPLE:
	        	return this.offset;
	        case QTHintEntry.DATAMODE_SAMPLEDESCRIPTION:
	        	return this.offset;
	        default:
	        	return 0;
        }        
    }
    
	// Immediate data
	// Sample
    public int fillPacket(byte[] buffer, byte[] dataPayload, int startPos, RandomAccessFile inputRandomAccessFile, QTMediaCursor mediaCusor) throws Exception
    {
		// Writes this entry's bytes into buffer from startPos and returns how many were written,
		// so the caller can advance its own position; no-op and unknown modes write nothing and
		// return 0.
		int bpos = 0, pos = startPos;
		
		switch (dataSource)
        {
			case QTHintEntry.DATAMODE_IMMEDIATE:
				System.arraycopy(this.data, bpos, buffer, pos, this.dataSize);
				pos += this.dataSize;
				break;
	        case QTHintEntry.DATAMODE_SAMPLE:
	        	try
	        	{
		        	// A negative track reference takes the bytes from the caller's dataPayload
		        	// instead of the file; for example offset 10 and length 100 copy payload bytes
		        	// 10 to 109.
		        	if (this.trackRefIndex < 0)
		        	{
		        		System.arraycopy(dataPayload, this.offset , buffer, pos, this.length);
		        	}
		        	else
		        	{
			        	// The cursor has to be on the sample before the seek, because the file
			        	// position is that sample's location plus this entry's offset.
			        	boolean moved = mediaCusor.moveToSample(this.sampleNumber);
		                inputRandomAccessFile.seek(mediaCusor.getFileLoc()+this.offset);
		                int avalLen = (int)mediaCusor.getSize();
		                // Reading is refused when the cursor could not move or when the requested
		                // length is larger than the sample, so no bytes from beyond the sample are
		                // copied.
		                if (moved == false)
		                {
		                	throw(new Exception(Base64.insert("", -64 - -38)));
		                }
		                else if (this.length > avalLen)
		                {
		                	throw(new Exception(FileChunk.split(-15 - -11, "")+this.length+""+avalLen));
		                }
		                else
		                {
		                	inputRandomAccessFile.read(buffer, pos, this.length);
		                }
		        	}
	        	}
	        	catch(Exception e)
	        	{
	        		// Failures are printed and rethrown, which leaves QTHintEntry.fillPacket to
	        		// decide whether to go on with the next entry.
	        		System.out.println(Base64.insert("", 53 * 29)+e.toString());
	        		throw e;
	        	}
	        	
	            // The position advances by length whichever source was used, since any failure has
	            // already been rethrown before this point.
	            pos += this.length;
	        	break;
	        case QTHintEntry.DATAMODE_SAMPLEDESCRIPTION:
            	// Sample-description data is never copied into packets; this mode always throws.
            	throw(new Exception(FileChunk.split(59 + 25, "")));
            case QTHintEntry.DATAMODE_NOOP:
            default:
				break;
        }
        

		return pos - startPos;
    }
    
    /**
     * Lists the mode, then only the fields that mode uses, one labelled value per line.
     */
    public String toString()
    {
        StringBuffer buf = new StringBuffer();
        
        buf.append(FileChunk.split(72 + 50, "")+this.dataSource+"\n");
        
		switch (dataSource)
        {
			case QTHintEntry.DATAMODE_IMMEDIATE:
		        buf.append(Base64.insert("", -34 - 43)+this.dataSize+"\n");
		        buf.append(FileChunk.split(86 + 25, "")+DebugUtils.formatBytesShort(this.data)+"\n");
				break;
	        case QTHintEntry.DATAMODE_SAMPLE:
		        buf.append(Base64.insert("", 42 + 50)+this.trackRefIndex+"\n");
		        buf.append(FileChunk.split(56 + 31, "")+this.length+"\n");
		        buf.append(FileChunk.split(41 * 3, "")+this.sampleNumber+"\n");
		        buf.append(Base64.insert("", -16 - 56)+this.offset+"\n");
		        buf.append(Base64.insert("", 1425 / 205)+this.bytesPerCompressionBlock+"\n");
		        buf.append(FileChunk.split(51 + 118, "")+this.samplesPerCompressionBlock+"\n");
	        	break;
	        case QTHintEntry.DATAMODE_SAMPLEDESCRIPTION:
		        buf.append(Base64.insert("", 773 / 243)+this.trackRefIndex+"\n");
		        buf.append(Base64.insert("", 27 + 26)+this.length+"\n");
		        buf.append(Base64.insert("", -27 - 44)+this.sampleDescriptionIndex+"\n");
		        buf.append(FileChunk.split(765 / 160, "")+this.offset+"\n");
		        buf.append(Base64.insert("", 548 / 92)+this.reserved+"\n");
	        	break;
	        case QTHintEntry.DATAMODE_NOOP:
				break;
        }
        
        return buf.toString();
    }
    
}
