/*
 * Streams a playlist of media file nodes to one client, one chunk per call to play. Each call uses
 * a media reader for the node at currentIndex. On a start, seek or unpause it first sends status
 * messages, an audio timecode header and metadata, then writes packets up to a computed maximum
 * timecode; at a node's end it moves to the next node or ends the playlist. Control calls such as
 * seek, pause, startPlay, reset and shutdown only set state on the shared PlaylistCursor under the
 * stream's monitor, and the next play call acts on it. Pacing uses a chain of PlaylistTracker
 * records, one per written chunk, that the client write listener reports back as the client reads.
 */
package com.lanteza.wms.stream.file;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.ClientResponseTracker;
import com.lanteza.wms.client.ClientWriteListener;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.stream.FastPlaySettings;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaReaderStreamPosition;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.stream.PlaylistSeekResult;
import com.lanteza.wms.util.StreamUtils;

import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

public class PlaylistPlayer {
    /**
     * Seek kinds stored on the cursor by seekInternal and startPlay. In play's start branch NONE
     * sends a play start, SEEK a seek notice and UNPAUSE an unpause notice, each starting from the
     * position the cursor holds.
     */
    public static final int SEEKTYPE_NONE = 0;
    public static final int SEEKTYPE_SEEK = 1;
    public static final int SEEKTYPE_UNPAUSE = 2;

    /**
     * Nodes to play in order; currentIndex selects the active one, and finishNodeAndAdvance clamps
     * the index to the last node once the list is exhausted.
     */
    private Playlist playlist = null;

    /**
     * Reader for the current node, created lazily by openReader and opened on demand by play,
     * seekInternal, length, size and updateLoggingValues; it is closed and nulled whenever the
     * node changes, on reset with a changed playlist and on shutdown.
     */
    private IMediaReader reader = null;
    /**
     * Holds all per-node playback state shared between the control methods and play: flags such as
     * start-playing and fill-buffer, seek results, last sent timecodes, the node-to-playlist
     * timecode offset and the write control used for each chunk.
     */
    private PlaylistCursor cursor = new PlaylistCursor();
    private IMediaStream stream = null;

    /**
     * Index into playlist of the node being played; seekInternal may move it to the node that
     * contains a requested playlist timecode.
     */
    private int currentIndex = 0;
    /**
     * Set once the last node has finished or a header-only node has been sent; while set, play's
     * steady-state branch writes nothing until reset or a new start clears it.
     */
    private boolean playlistEnded = false;
    /**
     * Scratch buffer handed to StreamUtils.directOutput; ensureBufferCapacity grows it to the
     * client chunk size and never shrinks it.
     */
    private byte[] outputBuffer = null;
    /**
     * Reused five-slot header for directOutput: slot 0 takes the message type (8 is written with
     * the audio AMF object, 18 for metadata), slot 1 the payload length and slot 2 the timecode.
     */
    private int[] packetHeader = null;
    /**
     * Guards bufferTime, and in play also keeps the read of the buffer time and its copy into the
     * cursor's last send buffer time together.
     */
    private Object bufferTimeLock = null;
    /**
     * Client buffer length in milliseconds set through setBufferTime; when it is zero or less at a
     * start, play uses fixed working values of 1000, 1000 and 500 ms instead of the configured
     * ones.
     */
    private int bufferTime = 0;

    /**
     * Cleared by shutdown; every locked checkpoint in play, length, size and updateLoggingValues
     * stops work once it is false.
     */
    private boolean running = true;
    /**
     * Set by startPlay from the player's throttled flag. When false, each steady-state chunk
     * simply reaches targetBufferTime past the last timecode, with no wall-clock pacing or delay.
     */
    private boolean limitBuffer = true;
    /**
     * Set after a play start, seek or unpause notice has gone out, so that the end of the node or
     * the next start sends the matching play stop; each place that sends it clears the flag first.
     */
    private boolean playStopPending = false;

    /**
     * When true, steady-state chunks are always sent with video filter 7 and without audio
     * skipping, whatever the client lag.
     */
    private boolean fastStart = false;

    /**
     * Lag thresholds in milliseconds compared with the tracker-derived trailer: above low the
     * video filter drops to 3, above mid to 1, above high to 0.
     */
    private int lowBufferTime = 1000;
    private int midBufferTime = 2000;
    private int highBufferTime = 3000;
    /**
     * Trailer above this makes steady-state chunks skip audio; the larger of this and
     * highBufferTime is also the lag beyond which a chunk is delayed.
     */
    private int maxBufferTime = highBufferTime;
    /**
     * Number of chunks after a start or buffer increase that are always sent unfiltered, since the
     * send sequence count must reach this before lag-based filtering applies.
     */
    private int minSeqCount = 2;
    /**
     * Configured start values; play copies initial, fill and stop into minBufferTime,
     * targetBufferTime and clampBufferTime at every start.
     */
    private int initialBufferTime = 2000;
    private int fillBufferTime = 2000;
    private int stopBufferTime = 1000;
    /**
     * Working values: minBufferTime is the least buffer a chunk reaches ahead, targetBufferTime
     * the least lead of each steady chunk and part of the trailer formula, and clampBufferTime how
     * far ahead of the wall clock playback may be before a call writes nothing.
     */
    private int minBufferTime = 0;
    private int targetBufferTime = 0;
    private int clampBufferTime = 0;
    /**
     * Upper bound, in milliseconds, on how far past the start or last timecode one chunk may
     * reach.
     */
    private int maxTimecode = 8000;

    /**
     * Source of tracker sequence numbers; each new PlaylistTracker takes the next value, so
     * sequences grow in creation order.
     */
    private long trackerSerial = 0;
    /**
     * Sequence of the flagged tracker created at the latest start, or -1 after reset;
     * acknowledgements of earlier trackers are matched against it so lag from before a start or
     * seek is not used.
     */
    private long lastTrackerPos = -1;
    /**
     * Newest tracker; the chain runs through next from newest to oldest, and play cuts it just
     * past the tracker the client last acknowledged.
     */
    private PlaylistTracker trackerHead = null;
    /**
     * Video filter level applied to the last steady chunk, kept to log changes. 7 is the level
     * forced during buffer fill, fast start and the first minSeqCount chunks, and any other level
     * makes the cursor wait for a key frame.
     */
    private int videoFilter = 7;

    private long lastSentTime = 0;

    /**
     * Seek and unpause requests are refused while more flagged trackers than this are still
     * unacknowledged; zero or less turns the check off.
     */
    private int maxTrackers = 4;

    /**
     * Latest stream-switch request; play takes it with getAndSet(null), so each request is applied
     * at most once and a newer one replaces one not yet taken.
     */
    private AtomicReference<PlaylistSwitch> pendingSwitch = new AtomicReference<PlaylistSwitch>(null);

    /**
     * burstCapable is tested once on the first play call, and only when burstEnabled is set; it
     * decides whether burst start and end packets frame each packet write.
     */
    private boolean burstCapable = false;
    private boolean burstEnabled = true;
    private boolean burstChecked = true;

    /**
     * Record of one play call's output: packetCount holds the call's total written value, firstTC
     * and lastTC the node timecodes it covered and sendBufferTime the buffer time then in force. A
     * flagged tracker is one created at a start, which countPendingTrackers and the pacing walk
     * count separately.
     */
    class PlaylistTracker {
        long packetCount = 0;
        long firstTC = -1;
        long lastTC = -1;
        long sequence = 0;
        boolean flagged = false;
        int sendBufferTime = 0;
        PlaylistTracker next = null;

        public PlaylistTracker() {
            // Takes the next serial number, so a later tracker always has a higher sequence than
            // an earlier one.
            this.sequence = ++trackerSerial;
        }
    }

    /**
     * Pending request to replace the current stream by another file at the current playback point;
     * play reads its name and streamExt when it applies the switch.
     */
    class PlaylistSwitch {
        String name = null;
        String sourceName = null;
        String streamExt = null;
        String queryStr = null;
        double playStart = 0;
        double playLen = 0;
        int playReset = 0;

        public PlaylistSwitch(String name, String sourceName, String streamExt, String queryStr, double playStart, double playLen, int playReset) {
            this.name = name;
            this.sourceName = sourceName;
            this.streamExt = streamExt;
            this.queryStr = queryStr;
            this.playStart = playStart;
            this.playLen = playLen;
            this.playReset = playReset;
        }

        @Override
        public String toString() {
            // Wraps the requested name in two fixed text pieces; play prints this when it takes a
            // switch request.
            return FileChunk.split(-11 - -9, "") + name + Base64.insert("", 582 / 97);
        }
    }

