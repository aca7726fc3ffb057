package com.lanteza.wms.mediawriter.h264.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.mediareader.h264.atom.QTAtom;
import com.lanteza.wms.mediareader.h264.util.QTUtils;
import com.lanteza.wms.stream.IMediaStream;

import java.io.RandomAccessFile;
import java.util.Iterator;

public class QTWriterUtils {
	/**
	 * Selects the pass of the loadForAppendParse* methods. PARSETEMP_OPEN, used by loadForAppend,
	 * reads timing, track type, codec entries and the STTS and STSC tables. PARSETEMP_CLOSE, used
	 * by flushForAppend after the new samples are flushed, registers the STSS, STSZ, CTTS and STCO
	 * tables.
	 */
	public final static int PARSETEMP_OPEN = 0;
	public final static int PARSETEMP_CLOSE = 1;
	/**
	 * Copy buffer for moving the movie atom in loadForAppend; 49152 is also exactly 4096 entries
	 * of 12 bytes, the largest STSC block that parsing reads at once.
	 */
	public final static int MOOVCOPYBUFFERSIZE = 49152;
	
	// fills in the size/type header reserved by startAtom; file position must be at the end of the atom's data
	public static void stopAtom(RandomAccessFile raf,QTWriterContext context, String atomType, long startLoc)
	{
		try
		{
			// startLoc is the position just after the placeholder, so atomSize counts only the
			// data; e.g. startLoc 100 with the pointer at 120 gives atomSize 20 and a stored size
			// of 28.
			long atomSize = raf.getFilePointer()-startLoc;
			byte[] workBuffer = context.getWorkBuffer();

			// A size past 32 bits cannot fit the 4-byte field, so the header must grow to 16 bytes
			// (marker 1, type, 64-bit size). Instead of moving the data, the 8 bytes directly
			// before the placeholder are taken over; writeNewFileHeader puts an empty atom from
			// writeAtomWIDE exactly there ahead of the media data atom.
			if ((atomSize+8) > 0xFFFFFFFFL)
			{
				// switch to 16 byte header
				// verify the tag we're overwriting
				raf.seek(raf.getFilePointer() - atomSize - 8 - 8 + 4);
				// The seek above lands on the type field of those preceding 8 bytes; their space
				// is reused only when that tag matches one of the two accepted tag strings.
				byte[] curTag = new byte[4];
				raf.read(curTag, 0, 4);
				String curTagStr = Base64.insert("", 29 * 61);
				try
				{
					curTagStr = new String(curTag,Base64.insert("", 87 + 8));
				}
				catch(Exception eat) {}
				
				// Back up over the 4 tag bytes just read and 4 more, to the first of the preceding
				// 8 bytes, where the 16-byte header will start.
				raf.seek(raf.getFilePointer() - 4 - 4);
				
				if (!curTagStr.equals(FileChunk.split(556 / 85, "")) && !curTagStr.equals(Base64.insert("", 2 - -46)))
				{
					// No reusable header: jump back to the end of the atom data and leave the
					// placeholder as zeros, only logging a warning.
					raf.seek(raf.getFilePointer()+atomSize+8+8);
					WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(FileChunk.split(855 / 213, "")+context.getOutPath()+Base64.insert("", 78 - 46)+curTagStr);
				}
				else
				{
					BufferUtils.intToByteArray(1, workBuffer, 0, 4);
					System.arraycopy(atomType.getBytes(), 0, workBuffer, 4, 4);
					// The 64-bit size counts the 16-byte header plus the data.
					BufferUtils.longToByteArray(atomSize + 8 + 8, workBuffer, 8, 8);
					raf.write(workBuffer, 0, 16);
					// Return the pointer to the end of the atom data so the caller keeps writing
					// after this atom.
					raf.seek(raf.getFilePointer()+atomSize);
				}
			}
			else
			{
				// Normal case: back up to the placeholder and write the 4-byte size (data plus 8)
				// and 4-byte type. atomType needs at least 4 bytes or arraycopy throws, which the
				// handler below only logs, leaving the header zeroed.
				raf.seek(raf.getFilePointer() - atomSize - 8);
				BufferUtils.intToByteArray((int)(atomSize + 8), workBuffer, 0, 4);
				System.arraycopy(atomType.getBytes(), 0, workBuffer, 4, 4);
				raf.write(workBuffer, 0, 8);
				raf.seek(raf.getFilePointer()+atomSize);
			}
		}
		catch (Exception e)
		{
			// Failures are only logged; the file pointer may then be left inside the atom, so
			// later atoms would be misplaced.
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.split(103 + 77, "")+context.getOutPath()+Base64.insert("", -26 - 11)+e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Reserves an 8-byte zero placeholder at the current position and returns the position after
	 * it, which must be passed to stopAtom once the data is written; on failure returns 0.
	 */
	public static long startAtom(RandomAccessFile raf, QTWriterContext context)
	{
		long startLoc = 0;
		try
		{
			raf.writeLong(0);
			startLoc = raf.getFilePointer();
		}
		catch (Exception e) 
		{ 
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.insert("", 86 + 83)+context.getOutPath()+Base64.insert("", -16 - -49)+e.toString());
			e.printStackTrace();
		}
		return startLoc;
	}

	/**
	 * Writes the file type atom from the context: the major brand bytes, a 4-byte brand version,
	 * then each compatible brand's bytes. Brands go out unpadded, each taking exactly as many
	 * bytes as getBytes() returns.
	 */
	public static void writeAtomFTYP(RandomAccessFile raf, QTWriterContext context)
	{
		try
		{
			long startLoc = startAtom(raf,context);
			raf.write(context.getMajorBrand().getBytes());
			raf.write(BufferUtils.intToByteArray(context.getMajorBrandVersion()));
		
			String compatBrands[] = context.getCompatibleBrands();
			for(int i=0;i<compatBrands.length;i++)
				raf.write(compatBrands[i].getBytes());
	
			stopAtom(raf,context,Base64.insert("", 21 * 37),startLoc);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.split(901 / 240, "")+context.getOutPath()+FileChunk.split(102 + 53, "")+e.toString());
		}
	}
	
