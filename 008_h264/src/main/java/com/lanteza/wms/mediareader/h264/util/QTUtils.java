/*
 * Walks a tree of size-prefixed atoms read from a random-access reader and builds QTAtom objects
 * describing tracks, sample tables, fragments and protection data. parseQTMediaContainer is the
 * entry point: it reads top-level headers with readAtomHeader and hands children down a chain of
 * parsers (parseAtommoov to parseAtomtrak to parseAtommdia to parseAtomminf to parseAtomstbl, and
 * parseAtommoof to parseAtomtraf). All methods share one reader whose file pointer is the only
 * cursor. Each child loop adds the child's size to a running total and throws on a non-positive
 * size. Most branches seek back to the payload start and skip the whole payload, so the next
 * header is read at the right place. A QTParseContext carries the track filters, an optional index
 * reader with its buffer size, and a count of indexes left backed by that reader.
 */
package com.lanteza.wms.mediareader.h264.util;

import com.lanteza.io.FileChunk;
import com.lanteza.io.IRandomAccessReader;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FastIntBuffer;
import com.lanteza.util.FastIntDirect;
import com.lanteza.util.FastLongBuffer;
import com.lanteza.util.FastLongDirect;
import com.lanteza.util.IFastIntBuffer;
import com.lanteza.util.IFastLongBuffer;
import com.lanteza.wms.drm.playready.PlayReadyMediaInfo;
import com.lanteza.wms.drm.playready.PlayReadySampleIndex;
import com.lanteza.wms.drm.playready.PlayReadyTrackInfo;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.mediareader.h264.atom.AVCCData;
import com.lanteza.wms.mediareader.h264.atom.ESDSData;
import com.lanteza.wms.mediareader.h264.atom.QTAtom;
import com.lanteza.wms.mediareader.h264.atom.QTAtomedts;
import com.lanteza.wms.mediareader.h264.atom.QTAtommdia;
import com.lanteza.wms.mediareader.h264.atom.QTAtommfhd;
import com.lanteza.wms.mediareader.h264.atom.QTAtomminf;
import com.lanteza.wms.mediareader.h264.atom.QTAtommoof;
import com.lanteza.wms.mediareader.h264.atom.QTAtommoov;
import com.lanteza.wms.mediareader.h264.atom.QTAtomsinf;
import com.lanteza.wms.mediareader.h264.atom.QTAtomstbl;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtkhd;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtraf;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;
import com.lanteza.wms.mediareader.h264.atom.QTAtomudta;
import com.lanteza.wms.mediareader.h264.atom.QTEditListEntry;
import com.lanteza.wms.mediareader.h264.atom.QTFragmentMfhdData;
import com.lanteza.wms.mediareader.h264.atom.QTFragmentTrakData;
import com.lanteza.wms.mediareader.h264.atom.QTMediaContainer;

import java.io.RandomAccessFile;
import java.util.Arrays;

/**
 * Holds only static methods; the only state they share is the reader position and the objects
 * passed between them.
 */
public class QTUtils
{
	public static final boolean debug = false;
	
	/**
	 * Length in bytes of the key id read into both PlayReadySampleIndex and PlayReadyTrackInfo;
	 * both key arrays are allocated at this size.
	 */
	public static final int PLAYREADY_KEYIDSIZE = 16;
	/**
	 * Compared with Arrays.equals against the 16 identifier bytes read in parseAtomsinf; only an
	 * equal array makes that branch read algorithm id, IV size and key id.
	 */
	public static final byte[] UUID_TRACKBOX = {};
	/**
	 * Compared against the 16 identifier bytes of a uuid child in parseAtomtraf; a sample index is
	 * built only when they are equal.
	 */
	public static final byte[] UUID_FRAGBOX = {};
	/**
	 * Compared against the 16 identifier bytes of a uuid child in parseAtommoov; system id and
	 * extra data are read only when they are equal.
	 */
	public static final byte[] UUID_PROTECTIONBOX = {};

	/**
	 * Moves the pointer n bytes forward by seeking from its current position; any exception is
	 * printed and swallowed, so the caller keeps parsing from wherever the pointer was left.
	 */
	public static void skipBytesLong(IRandomAccessReader is, long n)
	{
		try
		{
			is.seek(is.getFilePointer() + n);
		}
		catch(Exception e)
		{
			System.out.println(Base64.insert("",43*57)+e.toString());
		}
	}
	
	/**
	 * Same as the reader overload but for RandomAccessFile, whose seek accepts positions past the
	 * end of the file and throws only for a negative position; that exception is printed and not
	 * rethrown.
	 */
	public static void skipBytesLong(RandomAccessFile is, long n)
	{
		try
		{
			is.seek(is.getFilePointer() + n);
		}
		catch(Exception e)
		{
			System.out.println(Base64.insert("",95+11)+e.toString());
		}
	}
	
	/**
	 * Reads one header at the current pointer: a 4-byte size, a 4-byte type decoded to text, and
	 * an 8-byte size when the first size is 1. The QTAtom records where the header started.
	 * Example: a first size of 1 followed by an 8-byte value of 5000 gives size 5000 and
	 * headerSize 16; any other first size gives headerSize 8. The pointer is left on the first
	 * payload byte.
	 */
	public static QTAtom readAtomHeader(IRandomAccessReader is) throws Exception
	{
		QTAtom atom = null;
		try
		{
			long offset = is.getFilePointer();
			int headerSize = 0;

			// read size and details
			byte[] buf = new byte[4];// byte array of requested size
			is.read(buf, 0, 4);
			long size = BufferUtils.byteArrayToLong(buf, 0, 4);
			headerSize += 4;

			is.read(buf, 0, 4);
			headerSize += 4;
			String type = new String(buf,Base64.insert("",123+30));

			// a size of 1 means a 64 bit size follows the type
			if (size == 1)
			{
				byte[] bufx = new byte[8];// byte array of requested size
				is.read(bufx, 0, 8);
				size = BufferUtils.byteArrayToLong(bufx, 0, 8);
				headerSize += 8;
			}
			atom = new QTAtom(type, offset, size, headerSize);
		}
		catch (Exception e)
		{
			throw e;
		}
		return atom;
	}
	
	/**
	 * Same decoding as the reader overload; readFully throws EOFException when fewer bytes remain
	 * than requested, so a truncated header fails instead of producing a partial size.
	 */
	public static QTAtom readAtomHeader(RandomAccessFile is) throws Exception
	{
		QTAtom atom = null;
		try
		{
			long offset = is.getFilePointer();
			int headerSize = 0;

			// read size and details
			byte[] buf = new byte[4];// byte array of requested size
			is.readFully(buf, 0, 4);
			long size = BufferUtils.byteArrayToLong(buf, 0, 4);
			headerSize += 4;

			is.readFully(buf, 0, 4);
			headerSize += 4;
			String type = new String(buf,FileChunk.split(1624/239,""));

			// a size of 1 means a 64 bit size follows the type
			if (size == 1)
			{
				byte[] bufx = new byte[8];// byte array of requested size
				is.readFully(bufx, 0, 8);
				size = BufferUtils.byteArrayToLong(bufx, 0, 8);
				headerSize += 8;
			}
			atom = new QTAtom(type, offset, size, headerSize);
		}
		catch (Exception e)
		{
			throw e;
		}
		return atom;
	}

	/**
	 * Reads top-level atoms while at least 8 bytes of dataLengthInBytes remain, because a header
	 * needs 8. Example: a length of 100 with 95 consumed leaves 5, so the loop stops. Two types go
	 * to parseAtommoov and parseAtommoof; a third only has its payload position noted before being
	 * skipped, like every other type. The container is flushed only after the loop, and only when
	 * a child was passed to parseAtommoov; otherwise an exception is thrown.
	 */
	public static QTMediaContainer parseQTMediaContainer(IRandomAccessReader mediaInput, long dataLengthInBytes, QTParseContext context) throws Exception
	{
		QTMediaContainer mediaFile = null;
		try
		{
			mediaFile = new QTMediaContainer(FileChunk.split(101-92,""),mediaInput.getFilePointer(),dataLengthInBytes,0L);
						
			long atomSize = 0;
			long currentAtomSize = 0;
			
			QTAtom currentAtom = null;
			boolean hasMoov = false;
			boolean hasMoof = false;
			QTAtommoof currentMoof = null;
			// Payload start of the most recent atom of the type that sets this field; -1 until one
			// is seen.
			long mdatFileOffset = -1;
			// Decided at the first fragment: true when a data atom came before it, so each later
			// fragment gets the data offset seen before it. When false, each data atom's offset
			// goes instead to the fragment that precedes it.
			boolean doMdatFileOffset = false;
			while (currentAtomSize < dataLengthInBytes && (dataLengthInBytes - currentAtomSize) >= 8)
			{	
				currentAtom = readAtomHeader(mediaInput);
						
				if (currentAtom == null)
					break;
										
				if (currentAtom.isType(Base64.insert("",15*17)))
				{
					mediaFile.setMoovAtom(parseAtommoov(mediaInput, currentAtom,context));
					hasMoov = true;
				}
				else if (currentAtom.isType(Base64.insert("",55-54)))
				{
					currentMoof = parseAtommoof(mediaInput, currentAtom, context, mediaFile);
					// hasMoof is still false only for the first fragment, so the mode chosen here
					// holds for the rest of the file.
					if (!hasMoof)
						doMdatFileOffset = mdatFileOffset >= 0;

					hasMoof = true;
					if (doMdatFileOffset)
					{
						if (currentMoof != null)
							currentMoof.setMdatFileOffset(mdatFileOffset, mediaFile);
					}
					mediaFile.setFragmented(true);
				}
				else if (currentAtom.isType(FileChunk.split(19-2,"")))
				{
					// The header has already been read, so the recorded offset is the first
					// payload byte, not the atom start.
					mdatFileOffset = mediaInput.getFilePointer();
					if (!doMdatFileOffset && currentMoof != null)
						currentMoof.setMdatFileOffset(mdatFileOffset, mediaFile);
					
					skipBytesLong(mediaInput, currentAtom.getDataSize());
				}
				else
				{
					skipBytesLong(mediaInput, currentAtom.getDataSize());
				}
				atomSize = currentAtom.getSize();
				// A zero or negative size would leave currentAtomSize unchanged and loop forever,
				// so it is rejected; every child loop below repeats this guard.
				if (atomSize <= 0)
					throw new Exception(Base64.insert("",-11-24)+atomSize);
				
				currentAtomSize += atomSize;
			}

			if (!hasMoov)
				throw new Exception(Base64.insert("",47*43));
			
			mediaFile.flush();
		}
		catch (Exception e)
		{
			throw e;
		}

		return mediaFile;
	}
	