    /**
     * Stores the playlist and stream, allocates the header and lock and marks the cursor as the
     * first stream, then reads tuning properties from the stream. Each property falls back to the
     * field's current value, and all of them are read only when stream is not null.
     */
    public PlaylistPlayer(Playlist playlist, IMediaStream stream) {
        this.playlist = playlist;
        this.stream = stream;

        packetHeader = new int[5];
        bufferTimeLock = new Object();

        synchronized (this.stream) {
            currentIndex = 0;
            playlistEnded = false;
            cursor.setFirstStream(true);
        }

        // get properties
        WMSLogger logger = null;
        // The logger is kept only when debug logging is on, so the debug lines below cost nothing
        // otherwise.
        if (WMSLoggerFactory.getLogger(PlaylistPlayer.class).isDebugEnabled())
            logger = WMSLoggerFactory.getLogger(PlaylistPlayer.class);

        if (stream != null) {
            WMSProperties props = stream.getProperties();

            // seek settings
            String seekMode = props.getPropertyStr(Base64.insert("", 954 / 254), null);
            String videoSeekMode = props.getPropertyStr(FileChunk.split(33 * 19, ""), null);

            fastStart = props.getPropertyBoolean(Base64.insert("", 55 * 53), fastStart);
            lowBufferTime = props.getPropertyInt(FileChunk.split(78 + 16, ""), lowBufferTime);
            midBufferTime = props.getPropertyInt(Base64.insert("", 81 + 26), midBufferTime);
            highBufferTime = props.getPropertyInt(FileChunk.split(63 * 61, ""), highBufferTime);
            // maxBufferTime first takes the possibly configured highBufferTime, so when its own
            // property is absent it follows the high threshold instead of the field default.
            maxBufferTime = highBufferTime;
            maxBufferTime = props.getPropertyInt(Base64.insert("", 39 * 19), maxBufferTime);
            minSeqCount = props.getPropertyInt(FileChunk.split(35 * 27, ""), minSeqCount);
            maxTrackers = props.getPropertyInt(Base64.insert("", -33 + 54), maxTrackers);

            initialBufferTime = props.getPropertyInt(FileChunk.split(3 + 7, ""), initialBufferTime);
            fillBufferTime = props.getPropertyInt(Base64.insert("", 22 - -6), fillBufferTime);
            stopBufferTime = props.getPropertyInt(FileChunk.split(36 - -47, ""), stopBufferTime);
            maxTimecode = props.getPropertyInt(Base64.insert("", 105 + 59), maxTimecode);
            burstEnabled = props.getPropertyBoolean(Base64.insert("", 413 / 65), burstEnabled);

            // Working values start from the configured ones; play repeats this copy at each start
            // and may then override them when the client buffer is zero.
            minBufferTime = initialBufferTime;
            targetBufferTime = fillBufferTime;
            clampBufferTime = stopBufferTime;

            if (logger != null) {
                logger.debug(FileChunk.split(1108 / 171, "") + fastStart);
                logger.debug(FileChunk.split(-24 - 43, "") + lowBufferTime);
                logger.debug(FileChunk.split(38 + 24, "") + midBufferTime);
                logger.debug(FileChunk.split(115 - 43, "") + highBufferTime);
                logger.debug(FileChunk.split(59 + 1, "") + maxBufferTime);
                logger.debug(FileChunk.split(43 - -44, "") + minSeqCount);
                logger.debug(FileChunk.split(95 - 83, "") + maxTrackers);
                logger.debug(Base64.insert("", 794 / 151) + initialBufferTime);
                logger.debug(FileChunk.split(72 + 115, "") + fillBufferTime);
                logger.debug(Base64.insert("", 32 - 47) + stopBufferTime);
                logger.debug(FileChunk.split(-24 - -38, "") + maxTimecode);
            }

            // Recognised seek modes (matched after trimming, ignoring case) set the seek target
            // and video seek target as pairs 1/3, 3/2 or 4/1; any other text only logs an error
            // and leaves the cursor's targets unchanged.
            if (seekMode != null) {
                if (seekMode.trim().equalsIgnoreCase(Base64.insert("", 275 / 55))) {
                    cursor.setSeekTarget(1);
                    cursor.setSeekVideoTarget(3);
                } else if (seekMode.trim().equalsIgnoreCase(FileChunk.split(683 / 166, ""))) {
                    cursor.setSeekTarget(3);
                    cursor.setSeekVideoTarget(2);
                } else if (seekMode.trim().equalsIgnoreCase(FileChunk.split(33 * 13, ""))) {
                    cursor.setSeekTarget(4);
                    cursor.setSeekVideoTarget(1);
                } else {
                    WMSLoggerFactory.getLogger(PlaylistPlayer.class).error(Base64.insert("", 89 - 63) + seekMode);
                }
                if (logger != null)
                    logger.debug(Base64.insert("", 64 + 50) + seekMode);
            }

            // Applied after seekMode, so this setting overrides the video target chosen there;
            // unlike seekMode the value is compared without trimming.
            if (videoSeekMode != null) {
                if (videoSeekMode.equalsIgnoreCase(FileChunk.split(-29 + 124, ""))) {
                    cursor.setSeekVideoTarget(3);
                } else if (videoSeekMode.equalsIgnoreCase(Base64.insert("", -16 - 22))) {
                    cursor.setSeekVideoTarget(1);
                } else if (videoSeekMode.equalsIgnoreCase(FileChunk.split(1058 / 184, ""))) {
                    cursor.setSeekVideoTarget(2);
                } else {
                    WMSLoggerFactory.getLogger(PlaylistPlayer.class).error(FileChunk.split(63 - 33, "") + videoSeekMode);
                }
                if (logger != null) {
                    logger.debug(Base64.insert("", -35 - -29) + videoSeekMode);
                }
            }
        }
    }

    /**
     * True only when the stream has a client and that client's testFlashVersion, called with an
     * empty array, returns zero or more; without a client the answer is false.
     */
    protected boolean isBurstCapable(IMediaStream stream) {
        IClient client = stream.getClient();
        if (client != null) {
            return client.testFlashVersion(new int[] {}) >= 0;
        }
        return false;
    }

    /**
     * Writes the stream's burst start packet only when burstCapable is set; write errors are
     * swallowed so a failed write does not stop the chunk that follows.
     */
    protected void sendBurstStart(OutputStream out, IMediaStream stream) {
        if (burstCapable) {
            byte netPacket[] = stream.getBurstStartStop(true);
            try {
                out.write(netPacket);
            } catch (Exception e) {}
        }
    }

    /**
     * Counterpart of sendBurstStart with the end packet; play pairs them around its packet writes,
     * tracking burstMode so a start is not sent twice.
     */
    protected void sendBurstEnd(OutputStream out, IMediaStream stream) {
        if (burstCapable) {
            byte netPacket[] = stream.getBurstStartStop(false);
            try {
                out.write(netPacket);
            } catch (Exception e) {}
        }
    }

    /**
     * Only records the request; it takes effect on the next play call at a chunk boundary,
     * replacing any request not yet taken.
     */
    public void switchName(String name, String sourceName, String streamExt, String queryStr, double playStart, double playLen, int playReset) {
        pendingSwitch.set(new PlaylistSwitch(name, sourceName, streamExt, queryStr, playStart, playLen, playReset));
    }

    /**
     * Publishes the node as a global log value so the following log call can report it; callers
     * always pair it with clearLogNode right after logging.
     */
    private final void putLogNode(PlaylistNode node) {
        WMSLoggerFactory.putGlobalLogValue(Base64.insert("", 108 - 79), node);
    }

    /**
     * Prefers a node published by putLogNode and otherwise falls back to the playlist node at
     * currentIndex.
     */
    private final PlaylistNode getCurrentNode() {
        PlaylistNode node = null;

        node = (PlaylistNode) WMSLoggerFactory.getGlobalLogValue(Base64.insert("", 95 - 55));
        if (node == null)
            node = this.playlist.get(currentIndex);

        return node;
    }

    private final void clearLogNode() {
        WMSLoggerFactory.removeGlobalLogValue(FileChunk.split(47 * 39, ""));
    }

    /**
     * Allocates only when there is no buffer or it is shorter than capacity; old contents are not
     * kept, and a smaller request keeps the larger buffer.
     */
    private final void ensureBufferCapacity(int capacity) {
        boolean newBuffer = false;

        if (outputBuffer == null)
            newBuffer = true;
        else if (outputBuffer.length < capacity)
            newBuffer = true;

        if (newBuffer)
            outputBuffer = new byte[capacity];
    }

    /**
     * Runs under the stream lock, so it cannot interleave with play's locked sections; after it,
     * play, length and size return at their next checkpoint.
     */
    public void shutdown() {
        synchronized (stream) {
            cursor.setInterruptPlay();
            running = false;
            if (reader != null)
                reader.close();
            reader = null;
        }
    }

    /**
     * With a changed playlist it rewinds to node 0, drops the reader, marks the first stream and a
     * playlist reset (so the next start sends a play reset), zeroes the last timecode, forgets all
     * trackers and restores filter 7. In every case it clears playlistEnded so play resumes.
     */
    public void reset(boolean playlistChanged) {
        synchronized (stream) {
            if (playlistChanged) {
                currentIndex = 0;
                if (reader != null)
                    reader.close();
                reader = null;
                cursor.setFirstStream(true);
                cursor.setPlaylistReset(true);
                cursor.setLastTC(0);
                lastTrackerPos = -1;
                trackerHead = null;
                videoFilter = 7;
            }
            playlistEnded = false;
        }
    }

    /**
     * Asks the next play call to run its start branch and fill the buffer; the seek kind already
     * on the cursor is left as it is.
     */
    public void playStart() {
        synchronized (stream) {
            cursor.setStartPlaying(true);
            cursor.setFillBuffer(true);
        }
    }

    /**
     * Returns 0 without a reader. Otherwise it writes a function message of type 18 at tc, then
     * each metadata buffer as a type 18 packet at the same tc, split at the client chunk size, and
     * adds bytes to stats[4] and packet count to stats[5], so stats must have at least six slots.
     */
    public int sendMetadata(OutputStream outStream, long[] stats, AMFObj amfData2, long tc) {
        int totalWritten = 0;

        if (reader == null)
            return 0;

        List<ByteBuffer> metadata = reader.getMetadata();
        if (metadata != null) {
            int netFrameSize = cursor.getWriteControl().getChunkSize();
            ensureBufferCapacity(netFrameSize);
            ResponseFunction func = null;
            func = new ResponseFunction(stream.getClient(), stream.getRespAMFDataObj());
            func.createSeekMessage(FileChunk.split(127 + 122, ""));
            func.setSrc(stream.getSrc());
            func.setType(18);
            func.setTimecode(tc);
            AMFDataObj amfData = new AMFDataObj();
            amfData.put(Base64.insert("", 55 * 55), new AMFDataItem(Base64.insert("", -9 - -42)));
            func.addBody(amfData);
            totalWritten += func.write(outStream, true, netFrameSize);
            for (ByteBuffer readBuffer : metadata) {
                byte[] dataChunk = readBuffer.array();

                this.packetHeader[0] = 18;
                this.packetHeader[1] = dataChunk.length;
                // The cast to int keeps the low 32 bits of tc.
                this.packetHeader[2] = (int) (tc & 0xFFFFFFFF);

                int bytesWritten = StreamUtils.directOutput(dataChunk, this.packetHeader, true, stream.getSrc(), outStream, amfData2, outputBuffer, netFrameSize);
                totalWritten += bytesWritten;

                stats[4] += bytesWritten;
                stats[5]++;
            }
        }

        return totalWritten;
    }

    private final int finishNode(OutputStream outStream, PlaylistNode node) {
        return finishNodeAndAdvance(outStream, node, true);
    }

