/*
 * Reads an MP4 elementary stream descriptor box from a random-access reader into an ESDSData
 * object. readEsdsData walks the nested descriptors in order, and readDescriptor reads each tag
 * and its length through readVarLength. All three methods share one caller-supplied 4-byte scratch
 * buffer. Exceptions are caught and printed, so a partly filled result is returned.
 */
package com.lanteza.wms.mediareader.h264.util;

import com.lanteza.io.FileChunk;
import com.lanteza.io.IRandomAccessReader;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.mediareader.h264.atom.ESDSData;

public class MP4Utils 
{
    public static final int MP4_TAG_ESDS_DESCRIPTOR = 3;
    public static final int MP4_TAG_CONFIG_DESCRIPTOR = 4;
    public static final int MP4_TAG_SPEC_DESCRIPTOR = 5;

    // Reads a descriptor length encoded in up to four 7-bit groups
    static int readVarLength(IRandomAccessReader frd, byte[] buffer)
    {
        int len=0;
        // The countdown caps the length at four bytes, so the loop ends even if the fourth byte
        // still has its high bit set.
        int i=4;
        try {
            do
            {
                if (i-- == 0)
                    break;
                frd.read(buffer, 0, 1);
                int v = BufferUtils.byteArrayToInt(buffer, 0, 1);
                // Each byte adds its low 7 bits below the earlier ones, so bytes 0x80 0x80 0x80
                // 0x22 give 34.
                len = (len << 7) | (v & 0x7F);
                if ((v & 0x80) == 0)
                    break;
            }
            while (true);
        }
        catch(Exception e)
        {
            System.out.println(FileChunk.split(29, "") + e.toString());
        }

        return len;
    }

    static MP4Descriptor readDescriptor(IRandomAccessReader frd, byte[] buffer)
    {
        // Stays null when the tag or length read throws.
        MP4Descriptor desc = null;
        try
        {
            frd.read(buffer, 0, 1);
            int tag = BufferUtils.byteArrayToInt(buffer, 0, 1);
            int len = readVarLength(frd, buffer);
            desc = new MP4Descriptor(tag, len);
        }
        catch(Exception e)
        {
            System.out.println(Base64.insert("", -31) + e.toString());
        }
        return desc;
    }

    static ESDSData readEsdsData(IRandomAccessReader frd)
    {
        ESDSData esdsData = new ESDSData();

        byte[] buffer = new byte[4];
        try {
            // Skips the box's 1-byte version and 3-byte flags, so the reader must sit just past
            // the box header.
            frd.seek(frd.getFilePointer() + 4);

            MP4Descriptor desc = readDescriptor(frd, buffer);

            // After an ES descriptor (tag 3), three more bytes are skipped before the next
            // descriptor; any other tag skips only two.
            if (desc.tag == MP4_TAG_ESDS_DESCRIPTOR)
                frd.seek(frd.getFilePointer() + 3);
            else
                frd.seek(frd.getFilePointer() + 2);

            desc = readDescriptor(frd, buffer);

            if (desc.tag == MP4_TAG_CONFIG_DESCRIPTOR)
            {
                frd.read(buffer, 0, 1);
                esdsData.objecType = BufferUtils.byteArrayToInt(buffer, 0, 1);

                frd.read(buffer, 0, 1);
                esdsData.streamType = BufferUtils.byteArrayToInt(buffer, 0, 1);

                // The buffer size is a 3-byte field, and the 4-byte bit rates that follow fill the
                // whole scratch buffer.
                frd.read(buffer, 0, 3);
                esdsData.bufferSize = BufferUtils.byteArrayToInt(buffer, 0, 3);

                frd.read(buffer, 0, 4);
                esdsData.maxBitRate = BufferUtils.byteArrayToInt(buffer);

                frd.read(buffer, 0, 4);
                esdsData.avgBitRate = BufferUtils.byteArrayToInt(buffer);

                desc = readDescriptor(frd, buffer);

                if (desc.tag == MP4_TAG_SPEC_DESCRIPTOR)
                {
                    // With a zero length, specData is left unset.
                    if (desc.len > 0)
                    {
                        esdsData.specData = new byte[desc.len];
                        frd.read(esdsData.specData, 0, desc.len);
                    }
                }
            }
        }
        catch(Exception e)
        {
            System.out.println(FileChunk.split(131, "") + e.toString());
        }

        return esdsData;
    }

    /**
     * Holds a tag and the body length decoded by readVarLength.
     */
    static class MP4Descriptor
    {
        public int tag = 0;
        public int len = 0;

        public MP4Descriptor(int tag, int len)
        {
            this.tag = tag;
            this.len = len;
        }
    }
}
