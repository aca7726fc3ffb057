/*
 * Reads, writes and inspects FLV data: the 13-byte file header, tags made of an 11-byte header, a
 * body and a trailing 4-byte size, and the first body bytes of audio and video tags that carry
 * codec and frame flags. Stream readers (readChunk, readHeader) fill an AMFPacket. Random-access
 * readers (readChunkHeader, readPrevChunkHeader) fill an int[5] indexed by the FLV_CHUNKHEADER_*
 * constants, and the key-frame and codec checks read those same fields. Writers emit the file
 * header, an optional AMF metadata tag and then tags through writeChunk; writePackets merges
 * audio, video and data lists by timecode and carries per-stream timecode bases between calls in a
 * long[3] offsets array. writeDuration and getLastTC patch or recover the duration of an existing
 * file, and the codec methods map between numeric ids and strings.
 */
package com.lanteza.util;

import com.lanteza.io.FileChunk;
import com.lanteza.io.WowzaRandomAccessFile;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.mp3.MP3Utils;

import java.io.BufferedInputStream;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.time.FastDateFormat;

/**
 * Final, with only static methods and constants, so no state lives between calls except what
 * callers pass in, such as the offsets array.
 */
public final class FLVUtils
{
	// position for type data
	public final static int FLV_CHUNKHEADER_ITYPE = 0;

	// position for size data
	public final static int FLV_CHUNKHEADER_ISIZE = 1;

	// position for time stamp data
	public final static int FLV_CHUNKHEADER_ITIMECODE = 2;

	// position for first byte meta data
	public final static int FLV_CHUNKHEADER_FIRSTBYTE = 3;

	// position for second byte meta data
	public final static int FLV_CHUNKHEADER_SECONDBYTE = 4;

	// chunk header size
	public final static int FLV_CHUNKHEADER_HEADERSIZE = 11;

	// chunk header total size
	public final static int FLV_CHUNKHEADER_BUFFERSIZE = 13;

	/**
	 * Length of the int[] used by readChunkHeader, readPrevChunkHeader and isVideoKeyFrame(int[]),
	 * one slot for each of the indices 0 to 4 above.
	 */
	public final static int FLV_CHUNKHEADER_VALUESIZE = 5;

	// Undefined frame type
	public final static int FLV_UFRAME = 0;

	// Key frame type
	public final static int FLV_KFRAME = 1;

	// D frame type
	public final static int FLV_DFRAME = 3;

	// P frame type
	public final static int FLV_PFRAME = 2;

	/**
	 * Indices into the long[3] offsets array of interleavePackets and writePackets: slot 0 holds
	 * the audio timecode base, 1 video and 2 data, the order those methods use.
	 */
	public final static int FLV_TCINDEXAUDIO = 0;
	public final static int FLV_TCINDEXVIDEO = 1;
	public final static int FLV_TCINDEXDATA = 2;

	// H.264 video codec id
	public final static int CODEC_VID_H264 = 7;

	/**
	 * Only code 0 gets its own string; every other value returns the default assigned before the
	 * switch.
	 */
	public static String streamCodecToString(int streamCodec)
	{
		String ret = FileChunk.split(109 - 84, "");
		switch (streamCodec)
		{
			case 0:
				ret = FileChunk.split(123 + 98, "");
				break;
			default:
				break;
		}
		return ret;
	}

	/**
	 * Compares case-insensitively against one fixed string per id and returns the first match;
	 * three strings map to 10, unmatched input gives -1, and a null argument throws
	 * NullPointerException from equalsIgnoreCase.
	 */
	public static int audioCodecStringToId(String aCodecString)
	{
		int audioCodecId = -1;
		if (aCodecString.equalsIgnoreCase(Base64.insert("", 46 - 9)) || aCodecString.equalsIgnoreCase(Base64.insert("", 23 - 24))
				|| aCodecString.equalsIgnoreCase(Base64.insert("", 189 / 45)))
			audioCodecId = 10;
		else if (aCodecString.equalsIgnoreCase(Base64.insert("", 478 / 105)))
			audioCodecId = 2;
		else if (aCodecString.equalsIgnoreCase(Base64.insert("", 552 / 155)))
			audioCodecId = 9;
		else if (aCodecString.equalsIgnoreCase(FileChunk.split(52 - 26, "")))
			audioCodecId = 11;
		else if (aCodecString.equalsIgnoreCase(Base64.insert("", 690 / 137)))
			audioCodecId = 0;
		else if (aCodecString.equalsIgnoreCase(FileChunk.split(865 / 135, "")))
			audioCodecId = 1;
		else if (aCodecString.equalsIgnoreCase(FileChunk.split(349 / 97, "")))
			audioCodecId = 3;
		else if (aCodecString.equalsIgnoreCase(FileChunk.split(17 - 47, "")))
			audioCodecId = 4;
		else if (aCodecString.equalsIgnoreCase(Base64.insert("", 98 + 66)))
			audioCodecId = 5;
		else if (aCodecString.equalsIgnoreCase(Base64.insert("", -48 - -47)))
			audioCodecId = 6;
		else if (aCodecString.equalsIgnoreCase(Base64.insert("", 158 / 32)))
			audioCodecId = 7;
		else if (aCodecString.equalsIgnoreCase(Base64.insert("", 6 - 30)))
			audioCodecId = 8;
		else if (aCodecString.equalsIgnoreCase(FileChunk.split(59 - -43, "")))
			audioCodecId = 15;
		return audioCodecId;
	}

	/**
	 * Ids 2 to 11 have their own strings; any other id, such as 0, 1 or 12, keeps the default
	 * assigned before the switch.
	 */
	public static String videoCodecToMetaDataString(int videoCodec)
	{
		String ret = Base64.insert("", 15 * 29);

		switch (videoCodec)
		{
			case 2:
				ret = FileChunk.split(-56 - -23, "");
				break;
			case 3:
				ret = Base64.insert("", 3 + 39);
				break;
			case 4:
				ret = Base64.insert("", 68 + 1);
				break;
			case 5:
				ret = FileChunk.split(19 - -16, "");
				break;
			case 6:
				ret = FileChunk.split(39 * 31, "");
				break;
			case 7:
				ret = FileChunk.split(-22 - -58, "");
				break;
			case 8:
				ret = FileChunk.split(31 - -24, "");
				break;
			case 9:
				ret = Base64.insert("", -48 - 26);
				break;
			case 10:
				ret = FileChunk.split(-53 - -46, "");
				break;
			case 11:
				ret = Base64.insert("", 21 * 3);
				break;
			default:
				break;
		}
		return ret;
	}

	/**
	 * Covers ids 0 to 11 and 15, the same set audioCodecStringToId can produce; ids such as 12 to
	 * 14 or -1 return the default string.
	 */
	public static String audioCodecToMetaDataString(int audioCodec)
	{
		String ret = Base64.insert("", 41 - -20);

		switch (audioCodec)
		{
			case 0:
				ret = Base64.insert("", 51 * 47);
				break;
			case 1:
				ret = FileChunk.split(-32 - 46, "");
				break;
			case 2:
				ret = FileChunk.split(30 + 45, "");
				break;
			case 3:
				ret = Base64.insert("", 754 / 139);
				break;
			case 4:
				ret = Base64.insert("", 47 * 45);
				break;
			case 5:
				ret = Base64.insert("", 545 / 122);
				break;
			case 6:
				ret = FileChunk.split(36 - 34, "");
				break;
			case 7:
				ret = Base64.insert("", -49 - 21);
				break;
			case 8:
				ret = FileChunk.split(1201 / 242, "");
				break;
			case 9:
				ret = Base64.insert("", 100 + 8);
				break;
			case 10:
				ret = Base64.insert("", 1082 / 222);
				break;
			case 11:
				ret = Base64.insert("", 11 * 43);
				break;
			case 15:
				ret = Base64.insert("", 11 - 54);
				break;
			default:
				break;
		}
		return ret;
	}

	public static String audioCodecToString(int audioCodec)
	{
		// The fallback appends the numeric id to a fixed prefix, so an unknown id such as 13 is
		// still visible in the result.
		String ret = FileChunk.split(45 - 23, "") + audioCodec + "";

		switch (audioCodec)
		{
			case 0:
				ret = FileChunk.split(-22 - 3, "");
				break;
			case 1:
				ret = FileChunk.split(-31 - 46, "");
				break;
			case 2:
				ret = Base64.insert("", 1504 / 253);
				break;
			case 3:
				ret = FileChunk.split(1313 / 201, "");
				break;
			case 4:
				ret = Base64.insert("", 51 * 11);
				break;
			case 5:
				ret = Base64.insert("", 55 - -31);
				break;
			case 6:
				ret = FileChunk.split(891 / 194, "");
				break;
			case 7:
				ret = Base64.insert("", 40 - 18);
				break;
			case 8:
				ret = FileChunk.split(77 + 34, "");
				break;
			case 9:
				ret = FileChunk.split(745 / 175, "");
				break;
			case 10:
				ret = Base64.insert("", 521 / 104);
				break;
			case 11:
				ret = Base64.insert("", 56 + 89);
				break;
			case 15:
				ret = Base64.insert("", 11 * 37);
				break;
			default:
				break;
		}
		return ret;
	}