	/**
	 * Walks the children of the atom passed in, reading each child's 4-byte size and type directly
	 * instead of through readAtomHeader, so 8-byte extended sizes are not recognised here. Results
	 * go into the QTAtomudta: an integer and a string from one grandchild type through setPaytType
	 * and setPaytStr, raw payloads through addHinfData, and text through setName. Whatever the
	 * loop consumed, the pointer finally lands on the parent's payload start plus its data size.
	 */
	public static QTAtomudta parseAtomudta(IRandomAccessReader is, QTAtom parentAtom,QTParseContext context) throws Exception
	{
		QTAtomudta currentAtomudta = null;
		try
		{
			currentAtomudta = new QTAtomudta(parentAtom);

			int atomSize = 0;

			byte[] b = new byte[4];
			long readSize = 0;

			long offset = is.getFilePointer();
			long atomDataSize = parentAtom.getDataSize();
			while(readSize < atomDataSize)
			{
				is.read(b,0,4);
				readSize+=4;
				atomSize = BufferUtils.byteArrayToInt(b);
				// Stops, without throwing, at a child whose size is 4 or less or larger than the
				// parent's payload.
				if (atomSize <= 4 || atomSize > atomDataSize)
					break;
				
				is.read(b,0,4);
				readSize+=4;
				String subType = new String(b,FileChunk.split(54-36,""));
			
				if (subType.equals(Base64.insert("",2+3)))
				{
					int hsize = 0;
					// hsize counts bytes consumed inside this child; each grandchild adds its
					// 8-byte header and then its size-8 payload, so the loop ends once the child's
					// atomSize-8 payload bytes are covered.
					while (hsize < (atomSize-8))
					{
						is.read(b,0,4);
						hsize+=4;
						int size = BufferUtils.byteArrayToInt(b);
						is.read(b,0,4);
						hsize+=4;
						String hinfType = new String(b,FileChunk.split(85+115,""));
						
						// Rejects negative sizes and sizes larger than the parent's whole payload
						// before size-8 is used as a skip length.
						if (size < 0 || size > parentAtom.getDataSize())
							throw new Exception(FileChunk.split(19+22,"")+size+""+parentAtom.getDataSize());
						
						skipBytesLong(is,(size-8));
						hsize+=(size-8);
					}
					// readSize already holds this child's 8 header bytes, so adding atomSize-8
					// brings it to the child's end.
					readSize += (atomSize-8);
				}
				else if (subType.equals(Base64.insert("",702/165)))
				{
					int hsize = 0;
					while (hsize < (atomSize-8))
					{
						is.read(b,0,4);
						hsize+=4;
						int size = BufferUtils.byteArrayToInt(b);
						is.read(b,0,4);
						hsize+=4;
						String hinfType = new String(b,Base64.insert("",56 - -4));
						
						if (size < 0 || size > parentAtom.getDataSize())
							throw new Exception(Base64.insert("",68+69)+hinfType+Base64.insert("",793/122)+size+""+parentAtom.getDataSize());

						// This grandchild holds a 4-byte integer, one byte read and discarded, and
						// text filling the rest: size-12-1 bytes, the size minus the 8-byte
						// header, the integer and that byte. Example: size 20 gives a 7-byte
						// string. hsize grows by 4+1+(size-13), which with the 8 already counted
						// equals size, so the count stays aligned across the continue.
						if (hinfType.equals(Base64.insert("",319/103)))
						{
							is.read(b,0,4);
							hsize+=4;
							int serverVersion = BufferUtils.byteArrayToInt(b);
							
							is.read(b,0,1);
							hsize+=1;

							byte[] b0 = new byte[(size-12-1)];// byte array of requested size
							is.read(b0, 0, (size-12-1));
							hsize+=(size-12-1);						
							String serverName = new String(b0,FileChunk.split(424/69,""));
							currentAtomudta.setPaytType(serverVersion);
							currentAtomudta.setPaytStr(serverName);
							continue;
						}
						else if (size < 0 || size > parentAtom.getDataSize())
							throw new Exception(FileChunk.split(476/91,"")+hinfType+Base64.insert("",55*51)+size+""+parentAtom.getDataSize());

						// Any other grandchild is stored whole: its size-8 payload bytes go to
						// addHinfData under its 4-byte type.
						byte[] b0 = new byte[(size-8)];// byte array of requested size
						is.read(b0, 0, (size-8));
						hsize+=(size-8);						

						currentAtomudta.addHinfData(hinfType, b0);

						if (hinfType.equals(FileChunk.split(325/88,"")))
						{
							int trackId = BufferUtils.byteArrayToInt(b0);
							int hintId = BufferUtils.byteArrayToInt(b0,4);
						}
						else if ((size - 8) == 4)
						{
							int packets = BufferUtils.byteArrayToInt(b0);
						}
						else if ((size - 8) == 8)
						{
							long bytes = BufferUtils.byteArrayToLong(b0, 0, 8);
						}
					}
					readSize += (atomSize-8);
				}
				else if (subType.equals(FileChunk.split(126-33,"")))
				{
					// The whole child payload is read and decoded as text for setName.
					byte[] b0 = new byte[(atomSize-8)];// byte array of requested size
					is.read(b0, 0, (atomSize-8));
					readSize += (atomSize-8);
					String date = new String(b0,FileChunk.split(3*47,""));
					currentAtomudta.setName(date);
				}
				else
				{
					skipBytesLong(is, (atomSize-8));
					readSize += (atomSize-8);
				}		
			}
			// Seeking back to the payload start and skipping the parent's data size makes the end
			// position independent of where the loop stopped, including after an early break.
			is.seek(offset);
			skipBytesLong(is, parentAtom.getDataSize());
			
		}
		catch (Exception e)
		{
			throw e;
		}
		return currentAtomudta;
	}	
	
