package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.drm.playready.PlayReadySampleData;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediawriter.h264.util.QTWriterUtils;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragment;

import java.util.List;

/**
 * All members are static, and the only position bookkeeping lives in the caller's context and in
 * the offsets passed in and returned, so a single buffer/context pair describes one build in
 * progress.
 */
public class SmoothStreamingFragmentWriter
{
	/**
	 * Identifier bytes copied right after the header of the box written by
	 * writeAtomPlayReadyTrackUUID; getPlayReadySize reserves GUIDESIZE bytes for them, so the
	 * decoded array is expected to be 16 bytes long.
	 */
	public static final byte PLAYREADY_GUID_BYTES[] = BufferUtils.decodeHexString(Base64.insert("", -42 - -9));
	public static final String DURATION_GUID = "";
	public static final byte DURATION_GUID_BYTES[] = BufferUtils.decodeHexString(Base64.insert("", 3 * 7));
	public static final String READ_AHEAD_GUID = "";
	/**
	 * Identifier bytes copied after the header of the read-ahead uuid box; getFragmentSize counts
	 * GUIDESIZE for it, so its decoded length must be 16 for the predicted size to hold.
	 */
	public static final byte READ_AHEAD_GUID_BYTES[] = BufferUtils.decodeHexString(Base64.insert("", 216 / 72));

	/**
	 * A 4-byte size followed by a 4-byte type; startAtom skips these bytes and stopAtom fills
	 * them, and each size function adds this once per box it describes.
	 */
	public static final int ATOMHEADERSIZE = 8;
	public static final int VERSIONFLAGSSIZE = 4;
	/**
	 * Serves two roles: the 16-byte length of uuid identifiers, and in getFragmentSize the fixed
	 * 16-byte total of the fragment header, track fragment header and trun header (8 header + 4
	 * version/flags + 4 field).
	 */
	public static final int GUIDESIZE = 16;

	/**
	 * Bits of the 24-bit trun flags field; getTRUNSize and writeAtomTRUNDASH test media.trunFlags
	 * against them. Bits 0 and 2 each add one 4-byte field per box, while bits 8 to 11 each add
	 * one 4-byte field per sample.
	 */
	public static final int MP4_TRUN_DATA_OFFSET = 1;
	public static final int MP4_TRUN_FIRST_FLAGS = 1<<2;
	public static final int MP4_TRUN_SAMPLE_DURATION = 1<<8;
	public static final int MP4_TRUN_SAMPLE_SIZE = 1<<9;
	public static final int MP4_TRUN_SAMPLE_FLAGS = 1<<10;
	public static final int MP4_TRUN_SAMPLE_TIME_OFFSET = 1<<11;

	/**
	 * Sums packet payload sizes, giving the mdat body length without its 8-byte header; an empty
	 * packet list yields 0.
	 */
	public static int getMediaSize(SmoothStreamingFragmentWriterMedia media)
	{
		int mediaSize = 0;
		for(SmoothStreamingMediaPacket packet:media.packets)
			mediaSize+=packet.getSize();
		return mediaSize;
	}
	
	/**
	 * Shorthand that counts sample data and leaves out the styp/sidx prefix.
	 */
	public static int getFragmentSize(SmoothStreamingFragmentWriterMedia media)
	{
		return getFragmentSize(media, true, false);
	}
	
	public static int getFragmentSize(SmoothStreamingFragmentWriterMedia media, boolean isData)
	{
		return getFragmentSize(media, isData, false);	
	}

	/**
	 * Predicts the byte length of a fragment whose trun uses the fixed 12-bytes-per-sample layout
	 * of writeAtomTRUN. Example: three packets of 100, 200 and 300 bytes, isData true,
	 * isFragmentRequest false, writeUUID false, no PlayReady data: mdat 600+8 = 608, headers
	 * 8+16+8+16+(16+36) = 100, sdtp 12+3 = 15, total 723.
	 */
	public static int getFragmentSize(SmoothStreamingFragmentWriterMedia media, boolean isData, boolean isFragmentRequest)
    {
        int chunkHeaderSize = 0;
        int trunDataSize = 0;
        int sampleCount = media.packets.size();
        int mdatDataSize = 0;

        // Fixed at one track, so the per-track loop below runs exactly once.
        int trackCount = 1;

        /**
         * Only include the size of the mdat data if specified
         */
        if(isData)
        {
            for(SmoothStreamingMediaPacket packet : media.packets)
            {
                mdatDataSize += packet.getSize();
            }
        }
        /**
         * If there is [styp,sidx]
         */
        if(isFragmentRequest)
        {
            chunkHeaderSize += getSTYPSize(media);
            chunkHeaderSize += getSIDXSize(media);
        }
        
        //moof
        chunkHeaderSize += ATOMHEADERSIZE; //moof
        chunkHeaderSize += GUIDESIZE; //mfhd
        //traf
        chunkHeaderSize += ATOMHEADERSIZE; //traf
        chunkHeaderSize += GUIDESIZE; //tfhd

        /**
         * Total the single chunk overhead
         */
        for(int i = 0; i < trackCount; i++)
        {
            // 16 covers the trun header (8 atom + 4 version/flags + 4 sample_count), and 12 per
            // sample matches the duration, size and time-offset fields that writeAtomTRUN writes
            // for every packet.
            chunkHeaderSize += (GUIDESIZE + (sampleCount * 12)); // trun: header + 12 bytes per sample
            // sdtp is 8 header + 4 version/flags, then writeAtomSDTP writes one dependency byte
            // per packet; the value is kept apart from the moof header total.
            trunDataSize += (sampleCount + 12); // sdtp: header + version/flags = 12, one byte per sample
        }

        int playReadyDataSize = 0;
        // The duration uuid box is 8+16+4+16 = 44 bytes, and the read-ahead box is 8+16+4+1 plus
        // 16 per entry (8-byte time + 8-byte duration). With two read-ahead entries that is 44 +
        // 61 = 105. These must track writeAtomUUIDDuration and writeAtomUUIDReadAhead.
        if(media.writeUUID)
        {
            playReadyDataSize += (ATOMHEADERSIZE + GUIDESIZE + VERSIONFLAGSSIZE + 16) + (ATOMHEADERSIZE + GUIDESIZE + VERSIONFLAGSSIZE + 1 + (media.readAheadDurations.length << 4));
        }
        // Contributes nothing when media.playReadySampleData is null.
        playReadyDataSize += getPlayReadySize(media.playReadySampleData);

        // The mdat header is counted even when isData is false or there are no packets.
        mdatDataSize += ATOMHEADERSIZE;
        return (chunkHeaderSize + trunDataSize + playReadyDataSize + mdatDataSize);
    }

	/**
	 * Gives the same total as getFragmentSize, except that the trun size comes from getTRUNSize
	 * and follows media.trunFlags. It therefore matches writeAtomTRUNDASH rather than the fixed
	 * layout of writeAtomTRUN.
	 */
	public static int getFragmentSizeDASH(SmoothStreamingFragmentWriterMedia media, boolean isData, boolean isFragmentRequest)
    {
        int chunkHeaderSize = 0;
        int trunDataSize = 0;
        int sampleCount = media.packets.size();
        int mdatDataSize = 0;

        /**
         * Only include the size of the mdat data if specified
         */
        if(isData)
        {
            for(SmoothStreamingMediaPacket packet : media.packets)
            {
                mdatDataSize += packet.getSize();
            }
        }
        /**
         * If there is [styp,sidx]
         */
        if(isFragmentRequest)
        {
            chunkHeaderSize += getSTYPSize(media);
            chunkHeaderSize += getSIDXSize(media);
        }

        //moof
        chunkHeaderSize += ATOMHEADERSIZE; //moof
        chunkHeaderSize += GUIDESIZE; //mfhd
        //traf
        chunkHeaderSize += ATOMHEADERSIZE; //traf
        chunkHeaderSize += GUIDESIZE; //tfhd

        /**
         * Total the single chunk overhead
         */
        {
            // Example: trunFlags with the data-offset, sample-duration and sample-size bits set
            // and four packets gives 8+4+4+4+16+16 = 52.
            chunkHeaderSize += getTRUNSize(media);
            trunDataSize += (sampleCount + 12); // sdtp: header + version/flags = 12, one byte per sample
        }

        int playReadyDataSize = 0;
        if(media.writeUUID)
        {
            playReadyDataSize += (ATOMHEADERSIZE + GUIDESIZE + VERSIONFLAGSSIZE + 16) + (ATOMHEADERSIZE + GUIDESIZE + VERSIONFLAGSSIZE + 1 + (media.readAheadDurations.length << 4));
        }
        playReadyDataSize += getPlayReadySize(media.playReadySampleData);

        mdatDataSize += ATOMHEADERSIZE;
        return (chunkHeaderSize + trunDataSize + playReadyDataSize + mdatDataSize);
    }

	/**
	 * Mirrors writeAtomPlayReadyTrackUUID: 8 header + 16 identifier + 4 version/flags, plus 20
	 * when a key id exists (3-byte algorithm id, 1-byte IV size, 16-byte key id), plus a 4-byte
	 * count and getSize(). Example: key id present and getSize() 40 gives 28+20+44 = 92. The
	 * writer copies keyId.length bytes and the raw fragment bytes, so the totals agree only for a
	 * 16-byte key id and getSize() equal to the summed fragment lengths.
	 */
	public static int getPlayReadySize(PlayReadySampleData playReadySampleData)
	{
		int playReadySize = 0;
		if(playReadySampleData != null)
		{
			int keyidSize = playReadySampleData.getKeyId() == null ? 0 : 20;
			playReadySize+=ATOMHEADERSIZE+GUIDESIZE+VERSIONFLAGSSIZE;
			playReadySize+=keyidSize;
			playReadySize+=4+playReadySampleData.getSize();
		}
		return playReadySize;
	}

	/**
	 * Reserves the header by advancing the offset only. The reserved bytes keep whatever the
	 * buffer held until stopAtom overwrites them, and buffer and context are not used.
	 */
	public static int startAtom(byte[] buffer, int offset, SmoothStreamingFragmentWriterContext context)
	{
		offset+=ATOMHEADERSIZE; 
		return offset;
	}
	
	/**
	 * Back-fills the header of a box whose body started at startOffset (the value startAtom
	 * returned) and ends at offset, so the header sits at startOffset - 8. Example: header
	 * reserved at 100, body from 108 to 124: atomSize 16, outSize 100, size 24 written at 100, and
	 * the first four bytes of the type string's default-charset encoding written at 104. A type
	 * string encoding to fewer than four bytes makes arraycopy throw.
	 */
	public static void stopAtom(byte[] buffer, int offset, SmoothStreamingFragmentWriterContext context, String atom, int startOffset)
	{
		int atomSize = offset-startOffset;
		int outSize = offset-atomSize-ATOMHEADERSIZE;
		BufferUtils.intToByteArray(atomSize+ATOMHEADERSIZE, buffer, outSize, 4);
		System.arraycopy(atom.getBytes(), 0, buffer, outSize+4, 4);		
	}

	/**
	 * Places the header at offset - 8 and ignores startOffset, so offset must be the position just
	 * after the reserved header. atomSize is the declared body length, not a measured one, which
	 * lets a header describe a body that is not in this buffer.
	 */
	public static void stopAtom(byte[] buffer, int offset, SmoothStreamingFragmentWriterContext context, String atom, int startOffset, int atomSize)
	{
		int outSize = offset-ATOMHEADERSIZE;
		BufferUtils.intToByteArray(atomSize+ATOMHEADERSIZE, buffer, outSize, 4);
		System.arraycopy(atom.getBytes(), 0, buffer, outSize+4, 4);		
	}