    /**
     * Does nothing once the playlist has ended. With advanceNode it logs a pending stop event once
     * and moves to the next node: past the last one it sends an end audio header and, if a start
     * was announced, a status code 2 plus play stop, then marks the playlist ended. Otherwise it
     * sends the header and status code 1, drops the reader and primes the cursor so the next play
     * call starts the new node.
     */
    private final int finishNodeAndAdvance(OutputStream outStream, PlaylistNode node, boolean advanceNode) {
        String nodeName = node.getName();
        int totalWritten = 0;

        if (!playlistEnded) {
            WMSLogger logger = WMSLoggerFactory.getLogger(PlaylistPlayer.class);
            if (!logger.isDebugEnabled())
                logger = null;

            if (advanceNode) {
                if (stream.isSendPlayStopLogEvent()) {
                    putLogNode(node);
                    WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, FileChunk.split(10 - 12, ""), "", 200, nodeName);
                    clearLogNode();
                    stream.notifyActionStop();
                    stream.setSendPlayStopLogEvent(false);
                }

                int netFrameSize = cursor.getWriteControl().getChunkSize();
                ensureBufferCapacity(netFrameSize);

                currentIndex++;
                if (currentIndex >= playlist.size()) {
                    // Absolute timecode is the node-relative last timecode plus the node's
                    // playlist offset; for example last TC 2500 with offset 10000 gives 12500.
                    long tc = cursor.getLastTC() + cursor.getStartTCOffset();

                    boolean remotePlayStop = playStopPending;
                    playStopPending = false;

                    if (logger != null)
                        logger.debug(FileChunk.split(89 - 36, "") + cursor.getLastTC() + Base64.insert("", 17 - 11) + tc);

                    // A zero-length type 8 packet carries only the closing timecode, so the
                    // client's audio clock reaches the end of the node.
                    this.packetHeader[0] = 8;
                    this.packetHeader[1] = 0;
                    this.packetHeader[2] = (int) (tc & 0xFFFFFFFFL);

                    totalWritten += StreamUtils.directOutput((byte[]) null, this.packetHeader, true, stream.getSrc(), outStream, stream.getRespAMFAudioObj(), outputBuffer, netFrameSize);

                    if (remotePlayStop) {
                        totalWritten += stream.sendPlayStatus(outStream, tc, 2, 0, 0);

                        if (logger != null) {
                            logger.debug(FileChunk.split(360 / 116, "") + cursor.getLastTC() + FileChunk.split(110 + 36, "") + tc);
                        }

                        totalWritten += stream.sendPlayStop(outStream, tc, nodeName);
                    }

                    // The index is clamped back so later calls that read
                    // playlist.get(currentIndex) still find a node.
                    currentIndex = playlist.size() - 1;
                    playlistEnded = true;
                } else {
                    long tc = cursor.getLastTC() + cursor.getStartTCOffset();
                    playStopPending = false;

                    if (logger != null)
                        logger.debug(FileChunk.split(61 * 15, "") + cursor.getLastTC() + Base64.insert("", 45 * 25) + tc);

                    this.packetHeader[0] = 8;
                    this.packetHeader[1] = 0;
                    this.packetHeader[2] = (int) (tc & 0xFFFFFFFFL);

                    totalWritten += StreamUtils.directOutput((byte[]) null, this.packetHeader, true, stream.getSrc(), outStream, stream.getRespAMFAudioObj(), outputBuffer, netFrameSize);

                    totalWritten += stream.sendPlayStatus(outStream, tc, 1, 0, 0);

                    if (reader != null)
                        reader.close();
                    reader = null;

                    // Resetting the cursor and setting start-playing plus the absolute timecode
                    // flags makes the next play call open the new node and send fresh absolute
                    // headers through its start branch.
                    cursor.reset();
                    cursor.setStartPlaying(true);
                    cursor.setSendAbsAudioTC(true);
                    cursor.setSendAbsVideoTC(true);
                    cursor.setSendAbsBroadcastTC(true);
                }
            } else {
                // Without advancing, only a pending play stop is sent and the cursor is reset,
                // leaving currentIndex and the reader as they are.
                long tc = cursor.getLastTC() + cursor.getStartTCOffset();

                boolean remotePlayStop = playStopPending;
                playStopPending = false;

                if (remotePlayStop) {
                    if (logger != null) {
                        logger.debug(FileChunk.split(122 + 31, "") + cursor.getLastTC() + Base64.insert("", 63 * 51) + tc);
                    }
                    totalWritten += stream.sendPlayStop(outStream, tc, nodeName);
                }

                cursor.reset();
            }
        }

