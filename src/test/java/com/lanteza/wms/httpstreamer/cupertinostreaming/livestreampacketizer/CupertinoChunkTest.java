package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.amf.AMFPacket;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * Cupertino chunks: a stored file's chunk filled by the chunker from the file's packets (as the
 * media readers hand them over), and the transport stream the live packetizer makes of the
 * packets it is fed.
 */
public class CupertinoChunkTest
{
	static final byte[] SPS = {0x67, 0x4D, 0x00, 0x1E, (byte)0xAB, 0x40};
	static final byte[] PPS = {0x68, (byte)0xEE, 0x3C, (byte)0x80};

	/**
	 * Each int keeps only its low 8 bits, so values like 0xAF need no cast.
	 */
	static byte[] bytes(int... values)
	{
		byte[] b = new byte[values.length];
		for (int i = 0; i < values.length; i++)
			b[i] = (byte)values[i];
		return b;
	}

	static AMFPacket packet(int type, long timecode, int... values)
	{
		return packet(type, timecode, bytes(values));
	}

	static AMFPacket packet(int type, long timecode, byte[] data)
	{
		AMFPacket packet = new AMFPacket(type, 1, data.length);
		packet.addData(data, 0, data.length);
		packet.setAbsTimecode(timecode);
		return packet;
	}

	/** H.264 decoder configuration record, as an FLV video config packet */
	static AMFPacket videoConfig()
	{
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		// FLV video tag header: 0x17 is a key frame with codec 7 (AVC), 0x00 marks the sequence
		// header, then a 3 byte composition time of 0.
		b.write(0x17); b.write(0x00); b.write(0); b.write(0); b.write(0);
		// Configuration record version 1, profile 0x4D (main), compatibility 0, level 0x1E; 0xFF
		// sets 4 byte NAL lengths, which videoFrame writes.
		b.write(1); b.write(0x4D); b.write(0x00); b.write(0x1E); b.write(0xFF);
		// 0xE1 means one SPS; each parameter set is preceded by a 16 bit length.
		b.write(0xE1); b.write(0); b.write(SPS.length); b.write(SPS, 0, SPS.length);
		b.write(1); b.write(0); b.write(PPS.length); b.write(PPS, 0, PPS.length);
		byte[] data = b.toByteArray();
		return packet(9, 0, data);
	}

	/** one H.264 frame with one slice NAL unit and a composition offset in ms */
	static AMFPacket videoFrame(boolean key, int cts, long timecode, int... slice)
	{
		return videoFrame(key, cts, timecode, bytes(slice));
	}

	static AMFPacket videoFrame(boolean key, int cts, long timecode, byte[] slice)
	{
		byte[] data = new byte[9 + slice.length];
		// 0x17 is a key frame and 0x27 an inter frame, both codec 7; byte 1 set to 1 marks NAL
		// units.
		data[0] = (byte)(key ? 0x17 : 0x27);
		data[1] = 1;
		// The composition offset is 24 bit big-endian; a negative cts keeps the low 24 bits of its
		// two's complement.
		data[2] = (byte)(cts >> 16); data[3] = (byte)(cts >> 8); data[4] = (byte)cts;
		// The 4 byte NAL length fills only its low 16 bits, so slices must stay under 65536 bytes.
		data[5] = 0; data[6] = 0; data[7] = (byte)(slice.length >> 8); data[8] = (byte)slice.length;
		System.arraycopy(slice, 0, data, 9, slice.length);
		return packet(9, timecode, data);
	}