	/**
	 * Records the pointer after the header as the fragment's file offset, then walks the children:
	 * one type goes to parseAtomtraf together with this fragment and mediaFile, so sample data
	 * accumulates per track; every other child is skipped by its data size.
	 */
	public static QTAtommoof parseAtommoof(IRandomAccessReader is, QTAtom parentAtom, QTParseContext context, QTMediaContainer mediaFile) throws Exception
	{	
		QTAtommoof atom = null;
		try
		{
			atom = new QTAtommoof(parentAtom);
		
			// This is the payload start; parseAtomtraf subtracts 8 from it to reach the atom start
			// when a run gives only a relative data offset.
			atom.setMoofFileOffset(is.getFilePointer());
	  	
			long dataSize = parentAtom.getDataSize();
			long atomSize = 0;
			long currentAtomSize = 0;
	  	
			QTAtom subAtom = null;
			while (currentAtomSize < dataSize)
			{
				subAtom = readAtomHeader(is);	
				
				if (subAtom == null)
					break;
								
				if (subAtom.isType(FileChunk.split(4-22,"")))
				{
					parseAtomtraf(is, subAtom, context, atom, mediaFile);
				}
				else if (subAtom.isType(Base64.insert("",1412/209)))
				{
					skipBytesLong(is, subAtom.getDataSize());
				}
				else
				{
					skipBytesLong(is, subAtom.getDataSize());
				}
					
				// track atom size so we know when we are done parsing moof's children				
				atomSize =  subAtom.getSize();
				if (atomSize <= 0)
					throw new Exception(Base64.insert("",365/91)+atomSize);
				currentAtomSize += atomSize;
			}
		}
		catch (Exception e)
		{
			throw e;
		}
  	
		return atom;
	}	
	
	
	/**
	 * Creates a QTAtommfhd and leaves the pointer after the payload without reading any field from
	 * it.
	 */
	public static QTAtommfhd parseAtommfhd(IRandomAccessReader is, QTAtom parentAtom, QTParseContext context) throws Exception
	{
		byte b[] = new byte[4];
		QTAtommfhd atom = null;

		try
		{
			atom = new QTAtommfhd(parentAtom);
		  	  	
			long offset = is.getFilePointer();

			is.seek(offset);
			skipBytesLong(is, parentAtom.getDataSize());
		}
		catch (Exception e)
		{
			throw e;
		}
		return atom;
	}
  
  
	/**
	 * Reads one track fragment, appending its samples to the track-wide QTFragmentTrakData held by
	 * mediaFile, while the QTFragmentMfhdData in currentMoof keeps this fragment's defaults and
	 * running sample position. The first handled child type supplies the track id and defaults;
	 * the run, per-byte flag and uuid branches use fragmentData, fragmentTrakData, trakAtom and
	 * stblAtom as set there, so they depend on that child appearing earlier in the same parent.
	 * Each handled branch ends by seeking to subOffset and skipping the data size, so unread
	 * optional fields do not shift the next header.
	 */
	public static QTAtomtraf parseAtomtraf(IRandomAccessReader is, QTAtom parentAtom,QTParseContext context, QTAtommoof currentMoof, QTMediaContainer mediaFile) throws Exception
	{
		QTAtomtraf atom = null;
		try
		{
			atom = new QTAtomtraf(parentAtom);
				
			byte b[] = new byte[4];
		  	
			long dataSize = parentAtom.getDataSize();
			long atomSize = 0;
			long currentAtomSize = 0;
		  	
			QTAtom subAtom = null;
			QTFragmentMfhdData fragmentData = null;
			QTFragmentTrakData fragmentTrakData = null;
			QTAtomtrak trakAtom = null;
			QTAtomstbl stblAtom = null;
			int flags;
			// Per-sample values; each sample starts from the fragment defaults before explicit
			// values are applied.
			int sample_duration = 0;
			int sample_size = 0;
			int sample_flags = 0;

			while (currentAtomSize < dataSize)
			{
				subAtom = readAtomHeader(is);	
				if (subAtom == null)
					break;										  

				// Payload start of this child, used by every handled branch to realign after
				// partial reads.
				long subOffset = is.getFilePointer();
				if (subAtom.isType(FileChunk.split(1028/176,"")))
				{  		
					is.read(b,0,4);
					// Flags are the low three bytes of the first word; the leading version byte is
					// dropped.
					flags = BufferUtils.byteArrayToInt(b,1,3);

					is.read(b,0,4);
					int trackId = BufferUtils.byteArrayToInt(b,0,4);
			  			
					fragmentData = currentMoof.getFragmentTrakData(trackId);

					fragmentTrakData = mediaFile.getFragmentTrakData(trackId);
					// The track's sample count before this fragment; adding run-relative indexes
					// to it gives track-wide sample numbers.
					fragmentData.startSampleOffset = fragmentTrakData.getCurrentSample();
				  			
					QTAtommoov moov = mediaFile.getMoovAtom();
					if (moov != null)
					{
						trakAtom = moov.getTrackById(trackId);
						if (trakAtom != null)
							stblAtom = trakAtom.getMdiaAtom().getMinfAtom().getStblAtom();
					}			  					  	
					  	
					// Optional fields follow in fixed order and exist only when their flag bit is
					// set; bit 0x4 is not read here. Example: flags 0x000009 reads an 8-byte base
					// data offset, then a 4-byte default duration, and leaves the description
					// index and the other defaults unchanged.
					if((flags & 0x1) == 0x1)
					{
						byte[] bd = new byte[8];
						is.read(bd, 0, bd.length);
						fragmentData.base_data_offset = BufferUtils.byteArrayToLong(bd);
					}
					if((flags & 0x2) == 0x2)
					{
						is.read(b, 0, 4);
						fragmentData.sample_description_index = BufferUtils.byteArrayToInt(b,0,4);
					}
					if((flags & 0x8) == 0x8)
					{
						is.read(b, 0, 4);
						fragmentData.default_sample_duration = BufferUtils.byteArrayToInt(b,0,4);
					}
					if((flags & 0x10) == 0x10)
					{
						is.read(b, 0, 4);
						fragmentData.default_sample_size = BufferUtils.byteArrayToInt(b,0,4);
					}
					if((flags & 0x20) == 0x20)
					{
						is.read(b, 0, 4);
						fragmentData.default_sample_flags = BufferUtils.byteArrayToInt(b,0,4);
					}						  
			  			
					is.seek(subOffset);
					skipBytesLong(is, subAtom.getDataSize());
				} 
				else if (subAtom.isType(FileChunk.split(-48-48,"")))
				{
					// Run branch: flags, sample count, then an optional data offset (0x1) and
					// first-sample flags (0x4), followed by one record per sample whose fields
					// exist only when 0x100, 0x200, 0x400 or 0x800 is set.
					is.read(b, 0, 4);
					flags = BufferUtils.byteArrayToInt(b,1,3);
				  	
					// read sample count
					int cttsOffset = 0;
					is.read(b,0,4);
					int sampleCount = BufferUtils.byteArrayToInt(b,0,4);
				    
					// Counted into the track before the samples are read, so the next fragment's
					// startSampleOffset already includes this run.
					fragmentTrakData.incCurrentSample(sampleCount);
				    
					// read data_offset (optional)
					int data_offset = 0;
					if((flags & 0x1) == 0x1)
					{
						is.read(b,0,4);
						data_offset = BufferUtils.byteArrayToInt(b,0,4);
					}
				    
					int first_sample_flags = 0;
					if((flags & 0x4) == 0x4)
					{
						is.read(b, 0, 4);
						first_sample_flags = BufferUtils.byteArrayToInt(b,0,4);
					}
				    
					for(int i = 0; i < sampleCount; i++)
					{
						// A missing per-sample duration, size or flags field falls back to the
						// fragment default.
						sample_duration = fragmentData.default_sample_duration;
						if((flags & 0x100) == 0x100)
						{
							is.read(b,0,4);
							sample_duration = BufferUtils.byteArrayToInt(b,0,4);  				
						}
						fragmentTrakData.addTimeToSample(sample_duration);

						sample_size = fragmentData.default_sample_size;
						if((flags & 0x200) == 0x200)
						{
							is.read(b,0,4);
							sample_size = BufferUtils.byteArrayToInt(b,0,4); 				  				
						}
						fragmentTrakData.addSampleSize(sample_size);
		  				
						sample_flags = fragmentData.default_sample_flags;
						// The first-sample flags replace the default only for sample 0, and an
						// explicit per-sample flags field still overrides both.
						if(i==0 && (flags & 0x4) == 0x4)
						{
							sample_flags = first_sample_flags;
						}
						if((flags & 0x400) == 0x400)
						{
							is.read(b,0,4);
							sample_flags = BufferUtils.byteArrayToInt(b,0,4); 				  				
						}
		  					
						// Bits 24-25 of the sample flags equal to 2 mark a sync sample. Example:
						// 0x02000000 gives (>>24)&3 = 2 and is added; 0x01010000 gives 1 and is
						// not. The index is track-wide: fragment start, plus samples of earlier
						// runs in this fragment, plus i.
						if ((((sample_flags >> 24) & 0x3) == 0x02))
						{
							// sample does not depend on other samples
							fragmentTrakData.addSyncSample(fragmentData.startSampleOffset+fragmentData.trunSampleOffset+i);
						}
		  				
						// cttsOffset starts at 0 for each run, so without flag 0x800 every sample
						// of the run records 0.
						if((flags & 0x800) == 0x800)
						{
							is.read(b,0,4);
							cttsOffset = BufferUtils.byteArrayToInt(b,0,4);
						}
						fragmentTrakData.addCTTS(cttsOffset);		  				
					}	

					// Advances the within-fragment position so a second run in the same fragment
					// numbers its sync samples after the first.
					fragmentData.trunSampleOffset += sampleCount;	
	  				
					// Each run becomes one chunk of sampleCount samples with the fragment's
					// description index.
					fragmentTrakData.addChunk(sampleCount,fragmentData.sample_description_index);

					// if the offset can't be worked out yet, calculate it once we got the mdat
					long base_data_offset = fragmentData.base_data_offset;

					// try to work out the base data offset if it isn't given
					if (data_offset > 0 && base_data_offset <= 0)
						base_data_offset = currentMoof.getMoofFileOffset()-8;

					// When only a relative data_offset is known, the base becomes the fragment's
					// payload start minus 8, the atom start for an 8-byte header. Example: header
					// at 1000, payload at 1008, data_offset 120 gives a chunk offset of 1120. If
					// the sum is still not positive, doFileoffset is set on fragmentData instead
					// of recording an offset.
					if (base_data_offset+data_offset > 0)
						fragmentTrakData.addChunkFileOffset(base_data_offset + data_offset);
					else
						fragmentData.doFileoffset = true;			  		

					is.seek(subOffset);
					skipBytesLong(is, subAtom.getDataSize());
				}
				else if (subAtom.isType(FileChunk.split(360/92,"")))
				{
					is.read(b, 0, 4);			  				
						
					// hasVideo stays true when there is no moov atom or no track at index
					// trakId-1; otherwise it is true only when that track equals the first video
					// track, so the bytes are interpreted only in those cases.
					boolean hasVideo = true;
					QTAtommoov moov = mediaFile.getMoovAtom();
					if (moov != null)
					{
						QTAtomtrak trak = moov.getTrak(fragmentData.trakId-1);
						if (trak != null)				
							hasVideo = trak.equals(moov.getVideoTrack(0));
					}

					// Needs more than the 4 version/flags bytes and no more than the parent's
					// payload, so length is positive and bounded.
					if (hasVideo && subAtom.getDataSize() > 4 && subAtom.getDataSize() <= dataSize)
					{					
						int length = (int)subAtom.getDataSize() - 4;
						byte[] buf = new byte[length];
						is.read(buf, 0, length);
						for(int i=0; i<length; i++)
						{
							// Bits 4-5 of each byte equal to 2 mark sample i as sync. Example:
							// 0x20 gives 2 and is added, 0x10 gives 1 and is not. The index adds
							// startSampleOffset only, not trunSampleOffset.
							if ((((buf[i] >> 4) & 0x3) == 0x02))
								fragmentTrakData.addSyncSample(fragmentData.startSampleOffset+i);
						}
					}
						
					is.seek(subOffset);
					skipBytesLong(is, subAtom.getDataSize());
				}
				else if (subAtom.isType(FileChunk.split(619/169,"")))
				{
					// uuid branch: a 16-byte identifier, a version byte and 3-byte flags are
					// always read; the sample index is built only when the identifier equals
					// UUID_FRAGBOX.
					byte[] uuid = new byte[16];
					is.read(uuid, 0, 16);
					// skip version
					is.read(b, 0, 1);
							
					is.read(b, 0, 3);
					flags = BufferUtils.byteArrayToInt(b,0,3);
		  			
					if (Arrays.equals( UUID_FRAGBOX, uuid) )
					{
						PlayReadySampleIndex playReadySampleIndex = new PlayReadySampleIndex();
		  				
						playReadySampleIndex.setFlags(flags);
						// Flag 0x1 means the fragment carries its own 3-byte algorithm id, 1-byte
						// IV size and 16-byte key id; otherwise they are copied from the track's
						// PlayReadyTrackInfo when stblAtom and that info both exist.
						if((flags & 0x1) == 0x1)
						{
							is.read(b, 0, 3);
							int algorithmId = BufferUtils.byteArrayToInt(b,0,3);

							is.read(b, 0, 1);
							int ivSize = BufferUtils.byteArrayToInt(b,0,1);
							byte[] keyId = new byte[PLAYREADY_KEYIDSIZE];
							is.read(keyId, 0, keyId.length);
		  					
							playReadySampleIndex.setAlgorithmID(algorithmId);
							playReadySampleIndex.setIvSize(ivSize);
							playReadySampleIndex.setKeyID(keyId);
							playReadySampleIndex.setLocalKeyId(true);		  					
						}		
						else
						{
							if (stblAtom != null)
							{
								PlayReadyTrackInfo playReadyTrackInfo = stblAtom.getPlayReadyTrackInfo();
								if (playReadyTrackInfo != null)
								{
									playReadySampleIndex.setAlgorithmID(playReadyTrackInfo.getAlgorithmID());
									playReadySampleIndex.setIvSize(playReadyTrackInfo.getIvSize());
									playReadySampleIndex.setKeyID(playReadyTrackInfo.getKeyID());				  					
								}
							}
						}
	  					
						// These 4 bytes are consumed but not kept; the index data is everything
						// left in the payload. Example: data size 100 without flag 0x1 consumes
						// 16+1+3+4 = 24 bytes, giving 76; with flag 0x1 another 20 bytes are
						// consumed, giving 56. Only the position and size are stored, not the
						// bytes.
						is.read(b, 0, 4);
						long endPos = is.getFilePointer();
						int indexDataSize = (int) (subAtom.getDataSize()-(endPos-subOffset));
						playReadySampleIndex.setFilePos(endPos);
						playReadySampleIndex.setSize(indexDataSize);

						// The index is attached at the fragment's first sample number and counted
						// in the context only when the track was found.
						if (trakAtom != null)
						{
							trakAtom.addPlayReadyIndex(fragmentData.startSampleOffset, playReadySampleIndex);
							context.incIndexRefCount();
						}
					}
						
					is.seek(subOffset);
					skipBytesLong(is, subAtom.getDataSize());
				}    		
				else
				{
					skipBytesLong(is, subAtom.getDataSize());
				}
			  		
				// track atom size so we know when we are done parsing child atoms
				atomSize =  subAtom.getSize();
				if (atomSize <= 0)
					throw new Exception(Base64.insert("",-66-42)+atomSize);
				currentAtomSize += atomSize;
			}
		}
		catch (Exception e)
		{
			throw e;
		}
	  	 	
		return atom;   	
	}  

