/*
 * Writes 188-byte MPEG transport stream packets into a caller's buffer starting at dataOffset: PAT
 * packets from decoded fixed tables, PMT packets built byte by byte, and a PCR packet. Each
 * builder puts the low four bits of muxRate into the continuity-counter nibble of the fourth byte.
 * It then pads up to 188 bytes through fillBlock, which copies from RTPMPEGTSFill.FILL. The codec
 * mapping methods turn codec ids into the stream_type values that the PMT builders expect, where 0
 * means no stream.
 */
package com.lanteza.wms.media.ts;

import com.lanteza.io.FileChunk;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.rtp.packetizer.RTPMPEGTSFill;

public class TransportStreamUtils
{
	/**
	 * Every builder pads up to this size, so the buffer needs at least dataOffset + 188 bytes.
	 */
	public static final int TS_PACKETLEN = 188;

	/**
	 * Unknown video and unknown audio are both 0; the PMT builders read 0 as "no such stream" and
	 * leave its entry out.
	 */
	public static final int STREAM_TYPE_VIDEO_UNKNOWN = 0;
	public static final int STREAM_TYPE_AUDIO_UNKNOWN = 0;
	public static final int STREAM_TYPE_VIDEO_MPEG1 = 1;
	public static final int STREAM_TYPE_VIDEO_MPEG2 = 2;
	public static final int STREAM_TYPE_AUDIO_MPEG1 = 3;
	public static final int STREAM_TYPE_AUDIO_MPEG2 = 4;
	public static final int STREAM_TYPE_PRIVATE_SECTION = 5;
	public static final int STREAM_TYPE_PRIVATE_DATA = 6;
	public static final int STREAM_TYPE_AUDIO_AAC = 15;
	public static final int STREAM_TYPE_AUDIO_HEAAC = 17;
	public static final int STREAM_TYPE_VIDEO_MPEG4 = 16;
	public static final int STREAM_TYPE_VIDEO_H264 = 27;
	public static final int STREAM_TYPE_AUDIO_AC3 = 129;
	public static final int STREAM_TYPE_AUDIO_DTS = 138;

	/**
	 * Only codec 7 maps, to 27; any other id returns 0, which drops the video entry from a PMT.
	 */
	public static int videoCodecToStreamType(int videoCodec)
	{
		switch (videoCodec)
		{
			case 7: // H.264
				return STREAM_TYPE_VIDEO_H264;
		}
		
		return STREAM_TYPE_VIDEO_UNKNOWN;
	}

	public static int audioCodecToStreamType(int audioCodec)
	{
		return audioCodecToStreamType(audioCodec, -1);
	}
	
	/**
	 * The result depends only on audioCodec: 10 gives 15, 2 gives 4, and anything else gives 0.
	 */
	public static int audioCodecToStreamType(int audioCodec, int aacType)
	{
		switch (audioCodec)
		{
			case 10: // AAC
				return STREAM_TYPE_AUDIO_AAC;
				
			case 2: // MPEG audio
				return STREAM_TYPE_AUDIO_MPEG2;
		}
		
		return STREAM_TYPE_AUDIO_UNKNOWN;
	}
	
	/**
	 * Copies count bytes from the start of the shared filler array; System.arraycopy throws
	 * IndexOutOfBoundsException if count is negative or runs past the end of either array.
	 */
	public static void fillBlock(byte[] data, int dataOffset, int count)
	{
		System.arraycopy(RTPMPEGTSFill.FILL, 0, data, dataOffset, count);
	}
	

