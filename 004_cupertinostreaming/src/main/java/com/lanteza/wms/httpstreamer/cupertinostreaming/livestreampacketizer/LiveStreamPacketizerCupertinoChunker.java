/*
 * fillChunk walks a chunk's packets in order and appends each result to the chunk as a block. It
 * writes the header for the chunk's stream mode, then the header ID3 frames, then video packets
 * one by one and audio packets in groups, with data packets turned into ID3 frames by the VOD
 * listeners, and last the footer ID3 frames. One CupertinoTSPacketizer held by the chunker does
 * all the byte formatting and is also fed the video codec config packets.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndexItem;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;

import java.util.List;

/**
 * Fills one chunk of a stored file from the file's packets (FLV style audio, video and data
 * packets with their 90 kHz timecodes): a transport stream (stream mode 1) or, for audio only
 * chunks, a plain ADTS (3) or MP3 (2) stream that starts with an ID3 timestamp tag. Audio
 * packets are grouped (audio group count) into one PES each, as the live packetizer does.
 */
public class LiveStreamPacketizerCupertinoChunker
{
	public static final int STREAMMODE_TS = 1;
	public static final int STREAMMODE_MP3 = 2;
	public static final int STREAMMODE_AAC = 3;

	private CupertinoTSPacketizer tsPacketizer = new CupertinoTSPacketizer();
	/**
	 * How many audio packets go into one group before it is written; the default comes from the
	 * live packetizer.
	 */
	private int audioGroupCount = LiveStreamPacketizerCupertino.AUDIOGROUPCOUNT;

	public LiveStreamPacketizerCupertinoChunker()
	{
	}

	public void setAudioGroupCount(int audioGroupCount)
	{
		this.audioGroupCount = audioGroupCount;
	}

	public void setForceH264BaselineProfile(boolean forceH264BaselineProfile)
	{
		tsPacketizer.setForceH264BaselineProfile(forceH264BaselineProfile);
	}