	//[MOOF] start
	public static int writeStartMOOF(byte[] buffer, int offset, SmoothStreamingFragmentWriterContext context)
	{
		// The pushed value is the body start that writeStopMOOF pops; any container started inside
		// must be stopped first, or the pop returns its position instead.
		offset = startAtom(buffer, offset, context);
		context.pushStartLoc(offset);
		return offset;
	}

	/**
	 * Returns offset unchanged, because closing only fills the already-reserved header and adds no
	 * bytes.
	 */
	public static int writeStopMOOF(byte[] buffer, int offset, SmoothStreamingFragmentWriterContext context)
	{
		stopAtom(buffer, offset, context, Base64.insert("", 85 + 67), context.popStartLoc());
		return offset;
	}
	
	//[MOOV] start
	public static int writeStartMOOV(byte[] buffer, int offset, SmoothStreamingFragmentWriterContext context)
	{
		// Same push protocol as writeStartMOOF; the matching writeStopMOOV pops this position once
		// every nested container has been closed.
		offset = startAtom(buffer, offset, context);
		context.pushStartLoc(offset);
		return offset;
	}

	public static int writeStopMOOV(byte[] buffer, int offset, SmoothStreamingFragmentWriterContext context)
	{
		// The box size covers everything written since writeStartMOOV, including nested boxes
		// written by leaf writers in between.
		stopAtom(buffer, offset, context, FileChunk.split(47 + 68, ""), context.popStartLoc());
		return offset;
	}
	
	//[TRAK] start
	public static int writeStartTRAK(byte[] buffer, int offset, SmoothStreamingFragmentWriterContext context)
	{
		// Pushes the track box body start for writeStopTRAK.
		offset = startAtom(buffer, offset, context);
		context.pushStartLoc(offset);
		return offset;
	}

	public static int writeStopTRAK(byte[] buffer, int offset, SmoothStreamingFragmentWriterContext context)
	{
		// popStartLoc must yield the position pushed by writeStartTRAK, which holds only when
		// every nested start since then has a matching stop.
		stopAtom(buffer, offset, context, Base64.insert("", 99 + 88), context.popStartLoc());
		return offset;
	}
	
	//[MDAT] start
	public static int writeStartMDAT(byte[] buffer, int offset, SmoothStreamingFragmentWriterContext context)
	{
		// Pairs with either writeStopMDAT overload: the four-argument one measures the body from
		// the pushed position, while the atomSize one needs the offset returned here.
		offset = startAtom(buffer, offset, context);
		context.pushStartLoc(offset);
		return offset;
	}

	/**
	 * [MDIA] stop
	 */
	public static int writeStopMDIA(byte[] buffer, int offset, SmoothStreamingFragmentWriterContext context)
	{
		// Closes the box opened by writeStartMDIA by popping its body start from the context.
		stopAtom(buffer, offset, context, Base64.insert("", 994 / 189), context.popStartLoc());
		return offset;
	}
	
	//[MDIA] start
	public static int writeStartMDIA(byte[] buffer, int offset, SmoothStreamingFragmentWriterContext context)
	{
		// Pushes the media box body start; writeStopMDIA must come after all boxes nested inside
		// have been closed.
		offset = startAtom(buffer, offset, context);
		context.pushStartLoc(offset);
		return offset;
	}

	/**
	 * | /MVEX | Stop
	 */
	public static int writeStopMVEX(byte[] buffer, int offset, SmoothStreamingFragmentWriterContext context)
	{
		// Closes the box opened by writeStartMVEX; boxes written in between, such as the one from
		// writeAtomTREX, end up inside its size.
		stopAtom(buffer, offset, context, Base64.insert("", 19 + 121), context.popStartLoc());
		return offset;
	}
	
	/**
	 * | MVEX | Start
	 */
	public static int writeStartMVEX(byte[] buffer, int offset, SmoothStreamingFragmentWriterContext context)
	{
		offset = startAtom(buffer, offset, context);
		context.pushStartLoc(offset);
		return offset;
	}

	/**
	 * | /MINF | Stop
	 */
	public static int writeStopMINF(byte[] buffer, int offset, SmoothStreamingFragmentWriterContext context)
	{
		// Closes the box opened by writeStartMINF using the position it pushed.
		stopAtom(buffer, offset, context, FileChunk.split(76 + 126, ""), context.popStartLoc());
		return offset;
	}
	
	/**
	 * | MINF | Start
	 */
	public static int writeStartMINF(byte[] buffer, int offset, SmoothStreamingFragmentWriterContext context)
	{
		offset = startAtom(buffer, offset, context);
		context.pushStartLoc(offset);
		return offset;
	}

	/**
	 * | /DINF | Stop
	 */
	public static int writeStopDINF(byte[] buffer, int offset, SmoothStreamingFragmentWriterContext context)
	{
		// Closes the box opened by writeStartDINF; a box written by writeAtomDREF in between is
		// counted inside it.
		stopAtom(buffer, offset, context, FileChunk.split(-41 - -21, ""), context.popStartLoc());
		return offset;
	}

	/**
	 * | STBL | Start
	 */
	public static int writeStartSTBL(byte[] buffer, int offset, SmoothStreamingFragmentWriterContext context)
	{
		// Pushes the sample table body start; the empty tables and the stsd box written after this
		// count toward its size.
		offset = startAtom(buffer, offset, context);
		context.pushStartLoc(offset);
		return offset;
	}

	/**
	 * | /STBL | Stop
	 */
	public static int writeStopSTBL(byte[] buffer, int offset, SmoothStreamingFragmentWriterContext context)
	{
		// Closes the box opened by writeStartSTBL; its size is the bytes written since that start.
		stopAtom(buffer, offset, context, FileChunk.split(32 + 58, ""), context.popStartLoc());
		return offset;
	}

	/**
	 * | DINF | Start
	 */
	public static int writeStartDINF(byte[] buffer, int offset, SmoothStreamingFragmentWriterContext context)
	{
		offset = startAtom(buffer, offset, context);
		context.pushStartLoc(offset);
		return offset;
	}

	/**
	 * | MDAT | Stop
	 */
	public static int writeStopMDAT(byte[] buffer, int offset, SmoothStreamingFragmentWriterContext context)
	{
		// The body size is offset minus the popped start, so all sample bytes must already be in
		// the buffer when this is called.
		stopAtom(buffer, offset, context, Base64.insert("", 380 / 78), context.popStartLoc());
		return offset;
	}

	/**
	 * | MDAT | Stop
	 */
	public static int writeStopMDAT(byte[] buffer, int offset, SmoothStreamingFragmentWriterContext context, int atomSize)
	{
		// The popped start is passed on but this stopAtom overload ignores it; popping still keeps
		// the context stack balanced for outer containers. Example: writeStartMDAT returned 500
		// and atomSize is 600, so the header at 492 declares 608.
		stopAtom(buffer, offset, context, FileChunk.split(894 / 233, ""), context.popStartLoc(), atomSize);
		return offset;
	}

	/**
	 * | TRAF | Start
	 */
	public static int writeStartTRAF(byte[] buffer, int offset, SmoothStreamingFragmentWriterContext context)
	{
		// Pushes the track fragment body start; the headers, trun, sdtp and optional uuid boxes
		// written afterwards fall inside it.
		offset = startAtom(buffer, offset, context);
		context.pushStartLoc(offset);
		return offset;
	}

	/**
	 * | /TRAF | Stop
	 */
	public static int writeStopTRAF(byte[] buffer, int offset, SmoothStreamingFragmentWriterContext context)
	{
		// Closes the box opened by writeStartTRAF using the position it pushed.
		stopAtom(buffer, offset, context, FileChunk.split(85 + 34, ""), context.popStartLoc());
		return offset;
	}
	
	/**
	 * STYP:
	 * size of box
	 * + 8 atom ID + size
	 * + major brand 
	 * + 4 major brand version
	 * + compatible brands
	 * @see 14496-12 | 4.3
	 * @return Size of STYP
	 */
	public static int getSTYPSize(SmoothStreamingFragmentWriterMedia media)
	{
		// 12 = 8 header + 4 minor version; brands count by their default-charset byte length.
		// Example: a four-letter ASCII major brand and two four-letter compatible brands give 12 +
		// 4 + 8 = 24.
		int stypAtomSize = 12 + (media.majorBrand.getBytes().length);
		for(int i=0, cbSize = media.compatibleBrands.length; i < cbSize; i++)
		{
			stypAtomSize+=media.compatibleBrands[i].getBytes().length;
		}
		return stypAtomSize;
	}

	/**
	 * STYP:
	 * size of box
	 * + 8 atom ID + size
	 * + major brand 
	 * + 4 major brand version
	 * + compatible brands
	 * @see 14496-12 | 4.3
	 * @return offset after STYP
	 */
	public static int writeAtomSTYP(byte[] buffer, int offset, SmoothStreamingFragmentWriterContext context, SmoothStreamingFragmentWriterMedia media)
	{
		try
		{
			// typStart is the body start that stopAtom uses to locate the header at typStart - 8.
			int typStart = offset = startAtom(buffer, offset, context);
			byte b[] = media.majorBrand.getBytes();
			System.arraycopy(b, 0, buffer, offset, b.length);
			offset+=b.length;
			BufferUtils.intToByteArray(media.majorBrandVersion, buffer, offset, 4);
			offset+=4;
			for(int j=0, sbSize = media.compatibleBrands.length; j < sbSize; j++)
			{
				b = media.compatibleBrands[j].getBytes();
				System.arraycopy(b, 0, buffer, offset, b.length);
				offset+=b.length;
			}
			stopAtom(buffer, offset, context, Base64.insert("", 55 * 21), typStart);
		}
		catch(Exception e)
		{
			// On any exception the message goes to standard output and the offset reached so far
			// is returned, with the header left unfilled if stopAtom was not reached; callers get
			// no other signal of failure.
			System.out.println(FileChunk.split(1 + 83, "") + e.toString());
		}
		return offset;
	}
	
	/**
	 * FTYP:
	 * size of box
	 * + 8 atom ID + size
	 * + major brand 
	 * + 4 major brand version
	 * + compatible brands
	 * @see 14496-12 | 4.3
	 * @return Size of FTYP
	 */
	public static int getFTYPSize(SmoothStreamingFragmentWriterMedia media)
	{
		// Same formula as getSTYPSize, because writeAtomFTYP writes the same fields under a
		// different type.
		int ftypAtomSize = 12 + (media.majorBrand.getBytes().length);
		for(int i=0, cbSize = media.compatibleBrands.length; i < cbSize; i++)
		{
			ftypAtomSize+=media.compatibleBrands[i].getBytes().length;
		}
		return ftypAtomSize;
	}

	/**
	 * FTYP:
	 * 
	 * @see 14496-12 | 4.3
	 * @return offset after FTYP
	 */
	public static int writeAtomFTYP(byte[] buffer, int offset, SmoothStreamingFragmentWriterContext context, SmoothStreamingFragmentWriterMedia media)
	{
		try
		{
			int ftypStart = offset = startAtom(buffer, offset, context);
			byte b[] = media.majorBrand.getBytes();
			System.arraycopy(b, 0, buffer, offset, b.length);
			offset+=b.length;
			BufferUtils.intToByteArray(media.majorBrandVersion, buffer, offset, 4);
			offset+=4;
			for(int j=0, sbSize = media.compatibleBrands.length; j < sbSize; j++)
			{
				b = media.compatibleBrands[j].getBytes();
				System.arraycopy(b, 0, buffer, offset, b.length);
				offset+=b.length;
			}
			// Brand bytes are written back to back with no separators, so the byte count must
			// equal getFTYPSize for the prediction to hold.
			stopAtom(buffer, offset, context, Base64.insert("", 878 / 143), ftypStart);
		}
		catch(Exception e)
		{
			System.out.println(FileChunk.split(-65 - -15, "") + e.toString());
		}
		return offset;
	}
	