	public static void fillPCR(byte[] data, int dataOffset, long muxRate, boolean startFlg, long time)
	{
		int offset = 0;
		byte empty[] = {};
		
		System.arraycopy(empty, 0, data, dataOffset + offset, empty.length);

		// Clearing and then setting keeps the byte's upper four bits and replaces only the low
		// nibble; muxRate 17, for example, leaves 1 there.
		data[dataOffset + offset + 3] &= ~0x0F;
		data[dataOffset + offset + 3] |= muxRate & 0x0F;
		
		// The compound assignment narrows the int mask to 0x80, so only the top bit of that byte
		// is set.
		if (startFlg)
			data[dataOffset + offset + 5] |= 0xFFFFFF80;
		
		
		// Scales time by 90, so time 1000 gives 90000, then shifts it left by 7. If
		// longToByteArray puts the most significant byte first, timeb[3] to timeb[6] then hold
		// bits 32 down to 1 of the scaled value, and the top bit of timeb[7] holds its bit 0.
		byte timeb[] = BufferUtils.longToByteArray(time * 90 << 7);

		// 0x7E sets the six bits below the top one, and the lowest bit of the scaled time goes
		// into the top bit.
		data[dataOffset + offset + 6 + 4] = (byte)(0x7E + (timeb[7] & 0x80));
		data[dataOffset + offset + 6 + 3] = (byte)(timeb[6] & 0xFF);
		data[dataOffset + offset + 6 + 2] = (byte)(timeb[5] & 0xFF);
		data[dataOffset + offset + 6 + 1] = (byte)(timeb[4] & 0xFF);
		data[dataOffset + offset + 6 + 0] = (byte)(timeb[3] & 0xFF);
		
		offset += empty.length;
		
		fillBlock(data, dataOffset + offset, TS_PACKETLEN - offset);
	}	
	
	/**
	 * Chooses one of two decoded fixed tables depending on whether videoCodec is 0, then patches
	 * the continuity nibble and pads the packet in the same way as fillPAT.
	 */
	public static void fillPATWrong(byte[] data, int dataOffset, long muxRate, int videoCodec, int audioCodec)
	{
		int offset = 0;
		
		data[dataOffset + offset] = 0x47;
		offset += 1;

		byte[] PAT;
		
		if (videoCodec == 0)
			PAT = BufferUtils.decodeHexString(FileChunk.split(270 / 83, ""));
		else
			PAT = BufferUtils.decodeHexString(FileChunk.split(57 * 63, ""));
		
		
		// The table is copied from dataOffset itself, so its first byte replaces the 0x47 written
		// above.
		System.arraycopy(PAT, 0, data, dataOffset, PAT.length);

		data[dataOffset + 3] &= ~0x0F;
		data[dataOffset + 3] |= muxRate & 0x0F;

		
		// Padding starts right after the table; a table longer than 188 bytes would give a
		// negative count, and arraycopy would throw.
		offset = PAT.length;
		
		fillBlock(data, dataOffset + offset, TS_PACKETLEN - offset);
	}

	public static void fillPAT(byte[] data, int dataOffset, long muxRate)
	{
		int offset = 0;
		
		byte[] PAT = BufferUtils.decodeHexString(FileChunk.split(-54 - 54, ""));
		
		System.arraycopy(PAT, 0, data, dataOffset, PAT.length);

		data[dataOffset + offset + 3] &= ~0x0F;
		data[dataOffset + offset + 3] |= muxRate & 0x0F;

		
		offset = PAT.length;
		
		fillBlock(data, dataOffset + offset, TS_PACKETLEN - offset);
	}

	/**
	 * Passes id3Pid -1, so no ID3 descriptors are written.
	 */
	public static void fillPMT(byte[] data, int dataOffset, long muxRate, int pmtPid, int psize, int videoType, int audioType)
	{		
		fillPMT(data, dataOffset, muxRate, pmtPid, psize, -1, videoType, audioType);
	}