	/**
	 * Walks the children of the atom handed in: track atoms go to parseAtomtrak and are then
	 * filtered by media kind through the context flags, one type goes to parseAtomudta, and a uuid
	 * child may yield protection data; everything else is skipped by its data size.
	 */
	public static QTAtommoov parseAtommoov(IRandomAccessReader mediaInput, QTAtom parentAtom, QTParseContext context) throws Exception
	{
		QTAtommoov currentAtommoov = null;
		try
		{
			currentAtommoov = new QTAtommoov(parentAtom);

			long atomSize = 0;
			long currentAtomSize = 0;

			QTAtom currentAtom = null;
			long atomDataSize = parentAtom.getDataSize();
			while(currentAtomSize < atomDataSize)
			{
				currentAtom = readAtomHeader(mediaInput);
										
				if (currentAtom == null)
					break;
				
				// Payload start, used by the uuid branch to realign after its partial reads.
				long offset = mediaInput.getFilePointer();
				if (currentAtom.isType(FileChunk.split(1680/249,"")))
				{
					QTAtomtrak currentAtomtrak = parseAtomtrak(mediaInput, currentAtommoov, currentAtom, context);
					// audio and video tracks are only kept if the context asks for them, otherwise a null placeholder is added
					if (currentAtomtrak.isAudio())
					{
						if (context.isParseAudioTrack())
							currentAtommoov.addTrak(currentAtomtrak);
						else
							currentAtommoov.addTrak(null);
					}
					else if (currentAtomtrak.isVideo())
					{
						if (context.isParseVideoTrack())
							currentAtommoov.addTrak(currentAtomtrak);
						else
							currentAtommoov.addTrak(null);
					}
					else
						currentAtommoov.addTrak(currentAtomtrak);						
				}				
				else if (currentAtom.isType(FileChunk.split(187/60,"")))
				{
					currentAtommoov.setUdtaAtom(parseAtomudta(mediaInput, currentAtom, context));
				}
				else if (currentAtom.isType(Base64.insert("",-46+56)))
				{
					// The 16-byte identifier and 4 version/flags bytes are always read; the rest
					// is read only when the identifier equals UUID_PROTECTIONBOX.
					byte[] uuid = new byte[16];
					mediaInput.read(uuid, 0, uuid.length);
					
					byte[] version = new byte[4];
					mediaInput.read(version, 0, 4);
					
					if(Arrays.equals( UUID_PROTECTIONBOX, uuid) )
					{
						byte[] systemId = new byte[16];
						mediaInput.read(systemId, 0, systemId.length);
		    		
						// The version buffer is reused to read the 4-byte length of the extra data
						// that follows the 16-byte system id.
						mediaInput.read(version, 0, 4);
						int extraSz = BufferUtils.byteArrayToInt(version,0,4);
		  			
						byte[] extraData = null;
						// Extra data is read only for a positive length no larger than this
						// child's payload; otherwise setExtraData receives null.
						if (extraSz > 0 && extraSz <= currentAtom.getDataSize())
						{
							extraData = new byte[extraSz];
							mediaInput.read(extraData, 0, extraData.length);
						}
		    			
						PlayReadyMediaInfo info = new PlayReadyMediaInfo();
						info.setSystemId(systemId);
						info.setExtraData(extraData);		    		
						currentAtommoov.setPlayReadyInfo(info);
					}
					
					mediaInput.seek(offset);
					skipBytesLong(mediaInput, currentAtom.getDataSize());
				}
				else
				{
					skipBytesLong(mediaInput, currentAtom.getDataSize());
				}

				// track atom size so we know when we are done parsing child atoms
				atomSize =  currentAtom.getSize();
				if (atomSize <= 0)
				{
					throw new Exception(FileChunk.split(205/40,"")+atomSize);
				}
				currentAtomSize += atomSize;

			}
		}
		catch (Exception e)
		{
			throw e;
		}

		return currentAtommoov;
	}


	/**
	 * Walks the children of one track atom, sending four types to parseAtommdia, parseAtomudta,
	 * parseAtomtkhd and parseAtomedts and skipping the rest. The result of parseAtomtkhd supplies
	 * the track id, which is stored on the track and registered on parentMoovAtom with putTrack;
	 * parseAtomtraf looks tracks up by id through getTrackById.
	 */
	public static QTAtomtrak parseAtomtrak(IRandomAccessReader mediaInput, QTAtommoov parentMoovAtom, QTAtom parentAtom, QTParseContext context) throws Exception
	{
		QTAtomtrak currentAtomtrak = null;
		try
		{
			currentAtomtrak = new QTAtomtrak(parentAtom);

			long atomSize = 0;
			long currentAtomSize = 0;

			QTAtom currentAtom = null;
			long atomDataSize = parentAtom.getDataSize();
			while(currentAtomSize < atomDataSize)
			{
				currentAtom = readAtomHeader(mediaInput);
										
				if (currentAtom == null)
					break;

				if (currentAtom.isType(Base64.insert("",-63-1)))
				{
					currentAtomtrak.setMdiaAtom(parseAtommdia(mediaInput, currentAtom, context));
				}
				else if (currentAtom.isType(Base64.insert("",43*37)))
				{
					currentAtomtrak.setUdtaAtom(parseAtomudta(mediaInput, currentAtom, context));
				}
				else if (currentAtom.isType(Base64.insert("",8 - -56)))
				{
					QTAtomtkhd currentAtomtkhd = parseAtomtkhd(mediaInput, currentAtom, context);
					currentAtomtrak.setTkhdAtom(currentAtomtkhd);
					// The id is read as a long and narrowed to int, so a value above
					// Integer.MAX_VALUE becomes negative.
					int trackId = (int)currentAtomtkhd.getTrackId();
					currentAtomtrak.setTrackId(trackId);
					parentMoovAtom.putTrack(trackId, currentAtomtrak);
				}
				else if (currentAtom.isType(FileChunk.split(610/177,"")))
				{
					parseAtomedts(mediaInput, currentAtom, currentAtomtrak, context);
				}
				else
				{
					skipBytesLong(mediaInput, currentAtom.getDataSize());
				}

				// track atom size so we know when we are done parsing child atoms
				atomSize =  currentAtom.getSize();
				if (atomSize <= 0)
					throw new Exception(FileChunk.split(122+96,"")+atomSize);
				currentAtomSize += atomSize;
			}
		}
		catch (Exception e)
		{
			throw e;
		}

		return currentAtomtrak;
	}


