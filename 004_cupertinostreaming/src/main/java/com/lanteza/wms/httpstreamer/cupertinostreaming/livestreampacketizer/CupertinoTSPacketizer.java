package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;
import com.lanteza.wms.media.ts.TransportStreamUtils;
import com.lanteza.wms.rtp.packetizer.RTPMPEGTSFill;

import java.io.ByteArrayOutputStream;
import java.util.List;

/**
 * Turns the audio, video and data packets of a stream into an MPEG-2 transport stream (ISO/IEC
 * 13818-1): PAT and PMT, one PES per H.264 access unit (Annex B, with an access unit delimiter
 * and the parameter sets on key frames) and per group of AAC (ADTS) or MP3 frames, and ID3
 * timed metadata. It also makes the raw ADTS / MP3 streams (with an ID3 timestamp tag) of
 * audio only chunks. Continuity counters run on from call to call, as one stream needs.
 */
public class CupertinoTSPacketizer
{
	public static final int TS_PACKETLEN = TransportStreamUtils.TS_PACKETLEN;
	/**
	 * The 4-byte TS header is always present, which leaves 184 payload bytes in a standard
	 * 188-byte packet.
	 */
	public static final int TS_PAYLOADLEN = TS_PACKETLEN-4;

	public static final int PID_PAT = 0;
	public static final int PID_PMT = 4095;
	public static final int PID_VIDEO = 256;
	public static final int PID_AUDIO = 257;
	public static final int PID_ID3 = 258;

	public static final int STREAMID_VIDEO = 0xE0;
	public static final int STREAMID_AUDIO = 0xC0;
	public static final int STREAMID_PRIVATE1 = 0xBD;

	public static final int AUDIOCODEC_MP3 = 2;
	public static final int AUDIOCODEC_AAC = 10;
	public static final int VIDEOCODEC_H264 = 7;

	public static final int ADTS_HEADERLEN = 7;
	/**
	 * PTS, DTS and the PCR base are 33 bits wide, so they wrap every 2^33 ticks (about 26.5 hours
	 * at 90 kHz).
	 */
	public static final long TIMECODE_MASK = 0x1FFFFFFFFL;

	private static final byte[] NAL_STARTCODE = {0x00, 0x00, 0x00, 0x01};
	private static final byte[] NAL_AUD = {0x00, 0x00, 0x00, 0x01, 0x09, (byte)0xF0};
	private static final byte[] ID3_TIMESTAMP_OWNER = "com.apple.streaming.transportStreamTimestamp".getBytes();

	/**
	 * Continuity counters are 4 bits per PID. Decoders expect them to run on across the chunks of
	 * one stream, so they are kept between calls.
	 */
	private int ccPAT = 0;
	private int ccPMT = 0;
	private int ccVideo = 0;
	private int ccAudio = 0;
	private int ccID3 = 0;

	private int pcrPid = PID_VIDEO;

	private boolean forceH264BaselineProfile = false;
	private int forceAACProfile = -1;

	private int nalLengthSize = 4;
	private byte[] videoParameterSets = null;

	private int aacObjectType = -1;
	private int aacSampleRateIndex = -1;
	private int aacChannels = -1;

	public CupertinoTSPacketizer()
	{
	}

	public void setForceH264BaselineProfile(boolean forceH264BaselineProfile)
	{
		this.forceH264BaselineProfile = forceH264BaselineProfile;
	}

	/**
	 * An AAC object type (2: LC ...) to write in every ADTS header in place of the stream's own; 0 or
	 * less keeps the stream's.
	 */
	public void setForceAACProfile(int forceAACProfile)
	{
		this.forceAACProfile = forceAACProfile;
	}

	/**
	 * The PAT and PMT that start a chunk. The PMT lists the video (H.264), the audio (AAC or MP3)
	 * and the ID3 metadata streams; the PCR is carried by the video stream, or the audio stream
	 * when there is no video.
	 */
	public byte[] getTSHeader(int videoCodec, int audioCodec)
	{
		int videoType = TransportStreamUtils.videoCodecToStreamType(videoCodec);
		int audioType = TransportStreamUtils.audioCodecToStreamType(audioCodec);

		// pcrPid is read by videoPacketToTS and audioPacketsToTS, so this must be called before
		// the first packet of a chunk.
		pcrPid = (videoType != TransportStreamUtils.STREAM_TYPE_VIDEO_UNKNOWN) ? PID_VIDEO : PID_AUDIO;

		// Two packets: the PAT at 0 and the PMT at TS_PACKETLEN.
		byte[] header = new byte[TS_PACKETLEN*2];

		fillPAT(header, 0, ccPAT);
		ccPAT = (ccPAT+1) & 0x0F;

		TransportStreamUtils.fillPMT(header, TS_PACKETLEN, ccPMT, PID_VIDEO, PID_AUDIO, PID_ID3, videoType, audioType);
		ccPMT = (ccPMT+1) & 0x0F;

		return header;
	}