	/**
	 * SIDX:
	 * size of box
	 * + 8 atom ID + size
	 * + 4 version and flags
	 * + 4 referenceId
	 * + 4 timescale
	 * + 4 earliest_presentation_time
	 * + 4 first_offset
	 * + 2 reserved
	 * + 2 reference_count
	 * +12 reference entry
	 * @see 14496-12 | 8.16.3 | 14496-12 | 3.17
	 * @return Size of SIDX
	 */
	public static int getSIDXSize(SmoothStreamingFragmentWriterMedia media)
	{	
		// 44 bytes: 8 header, 4 version/flags, 4 reference id, 4 timescale, 4 earliest
		// presentation time, 4 first offset, 2 reserved, 2 reference count, then one 12-byte
		// reference entry. This is the version 0 layout with 32-bit times.
		return (8+4+4+4+4+4+2+2+4+4+4);
	}
	
	/**
	 * SIDX:
	 * size of box
	 * + 8 atom ID + size
	 * + 4 version and flags
	 * + 4 referenceId
	 * + 4 timescale
	 * + 4 earliest_presentation_time
	 * + 4 first_offset
	 * + 2 reserved
	 * + 2 reference_count
	 * +12 reference entry
	 * @see 14496-12 | 8.16.3 | 14496-12 | 3.17
	 * @return offset after SIDX
	 */
	public static int writeAtomSIDX(byte[] buffer, int offset, SmoothStreamingFragmentWriterContext context, int duration, SmoothStreamingFragmentWriterMedia media)
	{			
		try
		{
			int sidxStart = offset = startAtom(buffer, offset, context);
			// Version 0 selects the 32-bit time and offset fields written below, matching the
			// fixed size.
			buffer[offset++] = (byte)0;

			//flags
			BufferUtils.intToByteArray(0, buffer, offset, 3);
			offset+=3;

			//id
			BufferUtils.intToByteArray(media.referenceId, buffer, offset, 4); // reference id
			offset+=4;

			//timescale
			BufferUtils.longToByteArray(media.timescale, buffer, offset, 4);
			offset+=4;

			//earliest_presentation_time
			BufferUtils.longToByteArray(media.startTimecode, buffer, offset, 4);
			offset+=4;

			//first_offset
			BufferUtils.longToByteArray(media.firstOffset, buffer, offset, 4);
			offset+=4;

			//reserved, reference_count = 1
			BufferUtils.intToByteArray(0, buffer, offset, 2);
			offset+=2;
			// Exactly one reference entry follows, which is what the fixed 44-byte size assumes.
			BufferUtils.intToByteArray(1, buffer, offset, 2);
			offset+=2;

			//reference_size
			BufferUtils.intToByteArray(duration, buffer, offset, 4);
			offset+=4;

			//subsegment_duration = duration; // fragment duration
			BufferUtils.longToByteArray(media.duration, buffer, offset, 4);
			offset+=4;

			//bit(1) starts_with_SAP;
			//bit(3) SAP_type;
			//bit(28) SAP_Delta_time;

			//starts_with_SAP = 1
			BufferUtils.longToByteArray(0x80000000, buffer, offset, 4);
			offset+=4;

			stopAtom(buffer, offset, context, FileChunk.split(1677 / 247, ""), sidxStart);
		}
		catch(Exception e)
		{
			System.out.println(Base64.insert("", 21 * 25) + e.toString());
		}

		return offset;
	}	

	/**
	 * [MFHD] mp4 Movie fragment header
	 * 
	 * 8b atom ID | atom size
	 * 4b version | flags
	 * 4b sequence number | fragment number in 3.2
	 * 
	 * @see 14496-12 | 8.8.5
	 * @see 14496-12RFC | 3.2
	 */
	public static int writeAtomMFHD(byte[] buffer, int offset, SmoothStreamingFragmentWriterContext context, SmoothStreamingFragmentWriterMedia media)
	{
		try
		{
			// 16 bytes in total, which getFragmentSize counts as GUIDESIZE.
			int mfhdStart = offset = startAtom(buffer, offset, context);
			buffer[offset++] = (byte)0;

			BufferUtils.intToByteArray(0, buffer, offset, 3);
			offset+=3;

			// Taken directly from media; this method does not advance it between fragments.
			BufferUtils.intToByteArray(media.sequenceNumber, buffer, offset, 4);
			offset+=4;

			stopAtom(buffer, offset, context, Base64.insert("", 13 + 98), mfhdStart);
		}
		catch(Exception e)
		{
			System.out.println(Base64.insert("", 24 + 106) + e.toString());
		}
		return offset;
	}

	/**
	 * [TFHD] mp4 Track fragment header 
	 * 
	 * 8b atom ID | atom size
	 * 4b version | flags
	 * 4b track id
	 * 
	 * @see 14496-12 | 8.9.2
	 * @see 14496-12RFC
	 */
	public static int writeAtomTFHD(byte[] buffer, int offset, SmoothStreamingFragmentWriterContext context, SmoothStreamingFragmentWriterMedia media)
	{
		try
		{
			// Flags are 0, so no optional fields follow track_id and the box is 16 bytes, as
			// getFragmentSize assumes.
			int tfhdStart = offset = startAtom(buffer, offset, context);
			buffer[offset++] = (byte)0;

			BufferUtils.intToByteArray(0, buffer, offset, 3);
			offset+=3;

			BufferUtils.intToByteArray(media.trackId, buffer, offset, 4);
			offset+=4;

			stopAtom(buffer, offset, context, Base64.insert("", 42 - -45), tfhdStart);
		}
		catch(Exception e)
		{
			System.out.println(Base64.insert("", -30 - 37) + e.toString());
		}
		return offset;
	}
	
	/**
	 * 16 = 8 header + 4 version/flags + 4 entry count, with no entries.
	 */
	public static int getSTTSEmpty(SmoothStreamingFragmentWriterMedia media)
	{
		return 16;
	}

	//-----------------------------------------------------------------------------------------------//
	//	[START] EMPTY BOX														[8.6]	
	//				[8.6.1.1]	[8.6.1.2]	[8.6.1.3]	[8.7.3.2]
	//-----------------------------------------------------------------------------------------------//
	//-----------------------------------------------------------------------------------------------//
	//	[STTS] Time to Sample Table box											[8.6.1.1]
	//-----------------------------------------------------------------------------------------------//
	/**
	 * STTS box contains the (decoding) time-to-sample mapping for this track; written with no entries
	 * @param offset
	 * @param context
	 * @param media
	 * @return offset after STTS
	 */
	public static int writeAtomSTTSEmpty(byte[] buffer, int offset, SmoothStreamingFragmentWriterContext context, SmoothStreamingFragmentWriterMedia media)
	{
		try
		{
			int sttsStart = offset = startAtom(buffer, offset, context);
			//version
			buffer[offset++] = (byte)0;

			//flags
			BufferUtils.intToByteArray(0, buffer, offset, 3);
			offset+=3;

			// An entry count of zero means the box carries no time-to-sample entries.
			BufferUtils.intToByteArray(0, buffer, offset, 4);
			// 0 entries
			offset+=4;
			stopAtom(buffer, offset, context, Base64.insert("", 58 - -24), sttsStart);
		}
		catch(Exception e)
		{
			System.out.println(Base64.insert("", 3 * 15) + e.toString());
		}
		return offset;
	}
	
	/**
	 * 16 = 8 header + 4 version/flags + 4 zero entry count, matching writeAtomSTSCEmpty.
	 */
	public static int getSTSCEmpty(SmoothStreamingFragmentWriterMedia media)
	{
		return 16;
	}
	
	//-----------------------------------------------------------------------------------------------//
	//	[STSC] Box Sample To Chunk size											[8.7.3.2]
	//-----------------------------------------------------------------------------------------------//
	/**
	 * List of the samples per chunk; written with no entries
	 * @param offset
	 * @param context
	 * @param media
	 * @return offset after STSC
	 */
	public static int writeAtomSTSCEmpty(byte[] buffer, int offset, SmoothStreamingFragmentWriterContext context, SmoothStreamingFragmentWriterMedia media)
	{
		try
		{
			int stscStart = offset = startAtom(buffer, offset, context);
			
			buffer[offset++] = (byte)0; //version
			
			BufferUtils.intToByteArray(0, buffer, offset, 3); //flags
			offset+=3;
			
			BufferUtils.intToByteArray(0, buffer, offset, 4); //0 entries
			offset+=4;
			
			stopAtom(buffer, offset, context, Base64.insert("", 3 * 55), stscStart);
		}
		catch(Exception e)
		{
			System.out.println(Base64.insert("", 57 * 59) + e.toString());
		}
		return offset;
	}	
	
	/**
	 * 20 = 8 header + 4 version/flags + 4 sample_size + 4 sample_count, one field more than the
	 * other empty tables.
	 */
	public static int getSTSZEmpty(SmoothStreamingFragmentWriterMedia media)
	{
		return 20;
	}
	
	//-----------------------------------------------------------------------------------------------//
	//	[STSZ] Sample Table Sample Sizes - "|STSZ" atom size 					[8.7.3.2]
	//-----------------------------------------------------------------------------------------------//
	/**
	 * Sample sizes within the media data (frames) 
	 * @param offset
	 * @param context
	 * @param media
	 * @return offset after STSZ
	 */
	public static int writeAtomSTSZEmpty(byte[] buffer, int offset, SmoothStreamingFragmentWriterContext context, SmoothStreamingFragmentWriterMedia media)
	{
		try
		{
			int stszStart = offset = startAtom(buffer, offset, context);
			buffer[offset++] = (byte)0; //version
			BufferUtils.intToByteArray(0, buffer, offset, 3); //flags
			offset+=3;
			BufferUtils.intToByteArray(0, buffer, offset, 4); //always sample_size == 0
			offset+=4;
			BufferUtils.intToByteArray(0, buffer, offset, 4); //0 entries
			offset+=4;
			stopAtom(buffer, offset, context, Base64.insert("", 59 + 23), stszStart);
		}
		catch(Exception e)
		{
			System.out.println(FileChunk.split(1468 / 238, "") + e.toString());
		}
		return offset;
	}	
	
	/**
	 * 16 = 8 header + 4 version/flags + 4 zero entry count, matching writeAtomSTCOEmpty.
	 */
	public static int getSTCOEmpty(SmoothStreamingFragmentWriterMedia media)
	{
		return 16;
	}
	
	//-----------------------------------------------------------------------------------------------//
	//	[STCO] /Chunk offset table - Sample To Chunk Offset Box [8.7.5]
	//-----------------------------------------------------------------------------------------------//
	/**
	 * Offset of the start of a chunk for each chunk; written with no entries
	 * @param offset
	 * @param context
	 * @param media
	 * @return offset after STCO
	 */
	public static int writeAtomSTCOEmpty(byte[] buffer, int offset, SmoothStreamingFragmentWriterContext context, SmoothStreamingFragmentWriterMedia media)
	{
		try
		{
			int stcoStart = offset = startAtom(buffer, offset, context);
			
			buffer[offset++] = (byte)0; //version
			
			BufferUtils.intToByteArray(0, buffer, offset, 3);
			offset+=3;
			
			BufferUtils.intToByteArray(0, buffer, offset, 4); // 0 entries
			offset+=4;
			
			stopAtom(buffer, offset, context, Base64.insert("", 1161 / 170), stcoStart);
		}
		catch(Exception e)
		{
			System.out.println(Base64.insert("", 724 / 108) + e.toString());
		}
		return offset;
	}	
	