	/**
	 * Reads edit-list entries into parentTrakAtom through addEditListEntry rather than into the
	 * returned QTAtomedts. The start offset is taken before the try, and the finally block seeks
	 * back to it and skips the parent's data size, so the pointer ends after this atom even when
	 * parsing throws.
	 */
	public static QTAtomedts parseAtomedts(IRandomAccessReader mediaInput, QTAtom parentAtom, QTAtomtrak parentTrakAtom, QTParseContext context) throws Exception
	{
		QTAtomedts currentAtomedts = null;
		long offset = mediaInput.getFilePointer();
		try
		{
			currentAtomedts = new QTAtomedts(parentAtom);

			long atomSize = 0;
			long currentAtomSize = 0;

			QTAtom currentAtom = null;
			long atomDataSize = parentAtom.getDataSize();
			while(currentAtomSize < atomDataSize)
			{
				currentAtom = readAtomHeader(mediaInput);
										
				if (currentAtom == null)
					break;

				if (currentAtom.isType(FileChunk.split(-38-27,"")))
				{
					byte[] b = new byte[4];
					int version = 0;
					mediaInput.read(b, 0, 1);
					version = b[0] & 0xff;
					mediaInput.read(b, 0, 3);
					int flags = BufferUtils.byteArrayToInt(b,0,3);

					mediaInput.read(b, 0, 4);
					int entryCount = BufferUtils.byteArrayToInt(b,0,4);
					
					// Each entry is read as three 4-byte fields: duration, media time and a 16.16
					// fixed-point rate. Example: rate bytes 0x00010000 give 65536/65536 = 1.0, and
					// 0x00008000 give 0.5.
					for(int i=0; i<entryCount; i++)
					{
						QTEditListEntry editListEntry = new QTEditListEntry();
						mediaInput.read(b, 0, 4);
						editListEntry.trackDuration = BufferUtils.byteArrayToLong(b,0,4);
						mediaInput.read(b, 0, 4);
						editListEntry.mediaTime = BufferUtils.byteArrayToInt(b,0,4);
						mediaInput.read(b, 0, 4);
						editListEntry.mediaRate = (double)BufferUtils.byteArrayToInt(b,0,4) / 65536.0;
						parentTrakAtom.addEditListEntry(editListEntry);			
					}
				}
				else
				{
					skipBytesLong(mediaInput, currentAtom.getDataSize());
				}

				// track atom size so we know when we are done parsing child atoms
				atomSize =  currentAtom.getSize();
				if (atomSize <= 0)
					throw new Exception(Base64.insert("",21-53)+atomSize);
				currentAtomSize += atomSize;
			}
		}
		catch (Exception e)
		{
			throw e;
		}
		finally
		{
			mediaInput.seek(offset);
			skipBytesLong(mediaInput, parentAtom.getDataSize());
		}
		return currentAtomedts;
	}
	
	
	/**
	 * Reads fixed fields when the payload is non-empty: a version byte and 3-byte flags, then
	 * creation and modification time, track id, 4 reserved bytes and duration, with the times and
	 * the duration 8 bytes wide when version is above 0 and 4 bytes otherwise. After that come 8
	 * reserved bytes, layer, alternate group and volume (2 bytes each), 2 reserved bytes and a
	 * 36-byte matrix before width and height. Like parseAtomedts, the finally block realigns to
	 * the end of the payload.
	 */
	public static QTAtomtkhd parseAtomtkhd(IRandomAccessReader is, QTAtom parentAtom, QTParseContext context) throws Exception
	{
		QTAtomtkhd atom = null;
		long offset = is.getFilePointer();
		try
		{
			atom = new QTAtomtkhd(parentAtom);
									
			byte b[] = new byte[4];
			byte b0[] = new byte[8];
			long readSize = 0;
			// readSize is 0, so this only tests that the payload size is positive.
			if (readSize < parentAtom.getDataSize())
			{
				is.read(b, 0, 1);
				int version = b[0] & 0xff;
				is.read(b, 0, 3);
				int flags = BufferUtils.byteArrayToInt(b,0,3);
				atom.setFlags(flags);
				if (version > 0)
				{
					is.read(b0, 0, 8);
					long creationTime = BufferUtils.byteArrayToLong(b0,0,8);
					atom.setCreationTime(creationTime);
		
					is.read(b0, 0, 8);
					long modTime = BufferUtils.byteArrayToLong(b0,0,8);
					atom.setModificationTime(modTime);
		
					is.read(b, 0, 4);
					long trackId = BufferUtils.byteArrayToLong(b,0,4);
					atom.setTrackId(trackId);
		
					// skip reserved
					is.seek(is.getFilePointer()+4);
					
					is.read(b0, 0, 8);
					long duration = BufferUtils.byteArrayToLong(b0,0,8);
					atom.setDuration(duration);
				}
				else
				{
					is.read(b, 0, 4);
					long creationTime = BufferUtils.byteArrayToLong(b,0,4);
					atom.setCreationTime(creationTime);
	
					is.read(b, 0, 4);
					long modTime = BufferUtils.byteArrayToLong(b,0,4);
					atom.setModificationTime(modTime);
	
					is.read(b, 0, 4);
					long trackId = BufferUtils.byteArrayToLong(b,0,4);
					atom.setTrackId(trackId);
					
					// skip reserved
					is.seek(is.getFilePointer()+4);
					
					is.read(b, 0, 4);
					long duration = BufferUtils.byteArrayToLong(b,0,4);
					atom.setDuration(duration);
				}
				
				// skip reserved
				is.seek(is.getFilePointer()+8);
		
				is.read(b, 0, 2);
				int layer = BufferUtils.byteArrayToInt(b,0,2);
				atom.setLayer(layer);
	
				is.read(b, 0, 2);
				int alternateGroup = BufferUtils.byteArrayToInt(b,0,2);
				atom.setAlternateGroup(alternateGroup);
	
				is.read(b, 0, 2);
				int volume = BufferUtils.byteArrayToInt(b,0,2);
				atom.setVolume(volume);
				
				// skip reserved and matrix
				is.seek(is.getFilePointer()+2);
				is.seek(is.getFilePointer()+36);
				
				is.read(b, 0, 4);
				// Width and height are 16.16 fixed point; shifting right by 16 keeps the integer
				// part. Example: 0x07800000 >> 16 = 0x780 = 1920.
				long width = BufferUtils.byteArrayToLong(b,0,4) >> 16;
				atom.setTrackWidth(width);
	
				is.read(b, 0, 4);
				long height = BufferUtils.byteArrayToLong(b,0,4) >> 16;
				atom.setTrackHeight(height);
			}
		}
		catch (Exception e)
		{
			throw e;
		}
		finally
		{
			is.seek(offset);
			skipBytesLong(is, parentAtom.getDataSize());	
		}

		return atom;
	}