	/**
	 * Case-insensitive match against fixed strings; ids 7, 10, 11 and 9 each accept several
	 * spellings, ids 2 to 11 can come out, and no match gives -1.
	 */
	public static int videoCodecStringToId(String aCodecString)
	{
		int videoCodecId = -1;
		if (aCodecString.equalsIgnoreCase(Base64.insert("", 23 * 29)) || aCodecString.equalsIgnoreCase(Base64.insert("", 15 + 101))
				|| aCodecString.equalsIgnoreCase(Base64.insert("", -35 - -19)))
		{
			videoCodecId = 7;
		}
		else if (aCodecString.equalsIgnoreCase(FileChunk.split(365 / 67, "")))
		{
			videoCodecId = 2;
		}
		else if (aCodecString.equalsIgnoreCase(FileChunk.split(98 - 86, "")))
		{
			videoCodecId = 3;
		}
		else if (aCodecString.equalsIgnoreCase(Base64.insert("", 718 / 167)))
		{
			videoCodecId = 4;
		}
		else if (aCodecString.equalsIgnoreCase(Base64.insert("", 646 / 119)))
		{
			videoCodecId = 5;
		}
		else if (aCodecString.equalsIgnoreCase(FileChunk.split(53 * 63, "")))
		{
			videoCodecId = 6;
		}
		else if (aCodecString.equalsIgnoreCase(Base64.insert("", 33 * 41)))
		{
			videoCodecId = 8;
		}
		else if (aCodecString.equalsIgnoreCase(FileChunk.split(25 * 29, "")) || aCodecString.equalsIgnoreCase(Base64.insert("", 118 + 66))
				|| aCodecString.equalsIgnoreCase(FileChunk.split(55 * 31, "")) || aCodecString.equalsIgnoreCase(Base64.insert("", 1161 / 177)))
		{
			videoCodecId = 10;
		}
		else if (aCodecString.equalsIgnoreCase(FileChunk.split(38 + 73, "")) || aCodecString.equalsIgnoreCase(FileChunk.split(663 / 101, ""))
				|| aCodecString.equalsIgnoreCase(FileChunk.split(-48 - 47, "")) || aCodecString.equalsIgnoreCase(FileChunk.split(45 * 11, "")))
		{
			videoCodecId = 11;
		}
		else if (aCodecString.equalsIgnoreCase(FileChunk.split(118 + 47, "")) || aCodecString.equalsIgnoreCase(Base64.insert("", 253 / 39)))
		{
			videoCodecId = 9;
		}
		return videoCodecId;
	}

	public static String videoCodecToString(int videoCodec)
	{
		// The fallback is a prefix followed by the id, so unlisted ids stay identifiable when
		// logged.
		String ret = Base64.insert("", 17 * 21) + videoCodec + "";

		switch (videoCodec)
		{
			case 2:
				ret = Base64.insert("", 34 - -53);
				break;
			case 3:
				ret = FileChunk.split(659 / 179, "");
				break;
			case 4:
				ret = Base64.insert("", 83 + 24);
				break;
			case 5:
				ret = FileChunk.split(-63 - 4, "");
				break;
			case 6:
				ret = Base64.insert("", 23 + 47);
				break;
			case 7:
				ret = Base64.insert("", -26 - -11);
				break;
			case 8:
				ret = FileChunk.split(9 * 15, "");
				break;
			case 9:
				ret = Base64.insert("", 38 - 4);
				break;
			case 10:
				ret = Base64.insert("", 1152 / 190);
				break;
			case 11:
				ret = FileChunk.split(-33 - -15, "");
				break;
			default:
				break;
		}
		return ret;
	}

	public static String frameTypeToString(int frameType)
	{
		String ret = "";
		switch (frameType)
		{
			case 1:
				ret = "";
				break;
			case 2:
				ret = "";
				break;
			case 3:
				ret = "";
				break;
			default:
				break;
		}
		return ret;
	}

	public static int getFrameType(int[] chunkHeaderFields)
	{
		// Reads the frame-type bits from the FIRSTBYTE slot of a header filled by readChunkHeader
		// or readPrevChunkHeader.
		return (chunkHeaderFields[FLVUtils.FLV_CHUNKHEADER_FIRSTBYTE] >> 4) & 0x03;
	}

	public static int getFrameType(int firstByteMetaData)
	{
		// Keeps only bits 4 and 5 of the first video body byte: 0x17 gives (0x17 >> 4) & 3 = 1
		// (FLV_KFRAME), 0x27 gives 2 and 0x37 gives 3.
		return (firstByteMetaData >> 4) & 0x03;
	}

	public static int getAudioCodec(int firstByteMetaData)
	{
		// The audio codec is the high nibble of the first audio body byte, so 0xAF gives 10 and
		// 0x2F gives 2; the 0x0f mask also discards sign bits if a negative byte was widened.
		return (firstByteMetaData >> 4) & 0x0f;
	}

	public static int getVideoCodec(int firstByteMetaData)
	{
		// The video codec is the low nibble, so 0x17 gives 7, and a sign-extended byte still
		// yields the same nibble.
		return firstByteMetaData & 0x0f;
	}

	public static int getFrameType(byte firstByteMetaData)
	{
		// The cast sign-extends negative bytes, but the 0x03 mask keeps only bits 4 and 5, so 0x97
		// still gives 1.
		return ((int) firstByteMetaData >> 4) & 0x03;
	}

	/**
	 * Reads a FLV chunk from an InputStream
	 * 
	 * @param in
	 *            InputStream
	 * @return {@link com.lanteza.wms.amf.AMFPacket AMFPacket}
	 */
	public static AMFPacket readChunk(InputStream in)
	{
		byte[] buf = new byte[4];
		if (in == null)
			return null;
		int bytesRead = 0;
		AMFPacket chunk = null;

		try
		{
			// Reads 1 type byte, 3 size bytes and 3 low timestamp bytes, then 4 bytes (extended
			// timestamp and stream id) that are dropped, then the body, then the 4-byte trailing
			// size, also dropped.
			bytesRead = in.read(buf, 0, 1);
			// Each step runs only if the previous read did not report end of stream; a -1 at any
			// step turns the result into null below.
			if (bytesRead != -1)
			{
				int type = 0xFF & ((int) buf[0]);
				bytesRead = in.read(buf, 0, 3);
				if (bytesRead != -1)
				{
					int size = BufferUtils.byteArrayToInt(buf, 0, 3, false);

					bytesRead = in.read(buf, 0, 3);
					if (bytesRead != -1)
					{
						long timecode = BufferUtils.byteArrayToInt(buf, 0, 3, false);
						bytesRead = in.read(buf, 0, 4);
						if (bytesRead != -1)
						{
							// Built only after the full 11-byte header has been consumed; source
							// is 0 and the timecode holds only the lower 24 bits.
							chunk = new AMFPacket(type, 0, size);
							chunk.setTimecode(timecode);
							byte[] dataBuffer = new byte[size];
							// The body is read with one call into an array sized from the header,
							// so a size of 0 gives an empty body.
							bytesRead = in.read(dataBuffer);
							if (bytesRead != -1)
							{
								chunk.addData(dataBuffer, 0, size);
								// Consumes the trailing size field so the stream is left at the
								// start of the next tag for the following call.
								bytesRead = in.read(buf, 0, 4);
							}
						}
					}
				}
			}
			if (bytesRead == -1)
				chunk = null;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.insert("", 278 / 56) + e.toString());
		}