	/**
	 * Writes the packets of a chunk into it: the stream header (PAT/PMT or ID3 timestamp tag), the
	 * header ID3 frames, the packets, and the footer ID3 frames. Data packets are handed to the VOD
	 * listeners (isReset passed on), which may turn them into ID3 frames.
	 */
	public void fillChunk(HTTPStreamerApplicationContextCupertinoStreamer appContext, IHTTPStreamerCupertinoIndex index, IHTTPStreamerCupertinoIndexItem item, boolean isReset,
			LiveStreamPacketizerCupertinoChunk chunk, List<CupertinoPacketHolder> mediaPackets, int videoCodec, int audioCodec, ID3Frames headerID3Frames, ID3Frames footerID3Frames)
	{
		int streamMode = chunk.getStreamMode();

		// The chunk start in milliseconds times 90 gives 90 kHz ticks, so 2000 ms gives 180000;
		// the first packet's own timecode replaces it when there are packets.
		long startTimecode90 = chunk.getStartTimecode()*90L;
		if (mediaPackets.size() > 0)
			startTimecode90 = mediaPackets.get(0).getTimecode90();

		if (streamMode == STREAMMODE_TS)
		{
			byte[] header = tsPacketizer.getTSHeader(videoCodec, audioCodec);
			chunk.addBlock(header, 0, header.length);
		}
		else
		{
			// Audio only modes have no PAT/PMT; the ID3 tag carries the start timecode instead.
			byte[] header = tsPacketizer.getAudioID3TagHeader(startTimecode90);
			chunk.addBlock(header, 0, header.length);
		}

		if (headerID3Frames != null && !headerID3Frames.isEmpty())
			addID3Frames(chunk, streamMode, headerID3Frames, startTimecode90);

		CupertinoPacketHolder audioGroup = null;
		// Footer ID3 frames get the timecode of the last non-empty packet, or the start when there
		// is none.
		long lastTimecode90 = startTimecode90;
		for (CupertinoPacketHolder mediaPacket : mediaPackets)
		{
			AMFPacket packet = mediaPacket.getPacket();
			if (packet == null || packet.getSize() < 1)
				continue;

			int type = packet.getType();
			long timecode90 = mediaPacket.getTimecode90();
			lastTimecode90 = timecode90;
			byte[] data = packet.getData();

			if (type == 8)
			{
				// The audio codec is the high nibble of the first byte; an AAC packet whose second
				// byte is 0 is marked as codec config.
				int codec = (data[0] >> 4) & 0x0F;
				boolean isConfig = (codec == CupertinoTSPacketizer.AUDIOCODEC_AAC && packet.getSize() > 1 && data[1] == 0);
				CupertinoPacketHolder holder = new CupertinoPacketHolder(packet, type, codec, isConfig, packet.getAbsTimecode(), timecode90);

				if (audioGroup == null)
				{
					audioGroup = new CupertinoPacketHolder();
					audioGroup.setType(type);
					audioGroup.setCodec(codec);
				}
				audioGroup.addHolder(holder);

				// With a group count of 3, packets 1 to 3 are written as one group and packet 4
				// starts a new one.
				if (audioGroup.getPacketCount() >= audioGroupCount)
				{
					addAudioGroup(chunk, streamMode, audioGroup);
					audioGroup = null;
				}
			}
			else if (type == 9)
			{
				// Audio only modes drop every video packet, config packets included.
				if (streamMode != STREAMMODE_TS)
					continue;

				int codec = data[0] & 0x0F;
				boolean isConfig = (packet.getSize() > 1 && data[1] == 0);
				// Config packets (second byte 0) only update the packetizer; they are neither
				// written nor counted.
				if (isConfig)
				{
					tsPacketizer.videoCodecConfigIngest(packet);
					continue;
				}

				CupertinoPacketHolder holder = new CupertinoPacketHolder(packet, type, codec, false, packet.getAbsTimecode(), timecode90);
				// A high nibble of 1 in the first byte marks a key frame.
				holder.setKey(((data[0] >> 4) & 0x0F) == 1);

				byte[] tsBody = tsPacketizer.videoPacketToTS(holder);
				if (tsBody != null)
				{
					chunk.addBlock(tsBody, 0, tsBody.length);
					chunk.incVideoCount();
					if (holder.isKey())
						chunk.incVideoKeyCount();
					chunk.incDataSize(holder.getDataLen());
				}
			}
			else if (type == 18 || type == 15)
			{
				ID3Frames id3Frames = new ID3Frames();
				// Without an app context no listener runs, so the frames stay empty and nothing is
				// written.
				if (appContext != null)
					appContext.notifyVODListenerOnFillChunkDataPacket(index, item, chunk, isReset, packet, id3Frames);
				if (!id3Frames.isEmpty())
					addID3Frames(chunk, streamMode, id3Frames, timecode90);
			}
		}

		// Writes the last, short group; without this, up to group count minus one trailing audio
		// packets would be lost.
		if (audioGroup != null)
			addAudioGroup(chunk, streamMode, audioGroup);

		if (footerID3Frames != null && !footerID3Frames.isEmpty())
			addID3Frames(chunk, streamMode, footerID3Frames, lastTimecode90);
	}

	private final void addAudioGroup(LiveStreamPacketizerCupertinoChunk chunk, int streamMode, CupertinoPacketHolder audioGroup)
	{
		byte[] tsBody = null;
		if (streamMode == STREAMMODE_MP3)
			tsBody = tsPacketizer.audioPacketsToMP3(audioGroup.getHolders());
		else if (streamMode == STREAMMODE_AAC)
			tsBody = tsPacketizer.audioPacketsToAAC(audioGroup.getHolders());
		else
			tsBody = tsPacketizer.audioPacketsToTS(audioGroup.getHolders());

		if (tsBody != null)
		{
			chunk.addBlock(tsBody, 0, tsBody.length);
			chunk.incAudioCount();
			chunk.incDataSize(audioGroup.getDataLen());
		}
	}

	private final void addID3Frames(LiveStreamPacketizerCupertinoChunk chunk, int streamMode, ID3Frames id3Frames, long timecode90)
	{
		byte[] tsBody = null;
		if (streamMode == STREAMMODE_MP3)
			tsBody = tsPacketizer.dataPacketsToMP3(id3Frames);
		else if (streamMode == STREAMMODE_AAC)
			tsBody = tsPacketizer.dataPacketsToAAC(id3Frames);
		else
			tsBody = tsPacketizer.dataPacketsToTS(id3Frames, timecode90);

		if (tsBody != null && tsBody.length > 0)
			chunk.addBlock(tsBody, 0, tsBody.length);
	}
}