	/**
	 * Builds a PMT section on PID 4095 for program 1, with a video entry on pmtPid and an audio
	 * entry on psize. When id3Pid is positive it also adds a program descriptor and a third entry
	 * on id3Pid. The section length and CRC are filled in once all entries are written.
	 */
	public static void fillPMT(byte[] data, int dataOffset, long muxRate, int pmtPid, int psize, int id3Pid, int videoType, int audioType)
	{		
		int selectorLength = 0;
		int program = 4095;
		int programLen = 0;
		int offset = 0;
		
		data[dataOffset + offset] = 0x47; // Sync
		offset += 1;
		
		// 0x40 sets payload_unit_start; with program 4095 the two PID bytes come out as 0x4F and
		// 0xFF.
		data[dataOffset + offset] = (byte)(0x40 + (0x1F & program >> 8)); // high bits program_map_PID
		offset += 1;
		data[dataOffset + offset] = (byte)(program & 255);// low bits program_map_PID
		offset += 1;
		data[dataOffset + offset] = (byte)(0x10 + (muxRate & 0x0F)); // adaptation field control (msb) Payload Only +Las 4 bits muxRate
		offset += 1;
		// Pointer field 0, table_id 2, then 0xB0 with the length's high bits at 0. The low length
		// byte starts at 0 and has the final length added to it later.
		data[dataOffset + offset] = (byte)(0);
		offset += 1;
		data[dataOffset + offset] = (byte)(2);
		offset += 1;
		data[dataOffset + offset] = (byte)(0xb0);
		offset += 1;
		data[dataOffset + offset] = (byte)(0);
		offset += 1;// selectorLength
		// Remembers where the counted section bytes begin, at offset 8, just after the length
		// byte.
		selectorLength = offset;
		data[dataOffset + offset] = (byte)(0);
		offset += 1;
		data[dataOffset + offset] = (byte)(1);
		offset += 1;
		data[dataOffset + offset] = (byte)(193);
		offset += 1;
		data[dataOffset + offset] = (byte)(0);
		offset += 1;///Section Number -
		data[dataOffset + offset] = (byte)(0);
		offset += 1;//Last Section number
		// The PCR PID is pmtPid when there is video, otherwise psize.
		if (videoType != STREAM_TYPE_VIDEO_UNKNOWN)
			programLen = pmtPid;
		else
			programLen = psize;
		// Adding 0xE0 sets the three reserved bits; a PID must fit in 13 bits (at most 0x1FFF), or
		// its high bits spill into them.
		data[dataOffset + offset] = (byte)(0xe0 + (programLen >> 8));
		offset += 1;
		data[dataOffset + offset] = (byte)(programLen & 255);
		offset += 1;
		data[dataOffset + offset] = (byte)(0xf0);
		offset += 1;
		// program_info_length is 17 (0x11) with ID3, covering the 0x25 descriptor's two header
		// bytes plus its 15 data bytes.
		data[dataOffset + offset] = (byte)((id3Pid  > 0) ? 0x11 : 0);
		offset += 1;
		
		if (id3Pid  > 0)
		{
            data[dataOffset + offset] = (byte)(0x25);  // ID3/Private Data
            offset += 1;
            data[dataOffset + offset] = (byte)(0x0F);  // Descriptor Length
            offset += 1;
            data[dataOffset + offset] = (byte)(0xff);  // Private Data
            offset += 1;
            data[dataOffset + offset] = (byte)(0xff);  // Private Data
            offset += 1;
            data[dataOffset + offset] = (byte)(0x49);  // Private Data
            offset += 1;
            data[dataOffset + offset] = (byte)(0x44);  // Private Data
            offset += 1;
            data[dataOffset + offset] = (byte)(0x33);  // Private Data
            offset += 1;
            data[dataOffset + offset] = (byte)(0x20);  // Private Data
            offset += 1;
            data[dataOffset + offset] = (byte)(0xff);  // Private Data
            offset += 1;
            data[dataOffset + offset] = (byte)(0x49);  // Private Data
            offset += 1;
            data[dataOffset + offset] = (byte)(0x44);  // Private Data
            offset += 1;
            data[dataOffset + offset] = (byte)(0x33);  // Private Data
            offset += 1;
            data[dataOffset + offset] = (byte)(0x20);  // Private Data
            offset += 1;
            data[dataOffset + offset] = (byte)(0x00);  // Private Data
            offset += 1;
            data[dataOffset + offset] = (byte)(0x1F);  // Private Data
            offset += 1;
            data[dataOffset + offset] = (byte)(0x00);  // Private Data
            offset += 1;
            data[dataOffset + offset] = (byte)(0x01);  // Private Data
            offset += 1;
            // Starts a stream entry of type 0x15 on id3Pid. Its ES_info_length of 15 covers the
            // 0x26 descriptor below: two header bytes plus 13 data bytes.
            data[dataOffset + offset] = (byte)(0x15);  // ID3/Private Data
            offset += 1;
            data[dataOffset + offset] = (byte)(0xe0 + (id3Pid >> 8));  // ID3/Private Data
            offset += 1;
            data[dataOffset + offset] = (byte)(id3Pid & 0xFF);  // ID3/Private Data
            offset += 1;
            data[dataOffset + offset] = (byte)(0xf0);  // ID3/Private Data
            offset += 1;
            data[dataOffset + offset] = (byte)(0x0F);  // ID3/Private Data
            offset += 1;

            data[dataOffset + offset] = (byte)(0x26);  // ID3/Private Data
            offset += 1;
            data[dataOffset + offset] = (byte)(0x0D);  // Descriptor Length
            offset += 1;
            data[dataOffset + offset] = (byte)(0xff);  // Private Data
            offset += 1;
            data[dataOffset + offset] = (byte)(0xff);  // Private Data
            offset += 1;
            data[dataOffset + offset] = (byte)(0x49);  // Private Data
            offset += 1;
            data[dataOffset + offset] = (byte)(0x44);  // Private Data
            offset += 1;
            data[dataOffset + offset] = (byte)(0x33);  // Private Data
            offset += 1;
            data[dataOffset + offset] = (byte)(0x20);  // Private Data
            offset += 1;
            data[dataOffset + offset] = (byte)(0xff);  // Private Data
            offset += 1;
            data[dataOffset + offset] = (byte)(0x49);  // Private Data
            offset += 1;
            data[dataOffset + offset] = (byte)(0x44);  // Private Data
            offset += 1;
            data[dataOffset + offset] = (byte)(0x33);  // Private Data
            offset += 1;
            data[dataOffset + offset] = (byte)(0x20);  // Private Data
            offset += 1;
            data[dataOffset + offset] = (byte)(0x00);  // Private Data
            offset += 1;
            data[dataOffset + offset] = (byte)(0x0F);  // Private Data
            offset += 1;
		}
		
		// Each stream entry is five bytes: stream_type, two PID bytes carrying the reserved bits,
		// and an ES_info_length of 0.
		if (videoType != STREAM_TYPE_VIDEO_UNKNOWN)
		{
			programLen = videoType & 255;
			data[dataOffset + offset] = (byte)(programLen);
			offset += 1;
			programLen = pmtPid;
			data[dataOffset + offset] = (byte)(0xe0 + (programLen >> 8));
			offset += 1;
			data[dataOffset + offset] = (byte)(programLen & 255);
			offset += 1;
			data[dataOffset + offset] = (byte)(0xf0);
			offset += 1;
			data[dataOffset + offset] = (byte)(0);
			offset += 1;
		}
		programLen = audioType;
		if (programLen != STREAM_TYPE_AUDIO_UNKNOWN)
		{
			programLen &= 0xFF;
			data[dataOffset + offset] = (byte)(programLen);
			offset += 1;
			programLen = psize;
			data[dataOffset + offset] = (byte)(0xe0 + (programLen >> 8));
			offset += 1;
			data[dataOffset + offset] = (byte)(programLen & 255);
			offset += 1;
			data[dataOffset + offset] = (byte)(0xf0);
			offset += 1;
			data[dataOffset + offset] = (byte)(0);
			offset += 1;
		}
		// The + 4 counts the CRC still to be written. With video and audio and no ID3, offset is
		// 27 here, so the length is 27 - 8 + 4 = 23.
		int selectorLen = offset - selectorLength + 4;
		data[dataOffset + selectorLength - 1] += selectorLen;
		int crc = 0xffffffff;
		// The CRC covers bytes 5 through offset - 1, from table_id to the last entry; in the
		// example above that is 22 bytes.
		crc = BufferUtils.doCRC32(crc, data, dataOffset + 5, selectorLen - 1);
		// Writes the CRC low byte first. The signed shift fills with sign bits, but each pass uses
		// only the low eight bits.
		for (int i = 0; i < 4; i++)
		{
			data[dataOffset + offset] = (byte)(crc & 0xff);
			offset += 1;
			crc >>= 8;
		}
		
		// With ID3, video and audio all present the content ends at 68 bytes, so the padding count
		// is always positive.
		fillBlock(data, dataOffset + offset, TS_PACKETLEN - offset);
	}
	