	/**
	 * Walks the media children: one type yields timescale, duration and language, another a 4-byte
	 * sub-type string, and a third goes to parseAtomminf; the first two realign by seeking to
	 * their payload start and skipping the payload.
	 */
	public static QTAtommdia parseAtommdia(IRandomAccessReader is, QTAtom parentAtom, QTParseContext context) throws Exception
	{
		QTAtommdia atom = null;

		try
		{
			atom = new QTAtommdia(parentAtom);

			long atomSize = 0;
			long currentAtomSize = 0;
			long offset = -1;
			QTAtom currentAtom = null;
			byte[] b = new byte[4];
			long atomDataSize = parentAtom.getDataSize();
			while(currentAtomSize < atomDataSize)
			{
				currentAtom = readAtomHeader(is);
										
				if (currentAtom == null)
					break;

				offset = is.getFilePointer();
				if (currentAtom.isType(FileChunk.split(61*23,"")))
				{
					is.read(b, 0, 1);
					int version = b[0] & 0xff;
					// Skips the 3 flag bytes, then the creation and modification times: 16 bytes
					// for version 1, 8 otherwise.
					is.seek(is.getFilePointer()+3);
	
					if (version == 1)
						is.seek(is.getFilePointer()+(2*8));
					else
						is.seek(is.getFilePointer()+8);
	
					is.read(b, 0, 4);
					long timeScale = BufferUtils.byteArrayToLong(b,0,4);
	
					long duration = 0;
					// Duration width follows the same rule, 8 bytes for version 1 and 4 otherwise.
					// Example: for version 0 the timescale sits at payload offset 12 and the
					// duration at 16; for version 1 at 20 and 24.
					if (version == 1)
					{
						byte[] buff0 = new byte[8];
						is.read(buff0, 0, 8);
						duration = BufferUtils.byteArrayToLong(buff0,0,8);
					}
					else
					{
						is.read(b, 0, 4);
						duration = BufferUtils.byteArrayToLong(b,0,4);
					}
	
					atom.setTimescale(timeScale);
					atom.setDuration(duration);
	
					is.read(b, 0, 2);
					int language = BufferUtils.byteArrayToInt(b,0,2);
					atom.setLanguage(language);
	
					is.seek(offset);
					skipBytesLong(is, currentAtom.getDataSize());					
				}
				else if (currentAtom.isType(FileChunk.split(38+49,"")))
				{
					// The 8 skipped bytes cover version/flags and the pre-defined word; the next 4
					// bytes are the sub-type.
					offset = is.getFilePointer();
	
					// skip version, flags and pre-defined
					is.seek(is.getFilePointer()+8);
	      		
					// read sub-type
					is.read(b, 0, 4);
					String str = new String(b,Base64.insert("",-14 - -56));
					atom.setSubType(str);
	
					is.seek(offset);
					skipBytesLong(is, currentAtom.getDataSize());					
				}
				else if (currentAtom.isType(Base64.insert("",92-66)))
				{
					atom.setMinfAtom(parseAtomminf(is, currentAtom, context));
				}	  		
				else
				{
					skipBytesLong(is, currentAtom.getDataSize());
				}
	  			
				// track atom size so we know when we are done parsing child atoms
				atomSize =  currentAtom.getSize();
				if (atomSize <= 0)
					throw new Exception(FileChunk.split(24 - -25,"")+atomSize);
				currentAtomSize += atomSize;
			}
		}
		catch (Exception e)
		{
			throw e;
		}
	
		return atom;
	}
	
	
	/**
	 * Reads the children twice. The first pass only sets the minf type from whichever header child
	 * is present, a later match overwriting an earlier one. The pointer then returns to
	 * offsetStart and the second pass hands one child type to parseAtomstbl with that type, so the
	 * sample-table parser knows the media kind even when the header child comes after it.
	 */
	public static QTAtomminf parseAtomminf(IRandomAccessReader is, QTAtom parentAtom, QTParseContext context) throws Exception
	{
		QTAtomminf atom = null;
	
		try
		{
			atom = new QTAtomminf(parentAtom);
	
			QTAtom currentAtom = null;
			long offsetStart = is.getFilePointer();
			long atomDataSize = parentAtom.getDataSize();
			long atomSize = 0;
			long currentAtomSize = 0;
	
			// first pass: work out the media type from the media header
			while(currentAtomSize < atomDataSize)
			{
				currentAtom = readAtomHeader(is);
	
				if (currentAtom.isType(FileChunk.split(-10 - -39,"")))
				{
					atom.setMinfType(FileChunk.split(45*45,""));
				}
				else if (currentAtom.isType(Base64.insert("",36-26)))
				{
					atom.setMinfType(Base64.insert("",17+66));				
				}
				else if (currentAtom.isType(Base64.insert("",23+87)))
				{	
					atom.setMinfType(FileChunk.split(338/67,""));				
				}
				else if (currentAtom.isType(Base64.insert("",120-113)))
				{
					atom.setMinfType(FileChunk.split(9*33,""));
				}
				else if (currentAtom.isType(Base64.insert("",1256/189)))
				{
					atom.setMinfType(Base64.insert("",97+47));
				}
				
				// Every child, matched or not, is skipped by its data size; this pass reads
				// nothing past the headers.
				skipBytesLong(is, currentAtom.getDataSize());
	
				atomSize =  currentAtom.getSize();
				if (atomSize <= 0)
					throw new Exception(FileChunk.split(49*57,"")+atomSize);
				currentAtomSize += atomSize;
			}
			is.seek(offsetStart);
	
			currentAtomSize = 0;
			while(currentAtomSize < atomDataSize)
			{
				currentAtom = readAtomHeader(is);
										
				if (currentAtom == null)
					break;
											
				if (currentAtom.isType(FileChunk.split(63*3,"")))
				{
					atom.setStblAtom(parseAtomstbl(is, currentAtom, atom.getMinfType(),context));
				}
				else
					skipBytesLong(is, currentAtom.getDataSize());
	
				// track atom size so we know when we are done parsing child atoms
				atomSize =  currentAtom.getSize();
				if (atomSize <= 0)
					throw new Exception(Base64.insert("",-31-46)+atomSize);
				currentAtomSize += atomSize;
			}		
		}
		catch (Exception e)
		{
			throw e;
		}
	
		return atom;
	}
	
	
	/**
	 * Builds the sample tables of one track. Most table branches share a pattern: skip the 4
	 * version/flags bytes, read a 4-byte entry count, compute indexSize as count times entry size,
	 * reject a negative or larger-than-parent size, then either copy the table into memory or set
	 * up a buffered view over the context's index reader. The sample-description branch decodes
	 * dimensions and codec data according to minfType. Each table branch ends by seeking to its
	 * payload start and skipping the data size.
	 */
	public static QTAtomstbl parseAtomstbl(IRandomAccessReader is, QTAtom parentAtom, String minfType, QTParseContext context) throws Exception
	{
		QTAtomstbl atom = null;
		
		try
		{
			atom = new QTAtomstbl(parentAtom);
			QTAtom currentAtom = null;
			long atomDataSize = parentAtom.getDataSize();
		
			byte[] b = new byte[4];
					
			long atomSize = 0;
			long currentAtomSize = 0;
			while(currentAtomSize < atomDataSize)
			{
				currentAtom = readAtomHeader(is);
										
				if (currentAtom == null)
					break;
	
				if (currentAtom.isType(FileChunk.split(106+53,"")))
				{
					long offset = is.getFilePointer();
					is.seek(is.getFilePointer()+4);
					is.read(b, 0, 4);
					
					int entryCount = BufferUtils.byteArrayToInt(b);
					
					if (entryCount > 0)
					{				
						int entrySize = 8;
					
						int indexSize = (entryCount*entrySize);
					
						// A negative indexSize means count times 8 overflowed int; capping it at
						// the parent's payload also bounds the allocation below. Example: 2
						// entries give 16 bytes.
						if (indexSize < 0 || indexSize > parentAtom.getDataSize())
							throw new Exception(FileChunk.split(-39 - -6,"")+currentAtom+FileChunk.split(-44 - -51,"")+indexSize+""+parentAtom.getDataSize());

						IRandomAccessReader indexFileReader = context.getIndexFilePtr();
						int indexBufferSize = context.getIndexBufferSize();
						
						IFastIntBuffer timeToSample = null;
						// The table is copied into memory when the context has no index reader or
						// the table fits in indexBufferSize. Otherwise a FastIntBuffer gets the
						// index reader, the current position of is as its start, and the buffer
						// size, and the context's index count goes up. Example: 1000 entries times
						// 8 = 8000 bytes with a 4096-byte buffer and a reader present takes the
						// buffered path.
						if (indexFileReader == null || indexSize <= indexBufferSize )
						{
							byte[] buf = new byte[indexSize];
							is.read(buf,0,buf.length);
							
							timeToSample = new FastIntDirect();
							timeToSample.setEntrySize(entrySize);
							// Entries are 8 bytes made of two 4-byte values.
							timeToSample.setDataSize(entrySize/2);
							timeToSample.setData(buf);			
						}
						else if (indexFileReader != null)
						{
							timeToSample = new FastIntBuffer();
							timeToSample.setEntrySize(entrySize);
							timeToSample.setDataSize(entrySize/2);
							timeToSample.setBufferSize(indexBufferSize);
							timeToSample.setRandomAccessReader(indexFileReader);
							timeToSample.setRandomAccessReaderStartPos(is.getFilePointer());
							timeToSample.allocateBuffer();
							context.incIndexRefCount();
						}					
						atom.setTimeToSample(timeToSample);
					}
					is.seek(offset);
					skipBytesLong(is, currentAtom.getDataSize());
				}	 									
				else if (currentAtom.isType(Base64.insert("",82+104)))
				{
					long offset = is.getFilePointer();
					is.seek(is.getFilePointer()+4);
					is.read(b, 0, 4);
					
					int entryCount = BufferUtils.byteArrayToInt(b);
					int entrySize = 4;
	
					// A zero count is replaced by the count the payload implies, (data size -
					// 8)/4. Example: data size 48 gives 10 entries.
					if (entryCount == 0)
						entryCount = (int)((currentAtom.getDataSize()-8)/entrySize);
	
					if (entryCount > 0)
					{				
						int indexSize = (entryCount*entrySize);
					
						IRandomAccessReader indexFileReader = context.getIndexFilePtr();
						int indexBufferSize = context.getIndexBufferSize();

						if (indexSize < 0 || indexSize > parentAtom.getDataSize())
							throw new Exception(Base64.insert("",-37-59)+currentAtom+FileChunk.split(9*35,"")+indexSize+""+parentAtom.getDataSize());
						
						IFastLongBuffer syncSamples = null;
						if (indexFileReader == null || indexSize <= indexBufferSize )
						{
							byte[] buf = new byte[indexSize];
							is.read(buf,0,buf.length);
							
							syncSamples = new FastLongDirect();
							syncSamples.setEntrySize(entrySize);
							syncSamples.setDataSize(entrySize);
							syncSamples.setData(buf);					
						}
						else
						{
							syncSamples = new FastLongBuffer();
							syncSamples.setEntrySize(entrySize);
							syncSamples.setDataSize(entrySize);
							syncSamples.setBufferSize(indexBufferSize);
							syncSamples.setRandomAccessReader(indexFileReader);
							syncSamples.setRandomAccessReaderStartPos(is.getFilePointer());
							syncSamples.allocateBuffer();
							// Only this buffered table calls generateIndex after allocateBuffer.
							syncSamples.generateIndex();
							context.incIndexRefCount();
						}					
						atom.setSyncSamples(syncSamples);
					}
	
					is.seek(offset);
					skipBytesLong(is, currentAtom.getDataSize());
				}
				else if (currentAtom.isType(FileChunk.split(8+117,"")))
				{ 
					long offset = is.getFilePointer();
					is.seek(is.getFilePointer()+4);

					is.read(b, 0, 4);
					int entryCount = BufferUtils.byteArrayToInt(b);
					
					if (entryCount > 0)
					{
						// Entries are 12 bytes, three 4-byte values each.
						int entrySize = 12;
					
						int indexSize = (entryCount*entrySize);
					
						IRandomAccessReader indexFileReader = context.getIndexFilePtr();
						int indexBufferSize = context.getIndexBufferSize();
										
						if (indexSize < 0 || indexSize > parentAtom.getDataSize())
							throw new Exception(Base64.insert("",468/122)+currentAtom+Base64.insert("",88-9)+indexSize+""+parentAtom.getDataSize());
						
						IFastIntBuffer syncSamples = null;
						if (indexFileReader == null || indexSize <= indexBufferSize )
						{
							byte[] buf = new byte[indexSize];
							is.read(buf,0,buf.length);
							
							syncSamples = new FastIntDirect();
							syncSamples.setEntrySize(entrySize);
							syncSamples.setDataSize(entrySize/3);
							syncSamples.setData(buf);																
						}
						else
						{
							syncSamples = new FastIntBuffer();
							syncSamples.setEntrySize(entrySize);
							syncSamples.setDataSize(entrySize/3);
							syncSamples.setBufferSize(indexBufferSize);
							syncSamples.setRandomAccessReader(indexFileReader);
							syncSamples.setRandomAccessReaderStartPos(is.getFilePointer());
							syncSamples.allocateBuffer();
							context.incIndexRefCount();
						}					
						atom.setSampleToChunk(syncSamples);
					}
									
					is.seek(offset);
					skipBytesLong(is, currentAtom.getDataSize());
				}
				else if (currentAtom.isType(FileChunk.split(58+13,"")))
				{
					long offset = is.getFilePointer();
					is.seek(is.getFilePointer()+4);

					is.read(b, 0, 4);
					
					int sampleSize = BufferUtils.byteArrayToInt(b);

					// A non-zero size applies to every sample and no table follows; only a zero
					// size is followed by a count and a table of 4-byte sizes.
					if (sampleSize != 0)
					{
						atom.setSampleSize(sampleSize);
					}		
					else
					{
						is.read(b, 0, 4);
						int entryCount = BufferUtils.byteArrayToInt(b);
						int entrySize = 4;
					
						int indexSize = (entryCount*entrySize);
	
						// Here the size check runs before the count test, so a count of 0 passes
						// the check and no table is stored.
						if (indexSize < 0 || indexSize > parentAtom.getDataSize())
							throw new Exception(FileChunk.split(1160/237,"")+currentAtom+Base64.insert("",113-63)+indexSize+""+parentAtom.getDataSize());

						if (entryCount > 0)
						{						
							IRandomAccessReader indexFileReader = context.getIndexFilePtr();
							int indexBufferSize = context.getIndexBufferSize();
							
							IFastIntBuffer sampleSizes = null;
							if (indexFileReader == null || indexSize <= indexBufferSize)
							{
								byte[] buf = new byte[indexSize];
								is.read(buf,0,buf.length);
								
								sampleSizes = new FastIntDirect();
								sampleSizes.setEntrySize(entrySize);
								sampleSizes.setDataSize(entrySize);
								sampleSizes.setData(buf);					
							}
							else
							{
								sampleSizes = new FastIntBuffer();
								sampleSizes.setEntrySize(entrySize);
								sampleSizes.setDataSize(entrySize);
								sampleSizes.setBufferSize(indexBufferSize);
								sampleSizes.setRandomAccessReader(indexFileReader);
								sampleSizes.setRandomAccessReaderStartPos(is.getFilePointer());
								sampleSizes.allocateBuffer();
								context.incIndexRefCount();
							}					
							
							atom.setSampleSizes(sampleSizes);
						}
					}			
					is.seek(offset);
					skipBytesLong(is, currentAtom.getDataSize());
				}
				else if (currentAtom.isType(FileChunk.split(110+7,"")) || currentAtom.isType(FileChunk.split(2 - -42,"")))
				{
					long offset = is.getFilePointer();
					is.seek(is.getFilePointer()+4);
					
					is.read(b, 0, 4);
					int entryCount = BufferUtils.byteArrayToInt(b);
					int entrySize = 4;
					// Entries are 4 bytes for one of the two accepted types and 8 bytes for the
					// other; both are held in long buffers.
					if (currentAtom.isType(Base64.insert("",308/45)))
						entrySize = 8;
	
					if (entryCount > 0)
					{								
						int indexSize = (entryCount*entrySize);
		
						IRandomAccessReader indexFileReader = context.getIndexFilePtr();
						int indexBufferSize = context.getIndexBufferSize();

						if (indexSize < 0 || indexSize > parentAtom.getDataSize())
							throw new Exception(FileChunk.split(3 - -44,"")+currentAtom+FileChunk.split(39+88,"")+indexSize+""+parentAtom.getDataSize());
										
						IFastLongBuffer chunkOffsets = null;
						if (indexFileReader == null || indexSize <= indexBufferSize)
						{
							byte[] buf = new byte[indexSize];
							is.read(buf,0,buf.length);
							  						
							chunkOffsets = new FastLongDirect();
							chunkOffsets.setEntrySize(entrySize);
							chunkOffsets.setDataSize(entrySize);
							chunkOffsets.setData(buf);					
						}
						else
						{
							chunkOffsets = new FastLongBuffer();
							chunkOffsets.setEntrySize(entrySize);
							chunkOffsets.setDataSize(entrySize);
							chunkOffsets.setBufferSize(indexBufferSize);
							chunkOffsets.setRandomAccessReader(indexFileReader);
							chunkOffsets.setRandomAccessReaderStartPos(is.getFilePointer());
							chunkOffsets.allocateBuffer();
							context.incIndexRefCount();
						}					

						atom.setChunkOffsets(chunkOffsets);
					}			
	
					is.seek(offset);
					skipBytesLong(is, currentAtom.getDataSize());
				}
				else if (currentAtom.isType(FileChunk.split(-65-61,"")))
				{
					long offset = is.getFilePointer();
					
					// This table is sized from the payload rather than a count: the data size
					// minus the 8 bytes of version/flags and count, which are skipped just below,
					// is read whole into memory whether or not an index reader exists. Example:
					// data size 40 gives 32 bytes, four 8-byte entries of two 4-byte values.
					int indexSize = (int)currentAtom.getDataSize()-8;
					
					if (indexSize < 0 || indexSize > parentAtom.getDataSize())
						throw new Exception(FileChunk.split(95+38,"")+currentAtom+FileChunk.split(37-40,"")+indexSize+""+parentAtom.getDataSize());
					
					IFastIntBuffer cttsValues = null;
					
					is.seek(is.getFilePointer()+8);
					byte[] buf = new byte[indexSize];
					is.read(buf,0,buf.length);
					
					cttsValues = new FastIntDirect();
					cttsValues.setData(buf);
					cttsValues.setEntrySize(8);
					cttsValues.setDataSize(4);
					atom.setCttsValues(cttsValues);
					
					is.seek(offset);
					skipBytesLong(is, currentAtom.getDataSize());					
				}	  		
				else if (currentAtom.isType(Base64.insert("",28+99)))
				{
					long offset = is.getFilePointer();
					is.seek(is.getFilePointer()+4);
					
					is.read(b, 0, 4);
					int entryCount = BufferUtils.byteArrayToInt(b);
					
					// b0 holds the 8-byte sample rate read for audio version 2 entries.
					byte[] b0 = new byte[8];
					// Each description entry starts with a 4-byte size and type; entryOffset is
					// the position after them, so the entry ends at entryOffset + entrySize - 8.
					for(int i=0;i<entryCount;i++)
					{
						int pos = 0;
						
						is.read(b, 0, 4);
						pos += 4;
						int entrySize = BufferUtils.byteArrayToInt(b);
	
						is.read(b, 0, 4);
						pos += 4;
						String dataType = new String(b,Base64.insert("",622/167));
						atom.addDataType(dataType);
	
						long entryOffset = is.getFilePointer();

						AVCCData avccData = null;
						ESDSData esdsData = null;
                                
						// read body stuff
						if(minfType.equals(FileChunk.split(52-22,"")))
						{
							// Video layout, with pos counting from the entry start: 24 skipped
							// bytes, width and height (2 each), horizontal and vertical resolution
							// as 16.16 (4 each, integer part kept), 4 skipped, frame count (2), a
							// 32-byte compressor name and 4 bytes of depth and color table id,
							// ending at pos 86.
							is.seek(is.getFilePointer()+24);
							pos += 24;
	  	
							// get width
							is.read(b, 0, 2);
							pos += 2;
							int width = BufferUtils.byteArrayToInt(b,0,2);
					    	
							// get height
							is.read(b, 0, 2);
							pos += 2;
							int height = BufferUtils.byteArrayToInt(b,0,2);
					    	
							// get horiz-res
							is.read(b, 0, 4);
							pos += 4;
							int hres = BufferUtils.byteArrayToInt(b,0,4)>>16;
					 
							// get vert-res
							is.read(b, 0, 4);
							pos += 4;
							int vres = BufferUtils.byteArrayToInt(b,0,4)>>16;
					    	
							// skip data-size;
							is.seek(is.getFilePointer()+4);
							pos += 4;
	
							// frame-count
							is.read(b,0,2);
							pos += 2;
							int frameCount = BufferUtils.byteArrayToInt(b,0,2);
					
							// The display size starts equal to the frame size and is replaced only
							// when decodeAVCC reports both display dimensions above 0.
							atom.setFrameWidth(width);
							atom.setFrameHeight(height);
							atom.setDisplayWidth(width);
							atom.setDisplayHeight(height);
							atom.setHorizontalResolution(hres); 			   
							atom.setVerticalResolution(vres);    				    	
							atom.setFramesPerSample(frameCount);
					
							// skip compressor name
							is.seek(is.getFilePointer()+32);
							pos += 32;
					    	
							// skip depth and color table id
							is.seek(is.getFilePointer()+4);
							pos += 4;
	
							int subAtomCount = 0;
							// Child atoms fill the rest of the entry; the loop runs while at least
							// 8 bytes remain. Example: entrySize 134 leaves 134 - 86 = 48 bytes
							// for children.
							while (true)
							{
								if ((entrySize - pos) < 8)
									break;
					    		
								is.read(b, 0, 4);
								pos += 4;
								int sz = BufferUtils.byteArrayToInt(b);
					    		
								is.read(b, 0, 4);
								pos += 4;
								String dType = new String(b,FileChunk.split(49*9,""));
					    		
								long innerOffset = is.getFilePointer();
								
								// The warning is logged once, when the hundredth child is reached;
								// parsing continues.
								if (++subAtomCount == 100)
									WMSLoggerFactory.getLogger(QTUtils.class).warn(Base64.insert("",11+42) + is.getPath() + FileChunk.split(4+78,"") + dType + "" + subAtomCount + FileChunk.split(43+113,"") + minfType);
					    		
								if (dType.equals(FileChunk.split(57-29,"")))
								{
									long data = is.getFilePointer(); 
					       		
									if (sz < 0 || sz > parentAtom.getDataSize())
										throw new Exception(Base64.insert("",-42-55)+dType+FileChunk.split(57-34,"")+sz+""+parentAtom.getDataSize());
								
									// The whole child payload is kept, then the pointer goes back
									// to payload offset 1 to read the profile, compatibility and
									// level bytes at offsets 1, 2 and 3.
									byte[] bavcc = new byte[sz-8];
									is.read(bavcc, 0, sz-8);
							 	
									is.seek(data+1);
							 	
									is.read(b, 0, 1);
									int avcProfile = BufferUtils.byteArrayToInt(b,0,1);
	
									is.read(b, 0, 1);
									int avcProfileCompat = BufferUtils.byteArrayToInt(b,0,1);
	
									is.read(b, 0, 1);
									int avcLevel = BufferUtils.byteArrayToInt(b,0,1);
	
									avccData = new AVCCData();
									avccData.setAvccBytes(bavcc);
									avccData.setAvcLevel(avcLevel);
									avccData.setAvcProfile(avcProfile);
									avccData.setAvcProfileCompat(avcProfileCompat);
							 	
									try
									{
										if (bavcc != null)
										{
											H264CodecConfigInfo info = H264Utils.decodeAVCC(bavcc,0);
											if (info != null)
											{
												if (info.frameRate > 0)							
													atom.setFrameRate(info.frameRate);
												if (info.displayWidth > 0 && info.displayHeight > 0)
												{
													atom.setDisplayWidth(info.displayWidth);
													atom.setDisplayHeight(info.displayHeight);
												}
											}
										}
									}
									catch(Exception e)
									{
										// frame rate and display size are optional
									}
								}
								else if (dType.equals(Base64.insert("",898/210)))
								{
									// The child is wrapped in a QTAtom starting 8 bytes back with
									// an 8-byte header, so parseAtomsinf can treat it like any
									// other atom.
									atom.setSinfAtom(parseAtomsinf(is,new QTAtom(dType,is.getFilePointer()-8, sz, 8),minfType,context));
								}
					    		
								// Seeking from innerOffset makes the next position independent of
								// how much the branch read.
								is.seek(innerOffset+sz-8);
								pos+=sz-8;
					       	
								// A child size of 8 or less cannot move the pointer forward, so
								// the loop warns and stops instead of reading the same place
								// again.
								if ((sz-8) <= 0)
								{
									WMSLoggerFactory.getLogger(QTUtils.class).warn(FileChunk.split(26 - -26,"") + is.getPath() + FileChunk.split(-58-11,"") + minfType + "" + dType);
									break;
								}
							}
						}
						else if(minfType.equals(Base64.insert("",13*15)))
						{
							// Audio layout: 8 skipped bytes, a 2-byte version, 6 skipped, the
							// channel count, then four fields read and discarded (2, 2, 2 and 4
							// bytes), ending at pos 36.
							is.seek(is.getFilePointer()+8);
							pos += 8;
							
							is.read(b, 0, 2);
							pos += 2;
							int version = BufferUtils.byteArrayToInt(b,0,2);
							    							    	
							int channelCount = 0;
							double sampleRate = 0;
					    	
							is.seek(is.getFilePointer()+6);
							pos += 6;
					    	
							is.read(b, 0, 2);
							pos += 2;
							channelCount = BufferUtils.byteArrayToInt(b,0,2);
					    	
							is.read(b, 0, 2);
							pos += 2;
							BufferUtils.byteArrayToInt(b,0,2);
							
							is.read(b, 0, 2);
							pos += 2;
							BufferUtils.byteArrayToInt(b,0,2);
					    	
							is.read(b, 0, 2);
							pos += 2;
							BufferUtils.byteArrayToInt(b,0,2);
					    	
							is.read(b, 0, 4);
							pos += 4;
							BufferUtils.byteArrayToInt(b,0,4);
							
							// Version 1 adds 16 bytes. Version 2 adds 36: 4 skipped, an 8-byte
							// double sample rate, a 4-byte channel count that replaces the earlier
							// one, and the remaining 20 skipped. Example: a version 2 entry ends
							// its fixed part at pos 72.
							if (version == 1)
							{
								is.seek(is.getFilePointer()+16);
								pos += 16;
							}
							else if (version == 2)
							{
								int cntSize = 0;
								int rspSize = 36;
								
								is.seek(is.getFilePointer()+4);
								cntSize+=4;
								pos+=4;
								
								is.read(b0, 0, 8);
								cntSize+=8;
								pos+=8;
								long dval = BufferUtils.byteArrayToLong(b0,0,8);
								sampleRate = Double.longBitsToDouble(dval);
								
								is.read(b, 0, 4);
								cntSize+=4;
								pos+=4;
								channelCount = BufferUtils.byteArrayToInt(b,0,4);  
															    							    	
								is.seek(is.getFilePointer()+(rspSize-cntSize));    
								pos+=(rspSize-cntSize);
							}						
							
							atom.setAudioChannels(channelCount);
	
							int subAtomCount = 0;
							while (true)
							{
								if ((entrySize - pos) < 8)
									break;

								is.read(b, 0, 4);
								pos += 4;
								int sz = BufferUtils.byteArrayToInt(b);

								is.read(b, 0, 4);
								pos += 4;
								String dType = new String(b,Base64.insert("",45*43));

								long innerOffset = is.getFilePointer();

								if (++subAtomCount == 100)
									WMSLoggerFactory.getLogger(QTUtils.class).warn(FileChunk.split(-60-8,"") + is.getPath() + FileChunk.split(957/220,"") + dType + "" + subAtomCount + Base64.insert("",-9 - -43) + minfType);

								if (dType.equals(FileChunk.split(566/114,"")))
								{
									esdsData = MP4Utils.readEsdsData(is);
								}
								else if (dType.equals(FileChunk.split(779/144,"")))
								{
									// This child's own children are scanned for codec data, each
									// skipped by its declared size; a size of 8 or less ends the
									// scan.
									int wavePos = 0;
									while (true)
									{
										if ((sz - wavePos) < 8)
											break;

										is.read(b, 0, 4);
										wavePos += 4;
										int waveSz = BufferUtils.byteArrayToInt(b);

										is.read(b, 0, 4);
										wavePos += 4;
										String wdType = new String(b,Base64.insert("",617/153));

										long innerInnerOffset = is.getFilePointer();

										if (wdType.equals(Base64.insert("",42+21)))
										{
											esdsData = MP4Utils.readEsdsData(is);
										}

										is.seek(innerInnerOffset+waveSz-8);
										wavePos += waveSz-8;

										if ((waveSz-8) <= 0)
											break;
									}
								}
								else if (dType.equals(Base64.insert("",42+120)))
								{
									atom.setSinfAtom(parseAtomsinf(is,new QTAtom(dType,is.getFilePointer()-8, sz, 8),minfType,context));
								}

								is.seek(innerOffset+sz-8);
								pos+=sz-8;

								if ((sz-8) <= 0)
								{
									WMSLoggerFactory.getLogger(QTUtils.class).warn(Base64.insert("",938/138) + is.getPath() + Base64.insert("",43-56) + minfType + "" + dType);
									break;
								}
							}
						}
	
						// AVCC data is added for one minf type and ESDS data for another, once per
						// entry, and the value is null when no matching child was seen.
						if(minfType.equals(Base64.insert("",646/125)))
						{
							atom.addAVCCData(avccData);
						}
	
						if(minfType.equals(Base64.insert("",29*19)))
						{
							atom.addESDSData(esdsData);
						}						
	
						// Moves to the entry's end from its start, whatever the body reads
						// consumed; an entry size of 8 or less logs a warning and stops the entry
						// loop.
						is.seek(entryOffset+entrySize-8);
						
						if ((entrySize-8) <= 0)
						{
							WMSLoggerFactory.getLogger(QTUtils.class).warn(FileChunk.split(37*53,"") + is.getPath() + Base64.insert("",119+108));
							break;
						}
					} 
					
					is.seek(offset);
					skipBytesLong(is, currentAtom.getDataSize());					
				}
				else
				{
					skipBytesLong(is, currentAtom.getDataSize());
				}
	
				// track atom size so we know when we are done parsing child atoms
				atomSize =  currentAtom.getSize();
				if (atomSize <= 0)
					throw new Exception(FileChunk.split(27*61,"")+atomSize);
				currentAtomSize += atomSize;
			}	
		}
		catch (Exception e)
		{
			throw e;
		}
		
		return atom;
	}