        return totalWritten;
    }

    /**
     * Creates the reader without opening it, so play and seekInternal can open it themselves and
     * report a missing stream.
     */
    private final IMediaReader openReader(PlaylistNode node) {
        return createReader(node, false);
    }

    /**
     * Chooses a reader by the lowercased stream extension from the virtual host's media readers
     * and initialises it with the storage path and node name; it is opened only when startPlayback
     * is true, and the result is null when no reader matches.
     */
    private final IMediaReader createReader(PlaylistNode node, boolean startPlayback) {
        String nodeExt = node.getStreamExt().toLowerCase();
        IMediaReader reader = MediaReaderFactory.getInstance(stream.getStreams().getAppInstance(), stream.getStreams().getVHost().getMediaReaders(), nodeExt);
        if (reader != null) {
            IApplicationInstance appInstance = stream.getStreams().getAppInstance();
            String storageDir = appInstance.getStreamStoragePath();

            reader.init(appInstance, stream, node.getStreamExt(), storageDir, node.getName());
            if (startPlayback)
                reader.open(storageDir, node.getName());
        }
        return reader;
    }

    /**
     * Lazily fills and caches the node's start and stop timecodes, then returns stop minus start,
     * never below 0. Start is playStart rounded and snapped with seek type 1; stop is playStart
     * plus playLen snapped with seek type 4, or the full file duration when playLen is not
     * positive. For example playStart 5000.4 and playLen 10000 request start 5000 and stop 15000
     * before snapping.
     */
    private final long getNodeDuration(PlaylistNode node) {
        long duration = 0;
        long start = 0;
        long stop = 0;
        IMediaReader reader = null;

        if (!node.isStartTCValid()) {
            start = 0;
            if (node.getPlayStart() > 0) {
                start = Math.round(node.getPlayStart());
                // Each uncached value opens and closes its own temporary reader, so this never
                // disturbs the reader field used for playback.
                if (reader == null)
                    reader = createReader(node, true);
                PlaylistSeekResult seekResult = reader.seek(start, 1);
                if (seekResult != null)
                    start = seekResult.getResultTimecode();
                if (reader != null)
                    reader.close();
                reader = null;
            }
            node.setStartTC(start);
        }

        if (!node.isStopTCValid()) {
            stop = 0;
            if (node.getPlayLen() > 0) {
                stop = 0;
                if (node.getPlayStart() > 0)
                    stop = Math.round(node.getPlayStart());

                stop += Math.round(node.getPlayLen());

                if (reader == null)
                    reader = createReader(node, true);
                PlaylistSeekResult seekResult = reader.seek(stop, 4);
                if (seekResult != null)
                    stop = seekResult.getResultTimecode();
                if (reader != null)
                    reader.close();
                reader = null;
            } else {
                IApplicationInstance appInstance = stream.getStreams().getAppInstance();
                String storageDir = appInstance.getStreamStoragePath();

                if (reader == null)
                    reader = createReader(node, true);
                stop = reader.getDuration();
                if (reader != null)
                    reader.close();
                reader = null;
            }
            node.setStopTC(stop);
        }

        // Later calls reuse the cached start and stop timecodes, so each node is probed at most
        // once for each value.
        duration = node.getStopTC() - node.getStartTC();
        if (duration < 0)
            duration = 0;

        return duration;
    }

    /**
     * Sums the durations of the nodes before nodeIndex and subtracts that node's start timecode,
     * so adding the result to a node timecode gives a playlist-wide timecode. For example
     * durations 30000 and 20000 before a node starting at 5000 give offset 45000, and node
     * timecode 5000 becomes 50000.
     */
    public long getNodeOffset(Playlist playlist, int nodeIndex) {
        long start = 0;
        for (int i = 0; i < nodeIndex; i++)
            start += getNodeDuration(this.playlist.get(i));

        return start - (this.playlist.get(nodeIndex)).getStartTC();
    }

    /**
     * Creates a tracker only when none is given; the flag is set only at creation, so the flagged
     * tracker made at a start stays flagged when play reuses it at the end of the call.
     */
    private final PlaylistTracker getOrCreateTracker(PlaylistTracker tracker, boolean flagged) {
        if (tracker == null) {
            tracker = new PlaylistTracker();
            tracker.flagged = flagged;
        }
        return tracker;
    }

    /**
     * Finds the sequence of the tracker the client write listener last reported, then counts
     * flagged trackers from trackerHead.next down to that sequence; with no report the threshold
     * stays -1 and every flagged tracker after the head counts. An exception is logged and the
     * count reached so far is returned.
     */
    private final int countPendingTrackers(IMediaStream stream) {
        int result = 0;

        try {
            PlaylistTracker tracker;
            long threshold = -1;

            if (stream != null) {
                // Lookup key made of a fixed prefix and the stream's src, under which trackers are
                // stored on client response trackers.
                String streamSrc = Base64.insert("", 23 * 27) + stream.getSrc();
                Client client = (Client) stream.getClient();
                if (client != null) {
                    ClientWriteListener listener = client.getWriteListener();
                    if (listener != null) {
                        ClientResponseTracker clientTracker = listener.getLastTracker();
                        if (clientTracker != null) {
                            tracker = (PlaylistTracker) clientTracker.getInfo(streamSrc);
                            if (tracker != null) {
                                threshold = tracker.sequence;
                            }
                        }
                    }
                }
            }

            // count flagged trackers sent after the last one acknowledged by the client
            if (trackerHead != null) {
                // The walk starts after trackerHead, so the newest tracker is never counted.
                tracker = trackerHead.next;
                while (tracker != null && tracker.sequence >= threshold) {
                    if (tracker.flagged)
                        result++;
                    tracker = tracker.next;
                }
            }
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(PlaylistPlayer.class).error(FileChunk.split(1070 / 212, "") + e.toString());
        }

        return result;
    }

    /**
     * Writes one chunk of output and returns the bytes written, or 0 for an empty playlist or a
     * stopped cursor. The order within a call is open reader, apply a pending switch, handle a
     * start or seek, then either fill the buffer or write one paced steady-state chunk, and
     * finally push a tracker for what was written.
     */
    public int play(IMediaStream stream, OutputStream outStream, AMFObj amfData, AMFObj amfAudioData, AMFObj amfData2, long[] stats) {
        int totalWritten = 0;
        int filter = -1;
        long minTC = -1;
        long maxTC = -1;
        long sendSeq = -1;

        if (playlist == null)
            return 0;
        if (playlist.size() <= 0)
            return 0;

        WMSLogger logger = WMSLoggerFactory.getLogger(PlaylistPlayer.class);
        if (!logger.isDebugEnabled())
            logger = null;

        // enterReader is called only after the break and running checks pass; the labelled breaks
        // used to leave early all fall through to leaveReader below.
        synchronized (this.stream) {
            if (cursor.isBreakLoop() || !running)
                return 0;
            cursor.enterReader();
        }

        PlaylistTracker tracker = null;
        PlaylistReaderWriteResults writeResults = null;
        Client client = (Client) stream.getClient();
        // Chunk size is refreshed from the client on every call, since it sizes the output buffer
        // and every directOutput write.
        cursor.getWriteControl().setChunkSize(client.getSendChunkSize());

        ClientWriteListener writeListener = client.getWriteListener();
        String streamSrc = Base64.insert("", 18 - 12) + stream.getSrc();

        PlaylistNode node = this.playlist.get(currentIndex);
        playBlock:
        if (node != null) {
            // A missing reader is created lazily, also right after a node change or reset has
            // dropped the previous one.
            if (reader == null)
                reader = openReader(node);

            if (reader != null) {
                // Opening happens under the stream lock with a fresh cursor. If the stream cannot
                // be opened, stream-not-found is sent once per node, and the node is finished so
                // the playlist moves past it instead of retrying each call.
                if (!reader.isOpen())
                    synchronized (this.stream) {
                        if (cursor.isBreakLoop() || !running)
                            break playBlock;
                        cursor.reset();
                        IApplicationInstance appInstance = this.stream.getStreams().getAppInstance();
                        String storageDir = appInstance.getStreamStoragePath();
                        try {
                            reader.open(storageDir, node.getName());
                            cursor.setStartPlaying(true);

                            if (!reader.isOpen() && !node.isSentStreamNotFound()) {
                                totalWritten += this.stream.sendStreamNotFound(node.getName());
                                node.setSentStreamNotFound(true);
                            }
                        } catch (Exception e) {
                            WMSLoggerFactory.getLogger(PlaylistPlayer.class).error(FileChunk.split(20 - 28, "") + storageDir + "" + node.getName() + Base64.insert("", 64 + 48) + e.toString());
                            e.printStackTrace();
                        }

                        if (!reader.isOpen()) {
                            totalWritten += finishNode(outStream, node);
                            break playBlock;
                        }
                    }

                // Write control is cleared for every chunk, so limits from the previous call such
                // as maxTC or skipped audio do not carry over.
                PlaylistWriteControl writeControl = cursor.getWriteControl();
                writeControl.reset();
                writeResults = cursor.getWriteResults();

                FastPlaySettings fastPlaySettings = this.stream.getFastPlaySettings();
                boolean hasFastPlay = fastPlaySettings != null;
                // A node's playReset value above 1 is passed to writePackets as the reset flag.
                boolean isReset = node.getPlayReset() > 1 ? true : false;
                boolean isFlashV1 = this.stream.getClient().getProtocol() == 1 ? true : false;

                // Burst support is tested once, on the first call that gets here.
                if (burstChecked) {
                    if (burstEnabled)
                        burstCapable = isBurstCapable(this.stream);
                    burstChecked = false;
                }

                // If nothing has been sent yet (last audio TC 0 or less) the current node and
                // reader are simply replaced. If audio and video have been sent, the new reader is
                // seeked to the last video timecode, the old reader plays up to the found video
                // timecode, then the readers are swapped at that position and the client is told.
                // Otherwise the new reader is closed and the request dropped.
                PlaylistSwitch playlistSwitch = pendingSwitch.getAndSet(null);
                if (playlistSwitch != null) {
                    System.out.println(FileChunk.split(578 / 136, "") + playlistSwitch.toString());
                    IMediaReader switchReader = null;

                    PlaylistNode switchNode = new PlaylistNode();
                    switchNode.setName(playlistSwitch.name);
                    switchNode.setStreamExt(playlistSwitch.streamExt);
                    switchReader = createReader(switchNode, true);

                    if (switchReader != null) {
                        long lastAudioTC = cursor.getLastTC();
                        long lastVideoTC = cursor.getLastVideoTC();

                        if (lastAudioTC <= 0) {
                            System.out.println(Base64.insert("", 41 * 41));
                            node.setName(playlistSwitch.name);
                            node.setStreamExt(playlistSwitch.streamExt);
                            if (reader != null)
                                reader.close();
                            reader = switchReader;
                            switchReader = null;
                        } else {
                            // Audio already sent but no video yet means there is no video timecode
                            // to align with, so the switch is skipped.
                            boolean videoPending = lastAudioTC > 0 && lastVideoTC <= 0;
                            if (!videoPending) {
                                if (logger != null)
                                    logger.debug(FileChunk.split(41 * 9, "") + lastVideoTC);
                                PlaylistSeekResult seekResult = switchReader.seek(lastVideoTC, 2);
                                if (seekResult != null) {
                                    IMediaReaderStreamPosition pos = seekResult.getVideoStreamPos();
                                    if (pos != null) {
                                        long pendingBroadcastTC = seekResult.getResultVideoTimecode();

                                        if (logger != null)
                                            logger.debug(Base64.insert("", 36 - -19) + lastVideoTC + "" + pendingBroadcastTC);
                                        // Limits the old reader's final write to the video
                                        // timecode where the new file resumes, so no time range is
                                        // sent twice.
                                        writeControl.setMaxTC(pendingBroadcastTC);

                                        // play the current reader up to the switch point
                                        totalWritten += reader.writePackets(stream, outStream, amfData, amfAudioData, amfData2, cursor, writeControl, writeResults, stats, fastPlaySettings, isReset);
                                        cursor.incSendSeqCount();

                                        if (writeControl.getVideoFilter() != 7)
                                            cursor.setWaitForKeyFrame(true);

                                        if (cursor.isDelayedFillBuffer()) {
                                            cursor.setDelayedFillBuffer(false);
                                        }

                                        if (logger != null)
                                            logger.debug(Base64.insert("", -40 - -46));
                                        node.setName(playlistSwitch.name);
                                        node.setStreamExt(playlistSwitch.streamExt);
                                        if (reader != null)
                                            reader.close();
                                        reader = switchReader;
                                        switchReader = null;

                                        // The new reader continues from the video position found
                                        // by the seek rather than from its start.
                                        reader.setStreamPosition(pos);

                                        this.stream.sendVODPlaySwitch(outStream, playlistSwitch.name, pendingBroadcastTC);

                                        cursor.resetSampleDesc();
                                    }
                                }
                            }
                        }
                    }

                    // A switch reader that was not adopted is closed here, so failed switches do
                    // not leak readers.
                    if (switchReader != null)
                        switchReader.close();
                }

                boolean doneFillBuffer = false;
                boolean writeHeaderOnly = false;
                boolean cursorPaused = false;
                IMediaReaderStreamPosition startVideoPosition = null;

                // Start branch, entered after startPlay, playStart, seekInternal or a node
                // advance; it sends the status messages for the seek kind and sets up the cursor
                // for the node.
                if (cursor.isStartPlaying()) {
                    synchronized (this.stream) {
                        if (cursor.isBreakLoop() || !running)
                            break playBlock;

                        cursor.setFastPlaySettings(fastPlaySettings);

                        // A playlist reset requested by reset(true) is sent before the new start
                        // and cleared so it goes out once.
                        if (cursor.isPlaylistReset()) {
                            totalWritten += this.stream.sendPlayReset(outStream, node.getName());
                            cursor.setPlaylistReset(false);
                        }

                        long startTC = 0;
                        long endTC = -1;

                        int seekType = cursor.getSeekType();
                        switch (seekType) {
                        case SEEKTYPE_NONE: {
                            // A plain start seeks only when the node has a positive playStart or a
                            // zero duration. A failed seek rewinds and starts at 0; otherwise seek
                            // target 1 prefers a valid video position, and targets 3 and 4 use the
                            // general position but keep the video position for a generated key
                            // frame.
                            if (node.getPlayStart() > 0 || node.getDuration() == 0) {
                                startTC = Math.round(node.getPlayStart());
                                long t1 = System.currentTimeMillis();
                                PlaylistSeekResult seekResult = reader.seek(startTC, 1);
                                long t2 = System.currentTimeMillis();
                                if (seekResult == null) {
                                    startTC = 0;
                                    reader.rewind();
                                } else {
                                    startVideoPosition = null;

                                    switch (cursor.getSeekTarget()) {
                                    case 1:
                                        if (seekResult.getVideoStreamPos() != null && seekResult.getVideoStreamPos().isValid()) {
                                            startTC = seekResult.getResultVideoTimecode();
                                            reader.setStreamPosition(seekResult.getVideoStreamPos());

                                            startVideoPosition = seekResult.getVideoStreamPos();
                                            // With a play length set, the start video position is
                                            // dropped, so no generated key frame is sent for this
                                            // start.
                                            if (node.getPlayLen() != 0)
                                                startVideoPosition = null;
                                        } else {
                                            startTC = seekResult.getResultTimecode();
                                            reader.setStreamPosition(seekResult.getStreamPos());
                                        }
                                        break;
                                    case 3:
                                        startTC = seekResult.getResultTimecode();
                                        startVideoPosition = seekResult.getVideoStreamPos();
                                        reader.setStreamPosition(seekResult.getStreamPos());
                                        break;
                                    case 4:
                                        startTC = seekResult.getResultTimecode();
                                        startVideoPosition = seekResult.getVideoStreamPos();
                                        reader.setStreamPosition(seekResult.getStreamPos());
                                        break;
                                    }
                                }

                                if (logger != null)
                                    logger.debug(FileChunk.split(55 * 23, "") + (t2 - t1) + Base64.insert("", 624 / 97) + startTC);

                                // For a plain start the requested and resulting seek locations are
                                // both set to the chosen start timecode.
                                cursor.setSeekReqLocation(startTC);
                                cursor.setSeekResLocation(startTC);
                            }

                            // Keeps the absolute start, taken with the offset currently on the
                            // cursor, at 0 or later; for example offset -5000 and startTC 3000
                            // give -2000, so startTC becomes 5000.
                            if (startTC + cursor.getStartTCOffset() < 0) {
                                startTC = -cursor.getStartTCOffset();
                            }

                            cursor.setFillBuffer(true);

                            node.setStartTC(startTC);
                            cursor.setEndTC(-1);
                            // A positive play length sets the end as playStart plus playLen,
                            // snapped with seek type 4 and stored on both cursor and node. A zero
                            // length means only the opening frames are sent; a negative one plays
                            // to the file's end with endTC -1.
                            if (node.getPlayLen() > 0) {
                                long stopTC = 0;
                                if (node.getPlayStart() > 0)
                                    stopTC = Math.round(node.getPlayStart());
                                stopTC += Math.round(node.getPlayLen());

                                PlaylistSeekResult seekResult = reader.seek(stopTC, 4);
                                if (seekResult != null)
                                    stopTC = seekResult.getResultTimecode();
                                endTC = stopTC;
                                cursor.setEndTC(endTC);
                                node.setStopTC(endTC);
                            } else {
                                if (node.getPlayLen() == 0)
                                    writeHeaderOnly = true;
                            }

                            cursor.setSendAbsVideoTC(true);
                            cursor.setSendAbsBroadcastTC(true);
                            cursor.setSendAbsAudioTC(true);

                            // The offset is recomputed for the current node, and fast play, when
                            // present, gets the same start and offset.
                            cursor.setStartTCOffset(getNodeOffset(playlist, currentIndex));
                            if (fastPlaySettings != null) {
                                fastPlaySettings.setStartTC(startTC);
                                fastPlaySettings.setStartTCOffset(cursor.getStartTCOffset());
                            }

                            // A start still awaiting its stop is closed first: a play stop for the
                            // cursor's previous node is sent and logged before the new start is
                            // announced.
                            if (playStopPending) {
                                PlaylistNode oldNode = cursor.getNode();
                                if (oldNode != null) {
                                    totalWritten += this.stream.sendPlayStop(outStream, -1, oldNode.getName());
                                    putLogNode(oldNode);
                                    WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, FileChunk.split(273 / 54, ""), "", 200, oldNode.getName());
                                    clearLogNode();
                                    stream.notifyActionStop();
                                }
                                playStopPending = false;
                            }

                            // endTC is reused here as the absolute start timecode reported in the
                            // play start; the flag passed tells the client whether this is a later
                            // stream rather than the first.
                            endTC = startTC + cursor.getStartTCOffset();
                            totalWritten += this.stream.sendPlayStart(outStream, node.getName(), !cursor.isFirstStream(), endTC, cursor.getSeekTypes());
                            playStopPending = true;

                            break;
                        }
                        // A seek starts from the result seekInternal stored; a negative result is
                        // raised to 0 and then to an absolute start of at least 0.
                        case SEEKTYPE_SEEK: {
                            startTC = cursor.getSeekResLocation();
                            startVideoPosition = cursor.getSeekVideoStreamPos();

                            if (startTC < 0)
                                startTC = 0;
                            if (startTC + cursor.getStartTCOffset() < 0) {
                                startTC = -cursor.getStartTCOffset();
                            }

                            endTC = startTC + cursor.getStartTCOffset();

                            if (fastPlaySettings != null) {
                                fastPlaySettings.setStartTC(startTC);
                                fastPlaySettings.setStartTCOffset(cursor.getStartTCOffset());
                            }

                            totalWritten += this.stream.sendPlaySeek(outStream, cursor.getSeekReqLocation(), endTC, node.getName(), cursor.getSeekTypes());
                            playStopPending = true;
                            break;
                        }
                        // Unpause takes its start from the same stored seek result as a seek,
                        // clamped the same way, but notifies with an unpause message.
                        case SEEKTYPE_UNPAUSE: {
                            startTC = cursor.getSeekResLocation();
                            startVideoPosition = cursor.getSeekVideoStreamPos();

                            if (startTC < 0)
                                startTC = 0;
                            if (startTC + cursor.getStartTCOffset() < 0) {
                                startTC = -cursor.getStartTCOffset();
                            }
                            endTC = startTC + cursor.getStartTCOffset();

                            if (fastPlaySettings != null) {
                                fastPlaySettings.setStartTC(startTC);
                                fastPlaySettings.setStartTCOffset(cursor.getStartTCOffset());
                            }

                            totalWritten += this.stream.sendUnpauseNotify(outStream, endTC, node.getName(), cursor.getSeekTypes());
                            playStopPending = true;
                            break;
                        }
                        }

                        // A play event is logged only when the seek kinds are empty or include
                        // NONE, so a plain seek or unpause does not log a new play.
                        List<Integer> seekTypes = cursor.getSeekTypes();
                        if (seekTypes.size() == 0 || seekTypes.contains(SEEKTYPE_NONE)) {
                            stream.notifyActionPlay(node.getName(), node.getPlayStart(), node.getPlayLen(), node.getPlayReset());
                            stream.setSendPlayStopLogEvent(true);
                            WMSLoggerFactory.putGlobalLogValue(FileChunk.split(53 * 39, ""), new Long(startTC));
                            putLogNode(node);
                            WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.insert("", 75 + 9), "", 200, node.getName());
                            clearLogNode();
                        }

                        // A disconnected client ends the call here, before any media is written.
                        if (!client.isConnected())
                            break playBlock;

                        minBufferTime = initialBufferTime;
                        targetBufferTime = fillBufferTime;
                        clampBufferTime = stopBufferTime;

                        // With no client buffer time the working values fall back to fixed ones:
                        // 1000 ms minimum and target and 500 ms clamp.
                        if (getBufferTime() <= 0) {
                            minBufferTime = 1000;
                            targetBufferTime = 1000;
                            clampBufferTime = 500;

                            WMSLoggerFactory.getLogger(ModuleCore.class).debug(FileChunk.split(121 - 89, ""));
                        }

                        cursor.setLastAudioWasZero(false);

                        // Every last timecode is reset to the start timecode and the sequence
                        // count to 0, so chunk timing and filtering restart from this point.
                        cursor.resetPacketCounts();
                        cursor.setNode(node);
                        cursor.setLastAudioTC(startTC);
                        cursor.setLastVideoTC(startTC);
                        cursor.setLastBroadcastTC(startTC);
                        cursor.setLastVideoFastTC(startTC);
                        cursor.setLastTC(startTC);
                        cursor.setStartTC(startTC);
                        cursor.setFirstStream(false);
                        cursor.setSeekType(SEEKTYPE_NONE);
                        cursor.clearSeekTypes();
                        cursor.setDelayedFillBuffer(false);
                        cursor.setWaitForKeyFrame(false);
                        cursor.setForceVideoTC(-1);
                        cursor.setLastSendBufferTime(0);
                        cursor.setSendSeqCount(0);
                        cursor.setAudioSampleDesc(-1L);
                        cursor.setVideoSampleDesc(-1L);
                        cursor.setLastAudioCodecConfig(null);
                        cursor.setLastVideoCodecConfig(null);
                        playlistEnded = false;
                        // A flagged tracker is created for this start and its sequence remembered,
                        // so acknowledgements of trackers from before this start are not matched
                        // as current.
                        tracker = getOrCreateTracker(tracker, true);
                        lastTrackerPos = tracker.sequence;

                        reader.startPlayback();

                        // The absolute audio timecode goes out once per start as a zero-length
                        // type 8 packet at startTC plus the offset, floored at 0; for example
                        // startTC 4000 and offset 26000 give 30000. It is skipped with fast play
                        // or when the client does not receive audio.
                        if (cursor.isSendAbsAudioTC()) {
                            if (!hasFastPlay && this.stream.isReceiveAudio()) {
                                int netFrameSize = cursor.getWriteControl().getChunkSize();
                                ensureBufferCapacity(netFrameSize);

                                this.packetHeader[0] = 8;
                                this.packetHeader[1] = 0;
                                this.packetHeader[2] = (int) (startTC & 0xffffffffL);
                                this.packetHeader[2] += cursor.getStartTCOffset();
                                if (this.packetHeader[2] < 0)
                                    this.packetHeader[2] = 0;

                                totalWritten += StreamUtils.directOutput((byte[]) null, this.packetHeader, true, stream.getSrc(), outStream, amfData, outputBuffer, netFrameSize);
                                writeResults.incAudioPackets();
                            }

                            cursor.setLastAudioTC(startTC);
                            cursor.setSendAbsAudioTC(false);
                        }

                        // Metadata is sent at the absolute start timecode, floored at 0, except
                        // with fast play.
                        if (!hasFastPlay) {
                            endTC = startTC + cursor.getStartTCOffset();
                            if (endTC < 0)
                                endTC = 0;
                            totalWritten += sendMetadata(outStream, stats, amfData2, endTC);
                        }

                        int chunkBufferTime = 0;
                        synchronized (bufferTimeLock) {
                            chunkBufferTime = getBufferTime();

                            // The client's maximum set buffer time, when positive, caps the buffer
                            // used for this chunk.
                            int maxClientBufferTime = client.getMaximumSetBufferTime();
                            if (maxClientBufferTime > 0) {
                                if (chunkBufferTime > maxClientBufferTime)
                                    chunkBufferTime = maxClientBufferTime;
                            }

                            cursor.setLastSendBufferTime(chunkBufferTime);
                        }

                        // The initial fill sends all video and audio. While playing and not
                        // header-only, it reaches startTC plus the larger of buffer and minimum
                        // buffer, stops 1 ms short of any end and is capped at startTC plus
                        // maxTimecode. For example startTC 10000 and buffer 5000 give 15000, or
                        // 11999 with endTC 12000.
                        if (cursor.isFillBuffer()) {
                            writeControl.setVideoFilter(7);
                            writeControl.setAudioFilter(false);

                            if (this.stream.isPlaying() && !writeHeaderOnly) {
                                long chunkMaxTC = startTC + Math.max(chunkBufferTime, minBufferTime);

                                if (cursor.getEndTC() >= 0 && chunkMaxTC > cursor.getEndTC()) {
                                    chunkMaxTC = cursor.getEndTC();

                                    if (chunkMaxTC > 0)
                                        chunkMaxTC -= 1;
                                }

                                if (chunkMaxTC > startTC + maxTimecode)
                                    chunkMaxTC = startTC + maxTimecode;
                                writeControl.setMaxTC(chunkMaxTC);
                            } else {
                                // When paused or header-only, a maximum timecode of 0 and skipped
                                // audio limit the fill to the opening frames.
                                writeControl.setMaxTC(0);
                                writeControl.setSkipAudio(true);
                            }

                            // A seek while playing defers the fill: nothing past the seek frame is
                            // written now, the delayed flag makes the next steady chunk reset the
                            // sequence count, and the client is set to immediate idle.
                            if (seekType == SEEKTYPE_SEEK && this.stream.isPlaying()) {
                                writeControl.setMaxTC(0);
                                writeControl.setSkipAudio(true);
                                cursor.setDelayedFillBuffer(true);
                                ((Client) this.stream.getClient()).setImmediateIdle(true);
                            }
                        }

                        doneFillBuffer = cursor.isFillBuffer();
                    }
                }

                boolean burstMode = false;
                if (doneFillBuffer) {
                    // The real start timecode and wall-clock time set the base that later
                    // steady-state chunks pace against.
                    cursor.setRealStartTC(cursor.getStartTC());
                    cursor.setRealStartTime(System.currentTimeMillis());
                    minTC = 0;
                    sendSeq = cursor.getSendSeqCount();
                    filter = writeControl.getVideoFilter();
                    long origMaxTC = writeControl.getMaxTC();
                    IMediaReaderStreamPosition origStreamPosition = reader.getStreamPosition();

                    boolean wroteSeekFrame = false;
                    // With a start video position, the reader is moved there and a generated key
                    // frame is written at the start timecode; the reader position and maxTC are
                    // then restored. The cursor waits for a real key frame unless the seek target
                    // is 4.
                    if (startVideoPosition != null && startVideoPosition.isValid()) {
                        if (!burstMode) {
                            sendBurstStart(outStream, stream);
                            burstMode = true;
                        }

                        reader.setStreamPosition(startVideoPosition);
                        writeControl.setMaxTC(0);

                        cursor.setForceVideoTC(cursor.getStartTC());
                        cursor.setSeekStartStreamPos(origStreamPosition);
                        totalWritten += reader.writeGeneratedKeyFrame(stream, outStream, amfData, amfAudioData, amfData2, cursor, writeControl, writeResults, stats, fastPlaySettings, isReset);
                        writeControl.setSkipAudio(false);
                        cursor.setSeekStartStreamPos(null);
                        reader.setStreamPosition(origStreamPosition);
                        writeControl.setMaxTC(origMaxTC);

                        cursor.setWaitForKeyFrame(cursor.getSeekTarget() != 4);
                        wroteSeekFrame = true;
                    }

                    // Regular packets follow unless a key frame was generated with a zero maxTC;
                    // in that case a header-only node still gets a zero-length type 9 packet.
                    if (!wroteSeekFrame || (wroteSeekFrame && origMaxTC > 0)) {
                        if (!burstMode) {
                            sendBurstStart(outStream, stream);
                            burstMode = true;
                        }
                        totalWritten += reader.writePackets(stream, outStream, amfData, amfAudioData, amfData2, cursor, writeControl, writeResults, stats, fastPlaySettings, isReset);
                        writeControl.setSkipAudio(false);
                    } else if (wroteSeekFrame && writeHeaderOnly) {
                        if (!burstMode) {
                            sendBurstStart(outStream, stream);
                            burstMode = true;
                        }
                        totalWritten += reader.sendZeroLengthPacket(9, 0, false, stream, outStream, amfAudioData, cursor, writeControl, writeResults, stats, false);
                    }

                    // A deferred fill does not count as a sent chunk.
                    if (!cursor.isDelayedFillBuffer())
                        cursor.incSendSeqCount();

                    cursorPaused = true;
                }

                if (cursor.isStartPlaying()) {
                    synchronized (this.stream) {
                        if (cursor.isBreakLoop() || !running)
                            break playBlock;

                        // When the fill wrote exactly one audio packet and the stream is paused or
                        // header-only, zero-length audio (unless fast play or no audio) and video
                        // packets (only if video was sent) are written, plus control bytes when
                        // paused.
                        if (cursorPaused && writeResults.getAudioPackets() == 1) {

                            if (!this.stream.isPlaying() || writeHeaderOnly) {

                                int netFrameSize = cursor.getWriteControl().getChunkSize();
                                ensureBufferCapacity(netFrameSize);

                                if (!hasFastPlay && this.stream.isReceiveAudio()) {
                                    this.packetHeader[0] = 8;
                                    this.packetHeader[1] = 0;
                                    this.packetHeader[2] = 0;
                                    totalWritten += StreamUtils.directOutput((byte[]) null, this.packetHeader, false, stream.getSrc(), outStream, amfData, outputBuffer, netFrameSize);
                                }

                                if (writeResults.getVideoPackets() > 0 && this.stream.isReceiveVideo()) {
                                    totalWritten += reader.sendZeroLengthPacket(9, 0, false, stream, outStream, amfAudioData, cursor, writeControl, writeResults, stats, false);
                                }

                                if (!this.stream.isPlaying()) {
                                    totalWritten += stream.sendControlBytes(1, outStream);
                                }
                            }
                        }

                        // Clearing both flags means later calls take the steady-state path until
                        // the next start request.
                        cursor.setFillBuffer(false);
                        cursor.setStartPlaying(false);

                        // A header-only node ends right after its opening frames: any pending stop
                        // event is logged, status code 2 and play stop are sent if a start was
                        // announced, and the playlist is marked ended.
                        if (writeHeaderOnly) {
                            boolean remotePlayStop = playStopPending;
                            playStopPending = false;

                            long tc = cursor.getLastTC() + cursor.getStartTCOffset();

                            if (stream.isSendPlayStopLogEvent()) {
                                putLogNode(node);
                                WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, FileChunk.split(29 * 15, ""), "", 200, node.getName());
                                clearLogNode();
                                stream.setSendPlayStopLogEvent(false);
                                stream.notifyActionStop();
                            }

                            if (remotePlayStop) {
                                totalWritten += this.stream.sendPlayStatus(outStream, tc, 2, 0, 0);
                                totalWritten += this.stream.sendPlayStop(outStream, tc, node.getName());
                            }

                            cursor.reset();
                            playlistEnded = true;
                        } else {
                            // Reaching the end of the file during the fill finishes the node at
                            // once.
                            if (writeResults.isHitEnd())
                                totalWritten += finishNode(outStream, node);
                        }
                    }
                }

                if (doneFillBuffer) {
                    if (burstMode) {
                        sendBurstEnd(outStream, stream);
                        burstMode = false;
                    }
                } else if (playlistEnded) {
                    // do nothing
                } else {
                    // Steady state: paces each chunk against the wall clock and, through the
                    // trackers, against how much the client has actually received.
                    long sendTC = 0;

                    synchronized (this.stream) {
                        if (cursor.isBreakLoop() || !running)
                            break playBlock;
                        // While paused, steady state writes nothing.
                        if (!this.stream.isPlaying())
                            break playBlock;

                        int chunkBufferTime = 0;
                        int lastChunkSize = 0;
                        synchronized (bufferTimeLock) {
                            chunkBufferTime = getBufferTime();

                            int maxClientBufferTime = client.getMaximumSetBufferTime();
                            if (maxClientBufferTime > 0) {
                                if (chunkBufferTime > maxClientBufferTime)
                                    chunkBufferTime = maxClientBufferTime;
                            }

                            lastChunkSize = cursor.getLastSendBufferTime();

                            cursor.setLastSendBufferTime(chunkBufferTime);
                        }

                        long startTime = System.currentTimeMillis();
                        // The buffer this chunk aims to keep ahead is the larger of the minimum
                        // and the client buffer.
                        int sendBufferTime = Math.max(minBufferTime, chunkBufferTime);

                        boolean bufferTimeIncreased = false;

                        // A deferred fill or a larger client buffer resets the sequence count, so
                        // the next minSeqCount chunks go out unfiltered.
                        if (cursor.isDelayedFillBuffer() || chunkBufferTime > lastChunkSize) {
                            cursor.setSendSeqCount(0);
                            if (chunkBufferTime > lastChunkSize)
                                bufferTimeIncreased = true;
                        }

                        // how far the sent timecodes lag behind the wall clock, plus the buffer
                        long elapsedTime = startTime - cursor.getRealStartTime();
                        // For example 10000 ms since the real start with 8000 ms of media sent and
                        // a 3000 ms buffer gives a sendTC of 5000.
                        long sentTC = cursor.getLastTCAdj() - cursor.getStartTC();
                        sendTC = elapsedTime - sentTC + sendBufferTime;

                        long trailerTC = 0;
                        int trackerSendSize = 0;
                        int advFilter = 7;
                        boolean skipAudio = false;
                        boolean sendDelayed = false;
                        // Wall-clock time minus media sent, kept only for the debug line at the
                        // end of the call.
                        long selectedTC = sendTC - sendBufferTime;

                        ClientResponseTracker clientTracker = writeListener.getLastTracker();
                        if (clientTracker != null) {
                            PlaylistTracker sentTracker = (PlaylistTracker) clientTracker.getInfo(streamSrc);

                            if (sentTracker != null) {
                                // Tracker buffer size starts at the newest tracker's value and
                                // becomes the largest among trackers newer than the acknowledged
                                // one.
                                trackerSendSize = trackerHead.sendBufferTime;

                                PlaylistTracker startTracker = trackerHead.next;
                                PlaylistTracker trackerMatch = null;
                                int flaggedTrackers = 0;
                                // An acknowledged tracker older than the latest start means the
                                // client has not yet reached the current start; the walk then
                                // looks for the start tracker to use instead.
                                boolean streamTracker = sentTracker.sequence < lastTrackerPos;

                                // walk back to the acknowledged tracker, dropping older ones
                                while (startTracker != null) {
                                    // The chain is cut below the acknowledged tracker, so older
                                    // records are dropped; flagged trackers on the way are
                                    // counted.
                                    if (startTracker.sendBufferTime > trackerSendSize)
                                        trackerSendSize = startTracker.sendBufferTime;

                                    if (startTracker.sequence < sentTracker.sequence) {
                                        startTracker.next = null;
                                        break;
                                    }

                                    if (streamTracker) {
                                        if (startTracker.sequence == lastTrackerPos)
                                            trackerMatch = startTracker;
                                    }

                                    if (startTracker.flagged)
                                        flaggedTrackers++;

                                    startTracker = startTracker.next;
                                }

                                if (trackerMatch != null)
                                    sentTracker = trackerMatch;
                                // Lag is measured only when the acknowledged tracker belongs to
                                // the current start or later.
                                if (sentTracker.sequence >= lastTrackerPos) {
                                    long currentPos = clientTracker.getSent();
                                    long trackerSize = clientTracker.getSize();

                                    // Estimates the client's timecode by interpolating through the
                                    // acknowledged tracker by bytes sent; for example firstTC
                                    // 1000, lastTC 3000 and 500 of 1000 bytes sent give 2000.
                                    long trackerTC = sentTracker.firstTC + ((sentTracker.lastTC - sentTracker.firstTC) * currentPos / trackerSize);

                                    // Trailer is the media time written beyond the client's
                                    // position, less buffer and target. For example head lastTC
                                    // 20000, client TC 12000, tracker buffer 3000 and target 2000
                                    // give 3000, which with default thresholds exceeds mid but not
                                    // high and selects filter 1.
                                    trailerTC = trackerHead.lastTC - trackerTC - trackerSendSize - targetBufferTime;

                                    // Two or more unacknowledged starts, or a trailer beyond both
                                    // max and high thresholds, delay this chunk.
                                    if (flaggedTrackers >= 2 || trailerTC > Math.max(maxBufferTime, highBufferTime))
                                        sendDelayed = true;

                                    // Filtering and audio skipping start only after the second
                                    // chunk of a start.
                                    if (cursor.getSendSeqCount() > 1) {
                                        if (trailerTC > maxBufferTime)
                                            skipAudio = true;

                                        if (trailerTC > highBufferTime)
                                            advFilter = 0;
                                        else if (trailerTC > midBufferTime)
                                            advFilter = 1;
                                        else if (trailerTC > lowBufferTime) {
                                            advFilter = 3;
                                        }
                                    }
                                }
                            }
                        }

                        if (videoFilter != advFilter) {
                            WMSLoggerFactory.getLogger(PlaylistPlayer.class).debug(FileChunk.split(215 / 38, "") + streamSrc + Base64.insert("", 106 - 19) + videoFilter + "" + advFilter + Base64.insert("", 37 * 55) + trailerTC + FileChunk.split(36 - 27, "") + trackerSendSize);
                        }

                        // Fast play, fast start and the first minSeqCount chunks override
                        // lag-based choices with full video and audio.
                        if (hasFastPlay || (fastStart || cursor.getSendSeqCount() < minSeqCount)) {
                            advFilter = 7;
                            skipAudio = false;
                        }

                        // Negative values -2 and -3 from the stream's receive video FPS lower the
                        // level to 3 or 1, and -3 also makes the cursor wait for a key frame.
                        int videoFilterFPS = this.stream.getReceiveVideoFPS();
                        if (videoFilterFPS < -1) {
                            if (videoFilterFPS == -2 && advFilter == 7) {
                                advFilter = 3;
                            } else if (videoFilterFPS == -3 && (advFilter == 7 || advFilter == 3)) {
                                advFilter = 1;
                                cursor.setWaitForKeyFrame(true);
                            }
                        }

                        writeControl.setVideoFilter(advFilter);
                        writeControl.setAudioFilter(skipAudio);
                        videoFilter = advFilter;

                        filter = writeControl.getVideoFilter();
                        minTC = selectedTC;
                        sendSeq = cursor.getSendSeqCount();
                        maxTC = sendTC;

                        if (cursor.isBreakLoop() || !running)
                            break playBlock;

                        if (limitBuffer) {
                            // A sendTC below minus the clamp time means playback is that far ahead
                            // of the wall clock, so nothing is written this call.
                            if (sendTC < -clampBufferTime) {
                                break playBlock;
                            }

                            if (sendTC < targetBufferTime)
                                sendTC = targetBufferTime;

                            if (sendDelayed) {
                                // Moves the real start time so that the next call's sendTC becomes
                                // just the time elapsed since now, dropping the accumulated lead;
                                // nothing is written this call.
                                cursor.setRealStartTime(startTime - sentTC + sendBufferTime);
                                break playBlock;
                            }

                            if (sendTC > maxTimecode)
                                sendTC = maxTimecode;
                        } else {
                            // Unthrottled play always reaches the target buffer beyond the last
                            // timecode.
                            sendTC = targetBufferTime;
                        }
                    }

                    // The chunk reaches sendTC past the last adjusted timecode, stopping 1 ms
                    // short of the node end; reaching that end is recorded as hitEnd.
                    long packetTC1 = cursor.getLastTCAdj() + sendTC;
                    boolean hitEnd = false;
                    if (cursor.getEndTC() >= 0 && packetTC1 > cursor.getEndTC()) {
                        hitEnd = true;
                        packetTC1 = cursor.getEndTC();

                        if (packetTC1 > 0)
                            packetTC1 -= 1;
                    }
                    writeControl.setMaxTC(packetTC1);

                    if (!burstMode) {
                        sendBurstStart(outStream, stream);
                        burstMode = true;
                    }

                    // Every steady chunk is framed by burst start and end packets and counted in
                    // the sequence.
                    long packetCount = reader.writePackets(stream, outStream, amfData, amfAudioData, amfData2, cursor, writeControl, writeResults, stats, fastPlaySettings, isReset);
                    sendBurstEnd(outStream, stream);

                    totalWritten += packetCount;
                    cursor.incSendSeqCount();

                    if (writeControl.getVideoFilter() != 7)
                        cursor.setWaitForKeyFrame(true);

                    if (cursor.isDelayedFillBuffer()) {
                        cursor.setDelayedFillBuffer(false);
                    }

                    synchronized (this.stream) {
                        if (!cursor.isBreakLoop() && running) {
                            if (hitEnd)
                                writeResults.setHitEnd(true);
                            if (writeResults.isHitEnd()) {
                                // A node ended without a known stop timecode records the last
                                // timecode sent, unless this chunk's limit was 0, then the node is
                                // finished.
                                if (writeControl.getMaxTC() != 0 && !node.isStopTCValid())
                                    node.setStopTC(cursor.getLastTC());

                                totalWritten += finishNode(outStream, node);
                            }
                        }
                    }
                }
            }
        }

        synchronized (this.stream) {
            // leaveReader is reached by every path that called enterReader, including the labelled
            // breaks.
            cursor.leaveReader();
        }

        if (totalWritten > 0) {
            if (logger != null) {
                String logStr = "";
                logStr += FileChunk.split(7 * 35, "") + filter;
                logStr += FileChunk.split(47 * 39, "") + maxTC;
                logStr += Base64.insert("", 89 - 55) + minTC + "" + lowBufferTime + "" + midBufferTime + "" + highBufferTime + "" + maxBufferTime + "";
                logStr += FileChunk.split(-31 - -27, "") + sendSeq + "" + minSeqCount + "";
                logger.debug(FileChunk.split(483 / 156, "") + totalWritten + FileChunk.split(275 / 47, "") + cursor.getLastTC() + Base64.insert("", 63 + 122) + (cursor.getLastTC() + cursor.getStartTCOffset()));
                logger.debug(logStr);
            }
        }

        // A call that wrote anything pushes a tracker with the covered timecodes and buffer time
        // onto the chain. It is registered on the write listener's pending tracker under
        // streamSrc, so the listener can later report it as acknowledged.
        if (writeResults != null) {
            if (totalWritten > 0) {
                tracker = getOrCreateTracker(tracker, false);
                tracker.packetCount = totalWritten;
                tracker.firstTC = writeResults.getFirstTC();
                tracker.lastTC = writeResults.getLastTC();
                tracker.sendBufferTime = cursor.getLastSendBufferTime();
                tracker.next = trackerHead;
                trackerHead = tracker;
                writeListener.getPendingTracker().putInfo(streamSrc, tracker);
            }
        }

        return totalWritten;
    }

    /**
     * Refuses a seek or unpause while too many flagged trackers are unacknowledged. It then maps
     * the playlist timecode to a node and node-relative time, opens the reader, seeks it and
     * stores request, result, end and offset on the cursor for play's start branch. A single-node
     * playlist uses the timecode unchanged.
     */
    private final void seekInternal(long timecode, int seekType) {
        long seekTC = 0;

        if (playlist == null)
            return;
        if (playlist.size() <= 0)
            return;

        PlaylistNode node = this.playlist.get(currentIndex);
        if (node != null) {
            synchronized (stream) {
                if (seekType == SEEKTYPE_SEEK || seekType == SEEKTYPE_UNPAUSE) {
                    if (maxTrackers > 0) {
                        int pendingTrackers = countPendingTrackers(stream);
                        if (pendingTrackers > maxTrackers) {
                            WMSLoggerFactory.getLogger(ModuleCore.class).warn(Base64.insert("", 614 / 187) + pendingTrackers + "" + maxTrackers + "", stream, Base64.insert("", 402 / 67), "", 500, node.getName());
                            return;
                        }
                    }
                }

                seekTC = timecode;
                int playlistSize = playlist.size();
                if (playlistSize > 1) {
                    long triggerTimecode = 0;
                    int lastPlaylistIndex = -1;

                    // find the node that contains the requested timecode
                    for (int len = 0; len < playlistSize; len++) {
                        // Durations are summed until the timecode falls inside a node; any
                        // timecode beyond the total lands in the last node. For example durations
                        // 30000, 20000 and 40000 with timecode 45000 select node 1 at 15000.
                        long length = getNodeDuration(this.playlist.get(len));
                        if (timecode <= (triggerTimecode + length) || len == playlistSize - 1) {
                            seekTC -= triggerTimecode;
                            lastPlaylistIndex = len;
                            break;
                        } else {
                            triggerTimecode += length;
                        }
                    }

                    // Moving to another node drops the current reader so the new node's file is
                    // opened.
                    if (currentIndex != lastPlaylistIndex) {
                        if (reader != null)
                            reader.close();
                        reader = null;
                        currentIndex = lastPlaylistIndex;
                        node = this.playlist.get(currentIndex);
                    }
                }

                if (reader == null)
                    reader = openReader(node);

                if (reader != null) {
                    String streamName = node.getName();

                    if (!reader.isOpen()) {
                        IApplicationInstance appInstance = stream.getStreams().getAppInstance();
                        String storageDir = appInstance.getStreamStoragePath();
                        try {
                            reader.open(storageDir, streamName);
                            cursor.setStartPlaying(true);
                        } catch (Exception e) {
                            WMSLoggerFactory.getLogger(PlaylistPlayer.class).error(Base64.insert("", 124 + 48) + storageDir + "" + streamName + Base64.insert("", 9 * 27) + e.toString());
                        }
                    }

                    if (reader.isOpen()) {
                        // The seeking flag is set and play is interrupted before the reader is
                        // moved; seeking is cleared once the cursor holds the new state.
                        cursor.setSeeking(true);
                        cursor.setInterruptPlay();

                        // The node's start timecode must be cached before adding it to the seek
                        // time.
                        if (!node.isStartTCValid())
                            getNodeDuration(node);

                        // The node-relative seek plus the node's start timecode gives the timecode
                        // in the file; for example start 5000 and seekTC 15000 give 20000.
                        long seekReqLoc = seekTC + node.getStartTC();
                        long seekResLoc = seekTC + node.getStartTC();
                        long t2 = 0;
                        long t1 = System.currentTimeMillis();

                        // The video seek target is used, except that an unpause with seek target 1
                        // seeks with target 1.
                        int seekTarget = cursor.getSeekVideoTarget();
                        if (cursor.getSeekTarget() == 1 && seekType == SEEKTYPE_UNPAUSE)
                            seekTarget = 1;

                        PlaylistSeekResult seekResult = reader.seek(seekReqLoc, seekTarget);
                        t2 = System.currentTimeMillis();

                        IMediaReaderStreamPosition videoPosition = null;
                        // A failed seek rewinds and reports location 0; a result is applied by
                        // seek target as in play's start branch.
                        if (seekResult == null) {
                            seekResLoc = 0;
                            reader.rewind();
                        } else {
                            switch (cursor.getSeekTarget()) {
                            case 1:
                                boolean validVideoStreamPos = seekResult.getVideoStreamPos() == null ? false : seekResult.getVideoStreamPos().isValid();
                                if (validVideoStreamPos) {
                                    seekResLoc = seekResult.getResultVideoTimecode();
                                    reader.setStreamPosition(seekResult.getVideoStreamPos());
                                    videoPosition = seekResult.getVideoStreamPos();
                                } else {
                                    seekResLoc = seekResult.getResultTimecode();
                                    reader.setStreamPosition(seekResult.getStreamPos());
                                }
                                break;
                            case 4:
                                seekResLoc = seekResult.getResultTimecode();
                                videoPosition = seekResult.getVideoStreamPos();
                                reader.setStreamPosition(seekResult.getStreamPos());
                                break;
                            case 3:
                                seekResLoc = seekResult.getResultTimecode();
                                videoPosition = seekResult.getVideoStreamPos();
                                reader.setStreamPosition(seekResult.getStreamPos());
                                break;
                            }
                        }

                        // Requesting start and fill makes the next play call announce the seek or
                        // unpause and refill from this position.
                        cursor.setSeekType(seekType);
                        cursor.addSeekType(seekType);
                        cursor.setSeekReqLocation(seekReqLoc);
                        cursor.setSeekResLocation(seekResLoc);
                        cursor.setSeekVideoStreamPos(videoPosition);
                        cursor.setSendAbsVideoTC(true);
                        cursor.setSendAbsBroadcastTC(true);
                        cursor.setSendAbsAudioTC(true);
                        cursor.setStartPlaying(true);
                        cursor.setFillBuffer(true);

                        // End timecode is -1 unless the node has a positive play length; it is
                        // computed once with seek type 4 and cached as the node's stop timecode.
                        long startTC = -1;

                        if (node.getPlayLen() > 0) {
                            if (node.getStopTC() == -1) {
                                startTC = 0;
                                if (node.getPlayStart() > 0)
                                    startTC = Math.round(node.getPlayStart());
                                startTC += Math.round(node.getPlayLen());

                                PlaylistSeekResult seekResult1 = reader.seek(startTC, 4);
                                if (seekResult1 != null)
                                    startTC = seekResult1.getResultTimecode();
                                node.setStopTC(startTC);
                            } else {
                                startTC = node.getStopTC();
                            }
                        }

                        cursor.setEndTC(startTC);
                        cursor.setStartTCOffset(getNodeOffset(this.playlist, currentIndex));
                        cursor.setSeeking(false);

                        WMSLoggerFactory.putGlobalLogValue(Base64.insert("", -24 - -58), new Long(seekResLoc));

                        // An unpause logs its event and re-arms the stop log event; a seek logs a
                        // different event.
                        if (seekType == SEEKTYPE_UNPAUSE) {
                            stream.setSendPlayStopLogEvent(true);
                            putLogNode(node);
                            WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, FileChunk.split(-14 - 45, ""), "", 200, node.getName());
                            clearLogNode();
                        } else {
                            putLogNode(node);
                            WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.insert("", 96 - 32), "", 200, node.getName());
                            clearLogNode();
                        }
                    }
                }
            }
        }
    }

    public void seek(long timecode) {
        seekInternal(timecode, SEEKTYPE_SEEK);
    }

    public void pauseRaw(int pause, long timecode) {
    }

    /**
     * pause -1 toggles according to the current playing state, 1 always pauses and other values
     * resume. Pausing sends a pause notice and logs it; resuming runs an unpause seek to the given
     * timecode.
     */
    public void pause(int pause, long timecode) {
        synchronized (stream) {
            boolean isPlaying = false;

            if (pause == -1)
                isPlaying = stream.isPlaying();
            else if (pause == 1)
                isPlaying = true;

            stream.setIsPlaying(!isPlaying);

            if (isPlaying) {
                PlaylistNode node = this.playlist.get(currentIndex);

                stream.sendPauseNotify(timecode, node == null ? stream.getName() : node.getName());

                if (node != null)
                    putLogNode(node);
                WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, FileChunk.split(3 * 31, ""), "", 200, node == null ? stream.getName() : node.getName());
                if (node != null)
                    clearLogNode();
            } else {
                seekInternal(timecode, SEEKTYPE_UNPAUSE);
            }
        }
    }

    /**
     * Reports only whether the playlist has any nodes.
     */
    public boolean play() {
        return playlist.size() > 0;
    }

    /**
     * Read by play at each start and each steady chunk, so a change takes effect on the next
     * chunk.
     */
    public void setBufferTime(int bufferTime) {
        synchronized (bufferTimeLock) {
            this.bufferTime = bufferTime;
        }
    }

    public int getBufferTime() {
        return getBufferTime(false);
    }

    /**
     * Reads the buffer time under bufferTimeLock.
     */
    public int getBufferTime(boolean lockOptional) {
        int bufferTime = 0;
        synchronized (bufferTimeLock) {
            bufferTime = this.bufferTime;
        }

        return bufferTime;
    }

    public void interruptPlay() {
        synchronized (stream) {
            cursor.setInterruptPlay();
        }
    }

    /**
     * Requests a plain start on the next play call and picks up whether the stream's file player
     * is throttled.
     */
    public void startPlay() {
        synchronized (stream) {
            cursor.setSeekType(SEEKTYPE_NONE);
            cursor.addSeekType(SEEKTYPE_NONE);
            cursor.setStartPlaying(true);
            cursor.setFillBuffer(true);
            limitBuffer = ((MediaStreamFilePlay) stream.getPlayer()).isThrottled();
        }
    }

    public void switchPlay() {
        return;
    }

    /**
     * Duration of the current node's file in seconds, opening the reader if needed; 0 when
     * shutting down or the file cannot be opened, since open errors are swallowed.
     */
    public double length() {
        double result = 0;
        PlaylistNode node = this.playlist.get(currentIndex);
        if (node != null) {
            if (reader == null)
                reader = openReader(node);

            if (reader != null) {
                if (!reader.isOpen()) {
                    synchronized (this.stream) {
                        if (cursor.isBreakLoop() || !running)
                            return 0;
                        IApplicationInstance appInstance = this.stream.getStreams().getAppInstance();
                        String storageDir = appInstance.getStreamStoragePath();
                        try {
                            reader.open(storageDir, node.getName());
                        } catch (Exception e) {}
                    }
                }

                if (reader.isOpen()) {
                    IApplicationInstance appInstance = this.stream.getStreams().getAppInstance();
                    String storageDir = appInstance.getStreamStoragePath();
                    result = reader.getDuration() / 1000d;
                }
            }
        }
        return result;
    }

    /**
     * File length reported by the current node's reader, with the same lazy open and 0 result on
     * failure as length.
     */
    public long size() {
        long result = 0;
        PlaylistNode node = this.playlist.get(currentIndex);
        if (node != null) {
            if (reader == null)
                reader = openReader(node);

            if (reader != null) {
                if (!reader.isOpen()) {
                    synchronized (this.stream) {
                        if (cursor.isBreakLoop() || !running)
                            return 0;
                        IApplicationInstance appInstance = this.stream.getStreams().getAppInstance();
                        String storageDir = appInstance.getStreamStoragePath();
                        try {
                            reader.open(storageDir, node.getName());
                        } catch (Exception e) {}
                    }
                }

                if (reader.isOpen()) {
                    IApplicationInstance appInstance = this.stream.getStreams().getAppInstance();
                    String storageDir = appInstance.getStreamStoragePath();
                    result = reader.getLength();
                }
            }
        }
        return result;
    }

    /**
     * Publishes facts about the current node and its file as global log values: path, extension,
     * length, duration in seconds, names and a name built from the client URI, node name and
     * extension. Query-string values are set only when the node has one and removed otherwise.
     */
    public void updateLoggingValues() {
        PlaylistNode node = getCurrentNode();

        if (node != null) {
            if (reader == null) {
                reader = openReader(node);
            }

            if (reader != null) {

                if (!reader.isOpen()) {
                    synchronized (this.stream) {
                        if (cursor.isBreakLoop() || !running)
                            return;
                        IApplicationInstance appInstance = this.stream.getStreams().getAppInstance();
                        String storageDir = appInstance.getStreamStoragePath();
                        try {
                            reader.open(storageDir, node.getName());
                        } catch (Exception e) {}
                    }
                }

                if (reader.isOpen()) {
                    IApplicationInstance appInstance = this.stream.getStreams().getAppInstance();
                    String storageDir = appInstance.getStreamStoragePath();

                    WMSLoggerFactory.putGlobalLogValue(Base64.insert("", 2 + 106), reader.getPath());
                    WMSLoggerFactory.putGlobalLogValue(Base64.insert("", 59 + 66), reader.getMediaExtension());
                    WMSLoggerFactory.putGlobalLogValue(Base64.insert("", 55 * 61), new Long(reader.getLength()));
                    WMSLoggerFactory.putGlobalLogValue(Base64.insert("", 185 / 42), new Double(reader.getDuration() / 1000d));

                    WMSLoggerFactory.putGlobalLogValue(FileChunk.split(560 / 94, ""), node.getName());
                    // One name value is copied from another log value when a certain key is set,
                    // and otherwise falls back to the node name.
                    Object o = WMSLoggerFactory.getGlobalLogValue(Base64.insert("", 31 * 13));
                    if (o != null) {
                        WMSLoggerFactory.putGlobalLogValue(Base64.insert("", 14 - 12), WMSLoggerFactory.getGlobalLogValue(""));
                    } else {
                        WMSLoggerFactory.putGlobalLogValue(FileChunk.split(89 + 58, ""), node.getName());
                    }
                    // A last timecode set elsewhere is kept; the cursor's value fills it only when
                    // absent.
                    if (!WMSLoggerFactory.isGlobalLogValueSet(Base64.insert("", 532 / 120))) {
                        WMSLoggerFactory.putGlobalLogValue(Base64.insert("", 88 + 73), new Long(cursor.getLastTC()));
                    }

                    String name = stream.getClient().getUri() + "" + node.getName() + "" + reader.getMediaExtension();
                    WMSLoggerFactory.putGlobalLogValue(Base64.insert("", 18 - -19), name);

                    String queryStr = node.getQueryStr();
                    if (queryStr.length() > 0) {
                        WMSLoggerFactory.putGlobalLogValue(Base64.insert("", 1461 / 227), queryStr);
                        WMSLoggerFactory.putGlobalLogValue(FileChunk.split(57 * 15, ""), queryStr);
                        name += "" + queryStr;
                    } else {
                        WMSLoggerFactory.removeGlobalLogValue(FileChunk.split(-52 - -12, ""));
                        WMSLoggerFactory.removeGlobalLogValue(Base64.insert("", 39 - 21));
                    }

                    WMSLoggerFactory.putGlobalLogValue(Base64.insert("", 11 * 29), name);
                }
            }
        }
    }

    /**
     * Returns the seek target set at construction from the seek mode property.
     */
    public int getSeekTarget() {
        return cursor.getSeekTarget();
    }

    /**
     * Closes a reader still held when the object is collected, ignoring errors, then runs the
     * superclass finalizer.
     */
    @Override
    protected void finalize() throws Throwable {
        try {
            if (reader != null)
                reader.close();
            reader = null;
        } catch (Exception e) {}

        super.finalize();
    }

}