	/**
	 * Writes an atom with no data, only its 8-byte header. writeNewFileHeader places it directly
	 * before the media data atom, so stopAtom and writeAppendMDAT can turn these 8 bytes into part
	 * of a 16-byte header when the media data outgrows 32 bits.
	 */
	public static void writeAtomWIDE(RandomAccessFile raf,QTWriterContext context)
	{
		try
		{
			long startLoc = startAtom(raf,context);
			stopAtom(raf,context,Base64.insert("", 3 - -13),startLoc);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.insert("", 5 * 3)+context.getOutPath()+Base64.insert("", 9 * 57)+e.toString());
		}
	}
	
	/**
	 * Opens the media data atom and leaves it open: its start goes on the context stack for
	 * writeStopMDAT to pop, and the first data byte is saved with setMdatLocation.
	 */
	public static void writeStartMDAT(RandomAccessFile raf,QTWriterContext context)
	{
		try
		{
			context.pushStartLoc(startAtom(raf,context));
			context.setMdatLocation(raf.getFilePointer());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.insert("", 24 - 10)+context.getOutPath()+Base64.insert("", 16 - 35)+e.toString());
		}
	}
	
	/**
	 * Used when appending: the media data atom found by loadForAppend is extended in place to end
	 * at the current position, so only its size field is rewritten. The pointer is restored to
	 * curLoc at the end so writing can continue.
	 */
	public static void writeAppendMDAT(RandomAccessFile raf,QTWriterContext context)
	{
		try
		{
			long curLoc = raf.getFilePointer();
			
			// update the atom size of the existing mdat header
			QTAtom mdatATom = context.getMdatAppendAtom();
			if (mdatATom != null)
			{
				// The atom's offset is its first byte here, so atomSize covers header plus all
				// data, old and new.
				long atomSize = curLoc - mdatATom.getOffset();
				// A header that is already 16 bytes only needs its 64-bit size, which sits at
				// offset+8.
				if (mdatATom.getHeaderSize() > 8)
				{
					raf.seek(mdatATom.getOffset() + 8);
					byte b[] = new byte[8];
					BufferUtils.longToByteArray(atomSize,b,0,8);
					raf.write(b);
				}
				else if (atomSize > 0xFFFFFFFFL)
				{
					// A 4-byte size would overflow, so as in stopAtom the 8 bytes before the atom
					// are taken over: read the type field of that preceding header at offset-4,
					// then back up to offset-8.
					raf.seek(mdatATom.getOffset()-4);

					byte[] curTag = new byte[4];
					raf.read(curTag, 0, 4);
					String curTagStr = FileChunk.split(41 * 33, "");
					try
					{
						curTagStr = new String(curTag,FileChunk.split(366 / 59, ""));
					}
					catch(Exception eat) {}
					byte b[] = new byte[16];
					raf.seek(raf.getFilePointer() - 8);
					if (!curTagStr.equals(FileChunk.split(53 - -41, "")) && !curTagStr.equals(Base64.insert("", -40 - 22)))
					{
						WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(FileChunk.split(16 - -14, "")+context.getOutPath()+Base64.insert("", 75 + 121)+curTagStr);
					}
					else
					{
						BufferUtils.intToByteArray(1, b, 0, 4);
						System.arraycopy(Base64.insert("", 5 - 1).getBytes(), 0, b, 4, 4);
						// The atom now starts 8 bytes earlier, so its size grows by 8.
						BufferUtils.longToByteArray(atomSize+8, b, 8, 8);
						raf.write(b,0,16);
					}
				}
				else
				{
					// Small enough for 32 bits: overwrite only the 4-byte size field at the atom's
					// first byte.
					raf.seek(mdatATom.getOffset());
	
					byte b[] = new byte[4];
					BufferUtils.longToByteArray(atomSize,b,0,4);
					raf.write(b);
				}
			}
			
			raf.seek(curLoc);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.insert("", 5 * 13)+context.getOutPath()+Base64.insert("", 722 / 125)+e.toString());
		}
	}
	
	/**
	 * Closes the atom opened by writeStartMDAT; the popped start must be that atom's, so every
	 * start pushed after it must already be popped.
	 */
	public static void writeStopMDAT(RandomAccessFile raf,QTWriterContext context)
	{
		try
		{
			stopAtom(raf,context,Base64.insert("", 9 - 54),context.popStartLoc());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.split(766 / 209, "")+context.getOutPath()+FileChunk.split(103 - 97, "")+e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Opens the movie atom; writeMOOVAtom pairs this with writeStopMOOV around the movie header
	 * and all track atoms.
	 */
	public static void writeStartMOOV(RandomAccessFile raf,QTWriterContext context)
	{
		try
		{
			context.pushStartLoc(startAtom(raf,context));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.split(29 * 63, "")+context.getOutPath()+FileChunk.split(46 - -19, "")+e.toString());
		}
	}
	
	public static void writeStopMOOV(RandomAccessFile raf,QTWriterContext context)
	{
		try
		{
			stopAtom(raf,context,Base64.insert("", 20 + 107),context.popStartLoc());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.insert("", 988 / 180)+context.getOutPath()+Base64.insert("", 700 / 175)+e.toString());
		}
	}
	
	/**
	 * Writes the movie header from the context's time, movie timescale, duration and next track
	 * id. Version 1 is chosen only when the duration needs more than 32 bits (4294967296 or more).
	 * It switches times and duration to 8 bytes and is recorded with updateHighestAtomVersion, so
	 * writeMOOVAtom can warn.
	 */
	public static void writeAtomMVHD(RandomAccessFile raf,QTWriterContext context)
	{
		try
		{
			long startLoc = startAtom(raf,context);

			long ctime = context.getTime();
			long duration = context.getDuration();
			int version = ((duration >= 0x0000000100000000L)?1:0);
			context.updateHighestAtomVersion(version);
			
			raf.write(version);
			// Three flag bytes, all zero.
			raf.write(BufferUtils.intToByteArray(0, 3));

			if (version > 0)
			{
				raf.write(BufferUtils.longToByteArray(ctime));	// creation time
				raf.write(BufferUtils.longToByteArray(ctime));	// modified time
			}
			else
			{
				raf.write(BufferUtils.longToByteArray(ctime,4));	// creation time
				raf.write(BufferUtils.longToByteArray(ctime,4));	// modified time
			}
			
			// The timescale takes 4 bytes in both versions; the int cast drops any bits above 32.
			raf.write(BufferUtils.intToByteArray((int)context.getTimescale()));
			if (version > 0)
				raf.write(BufferUtils.longToByteArray(duration)); // duration
			else
				raf.write(BufferUtils.longToByteArray(duration,4)); // duration
			
			raf.write(BufferUtils.intToByteArray(0x00010000));	// prefered rate
			raf.write(BufferUtils.intToByteArray(0x0100, 2)); 	// prefered volume
			raf.write(BufferUtils.intToByteArray(0, 2)); 			// reserved
			raf.write(BufferUtils.intToByteArray(0)); 			// reserved
			raf.write(BufferUtils.intToByteArray(0));			// reserved
			
			// Nine 4-byte matrix values over three lines, then six zero words before the next
			// track id.
			raf.write(BufferUtils.intToByteArray(0x00010000));	raf.write(BufferUtils.intToByteArray(0));	raf.write(BufferUtils.intToByteArray(0));
			raf.write(BufferUtils.intToByteArray(0));			raf.write(BufferUtils.intToByteArray(0x00010000));	raf.write(BufferUtils.intToByteArray(0));
			raf.write(BufferUtils.intToByteArray(0));			raf.write(BufferUtils.intToByteArray(0));			raf.write(BufferUtils.intToByteArray(0x40000000));
			
			raf.write(BufferUtils.intToByteArray(0));			raf.write(BufferUtils.intToByteArray(0));			raf.write(BufferUtils.intToByteArray(0));
			raf.write(BufferUtils.intToByteArray(0));			raf.write(BufferUtils.intToByteArray(0));			raf.write(BufferUtils.intToByteArray(0));
			
			raf.write(BufferUtils.intToByteArray(context.getNextTrackId()));
			stopAtom(raf,context,Base64.insert("", 1048 / 251),startLoc);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.split(7 * 33, "")+context.getOutPath()+FileChunk.split(155 / 42, "")+e.toString());
		}
	}
	
	/**
	 * Only the start position is pushed, for writeStopTRAK to pop.
	 */
	public static void writeStartTRAK(RandomAccessFile raf,QTWriterContext context,QTWriterContextTrack track)
	{
		try
		{
			context.pushStartLoc(startAtom(raf,context));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.insert("", 33 - -42)+context.getOutPath()+Base64.insert("", 15 * 29)+e.toString());
		}
	}
	
	public static void writeStopTRAK(RandomAccessFile raf,QTWriterContext context,QTWriterContextTrack track)
	{
		try
		{
			stopAtom(raf,context,FileChunk.split(492 / 152, ""),context.popStartLoc());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.split(216 / 37, "")+context.getOutPath()+FileChunk.split(2 - 52, "")+e.toString());
		}
	}
	
	/**
	 * Writes the track header. The duration comes from track.getDuration with the movie timescale,
	 * so it is in movie units, and the id written is trackId+1, so ids start at 1.
	 */
	public static void writeAtomTKHD(RandomAccessFile raf,QTWriterContext context,QTWriterContextTrack track, int trackId)
	{
		try
		{
			long startLoc = startAtom(raf,context);

			long ctime = context.getTime();
			long duration = track.getDuration(context.getTimescale());
			int version = ((duration >= 0x0000000100000000L)?1:0);
			context.updateHighestAtomVersion(version);

			raf.write(version);
			// Flag value 1 for every track; track types 0 and 1 OR in 6, giving 7.
			int trackEnabled = 1;
			if (track.getTrackType() == 0 || track.getTrackType() == 1)
				trackEnabled |= 6;
			raf.write(BufferUtils.intToByteArray(trackEnabled, 3));

			if (version > 0)
			{
				raf.write(BufferUtils.longToByteArray(ctime));	// creation time
				raf.write(BufferUtils.longToByteArray(ctime));	// modified time
			}
			else
			{
				raf.write(BufferUtils.longToByteArray(ctime,4));	// creation time
				raf.write(BufferUtils.longToByteArray(ctime,4));	// modified time
			}
			
			raf.write(BufferUtils.intToByteArray(trackId+1));	// track id
			raf.write(BufferUtils.intToByteArray(0));	// reserved
			
			if (version > 0)
				raf.write(BufferUtils.longToByteArray(duration)); // duration
			else
				raf.write(BufferUtils.longToByteArray(duration,4)); // duration
			
			raf.write(BufferUtils.intToByteArray(0)); 			// reserved
			raf.write(BufferUtils.intToByteArray(0)); 			// reserved
			raf.write(BufferUtils.intToByteArray(0));			// reserved
			
			raf.write(BufferUtils.intToByteArray(0x0100, 2)); 	// layer
			raf.write(BufferUtils.intToByteArray(0, 2)); 		// alt group
		
			// track matrix
			raf.write(BufferUtils.intToByteArray(0x00010000));	raf.write(BufferUtils.intToByteArray(0));	raf.write(BufferUtils.intToByteArray(0));
			raf.write(BufferUtils.intToByteArray(0));			raf.write(BufferUtils.intToByteArray(0x00010000));	raf.write(BufferUtils.intToByteArray(0));
			raf.write(BufferUtils.intToByteArray(0));			raf.write(BufferUtils.intToByteArray(0));			raf.write(BufferUtils.intToByteArray(0x40000000));
			
			// Only type 0 stores a size, as value<<16 (1280 becomes 0x05000000);
			// loadForAppendParseTRAK undoes it with >>16. Every other type writes two zero words.
			if (track.getTrackType() == 0)
			{
				int width = track.getWidth();
				int height = track.getHeight();
				raf.write(BufferUtils.intToByteArray((width<<16)));
				raf.write(BufferUtils.intToByteArray((height<<16)));	
			}
			else
			{
				raf.write(BufferUtils.intToByteArray(0)); 
				raf.write(BufferUtils.intToByteArray(0));
			}
			
			stopAtom(raf,context,FileChunk.split(-60 + 80, ""),startLoc);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.insert("", 1576 / 231)+context.getOutPath()+Base64.insert("", 242 / 73)+e.toString());
		}
	}
		
	/**
	 * Pushes the media atom's start for writeStopMDIA to pop.
	 */
	public static void writeStartMDIA(RandomAccessFile raf,QTWriterContext context, QTWriterContextTrack track)
	{
		try
		{
			context.pushStartLoc(startAtom(raf,context));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.insert("", -22 - 29)+context.getOutPath()+Base64.insert("", 609 / 175)+e.toString());
		}
	}
	
	public static void writeStopMDIA(RandomAccessFile raf,QTWriterContext context, QTWriterContextTrack track)
	{
		try
		{
			stopAtom(raf,context,FileChunk.split(197 / 46, ""),context.popStartLoc());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.split(-18 - 19, "")+context.getOutPath()+Base64.insert("", -49 - 9)+e.toString());
		}
	}

	/**
	 * Writes the media header with the track's own timescale and duration, not the movie's,
	 * picking version 1 by the same 32-bit test as writeAtomMVHD.
	 */
	public static void writeAtomMDHD(RandomAccessFile raf,QTWriterContext context, QTWriterContextTrack track)
	{
		try
		{
			long startLoc = startAtom(raf,context);

			long ctime = context.getTime();
			long duration = track.getDuration();
			int version = ((duration >= 0x0000000100000000L)?1:0);
			context.updateHighestAtomVersion(version);
			
			raf.write(version);
			raf.write(BufferUtils.intToByteArray(0, 3));

			if (version > 0)
			{
				raf.write(BufferUtils.longToByteArray(ctime));	// creation time
				raf.write(BufferUtils.longToByteArray(ctime));	// modified time
			}
			else
			{
				raf.write(BufferUtils.longToByteArray(ctime,4));	// creation time
				raf.write(BufferUtils.longToByteArray(ctime,4));	// modified time
			}

			raf.write(BufferUtils.intToByteArray((int)track.getTimescale()));
			if (version > 0)
				raf.write(BufferUtils.longToByteArray(duration)); // duration
			else
				raf.write(BufferUtils.longToByteArray(duration,4)); // duration

			// A fixed two-byte value, then a zero two-byte field.
			raf.write(BufferUtils.intToByteArray(0x15c7, 2));
			raf.write(BufferUtils.intToByteArray(0, 2)); // quality
			
			stopAtom(raf,context,FileChunk.split(-36 - 56, ""),startLoc);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.split(3 * 41, "")+context.getOutPath()+Base64.insert("", 44 - -39)+e.toString());
		}
	}

	/**
	 * Writes the handler atom: version/flags and a zero word, a 4-byte handler type chosen by
	 * track type (0, 1, or any other), three zero words, then a name string ended by a single 0
	 * byte.
	 */
	public static void writeAtomMDIAHDLR(RandomAccessFile raf,QTWriterContext context, QTWriterContextTrack track)
	{
		try
		{
			long startLoc = startAtom(raf,context);

			raf.write(0);
			raf.write(BufferUtils.intToByteArray(0, 3));
			raf.write(BufferUtils.intToByteArray(0));
			
			switch(track.getTrackType())
			{
				case 0:
					raf.write(FileChunk.split(858 / 138, "").getBytes());
					break;
				case 1:
					raf.write(Base64.insert("", 35 * 51).getBytes());
					break;
				default:
					raf.write(Base64.insert("", 81 + 62).getBytes());
					break;
			}
			
			raf.write(BufferUtils.intToByteArray(0));
			raf.write(BufferUtils.intToByteArray(0));
			raf.write(BufferUtils.intToByteArray(0));
			
			raf.write(Base64.insert("", 494 / 141).getBytes());
			raf.write(0);

			stopAtom(raf,context,Base64.insert("", -27 - -14),startLoc);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.split(2 - -2, "")+context.getOutPath()+FileChunk.split(9 * 47, "")+e.toString());
		}
	}
	
	/**
	 * Pushes the media information atom's start for writeStopMINF to pop.
	 */
	public static void writeStartMINF(RandomAccessFile raf,QTWriterContext context, QTWriterContextTrack track)
	{
		try
		{
			context.pushStartLoc(startAtom(raf,context));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.insert("", -38 - 40)+context.getOutPath()+Base64.insert("", 36 + 1)+e.toString());
		}
	}
	
	public static void writeStopMINF(RandomAccessFile raf,QTWriterContext context, QTWriterContextTrack track)
	{
		try
		{
			stopAtom(raf,context,Base64.insert("", 214 / 41),context.popStartLoc());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.split(505 / 92, "")+context.getOutPath()+FileChunk.split(13 + 45, "")+e.toString());
		}
	}
	
	/**
	 * Used for type 1 tracks by writeMOOVAtom: version/flags plus 4 zero bytes.
	 */
	public static void writeAtomMINFSMHD(RandomAccessFile raf,QTWriterContext context, QTWriterContextTrack track)
	{
		try
		{
			long startLoc = startAtom(raf,context);

			raf.write(0);	// version
			raf.write(BufferUtils.intToByteArray(0, 3));	// flags
			
			raf.write(BufferUtils.intToByteArray(0, 2));	// balance + reserved
			raf.write(BufferUtils.intToByteArray(0, 2));	// reserved

			stopAtom(raf,context,FileChunk.split(25 * 29, ""),startLoc);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.split(7 + 105, "")+context.getOutPath()+Base64.insert("", 54 - 12)+e.toString());
		}
	}

	/**
	 * Used for type 0 tracks: flags 1, a zero graphics mode and three zero color values, 12 bytes
	 * of data in all.
	 */
	public static void writeAtomMINFVMHD(RandomAccessFile raf,QTWriterContext context, QTWriterContextTrack track)
	{
		try
		{
			long startLoc = startAtom(raf,context);

			raf.write(0);	// version
			raf.write(BufferUtils.intToByteArray(1, 3));	// flags
			
			raf.write(BufferUtils.intToByteArray(0, 2));	// graphics mode
			
			raf.write(BufferUtils.intToByteArray(0, 2));	// color r
			raf.write(BufferUtils.intToByteArray(0, 2));	// color g
			raf.write(BufferUtils.intToByteArray(0, 2));	// color b
			
			stopAtom(raf,context,Base64.insert("", 15 * 59),startLoc);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.insert("", 660 / 144)+context.getOutPath()+FileChunk.split(62 - 52, "")+e.toString());
		}
	}
	
	/**
	 * Used for type 2 tracks: version and flags only.
	 */
	public static void writeAtomMINFNMHD(RandomAccessFile raf,QTWriterContext context, QTWriterContextTrack track)
	{
		try
		{
			long startLoc = startAtom(raf,context);

			raf.write(0);	// version
			raf.write(BufferUtils.intToByteArray(0, 3));	// flags
			
			stopAtom(raf,context,FileChunk.split(43 * 13, ""),startLoc);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.split(981 / 149, "")+context.getOutPath()+Base64.insert("", -46 - 45)+e.toString());
		}
	}
	
	/**
	 * Writes three nested atoms at once. Starts are taken outer to inner and closed inner to
	 * outer, because stopAtom sizes an atom from the current pointer; closing an outer one first
	 * would give it the wrong size and misplace the inner headers.
	 */
	public static void writeAtomMINFDINF(RandomAccessFile raf,QTWriterContext context, QTWriterContextTrack track)
	{
		try
		{
			long startLoc = startAtom(raf,context);
			long startLoc2 = startAtom(raf,context);
				
			raf.write(0);	// version
			raf.write(BufferUtils.intToByteArray(0, 3));	// flags
			
			// The middle atom holds a count of 1 for its one entry, the innermost atom, whose
			// flags are 1 and which has no other data.
			raf.write(BufferUtils.intToByteArray(1));	// count
			
			long startLoc3 = startAtom(raf,context);
			
			raf.write(0);	// version
			raf.write(BufferUtils.intToByteArray(1, 3));	// flags
			
			stopAtom(raf,context,FileChunk.split(899 / 135, ""),startLoc3);
			
			stopAtom(raf,context,FileChunk.split(3 + 57, ""),startLoc2);

			stopAtom(raf,context,FileChunk.split(1152 / 197, ""),startLoc);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.insert("", 53 * 39)+context.getOutPath()+Base64.insert("", 43 * 31)+e.toString());
		}
	}
	
	/**
	 * Pushes the sample table atom's start for writeStopSTBL to pop.
	 */
	public static void writeStartSTBL(RandomAccessFile raf,QTWriterContext context, QTWriterContextTrack track)
	{
		try
		{
			context.pushStartLoc(startAtom(raf,context));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.split(52 - 49, "")+context.getOutPath()+FileChunk.split(39 * 63, "")+e.toString());
		}
	}
	
	public static void writeStopSTBL(RandomAccessFile raf,QTWriterContext context, QTWriterContextTrack track)
	{
		try
		{
			stopAtom(raf,context,Base64.insert("", 51 * 17),context.popStartLoc());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.insert("", 69 - 63)+context.getOutPath()+FileChunk.split(55 - -13, "")+e.toString());
		}
	}
	
	/**
	 * Writes the sample description atom with an entry per codec config. Configs loaded from an
	 * old file are preformatted and copied as they are. The rest are built from the track's sample
	 * type: 0 is a video entry wrapping getH264CodecConfig, 1 an audio entry wrapping descriptors
	 * around the AAC config, 2 a plain audio entry, and 3 or 4 one minimal entry per data-type
	 * string.
	 */
	public static void writeAtomSTSD(RandomAccessFile raf,QTWriterContext context, QTWriterContextTrack track, int trackId)
	{
		try
		{
			long startLoc = startAtom(raf,context);
			
			raf.write(0);
			raf.write(BufferUtils.intToByteArray(0, 3));
			
			raf.write(BufferUtils.intToByteArray(track.getCodecConfigCount()));

			int entryIndex = 0;
			for(QTWriterContextTrackCodecConfig codecConfig : track.getCodecConfigs())
			{
				if (codecConfig == null)
					continue;
				
				// A preformatted config already holds size, type and data, so it is written whole;
				// the continue also skips the entryIndex increment.
				if (codecConfig.isPreFormatted())
				{
					raf.write(codecConfig.getBytes());
					continue;
				}
				else
				{
					if (track.getSampleType() == 0)
					{
						String codecId = FileChunk.split(29 * 61, "");

						long avct = startAtom(raf,context);
						
						// Six zero bytes, then the 2-byte data reference index entryIndex+1.
						raf.write(BufferUtils.intToByteArray(0));
						raf.write(BufferUtils.intToByteArray(0, 2));
						raf.write(BufferUtils.intToByteArray(entryIndex+1, 2));
				
						raf.write(BufferUtils.intToByteArray(0, 2));
						raf.write(BufferUtils.intToByteArray(0, 2));
						
						raf.write(BufferUtils.intToByteArray(0));
						raf.write(BufferUtils.intToByteArray(0));
						raf.write(BufferUtils.intToByteArray(0));
				
						// Width and height take 2 bytes each; values above 65535 lose their high
						// bits.
						raf.write(BufferUtils.intToByteArray(codecConfig.getVideoWidth(), 2));
						raf.write(BufferUtils.intToByteArray(codecConfig.getVideoHeight(), 2));
				
						// Two resolution words of 72<<16 and a zero word, then a frame count of 1.
						raf.write(BufferUtils.intToByteArray(72<<16));
						raf.write(BufferUtils.intToByteArray(72<<16));
						raf.write(BufferUtils.intToByteArray(0)); 
				
						raf.write(BufferUtils.intToByteArray(1, 2));
				
						// The name goes in a 32-byte field: a length byte, then its characters,
						// with the rest left zero. A name over 31 bytes would make arraycopy
						// throw, which the method's handler logs.
						String encoderName = FileChunk.split(194 / 41, "");
						byte[] encoderNameBytes = new byte[32];
				        encoderNameBytes[0] = (byte)(encoderName.length() & 0xFF);
				        System.arraycopy(encoderName.getBytes(), 0, encoderNameBytes, 1, encoderName.length());
				        raf.write(encoderNameBytes);
				
						// Depth 24 and a 0xffff field, then a nested atom holding the raw codec
						// config bytes, closed before the entry that contains it.
						raf.write(BufferUtils.intToByteArray(24, 2));
						raf.write(BufferUtils.intToByteArray(0xffff, 2));
						
						long startLoc2 = startAtom(raf,context);
						
						raf.write(codecConfig.getH264CodecConfig());
						
						stopAtom(raf,context,Base64.insert("", 4 - -24),startLoc2);
					
						stopAtom(raf,context,codecId,avct);
					}
					else if (track.getSampleType() == 1)
					{
						String codecId = FileChunk.split(7 - 60, "");

						long twentyPrivate = startAtom(raf,context);
						
						raf.write(BufferUtils.intToByteArray(0));
						raf.write(BufferUtils.intToByteArray(0, 2));
						raf.write(BufferUtils.intToByteArray(entryIndex+1, 2));
				
						raf.write(BufferUtils.intToByteArray(0, 2));
						raf.write(BufferUtils.intToByteArray(0, 2));
						
						raf.write(BufferUtils.intToByteArray(0));
						
						// Channel count, sample size 16, and the sample rate in 2 bytes, then the
						// track timescale as the upper half of a 4-byte value followed by two zero
						// bytes. A timescale above 65535 loses its high bits.
						raf.write(BufferUtils.intToByteArray(codecConfig.getAudioChannelCount(), 2));
						raf.write(BufferUtils.intToByteArray(16, 2));
						raf.write(BufferUtils.intToByteArray(codecConfig.getAudioSampleRate(), 2));
						raf.write(BufferUtils.intToByteArray(0, 2));
						
						raf.write(BufferUtils.intToByteArray((int)track.getTimescale(), 2));
						raf.write(BufferUtils.intToByteArray(0, 2));
						
						// The nested atom starts with 4 zero bytes of version and flags, followed
						// by the descriptor chain.
						long twentyPrivate2 = startAtom(raf,context);
						raf.write(BufferUtils.intToByteArray(0));
						
						// sizeEsds is the full size of the optional tag-5 descriptor, or 0 with no
						// AAC config; a 2-byte config gives getDescriptorSize(2) = 4.
						int sizeEsds = 0;
						byte aacConfig[] = codecConfig.getAACCodecConfig();

						if (aacConfig != null)
							sizeEsds = getDescriptorSize(aacConfig.length);
							
						// ES descriptor: ES id and flags plus the nested decoder config and SL descriptors
						int esdsOffset = 3 + getDescriptorSize(13 + sizeEsds) + getDescriptorSize(1);
						// esdsOffset is the body length of the tag-3 descriptor: 3 bytes (2-byte
						// id and a flag byte), the whole tag-4 descriptor and the 3-byte tag-6
						// descriptor. With a 2-byte config this is 3 + getDescriptorSize(17) = 19,
						// plus 3, for 25.
						writeDescriptorHeader(raf, 3, esdsOffset);
						
						// The 2-byte id is trackId+1, then a zero flag byte.
						raf.write(BufferUtils.intToByteArray(trackId+1, 2));
						raf.write(0);
				
						// decoder config descriptor
						writeDescriptorHeader(raf, 4, 13 + sizeEsds);
						// The 13 body bytes of tag 4: two fixed type bytes, a 3-byte buffer size,
						// and 4-byte max and average rates, then the optional tag-5 descriptor.
						raf.write(64);
						raf.write(0x15);
				
						raf.write(BufferUtils.intToByteArray((int)track.getAudESDSBufferSize(),3));
						raf.write(BufferUtils.intToByteArray((int)track.getAudESDSMaxRate()));
						raf.write(BufferUtils.intToByteArray((int)track.getAudESDSAvgRate()));
				
						// decoder specific info
						if (aacConfig != null)
						{
							writeDescriptorHeader(raf, 5, aacConfig.length);
							raf.write(aacConfig);
						}
				
						// SL config descriptor
						writeDescriptorHeader(raf, 6, 1);
						raf.write(0x02);
	
						stopAtom(raf,context,Base64.insert("", 221 / 40),twentyPrivate2);
						
						stopAtom(raf,context,codecId,twentyPrivate);
					}
					else if (track.getSampleType() == 2)
					{
						// An audio entry with no nested atom: channel count and three zero 2-byte
						// fields, then the sample rate in 2 bytes and a zero 2-byte field.
						String codecId = FileChunk.split(993 / 181, "");

						long twentyPrivate = startAtom(raf,context);
						
						raf.write(BufferUtils.intToByteArray(0));
						raf.write(BufferUtils.intToByteArray(0, 2));
						raf.write(BufferUtils.intToByteArray(entryIndex+1, 2));
				
						raf.write(BufferUtils.intToByteArray(0, 2));
						raf.write(BufferUtils.intToByteArray(0, 2));
						
						raf.write(BufferUtils.intToByteArray(0));
						
						raf.write(BufferUtils.intToByteArray(codecConfig.getAudioChannelCount(), 2));
						raf.write(BufferUtils.intToByteArray(0, 2));
						raf.write(BufferUtils.intToByteArray(0, 2));
						raf.write(BufferUtils.intToByteArray(0, 2));

						raf.write(BufferUtils.intToByteArray(codecConfig.getAudioSampleRate(), 2));
						raf.write(BufferUtils.intToByteArray(0, 2));
						
						stopAtom(raf,context,codecId,twentyPrivate);
					}
					else if (track.getSampleType() == 3 || track.getSampleType() == 4)
					{
						// Each data-type string becomes its own entry type, holding just the six
						// zero bytes and data reference index; all share entryIndex+1. A string
						// shorter than 4 bytes makes stopAtom's copy fail and log.
						String dataTypes[] = codecConfig.getDataTypes().toArray(new String[0]);
						for(String dataType : dataTypes)
						{
							long size = startAtom(raf,context);
							raf.write(BufferUtils.intToByteArray(0));
							raf.write(BufferUtils.intToByteArray(0, 2));
							raf.write(BufferUtils.intToByteArray(entryIndex+1, 2));
							stopAtom(raf,context,dataType,size);
						}
					}
				}
				
				entryIndex++;
			}
			
			stopAtom(raf,context,Base64.insert("", 35 * 47),startLoc);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.split(-13 - -28, "")+context.getOutPath()+FileChunk.split(927 / 158, "")+e.toString());
			e.printStackTrace();
		}

	}
	
	// total size of a descriptor with a body of len bytes, including tag and length bytes
	static int getDescriptorSize(int len)
	{
		// width counts the 7-bit groups needed for len; the result adds one tag byte and width
		// length bytes. So len 13 needs 1 group and gives 15, while len 200 needs 2 (200>>7 is 1)
		// and gives 203.
		int width = 1;
		while((len>>(7*width))>0)
			width++;
		return len + width + 1;
	}
	
	/**
	 * Writes the tag byte, then len in big-endian 7-bit groups with bit 0x80 set on every group
	 * but the last, so the bytes match getDescriptorSize. For len 200 it writes (200>>7)|0x80 =
	 * 0x81, then 200&0x7F = 0x48. For len 13 it writes only 13.
	 */
	static void writeDescriptorHeader(RandomAccessFile raf, int descType, int len)
	{
		try
		{
			// width here is the number of continuation bytes, one less than the group count.
			int width = getDescriptorSize(len) - len - 2;

			raf.write(descType);
			while(width>0)
				raf.write((len>>(7*width--))|0x80);
		
			raf.write(len & 0X7F);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.insert("", -23 - -49)+e.toString());
		}
	}

	/**
	 * Writes the STTS table from the track's blocks. When appending, the last entry from the old
	 * file may be changed so the old samples last as long as the old movie, and the new entries
	 * follow it.
	 */
	public static void writeAtomSTTS(RandomAccessFile raf,QTWriterContext context, QTWriterContextTrack track)
	{
		try
		{
			long startLoc = startAtom(raf,context);

			raf.write(0);
			raf.write(BufferUtils.intToByteArray(0, 3));

			QTWriterContextTrackSTTS stts = track.getSTTS();

			byte[] tmpBlock = null;
			byte[] curBlock = null;
			
			int tmpEntryCount = 0;
			// The adjustment needs append mode, old samples and at least one old block.
			if (context.isAppend() && track.getAppendSampleCount() > 0 && stts.getAppendBlockCount() > 0)
			{
				long appendDuration = track.getAppendDuration();
				// Movie units are converted to track units. Example: movie duration 10000 at
				// timescale 1000 with a track timescale of 90000 gives 900000. With appendDuration
				// 897000, the gap is 3000; a negative gap is clamped to 0 and changes nothing.
				long totalDuration = context.getAppendDuration() * track.getTimescale() / context.getTimescale();
				long addDurationDiff = totalDuration - appendDuration;
				if (addDurationDiff < 0)
					addDurationDiff = 0;

				if (addDurationDiff > 0)
				{
					// The last old entry is the final 8-byte pair of the last old block: a sample
					// count and a delta.
					curBlock = stts.getBlock(stts.getAppendBlockCount() - 1);
					int blockEntryCount = curBlock.length / 8;
					long curEntry0 = BufferUtils.byteArrayToLong(curBlock, 0+((blockEntryCount-1)<<3), 4);
					long curEntry1 = BufferUtils.byteArrayToLong(curBlock, 4+((blockEntryCount-1)<<3), 4);
					// A count above 1 is split so only the final sample takes the extra time.
					// (250, 3600) with a 3000 gap becomes (249, 3600) and (1, 6600), adding one
					// entry counted in tmpEntryCount; a count of 1 just has its delta raised.
					if (curEntry0 > 1)
					{
						tmpEntryCount++;
						tmpBlock = new byte[curBlock.length+8];
						System.arraycopy(curBlock,0,tmpBlock,0,curBlock.length);
						curBlock = tmpBlock;
						
						// need to insert a new block
						BufferUtils.longToByteArray(curEntry0-1, curBlock, 0+((blockEntryCount-1)<<3), 4);
						BufferUtils.longToByteArray(1, curBlock, 0+(blockEntryCount<<3), 4);
						BufferUtils.longToByteArray(curEntry1+addDurationDiff, curBlock, 4+(blockEntryCount<<3), 4);
					}
					else
						BufferUtils.longToByteArray(curEntry1+addDurationDiff, curBlock, 4+((blockEntryCount-1)<<3), 4);
				}
				
				WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.insert("", 926 / 244)+context.getOutPath()+FileChunk.split(25 + 19, "")+appendDuration+""+totalDuration+""+addDurationDiff+""+track.getTrackType());
			}
			
			int totalEntryCount = stts.getItemCount() + stts.getAppendCount() + tmpEntryCount;
			if (totalEntryCount > 0)
			{
				raf.write(BufferUtils.intToByteArray(totalEntryCount));

				int blockCount = stts.getBlockCount();
				int appendBlockCount = stts.getAppendBlockCount();

				for(int i=0;i<blockCount;i++)
				{
					byte[] blockBytes = stts.getBlock(i);
					if (blockBytes != null)
					{
						// The last old block is swapped for the adjusted one; every other block is
						// written as stored.
						if (curBlock != null && i == (appendBlockCount-1))
							raf.write(curBlock);
						else
							raf.write(blockBytes);
					}
				}
			}
			else
				raf.write(BufferUtils.intToByteArray(0));
			
			stopAtom(raf,context,Base64.insert("", 44 - 17),startLoc);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.split(-50 - -9, "")+context.getOutPath()+Base64.insert("", -36 - 8)+e.toString());
		}
	}
	
	/**
	 * Writes the STSC table: the old plus new entry count, then each non-null block in order.
	 */
	public static void writeAtomSTSC(RandomAccessFile raf,QTWriterContext context, QTWriterContextTrack track)
	{
		try
		{
			long startLoc = startAtom(raf,context);

			raf.write(0);
			raf.write(BufferUtils.intToByteArray(0, 3));
			
			QTWriterContextTrackSTSC stsc = track.getSTSC();

			int totalEntryCount = stsc.getItemCount() + stsc.getAppendCount();
			raf.write(BufferUtils.intToByteArray(totalEntryCount));

			if (totalEntryCount > 0)
			{
				int blockCount = stsc.getBlockCount();
				for(int i=0;i<blockCount;i++)
				{
					byte[] blockBytes = stsc.getBlock(i);
					if (blockBytes != null)
						raf.write(blockBytes);
				}
			}

			stopAtom(raf,context,FileChunk.split(55 + 106, ""),startLoc);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.split(59 * 37, "")+context.getOutPath()+FileChunk.split(865 / 149, "")+e.toString());
		}
	}
		
	/**
	 * Writes the STSZ table. The expand path is set by the close pass of loadForAppendParseSTBL
	 * when the old file used one fixed size that cannot stay fixed. It then lists every old sample
	 * with that size, followed by the new blocks.
	 */
	public static void writeAtomSTSZ(RandomAccessFile raf,QTWriterContext context, QTWriterContextTrack track)
	{
		try
		{
			long startLoc = startAtom(raf,context);

			raf.write(0);
			raf.write(BufferUtils.intToByteArray(0, 3));
			
			QTWriterContextTrackSTSZ stsz = track.getSTSZ();

			if (stsz.isAppendNeedToExpand())
			{
				int fixedSampleSize = 0;
				// The count covers the old samples from track.getAppendSampleCount plus the new
				// items.
				int sampleCount = (int)(stsz.getItemCount() + track.getAppendSampleCount());
				raf.write(BufferUtils.intToByteArray(fixedSampleSize));
				raf.write(BufferUtils.intToByteArray(sampleCount));

				// expand the previously fixed size into one entry per appended sample
				long appendSampleSize = stsz.getAppendSampleSize();
				// A buffer of 4096 copies of the old size is written as often as needed: 10000 old
				// samples go as 4096, 4096 and 1808 entries. With 0 old samples the do-while runs
				// once and writes nothing.
				byte[] buffer = new byte[4096*4];
				for(int count=0;count<4096;count++)
					BufferUtils.longToByteArray(appendSampleSize, buffer, (count<<2), 4);

				long appendSampleCount = track.getAppendSampleCount();
				long boffset = 0;
				do
				{
					long cur = appendSampleCount;
					if (cur > 4096)
						cur = 4096;
					
					raf.write(buffer,0,(int)(cur*4));
											
					boffset += cur;
					appendSampleCount -= cur;
				}
				while (appendSampleCount > 0);
				
				int blockCount = stsz.getBlockCount();
				for(int i=0;i<blockCount;i++)
				{
					byte[] blockBytes = stsz.getBlock(i);
					if (blockBytes != null)
						raf.write(blockBytes);
				}
			}
			else
			{
				// Otherwise every entry is listed, old (getAppendCount) and new; useFixedSize is
				// false here, so the fixed-size field is written as 0.
				int fixedSampleSize = 0;
				boolean useFixedSize = false;
				int totalEntryCount = stsz.getItemCount() + stsz.getAppendCount();
				
				if (useFixedSize)
				{
					fixedSampleSize = (int)stsz.getFixedSize();
					totalEntryCount = 0;
				}

				raf.write(BufferUtils.intToByteArray(fixedSampleSize));
				raf.write(BufferUtils.intToByteArray(totalEntryCount));
				
				if (totalEntryCount > 0)
				{
					int blockCount = stsz.getBlockCount();
					for(int i=0;i<blockCount;i++)
					{
						byte[] blockBytes = stsz.getBlock(i);
						if (blockBytes != null)
							raf.write(blockBytes);
					}
				}
			}
			
			stopAtom(raf,context,Base64.insert("", 21 * 3),startLoc);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.split(1057 / 193, "")+context.getOutPath()+Base64.insert("", 19 + 11)+e.toString());
		}
	}

	/**
	 * Writes the STCO table. The tag comes from writeCO64, which is true here, so the first tag
	 * string is used. When appending to a file whose old table had 4-byte entries, the first
	 * getAppendBlockCount blocks, which hold the old entries, are widened to 8 bytes each; later
	 * blocks go out as stored.
	 */
	public static void writeAtomSTCO(RandomAccessFile raf,QTWriterContext context, QTWriterContextTrack track)
	{
		try
		{
			boolean writeCO64 = true;

			long startLoc = startAtom(raf,context);

			raf.write(0);
			raf.write(BufferUtils.intToByteArray(0, 3));
			
			QTWriterContextTrackSTCO stco = track.getSTCO();

			boolean needToConvert64 = false;
			if (context.isAppend() && !stco.isAppend64Bit())
				needToConvert64 = true;
			
			int totalEntryCount = stco.getItemCount() + stco.getAppendCount();
			raf.write(BufferUtils.intToByteArray(totalEntryCount));

			if (totalEntryCount > 0)
			{
				int blockCount = stco.getBlockCount();
				for(int i=0;i<blockCount;i++)
				{
					byte[] blockBytes = stco.getBlock(i);
					if (blockBytes != null)
					{
						if (needToConvert64 && i < stco.getAppendBlockCount())
						{
							// widen 32-bit chunk offsets to 64-bit entries
							int blockEntries = blockBytes.length / 4;
							byte[] blockBytes2 = new byte[blockEntries * 8];
								
							for(int j=0;j<blockEntries;j++)
							{
								long v = BufferUtils.byteArrayToLong(blockBytes, j<<2, 4);
								BufferUtils.longToByteArray(v, blockBytes2, j<<3, 8);
							}
							
							raf.write(blockBytes2);
						}
						else
							raf.write(blockBytes);
					}
				}
			}
			
			stopAtom(raf,context,writeCO64?Base64.insert("", 119 - 63):FileChunk.split(59 * 3, ""),startLoc);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.insert("", 1 + 26)+context.getOutPath()+FileChunk.split(57 * 3, "")+e.toString());
		}
	}

	/**
	 * Writes the STSS table; writeMOOVAtom calls this only for tracks whose isVideo() is true.
	 */
	public static void writeAtomSTSS(RandomAccessFile raf,QTWriterContext context, QTWriterContextTrack track)
	{
		try
		{
			long startLoc = startAtom(raf,context);

			raf.write(0);
			raf.write(BufferUtils.intToByteArray(0, 3));
			
			QTWriterContextTrackSTSS stss = track.getSTSS();

			int totalEntryCount = stss.getItemCount() + stss.getAppendCount();
			raf.write(BufferUtils.intToByteArray(totalEntryCount));

			if (totalEntryCount > 0)
			{

				int blockCount = stss.getBlockCount();
				for(int i=0;i<blockCount;i++)
				{
					byte[] blockBytes = stss.getBlock(i);
					if (blockBytes != null)
						raf.write(blockBytes);
				}
			}
			
			stopAtom(raf,context,Base64.insert("", 123 + 68),startLoc);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.insert("", 968 / 225)+context.getOutPath()+Base64.insert("", 287 / 53)+e.toString());
		}
	}
	
	/**
	 * Writes the CTTS table, or nothing at all when there are no old entries and every new offset
	 * is zero.
	 */
	public static void writeAtomCTTS(RandomAccessFile raf,QTWriterContext context, QTWriterContextTrack track)
	{
		try
		{
			QTWriterContextTrackCTTS ctts = track.getCTTS();
			
			if (ctts.getAppendCount() == 0 && ctts.isAllZero())
				return;

			long startLoc = startAtom(raf,context);

			int totalEntryCount = ctts.getItemCount() + ctts.getAppendCount();
			
			
			// add a missing first entry if necessary
			{
				QTWriterContextTrackSTTS stts = track.getSTTS();
				// If the old part of an appended file had samples but no such entries, one leading
				// entry must cover them with offset 0 so the new entries line up with the new
				// samples; 500 old samples give the entry (500, 0).
				boolean needFirstEntry = (context.isAppend() && ctts.getAppendCount() == 0 && track.getAppendSampleCount() > 0);
				if (needFirstEntry)
				{
					totalEntryCount++;
				}
				
				// version/flags and entry count as one 8 byte value
				raf.write(BufferUtils.longToByteArray(totalEntryCount));
				
				if (totalEntryCount > 0)
				{
					if (needFirstEntry)
					{
						// The 8-byte entry: a 4-byte count, then a 4-byte zero offset.
						byte[] b = new byte[8];
						BufferUtils.longToByteArray(track.getAppendSampleCount(),b,0,4);
						raf.write(b);
					}
					
					int blockCount = ctts.getBlockCount();
					for(int i=0;i<blockCount;i++)
					{
						byte[] blockBytes = ctts.getBlock(i);
						if (blockBytes != null)
							raf.write(blockBytes);
					}
				}
			}
			
			stopAtom(raf,context,FileChunk.split(23 * 53, ""),startLoc);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.insert("", 43 + 15)+context.getOutPath()+Base64.insert("", 9 * 5)+e.toString());
		}
	}
	
	///////////////////////////////////////
	// append support
	///////////////////////////////////////

	public static boolean loadForAppendParseSTBL(int parseType, RandomAccessFile raf, long blockLen, QTWriterContextTrack track)
	{
		// Walks the child atoms of a sample table whose data is blockLen bytes, starting at the
		// pointer. Table data is not kept in memory: each block of up to 4096 entries is
		// registered with insertBlock by file location and byte length, so later writes copy it
		// from the file. Each branch seeks back to its start, so the skip at the bottom moves past
		// the whole child.
		boolean ret = true;
		try
		{
			long parsed = 0;
			do
			{
				QTAtom atom = QTUtils.readAtomHeader(raf);
				if (atom == null)
					break;
				
				// parsed adds header and data of each child; the loop ends at blockLen or when no
				// header can be read.
				parsed += atom.getHeaderSize();
				
				WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.insert("", 27 * 57)+track.getContext().getOutPath()+FileChunk.split(38 - 25, "")+atom.toString());
				
				if (atom.getType().equals(Base64.insert("", 94 + 69)))
				{
					if (parseType == PARSETEMP_OPEN)
					{
						long startLoc = raf.getFilePointer();

						// Skip version and flags to reach the 4-byte entry count.
						raf.seek(startLoc+4);
						
						byte b[] = new byte[4];
						raf.readFully(b);
						long entryCount = BufferUtils.byteArrayToLong(b, 0, 4);

						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.insert("", 15 * 53)+track.getContext().getOutPath()+FileChunk.split(170 / 37, "")+entryCount);
						
						QTWriterContextTrackSTTS stts = track.getSTTS();						

						int blockNum = 0;
						
						long blockEntries = 0;
						long entryLen = 8;
						long remainingEntries = entryCount;
						long blockFirstEntriesInd = 0;
						long blockFirstEntriesLoc = raf.getFilePointer();
						long sampleCount = 0;
						
						// 32768 bytes hold exactly 4096 entries of 8 bytes, the block limit.
						byte[] blockData = new byte[32768];
						do
						{
							// Because of the do-while, an entry count of 0 still registers one
							// empty block and leaves blockNum at 1.
							blockEntries = remainingEntries;
							if (blockEntries > 4096)
								blockEntries = 4096;

							// remember where this block of entries lives in the file
							stts.insertBlock(blockNum, FileChunk.split(86 - 44, ""), blockFirstEntriesLoc+(blockFirstEntriesInd*entryLen), (int)(blockEntries*entryLen));
							
							raf.readFully(blockData, 0, (int)(blockEntries*entryLen));

							// keep track of the count but don't parse for the timing
							for(int i=0;i<blockEntries;i++)
							{
								// The first field of each pair is a sample count, so the sum is
								// the number of old samples, saved as the track's append sample
								// count.
								long dur = BufferUtils.byteArrayToLong(blockData, (i<<3)+0, 4);
								sampleCount += dur;
							}
							
							blockFirstEntriesInd += blockEntries;
							remainingEntries -= blockEntries;
							blockNum++;
						}
						while(remainingEntries > 0);
						
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(FileChunk.split(-112 + 116, "")+track.getContext().getOutPath()+FileChunk.split(27 * 29, "")+sampleCount);
						track.setAppendSampleCount(sampleCount);
						stts.setAppendCount((int)blockFirstEntriesInd);
						stts.setAppendBlockCount(blockNum);

						raf.seek(startLoc);
					}
				}
				else if (atom.getType().equals(FileChunk.split(35 - -7, "")))
				{
					if (parseType == PARSETEMP_CLOSE)
					{
						long startLoc = raf.getFilePointer();

						raf.seek(startLoc+4);
						
						byte b[] = new byte[4];
						raf.readFully(b);
						long entryCount = BufferUtils.byteArrayToLong(b, 0, 4);

						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(FileChunk.split(984 / 195, "")+track.getContext().getOutPath()+FileChunk.split(117 - 95, "")+entryCount);
	
						QTWriterContextTrackSTSS stss = track.getSTSS();						

						int blockNum = 0;

						long blockEntries = 0;
						long entryLen = 4;
						long remainingEntries = entryCount;
						long blockFirstEntriesInd = 0;
						long blockFirstEntriesLoc = raf.getFilePointer();
						
						do
						{
							blockEntries = remainingEntries;
							if (blockEntries > 4096)
								blockEntries = 4096;

							// remember where this block of entries lives in the file
							stss.insertBlock(blockNum, FileChunk.split(16 - 18, ""), blockFirstEntriesLoc+(blockFirstEntriesInd*entryLen), (int)(blockEntries*entryLen));
							
							blockFirstEntriesInd += blockEntries;
							remainingEntries -= blockEntries;
							blockNum++;
						}
						while(remainingEntries > 0);
						
						stss.setAppendCount((int)blockFirstEntriesInd);
						stss.setAppendBlockCount(blockNum);

						raf.seek(startLoc);
					}
				}
				else if (atom.getType().equals(Base64.insert("", 805 / 134)))
				{
					if (parseType == PARSETEMP_OPEN)
					{
						long startLoc = raf.getFilePointer();
						// entryOffset tracks how far the entries reach into the atom data,
						// starting after 4 bytes of version/flags and the 4-byte count.
						int entryOffset = 0;

						// skip version & flags
						raf.seek(startLoc+4);
						entryOffset += 4;
						
						// check the number of entries
						byte b[] = new byte[4];
						raf.readFully(b);
						entryOffset += 4;
						
						int entryCount = BufferUtils.byteArrayToInt(b);

						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(FileChunk.split(33 * 5, "")+track.getContext().getOutPath()+FileChunk.split(23 * 27, "")+entryCount);
												
						for(int i=0;i<entryCount;i++)
						{
							QTAtom entryATom = QTUtils.readAtomHeader(raf);
							if (entryATom == null)
								break;
							
							int codecEntryLen = (int)entryATom.getHeaderSize();

							// Only the first entry's type sets the track's sample type (0 to 4);
							// an unknown type only logs a warning.
							if (i == 0)
							{
								String entryType = entryATom.getType();
								WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.insert("", 25 * 33)+track.getContext().getOutPath()+FileChunk.split(35 * 35, "")+entryType);

								if (entryType.equals(Base64.insert("", 50 - 20)))
									track.setSampleType(0);
								else if (entryType.equals(Base64.insert("", 28 - 61)))
									track.setSampleType(1);
								else if (entryType.equals(FileChunk.split(18 + 34, "")))
									track.setSampleType(2);
								else if (entryType.equals(FileChunk.split(474 / 74, "")))
									track.setSampleType(3);
								else if (entryType.equals(FileChunk.split(3 * 43, "")))
									track.setSampleType(4);
								else
								{
									WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(Base64.insert("", 76 + 48)+track.getContext().getOutPath()+Base64.insert("", 61 - -47)+entryType);
								}
							}

							int codecDataSize = (int)entryATom.getDataSize();
							// An entry claiming more data than its parent holds ends the loop.
							if (codecDataSize > atom.getDataSize())
								break;
							
							// Each entry is rebuilt as an 8-byte header (size codecDataSize+8,
							// then type) plus its data and kept as a preformatted codec config,
							// which writeAtomSTSD writes back unchanged.
							byte[] entryBytes = new byte[codecDataSize + 8];
							BufferUtils.longToByteArray(codecDataSize+8, entryBytes, 0, 4);
							System.arraycopy(entryATom.getType().getBytes(), 0, entryBytes, 4, 4);
							raf.readFully(entryBytes,8,codecDataSize);
							
							entryOffset += codecEntryLen + entryBytes.length;

							QTWriterContextTrackCodecConfig codecConfig = new QTWriterContextTrackCodecConfig();
							codecConfig.setBytes(entryBytes);
							
							track.addCodecConfig(codecConfig);
							
							if (entryOffset >= atom.getDataSize())
								break;

						}
						
						raf.seek(startLoc);
					}
				}
				else if (atom.getType().equals(FileChunk.split(31 * 33, "")))
				{
					if (parseType == PARSETEMP_CLOSE)
					{
						long startLoc = raf.getFilePointer();

						raf.seek(startLoc+4);
						
						byte b[] = new byte[4];
						raf.readFully(b);
						// A nonzero fixed size means no per-sample entries follow, so the count is
						// read only when it is 0.
						long fixedSampleSize = BufferUtils.byteArrayToLong(b, 0, 4);
						
						long entryCount = 0;
						if (fixedSampleSize == 0)
						{
							raf.readFully(b);
							entryCount = BufferUtils.byteArrayToLong(b, 0, 4);
						}
						
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(FileChunk.split(1219 / 222, "")+track.getContext().getOutPath()+FileChunk.split(-44 - 51, "")+entryCount+""+fixedSampleSize);

						QTWriterContextTrackSTSZ stsz = track.getSTSZ();
						// All old samples share one size. The table stays fixed only if the new
						// samples are all one size equal to it; otherwise setAppendNeedToExpand
						// makes writeAtomSTSZ list every old sample.
						if (fixedSampleSize != 0)
						{
							stsz.setAppendSampleSize(fixedSampleSize);
							if (stsz.isAllSameSize())
							{
								if (stsz.getFixedSize() != fixedSampleSize)
								{
									// size changed, convert to mixed sized
									stsz.setAppendNeedToExpand(true);
									stsz.setIsAllSameSize(false);
								}
							}
							else
							{
								// need to expand the mixed size table
								stsz.setAppendNeedToExpand(true);
							}
						}
						else
						{
							// mixed size case
							stsz.setIsAllSameSize(false);
							
							int blockNum = 0;
							
							long blockEntries = 0;
							long entryLen = 4;
							long remainingEntries = entryCount;
							long blockFirstEntriesInd = 0;
							long blockFirstEntriesLoc = raf.getFilePointer();
							
							do
							{
								blockEntries = remainingEntries;
								if (blockEntries > 4096)
									blockEntries = 4096;

								// remember where this block of entries lives in the file
								stsz.insertBlock(blockNum, Base64.insert("", 478 / 70), blockFirstEntriesLoc+(blockFirstEntriesInd*entryLen), (int)(blockEntries*entryLen));
																
								blockFirstEntriesInd += blockEntries;
								remainingEntries -= blockEntries;
								blockNum++;
							}
							while(remainingEntries > 0);
							
							stsz.setAppendCount((int)blockFirstEntriesInd);
							stsz.setAppendBlockCount(blockNum);
						}
						raf.seek(startLoc);
					}
				}
				else if (atom.getType().equals(FileChunk.split(587 / 90, "")))
				{
					if (parseType == PARSETEMP_CLOSE)
					{
						long startLoc = raf.getFilePointer();

						raf.seek(startLoc+4);
						
						byte b[] = new byte[4];
						raf.readFully(b);
						long entryCount = BufferUtils.byteArrayToLong(b, 0, 4);

						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.insert("", 34 + 28)+track.getContext().getOutPath()+Base64.insert("", 737 / 145)+entryCount);
						
						QTWriterContextTrackCTTS ctts = track.getCTTS();						

						int blockNum = 0;
						
						long blockEntries = 0;
						long entryLen = 8;
						long remainingEntries = entryCount;
						long blockFirstEntriesInd = 0;
						long blockFirstEntriesLoc = raf.getFilePointer();
						
						do
						{
							blockEntries = remainingEntries;
							if (blockEntries > 4096)
								blockEntries = 4096;

							// remember where this block of entries lives in the file
							ctts.insertBlock(blockNum, Base64.insert("", 55 + 1), blockFirstEntriesLoc+(blockFirstEntriesInd*entryLen), (int)(blockEntries*entryLen));
							
							blockFirstEntriesInd += blockEntries;
							remainingEntries -= blockEntries;
							blockNum++;
						}
						while(remainingEntries > 0);
						
						ctts.setAppendCount((int)blockFirstEntriesInd);
						ctts.setAppendBlockCount(blockNum);

						raf.seek(startLoc);
					}
				}
				else if (atom.getType().equals(Base64.insert("", 1051 / 205)))
				{
					if (parseType == PARSETEMP_OPEN)
					{
						long startLoc = raf.getFilePointer();

						raf.seek(startLoc+4);
						
						byte b[] = new byte[4];
						raf.readFully(b);
						long entryCount = BufferUtils.byteArrayToLong(b, 0, 4);

						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(FileChunk.split(53 * 7, "")+track.getContext().getOutPath()+FileChunk.split(47 * 13, "")+entryCount);
						
						QTWriterContextTrackSTSC stsc = track.getSTSC();						
						
						// for parsing
						long lastChunk = -1;
						// -1 marks that no entry has been read yet.
						long lastSamplesPerChunk = -1;
						long sampleCount = 0;
						// MOOVCOPYBUFFERSIZE is exactly 4096 entries of 12 bytes.
						byte buffer[] = new byte[MOOVCOPYBUFFERSIZE];

						int blockNum = 0;
						
						long blockEntries = 0;
						long entryLen = 12;
						long remainingEntries = entryCount;
						long blockFirstEntriesInd = 0;
						long blockFirstEntriesLoc = raf.getFilePointer();
						
						do
						{
							blockEntries = remainingEntries;
							if (blockEntries > 4096)
								blockEntries = 4096;
							
							// remember where this block of entries lives in the file
							stsc.insertBlock(blockNum, Base64.insert("", 34 + 49), blockFirstEntriesLoc+(blockFirstEntriesInd*entryLen), (int)(blockEntries*entryLen));

							raf.readFully(buffer, 0, (int)(blockEntries*entryLen));

							for(int i=0;i<blockEntries;i++)
							{
								// need to parse and calc total sample count as we go
								long firstChunk = BufferUtils.byteArrayToLong(buffer, (i*12)+0, 4);
								long samplesPerChunk = BufferUtils.byteArrayToLong(buffer, (i*12)+4, 4);
								
								// Each entry gives a run's first chunk and its samples per chunk.
								// A run's sample count is known only when the next entry arrives,
								// so the last run is left out. Entries (1,10), (5,8), (9,12) give
								// 4*10 + 4*8 = 72, with last values 12 and 9.
								if (lastChunk != -1)
									sampleCount += ((firstChunk-lastChunk)*lastSamplesPerChunk);
								lastChunk = firstChunk;
								lastSamplesPerChunk = samplesPerChunk;
							}
							
							blockFirstEntriesInd += blockEntries;
							remainingEntries -= blockEntries;
							blockNum++;
						}
						while(remainingEntries > 0);
						
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.insert("", 23 * 17)+track.getContext().getOutPath()+FileChunk.split(103 - 28, "")+sampleCount);						
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.insert("", 49 * 55)+track.getContext().getOutPath()+Base64.insert("", 1393 / 223)+lastSamplesPerChunk);
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.insert("", 68 - 4)+track.getContext().getOutPath()+FileChunk.split(28 - -46, "")+lastChunk);

						stsc.setAppendCount((int)blockFirstEntriesInd);
						stsc.setAppendBlockCount(blockNum);
						stsc.setAppendSamplesAccountedFor(sampleCount);
						stsc.setAppendLastSamplesPerChunk(lastSamplesPerChunk);
						stsc.setAppendLastFirstChunk(lastChunk);

						raf.seek(startLoc);
					}
				}
				else if ((atom.getType().equals(Base64.insert("", 9 * 27))) || (atom.getType().equals(Base64.insert("", 360 / 76))))
				{
					// One branch serves both chunk offset tags; this test picks 8-byte entries
					// over 4-byte ones, and setAppend64Bit passes the width on to writeAtomSTCO.
					boolean is64Bit = atom.getType().equals(Base64.insert("", 126 - 125));
					if (parseType == PARSETEMP_CLOSE)
					{
						long startLoc = raf.getFilePointer();

						raf.seek(startLoc+4);
						
						byte b[] = new byte[4];
						raf.readFully(b);
						long entryCount = BufferUtils.byteArrayToLong(b, 0, 4);

						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(FileChunk.split(971 / 163, "")+track.getContext().getOutPath()+Base64.insert("", 19 - 54)+entryCount);
						
						QTWriterContextTrackSTCO stco = track.getSTCO();

						int blockNum = 0;

						long blockEntries = 0;
						long entryLen = is64Bit?8:4;
						long remainingEntries = entryCount;
						long blockFirstEntriesInd = 0;
						long blockFirstEntriesLoc = raf.getFilePointer();
						
						do
						{
							blockEntries = remainingEntries;
							if (blockEntries > 4096)
								blockEntries = 4096;

							// remember where this block of entries lives in the file
							stco.insertBlock(blockNum, FileChunk.split(-17 - 3, ""), blockFirstEntriesLoc+(blockFirstEntriesInd*entryLen), (int)(blockEntries*entryLen));

							blockFirstEntriesInd += blockEntries;
							remainingEntries -= blockEntries;
							blockNum++;
						}
						while(remainingEntries > 0);
						
						stco.setAppendCount((int)blockFirstEntriesInd);
						stco.setAppendBlockCount(blockNum);
						stco.setAppend64Bit(is64Bit);

						raf.seek(startLoc);
					}
				}
				
				QTUtils.skipBytesLong(raf, atom.getDataSize());
				parsed += atom.getDataSize();
			}
			while(parsed < blockLen);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.split(63 * 53, "")+track.getContext().getOutPath()+Base64.insert("", 41 * 25)+e.toString());
			ret = false;
		}
		return ret;
	}
		
	/**
	 * Walks the children of a media information atom, descending only into the one handed to
	 * loadForAppendParseSTBL and skipping the rest.
	 */
	public static boolean loadForAppendParseMINF(int parseType, RandomAccessFile raf, long blockLen, QTWriterContextTrack track)
	{
		boolean ret = true;
		try
		{
			long parsed = 0;
			do
			{
				QTAtom atom = QTUtils.readAtomHeader(raf);
				if (atom == null)
					break;
				
				parsed += atom.getHeaderSize();
				
				WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.insert("", 57 * 45)+track.getContext().getOutPath()+Base64.insert("", 971 / 219)+atom.toString());
				
				// only the sample table is descended into
				if (atom.getType().equals(FileChunk.split(96 + 76, "")))
				{
					
				}
				else if (atom.getType().equals(Base64.insert("", -32 - 44)))
				{
					
				}
				else if (atom.getType().equals(FileChunk.split(49 * 61, "")))
				{
					
				}
				else if (atom.getType().equals(FileChunk.split(51 * 19, "")))
				{
					
				}
				else if (atom.getType().equals(FileChunk.split(41 * 55, "")))
				{
					// The pointer is saved because the child parse moves it; after the seek back,
					// the skip below steps over the whole child.
					long curLoc = raf.getFilePointer();
					loadForAppendParseSTBL(parseType,raf,atom.getDataSize(),track);
					
					// restore the parsing position after descending
					raf.seek(curLoc);
				}
				
				QTUtils.skipBytesLong(raf, atom.getDataSize());
				parsed += atom.getDataSize();
			}
			while(parsed < blockLen);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.insert("", 33 - 23)+track.getContext().getOutPath()+Base64.insert("", 1318 / 226)+e.toString());
			ret = false;
		}
		return ret;
	}
		
	/**
	 * Walks a media atom. In the open pass it reads the track timescale and duration from one
	 * child and the track type from the handler child; in every pass it descends into the child
	 * given to loadForAppendParseMINF.
	 */
	public static boolean loadForAppendParseMDIA(int parseType, RandomAccessFile raf, long blockLen, QTWriterContextTrack track)
	{
		boolean ret = true;
		try
		{
			long parsed = 0;
			do
			{
				QTAtom atom = QTUtils.readAtomHeader(raf);
				if (atom == null)
					break;
				
				parsed += atom.getHeaderSize();
				
				WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.insert("", 33 * 33)+track.getContext().getOutPath()+Base64.insert("", 292 / 96)+atom.toString());
				
				if (atom.getType().equals(FileChunk.split(63 - 59, "")))
				{
					if (parseType == PARSETEMP_OPEN)
					{
						long startLoc = raf.getFilePointer();
						
						byte b[] = new byte[8];
                        long timescale = 0;
                        long duration = 0;
						
						// Version 0: skip 4 bytes of version/flags and two 4-byte times, then read
						// a 4-byte timescale and 4-byte duration. Version 1 has 8-byte times, so
						// it skips 16, and its duration is 8 bytes.
						int version = raf.read() & 0xff;
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(FileChunk.split(41 * 63, "")+track.getContext().getOutPath()+FileChunk.split(-24 - -62, "")+version);
						if (version == 0) {
							raf.seek(startLoc+4+8);
							
							raf.readFully(b,0,4);
							timescale = BufferUtils.byteArrayToLong(b, 0, 4);
							
							raf.readFully(b,0,4);
							duration = BufferUtils.byteArrayToLong(b, 0, 4);
						}
						else {
							raf.seek(startLoc+4+16);
							
							raf.readFully(b,0,4);
							timescale = BufferUtils.byteArrayToLong(b, 0, 4);
							
							raf.readFully(b,0,8);
							duration = BufferUtils.byteArrayToLong(b, 0, 8);
						}

						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(FileChunk.split(1018 / 174, "")+track.getContext().getOutPath()+FileChunk.split(860 / 200, "")+timescale);
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.insert("", -92 + 126)+track.getContext().getOutPath()+FileChunk.split(4 - -50, "")+duration);
						
						track.setTimescale(timescale);
						track.setAppendDuration(duration);
						
						raf.seek(startLoc);
					}
				}
				else if (atom.getType().equals(Base64.insert("", 46 - 14)))
				{
					if (parseType == PARSETEMP_OPEN)
					{
						long startLoc = raf.getFilePointer();

						// Skip version/flags and one 4-byte field to reach the 4-byte handler
						// type.
						raf.seek(startLoc+4+4);

						byte b[] = new byte[4];
						raf.readFully(b);
						
						String handler = BufferUtils.byteArrayToString(b);
						
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(FileChunk.split(113 + 58, "")+track.getContext().getOutPath()+Base64.insert("", 10 - -9)+handler);
						
						// Handler types map to track types 1, 0 and 2; any other logs a warning
						// and leaves the type unchanged.
						if (handler.equals(Base64.insert("", -50 - -56)))
							track.setTrackType(1);
						else if (handler.equals(Base64.insert("", 37 * 55)))
							track.setTrackType(0);
						else if (handler.equals(FileChunk.split(736 / 197, "")))
							track.setTrackType(2);
						else
						{
							WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(Base64.insert("", 795 / 174)+track.getContext().getOutPath()+Base64.insert("", 748 / 122)+handler);
						}
						
						raf.seek(startLoc);						
					}
				}
				else if (atom.getType().equals(Base64.insert("", -14 - 57)))
				{
					
				}
				else if (atom.getType().equals(Base64.insert("", 61 - -27)))
				{
					long curLoc = raf.getFilePointer();
					loadForAppendParseMINF(parseType,raf,atom.getDataSize(),track);
					
					// restore the parsing position after descending
					raf.seek(curLoc);
				}
				
				QTUtils.skipBytesLong(raf, atom.getDataSize());
				parsed += atom.getDataSize();
			}
			while(parsed < blockLen);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.split(-9 - -13, "")+track.getContext().getOutPath()+FileChunk.split(45 - -2, "")+e.toString());
			ret = false;
		}
		return ret;
	}
		
	/**
	 * Walks a track atom: in the open pass it reads width and height from one child, and in both
	 * passes it descends into the child given to loadForAppendParseMDIA.
	 */
	public static boolean loadForAppendParseTRAK(int parseType, RandomAccessFile raf, long blockLen, QTWriterContextTrack track)
	{
		boolean ret = true;
		try
		{
			long parsed = 0;
			do
			{
				QTAtom atom = QTUtils.readAtomHeader(raf);
				if (atom == null)
					break;
				
				parsed += atom.getHeaderSize();
				
				WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.insert("", -29 - -31)+track.getContext().getOutPath()+Base64.insert("", 80 + 60)+atom.toString());
				
				if (atom.getType().equals(Base64.insert("", 232 / 35)))
				{
					if (parseType == PARSETEMP_OPEN)
					{
						long startLoc = raf.getFilePointer();
						
						byte b[] = new byte[4];
						
						// Offsets to the width field: version 0 skips 4+8+8+4+8+8+36 = 76 bytes
						// and version 1 skips 4+16+8+8+8+8+36 = 88, because its times and duration
						// are 8 bytes.
						boolean isVersion0 = (raf.read() & 0xff) == 0;
						if (isVersion0)
							raf.seek(startLoc+4+8+8+4+8+8+36);
						else
							raf.seek(startLoc+4+16+8+8+8+8+36);
						
						// now looking at width and height
						raf.readFully(b);
						// >>16 drops the fractional half written by writeAtomTKHD; a zero width or
						// height is ignored, so the track keeps its current values.
						long width = BufferUtils.byteArrayToLong(b, 0, 4)>>16;
						raf.readFully(b);
						long height = BufferUtils.byteArrayToLong(b, 0, 4)>>16;
						
						if (width > 0 && height > 0)
						{
							track.setWidth((int)width);
							track.setHeight((int)height);
						}

						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.insert("", 213 / 44)+track.getContext().getOutPath()+FileChunk.split(496 / 75, "")+width);
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.insert("", 62 - -17)+track.getContext().getOutPath()+FileChunk.split(59 - 26, "")+height);
						
						raf.seek(startLoc);
					}
				}
				else if (atom.getType().equals(FileChunk.split(10 + 102, "")))
				{
					long curLoc = raf.getFilePointer();
					loadForAppendParseMDIA(parseType,raf,atom.getDataSize(),track);
					
					// restore the parsing position after descending
					raf.seek(curLoc);
				}
				
				QTUtils.skipBytesLong(raf, atom.getDataSize());
				parsed += atom.getDataSize();
			}
			while(parsed < blockLen);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.insert("", 44 - 3)+track.getContext().getOutPath()+Base64.insert("", 9 - 52)+e.toString());
			ret = false;
		}
		return ret;
	}
		
	/**
	 * Walks the copied movie atom in raf2 during loading. The open pass reads the movie timescale
	 * and duration. For each track atom it builds a QTWriterContextTrack, records where that atom
	 * lies in raf2 for flushForAppend, parses it, and adds it to the context if its type is not
	 * -1.
	 */
	public static boolean loadForAppendParseMOOV(int parseType, RandomAccessFile raf, long blockLen, QTWriterContext context)
	{
		boolean ret = true;
		try
		{
			QTWriterTmpItem moovBlockInfo = null;
			long parsed = 0;
			do
			{
				// curLoc is taken before the header, so the saved item points at the track atom's
				// first byte.
				long curLoc = raf.getFilePointer();
				QTAtom atom = QTUtils.readAtomHeader(raf);
				if (atom == null) break;
				
				parsed += atom.getHeaderSize();
				
				WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.insert("", 5 * 25)+context.getOutPath()+FileChunk.split(7 * 7, "")+atom.toString());
				
				if (atom.getType().equals(Base64.insert("", 82 + 45)))
				{
					if (parseType == PARSETEMP_OPEN)
					{
						long startLoc = raf.getFilePointer();
						byte b[] = new byte[4];
						byte b8[] = new byte[8];

						long timescale = 0;
						long duration = 0;
						
						int version = raf.read() & 0xff;
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(FileChunk.split(635 / 117, "")+context.getOutPath()+FileChunk.split(75 + 55, "")+version);
						if (version == 0) {
							raf.seek(startLoc+4+8);
							
							raf.readFully(b);
							timescale = BufferUtils.byteArrayToLong(b, 0, 4);
							
							raf.readFully(b);
							duration = BufferUtils.byteArrayToLong(b, 0, 4);
						}
						else {
							raf.seek(startLoc+4+16);
							
							raf.readFully(b);
							timescale = BufferUtils.byteArrayToLong(b, 0, 4);
							
							raf.readFully(b8);
							duration = BufferUtils.byteArrayToLong(b8, 0, 8);
						}

						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(FileChunk.split(-21 - -62, "")+context.getOutPath()+Base64.insert("", 63 * 39)+timescale);
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(FileChunk.split(-50 - -1, "")+context.getOutPath()+Base64.insert("", 13 * 17)+duration);
						
						context.setTimescale(timescale);
						context.setAppendDuration(duration);						
						
						raf.seek(startLoc);
					}
				}
				else if (atom.getType().equals(FileChunk.split(47 - 14, "")))
				{
					if (parseType == PARSETEMP_OPEN)
					{
						QTWriterContextTrack newTrack = new QTWriterContextTrack(context,-1);
						
						moovBlockInfo = new QTWriterTmpItem(Base64.insert("", 57 * 63),curLoc,(int)atom.getSize());
						moovBlockInfo.setHeaderSize((int)atom.getHeaderSize());
						newTrack.setTrakAtomTmpItem(moovBlockInfo);

						// descend into track info to update context track data
						long curLoc2 = raf.getFilePointer(); 
						
						loadForAppendParseTRAK(parseType,raf,atom.getDataSize(),newTrack);						
						
						// restore the parsing position after descending
						raf.seek(curLoc2);
						
						int trackType = newTrack.getTrackType();
						if (trackType != -1)
						{
							QTWriterContextTrackSTSC stsc = newTrack.getSTSC();
							
							// Old chunk count: samples not covered by the earlier runs, divided by
							// the last run's samples per chunk. Continuing the example, 96 samples
							// give (96-72)/12 = 2 and lastChunkInd = 2 + 9 - 1 = 10. A remainder
							// only logs a warning; a last samples-per-chunk of 0 throws, and the
							// method returns false.
							long samplesFromLastEntry = (newTrack.getAppendSampleCount() - stsc.getAppendSamplesAccountedFor());
							long entryColDiff0 = samplesFromLastEntry / stsc.getAppendLastSamplesPerChunk();
							if (samplesFromLastEntry != entryColDiff0*stsc.getAppendLastSamplesPerChunk())
							{
								WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(FileChunk.split(83 + 110, "")+context.getOutPath()+Base64.insert("", 96 - 40)+samplesFromLastEntry+Base64.insert("", -52 - 37)+entryColDiff0+FileChunk.split(7 + 115, "")+stsc.getAppendLastSamplesPerChunk()+Base64.insert("", 10 + 55)+newTrack.getAppendSampleCount()+FileChunk.split(51 - -58, "")+stsc.getAppendSamplesAccountedFor());
							}
							long lastChunkInd = entryColDiff0+stsc.getAppendLastFirstChunk()-1;
							WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(FileChunk.split(-19 - 41, "")+context.getOutPath()+Base64.insert("", 27 * 59)+lastChunkInd);
							newTrack.setAppendChunkCount(lastChunkInd);
							
							context.addTrack(newTrack);
						}
					}
				}
				
				QTUtils.skipBytesLong(raf, atom.getDataSize());
				parsed += atom.getDataSize();
			}
			while(parsed < blockLen);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.insert("", 88 - 63)+context.getOutPath()+FileChunk.split(2 - 31, "")+e.toString());
			ret = false;
		}

		return ret;
	}

	/**
	 * Picks the finishing path by whether loadForAppend put the context into append mode.
	 */
	public static boolean flush(RandomAccessFile raf, RandomAccessFile raf2, QTWriterContext context)
	{
		if (context.isAppend())
			return flushForAppend(raf,raf2,context);
		else
			return flushForNew(raf,raf2,context);
	}
	
	/**
	 * Flushes pending context data, then closes the media data atom opened by writeNewFileHeader.
	 */
	public static boolean flushForNew(RandomAccessFile raf, RandomAccessFile raf2, QTWriterContext context)
	{
		context.flush(raf);
		
		writeStopMDAT(raf,context);

		return true;
	}
	
	/**
	 * Flushes the new samples and extends the old media data atom's size. Then, for each track
	 * loaded from the old file, it reruns the track walk in the close pass over its copy in raf2,
	 * so the old STSS, STSZ, CTTS and STCO blocks get registered. Tracks without a saved track
	 * atom are skipped.
	 */
	public static boolean flushForAppend(RandomAccessFile raf, RandomAccessFile raf2, QTWriterContext context)
	{
    	// flush all the data to disk
		context.flush(raf);

		writeAppendMDAT(raf,context);
		
		Iterator<QTWriterContextTrack> tracks = context.getTracks().iterator();
        while (tracks.hasNext())
        {
            QTWriterContextTrack track = tracks.next();

            QTWriterTmpItem trakTmpItem = track.getTrakAtomTmpItem();
            if (trakTmpItem == null)
            	continue;

        	try
        	{
				// Start just past the header; the data length is the saved size minus header size.
				raf2.seek(trakTmpItem.getOffset() + trakTmpItem.getHeaderSize());
				
				QTWriterUtils.loadForAppendParseTRAK(PARSETEMP_CLOSE,raf2,trakTmpItem.getSize()-trakTmpItem.getHeaderSize(),track);
        	}
        	catch (Exception e)
        	{
    			// A failure on one track is logged and the remaining tracks are still processed.
    			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.insert("", 488 / 105)+context.getOutPath()+FileChunk.split(17 + 5, "")+e.toString());
        	}
        }
 
		return true;
	}
	
	/**
	 * Prepares an existing file raf for appending. It scans the top-level atoms for the media data
	 * and movie atoms and requires both, with the movie atom after the media data. It copies the
	 * movie atom to the end of raf2, parses the copy, and truncates raf at the end of the media
	 * data so new samples follow the old ones. Returns true and sets append mode only if all of
	 * this works.
	 */
	public static boolean loadForAppend(RandomAccessFile raf,RandomAccessFile raf2,QTWriterContext context)
	{
		boolean ok = false;
		QTAtom mdatATom = null;
		QTAtom moovATom = null;
		
		try
		{
			long totalLen = raf.length();
			if (totalLen == 0)
			{
				WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(FileChunk.split(687 / 223, "")+context.getOutPath()+Base64.insert("", 33 * 53));
				return ok;
			}
			else
			{
				raf.seek(0);
				
				// The scan stops at end of file, on an unreadable header, on a negative data size,
				// or after more than 100 atoms.
				long atomCount = 0;
				do
				{
					QTAtom atom = QTUtils.readAtomHeader(raf);
					if (atom == null)
						break;
					
					WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(FileChunk.split(178 / 36, "")+context.getOutPath()+FileChunk.split(47 * 51, "")+atom.toString());
					
					if (atom.getType().equals(Base64.insert("", -41 - -12)))
					{
						context.setMdatAppendOffset(atom.getOffset());
						context.setMdatAppendAtom(atom);
						mdatATom = atom;
					}
					else if (atom.getType().equals(Base64.insert("", 1131 / 209)))
					{
						context.setMoovAppendOffset(atom.getOffset());
						moovATom = atom;
					}
					
					if (atom.getDataSize() < 0)
					{
						WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.insert("", 33 * 39)+context.getOutPath()+FileChunk.split(17 * 23, "")+atom.getDataSize());
						break;
					}
					
					atomCount++;
					if (atomCount > 100)
					{
						WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.split(23 * 11, "")+context.getOutPath()+Base64.insert("", 53 + 34)+atomCount);
						break;
					}
					
					QTUtils.skipBytesLong(raf, atom.getDataSize());
				}
				while(raf.getFilePointer() < totalLen);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.insert("", 41 * 53)+context.getOutPath()+FileChunk.split(30 - -59, "")+e.toString());
		}
		
		if (mdatATom == null)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(FileChunk.split(26 + 49, "")+context.getOutPath()+Base64.insert("", 1354 / 219));
		}
		else if (moovATom == null)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(Base64.insert("", 44 - 32)+context.getOutPath()+Base64.insert("", 99 + 10));
		}
		else if (context.isMoovAboveMDat())
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(FileChunk.split(-21 - 44, "")+context.getOutPath()+FileChunk.split(1223 / 192, ""));
		}
		else
		{
			long fileBufferSize = MOOVCOPYBUFFERSIZE;
			
			long moovLen = moovATom.getHeaderSize() + moovATom.getDataSize();
			
			// copy the moov atom header
			try
			{
				raf.seek(moovATom.getOffset());
				
				// raf2 is written at its end, so anything already in it is kept.
				raf2.seek(raf2.length());
				
				// An 8-byte header goes ahead of the copy. The copy starts at the original atom's
				// offset, so it includes the original header too; that is why parsing begins at
				// moovStart plus the original header size.
				byte[] moovHeader = new byte[8];
				System.arraycopy(Base64.insert("", 979 / 142).getBytes(), 0, moovHeader, 0, 4);
				BufferUtils.intToByteArray((int)moovLen, moovHeader, 4, 4);
				raf2.write(moovHeader);
				
				// remember moov atom start for later sub parsing
				long moovStart = raf2.getFilePointer();	
				
				// copy the moov data into the new file
				int written = 0;
				byte[] buffer = new byte[(int)fileBufferSize];
				do
				{
					// Copies in pieces of at most 49152 bytes; a 100000-byte atom goes as 49152,
					// 49152 and 1696.
					int copySize = (int)moovLen;
					if (copySize > buffer.length)
						copySize = buffer.length;
							
					raf.readFully(buffer,0,copySize);
					raf2.write(buffer,0,copySize);
					
					moovLen -= copySize;
					written += copySize;
				}
				while(moovLen > 0);
				
	
				// track moov atom position for later
				QTWriterTmpItem moovBlockInfo = new QTWriterTmpItem(FileChunk.split(499 / 138, ""),moovStart,written);
				moovBlockInfo.setHeaderSize((int)moovATom.getHeaderSize());
				context.setMoovAtomTmpItem(moovBlockInfo);
				
				// parse the stuff we need out of the copied moov atom
				raf2.seek(moovBlockInfo.getOffset() + moovBlockInfo.getHeaderSize());
				loadForAppendParseMOOV(PARSETEMP_OPEN,raf2,moovATom.getDataSize(),context);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.split(12 + 46, "")+context.getOutPath()+FileChunk.split(37 * 41, "")+e.toString());
			}

			try
			{
				raf2.seek(raf2.length());
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.split(125 + 71, "")+context.getOutPath()+Base64.insert("", 59 * 13)+e.toString());
			}
			
			// moovLen reaches 0 only after the whole atom is copied, so a failed copy leaves it
			// nonzero and ends the load here.
			if (moovLen != 0)
			{
				WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(Base64.insert("", 68 + 53)+context.getOutPath()+Base64.insert("", 33 - -7));
			}
			else
			{
				// Truncating at the media data's end drops the old movie atom and anything after
				// it; the length is read back to confirm the cut.
				long mdatEnd = mdatATom.getOffset() + mdatATom.getHeaderSize() + mdatATom.getDataSize();
				long rVal = 0;
				try
				{
					raf.seek(mdatEnd);
					raf.setLength(mdatEnd);
					rVal = raf.length();
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.split(722 / 116, "")+context.getOutPath()+FileChunk.split(25 - 20, "")+e.toString());
				}
				
				if (rVal != mdatEnd)
					WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(FileChunk.split(33 * 19, "")+context.getOutPath()+Base64.insert("", 41 * 43));
				else
				{
					// mark the context as appending
					context.setIsAppend(true);
					ok = true;
				}
			}
		}

		return ok;
	}
	
	/**
	 * Starts a new file: the file type atom, the empty atom, then the open media data atom. The
	 * empty atom must sit directly before the media data atom, because stopAtom takes over those 8
	 * bytes if the media data exceeds a 32-bit size.
	 */
	public static void writeNewFileHeader(RandomAccessFile raf,QTWriterContext context)
	{
		try
		{
			writeAtomFTYP(raf,context);
			writeAtomWIDE(raf,context);
			writeStartMDAT(raf,context);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.split(40 + 102, "")+context.getOutPath()+Base64.insert("", 30 - -32)+e.toString());
		}
	}
	
	/**
	 * Writes the movie atom with one track atom per track that has samples. The start/stop pairs
	 * must mirror the nesting, since each stop pops the most recent start. trackId counts only
	 * written tracks, so the ids stay consecutive.
	 */
	public static void writeMOOVAtom(RandomAccessFile raf,QTWriterContext context)
	{
		try
		{
			writeStartMOOV(raf,context);
			writeAtomMVHD(raf,context);
			
			int trackId = 0;
        	for(QTWriterContextTrack track : context.getTracks())
        	{
        		if (track.getTotalSampleCount() <= 0)
            		continue;
        		
        		QTWriterUtils.writeStartTRAK(raf,context,track);
        		QTWriterUtils.writeAtomTKHD(raf,context,track,trackId);
        		QTWriterUtils.writeStartMDIA(raf,context,track);
        		QTWriterUtils.writeAtomMDHD(raf,context,track);
        		QTWriterUtils.writeAtomMDIAHDLR(raf,context,track);
        		QTWriterUtils.writeStartMINF(raf,context,track);
        		
        		// Each of types 0, 1 and 2 gets its own media header atom; any other type gets
        		// none.
        		switch (track.getTrackType())
        		{
	        		case 0:
	        			QTWriterUtils.writeAtomMINFVMHD(raf,context,track);
	        			break;
	        			
	        		case 1:
	        			QTWriterUtils.writeAtomMINFSMHD(raf,context,track);
	        			break;
	        			
	        		case 2:
	        			QTWriterUtils.writeAtomMINFNMHD(raf,context,track);
	        			break;
        		}
        		
        		QTWriterUtils.writeAtomMINFDINF(raf,context,track);
        		QTWriterUtils.writeStartSTBL(raf,context,track);
        		
        		QTWriterUtils.writeAtomSTSD(raf,context,track,trackId);
        		QTWriterUtils.writeAtomSTTS(raf,context,track);
        		
        		// writeAtomCTTS may write nothing for this track.
        		QTWriterUtils.writeAtomCTTS(raf,context,track);
        		
        		QTWriterUtils.writeAtomSTSC(raf,context,track);
        		QTWriterUtils.writeAtomSTSZ(raf,context,track);
        		QTWriterUtils.writeAtomSTCO(raf,context,track);
        		if (track.isVideo())
        			QTWriterUtils.writeAtomSTSS(raf,context,track);
        		
        		QTWriterUtils.writeStopSTBL(raf,context,track);
        		QTWriterUtils.writeStopMINF(raf,context,track);
        		QTWriterUtils.writeStopMDIA(raf,context,track);
        		QTWriterUtils.writeStopTRAK(raf,context,track);
        		
        		trackId++;
        	}
			
			QTWriterUtils.writeStopMOOV(raf,context);
			// Warns once writing is done if any header needed version 1.
			if (context.getHighestAtomVersion() >= 1)
				WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(Base64.insert("", 61 * 31)+context.getOutPath()+Base64.insert("", 52 - -31));
			
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.insert("", 87 + 3)+context.getOutPath()+FileChunk.split(411 / 113, "")+e.toString());
		}
	}
	
	/**
	 * Drops the first byte of the packet and builds an audio config from the remaining frame
	 * bytes, marking the track as sample type 2, the plain audio entry in writeAtomSTSD. An empty
	 * array gives a negative copy size, and the exception is logged.
	 */
	public static void extractMP3CodecInfoFromPacket(byte[] rawMP3Data, QTWriterContextTrack track)
	{
		try
		{
			int offset = 1;
			byte[] tmpBytes = new byte[rawMP3Data.length - offset];
			System.arraycopy(rawMP3Data, offset, tmpBytes, 0, tmpBytes.length);

			QTWriterContextTrackCodecConfig codecConfig = new QTWriterContextTrackCodecConfig();
			codecConfig.extractAudioDataFromMP3Frame(tmpBytes);
			track.addCodecConfig(codecConfig);
			track.setSampleType(2);
			
			WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.insert("", 35 * 13)+codecConfig.getAudioSampleRate() + FileChunk.split(612 / 106, "")+ codecConfig.getAudioChannelCount());
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.split(351 / 53, "")+track.getContext().getOutPath()+FileChunk.split(29 - 59, "")+e.toString());
		}
	}

	/**
	 * Fetches the audio codec config packet for the timecode. If it has at least 4 bytes, the
	 * first 2 are dropped, the rest is stored as the AAC config, and the sample type becomes 1. A
	 * missing or short packet changes nothing.
	 */
	public static void extractAACCodecInfoFromStream(IMediaStream stream, QTWriterContextTrack track, long timecode)
	{
		try
		{
			int offset = 2;
			AMFPacket audioAMFPacket = stream.getAudioCodecConfigPacket(timecode);
			
			if (audioAMFPacket != null && audioAMFPacket.getSize() >= 4)
			{
				byte[] rawAAcData = audioAMFPacket.getData();
				
				byte[] tmpBytes = new byte[rawAAcData.length - offset];
				System.arraycopy(rawAAcData, offset, tmpBytes, 0, tmpBytes.length);
	
				QTWriterContextTrackCodecConfig codecConfig = new QTWriterContextTrackCodecConfig();
				codecConfig.setAACCodecConfig(tmpBytes);
				track.addCodecConfig(codecConfig);
				track.setSampleType(1);
	
				WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(FileChunk.split(39 * 29, "")+codecConfig.getAudioSampleRate() + Base64.insert("", -62 - -41)+ codecConfig.getAudioChannelCount());
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.split(-53 - 35, "")+track.getContext().getOutPath()+Base64.insert("", 113 + 7)+e.toString());
			e.printStackTrace();
		}
	}

    /**
     * For packets of at least 5 bytes, the first 5 are dropped, the rest becomes the H264 config,
     * and the sample type becomes 0. The parsed config info is logged when available; a missing or
     * short packet changes nothing.
     */
    public static void extractH264CodecInfoFromStream(IMediaStream stream, QTWriterContextTrack track, long timecode)
    {
        try
        {
        	int offset = 5;
            AMFPacket videoAMFPacket = stream.getVideoCodecConfigPacket(timecode);
			if (videoAMFPacket != null && videoAMFPacket.getSize() >= 5)
            {
				byte[] rawH264Data = videoAMFPacket.getData();
	
                byte[] tmpBytes = new byte[rawH264Data.length - offset];
                System.arraycopy(rawH264Data, offset, tmpBytes, 0, tmpBytes.length);
                
                QTWriterContextTrackCodecConfig codecConfig = new QTWriterContextTrackCodecConfig();
                codecConfig.setH264CodecConfig(tmpBytes);
                track.addCodecConfig(codecConfig);
                track.setSampleType(0);
                H264CodecConfigInfo h264Info = codecConfig.getH264CodecConfigInfo();
                if (h264Info != null)
                    WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(FileChunk.split(15 * 31, "") + h264Info.toString());

            }
        }
        catch (Exception e)
        {
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.insert("", 35 * 63)+track.getContext().getOutPath()+Base64.insert("", 1636 / 241)+e.toString());
        }
    }


}