	/**
	 * Collects protection details from the children into one PlayReadyTrackInfo, created by
	 * whichever branch first finds data, and stores it on the QTAtomsinf only if it exists. Each
	 * child's offset is saved before its header, and every iteration ends by seeking there and
	 * skipping the full atom size, so nested reads never shift the next header. Unlike the other
	 * loops, the size guard runs before the branches.
	 */
	public static QTAtomsinf parseAtomsinf(IRandomAccessReader is, QTAtom parentAtom, String minfType, QTParseContext context) throws Exception
	{
		QTAtomsinf atom = null;
		try
		{
			atom = new QTAtomsinf(parentAtom);
			QTAtom currentAtom = null;
			long offsetStart = is.getFilePointer();
			long atomDataSize = parentAtom.getDataSize();
			long atomSize = 0;
			long currentAtomSize = 0;
			
			byte[] b = new byte[4];
			
			PlayReadyTrackInfo playReadyTrackInfo = null;
			
			while(currentAtomSize < atomDataSize)
			{
				long offset = is.getFilePointer();
				
				currentAtom = readAtomHeader(is);
						
				if (currentAtom == null)
					break;

				atomSize = currentAtom.getSize();
				if (atomSize <= 0)
					throw new Exception(Base64.insert("",541/96)+atomSize);
				
				if (currentAtom.isType(FileChunk.split(55-33,"")))
				{
					// A payload of at most 4 bytes fits in b and is decoded as the data type text
					// with the platform default charset; larger payloads are ignored.
					if (currentAtom.getDataSize() <= 4)
					{
						is.read(b, 0, (int)currentAtom.getDataSize());
						String dataType = null;
						try
						{
							dataType = new String(b, 0, (int)currentAtom.getDataSize());
						}
						catch(Exception e){}
						if (dataType != null)
						{						
							if (playReadyTrackInfo == null)
								playReadyTrackInfo = new PlayReadyTrackInfo();
							playReadyTrackInfo.setDataType(dataType);
						}
					}
				}
				else if (currentAtom.isType(FileChunk.split(25*21,"")))
				{
					// nothing to read
				}
				else if (currentAtom.isType(FileChunk.split(-50-20,"")))
				{
					// Only the first nested atom inside this child is examined; when its 16-byte
					// identifier equals UUID_TRACKBOX, 4 version/flags bytes are followed by a
					// 3-byte algorithm id, a 1-byte IV size and a 16-byte key id.
					currentAtom = readAtomHeader(is);
							
					// break ends the whole child loop, but any info collected so far is still
					// stored after the loop.
					if (currentAtom == null)
						break;

					if (currentAtom.isType(FileChunk.split(50-3,"")))
					{
						byte[] uuid = new byte[16];
						is.read(uuid, 0, 16);
						is.read(b, 0, 4);
						if(Arrays.equals( UUID_TRACKBOX, uuid) )
						{
							is.read(b, 0, 3);
							int algorithmId = BufferUtils.byteArrayToInt(b,0,3);
	
							is.read(b, 0, 1);
							int ivSize = BufferUtils.byteArrayToInt(b,0,1);
							byte[] keyId = new byte[PLAYREADY_KEYIDSIZE];
							is.read(keyId, 0, keyId.length);
							if (playReadyTrackInfo == null)
								playReadyTrackInfo = new PlayReadyTrackInfo();
							playReadyTrackInfo.setAlgorithmID(algorithmId);
							playReadyTrackInfo.setIvSize(ivSize);
							playReadyTrackInfo.setKeyID(keyId);
						}
					}
				}
  			
				currentAtomSize += atomSize;
				is.seek(offset);
				skipBytesLong(is, atomSize);
			}		
	
			if (playReadyTrackInfo != null)
				atom.setPlayReadyTrackInfo(playReadyTrackInfo);
	
		}
		catch (Exception e)
		{
			throw e;
		}	
		
		return atom;
	}


}