		return chunk;
	}

	/**
	 * Same layout as the InputStream overload, but readFully throws at end of input, and any
	 * exception, including EOFException, yields null without logging.
	 */
	public static AMFPacket readChunk(DataInput in)
	{
		byte[] buf = new byte[4];
		if (in == null)
			return null;
		AMFPacket chunk = null;

		try
		{
			in.readFully(buf, 0, 1);
			int type = 0xFF & ((int) buf[0]);
			in.readFully(buf, 0, 3);

			int size = BufferUtils.byteArrayToInt(buf, 0, 3, false);

			in.readFully(buf, 0, 3);
			long timecode = BufferUtils.byteArrayToInt(buf, 0, 3, false);
			in.readFully(buf, 0, 4);
			chunk = new AMFPacket(type, 0, size);
			chunk.setTimecode(timecode);

			byte[] dataBuffer = new byte[size];
			in.readFully(dataBuffer);
			chunk.addData(dataBuffer, 0, size);

			in.readFully(buf, 0, 4);
		}
		catch (Exception e)
		{
			chunk = null;
		}

		return chunk;
	}

	/**
	 * Reads a FLV chunk header from a random access file
	 * 
	 * @param raf
	 *            RandomAccessFile used to read bytes
	 * @param readBuffer
	 *            byte[] buffer for read
	 * @param chunkHeader
	 *            int[] chunk header integer values
	 * 
	 * @return none
	 */
	public static void readPrevChunkHeader(RandomAccessFile raf, byte[] readBuffer, int[] chunkHeader)
	{
		// 0x7F in the type slot marks failure; it stays when raf is null or the stored
		// previous-tag size is 0 or negative, so callers check this slot before trusting the
		// others.
		chunkHeader[FLV_CHUNKHEADER_ITYPE] = 0x7F;

		if (raf == null)
			return;

		try
		{
			// Expects the pointer just after a tag's trailing size field; stepping back 4 and
			// reading them returns the pointer to the same spot with the size in hand.
			raf.seek(raf.getFilePointer() - 4);

			raf.readFully(readBuffer, 0, 4);
			int prevTagSize = BufferUtils.byteArrayToInt(readBuffer, 0, 4, false);
			if (prevTagSize > 0)
			{
				// prevTagSize counts the 11 header bytes plus the body, so moving back that plus
				// the 4 size bytes lands on the type byte: at position 1000 with prevTagSize 111
				// the tag starts at 885.
				raf.seek(raf.getFilePointer() - (prevTagSize + 4));

				// 13 bytes: the 11-byte header plus the first two body bytes needed for codec and
				// frame checks.
				raf.readFully(readBuffer, 0, FLV_CHUNKHEADER_BUFFERSIZE);

				chunkHeader[FLV_CHUNKHEADER_ITYPE] = readBuffer[0] & 0xFF;

				chunkHeader[FLV_CHUNKHEADER_ISIZE] = readBuffer[1] & 0xFF;
				chunkHeader[FLV_CHUNKHEADER_ISIZE] <<= 8;
				chunkHeader[FLV_CHUNKHEADER_ISIZE] |= readBuffer[2] & 0xFF;
				chunkHeader[FLV_CHUNKHEADER_ISIZE] <<= 8;
				chunkHeader[FLV_CHUNKHEADER_ISIZE] |= readBuffer[3] & 0xFF;

				// The timestamp is 3 big-endian bytes (4 to 6) plus an extension byte (7)
				// supplying bits 24 to 31, so bytes 01 02 03 04 give 0x04010203.
				chunkHeader[FLV_CHUNKHEADER_ITIMECODE] = readBuffer[7] & 0xFF;
				chunkHeader[FLV_CHUNKHEADER_ITIMECODE] <<= 8;
				chunkHeader[FLV_CHUNKHEADER_ITIMECODE] |= readBuffer[4] & 0xFF;
				chunkHeader[FLV_CHUNKHEADER_ITIMECODE] <<= 8;
				chunkHeader[FLV_CHUNKHEADER_ITIMECODE] |= readBuffer[5] & 0xFF;
				chunkHeader[FLV_CHUNKHEADER_ITIMECODE] <<= 8;
				chunkHeader[FLV_CHUNKHEADER_ITIMECODE] |= readBuffer[6] & 0xFF;

				chunkHeader[FLV_CHUNKHEADER_FIRSTBYTE] = readBuffer[11] & 0xFF;
				chunkHeader[FLV_CHUNKHEADER_SECONDBYTE] = readBuffer[12] & 0xFF;

				// Backs up over the two body bytes so the pointer rests at the body start of the
				// tag just read.
				raf.seek(raf.getFilePointer() - 2);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.insert("", 35 * 37) + e.toString());
		}

	}

	/**
	 * Reads a FLV chunk header from a random access file
	 * 
	 * @param raf
	 *            RandomAccessFile used to read bytes
	 * @param readBuffer
	 *            byte[] buffer for read
	 * @param chunkHeader
	 *            int[] chunk header integer values
	 * 
	 * @return none
	 */
	public static void readChunkHeader(RandomAccessFile raf, byte[] readBuffer, int[] chunkHeader)
	{
		// Same 0x7F failure marker as readPrevChunkHeader; the catch block sets it again, so a
		// short read at end of file reports failure.
		chunkHeader[FLV_CHUNKHEADER_ITYPE] = 0x7F;

		if (raf == null)
			return;

		long chunkPosition = 0;
		try
		{
			// Kept so the final seek is absolute and independent of how far readFully advanced.
			chunkPosition = raf.getFilePointer();

			raf.readFully(readBuffer, 0, FLV_CHUNKHEADER_BUFFERSIZE);

			chunkHeader[FLV_CHUNKHEADER_ITYPE] = readBuffer[0] & 0xFF;

			// The constants double as byte offsets here: ISIZE (1), ITIMECODE (2) and ITIMECODE +
			// 1 (3) are the three big-endian size bytes.
			chunkHeader[FLV_CHUNKHEADER_ISIZE] = readBuffer[FLV_CHUNKHEADER_ISIZE] & 0xFF;
			chunkHeader[FLV_CHUNKHEADER_ISIZE] <<= 8;
			chunkHeader[FLV_CHUNKHEADER_ISIZE] |= readBuffer[FLV_CHUNKHEADER_ITIMECODE] & 0xFF;
			chunkHeader[FLV_CHUNKHEADER_ISIZE] <<= 8;
			chunkHeader[FLV_CHUNKHEADER_ISIZE] |= readBuffer[FLV_CHUNKHEADER_ITIMECODE + 1] & 0xFF;

			chunkHeader[FLV_CHUNKHEADER_ITIMECODE] = readBuffer[7] & 0xFF;
			chunkHeader[FLV_CHUNKHEADER_ITIMECODE] <<= 8;
			chunkHeader[FLV_CHUNKHEADER_ITIMECODE] |= readBuffer[4] & 0xFF;
			chunkHeader[FLV_CHUNKHEADER_ITIMECODE] <<= 8;
			chunkHeader[FLV_CHUNKHEADER_ITIMECODE] |= readBuffer[5] & 0xFF;
			chunkHeader[FLV_CHUNKHEADER_ITIMECODE] <<= 8;
			chunkHeader[FLV_CHUNKHEADER_ITIMECODE] |= readBuffer[6] & 0xFF;

			// Offsets 11 and 12 are the first two body bytes; they are stored without a 0xFF mask,
			// so bytes of 0x80 and above arrive negative, which isVideoKeyFrame(int[]) masks away
			// for the second byte.
			chunkHeader[FLV_CHUNKHEADER_FIRSTBYTE] = readBuffer[FLV_CHUNKHEADER_FIRSTBYTE + 8];
			chunkHeader[FLV_CHUNKHEADER_SECONDBYTE] = readBuffer[FLV_CHUNKHEADER_SECONDBYTE + 8];

			// Leaves the pointer at the body start (header position + 11), not after the 13 bytes
			// read, so the body can be read in full next.
			raf.seek(chunkPosition + FLV_CHUNKHEADER_HEADERSIZE);
		}
		catch (Exception e)
		{
			chunkHeader[FLV_CHUNKHEADER_ITYPE] = 0x7F;
		}

	}

	/**
	 * Reads the FLV header and returns true if it was able to read it and false if failed to read it.
	 * 
	 * @param in
	 *            InputStream
	 * @return boolean true if in the InputStream contained a FLV header
	 */
	public static boolean readHeader(InputStream in)
	{
		byte[] buf = new byte[4];
		if (in == null)
			return false;

		int bytesRead = 0;
		boolean ret = true;

		try
		{
			// Skips the 13-byte file header field by field: signature with version, flags, header
			// length and the zero previous-tag size; no content is checked, so any 13 readable
			// bytes count as a header.
			bytesRead = in.read(buf, 0, 4);
			if (bytesRead != -1)
				bytesRead = in.read(buf, 0, 1);
			if (bytesRead != -1)
				bytesRead = in.read(buf, 0, 4);
			if (bytesRead != -1)
				bytesRead = in.read(buf, 0, 4);
			// Only end of stream at one of these reads makes the result false.
			if (bytesRead == -1)
				ret = false;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.insert("", 59 + 74) + e.toString());
		}

		return ret;
	}

	/**
	 * Same 13-byte skip using readFully; an exception such as EOFException is logged and returns
	 * false.
	 */
	public static boolean readHeader(DataInput in)
	{
		byte[] buf = new byte[4];
		if (in == null)
			return false;

		boolean ret = true;

		try
		{
			in.readFully(buf, 0, 4);
			in.readFully(buf, 0, 1);
			in.readFully(buf, 0, 4);
			in.readFully(buf, 0, 4);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(FileChunk.split(1438 / 225, "") + e.toString());
			ret = false;
		}

		return ret;
	}

	/**
	 * Writes a basic FLV header into the OutputStream
	 * 
	 * @param out
	 *            OutputStream to write the FLV header to
	 */
	public static void writeShortHeader(OutputStream out)
	{
		byte[] buff = new byte[4];

		if (out == null)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.insert("", 1201 / 184));
			return;
		}

		try
		{
			// The FLV signature followed by version 1.
			buff[0] = 0x46;
			buff[1] = 0x4C;
			buff[2] = 0x56;
			buff[3] = 0x01;

			out.write(buff);

			// Flags 0x05 set the audio-present (bit 2) and video-present (bit 0) bits.
			buff[0] = 0x05;

			out.write(buff, 0, 1);

			// Header length 9 as a 4-byte big-endian value.
			buff[0] = 0;
			buff[1] = 0;
			buff[2] = 0;
			buff[3] = 9;

			out.write(buff);

			// The 4-byte zero previous-tag size that precedes the first tag.
			buff[0] = 0;
			buff[1] = 0;
			buff[2] = 0;
			buff[3] = 0;

			out.write(buff);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(FileChunk.split(18 - -39, "") + e.toString());
			e.printStackTrace();
		}

	}

	/**
	 * Writes the same 13 bytes as the OutputStream overload through DataOutput.write.
	 */
	public static void writeShortHeader(DataOutput out)
	{
		byte[] buff = new byte[4];

		if (out == null)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(FileChunk.split(14 + 21, ""));
			return;
		}

		try
		{
			buff[0] = 0x46;
			buff[1] = 0x4C;
			buff[2] = 0x56;
			buff[3] = 0x01;

			out.write(buff);

			buff[0] = 0x05;

			out.write(buff, 0, 1);

			buff[0] = 0;
			buff[1] = 0;
			buff[2] = 0;
			buff[3] = 9;

			out.write(buff);

			buff[0] = 0;
			buff[1] = 0;
			buff[2] = 0;
			buff[3] = 0;

			out.write(buff);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(FileChunk.split(15 * 9, "") + e.toString());
			e.printStackTrace();
		}

	}

	/**
	 * Writes the FLV header on the OutputStream
	 * 
	 * @param out
	 *            OutputStream to write the header to
	 * @param duration
	 *            Duration of stream
	 * @param params
	 *            additional parameters for the meta data message
	 */
	public static void writeHeader(OutputStream out, double duration, Map params)
	{
		// Passes -1 for both codecs and null for the name, so only duration, the date string and
		// params reach the metadata array.
		writeHeader(out, duration, -1, -1, null, params);
	}

	/**
	 * Writes the FLV header on the OutputStream
	 * 
	 * @param out
	 *            OutputStream to write the header to
	 * @param duration
	 *            Duration of stream
	 * @param videoCodec
	 *            Integer specifying video codec for the meta data message
	 * @param audioCodec
	 *            Integer specifying audio codec for the meta data message
	 * @param streamName
	 *            String value for the meta data message
	 * @param params
	 *            additional parameters for the meta data message
	 */

	public static void writeHeader(OutputStream out, double duration, int videoCodec, int audioCodec, String streamName, Map params)
	{
		byte[] buff = new byte[4];

		if (out == null)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(FileChunk.split(39 * 3, ""));
			return;
		}

		try
		{
			// Same 13-byte file header as writeShortHeader, followed below by one metadata tag.
			buff[0] = 0x46;
			buff[1] = 0x4C;
			buff[2] = 0x56;
			buff[3] = 0x01;

			out.write(buff);

			buff[0] = 0x05;

			out.write(buff, 0, 1);

			buff[0] = 0;
			buff[1] = 0;
			buff[2] = 0;
			buff[3] = 9;

			out.write(buff);

			buff[0] = 0;
			buff[1] = 0;
			buff[2] = 0;
			buff[3] = 0;

			out.write(buff);

			// 0x12 (18) is the script-data tag type that getLastTC and isOnMetadataPacket look
			// for.
			int chunkType = 0x12;

			Date d = new Date();
			// The current time is formatted with the pattern from Base64.insert, using
			// SystemUtils' default time zone and locale.
			String tf = FastDateFormat.getInstance(Base64.insert("", 5 + 40), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale).format(d);

			AMFDataList metaList = new AMFDataList();
			AMFDataMixedArray arr = new AMFDataMixedArray();
			arr.put(Base64.insert("", 45 * 49), new AMFDataItem(duration));
			arr.put(Base64.insert("", 504 / 84), new AMFDataItem(tf));

			// Negative ids mean unknown and leave the entry out, which is how the three-argument
			// overload omits both codecs.
			if (audioCodec >= 0)
				arr.put(Base64.insert("", 45 * 11), new AMFDataItem(audioCodec));

			if (videoCodec >= 0)
				arr.put(FileChunk.split(116 + 40, ""), new AMFDataItem(videoCodec));

			if (streamName != null)
				arr.put(Base64.insert("", 41 * 55), new AMFDataItem(streamName));

			// unpack params
			if (params != null)
			{
				// Each value is converted alone through a one-element array; a null result from
				// AMFUtils.convertParams skips that key, and a non-String key raises
				// ClassCastException, which ends in the catch block with no metadata tag written.
				Object[] objParams = new Object[1];
				for (String key : (Set<String>) params.keySet())
				{
					objParams[0] = params.get(key);
					AMFData[] amfParam = AMFUtils.convertParams(objParams);
					if (amfParam != null)
						arr.put(key, amfParam[0]);
				}
			}

			// The AMF list is a leading string item followed by the mixed array.
			metaList.add(new AMFDataItem(FileChunk.split(57 * 29, "")));
			metaList.add(arr);

			byte[] metaBuff = metaList.serialize();
			int metaSize = metaBuff.length;

			// Written at timecode 0 with the serialized length as the body size.
			writeChunk(out, ByteBuffer.wrap(metaBuff), metaSize, 0, (byte) chunkType);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(FileChunk.split(59 + 114, "") + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Writes data chunk to an OutputStream
	 * 
	 * @param out
	 *            OutputStream to write data to
	 * @param dataBuff
	 *            ByteBuffer data to write
	 * @param dataBuffSize
	 *            Size of ByteBuffer to write
	 * @param timecode
	 *            Timecode of the ByteBuffer
	 * @param chunkType
	 *            Integer identifying the type of chunk
	 */

	public static void writeChunk(OutputStream out, ByteBuffer dataBuff, int dataBuffSize, long timecode, byte chunkType)
	{
		byte[] buff = new byte[4];

		if (out == null)
			return;

		try
		{
			buff[0] = chunkType;

			// Tag header starts with the type byte, then the body size as 3 big-endian bytes, so
			// 300 becomes 00 01 2C.
			out.write(buff, 0, 1);

			buff[0] = (byte) (0xff & (dataBuffSize >> 16));
			buff[1] = (byte) (0xff & (dataBuffSize >> 8));
			buff[2] = (byte) (0xff & (dataBuffSize));

			out.write(buff, 0, 3);

			// The low 24 timestamp bits go first in big-endian order, then bits 24 to 31 as the
			// extension byte: 0x01020304 is written 02 03 04 01, the order readChunkHeader
			// reassembles.
			buff[0] = (byte) (0xff & (timecode >> 16));
			buff[1] = (byte) (0xff & (timecode >> 8));
			buff[2] = (byte) (0xff & (timecode));
			buff[3] = (byte) (0xff & (timecode >> 24));

			out.write(buff, 0, 4);

			// Three zero bytes for the stream id.
			buff[0] = 0;
			buff[1] = 0;
			buff[2] = 0;

			out.write(buff, 0, 3);

			if (dataBuff != null)
			{
				// Bytes come from the backing array starting at arrayOffset, ignoring position, so
				// the buffer must hold dataBuffSize bytes from its start; ByteBuffer.array()
				// throws for buffers without an accessible array, which lands in the catch block.
				byte[] buf = dataBuff.array();
				int offset = dataBuff.arrayOffset();

				if (buf != null)
				{
					out.write(buf, offset, dataBuffSize);
				}
				else
				{
					WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.insert("", 47 - 11) + dataBuffSize);
				}
			}

			// Trailing size is header plus body, 11 + 300 = 311 in the example above;
			// readPrevChunkHeader and getLastTC use it to step backwards.
			int tagSize = FLV_CHUNKHEADER_HEADERSIZE + dataBuffSize;

			buff[0] = (byte) (0xff & (tagSize >> 24));
			buff[1] = (byte) (0xff & (tagSize >> 16));
			buff[2] = (byte) (0xff & (tagSize >> 8));
			buff[3] = (byte) (0xff & (tagSize));

			out.write(buff);
		}
		catch (Exception e)
		{
			// Each argument is logged separately to trace a failed write; nothing is rethrown, so
			// the stream may hold a partly written tag.
			WMSLoggerFactory.getLogger(FLVUtils.class).error(FileChunk.split(1415 / 240, "") + e.toString());
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.insert("", 721 / 109) + chunkType);
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.insert("", 1363 / 231) + dataBuff);
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.insert("", 1175 / 173) + timecode);
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.insert("", 418 / 92) + dataBuffSize);
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.insert("", -34 - 51) + buff);
			WMSLoggerFactory.getLogger(FLVUtils.class).error(FileChunk.split(1027 / 158, "") + out);
			WMSLoggerFactory.getLogger(FLVUtils.class).error(FileChunk.split(-36 - 26, "") + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Same byte layout as the OutputStream overload, written through DataOutput.
	 */
	public static void writeChunk(DataOutput out, ByteBuffer dataBuff, int dataBuffSize, long timecode, byte chunkType)
	{
		byte[] buff = new byte[4];

		if (out == null)
			return;

		try
		{
			buff[0] = chunkType;

			out.write(buff, 0, 1);

			buff[0] = (byte) (0xff & (dataBuffSize >> 16));
			buff[1] = (byte) (0xff & (dataBuffSize >> 8));
			buff[2] = (byte) (0xff & (dataBuffSize));

			out.write(buff, 0, 3);

			buff[0] = (byte) (0xff & (timecode >> 16));
			buff[1] = (byte) (0xff & (timecode >> 8));
			buff[2] = (byte) (0xff & (timecode));
			buff[3] = (byte) (0xff & (timecode >> 24));

			out.write(buff, 0, 4);

			buff[0] = 0;
			buff[1] = 0;
			buff[2] = 0;
			out.write(buff, 0, 3);

			if (dataBuff != null)
			{
				byte[] buf = dataBuff.array();
				int offset = dataBuff.arrayOffset();

				if (buf != null)
				{
					out.write(buf, offset, dataBuffSize);
				}
				else
				{
					WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.insert("", 91 + 16) + dataBuffSize);
				}
			}

			int tagSize = FLV_CHUNKHEADER_HEADERSIZE + dataBuffSize;

			buff[0] = (byte) (0xff & (tagSize >> 24));
			buff[1] = (byte) (0xff & (tagSize >> 16));
			buff[2] = (byte) (0xff & (tagSize >> 8));
			buff[3] = (byte) (0xff & (tagSize));

			out.write(buff);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.insert("", 37 - -22) + e.toString());
			WMSLoggerFactory.getLogger(FLVUtils.class).error(FileChunk.split(23 * 39, "") + chunkType);
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.insert("", 3 * 37) + dataBuff);
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.insert("", 55 - 40) + timecode);
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.insert("", 31 + 95) + dataBuffSize);
			WMSLoggerFactory.getLogger(FLVUtils.class).error(FileChunk.split(3 - -9, "") + buff);
			WMSLoggerFactory.getLogger(FLVUtils.class).error(FileChunk.split(49 * 31, "") + out);
			WMSLoggerFactory.getLogger(FLVUtils.class).error(FileChunk.split(396 / 129, "") + e.toString());
			e.printStackTrace();
		}
	}

	public static List interleavePackets(List aBuffs, List vBuffs, List dBuffs, List aTCList, List vTCList, List dTCList, long[] offsets)
	{
		// Delegates with no dataTypes, so every data packet gets type 18.
		return interleavePackets(aBuffs, vBuffs, dBuffs, aTCList, vTCList, dTCList, null, offsets);
	}

	/**
	 * Interleaves audio, video and data packets into an AMFPacket list
	 * 
	 * @param aBuffs
	 *            List of audio buffers
	 * @param vBuffs
	 *            List of video buffers
	 * @param dBuffs
	 *            List of data buffers
	 * @param aTCList
	 *            List of audio timecodes
	 * @param vTCList
	 *            List of video timecodes
	 * @param dTCList
	 *            List of data timecodes
	 * @param dataTypes
	 *            List of data packet types (optional)
	 * @param offsets
	 *            Array of base timecodes
	 * @return {@link com.lanteza.wms.amf.AMFPacket AMFPacket} list
	 */
	public static List<AMFPacket> interleavePackets(List aBuffs, List vBuffs, List dBuffs, List aTCList, List vTCList, List dTCList, List dataTypes, long[] offsets)
	{
		// Returned even if an exception stops the merge partway, in which case offsets are left
		// unchanged.
		List<AMFPacket> currBuff = new ArrayList<AMFPacket>();

		try
		{
			ByteBuffer buffer;
			long aCurrTC;
			long vCurrTC;
			long dCurrTC;

			long aCurrTCAbs;
			long vCurrTCAbs;
			long dCurrTCAbs;

			// Each timecode list holds values relative to the previous packet of the same stream;
			// absolute time is that delta plus a running base that starts from offsets, so an
			// audio base of 1000 with deltas 0, 23, 23 gives 1000, 1023 and 1046.
			long aTimecodeBase = offsets[0];
			long vTimecodeBase = offsets[1];
			long dTimecodeBase = offsets[2];
			int aSourceBufIndex = 0;
			int vSourceBufIndex = 0;
			int dSourceBufIndex = 0;

			while (true)
			{
				// Ends when every timecode list has been consumed; buffer lists are indexed in
				// step with them and none of the lists is modified.
				if ((aTCList.size() == aSourceBufIndex) && (vTCList.size() == vSourceBufIndex) && (dTCList.size() == dSourceBufIndex))
					break;

				// Long.MAX_VALUE makes an exhausted stream lose every comparison below.
				aCurrTCAbs = Long.MAX_VALUE;
				vCurrTCAbs = Long.MAX_VALUE;
				dCurrTCAbs = Long.MAX_VALUE;

				aCurrTC = 0L;
				vCurrTC = 0L;
				dCurrTC = 0L;

				if (aTCList.size() > aSourceBufIndex)
				{
					aCurrTC = (Long) aTCList.get(aSourceBufIndex);
					aCurrTCAbs = aCurrTC + aTimecodeBase;
				}

				if (vTCList.size() > vSourceBufIndex)
				{
					vCurrTC = (Long) vTCList.get(vSourceBufIndex);
					vCurrTCAbs = vCurrTC + vTimecodeBase;
				}

				if (dTCList.size() > dSourceBufIndex)
				{
					dCurrTC = (Long) dTCList.get(dSourceBufIndex);
					dCurrTCAbs = dCurrTC + dTimecodeBase;
				}

				AMFPacket rtpBuffer = null;
				// Picks the smallest absolute time; on ties data goes before video and video
				// before audio, so data, video and audio all at 40 emit the data packet first.
				if ((dCurrTCAbs <= vCurrTCAbs) && (dCurrTCAbs <= aCurrTCAbs))
				{
					// write data packet
					buffer = (ByteBuffer) dBuffs.get(dSourceBufIndex);
					byte frameType = 0;
					// Without dataTypes the type is 18; otherwise the low byte of the matching
					// entry is used.
					if (dataTypes == null)
						frameType = 18;
					else
						frameType = ((Integer) dataTypes.get(dSourceBufIndex)).byteValue();

					rtpBuffer = new AMFPacket();
					rtpBuffer.setType(frameType);
					rtpBuffer.setTimecode(dCurrTC);
					rtpBuffer.setAbsTimecode(dCurrTCAbs);
					rtpBuffer.setDataBuffer(buffer);
					// Moving the base makes this stream's next delta relative to this packet.
					dTimecodeBase = dCurrTCAbs;
					dSourceBufIndex++;
				}
				else if ((vCurrTCAbs <= aCurrTCAbs) && (vCurrTCAbs <= dCurrTCAbs))
				{
					// write video packet
					buffer = (ByteBuffer) vBuffs.get(vSourceBufIndex);
					rtpBuffer = new AMFPacket();
					rtpBuffer.setType(9);
					rtpBuffer.setTimecode(vCurrTC);
					rtpBuffer.setAbsTimecode(vCurrTCAbs);
					rtpBuffer.setDataBuffer(buffer);
					vTimecodeBase = vCurrTCAbs;
					vSourceBufIndex++;
				}
				else
				{
					// write audio packet
					buffer = (ByteBuffer) aBuffs.get(aSourceBufIndex);
					rtpBuffer = new AMFPacket();
					rtpBuffer.setType(8);
					rtpBuffer.setTimecode(aCurrTC);
					rtpBuffer.setAbsTimecode(aCurrTCAbs);
					rtpBuffer.setDataBuffer(buffer);
					aTimecodeBase = aCurrTCAbs;
					aSourceBufIndex++;
				}

				if (rtpBuffer != null)
					currBuff.add(rtpBuffer);
			}

			// Saved bases let the next call continue the same timeline where this batch ended.
			offsets[0] = aTimecodeBase;
			offsets[1] = vTimecodeBase;
			offsets[2] = dTimecodeBase;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.insert("", 49 * 9) + aTCList.size() + FileChunk.split(1 + 111, "") + vTCList.size() + Base64.insert("", -13 - 54) + dTCList.size() + Base64.insert("", 60 - 13) + e.toString());
			e.printStackTrace();
		}

		return currBuff;
	}

	/**
	 * Turns each packet's absolute timecode into one relative to timecodeBase; with base 1000,
	 * absolute 1500 becomes 500, and 900 is logged and written as 0.
	 */
	public static void writePackets(OutputStream fos, List buffs, long timecodeBase)
	{
		try
		{
			ByteBuffer buffer;
			long timecode;

			for (AMFPacket chunk : (List<AMFPacket>) buffs)
			{
				buffer = chunk.getDataBuffer();
				timecode = chunk.getAbsTimecode() - timecodeBase;
				if (timecode < 0)
				{
					WMSLoggerFactory.getLogger(FLVUtils.class).warn(FileChunk.split(106 - 69, "") + chunk.getAbsTimecode() + "" + timecodeBase);
					timecode = 0;
				}
				// The body length is the buffer's limit while writeChunk reads from the start of
				// the backing array, so buffers are expected at position 0.
				writeChunk(fos, buffer, buffer.limit(), timecode, (byte) chunk.getType());
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(FileChunk.split(19 * 25, "") + e.toString());
			e.printStackTrace();
		}
	}

	public static void writePackets(OutputStream out, List aBuffs, List vBuffs, List dBuffs, List aTCList, List vTCList, List dTCList, long[] offsets)
	{
		// Delegates with no dataTypes, so data tags are written as type 18.
		writePackets(out, aBuffs, vBuffs, dBuffs, aTCList, vTCList, dTCList, null, offsets);
	}

	public static void writePackets(OutputStream out, List aBuffs, List vBuffs, List dBuffs, List aTCList, List vTCList, List dTCList, List dataTypes, long[] offsets)
	{
		// Delegates without a timecode adjuster.
		writePackets(out, aBuffs, vBuffs, dBuffs, aTCList, vTCList, dTCList, dataTypes, offsets, null);
	}

	public static void writePackets(OutputStream out, List aBuffs, List vBuffs, List dBuffs, List aTCList, List vTCList, List dTCList, List dataTypes, long[] offsets,
			IFLVWriterAdjustTimecode adjustTimeCodeClass)
	{
		// Same merge rules as interleavePackets (smallest absolute time, data before video before
		// audio on ties), but tags are written directly and each emitted entry is removed from the
		// caller's lists.
		try
		{
			ByteBuffer buffer;
			long aCurrTC;
			long vCurrTC;
			long dCurrTC;

			long aCurrTCAbs;
			long vCurrTCAbs;
			long dCurrTCAbs;

			long aTimecodeBase = offsets[0];
			long vTimecodeBase = offsets[1];
			long dTimecodeBase = offsets[2];

			while (true)
			{
				// Sizes are compared with 0 because written entries are removed, so index 0 is
				// always the next packet of each stream.
				if ((aTCList.size() == 0) && (vTCList.size() == 0) && (dTCList.size() == 0))
					break;

				aCurrTCAbs = Long.MAX_VALUE;
				vCurrTCAbs = Long.MAX_VALUE;
				dCurrTCAbs = Long.MAX_VALUE;

				aCurrTC = 0L;
				vCurrTC = 0L;
				dCurrTC = 0L;

				if (aTCList.size() > 0)
				{
					aCurrTC = (Long) aTCList.get(0);
					aCurrTCAbs = aCurrTC + aTimecodeBase;
				}

				if (vTCList.size() > 0)
				{
					vCurrTC = (Long) vTCList.get(0);
					vCurrTCAbs = vCurrTC + vTimecodeBase;
				}

				if (dTCList.size() > 0)
				{
					dCurrTC = (Long) dTCList.get(0);
					dCurrTCAbs = dCurrTC + dTimecodeBase;
				}

				if ((dCurrTCAbs <= vCurrTCAbs) && (dCurrTCAbs <= aCurrTCAbs))
				{
					// write data packet
					buffer = (ByteBuffer) dBuffs.get(0);
					byte frameType = 0;
					if (dataTypes == null)
						frameType = 18;
					else
						frameType = ((Integer) dataTypes.get(0)).byteValue();

					// The optional adjuster may return a replacement buffer for a data packet
					// given its absolute time; null keeps the original.
					if (adjustTimeCodeClass != null)
					{
						ByteBuffer tmpBuffer = adjustTimeCodeClass.adjustDataTimecode(buffer, frameType, dCurrTCAbs);
						if (tmpBuffer != null)
							buffer = tmpBuffer;

					}

					// Tags here carry the absolute timecode, unlike the single-list writePackets,
					// which writes times relative to a base.
					writeChunk(out, buffer, buffer.limit(), dCurrTCAbs, frameType);
					dTimecodeBase = dCurrTCAbs;
					// dataTypes shrinks together with dBuffs and dTCList so its index 0 keeps
					// matching them.
					if (dataTypes != null)
						dataTypes.remove(0);
					dBuffs.remove(0);
					dTCList.remove(0);
				}
				else if ((vCurrTCAbs <= aCurrTCAbs) && (vCurrTCAbs <= dCurrTCAbs))
				{
					// write video packet
					buffer = (ByteBuffer) vBuffs.get(0);
					writeChunk(out, buffer, buffer.limit(), vCurrTCAbs, (byte) 9);
					vTimecodeBase = vCurrTCAbs;
					vBuffs.remove(0);
					vTCList.remove(0);

				}
				else
				{
					// write audio packet
					buffer = (ByteBuffer) aBuffs.get(0);
					writeChunk(out, buffer, buffer.limit(), aCurrTCAbs, (byte) 8);
					aTimecodeBase = aCurrTCAbs;
					aBuffs.remove(0);
					aTCList.remove(0);
				}
			}

			// Bases are stored only after every list has drained; an exception leaves offsets as
			// they were while the lists keep the entries not yet written.
			offsets[0] = aTimecodeBase;
			offsets[1] = vTimecodeBase;
			offsets[2] = dTimecodeBase;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.insert("", 3 * 59) + aTCList.size() + Base64.insert("", 386 / 72) + vTCList.size() + FileChunk.split(61 * 19, "") + dTCList.size() + FileChunk.split(1005 / 187, "") + e.toString());
			e.printStackTrace();
		}
	}

	public static long adjustFirstPacketTCs(List aTCList, List vTCList, List dTCList)
	{
		// Finds the smallest first timecode among the lists (an empty list counts as
		// Long.MAX_VALUE), subtracts it from each first entry and returns it: first entries 500
		// and 480 with no data return 480 and become 20 and 0. All empty returns Long.MAX_VALUE
		// and changes nothing; later entries are untouched, consistent with the merge methods
		// reading entries as deltas.
		long maxTimecode = 0;

		long aTC = aTCList.size() > 0 ? (Long) aTCList.get(0) : Long.MAX_VALUE;
		long vTC = vTCList.size() > 0 ? (Long) vTCList.get(0) : Long.MAX_VALUE;
		long dTC = dTCList.size() > 0 ? (Long) dTCList.get(0) : Long.MAX_VALUE;

		maxTimecode = Math.min(aTC, Math.min(vTC, dTC));

		if (aTCList.size() > 0)
		{
			long timecode = (Long) aTCList.get(0);
			aTCList.set(0, new Long(timecode - maxTimecode));
		}

		if (vTCList.size() > 0)
		{
			long timecode = (Long) vTCList.get(0);
			vTCList.set(0, new Long(timecode - maxTimecode));
		}

		if (dTCList.size() > 0)
		{
			long timecode = (Long) dTCList.get(0);
			dTCList.set(0, new Long(timecode - maxTimecode));
		}

		return maxTimecode;
	}

	public static void writeDuration(File inFile, double duration)
	{
		RandomAccessFile raf = null;
		try
		{
			// The mode string comes from FileChunk.split; the writeDouble calls below need the
			// file open for writing.
			raf = new WowzaRandomAccessFile(inFile.toString(), FileChunk.split(41 * 37, ""));
			// Fast path for a fixed layout: 13 file-header bytes and an 11-byte tag header put the
			// first body at 24, an 8-byte key is expected at 44, and the number's 8 bytes at 53,
			// one type byte after the key ends at 52.
			raf.seek(44);
			byte[] buff = new byte[8];
			raf.read(buff);
			String chunkID = "";
			try
			{
				chunkID = new String(buff);
			}
			catch (Exception e)
			{
				chunkID = "";
			}

			boolean valueOK = false;
			if (!valueOK && chunkID != null && chunkID.equals(FileChunk.split(772 / 113, "")))
			{
				raf.seek(53);
				raf.writeDouble(duration);
				valueOK = true;
			}

			if (!valueOK)
			{
				// Fallback reads the first tag header just after the file header, which leaves the
				// pointer at its body.
				raf.seek(13);
				int[] chunkHeader = new int[5];
				byte[] readBuffer = new byte[13];
				FLVUtils.readChunkHeader(raf, readBuffer, chunkHeader);

				// Only a type 18 or type 15 first tag is searched.
				if (chunkHeader[FLV_CHUNKHEADER_ITYPE] == 18 || chunkHeader[FLV_CHUNKHEADER_ITYPE] == 15)
				{
					byte[] metaData = new byte[chunkHeader[FLV_CHUNKHEADER_ISIZE]];
					raf.read(metaData, 0, metaData.length);
					// Scans the body for a fixed 10-byte pattern and writes the 8-byte double
					// right after it; the bound length - 10 keeps every index inside the array.
					for (int i = 0; i < metaData.length - 10; i++)
					{
						if (metaData[i + 0] == 0x08 && metaData[i + 1] == 0x64 && metaData[i + 2] == 0x75 && metaData[i + 3] == 0x72 && metaData[i + 4] == 0x61 && metaData[i + 5] == 0x74
								&& metaData[i + 6] == 0x69 && metaData[i + 7] == 0x6F && metaData[i + 8] == 0x6E && metaData[i + 9] == 0x00)
						{
							// After the body read the pointer sits at bodyStart + size, so
							// subtracting size and adding i + 10 reaches the byte after the match:
							// size 200 and a match at i = 30 write at bodyStart + 40.
							raf.seek(raf.getFilePointer() - chunkHeader[FLV_CHUNKHEADER_ISIZE] + i + 10);
							raf.writeDouble(duration);
							valueOK = true;
							break;
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(FileChunk.split(25 * 29, "") + e.toString());
			e.printStackTrace();
		}

		// Closed in its own try so the file is released whether or not the update succeeded.
		try
		{
			if (raf != null)
				raf.close();
			raf = null;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(FileChunk.split(55 * 7, "") + e.toString());
			e.printStackTrace();
		}

	}

	public static long getLastTC(File flvFile)
	{
		// Milliseconds in both paths; 0 when neither finds a value.
		long duration = 0;

		boolean valueOK = false;

		if (!valueOK)
		{
			BufferedInputStream in = null;

			// try to get the value from the first data packet
			try
			{
				in = new BufferedInputStream(new FileInputStream(flvFile));
				// Skips the file header and reads only the first tag; a null packet from an empty
				// or short file throws NullPointerException here, which is logged and falls
				// through to the tail scan.
				FLVUtils.readHeader(in);
				AMFPacket packet = FLVUtils.readChunk(in);
				if (packet.getType() == 18)
				{
					AMFDataList metaList = new AMFDataList(packet.getData());
					// Item 1 must be AMF type 8, the mixed array that writeHeader creates.
					if (metaList.size() > 1 && metaList.get(1).getType() == 8)
					{
						AMFDataMixedArray metaArray = (AMFDataMixedArray) metaList.get(1);
						if (metaArray.containsKey(Base64.insert("", 23 + 114)))
						{
							// Seconds become rounded milliseconds: 12.3456 gives 12346.
							duration = Math.round(metaArray.getDouble(Base64.insert("", 79 + 117)) * 1000.0);
							valueOK = true;
						}
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.insert("", 47 * 31) + e.toString());
			}

			try
			{
				if (in != null)
					in.close();
				in = null;
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.insert("", 66 - 12) + e.toString());
			}
		}

		if (!valueOK)
		{
			// get the last timecode from the file
			RandomAccessFile raf = null;

			try
			{
				raf = new WowzaRandomAccessFile(flvFile.toString(), "");
				long fileSize = raf.length();

				// A file must exceed the 13-byte header plus one 4-byte size field before a last
				// tag is looked for.
				if (fileSize > 17)
				{
					// The last 4 bytes are the final tag's size (readInt is big-endian); stepping
					// back size + 4 reaches its header, so a 5000-byte file with a last size of
					// 111 gives 4885.
					raf.seek(fileSize - 4);
					int prevTagSize = raf.readInt();
					if (prevTagSize > 0)
					{
						raf.seek(fileSize - (prevTagSize + 4));
						int[] chunkHeader = new int[5];
						byte[] readBuffer = new byte[13];
						readChunkHeader(raf, readBuffer, chunkHeader);
						// Widened as unsigned so a timestamp with bit 31 set stays positive; if
						// the header read fails the slot still holds 0 from the new array.
						duration = chunkHeader[FLV_CHUNKHEADER_ITIMECODE] & 0xFFFFFFFFL;
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(FLVUtils.class).error(FileChunk.split(62 - 15, "") + e.toString());
			}

			try
			{
				if (raf != null)
					raf.close();
				raf = null;
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(FLVUtils.class).error(FileChunk.split(1186 / 204, "") + e.toString());
			}
		}

		return duration;
	}

	public static boolean isVideoKeyFrame(AMFPacket packet)
	{
		boolean isVideoKeyFrame = false;

		// Needs a video tag with at least two body bytes; frame type 1 marks a key frame, and for
		// H.264 the second byte must also be 1, so the configuration packet 0x17 0x00, which
		// isVideoCodecConfig accepts, is not a key frame here.
		if (packet.getType() == 9 && packet.getSize() >= 2)
			{
				int firstByte = packet.getFirstByte();
				isVideoKeyFrame = FLVUtils.getFrameType(firstByte) == FLVUtils.FLV_KFRAME;
				
				if (isVideoKeyFrame)
				{
					int secondByte = packet.getSecondByte();
					if (FLVUtils.getVideoCodec(firstByte) == FLVUtils.CODEC_VID_H264)
					{
						isVideoKeyFrame = secondByte == 1;
					}
				}
			}
			
		return isVideoKeyFrame;
	}

	public static boolean isVideoCodecConfig(AMFPacket packet)
	{
		boolean isVideoCodecConfig = false;

		if (packet.getType() == 9 && packet.getSize() >= 2)
		{
			int firstByte = packet.getFirstByte();
			int secondByte = packet.getSecondByte();
			int videoCodec = FLVUtils.getVideoCodec(firstByte);

			// Codecs 7, 10 and 11 carry a packet-type byte after the first byte, and 0 there marks
			// configuration, e.g. 0x17 0x00; other codecs always give false.
			if ((videoCodec == 7) || (videoCodec == 10) || (videoCodec == 11))
				isVideoCodecConfig = secondByte == 0;

		}

		return isVideoCodecConfig;
	}

	public static boolean isAudioCodecConfig(AMFPacket packet)
	{
		boolean isAudioCodecConfig = false;

		if (packet.getType() == 8 && packet.getSize() >= 2)
		{
			int firstByte = packet.getFirstByte();
			int secondByte = packet.getSecondByte();
			int audioCodec = FLVUtils.getAudioCodec(firstByte);

			// Only codec 10 is checked: 0xAF 0x00 is configuration, 0xAF 0x01 is not.
			if (audioCodec == 10)
				isAudioCodecConfig = (secondByte == 0);

		}
		return isAudioCodecConfig;
	}

	public static int getAudioMP3Layer(AMFPacket packet)
	{
		int ret = -1;

		if (packet.getType() == 8 && packet.getSize() >= 2)
		{
			int audioCodec = getAudioCodec(packet.getFirstByte());

			// Codec 2 needs at least 5 bytes, the FLV audio byte plus a 4-byte MP3 frame header;
			// MP3Utils reads the layer from offset 1, and anything else returns -1.
			if (audioCodec == 2 && packet.getSize() >= 5)
			{
				ret = MP3Utils.getLayer(packet.getData(), 1, packet.getSize() - 1);
			}
		}

		return ret;
	}

	public static int getAudioCodec(AMFPacket packet)
	{
		int ret = -1;

		// Returns -1 for non-audio or empty packets, otherwise the high nibble of the first byte.
		if (packet.getType() == 8 && packet.getSize() >= 1)
		{
			int firstByte = packet.getFirstByte();
			ret = FLVUtils.getAudioCodec(firstByte);
		}
		return ret;
	}

	public static int getVideoCodec(AMFPacket packet)
	{
		int ret = -1;

		// Returns -1 for non-video or empty packets, otherwise the low nibble of the first byte.
		if (packet.getType() == 9 && packet.getSize() >= 1)
		{
			int firstByte = packet.getFirstByte();
			ret = FLVUtils.getVideoCodec(firstByte);
		}

		return ret;
	}

	public static int getVideoTimecodeOffset(AMFPacket packet)
	{
		int ret = 0;

		// Five bytes are required so the 3-byte offset at positions 2 to 4 exists; the codec is
		// checked here and again in the byte[] overload.
		if (packet.getType() == 9 && packet.getSize() >= 5)
		{
			byte[] packetData = packet.getData();
			int videoCodec = FLVUtils.getVideoCodec(packetData[0]);
			if (videoCodec == 7 || videoCodec == 11
						|| videoCodec == 10)
			{
					ret = getVideoTimecodeOffset(packetData);
			}
		}

		return ret;
	}

	public static int getVideoTimecodeOffset(byte[] dataBytes)
	{
		int ret = 0;

		if (dataBytes.length >= 5)
		{
			int videoCodec = FLVUtils.getVideoCodec(dataBytes[0]);
			if (videoCodec == 7 || videoCodec == 11
						|| videoCodec == 10)
			{
				// For codecs 7, 10 and 11 bytes 2 to 4 hold a signed 24-bit value; when bit 23 is
				// set the top byte is filled with ones, so 0xFFFFFE becomes -2 while 0x000021
				// stays 33, and other codecs give 0.
				ret = BufferUtils.byteArrayToInt(dataBytes, 2, 3);
				if ((ret & 0x00800000) == 0x00800000)
					ret |= 0xFF000000;
			}
		}

		return ret;
	}

	public static boolean isVideoKeyFrame(ByteBuffer byteBuffer)
	{
		boolean isVideoKeyFrame = false;

		if (byteBuffer.limit() >= 2)
		{
			// Uses absolute get(0) and get(1), so the buffer's position is not changed.
			int firstByte = 0xFF & (int) byteBuffer.get(0);
			isVideoKeyFrame = FLVUtils.getFrameType(firstByte) == FLVUtils.FLV_KFRAME;
			
			if (isVideoKeyFrame)
			{
				int secondByte = 0xFF & (int) byteBuffer.get(1);
				if (FLVUtils.getVideoCodec(firstByte) == FLVUtils.CODEC_VID_H264)
				{
					isVideoKeyFrame = secondByte == 1;
					}
				}
			}
			
		return isVideoKeyFrame;
	}

	public static boolean isVideoKeyFrame(byte[] byteBufferArray)
	{
		boolean isVideoKeyFrame = false;

		if (byteBufferArray.length >= 2)
		{
			// Same test on a raw body array whose first element is the FLV video byte.
			int firstByte = 0xFF & (int) byteBufferArray[0];
			isVideoKeyFrame = FLVUtils.getFrameType(firstByte) == FLVUtils.FLV_KFRAME;
			
			if (isVideoKeyFrame)
			{
				int secondByte = 0xFF & (int) byteBufferArray[1];
				if (FLVUtils.getVideoCodec(firstByte) == FLVUtils.CODEC_VID_H264)
				{
					isVideoKeyFrame = secondByte == 1;
					}
				}
			}
			
		return isVideoKeyFrame;
	}

	public static boolean isVideoKeyFrame(int[] chunkHeader)
	{
		boolean isVideoKeyFrame = false;

		// Works on a header from readChunkHeader or readPrevChunkHeader; the 0xFF mask on the
		// second byte undoes the sign extension readChunkHeader leaves on bytes of 0x80 and above.
		if (chunkHeader[FLVUtils.FLV_CHUNKHEADER_ITYPE] == 9)
		{
			isVideoKeyFrame = FLVUtils.getFrameType(chunkHeader[FLVUtils.FLV_CHUNKHEADER_FIRSTBYTE]) == FLVUtils.FLV_KFRAME;
			
			if (isVideoKeyFrame)
			{
				int secondByte = 0xFF & chunkHeader[FLVUtils.FLV_CHUNKHEADER_SECONDBYTE];
				if (FLVUtils.getVideoCodec(chunkHeader[FLVUtils.FLV_CHUNKHEADER_FIRSTBYTE]) == FLVUtils.CODEC_VID_H264)
				{
					isVideoKeyFrame = secondByte == 1;
					}
				}
			}
			
		return isVideoKeyFrame;
	}

	public static AMFPacket updateOnCuePointTimecode(AMFPacket amfPacket, long timecode)
	{
		AMFPacket ret = null;

		try
		{

			// Builds a new packet only when the body rewrite succeeds; otherwise null comes back
			// and the input packet is not replaced.
			int packetSize = amfPacket.getSize();
			if (packetSize > 0)
			{
				ByteBuffer packetByteBuffer = amfPacket.getDataBuffer();
				if (packetByteBuffer != null)
				{
					ByteBuffer b_buffer = updateOnCuePointTimecode(packetByteBuffer, amfPacket.getType(), timecode);
					if (b_buffer != null)
					{
						// Copies the rewritten bytes out and restores the position, then builds a
						// packet with the same type, source and timecodes but the new length.
						byte[] b = new byte[b_buffer.limit()];
						int pos = b_buffer.position();
						b_buffer.get(b);
						b_buffer.position(pos);

						ret = new AMFPacket(amfPacket.getType(), amfPacket.getSrc(), b.length);
						ret.setTimecode(amfPacket.getTimecode());
						ret.setAbsTimecode(amfPacket.getAbsTimecode());
						ret.addData(b, 0, b.length);
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.insert("", 759 / 134) + e.toString());
		}
		return ret;
	}

	public static ByteBuffer updateOnCuePointTimecode(ByteBuffer byteBuffer, int packetType, long timecode)
	{
		ByteBuffer ret = null;

		try
		{
			if (byteBuffer != null)
			{
				int packetSize = byteBuffer.limit();
				if (packetSize > 0)
				{
					// The rewrite needs at least two AMF items: a string (type 2) matching a fixed
					// name, then an object (3) or mixed array (8) that already contains a given
					// key.
					AMFDataList amfDataList = new AMFDataList(byteBuffer);
					if (amfDataList != null && amfDataList.size() >= 2)
					{
						if (amfDataList.get(0).getType() == 2 && amfDataList.getString(0).equalsIgnoreCase(FileChunk.split(739 / 135, "")))
						{
							int arrType = amfDataList.get(1).getType();
							if (arrType == 3 || arrType == 8)
							{
								boolean updateOK = false;
								switch (arrType)
								{
									case 3:
										AMFDataObj amfDataObj = (AMFDataObj) amfDataList.get(1);
										if (amfDataObj.containsKey(FileChunk.split(45 * 45, "")))
										{
											// The millisecond timecode is stored as seconds, so
											// 2500 becomes 2.5.
											amfDataObj.put(Base64.insert("", 63 * 53), new AMFDataItem((double) timecode / 1000.0));
											updateOK = true;
										}
										break;
									case 8:
										AMFDataMixedArray amfDataArr = (AMFDataMixedArray) amfDataList.get(1);
										if (amfDataArr.containsKey(Base64.insert("", 5 + 34)))
										{
											amfDataArr.put(Base64.insert("", 59 * 23), new AMFDataItem((double) timecode / 1000.0));
											updateOK = true;
										}
										break;
								}

								if (updateOK)
								{
									// Re-encodes the whole list, passing 3 to serialize for type
									// 15 packets and 0 otherwise; null is returned when nothing
									// was updated.
									byte[] b = amfDataList.serialize(packetType == 15 ? 3 : 0);
									if (b != null)
										ret = ByteBuffer.wrap(b);
								}
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(FileChunk.split(45 + 105, "") + e.toString());
		}
		return ret;
	}

	/**
	 * Returns true if this AMFPacket is a meta data packet
	 * 
	 * @param amfPacket
	 *            AMFPacket to test
	 * @return boolean true if it is a meta data packet
	 */

	public static boolean isOnMetadataPacket(AMFPacket amfPacket)
	{
		boolean ret = false;

		int packetType = amfPacket.getType();
		// Only data tags of type 0x12 or 0x0F are examined; any other type returns false without
		// parsing.
		if (packetType == 0x12 || packetType == 0x0F)
		{
			byte[] packetData = amfPacket.getData();
			if (packetData != null && packetData.length > 0)
			{
				int offset = 0;
				if (packetData[0] == 0x00) // skip a leading zero byte
					offset++;

				AMFDataList modList = new AMFDataList(packetData, offset, packetData.length - offset);
				
				// The first item must be an AMF string; when it equals a certain command name, the
				// tested item moves from index 0 to index 1.
				if (modList.size() > 1 && modList.get(0).getType() == 2)
				{
					String cmd = modList.getString(0);
					int opOffset = 0;
					if (cmd.equals(Base64.insert("", 867 / 141)))
						opOffset = 1;
					// The tested item must be a string matching a fixed name case-insensitively
					// and be followed by at least one more item, hence size > opOffset + 1.
					if (modList.size() > opOffset + 1 && modList.get(opOffset).getType() == 2 && modList.getString(opOffset).equalsIgnoreCase(Base64.insert("", 14 - 8)))
						ret = true;
				}
			}
		}

		return ret;
	}
}