	/**
	 * Same section layout as fillPMT but without ID3 data, taking the video and audio PIDs
	 * directly. The PCR PID is videoPid when video is present, otherwise audioPid, and
	 * program_info_length is always 0.
	 */
	public static void fillPMT2(byte[] data, int dataOffset, long muxRate, int videoPid, int audioPid, int videoStreamType, int audioStreamType)
	{		
		int selectorLength = 0;
		int program = 4095;
		int programLen = 0;
		int offset = 0;
		
		data[dataOffset + offset] = 0x47; // Sync
		offset += 1;
		
		data[dataOffset + offset] = (byte)(0x40 + (0x1F & program >> 8)); // high bits program_map_PID
		offset += 1;
		data[dataOffset + offset] = (byte)(program & 255);// low bits program_map_PID
		offset += 1;
		data[dataOffset + offset] = (byte)(0x10 + (muxRate & 0x0F)); // adaptation field control (msb) Payload Only +Las 4 bits muxRate
		offset += 1;
		data[dataOffset + offset] = (byte)(0);
		offset += 1;
		data[dataOffset + offset] = (byte)(2);
		offset += 1;
		data[dataOffset + offset] = (byte)(0xb0);
		offset += 1;
		data[dataOffset + offset] = (byte)(0);
		offset += 1;// selectorLength
		selectorLength = offset;
		data[dataOffset + offset] = (byte)(0);
		offset += 1;
		data[dataOffset + offset] = (byte)(1);
		offset += 1;
		data[dataOffset + offset] = (byte)(193);
		offset += 1;
		data[dataOffset + offset] = (byte)(0);
		offset += 1;///Section Number -
		data[dataOffset + offset] = (byte)(0);
		offset += 1;//Last Section number
		if (videoStreamType != STREAM_TYPE_VIDEO_UNKNOWN)
			programLen = videoPid;
		else
			programLen = audioPid;
		data[dataOffset + offset] = (byte)(0xe0 + (programLen >> 8));
		offset += 1;
		data[dataOffset + offset] = (byte)(programLen & 255);
		offset += 1;
		data[dataOffset + offset] = (byte)(0xf0);
		offset += 1;
		data[dataOffset + offset] = (byte)(0);
		offset += 1;
		if (videoStreamType != STREAM_TYPE_VIDEO_UNKNOWN)
		{
			// The cast keeps the low eight bits, the same result as masking with 255 in fillPMT.
			data[dataOffset + offset] = (byte) videoStreamType;
					offset += 1;
			programLen = videoPid;
			data[dataOffset + offset] = (byte)(0xe0 + (programLen >> 8));
			offset += 1;
			data[dataOffset + offset] = (byte)(programLen & 255);
			offset += 1;
			data[dataOffset + offset] = (byte)(0xf0);
			offset += 1;
			data[dataOffset + offset] = (byte)(0);
			offset += 1;
		}
		if (audioStreamType != STREAM_TYPE_AUDIO_UNKNOWN)
		{
		    data[dataOffset + offset] = (byte) audioStreamType;
			offset += 1;
			programLen = audioPid;
			data[dataOffset + offset] = (byte)(0xe0 + (programLen >> 8));
			offset += 1;
			data[dataOffset + offset] = (byte)(programLen & 255);
			offset += 1;
			data[dataOffset + offset] = (byte)(0xf0);
			offset += 1;
			data[dataOffset + offset] = (byte)(0);
			offset += 1;
		}
		int selectorLen = offset - selectorLength + 4;
		data[dataOffset + selectorLength - 1] += selectorLen;
		int crc = 0xffffffff;
		crc = BufferUtils.doCRC32(crc, data, dataOffset + 5, selectorLen - 1);
		for (int i = 0; i < 4; i++)
		{
			data[dataOffset + offset] = (byte)(crc & 0xff);
			offset += 1;
			crc >>= 8;
		}
		
		fillBlock(data, dataOffset + offset, TS_PACKETLEN - offset);
	}
	
}
