/*
 * Parses the body of one hint sample from a byte array into a reusable list of QTHintEntry packet
 * records, each with its own QTHintDataEntry list. parseEntry reads a 16-bit packet count. For
 * each packet it then reads the transmission time, header bytes, sequence number, flags,
 * data-entry count, an optional TLV table and the data entries, moving one position forward
 * through the buffer. The arrays grow through setEntryCount and never shrink, so objects from
 * earlier parses are reused and entryCount, not the array length, tells how many are valid.
 */
package com.lanteza.wms.mediareader.h264.hint;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;

public class QTHintEntries
{
	/**
	 * Bits tested in the second flags byte of each packet: TLV table present, B-frame and the R
	 * flag.
	 */
	public static final int FLAG_HASTLV = 0x04;
	public static final int FLAG_ISBFRAME = 0x02;
	public static final int FLAG_ISRFRAME = 0x01;

	/**
	 * Number of valid packets in hintEntries; after reuse it can be less than the array length.
	 */
	public int entryCount = 0; //16b
	
	public QTHintEntry[] hintEntries = null;

	public QTHintEntries()
    {
    	// Eight packet slots are preallocated so that small samples need no allocation while
    	// parsing.
    	hintEntries = new QTHintEntry[8];
    	for(int i=0;i<hintEntries.length;i++)
    		hintEntries[i] = new QTHintEntry();
    }

	/**
	 * Grows hintEntries to exactly entryCount, keeping the existing objects and filling new slots
	 * with fresh ones; e.g. 8 slots and a count of 11 give 11 slots, three of them new.
	 */
	private final void ensureCapacity()
    {
		if (entryCount > hintEntries.length)
		{
			QTHintEntry[] nentries = new QTHintEntry[entryCount];
			for(int i=0;i<nentries.length;i++)
			{
				if (i < hintEntries.length)
					nentries[i] = hintEntries[i];
				else
					nentries[i] = new QTHintEntry();
			}
			hintEntries = nentries;
		}        
    }

	public void setEntryCount(int count)
	{
		entryCount = count;
		
	    ensureCapacity();
	}
    
