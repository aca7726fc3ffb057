/*
 * Represents one packet of a hint sample and builds it: the fields parsed by QTHintEntries supply
 * a 12-byte header, and a list of QTHintDataEntry objects supplies the payload. getPacketSize adds
 * the header to each data entry's size so a caller can size a buffer. fillPacket then writes the
 * header followed by the bytes of every data entry into that buffer.
 */
package com.lanteza.wms.mediareader.h264.hint;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.wms.mediareader.h264.atom.QTMediaCursor;

import java.io.RandomAccessFile;

public class QTHintEntry
{

	/**
	 * Data-entry modes, read from each entry's first byte and tested by QTHintDataEntry and
	 * QTHintEntries.
	 */
	public static final byte DATAMODE_NOOP = 0;
	public static final byte DATAMODE_IMMEDIATE = 1;
	public static final byte DATAMODE_SAMPLE = 2;
	public static final byte DATAMODE_SAMPLEDESCRIPTION = 3;
	
	public QTHintDataEntry dataEntries[] = null;
	/**
	 * Number of valid slots in dataEntries; after reuse the array can be longer.
	 */
	public int dataCount = 0; //16b

	public int relativeTransmissionTime = 0; //32b
	/**
	 * Stays zero unless the TLV table held the matching item.
	 */
	public int timecodeOffset = 0; //32b
	public byte[] headerInfo = new byte[2]; //16b
	public int seqNum = 0; //16b
	public byte[] flags = new byte[2]; //16b
	public boolean hasTLV = false;
	public boolean isBFrame = false;
	public boolean isRFrame = false;

    public QTHintEntry()
    {
    	dataEntries = new QTHintDataEntry[8];
    	for(int i=0;i<dataEntries.length;i++)
    		dataEntries[i] = new QTHintDataEntry();
    }

	/**
	 * Grows dataEntries to exactly dataCount, keeping the existing objects; it never shrinks.
	 */
	private final void ensureCapacity()
    {
		if (dataCount > dataEntries.length)
		{
			QTHintDataEntry[] nentries = new QTHintDataEntry[dataCount];
			for(int i=0;i<nentries.length;i++)
			{
				if (i < dataEntries.length)
					nentries[i] = dataEntries[i];
				else
					nentries[i] = new QTHintDataEntry();
			}
			dataEntries = nentries;
		}        
    }

	public void setDataCount(int count)
	{
		dataCount = count;
		
	    ensureCapacity();
	}


    public int getPacketSize()
    {
    	// The fixed part counts the two header bytes, two sequence bytes and the two four-byte
    	// fields that fillPacket writes; e.g. one immediate entry of 10 bytes gives 22.
    	int size = 4 + 2 + 2 + 4;
    	for(int i=0;i<this.dataCount;i++)
    	{
    		size += dataEntries[i].getPacketSize();
    	}
    	
        return size;
    }

    public int getPacketOffset()
    {
    	for(int i=0;i<this.dataCount;i++)
    	{
    		int offset = dataEntries[i].getPacketOffset();
    		if (offset > 0)
    			return offset;
    	}
    	return 0;
    }
    
    /**
     * Writes the packet from startIndex: header bytes, sequence number, startTime and trackID,
     * each with the most significant byte first, then each data entry in order.
     */
    public void fillPacket(byte[] buffer, byte[] dataPayload, int startIndex, long startTime, int trackID, RandomAccessFile inputRandomAccessFile, QTMediaCursor mediaCusor)
    {
		int i, bpos=0, pos=startIndex;
		
        System.arraycopy(this.headerInfo, bpos, buffer, pos, this.headerInfo.length);
        pos += this.headerInfo.length;

        // short
        buffer[0+pos] = (byte)((this.seqNum >> 8) & 0xFF);
        buffer[1+pos] = (byte)(this.seqNum & 0xFF);
        pos+=2;

        // uint
        buffer[0+pos] = (byte)((startTime >> 24) & 0xffL);
        buffer[1+pos] = (byte)((startTime >> 16) & 0xffL);
        buffer[2+pos] = (byte)((startTime >> 8) & 0xffL);
        buffer[3+pos] = (byte)(startTime & 0xffL);
        pos+=4;

        
        // int
        buffer[0+pos] = (byte)((trackID >> 24) & 0xFF);
        buffer[1+pos] = (byte)((trackID >> 16) & 0xFF);
        buffer[2+pos] = (byte)((trackID >> 8) & 0xFF);
        buffer[3+pos] = (byte)(trackID & 0xFF);
        pos+=4;
        
        for(i=0;i<dataCount;i++)
        {
    		// A failing data entry is logged and skipped, and pos does not advance for it, so the
    		// next entry is written where that one would have started.
    		try
    		{
        		pos += dataEntries[i].fillPacket(buffer, dataPayload, pos, inputRandomAccessFile, mediaCusor);
    		}
    		catch(Exception e)
    		{
    			System.out.println(FileChunk.split(42 + 67, "")+e.toString());
    		}
        }
    }
    
    /**
     * Lists the packet's fields, then each data entry after its index.
     */
    public String toString()
    {
        StringBuffer buf = new StringBuffer();
        int i;
        
        buf.append(FileChunk.split(-59 - -29, "")+this.relativeTransmissionTime+"\n");
        buf.append(Base64.insert("", 13 * 9)+DebugUtils.formatBytesShort(this.headerInfo)+"\n");
        buf.append(Base64.insert("", 27 * 3)+this.seqNum+"\n");
        buf.append(FileChunk.split(44 - 11, "")+DebugUtils.formatBytesShort(this.flags)+"\n");
        buf.append(FileChunk.split(-66 - 49, "")+this.hasTLV+"\n");
        buf.append(Base64.insert("", 3 - 17)+this.isBFrame+"\n");
        buf.append(Base64.insert("", 240 / 41)+this.isRFrame+"\n");
        buf.append(Base64.insert("", 5 + 12)+this.timecodeOffset+"\n");
        buf.append(FileChunk.split(37 * 53, "")+this.dataCount+"\n");
        for(i=0;i<this.dataCount;i++)
        {
        	buf.append(FileChunk.split(307 / 97, "")+i+"\n");
        	buf.append(this.dataEntries[i].toString());
        }
        
        return buf.toString();
    }
    
}
