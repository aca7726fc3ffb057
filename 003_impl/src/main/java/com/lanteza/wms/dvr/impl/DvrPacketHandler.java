/*
 * Turns a live stream's FLV-style packets (type 8 audio, 9 video, 18 data) into DVR chunks handed
 * to an IDvrPacketWriter. handlePacket can reorder packets by arrival time, then
 * handlePacketSorted filters out-of-order or oversized packets, captures codec configuration and
 * metadata, derives 90 kHz PTS values (sample-accurate for AAC and MP3), groups audio packets and
 * wraps everything in DvrPacketHolder objects. handleHolder and handleHolderInternal decide chunk
 * boundaries: holders are parked in a pending list while codecs are unknown or a break is pending,
 * then replayed in order once the chunk is flushed. All state lives in instance fields read and
 * written without synchronization, and setChunkWriter must be called before the handler becomes
 * ready because the writer is used without a null check.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.dvr.DvrAMFPacket;
import com.lanteza.wms.dvr.DvrPacketHolder;
import com.lanteza.wms.dvr.IDvrPacketWriter;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamMetaDataProvider;
import com.lanteza.wms.stream.live.LiveReceiverPacketSorter;

import java.util.ArrayList;
import java.util.List;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

import org.apache.log4j.Level;

public class DvrPacketHandler
{
    private static final Class<DvrPacketHandler> loggerClass = DvrPacketHandler.class;
    /**
     * Static, so it is shared by every instance; when true, stream start and chunk start and end
     * are logged at info level.
     */
    private static boolean debugLogging = false;

    /**
     * Set by resetStream and consumed by the next key frame, or by the next holder when there is
     * no valid video codec. That holder is treated as a configuration change, so a new chunk
     * begins.
     */
    private boolean streamResetPending = false;
    /**
     * While true, video packets are not recorded; the first key frame clears it. initCapabilities
     * and every reset set it to whether video may be recorded, so a handler that may not record
     * video never waits.
     */
    private boolean awaitingVideoKeyFrame = true;
    /**
     * Last accepted timecode per packet type, with -1 meaning none yet; a packet older than the
     * last accepted one of its type is not recorded.
     */
    private long lastAudioTimecode = -1;
    private long lastVideoTimecode = -1;
    private long lastDataTimecode = -1;

    /**
     * Same as the fields above, but updated only by non-config packets.
     */
    private long lastAudioDataTimecode = -1;
    private long lastVideoDataTimecode = -1;

    /**
     * Last decoded AAC config; its sample rate and samples per frame drive the AAC PTS
     * calculation. A new AAC config packet resets it to null, and it stays null if that packet
     * cannot be decoded.
     */
    private AACFrame aacFrameConfig = null;
    /**
     * Running AAC sample clock: rate in Hz and the sample index of the last frame's start, both -1
     * until the first AAC frame after a config.
     */
    private int audioSampleRate = -1;
    private long audioSamplePosition = -1;

    /**
     * The same sample clock for MP3, filled from each MP3 frame header.
     */
    private int mp3SampleRate = -1;
    private long mp3SamplePosition = -1;

    /**
     * Audio group being filled. After audioGroupCount packets it goes to handleHolder as one unit,
     * and the next audio packet starts a new group. resetState does not clear it.
     */
    private DvrPacketHolder audioGroupHolder = null;

    /**
     * FLV codec ids read from the stream while the handler is not ready, -1 meaning unknown. They
     * choose the chunk-breaking strategy in handleHolderInternal and are passed to the writer on
     * each startChunk.
     */
    private int publishVideoCodecId = -1;
    private int publishAudioCodecId = -1;
    /**
     * Becomes true once the needed codec ids are known or the codec wait runs out; until then
     * every holder is parked. Nothing sets it back to false.
     */
    private boolean chunkReady = false;
    /**
     * Timecode of the first non-data holder seen while waiting for codecs; the codec wait is
     * measured from it.
     */
    private long firstTimecode = -1;

    /**
     * Passed to startChunk. It stays 1 unless the stream is audio-only from the writer's side,
     * where 2 marks MP3 and 3 marks AAC.
     */
    private int chunkType = 1;
    /**
     * Holders waiting for replay, in arrival order. handleHolder owns the list, and a reset clears
     * it without writing the holders.
     */
    private List<DvrPacketHolder> pendingHolders = new ArrayList<DvrPacketHolder>();

    /**
     * Defaults in milliseconds, except for the counts: audio packets per group, codec wait,
     * minimum chunk length before a key frame may break it, target length for chunks without
     * video, parked-holder limit, largest accepted video getTimecode value, and key frames per
     * chunk.
     */
    private int audioGroupCount = 3;
    private int waitForCodecTime = 8000;
    private int chunkDurationMinimum = 1500;
    private int chunkTargetDuration = 2000;
    private int maxSaveHolderSize = 500;
    private int packetDurationMaximum = 5000;
    private int maxChunkKeyCount = 50;
    /**
     * When true, video break decisions add the packet's composition offset to its decode timecode,
     * so they use presentation time.
     */
    private boolean chunkBreakOnPTS = true;

    private boolean debugAACTimecodes = false;
    private boolean debugMP3Timecodes = false;
    private byte[] mp3HeaderBytes = null;
    private MP3HeaderData mp3HeaderData = null;

    /**
     * Per-chunk codec info. Each is written to the writer once per chunk and cleared when the
     * chunk ends.
     */
    private MediaCodecInfoAudio chunkAudioCodecInfo = null;
    private boolean audioCodecInfoWritten = false;
    private MediaCodecInfoVideo videoCodecInfo = null;
    private boolean videoCodecInfoWritten = false;

    /**
     * End time of the latest audio holder in the current chunk and its start timecode. A pending
     * break is taken once that end passes chunkBreakTimecode, so the audio covers the video up to
     * the break key frame.
     */
    private long chunkAudioTimecode = -1;
    private long chunkAudioPts = -1;
    /**
     * Timecode of the key frame that asked for a break, and whether that request is still open.
     * While it is open, later video holders are parked instead of written.
     */
    private long chunkBreakTimecode = -1;
    private boolean chunkBreakPending = false;
    /**
     * Start of the current chunk, taken from the first holder handled after the previous chunk
     * ended; -1 between chunks.
     */
    private long chunkStartTimecode = -1;
    private long chunkStartUtcTimecode = -1;
    /**
     * Key frames seen in the current chunk, checked against maxChunkKeyCount.
     */
    private long keyFrameCount = 0;
    /**
     * chunkOpened means startChunk was called for the current chunk. chunkEndPending means a break
     * was decided, and endChunk runs before the next holder is processed.
     */
    private boolean chunkOpened = false;
    private boolean chunkEndPending = false;

    private IDvrPacketWriter chunkWriter = null;

    private String streamName = null;

    /**
     * Out-of-order drops per type, zeroed whenever a packet of that type is accepted. More than 10
     * of either type forces a stream reset.
     */
    private int droppedAudioCount = 0;
    private int droppedVideoCount = 0;

    /**
     * While true, the next out-of-order drop of that type logs a warning; after that the type
     * stays quiet until the next reset.
     */
    private boolean audioDropWarned = true;
    private boolean videoDropWarned = true;

    /**
     * Latest decoded codec config, attached to each new holder of the matching type. Video config
     * is decoded even while a key frame is awaited, so the first key frame already carries it.
     */
    private MediaCodecInfoAudio audioCodecConfig = null;
    private MediaCodecInfoVideo videoCodecConfig = null;

    /**
     * Metadata packet captured from the stream. It survives resets and takes precedence over the
     * metadata provider; metadataSent limits metadata to once per reset.
     */
    private AMFPacket videoConfigPacket = null;
    private boolean metadataSent = false;
    private AMFPacket metaDataPacket = null;

    /**
     * Which packet types may be recorded, set by initCapabilities; packets of disabled types are
     * ignored on arrival.
     */
    private boolean recordAudioAllowed = true;
    private boolean recordVideoAllowed = true;
    private boolean recordDataAllowed = true;

    /**
     * Raw packet logging. A limit of 0 logs every packet; otherwise only the first
     * debugRawPacketLimit packets are logged.
     */
    private boolean debugRawPackets = false;
    private int debugRawPacketLimit = 200;
    private int debugRawPacketCount = 0;
    private boolean debugTossedHolders = false;

    /**
     * Reorder window in milliseconds; 0 or less passes packets straight through. Each reset
     * replaces the sorter, which discards anything it held.
     */
    private int packetSortTime = 0;
    private LiveReceiverPacketSorter packetSorter = new LiveReceiverPacketSorter();

    /**
     * Call before packets arrive. It recomputes awaitingVideoKeyFrame because that value depends
     * on whether video may be recorded.
     */
    public void initCapabilities(boolean audio, boolean video, boolean data)
    {
        recordAudioAllowed = audio;
        recordVideoAllowed = video;
        recordDataAllowed = data;

        awaitingVideoKeyFrame = canRecordVideo();
    }

    /**
     * Resets per-stream packet state. Unlike resetStream, it does not force the next chunk to
     * break.
     */
    public void startStream(IMediaStream stream)
    {
        resetState();
        if (debugLogging)
            WMSLoggerFactory.getLogger(loggerClass).info(Base64.insert("", 68 - 23) + getStreamName(stream) + "");
    }

    /**
     * Resets packet state and marks the next key frame, or the next holder when there is no valid
     * video, as a configuration change, so the recording breaks into a new chunk after the
     * discontinuity.
     */
    public void resetStream(IMediaStream stream)
    {
        resetState();
        streamResetPending = true;
    }

    /**
     * Clears timing, drop counters, the metadata flag, parked holders and the reorder buffer.
     * Chunk state, codec ids, sample clocks and the partial audio group stay in place, so an open
     * chunk carries on after a reset.
     */
    private final void resetState()
    {
        droppedAudioCount = 0;
        droppedVideoCount = 0;
        audioDropWarned = true;
        videoDropWarned = true;

        lastAudioTimecode = -1;
        lastVideoTimecode = -1;
        lastDataTimecode = -1;

        lastAudioDataTimecode = -1;
        lastVideoDataTimecode = -1;

        awaitingVideoKeyFrame = canRecordVideo();

        metadataSent = false;

        pendingHolders.clear();

        packetSorter = new LiveReceiverPacketSorter();
    }

    /**
     * Debug log of one raw packet: key-frame and config flags for video, the config flag for
     * audio, and a generic line for any other type.
     */
    private final void logPacket(IMediaStream stream, DvrAMFPacket amfPacket)
    {
        String streamName = String.format(Base64.insert("", 5 * 37), getStreamName(stream));

        int type = amfPacket.getType();
        if (type == 9)
        {
            boolean isKeyFrame = FLVUtils.isVideoKeyFrame(amfPacket);
            boolean isConfig = FLVUtils.isVideoCodecConfig(amfPacket);
            int codecId = FLVUtils.getVideoCodec(amfPacket.getFirstByte());
            WMSLoggerFactory.getLogger(loggerClass).info(String.format(FileChunk.split(103 + 101, ""), streamName, amfPacket.getAbsTimecode(), isKeyFrame ? Base64.insert("", 3 * 7) : FileChunk.split(12 + 105, ""), isConfig ? FileChunk.split(27 * 37, "") : Base64.insert(";<=>?", 33 * 59), codecId, amfPacket.toString()));
        }
        else if (type == 8)
        {
            boolean isConfig = FLVUtils.isAudioCodecConfig(amfPacket);
            int codecId = FLVUtils.getAudioCodec(amfPacket.getFirstByte());
            WMSLoggerFactory.getLogger(loggerClass).info(String.format(FileChunk.split(283 / 54, ""), streamName, amfPacket.getAbsTimecode(), isConfig ? FileChunk.split(-53 - 16, "") : Base64.insert("&'()*", 365 / 56), codecId, amfPacket.toString()));
        }
        else if (type == 18)
        {
            WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.insert("", 74 - 67), streamName, amfPacket.getAbsTimecode(), amfPacket.toString()));
        }
        else
        {
            WMSLoggerFactory.getLogger(loggerClass).info(String.format(FileChunk.split(113 / 36, ""), amfPacket.getAbsTimecode(), streamName, amfPacket.getAbsTimecode(), amfPacket.toString()));
        }
    }

    /**
     * Concatenates the application name, application instance name and stream name, in that order,
     * for log lines.
     */
    private final String getStreamName(IMediaStream stream)
    {
        return stream.getStreams().getAppInstance().getApplication().getName() + "" + stream.getStreams().getAppInstance().getName() + "" + stream.getName();
    }

    /**
     * Entry point for each incoming packet. Raw logging happens before sorting, so the logging
     * limit counts packets in arrival order.
     */
    public void handlePacket(IMediaStream stream, DvrAMFPacket amfPacket)
    {
        if (debugRawPackets)
        {
            if (debugRawPacketLimit == 0 || debugRawPacketCount < debugRawPacketLimit)
            {
                debugRawPacketCount++;
                logPacket(stream, amfPacket);
            }
        }

        if (packetSortTime <= 0)
        {
            handlePacketSorted(stream, amfPacket);
        }
        else
        {
            // Packets are stamped with wall-clock arrival time and handed to the sorter with
            // packetSortTime; one call may release no packets, one, or several.
            long rcvTS = System.currentTimeMillis();
            packetSorter.addPacket(amfPacket, rcvTS);

            List<DvrAMFPacket> sortedPackets = packetSorter.getPackets(rcvTS, packetSortTime);

            if (sortedPackets.size() > 0)
            {
                for (DvrAMFPacket sortedPacket : sortedPackets)
                {
                    handlePacketSorted(stream, sortedPacket);
                }
            }
        }
    }

    /**
     * Handles one packet in final order: capability filter, metadata capture, codec id discovery,
     * codec config decoding, key-frame gating, order and duration checks, PTS derivation, then
     * wrapping into a holder. An exception is logged and the packet is lost, but the drop-count
     * check at the end still runs.
     */
    public void handlePacketSorted(IMediaStream stream, DvrAMFPacket amfPacket)
    {
        try
        {
            int type = amfPacket.getType();
            if (shouldIgnorePacket(amfPacket, type))
                return;

            final long timecode = amfPacket.getAbsTimecode();
            // Timecodes are in milliseconds and PTS uses a 90 kHz clock, so 1000 ms gives 90000.
            // For audio, a sample-derived value may replace this below.
            long pts = timecode * 90L; // 90000 ticks per second

            int size = amfPacket.getSize();

            // Empty packets skip everything, including the timecode bookkeeping.
            if (size > 0)
            {
                boolean packetConfig = false;
                boolean isKeyFrame = false;
                boolean record = true;

                // For data packets, the AMF payload is decoded to find a metadata message, and the
                // whole packet is kept for sendMetadataIfNeeded. A parse error is logged, and the
                // packet still goes on to be recorded if its timecode allows.
                if (type == 18)
                {
                    try
                    {
                        byte[] packetData = amfPacket.getData();
                        if (packetData != null && packetData.length > 0)
                        {
                            int packetDataOffset = 0;
                            // A leading zero byte is skipped before AMF decoding.
                            if (packetData[0] == 0)
                                packetDataOffset++;

                            AMFDataList dataList = new AMFDataList(packetData, packetDataOffset, packetData.length - packetDataOffset);
                            // AMF type 2 is a string. A first string with one specific name is
                            // removed, so the name check below looks at the next element, which
                            // must be followed by at least one more element for the packet to
                            // count.
                            if (dataList.size() > 1 && dataList.get(0).getType() == 2)
                            {
                                String stringName = dataList.getString(0);
                                if (stringName.equals(FileChunk.split(63 * 25, "")))
                                    dataList.remove(0);

                                if (dataList.size() > 1 && dataList.get(0).getType() == 2 && dataList.getString(0).equalsIgnoreCase(Base64.insert("", 36 + 26)))
                                {
                                    metaDataPacket = amfPacket;
                                }
                            }
                        }
                    }
                    catch (Exception e)
                    {
                        WMSLoggerFactory.getLogger(loggerClass).error(Base64.insert("", 361 / 87) + e.toString());
                    }
                }

                // Codec ids are polled from the stream only until the handler is ready, and only
                // for types that may be recorded; once an id is known it is not read again.
                if (!chunkReady)
                {
                    if (publishVideoCodecId == -1 && canRecordVideo())
                    {
                        int vcodec = stream.getPublishVideoCodecId();
                        if (vcodec != -1)
                        {
                            publishVideoCodecId = vcodec;
                            WMSLoggerFactory.getLogger(loggerClass).info(Base64.insert("", 5 * 61) + getStreamName(stream) + FileChunk.split(18 - -49, "") + FLVUtils.videoCodecToString(publishVideoCodecId) + FileChunk.split(86 + 116, "") + isValidVideoCodec(publishVideoCodecId));
                        }
                    }

                    if (publishAudioCodecId == -1 && canRecordAudio())
                    {
                        int acodec = stream.getPublishAudioCodecId();
                        if (acodec != -1)
                        {
                            publishAudioCodecId = acodec;
                            WMSLoggerFactory.getLogger(loggerClass).info(Base64.insert("", 23 * 13) + getStreamName(stream) + FileChunk.split(790 / 145, "") + FLVUtils.audioCodecToString(publishAudioCodecId) + Base64.insert("", 63 - 52) + isValidAudioCodec(publishAudioCodecId));
                        }
                    }
                }

                int videoCodecId = -1;
                int audioCodecId = -1;

                if (type == 9)
                {
                    // In FLV, the first byte of a video packet carries the frame type and codec
                    // id.
                    packetConfig = FLVUtils.isVideoCodecConfig(amfPacket);
                    isKeyFrame = FLVUtils.isVideoKeyFrame(amfPacket);
                    videoCodecId = FLVUtils.getVideoCodec(amfPacket.getFirstByte());

                    if (packetConfig)
                    {

                        // Codec 7 is H.264. The AVC decoder config record starts after the 5-byte
                        // FLV video prefix (flags, packet type, composition time), hence offset 5
                        // and a copy of size minus 5 bytes.
                        if (videoCodecId == 7)
                        {
                            H264CodecConfigInfo codecConfigInfo = null;
                            if (amfPacket.getSize() > 5)
                                codecConfigInfo = H264Utils.decodeAVCC(amfPacket.getData(),5);

                            if (codecConfigInfo != null)
                            {
                                byte[] codecConfig = new byte[amfPacket.getSize() - 5];
                                System.arraycopy(amfPacket.getData(), 5, codecConfig, 0, codecConfig.length);

                                MediaCodecInfoVideo codecInfoVideo = new MediaCodecInfoVideo();
                                codecInfoVideo.setCodecId(7);

                                codecInfoVideo.setVideoLevel(codecConfigInfo.levelIDC);
                                codecInfoVideo.setVideoProfile(codecConfigInfo.profileIDC);
                                codecInfoVideo.setVideoWidth(codecConfigInfo.width);
                                codecInfoVideo.setVideoHeight(codecConfigInfo.height);
                                codecInfoVideo.setDisplayWidth(codecConfigInfo.displayWidth);
                                codecInfoVideo.setDisplayHeight(codecConfigInfo.displayHeight);
                                codecInfoVideo.setFrameRate(codecConfigInfo.frameRate);
                                codecInfoVideo.setCodecConfig(codecConfig);

                                videoCodecConfig = codecInfoVideo;
                            }
                        }
                    }

                    // Until the first key frame, video is not recorded, so recording starts on a
                    // key frame. Config packets seen during that time are kept in
                    // videoConfigPacket.
                    if (awaitingVideoKeyFrame)
                    {
                        if (isKeyFrame)
                        {
                            awaitingVideoKeyFrame = false;
                        }
                        else
                        {
                            record = false;
                            if (packetConfig)
                            {
                                videoConfigPacket = amfPacket;
                            }
                        }
                    }

                }
                else if (type == 8)
                {
                    // Config packets are decoded for AAC (codec 10); for MP3 (codec 2), the frame
                    // header of each packet is read further down.
                    packetConfig = FLVUtils.isAudioCodecConfig(amfPacket);
                    audioCodecId = FLVUtils.getAudioCodec(amfPacket.getFirstByte());
                    if (packetConfig)
                    {
                        if (audioCodecId == 10)
                        {
                            aacFrameConfig = null;
                            // The AAC audio specific config starts after the 2-byte FLV audio
                            // prefix, so a size of at least 4 leaves 2 config bytes. If decoding
                            // fails, aacFrameConfig stays null and AAC PTS smoothing stops until a
                            // valid config arrives.
                            if (amfPacket.getSize() >= 4)
                                aacFrameConfig = AACUtils.decodeAACCodecConfig(amfPacket.getData(),2);

                            if (aacFrameConfig != null)
                            {
                                byte[] codecConfig = new byte[amfPacket.getSize() - 2];
                                System.arraycopy(amfPacket.getData(), 2, codecConfig, 0, codecConfig.length);

                                MediaCodecInfoAudio codecInfoAudio = new MediaCodecInfoAudio();
                                codecInfoAudio.setCodecId(10);

                                codecInfoAudio.setAudioObjectType(aacFrameConfig.getProfileObjectType());
                                codecInfoAudio.setAudioSamplesPerFrame(aacFrameConfig.getSampleCount());
                                codecInfoAudio.setAudioChannels(aacFrameConfig.getChannels());
                                codecInfoAudio.setAudioSampleFrequency(aacFrameConfig.getSampleRate());
                                codecInfoAudio.setCodecConfig(codecConfig);

                                audioCodecConfig = codecInfoAudio;
                            }
                        }
                    }
                    else if (audioCodecId == 2)
                    {
                        // MP3 has no config packet, so the first decodable frame header fills
                        // audioCodecConfig once; later header changes do not replace it.
                        if (audioCodecConfig == null)
                        {
                            //decode the MP3 header to populate a CodecInfo object so we know 
                            //what kind of audio to expect, sample rate, channels, etc.
                            if (amfPacket.getSize() >= 5)
                            {
                                byte[] headerBytes = new byte[4];
                                MP3HeaderData headerData = new MP3HeaderData();

                                // The 4-byte MP3 frame header follows the 1-byte FLV audio flags,
                                // and size >= 5 makes sure it is present. syncHeader returns 0
                                // when no valid header is found.
                                System.arraycopy(amfPacket.getData(), 1, headerBytes, 0, headerBytes.length);

                                int header = MP3BufferedDecoder.syncHeader((byte) 0, headerBytes, headerData);
                                if (header != 0)
                                {
                                    MP3BufferedDecoder.decodeHeader(header, 0, headerData);

                                    // mode 3 is single channel, all other modes carry two channels
                                    int channels = 2;
                                    switch (headerData.h_mode)
                                    {
                                        case 0:
                                            channels = 2;
                                            break;
                                        case 1:
                                            channels = 2;
                                            break;
                                        case 2:
                                            channels = 2;
                                            break;
                                        case 3:
                                            channels = 1;
                                            break;
                                    }

                                    MediaCodecInfoAudio codecInfoAudio = new MediaCodecInfoAudio();
                                    codecInfoAudio.setCodecId(2);
                                    codecInfoAudio.setAudioObjectType(MP3Utils.layerToObjectType(headerData.h_layer));
                                    codecInfoAudio.setAudioSamplesPerFrame(MP3BufferedDecoder.samples_per_frame(headerData));
                                    codecInfoAudio.setAudioChannels(channels);
                                    codecInfoAudio.setAudioSampleFrequency(MP3BufferedDecoder.frequency(headerData));
                                    codecInfoAudio.setCodecConfig(headerBytes);

                                    audioCodecConfig = codecInfoAudio;
                                }
                            }
                        }
                    }
                }
                else if (type != 18)
                {
                    // Packet types other than audio, video and data are never recorded.
                    record = false;
                }

                if (record)
                {
                    if (type == 9)
                    {
                        // Equal timecodes pass; only video strictly older than the last accepted
                        // video is dropped.
                        if (lastVideoTimecode >= 0 && (timecode < lastVideoTimecode))
                        {
                            if (videoDropWarned)
                            {
                                WMSLoggerFactory.getLogger(loggerClass).warn(FileChunk.split(32 + 83, "") + getStreamName(stream) + FileChunk.split(17 - 58, "") + timecode + "" + lastVideoTimecode);
                                videoDropWarned = false;
                            }

                            droppedVideoCount++;
                            record = false;
                        }
                        else if (!packetConfig && amfPacket.getTimecode() > packetDurationMaximum)
                        {
                            // Non-config video whose getTimecode value exceeds
                            // packetDurationMaximum (5000 ms by default) is dropped without
                            // counting toward the reset threshold.
                            WMSLoggerFactory.getLogger(loggerClass).warn(FileChunk.split(29 * 15, "") + getStreamName(stream) + FileChunk.split(-54 - 61, "") + amfPacket);
                            record = false;
                        }
                        else
                        {
                            // Config packets also move lastVideoTimecode forward, so a later frame
                            // older than a config packet is dropped.
                            lastVideoTimecode = timecode;
                            if (!packetConfig)
                                lastVideoDataTimecode = timecode;

                            droppedVideoCount = 0;


                            if (record)
                            {
                                // Before the first recorded holder after each reset, metadata goes
                                // to the writer.
                                sendMetadataIfNeeded(stream, timecode);

                                // Each video packet becomes its own holder. It carries the latest
                                // H.264 config, so handleHolderInternal can spot a config change
                                // on key frames.
                                DvrPacketHolder vph = new DvrPacketHolder(amfPacket, 9, videoCodecId, packetConfig, timecode, pts);
                                vph.setUtcTimecode(amfPacket.getUtcTime());
                                vph.setKey(isKeyFrame);
                                vph.setCodecInfo(videoCodecConfig);

                                handleHolder(vph);
                            }
                        }
                    }
                    else if (type == 8)
                    {
                        if (lastAudioTimecode >= 0 && (timecode < lastAudioTimecode))
                        {
                            if (audioDropWarned)
                            {
                                WMSLoggerFactory.getLogger(loggerClass).warn(FileChunk.split(65 - 19, "") + getStreamName(stream) + FileChunk.split(55 * 23, "") + timecode + Base64.insert("", 53 * 17) + lastAudioTimecode);
                                audioDropWarned = false;
                            }

                            droppedAudioCount++;
                            record = false;

                        }
                        else if (!packetConfig && amfPacket.getTimecode() > 3000)
                        {
                            // Non-config audio whose getTimecode value exceeds a fixed 3000 ms is
                            // dropped; packetDurationMaximum does not apply to audio.
                            System.out.println(Base64.insert("", 121 + 53) + amfPacket);
                            record = false;
                        }
                        else
                        {
                            lastAudioTimecode = timecode;
                            if (!packetConfig)
                                lastAudioDataTimecode = timecode;

                            droppedAudioCount = 0;

                            // MP3 frames get a sample-accurate PTS from their own header; AAC,
                            // below, needs a decoded config instead.
                            if (size >= 5 && audioCodecId == 2)
                            {
                                if (mp3HeaderBytes == null)
                                {
                                    mp3HeaderBytes = new byte[4];
                                    mp3HeaderData = new MP3HeaderData();
                                }

                                System.arraycopy(amfPacket.getData(), 1, mp3HeaderBytes, 0, mp3HeaderBytes.length);

                                int header = MP3BufferedDecoder.syncHeader((byte) 0, mp3HeaderBytes, mp3HeaderData);
                                if (header != 0)
                                {
                                    MP3BufferedDecoder.decodeHeader(header, 0, mp3HeaderData);
                                    int samplesPerFrame = MP3BufferedDecoder.samples_per_frame(mp3HeaderData);
                                    int sampleRate = MP3BufferedDecoder.frequency(mp3HeaderData);

                                    // While the rate is unchanged, the next frame's start is
                                    // predicted from the sample clock. At 44100 Hz and 1152
                                    // samples per frame, position 44100 (1000 ms) predicts 45252,
                                    // which is 1026 ms. A packet stamped 1026 ms is within 1 ms,
                                    // so its PTS becomes round(45252*90000/44100) = 92351 instead
                                    // of 92340.
                                    if (mp3SampleRate != -1 && mp3SampleRate == sampleRate)
                                    {
                                        long mp3Timecode = mp3SamplePosition + samplesPerFrame;
                                        long mp3TS = Math.round((mp3Timecode * 1000.0) / mp3SampleRate);

                                        int tsDiff = (int) Math.abs(mp3TS - timecode);

                                        if (debugMP3Timecodes)
                                            System.out.println(Base64.insert("", 37 * 41) + tsDiff + FileChunk.split(55 * 57, "") + mp3TS + "" + timecode + "" + mp3SampleRate);

                                        if (tsDiff <= 1)
                                        {
                                            // advance the sample position by one frame and use that for the PTS
                                            pts = Math.round((double) (mp3Timecode * 90000L) / mp3SampleRate);
                                            mp3SamplePosition = mp3Timecode;
                                        }
                                        else
                                        {
                                            // sample position drifted from the timecode, so re-calculate it from the timecode
                                            mp3SamplePosition = Math.round((timecode * mp3SampleRate) / 1000.0);
                                            if (debugMP3Timecodes)
                                            {
                                                System.out.println(FileChunk.split(-10 - 55, "") + mp3SamplePosition);
                                            }
                                        }
                                    }
                                    else
                                    {
                                        // no sample rate yet or it changed, so derive the sample position from the timecode
                                        mp3SampleRate = sampleRate;
                                        // At 44100 Hz, a first frame at 1000 ms starts the clock
                                        // at sample 44100. This packet, like a drifted one, keeps
                                        // the millisecond-based PTS.
                                        mp3SamplePosition = Math.round((timecode * mp3SampleRate) / 1000.0);
                                    }
                                }
                            }
                            else if (!packetConfig && audioCodecId == 10 && aacFrameConfig != null)
                            {
                                // The same prediction for AAC, using the config's samples per
                                // frame. At 44100 Hz and 1024 samples, position 44100 predicts
                                // 45124, round(1023.2) = 1023 ms. A packet at 1023 ms gets PTS
                                // round(45124*90000/44100) = 92090 instead of 92070.
                                if (audioSampleRate != -1 && audioSampleRate == aacFrameConfig.getSampleRate())
                                {
                                    long aacTimecode = audioSamplePosition + aacFrameConfig.getSampleCount();
                                    long aacTS = Math.round((aacTimecode * 1000.0) / audioSampleRate);

                                    int tsDiff = (int) Math.abs(aacTS - timecode);

                                    if (debugAACTimecodes)
                                        System.out.println(Base64.insert("", 341 / 73) + tsDiff + FileChunk.split(-44 - -40, "") + aacTS + "" + timecode + "" + audioSampleRate);

                                    if (tsDiff <= 1)
                                    {
                                        // advance the sample position by one frame and use that for the PTS
                                        pts = Math.round((double) (aacTimecode * 90000L) / audioSampleRate);
                                        audioSamplePosition = aacTimecode;

                                    }
                                    else
                                    {
                                        // sample position drifted from the timecode, so re-calculate it from the timecode
                                        audioSamplePosition = Math.round((timecode * audioSampleRate) / 1000.0);
                                        if (debugAACTimecodes)
                                        {
                                            System.out.println(FileChunk.split(20 - -32, "") + audioSamplePosition);
                                        }
                                    }
                                }
                                else
                                {
                                    // no sample rate yet or it changed, so derive the sample position from the timecode
                                    audioSampleRate = aacFrameConfig.getSampleRate();
                                    // This branch also runs after a new config changes the sample
                                    // rate; this packet keeps the millisecond PTS.
                                    audioSamplePosition = Math.round((timecode * audioSampleRate) / 1000.0);
                                }
                            }

                            if (record)
                            {
                                sendMetadataIfNeeded(stream, timecode);

                                // The group takes its timecode, PTS, codec info and UTC time from
                                // its first packet.
                                if (audioGroupHolder == null)
                                {
                                    audioGroupHolder = new DvrPacketHolder(null, 8, audioCodecId, false, timecode, pts);
                                    audioGroupHolder.setCodecInfo(audioCodecConfig);
                                    audioGroupHolder.setUtcTimecode(amfPacket.getUtcTime());
                                }

                                DvrPacketHolder ah = new DvrPacketHolder(amfPacket, 8, audioCodecId, packetConfig, timecode, pts);
                                ah.setCodecInfo(audioCodecConfig);
                                ah.setUtcTimecode(amfPacket.getUtcTime());

                                audioGroupHolder.addHolder(ah);
                                // With the default of 3, every third accepted audio packet
                                // releases a group. A partial group waits until it is full, even
                                // across resets.
                                if (audioGroupHolder.getPacketCount() >= audioGroupCount)
                                {
                                    handleHolder(audioGroupHolder);
                                    audioGroupHolder = null;
                                }
                            }
                        }
                    }
                    else if (type == 18)
                    {
                        // A data packet older than the last accepted data packet is skipped
                        // without a warning and is not counted as a drop.
                        if (lastDataTimecode < 0 || timecode >= lastDataTimecode)
                        {
                            lastDataTimecode = timecode;
                            // When this packet was just captured as metadata and none has been
                            // sent yet, it is sent through sendOnMetadata here and then also
                            // recorded as a normal data holder.
                            sendMetadataIfNeeded(stream, timecode);

                            if (record)
                            {
                                DvrPacketHolder dph = new DvrPacketHolder(amfPacket, 18, -1, packetConfig, timecode, pts);
                                dph.setKey(isKeyFrame);
                                dph.setUtcTimecode(amfPacket.getUtcTime());

                                handleHolder(dph);
                            }
                        }
                    }
                }
            }
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(loggerClass).error(Base64.insert("", 8 + 77) + e.toString());
            e.printStackTrace();
        }

        // Checked after every packet, even one that threw. More than 10 out-of-order packets of
        // one type resets the stream, which also discards parked holders and forces a break on the
        // next key frame.
        if (droppedAudioCount > 10 || droppedVideoCount > 10)
        {
            WMSLoggerFactory.getLogger(loggerClass).warn(Base64.insert("", 726 / 170) + getStreamName(stream) + FileChunk.split(828 / 164, "") + droppedAudioCount + "" + droppedVideoCount + FileChunk.split(61 * 15, ""));
            droppedAudioCount = 0;
            droppedVideoCount = 0;
            resetStream(stream);
        }
    }

    /**
     * Overridable filter: true for audio, video or data when that type is disabled, and false for
     * every other case.
     */
    protected boolean shouldIgnorePacket(AMFPacket amfPacket, int type)
    {
        boolean ignore = false;
        if (type == 8 && !canRecordAudio())
            ignore = true;
        else if (type == 9 && !canRecordVideo())
            ignore = true;
        else if (type == 18 && !canRecordData())
            ignore = true;
        return ignore;
    }

    /**
     * Runs at most once per reset: the captured metadata packet wins, otherwise the stream's
     * metadata provider is asked. metadataSent is set even when neither gives a packet, so there
     * is no retry until the next reset.
     */
    private final void sendMetadataIfNeeded(IMediaStream stream, long timecode)
    {
        if (!metadataSent)
        {
            AMFPacket metadataPacket = null;
            if (metaDataPacket != null)
            {
                metadataPacket = metaDataPacket;
            }
            else
            {
                metadataPacket = getStreamMetaData(stream, timecode);

            }

            if (metadataPacket != null)
            {
                sendOnMetadata(timecode, metadataPacket);
            }
            metadataSent = true;
        }
    }

    /**
     * Lets the provider fill a list for stream start at the given timecode and uses only the first
     * packet. Returns null when there is no stream, no provider or no packet.
     */
    private final AMFPacket getStreamMetaData(IMediaStream stream, long timecode)
    {
        if (stream == null)
            return null;

        IMediaStreamMetaDataProvider metaDataProvider = stream.getMetaDataProvider();
        if (metaDataProvider == null)
            return null;

        List<AMFPacket> dataPackets = new ArrayList<AMFPacket>();
        metaDataProvider.onStreamStart(dataPackets, timecode);
        if (dataPackets.size() <= 0)
            return null;
        return dataPackets.get(0);
    }


    /**
     * Runs the holder through handleHolderInternal with the current parked count and parks it if
     * asked. On a flush it replays the parked list from the front with a count of 0, so the size
     * limits apply only to fresh holders. An exception is logged and ends the replay, and the
     * remaining holders stay parked.
     */
    public void handleHolder(DvrPacketHolder holder)
    {
        try
        {
            HandlerHolderResult result = handleHolderInternal(holder, pendingHolders.size());
            if (result.shouldAddHolder)
                pendingHolders.add(holder);

            DvrPacketHolder prevHolder = null;
            if (result.shouldFlushChunk)
            {
                // The first replayed holder ends any pending chunk, so parked holders land in the
                // new chunk. A holder that asks to be parked again goes back to the front for one
                // more try. If it asks twice in a row it is dropped with a warning, which keeps
                // the loop from spinning forever.
                while (pendingHolders.isEmpty() == false)
                {
                    DvrPacketHolder pendingHolder = pendingHolders.remove(0);
                    HandlerHolderResult result2 = handleHolderInternal(pendingHolder, 0);
                    if (result2.shouldAddHolder)
                    {
                        if (pendingHolder != prevHolder)
                        {
                            pendingHolders.add(0, pendingHolder);
                        }
                        else
                        {
                            WMSLoggerFactory.getLogger(loggerClass).warn(FileChunk.split(548 / 141, "") + pendingHolder);

                            if (debugTossedHolders)
                            {
                                WMSLogger logger = WMSLoggerFactory.getLogger(loggerClass);

                                logger.warn(Base64.insert("", 13 - -60));
                                DvrDebugUtils.logPacketHolder(logger, Level.WARN, "", pendingHolder);
                                logger.warn(Base64.insert("", 43 * 63));
                                for (DvrPacketHolder holder2 : pendingHolders)
                                {
                                    DvrDebugUtils.logPacketHolder(logger, Level.WARN, "", holder2);
                                }
                            }

                        }
                    }
                    prevHolder = pendingHolder;
                }
            }
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(loggerClass).error(Base64.insert("", 3 * 61) + e.toString());
            e.printStackTrace();
        }
    }

    /**
     * Only H.264 (FLV codec 7) is chunked as video; after the handler is ready, holders with any
     * other video codec are dropped in handleHolderInternal.
     */
    public boolean isValidVideoCodec(int videoCodecId)
    {
        if (videoCodecId == 7)
            return true;
        return false;
    }

    /**
     * AAC (10) and MP3 (2) are the accepted audio codecs.
     */
    public boolean isValidAudioCodec(int audioCodecId)
    {
        if (audioCodecId == 10)
            return true;
        else if (audioCodecId == 2)
            return true;

        return false;
    }

    /**
     * shouldAddHolder asks the caller to park the holder for replay instead of treating it as
     * handled; shouldFlushChunk asks for an immediate replay of the parked list.
     */
    class HandlerHolderResult
    {
        boolean shouldAddHolder = false;
        boolean shouldFlushChunk = false;

        @Override
        public String toString()
        {
            return FileChunk.split(67 + 83, "") + shouldAddHolder + Base64.insert("", -63 - -25) + shouldFlushChunk;
        }
    }

    /**
     * Before the handler is ready, every holder is parked. After that, unsupported codecs are
     * dropped, a pending chunk end is carried out, and one of three break strategies runs: audio
     * plus video, video only, or no valid video. A holder that is not parked is written to the
     * open chunk, which is opened first if needed. A break marks the chunk to end on the next
     * holder and requests a flush.
     */
    public HandlerHolderResult handleHolderInternal(DvrPacketHolder holder, int pendingChunkHolderSize)
    {
        HandlerHolderResult result = new HandlerHolderResult();

        WMSLogger logger = WMSLoggerFactory.getLogger(loggerClass);

        long timecode = holder.getPacketTimecode();
        long utcTimecode = holder.getUtcTimecode();

        // With chunkBreakOnPTS, a frame at 2000 ms with a 40 ms composition offset counts as 2040
        // ms against chunkDurationMinimum.
        long breakTimecode = holder.getPacketTimecode();

        int type = holder.getType();
        int codecId = holder.getCodec();

        long videoCompositionTimestamp = 0;

        if (type == 9 && holder.getPacket() != null)
            videoCompositionTimestamp = FLVUtils.getVideoTimecodeOffset(holder.getPacket());

        if (chunkBreakOnPTS)
            breakTimecode += videoCompositionTimestamp;

        // End of the time the holder covers; for audio it becomes chunkAudioPts.
        long timecodeEnd = timecode + holder.getDuration();

        if (!chunkReady)
        {
            boolean breakHolder = false;

            // Data holders are parked without making the handler ready or causing a flush, so
            // early metadata waits for the first media holder.
            if (type == 18)
            {
                breakHolder = true;
                result.shouldAddHolder = true;
            }
            else
            {
                if (firstTimecode == -1)
                {
                    firstTimecode = timecode;
                }

                // Ready once every recordable media type has a published codec id.
                if (((canRecordAudio() && canRecordVideo() && publishVideoCodecId != -1 && publishAudioCodecId != -1) ||
                        (canRecordAudio() && !canRecordVideo() && publishAudioCodecId != -1) ||
                        (!canRecordAudio() && canRecordVideo() && publishVideoCodecId != -1)))
                {
                    chunkReady = true;
                    breakHolder = true;
                    result.shouldAddHolder = true;
                    result.shouldFlushChunk = true;
                }
                else if (pendingChunkHolderSize <= maxSaveHolderSize && (timecode - firstTimecode) <= waitForCodecTime)
                {
                    // Waiting continues within both limits. With the default 8000 ms wait and a
                    // first holder at 10000 ms, the first holder after 18000 ms ends the wait, or
                    // an earlier one once more than 500 holders are parked.
                    breakHolder = true;
                    result.shouldAddHolder = true;
                }
                else
                {
                    // Giving up also flushes, using whatever codec ids are known; any that are
                    // missing stay -1.
                    chunkReady = true;
                    result.shouldAddHolder = true;
                    result.shouldFlushChunk = true;
                    breakHolder = true;
                }
            }

            if (breakHolder)
            {
                // Runs only when readiness was just reached. Audio-only chunks (no video codec, or
                // a writer that cannot record video) get chunkType 2 for MP3 or 3 for AAC. This
                // holder is parked and replayed by the flush that follows.
                if (chunkReady)
                {
                    if (publishAudioCodecId == 2 &&
                            (publishVideoCodecId == -1 || !chunkWriter.canRecordVideo()))
                    {
                        chunkType = 2;
                        return result;
                    }
                    if (publishAudioCodecId == 10 &&
                            (publishVideoCodecId == -1 || !chunkWriter.canRecordVideo()))
                    {
                        chunkType = 3;
                        return result;
                    }
                }
                return result;
            }
        }

        // The empty result neither parks nor writes a holder, so unsupported audio or video is
        // dropped, and so is video when the chunks are MP3 audio-only.
        if (type == 8)
        {
            if (!isValidAudioCodec(codecId))
            {
                return result;
            }
        }
        else if (type == 9)
        {
            if (!isValidVideoCodec(codecId))
            {
                return result;
            }
            else if (chunkType == 2)
            {
                logger.warn(Base64.insert("", 47 - 41));
                return result;
            }
        }

        // The previous chunk ends when the first holder after the break arrives. That holder's
        // timecode and the last audio end are passed to endChunk, then all per-chunk state is
        // cleared so this holder starts the next chunk.
        if (chunkEndPending)
        {
            if (debugLogging)
                logger.info(String.format(FileChunk.split(45 * 61, ""), timecode, chunkAudioTimecode));
            endChunk(timecode, chunkAudioPts);
            chunkAudioTimecode = -1;
            chunkAudioPts = -1;
            chunkBreakTimecode = -1;
            chunkStartTimecode = -1;
            chunkStartUtcTimecode = -1;
            chunkBreakPending = false;
            chunkAudioCodecInfo = null;
            audioCodecInfoWritten = false;
            videoCodecInfo = null;
            videoCodecInfoWritten = false;

            keyFrameCount = 0;
            chunkEndPending = false;
        }

        // The first holder after a chunk end fixes the start times, even if it is then parked.
        if (chunkStartTimecode == -1)
        {
            chunkStartTimecode = timecode;
        }

        if (chunkStartUtcTimecode == -1)
        {
            chunkStartUtcTimecode = utcTimecode;
        }

        boolean chunkBroken = false;
        boolean chunkStartedWithVideoKey = false;

        // With audio and video, only a key frame other than the chunk's first can request a break,
        // and the break itself waits for audio. With defaults and key frames every 1000 ms from 0:
        // the key at 1000 is within 1500 ms, while the key at 2000 exceeds it, sets a pending
        // break at 2000 and is parked.
        if (isValidVideoCodec(publishVideoCodecId) && isValidAudioCodec(publishAudioCodecId))
        {
            if (type == 9)
            {
                // While a break is pending, every video holder is parked for the next chunk; a
                // parked key frame also completes the break at once.
                if (chunkBreakPending)
                {
                    result.shouldAddHolder = true;
                    chunkStartedWithVideoKey = holder.isKey();
                }
                else if (holder.isKey())
                {
                    boolean configChanged = false;

                    MediaCodecInfoVideo newVideoCodecInfo = (MediaCodecInfoVideo) holder.getCodecInfo();
                    if (newVideoCodecInfo != null)
                    {
                        // The first key frame config in a chunk is kept; a later, different one
                        // counts as a change and forces a break.
                        if (videoCodecInfo != null && !videoCodecInfo.equals(newVideoCodecInfo))
                            configChanged = true;
                        if (videoCodecInfo == null)
                        {
                            videoCodecInfo = newVideoCodecInfo;
                        }
                    }

                    if (streamResetPending)
                    {
                        streamResetPending = false;
                        configChanged = true;
                    }

                    keyFrameCount++;
                    // The chunk's first key frame never breaks it; the break conditions apply from
                    // the second key frame on.
                    if (keyFrameCount > 1)
                    {
                        if (configChanged ||
                                (keyFrameCount > maxChunkKeyCount || timecode < chunkStartTimecode) ||
                                (breakTimecode - chunkStartTimecode > (long) chunkDurationMinimum))
                        {
                            chunkBreakTimecode = timecode;
                            chunkBreakPending = true;
                            result.shouldAddHolder = true;
                        }
                    }
                }
            }
            else if (type == 8)
            {
                // Each audio holder moves the audio end mark that decides when a pending break can
                // be taken.
                if (chunkAudioCodecInfo == null)
                {
                    chunkAudioCodecInfo = (MediaCodecInfoAudio) holder.getCodecInfo();
                }

                chunkAudioPts = timecodeEnd;
                chunkAudioTimecode = timecode;
            }

            // The break is taken once audio ends past the break key frame, the parked list exceeds
            // maxSaveHolderSize, or a parked key frame arrives. In the example, audio ending at
            // 2010 ms completes the break at 2000, and that audio holder is parked too, so it is
            // replayed into the new chunk.
            if (chunkBreakPending && (chunkAudioPts > chunkBreakTimecode || pendingChunkHolderSize > maxSaveHolderSize || chunkStartedWithVideoKey))
            {
                chunkBroken = true;
                if (type == 8)
                    result.shouldAddHolder = true; // keep the current audio holder for the new chunk
            }
        }
        else if (isValidVideoCodec(publishVideoCodecId)) // video only
        {
            // With video only, a key frame that meets a break condition breaks the chunk at once
            // and is parked to start the next chunk. The check runs on every key frame, including
            // the first, and uses breakTimecode against chunkDurationMinimum.
            if (holder.isKey())
            {
                boolean configChanged = false;

                MediaCodecInfoVideo newVideoCodecInfo = (MediaCodecInfoVideo) holder.getCodecInfo();
                if (newVideoCodecInfo != null)
                {
                    if (videoCodecInfo != null && !videoCodecInfo.equals(newVideoCodecInfo))
                    {
                        configChanged = true;
                    }
                    if (videoCodecInfo == null)
                    {
                        videoCodecInfo = newVideoCodecInfo;
                    }
                }

                if (streamResetPending)
                {
                    streamResetPending = false;
                    configChanged = true;
                }

                keyFrameCount++;
                if (configChanged ||
                        (pendingChunkHolderSize > maxSaveHolderSize || keyFrameCount > maxChunkKeyCount) ||
                        (timecode < chunkStartTimecode) || isPastChunkDuration(breakTimecode))
                {
                    chunkBreakTimecode = timecode;
                    chunkBreakPending = true;
                    chunkBroken = true;
                    result.shouldAddHolder = true;
                }
            }
        }
        else // no valid video codec: break on the target duration
        {
            // Without a valid video codec, any holder breaks the chunk once it is more than
            // chunkTargetDuration past the start. With defaults and a chunk starting at 0, the
            // first holder after 2000 ms is parked and starts the next chunk.
            boolean configChanged = false;
            if (streamResetPending)
            {
                streamResetPending = false;
                configChanged = true;
            }

            if (configChanged ||
                    (pendingChunkHolderSize > maxSaveHolderSize || timecode < chunkStartTimecode) || isPastChunkTargetDuration(timecode))
            {
                chunkBroken = true;
                result.shouldAddHolder = true;
            }
        }

        // A holder that is not parked is written now. The chunk is opened on the first written
        // holder, using the start times captured above, so a chunk with nothing written is never
        // started.
        if (!result.shouldAddHolder)
        {
            if (!chunkOpened)
            {
                if (debugLogging)
                    logger.info(Base64.insert("", 21 * 27) + streamName + FileChunk.split(8 + 123, "") + chunkStartTimecode + Base64.insert("", 579 / 121) + chunkStartUtcTimecode);
                startChunk(chunkStartTimecode, chunkStartUtcTimecode);
                chunkOpened = true;
            }

            if (holder.getType() == 8)
            {
                if (chunkAudioCodecInfo == null)
                {
                    chunkAudioCodecInfo = (MediaCodecInfoAudio) holder.getCodecInfo();
                }
            }
            // Codec info goes to the writer once per chunk, before the holder is added.
            if (chunkAudioCodecInfo != null && !audioCodecInfoWritten)
            {
                chunkWriter.setCodecInfoAudio(chunkAudioCodecInfo);
                audioCodecInfoWritten = true;
            }
            if (videoCodecInfo != null && !videoCodecInfoWritten)
            {
                chunkWriter.setCodecInfoVideo(videoCodecInfo);
                videoCodecInfoWritten = true;
            }

            // The writer may refuse a type; such a holder is skipped but still counts as handled,
            // so it is not parked.
            boolean chunkWriterIsOK = true;
            switch (holder.getType())
            {
                case 8:
                    if (!chunkWriter.canRecordAudio())
                        chunkWriterIsOK = false;
                    break;
                case 9:
                    if (!chunkWriter.canRecordVideo())
                        chunkWriterIsOK = false;
                    break;
                case 18:
                    if (!chunkWriter.canRecordData())
                        chunkWriterIsOK = false;
                    break;
            }

            if (chunkWriterIsOK)
                addToChunk(holder);
        }

        // An opened chunk is marked to end on the next holder; a break with no opened chunk only
        // flushes.
        if (chunkBroken)
        {
            if (chunkOpened)
            {
                chunkEndPending = true;
                chunkOpened = false;
            }
            result.shouldFlushChunk = true;
        }

        return result;
    }

    /**
     * Strictly greater: with the default 1500 and a chunk start of 0, 1501 is past and 1500 is
     * not. The target check below works the same way with chunkTargetDuration.
     */
    private final boolean isPastChunkDuration(long timecode)
    {
        return (timecode - chunkStartTimecode) > (long) chunkDurationMinimum;
    }

    private final boolean isPastChunkTargetDuration(long timecode)
    {
        return (timecode - chunkStartTimecode) > (long) chunkTargetDuration;
    }

    /**
     * Writes metadata directly to the writer, outside the holder order; this can happen before any
     * chunk has started.
     */
    private final void sendOnMetadata(long timecode, AMFPacket onMetaData)
    {
        if (onMetaData != null)
        {
            metadataSent = true;
            chunkWriter.sendOnMetadata(timecode, onMetaData);
        }
    }

    private final void startChunk(long timecode, long utcTimecode)
    {
        chunkWriter.startChunk(chunkType, publishVideoCodecId, publishAudioCodecId, timecode, utcTimecode);
    }

    private final void endChunk(long timecode, long timecodeAudio)
    {
        chunkWriter.endChunk(timecode, timecodeAudio);
    }

    private final void addToChunk(DvrPacketHolder holder)
    {
        chunkWriter.addToChunk(holder);
    }

    public int getAudioGroupCount()
    {
        return audioGroupCount;
    }

    public void setAudioGroupCount(int audioGroupCount)
    {
        this.audioGroupCount = audioGroupCount;
    }

    public int getWaitForCodecTime()
    {
        return waitForCodecTime;
    }

    public void setWaitForCodecTime(int waitForCodecTime)
    {
        this.waitForCodecTime = waitForCodecTime;
    }

    public int getChunkDurationMinimum()
    {
        return chunkDurationMinimum;
    }

    /**
     * Applies only to non-config video packets; audio uses its own fixed limit.
     */
    public void setPacketDurationMaximum(int maximumDuration)
    {
        this.packetDurationMaximum = maximumDuration;
    }

    public int getPacketDurationMaximum()
    {
        return packetDurationMaximum;
    }

    public void setChunkDurationMinimum(int chunkDurationMinimum)
    {
        this.chunkDurationMinimum = chunkDurationMinimum;
    }

    public int getChunkTargetDuration()
    {
        return chunkTargetDuration;
    }

    public void setChunkTargetDuration(int chunkTargetDuration)
    {
        this.chunkTargetDuration = chunkTargetDuration;
    }

    /**
     * Must be set before the handler becomes ready, because every writer call in this class uses
     * it without a null check.
     */
    public void setChunkWriter(IDvrPacketWriter chunkWriter)
    {
        this.chunkWriter = chunkWriter;
    }

    public boolean isDebugAACTimecodes()
    {
        return debugAACTimecodes;
    }

    public void setDebugAACTimecodes(boolean debugAACTimecodes)
    {
        this.debugAACTimecodes = debugAACTimecodes;
    }

    public boolean isDebugRawPackets()
    {
        return debugRawPackets;
    }

    /**
     * A limit of 0 means every raw packet is logged.
     */
    public void setDebugRawPackets(boolean debugRawPackets, int debugRawPacketLimit)
    {
        this.debugRawPackets = debugRawPackets;
        this.debugRawPacketLimit = debugRawPacketLimit;
    }

    public boolean isDebugTossedHolders()
    {
        return debugTossedHolders;
    }

    public void setDebugTossedHolders(boolean debugTossedHolders)
    {
        this.debugTossedHolders = debugTossedHolders;
    }

    public int getMaxSaveHolderSize()
    {
        return maxSaveHolderSize;
    }

    public void setMaxSaveHolderSize(int maxSaveHolderSize)
    {
        this.maxSaveHolderSize = maxSaveHolderSize;
    }

    public boolean isDebugMP3Timecodes()
    {
        return debugMP3Timecodes;
    }

    public void setDebugMP3Timecodes(boolean debugMP3Timecodes)
    {
        this.debugMP3Timecodes = debugMP3Timecodes;
    }

    public int getMaxChunkKeyCount()
    {
        return maxChunkKeyCount;
    }

    public void setMaxChunkKeyCount(int maxChunkKeyCount)
    {
        this.maxChunkKeyCount = maxChunkKeyCount;
    }

    public boolean canRecordAudio()
    {
        return recordAudioAllowed;
    }

    public boolean canRecordVideo()
    {
        return recordVideoAllowed;
    }

    public boolean canRecordData()
    {
        return recordDataAllowed;
    }

    public int getPacketSortTime()
    {
        return packetSortTime;
    }

    /**
     * Takes effect on the next packet; a value of 0 or less sends packets straight to
     * handlePacketSorted.
     */
    public void setPacketSortTime(int packetSortTime)
    {
        this.packetSortTime = packetSortTime;
    }

    public boolean isChunkBreakOnPTS()
    {
        return chunkBreakOnPTS;
    }

    public void setChunkBreakOnPTS(boolean chunkBreakOnPTS)
    {
        this.chunkBreakOnPTS = chunkBreakOnPTS;
    }
}