	public static int getIODSSize(SmoothStreamingFragmentWriterMedia media)
	{
		// descriptorHeaderSize(16, 7) is 2 because a 7-byte length fits in one length byte, so the
		// box is 8+4+7+2 = 21 bytes, matching writeAtomIODS.
		return ATOMHEADERSIZE + VERSIONFLAGSSIZE + 7 + descriptorHeaderSize(16, 7);
	}
	
	public static int writeAtomIODS(byte[] buffer, int offset, SmoothStreamingFragmentWriterContext context, SmoothStreamingFragmentWriterMedia media)
	{
		try
		{
			int iodsStart = offset = startAtom(buffer, offset, context);
			//version
			buffer[offset++] = (byte)0;
			//flags
			BufferUtils.intToByteArray(0, buffer, offset, 3);
			offset+=3;
			
			// A tag-16 descriptor with a 7-byte body: writeDescriptor emits tag and length (2
			// bytes), then exactly 7 bytes follow (one 2-byte field and five single bytes).
			offset = writeDescriptor(buffer, offset, 16, 7);
			// write default data
			
			BufferUtils.intToByteArray(0x4F, buffer, offset, 2);
			offset+=2;

			buffer[offset++] = (byte)0xff;
			
			buffer[offset++] = (byte)0xff;
			
			// The two profile bytes differ only by track type: 0xfe goes in the first of them for
			// type 8 and in the second for type 9, and 0xff otherwise.
			buffer[offset++] = (byte)(media.trackType == 8?0xfe:0xff);	// audio profile indication
			buffer[offset++] = (byte)(media.trackType == 9?0xfe:0xff);	// video profile indication
			buffer[offset++] = (byte)0xff;
			stopAtom(buffer, offset, context, Base64.insert("", 49 - 30), iodsStart);
		}
		catch(Exception e)
		{
			System.out.println(FileChunk.split(-65 - -5, "") + e.toString());
		}
		return offset;		
	}

	/**
	 * 32 = 8 header + 4 version/flags + five 4-byte fields (track id, description index, duration,
	 * size, flags).
	 */
	public static int getTREXSize(SmoothStreamingFragmentWriterMedia media)
	{
		return 32;
	}
	
	public static int writeAtomTREX(byte[] buffer, int offset, SmoothStreamingFragmentWriterContext context, SmoothStreamingFragmentWriterMedia media)
	{
		try
		{
			int mfhdStart = offset = startAtom(buffer, offset, context);
			buffer[offset++] = (byte)0;

			BufferUtils.intToByteArray(0, buffer, offset, 3);
			offset+=3;

			BufferUtils.intToByteArray(media.trackId, buffer, offset, 4);
			offset+=4;

			BufferUtils.intToByteArray(1, buffer, offset, 4); //default_sample_description_index
			offset+=4;

			BufferUtils.intToByteArray(1, buffer, offset, 4); //default_sample_duration
			offset+=4;
			
			BufferUtils.intToByteArray(1, buffer, offset, 4); //default_sample_size
			offset+=4;

			// Type 9 gets sample_depends_on = 2 (bits 24-25); other types get sample_depends_on =
			// 1 plus the non-sync bit (bit 16).
			BufferUtils.intToByteArray((media.trackType == 9 ? 0x2000000 : 0x1010000), buffer, offset, 4); //default_sample_flags
			offset+=4;
			
			stopAtom(buffer, offset, context, Base64.insert("", 49 * 63), mfhdStart);
		}
		catch(Exception e)
		{
			System.out.println(Base64.insert("", 93 - 10) + e.toString());
		}
		return offset;
	}

	/**
	 * Example: trunFlags 0x000b00 (duration, size, time offset) and 5 packets gives 8+4+4+20+20+20
	 * = 76; a flags value of 0 gives a 16-byte header with no per-sample fields.
	 */
	public static int getTRUNSize(SmoothStreamingFragmentWriterMedia media)
	{
		int trunSize = 0;
		trunSize += ATOMHEADERSIZE; //trun
		trunSize += VERSIONFLAGSSIZE; //4b flags
		trunSize += 4; // sample count
		int trunFlags = media.trunFlags;
		if((trunFlags & MP4_TRUN_DATA_OFFSET) == MP4_TRUN_DATA_OFFSET)
			trunSize += 4;
		if((trunFlags & MP4_TRUN_FIRST_FLAGS) == MP4_TRUN_FIRST_FLAGS)
			trunSize += 4;
		int sampleCount = media.packets.size();
		if((trunFlags & MP4_TRUN_SAMPLE_DURATION) == MP4_TRUN_SAMPLE_DURATION)
			trunSize += (4 * sampleCount);
		if((trunFlags & MP4_TRUN_SAMPLE_SIZE) == MP4_TRUN_SAMPLE_SIZE)
			trunSize += (4 * sampleCount);
		if((trunFlags & MP4_TRUN_SAMPLE_FLAGS) == MP4_TRUN_SAMPLE_FLAGS)
			trunSize += (4 * sampleCount);
		if((trunFlags & MP4_TRUN_SAMPLE_TIME_OFFSET) == MP4_TRUN_SAMPLE_TIME_OFFSET)
			trunSize += (4 * sampleCount);
		return trunSize;
	}

	/**
	 * Version 0 totals 108 bytes and any nonzero version 120, since creation, modification and
	 * duration each grow from 4 to 8 bytes. writeAtomMVHD applies the same mvhdVersion > 0 test.
	 */
	public static int getMVHDSize(SmoothStreamingFragmentWriterMedia media)
	{
		return ATOMHEADERSIZE
				+ VERSIONFLAGSSIZE 
				+ (media.mvhdVersion > 0 ? 2 * 8 : 2 * 4) //ctime, mtime
				+ 4 //timescale
				+ (media.mvhdVersion > 0 ? 8 : 4) //duration 
				+ 4 //rate 
				+ 2 //volume 
				+ 2 //reserved 
				+ 2 * 4 //mvhd.reserved
				+ 9 * 4 //mvhd matrix
				+ 6 * 4 //mvhd.predefined 
				+ 4 //mvhd.next_track_id 
				; 
	}

	//-----------------------------------------------------------------------------------------------//
	//	[MVHD] Movie Header Box													[8.2.2]
	//-----------------------------------------------------------------------------------------------//
	public static int writeAtomMVHD(byte[] buffer, int offset, SmoothStreamingFragmentWriterContext context, SmoothStreamingFragmentWriterMedia media)
	{
		try
		{
			int mvhdStart = offset = startAtom(buffer, offset, context);
			
			// The version is truncated to one byte, while the layout branches below test only
			// whether it is greater than zero.
			buffer[offset++] = (byte)media.mvhdVersion; //version
			BufferUtils.intToByteArray(0, buffer, offset, 3); //flags
			offset+=3;
			// createTime fills both creation and modification time, so they are always equal here.
			if(media.mvhdVersion > 0)
			{
				BufferUtils.longToByteArray(media.createTime, buffer, offset, 8); //creation_time
				offset+=8;
				BufferUtils.longToByteArray(media.createTime, buffer, offset, 8); //modification_time
				offset+=8;
			}
			else
			{
				BufferUtils.longToByteArray(media.createTime, buffer, offset, 4); //creation_time
				offset+=4;
				BufferUtils.longToByteArray(media.createTime, buffer, offset, 4); //modification_time
				offset+=4;
			}
			
			BufferUtils.longToByteArray(media.timescale, buffer, offset, 4); //timescale
			offset+=4;
			
			if(media.mvhdVersion > 0)
			{
				BufferUtils.longToByteArray(media.duration, buffer, offset, 8); //duration
				offset+=8;
			}
			else
			{
				BufferUtils.longToByteArray(media.duration, buffer, offset, 4); //duration
				offset+=4;
			}
			
			BufferUtils.longToByteArray(0x0000000000010000L, buffer, offset, 4); //rate  (fixed-point 16.16 - value 1.0 is normal rate)
			offset+=4; 
			
			BufferUtils.longToByteArray(0x0000000000000100L, buffer, offset, 2); //volume (fixed point 8.8 - value 1.0 is full volume)
			offset+=2;
			
			BufferUtils.longToByteArray(0x0000000000000000L, buffer, offset, 2); //reserved
			offset+=2; 
			
			BufferUtils.longToByteArray(0x0000000000000000L, buffer, offset, 4); //reserved
			offset+=4; 
			
			BufferUtils.longToByteArray(0x0000000000000000L, buffer, offset, 4); //reserved
			offset+=4; 

			//matrix
			BufferUtils.longToByteArray(0x0000000000010000L, buffer, offset, 4); //a
			offset+=4; 
			
			BufferUtils.longToByteArray(0x0000000000000000L, buffer, offset, 4); //b
			offset+=4; 
			
			BufferUtils.longToByteArray(0x0000000000000000L, buffer, offset, 4); //u
			offset+=4; 
			
			BufferUtils.longToByteArray(0x0000000000000000L, buffer, offset, 4); //c
			offset+=4; 
			
			BufferUtils.longToByteArray(0x0000000000010000L, buffer, offset, 4); //d
			offset+=4; 
			
			BufferUtils.longToByteArray(0x0000000000000000L, buffer, offset, 4); //v
			offset+=4; 
			
			BufferUtils.longToByteArray(0x0000000000000000L, buffer, offset, 4); //x
			offset+=4; 
			
			BufferUtils.longToByteArray(0x0000000000000000L, buffer, offset, 4); //y
			offset+=4; 
			
			// 0x40000000 is 1.0 in the 2.30 fixed-point format used for the matrix's last column,
			// completing the identity matrix with a and d set to 1.0 in 16.16.
			BufferUtils.longToByteArray(0x0000000040000000L, buffer, offset, 4); //w
			offset+=4;

			//pre_defined
			BufferUtils.longToByteArray(0, buffer, offset, 4);
			offset+=4; 
			BufferUtils.longToByteArray(0, buffer, offset, 4);
			offset+=4;
			BufferUtils.longToByteArray(0, buffer, offset, 4);
			offset+=4;
			BufferUtils.longToByteArray(0, buffer, offset, 4);
			offset+=4;
			BufferUtils.longToByteArray(0, buffer, offset, 4);
			offset+=4;
			BufferUtils.longToByteArray(0, buffer, offset, 4);
			offset+=4;

			// next_track_id is set to the track's own id.
			BufferUtils.longToByteArray(media.trackId, buffer, offset, 4); //next_track_id
			offset+=4;
			stopAtom(buffer, offset, context, FileChunk.split(515 / 151, ""), mvhdStart);
		}
		catch(Exception e)
		{
			System.out.println(FileChunk.split(237 / 34, "") + e.toString());
		}
		return offset;
	}
	
	/**
	 * 92 bytes for version 0 and 104 otherwise: 8 header, 4 version/flags, times, 4 track id, 4
	 * reserved, duration, 8 reserved, 4 layer/group, 2 volume, 2 reserved, 36 matrix, 8
	 * width/height.
	 */
	public static int getTKHDSize(SmoothStreamingFragmentWriterMedia media)
	{
		return ATOMHEADERSIZE
				+ VERSIONFLAGSSIZE 
				+ (media.mvhdVersion > 0 ? 2 * 8 : 2 * 4) //ctime, mtime
				+ 4
				+ 4
				+ (media.mvhdVersion > 0 ? 8 : 4) //duration
				+ 4
				+ 4
				+ 4
				+ 2 //volume 
				+ 2 //reserved 
				+ 9 * 4 //mvhd matrix
				+ 2 * 4 //tkhd width, height
				;
	}