    /**
     * Reads one hint sample from index onward, big-endian through BufferUtils; the local
     * entryCount shadows the field, which is set through setEntryCount.
     */
    public void parseEntry(byte[] buf, int index, int len)
    {
    	int i, bpos=0, size=0, pos=index, dataCount = 0;
        int bytesParsed = 4;
    	int entryCount = BufferUtils.byteArrayToInt(buf, index, 2);

        // The count takes two bytes but four are skipped, so the first packet starts at index plus
        // 4.
        pos+=4;
        setEntryCount(entryCount);
        
        for(i=0;i<entryCount;i++)
        {
        	QTHintEntry hintEntry = hintEntries[i];

        	hintEntry.relativeTransmissionTime = BufferUtils.byteArrayToInt(buf, pos, 4);
            pos+=4;
            
        	System.arraycopy(buf, pos, hintEntry.headerInfo, 0, 2);
            pos+=2;

        	// The top bit of the first header byte is set whatever the file holds, and
        	// QTHintEntry.fillPacket later copies these two bytes out unchanged.
        	hintEntry.headerInfo[0] = (byte)(hintEntry.headerInfo[0] | 0x80); // force flag
        	
            hintEntry.seqNum = BufferUtils.byteArrayToInt(buf, pos, 2);
            pos+=2;

            System.arraycopy(buf, pos, hintEntry.flags, 0, 2);
            pos+=2;
        	
            dataCount = BufferUtils.byteArrayToInt(buf, pos, 2);
            pos+=2;
            
            // Sizing the data-entry array here guarantees that slots up to dataCount exist for the
            // loop below.
            hintEntry.setDataCount(dataCount);
            
            hintEntry.hasTLV = (hintEntry.flags[1] & FLAG_HASTLV) == FLAG_HASTLV;
            hintEntry.isBFrame = (hintEntry.flags[1] & FLAG_ISBFRAME) == FLAG_ISBFRAME;
            hintEntry.isRFrame = (hintEntry.flags[1] & FLAG_ISRFRAME) == FLAG_ISRFRAME;
            
           
            // Reset because entries are reused, so a packet without the matching TLV item does not
            // keep a value from an earlier parse.
            hintEntry.timecodeOffset = 0;
            if (hintEntry.hasTLV)
            {
                // The table begins with its total size, which includes its own four bytes, hence
                // bytesParsed restarting at 4.
                int tlvSize = BufferUtils.byteArrayToInt(buf, pos, 4);
                pos+=4;
                bytesParsed = 4;

            	byte[] tlvType = new byte[4];
            	
	            do
	            {
	                size = BufferUtils.byteArrayToInt(buf, pos, 4);
	                // An item smaller than 8 bytes cannot hold its own size and type fields, so
	                // the table is not parsed any further.
	                if (size < 8)
	                	break;
	                pos+=4;
	                bytesParsed+=4;

	                System.arraycopy(buf, pos, tlvType, 0, 4);
	                pos+=4;
	                bytesParsed+=4;

	                // For the matching type, the four bytes after the type become the timecode
	                // offset; other item types are only skipped by their size.
	                if (new String(tlvType).equals(Base64.insert("252,", -63 - 1)))
	                {
	                	hintEntry.timecodeOffset = BufferUtils.byteArrayToInt(buf, pos, 4);
	                }

	                // Skips the item body; e.g. an item of size 12 moves pos 4 bytes past the
	                // type, 12 bytes in total.
	                bytesParsed+=(size-8);
	                pos+=(size-8);
	            }
	            while(bytesParsed < tlvSize);
            }
            
            for(int j=0;j<dataCount;j++)
            {
            	QTHintDataEntry hintDataEntry = hintEntry.dataEntries[j];
            	
            	
            	// Each data entry starts with a mode byte; immediate, sample and
            	// sample-description entries then take 15 more bytes, 16 in all, while a no-op or
            	// unknown mode uses only this byte.
            	hintDataEntry.dataSource = buf[pos++];
            	switch (hintDataEntry.dataSource)
            	{
                    case QTHintEntry.DATAMODE_IMMEDIATE:
                    	hintDataEntry.dataSize = BufferUtils.byteArrayToShort(buf, pos++, 1);
                    	System.arraycopy(buf, pos, hintDataEntry.data, bpos, 14);
                    	pos+=14;
                    	break;
                    case QTHintEntry.DATAMODE_SAMPLE:
                        hintDataEntry.trackRefIndex = buf[pos++];
                        hintDataEntry.length = BufferUtils.byteArrayToInt(buf, pos, 2);
                    	pos+=2;
                    	// With the decrement below, a stored sample number of 5 becomes 4, while 0
                    	// stays 0.
                    	hintDataEntry.sampleNumber = BufferUtils.byteArrayToInt(buf, pos, 4);
                    	
                    	/*
                    	 * Normalize the sample index to start at 0
                    	 */
                    	if (hintDataEntry.sampleNumber > 0)
                    		hintDataEntry.sampleNumber--;
                    	
                    	pos+=4;
                    	hintDataEntry.offset = BufferUtils.byteArrayToInt(buf, pos, 4);
                    	pos+=4;
                    	hintDataEntry.bytesPerCompressionBlock = BufferUtils.byteArrayToInt(buf, pos, 2);
                    	pos+=2;
                    	hintDataEntry.samplesPerCompressionBlock = BufferUtils.byteArrayToInt(buf, pos, 2);
                    	pos+=2;
                    	break;
                    case QTHintEntry.DATAMODE_SAMPLEDESCRIPTION:
                        hintDataEntry.trackRefIndex = buf[pos++];
                        hintDataEntry.length = BufferUtils.byteArrayToInt(buf, pos, 2);
                    	pos+=2;
                    	hintDataEntry.sampleDescriptionIndex = BufferUtils.byteArrayToInt(buf, pos, 4);
                    	pos+=4;
                    	hintDataEntry.offset = BufferUtils.byteArrayToInt(buf, pos, 4);
                    	pos+=4;
                    	hintDataEntry.reserved = BufferUtils.byteArrayToInt(buf, pos, 4);
                    	pos+=4;
                    	break;
                    case QTHintEntry.DATAMODE_NOOP:
                    	break;
                    default:
                    	break;
                    	
            	}
            }
        }
    }
    

    /**
     * Prints the count, then for each valid packet its index followed by that packet's own
     * listing.
     */
    public String toString()
    {
        StringBuffer buf = new StringBuffer();
        int i;
        
        buf.append(FileChunk.split(1134 / 172, "")+this.entryCount+"\n");
        for(i=0;i<this.entryCount;i++)
        {
        	buf.append(FileChunk.split(-57 - 15, "}wnie'>")+i+"\n");
        	buf.append(hintEntries[i].toString());
        }
        
        return buf.toString();
    }
    
}