	/**
	 * A single program (number 1) pointing at PID_PMT. The section length is 13: 5 header bytes
	 * after the length field, 4 program bytes and 4 CRC bytes.
	 */
	private final void fillPAT(byte[] data, int offset, int cc)
	{
		int pos = offset;
		data[pos++] = 0x47;
		data[pos++] = 0x40; // payload unit start, PID 0
		data[pos++] = 0x00;
		data[pos++] = (byte)(0x10 | (cc & 0x0F));
		data[pos++] = 0x00; // pointer field
		int sectionStart = pos;
		data[pos++] = 0x00; // table id: program association
		data[pos++] = (byte)0xB0;
		data[pos++] = 0x0D; // section length
		data[pos++] = 0x00; // transport stream id
		data[pos++] = 0x01;
		data[pos++] = (byte)0xC1; // version 0, current
		data[pos++] = 0x00; // section number
		data[pos++] = 0x00; // last section number
		data[pos++] = 0x00; // program number 1
		data[pos++] = 0x01;
		data[pos++] = (byte)(0xE0 | ((PID_PMT >> 8) & 0x1F));
		data[pos++] = (byte)(PID_PMT & 0xFF);
		int crc = BufferUtils.doCRC32(0xffffffff, data, sectionStart, pos-sectionStart);
		for (int i = 0; i < 4; i++)
		{
			data[pos++] = (byte)(crc & 0xFF);
			crc >>= 8;
		}
		// The rest of the packet is filled with stuffing.
		TransportStreamUtils.fillBlock(data, pos, TS_PACKETLEN-(pos-offset));
	}