	static byte[] concat(List<LiveStreamingCupertinoBlock> blocks)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (LiveStreamingCupertinoBlock block : blocks)
			out.write(block.getBuffer(), block.getOffset(), block.getLen());
		return out.toByteArray();
	}

	static int pid(byte[] ts, int packet)
	{
		// The 13 bit PID comes from bytes 1 and 2 of the 188 byte packet with the given index.
		return ((ts[packet*188+1] & 0x1F) << 8) | (ts[packet*188+2] & 0xFF);
	}

	static long readTimestamp(byte[] b, int pos)
	{
		// A PES timestamp spreads 33 bits over 5 bytes between marker bits: 3, 8, 7, 8 and 7 bits
		// in turn.
		return (((long)(b[pos] >> 1) & 0x07) << 30) | ((b[pos+1] & 0xFFL) << 22) | (((b[pos+2] & 0xFFL) >> 1) << 15)
			| ((b[pos+3] & 0xFFL) << 7) | ((b[pos+4] & 0xFFL) >> 1);
	}

	static int indexOf(byte[] b, byte[] what, int from)
	{
		// Returns the first match at or after from, or -1 if there is none.
		outer:
		for (int i = from; i <= b.length-what.length; i++)
		{
			for (int j = 0; j < what.length; j++)
				if (b[i+j] != what[j])
					continue outer;
			return i;
		}
		return -1;
	}

	/** CRC-32/MPEG-2 over a whole section including its CRC is 0 */
	static int mpegCRC(byte[] b, int off, int len)
	{
		// MSB-first CRC starting from all ones with no final xor, as PSI sections use it.
		int crc = 0xFFFFFFFF;
		for (int i = 0; i < len; i++)
		{
			crc ^= (b[off+i] & 0xFF) << 24;
			for (int k = 0; k < 8; k++)
				crc = (crc & 0x80000000) != 0 ? (crc << 1) ^ 0x04C11DB7 : crc << 1;
		}
		return crc;
	}

	@Test
	public void storedFileChunkIsTransportStream()
	{
		List<CupertinoPacketHolder> packets = new ArrayList<CupertinoPacketHolder>();
		// 0xAF is AAC and 0x00 its config; 0x12 0x10 is AAC LC, 44.1 kHz (index 4), 2 channels.
		packets.add(new CupertinoPacketHolder(packet(8, 0, 0xAF, 0x00, 0x12, 0x10), 0));
		packets.add(new CupertinoPacketHolder(videoConfig(), 0));
		packets.add(new CupertinoPacketHolder(videoFrame(true, 40, 0, 0x65, 0x11, 0x22), 0));
		// The holder's second argument is in 90 kHz ticks: 23 ms steps give 0, 2070, 4140 and
		// 6210.
		for (int i = 0; i < 4; i++)
			packets.add(new CupertinoPacketHolder(packet(8, i*23, 0xAF, 0x01, 0x21, i), i*23*90));
		// 40 ms × 90 = 3600.
		packets.add(new CupertinoPacketHolder(videoFrame(false, 0, 40, 0x41, 0x33), 3600));

		LiveStreamPacketizerCupertinoChunk chunk = new LiveStreamPacketizerCupertinoChunk(1);
		LiveStreamPacketizerCupertinoChunker chunker = new LiveStreamPacketizerCupertinoChunker();
		chunker.fillChunk(null, null, null, false, chunk, packets, 7, 10, null, null);

		byte[] ts = concat(chunk.getBlockList());
		assertEquals(0, ts.length % 188);
		assertEquals(ts.length, chunk.getSize());
		for (int i = 0; i < ts.length/188; i++)
			assertEquals(0x47, ts[i*188] & 0xFF);

		// PAT then PMT (H.264, AAC and ID3 streams), each with a valid CRC
		assertEquals(0, pid(ts, 0));
		// The PMT sits on PID 4095.
		assertEquals(4095, pid(ts, 1));
		// The PAT section starts after the 4 byte header and the pointer field. It is 3 header
		// bytes plus a section length of 13 for one program, CRC included.
		assertEquals(0, mpegCRC(ts, 5, 3+13));
		int sectionLen = ((ts[188+6] & 0x0F) << 8) | (ts[188+7] & 0xFF);
		assertEquals(0, mpegCRC(ts, 188+5, 3+sectionLen));
		byte[] pmt = new byte[sectionLen];
		System.arraycopy(ts, 188+8, pmt, 0, sectionLen);
		// Stream types 0x1B (H.264), 0x0F (AAC) and 0x15 (metadata) sit on PIDs 256, 257 and 258;
		// the top 3 bits of 0xE1 are reserved ones.
		assertTrue(indexOf(pmt, new byte[]{0x1B, (byte)0xE1, 0x00}, 0) >= 0);
		assertTrue(indexOf(pmt, new byte[]{0x0F, (byte)0xE1, 0x01}, 0) >= 0);
		assertTrue(indexOf(pmt, new byte[]{0x15, (byte)0xE1, 0x02}, 0) >= 0);

		// 2 video frames (1 key), 4 AAC packets in groups of 3
		assertEquals(2, chunk.getVideoCount());
		assertEquals(1, chunk.getVideoKeyCount());
		assertEquals(2, chunk.getAudioCount());

		// the key frame: AUD, SPS, PPS, slice in one PES with PTS = DTS + 40 ms
		assertEquals(256, pid(ts, 2));
		// This is the payload unit start bit.
		assertEquals(0x40, ts[2*188+1] & 0x40);
		int afLen = ts[2*188+4] & 0xFF;
		assertEquals(0x50, ts[2*188+5] & 0x50); // random access, PCR
		// The PES begins after the adaptation field length byte at offset 4 and the afLen bytes of
		// the field.
		int pes = 2*188+5+afLen;
		assertArrayEquals(new byte[]{0, 0, 1, (byte)0xE0}, new byte[]{ts[pes], ts[pes+1], ts[pes+2], ts[pes+3]});
		// Both PTS and DTS are present; the PTS is at pes+9 and the DTS at pes+14.
		assertEquals(0xC0, ts[pes+7] & 0xC0);
		// PTS = DTS 0 + cts 40 ms, which is 3600 in 90 kHz ticks.
		assertEquals(40*90, readTimestamp(ts, pes+9));
		assertEquals(0, readTimestamp(ts, pes+14));
		// NAL units get 4 byte start codes; 0x09 0xF0 is an access unit delimiter.
		int aud = indexOf(ts, new byte[]{0, 0, 0, 1, 0x09, (byte)0xF0}, pes);
		int sps = indexOf(ts, new byte[]{0, 0, 0, 1, 0x67, 0x4D}, pes);
		int pps = indexOf(ts, new byte[]{0, 0, 0, 1, 0x68, (byte)0xEE}, pes);
		int slice = indexOf(ts, new byte[]{0, 0, 0, 1, 0x65, 0x11, 0x22}, pes);
		assertTrue(aud > 0 && aud < sps && sps < pps && pps < slice);

		// the first audio PES: ADTS frames of 7+2 bytes, AAC LC 44.1 kHz stereo
		int adts = indexOf(ts, new byte[]{(byte)0xFF, (byte)0xF1}, 0);
		assertEquals(257, pid(ts, adts/188));
		// 0x50 is profile LC, frequency index 4 and a channel config top bit of 0; 0x80 puts 2 in
		// its low bits.
		assertEquals(0x50, ts[adts+2] & 0xFF);
		assertEquals(0x80, ts[adts+3] & 0xFF);
		// The 13 bit frame length is 7 header bytes + 2 payload bytes (0x21, 0) = 9.
		assertEquals(9, ((ts[adts+3] & 0x03) << 11) | ((ts[adts+4] & 0xFF) << 3) | ((ts[adts+5] & 0xFF) >> 5));
		assertEquals(0x21, ts[adts+7]);
	}

	@Test
	public void audioOnlyChunkIsPlainADTSAfterTimestampTag()
	{
		List<CupertinoPacketHolder> packets = new ArrayList<CupertinoPacketHolder>();
		// 900000 ticks at 90 kHz is 10 s.
		packets.add(new CupertinoPacketHolder(packet(8, 0, 0xAF, 0x00, 0x12, 0x10), 900000L));
		packets.add(new CupertinoPacketHolder(videoFrame(true, 0, 0, 0x65, 0x01), 900000L));
		packets.add(new CupertinoPacketHolder(packet(8, 10, 0xAF, 0x01, 0x55), 900000L));

		LiveStreamPacketizerCupertinoChunk chunk = new LiveStreamPacketizerCupertinoChunk(3);
		chunk.setStreamMode(3);
		new LiveStreamPacketizerCupertinoChunker().fillChunk(null, null, null, true, chunk, packets, -1, 10, null, null);

		byte[] data = concat(chunk.getBlockList());
		// ID3 tag with a PRIV frame carrying the 33 bit timestamp of the first packet
		assertArrayEquals(new byte[]{0x49, 0x44, 0x33, 0x04}, new byte[]{data[0], data[1], data[2], data[3]});
		// ID3 sizes are syncsafe (7 bits per byte) and leave out the 10 byte header.
		int tagLen = 10 + ((data[6] & 0x7F) << 21 | (data[7] & 0x7F) << 14 | (data[8] & 0x7F) << 7 | (data[9] & 0x7F));
		// The timestamp is the tag's last 5 bytes; its 33rd bit is the low bit of the first of
		// them.
		assertEquals(900000L, ((data[tagLen-5] & 0x01L) << 32) | ((data[tagLen-4] & 0xFFL) << 24) | ((data[tagLen-3] & 0xFFL) << 16) | ((data[tagLen-2] & 0xFFL) << 8) | (data[tagLen-1] & 0xFFL));
		// then one ADTS frame, the video is left out
		assertEquals(tagLen + 8, data.length);
		assertEquals(0xFF, data[tagLen] & 0xFF);
		assertEquals(0x55, data[tagLen+7]);
		assertEquals(0, chunk.getVideoCount());
	}

	@Test
	public void liveTransportStreamRulesAcrossPackets()
	{
		CupertinoTSPacketizer ts = new CupertinoTSPacketizer();

		// video before its decoder configuration has no parameter sets, but is written
		CupertinoPacketHolder holder = new CupertinoPacketHolder(videoFrame(true, 0, 0, 0x65, 0x01), 9, 7, false, 0, 0);
		holder.setKey(true);
		byte[] first = ts.videoPacketToTS(holder);
		assertNotNull(first);
		assertEquals(-1, indexOf(first, new byte[]{0, 0, 0, 1, 0x67}, 0));

		// a config packet is no frame
		assertNull(ts.videoPacketToTS(new CupertinoPacketHolder(videoConfig(), 9, 7, true, 0, 0)));

		// continuity counters of a PID run on from packet to packet
		ts.setForceH264BaselineProfile(true);
		ts.videoCodecConfigIngest(videoConfig());
		byte[] second = ts.videoPacketToTS(holder);
		// The continuity counter is the low 4 bits of byte 3 and wraps from 15 to 0.
		assertEquals((first[3] + 1) & 0x0F, second[3] & 0x0F);
		// a main profile SPS is marked baseline when asked
		assertTrue(indexOf(second, new byte[]{0, 0, 0, 1, 0x67, 0x42, 0x40, 0x1E}, 0) > 0);

		// a long frame is split over several packets; only the first starts the payload unit
		byte[] big = new byte[400];
		big[0] = 0x41;
		CupertinoPacketHolder bigHolder = new CupertinoPacketHolder(videoFrame(false, 0, 0, big), 9, 7, false, 0, 0);
		byte[] split = ts.videoPacketToTS(bigHolder);
		// 400 bytes plus the delimiter, start code and PES header overrun two 184 byte payloads.
		assertEquals(3*188, split.length);
		assertEquals(0x40, split[1] & 0x40);
		assertEquals(0, split[188+1] & 0x40);
		assertEquals(0, split[2*188+1] & 0x40);

		// AAC without its configuration cannot be framed
		List<CupertinoPacketHolder> audio = new ArrayList<CupertinoPacketHolder>();
		audio.add(new CupertinoPacketHolder(packet(8, 0, 0xAF, 0x01, 0x21), 0));
		assertNull(ts.audioPacketsToTS(audio));
		assertNull(ts.audioPacketsToAAC(audio));

		// an MP3 group keeps its frames as they are
		List<CupertinoPacketHolder> mp3 = new ArrayList<CupertinoPacketHolder>();
		// 0x2F is codec 2 (MP3); the bytes after that one header byte are the frame.
		mp3.add(new CupertinoPacketHolder(packet(8, 0, 0x2F, 0xFF, 0xFB, 0x10), 0));
		assertArrayEquals(new byte[]{(byte)0xFF, (byte)0xFB, 0x10}, ts.audioPacketsToMP3(mp3));
	}
}