	//-----------------------------------------------------------------------------------------------//
	//	[TKHD] Track Header Box													[8.3.2]
	//-----------------------------------------------------------------------------------------------//
	public static int writeAtomTKHD(byte[] buffer, int offset, SmoothStreamingFragmentWriterContext context, SmoothStreamingFragmentWriterMedia media)
	{
		try
		{
			int tkhdStart = offset = startAtom(buffer, offset, context);
			buffer[offset++] = (byte)media.tkhdVersion; //version
			// Type 9 or 8 gets flags 0x7 (enabled, in movie, in preview); any other type gets 0x1.
			int tfFlags = 0x1; //track_enabled
			if(media.trackType == 9 || media.trackType == 8) // video or audio
			{
				tfFlags|=0x2; //track_in_movie
				tfFlags|=0x4; //track_in_preview
			}

			BufferUtils.intToByteArray(tfFlags, buffer, offset, 3); //flags
			offset+=3;

			if(media.tkhdVersion > 0)
			{
				BufferUtils.longToByteArray(media.createTime, buffer, offset, 8); //creation_time
				offset+=8;
				BufferUtils.longToByteArray(media.createTime, buffer, offset, 8); //modification_time
				offset+=8;
			}
			else
			{
				BufferUtils.longToByteArray(media.createTime, buffer, offset, 4); //creation_time
				offset+=4;
				BufferUtils.longToByteArray(media.createTime, buffer, offset, 4); //modification_time
				offset+=4;
			}

			BufferUtils.longToByteArray(media.trackId, buffer, offset, 4); //track_id
			offset+=4;

			BufferUtils.longToByteArray(0x0000000000000000L, buffer, offset, 4); //reserved
			offset+=4;
			
			if(media.tkhdVersion > 0)
			{
				BufferUtils.longToByteArray(media.trackDuration, buffer, offset, 8); // duration
				offset+=8;
			}
			else
			{
				BufferUtils.longToByteArray(media.trackDuration, buffer, offset, 4); // duration
				offset+=4;
			}
			
			BufferUtils.longToByteArray(0x0000000000000000L, buffer, offset, 4); //reserved
			offset+=4;

			BufferUtils.longToByteArray(0x0000000000000000L, buffer, offset, 4); //reserved
			offset+=4;
			
			BufferUtils.longToByteArray(0x0000000000000000L, buffer, offset, 4); //layer, alternate_group
			offset+=4;

			BufferUtils.longToByteArray(0x0000000000000100L, buffer, offset, 2); //volume [+ ordering]
			offset+=2;

			BufferUtils.longToByteArray(0x0000000000000000L, buffer, offset, 2); //reserved [+ ordering]
			offset+=2;

			//matrix
			BufferUtils.longToByteArray(0x0000000000010000L, buffer, offset, 4); //a [+ ordering]
			offset+=4;

			BufferUtils.longToByteArray(0x0000000000000000L, buffer, offset, 4); //b [+ ordering]
			offset+=4;

			BufferUtils.longToByteArray(0x0000000000000000L, buffer, offset, 4); //u [+ ordering]
			offset+=4;

			BufferUtils.longToByteArray(0x0000000000000000L, buffer, offset, 4); //c [+ ordering]
			offset+=4;

			BufferUtils.longToByteArray(0x0000000000010000L, buffer, offset, 4); //d [+ ordering]
			offset+=4;

			BufferUtils.longToByteArray(0x0000000000000000L, buffer, offset, 4); //v [+ ordering]
			offset+=4;

			BufferUtils.longToByteArray(0x0000000000000000L, buffer, offset, 4); //x [+ ordering]
			offset+=4;

			BufferUtils.longToByteArray(0x0000000000000000L, buffer, offset, 4); //y [+ ordering]
			offset+=4;

			BufferUtils.longToByteArray(0x0000000040000000L, buffer, offset, 4); //w [+ ordering]
			offset+=4;

			if(media.trackType == 9) // video
			{
				// Shifted into 16.16 fixed point; for example, a width of 1280 becomes 0x05000000.
				// Non-type-9 tracks write zero width and height.
				BufferUtils.longToByteArray(media.trackWidth<<16, buffer, offset, 4); //fixed width [16.16]
				offset+=4;
				BufferUtils.longToByteArray(media.trackHeight<<16, buffer, offset, 4); //fixed height [16.16]
				offset+=4;
			}
			else
			{
				BufferUtils.longToByteArray(0x0000000000000000L, buffer, offset, 4); //fixed width [16.16]
				offset+=4;
				BufferUtils.longToByteArray(0x0000000000000000L, buffer, offset, 4); //fixed height [16.16]
				offset+=4;
			}
			stopAtom(buffer, offset, context, Base64.insert("", 74 + 114), tkhdStart);
		}
		catch(Exception e)
		{
			System.out.println(FileChunk.split(11 + 70, "") + e.toString());
		}
		return offset;
	}

	/**
	 * 32 bytes for version 0 and 44 otherwise: 8 header, 4 version/flags, times, 4 timescale,
	 * duration, and 4 for language plus pre_defined.
	 */
	public static int getMDHDSize(SmoothStreamingFragmentWriterMedia media)
	{
		return ATOMHEADERSIZE
				+ VERSIONFLAGSSIZE 
				+ (media.mvhdVersion > 0 ? 2 * 8 : 2 * 4) //ctime, mtime
				+ 4
				+ (media.mvhdVersion > 0 ? 8 : 4) //duration
				+ 4 //language, pre_defined
				;
	}

	//-----------------------------------------------------------------------------------------------//
	//	[MDHD] Media header Box													[8.4.2]
	//-----------------------------------------------------------------------------------------------//
	public static int writeAtomMDHD(byte[] buffer, int offset, SmoothStreamingFragmentWriterContext context, SmoothStreamingFragmentWriterMedia media)
	{
		try
		{
			int mdhdStart = offset = startAtom(buffer, offset, context);
			buffer[offset++] = (byte)media.mdhdVersion; //version
			BufferUtils.intToByteArray(0, buffer, offset, 3); //flags [+ ordering]
			offset+=3;
			if(media.mdhdVersion > 0)
			{
				BufferUtils.longToByteArray(media.createTime, buffer, offset, 8); //creation_time
				offset+=8;
				BufferUtils.longToByteArray(media.createTime, buffer, offset, 8); //modification_time
				offset+=8;
			}
			else
			{
				BufferUtils.longToByteArray(media.createTime, buffer, offset, 4); //creation_time
				offset+=4;
				BufferUtils.longToByteArray(media.createTime, buffer, offset, 4); //modification_time
				offset+=4;
			}
			// Uses media.trackTimescale, whereas the movie header and sidx use media.timescale.
			BufferUtils.longToByteArray(media.trackTimescale, buffer, offset, 4); //timescale [+ order]
			offset+=4;
			if(media.mdhdVersion > 0)
			{
				BufferUtils.longToByteArray(media.trackDuration, buffer, offset, 8); // duration
				offset+=8;
			}
			else
			{
				BufferUtils.longToByteArray(media.trackDuration, buffer, offset, 4); // duration
				offset+=4;
			}

			// Packed ISO-639 code: each letter minus 0x60 in 5 bits, so 'e'=5, 'n'=14, 'g'=7 gives
			// (5<<10)|(14<<5)|7 = 0x15C7.
			BufferUtils.longToByteArray(0x15C7L, buffer, offset, 2); //language = eng [+ ordering]
			offset+=2;

			BufferUtils.longToByteArray(0x0000L, buffer, offset, 2); // reserved = 0 [+ ordering]
			offset+=2;
			stopAtom(buffer, offset, context, FileChunk.split(399 / 78, ""), mdhdStart);
		}
		catch(Exception e)
		{
			System.out.println(Base64.insert("", -1 - 30) + e.toString());
		}
		return offset;
	}

	/**
	 * Example: a 10-byte componentName gives 8+4+4+4+12+11 = 43, the +1 being the null terminator
	 * the writer appends.
	 */
	public static int getHDLRSize(SmoothStreamingFragmentWriterMedia media)
	{
		return ATOMHEADERSIZE
				+ VERSIONFLAGSSIZE 
				+ 4 //pre_defined
				+ 4 //handler type
				+ 4 //reserved
				+ 4 //reserved
				+ 4 //reserved
				+ (media.componentName.getBytes().length + 1) //name
				;
	}


	public static int writeAtomHDLR(byte[] buffer, int offset, SmoothStreamingFragmentWriterContext context, SmoothStreamingFragmentWriterMedia media)
	{
		try
		{
			int hldrStart = offset = startAtom(buffer, offset, context);
			buffer[offset++] = (byte)0; //version
			BufferUtils.intToByteArray(0, buffer, offset, 3); //flags [+ ordering]
			offset+=3;
			BufferUtils.intToByteArray(0, buffer, offset, 4); // pre-defined = 0 
			offset+=4;

			byte[] stBytes = null;
			// Handler type bytes are chosen by track type; getHDLRSize reserves 4 bytes, so each
			// string must encode to exactly 4 bytes.
			switch(media.trackType)
			{
			case 9: // video
				stBytes = FileChunk.split(29 + 78, "").getBytes();
				break;
			case 8: // audio
				stBytes = FileChunk.split(6 + 98, "").getBytes();
				break;
			default:
				stBytes = Base64.insert("", 497 / 143).getBytes();
			break;
			}
			System.arraycopy(stBytes, 0, buffer, offset, stBytes.length);
			offset+=stBytes.length;

			BufferUtils.intToByteArray(0, buffer, offset, 4); // reserved = 0 [+ ordering]
			offset+=4;
			BufferUtils.intToByteArray(0, buffer, offset, 4); // reserved
			offset+=4;
			BufferUtils.intToByteArray(0, buffer, offset, 4); // reserved
			offset+=4;

			// The name's default-charset bytes are followed by a zero byte, matching the +1 in
			// getHDLRSize.
			byte[] nBytes = media.componentName.getBytes();
			System.arraycopy(nBytes, 0, buffer, offset, nBytes.length); //name
			offset+=nBytes.length;
			buffer[offset++] = (byte)0; // terminator

			stopAtom(buffer, offset, context, Base64.insert("", 45 * 59), hldrStart);
		}
		catch(Exception e)
		{
			System.out.println(FileChunk.split(-42 + 44, "") + e.toString());
		}
		return offset;
	}

	//-----------------------------------------------------------------------------------------------//
	//	[VMHD] Video Media Header header Box									[8.4.5]
	//-----------------------------------------------------------------------------------------------//
	public static int getVMHDSize(SmoothStreamingFragmentWriterMedia media)
	{
		// 20 = 8 header + 4 version/flags + 2 graphics mode + three 2-byte colour values.
		return ATOMHEADERSIZE
				+ VERSIONFLAGSSIZE 
				+ 2 //graphics mode 
				+ 2 //r
				+ 2 //g
				+ 2 //b
				;
	}

