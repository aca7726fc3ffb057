/*
 * Splits an MPEG transport stream, either raw or carried inside RTP, into separate audio and video
 * output tracks. handleRTPPacket removes any RTP header, and handleRTPPacketInner then walks fixed
 * 188-byte packets. It reads the PAT to learn which PIDs carry PMTs, reads each PMT to choose one
 * audio PID and one video PID and create their tracks, and reads PES headers on those PIDs for
 * PTS, DTS and payload length. Audio payload is collected by startAudioPes and appendAudioData and
 * written frame by frame from flushAudio. Video payload is collected by startVideoPes and
 * addVideoPayload and written by flushVideo, which emits a codec config before the first frame.
 * Partial sections, open PES data, timestamps and continuity counters all live in instance fields,
 * so one instance serves one stream, packets must arrive in order, and startup must run before any
 * data.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BitReader;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.logging.WMSLoggingThrottle;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.mpeg2.MPEG2Utils;
import com.lanteza.wms.media.mpeg4.MPEG4Utils;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.util.RTPUtils;

import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class RTPDePacketizerMPEGTS extends RTPDePacketizerVideoBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	public final static String MPEGTSTRACKNAME_VIDEO = "";
	public final static String MPEGTSTRACKNAME_AUDIO = "";
	public final static String MPEGTSTRACKNAME_TRANSPORT = "";
	
	/**
	 * Every transport packet is exactly this many bytes. handleRTPPacketInner steps through the
	 * payload in these units, and every in-packet offset is checked against this bound.
	 */
	public final static int TS_PACKETLEN = 188;		
	/**
	 * Size of a fixed RTP header with no CSRC entries. A payload whose sync byte sits at this
	 * offset instead of at zero is treated as RTP-wrapped.
	 */
	public final static int TS_RTPHEADER = 12;
	/**
	 * Value that begins every valid transport packet. A packet that starts with any other byte is
	 * logged and skipped whole.
	 */
	public final static int TS_SYNCBYTE = 0x47;
	public final static int TS_CONTINUITYOFFSET = 3;
	
	/**
	 * Splice command type codes for SCTE 35 splice information sections, which are parsed only
	 * when scte35Enabled is set.
	 */
	public final static int SPLICECOMMANDTYPE_SPLICENULL = 0;                           
	public final static int SPLICECOMMANDTYPE_SPLICESCHEDULE = 4;                       
	public final static int SPLICECOMMANDTYPE_SPLICEINSERT = 5;                         
	public final static int SPLICECOMMANDTYPE_TIMESIGNAL = 6;                           
	public final static int SPLICECOMMANDTYPE_BANDWIDTHRESERVATION = 7;                 
	public final static int SPLICECOMMANDTYPE_PRIVATECOMMAND = 0xff;                    

	public final static int STREAMTYPE_VIDEO_H264 = 0x1b;    	// H264 video       
	public final static int STREAMTYPE_VIDEO_MPEG2= 0x02;    	// MPEG2 video
	public final static int STREAMTYPE_VIDEO_MPEG4= 0x10;    	// MPEG4 video
	
	/**
	 * Table of {stream_type, codec id} rows read by streamTypeToVideoCodec. A PMT stream type
	 * counts as video only when it appears in the first column of a row here.
	 */
	public final static int STREAMTYPES_VIDEO[][] = {};
		
	public final static int STREAMTYPE_AUDIO_AAC_1   = 0x0f;	// ISO/IEC 14496-3 Audio with ADTS transport syntax
	public final static int STREAMTYPE_AUDIO_AAC_2   = 0x11;	// ISO/IEC 14496-3 Audio with LATM transport syntax as defined in ISO/IEC 14496-3 / AMD 1
	public final static int STREAMTYPE_AUDIO_MP3_1 = 0x03;      // ISO/IEC 11172-3 Audio
	public final static int STREAMTYPE_AUDIO_MP3_2 = 0x04;      // ISO/IEC 13818-3 Audio	
	
	/**
	 * Table of {stream_type, codec id} rows read by streamTypeToAudioCodec. A PMT stream type
	 * counts as audio only when it matches the first column of a row, and the audio check runs
	 * before the video check.
	 */
	public final static int STREAMTYPES_AUDIO[][] = {};
	
    private RTPSequence sequence = new RTPSequence();
    /**
     * Registered with rtcpHandler in startup, with this object set as its timecode provider.
     */
    private RTCPEventHandlerGeneric rtcpEventHandler = new RTCPEventHandlerGeneric();
    /**
     * Read by getAdjTimecode. While it is -1, getAdjTimecode returns -1 without asking the RTCP
     * handler.
     */
    private long syncTimecode = -1L;
    private long baseTimecode = -1L;
    private boolean waitForFirstEnd = true;
    private int frameCount = 0;
    /**
     * PID taken from a PAT entry with program number 0. Packets on this PID are only reported in
     * verbose output and are not parsed.
     */
    private int patPid = -1;
    /**
     * PIDs of every PAT entry with a nonzero program number. Packets on these PIDs are parsed as
     * PMT sections. Entries are added and never removed here, so PIDs from older PAT versions
     * remain.
     */
    private Set<Integer> pmtPids = new HashSet<Integer>();
    /**
     * PIDs chosen in parsePMT whose PES payload is assembled and written. Each stays -1 until a
     * PMT entry is selected.
     */
    private int selectedVideoPid = -1;
    private int selectedAudioPid = -1;
    /**
     * PIDs fixed by the stream configuration in startup. When one is 0 or more, only that exact
     * PID can be selected, and the language rule and first-found rule are not used.
     */
    private int configuredVideoPid = -1;
    private int configuredAudioPid = -1;
    /**
     * Configured audio language. When it is set and no audio PID is configured, an audio entry
     * matches only if one of its ISO 639 descriptors holds this code, compared in lower case.
     */
    private String audioLanguage = null;
    /**
     * Program filter from configuration. A negative value accepts streams from every program,
     * while 0 or more accepts only PMTs with that program number.
     */
    private int programId = -1;
    private boolean verboseLog = false;
    
    private boolean pendingFlag = false;
    
    /**
     * Output tracks created on the first selection in parsePMT and added to the stream. Every
     * depacketized frame and codec config is written to these tracks rather than to the incoming
     * RTP track.
     */
    private RTPTrack audioTrack = null;
    private RTPTrack videoTrack = null;
    
    /**
     * Despite their names, both fields hold video PTS values. pcr is set from each video PES that
     * carries a PTS, and previousPcr keeps the PTS that opened the current frame, so a later PES
     * with the same PTS can be merged into that frame.
     */
    private long previousPcr = -1L;
    private long pcr = -1L;
    
    /**
     * Codec id of the selected audio stream. The value 10 is split into frames with ADTS header
     * parsing, 2 is split with MP3 header parsing, and any other value is written only as whole
     * PES payloads.
     */
    private int audioCodec = -1;
    /**
     * frameSize is the payload length declared by the open audio PES, and frameBytes counts the
     * bytes accepted for it. frameSize is -1 when no PES is open. Audio is written only when the
     * two values are equal.
     */
    private int frameSize = -1;
    private int frameBytes = 0;
    /**
     * Stays true until a complete PES is flushed while either the codec is not 10 or the audio
     * track already holds a codec config. While it is true, the buffered-mode write step is
     * skipped.
     */
    private boolean awaitingCodecConfig = true;
    /**
     * Timestamp of the current audio PES in track timescale units, built with a width of 33, which
     * matches the PTS and DTS field size.
     */
    private RolloverLong timestamp = new RolloverLong(33);
    /**
     * Reused for every audio frame. Its fragments are cleared before each frame is written and
     * again at the end of every flush.
     */
    private RTPPacket audioPacket = new RTPPacket();
    /**
     * Number of ADTS header bytes still to drop from the start of the PES payload before fragments
     * are added. It is 7, or 9 when the header is followed by a CRC.
     */
    private int headerSkip = 0;
    /**
     * ADTS sampling-rate and channel indexes of the last config that was stored. A value of -1
     * makes the first frame count as a config change.
     */
    private int aacRateIndex = -1;
    private int aacChannelIndex = -1;
    /**
     * Set when a new AAC config has been stored on audioTrack and must be written before the next
     * audio data.
     */
    private boolean codecConfigChanged = false;
    /**
     * Compares the PES length with the size of its first frame. 0 means unknown, 1 means the PES
     * holds more than one frame so it is copied into audioBuffer and split, and -1 means a single
     * frame whose payload is added directly as fragments.
     */
    private int sizeRelation = 0;
    
    /**
     * Selects how audio is emitted; both modes are traced in flushAudio. When false, each PES is
     * copied whole, prefixed with the leftover tail of the previous PES, and scanned for frames.
     */
    private boolean bufferFrames = true;
    
    /**
     * When true, each video PES start opens a frame at once. When false, the first packets of a
     * new frame are staged in pendingVideoBuffer until a start code is found in them.
     */
    private boolean syncTimecodes = true;
    
    /**
     * Number of consecutive PES starts with an unchanged PTS that have been merged into the
     * current frame. Once it exceeds maxSameTimecodeCount, the next start opens a new frame even
     * if its PTS is the same.
     */
    private int sameTimecodeCount = 0;
    private int maxSameTimecodeCount = 30;
    
    /**
     * True once a video frame has been opened. flushVideo is only called from the packet path
     * while this is set.
     */
    private boolean videoFrameStarted = false;
    
    /**
     * Staging area used when syncTimecodes is false. It holds the payload of at most two transport
     * packets, 368 bytes at most, inside a 1024-byte array. pendingVideoPcr holds the staged PTS
     * and pendingVideoPts holds the staged DTS. pendingVideoOffset records the PES payload length.
     */
    private byte pendingVideoBuffer[] = null;
    private int pendingVideoLength = 0;
    private int pendingVideoPackets = 0;
    private long pendingVideoPcr = 0L;
    private long pendingVideoPts = 0L;
    private int pendingVideoOffset = 0;
    
    /**
     * audioBuffer is a whole-PES copy, sized frameSize plus the leftover length. audioLeftover is
     * the unused tail from the previous PES when bufferFrames is false. maxFrameSize is the
     * largest frame written so far and caps how much tail is kept.
     */
    private byte[] audioBuffer = null;
    private byte[] audioLeftover = null;
    private int maxFrameSize = -1;
    
    /**
     * Limits the notice about RTP-wrapped input to a single log line per instance.
     */
    private boolean loggedTsFound = false;
    
    /**
     * Each counter holds the continuity value expected next, left unwrapped and compared modulo
     * 16. The Ok flags record whether the current PES arrived without gaps. All four are reset by
     * each flush.
     */
    private int audioContinuityCounter = -1;
    private boolean audioContinuityOk = true;
    private int videoContinuityCounter = -1;
    private boolean videoContinuityOk = true;
    /**
     * When true, a video frame with a continuity gap is dropped instead of written.
     */
    private boolean requireContinuity = false;
    private boolean logDrops = false;
	    
    /**
     * Codec id of the selected video stream. 7 goes through start-code conversion and SPS/PPS
     * config building, while 10 and 11 use the MPEG-4 and MPEG-2 helpers for config and packet
     * formatting.
     */
    private int videoCodec = -1;
    
	/**
	 * expectedPesLength is the declared payload length of the open video frame, summed over merged
	 * PES. receivedPesBytes counts what arrived. A positive expected length that differs from the
	 * received count causes the frame to be dropped. A length of 0, which comes from an unbounded
	 * video PES, turns the check off.
	 */
	private int expectedPesLength = -1;
	private int receivedPesBytes = 0;
    
    /**
     * True until a video codec config has been found and written. flushVideo discards every frame
     * that arrives before that happens.
     */
    private boolean codecConfigPending = true;
    		
	/**
	 * pesTimestamp is DTS when present, otherwise PTS. The presentation and decode copies plus
	 * their flags let flushVideo compute a composition offset when both are present.
	 */
	private RolloverLong pesTimestamp = new RolloverLong(33);
	private RolloverLong pesPresentationTimestamp = new RolloverLong(33);
	private boolean hasPresentationTimestamp = false;

    private RolloverLong pesDecodeTimestamp = new RolloverLong(33);
    private boolean hasDecodeTimestamp = false;

	private RTPPacket videoPacket = new RTPPacket();
	
    /**
     * Reset whenever a video frame starts and whenever one is flushed.
     */
    private int pesFragmentCount = 0;
    private PendingFragment pendingFragment = new PendingFragment();
    private RTPPacketFragment pendingPacketFragment = null;
    private int pendingFragmentCount = 0;
    private boolean hasPendingFragment = false;
    
    /**
     * Limit PMT log output to one line per stream PID and one line per program number.
     */
    private Set<Integer> loggedPids = new HashSet<Integer>();
    private Set<Integer> loggedPmtPids = new HashSet<Integer>();
    
    /**
     * Reset together with the fragment state at each video frame start and flush.
     */
    private List<TempChunk> tempChunks = new ArrayList<TempChunk>();
    private int tempChunkBytes = 0;
    
    private ITranscode transcoder = null;
    
    private int pendingOffset = -1;	
    
    /**
     * Position of the packet being parsed and the buffer it lives in, updated for each transport
     * packet.
     */
    private int lastPacketOffset = -1;
    private byte[] currentBuffer = null;
    private int currentBufferOffset = 0;
    
    /**
     * Used when adjustTimestamps is on for codec 7. Each frame is held in bufferedVideoPacket
     * until the next one arrives. lastOutputTimecode is the highest timecode written so far and
     * starts at -1.
     */
    private long lastVideoPts = -1L;
    private long lastAudioPts = -1L;
	private boolean adjustTimestamps = false;
	private RTPPacket bufferedVideoPacket = null;
	private long lastOutputTimecode = -1L;
    
	/**
	 * When true, parsePMT may pick a stream of type 0x86, and its sections are parsed and printed
	 * to standard output.
	 */
	private boolean scte35Enabled = false;
	
	private RolloverLong pcrRollover = new RolloverLong(33);
	
	private byte[] pendingCodecConfig = null;

	private int lastSequence = -1;
	private int unusedCounter = 0;

	/**
	 * First PMT stream of type 0x86 seen while scte35Enabled is set. It stays -1 until such a
	 * stream appears.
	 */
	private int scte35Pid = -1;
	
	/**
	 * Rate-limits warnings and errors raised from per-packet code paths.
	 */
	private WMSLoggingThrottle logThrottle = new WMSLoggingThrottle();

    /**
     * Created lazily and reused for every MP3 header probe. mp3HeaderBytes receives the 4 header
     * bytes copied for each check.
     */
    private MP3HeaderData mp3Header = null;
    private byte[] mp3HeaderBytes = null;
    
    /**
     * Partial PMT sections keyed by the PID they arrive on, for sections longer than one packet.
     * The PAT needs only a single holder because it arrives on PID 0 alone.
     */
    private Map<Integer,PMTHolder> pmtHolders = new HashMap<Integer,PMTHolder>();
    private PATHolder patHolder = null;
    
	/**
	 * Added to every parsed PTS and DTS. Because the field is static, setting it affects every
	 * instance in the process.
	 */
	public static long debugTSOffset = 0L;
	
	/**
	 * Prints the new offset to standard output and stores it for all instances. PES headers parsed
	 * afterwards are shifted by it.
	 */
	public static void setDebugTSOffset(long debugTSOffset)
	{
		System.out.println(Base64.insert("",-66-38)+debugTSOffset);
		RTPDePacketizerMPEGTS.debugTSOffset = debugTSOffset;
	}
    
	/**
	 * Sets the fixed packet types and default codecs, then reads overrides from properties.
	 * Several settings are read under two keys, and the second lookup uses the first result as its
	 * default, so the second key wins when both are present. Only non-default values are logged.
	 */
	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem depacketizerConfig)
	{
		super.init(rtpContext, depacketizerConfig);

		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(FileChunk.split(471/69,""));
				
		// Types 8 and 9 are the FLV audio and video tag types. Audio starts as codec 10 and video
		// as codec 7, and parsePMT replaces both with the selected stream's codec.
		audioPacket.setType(8);
		audioPacket.setCodec(10);
		audioPacket.setFrameType(15);
		audioPacket.setDebugLog(debugLog);

		videoPacket.setType(9);
		videoPacket.setCodec(7);
		videoPacket.setDebugLog(debugLog);
		
		bufferFrames = properties.getPropertyBoolean(FileChunk.split((-18)-(-36),""), bufferFrames);
		bufferFrames = properties.getPropertyBoolean(Base64.insert("",68+114), bufferFrames);

		syncTimecodes = properties.getPropertyBoolean(Base64.insert("",(-29)-(-40)), syncTimecodes);
		syncTimecodes = properties.getPropertyBoolean(Base64.insert("",29*49), syncTimecodes);

		adjustTimestamps = properties.getPropertyBoolean(FileChunk.split(91+35,""), adjustTimestamps);
		adjustTimestamps = properties.getPropertyBoolean(Base64.insert("",21*37), adjustTimestamps);
		
		scte35Enabled = properties.getPropertyBoolean(FileChunk.split(709/148,""), scte35Enabled);
		
		requireContinuity = properties.getPropertyBoolean(Base64.insert("",34+115), requireContinuity);
		
		logDrops = properties.getPropertyBoolean(Base64.insert("",7+94), logDrops);

		// Caps how many consecutive PES starts with the same PTS are merged into one video frame.
		maxSameTimecodeCount = properties.getPropertyInt(Base64.insert("",392/60),maxSameTimecodeCount);

		if (!bufferFrames)
			WMSLoggerFactory.getLogger(null).info(Base64.insert("",30+39)+bufferFrames);

		if (!syncTimecodes)
			WMSLoggerFactory.getLogger(null).info(FileChunk.split(1529/247,"")+syncTimecodes);

		if (adjustTimestamps)
			WMSLoggerFactory.getLogger(null).info(Base64.insert("",(-44)-(-11))+adjustTimestamps);

		if (requireContinuity)
			WMSLoggerFactory.getLogger(null).info(FileChunk.split(859/128,""));	

		if (logDrops)
			WMSLoggerFactory.getLogger(null).info(Base64.insert("",(-21)-(-8)));	
	}
	
	/**
	 * Scans STREAMTYPES_AUDIO row by row and returns the codec in the second column of the first
	 * row whose first column equals streamType. It returns -1 when no row matches, which parsePMT
	 * treats as not audio.
	 */
	protected int streamTypeToAudioCodec(int streamType)
	{
		for(int i=0;i<STREAMTYPES_AUDIO.length;i++)
		{
			int entry[] = STREAMTYPES_AUDIO[i];
			if (streamType==entry[0])
				return entry[1];
		}
		
		return -1;
	}

	/**
	 * Same row-by-row lookup over STREAMTYPES_VIDEO. A result of -1 means the stream type is not a
	 * known video type.
	 */
	protected int streamTypeToVideoCodec(int streamType)
	{
		for(int i=0;i<STREAMTYPES_VIDEO.length;i++)
		{
			int entry[] = STREAMTYPES_VIDEO[i];
			if (streamType==entry[0])
				return entry[1];
		}
		
		return -1;
	}

    /**
     * Accepts a track only when its sample type, lower-cased, starts with one of two fixed
     * prefixes. A null sample type is rejected.
     */
    public boolean canHandle(RTPTrack track)
    {
    	String sampleType = track.getSampleType();
        if (sampleType == null || (!sampleType.toLowerCase().startsWith(FileChunk.split(61*31,"")) && !sampleType.toLowerCase().startsWith(FileChunk.split((-43)-(-5),""))))
        	return false;

        return true;
    }

	/**
	 * Returns -1 unless a sync timecode is set and the RTCP handler reports that time sync is
	 * ready for this track. In that case the handler converts the sync timecode using the track's
	 * timescale.
	 */
	public long getAdjTimecode(RTPTrack track)
	{
		if (syncTimecode != -1 && rtcpHandler.isTimeSyncReady(track,syncTimecode))
			return rtcpHandler.convertTimeSyncTimecode(syncTimecode, track.getTimescale());
		return -1;
	}
	
    public void handleRTCPPacket(SocketAddress address, RTPTrack track, byte[] bytes, int offset, int length)
    {
    }
    
    public void shutdown(RTPTrack track)
    {
    }

    /**
     * Must run before packets arrive, because parsePMT depends on the PID, program and language
     * values copied here. It also registers this object as the timecode source for RTCP events and
     * hooks the application instance handler.
     */
    public void startup(RTPTrack track)
    {
    	waitForFirstEnd = track.isWaitForFirstEnd();
    	
        rtcpEventHandler.setTimecodeProvider(this);
        rtcpHandler.addEventListener(rtcpEventHandler);
        setupAppInstanceRTCPEventHandler(this, rtcpHandler, track);

        RTPStream stream = track.getRTPStream();
        configuredAudioPid = stream.getMPEGTSAudioPID();
        configuredVideoPid = stream.getMPEGTSVideoPID();
        programId = stream.getMPEGTSProgramID();
        audioLanguage = stream.getMPEGTSAudioLanguage();
    }

	/**
	 * Reads len/4 entries of four bytes, each a 16-bit program number and a PID masked to 13 bits,
	 * and ignores a trailing remainder under 4 bytes. len excludes the section header and CRC. For
	 * example, entry bytes 00 01 E1 00 give program 1 and PID 0x100. An exception is logged, and
	 * entries read before it are kept.
	 */
	public void parsePAT(RTPTrack track,byte buffer[], int offset, int len)
	{	
		try
		{
			int buffOffset = 0;
			int numPrograms = len / 4;
	        for(int i=0;i<numPrograms;i++)
	        {
	        	int programNumber = BufferUtils.byteArrayToInt(buffer,offset+buffOffset,2);
	        	buffOffset += 2;
	        	int pmtPid = BufferUtils.byteArrayToInt(buffer,offset+buffOffset,2) & 0x01fff;
	        	buffOffset += 2;
	        	
	        	// Program number 0 names a network PID rather than a PMT, so it is stored apart
	        	// and not parsed as a PMT.
	        	if (programNumber == 0)
	        		patPid = pmtPid;
	        	else
	        		pmtPids.add(new Integer(pmtPid));
	        	
	        	if (verboseLog)
	        	{
	        		System.out.println(Base64.insert("", 155/38) + programNumber);
	        		System.out.println(Base64.insert("", 17*47) + Integer.toHexString(pmtPid));
	        	}
	        }
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.insert("",57*3) + e.toString());
		}
	}
	
	/**
	 * Accumulates a PMT section that spans several transport packets. bytes is sized to the
	 * expected table length, filled counts the bytes copied, continuityCounter is the value the
	 * next packet must carry, and pid holds the program number later passed to parsePMT.
	 */
	class PMTHolder
	{
		private byte[] bytes = null;
		private int filled = 0;
		private int continuityCounter = -1;
		private int pid = 0;
	}

	/**
	 * Accumulates a PAT that spans packets, using the same fill and continuity rules as PMTHolder.
	 */
	class PATHolder
	{
		private byte[] bytes = null;
		private int filled = 0;
		private int continuityCounter = -1;
	}

	/**
	 * Result of splice_time: the decoded 33-bit PTS and length, the number of bytes consumed,
	 * which is 5 when a time is present and 1 otherwise.
	 */
	class SpliceTime
	{
		boolean timeSpecified = false;
		long pts = 0L;
		int length = 0;		// number of bytes

		@Override
		public String toString()
		{
			return Base64.insert("",616/152)+pts;
		}
	}
	
	/**
	 * One splice descriptor: tag, length, 32-bit identifier, any remaining private bytes, and
	 * totalLength, the bytes consumed including the two-byte tag and length prefix. When
	 * descriptorLength is 4 or less, totalLength is 6 whatever the declared length.
	 */
	class SpliceDescriptor
	{
		int descriptorTag = 0;
		int descriptorLength = 0;
		long identifier = 0L;
		byte[] privateBytes = null;
		int totalLength = 0;

		@Override
		public String toString()
		{
			return Base64.insert("",59+55)+descriptorTag+FileChunk.split(71+41,"")+descriptorLength+FileChunk.split(6+118,"")+identifier+FileChunk.split(29*7,"")+
					(privateBytes == null ? FileChunk.split(49*35,"") : DebugUtils.formatBytesShort(privateBytes));
		}
	}

	/**
	 * Walks the elementary-stream loop of one PMT. Each entry gives a stream type, a 13-bit PID
	 * and an ES info length, and any ISO 639 codes are gathered from its descriptors. If the
	 * program passes the filter, the entry may become the selected audio or video PID. The first
	 * selection creates the output track, copies track info from a matching regular track and sets
	 * the packet codec. len covers only the ES loop. An exception is logged and ends the walk.
	 */
	public void parsePMT(RTPTrack track, int programId, byte buffer[], int offset, int len)
	{	
		try
		{
			int buffOffset = 0;
			
			int audioPid = -1;
			int videoPid = -1;
			
	        // The body runs at least once, so len must cover at least one 5-byte entry header.
	        // Each pass consumes 5 bytes plus the ES info length.
	        do
	        {
	        	int streamType = 0xff&buffer[offset+buffOffset];
	        	buffOffset++;
	        	
	        	int streamPid = BufferUtils.byteArrayToInt(buffer,offset+buffOffset,2) & 0x01fff;
	        	buffOffset += 2;
	        	
	        	// Only the low 10 bits carry the ES info length.
	        	int esInfoLength = BufferUtils.byteArrayToInt(buffer,offset+buffOffset,2) & 0x3ff;
	        	buffOffset += 2;
	        	
	    		Set<String> audioLanguageSet = new HashSet<String>();
	        	String audioLanguagesStr = "";
	        	
	        	// Each descriptor is a tag byte, a length byte and a body. The loop stops when
	        	// fewer than 2 bytes remain for a header or when the next descriptor would start
	        	// at or past the end of the info block.
	        	if (esInfoLength > 0)
	        	{
	    			int esDescOffset = 0;
	    			while(esDescOffset+2<=esInfoLength)
	    			{
	    				int descriptorTag = 0xff&buffer[offset+buffOffset+esDescOffset];
	    				esDescOffset++;
	    				int descriptorLength = 0xff&buffer[offset+buffOffset+esDescOffset];
	    				esDescOffset++;
	    				// ISO 639 language descriptor
	    				if (descriptorTag == 10 && descriptorLength>=3)
	    				{
	    	    			// Takes the three code bytes as a string in the default charset and
	    	    			// lower-cases it. If reading fails, the code is left out.
	    	    			String languageStr = null;
	        				try {languageStr = new String(buffer,offset+buffOffset+esDescOffset,3);} catch(Exception e) {}
	        				if (languageStr != null)
	        				{
	        					languageStr = languageStr.toLowerCase();
	        					audioLanguageSet.add(languageStr);
	        					if (audioLanguagesStr.length() > 0)
	        						audioLanguagesStr += "";
	        					audioLanguagesStr += languageStr;
	        				}
	    				}
	    				
	    				esDescOffset += descriptorLength;
	    				if (esDescOffset >= esInfoLength)
	    					break;
	    			}
	        		
	        		// Skips the whole ES info block by its declared length, even if the descriptor
	        		// loop stopped early.
	        		buffOffset += esInfoLength;
	        	}
	        	
	    		// With no language descriptor, a fixed placeholder stands in; it is used only in
	    		// log text.
	    		if (audioLanguagesStr.length() <= 0)
	    			audioLanguagesStr = FileChunk.split(859/191,"");
	    		
	        	if (debugLog)
	        		WMSLoggerFactory.getLogger(null).info(Base64.insert("",-16-6) + Integer.toHexString(streamPid) + FileChunk.split(784/182,"") + Integer.toHexString(streamType) + Base64.insert("",72+77)+audioLanguagesStr);
	        	
	        	boolean pidMatch = false;
	        	// A negative configured program accepts every PMT. Otherwise only the PMT whose
	        	// program number matches contributes selections, although every entry is still
	        	// read.
	        	if (this.programId < 0 || this.programId == programId)
	        		pidMatch = true;
	        	
	        	Integer programIdInt = new Integer(programId);
	        	Integer streamPidInt = new Integer(streamPid);
	        	
	        	// Logs once per program number whether its streams are accepted.
	        	if (!loggedPmtPids.contains(programIdInt))
	        	{
        			WMSLoggerFactory.getLogger(null).info(Base64.insert("", 27*57)+(pidMatch ? Base64.insert("",795/201) : FileChunk.split(39*57,""))+Base64.insert("",10-9)+
	        				Integer.toHexString(programId) + FileChunk.split(21*51,"")+(this.programId >= 0 ? FileChunk.split(3*43,"")+Integer.toHexString(this.programId) : FileChunk.split(75+88,"")) + "");
	        		loggedPmtPids.add(programIdInt);
	        	}
        		
	        	if (pidMatch)
	        	{
	        		int audioCodec = streamTypeToAudioCodec(streamType);
	        		int videoCodec = streamTypeToVideoCodec(streamType);
	        		// Audio matching is tried in order. A configured PID must match exactly.
	        		// Otherwise a configured language must appear in this entry's codes. Otherwise
	        		// the first audio entry of this section wins, because the local audioPid
	        		// resets on every call.
	        		if (audioCodec >= 0)	// audio stream
	        		{
	        			boolean audioMatch = false;
	        			if (configuredAudioPid >= 0)
	        			{
	        				if (configuredAudioPid == streamPid)
	        					audioMatch = true;
	        			}
	        			else if (this.audioLanguage != null)
	        			{
	        				if (audioLanguageSet.contains(this.audioLanguage.toLowerCase()))
	        					audioMatch = true;
	        			}
	        			else if (audioPid < 0)
	        			{
	        				audioMatch = true;
	        				audioPid = streamPid;
	        			}
	        			
	        			if (audioMatch)
	        			{
	        				// With a program filter set, a different matching PID takes over the
	        				// selection. The stream's stored audio PID is updated and
	        				// selectedAudioPid moves to this entry, while audioCodec and
	        				// audioTrack keep their values from the first selection.
	        				if (this.programId >= 0 && (selectedAudioPid >= 0 && selectedAudioPid != streamPid))
	        				{
			        			WMSLoggerFactory.getLogger(null).info(Base64.insert("",494/105)+Integer.toHexString(programId)+Base64.insert("",44-(-4))+Integer.toHexString(streamPid) +
			        					FileChunk.split(64+35,"") + (configuredAudioPid >= 0 ? Base64.insert("",-76+101) + Integer.toHexString(configuredAudioPid) : (this.audioLanguage != null ? Base64.insert("",63+112)+this.audioLanguage : Base64.insert("",(-11)-(-14)))) +
			        					Base64.insert("",3*31) + FLVUtils.audioCodecToString(audioCodec) + "" + streamType+FileChunk.split(27*11,"")+audioLanguagesStr);
	        					track.getStream().setMPEGTSAudioPID(selectedAudioPid);
	        					selectedAudioPid = streamPid;
	        				}
	        				else if (selectedAudioPid == -1)
	        				{
			        			loggedPids.add(streamPidInt);
			        			WMSLoggerFactory.getLogger(null).info(FileChunk.split((-10)-(-7),"")+Integer.toHexString(programId)+Base64.insert("",123+36)+Integer.toHexString(streamPid) +
			        					Base64.insert("",21*17) + (configuredAudioPid >= 0 ? Base64.insert("",61*5) + Integer.toHexString(configuredAudioPid) : (this.audioLanguage != null ? FileChunk.split((-27)-(-35),"")+this.audioLanguage : FileChunk.split(27*21,""))) +
			        					Base64.insert("",24+58) + FLVUtils.audioCodecToString(audioCodec) + "" + streamType+FileChunk.split(3-56,"")+audioLanguagesStr);
			        				
	        					// First selection: remember the codec and PID, then create the
	        					// audio output track on the same stream as the incoming track.
	        					this.audioCodec = audioCodec;
	        					track.getStream().setMPEGTSAudioPID(selectedAudioPid);
	        					selectedAudioPid = streamPid;
	        					
	        					// create audio track
	        					this.audioTrack = new RTPTrack(Base64.insert("",15*13));
	        					
	        					track.getStream().addTrackInternal(audioTrack);
	        					audioTrack.setStream(track.getStream());

	        					audioTrack.setTrackType(8);
	        					setAudioCodecId(track,this.audioCodec);

	        					audioPacket.setCodec(this.audioCodec);

	        					// copy any track info from regular audio track
	        					RTPTrack regTrack = track.getStream().getTrack(FileChunk.split(90+98,""));
	        					// Copies every track info entry from the stream's regular audio
	        					// track, if one exists, and lets the new track pull a codec config
	        					// from that info.
	        					if (regTrack != null)
	        					{
	        						for(String key : regTrack.getTrackInfoKeys())
	        						{
	        							String value = regTrack.getTrackInfo(key);
	        							audioTrack.addTrackInfo(key, value);
	        						}
	        						audioTrack.extractCodecConfigFromTrackInfo();
	        					}
	        				}
	        			}
			        	
	        			// Logs each PID once whether or not it was chosen. A PID that was just
	        			// selected is already in loggedPids and is not logged again here.
	        			if (!loggedPids.contains(streamPidInt))
	        			{
	        				WMSLoggerFactory.getLogger(null).info(Base64.insert("",611/108)+Integer.toHexString(programId)+Base64.insert("",11-(-64))+Integer.toHexString(streamPid) +
	        						FileChunk.split(43+19,"") + (configuredAudioPid >= 0 ? Base64.insert("",(-16)-(-46)) + Integer.toHexString(configuredAudioPid) : (this.audioLanguage != null ? FileChunk.split(13-(-38),"")+this.audioLanguage : FileChunk.split(730/170,""))) +
	        						Base64.insert("",1599/252) + FLVUtils.audioCodecToString(audioCodec) + "" + streamType+Base64.insert("",(-14)-(-57))+audioLanguagesStr);
	        				loggedPids.add(streamPidInt);
	        			}
	        		}
	        		else if (videoCodec >= 0)	// video stream
	        		{
	        			// Video matching uses only a configured PID or the first video entry of
	        			// this section. The language setting does not affect video.
	        			boolean videoMatch = false;
	        			if (configuredVideoPid >= 0)
	        			{
	        				if (configuredVideoPid == streamPid)
	        					videoMatch = true;
	        			}
	        			else if (videoPid < 0)
	        			{
	        				videoMatch = true;
	        				videoPid = streamPid;
	        			}
	        			
	        			if (videoMatch)
	        			{
	        				// With a program filter set, a different matching PID takes over the
	        				// selection. Only the stored and selected PIDs change; videoCodec and
	        				// videoTrack stay as first set.
	        				if (this.programId >= 0 && (selectedVideoPid >= 0 && selectedVideoPid != streamPid))
	        				{
			        			WMSLoggerFactory.getLogger(null).info(Base64.insert("",381/98)+Integer.toHexString(programId)+FileChunk.split(38+34,"")+Integer.toHexString(streamPid) +
			        					FileChunk.split((-31)-13,"") + (configuredVideoPid >= 0 ? Base64.insert("",781/153) + Integer.toHexString(configuredVideoPid) : FileChunk.split((-34)-40,"")) +
			        					FileChunk.split((-38)-(-6),"") + FLVUtils.videoCodecToString(videoCodec) + "" + streamType);
		        				track.getStream().setMPEGTSVideoPID(selectedVideoPid);
			        			selectedVideoPid = streamPid;
	        				}
	        				else if (selectedVideoPid == -1)
	        				{
			        			WMSLoggerFactory.getLogger(null).info(FileChunk.split(833/125,"")+Integer.toHexString(programId)+FileChunk.split(1539/234,"")+Integer.toHexString(streamPid) +
			        					Base64.insert("",37*9) + (configuredVideoPid >= 0 ? FileChunk.split(45*33,"") + Integer.toHexString(configuredVideoPid) : Base64.insert("",874/218)) +
			        					FileChunk.split(22+5,"") + FLVUtils.videoCodecToString(videoCodec) + "" + streamType);
	        					loggedPids.add(streamPidInt);
	        					// First selection: remember the codec and PID, then create the
	        					// video output track and copy track info from the regular video
	        					// track, if it exists.
	        					this.videoCodec = videoCodec;
	        					track.getStream().setMPEGTSVideoPID(selectedVideoPid);
			        			selectedVideoPid = streamPid;
	        					
	        					// create video track
	        					this.videoTrack = new RTPTrack(FileChunk.split(49-8,""));
	        					
	        					track.getStream().addTrackInternal(this.videoTrack);
	        					this.videoTrack.setStream(track.getStream());

	        					this.videoTrack.setTrackType(9);
	        					setVideoCodecId(track,this.videoCodec);

	        					this.videoPacket.setCodec(this.videoCodec);
	        					
	        					// copy any track info from regular video track
	        					RTPTrack regTrack = track.getStream().getTrack(Base64.insert("",(-14)-(-44)));
	        					if (regTrack != null)
	        					{
	        						for(String key : regTrack.getTrackInfoKeys())
	        						{
	        							String value = regTrack.getTrackInfo(key);
	        							this.videoTrack.addTrackInfo(key, value);
	        						}
	        						this.videoTrack.extractCodecConfigFromTrackInfo();
	        					}
	        				}
	        			}
			        	
	        			if (!loggedPids.contains(streamPidInt))
	        			{
	        				WMSLoggerFactory.getLogger(null).info(FileChunk.split(15-(-11),"")+Integer.toHexString(programId)+Base64.insert("",946/236)+Integer.toHexString(streamPid) +
	        						Base64.insert("",47-50) + (configuredVideoPid >= 0 ? FileChunk.split(2-(-23),"") + Integer.toHexString(configuredVideoPid) : FileChunk.split(798/138,"")) +
	        						FileChunk.split((-8)-19,"") + FLVUtils.videoCodecToString(videoCodec) + "" + streamType);
	        				loggedPids.add(streamPidInt);
	        			}
	        		}
	        		else if (scte35Enabled && streamType == 0x86)
	        		{
	        			// Type 0x86 is the stream type used for SCTE 35 sections. Only the first
	        			// such PID is kept.
	        			if (!loggedPids.contains(streamPidInt))
	        			{
	        				WMSLoggerFactory.getLogger(null).info(FileChunk.split(61+6,"")+Integer.toHexString(programId)+Base64.insert("",59*21)+Integer.toHexString(streamPid) +
	        						Base64.insert("",(-51)-33) + streamType);
	        				loggedPids.add(streamPidInt);
	        			}
	        			
	        			if (scte35Pid == -1)
	        				scte35Pid = streamPid;
	        		}
	        		else
	        		{
	        			// Entries that are neither a known audio or video type nor SCTE 35 are
	        			// only logged once and are never depacketized.
	        			if (!loggedPids.contains(streamPidInt))
	        			{
	        				WMSLoggerFactory.getLogger(null).info(Base64.insert("",709/165)+Integer.toHexString(programId)+Base64.insert("",43*23)+Integer.toHexString(streamPid) +
	        						Base64.insert("",60-(-46)) + streamType);
	        				loggedPids.add(streamPidInt);
	        			}
	        		}
	        	}
	        } while(buffOffset<len);
			
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.insert("",-44-(-55))+e.toString());
		}
	}

	public void handleRTPPacket(SocketAddress address, RTPTrack track, byte[] bytes, int offset, int length)
	{
		// transport stream wrapped in RTP: strip the RTP header before parsing
		if (bytes[offset] != TS_SYNCBYTE && length >= 200 && bytes[offset+TS_RTPHEADER] == TS_SYNCBYTE)
		{
			// RTP detection requires three things: byte 0 is not the sync byte, the datagram is at
			// least 200 bytes, and byte 12 is the sync byte. Padding and header extensions are
			// then removed. For example, a 1328-byte packet with a plain 12-byte header leaves
			// 1316 bytes, which is seven transport packets.
			int unpaddedLength = removeRTPPadding(bytes, offset, length);
			int headerLength = skipRTPExtensions(bytes, offset, unpaddedLength, TS_RTPHEADER);
			offset += headerLength;
			length = unpaddedLength - headerLength;
			
			if (!loggedTsFound)
			{
				WMSLoggerFactory.getLogger(null).info(Base64.insert("",63+125));
				loggedTsFound = true;
			}
		}
		
		handleRTPPacketInner(address, track, bytes, offset, length);
	}
	
	/**
	 * If the top bit of the first byte is set, the low bit of that byte followed by four more
	 * bytes forms a 33-bit PTS, and 5 bytes are consumed. For example, FF 00 00 00 10 gives
	 * 0x100000010. Otherwise only the flag byte is consumed.
	 */
	protected SpliceTime splice_time(byte[] buff, int bufferOffset)
	{
		SpliceTime ret = new SpliceTime();
		int offset = 0;
		int timeSpecifiedFlag = (buff[bufferOffset+offset]&0x80)==0x80 ? 1 : 0;
		if (timeSpecifiedFlag != 0)
		{
			ret.pts = (buff[bufferOffset+offset]&0x01);
			offset++;
			ret.pts <<= 8;
			ret.pts += (buff[bufferOffset+offset]&0xff);
			offset++;
			ret.pts <<= 8;
			ret.pts += (buff[bufferOffset+offset]&0xff);
			offset++;
			ret.pts <<= 8;
			ret.pts += (buff[bufferOffset+offset]&0xff);
			offset++;
			ret.pts <<= 8;
			ret.pts += (buff[bufferOffset+offset]&0xff);
			offset++;
		}
		else
		{
			offset++;
		}
		ret.length = offset;
		return ret;
	}

	/**
	 * Reads a tag, a length and a 4-byte big-endian identifier, then copies descriptorLength-4
	 * private bytes. The caller must make sure at least 6 bytes exist. A failed copy leaves the
	 * private array zero-filled but still advances past it.
	 */
	protected SpliceDescriptor splice_descriptor(byte[] buff, int bufferOffset)
	{
		SpliceDescriptor ret = new SpliceDescriptor();
		int offset = 0;
		ret.descriptorTag = 0xff&buff[bufferOffset+offset];
		offset++;
		ret.descriptorLength = 0xff&buff[bufferOffset+offset];
		offset++;
		ret.identifier = 0xff&buff[bufferOffset+offset];
		offset++;
		ret.identifier <<= 8;
		ret.identifier += (0xff&buff[bufferOffset+offset]);
		offset++;
		ret.identifier <<= 8;
		ret.identifier += (0xff&buff[bufferOffset+offset]);
		offset++;
		ret.identifier <<= 8;
		ret.identifier += (0xff&buff[bufferOffset+offset]);
		offset++;

		if (ret.descriptorLength > 4)
		{
			ret.privateBytes = new byte[ret.descriptorLength-4];
			try { System.arraycopy(buff, bufferOffset+offset, ret.privateBytes, 0, ret.descriptorLength-4); } catch(Exception e) {}
			offset += ret.descriptorLength-4;
		}
		
		ret.totalLength = offset;
		
		return ret;
	}

	/**
	 * Walks buff from bufferOffset in 188-byte steps. For each packet it decodes the header, reads
	 * flags, PCR and OPCR from the adaptation field and skips the rest of that field. The payload
	 * then goes by PID to PAT, PMT, SCTE 35 or the selected audio and video PES handling. Bytes
	 * after the last whole packet are not parsed, and a throttled warning reports any length that
	 * is not an exact multiple of 188.
	 */
	protected void handleRTPPacketInner(SocketAddress address, RTPTrack track, byte[] buff, int bufferOffset, int len)
	{
		int packetStart = 0;
		
		while(packetStart+TS_PACKETLEN <= len)
		{
			int offset = 0;
    		lastPacketOffset = packetStart+offset;
    		currentBuffer = buff;
            currentBufferOffset = bufferOffset;
            
	        // A packet without the sync byte is skipped whole, and the next attempt is exactly 188
	        // bytes later; there is no search for the next sync byte.
	        byte sync = buff[bufferOffset+packetStart+offset];
	        offset++;
	        
	        if (sync != TS_SYNCBYTE)
	        {
	            if (logThrottle.doLog())
	            	WMSLoggerFactory.getLogger(null).warn(FileChunk.split(23*11,"")+Integer.toHexString(0xff&sync));
	        }
	        else
	        {
		        boolean transportErrorIndicator = (buff[bufferOffset+packetStart+offset]&0x80)==0x80 ? true : false;
		        boolean startIndicator = (buff[bufferOffset+packetStart+offset]&0x40)==0x40 ? true : false;
		        boolean transportPriority = (buff[bufferOffset+packetStart+offset]&0x20)==0x20 ? true : false;
		        // The PID spans the low 5 bits of byte 1 and all of byte 2. For example, bytes 41
		        // 00 give the start indicator set and PID 0x100.
		        int pid = (buff[bufferOffset+packetStart+offset]&0x1f)<<8;
		        offset++;
		        pid += (buff[bufferOffset+packetStart+offset]&0xff);
		        Integer pidInt = new Integer(pid);
		        offset++;
		        // Scrambling control, adaptation control and the continuity counter share one
		        // byte. The masks applied after each shift remove sign-extended bits.
		        int scramblingControl = (buff[bufferOffset+packetStart+offset]>>6)&0x03;
		        int adaptationFieldControl = (buff[bufferOffset+packetStart+offset]>>4)&0x03;
		        int continuityCounter = (buff[bufferOffset+packetStart+offset]&0x0f);
		        offset++;
		        
		        if (verboseLog) {
		        	System.out.println(Base64.insert("",36-(-63))+Integer.toHexString(pid));
					System.out.println(FileChunk.split(35*5,"")+Integer.toHexString(sync));
		        	System.out.println(FileChunk.split(202/45,"")+transportErrorIndicator);
		        	System.out.println(FileChunk.split(1361/198,"")+startIndicator);
		        	System.out.println(Base64.insert("",427/62)+transportPriority);
		        	System.out.println(Base64.insert("",19*9)+scramblingControl);
		        	System.out.println(Base64.insert("",35-33)+adaptationFieldControl);
		        	System.out.println(FileChunk.split(347/78,"")+continuityCounter);
		        }
	    		
	    		// Control value 0 is reserved. It is only logged, and because neither bit is set,
	    		// no adaptation field or payload is processed.
	    		if (adaptationFieldControl == 0)
	    		{
	    			if (logThrottle.doLog())
	    				WMSLoggerFactory.getLogger(null).warn(Base64.insert("",-43-21));
	    		}

	    		if ((adaptationFieldControl & 0x02) == 0x02)
	    		{
	    			int adaptationFieldLength = 0xff & buff[bufferOffset+packetStart+offset];
	    			offset++;
	    			int adaptationFieldEnd = offset+adaptationFieldLength;
	    			
	    			// A length that reaches past the packet end sets offset to 188, so the payload
	    			// step below is skipped for this packet.
	    			if (adaptationFieldEnd > TS_PACKETLEN)
	    			{
	    				offset = TS_PACKETLEN;
	    			}
	    			else if (adaptationFieldLength > 0)
	    			{
	        			int adaptPos = offset;
	    				if (verboseLog)
	    					System.out.println(Base64.insert("",939/191)+adaptationFieldLength+Base64.insert("",52+119)+DebugUtils.formatBytes(buff, bufferOffset+packetStart+offset, adaptationFieldLength));
	    				
	    				int adaptFlags = 0xff&buff[bufferOffset+packetStart+offset];
	    				
	    				boolean discontinuityIndicator = (buff[bufferOffset+packetStart+offset]&0x80)==0x80 ? true : false;
	    				boolean randomAccessIndicator = (buff[bufferOffset+packetStart+offset]&0x40)==0x40 ? true : false;
	    				boolean elementaryStreamPriorityIndicator = (buff[bufferOffset+packetStart+offset]&0x20)==0x20 ? true : false;
	    				boolean pcrFlag = (buff[bufferOffset+packetStart+offset]&0x10)==0x10 ? true : false;
	    				boolean opcrFlag = (buff[bufferOffset+packetStart+offset]&0x08)==0x08 ? true : false;
	    				boolean splicingPointFlag = (buff[bufferOffset+packetStart+offset]&0x04)==0x04 ? true : false;
	    				boolean transportPrivateDataFlag = (buff[bufferOffset+packetStart+offset]&0x02)==0x02 ? true : false;
	    				boolean adaptationFieldExtensionFlag = (buff[bufferOffset+packetStart+offset]&0x01)==0x01 ? true : false;
	    	    		long programClockReferenceBase = 0;
	    	    		long programClockReferenceExtension = 0;
	    	    		long originalProgramClockReferenceBase = 0;
	    	    		long originalProgramClockReferenceExtension = 0;
	    				offset++;
	    				
	    		        if (verboseLog) {
	    		        	System.out.println(Base64.insert("",18-31)+adaptationFieldLength);
	    		        	System.out.println(FileChunk.split(101-45,"")+Integer.toHexString(adaptFlags));
	    					System.out.println(FileChunk.split(33-46,"")+discontinuityIndicator);
	    		        	System.out.println(FileChunk.split(37*57,"")+randomAccessIndicator);
	    		        	System.out.println(Base64.insert("",5-(-41))+elementaryStreamPriorityIndicator);
	    		        	System.out.println(FileChunk.split((-16)-8,"")+pcrFlag);
	    		        	System.out.println(Base64.insert("",220/46)+opcrFlag);
	    		        	System.out.println(Base64.insert("",(-5)-(-60))+splicingPointFlag);
	    		        	System.out.println(FileChunk.split(722/182,"")+transportPrivateDataFlag);
	    		        	System.out.println(Base64.insert("",8-(-15))+adaptationFieldExtensionFlag);
	    		        }
	        			
	        			// The PCR takes 6 bytes. Its 33-bit base is the top of the first 5 bytes,
	        			// a 40-bit read shifted right by 7. Its 9-bit extension is the low bit of
	        			// byte 4 plus byte 5, so offset advances only 4 before the 2-byte read.
	        			// The value is shown only in verbose output and does not set the pcr
	        			// field.
	        			if (pcrFlag && offset+6 <= adaptationFieldEnd)
	        			{
	        				int temp = bufferOffset+packetStart+offset;
	        				programClockReferenceBase = BufferUtils.byteArrayToLong(buff, bufferOffset+packetStart+offset, 5);
	        				programClockReferenceBase >>= 7;
	        				offset += 4;
	        				
	        				programClockReferenceExtension = BufferUtils.byteArrayToLong(buff, bufferOffset+packetStart+offset, 2) & 0x1ff;
	        				offset += 2;
	    				}
	    				
	    				if (opcrFlag && offset+6 <= adaptationFieldEnd)
	    				{
	    					originalProgramClockReferenceBase = BufferUtils.byteArrayToLong(buff, bufferOffset+packetStart+offset, 5);
	    					originalProgramClockReferenceBase >>= 7;
	        				offset += 4;
	    					
	    					originalProgramClockReferenceExtension = BufferUtils.byteArrayToLong(buff, bufferOffset+packetStart+offset, 2)&0x1ff;
	    					offset += 2;
	    				}
	        			
	        			if (verboseLog) {
	        				System.out.println(Base64.insert("",341/55)+programClockReferenceBase);
	        				System.out.println(FileChunk.split(9-(-9),"")+programClockReferenceExtension);

	        				System.out.println(Base64.insert("",650/145)+originalProgramClockReferenceBase);
	        				System.out.println(Base64.insert("",23*49)+originalProgramClockReferenceExtension);
	        			}
	    				
	        			int spliceCountdown = 0;
	    				// The optional fields are read in the order their flags appear, and each
	    				// read is skipped once offset reaches the end of the adaptation field.
	    				if (splicingPointFlag && offset < adaptationFieldEnd)
	    				{
	    					spliceCountdown = 0xff&buff[bufferOffset+packetStart+offset];
	    					offset++;
	    				}
	    				
	    				if (verboseLog)
	    					System.out.println(FileChunk.split((-7)-38,"")+spliceCountdown);

	    				byte[] transportPrivateData = null;
	    				// The first byte gives the length of the private data that follows. A
	    				// failed copy leaves zeros but still advances offset.
	    				if (transportPrivateDataFlag && offset < adaptationFieldEnd)
	    				{
	    	    			int transportPrivateDataLength = 0xff&buff[bufferOffset+packetStart+offset];
	    	    			offset++;
	    	    			transportPrivateData = new byte[transportPrivateDataLength];
	    	    			try { System.arraycopy(buff, bufferOffset+packetStart+offset, transportPrivateData, 0, transportPrivateDataLength); } catch(Exception e) {}
	        				offset += transportPrivateDataLength;
	    				}
	        			
	    				if (verboseLog && transportPrivateData != null)
	    					System.out.println(Base64.insert("",23*23) + transportPrivateData.length+FileChunk.split(647/150,"")+DebugUtils.formatBytesShort(transportPrivateData));
	    				
	    				// Only the extension's length byte is read here. offset is reset to the
	    				// end of the adaptation field just below anyway.
	    				if (adaptationFieldExtensionFlag && offset < adaptationFieldEnd)
	    				{
	    					int adaptationExtensionFieldLength = 0xff&buff[bufferOffset+packetStart+offset];
	    					offset++;
	    					int extensionEnd = offset+adaptationExtensionFieldLength;
	    				}

						// Jumps to the end of the adaptation field no matter which optional fields
						// were read, which also skips stuffing bytes.
						offset = adaptPos+adaptationFieldLength;
	    			}
	    		}
	    		
		        // Payload is processed only when the payload bit is set and bytes remain after the
		        // adaptation field.
		        if ((adaptationFieldControl & 0x01) == 0x01 && offset < TS_PACKETLEN)
		        {
			        if (pid == 0)
			        {
			        	if (verboseLog)
			        		System.out.println(FileChunk.split(39*41,""));
			        	
			        	// Continuation packet. It is appended to patHolder only if its continuity
			        	// counter is the expected one; otherwise the partial PAT is dropped. The
			        	// copy is capped at the space left in the holder, and the PAT is parsed as
			        	// soon as the holder is full.
			        	if (!startIndicator)
			        	{
			        		if (patHolder != null)
			        		{
			        			int chunkRemaining = TS_PACKETLEN-offset;
			        			if (chunkRemaining <= 0 || patHolder.continuityCounter != continuityCounter)
			        			{
			        				patHolder = null;
			        			}
			        			else
			        			{
			        				if (patHolder.filled+chunkRemaining > patHolder.bytes.length)
			        					chunkRemaining = patHolder.bytes.length - patHolder.filled;
			        				try { System.arraycopy(buff, bufferOffset+packetStart+offset, patHolder.bytes, patHolder.filled, chunkRemaining); } catch(Exception e) {}
			        				patHolder.filled += chunkRemaining;
			        				patHolder.continuityCounter = (continuityCounter+1)%16;
			        				
			        				if (patHolder.filled >= patHolder.bytes.length)
			        				{
			        					parsePAT(track, patHolder.bytes, 0, patHolder.bytes.length);
			        					patHolder = null;
			        				}
			        			}
			        		}
			        	}
			        	else if (offset+1+(0xff&buff[bufferOffset+packetStart+offset])+8 > TS_PACKETLEN)
			        	{
			        		// A start packet whose pointer field plus 8 section header bytes would
			        		// run past the packet drops any partial PAT and is ignored.
			        		patHolder = null;
			        	}
			        	else
			        	{
			        		// The pointer field gives the number of bytes before the section
			        		// starts, which are skipped.
			        		int pointerField = 0xff&buff[bufferOffset+packetStart+offset];
			        		offset++;
			        		offset += pointerField;
			        		
			        		int tableId = 0xff&buff[bufferOffset+packetStart+offset];
			        		offset++;
			        		
			        		boolean sectionSyntaxIndicator = (buff[bufferOffset+packetStart+offset]&0x80)==0x80 ? true : false;
			        		int programSectionLength = (buff[bufferOffset+packetStart+offset]&0x0f)<<8;
			        		offset++;
			        		programSectionLength += (buff[bufferOffset+packetStart+offset]&0xff);
			        		offset++;

			        		int transportStreamId = BufferUtils.byteArrayToInt(buff,bufferOffset+packetStart+offset,2);
			        		offset += 2;
			        		
			        		int patVersionNumber = (buff[bufferOffset+packetStart+offset]>>1)&0x1f;
			        		boolean patCurrentNextIndicator = (buff[bufferOffset+packetStart+offset]&0x01)==0x01 ? true : false;
			        		offset++;
			        		
			        		int sectionNumber = 0xff&buff[bufferOffset+packetStart+offset];
			        		offset++;
			        		
			        		int lastSectionNumber = 0xff&buff[bufferOffset+packetStart+offset];
			        		offset++;
			        		
			        		if (verboseLog)
			        		{
				        		System.out.println(Base64.insert("",6-(-9))+tableId);
			        			System.out.println(FileChunk.split(29*33,"")+sectionSyntaxIndicator);
			        			System.out.println(FileChunk.split(76+80,"")+programSectionLength);
			        			System.out.println(Base64.insert("", 61*51) + transportStreamId);
			        			System.out.println(FileChunk.split(56+104,"")+patVersionNumber);
			        			System.out.println(Base64.insert("",(-1)-(-61))+patCurrentNextIndicator);
			        			System.out.println(FileChunk.split(114-78,"")+sectionNumber);
			        			System.out.println(FileChunk.split(24-23,"")+lastSectionNumber);
			        		}
			        		
			        		// programSectionLength counts the bytes after the length field.
			        		// Subtracting 5 header bytes and 4 CRC bytes leaves the entry bytes;
			        		// for example, section_length 13 leaves 4 bytes, one program entry.
			        		// Empty sections and sections of 5120 bytes or more are ignored.
			        		int chunkRemaining = TS_PACKETLEN-offset;
			        		int pmtTableLength = programSectionLength-9;
			        		if (chunkRemaining > 0 && pmtTableLength>0 && pmtTableLength < (1024*5))
			        		{
			        			if (pmtTableLength > chunkRemaining)
			        			{
			        				// The section continues into later packets. The first part is
			        				// held, and the next packet must carry the following counter
			        				// value; for example, counter 15 expects 0 next.
			        				patHolder = new PATHolder();
			        				patHolder.bytes = new byte[pmtTableLength];
			        				try { System.arraycopy(buff, bufferOffset+packetStart+offset, patHolder.bytes, patHolder.filled, chunkRemaining); } catch(Exception e) {}
			        				patHolder.filled += chunkRemaining;
			        				patHolder.continuityCounter = (continuityCounter+1)%16;
			        			}
			        			else
			        			{
				        			parsePAT(track, buff, bufferOffset+packetStart+offset, programSectionLength-9);
				        			patHolder = null;
			        			}
			        		}
			        		else
			        		{
			        			patHolder = null;
			        		}
			        	}
			        }
			        else if (pmtPids.contains(pidInt))
			        {
			        	if (verboseLog)
			        		System.out.println(Base64.insert("",74+35));
			        	
			        	if (!startIndicator)
			        	{
			        		// Same continuation rules as the PAT, but with one holder per PMT PID.
			        		// A continuation with no holder, a counter mismatch, or a finished
			        		// parse removes the holder.
			        		PMTHolder holder = pmtHolders.get(pidInt);
			        		boolean removeHolder = false;
			        		if (holder != null)
			        		{
			        			int chunkRemaining = TS_PACKETLEN-offset;
			        			if (chunkRemaining <= 0 || holder.continuityCounter != continuityCounter)
			        			{
			        				removeHolder = true;
			        			}
			        			else
			        			{
			        				if (holder.filled+chunkRemaining > holder.bytes.length)
			        					chunkRemaining = holder.bytes.length - holder.filled;
			        				try { System.arraycopy(buff, bufferOffset+packetStart+offset, holder.bytes, holder.filled, chunkRemaining); } catch(Exception e) {}
			        				holder.filled += chunkRemaining;
			        				holder.continuityCounter = (continuityCounter+1)%16;
			        				
			        				if (holder.filled >= holder.bytes.length)
			        				{
			        					parsePMT(track,holder.pid, holder.bytes, 0, holder.bytes.length);
			        					removeHolder = true;
			        				}
			        			}
			        		}
			        		else
			        		{
			        			removeHolder = true;
			        		}
			        		
			        		if (removeHolder)
			        			pmtHolders.remove(pidInt);
			        	}
			        	else if (offset+1+(0xff&buff[bufferOffset+packetStart+offset])+12 > TS_PACKETLEN)
			        	{
			        		pmtHolders.remove(pidInt);
			        	}
			        	else
			        	{
			        		// Start of a PMT section. The header is read, the program descriptors
			        		// are skipped, and the ES loop is parsed at once or held for the
			        		// following packets.
			        		int pointerField = 0xff&buff[bufferOffset+packetStart+offset];
			        		offset++;
			        		offset += pointerField;
			        		
			        		int tableId = 0xff&buff[bufferOffset+packetStart+offset];
			        		offset++;
			        		
			        		boolean sectionSyntaxIndicator = (buff[bufferOffset+packetStart+offset]&0x80)==0x80 ? true : false;
			        		int programSectionLength = (buff[bufferOffset+packetStart+offset]&0x0f)<<8;
			        		offset++;
			        		programSectionLength += (buff[bufferOffset+packetStart+offset]&0xff);
			        		// Only the low 10 bits of the section length are used.
			        		programSectionLength = (programSectionLength)&0x3ff;
			        		offset++;

			        		// Marks the first byte counted by section_length that comes after the
			        		// length field.
			        		int offset2 = offset;
			        		
			        		int programNumber = BufferUtils.byteArrayToInt(buff,bufferOffset+packetStart+offset,2);
			        		offset += 2;
			        		
			        		int versionNumber = (buff[bufferOffset+packetStart+offset]>>1)&0x1f;
			        		boolean currentNextIndicator = (buff[bufferOffset+packetStart+offset]&0x01)==0x01 ? true : false;
			        		offset++;

			        		int sectionNumber = 0xff&buff[bufferOffset+packetStart+offset];
			        		offset++;

			        		int lastSectionNumber = 0xff&buff[bufferOffset+packetStart+offset];
			        		offset++;
			        		
			        		int pcrPID = BufferUtils.byteArrayToInt(buff,bufferOffset+packetStart+offset,2)&0x1fff;
			        		offset+=2;

			        		int programInfoLength = BufferUtils.byteArrayToInt(buff,bufferOffset+packetStart+offset,2)&0x03ff;
			        		offset += 2;

			        		if (verboseLog)
			        		{
				        		System.out.println(FileChunk.split((-85)+123,"")+tableId);
			        			System.out.println(Base64.insert("",47*61)+sectionSyntaxIndicator);
			        			System.out.println(Base64.insert("",57*11)+programSectionLength);
			        			System.out.println(FileChunk.split((-26)-(-15),"")+programNumber);
			        			System.out.println(FileChunk.split(55-35,"")+currentNextIndicator);
			        			System.out.println(FileChunk.split(759/227,"")+sectionNumber);
			        			System.out.println(FileChunk.split(333/102,"")+lastSectionNumber);
			        			System.out.println(FileChunk.split(31*53,"")+Integer.toHexString(pcrPID));
			        			System.out.println(FileChunk.split((-10)-31,"")+programInfoLength);
			        		}
			        		
			        		// diff is the fixed 9 bytes for program number, version, section
			        		// numbers, PCR PID and program info length.
			        		int diff = (offset-offset2);
			        		
			        		if (programInfoLength > 0)
			        		{
				        		// Program-level descriptors are skipped without being parsed. If
				        		// they run past this packet, chunkRemaining drops to 0 or below
				        		// and the section is discarded.
				        		offset += programInfoLength;
			        		}

			        		// The ES loop length is what remains after the fixed fields, the
			        		// program info and the 4-byte CRC. For example, section_length 23 with
			        		// no program info leaves 10 bytes, two 5-byte ES entries.
			        		int pmtTableLength = programSectionLength-diff-programInfoLength-4;
			        		int chunkRemaining = TS_PACKETLEN-offset;
			        		boolean removeHolder = false;
			        		if (chunkRemaining > 0 && pmtTableLength>0 && pmtTableLength < (1024*5))
			        		{
			        			if (pmtTableLength > chunkRemaining)
			        			{
			        				PMTHolder holder = new PMTHolder();
			        				holder.bytes = new byte[pmtTableLength];
			        				holder.filled = 0;
			        				holder.continuityCounter = (continuityCounter+1)%16;
			        				// Stores the program number, not the PID, because parsePMT
			        				// filters by program.
			        				holder.pid = programNumber;
			        				try { System.arraycopy(buff, bufferOffset+packetStart+offset, holder.bytes, holder.filled, chunkRemaining); } catch(Exception e) {}
			        				holder.filled += chunkRemaining;
			        				pmtHolders.put(pidInt, holder);
			        			}
			        			else
			        			{
			        				parsePMT(track, programNumber, buff, bufferOffset+packetStart+offset, pmtTableLength);
			        				removeHolder = true;
			        			}
			        		}
			        		else
			        		{
			        			removeHolder = true;
			        		}
			        		
			        		if (removeHolder)
			        			pmtHolders.remove(pidInt);
			        	}
			        }
			        else if(patPid != -1 && pid == patPid)
			        {
			        	// The PID from a program-0 PAT entry is only reported in verbose output.
			        	if (verboseLog)
			        		System.out.println(FileChunk.split(2+8,""));
			        }
			        else if(scte35Pid != -1 && pid == scte35Pid && offset+1+(0xff&buff[bufferOffset+packetStart+offset])+14 > TS_PACKETLEN)
			        {
			        	// splice info section header does not fit in this packet
			        }
			        else if(scte35Pid != -1 && pid == scte35Pid)
			        {
			        	// Parses a splice information section that fits in this packet and prints
			        	// each field to standard output. Nothing here changes depacketizer state,
			        	// and fields are read only up to this packet's end.
			        	System.out.println(DebugUtils.formatBytes(buff, bufferOffset+packetStart+offset, TS_PACKETLEN-offset));
			        	
	        			int pointerField = 0xff&buff[bufferOffset+packetStart+offset];
	        			offset++;
	        			offset += pointerField;
	        			
	        			int tableId = 0xff&buff[bufferOffset+packetStart+offset];
	        			offset++;
	        			System.out.println(FileChunk.split(194/64,"")+Integer.toHexString(0xff&tableId));

			        	boolean section_syntax_indicator = (buff[bufferOffset+packetStart+offset]&0x80)==0x80 ? true : false;
			        	boolean private_indicator = (buff[bufferOffset+packetStart+offset]&0x40)==0x40 ? true : false;
			        	int section_length = (buff[bufferOffset+packetStart+offset]&0x0f)<<8;
			        	offset++;
			        	section_length += (buff[bufferOffset+packetStart+offset]&0xff);
			        	offset++;
		        	    System.out.println(FileChunk.split(24+118,"")+section_syntax_indicator);
		        		System.out.println(FileChunk.split(39*7,"")+private_indicator);
		        		System.out.println(Base64.insert("",60-(-24))+section_length);

	        			int protocol_version = 0xff&buff[bufferOffset+packetStart+offset];
		        		offset++;
			        	System.out.println(Base64.insert("",37*21)+protocol_version);
			        	
			        	boolean encrypted_packet = (buff[bufferOffset+packetStart+offset]&0x80)==0x80 ? true : false;
			        	int encryption_algorithm = (buff[bufferOffset+packetStart+offset]>>1)&0x3f;
			        	System.out.println(FileChunk.split(18-(-14),"")+encrypted_packet);
			        	System.out.println(Base64.insert("",31+70)+encryption_algorithm);
			        	
			        	// The PTS adjustment is 33 bits: the low bit of one byte followed by four
			        	// more bytes.
			        	long pts_adjustment = (buff[bufferOffset+packetStart+offset++]&0x01);
			        	pts_adjustment <<= 8;
			        	pts_adjustment += (buff[bufferOffset+packetStart+offset++]&0xff);
			        	pts_adjustment <<= 8;
			        	pts_adjustment += (buff[bufferOffset+packetStart+offset++]&0xff);
			        	pts_adjustment <<= 8;
			        	pts_adjustment += (buff[bufferOffset+packetStart+offset++]&0xff);
			        	pts_adjustment <<= 8;
			        	pts_adjustment += (buff[bufferOffset+packetStart+offset++]&0xff);

			        	System.out.println(FileChunk.split(344/77,"")+pts_adjustment);
			        	
			        	int cw_index = 0xff&buff[bufferOffset+packetStart+offset];
		        		offset++;
			        	System.out.println(FileChunk.split(652/116,"")+cw_index);

			        	// One byte is skipped. tier is then the low 4 bits of the next byte
			        	// followed by a full byte, 12 bits in all.
			        	offset++;
			        	int tier = (buff[bufferOffset+packetStart+offset]&0x0f);
		        		offset++;
			        	tier <<= 8;
			        	tier += (buff[bufferOffset+packetStart+offset]&0xff);
		        		offset++;
			        	System.out.println(Base64.insert("",497/81)+tier);
			        	
						int splice_command_length = 0xff&buff[bufferOffset+packetStart+offset];
						offset++;
			        	System.out.println(Base64.insert("",7-14)+splice_command_length);
			        	
			        	boolean handled = true;
			        	// Only the value 5 is parsed, using the splice insert field layout. Any
			        	// other value is logged and leaves handled false, so the descriptor loop
			        	// is not read.
			        	switch(splice_command_length){
			        	case 0x05:
						{
							// The event id and cancel byte need 5 bytes inside the packet.
							if (offset+5 > TS_PACKETLEN)
							{
								handled = false;
								break;
							}
							long splice_event_id = 0xff&buff[bufferOffset+packetStart+offset];
							offset++;
							splice_event_id <<= 8;
							splice_event_id += (0xff&buff[bufferOffset+packetStart+offset]);
							offset++;
							splice_event_id <<= 8;
							splice_event_id += (0xff&buff[bufferOffset+packetStart+offset]);
							offset++;
							splice_event_id <<= 8;
							splice_event_id += (0xff&buff[bufferOffset+packetStart+offset]);
							offset++;
							System.out.println(Base64.insert("",37*47)+splice_event_id);
							
							int splice_event_cancel_indicator = (buff[bufferOffset+packetStart+offset])>>7;
							splice_event_cancel_indicator &= 0x01;
							offset++;
							System.out.println(Base64.insert("",101-33)+splice_event_cancel_indicator);
							
							if (splice_event_cancel_indicator == 0 && offset < TS_PACKETLEN)
							{
								boolean out_of_network_indicator = (buff[bufferOffset+packetStart+offset]&0x80)==0x80 ? true : false;
								boolean program_splice_flag = (buff[bufferOffset+packetStart+offset]&0x40)==0x40 ? true : false;
								boolean duration_flag = (buff[bufferOffset+packetStart+offset]&0x20)==0x20 ? true : false;
								boolean splice_immediate_flag = (buff[bufferOffset+packetStart+offset]&0x10)==0x10 ? true : false;
								offset++;
								
								System.out.println(FileChunk.split((-49)-(-18),"")+out_of_network_indicator);
								System.out.println(FileChunk.split(59-(-53),"")+program_splice_flag);
								System.out.println(FileChunk.split(17*11,"")+duration_flag);
								System.out.println(FileChunk.split(196/42,"")+splice_immediate_flag);
								
								// When the program splice flag is set, there is one splice time
								// for the whole program, present only when the splice is not
								// immediate. Otherwise a component count is followed by one tag
								// per component, each with its own time when the splice is not
								// immediate.
								if (program_splice_flag)
								{
									if(!splice_immediate_flag && offset+5 <= TS_PACKETLEN)
									{
										SpliceTime spliceTime = splice_time(buff,bufferOffset+packetStart+offset);
										offset += spliceTime.length;
										System.out.println(FileChunk.split(31-(-48),"")+spliceTime.pts);
									}
								}
								else if (offset < TS_PACKETLEN)
								{
									int component_count = 0xff&buff[bufferOffset+packetStart+offset];
									offset++;
									System.out.println(Base64.insert("",207/44)+component_count);
									
									for(int i=0;i<component_count && offset < TS_PACKETLEN;i++)
									{
										int component_tag = 0xff&buff[bufferOffset+packetStart+offset];
										offset++;
										System.out.println(FileChunk.split(4+39,"")+i+FileChunk.split(35*25,"")+component_tag);

										if(!splice_immediate_flag && offset+5 <= TS_PACKETLEN)
										{
											SpliceTime spliceTime = splice_time(buff,bufferOffset+packetStart+offset);
											offset += spliceTime.length;
											System.out.println(FileChunk.split(55-(-48),"")+spliceTime.pts);
										}
									}
								}
															
								// The break duration is a 33-bit value laid out the same way as a
								// PTS, with its top byte also carrying the auto-return flag.
								if (duration_flag && offset+5 <= TS_PACKETLEN)
								{
									boolean auto_return = (buff[bufferOffset+packetStart+offset]&0x80)==0x80 ? true : false;

									System.out.println(FileChunk.split(655/151,"")+auto_return);
									long duration = (buff[bufferOffset+packetStart+offset++]&0x01);
									duration <<= 8;
									duration += (buff[bufferOffset+packetStart+offset++]&0xff);
									duration <<= 8;
									duration += (buff[bufferOffset+packetStart+offset++]&0xff);
									duration <<= 8;
									duration += (buff[bufferOffset+packetStart+offset++]&0xff);
									duration <<= 8;
									duration += (buff[bufferOffset+packetStart+offset++]&0xff);
									
									System.out.println(Base64.insert("",28-29)+duration);
								}
								
								if (offset+3 <= TS_PACKETLEN)
								{
									int unique_program_id = 0xff&buff[bufferOffset+packetStart+offset];
									offset++;
									unique_program_id <<= 8;
									unique_program_id += (0xff&buff[bufferOffset+packetStart+offset]);
									offset++;
									System.out.println(FileChunk.split(1011/201,"")+unique_program_id);
								
									int avail_num = 0xff&buff[bufferOffset+packetStart+offset];
									System.out.println(Base64.insert("",1743/250)+avail_num);
								
									int avails_expected = 0xff&buff[bufferOffset+packetStart+offset];
									System.out.println(Base64.insert("",876/177)+avails_expected);
								}
							}
							
							break;
						}
			        	default:
			        		WMSLoggerFactory.getLogger(null).warn(FileChunk.split((-60)-(-22),"")+splice_command_length);
			        		handled = false;
			        		break;
			        	}
			        	
			        	// Reads a 16-bit loop length, then descriptors while at least 6 bytes
			        	// remain in both the loop and the packet. Each descriptor's totalLength is
			        	// subtracted from the loop length.
			        	if (handled && offset+2 <= TS_PACKETLEN)
			        	{
							int descriptor_loop_length = 0xff&buff[bufferOffset+packetStart+offset];
							offset++;
							descriptor_loop_length <<= 8;
							descriptor_loop_length += (0xff&buff[bufferOffset+packetStart+offset]);
							offset++;
			        		System.out.println(Base64.insert("",417/84)+descriptor_loop_length);

							int descriptorIndex = 0;
							while(descriptor_loop_length >= 6 && offset+6 <= TS_PACKETLEN)
							{
								SpliceDescriptor descriptor = splice_descriptor(buff,bufferOffset+packetStart+offset);
			        			System.out.println(Base64.insert("",837/128)+descriptorIndex+FileChunk.split((-49)-(+1),"")+descriptor.toString());
			        			
								offset += descriptor.totalLength;
								descriptor_loop_length -= descriptor.totalLength;
								descriptorIndex++;
							}
			        	}
			        }
			        else if((selectedAudioPid != -1 && pid == selectedAudioPid) || (selectedVideoPid != -1 && pid == selectedVideoPid))
			        {
			        	// Payload of the selected audio or video PID. A start packet has its PES
			        	// header parsed for PTS, DTS and payload length, and the data is then
			        	// routed to audio or video assembly.
			        	if (verboseLog)
			        	{
				        	if (pid == selectedAudioPid)
				        		System.out.println(Base64.insert("", 29*47));
				        	else if (pid == selectedVideoPid)
				        		System.out.println(Base64.insert("", (-58) - (-64)));
				        	else if (pid == scte35Pid)
				        		System.out.println(Base64.insert("", 109 - 10));
				        	else
				        		System.out.println(FileChunk.split(23+125,""));
			        	}
			        	
			        	int pesPayloadLength = -1;
						long pts = -1;
						long dts = -1;

						if (startIndicator)
			        	{
							// Searches for 00 00 01 but stops with 10 bytes still left in the
							// packet. Bytes skipped before the start code belong to the previous
							// PES, so they are appended to it before a new PES is opened.
							int skippedBytes = 0;
			        		int origOffset = offset;
			        		
			        		// find the PES start code
			        		while (offset+9 < TS_PACKETLEN && (buff[bufferOffset+packetStart+offset]!=0 || (buff[bufferOffset+packetStart+offset+1]!=0 || buff[bufferOffset+packetStart+offset+2]!=1)))
			        		{
			        			offset++;
			        			skippedBytes++;
			        		}
			        		
			        		if (skippedBytes > 0)
			        		{
			        			if (pid == selectedAudioPid)
				        			appendAudioData(track, continuityCounter, buff, bufferOffset+packetStart+origOffset, skippedBytes);
			        			else if (pid == selectedVideoPid)
			        				addVideoPayload(track, continuityCounter, buff, bufferOffset+packetStart+origOffset, skippedBytes);
			        		}

			        		int startCodePrefix = BufferUtils.byteArrayToInt(buff,bufferOffset+packetStart+offset,3);
			        		offset += 3;
			        		
			        		int streamId = 0xff&buff[bufferOffset+packetStart+offset];
			        		offset++;
					        
			        		int pesPacketLength = BufferUtils.byteArrayToInt(buff,bufferOffset+packetStart+offset,2);
			        		offset += 2;
					
					        int pesHeaderStartOffset = offset;
					        
					        int pesScramblingControl = (buff[bufferOffset+packetStart+offset]>>4)&0x03;
					        boolean pesPriority = (buff[bufferOffset+packetStart+offset]&0x08)==0x08 ? true : false;
					        boolean dataAlignmentIndicator = (buff[bufferOffset+packetStart+offset]&0x04)==0x04 ? true : false;
					        boolean copyright = (buff[bufferOffset+packetStart+offset]&0x02)==0x02 ? true : false;
					        boolean originalOrCopy = (buff[bufferOffset+packetStart+offset]&0x01)==0x01 ? true : false;
					        offset++;
					        
					        int pesFlags = 0xff&buff[bufferOffset+packetStart+offset];
					        int ptsDtsFlags = (buff[bufferOffset+packetStart+offset]>>6)&0x03;
					        boolean escrFlag = (buff[bufferOffset+packetStart+offset]&0x20)==0x20 ? true : false;
					        boolean esRateFlag = (buff[bufferOffset+packetStart+offset]&0x10)==0x10 ? true : false;
					        boolean dsmTrickModeFlag = (buff[bufferOffset+packetStart+offset]&0x08)==0x08 ? true : false;
					        boolean additionalCopyInfoFlag = (buff[bufferOffset+packetStart+offset]&0x04)==0x04 ? true : false;
					        boolean pesCRCFlag = (buff[bufferOffset+packetStart+offset]&0x02)==0x02 ? true : false;
					        boolean pesExtensionFlag = (buff[bufferOffset+packetStart+offset]&0x01)==0x01 ? true : false;
					        offset++;
					        
					        int pesHeaderDataLength = 0xff&buff[bufferOffset+packetStart+offset];
					        offset++;
					        
					        int pesDataOffset = offset;
					        // The header end is clamped to the packet end, so the optional-field
					        // checks below never read past this packet.
					        int pesHeaderEnd = Math.min(pesDataOffset+pesHeaderDataLength, TS_PACKETLEN);
					
							// PES packet length counts 3 flag and length bytes, the header data
							// and the payload. For example, length 1000 with 10 header bytes
							// leaves 987 payload bytes. A length of 0, which video uses for
							// unbounded PES, goes negative and is clamped to 0.
							pesPayloadLength = pesPacketLength-(pesHeaderDataLength+3);
							if (pesPayloadLength < 0)
								pesPayloadLength = 0;
							
			        		if (verboseLog)
			        		{
						        System.out.println(Base64.insert("", 17+7)+Integer.toHexString(pesFlags));
			        			System.out.println(Base64.insert("", 19*43)+startCodePrefix);
			        			System.out.println(Base64.insert("", 27*9)+Integer.toHexString(streamId));
			        			System.out.println(FileChunk.split((-63)-40,"")+pesPayloadLength);
			        			System.out.println(Base64.insert("",90+75)+pesScramblingControl);
			        			System.out.println(FileChunk.split(206/56,"")+pesPriority);
			        			System.out.println(Base64.insert("",(-38)-(-32))+dataAlignmentIndicator);
			        			System.out.println(Base64.insert("",54+107)+copyright);
			        			System.out.println(FileChunk.split(17*13,"")+originalOrCopy);
			        			System.out.println(FileChunk.split(1118/164,"")+ptsDtsFlags);
			        			System.out.println(FileChunk.split(11*19,"")+escrFlag);
			        			System.out.println(Base64.insert("",26+57)+esRateFlag);
			        			System.out.println(Base64.insert("",7*37)+dsmTrickModeFlag);
			        			System.out.println(Base64.insert("",44-48)+additionalCopyInfoFlag);
			        			System.out.println(Base64.insert("",757/140)+pesCRCFlag);
			        			System.out.println(Base64.insert("",27*37)+pesExtensionFlag);
			        			System.out.println(FileChunk.split(17*7,"")+pesHeaderDataLength);
			        			
			        			if (pesHeaderDataLength > 0)
			        			{
				        			byte[] headerExtension = new byte[pesHeaderDataLength];
				        			try { System.arraycopy(buff, bufferOffset+packetStart+offset, headerExtension, 0, headerExtension.length); } catch(Exception e) {}
		        					System.out.println(Base64.insert("",26-(-47))+DebugUtils.formatBytes(headerExtension));
			        			}
			        		}
					        
					        // The PTS is 33 bits spread over 5 bytes with marker bits: 3 bits from
					        // byte 0, 15 from bytes 1 and 2, and 15 from bytes 3 and 4. For
					        // example, 21 00 01 00 03 decodes to 1. It is read only if all 5 bytes
					        // lie inside the header.
					        if ((ptsDtsFlags&0x02)==0x02 && offset+5 <= pesHeaderEnd)	// pts
					        {
					        	int ptsStartOffset = bufferOffset+packetStart+offset;
					        	pts = 0;
					        	pts += ((buff[bufferOffset+packetStart+offset]>>1)&0x07);
					        	offset++;
					        	pts <<= 8;
					        	pts += (buff[bufferOffset+packetStart+offset]&0xff);
					        	offset++;
					        	pts <<= 7;
					        	pts += ((buff[bufferOffset+packetStart+offset]>>1)&0x7f);
					        	offset++;
					        	pts <<= 8;
					        	pts += (buff[bufferOffset+packetStart+offset]&0xff);
					        	offset++;
					        	pts <<= 7;
					        	pts += ((buff[bufferOffset+packetStart+offset]>>1)&0x7f);
					        	offset++;
					        	pts += debugTSOffset;

					        	int dtsStartOffset = bufferOffset+packetStart+offset;
						    	// A DTS is read only when both flag bits are set and a PTS was
						    	// already read, using the same 5-byte layout.
						    	if ((ptsDtsFlags&0x01)==0x01 && offset+5 <= pesHeaderEnd)	// dts
					        	{
					        		dts = 0;
					        		dts += ((buff[bufferOffset+packetStart+offset]>>1)&0x07);
					        		offset++;
					        		dts <<= 8;
					        		dts += (buff[bufferOffset+packetStart+offset]&0xff);
					        		offset++;
					        		dts <<= 7;
					        		dts += ((buff[bufferOffset+packetStart+offset]>>1)&0x7f);
					        		offset++;
					        		dts <<= 8;
					        		dts += (buff[bufferOffset+packetStart+offset]&0xff);
					        		offset++;
					        		dts <<= 7;
					        		dts += ((buff[bufferOffset+packetStart+offset]>>1)&0x7f);
					        		offset++;
					        		dts += debugTSOffset;
					        	}
					        }

					        if (verboseLog)
					        	System.out.println(FileChunk.split(579/139,"")+Integer.toHexString(pid)+Base64.insert("",119-110)+ptsDtsFlags+Base64.insert("",33*23)+pts+FileChunk.split(53*19,"")+dts);

					        int escr_base = 0;
					        // The ESCR is decoded into locals and only shown in verbose output.
					        if (escrFlag && offset+6 <= pesHeaderEnd)
					        {
				        		byte[] escr = new byte[6];
				        		try { System.arraycopy(buff, bufferOffset+packetStart+offset, escr, 0, escr.length); } catch(Exception e) {}
				        		offset += escr.length;
				         
					        	BitReader bitReader = new BitReader(escr);
					        	bitReader.skip(2);
					        	escr_base = (escr_base + bitReader.getInt(3)) << 15;
					        	bitReader.skip(1);
					        	escr_base = (escr_base + bitReader.getInt(15)) << 15;
					        	bitReader.skip(1);
					        	escr_base = escr_base + bitReader.getInt(15);
					        	bitReader.skip(1);
					        	int escr_extension = bitReader.getInt(9);
					        }
					        
					        if (verboseLog)
					        	System.out.println(FileChunk.split(115+8,"")+escr_base);
					        
					        int es_rate = 0;
					        // The ES rate is the 22 bits between two marker bits in a 3-byte
					        // field.
					        if (esRateFlag && offset+3 <= pesHeaderEnd)
					        {
					        	int esRateTemp = BufferUtils.byteArrayToInt(buff,bufferOffset+packetStart+offset,3);
					        	offset += 3;
					        	es_rate = (esRateTemp>>1)&0x3fffff;
					        }
					        
					        if (verboseLog)
					        	System.out.println(Base64.insert("",96-17)+es_rate);
					        
					        // The trick mode and additional copy info fields are one byte each and
					        // are skipped without being read.
					        if (dsmTrickModeFlag)
					        	offset++;
					        
					        if (additionalCopyInfoFlag)
					        	offset++;
					        
					        int previous_pes_crc = 0;
					        if (pesCRCFlag && offset+2 <= pesHeaderEnd)
					        {
								previous_pes_crc = BufferUtils.byteArrayToInt(buff,bufferOffset+packetStart+offset,2);
								offset += 2;
					        }
					        
					        if (verboseLog)
					        	System.out.println(FileChunk.split(31*57,"")+previous_pes_crc);
					        
					        // parse extension
					        boolean pesPrivateDataFlag = false;
					        boolean packHeaderFieldFlag = false;
					        boolean packetSeqCounterFlag = false;
					        boolean pstdBufferFlag = false;
					        boolean pesExtensionFlag2 = false;
					        byte[] privateData = null;
					        byte[] packHeader = null;
					        int programPacketSequenceCounter = 0;
					        int mpeg12OriginalStuffLength = 0;
					        int pstdBufferSize = 0;
					        byte[] extensionData = null;
					        // Extension flags are parsed only so that offset stays correct. Every
					        // result is used only for verbose output.
					        if (pesExtensionFlag && offset < pesHeaderEnd)
					        {
					        	pesPrivateDataFlag = (buff[bufferOffset+packetStart+offset]&0x80)==0x80 ? true : false;
					        	packHeaderFieldFlag = (buff[bufferOffset+packetStart+offset]&0x40)==0x40 ? true : false;
					        	packetSeqCounterFlag = (buff[bufferOffset+packetStart+offset]&0x20)==0x20 ? true : false;
					        	pstdBufferFlag = (buff[bufferOffset+packetStart+offset]&0x10)==0x10 ? true : false;
					        	pesExtensionFlag2 = (buff[bufferOffset+packetStart+offset]&0x01)==0x01 ? true : false;
					        	offset++;
					        	
					        	if (pesPrivateDataFlag)
					        	{
					        		privateData = new byte[16];
					        		try { System.arraycopy(buff, bufferOffset+packetStart+offset, privateData, 0, privateData.length); } catch(Exception e) {}
					        		offset += privateData.length;
					        	}
					        	
					        	if (packHeaderFieldFlag && offset < pesHeaderEnd)
					        	{
					        		int packHeaderLength = 0xff&buff[bufferOffset+packetStart+offset];
					        		offset++;
					        		packHeader = new byte[packHeaderLength];
					        		if (packHeaderLength > 0)
					        		{
					        			try { System.arraycopy(buff, bufferOffset+packetStart+offset, packHeader, 0, packHeader.length); } catch(Exception e) {}
					        			offset += packHeader.length;
					        		}
					        	}
					        	
					        	if (packetSeqCounterFlag && offset+2 <= pesHeaderEnd)
					        	{
					        		programPacketSequenceCounter = 0x7f&buff[bufferOffset+packetStart+offset];
					        		offset++;
					        		
					        		mpeg12OriginalStuffLength = 0x3f&buff[bufferOffset+packetStart+offset];
					        		offset++;
					        	}
					        	
					        	if (pstdBufferFlag && offset < pesHeaderEnd)
					        	{
					        		int pstdBufferValue = 0x1f&buff[bufferOffset+packetStart+offset];
					        		if ((buff[bufferOffset+packetStart+offset]&0x20)==0x20)
					        			pstdBufferSize = pstdBufferValue << 10;
					        		else
					        			pstdBufferSize = pstdBufferValue << 7;
					        		offset++;
					        	}
					        	
					        	if (pesExtensionFlag2 && offset < pesHeaderEnd)
					        	{
					        		int extensionLength = 0x7f&buff[bufferOffset+packetStart+offset];
					        		offset++;
					        		
				        			extensionData = new byte[extensionLength];
				        			if (extensionLength > 0)
				        			{
				        				try { System.arraycopy(buff, bufferOffset+packetStart+offset, extensionData, 0, extensionData.length); } catch(Exception e) {}
				        				offset += extensionData.length;
				        			}
					        	}
					        }
					        
				        	if (verboseLog)
				        	{
				        		System.out.println(FileChunk.split(117-106,"")+pesPrivateDataFlag);
					        	System.out.println(Base64.insert("",461/101)+(privateData==null ? FileChunk.split(5*39,"") : ""+privateData.length + FileChunk.split(29*29,"")+DebugUtils.formatBytesShort(privateData)));

				        		System.out.println(FileChunk.split((-36)-(-28),"")+packHeaderFieldFlag);
					        	System.out.println(Base64.insert("",245/36)+(packHeader == null ? Base64.insert("",81+105) : ""+packHeader.length +FileChunk.split(41+122,"")+DebugUtils.formatBytesShort(packHeader)));

					        	System.out.println(FileChunk.split(284/72,"")+packetSeqCounterFlag);
					        	System.out.println(FileChunk.split((-27)-(-21),"")+programPacketSequenceCounter);

					        	System.out.println(Base64.insert("",34-(-27))+mpeg12OriginalStuffLength);

					        	System.out.println(FileChunk.split(519/173,"")+pstdBufferFlag);
					        	System.out.println(Base64.insert("",33*3)+pstdBufferSize);

					        	System.out.println(FileChunk.split(41*37,"")+pesExtensionFlag2);
					        	System.out.println(FileChunk.split(71+17,"")+(extensionData == null ? FileChunk.split((-2)-44,"") : ""+extensionData.length + Base64.insert("",52+42)+DebugUtils.formatBytesShort(extensionData)));
			        		}
					        
					        // Whatever optional fields were parsed, the payload starts at
					        // pesHeaderEnd. A warning is logged only when parsing ran past the
					        // declared header length.
					        int bytesRead = offset - pesDataOffset;
					        if (offset != pesHeaderEnd)
					        {
					        	if (bytesRead > pesHeaderDataLength && logThrottle.doLog())
					        		WMSLoggerFactory.getLogger(null).warn(FileChunk.split(6-38,"")+bytesRead+""+pesHeaderDataLength);
					        	offset = pesHeaderEnd;
			        		}
			        	}
						
						if (pid == selectedAudioPid)
						{
		        			if (startIndicator)
		        			{
		        				// A new PES first flushes the previous one. If that PES never
		        				// reached its declared length, flushAudio writes nothing and just
		        				// resets. A PES length of 0 gives frameSize 0, and appendAudioData
		        				// then accepts no data for it.
		        				flushAudio(track);
				        		startAudioPes(track, pesPayloadLength, pts, dts);
		        			}
		        			
		    	            // The rest of the packet is appended. A chunk that would take the PES
		    	            // past its declared length is rejected whole by appendAudioData.
		    	            appendAudioData(track, continuityCounter, buff, bufferOffset+packetStart+offset, TS_PACKETLEN-offset);
						}
						else if (pid == selectedVideoPid)
						{
		        			// A PES without a PTS leaves pcr unchanged, so in both modes below it
		        			// joins the current frame as a same-timecode PES.
		        			if (pts >= 0)
		        				pcr = pts;
		        			
		        			if (syncTimecodes)
		        			{
		            			// A PES start whose PTS equals the one that opened the current
		            			// frame extends that frame, adding its length to the expected
		            			// total. With the default cap of 30, up to 31 such PES join the
		            			// opening one, and the 33rd in a row starts a new frame.
		            			if (startIndicator)
		            			{
		            				// PES with the same timecode continues the current frame
		            				if (sameTimecodeCount <= maxSameTimecodeCount && previousPcr == pcr)
		            				{
		            					if (videoFrameStarted)
		            						addVideoPesLength(track, pesPayloadLength);
		            					sameTimecodeCount++;
		            				}
		            				else
		            				{
		            					if (videoFrameStarted)
		        	            			flushVideo(track);

		            					startVideoPes(track, pesPayloadLength, pts, dts);
		    		            		videoFrameStarted = true;
		                				previousPcr = pcr;
		                				sameTimecodeCount = 0;
		            				}
		    	            	}
		    				    // Every packet of the video PID adds its payload to the open
		    				    // frame, whether or not it is a start packet.
		    				    addVideoPayload(track, continuityCounter, buff, bufferOffset+packetStart+offset, TS_PACKETLEN-offset);
		        			}
		        			else if (pendingVideoBuffer != null)
		        			{
	        	    			// Staging step. After two packets, the staged bytes are searched
	        	    			// for the first 00 00 01, widened by one byte when a zero precedes
	        	    			// it. Bytes before that point finish the previous frame, and a new
	        	    			// frame starts from it with the staged PTS and DTS. If no start
	        	    			// code is found, the staged bytes are dropped.
	        	    			try { System.arraycopy(buff, bufferOffset+packetStart+offset, pendingVideoBuffer, pendingVideoLength, TS_PACKETLEN-offset); } catch(Exception e) {}
	        					pendingVideoLength += TS_PACKETLEN-offset;
	        					pendingVideoPackets++;
	        					
	        					if (pendingVideoPackets >= 2)
	        					{
	        						// start the frame at the first start code in the pending data
	        						int i = 0;
	        						while (i < pendingVideoLength-2)
	        						{
	        							if (pendingVideoBuffer[i+0]!=0 || pendingVideoBuffer[i+1]!=0 || pendingVideoBuffer[i+2]!=1)
	        							{
	        								i++;
	        								continue;
	        							}
	        							
        	    		    			if (i > 0 && pendingVideoBuffer[i-1] == 0)
        	    		    				i--;
        	    		    	    	
        	    		    			if (i > 0 && videoFrameStarted)
		        	            			addVideoPayload(track,-1,pendingVideoBuffer,0,i);
        	    		    			
        	    		    			if (videoFrameStarted)
        	    		    				flushVideo(track);
        	    		    			
        	    		    			// A PES length of 0 turns off the length check for the
        	    		    			// frame, since its true size is not known here.
        	    		    			startVideoPes(track, 0, pendingVideoPcr, pendingVideoPts);
        	    		    			videoFrameStarted = true;
        	    		    			
        	    		    			addVideoPayload(track, -1, pendingVideoBuffer, i, pendingVideoLength-i);
        	    		    			break;
	        						}
	        	    		    	
	        						pendingVideoBuffer = null;
	        						pendingVideoPackets = 0;
	        						pendingVideoLength = 0;
	        					}
		        			}
		        			else
		        			{
				    			// In staging mode, an equal PTS extends the frame by 0, leaving
				    			// the expected length unchanged. A new PTS begins staging instead
				    			// of opening a frame at once.
				    			if (startIndicator)
				    			{
			        	    		if (sameTimecodeCount <= maxSameTimecodeCount && previousPcr == pcr)
			        	    		{
						    			if (videoFrameStarted)
						    				addVideoPesLength(track, 0);
			        	    			sameTimecodeCount++;
			        	    		}
			        	    		else
			        	    		{
			        					pendingVideoOffset = pesPayloadLength;
			        					pendingVideoPcr = pts;
			        					pendingVideoPts = dts;
		        	    				pendingVideoBuffer = new byte[1024];
		        	    				pendingVideoPackets = 0;
		        	    				pendingVideoLength = 0;
		        	    		    	try { System.arraycopy(buff, bufferOffset+packetStart+offset, pendingVideoBuffer, pendingVideoLength, TS_PACKETLEN-offset); } catch(Exception e) {}
			        					pendingVideoLength += TS_PACKETLEN-offset;
			        					pendingVideoPackets++;
				        				previousPcr = pcr;
				        				sameTimecodeCount = 0;
			        	    		}
				    			}
			        	    	
	        					// Packets bypass staging only when no staging is in progress.
	        					if (pendingVideoBuffer == null)
	        						addVideoPayload(track, -1, buff, bufferOffset+packetStart+offset, TS_PACKETLEN-offset);
		        			}
						}
			        }
		        }
	        }

	        // Returns as soon as the buffer is consumed exactly. Any other exit from the loop
	        // falls through to the warning.
	        packetStart += TS_PACKETLEN;
	        if (packetStart == len)
	        	return;
		}
	
		if (logThrottle.doLog())
			WMSLoggerFactory.getLogger(null).warn(FileChunk.split(43*33,"")+(packetStart+188)+""+len);
	}
	
	/**
	 * Writes the open audio PES only when exactly frameSize bytes arrived; otherwise the PES is
	 * discarded. At the end the PES state is always reset, even after an exception, which is
	 * swallowed. Timestamps are converted from track timescale to milliseconds; for example,
	 * 180000 ticks at timescale 90000 gives 2000 ms.
	 */
	private final void flushAudio(RTPTrack track)
	{
		try
		{
			if (frameSize > 0 && frameBytes == frameSize)
			{
				int timescale = track.getTimescale();
		        long timestamp = Math.round(this.timestamp.get() * 1000.0 / timescale);
		        
		        // Unbuffered mode. The whole PES, plus any leftover from before, is scanned for
		        // frames, and each frame is written with its own timestamp advanced by its sample
		        // count.
		        if (!bufferFrames && audioBuffer != null)
		        {
		        	// prepend leftover data
		        	if (audioLeftover != null)
		        	{
		        		// The leftover is placed at the start of audioBuffer, because
		        		// appendAudioData copied the new data after leftoverLength bytes.
		        		try { System.arraycopy(audioLeftover, 0, audioBuffer, 0, audioLeftover.length); } catch(Exception e) {}
		        		audioLeftover = null;
		        	}
		        	
		        	int outLen = 0;
		        	long localAudioTimestamp = this.timestamp.get();
		        	
		        	if (audioCodec == 10)
		        	{
			        	int offset = 0;
			        	int writeCount = 0;
		            	// Scans byte by byte for an ADTS header. A frame is accepted only if the
		            	// next 12 bits after it are the sync pattern 0xFFF. As a result, the final
		            	// frame of the buffer is not written here and stays in the tail for the
		            	// next PES.
		            	while(offset < audioBuffer.length-7)
		            	{
		            		AACFrame frame = AACUtils.decodeFrame(audioBuffer, offset);
		            		if (frame == null)
		            		{
		            			offset++;
		            			continue;
		            		}
		            		
		            		int frameSize = frame.getSize();
		            		if (frameSize <= 0)
		            		{
		            			offset++;
		            			continue;
		            		}
		        		    
		            		int nextOffset = offset+frameSize;
		        			if (nextOffset+2 >= audioBuffer.length)
		            			break;
		        			
		        			// next frame must start with a sync word
		        			if ((0xff&audioBuffer[nextOffset+0])==0xff && (0xf0&audioBuffer[nextOffset+1])==0xf0)
		        			{
			        			boolean codecConfigChanged;
			        			if (aacRateIndex >= 0)
			        				codecConfigChanged = !AACUtils.compareFrameParams(audioBuffer, offset, aacRateIndex, aacChannelIndex);
			        			else
			        				codecConfigChanged = true;
			        			
			        			// When the CRC is present, the header is 9 bytes instead of 7.
			        			int extraBytes = frame.isErrorBitsAbsent() ? 0 : 2;

			        			if (codecConfigChanged)
			        			{
			        				aacRateIndex = frame.getRateIndex();
			        				aacChannelIndex = frame.getChannelIndex();
			        				
			        				byte[] config = new byte[2];
			        				AACUtils.encodeAACCodecConfig(frame,config,0);
			        				
			        				audioTrack.setCodecConfig(config);
			        				track.getStream().resetSentMetadataFlag();
			        				this.codecConfigChanged = true;
			        			}

			        			timestamp = Math.round(localAudioTimestamp * 1000.0 / timescale);
			        			
			        			// A stored config change is written once, before the frame that
			        			// triggered it.
			        			if (this.codecConfigChanged)
			        			{
			            			if (audioCodec == 10)
			            			{
				                		byte[] codecConfig = audioTrack.getCodecConfig();
				    					if (debugLog)
				    						WMSLoggerFactory.getLogger(null).debug(Base64.insert("",36+62)+DebugUtils.formatBytesShort(codecConfig));
			                    		RTPUtils.writeCodecConfig(audioTrack, timestamp, codecConfig);
			            			}
			                		this.codecConfigChanged = false;
			        			}
			        			
			            		audioPacket.clearFragments();
			            		audioPacket.setTimecode(timestamp);
			                	// The fragment skips the 7-byte ADTS header, or 9 bytes with a
			                	// CRC, leaving raw AAC data.
			                	RTPPacketFragment fragment = new RTPPacketFragment(audioBuffer, offset+(7+extraBytes), frameSize-(7+extraBytes));
			                	audioPacket.addFragment(fragment);
			                	audioPacket.write(audioTrack, timestamp);

			                	// The timestamp advances by samples times timescale divided by the
			                	// sample rate. For example, 1024 samples at 48000 Hz with
			                	// timescale 90000 add 1920 ticks. With an unknown rate, the raw
			                	// sample count is added.
			                	int frequency = frame.getSampleRate();
								if (frequency > 0)
			                		localAudioTimestamp += (long)(frame.getSampleCount() * timescale / frequency);
								else
									localAudioTimestamp += (long)frame.getSampleCount();

			                	offset += frameSize;
			                	outLen = offset;
			                	maxFrameSize = Math.max(maxFrameSize, frameSize);
			            		writeCount++;
		        			}
		        			else
		        			{
		        				offset++;
		        			}
		        			
		        			if (offset >= audioBuffer.length-7)
		        				break;
		            	}
		        	}
		        	else if (audioCodec == 2)
		        	{
		        		int offset = 0;
		        		int writeCount = 0;
		            	// The code treats each MP3 frame as frameSize+4 bytes, with the 4 header
		            	// bytes included.
		            	while (offset+4 < audioBuffer.length)
		            	{
			    			if (mp3Header == null)
			    			{
			    				mp3Header = new MP3HeaderData();
			    				mp3HeaderBytes = new byte[4];
			    			}
		    				try { System.arraycopy(audioBuffer, offset, mp3HeaderBytes, 0, mp3HeaderBytes.length); } catch(Exception e) {}
		            		int syncHeader = MP3BufferedDecoder.syncHeader((byte)0, mp3HeaderBytes, mp3Header);
			            	if (syncHeader == 0)
			            	{
			            		offset++;
			            		continue;
			            	}
			            	MP3BufferedDecoder.decodeHeader(syncHeader, 0, mp3Header);
			            	int frameSize = MP3BufferedDecoder.calculateFrameSize(mp3Header);
		            		if (frameSize <= 0)
		            		{
		            			offset++;
		            			continue;
		            		}
		            		// An incomplete frame found before any write is skipped byte by byte.
		            		// After a write, it ends the scan and becomes part of the tail.
		            		if (offset + frameSize + 4 > audioBuffer.length)
		            		{
		            			if (writeCount > 0)
		            				break;
		            			offset++;
		            		}
		            		else
		            		{
			            		timestamp = Math.round(localAudioTimestamp * 1000.0 / timescale);
			            		
			            		audioPacket.clearFragments();
			            		audioPacket.setTimecode(timestamp);
			                	RTPPacketFragment fragment = new RTPPacketFragment(audioBuffer, offset, frameSize+4);
			                	audioPacket.addFragment(fragment);
			                	audioPacket.write(audioTrack, timestamp);

			                	int frequency = MP3BufferedDecoder.frequency(mp3Header);
								int samplesPerFrame = MP3BufferedDecoder.samples_per_frame(mp3Header);
								if (frequency > 0)
				                	localAudioTimestamp += (long)(samplesPerFrame * timescale / frequency);
								else
									localAudioTimestamp += (long)samplesPerFrame;

				                offset += frameSize+4;
				            	outLen = offset;
				            	maxFrameSize = Math.max(maxFrameSize, frameSize);
				            	writeCount++;
		            		}
		            	}
		        	}
		        	
		        	// keep the unused tail for the next PES
			    	int leftoverLength = audioBuffer.length - outLen; 
		        	// The unwritten tail is kept only if no frame size is known yet or it is at
		        	// most three frame sizes. For example, 200 bytes left is kept when
		        	// maxFrameSize is 371 but dropped when it is 60.
		        	if (leftoverLength > 0 && (maxFrameSize <= 0 || leftoverLength <= maxFrameSize*3))
		        	{
		        		audioLeftover = new byte[leftoverLength];
		        		try { System.arraycopy(audioBuffer, outLen, audioLeftover, 0, audioLeftover.length); } catch(Exception e) {}
		        	}
		        	audioBuffer = null;
		        }
		        
				// For AAC, writing waits until the track holds a codec config. Other codecs stop
				// waiting at the first complete PES.
				if (awaitingCodecConfig && (audioCodec != 10 || audioTrack.isCodecConfig()))
					awaitingCodecConfig = false;

				// A config change found by appendAudioData is written before the frames it applies
				// to.
				if (codecConfigChanged)
				{
					if (audioCodec == 10)
					{
		        		byte[] codecConfig = audioTrack.getCodecConfig();
						if (debugLog)
							WMSLoggerFactory.getLogger(null).debug(Base64.insert("",13*49)+DebugUtils.formatBytesShort(codecConfig));
		        		RTPUtils.writeCodecConfig(audioTrack, timestamp, codecConfig);
					}
		    		codecConfigChanged = false;
				}
				
				// Buffered mode. audioBuffer is set only when the PES holds several frames;
				// otherwise the payload is already in audioPacket as fragments.
				if (!awaitingCodecConfig && bufferFrames)
				{
					if (audioBuffer != null)
					{
			        	long localAudioTimestamp = this.timestamp.get();
			        	int offset = 0;
			        	int bytesRemaining = this.frameBytes;
			        	
			        	if (audioCodec == 10)
			        	{
				        	// Each step consumes a 7-byte header and then frameSize-7 bytes,
				        	// skipping 2 more bytes for a CRC. For example, a 742-byte PES of two
				        	// 371-byte frames gives two 364-byte fragments, and the loop ends when
				        	// nothing remains.
				        	while (bytesRemaining > 7)
				        	{
					        	long frameTimestamp = Math.round(localAudioTimestamp * 1000.0 / timescale);

					    		AACFrame frame = AACUtils.decodeFrame(audioBuffer, offset);
					    		if (frame == null)
					    			break;
			            		bytesRemaining -= 7;
			            		offset += 7;
			            		
			            		int frameSize = frame.getSize();
			            		if (frameSize <= 7 || bytesRemaining < frameSize-7)
			            			break;

			            		if (debugLog)
			            			WMSLoggerFactory.getLogger(null).debug(Base64.insert("",23*61)+frameTimestamp);
			            		
			        			int extraBytes = frame.isErrorBitsAbsent() ? 0 : 2;
			        			
			            		audioPacket.clearFragments();
			                	audioPacket.setTimecode(frameTimestamp);
			                	RTPPacketFragment fragment = new RTPPacketFragment(audioBuffer, offset+extraBytes, frameSize-7-extraBytes);
			                	audioPacket.addFragment(fragment);
			                	audioPacket.write(audioTrack, frameTimestamp);
				        		
			                	bytesRemaining -= frameSize-7;
			                	offset += frameSize-7;
			                	
			                	if (bytesRemaining <= 0)
			                		break;
				        		
			                	int frequency = frame.getSampleRate();
								if (frequency > 0)
			                		localAudioTimestamp += (long)(frame.getSampleCount() * timescale / frequency);
								else
			                		localAudioTimestamp += (long)frame.getSampleCount();
				        	}
			        	}
			        	else if (audioCodec == 2)
			        	{
				        	// MP3 split. It stops at the first missing sync, a bad size, or a
				        	// frame that runs past the buffer.
				        	do
				        	{
				        		if (offset+4 >= audioBuffer.length)
				        			break;
				        		
				    			if (mp3Header == null)
				    			{
				    				mp3Header = new MP3HeaderData();
				    				mp3HeaderBytes = new byte[4];
				    			}
			    				try { System.arraycopy(audioBuffer, offset, mp3HeaderBytes, 0, mp3HeaderBytes.length); } catch(Exception e) {}
				    			int syncHeader = MP3BufferedDecoder.syncHeader((byte)0, mp3HeaderBytes, mp3Header);
				    			if (syncHeader == 0)
				    				break;
				    			MP3BufferedDecoder.decodeHeader(syncHeader,0, mp3Header);
				    			int frameSize = MP3BufferedDecoder.calculateFrameSize(mp3Header);
				    			if (frameSize <= 0 || offset+frameSize+4 > audioBuffer.length)
				    				break;
				    			
				    			long frameTimestamp = Math.round(localAudioTimestamp * 1000.0 / timescale);
				    			
				            	audioPacket.clearFragments();
				            	audioPacket.setTimecode(frameTimestamp);
				    			RTPPacketFragment fragment = new RTPPacketFragment(audioBuffer, offset, frameSize+4);
				            	audioPacket.addFragment(fragment);
				            	audioPacket.write(audioTrack, frameTimestamp);
				            		
				            	int frequency = MP3BufferedDecoder.frequency(mp3Header);
								int samplesPerFrame = MP3BufferedDecoder.samples_per_frame(mp3Header);
								if (frequency > 0)
					            	localAudioTimestamp += (long)(samplesPerFrame * timescale / frequency);
								else
					            	localAudioTimestamp += (long)samplesPerFrame;
				                
				            	bytesRemaining -= frameSize+4;
				            	offset += frameSize+4;
				        	}
				        	while (bytesRemaining > 0);
			        	}
					}
					else
					{
						// Single-frame PES. Its payload fragments were added by appendAudioData
						// and are written under the PES timestamp.
						if (debugLog)
							WMSLoggerFactory.getLogger(null).debug(FileChunk.split((-64)-15,"")+timestamp);
						
		        		audioPacket.setTimecode(timestamp);
		        		audioPacket.write(audioTrack, timestamp);
					}
				}
			}
		}
		catch(Exception e)
		{
		}
		
		// Reset for the next PES. The leftover tail and the AAC indexes are kept.
		frameSize = -1;
		frameBytes = 0;
		audioPacket.clearFragments();
		sizeRelation = 0;
		audioBuffer = null;
		audioContinuityCounter = -1;
		audioContinuityOk = true;
	}
	
	/**
	 * Writes the assembled video frame unless its byte count differs from a positive expected
	 * length or, when requireContinuity is set, a counter gap occurred. Nothing is written until a
	 * codec config has been obtained. Assembly state is reset afterwards in every case, and
	 * exceptions are logged through the throttle.
	 */
	private final void flushVideo(RTPTrack track)
	{
		try
		{
			if ((expectedPesLength > 0 && receivedPesBytes != expectedPesLength) || (requireContinuity && !videoContinuityOk))
			{
				if (logDrops)
					WMSLoggerFactory.getLogger(null).warn(Base64.insert("",-15-47)+receivedPesBytes+""+expectedPesLength+""+videoContinuityOk+Base64.insert("",1415/209)+pesTimestamp.get());
			}
			else
			{
				int timescale = track.getTimescale();
		        long timestamp = Math.round(pesTimestamp.get() * 1000.0 / timescale);
		        long timeOffset = 0L;
		        // With both PTS and DTS, the timecode is the DTS and the offset is PTS minus DTS.
		        // For example, PTS 183600 and DTS 180000 at timescale 90000 give 2000 ms with a 40
		        // ms offset.
		        if (hasPresentationTimestamp && hasDecodeTimestamp)
		        {
		        	long presentationTime = Math.round(pesPresentationTimestamp.get() * 1000.0 / timescale);
		        	long decodeTime = Math.round(pesDecodeTimestamp.get() * 1000.0 / timescale);
		        	timestamp = decodeTime;
		        	timeOffset = presentationTime - decodeTime;
		        }
		        
		        // Codec 7 frames carry 00 00 01 start codes, which are turned into 4-byte length
		        // prefixes before any config search or write.
		        if (videoCodec == 7)
		        	convertStartCodesToNALLengths(videoPacket);
		        
		        // For codec 7, the track's config is used, or one is built from an SPS and PPS
		        // found in this frame. Codecs 10 and 11 extract the config from the frame itself.
		        // Until a config is found, frames are dropped.
		        if (codecConfigPending)
		        {
		        	byte[] codecConfig = null;
		        	switch (videoCodec)
		        	{
		        	case 7:
		        		codecConfig = videoTrack.getCodecConfig();
		        		if (codecConfig == null)
		        		{
		        			RTPPacketCodecConfigInfo h264CodecConfigInfo = videoPacket.getH264CodecConfigInfo(videoTrack);
		        			if (h264CodecConfigInfo != null)
		        			{
		        				byte[] profileLevelIdBytes = track.getProfileLevelIdBytes();
		        				codecConfig = RTPUtils.formatH264CodecConfig(h264CodecConfigInfo.sps, h264CodecConfigInfo.ppss, profileLevelIdBytes);
		        				if (debugLog)
		        					WMSLoggerFactory.getLogger(null).debug(FileChunk.split(57*21,"")+DebugUtils.formatBytesShort(codecConfig));
		        			}
		        		}
		        		break;
		        	case 10:
		        		codecConfig = MPEG4Utils.extractCodecBytes(videoPacket);
		        		break;
		        	case 11:
		        		codecConfig = MPEG2Utils.extractCodecBytes(videoPacket);
		        		break;
		        	default:
		        		break;
		        	}
		        	
		        	if (codecConfig != null)
		        	{
		        		videoTrack.setCodecConfig(codecConfig);
		        		track.getStream().resetSentMetadataFlag();
		        		RTPUtils.writeCodecConfig(videoTrack, videoCodec, timestamp, codecConfig);
		        		codecConfigPending = false;
		        	}
		        }
		        
		        if (!codecConfigPending)
		        {
		        	if (debugLog)
		        		WMSLoggerFactory.getLogger(null).debug(Base64.insert("",-38-57)+timestamp);
		        	
		        	videoPacket.setTimecode(timestamp);
		        	videoPacket.setTimeoffset(timeOffset);
		        	
		        	// Each frame is held back one step. If the new frame's timecode is below the
		        	// held one, the held frame moves to the average of the new timecode and the
		        	// last output, with its offset set to the difference. For example, held 1040,
		        	// new 1000 and last output 960 move the held frame to 980 with offset 60.
		        	if (videoCodec == 7 && adjustTimestamps)
		        	{
		        		// hold one frame back so out-of-order timecodes can be smoothed
		        		if (bufferedVideoPacket != null)
		        		{
		        			long bufferedTimecode = bufferedVideoPacket.getTimecode();
		        			if (timestamp < bufferedTimecode)
		        			{
		        				long adjustedTimecode = (timestamp + lastOutputTimecode) / 2L;
		        				long adjustedOffset = bufferedTimecode - adjustedTimecode;
		        				bufferedVideoPacket.setTimecode(adjustedTimecode);
		        				bufferedVideoPacket.setTimeoffset(adjustedOffset);
		        			}
		        			lastOutputTimecode = Math.max(lastOutputTimecode, bufferedVideoPacket.getTimecode());
		        			bufferedVideoPacket.write(videoTrack, bufferedVideoPacket.getTimecode());
		        		}
		        		// A clone is kept because videoPacket is cleared and reused at the end of
		        		// this flush.
		        		bufferedVideoPacket = videoPacket.clone();
		        	}
		        	else
		        	{
		        		// Codec 10 may reject the frame through formatPacket. Codec 11 may split
		        		// it into several packets, each written at its own millisecond timecode.
		        		// Other codecs are written as they are.
		        		boolean doWrite = true;
		        		videoPacket.setTimecodeMillis(timestamp);
		        		List packets = null;
		        		switch (videoCodec)
		        		{
		        		case 10:
		        			doWrite = MPEG4Utils.formatPacket(videoPacket, null);
		        			break;
		        		case 11:
		        			packets = MPEG2Utils.formatPacket(videoPacket, timestamp);
		        			doWrite = packets.size() > 0;
		        			break;
		        		default:
		        			break;
		        		}
		        		
		        		if (doWrite)
		        		{
		        			if (packets != null)
		        			{
		        				for (RTPPacket packet : (List<RTPPacket>) packets)
		        				{
		        					packet.setFixH264WrappingProblems(false);
		        					packet.write(videoTrack, packet.getTimecodeMillis());
		        				}
		        			}
		        			else
		        			{
		        				videoPacket.setFixH264WrappingProblems(false);
		        				videoPacket.write(videoTrack, videoPacket.getTimecodeMillis());
		        			}
		        		}
		        	}
		        }
			}
		}
		catch(Exception e)
		{
			if (logThrottle.doLog())
			{
				WMSLoggerFactory.getLogger(null).error(FileChunk.split(7+71,"")+track.getTrackId()+Base64.insert("",27*51)+e.toString());
				e.printStackTrace();
			}
		}
		
		// Always runs, so the next frame starts from empty fragments and fresh continuity
		// tracking.
		expectedPesLength = -1;
		receivedPesBytes = 0;
		pesFragmentCount = 0;
		videoPacket.clearFragments();
		pendingFragment.clear();
		pendingPacketFragment = null;
		hasPendingFragment = false;
		pendingFragmentCount = 0;
		tempChunks.clear();
		tempChunkBytes = 0;
		videoContinuityCounter = -1;
		videoContinuityOk = true;
	}

	/**
	 * Opens an audio PES: stores its declared length, clears counters and buffers, and uses DTS
	 * when present, otherwise PTS. With neither, the timestamp is set to -1.
	 */
	private final void startAudioPes(RTPTrack track, int pesLength, long pts, long dts)
	{
		this.frameSize = pesLength;
		frameBytes = 0;
		// For codec 10, the ADTS header is dropped from the start of the payload. appendAudioData
		// raises this to 9 when a CRC follows.
		headerSkip = audioCodec == 10 ? 7 : 0;
		audioPacket.clearFragments();
		timestamp.set(dts >= 0L ? dts : pts);
		sizeRelation = 0;
		audioBuffer = null;
	}

	/**
	 * Extends the expected length of a frame built from several PES that share a PTS. For example,
	 * PES of 4000 and 3500 bytes expect 7500 in total.
	 */
	private final void addVideoPesLength(RTPTrack track, int length)
	{
		expectedPesLength += length;
	}

	/**
	 * Opens a video frame. When neither PTS nor DTS is present, the previous pesTimestamp is kept,
	 * so the frame reuses the last known time.
	 */
	private final void startVideoPes(RTPTrack track, int pesLength, long pts, long dts)
	{
		this.expectedPesLength = pesLength;
		receivedPesBytes = 0;
		videoPacket.clearFragments();
		pesFragmentCount = 0;
		if (dts >= 0L || pts >= 0L)
			pesTimestamp.set(dts >= 0L ? dts : pts);
		
		hasPresentationTimestamp = false;
		if (pts >= 0L)
		{
			pesPresentationTimestamp.set(pts);
			hasPresentationTimestamp = true;
		}
		
		hasDecodeTimestamp = false;
		if (dts >= 0L)
		{
			pesDecodeTimestamp.set(dts);
			hasDecodeTimestamp = true;
		}
		
		pendingFragment.clear();
		pendingPacketFragment = null;
		hasPendingFragment = false;
		pendingFragmentCount = 0;
		tempChunks.clear();
		tempChunkBytes = 0;
	}

	/**
	 * Tracks continuity, then accepts the chunk only while a PES is open, an audio track exists
	 * and the chunk fits within frameSize. A chunk that would overflow is ignored whole. The first
	 * chunk is probed to set sizeRelation and to detect an AAC config change. Data is then added
	 * as fragments or copied into audioBuffer, and reaching frameSize triggers flushAudio.
	 */
	private final void appendAudioData(RTPTrack track, int continuityCounter, byte[] bytes, int offset, int length)
	{
		// A counter of -1 marks bytes that did not come from a new packet; they are not counted.
		if (continuityCounter >= 0)
		{
			if (audioContinuityCounter >= 0)
			{
				// The expected counter is kept unwrapped. After 15 it becomes 16, and 16 % 16 = 0
				// matches the next packet.
				if (audioContinuityCounter % 16 != continuityCounter)
					audioContinuityOk = false;
				audioContinuityCounter++;
			}
			else
			{
				audioContinuityCounter = continuityCounter + 1;
				audioContinuityOk = true;
			}
		}
		
		if (audioTrack != null && frameSize >= 0 && frameBytes + length <= frameSize)
		{
			int remaining = length;
			int dataOffset = offset;
			if (bufferFrames)
			{
				if (audioCodec == 10)
				{
					boolean configChanged = false;
					AACFrame frame = null;
					// The header is probed only at the start of the PES and only with at least 7
					// bytes available. If decodeFrame returns null, sizeRelation stays 0 and the
					// PES is treated as a single frame.
					if (frameBytes == 0 && remaining >= 7)
					{
						frame = AACUtils.decodeFrame(bytes, dataOffset);
						if (aacRateIndex >= 0)
							configChanged = !AACUtils.compareFrameParams(bytes, dataOffset, aacRateIndex, aacChannelIndex);
						else
							configChanged = true;
						
						headerSkip = 7;
						if (frame != null)
							headerSkip += frame.isErrorBitsAbsent() ? 0 : 2;
					}
					
					// PES holding more than one frame must be buffered and split
					if (sizeRelation == 0 && frame != null)
						sizeRelation = frameSize > frame.getSize() ? 1 : -1;
					
					// A new rate or channel index is stored on the track at once and marks the
					// stream metadata as unsent. The config itself is written in flushAudio before
					// this PES's frames.
					if (configChanged && frame != null)
					{
						aacRateIndex = frame.getRateIndex();
						aacChannelIndex = frame.getChannelIndex();
						byte[] config = new byte[2];
						AACUtils.encodeAACCodecConfig(frame, config, 0);
						audioTrack.setCodecConfig(config);
						track.getStream().resetSentMetadataFlag();
						codecConfigChanged = true;
					}
				}
				else if (audioCodec == 2 && (frameBytes == 0 && remaining >= 4))
				{
					if (mp3Header == null)
					{
						mp3Header = new MP3HeaderData();
						mp3HeaderBytes = new byte[4];
					}
					try { System.arraycopy(bytes, dataOffset, mp3HeaderBytes, 0, mp3HeaderBytes.length); } catch(Exception e) {}
					int syncHeader = MP3BufferedDecoder.syncHeader((byte)0, mp3HeaderBytes, mp3Header);
					if (syncHeader != 0)
					{
						MP3BufferedDecoder.decodeHeader(syncHeader, 0, mp3Header);
						int mp3FrameSize = MP3BufferedDecoder.calculateFrameSize(mp3Header);
						// A PES larger than one MP3 frame must be split. If the first bytes do not
						// sync, sizeRelation stays 0 and the PES is kept as one frame.
						sizeRelation = frameSize > mp3FrameSize + 4 ? 1 : -1;
					}
				}
			}
			
			// Direct path: the header bytes are dropped across chunks as needed, and the rest is
			// added as a fragment.
			if (bufferFrames && sizeRelation <= 0)
			{
				if (headerSkip > 0)
				{
					if (headerSkip <= remaining)
					{
						remaining -= headerSkip;
						dataOffset += headerSkip;
						headerSkip = 0;
					}
					else
					{
						headerSkip -= remaining;
						dataOffset += remaining;
						remaining = 0;
					}
				}
				
				if (remaining > 0)
				{
					RTPPacketFragment fragment = new RTPPacketFragment(bytes, dataOffset, remaining);
					audioPacket.addFragment(fragment);
				}
			}
			else
			{
				// Copies to leftoverLength plus frameBytes, so the leftover prefix that flushAudio
				// writes stays ahead of the new data.
				int leftoverLength = audioLeftover != null ? audioLeftover.length : 0;
				if (audioBuffer == null)
					audioBuffer = new byte[frameSize + leftoverLength];
				try { System.arraycopy(bytes, offset, audioBuffer, leftoverLength + frameBytes, length); } catch(Exception e) {}
			}
			
			frameBytes += length;
			if (frameBytes == frameSize)
				flushAudio(track);
		}
	}

	private final void addVideoPayload(RTPTrack track, int continuityCounter, byte[] bytes, int offset, int length)
	{
		appendVideoData(track, continuityCounter, bytes, offset, length, false);
	}

	// replaces Annex B start codes with 4 byte NAL unit lengths
	private final void convertStartCodesToNALLengths(RTPPacket packet)
	{
		int totalSize = 0;
		int lastNalStart = -1;
		int lastNalPos = -1;
		int lastFragmentOffset = -1;
		byte[] lastBuffer = null;
		for (RTPPacketFragment fragment : packet.getFragments())
		{
			byte[] buffer = fragment.getBuffer();
			int offset = fragment.getOffset();
			int len = fragment.getLen();
			boolean modified = false;
			// Stepping by three still lands on one of the bytes of any 00 00 01, because all three
			// bytes are 1 or less. The inner loop then backs up at most two bytes to the start
			// code.
			for (int pos = 0; pos < len; pos += 3)
			{
				if ((buffer[offset+pos]&0xff) <= 1)
				{
					boolean found = false;
					boolean hasLeadingZero = false;
					int steps = 0;
					int origPos = pos;
					for (; (buffer[offset+pos]&0xff) <= 1; pos--)
					{
						if (pos < len-2 && (buffer[offset+pos+0] == 0 && buffer[offset+pos+1] == 0) && buffer[offset+pos+2] == 1)
						{
							found = true;
							break;
						}
						if (++steps > 2 || pos <= 0)
							break;
					}
					
					if (!found)
					{
						pos = origPos;
					}
					else
					{
						if (pos > 0 && buffer[offset+pos-1] == 0)
						{
							pos--;
							hasLeadingZero = true;
						}
						
						// Writes the previous NAL's length into its start code bytes now that its
						// end is known. The value is the distance between the two start codes
						// minus the 4-byte field.
						if (lastNalStart >= 0)
							BufferUtils.intToByteArray(totalSize + pos - (lastNalStart + lastNalPos) - 4, lastBuffer, lastFragmentOffset + lastNalPos, 4);
						
						// three byte start code: grow buffer by one byte to fit the length field
						if (!hasLeadingZero)
						{
							// Inserting one zero before 00 00 01 gives the 4 bytes the length
							// field needs. The new array is stored on the fragment after the scan.
							int newLen = len + 1;
							byte[] expanded = new byte[newLen];
							int copied = 0;
							if (pos > 0)
							{
								try { System.arraycopy(buffer, offset, expanded, copied, pos); } catch(Exception e) {}
								copied += pos;
							}
							expanded[copied] = 0;
							copied++;
							try { System.arraycopy(buffer, offset+pos, expanded, copied, len-pos); } catch(Exception e) {}
							buffer = expanded;
							offset = 0;
							len = newLen;
							modified = true;
						}
						
						lastNalStart = totalSize;
						lastNalPos = pos;
						lastFragmentOffset = offset;
						lastBuffer = buffer;
						// Together with the step of 3, this resumes the scan after the start code
						// just handled.
						pos += 2;
					}
				}
			}
			
			if (modified)
			{
				fragment.setBuffer(buffer);
				fragment.setOffset(offset);
				fragment.setLen(len);
			}
			totalSize += len;
		}
		
		// The final NAL runs to the end of the packet, so its length is computed from totalSize.
		if (lastNalStart >= 0)
			BufferUtils.intToByteArray(totalSize - (lastNalStart + lastNalPos) - 4, lastBuffer, lastFragmentOffset + lastNalPos, 4);
		
		packet.setSize(totalSize);
	}

	/**
	 * Tracks continuity the same way as the audio path, then adds the chunk to videoPacket as a
	 * new fragment. If the previous fragment ends in a byte of 0 or 1, which could be the start of
	 * a start code, the two are merged into one new array, so convertStartCodesToNALLengths finds
	 * such a code within a single fragment.
	 */
	private final void appendVideoData(RTPTrack track, int continuityCounter, byte[] bytes, int offset, int length, boolean flag)
	{
		if (continuityCounter >= 0)
		{
			if (videoContinuityCounter >= 0)
			{
				if (videoContinuityCounter % 16 != continuityCounter)
					videoContinuityOk = false;
				videoContinuityCounter++;
			}
			else
			{
				videoContinuityCounter = continuityCounter + 1;
				videoContinuityOk = true;
			}
		}
		
		// join with the last fragment if it may end in a partial start code
		RTPPacketFragment lastFragment = videoPacket.getLastFragment();
		if (lastFragment != null)
		{
			byte[] buffer = lastFragment.getBuffer();
			int len = lastFragment.getLen();
			int lastOffset = lastFragment.getOffset();
			if (len > 0 && (buffer[lastOffset+(len-1)]&0xff) <= 1)
			{
				byte[] merged = new byte[len + length];
				int pos = 0;
				try { System.arraycopy(buffer, lastOffset, merged, pos, len); } catch(Exception e) {}
				pos += len;
				try { System.arraycopy(bytes, offset, merged, pos, length); } catch(Exception e) {}
				pos += length;
				lastFragment.setBuffer(merged);
				lastFragment.setOffset(0);
				lastFragment.setLen(pos);
				// The merged bytes replace the last fragment in place, so the packet size is
				// raised by hand rather than through addFragment.
				receivedPesBytes += length;
				videoPacket.incSize(length);
				return;
			}
		}
		
		videoPacket.addFragment(new RTPPacketFragment(bytes, offset, length));
		receivedPesBytes += length;
	}

	/**
	 * Holds one descriptor's tag, length, system id, PID and body, with a one-line text form for
	 * logging.
	 */
	class H222Descriptor
	{
		public int descriptorTag;
		public int descriptorLen;
		public int systemId;
		public int pid;
		public byte[] data;
		public int totalLen;

		@Override
		public String toString()
		{
			return Base64.insert("",41-16)+descriptorTag+Base64.insert("",103+49)+descriptorLen+Base64.insert("",250/45)+systemId+
					FileChunk.split(-59-39,"")+Integer.toHexString(pid)+FileChunk.split(3*57,"")+
					(data == null ? FileChunk.split(460/150,"") : ""+data.length+Base64.insert("",57+8)+DebugUtils.formatBytesShort(data));
		}
	}

	/**
	 * Cleared whenever a video frame starts and whenever one is flushed.
	 */
	class PendingFragment
	{
		public byte[] bytes = null;
		public int offset = 0;
		public int len = 0;
		public int i = 0;

		public void clear()
		{
			bytes = null;
			offset = 0;
			len = 0;
			i = 0;
		}
	}

	/**
	 * Records a slice of a byte array by offset and length.
	 */
	class TempChunk
	{
		public byte[] bytes = null;
		public int offset = 0;
		public int len = 0;

		public TempChunk(byte[] bytes, int offset, int len)
		{
			this.bytes = bytes;
			this.offset = offset;
			this.len = len;
		}
	}
}