	/**
	 * Takes the SPS and PPS (and NAL length size) from an H.264 decoder configuration packet.
	 */
	public void videoCodecConfigIngest(AMFPacket packet)
	{
		if (packet == null)
			return;

		try
		{
			byte[] data = packet.getData();
			int size = packet.getSize();
			// Only sequence headers are taken: codec 7 in the low nibble of byte 0 and packet type
			// 0 in byte 1. The record starts at byte 5, and 11 bytes reach the SPS count.
			if (size < 11 || (data[0] & 0x0F) != VIDEOCODEC_H264 || data[1] != 0)
				return;

			int pos = 5;
			pos += 4; // version, profile, compatibility, level
			// The low 2 bits are lengthSizeMinusOne, so 3 means 4-byte NAL lengths. The value
			// persists for later frames.
			nalLengthSize = (data[pos++] & 0x03) + 1;

			ByteArrayOutputStream out = new ByteArrayOutputStream();
			int spsCount = data[pos++] & 0x1F;
			// A truncated entry stops parsing, and the sets read so far are kept.
			for (int i = 0; i < spsCount && pos+2 <= size; i++)
			{
				int len = ((data[pos] & 0xFF) << 8) | (data[pos+1] & 0xFF);
				pos += 2;
				if (pos+len > size)
					break;
				byte[] sps = new byte[len];
				System.arraycopy(data, pos, sps, 0, len);
				if (forceH264BaselineProfile)
					forceBaselineProfile(sps);
				out.write(NAL_STARTCODE);
				out.write(sps);
				pos += len;
			}

			if (pos < size)
			{
				int ppsCount = data[pos++] & 0xFF;
				for (int i = 0; i < ppsCount && pos+2 <= size; i++)
				{
					int len = ((data[pos] & 0xFF) << 8) | (data[pos+1] & 0xFF);
					pos += 2;
					if (pos+len > size)
						break;
					out.write(NAL_STARTCODE);
					out.write(data, pos, len);
					pos += len;
				}
			}

			// If nothing was read, the previous parameter sets stay in use.
			if (out.size() > 0)
				videoParameterSets = out.toByteArray();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CupertinoTSPacketizer.class).error("videoCodecConfigIngest: "+e.toString());
		}
	}

	/**
	 * Marks an SPS as baseline profile where its syntax allows (baseline, main and extended
	 * profile SPSs share one syntax).
	 */
	private final void forceBaselineProfile(byte[] sps)
	{
		if (sps.length < 3)
			return;
		// sps[0] is the NAL header, sps[1] profile_idc (66 baseline, 77 main, 88 extended) and
		// sps[2] the constraint flags. Only the copy written to the stream changes.
		int profile = sps[1] & 0xFF;
		if (profile == 66 || profile == 77 || profile == 88)
		{
			sps[1] = 66;
			sps[2] |= 0x40; // constraint_set1_flag: decodable by a main profile decoder too
		}
	}

	/**
	 * One H.264 frame as a PES of the video stream: access unit delimiter, SPS and PPS on key
	 * frames, then the frame's NAL units, with the frame's DTS and PTS (DTS plus composition offset).
	 */
	public byte[] videoPacketToTS(CupertinoPacketHolder holder)
	{
		AMFPacket packet = holder.getPacket();
		if (packet == null)
			return null;

		byte[] data = packet.getData();
		int size = packet.getSize();
		// Only NAL unit packets (type 1) are taken; sequence headers return null.
		if (size < 5 || (data[0] & 0x0F) != VIDEOCODEC_H264 || data[1] != 1)
			return null;

		// This is a 24-bit signed composition offset in ms; for example, 0xFFFFC4 becomes -60.
		int cts = ((data[2] & 0xFF) << 16) | ((data[3] & 0xFF) << 8) | (data[4] & 0xFF);
		if ((cts & 0x800000) != 0)
			cts |= 0xFF000000;

		boolean isKey = holder.isKey();

		ByteArrayOutputStream es = new ByteArrayOutputStream(size+64);
		boolean hasSPS = false;
		int pos = 5;
		// Parsing stops at the first zero or overrunning length, and any NAL units after it are
		// dropped.
		while (pos+nalLengthSize <= size)
		{
			int nalLen = 0;
			for (int i = 0; i < nalLengthSize; i++)
				nalLen = (nalLen << 8) | (data[pos+i] & 0xFF);
			pos += nalLengthSize;
			if (nalLen <= 0 || pos+nalLen > size)
				break;

			int nalType = data[pos] & 0x1F;
			// every access unit starts with a delimiter (unless the stream has its own)
			if (es.size() == 0 && nalType != 9)
				es.write(NAL_AUD, 0, NAL_AUD.length);
			if (nalType == 7)
				hasSPS = true;

			// parameter sets go in front of the first slice of a key frame
			if (isKey && !hasSPS && videoParameterSets != null && (nalType == 5 || nalType == 1))
			{
				es.write(videoParameterSets, 0, videoParameterSets.length);
				hasSPS = true;
			}

			es.write(NAL_STARTCODE, 0, NAL_STARTCODE.length);
			es.write(data, pos, nalLen);
			pos += nalLen;
		}

		if (es.size() == 0)
			return null;

		long dts = holder.getTimecode90() & TIMECODE_MASK;
		// For example, timecode90 900000 with cts 40 gives PTS 903600. Both values are masked to
		// 33 bits.
		long pts = (holder.getTimecode90() + (cts*90L)) & TIMECODE_MASK;

		byte[] pes = makePES(STREAMID_VIDEO, pts, dts, es.toByteArray(), false);

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Key frames set the random access flag; the PCR goes out here only when video carries it.
		ccVideo = packetizeTS(PID_VIDEO, ccVideo, pes, (pcrPid == PID_VIDEO) ? dts : -1, isKey, out);
		return out.toByteArray();
	}

	/**
	 * A group of audio packets as one PES of the audio stream (AAC as ADTS frames, or MP3 frames),
	 * with the PTS of the first.
	 */
	public byte[] audioPacketsToTS(List<CupertinoPacketHolder> holders)
	{
		AudioFrames frames = audioPacketsToFrames(holders);
		if (frames == null)
			return null;

		long pts = frames.timecode90 & TIMECODE_MASK;
		byte[] pes = makePES(STREAMID_AUDIO, pts, -1, frames.bytes, true);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The random access flag is set on audio only when audio carries the PCR.
		ccAudio = packetizeTS(PID_AUDIO, ccAudio, pes, (pcrPid == PID_AUDIO) ? pts : -1, pcrPid == PID_AUDIO, out);
		return out.toByteArray();
	}

	/**
	 * A group of AAC packets as plain ADTS frames (audio only chunks).
	 */
	public byte[] audioPacketsToAAC(List<CupertinoPacketHolder> holders)
	{
		AudioFrames frames = audioPacketsToFrames(holders);
		return frames == null ? null : frames.bytes;
	}

	/**
	 * A group of MP3 packets as plain MP3 frames (audio only chunks).
	 */
	public byte[] audioPacketsToMP3(List<CupertinoPacketHolder> holders)
	{
		AudioFrames frames = audioPacketsToFrames(holders);
		return frames == null ? null : frames.bytes;
	}

	class AudioFrames
	{
		byte[] bytes = null;
		long timecode90 = -1;
	}

	/**
	 * AAC sequence headers update the stored config and are not output. AAC frames are skipped
	 * until a config is known, because no ADTS header can be written without one. The PTS is that
	 * of the first packet written. The result is null when nothing is written.
	 */
	private final AudioFrames audioPacketsToFrames(List<CupertinoPacketHolder> holders)
	{
		if (holders == null)
			return null;

		AudioFrames frames = new AudioFrames();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (CupertinoPacketHolder holder : holders)
		{
			AMFPacket packet = holder.getPacket();
			if (packet == null || packet.getSize() < 2)
				continue;

			byte[] data = packet.getData();
			int size = packet.getSize();
			// The codec id is in the high nibble of the first byte.
			int codec = (data[0] >> 4) & 0x0F;
			if (codec == AUDIOCODEC_AAC)
			{
				if (data[1] == 0)
				{
					aacConfigIngest(data, 2, size-2);
					continue;
				}
				if (aacObjectType < 0 && holder.getCodecInfo() != null)
				{
					// the stream's decoder configuration as the packet handler knows it
					byte[] codecConfig = holder.getCodecInfo().getCodecConfig();
					if (codecConfig != null)
						aacConfigIngest(codecConfig, 0, codecConfig.length);
				}
				if (holder.isCodecConfig() || aacObjectType < 0)
					continue;
				writeADTSHeader(out, size-2);
				out.write(data, 2, size-2);
			}
			else if (codec == AUDIOCODEC_MP3)
			{
				// The MP3 frame follows the 1-byte header.
				out.write(data, 1, size-1);
			}
			else
				continue;

			if (frames.timecode90 < 0)
				frames.timecode90 = holder.getTimecode90();
		}

		if (out.size() == 0)
			return null;
		frames.bytes = out.toByteArray();
		return frames;
	}

	private final void aacConfigIngest(byte[] data, int offset, int len)
	{
		if (len < 2)
			return;
		// The AudioSpecificConfig holds a 5-bit object type, a 4-bit sample rate index and a 4-bit
		// channel config. For example, 0x12 0x10 gives type 2, index 4 and 2 channels.
		int bits = ((data[offset] & 0xFF) << 8) | (data[offset+1] & 0xFF);
		aacObjectType = (bits >> 11) & 0x1F;
		aacSampleRateIndex = (bits >> 7) & 0x0F;
		aacChannels = (bits >> 3) & 0x0F;
	}

	private final void writeADTSHeader(ByteArrayOutputStream out, int rawLen)
	{
		int objectType = forceAACProfile > 0 ? forceAACProfile : aacObjectType;
		// The ADTS profile is the object type minus 1, kept to 0..3, so LC (2) becomes 1. The
		// frame length includes the 7-byte header: 371 raw bytes give 378.
		int profile = Math.max(0, Math.min(3, objectType-1));
		int frameLen = rawLen + ADTS_HEADERLEN;

		out.write(0xFF);
		out.write(0xF1); // MPEG-4, layer 0, no CRC
		out.write((profile << 6) | ((aacSampleRateIndex & 0x0F) << 2) | ((aacChannels >> 2) & 0x01));
		out.write(((aacChannels & 0x03) << 6) | ((frameLen >> 11) & 0x03));
		out.write((frameLen >> 3) & 0xFF);
		// The buffer fullness is all ones (0x7FF), which marks a variable rate; the last 2 bits
		// are 0, meaning one raw data block per frame.
		out.write(((frameLen & 0x07) << 5) | 0x1F);
		out.write(0xFC);
	}

	/**
	 * ID3 metadata as a PES of the metadata stream, at the given time.
	 */
	public byte[] dataPacketsToTS(ID3Frames id3Frames, long timecode90)
	{
		// An empty tag returns null and leaves ccID3 unchanged. The metadata stream never carries
		// the PCR.
		byte[] tag = id3Frames.serialize(true, false, ID3Frames.ID3HEADERFLAGS_DEFAULT);
		if (tag == null || tag.length == 0)
			return null;

		long pts = timecode90 & TIMECODE_MASK;
		byte[] pes = makePES(STREAMID_PRIVATE1, pts, -1, tag, true);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ccID3 = packetizeTS(PID_ID3, ccID3, pes, -1, false, out);
		return out.toByteArray();
	}

	/**
	 * ID3 metadata as a tag in an ADTS stream.
	 */
	public byte[] dataPacketsToAAC(ID3Frames id3Frames)
	{
		return id3Frames.serialize(true, false, ID3Frames.ID3HEADERFLAGS_DEFAULT);
	}

	/**
	 * ID3 metadata as a tag in an MP3 stream.
	 */
	public byte[] dataPacketsToMP3(ID3Frames id3Frames)
	{
		return id3Frames.serialize(true, false, ID3Frames.ID3HEADERFLAGS_DEFAULT);
	}

	/**
	 * The ID3 tag that starts an audio only chunk: a PRIV frame holding the chunk's first
	 * timestamp (33 bits, 90 kHz), as packed audio needs.
	 */
	public byte[] getAudioID3TagHeader(long timecode90)
	{
		// The owner string is 44 bytes, so bodyLen = 44 + 1 + 8 = 53, frameLen = 63 and the tag is
		// 73 bytes. The tag size excludes its own 10-byte header.
		int bodyLen = ID3_TIMESTAMP_OWNER.length + 1 + 8;
		int frameLen = 10 + bodyLen;
		byte[] tag = new byte[10 + frameLen];
		int pos = 0;

		tag[pos++] = 0x49; // I
		tag[pos++] = 0x44; // D
		tag[pos++] = 0x33; // 3
		tag[pos++] = 0x04; // version 2.4
		tag[pos++] = 0x00;
		tag[pos++] = 0x00; // flags
		pos = writeSyncSafe(tag, pos, frameLen);

		tag[pos++] = 0x50; // P
		tag[pos++] = 0x52; // R
		tag[pos++] = 0x49; // I
		tag[pos++] = 0x56; // V
		pos = writeSyncSafe(tag, pos, bodyLen);
		tag[pos++] = 0x00;
		tag[pos++] = 0x00; // frame flags

		System.arraycopy(ID3_TIMESTAMP_OWNER, 0, tag, pos, ID3_TIMESTAMP_OWNER.length);
		pos += ID3_TIMESTAMP_OWNER.length;
		tag[pos++] = 0x00;

		// The timestamp is masked to 33 bits, so the upper bytes of the 8-byte field are zero.
		BufferUtils.longToByteArray(timecode90 & TIMECODE_MASK, tag, pos, 8);
		return tag;
	}

	/**
	 * ID3 sizes use 7 bits per byte, up to 2^28-1. For example, 200 is written as 00 00 01 48.
	 */
	private static final int writeSyncSafe(byte[] b, int pos, int value)
	{
		b[pos++] = (byte)((value >> 21) & 0x7F);
		b[pos++] = (byte)((value >> 14) & 0x7F);
		b[pos++] = (byte)((value >> 7) & 0x7F);
		b[pos++] = (byte)(value & 0x7F);
		return pos;
	}

	/**
	 * A PES packet: header with PTS (and DTS when it differs) and the payload. The packet length
	 * is left 0 (unbounded) for video and where it would not fit.
	 */
	private static final byte[] makePES(int streamId, long pts, long dts, byte[] payload, boolean setLength)
	{
		// DTS is written only when given and different from PTS, giving 5 or 10 header data bytes.
		boolean hasDTS = (dts >= 0 && dts != pts);
		int headerDataLen = hasDTS ? 10 : 5;
		byte[] pes = new byte[9 + headerDataLen + payload.length];
		int pos = 0;

		pes[pos++] = 0x00;
		pes[pos++] = 0x00;
		pes[pos++] = 0x01;
		pes[pos++] = (byte)streamId;
		// The length counts the bytes after itself. A 1000-byte audio payload with PTS only gives
		// 3 + 5 + 1000 = 1008.
		int pesLen = 3 + headerDataLen + payload.length;
		if (!setLength || pesLen > 0xFFFF)
			pesLen = 0;
		pes[pos++] = (byte)((pesLen >> 8) & 0xFF);
		pes[pos++] = (byte)(pesLen & 0xFF);
		pes[pos++] = (byte)0x84; // marker bits, data alignment
		pes[pos++] = (byte)(hasDTS ? 0xC0 : 0x80);
		pes[pos++] = (byte)headerDataLen;
		pos = writeTimestamp(pes, pos, hasDTS ? 0x03 : 0x02, pts);
		if (hasDTS)
			pos = writeTimestamp(pes, pos, 0x01, dts);

		System.arraycopy(payload, 0, pes, pos, payload.length);
		return pes;
	}

	/**
	 * The 33 bits are split 3/15/15 with a marker bit after each part. The prefix is 2 for PTS
	 * alone, 3 for PTS followed by DTS, and 1 for DTS.
	 */
	private static final int writeTimestamp(byte[] b, int pos, int prefix, long ts)
	{
		b[pos++] = (byte)((prefix << 4) | (((ts >> 30) & 0x07) << 1) | 0x01);
		b[pos++] = (byte)((ts >> 22) & 0xFF);
		b[pos++] = (byte)((((ts >> 15) & 0x7F) << 1) | 0x01);
		b[pos++] = (byte)((ts >> 7) & 0xFF);
		b[pos++] = (byte)(((ts & 0x7F) << 1) | 0x01);
		return pos;
	}

	/**
	 * Splits a PES into transport stream packets of one PID; the first carries the payload unit
	 * start flag and, when asked, the PCR and the random access flag; the last is padded through
	 * its adaptation field. Returns the next continuity counter.
	 */
	private static final int packetizeTS(int pid, int cc, byte[] pes, long pcr, boolean randomAccess, ByteArrayOutputStream out)
	{
		// An empty pes writes nothing and returns cc unchanged.
		byte[] ts = new byte[TS_PACKETLEN];
		int pesPos = 0;
		boolean first = true;
		while (pesPos < pes.length)
		{
			int left = pes.length - pesPos;
			boolean hasPCR = first && pcr >= 0;
			boolean hasFlags = first && (hasPCR || randomAccess);
			// The first packet reserves the length byte and the flags byte, plus 6 bytes when it
			// carries a PCR, which leaves it 176 payload bytes.
			int adaptationMin = hasFlags ? (2 + (hasPCR ? 6 : 0)) : 0;
			int payloadLen = Math.min(left, TS_PAYLOADLEN - adaptationMin);
			// For example, a last packet with 100 bytes left gets an 84-byte adaptation field: the
			// length byte 83, the flags byte and 82 stuffing bytes. An adaptation length of 1 is
			// just a length byte of 0.
			int adaptationLen = TS_PAYLOADLEN - payloadLen;

			int pos = 0;
			ts[pos++] = 0x47;
			ts[pos++] = (byte)((first ? 0x40 : 0x00) | ((pid >> 8) & 0x1F));
			ts[pos++] = (byte)(pid & 0xFF);
			ts[pos++] = (byte)((adaptationLen > 0 ? 0x30 : 0x10) | (cc & 0x0F));
			cc = (cc+1) & 0x0F;

			if (adaptationLen > 0)
			{
				int afEnd = pos + adaptationLen;
				ts[pos++] = (byte)(adaptationLen-1);
				if (adaptationLen > 1)
				{
					ts[pos++] = (byte)((hasFlags && randomAccess ? 0x40 : 0x00) | (hasPCR ? 0x10 : 0x00));
					if (hasPCR)
					{
						long base = pcr & TIMECODE_MASK;
						ts[pos++] = (byte)((base >> 25) & 0xFF);
						ts[pos++] = (byte)((base >> 17) & 0xFF);
						ts[pos++] = (byte)((base >> 9) & 0xFF);
						ts[pos++] = (byte)((base >> 1) & 0xFF);
						// This is the 33-bit PCR base followed by 6 reserved bits set to 1; the
						// 9-bit extension is 0.
						ts[pos++] = (byte)(((base & 0x01) << 7) | 0x7E);
						ts[pos++] = 0x00;
					}
					// Stuffing runs to afEnd, so the payload ends exactly at the end of the
					// packet.
					System.arraycopy(RTPMPEGTSFill.FILL, 0, ts, pos, afEnd-pos);
					pos = afEnd;
				}
			}

			System.arraycopy(pes, pesPos, ts, pos, payloadLen);
			pesPos += payloadLen;
			out.write(ts, 0, TS_PACKETLEN);
			first = false;
		}
		return cc;
	}
}