	public static int writeAtomVMHD(byte[] buffer, int offset, SmoothStreamingFragmentWriterContext context, SmoothStreamingFragmentWriterMedia media)
	{
		try
		{
			int vmhdStart = offset = startAtom(buffer, offset, context);
			buffer[offset++] = (byte)0; //version
			BufferUtils.intToByteArray(0x01, buffer, offset, 3); // flags [+ ordering] always the same (value == 0x0001)
			offset+=3;
			BufferUtils.intToByteArray(0x00, buffer, offset, 2); // graphicsmode vmhd [+ ordering]
			offset+=2;
			BufferUtils.intToByteArray(0x00, buffer, offset, 2); // opcolor red [+ ordering]
			offset+=2;
			BufferUtils.intToByteArray(0x00, buffer, offset, 2); // opcolor green [+ ordering]
			offset+=2;
			BufferUtils.intToByteArray(0x00, buffer, offset, 2); // opcolor blue [+ ordering]
			offset+=2;
			stopAtom(buffer, offset, context, Base64.insert("", 1100 / 204), vmhdStart);
		}
		catch(Exception e)
		{
			System.out.println(Base64.insert("", 1353 / 200) + e.toString());
		}
		return offset;
	}	

	public static int getSMHDSize(SmoothStreamingFragmentWriterMedia media)
	{
		// 16 = 8 header + 4 version/flags + 2 balance + 2 reserved.
		return ATOMHEADERSIZE
				+ VERSIONFLAGSSIZE 
				+ 2 //balance 
				+ 2 //reserved
				;
	}

	//-----------------------------------------------------------------------------------------------//
	//	[SMHD] Sound Media Header header Box									[8.4.5]
	//-----------------------------------------------------------------------------------------------//
	public static int writeAtomSMHD(byte[] buffer, int offset, SmoothStreamingFragmentWriterContext context, SmoothStreamingFragmentWriterMedia media)
	{
		try
		{
			int smhdStart = offset = startAtom(buffer, offset, context);
			buffer[offset++] = (byte)0; // version
			BufferUtils.intToByteArray(0, buffer, offset, 3); //flags [+ ordering]
			offset+=3;
			BufferUtils.intToByteArray(0, buffer, offset, 2); // balance [+ ordering]
			offset+=2;
			BufferUtils.intToByteArray(0, buffer, offset, 2); // reserved [+ ordering]
			offset+=2;
			stopAtom(buffer, offset, context, FileChunk.split(-39 - 43, ""), smhdStart);
		}
		catch(Exception e)
		{
			System.out.println(FileChunk.split(9 * 29, "") + e.toString());
		}
		return offset;
	}
	
	/**
	 * 28 = 8 header + 4 version/flags + 4 entry count + one 12-byte data entry.
	 */
	public static int getDREFSize(SmoothStreamingFragmentWriterMedia media)
	{
		return 28;
	}
	
	//-----------------------------------------------------------------------------------------------//
	//	[DREF] Data Reference Box
	//-----------------------------------------------------------------------------------------------//
	public static int writeAtomDREF(byte[] buffer, int offset, SmoothStreamingFragmentWriterContext context, SmoothStreamingFragmentWriterMedia media)
	{
		try
		{
			int drefStart = offset = startAtom(buffer, offset, context);

			buffer[offset++] = (byte)0; //version

			BufferUtils.intToByteArray(0, buffer, offset, 3); //flags
			offset+=3;

			// The count is 1 because exactly one nested entry is written below.
			BufferUtils.intToByteArray(1, buffer, offset, 4); //entry count
			offset+=4;

			//-----------------------------------------------------------------------------------------------//
			//	Data entry
			//-----------------------------------------------------------------------------------------------//
			int urlsStart = offset = startAtom(buffer, offset, context);
			// The nested entry keeps its start in a local rather than on the context stack; flag 1
			// means no location string follows, so the entry is 12 bytes.
			buffer[offset++] = (byte)0; // version
			BufferUtils.intToByteArray(1, buffer, offset, 3); //flags [+ ordering] FLAGS = (media data is in the same file)
			offset+=3;
			// The inner entry is closed first, then the outer box at the same offset, so the outer
			// size includes the 12-byte entry.
			stopAtom(buffer, offset, context, FileChunk.split(51 * 53, ""), urlsStart);
			//-----------------------------------------------------------------------------------------------//
			//-----------------------------------------------------------------------------------------------//

			stopAtom(buffer, offset, context, FileChunk.split(1331 / 203, ""), drefStart);
		}
		catch(Exception e)
		{
			System.out.println(Base64.insert("", 13 * 51) + e.toString());
		}
		return offset;
	}
	
	/**
	 * Returns the whole descriptor size: payload + 1 tag byte + one length byte per 7 bits of
	 * length. Example: 7 → 9; 200 needs two groups because 200>>7 = 1 > 0, so 200 → 203.
	 */
	static int lengthFieldSize(int length)
	{
		int size = 1;
		while((length>>(7*size))>0)	size++;
		return length+1+size;
	}

	/**
	 * Returns 2 plus one extra byte per additional length group, so 7 → 2 and 200 → 3. Only the
	 * tag and length bytes are counted, not the payload.
	 */
	static int descriptorHeaderSize(int tag, int length)
	{
		int hsize = 2;
		try
		{
			int size = lengthFieldSize(length);
			size-= length;
			size-=2; //tag+length
			while(size>0)
			{
				hsize++;
				size--;
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.split(63 - 42, "") + e.toString());
		}
		return hsize;
	}

