/*
 * Adapts an MP3 file reader to segmented HTTP streaming. indexFile describes the file to a
 * Cupertino index: stream and codec settings, an attached picture, the average bitrate, and a list
 * of fixed-length segments covering the requested play range. fillChunk later reads the MP3 frames
 * of one such segment. It wraps each frame with a header byte and a sync header into a packet
 * stamped with a millisecond timecode and a 90 kHz PTS, then passes the packets to a chunker that
 * the reader keeps. Both methods hold the inherited lock. Settings are read only on the first
 * indexFile call, so calling indexFile before fillChunk lets the configured chunk length and group
 * count take effect.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.file;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoPacketHolder;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunker;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerFileInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;
import com.lanteza.wms.media.mp3.model.idtags.ID3V2FrameAttachedPicture;
import com.lanteza.wms.mediareader.mp3.MediaReaderMP3;
import com.lanteza.wms.stream.IMediaReaderStreamPosition;
import com.lanteza.wms.stream.PlaylistSeekResult;

import java.util.ArrayList;
import java.util.List;

public class MediaReaderMP3Cupertino extends MediaReaderMP3 implements IMediaReaderCupertino
{
	private int bufferDuration = 500;
	/**
	 * Segment length in the units of this.duration, which indexFile divides by 1000 to get
	 * seconds, so milliseconds; 10000 gives ten-second segments.
	 */
	private int chunkDuration = 10000;
	/**
	 * Passed to the chunker only when getChunker first creates it.
	 */
	private int audioGroupCount = 3;
	private LiveStreamPacketizerCupertinoChunker chunker = null;
	/**
	 * Cleared after the first loadProperties call so properties are looked up once per reader,
	 * even when no application context was found.
	 */
	private boolean configPending = true;
	private boolean codecLogPending = true;

	/**
	 * Each value is looked up four times, alternating application and vhost HTTP streamer
	 * properties, with each lookup taking the previous result as its default. So the last key
	 * found wins, and the field's initial value stays when none is present.
	 */
	private final void loadProperties(IHTTPStreamerCupertinoIndex cupertinoIndex)
	{
		if(configPending)
		{
			IHTTPStreamerApplicationContext appCtx = cupertinoIndex.getApplicationContext();
			if(appCtx != null)
			{
				WMSProperties appProps = appCtx.getProperties();
				WMSProperties vhostProps = appCtx.getAppInstance().getHTTPStreamerProperties();
				
				bufferDuration = appProps.getPropertyInt(FileChunk.split(-34 - 8, ""), bufferDuration);
				bufferDuration = vhostProps.getPropertyInt(Base64.insert("", 1367 / 198), bufferDuration);
				bufferDuration = appProps.getPropertyInt(FileChunk.split(1039 / 233, ""), bufferDuration);
				bufferDuration = vhostProps.getPropertyInt(FileChunk.split(98 + 33, ""), bufferDuration);
				chunkDuration = appProps.getPropertyInt(Base64.insert("", 1368 / 204), chunkDuration);
				chunkDuration = vhostProps.getPropertyInt(FileChunk.split(699 / 198, ""), chunkDuration);
				chunkDuration = appProps.getPropertyInt(FileChunk.split(9 - 1, ""), chunkDuration);
				chunkDuration = vhostProps.getPropertyInt(FileChunk.split(5 * 27, ""), chunkDuration);
				audioGroupCount = appProps.getPropertyInt(FileChunk.split(53 + 15, ""), audioGroupCount);
				audioGroupCount = vhostProps.getPropertyInt(Base64.insert("", 534 / 157), audioGroupCount);
				audioGroupCount = appProps.getPropertyInt(FileChunk.split(27 * 25, ""), audioGroupCount);
				audioGroupCount = vhostProps.getPropertyInt(FileChunk.split(561 / 133, ""), audioGroupCount);
			}
			
			configPending = false;
		}
	}

	public void indexFile(IHTTPStreamerCupertinoIndex cupertinoIndex)
	{
		loadProperties(cupertinoIndex);
		
		synchronized(lock)
		{
			try
			{
				// The same stream mode value 2 is set on each chunk in fillChunk.
				cupertinoIndex.setStreamMode(2);
				cupertinoIndex.setAudioCodec(2);

				// Picks one picture: the only one if there is exactly one, otherwise the entry
				// under key 16, then key 3, then the first in the map's iteration order.
				if (attachedPictures.size() > 0)
				{
					ID3V2FrameAttachedPicture apFrame = null;
					if (attachedPictures.size() == 1)
					{
						if (apFrame == null)
						{
							for (ID3V2FrameAttachedPicture ap : attachedPictures.values())
							{
								apFrame = ap;
								break;
							}
						}
					}
					
					if (apFrame == null)
						apFrame = attachedPictures.get(new Integer(16));
					if (apFrame == null)
						apFrame = attachedPictures.get(new Integer(3));
					if (apFrame == null)
					{
						for (ID3V2FrameAttachedPicture ap : attachedPictures.values())
						{
							apFrame = ap;
							break;
						}
					}

					if (apFrame != null)
					{
						ID3Frames id3Header = cupertinoIndex.getID3FramesHeader();
						if (id3Header != null)
							id3Header.putFrame(apFrame);
					}
				}
				
				// this.duration is in milliseconds; the index and the file info take seconds.
				double duration = (double) this.duration / 1000.0D;

				if (duration > 0.0D && streamSize > 0L)
				{
					// Average bitrate treats streamSize as bytes. For example, 1,000,000 bytes
					// over 100 s gives 8,000,000 / 100 = 80,000 bits per second. It is skipped
					// when either value is zero.
					int bitrate = (int) Math.round(streamSize * 8L / duration);
					cupertinoIndex.setAudioBitrate(bitrate);
				}

				cupertinoIndex.setDuration(duration);

				MediaCodecInfoAudio codecInfoAudio = cupertinoIndex.getCodecInfoAudio();
				codecInfoAudio.setAudioChannels(this.channels);

				codecInfoAudio.setAudioSampleFrequency(frequency);
				codecInfoAudio.setAudioSamplesPerFrame(this.samplesPerFrame);
				codecInfoAudio.setCodecId(2);
				codecInfoAudio.setAudioObjectType(MP3Utils.layerToObjectType(this.layers));

				// Any object type other than 34 is logged as a warning instead of info.
				if (codecInfoAudio.getAudioObjectType() != 34)
				{
					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(Base64.insert("", 1 + 55) + this.stream.getContextStr() + FileChunk.split(45 * 9, "") + codecInfoAudio.toCodecsStr() + Base64.insert("", 102 - 20) + codecInfoAudio.toString());
				}
				else
				{
					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(FileChunk.split(27 * 21, "") + this.stream.getContextStr() + Base64.insert("", 790 / 138) + codecInfoAudio.toCodecsStr() + FileChunk.split(922 / 226, "") + codecInfoAudio.toString());
				}

				int sampleIdx = 0;
				long startTimecode = 0L;
				long stopTimecode = this.duration;

				long playStart = cupertinoIndex.getPlayStart();
				long playDuration = cupertinoIndex.getPlayDuration();

				// With no positive play start and duration, the whole file is indexed. With start
				// 5000 and duration 30000 on a 20000 ms file, the stop is min(20000, 35000) =
				// 20000.
				if (playStart > 0L)
					startTimecode = playStart;

				if (playDuration > 0L)
					stopTimecode = Math.min(this.duration, playStart + playDuration);

				long currentTimecode = startTimecode;

				// Cuts the range into chunkDuration pieces, and the last one is shortened. For the
				// range 0 to 25000 with 10000: [0,10000], [10000,20000], [20000,25000], with
				// indices 1, 2 and 3. If the start is at or past the stop, the first pass breaks
				// and adds nothing.
				do
				{
					long chunkIndexDuration = this.chunkDuration;
					if (currentTimecode + chunkIndexDuration > stopTimecode)
						chunkIndexDuration = stopTimecode - currentTimecode;
					if (chunkIndexDuration <= 0L) {
						break;
					}
					HTTPStreamerCupertinoIndexItemH264 chunkIndex = new HTTPStreamerCupertinoIndexItemH264();

					sampleIdx++;
					chunkIndex.setIndex(sampleIdx);
					chunkIndex.setStartTimecode(currentTimecode);
					chunkIndex.setStopTimecode(currentTimecode + chunkIndexDuration);
					// -1 marks the segment as having no video samples.
					chunkIndex.setStartVideoSample(-1L);
					chunkIndex.setLastVideoSample(-1L);
					cupertinoIndex.addIndexItem(chunkIndex);

					currentTimecode += chunkIndexDuration;
				}
				while (currentTimecode < stopTimecode);

				// Records the stream name, length and duration in seconds with the session, keyed
				// by stream name.
				IHTTPStreamerSession httpsSession = cupertinoIndex.getHttpStreamerSession();
				if(httpsSession != null)
				{
					HTTPStreamerFileInfo streamerFileInfo = new HTTPStreamerFileInfo(cupertinoIndex.getStreamName(), this.length, (double) this.duration / 1000.0D);
					httpsSession.putFileInfo(cupertinoIndex.getStreamName(), streamerFileInfo);
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaReaderMP3Cupertino.class).error(FileChunk.split(63 + 6, "") + e.toString());
			}
		}
	}

	/**
	 * Creates one chunker per reader on first use, so a later change to audioGroupCount does not
	 * reach it.
	 */
	private final LiveStreamPacketizerCupertinoChunker getChunker()
	{
		if (chunker == null)
		{
			chunker = new LiveStreamPacketizerCupertinoChunker();
			chunker.setAudioGroupCount(audioGroupCount);
		}
		return chunker;
	}

	public void fillChunk(HTTPStreamerApplicationContextCupertinoStreamer httpStreamer, IHTTPStreamerCupertinoIndex cupertinoIndex, IHTTPStreamerCupertinoIndexItem chunkIndex, LiveStreamPacketizerCupertinoChunk chunk, boolean doSync, ID3Frames id3FramesHeader, ID3Frames id3FramesAPI)
	{
		synchronized(lock)
		{
			try
			{
				LiveStreamPacketizerCupertinoChunker chunker = getChunker();

				long startTimecode = chunkIndex.getStartTimecode();
				long stopTimecode = chunkIndex.getStopTimecode();

				chunk.setStartTimecode(startTimecode);
				chunk.setDuration(stopTimecode - startTimecode);
				chunk.setStreamMode(2);

				// PTS is in 90 kHz units, so milliseconds times 90; 1500 ms gives 135000.
				long timecode = sample2TC(currentSample);

				long pts = timecode * 90L;

				// Reads on from the current position only when it lies in the first half-chunk of
				// the segment. With start 10000 and chunkDuration 10000, a position of 12000
				// continues, while 4000 or 16000 causes a seek. If seek returns null, the position
				// is left as it was.
				if ((timecode >= startTimecode) && (timecode < startTimecode + chunkDuration / 2))
				{
					//continue from last position
				}
				else
				{
					PlaylistSeekResult seekResult = seek(startTimecode, 3);
					if (seekResult != null)
					{
						IMediaReaderStreamPosition streamPos = seekResult.getStreamPos();
						setStreamPosition(streamPos);

						timecode = sample2TC(currentSample);
						pts = timecode * 90L;
					}
				}

				List<CupertinoPacketHolder> pktHldAudio = new ArrayList<CupertinoPacketHolder>();

				// Stops at the end of the stream, at a frame with a non-positive size, or once the
				// timecode reaches the segment stop.
				while ((h = this.bitstream.readFrame()) != null)
				{
					if (bitstream.framesize <= 0)
					{
						// bitrateErrorSent limits this error to one log per reader, but each such
						// frame still ends the read.
						if (!bitrateErrorSent)
						{
							WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(FileChunk.split(25 + 111, "") + bitstream.framesize + Base64.insert("", 42 - 20));
							bitrateErrorSent = true;
						}
						break;
					}

					// The five extra bytes are for the leading packet header byte and the sync
					// header copied below the frame data.
					int packetSize = bitstream.framesize + 5;
					if (packetSize > 0)
					{
						AMFPacket amfPacket = null;

						if (codecLogPending)
						{
							int objectType = MP3Utils.layerToObjectType(h.layer());
							String codecType = FileChunk.split(-28 - 25, "") + objectType;
							codecLogPending = false;
						}

						amfPacket = new AMFPacket(8, 0, packetSize);
						
						// The packet carries the timecode of the frame start, taken before
						// currentSample advances.
						amfPacket.setAbsTimecode(timecode);
						
						pktHldAudio.add(new CupertinoPacketHolder(amfPacket, pts));

						byte data[] = amfPacket.getData();

						h.getSyncHeader(syncHeader);

						int offset = 0;
						data[offset++] = packetHeader[0];
						System.arraycopy(syncHeader, 0, data, offset, syncHeader.length);
						offset += syncHeader.length;
						System.arraycopy(bitstream.frame_bytes, 0, data, offset, bitstream.framesize);
						offset += bitstream.framesize;
					}
					
					// The stop check comes after the packet is added, so the last frame taken
					// starts before stopTimecode and may run past it.
					bitstream.closeFrame();

					currentSample += samplesPerFrame;
					timecode = sample2TC(currentSample);
					pts = timecode * 90L;

					if (timecode >= stopTimecode)
						break;
				}

				// The collected packets are handed over even when the list is empty.
				chunker.fillChunk(httpStreamer, cupertinoIndex, chunkIndex, doSync, chunk, pktHldAudio, -1, 2, id3FramesHeader, id3FramesAPI);
			}
			catch (Exception e)
			{
				// On failure the chunk may hold only the timing and mode set above.
				WMSLoggerFactory.getLogger(MediaReaderMP3Cupertino.class).error(FileChunk.split(124 - 122, "") + e.toString());
				e.printStackTrace();
			}
		}
	}
}