	/**
	 * Writes the tag, any continuation length bytes with 0x80 set, then the low 7 bits. Example:
	 * length 200 gives size 1, so it writes tag, (200>>7)|0x80 = 0x81, then 200&0x7F = 0x48, and
	 * 1*128 + 72 = 200.
	 */
	static int writeDescriptor(byte[] buffer, int offset, int tag, int length)
	{
		try
		{
			int size = lengthFieldSize(length);
			size-= length;
			size-=2; //tag+length
			buffer[offset++] = (byte)tag; //tag

			while(size > 0)
			{
				buffer[offset++] = (byte)((length>>(7*size))|0x80);
				size--;
			}
			buffer[offset++] = (byte)(length&0x7F);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.insert("", 46 + 95) + e.toString());
		}
		return offset;
	}
	
	/**
	 * Must take the same branch as writeAtomSTSD: 16 bytes of stsd header, plus one sample entry
	 * only for type 9/codec 7, type 8/codec 10 or type 8/codec 2. Other combinations stay at 16.
	 */
	public static int getSTSDSize(SmoothStreamingFragmentWriterMedia media)
	{
		int size = ATOMHEADERSIZE
				+ VERSIONFLAGSSIZE 
				+ 4 //size of sample description table [+ ordering]
				;

		// The visual entry fields total 86 bytes, including a 32-byte compressor name; example
		// with a 40-byte avcC payload: 16 + 86 + 48 = 150.
		if(media.trackType == 9 && media.trackCodec == 7) // video, H.264
		{
			size+= 
					ATOMHEADERSIZE //sample entry
					+ 6 //reserved 
					+ 2 //index.mp4 arSamples[thisTrack].v_drefidx      
					+ 2 //wave_pre_defined_data
					+ 2 //wave_reserved
					+ 3 * 4 //pre defined
					+ 2 //wave_width
					+ 2 //wave_height
					+ 4 //wave_horizontal_resolution
					+ 4 //wave_vertical_resolution 
					+ 4 //wave_reserved
					+ 2 //wave_frame_count 
					+ 32 //wave_empty (32 bytes) wave_compressor_name
					+ 2 //wave_depth
					+ 2 //wave_pre_defined
			;
			// add child atom
			if(media.trackAVCCBytes != null)
				size += ATOMHEADERSIZE + media.trackAVCCBytes.length;
		}
		else if(media.trackType == 8 && media.trackCodec == 10) // audio, AAC
		{
			size+= 
					ATOMHEADERSIZE //sample entry
					+ 6 //reserved 
					+ 2 //index.mp4 arSamples[thisTrack].v_drefidx      
					+ 2 //wave_version;
					+ 2 //wave_revision;
					+ 4 //wave_reserved;
					+ 2 //wave_number_of_channels;
					+ 2 //wave_sample_size;
					+ 2 //wave_compression_id;
					+ 2 //wave_packet_size;
					+ 2 //wave_sample_rate;
					+ 2 //wave_pre_defined_data

					// the descriptor box is variable-length; its descriptors are counted below
					+ ATOMHEADERSIZE //descriptor box start atom                    --> 8
					+ VERSIONFLAGSSIZE //4 bytes       version/flags         --> 12
			;
			// fse is the full size of the optional decoder-specific descriptor. Example with a
			// 2-byte config: fse = 4, the tag-4 body is 13+4 = 17 (19 bytes in all), and the tag-6
			// descriptor is 3 bytes.
			byte[] b = media.trackAACConfigBytes;
			int fse = 0;
			if(b != null)
			{
				fse = lengthFieldSize(b.length);
			}
			// The tag-3 body is 3 bytes (ES_ID + flags) plus the full tag-4 and tag-6 descriptors.
			// In the 2-byte example that is 3+19+3 = 25, and the descriptors total 27, so the esds
			// box is 8+4+27 = 39.
			size+=descriptorHeaderSize(3, 3+lengthFieldSize(13+fse)+lengthFieldSize(1));
			size+=2; //esid 
			size+=1; //streamdependency & streamURL & streamOSI & streamId
			size+=descriptorHeaderSize(4, 13+fse);
			size+=1; // objtypeID
			size+=1; // streamType_bufferSizeID
			size+=3; // UInt8 buffer_Size_DB[3]
			size+=4; // UInt32 max_bitrate
			size+=4;	// UInt32 avg_bitrate
			if(b != null)
			{
				size+=descriptorHeaderSize(5, b.length);
				size+=b.length;
			}
			size+=descriptorHeaderSize(6, 1);
			size+=1;
		}
		else if(media.trackType == 8 && media.trackCodec == 2) // audio, MP3
		{
			size+= 
					ATOMHEADERSIZE //sample entry 
					+ 6 //reserved 
					+ 2 //index.mp4 arSamples[thisTrack].v_drefidx      
					+ 2 //wave_version;
					+ 2 //wave_revision;
					+ 4 //wave_reserved;
					+ 2 //wave_number_of_channels;
					+ 2 //wave_sample_size;
					+ 2 //wave_compression_id;
					+ 2 //wave_packet_size;
					+ 2 //wave_sample_rate;
					+ 2 //wave_pre_defined_data
			;
		}
		return size;
	}

	/**
	 * STSD: Always one track record per track.
	 * Additional metadata within the sample description. 
	 * Indicates codec. 
	 * Samples reference the "index" of codecs to identify how data should be decoded/processed.
	 * @see [8.6.1.3] ( or 8.6.1.2)
	 */
	public static int writeAtomSTSD(byte[] buffer, int offset, SmoothStreamingFragmentWriterContext context, SmoothStreamingFragmentWriterMedia media)
	{
		try
		{
			int stsdStart = offset = startAtom(buffer, offset, context);

			buffer[offset++] = (byte)0; //version

			BufferUtils.intToByteArray(0, buffer, offset, 3); //flags
			offset+=3;

			// The branch conditions must stay identical to getSTSDSize, or the reserved size and
			// the written bytes diverge.
			if(media.trackType == 9 && media.trackCodec == 7) // video, H.264
			{
				BufferUtils.intToByteArray(1, buffer, offset, 4); //1 descriptor [+ ordering]
				offset+=4;

				//-----------------------------------------------------------------------------------------------//
				//	video sample description box - is media specific									[8.5.2 sample description box]
				//-----------------------------------------------------------------------------------------------//

				String sentryName = Base64.insert("", 85 - 2);
				int sentryStart = offset = startAtom(buffer, offset, context);

				BufferUtils.intToByteArray(0, buffer, offset, 4); // zero [+ ordering]
				offset+=4;

				BufferUtils.intToByteArray(0, buffer, offset, 2); // zero [+ ordering]
				offset+=2;

				BufferUtils.intToByteArray(1, buffer, offset, 2); //numDescriptions [+ ordering]
				offset+=2;

				BufferUtils.intToByteArray(0, buffer, offset, 2); // version [+ ordering]
				offset+=2;

				BufferUtils.intToByteArray(0, buffer, offset, 2); // revision[+ ordering]
				offset+=2;

				BufferUtils.intToByteArray(0, buffer, offset, 4); // vendor [+ ordering]
				offset+=4;

				BufferUtils.intToByteArray(0, buffer, offset, 4); // sample info [+ ordering]
				offset+=4;

				BufferUtils.intToByteArray(0, buffer, offset, 4); // sample info [+ ordering]
				offset+=4;

				BufferUtils.intToByteArray(media.trackWidth, buffer, offset, 2); // width [+ ordering]
				offset+=2;

				BufferUtils.intToByteArray(media.trackHeight, buffer, offset, 2); // height [+ ordering]
				offset+=2;

				// 72<<16 is 0x00480000, which is 72.0 in 16.16 fixed point.
				BufferUtils.intToByteArray(72<<16, buffer, offset, 4); // fixed point horizontal resolution (72 dpi)
				offset+=4;

				BufferUtils.intToByteArray(72<<16, buffer, offset, 4); // fixed point vertical resolution (72 dpi)
				offset+=4;

				BufferUtils.intToByteArray(0, buffer, offset, 4); // data size[+ ordering]
				offset+=4;

				BufferUtils.intToByteArray(1, buffer, offset, 2); // frame count[+ ordering]
				offset+=2;

				// TODO: Fixed-size string making truncation or overflow a problem
				//compressor name
				byte b[] = media.componentName.getBytes();
				// Takes one length byte, then copies the name; the offset then advances 31 more,
				// so the field occupies 32 bytes whatever the name length, as counted in
				// getSTSDSize.
				buffer[offset++] = (byte)(b.length & 0xff);  // Length prefix in first byte --  1 byte Pascal-style
				System.arraycopy(b, 0, buffer, offset, b.length);
				offset+=31;

				BufferUtils.intToByteArray(24, buffer, offset, 2); // depth [+ ordering]
				offset+=2;
				BufferUtils.intToByteArray(0xffff, buffer, offset, 2); // reserved [+ ordering]
				offset+=2;
				
				// The avcC child is written only when trackAVCCBytes is non-null, the same test
				// getSTSDSize uses when adding 8 + its length.
				if(media.trackAVCCBytes != null)
				{
					// child atoms
					int sentryStartAVCC = offset = startAtom(buffer, offset, context);
					System.arraycopy(media.trackAVCCBytes, 0, buffer, offset, media.trackAVCCBytes.length);
					offset += media.trackAVCCBytes.length;
					
					stopAtom(buffer, offset, context, FileChunk.split(21 + 111, ""), sentryStartAVCC);
				}
				// Closed after the child atom so the sample entry size includes it.
				stopAtom(buffer, offset, context, sentryName, sentryStart);
				//-----------------------------------------------------------------------------------------------//
				//-----------------------------------------------------------------------------------------------//
			}
			else if(media.trackType == 8 && media.trackCodec == 10) // audio, AAC
			{
				BufferUtils.intToByteArray(1, buffer, offset, 4);
				offset+=4;

				String sentryName = Base64.insert("", 40 + 81);
				int sentryStart = offset = startAtom(buffer, offset, context);
				BufferUtils.intToByteArray(0, buffer, offset, 4); //reserved = 0
				offset+=4;
				BufferUtils.intToByteArray(0, buffer, offset, 2); //reserved = 0
				offset+=2;
				BufferUtils.intToByteArray(0x0001, buffer, offset, 2); //data_reference_index 
				offset+=2;
				BufferUtils.intToByteArray(0x0000, buffer, offset, 2); //version
				offset+=2;
				BufferUtils.intToByteArray(0x0000, buffer, offset, 2); //revision
				offset+=2;
				BufferUtils.intToByteArray(0x00000000, buffer, offset, 4); //reserved
				offset+=4;
				BufferUtils.intToByteArray(media.trackAudioChannelCount, buffer, offset, 2); //number of channels
				offset+=2;
				BufferUtils.intToByteArray(0x10, buffer, offset, 2); //sample size
				offset+=2;
				BufferUtils.intToByteArray(media.trackAudioSampleRate, buffer, offset, 2); //compression id
				offset+=2;
				BufferUtils.intToByteArray(0x0000, buffer, offset, 2); //packet size
				offset+=2;
				BufferUtils.longToByteArray(media.trackTimescale, buffer, offset, 2); //sample rate
				offset+=2;
				BufferUtils.intToByteArray(0x0000, buffer, offset, 2); //reserved
				offset+=2;

				// decoder descriptor box
				int sentryStartEsds = offset = startAtom(buffer, offset, context);
				BufferUtils.intToByteArray(0x00, buffer, offset, 4);  // VersionFlags
				offset+=4;

				// Recomputes fse exactly as getSTSDSize does, so the descriptor lengths written
				// here match the predicted size.
				byte[] b = media.trackAACConfigBytes;
				int fse = 0;
				if(b != null)
				{
					fse = lengthFieldSize(b.length);
				}
				offset = writeDescriptor(buffer,offset,3,3+lengthFieldSize(13+fse)+lengthFieldSize(1));

				// ES_ID is the track id plus one, written in 2 bytes.
				BufferUtils.intToByteArray(media.trackId+1, buffer, offset, 2);  // ES_ID
				offset+=2;

				buffer[offset++] = (byte)0; // stream priority

				offset = writeDescriptor(buffer,offset,4,13+fse);

				// 0x40 is the MPEG-4 Audio object type; the 0x15 byte that follows is stream type
				// 5 (audio) shifted left 2 with the reserved bit set.
				buffer[offset++] = (byte)0x40; // object type id

				buffer[offset++] = (byte)0x15; // stream type id

				int buffer_Size_DB = 0x000000;
				BufferUtils.intToByteArray(buffer_Size_DB, buffer, offset, 3);  // buffer Size // 00 00 00
				offset+=3;

				int max_bitrate = 0x000000;
				BufferUtils.intToByteArray(max_bitrate, buffer, offset, 4);  // max bitrate
				offset+=4;

				int avg_bitrate = 0x000000;
				BufferUtils.intToByteArray(avg_bitrate, buffer, offset, 4);  // avg bitrate
				offset+=4;

				// The decoder-specific descriptor is emitted only when config bytes exist,
				// matching the fse term used in the tag-4 length above.
				if(b != null)
				{
					offset = writeDescriptor(buffer,offset,5,b.length);
					System.arraycopy(b, 0, buffer, offset, b.length);
					offset+=b.length;
					//-----------------------------------------------------------------------------------------------//
				}
				// A 1-byte SLConfig descriptor whose value 0x02 selects the predefined MP4
				// setting.
				offset = writeDescriptor(buffer,offset,6,1);

				buffer[offset++] = (byte)0x02;

				// The inner esds box is closed before its enclosing sample entry, and both use the
				// same end offset.
				stopAtom(buffer, offset, context, Base64.insert("", 1190 / 251), sentryStartEsds);
				stopAtom(buffer, offset, context, sentryName, sentryStart);
			}
			else if(media.trackType == 8 && media.trackCodec == 2) // audio, MP3
			{
				BufferUtils.intToByteArray(1, buffer, offset, 4); //1 descriptor
				offset+=4;

				String sentryName = FileChunk.split(16 - -60, "");
				int sentryStart = offset = startAtom(buffer, offset, context);
				
				BufferUtils.intToByteArray(0, buffer, offset, 4); // zero [+ ordering]
				offset+=4;

				BufferUtils.intToByteArray(0, buffer, offset, 2); // zero [+ ordering]
				offset+=2;

				BufferUtils.intToByteArray(1, buffer, offset, 2); //numDescriptions [+ ordering]
				offset+=2;

				BufferUtils.intToByteArray(0, buffer, offset, 2); //version
				offset+=2;

				BufferUtils.intToByteArray(0, buffer, offset, 2); // revision
				offset+=2;

				BufferUtils.intToByteArray(0, buffer, offset, 4); // vendor
				offset+=4;

				BufferUtils.intToByteArray(media.trackAudioChannelCount, buffer, offset, 2); // channels
				offset+=2;

				BufferUtils.intToByteArray(0, buffer, offset, 2); // sampleSize
				offset+=2;

				BufferUtils.intToByteArray(0, buffer, offset, 2); // compressionID
				offset+=2;

				BufferUtils.intToByteArray(0, buffer, offset, 2); // packetSize
				offset+=2;

				BufferUtils.intToByteArray(media.trackAudioSampleRate, buffer, offset, 2); // sample rate
				offset+=2;

				BufferUtils.intToByteArray(0, buffer, offset, 2); // reserved
				offset+=2;

				stopAtom(buffer, offset, context, sentryName, sentryStart);
			}
			else
			{
				// Unsupported type/codec pairs produce an stsd with zero entries, 16 bytes in all.
				BufferUtils.intToByteArray(0, buffer, offset, 4); // entry count
				offset+=4;
			}
			stopAtom(buffer, offset, context, FileChunk.split(52 + 98, ""), stsdStart);
		}
		catch(Exception e)
		{
			System.out.println(FileChunk.split(61 * 41, "") + e.toString());
		}
		return offset;
	}
	
	/**
	 * TRUN: Contains information about frames within a [chunk]; fields are written according to media.trunFlags
	 * @param context
	 * @param media
	 * @see [8.8.8]
	 */
	public static int writeAtomTRUNDASH(byte[] buffer, int offset, SmoothStreamingFragmentWriterContext context, int dataOffset, SmoothStreamingFragmentWriterMedia media)
	{
		try
		{
			int trunStart = offset = startAtom(buffer, offset, context);

			buffer[offset++] = (byte)0; //always version = 0
			
			int trunFlags = media.trunFlags; // trun flags
			
			// Only the low 24 bits of trunFlags are written; the fields below appear exactly when
			// the matching bits are set, as getTRUNSize predicts.
			BufferUtils.intToByteArray(trunFlags, buffer, offset, 3); offset+=3; // [+ ordering]
			
			int sampleCount = media.packets.size();
			
			BufferUtils.intToByteArray(sampleCount, buffer, offset, 4); // sample_count [+ ordering]
			offset+=4;
			
			// DataOffset is optional and may not be specified
			if((trunFlags & MP4_TRUN_DATA_OFFSET) == MP4_TRUN_DATA_OFFSET)
			{
				// dataOffset is written as given, so the caller must compute it relative to what
				// the reader expects.
				BufferUtils.intToByteArray(dataOffset, buffer, offset, 4);
				offset +=4;
			}
			
			// First flags is optional and may not be specified.
			if((trunFlags & MP4_TRUN_FIRST_FLAGS) == MP4_TRUN_FIRST_FLAGS)
			{
				// first_sample_flags, when present, is written as 0.
				BufferUtils.intToByteArray(0, buffer, offset, 4); 
				offset +=4;	
			}
			
			int itimeDuration = 0;
			for(int x=0; x<sampleCount; x++)
			{
				// Each duration is the gap to the next packet's timecode, and the last packet uses
				// media.lastTimecode. Example: timecodes 0, 40, 80 with lastTimecode 120 give 40,
				// 40, 40. No timescaleAdjust is applied here.
				long sampleDuration = (x == (sampleCount-1)) ? (media.lastTimecode - media.packets.get(x).getTimecode()) : (media.packets.get(x+1).getTimecode() - media.packets.get(x).getTimecode());
				int sampleSize = media.packets.get(x).getSize();
				long ctts =  media.packets.get(x).getCTTS();
				// Per-sample flags, when present, are written as 0 for every packet.
				int sampleFlags = 0;				
				itimeDuration+=sampleDuration;
				
				if((trunFlags & MP4_TRUN_SAMPLE_DURATION) == MP4_TRUN_SAMPLE_DURATION)
				{
					BufferUtils.longToByteArray(sampleDuration, buffer, offset, 4); 
					offset+=4;	
				}
				
				if((trunFlags & MP4_TRUN_SAMPLE_SIZE) == MP4_TRUN_SAMPLE_SIZE)
				{
					BufferUtils.intToByteArray(sampleSize, buffer, offset, 4);
					offset+=4;
				}
				
				if((trunFlags & MP4_TRUN_SAMPLE_FLAGS) == MP4_TRUN_SAMPLE_FLAGS)
				{
					BufferUtils.intToByteArray(sampleFlags, buffer, offset, 4); 
					offset +=4;
				}
				
				if((trunFlags & MP4_TRUN_SAMPLE_TIME_OFFSET) == MP4_TRUN_SAMPLE_TIME_OFFSET)
				{
					BufferUtils.longToByteArray(ctts, buffer, offset, 4);
					offset +=4;
				}								
			}
			
			stopAtom(buffer, offset, context, Base64.insert("", 91 + 5), trunStart);
		}
		catch(Exception e)
		{
			System.out.println(FileChunk.split(68 + 122, "") + e.toString());
		}
		return offset;
	}
	
	/**
	 * Contains information about frames within a chunk
	 */
	public static int writeAtomTRUN(byte[] buffer, int offset, SmoothStreamingFragmentWriterContext context, SmoothStreamingFragmentWriterMedia media)
	{
		try
		{
			int trunStart = offset = startAtom(buffer, offset, context);

			buffer[offset++] = (byte)0; //version
			
			// 0x000b00 = 0x800 | 0x200 | 0x100: time offset, sample size and sample duration,
			// giving the 12 bytes per sample that getFragmentSize counts, with no data offset or
			// first-sample flags.
			BufferUtils.intToByteArray(0x000b00, buffer, offset, 3); // trun flags
			offset+=3;
			
			int sampleCount = media.packets.size();
			
			BufferUtils.intToByteArray(sampleCount, buffer, offset, 4); // sample_count
			offset+=4;
			
			int itimeDuration = 0;
			for(int x=0; x<sampleCount; x++)
			{
				long sampleDuration = (x == (sampleCount-1)) ? (media.lastTimecode - media.packets.get(x).getTimecode()) : (media.packets.get(x+1).getTimecode() - media.packets.get(x).getTimecode());
				int sampleSize = media.packets.get(x).getSize();
				long ctts =  media.packets.get(x).getCTTS();
				// Durations and composition offsets are scaled by media.timescaleAdjust before
				// writing. For example, with timescaleAdjust 10, a 40-unit gap is written as 400.
				sampleDuration*=media.timescaleAdjust; // timescale adjustment
				ctts*=media.timescaleAdjust;
				itimeDuration+=sampleDuration;
				
				BufferUtils.longToByteArray(sampleDuration, buffer, offset, 4);
				offset+=4;	
				
				BufferUtils.intToByteArray(sampleSize, buffer, offset, 4);
				offset+=4;
				
				BufferUtils.longToByteArray(ctts, buffer, offset, 4);
				offset +=4;
							
			}
			
			stopAtom(buffer, offset, context, Base64.insert("", 56 - -7), trunStart);
		}
		catch(Exception e)
		{
			System.out.println(FileChunk.split(39 * 41, "") + e.toString());
		}
		return offset;
	}
	
	/**
	 * Used by certain MPEG-4 and audio profiles that have a sample-dependent structure to indicate "dependent_unit" or "independent"
	 * @see [8.10.3]
	 */
	public static int writeAtomSDTP(byte[] buffer, int offset, SmoothStreamingFragmentWriterContext context, SmoothStreamingFragmentWriterMedia media)
	{
		try
		{
			int mdhdStart = offset = startAtom(buffer, offset, context);
			buffer[offset++] = (byte)0; //version
			
			BufferUtils.intToByteArray(0x00, buffer, offset, 3); //flags [+ ordering]
			offset+=3;
			
			int sampleCount = media.packets.size();			
			for(int x=0; x<sampleCount; x++)
			{
				// Frame type 1 gets 0x24 (sample_depends_on = 2, is_depended_on = 1); every other
				// frame type gets 0x14 (sample_depends_on = 1, is_depended_on = 1).
				int isKeyFrame = (media.packets.get(x).getFrameType() == 1) ? 0x24 : 0x14;
				BufferUtils.longToByteArray(isKeyFrame, buffer, offset, 1);
				offset++;
			}
			
			stopAtom(buffer, offset, context, FileChunk.split(29 * 45, ""), mdhdStart);
		}
		catch(Exception e)
		{
			System.out.println(Base64.insert("", 3 * 15) + e.toString());
		}
		return offset;
	}
	
	/**
	 * Writes the PlayReady sample encryption box for the fragment.
	 */
	public static int writeAtomPlayReadyTrackUUID(byte[] buffer, int offset, SmoothStreamingFragmentWriterContext context, SmoothStreamingFragmentWriterMedia media)
	{
		try
		{
			int playreadyStart = offset = startAtom(buffer, offset, context);										

			System.arraycopy(PLAYREADY_GUID_BYTES, 0, buffer, offset, PLAYREADY_GUID_BYTES.length);
			offset += PLAYREADY_GUID_BYTES.length;

			buffer[offset++] = (byte)0; //version

			// playready flags
			byte [] keyId = media.playReadySampleData.getKeyId();
			// Bit 0x01 marks that an algorithm id, IV size and key id follow; bit 0x02 comes from
			// isSubSamples().
			int playReadyFlags = (keyId==null?0:0x01)|(media.playReadySampleData.isSubSamples()?0x02:0);						
			BufferUtils.intToByteArray(playReadyFlags, buffer, offset, 3); 
			offset+=3;

			// keyid
			if(keyId != null)
			{
				int algorithmId =  media.playReadySampleData.getAlgorithmId();
				int iVlen = media.playReadySampleData.getIvLen();
				
				BufferUtils.intToByteArray(algorithmId, buffer, offset, 3); // AlgorithmID - 3 bytes (UInt24); 
				offset+=3;
				
				BufferUtils.intToByteArray(iVlen, buffer, offset, 1); // IV size - 1 byte
				offset+=1;
				
				System.arraycopy(keyId, 0, buffer, offset, keyId.length);
				offset += keyId.length;
			}

			BufferUtils.intToByteArray(media.playReadySampleData.getCount(), buffer, offset, 4);
			offset+=4;

			RTPPacketFragment f = null;
			// The fragment list is converted to List<RTPPacketFragment> through a raw List; an
			// element of another type would throw ClassCastException in the loop, which the catch
			// below reports.
			List<RTPPacketFragment> fragments = (List<RTPPacketFragment>)(List) media.playReadySampleData.getFragments();

			for(int j=0, dsize=fragments.size(); j < dsize; j++)
			{
				f = fragments.get(j);
				// Each fragment's bytes are copied back to back after the count, so their total
				// length must equal getSize() for getPlayReadySize to hold.
				System.arraycopy(f.getBuffer(), f.getOffset(), buffer, offset, f.getLen());
				offset += f.getLen();
			}

			stopAtom(buffer, offset, context, FileChunk.split(53 * 41, ""), playreadyStart);
		}
		catch(Exception e)
		{
			System.out.println(Base64.insert("", 13 - 51) + e.toString());
		}
		return offset;
	}	

	//-----------------------------------------------------------------------------------------------//
	//	[START] Track UUIDs										[5][6]
	//				[trackUUIDDuration]
	//				[trackUUIDReadAhead]
	//-----------------------------------------------------------------------------------------------//
	public static int writeAtomUUID(byte[] buffer, int offset, SmoothStreamingFragmentWriterContext context, SmoothStreamingFragmentWriterMedia media)
	{
		try
		{
			// The duration box is written before the read-ahead box, and each returned offset
			// feeds the next call.
			offset = writeAtomUUIDDuration(buffer, offset, context, media);
			offset = writeAtomUUIDReadAhead(buffer, offset, context, media);	
		}
		catch(Exception e)
		{
			System.out.println(FileChunk.split(15 * 43, "") + e.toString());
		}
		return offset;
	}

	//-----------------------------------------------------------------------------------------------//
	//	[5] UUID - Track Duration
	//-----------------------------------------------------------------------------------------------//
	public static int writeAtomUUIDDuration(byte[] buffer, int offset, SmoothStreamingFragmentWriterContext context, SmoothStreamingFragmentWriterMedia media)
	{
		try
		{
			int durationStart = offset = startAtom(buffer, offset, context);
			
			byte[] b;
			// The identifier bytes are decoded from a hex string on each call, and their length
			// advances the offset; getFragmentSize assumes 16 bytes.
			b = BufferUtils.decodeHexString(Base64.insert("", 119 + 80));
			System.arraycopy(b, 0, buffer, offset, b.length);
			offset+=b.length;
			
			// Version 1 means the start time and duration below are 8 bytes each, giving the
			// 44-byte box that getFragmentSize counts.
			buffer[offset++] = (byte)1; // version
			BufferUtils.intToByteArray(0, buffer, offset, 3); 
			offset+=3;

			BufferUtils.longToByteArray(media.startTimecode, buffer, offset, 8); // fragment absolute timestamp
			offset+=8;

			BufferUtils.longToByteArray(media.duration, buffer, offset, 8); // duration 
			offset+=8;

			stopAtom(buffer, offset, context, Base64.insert("", 23 * 47), durationStart);
		}
		catch(Exception e)
		{
			System.out.println(FileChunk.split(496 / 116, "") + e.toString());
		}
		return offset;
	}
	
	//-----------------------------------------------------------------------------------------------//
	//	[6] UUID - Track ReadAhead
	//-----------------------------------------------------------------------------------------------//
	public static int writeAtomUUIDReadAhead(byte[] buffer, int offset, SmoothStreamingFragmentWriterContext context, SmoothStreamingFragmentWriterMedia media)
	{
		try
		{
			int readAheadStart = offset = startAtom(buffer, offset, context);										

			System.arraycopy(READ_AHEAD_GUID_BYTES, 0, buffer, offset, READ_AHEAD_GUID_BYTES.length);
			offset += READ_AHEAD_GUID_BYTES.length;

			buffer[offset++] = (byte)1; // version
			BufferUtils.intToByteArray(0, buffer, offset, 3); //flags
			offset+=3;

			// The entry count is written in a single byte, while the loop writes one 16-byte pair
			// per element of readAheadDurations.
			int readAheadDurationCount = media.readAheadDurations.length;
			BufferUtils.intToByteArray(readAheadDurationCount, buffer, offset, 1); // entry count
			offset+=1;

			for(int i=0; i<readAheadDurationCount;i++)
			{
				// readAheadStartTimes must be at least as long as readAheadDurations; otherwise
				// the index throws, and the box header is left unfilled.
				BufferUtils.longToByteArray(media.readAheadStartTimes[i], buffer, offset, 8); // time
				offset+=8;

				BufferUtils.longToByteArray(media.readAheadDurations[i], buffer, offset, 8); // duration
				offset+=8;
			}

			stopAtom(buffer, offset, context, Base64.insert("", 47 * 61), readAheadStart);
		}
		catch(Exception e)
		{
			System.out.println(FileChunk.split(23 - -24, "") + e.toString());
		}
		return offset;
	}
}
