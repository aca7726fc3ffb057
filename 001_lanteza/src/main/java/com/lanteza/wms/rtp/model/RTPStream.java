/*
 * Holds the per-stream state of an RTP/RTSP session: its tracks, the server media stream it
 * creates, stream info for metadata, and settings loaded from the application instance.
 * getAppInstance resolves the application instance through the session's virtual host and, on its
 * first success, copies RTP and stream-type properties into fields. describe then builds SDP text
 * and creates one track per codec found in the newest audio and video packets, or a single MPEG-TS
 * track. createStream makes a clientless media stream, and play or record run startPlayback, which
 * seeks a file reader, builds RTP-Info and starts playing or publishing. idle drives playback and
 * closes timed-out sessions, and shutdown tears everything down. Most mutable state is guarded by
 * streamLock, which is also handed to the RTP player; timeout counters use timeoutLock, and
 * repeater locking synchronizes on repeaterStreamNames.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.amf.AMFDataArray;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerSessionBase;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.CodecConfigInfoUtils;
import com.lanteza.wms.media.model.ICodecConfigInfoVideo;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamMap;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.rtp.packetizer.IRTPPacketizer;
import com.lanteza.wms.rtp.transport.IUDPTransport;
import com.lanteza.wms.rtp.transport.RTPMulticastTransport;
import com.lanteza.wms.rtp.transport.RTPUDPTransportMina;
import com.lanteza.wms.rtsp.RTSPCore;
import com.lanteza.wms.rtsp.RTSPRequestAdapter;
import com.lanteza.wms.rtsp.RTSPStatics;
import com.lanteza.wms.rtsp.RTSPTunnelingSession;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaReaderStreamPosition;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.PlaylistSeekResult;
import com.lanteza.wms.stream.file.PlaylistCursor;
import com.lanteza.wms.stream.file.PlaylistReaderWriteResults;
import com.lanteza.wms.stream.file.PlaylistWriteControl;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;
import com.lanteza.wms.stream.rtp.MediaStreamRTPPlay;
import com.lanteza.wms.stream.rtp.RTPPlayer;
import com.lanteza.wms.transport.udp.UDPPortSharingManager;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StreamItem;
import com.lanteza.wms.vhost.VHost;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.mina.common.IoSession;

public class RTPStream
{
	/**
	 * Tracks keyed by track id; describe, playback, RTP-Info, pause and shutdown all work from
	 * this map. HashMap iteration order is unspecified, so "first audio track" style lookups pick
	 * an arbitrary match when several qualify.
	 */
	private Map<String,RTPTrack> tracks = new HashMap<String, RTPTrack>();
	/**
	 * Second track map, filled only through addTrackInternal; getMetadataPacket reads it instead
	 * of tracks whenever it is non-empty. shutdown and clearTracks do not touch it.
	 */
	private Map<String,RTPTrack> internalTracks = new HashMap<String, RTPTrack>();
	/**
	 * Maps a name to a track id, independent of the tracks map; entries are only added here, never
	 * removed.
	 */
	private Map<String,String> trackIds = new HashMap<String, String>();

	private RTPSession session = null;
	private RTPContext rtpContext = null;
	private IMediaStream stream = null;
	private String streamId = null;
	/**
	 * Monitor for tracks, the info maps, the stream reference and the playback flags. createStream
	 * hands the same object to the RTP player, so stream and player serialize on one lock.
	 */
	private Object streamLock = new Object();
	private boolean resyncAudioVideoOnSR = false;

	// streaminfo
	private Map<String,String> streamInfoMap = new HashMap<String, String>();
	private Map<String,String> streamAttributeMap = new HashMap<String, String>();

	/**
	 * Ids of tracks that have already caused a metadata packet to be sent; checkSendMetadata
	 * consults it and resetSentMetadataFlag empties it.
	 */
	private Set<String> sentMetadataTrackIds = new HashSet<String>();

	private String streamType = null;
	private String host = null;
	private String outHost = null;
	/**
	 * getAppInstance needs both appName and appInstanceName to be non-null before it looks
	 * anything up; the setters can replace these defaults.
	 */
	private String appName = Base64.insert("", 102 - 96);
	private String appInstanceName = Base64.insert("", 61 * 49);
	private String streamName = Base64.insert("", 52 + 33);
	private String streamNameLogging = Base64.insert("", -28 - -46);
	private String streamExt = FileChunk.split(-26 - -44, "");
	private String streamQueryStr = "";

	/**
	 * Stays null unless configured; the setter turns an empty string into null, so callers can
	 * test for null alone.
	 */
	private String rtspBindIpAddress = null;
	private String rtspConnectionIpAddress = Base64.insert("", 32 + 57);
	private String rtspConnectionAddressType = Base64.insert("", 1349 / 242);
	private String rtspOriginIpAddress = Base64.insert("", 543 / 104);
	private String rtspOriginAddressType = FileChunk.split(21 - 3, "");
	private boolean rtspAlwaysUseSDPPorts = false;
	private boolean forceRTSPInterleaved = false;

	/**
	 * -1 marks a session id or version that has not been set.
	 */
	private long streamSessionId = -1;
	private long streamSessionVersion = -1;
	private String streamSessionIp = null;
	private boolean checkSSRC = true;
	private boolean checkIpAddr = false;

	/**
	 * Created on first use by getUDPTransport and kept until shutdown unbinds it and clears the
	 * field.
	 */
	private IUDPTransport udpTransport = null;

	public static final int SDPLOCATION_STREAM = 0;
	public static final int SDPLOCATION_AUDIO = 1;
	public static final int SDPLOCATION_VIDEO = 2;

	public static final int MODE_UNKNOWN = 0;
	public static final int MODE_PLAY = 1;
	public static final int MODE_PUBLISH = 2;

	public static final int AVSYNCMETHODS_UNKNOWN = 0;
	public static final int AVSYNCMETHODS_SENDERREPORT = 1;
	public static final int AVSYNCMETHODS_SYSTEMCLOCK = 2;
	public static final int AVSYNCMETHODS_RTPTIMECODE = 3;

	public static final String STREAMINFO_SESSIONPROTOCOLVERSION = "";
	public static final String STREAMINFO_SESSIONPORIGIN = "";
	public static final String STREAMINFO_SESSIONNAME = "";
	public static final String STREAMINFO_SESSIONINFORMATION = "";
	public static final String STREAMINFO_SESSIONURI = "uri";
	public static final String STREAMINFO_SESSIONEMAILADDRESS = "";
	public static final String STREAMINFO_SESSIONPHONENUMBER = "";
	public static final String STREAMINFO_SESSIONCONNECTIONDATA = "";
	public static final String STREAMINFO_SESSIONBANDWIDTH = "";
	public static final String STREAMINFO_SESSIONTIMING = "";
	public static final String STREAMINFO_SESSIONREPEATTIMES = "";
	public static final String STREAMINFO_SESSIONTIMEZONES = "";
	public static final String STREAMINFO_SESSIONATTRIBUTES = "";

	/**
	 * createStream overwrites this from the application instance, and startPlayback switches it to
	 * the system clock on first start when there is at most one track.
	 */
	private int avSyncMethod = AVSYNCMETHODS_SENDERREPORT;
	/**
	 * Replaced by the application instance's value in createStream.
	 */
	private int maxRTCPWaitTime = 10000;

	/**
	 * The MPEG-TS ids and language use -1 or null for "not set"; this class only stores them.
	 */
	private int mpegtsVideoPID = -1;
	private int mpegtsAudioPID = -1;
	private String mpegtsAudioLanguage = null;
	private int mpegtsProgramID = -1;


	private boolean rtsp = false;
	private boolean rtspPull = false;

	/**
	 * Set by startPlayback from the requested mode only while still MODE_UNKNOWN, so the first
	 * play or record decides it unless setMode is used.
	 */
	private int mode = MODE_UNKNOWN;

	private String transportMode = null;

	/**
	 * Together with firstInputTimecode this anchors getNormalizedNTPTimecode: the first input
	 * timecode is mapped to the moment this object was constructed.
	 */
	private long startTimeMillis = System.currentTimeMillis();
	private long firstInputTimecode = -1;

	/**
	 * Only used as the monitor for lockRepeaterStreams and unlockRepeaterStreams.
	 */
	private List<String> repeaterStreamNames = new ArrayList<String>();
	/**
	 * Media caster entries acquired by lockRepeaterStreams and released by unlockRepeaterStreams.
	 */
	private List<MediaCasterStreamItem> repeaterStreamItems = new ArrayList<MediaCasterStreamItem>();
	/**
	 * Set once by lockRepeaterStreams so later calls do nothing; unlockRepeaterStreams does not
	 * reset it.
	 */
	private boolean repeaterStreamsLocked = false;

	/**
	 * Guards the one-time property load in getAppInstance; it stays false if that load throws, so
	 * the next call tries again.
	 */
	private boolean appPropertiesLoaded = false;
	/**
	 * Compared with the published stream's elapsed time in isPublishStreamReady; zero or a
	 * negative value disables the shortcut.
	 */
	private int publishStreamTimeout = 10000;

	private String metadataProviderClassName = null;
	private boolean forceMPEGTSOut = false;
	private boolean mpegtsOut = false;

	/**
	 * Which media types isPublishStreamReady waits for; lockRepeaterStreams may replace both from
	 * media caster properties.
	 */
	private boolean requireAudioReady = true;
	private boolean requireVideoReady = true;

	private String rtspSessionName = null;
	private String rtspSessionDescription = null;
	private List<RTSPExtraLine> rtspExtraLines = new ArrayList<RTSPExtraLine>();
	private boolean sendSDESEvents = true;

	/**
	 * Next interleave channel handed out by getAutoAllocateInterleavePorts, advancing by 2 per
	 * call.
	 */
	private int nextInterleavePort = 0;

	private boolean live = false;
	private IMediaReader mediaReader = null;
	/**
	 * When true, createStream opens the file reader immediately for non-live streams.
	 */
	private boolean openMediaReaderOnCreate = true;

	/**
	 * Idle-session limit passed to isTimeout by idle; zero or less turns the check off.
	 */
	private int rtspSessionTimeout = 90000;
	private boolean rtpIgnoreProfileLevelId = false;

	private int rtspMaximumPendingWriteBytes = 0;

	/**
	 * Incremented by touch and compared by isTimeout against lastTouchCount; all four timeout
	 * fields are guarded by timeoutLock rather than streamLock.
	 */
	private long touchCount = 0;
	private Object timeoutLock = new Object();
	private long lastTouchCount = -1;
	private long lastTimeoutCheckTime = -1;

	/**
	 * Starts true; startPlayback clears it and pause sets it again.
	 */
	private boolean paused = true;

	/**
	 * Set by startPlayback when a stream that already started is restarted without an offset.
	 */
	private boolean resetPlayStream = false;

	private boolean streamStarted = false;

	/**
	 * VOD start timecode, last timecode and play length written by startPlayback and read through
	 * the synchronized accessors.
	 */
	private long vodStartTimeTC = 0;
	private long vodLastTimeTC = 0;
	private long vodPlayLen = 0;

	private RTPDestination rtpDestination = null;
	private String sdpLang = Base64.insert("", 102 + 91);

	private int udpManagedDeliveryDelay = 0;
	private int udpManagedDeliveryCount = 0;

	public RTPStream(RTPContext rtpContext,String streamId)
	{
		this.rtpContext = rtpContext;
		this.streamId = streamId;
	}

	public RTPContext getRTPContext()
	{
		return rtpContext;
	}

	public Object getStreamLock()
	{
		return streamLock;
	}

	/**
	 * Sets the back-reference before storing; a track with the same id replaces the earlier one.
	 */
	public void addTrack(RTPTrack track)
	{
		synchronized(streamLock)
		{
			track.setStream(this);
			tracks.put(track.getTrackId(), track);
		}
	}
	/**
	 * Returns the removed track, or null when no track has that id.
	 */
	public RTPTrack removeTrack(String trackId)
	{
		RTPTrack track = null;
		synchronized(streamLock)
		{
			track = tracks.remove(trackId);
		}
		return track;
	}

	/**
	 * Same as addTrack but stores into internalTracks, which only feeds metadata building.
	 */
	public void addTrackInternal(RTPTrack track)
	{
		synchronized(streamLock)
		{
			track.setStream(this);
			internalTracks.put(track.getTrackId(), track);
		}
	}

	public RTPTrack removeTrackInternal(String trackId)
	{
		RTPTrack track = null;
		synchronized(streamLock)
		{
			track = internalTracks.remove(trackId);
		}
		return track;
	}
	/**
	 * Empties only the main track map; internalTracks and the metadata flags are kept.
	 */
	public void clearTracks()
	{
		synchronized(streamLock)
		{
			tracks.clear();
		}
	}

	public void incrementMediaInBytes(long inc)
	{
		synchronized(streamLock)
		{
			if (stream!=null)
				stream.incrementMediaInBytes(inc);
		}
	}

	public RTPTrack sloppyGetTrack(String findTrackId)
	{
		RTPTrack track = null;
		
		synchronized(streamLock)
		{
			for (RTPTrack trackItem : tracks.values())
			{
				if (findTrackId.endsWith(trackItem.getTrackId()))
					track = trackItem;
				else if (findTrackId.equalsIgnoreCase(trackItem.getTrackId()))
					track = trackItem;
	
				if (track != null)
					break;
			}
		}
		
		return track;
	}
	
	public RTPTrack getTrack(String trackId)
	{
		RTPTrack track = null;
		synchronized(streamLock)
		{
			track = tracks.get(trackId);
		}
		return track;
	}

	public void addTrackId(String name,String trackId)
	{
		synchronized(streamLock)
		{
			this.trackIds.put(name,trackId);
		}
	}

	public String getTrackId(String name)
	{
		String trackId = null;
		synchronized(streamLock)
		{
			trackId = this.trackIds.get(name);
		}
		return trackId;
	}

	/**
	 * Returns a new list of the current track ids so callers can iterate without holding
	 * streamLock.
	 */
	public List<String> getTrackNames()
	{
		List<String> trackNames = new ArrayList<String>();
		synchronized(streamLock)
		{
			trackNames.addAll(tracks.keySet());
		}
		return trackNames;
	}

	public RTPSession getSession()
	{
		return session;
	}

	public void setSession(RTPSession session)
	{
		this.session = session;
	}

	public String getStreamId()
	{
		return streamId;
	}

	/**
	 * Reads the stream reference under streamLock; the value may be null before createStream or
	 * after shutdown.
	 */
	public IMediaStream getStream()
	{
		IMediaStream stream = null;
		
		synchronized(streamLock)
		{
			stream = this.stream;
		}
		return stream;
	}
	/**
	 * Returns the first audio track met in map order, or null when none exists; getVideoTrack and
	 * getStreamTrack use the same scan with their own predicate.
	 */
	public RTPTrack getAudioTrack()
	{
		RTPTrack track = null;
		synchronized(streamLock)
		{
			for (RTPTrack t : tracks.values())
			{
				if (t.isAudio())
				{
					track = t;
					break;
				}
			}
		}
		return track;
	}
	public RTPTrack getVideoTrack()
	{
		RTPTrack track = null;
		synchronized(streamLock)
		{
			for (RTPTrack t : tracks.values())
			{
				if (t.isVideo())
				{
					track = t;
					break;
				}
			}
		}
		return track;
	}
	public RTPTrack getStreamTrack()
	{
		RTPTrack track = null;
		synchronized(streamLock)
		{
			for (RTPTrack t : tracks.values())
			{
				if (t.isStreamTrack())
				{
					track = t;
					break;
				}
			}
		}
		return track;
	}

	public void addStreamInfo(String key,String value)
	{
		synchronized(streamLock)
		{
			streamInfoMap.put(key, value);
		}
	}

	public String getStreamInfo(String key)
	{
		String value = null;
		
		synchronized(streamLock)
		{
			value = streamInfoMap.get(key);
		}
		return value;
	}

	public void addStreamAttribute(String key,String value)
	{
		synchronized(streamLock)
		{
			streamAttributeMap.put(key, value);
		}
	}

	/**
	 * Copies the session under the lock and calls into it outside the lock, so the vhost lookup
	 * does not hold streamLock.
	 */
	public IVHost getVHost()
	{
		RTPSession session = null;
		
		synchronized(streamLock)
		{
			session = this.session;
		}
		if (session != null)
			return session.getVHost();

		return null;
	}

	public String getHost()
	{
		return host;
	}

	public void setHost(String host)
	{
		this.host = host;
	}

	/**
	 * Reads the field without streamLock, unlike getStream.
	 */
	public boolean streamExists()
	{
		if (this.stream == null)
			return false;
		return true;
	}

	/**
	 * Decides whether a published stream has enough data to be described. Without a media caster
	 * type the answer is immediately true; with one, a missing application instance gives false,
	 * and a non-live stream is ready at once. A live stream must exist by name and then either be
	 * older than publishStreamTimeout, or report itself ready and also hold recent packets of each
	 * required type.
	 */
	public boolean isPublishStreamReady()
	{
		boolean streamReady = false;

    	if (getMediaCasterType() == null)
    		streamReady = true;
    	else
    	{
	    	// getAppInstance also triggers the one-time property load, so live and
	    	// publishStreamTimeout are current after this call.
	    	IApplicationInstance appInstance = getAppInstance();
	    	if (appInstance != null)
	    	{
	    		boolean live = isLive();
	    		if (!live)
	    		{
	    			streamReady = true;
	    		}
	    		else
	    		{
	    			IMediaStream stream = null;
	    			IMediaReader mediaReader = null;
	    			if (live)
	    			{
	    				// A live stream that has not been published yet gives false, so the caller
	    				// can retry later.
	    				stream = appInstance.getStreams().getStream(getStreamName());
	    				if (stream == null)
	    					return streamReady;
	    			}
	    			else
	    			{
	    				mediaReader = this.mediaReader;
	    				if (mediaReader == null)
	    					return streamReady;
	    			}

					// Timeout escape: once the stream has existed longer than publishStreamTimeout
					// (same units as getElapsedTime), readiness no longer waits for packets. With
					// the default 10000 and an elapsed 12000, the stream counts as ready.
					if (publishStreamTimeout > 0 && stream.getElapsedTime().getTime() > publishStreamTimeout)
					{
						streamReady = true;
					}
					else
					{
		    			if (stream.isPublishStreamReady(requireAudioReady, requireVideoReady))
		    			{
			    			AMFPacket[] packets = getLastPacketsByType(stream);
			    			AMFPacket aPacket = packets[0];
			    			AMFPacket vPacket = packets[1];

			    			// Example: with requireAudioReady false and requireVideoReady true,
			    			// the stream is ready once a usable video packet exists, even with no
			    			// audio at all.
			    			streamReady = (!requireAudioReady || aPacket != null) && (!requireVideoReady || vPacket != null);
		    			}
					}
	    		}
	    	}
    	}

		return streamReady;
	}

	/**
	 * Runs its body at most once per object. It looks up the media caster definition for this
	 * stream type, refreshes the audio/video readiness flags, and acquires one media caster entry
	 * per requested name while holding the map's write lock, so concurrent lockers see a
	 * consistent map.
	 */
	public void lockRepeaterStreams(List<String> lockStreamNames)
	{
		synchronized(repeaterStreamNames)
		{
			if (!repeaterStreamsLocked)
			{
				repeaterStreamsLocked = true;
				
				String mediaCasterType = getMediaCasterType();
				if (mediaCasterType != null)
				{
			    	IApplicationInstance appInstance = getAppInstance();
					IVHost vhost = appInstance.getVHost();
					MediaCasterStreamMap mediaCasterStreams = appInstance.getMediaCasterStreams();
					MediaCasterItem mediaCasterDef = vhost.getMediaCasterList().getMediaCasterDef(mediaCasterType);
					// False when the definition is missing, so no name mapping happens in that
					// case.
					boolean allowStreamNamePrefix = mediaCasterDef != null && mediaCasterDef.getProperties().getPropertyBoolean(FileChunk.split(729 / 144, ""),false);
					if (mediaCasterDef == null)
					{
						WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).warn(Base64.insert("", 714 / 200) + mediaCasterType);
					}
					else
					{
						// Each flag is read first from the caster definition, then from the
						// application's media caster properties, so the application-level value
						// wins when both are set.
						requireAudioReady = mediaCasterDef.getProperties().getPropertyBoolean(FileChunk.split(61 * 19, ""), requireAudioReady);
						requireAudioReady = appInstance.getMediaCasterProperties().getPropertyBoolean(Base64.insert("", 43 * 9), requireAudioReady);

						requireVideoReady = mediaCasterDef.getProperties().getPropertyBoolean(FileChunk.split(41 - -54, ""), requireVideoReady);
						requireVideoReady = appInstance.getMediaCasterProperties().getPropertyBoolean(FileChunk.split(2 - -12, ""), requireVideoReady);
						
						// The write lock is released in finally, so an exception from acquire
						// cannot leave the map locked.
						edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock lock = mediaCasterStreams.getLock();
						lock.writeLock().lock();
					    try
					    {
					    	for(String lockStreamName : lockStreamNames)
					        {
								if (allowStreamNamePrefix)
								{
									// With prefixed names allowed, each name is mapped before
									// acquiring and also becomes this stream's name; with several
									// names, the last mapped one remains.
									lockStreamName = MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, null, lockStreamName);
									setStreamName(lockStreamName);
								}
					        	
								// Only non-null entries are kept, so unlockRepeaterStreams
								// releases exactly what was acquired.
								MediaCasterStreamItem mciStream = mediaCasterStreams.acquire(lockStreamName, mediaCasterDef);
								if (mciStream != null)
									repeaterStreamItems.add(mciStream);
					        }
					    }
					    catch (Exception e)
					    {
				    		WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(FileChunk.split(12 + 48, "") + e.toString());
				    	}
						finally
						{
							lock.writeLock().unlock();
						}

						// Logs every requested name after the lock is released, including names
						// whose acquire returned null.
						for(String lockStreamName : lockStreamNames)
						{
				    		WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).info(FileChunk.split(51 - -3, "") + lockStreamName);
						}
					}
				}
			}
		}
	}

	/**
	 * Releases every acquired media caster entry under the map's write lock, then logs the
	 * released ids outside it. Nothing happens when the streams were never locked or nothing was
	 * acquired.
	 */
	public void unlockRepeaterStreams()
	{
		synchronized(repeaterStreamNames)
		{
			if (repeaterStreamsLocked && repeaterStreamItems.size() > 0)
			{
				IApplicationInstance appInstance = getAppInstance();
				if (appInstance != null)
				{
					List<String> unlockStreamNames = new ArrayList<String>();
					MediaCasterStreamMap mediaCasterStreams = appInstance.getMediaCasterStreams();
					
					WMSReadWriteLock lock = mediaCasterStreams.getLock();
					lock.writeLock().lock();
				    try
				    {
						// Null entries are skipped, and each released entry's media caster id is
						// collected for logging.
						for(MediaCasterStreamItem mciStream : repeaterStreamItems)
				        {
							if (mciStream == null)
								continue;

							mciStream.release();
							unlockStreamNames.add(mciStream.getMediaCasterId());
				        }
				    }
				    catch (Exception e)
				    {
			    		WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(FileChunk.split(11 - 52, "") + e.toString());
			    	}
					finally
					{
						lock.writeLock().unlock();
					}

					for(String unlockStreamName : unlockStreamNames)
					{
			    		WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).info(FileChunk.split(12 - -3, "") + unlockStreamName);
					}
				}
			}
		}
	}

	/**
	 * Looks up this stream's type definition (own type, else the application default) and reads
	 * the media caster type from it, letting the application's stream properties override the
	 * definition. Returns null when there is no application instance or no definition for the
	 * type.
	 */
	public String getMediaCasterType()
	{
		String mediaCasterType = null;
		IApplicationInstance appInstance = getAppInstance();
    	if (appInstance != null)
    	{
    		String streamType = getStreamType();
    		if (streamType == null)
    			streamType = appInstance.getStreamType();
    		
	    	IVHost vhost = appInstance.getVHost();
	    	StreamItem streamDef = vhost.getStreamTypes().getStreamDef(streamType);
	    	if (streamDef != null)
	    	{
		    	mediaCasterType = streamDef.getProperties().getPropertyStr(FileChunk.split(631 / 128, ""), mediaCasterType);
		    	mediaCasterType = appInstance.getStreamProperties().getPropertyStr(FileChunk.split(59 * 33, ""), mediaCasterType);
	    	}
    	}

		return mediaCasterType;
	}

	/**
	 * Picks a reader implementation by extension from the vhost's reader list, initializes it
	 * against the application's storage path, and opens it only when openNow is set. On an
	 * exception from init or open the error is logged and whatever reader was already created is
	 * returned.
	 */
	final private IMediaReader createMediaReader(IApplicationInstance appInstance, IMediaStream stream, String streamName, String streamExt, boolean openNow)
	{
		IMediaReader inFile = null;
		try
		{
			inFile = MediaReaderFactory.getInstance(appInstance, appInstance.getVHost().getMediaReaders(), streamExt);
			if (inFile != null)
			{
				String streamStoragePath = appInstance.getStreamStoragePath();
				inFile.init(appInstance, stream, streamExt, streamStoragePath, streamName);
				
				if (openNow)
					inFile.open(streamStoragePath, streamName);
			}
		}
		catch (Exception e)
		{
    		WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.insert("", 25 * 29) + e.toString());
		}
		return inFile;
	}


	/**
	 * Creates the server-side media stream once, under streamLock; if a stream already exists it
	 * returns false without changes. Returns true only when a stream was obtained from the
	 * application's stream map.
	 */
	public boolean createStream(RTPRequestStatus requestStatus)
	{
		boolean success = false;
		try
		{
			synchronized(streamLock)
			{
				if (stream == null)
				{
					IApplicationInstance appInstance = getAppInstance();
					if (appInstance != null)
					{
						setAVSyncMethod(appInstance.getRTPAVSyncMethod());
						setMaxRTCPWaitTime(appInstance.getRTPMaxRTCPWaitTime());
						
						MediaStreamMap streams = appInstance.getStreams();
						int streamIndex = streams.getNextStreamIndex();

						// The stream type comes from this object or the application default, but
						// it is replaced for any mode other than publish, so mode must already be
						// MODE_PUBLISH (via setMode) for a publish stream to be created with its
						// own type.
						String streamType = getStreamType();
						if (streamType == null)
							streamType = appInstance.getStreamType();
						
						if (!isModePublish())
							streamType = Base64.insert("", 1179 / 243);

						stream = streams.getStreamClientless(streamIndex, streamType);
		
						if (stream != null)
						{
							// Links the media stream back to this object and gives the RTP player
							// streamLock, so player work and this class's updates share one lock.
							stream.setRTPStream(this);
							
							RTPPlayer rtpPlayer = getRTPPlayer();
							if (rtpPlayer != null)
								rtpPlayer.setLock(streamLock);
							
							WMSLoggerFactory.putGlobalLogValue(FileChunk.split(61 - 12, ""),appInstance.getVHost().getName());
							WMSLoggerFactory.putGlobalLogValue(FileChunk.split(502 / 86, ""),appInstance.getApplication().getName());
							WMSLoggerFactory.putGlobalLogValue(Base64.insert("", 1715 / 253),appInstance.getName());
							
					    	WMSLoggerFactory.getLogger(null).info(null, stream, Base64.insert("", 3 * 19), "", 200, FileChunk.split(1376 / 227, "") + streamType + Base64.insert("", 43 - 5) + streamIndex);

							// Non-live streams may open their file reader here, which is what
							// describe and startPlayback later read from.
							if (openMediaReaderOnCreate && !isLive())
								mediaReader = createMediaReader(appInstance, stream, getStreamName(), getStreamExt(), true);
							
							success = true;
						}
					}				
				}
			}
		}
		catch (Exception e)
		{
    		WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.insert("", 73 + 78) + e.toString());
			e.printStackTrace();
		}

		return success;
	}

	/**
	 * Tears down the stream in a fixed order: repeater locks, tracks, reader, media stream,
	 * stream-map entry, UDP transport. Each step has its own try block so a failure in one is
	 * logged and the rest still run. Repeater unlocking happens before taking streamLock, so that
	 * lock is never held while the media caster map lock is taken here.
	 */
	public void shutdown(RTPRequestStatus requestStatus)
	{
		unlockRepeaterStreams();
		
		try
		{
			synchronized(streamLock)
			{
				// Snapshots the tracks and the reader, stream and transport fields, so the
				// teardown works on stable references even though the fields are nulled at the
				// end.
				List<RTPTrack> shutdownTracks = new ArrayList<RTPTrack>();
				shutdownTracks.addAll(tracks.values());
				IMediaReader mediaReader = this.mediaReader;
				IMediaStream stream = this.stream;
				IUDPTransport udpTransport = this.udpTransport;
				IApplicationInstance appInstance = getAppInstance();
				
				// Context text naming the objects being shut down, prefixed to each error logged
				// below.
				String responseContextStr = FileChunk.split(1351 / 201, "") + mediaReader + Base64.insert("", 29 - 16) + stream + FileChunk.split(47 * 59, "") + udpTransport + Base64.insert("", 903 / 182) + appInstance + "";
	
				for (RTPTrack track : shutdownTracks)
				{
					try
					{
						track.shutdown(requestStatus);
					}
					catch (Exception e)
					{
			    		WMSLoggerFactory.getLogger(ModuleCore.class).error(FileChunk.split(33 * 15, "") + responseContextStr + Base64.insert("", 578 / 94) + e.toString());
					}
				}
	
				if (mediaReader != null)
				{
					try
					{
						mediaReader.close();
					}
					catch (Exception e)
					{
			    		WMSLoggerFactory.getLogger(ModuleCore.class).error(FileChunk.split(87 + 35, "") + responseContextStr + Base64.insert("", 1458 / 230) + e.toString());
					}
				}
	
				if (stream != null)
				{
					try
					{
						if (appInstance != null)
						{
							WMSLoggerFactory.putGlobalLogValue(Base64.insert("", 63 * 13),appInstance.getVHost().getName());
							WMSLoggerFactory.putGlobalLogValue(Base64.insert("", 57 * 17),appInstance.getApplication().getName());
							WMSLoggerFactory.putGlobalLogValue(Base64.insert("", -42 - -34),appInstance.getName());
						}
						
						if (stream.isPlay())
				    		WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, FileChunk.split(180 / 51, ""), "", 200, stream.getName());
						else
				    		WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.insert("", 5 * 17), "", 200, stream.getName());
					}
					catch (Exception e)
					{
			    		WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.insert("", 17 - -27) + responseContextStr + Base64.insert("", 59 - 58) + e.toString());
					}
	
					try
					{
						// Closing the stream comes first. A published stream is then put through
						// publish and stopPublishing, while a played stream is removed from the
						// application's play list.
						stream.close();
						if (!stream.isPlay())
						{
							stream.publish();
							stream.stopPublishing();
						}
						else
						{
							if (appInstance != null)
								appInstance.removePlayStreamByName(stream);
						}
	
						// A play-stop event is sent at most once: the flag is cleared before
						// notifying, and startPlayback is what sets it.
						if (stream.isPlay())
						{
							if (stream.isSendPlayStopLogEvent())
							{
								stream.setSendPlayStopLogEvent(false);
								stream.notifyActionStop();
							}
						}
						else
						{
							stream.notifyActionUnPublish(stream.getName(), stream.isRecord(), stream.isAppend());
						}
					}
					catch (Exception e)
					{
						// Logs the cause when there is one and, from the top stack frame, its
						// class, method, file and line.
						Throwable c = (e.getCause() != null) ? e.getCause() : e;
						
						String exStr = Base64.insert("", 51 * 41);
						StackTraceElement[] stackTrace = c.getStackTrace();
						if (stackTrace != null && stackTrace.length > 0)
							exStr = stackTrace[0].getClassName() + "" + stackTrace[0].getMethodName() + "" + stackTrace[0].getFileName() + "" + stackTrace[0].getLineNumber() + "";
						
						WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.insert("", 1 - 38) + responseContextStr + "" + exStr + FileChunk.split(-60 - -25, "") + e.toString());
					}
	
					// Removes the stream from the application's stream map by its source, after
					// the notifications above have run.
					try
					{
						if (appInstance != null)
							appInstance.getStreams().removeStream(stream.getSrc());
					}
					catch (Exception e)
					{
			    		WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.insert("", 61 * 51) + responseContextStr + FileChunk.split(31 * 53, "") + e.toString());
					}
				}
	
				// The transport is unbound after the media stream is closed.
				try
				{
					if (udpTransport != null)
					{
						udpTransport.unbindAll();
					}
				}
				catch (Exception e)
				{
		    		WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.insert("", 33 * 33) + responseContextStr + Base64.insert("", 52 + 70) + e.toString());
				}
	
				// Clearing these fields makes streamExists false and lets createStream build a new
				// stream later.
				this.mediaReader = null;
				this.stream = null;
				this.udpTransport = null;
				
				tracks.clear();
			}
		}
		catch (Exception e)
		{
    		WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.insert("", 1146 / 175) + e.toString());
		}
	}

	/**
	 * Looks up the application instance by name on every call, holding the vhost's application
	 * write lock during the lookup. The first time an instance is found, the RTSP addresses,
	 * timeouts, transport options and live flag are copied into this object under streamLock.
	 * Returns null when there is no vhost, either name is null, or the application is not found.
	 */
	public IApplicationInstance getAppInstance()
	{
		IApplicationInstance appInstance = null;

		IVHost vhost = getVHost();
		if (vhost != null && appName != null && appInstanceName != null)
		{
			WMSReadWriteLock applicationsLock = vhost.getApplicationLock();
			applicationsLock.writeLock().lock();
			try
			{
				IApplication app = vhost.getApplication(appName);
				if (app != null)
				{
					appInstance = app.getAppInstance(appInstanceName);
				}
				else
				{
					WMSLoggerFactory.getLogger(RTPStream.class).warn(FileChunk.split(645 / 96, "")+appName+Base64.insert("", 39 * 53));
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(RTPStream.class).error(Base64.insert("", 752 / 144) + e.toString());
			}
			finally
			{
				applicationsLock.writeLock().unlock();
			}
		}
		// Double-checked load: the unsynchronized test avoids taking streamLock once loaded, and
		// the test inside the lock stops two threads from loading twice.
		if (appInstance != null && !appPropertiesLoaded)
		{
			try
			{
				synchronized(streamLock)
				{
					if (!appPropertiesLoaded)
					{
						WMSProperties rtpProperties = appInstance.getRTPProperties();

						// Application-level values are applied first, and the RTP property reads
						// below use them as defaults, so an RTP property overrides the application
						// value only when it is present.
						setRTSPBindIpAddress(appInstance.getRTSPBindIpAddress());
						setRTSPConnectionIpAddress(appInstance.getRTSPConnectionIpAddress());
						setRTSPConnectionAddressType(appInstance.getRTSPConnectionAddressType());
						setRTSPOriginIpAddress(appInstance.getRTSPOriginIpAddress());
						setRTSPOriginAddressType(appInstance.getRTSPOriginAddressType());
	
						setRTSPBindIpAddress(rtpProperties.getPropertyStr(Base64.insert("", 836 / 205), getRTSPBindIpAddress()));
						setRTSPConnectionIpAddress(rtpProperties.getPropertyStr(Base64.insert("", -1 - -10), getRTSPConnectionIpAddress()));
						setRTSPConnectionAddressType(rtpProperties.getPropertyStr(Base64.insert("", 27 + 80), getRTSPConnectionAddressType()));
						setRTSPOriginIpAddress(rtpProperties.getPropertyStr(Base64.insert("", 54 - 6), getRTSPOriginIpAddress()));
						setRTSPOriginAddressType(rtpProperties.getPropertyStr(FileChunk.split(39 * 21, ""), getRTSPOriginAddressType()));
	
						publishStreamTimeout = rtpProperties.getPropertyInt(FileChunk.split(85 - 4, ""), publishStreamTimeout);
						metadataProviderClassName = rtpProperties.getPropertyStr(Base64.insert("", 57 * 23), metadataProviderClassName);
						forceMPEGTSOut = rtpProperties.getPropertyBoolean(Base64.insert("", 23 * 21), forceMPEGTSOut);
						forceRTSPInterleaved = rtpProperties.getPropertyBoolean(FileChunk.split(47 - 16, ""), forceRTSPInterleaved);
						udpManagedDeliveryDelay = rtpProperties.getPropertyInt(FileChunk.split(448 / 95, ""), udpManagedDeliveryDelay);
						udpManagedDeliveryCount = rtpProperties.getPropertyInt(FileChunk.split(99 + 100, ""), udpManagedDeliveryCount);
						
						rtspSessionName = rtpProperties.getPropertyStr(FileChunk.split(428 / 137, ""), rtspSessionName);
						rtspSessionDescription = rtpProperties.getPropertyStr(Base64.insert("", 49 * 39), rtspSessionDescription);
	
						sendSDESEvents = rtpProperties.getPropertyBoolean(FileChunk.split(55 * 19, ""), sendSDESEvents);
						openMediaReaderOnCreate = rtpProperties.getPropertyBoolean(Base64.insert("", 1093 / 164), openMediaReaderOnCreate);
	
						rtspAlwaysUseSDPPorts = rtpProperties.getPropertyBoolean(Base64.insert("", 686 / 226), rtspAlwaysUseSDPPorts);
						rtpIgnoreProfileLevelId = rtpProperties.getPropertyBoolean(FileChunk.split(54 + 76, ""), rtpIgnoreProfileLevelId);
	
						resyncAudioVideoOnSR = rtpProperties.getPropertyBoolean(Base64.insert("", 1502 / 232), resyncAudioVideoOnSR);

						setRTSPMaximumPendingWriteBytes(appInstance.getRTSPMaximumPendingWriteBytes());
						setRTSPSessionTimeout(appInstance.getRTSPSessionTimeout());
						
						// The live flag comes from the stream-type definition and is changed only
						// when that definition contains the key; otherwise the current value or
						// setLive's value stays.
						String streamType = getStreamType();
						if (streamType == null)
							streamType = appInstance.getStreamType();
						
			    		StreamItem streamItem = ((VHost) vhost).getStreamTypes().getStreamDef(streamType);
			    		if (streamItem != null)
			    		{
			        		WMSProperties properties = streamItem.getProperties();
			        		if (properties.containsKey(Base64.insert("", 1405 / 201)))
			        		{
			        			live = properties.getPropertyBoolean(FileChunk.split(-64 - 62, ""), live);
			        		}
			    		}

						// Set last, so an exception above leaves the flag false and the next call
						// loads again.
						appPropertiesLoaded=true;
					}
				}
			}
			catch (Exception cex)
			{
				WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.insert("", 77 + 50) + cex.toString());
				cex.printStackTrace();
			}
		}
		return appInstance;
	}

	public boolean isPaused()
	{
		boolean paused = false;
		synchronized(streamLock)
		{
			paused = this.paused;
		}
		return paused;
	}

	/**
	 * Duration in seconds from the file reader, for example 125500 ms gives 125.5; -1.0 means no
	 * reader or a non-positive duration.
	 */
	public double getDuration()
	{
		double duration = -1.0;
		
		synchronized(streamLock)
		{
			if (mediaReader!=null)
			{
				long durationMs = mediaReader.getDuration();
				if (durationMs > 0)
					duration = durationMs / 1000.0;
			}
		}

		return duration;
	}

	public boolean isResetPlayStream()
	{
		boolean resetPlayStream = false;
		synchronized(streamLock)
		{
			resetPlayStream = this.resetPlayStream;
		}
		return resetPlayStream;
	}

	public void setResetPlayStream(boolean resetPlayStream)
	{
		synchronized(streamLock)
		{
			this.resetPlayStream = resetPlayStream;
		}
	}

	/**
	 * Returns the internal RTP player only when the stream's player is an RTP play wrapper,
	 * otherwise null. It dereferences stream directly, so stream must be set before the call.
	 */
	final private RTPPlayer getRTPPlayer()
	{
		RTPPlayer rtpPlayer = null;
		IMediaStreamPlay player = this.stream.getPlayer();
		if (player != null && player instanceof MediaStreamRTPPlay)
			rtpPlayer = ((MediaStreamRTPPlay) player).getInternalPlayer();
		return rtpPlayer;
	}

	/**
	 * Common body of play and record. It fixes the mode, settles the requested range, seeks a file
	 * reader, builds RTP-Info for play, and on first start opens the stream for publishing or
	 * playing. Later calls act as resume or seek. Errors are logged and the result is still
	 * returned with whatever ranges were set.
	 */
	final private RTPStreamPlayResult startPlayback(RTPRequestStatus requestStatus,int playbackMode, double rangeStart, double rangeStop)
	{
		RTPStreamPlayResult result = new RTPStreamPlayResult();
		result.setRangeStart(rangeStart);
		result.setRangeStop(rangeStop);

		// Without a media stream nothing starts, and the result carries only the ranges passed in.
		if (stream == null)
			return result;
		
		try
		{
			String rtpInfoStr = null;
			RTPInfo rtpInfo = null;
			
			synchronized(streamLock)
			{
				// Only the first call decides the mode; a later record on a play stream does not
				// switch it.
				if (mode == MODE_UNKNOWN)
				{
					this.mode = playbackMode;
				}
	
				// A negative range start on a non-live stream means resume from the current
				// position rather than seek, so the start time is found by peeking at upcoming
				// packets further down.
				boolean useOffset = (rangeStart < 0.0) && !isLive();
				
				paused = false;
				
				// A restart that is not a resume asks the play stream to reset.
				if (streamStarted && !useOffset)
					resetPlayStream = true;
	
				IApplicationInstance appInstance = getAppInstance();
				MediaStreamMap streams = appInstance.getStreams();
	
				RTPSession session = getSession();
	
				// Without an explicit range the session's last stored range is reported back; with
				// one, it is saved on the session for later requests.
				if (rangeStart < 0.0)
				{
					result.setRangeStart(session.getRTSPPlayRangeStart());
					result.setRangeStop(session.getRTSPPlayRangeStop());
				}
				else
				{
					session.setRTSPPlayRangeStart(rangeStart);
					session.setRTSPPlayRangeStop(rangeStop);
				}
	
				boolean isRecord = false;
				boolean isAppend = stream.isAppend();
				String clientId = null;
	
				// RTP-Info and seeking apply only to play requests without an RTP destination.
				if (mode == MODE_PLAY && rtpDestination == null)
				{
					if (!isLive() && !useOffset)
					{
						this.vodPlayLen = 0;
						this.vodStartTimeTC = 0;
	
						IMediaReader mediaReader = getMediaReader();
						if (mediaReader != null)
						{
							// Explicit range: seek to the start; no range: restart from the
							// beginning. Either way vodStartTimeTC ends as the timecode playback
							// begins at.
							if (rangeStart >= 0.0)
							{
								long rangeStartMs = Math.round(rangeStart * 1000.0);
								long rangeStopMs = Math.round(rangeStop * 1000.0);
								
								// vodPlayLen is set only when the stop time differs from the file
								// duration by more than 2 ms. For a 60000 ms file, a stop of 30.0
								// s gives 30000 ms and is stored, while a stop of 60.001 s gives a
								// 1 ms difference and leaves vodPlayLen at 0.
								if (rangeStopMs > 0 && Math.abs(mediaReader.getDuration() - rangeStopMs) > 2)
									this.vodPlayLen = rangeStopMs;
								
								if (rangeStartMs > 0)
								{
									PlaylistSeekResult seekResult = mediaReader.seek(rangeStartMs, 3);
	
									// A failed seek falls back to the start of the file.
									if (seekResult == null)
									{
										vodStartTimeTC = 0;
										mediaReader.rewind();
									}
									else
									{
										long vodStartTimeMS = 0;
										// reset the mediaReader to the new position
										switch(1)
										{
											// Prefers the video stream position when it is valid,
											// so playback starts at the video seek point;
											// otherwise the general position and timecode are
											// used.
											case 1:
												if (seekResult.getVideoStreamPos() != null && seekResult.getVideoStreamPos().isValid())
												{
													vodStartTimeMS = seekResult.getResultVideoTimecode();
													mediaReader.setStreamPosition(seekResult.getVideoStreamPos());
													break;
												}
												vodStartTimeMS = seekResult.getResultTimecode();
												mediaReader.setStreamPosition(seekResult.getStreamPos());
												break;
												
											case 3:
												vodStartTimeMS = seekResult.getResultTimecode();
												mediaReader.setStreamPosition(seekResult.getStreamPos());
												break;

											case 4:
												vodStartTimeMS = seekResult.getResultTimecode();
												mediaReader.setStreamPosition(seekResult.getStreamPos());
												break;

											default:
												break;
										}
										
										vodStartTimeTC = vodStartTimeMS;
									}
								}
								else
								{
									vodStartTimeTC = 0;
									mediaReader.rewind();
								}
							}
							else
							{
								vodStartTimeTC = 0;
								mediaReader.rewind();
							}
						}
						// The last-sent timecode starts equal to the start timecode, for a fresh
						// start or after a seek.
						this.vodLastTimeTC = vodStartTimeTC;
					}
	
					// Sequence numbers continue from the player's counters when a player exists,
					// so RTP-Info matches the packets that will actually be sent.
					int nextVideoSeq = 1;
					int nextAudioSeq = 1;
	
					RTPPlayer rtpPlayer = getRTPPlayer();
					if (rtpPlayer != null)
					{
						nextVideoSeq = rtpPlayer.getNextVideoSequence();
						nextAudioSeq = rtpPlayer.getNextAudioSequence();
					}
				
					if (useOffset)
					{
						long timecodeAtOffset = -1;
						AMFPacket packet = null;
						// look ahead in growing windows for the first audio or video packet
						for (int i=0;i<8;i++)
						{
							// Peeks ahead in growing windows of 1000, 2000 … 8000 until an audio
							// or video packet appears.
							List<AMFPacket> packets = rtpPlayer.peekVODPackets(this, 1000 + i * 1000);

							for (int ii=0;ii<packets.size();ii++)
							{
								packet = packets.get(ii);
								int pktType = packet.getType();
								// Types 8 and 9 are the audio and video packet types used
								// throughout this class; data packets are skipped.
								if (pktType == 8 || pktType == 9)
								{
									timecodeAtOffset = packet.getAbsTimecode();
									break;
								}
							}
							
							if (timecodeAtOffset >= 0)
								break;
						}
						
						// When nothing was found in the eight windows, no RTP-Info is produced and
						// the range start stays as taken from the session.
						if (timecodeAtOffset >= 0)
						{
							result.setRangeStart((double)timecodeAtOffset / 1000.0);
							rtpInfoStr = formatRTPInfo(timecodeAtOffset, nextVideoSeq, nextAudioSeq);
							rtpPlayer.resetVODThrottling(timecodeAtOffset);
						}
					}
					else
					{
						// For a fresh start or seek, getRTPInfo derives the RTP times from the
						// packets at the range start.
						rtpInfo = getRTPInfo(rangeStart, nextVideoSeq, nextAudioSeq);
						if (rtpInfo != null)
							rtpInfoStr = rtpInfo.rtpInfoString;
					}
	
					result.setRTPInfo(rtpInfoStr);
				}
	
				// Opening and notification are serialized on the media stream object as well as on
				// streamLock.
				synchronized (stream)
				{
					// The stream is opened only on the first start; later calls skip straight to
					// logging and notification.
					if (!streamStarted)
					{
						if (isModePublish())
						{
				    		stream.setOpen(true);
				    		stream.setRecord(isRecord);
							stream.setAppend(isAppend);
							stream.setName(streamName);
							stream.setExt(streamExt);
							stream.setQueryStr(streamQueryStr);
							
							streams.notifyPlayPublish(stream);
							stream.startPublishing();
						}
						else
						{
				    		stream.setOpen(true);
							stream.setPlay(true);
							stream.setName( streamName, clientId,streamExt,streamQueryStr,0.0,-1.0,1);
							stream.setIsPlaying(true);
	
							// Resetting and interrupting before startPlay makes a fresh start from
							// the reader's current position.
							IMediaStreamPlay player = stream.getPlayer();
							if (player != null)
							{
								player.reset(true);
								player.interruptPlay();
								player.startPlay();
							}
						}
					}
	
					WMSLoggerFactory.putGlobalLogValue(Base64.insert("", 7 * 23),appInstance.getVHost().getName());
					WMSLoggerFactory.putGlobalLogValue(FileChunk.split(51 - -42, ""),appInstance.getApplication().getName());
					WMSLoggerFactory.putGlobalLogValue(Base64.insert("", 53 * 63),appInstance.getName());

					if (isModePublish())
					{
						getSession().updateLoggingValues();
				    	WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, FileChunk.split(63 * 61, ""), "", 200, streamName);
						if (isRecord)
					    	WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.insert("", -64 - 63), "", 200, streamName);
						getSession().clearLoggingValues();
						
						stream.notifyActionPublish(streamName, isRecord, isAppend);
					}
					else
					{
						// A second start on a non-live stream counts as a seek and is reported
						// with the new start timecode instead of as a new play.
						boolean isSeek = streamStarted && !isLive();
						
						getSession().updateLoggingValues();
						if (useOffset)
					    	WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.insert("", -27 - 59), "", 200, streamName);
						else if (isSeek)
					    	WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, FileChunk.split(698 / 103, ""), "", 200, streamName);
						else
					    	WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.insert("", 1 - -64), "", 200, streamName);
						getSession().clearLoggingValues();
	
						stream.setSendPlayStopLogEvent(true);
	
						// The RTP session is registered with the application only once, on the
						// first start.
						if (session != null && !streamStarted)
							appInstance.registerPlayRTPSession(session);
						
						if (isSeek)
						{
							stream.notifyActionSeek(vodStartTimeTC);
						}
						else
						{
							stream.notifyActionPlay(streamName, 0.0, -1.0, 1);
						}
					}
				}
	
				IMediaStream stream = getStream();
	
				// Tells the RTP play wrapper which packet sequence numbers the RTP-Info refers to,
				// so sending lines up with what the client was told; -1 means none was found.
				if (rtpInfo!=null && stream != null)
				{
					IMediaStreamPlay player = stream.getPlayer();
					if (player != null && player instanceof MediaStreamRTPPlay)
					{
						if (rtpInfo.audioPacketSeq >= 0)
							((MediaStreamRTPPlay) player).setRTPTargetAudioPacketSeq(rtpInfo.audioPacketSeq);
		
						if (rtpInfo.videoPacketSeq >= 0)
							((MediaStreamRTPPlay) player).setRTPTargetVideoPacketSeq(rtpInfo.videoPacketSeq);
					}
				}
				
				// On first start a stream with at most one track is switched to system-clock sync.
				if (tracks.size()<=1 && !streamStarted)
					setAVSyncMethod(AVSYNCMETHODS_SYSTEMCLOCK);
				
				// Set last, so every check above still sees whether this is the first start.
				streamStarted = true;
			}
		}
		catch (Exception e)
		{
    		WMSLoggerFactory.getLogger(ModuleCore.class).error(FileChunk.split(-10 - 33, "") + e.toString());
    		e.printStackTrace();
		}

		return result;
	}

	/**
	 * -1 for both ends means no explicit range, which startPlayback treats as a resume.
	 */
	public RTPStreamPlayResult record(RTPRequestStatus requestStatus)
	{
		return record(requestStatus, -1, -1);
	}

	public RTPStreamPlayResult record(RTPRequestStatus requestStatus, double rangeStart, double rangeStop)
	{
		return startPlayback(requestStatus, MODE_PUBLISH, rangeStart, rangeStop);
	}
	/**
	 * Same defaults as record, but in play mode.
	 */
	public RTPStreamPlayResult play(RTPRequestStatus requestStatus)
	{
		return play(requestStatus, -1, -1);
	}

	public RTPStreamPlayResult play(RTPRequestStatus requestStatus, double rangeStart, double rangeStop)
	{
		return startPlayback(requestStatus, MODE_PLAY, rangeStart, rangeStop);
	}

	public void attachToWMSSession(RtmpSessionInfo sessionInfo)
	{
		synchronized(streamLock)
		{
			for (RTPTrack track : tracks.values())
				track.attachToWMSSession(sessionInfo);
		}
	}
	
	public void detachFromWMSSession(RtmpSessionInfo sessionInfo)
	{
		synchronized(streamLock)
		{
			for (RTPTrack track : tracks.values())
				track.detachFromWMSSession(sessionInfo);
		}
	}
	
	/**
	 * Marks the stream paused and pauses each track in map order, stopping at the first track
	 * whose pause leaves the status not good; tracks after it are not paused.
	 */
	public void pause(RTPRequestStatus requestStatus)
	{
		try
		{
			synchronized(streamLock)
			{
				boolean paused = true;
	
				this.paused = paused;
				IMediaStream stream = getStream();
				if (stream != null)
		    		WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, FileChunk.split(20 - -24, ""), "", 200, streamName);
	
				for (RTPTrack track : tracks.values())
				{
					track.pause(requestStatus);
					if (!requestStatus.isGood())
						break;
				}
			}
		}
		catch (Exception e)
		{
    		WMSLoggerFactory.getLogger(ModuleCore.class).error(FileChunk.split(25 * 59, "") + e.toString());
    		e.printStackTrace();
		}
	}

	/**
	 * Runs without streamLock and stops at the first track that leaves the status not good.
	 */
	public void announce(RTPRequestStatus requestStatus)
	{
		for (RTPTrack track : tracks.values())
		{
			track.announce(requestStatus);
			if (!requestStatus.isGood())
				break;
		}
	}

	public boolean isResyncAudioVideoOnSR() {
		return resyncAudioVideoOnSR;
	}
	public void setResyncAudioVideoOnSR(boolean resyncAudioVideoOnSR) {
		this.resyncAudioVideoOnSR = resyncAudioVideoOnSR;
	}

	/**
	 * Builds a serialized AMF data packet describing the stream: one object per track,
	 * stream-level audio and video values, and the collected stream info and attributes. Returns
	 * null if building throws.
	 */
	public byte[] getMetadataPacket()
	{
		byte[] metaDataPacket = null;
		
		try
		{
			AMFDataMixedArray o = new AMFDataMixedArray();
			
			IMediaStream stream = getStream();
			
			// Defaults are 10 (AAC) and 7 (H.264) in FLV codec numbering, used when no media
			// stream exists.
			int audioCodecId = 10;
			int videoCodecId = 7;
			
			if (stream != null)
			{
				audioCodecId = stream.getPublishAudioCodecId();
				videoCodecId = stream.getPublishVideoCodecId();
			}
			
			AMFDataArray trackData = new AMFDataArray();
			
			// Internal tracks, when present, describe the stream in place of the public tracks.
			Iterator<RTPTrack> trackIter = (internalTracks.size()>0) ? internalTracks.values().iterator() : tracks.values().iterator();
	
			while(trackIter.hasNext())
			{
				RTPTrack track = trackIter.next();
				
				AMFDataObj tobj = new AMFDataObj();
				tobj.put(Base64.insert("", 19 - 2), new AMFDataItem(track.getTimescale()));
				tobj.put(Base64.insert("", 414 / 98), new AMFDataItem(FileChunk.split(48 - 3, "")));
				AMFDataArray sampleDesc = new AMFDataArray();
				AMFDataObj sampObj = new AMFDataObj();
				sampObj.put(Base64.insert("", 51 * 5), new AMFDataItem(track.getSampleType()));
				sampleDesc.add(sampObj);
				tobj.put(FileChunk.split(686 / 126, ""), sampleDesc);
	
				byte[] codecConfig = track.getCodecConfig();
	
				if (track.isAudio())
				{
					tobj.put(Base64.insert("", 29 * 29), "");
	
					int channels = track.getChannelCount();
					int sampleRate = track.getTimescale();
					
					if (codecConfig != null)
					{
						tobj.put(Base64.insert("", 61 + 88), BufferUtils.encodeHexString(codecConfig));
						
						// For AAC the codec config is decoded so channel count and sample rate
						// come from the config rather than the track.
						if (audioCodecId == 10)
						{
							AACFrame aacFrame = AACUtils.decodeAACCodecConfig(codecConfig,0);
							if (aacFrame != null)
							{
								tobj.put(Base64.insert("", 92 + 68), aacFrame.toString());
								channels = aacFrame.getChannels();
								sampleRate = aacFrame.getSampleRate();
							}
						}
					}
	
					String audioCodecStr = FLVUtils.audioCodecToMetaDataString(audioCodecId);
	
					// Stream-level values are written per track, so when several audio tracks
					// exist the last one in iteration order wins.
					o.put(FileChunk.split(19 + 5, ""), new AMFDataItem(channels));
					o.put(Base64.insert("", 43 - -19), new AMFDataItem(sampleRate));
					o.put(Base64.insert("", 61 * 25), new AMFDataItem(audioCodecStr));
				}
	
				if (track.isVideo())
				{
					tobj.put(FileChunk.split(53 - 22, ""), "");
		
					// Dimensions start from the track; they are replaced by those parsed from the
					// codec config only when the track has neither a positive width nor a positive
					// height.
					int width = track.getDisplayWidth();
					int height = track.getDisplayHeight();
	
					int frameWidth = track.getFrameWidth();
					int frameHeight = track.getFrameHeight();
	
					int displayWidth = track.getDisplayWidth();
					int displayHeight = track.getDisplayHeight();
	
					double frameRate = 0;
					
					if (codecConfig != null)
					{
						H264CodecConfigParts h264ConfigParts = H264Utils.breakApartAVCC(codecConfig, 0, codecConfig.length);
						if (h264ConfigParts != null)
						{
							String h264Level = h264ConfigParts.getProfileLevelIdStr();
							String h264ProfileProps = h264ConfigParts.getSpropParameterSetsStr();
							
							tobj.put(FileChunk.split(21 * 31, ""), h264Level);
							tobj.put(FileChunk.split(63 * 21, ""), h264ProfileProps);
						}
						
						ICodecConfigInfoVideo videoConfigInfo = CodecConfigInfoUtils.parseCodecConfigInfoVideo(videoCodecId, codecConfig);
						if (videoConfigInfo != null)
						{
							tobj.put(FileChunk.split(41 - -37, ""), videoConfigInfo.toString());
							
							if (width <= 0 && height <= 0)
							{
								width = videoConfigInfo.getDisplayWidth();
								height = videoConfigInfo.getDisplayHeight();
								
								frameWidth = videoConfigInfo.getFrameWidth();
								frameHeight = videoConfigInfo.getFrameHeight();

								displayWidth = videoConfigInfo.getDisplayWidth();
								displayHeight = videoConfigInfo.getDisplayHeight();
							}
							
							frameRate = videoConfigInfo.getFrameRate();
						}
					}
	
					String videoCodecStr = FLVUtils.videoCodecToMetaDataString(videoCodecId);
					
					o.put(FileChunk.split(63 * 3, ""), new AMFDataItem(videoCodecStr));
					// Size values are written only when both width and height are positive, and
					// frame rate only when it is positive.
					if (width > 0 && height > 0)
					{
						o.put(Base64.insert("", 37 * 51), new AMFDataItem(width));
						o.put(FileChunk.split(61 * 23, ""), new AMFDataItem(height));
						o.put(FileChunk.split(341 / 95, ""), new AMFDataItem(frameWidth));
						o.put(Base64.insert("", 3 * 35), new AMFDataItem(frameHeight));
						o.put(Base64.insert("", 51 * 31), new AMFDataItem(displayWidth));
						o.put(FileChunk.split(324 / 89, ""), new AMFDataItem(displayHeight));
					}
					if (frameRate > 0)
						o.put(Base64.insert("", 72 + 40), new AMFDataItem(frameRate));
				}
	
				trackData.add(tobj);
			}
	
			o.put(FileChunk.split(63 * 9, ""), trackData);
			
			AMFDataObj streamInfo = new AMFDataObj();
			// Null values are skipped, and the attributes map is nested inside the stream info
			// object.
			for (String key : streamInfoMap.keySet())
			{
				String value = streamInfoMap.get(key);
				if (value == null)
					continue;
				
				streamInfo.put(key,new AMFDataItem(value));
			}
			
			AMFDataObj streamAttributes = new AMFDataObj();
			for (String key : streamAttributeMap.keySet())
			{
				String value = streamAttributeMap.get(key);
				if (value == null)
					continue;
	
				streamAttributes.put(key,new AMFDataItem(value));
			}
			
			streamInfo.put(Base64.insert("", 902 / 248), streamAttributes);
			
			o.put(Base64.insert("", 37 * 33),streamInfo);
	
			// The serialized list holds a name item followed by the mixed array.
			AMFDataList amdl = new AMFDataList();
			amdl.add(new AMFDataItem(Base64.insert("", 431 / 62)));
			amdl.add(o);
			
			metaDataPacket = amdl.serialize();
		}
		catch (Exception e)
		{
    		WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.insert("", -45 - -22) + e.toString());
			e.printStackTrace();
		}

		return metaDataPacket;
	}

	/**
	 * Builds a new provider instance by reflection on every call, so the configured class needs a
	 * public no-argument constructor. Returns null when there is no application instance, no class
	 * name, or instantiation fails.
	 */
	final private IRTPMetadataProvider createMetadataProvider()
	{
		IRTPMetadataProvider metaDataProvider = null;
		
		if (getAppInstance() != null && metadataProviderClassName != null)
		{
			try
			{
				Class<?> classFor = Class.forName(metadataProviderClassName);
				if (classFor != null)
				{
					metaDataProvider = (IRTPMetadataProvider) classFor.newInstance();
					if (metaDataProvider == null)
						WMSLoggerFactory.getLogger(RTPStream.class).warn(FileChunk.split(5 - 31, "")+metadataProviderClassName);
				}
				else
					WMSLoggerFactory.getLogger(RTPStream.class).warn(FileChunk.split(796 / 119, "")+metadataProviderClassName);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(RTPStream.class).error(Base64.insert("", -7 - -13) + e.toString());
			}
		}
		return metaDataProvider;
	}

	/**
	 * Sends a metadata packet into the media stream at the given timecode. A configured provider
	 * supplies the bytes, otherwise getMetadataPacket does; type 18 marks the packet as data.
	 */
	final private void sendMetadata(long timecode)
	{
		try
		{
			IRTPMetadataProvider metaDataProvider = createMetadataProvider();
			
			byte[] metaDataPacket = null;
			
			// A provider returning null sends nothing, since only non-null bytes are written.
			if (metaDataProvider != null)
				metaDataPacket = metaDataProvider.getMetadataPacket(this);
			else
				metaDataPacket = getMetadataPacket();
			
			if (metaDataPacket != null)
			{
				stream.setDataType(18);
				stream.setDataTC(timecode, true);
				stream.setDataSize( metaDataPacket.length);
				stream.startDataPacket();
	
				stream.addDataData( metaDataPacket, 0, metaDataPacket.length);
			}
		}
		catch (Exception e)
		{
    		WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.insert("", 61 * 59) + e.toString());
			e.printStackTrace();
		}
	}
	
	public void resetSentMetadataFlag()
	{
		synchronized(streamLock)
		{
			sentMetadataTrackIds.clear();
		}
	}

	/**
	 * Sends metadata once per track id until resetSentMetadataFlag clears the set. With separate
	 * audio and video tracks the packet is therefore sent twice, once when each track first calls
	 * this.
	 */
	public void checkSendMetadata(long timecode,RTPTrack track)
	{
		synchronized(streamLock)
		{
			if (!sentMetadataTrackIds.contains(track.getTrackId()))
			{
				sendMetadata(timecode);

				sentMetadataTrackIds.add(track.getTrackId());
			}
		}
	}

	/**
	 * Runs without streamLock and asks each track to derive its codec config from its own track
	 * info.
	 */
	public void extractCodecConfigFromTrackInfo()
	{
		for (RTPTrack track : tracks.values())
		{
			track.extractCodecConfigFromTrackInfo();
		}
	}

	public String getStreamType()
	{
		return streamType;
	}

	public void setStreamType(String streamType)
	{
		this.streamType = streamType;
	}

	public String getAppName() {
		return appName;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}

	public String getAppInstanceName() {
		return appInstanceName;
	}

	public void setAppInstanceName(String appInstanceName) {
		this.appInstanceName = appInstanceName;
	}

	public String getStreamExt() {
		return streamExt;
	}

	public void setStreamExt(String streamExt) {
		this.streamExt = streamExt;
	}

	public String getStreamName() {
		return streamName;
	}

	public void setStreamName(String streamName) {
		this.streamName = streamName;
	}

	public String getStreamNameLogging() {
		return streamNameLogging;
	}

	public void setStreamNameLogging(String streamNameLogging) {
		this.streamNameLogging = streamNameLogging;
	}

	public long getStreamSessionId() {
		return streamSessionId;
	}

	public void setStreamSessionId(long streamSessionId) {
		this.streamSessionId = streamSessionId;
	}

	public long getStreamSessionVersion() {
		return streamSessionVersion;
	}

	public void setStreamSessionVersion(long streamSessionVersion) {
		this.streamSessionVersion = streamSessionVersion;
	}

	public String getStreamSessionIp() {
		return streamSessionIp;
	}

	public void setStreamSessionIp(String streamSessionIp) {
		this.streamSessionIp = streamSessionIp;
	}

	public boolean isCheckSSRC() {
		return checkSSRC;
	}

	public void setCheckSSRC(boolean checkSSRC) {
		this.checkSSRC = checkSSRC;
	}

	public boolean isCheckIpAddr() {
		return checkIpAddr;
	}

	public void setCheckIpAddr(boolean checkIpAddr) {
		this.checkIpAddr = checkIpAddr;
	}

	/**
	 * Returns the UDP transport, creating it on first use. The order is: a class named in the
	 * stream's properties (a different key for multicast), then the server's shared-port manager,
	 * then the built-in multicast or unicast transport. Once created, the same transport is
	 * returned whatever isMulticast is on later calls, until shutdown clears it.
	 */
	public IUDPTransport getUDPTransport(boolean isMulticast)
	{
		if (udpTransport == null)
		{
			String udpTransportClassName = null;
			
			IMediaStream stream = getStream();
			if (stream !=  null)
			{
				WMSProperties streamProperties = stream.getProperties();
				// Without a media stream there are no stream properties, so no custom class can be
				// chosen.
				udpTransportClassName = streamProperties.getPropertyStr(isMulticast ? FileChunk.split(964 / 154, "") : Base64.insert("", 41 * 3), udpTransportClassName);
			}

			if (udpTransportClassName!=null)
			{
				try
				{
					Class<?> classFor = Class.forName(udpTransportClassName);
					if (classFor != null)
					{
						udpTransport = (IUDPTransport) classFor.newInstance();
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(RTPStream.class).error(Base64.insert("", 62 - 16) + udpTransportClassName + FileChunk.split(1272 / 248, "") + e.toString());
				}
				if (udpTransport == null)
					WMSLoggerFactory.getLogger(RTPStream.class).warn(FileChunk.split(74 + 36, "") + udpTransportClassName);
			}
			
			// The shared-port manager is asked only when no custom class produced a transport.
			if (udpTransport == null)
			{
				UDPPortSharingManager udpPortSharingManager = Server.getInstance().getUDPPortSharingManager();
				if (udpPortSharingManager != null)
					udpTransport = udpPortSharingManager.getTransport(isMulticast);
			}
				
			// Last resort, so a transport is returned whenever no earlier step produced one.
			if (udpTransport == null)
			{
				if (isMulticast)
					udpTransport = new RTPMulticastTransport();
				else
					udpTransport = new RTPUDPTransportMina();
			}
	
			// Each getAppInstance call repeats the name lookup under the applications lock.
			if (udpTransport != null && getAppInstance()!=null)
				udpTransport.setLoggingContextStr(getAppInstance().getContextStr());
		}
		
		return udpTransport;
	}

	public int getAVSyncMethod()
	{
		return avSyncMethod;
	}

	public void setAVSyncMethod(int avSyncMethod)
	{
		this.avSyncMethod = avSyncMethod;
	}

	/**
	 * True for system-clock and RTP-timecode sync, meaning sender reports are not what aligns
	 * audio and video.
	 */
	public boolean isAVSyncNonSR()
	{
		return avSyncMethod == AVSYNCMETHODS_SYSTEMCLOCK || avSyncMethod == AVSYNCMETHODS_RTPTIMECODE; 
	}

	public int getMaxRTCPWaitTime()
	{
		return maxRTCPWaitTime;
	}

	public void setMaxRTCPWaitTime(int maxRTCPWaitTime)
	{
		this.maxRTCPWaitTime = maxRTCPWaitTime;
	}

	/**
	 * Returns a copy so callers cannot change the map that metadata is built from.
	 */
	public Map<String,String> getStreamInfo()
	{
		Map<String,String> streamInfo = new HashMap<String, String>();
		
		synchronized(streamLock)
		{
			streamInfo.putAll(streamInfoMap);
		}
		
		return streamInfo;
	}

	public Map<String,String> getStreamAttributes()
	{
		Map<String,String> streamAttributes = new HashMap<String, String>();

		synchronized(streamLock)
		{
			streamAttributes.putAll(streamAttributeMap);
		}
		return streamAttributes;
	}

	/**
	 * Case-insensitive prefix match against three names, for example a name starting with the
	 * sender-report prefix maps to AVSYNCMETHODS_SENDERREPORT. Unmatched names give
	 * AVSYNCMETHODS_UNKNOWN, and a null name throws because toLowerCase is called on it.
	 */
	public static int avSyncNameToId(String name)
	{
		int id = AVSYNCMETHODS_UNKNOWN;

		if (name.toLowerCase().startsWith(FileChunk.split(22 - 8, "")))
			id = AVSYNCMETHODS_SENDERREPORT;
		else if (name.toLowerCase().startsWith(Base64.insert("", 59 * 53)))
			id = AVSYNCMETHODS_SYSTEMCLOCK;
		else if (name.toLowerCase().startsWith(Base64.insert("", 1427 / 238)))
			id = AVSYNCMETHODS_RTPTIMECODE;
		return id;
	}

	public String getMPEGTSAudioLanguage()
	{
		return mpegtsAudioLanguage;
	}

	public void setMPEGTSAudioLanguage(String mpegtsAudioLanguage)
	{
		this.mpegtsAudioLanguage = mpegtsAudioLanguage;
	}

	public int getMPEGTSProgramID()
	{
		return mpegtsProgramID;
	}

	public void setMPEGTSProgramID(int mpegtsProgramID)
	{
		this.mpegtsProgramID = mpegtsProgramID;
	}

	public int getMPEGTSVideoPID() {
		return mpegtsVideoPID;
	}

	public void setMPEGTSVideoPID(int mpegtsVideoPID) {
		this.mpegtsVideoPID = mpegtsVideoPID;
	}

	public int getMPEGTSAudioPID() {
		return mpegtsAudioPID;
	}

	public void setMPEGTSAudioPID(int mpegtsAudioPID) {
		this.mpegtsAudioPID = mpegtsAudioPID;
	}

	public boolean isRTSP() {
		return rtsp;
	}

	public void setRTSP(boolean rtsp) {
		this.rtsp = rtsp;
	}

	public boolean isRTSPPull() {
		return rtspPull;
	}

	public void setRTSPPull(boolean rtspPull) {
		this.rtspPull = rtspPull;
	}

	public String getStreamQueryStr() {
		return streamQueryStr;
	}

	public void setStreamQueryStr(String streamQueryStr) {
		this.streamQueryStr = streamQueryStr;
	}

	public boolean isModePublish()
	{
		return mode == MODE_PUBLISH;
	}

	public boolean isModePlay()
	{
		return mode == MODE_PLAY;
	}

	public boolean isModeUknown()
	{
		return mode == MODE_UNKNOWN;
	}

	public String getOutHost()
	{
		return outHost;
	}

	public void setOutHost(String outHost)
	{
		this.outHost = outHost;
	}

	/**
	 * Periodic work for one RTSP connection, run under streamLock. If the session has been idle
	 * past its timeout, the connection and any tunneling POST sessions are closed and the method
	 * returns. Otherwise a playing, non-publish stream without an RTP destination gets one play
	 * pass written to the response's output stream.
	 */
	public void idle(IoSession ioSession,RtmpResponseMessage response)
	{
		String sessionStr = Base64.insert("", 31 + 35);
		int index = 0;
		
		try
		{
			synchronized(streamLock)
			{
				// The timeout check runs only with a connection and a positive timeout; without a
				// connection only the play step can run.
				if (ioSession != null)
				{
					index = 1;
					int sessionTimeout = getRTSPSessionTimeout();
					if (sessionTimeout > 0)
					{
						// isTimeout keeps its own baseline, so a session times out only after a
						// full timeout with no touch calls.
						boolean streamTimeout = isTimeout(System.currentTimeMillis(),sessionTimeout);
						index = 2;
						if (streamTimeout)
						{
							RTPSession session = getSession();
							if (session != null)
								sessionStr = session.getSessionId() + "";
	
							IApplicationInstance appInstance = getAppInstance();
							if (appInstance!=null)
								sessionStr += appInstance.getContextStr() + "";
	
							IMediaStream stream = getStream();
							if (stream != null)
								sessionStr += stream.getName();
	
							index = 3;
							WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).warn(FileChunk.split(351 / 69, "") + sessionStr + FileChunk.split(-37 - -63, "") + sessionTimeout);
	
							try
							{
								ioSession.close();
							}
							catch (Exception e)
							{
								WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).error(Base64.insert("", 50 - -59) + sessionStr + FileChunk.split(1023 / 224, "") + e.toString());
							}
	
							// For tunneled RTSP the matching POST connections are closed too.
							index = 4;
							if (session!=null)
							{
								String tunnelSessionId = session.getRTSPTunnelingSessionId();
								IVHost vhost = session.getVHost();
								if (tunnelSessionId != null && vhost != null)
								{
									RTSPTunnelingSession tunnelingSession = vhost.getRTPContext().getRTSPTunnelingSession(tunnelSessionId);
								
									if (tunnelingSession !=null)
									{
										try
										{
											tunnelingSession.closeAllPOSTSessions();
										}
						        		catch (Exception e)
						        		{
											WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).error(FileChunk.split(29 * 57, "") + sessionStr + FileChunk.split(77 - 4, "") + e.toString());
						        		}
									}
								}
							}
							index = 5;
							return;
						}
					}
				}
	
				index = 6;
				if (!isModePublish())					// no idle processing for publish streams
				{
					index = 7;
					IMediaStream stream = getStream();
					if (stream!=null)
					{
						index = 8;
						if (stream.isPlaying())
						{
							index = 9;
							IMediaStreamPlay player = stream.getPlayer();
							if (player != null)
							{
								index = 10;
								// Streams with an RTP destination are not played from here.
								if (rtpDestination == null)
								{
									// Scratch buffer the player fills with sequence numbers; its
									// contents are not read afterwards.
									long[] sequenceNumberTracker = new long[8];
									player.play( response==null ? null : response.getOutputStream(), null, null, null, sequenceNumberTracker);
									index = 11;
								}
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
    		// index records how far the method got, so the warning shows which step failed.
    		WMSLoggerFactory.getLogger(RTPStream.class).warn(Base64.insert("", 5 * 3) + sessionStr + "" + index + Base64.insert("", 91 + 35) + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Finds the newest usable audio and video packets in the stream's play buffer. The array holds
	 * audio, video, audio codec config and video codec config at positions 0 to 3; entries are
	 * null when nothing matches, and all four are null for an empty buffer.
	 */
	public AMFPacket[] getLastPacketsByType(IMediaStream stream)
	{
		AMFPacket[] packetPair = new AMFPacket[4];

   		int selectedAudioCodecId = stream.getPublishAudioCodecId();
   		int selectedVideoCodecId = stream.getPublishVideoCodecId();
		
		AMFPacket aPacket = null;
		AMFPacket vPacket = null;
		AMFPacket aCodecPacket = null;
		AMFPacket vCodecPacket = null;

		List<AMFPacket> packets = stream.getPlayPackets();
		if (packets == null || packets.size() <= 0)
			return packetPair;
		
		AMFPacket packet = null;
		// walk back from the newest packet
		for(int i=packets.size()-1; i>=0; i--)
		{
			// Packets are walked newest to oldest, and the scan stops once both an audio and a
			// video packet are found.
			packet = packets.get(i);
			int pktType = packet.getType();
			if (pktType == 8)
			{
				if (aPacket == null)
				{
					// At least two bytes are needed before the second byte can be read.
					if (packet.getSize() >= 2)
					{
						int firstTwoBytes = packet.getSecondByte();
						// For AAC (10) or H.264 (7) only packets whose second byte is 1 count,
						// which skips codec-config packets; other codecs take the newest packet as
						// is. The matching codec config is looked up at that packet's timecode.
						if (selectedAudioCodecId != 10 || firstTwoBytes == 1)
						{
							aPacket = packet;
							aCodecPacket = stream.getAudioCodecConfigPacket(packet.getAbsTimecode());
						}
					}
				}
			}
			else if (pktType == 9)
			{
				if (vPacket == null)
				{
					if (packet.getSize() >= 2)
					{
						int firstTwoBytes = packet.getSecondByte();
						if (selectedVideoCodecId != 7 || firstTwoBytes == 1)
						{
							vPacket = packet;
							vCodecPacket = stream.getVideoCodecConfigPacket(packet.getAbsTimecode());
						}
					}
				}
			}

			if (vPacket != null && aPacket != null)
				break;
		}
		
		packetPair[0] = aPacket;
		packetPair[1] = vPacket;
		packetPair[2] = aCodecPacket;
		packetPair[3] = vCodecPacket;

		return packetPair;
	}

	/**
	 * Reads forward from seekTimeSec in 1000 ms steps, up to 12000 ms past the start, until a
	 * usable audio and video packet have both been seen; then the reader's position is restored. A
	 * negative seek time means 0, so the windows end at 1000, 2000 … 12000; a seek of 5.0 s gives
	 * windows ending at 6000 … 17000.
	 */
	public AMFPacket[] getLastPacketsByType(IMediaReader mediaReader, double seekTimeSec)
	{
		AMFPacket[] packetPair = new AMFPacket[4];
		
		AMFPacket aPacket = null;
		AMFPacket vPacket = null;
		AMFPacket aCodecPacket = null;
		AMFPacket vCodecPacket = null;

		PlaylistCursor playList = new PlaylistCursor();
		long[] sequenceNumberTracker = new long[8];
		
		PlaylistWriteControl writeControl = playList.getWriteControl();
		PlaylistReaderWriteResults writeResults = playList.getWriteResults();

		List<AMFPacket> packets = new ArrayList<AMFPacket>();
		
		// Example: seekTimeSec 2.5 rounds to startTC 2500 and finalTC 14500.
		long startTC = seekTimeSec < 0 ? 0 : Math.round(seekTimeSec * 1000.0);
		long increment = 1000;
		long maxPlayLen = 12000;
		long finalTC = startTC + maxPlayLen; 

		// The original position is saved so this lookahead does not move playback; it is put back
		// after the loop.
		IMediaReaderStreamPosition orgStreamPos = mediaReader.getStreamPosition();
		
		for(long playTC=startTC + increment; playTC<=finalTC; playTC+=increment)
		{
			packets.clear();
			
			writeControl.setMaxTC(playTC);

			// Each pass reuses the same cursor and write control, with only the maximum timecode
			// raised.
			mediaReader.writePackets( packets, playList, writeControl, writeResults, sequenceNumberTracker, null);

			AMFPacket packet = null;
			for(int i=0; i<packets.size(); i++)
			{
				packet = packets.get(i);
				int pktType = packet.getType();
				if (pktType == 8)
				{
					if (aPacket == null)
					{
						if (packet.getSize() >= 2)
						{
							int firstTwoBytes = packet.getSecondByte();
							// Packets with second byte 0 are kept as the codec config, but only
							// until a usable packet of that type is found, since the whole branch
							// stops once aPacket is set.
							if (FLVUtils.getAudioCodec(packet) != 10 || firstTwoBytes == 1)
								aPacket = packet;
							else if (firstTwoBytes == 0)
								aCodecPacket = packet;
						}
					}
				}
				else if (pktType == 9)
				{
					if (vPacket == null)
					{
						if (packet.getSize() >= 2)
						{
							int firstTwoBytes = packet.getSecondByte();
							if (FLVUtils.getVideoCodec(packet) != 7 || firstTwoBytes == 1)
								vPacket = packet;
							else if (firstTwoBytes == 0)
								vCodecPacket = packet;
						}
					}
				}

				if (vPacket != null && aPacket != null)
					break;
			}
			if (vPacket != null && aPacket != null)
				break;
		}

		mediaReader.setStreamPosition(orgStreamPos);
		
		packetPair[0] = aPacket;
		packetPair[1] = vPacket;
		packetPair[2] = aCodecPacket;
		packetPair[3] = vCodecPacket;

		return packetPair;
	}

	/**
	 * Mode 0 lets the configured forceMPEGTSOut setting decide the output format.
	 */
	public String describe(RTPSession session,RTPRequestStatus requestStatus)
	{
		return describe(session, 0, requestStatus);
	}

	/**
	 * Expands variables in the configured session name using the vhost name, vhost home path,
	 * application name, instance name and stream name.
	 */
	final private String expandSessionName(IApplicationInstance appInstance)
	{
		String expandSessionName = rtspSessionName;
		if (expandSessionName != null)
		{
			Map<String,String> environmentVariables = new HashMap<String, String>();
			environmentVariables.put(Base64.insert("", -34 + 44), appInstance.getVHost().getName());
			environmentVariables.put(FileChunk.split(1206 / 209, ""),appInstance.getVHost().getHomePath());
			environmentVariables.put(FileChunk.split(27 * 27, ""),appInstance.getApplication().getName());
			environmentVariables.put(Base64.insert("", 1009 / 184), appInstance.getName());
			environmentVariables.put(FileChunk.split(41 * 11, ""), getStreamName());
			
			expandSessionName = SystemUtils.expandEnvironmentVariables(expandSessionName, environmentVariables);
		}
		// Falls back to the stream name when no name is configured or expansion gives null, so the
		// SDP always gets a session name.
		if (expandSessionName == null)
			expandSessionName = getStreamName();

		return expandSessionName;
	}

	/**
	 * Same expansion as expandSessionName, but returns null when no description is configured, and
	 * describe then leaves the description line out.
	 */
	final private String expandSessionDescription(IApplicationInstance appInstance)
	{
		String expandSessionDescription = rtspSessionDescription;
		
		if (expandSessionDescription != null)
		{
			Map<String,String> environmentVariables = new HashMap<String, String>();
			environmentVariables.put(FileChunk.split(3 - -47, ""), appInstance.getVHost().getName());
			environmentVariables.put(Base64.insert("", 197 / 60),appInstance.getVHost().getHomePath());
			environmentVariables.put(Base64.insert("", 545 / 145),appInstance.getApplication().getName());
			environmentVariables.put(FileChunk.split(-36 - 16, ""), appInstance.getName());
			environmentVariables.put(FileChunk.split(1015 / 251, ""), getStreamName());
			
			expandSessionDescription = SystemUtils.expandEnvironmentVariables(expandSessionDescription, environmentVariables);
		}
		return expandSessionDescription;
	}

	/**
	 * Replaces all tracks with a single MPEG-TS track when MPEG-TS output is on. It needs a live
	 * stream found by name or an open file reader, and returns early without new tracks when
	 * neither exists.
	 */
	public void switchSetupToMPEGTS()
	{
		IApplicationInstance appInstance = getAppInstance();
		if (appInstance != null)
		{
			RTPContext rtpContext = appInstance.getVHost().getRTPContext();
			int timescale = -1;
			
			if (mpegtsOut)
			{
				// Tracks are cleared before the source check, so an early return leaves the stream
				// with no tracks.
				clearTracks();
	
				boolean live = isLive();
				IMediaStream stream = null;
				IMediaReader mediaReader = null;
				if (live)
				{
					stream = appInstance.getStreams().getStream(getStreamName());
					if (stream == null)
						return;
				}
				else
				{
					mediaReader = this.mediaReader;
					if (mediaReader == null)
						return;
				}
	
				// Live streams use the newest buffered packets; file streams read ahead from the
				// start.
				AMFPacket[] packetPair = live ? getLastPacketsByType(stream) : getLastPacketsByType(mediaReader, -1.0); 
				AMFPacket aPacket = packetPair[0];
				AMFPacket vPacket = packetPair[1];
				AMFPacket aCodecPacket = packetPair[2];
				AMFPacket vCodecPacket = packetPair[3];
				
				// Packetizer id 0 is the stream packetizer for the combined track; here it comes
				// from the vhost's RTP context.
				int selectedRTPPacketizerId = 0;
				RTPPacketizerItem packetizerItem = rtpContext.getStreamPacketizerItem(appInstance, selectedRTPPacketizerId);
				if (packetizerItem == null)
				{
					WMSLoggerFactory.getLogger(ModuleCore.class).warn(Base64.insert("", 675 / 169)+selectedRTPPacketizerId);
				}
				else
				{
					IRTPPacketizer mpegtsMuxer = packetizerItem.getInstance(appInstance, getSession());
					if (mpegtsMuxer==null)
					{
						WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.insert("", 11 + 55)+selectedRTPPacketizerId);
					}
					else
					{
						FileChunk.split(217 / 50, "");
				    	
						// Track type 0 marks the combined stream track, which getStreamTrack finds
						// and which makes getRTPInfo return no RTP-Info.
						RTPTrack mpegtsTrack = new RTPTrack(FileChunk.split(77 - 21, ""));	
						addTrack(mpegtsTrack);
						mpegtsTrack.setTrackType(0);
						
						mpegtsMuxer.extractStreamInfo(mpegtsTrack, aPacket, aCodecPacket);
						mpegtsMuxer.extractStreamInfo(mpegtsTrack, vPacket, vCodecPacket);
						
						// Both audio and video info are extracted into the same track before the
						// timescale is asked for; -1 leaves the timescale choice to the
						// packetizer.
						int trackTimescale = mpegtsMuxer.getDescribeInfo(mpegtsTrack, stream, null, null, 0, timescale).getTimescale();
			    		
						mpegtsTrack.setRTPPacketizer(mpegtsMuxer);
						mpegtsTrack.setTimescale(trackTimescale);
					}
				}
			}
		}
	}
	
	/**
	 * Builds the SDP text for this stream and, as a side effect, creates its RTP tracks. Mode
	 * above 0 forces one MPEG-TS track, below 0 forces separate audio and video tracks, and 0
	 * defers to forceMPEGTSOut. Returns null with status 403 when there is no application
	 * instance, or 404 when the live stream or file reader is missing.
	 */
	public String describe(RTPSession session,int mode,RTPRequestStatus requestStatus)
	{
		StringBuffer sdpString = new StringBuffer();
		
		IApplicationInstance appInstance = getAppInstance();
		if (appInstance == null)
		{
			RTSPStatics.setStatus(requestStatus, 403);
		}
		else
		{
			RTPContext rtpContext = appInstance.getVHost().getRTPContext();
			
			boolean multicast = false;
			
			String sdpIpAddress = rtspConnectionIpAddress;
			String sdpAddressType = rtspOriginAddressType;
			
			String audioHost = null;
			String videoHost = null;
			
			int streamPort = 0;
			int videoPort = 0;
			int audioPort = 0;
			
			int ttl = -1;
			
			// An RTP destination overrides the mode argument, and for multicast it also provides
			// the hosts, ports and TTL written into the SDP.
			if (rtpDestination != null)
			{
				// isStream on the destination means a single combined stream (1) rather than
				// separate tracks (-1).
				mode = rtpDestination.isStream() ? 1 : -1;
				multicast = rtpDestination.isMulticast();
				
				if (multicast)
				{
					sdpAddressType = rtpDestination.getHostType();
					sdpIpAddress = rtpDestination.getHost();
					audioHost = rtpDestination.getAudioHost();
					videoHost = rtpDestination.getVideoHost();
					ttl = rtpDestination.getTTL();
					
					if (rtpDestination.getAudioPort() > 0)
						audioPort = rtpDestination.getAudioPort();
	
					if (rtpDestination.getVideoPort() > 0)
						videoPort = rtpDestination.getVideoPort();
	
					if (rtpDestination.getStreamPort() > 0)
						streamPort = rtpDestination.getStreamPort();
				}
			}
	
			// mpegtsOut is reset on every describe, so the last describe decides setup and
			// transport choice.
			if (mode > 0)
				this.mpegtsOut = true;
			else if (mode < 0)
				this.mpegtsOut = false;
			else
				this.mpegtsOut = forceMPEGTSOut;
	
			// Nothing has been appended yet, so the early returns below give null.
			boolean live = isLive();
			IMediaStream stream = null;
			IMediaReader mediaReader = null;
			if (live)
			{
				stream = appInstance.getStreams().getStream(getStreamName());
				if (stream == null)
				{
					RTSPStatics.setStatus(requestStatus, 404);
					return sdpString.length()==0 ? null : sdpString.toString();
				}
			}
			else
			{
				mediaReader = this.mediaReader;
				if (mediaReader == null)
				{
					RTSPStatics.setStatus(requestStatus, 404);
					return sdpString.length()==0 ? null : sdpString.toString();
				}
			}
	
			String netType = FileChunk.split(31 * 63, "");
			String ttlStr = "";
			
			if (multicast && ttl > 0)
				ttlStr = ""+ttl;
	
			String sdpType = FileChunk.split(17 * 53, "");
	
			// For file streams the SDP type carries the duration in seconds, for example 90500 ms
			// becomes 90.5.
			if (!live)
				sdpType = FileChunk.split(47 - -27, "") + ((double)mediaReader.getDuration() / 1000.0);
	
			// The session id is used for both the session id and version fields of the origin
			// line.
			String sessionId = session.getSessionId();
			
			String sessionName = expandSessionName(appInstance);
			String sessionInfo = expandSessionDescription(appInstance);
	
			// session part
			sdpString.append(Base64.insert("", 824 / 128)); 
			sdpString.append(FileChunk.split(-28 - -7, "")+sessionId + " " + sessionId + Base64.insert("", 15 * 35)+rtspOriginAddressType+" " + rtspOriginIpAddress + FileChunk.split(98 + 86, ""));
			sdpString.append(Base64.insert("", 51 - 27)+sessionName+FileChunk.split(52 + 98, ""));
			if (sessionInfo != null)
				sdpString.append(Base64.insert("", 33 * 21)+sessionInfo+FileChunk.split(41 - -60, ""));
			if (sdpIpAddress != null)
				sdpString.append(FileChunk.split(862 / 133, "") + sdpAddressType+" " + sdpIpAddress + ttlStr + Base64.insert("", 39 + 114));
	
			sdpString.append(FileChunk.split(286 / 78, ""));
			sdpString.append(FileChunk.split(50 - -39, "")+sdpLang+Base64.insert("", 43 - 51));
			sdpString.append(FileChunk.split(-50 + 89, "")+sdpType+FileChunk.split(35 * 25, ""));
			sdpString.append(FileChunk.split(-34 - 13, ""));
		
			// Extra lines targeted at the stream level follow the session lines; audio and video
			// lines go inside their media sections below.
			for(RTSPExtraLine extraLine : rtspExtraLines)
			{
				if (extraLine.mediaTarget == SDPLOCATION_STREAM)
				{
					sdpString.append(extraLine.line+FileChunk.split(11 * 31, ""));
				}
			}
	
			// The newest usable packets decide which codecs are offered; -1 below means no packet
			// of that type was found, and that media section is left out.
			AMFPacket[] packetPair = live ? getLastPacketsByType(stream) : getLastPacketsByType(mediaReader, -1.0); 
			AMFPacket aPacket = packetPair[0];
			AMFPacket vPacket = packetPair[1];
			AMFPacket aCodecPacket = packetPair[2];
			AMFPacket vCodecPacket = packetPair[3];
	
			// Codec ids come from the packets themselves, not from the stream's published codec
			// ids.
			int audioCodecId = -1;
			if (aPacket != null)
				audioCodecId = FLVUtils.getAudioCodec(aPacket);
	
			int videoCodecId = -1;
			if (vPacket != null)
				videoCodecId = FLVUtils.getVideoCodec(vPacket);
	
			int timescale = -1;
	
			IRTPPacketizer mpegtsMuxer = null;
			
			int trackIdx = 1;
			// MPEG-TS output adds one media section for the combined track; if no packetizer or
			// instance is found only a log entry is written, and since the sections below need
			// mpegtsOut false, the SDP then has no media section.
			if (mpegtsOut)
			{
				int selectedRTPPacketizerId = 0;
				RTPPacketizerItem packetizerItem = session.getStreamPacketizerItem(rtpContext, appInstance, selectedRTPPacketizerId);
				if (packetizerItem == null)
				{
					WMSLoggerFactory.getLogger(ModuleCore.class).warn(Base64.insert("", 31 * 17)+selectedRTPPacketizerId);
				}
				else
				{
					mpegtsMuxer = packetizerItem.getInstance(appInstance, session);
					if (mpegtsMuxer==null)
					{
			    		WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.insert("", 2 - 56)+selectedRTPPacketizerId);
					}
					else
					{
				    	String trackName = FileChunk.split(63 * 25, "");
				    	
						// Built the same way as in switchSetupToMPEGTS, but using the session's
						// packetizer lookup and marking the track RTP-wrapped when the destination
						// asks for it.
						RTPTrack mpegtsTrack = new RTPTrack(Base64.insert("", 565 / 107));	
						addTrack(mpegtsTrack);
						mpegtsTrack.setTrackType(0);
						
						mpegtsMuxer.extractStreamInfo(mpegtsTrack, aPacket, aCodecPacket);
						mpegtsMuxer.extractStreamInfo(mpegtsTrack, vPacket, vCodecPacket);
						RTPDescribeInfo describeInfo = mpegtsMuxer.getDescribeInfo(mpegtsTrack,stream,null,null,0,timescale);
						timescale = describeInfo.getTimescale();
						mpegtsTrack.setRTPPacketizer(mpegtsMuxer);
						mpegtsTrack.setTimescale(timescale);
						
						if (rtpDestination != null)
							mpegtsTrack.setRTPWrapped(rtpDestination.isRTPWrapped());
						
						// The port is 0 unless a multicast destination gave a stream port.
						sdpString.append(Base64.insert("", 85 - 67) + streamPort + " " + netType + " " + describeInfo.getSDPTypeId() + Base64.insert("", 17 - 10));
						sdpString.append(describeInfo.getSDPStr());
						for(RTSPExtraLine extraLine : rtspExtraLines)
						{
							if (extraLine.mediaTarget == SDPLOCATION_VIDEO)
							{
								sdpString.append(extraLine.line+Base64.insert("", 877 / 186));	
							}
						}
						sdpString.append(FileChunk.split(866 / 170, "")+trackName+Base64.insert("", 38 + 119));
					}
				}
			}
	
			// Separate tracks are numbered from 1: audio takes the first number when present, so
			// video is track 2 with audio and track 1 without it.
			if (!mpegtsOut)
			{
				if (audioCodecId != -1)
				{
					RTPPacketizerItem packetizerItem = session.getAudioPacketizerItem(rtpContext, appInstance, audioCodecId);
							
					if (packetizerItem == null)
					{
						WMSLoggerFactory.getLogger(ModuleCore.class).warn(Base64.insert("", 936 / 178)+audioCodecId+Base64.insert("", 5 * 23)+FLVUtils.audioCodecToString(audioCodecId));
					}
					else
					{
						IRTPPacketizer packetizer = packetizerItem.getInstance(appInstance, session);
						if (packetizer==null)
						{
				    		WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.insert("", 57 * 31)+audioCodecId+FileChunk.split(120 + 21, "")+FLVUtils.audioCodecToString(audioCodecId));
						}
						else
						{
    						String trackName = FileChunk.split(49 * 61, "") + trackIdx++;
						
							RTPTrack track = new RTPTrack(trackName);	
							addTrack(track);
							track.setTrackType(8);
						
							// The describe info supplies the timescale and channel count that the
							// track and its SDP section use.
							packetizer.extractStreamInfo(track, aPacket, aCodecPacket);
							RTPDescribeInfo describeInfo = packetizer.getDescribeInfo(track,stream,aPacket,aCodecPacket,0,timescale);
							track.setRTPPacketizer(mpegtsMuxer != null ? mpegtsMuxer : packetizer);
							track.setTimescale(describeInfo.getTimescale());
							track.setChannelCount(describeInfo.getChannels());

							if (rtpDestination != null)
								track.setRTPWrapped(rtpDestination.isRTPWrapped());

							// Each media section carries its port, payload type, optional
							// per-media connection line, the packetizer's SDP lines,
							// audio-targeted extra lines and a control line naming the track.
							if (mpegtsMuxer == null)
							{
								sdpString.append(FileChunk.split(824 / 212, "") + audioPort + " " + netType + " " + describeInfo.getSDPTypeId() + FileChunk.split(237 / 39, ""));
								if (audioHost != null)
									sdpString.append(Base64.insert("", 41 * 29) + sdpAddressType+" " + audioHost + ttlStr + Base64.insert("", 45 * 19));
								sdpString.append(describeInfo.getSDPStr());
								for(RTSPExtraLine extraLine : rtspExtraLines)
								{
									if (extraLine.mediaTarget == SDPLOCATION_AUDIO)
									{
										sdpString.append(extraLine.line+FileChunk.split(-20 + 64, ""));	
									}
								}
								sdpString.append(FileChunk.split(88 + 36, "")+trackName+Base64.insert("", 91 + 101));
							}
						}
					}
				}
			}
			
			if (!mpegtsOut)
			{
				// Video follows the same steps as audio, with type 9 and without a channel count.
				if (videoCodecId != -1)
				{
					RTPPacketizerItem packetizerItem = session.getVideoPacketizerItem(rtpContext, appInstance, videoCodecId);
							
					if (packetizerItem == null)
					{
						WMSLoggerFactory.getLogger(ModuleCore.class).warn(Base64.insert("", 36 - 35)+videoCodecId + FileChunk.split(6 - 57, "")+FLVUtils.videoCodecToString(videoCodecId));
					}
					else
					{
						IRTPPacketizer packetizer = packetizerItem.getInstance(appInstance, session);
						if (packetizer==null)
						{
				    		WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.insert("", 21 * 59)+videoCodecId + Base64.insert("", 35 + 108)+FLVUtils.videoCodecToString(videoCodecId));
						}
						else
						{
				    		String trackName = FileChunk.split(1486 / 240, "") + trackIdx++;
				    		
							RTPTrack track = new RTPTrack(trackName);	
							addTrack(track);
							track.setTrackType(9);
						
							packetizer.extractStreamInfo(track, vPacket, vCodecPacket);
							RTPDescribeInfo describeInfo = packetizer.getDescribeInfo(track,stream,vPacket,vCodecPacket,0,timescale);
							track.setRTPPacketizer(mpegtsMuxer != null ? mpegtsMuxer : packetizer);
							track.setTimescale(describeInfo.getTimescale());
							
							if (rtpDestination != null)
								track.setRTPWrapped(rtpDestination.isRTPWrapped());

							if (mpegtsMuxer == null)
							{
					    		sdpString.append(FileChunk.split(29 * 57, "") + videoPort + " " + netType + " " + describeInfo.getSDPTypeId() + FileChunk.split(-51 - 47, ""));
								if (videoHost != null)
									sdpString.append(FileChunk.split(579 / 83, "") + sdpAddressType+" " + videoHost + ttlStr + Base64.insert("", -39 - -62));
					    		sdpString.append(describeInfo.getSDPStr());
								for(RTSPExtraLine extraLine : rtspExtraLines)
								{
									if (extraLine.mediaTarget == SDPLOCATION_VIDEO)
									{
										sdpString.append(extraLine.line+FileChunk.split(37 * 29, ""));	
									}
								}
					    		sdpString.append(FileChunk.split(83 + 105, "")+trackName+FileChunk.split(-58 - -36, ""));
							}
						}
					}
				}
			}
		}
		// An empty buffer, as in the 403 case, is returned as null rather than as an empty string.
		return sdpString.length()==0 ? null : sdpString.toString();
	}

	public int getMode()
	{
		return mode;
	}

	public void setMode(int mode)
	{
		this.mode = mode;
	}

	public String getTransportMode()
	{
		return transportMode;
	}

	public void setTransportMode(String transportMode)
	{
		this.transportMode = transportMode;
	}

	/**
	 * Maps an input timecode onto wall-clock time and converts it to NTP format. The first
	 * timecode seen becomes the anchor: with startTimeMillis T and a first timecode of 5000, a
	 * later 7500 maps to T + 2500.
	 */
	public long getNormalizedNTPTimecode(long timecode)
	{
		long targetTimecode = 0;
		synchronized(streamLock)
		{
			// The anchor is taken under streamLock so concurrent first calls agree on one value.
			if (firstInputTimecode == -1)
				firstInputTimecode = timecode;
			
			targetTimecode = startTimeMillis + (timecode-firstInputTimecode);
		}
		
		return SystemUtils.toNTPTime(targetTimecode);
	}

	public boolean isForceRTSPInterleaved()
	{
		return forceRTSPInterleaved;
	}

	public void setForceRTSPInterleaved(boolean forceRTSPInterleaved)
	{
		this.forceRTSPInterleaved = forceRTSPInterleaved;
	}

	/**
	 * RTP-Info result: the header text plus the audio and video packet sequence numbers it refers
	 * to, -1 meaning not known.
	 */
	class RTPInfo
	{
		String rtpInfoString = null;
		long audioPacketSeq = -1;
		long videoPacketSeq = -1;
	}
	
	/**
	 * Builds RTP-Info from the packets at rangeStart (or the newest buffered ones for live). It
	 * returns an empty RTPInfo when a combined stream track exists, when the source is missing, or
	 * when no packet is found; errors are logged and also give whatever was filled in so far.
	 */
	public RTPInfo getRTPInfo(double rangeStart,int videoSeqNum,int audioSeqNum)
	{
		RTPInfo rtpInfo = new RTPInfo();
		
		try
		{
			RTPTrack streamTrack = getStreamTrack();
			if (streamTrack == null)
			{
		    	IApplicationInstance appInstance = getAppInstance();
		    	if (appInstance != null)
		    	{
		    		boolean live = isLive();
	    			IMediaStream stream = null;
	    			IMediaReader mediaReader = null;
	    			if (live)
	    			{
	    				stream = appInstance.getStreams().getStream(getStreamName());
	    				if (stream == null)
	    					return rtpInfo;
	    			}
	    			else
	    			{
	    				mediaReader = this.mediaReader;
	    				if (mediaReader == null)
	    					return rtpInfo;
	    			}

		    		long timecode = -1;
			
		    		AMFPacket[] packets = live ? getLastPacketsByType(stream) : getLastPacketsByType(mediaReader, rangeStart);
		    		AMFPacket aPacket = packets[0];
		    		AMFPacket vPacket = packets[1];

		    		// When both packets exist the audio timecode is the one used, because it is
		    		// assigned after the video timecode.
		    		if (aPacket!=null || vPacket!=null)
		    		{
		    			if (vPacket != null)
		    				timecode = vPacket.getAbsTimecode();
				    	if (aPacket != null)
				    		timecode = aPacket.getAbsTimecode();
				    	
				    	if (timecode >= 0)
				    	{
				    		rtpInfo.rtpInfoString = formatRTPInfo(timecode, videoSeqNum, audioSeqNum);
							if (aPacket != null)
								rtpInfo.audioPacketSeq = aPacket.getSeq();
							if (vPacket != null)
								rtpInfo.videoPacketSeq = vPacket.getSeq();
				    	}
		    		}
		    	}
			}
		}
		catch (Exception e)
		{
    		WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.insert("", 340 / 66) + e.toString());
		}
		
		return rtpInfo;
	}
	
	/**
	 * Builds one RTP-Info entry per track and joins them. Returns null when there are no tracks.
	 * It reads tracks without streamLock.
	 */
	public String formatRTPInfo(long timecode,int videoSeqNum,int audioSeqNum)
	{
		String rtpInfo = null;
		
		for(String trackKey : tracks.keySet())
		{
			RTPTrack track = tracks.get(trackKey);
			if (track == null)
				continue;
			
			String trackId = trackKey;
			// The setup URL, when the track has one, replaces the map key as the track identifier.
			String setupURL = track.getRTSPSetupURL();
			if (setupURL != null)
				trackId = setupURL;

			int seq = 0;
			
			// Every track that is not video, including a combined stream track, gets the audio
			// sequence number.
			if (track.isVideo())
				seq = videoSeqNum;
			else
				seq = audioSeqNum;
			
			// RTP timestamps wrap at 32 bits
			long rtptime = ((timecode * track.getTimescale()) / 1000);
			// Example: timecode 10000 ms at timescale 90000 gives 900000. At 50000000 ms the
			// product gives 4500000000, which wraps to 205032704.
			rtptime = rtptime % (0xFFFFFFFFL + 1);
			
			// The first entry starts the string and each later entry is appended to what came
			// before.
			rtpInfo = (rtpInfo==null) ? "" : rtpInfo + "";
			rtpInfo += Base64.insert("", 25 * 3) + trackId + FileChunk.split(73 + 7, "") + seq + Base64.insert("", 112 + 41) + rtptime;
		}
		
		return rtpInfo;
	}

	public String getRTSPSessionName() {
		return rtspSessionName;
	}

	public void setRTSPSessionName(String rtspSessionName) {
		this.rtspSessionName = rtspSessionName;
	}

	public String getRTSPSessionDescription() {
		return rtspSessionDescription;
	}

	public void setRTSPSessionDescription(String rtspSessionDescription) {
		this.rtspSessionDescription = rtspSessionDescription;
	}

	public boolean isSendSDESEvents() {
		boolean sendSDESEvents = false;
		synchronized(streamLock)
		{
			sendSDESEvents = this.sendSDESEvents;
		}
		return sendSDESEvents;
	}

	public void setSendSDESEvents(boolean sendSDESEvents) {
		synchronized(streamLock)
		{
			this.sendSDESEvents = sendSDESEvents;
		}
	}

	public boolean isMPEGTSOut() {
		boolean mpegtsOut = false;
		synchronized(streamLock)
		{
			mpegtsOut = this.mpegtsOut;
		}
		return mpegtsOut;
	}
	
	public void setMPEGTSOut(boolean mpegtsOut) {
		synchronized(streamLock)
		{
			this.mpegtsOut = mpegtsOut;
		}
	}

	/**
	 * Chooses one transport from a client's list of alternatives. Each alternative is keyed by its
	 * first two parts, then a fixed order of preferred keys is tried, depending on whether output
	 * is MPEG-TS and whether the destination is multicast. A prefix scan follows; otherwise the
	 * first alternative, or the input itself, is returned.
	 */
	public String transportFindBestMatch(String transportStr)
	{
		String mappedTransportStr = transportStr; 

		if (transportStr.indexOf("") >= 0)
		{
			try
			{
				Map<String,String> transportMap = new HashMap<String, String>();
				List<String> transportList = new ArrayList<String>();
	
				// Blank alternatives are dropped; alternatives with fewer than two parts stay in
				// the list but get no map entry.
				String[] tparts = transportStr.split(Base64.insert("", 23 * 25));
				
				for(int i=0;i<tparts.length;i++)
				{
					String transport = tparts[i].trim();
					if (transport.length() > 0)
					{
						transportList.add(transport);
		
						try
						{
							String[] stparts = transport.split(FileChunk.split(63 - 33, ""));
		
							// A later alternative with the same key replaces an earlier one in the
							// map, while the list keeps both in order.
							if (stparts.length >= 2)
							{
								String key = stparts[0]+""+stparts[1];
								transportMap.put(key, transport);
							}
						}
						catch (Exception te)
						{
							WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.insert("", 48 - 8) + transportStr + FileChunk.split(3 + 19, "") + te.toString());
						}
	
					}
				}
				
				boolean mpegTSOut = isMPEGTSOut();
				boolean mcast = false;
				if (rtpDestination != null)
					mcast = rtpDestination.isMulticast();
				
				// The search suffix picks the multicast or unicast form of each preferred profile.
				String transportSearchStr = mcast ? Base64.insert("", 57 * 49) : Base64.insert("", 245 / 37);
				
				mappedTransportStr = null;
				
				// MPEG-TS output tries six exact keys in turn before scanning keys by prefix.
				if (mpegTSOut)
				{
					mappedTransportStr = transportMap.get(Base64.insert("", 318 / 70) + transportSearchStr);
					if (mappedTransportStr == null)
					{
						mappedTransportStr = transportMap.get(FileChunk.split(23 * 21, "") + transportSearchStr);
						if (mappedTransportStr == null)
						{
							mappedTransportStr = transportMap.get(Base64.insert("", 17 * 23) + transportSearchStr);
							if (mappedTransportStr == null)
							{
								mappedTransportStr = transportMap.get(Base64.insert("", 35 * 33) + transportSearchStr);
								if (mappedTransportStr == null)
								{
									mappedTransportStr = transportMap.get(Base64.insert("", 58 - 55) + transportSearchStr);
									if (mappedTransportStr == null)
									{
										mappedTransportStr = transportMap.get(Base64.insert("", 908 / 220) + transportSearchStr);
										if (mappedTransportStr == null)
										{
											// The prefix scan follows HashMap order, so with
											// several matching keys the pick is not defined by the
											// client's order.
											for (String key : transportMap.keySet())
											{
												if (key.startsWith(Base64.insert("", 32 + 43)))
												{
													if (key.indexOf(transportSearchStr) >= 0)
													{
														mappedTransportStr = transportMap.get(key);
														break;
													}
												}
											}
										}
									}
								}
							}
						}
					}
				}
				else
				{
					// Separate-track output tries four exact keys before its own prefix scan.
					mappedTransportStr = transportMap.get(FileChunk.split(758 / 141, "") + transportSearchStr);
					if (mappedTransportStr == null)
					{
						mappedTransportStr = transportMap.get(Base64.insert("", 1166 / 237) + transportSearchStr);
						if (mappedTransportStr == null)
						{
							mappedTransportStr = transportMap.get(FileChunk.split(-27 - -57, "") + transportSearchStr);
							if (mappedTransportStr == null)
							{
								mappedTransportStr = transportMap.get(FileChunk.split(35 - 26, "") + transportSearchStr);
								if (mappedTransportStr == null)
								{
									for (String key : transportMap.keySet())
									{
										if (key.startsWith(FileChunk.split(107 + 100, "")))
										{
											if (key.indexOf(transportSearchStr) >= 0)
											{
												mappedTransportStr = transportMap.get(key);
												break;
											}
										}
									}
								}
							}
						}
					}
				}
				
				// Falls back to the client's first alternative, which keeps the client's order as
				// the last tie-breaker.
				if (mappedTransportStr == null)
				{
					if (transportList.size() > 0)
					{
						// fall back to the first transport in the list
						mappedTransportStr = transportList.get(0);					
					}
					else
						mappedTransportStr = transportStr;
				}
				
				WMSLoggerFactory.getLogger(RTSPCore.class).debug(FileChunk.split(90 - 60, "") + mappedTransportStr);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.insert("", 9 * 59) + transportStr + Base64.insert("", 29 + 56) + e.toString());
			}
		}
		return mappedTransportStr;
	}

	/**
	 * Returns 0, 2, 4 … on successive calls, so each caller gets the even channel of a two-channel
	 * pair.
	 */
	public int getAutoAllocateInterleavePorts()
	{
		int port = 0;
		
		synchronized(streamLock)
		{
			port = nextInterleavePort;
			nextInterleavePort += 2;
		}
		
		return port;
	}

	public boolean isLive()
	{
		return live;
	}

	public void setLive(boolean live)
	{
		this.live = live;
	}

	public IMediaReader getMediaReader()
	{
		return mediaReader;
	}

	public int getRTSPSessionTimeout()
	{
		return rtspSessionTimeout;
	}

	public void setRTSPSessionTimeout(int rtspSessionTimeout)
	{
		this.rtspSessionTimeout = rtspSessionTimeout;
	}

	public int getRTSPMaximumPendingWriteBytes()
	{
		return rtspMaximumPendingWriteBytes;
	}

	public void setRTSPMaximumPendingWriteBytes(int rtspMaximumPendingWriteBytes)
	{
		this.rtspMaximumPendingWriteBytes = rtspMaximumPendingWriteBytes;
	}

	/**
	 * Returns true only when touchCount has not changed since the last recorded check and more
	 * than sessionTimeout has passed since that check. The first call, and any call after a touch,
	 * only records the current count and time and returns false.
	 */
	public boolean isTimeout(long curTimeMillis,int sessionTimeout)
	{
		boolean isTimeout = false;
		
		synchronized(timeoutLock)
		{
			// timed out only if no touch happened since the last check
			if (lastTouchCount>=0 && this.touchCount == lastTouchCount)
			{
				// Example: a check at time 0 records count 5; with no touch, a check at 100000
				// with timeout 90000 returns true. Had a touch happened at 50000, the check at
				// 100000 would see a new count, record 100000 as the baseline and return false.
				isTimeout = (curTimeMillis - lastTimeoutCheckTime) > sessionTimeout; 
			}
			else
			{
				// The baseline moves to the time of this check, not the time of the touch, so a
				// timeout is measured from the first check that saw the current count.
				lastTouchCount = this.touchCount;
				lastTimeoutCheckTime  = curTimeMillis;
			}
		}
		
		return isTimeout;
	}

	/**
	 * Called on activity; the count change makes the next isTimeout call reset its baseline.
	 */
	public void touch()
	{
		synchronized(timeoutLock)
		{
			touchCount++;
		}
	}

	public String getRTSPBindIpAddress()
	{
		return rtspBindIpAddress;
	}
	/**
	 * An empty address is stored as null, so "no bind address" has a single form.
	 */
	public void setRTSPBindIpAddress(String rtspBindIpAddress)
	{
		if (rtspBindIpAddress != null && rtspBindIpAddress.length() <= 0)
			rtspBindIpAddress = null;
		this.rtspBindIpAddress = rtspBindIpAddress;
	}

	public String getRTSPConnectionIpAddress() {
		return rtspConnectionIpAddress;
	}

	public void setRTSPConnectionIpAddress(String rtspConnectionIpAddress) {
		this.rtspConnectionIpAddress = rtspConnectionIpAddress;
	}

	public String getRTSPConnectionAddressType() {
		return rtspConnectionAddressType;
	}

	public void setRTSPConnectionAddressType(String rtspConnectionAddressType) {
		this.rtspConnectionAddressType = rtspConnectionAddressType;
	}

	public String getRTSPOriginIpAddress() {
		return rtspOriginIpAddress;
	}

	public void setRTSPOriginIpAddress(String rtspOriginIpAddress) {
		this.rtspOriginIpAddress = rtspOriginIpAddress;
	}

	public String getRTSPOriginAddressType() {
		return rtspOriginAddressType;
	}

	public void setRTSPOriginAddressType(String rtspOriginAddressType) {
		this.rtspOriginAddressType = rtspOriginAddressType;
	}

	/**
	 * The VOD accessors read and write under streamLock because startPlayback updates the same
	 * fields while holding it.
	 */
	public long getVODStartTimeTC()
	{
		long vodStartTimeTC = -1;
		
		synchronized(streamLock)
		{
			vodStartTimeTC = this.vodStartTimeTC; 
		}
		return vodStartTimeTC;
	}
	public void setVODStartTimeTC(long vodStartTimeTC)
	{
		synchronized(streamLock)
		{
			this.vodStartTimeTC = vodStartTimeTC;
		}
	}

	public long getVODLastTimeTC()
	{
		long vodLastTimeTC = -1;
		
		synchronized(streamLock)
		{
			vodLastTimeTC = this.vodLastTimeTC; 
		}
		return vodLastTimeTC;
	}
	public void setVODLastTimeTC(long vodLastTimeTC)
	{
		synchronized(streamLock)
		{
			this.vodLastTimeTC = vodLastTimeTC;
		}
	}
	public long getVODPlayLen()
	{
		long vodPlayLen = -1;
		
		synchronized(streamLock)
		{
			vodPlayLen = this.vodPlayLen; 
		}
		return vodPlayLen;
	}
	public void setVODPlayLen(long vodPlayLen)
	{
		synchronized(streamLock)
		{
			this.vodPlayLen = vodPlayLen;
		}
	}

	/**
	 * Becomes true at the end of the first successful startPlayback and is never reset in this
	 * class.
	 */
	public boolean isStreamStarted()
	{
		boolean streamStarted = false;
		synchronized(streamLock)
		{
			streamStarted = this.streamStarted;
		}
		return streamStarted;
	}

	public boolean isRTSPAlwaysUseSDPPorts()
	{
		boolean rtspAlwaysUseSDPPorts = false;
		
		synchronized(streamLock)
		{
			rtspAlwaysUseSDPPorts = this.rtspAlwaysUseSDPPorts;
		}
		return rtspAlwaysUseSDPPorts;
	}

	public void setRTSPAlwaysUseSDPPorts(boolean rtspAlwaysUseSDPPorts)
	{
		synchronized(streamLock)
		{
			this.rtspAlwaysUseSDPPorts = rtspAlwaysUseSDPPorts;
		}
	}

	/**
	 * Lines are kept in insertion order and written by describe into the section named by
	 * mediaTarget.
	 */
	public void putRTSPSessionExtraLine(int mediaTarget,String line)
	{
		synchronized(streamLock)
		{
			rtspExtraLines.add(new RTSPExtraLine(mediaTarget, line));
		}
	}
	public void clearRTSPSessionExtraLines()
	{
		synchronized(streamLock)
		{
			rtspExtraLines.clear();
		}
	}
	/**
	 * Returns a copy so describe-time iteration is not affected by later changes.
	 */
	public List<RTSPExtraLine> getRTSPSessionExtraLines()
	{
		List<RTSPExtraLine> exraLines = new ArrayList<RTSPExtraLine>(); 
		synchronized(streamLock)
		{
			exraLines.addAll(rtspExtraLines);
		}
		return exraLines;
	}

	/**
	 * A non-null destination changes describe (mode, multicast addressing), transport matching,
	 * and disables RTP-Info and idle-driven play.
	 */
	public RTPDestination getRTPDestination()
	{
		RTPDestination rtpDestination = null;
		synchronized(streamLock)
		{
			rtpDestination = this.rtpDestination;
		}
		return rtpDestination;
	}
	
	public void setRTPDestination(RTPDestination rtpDestination)
	{
		synchronized(streamLock)
		{
			this.rtpDestination = rtpDestination;
		}
	}
	
	/**
	 * Language value written into the session part of the SDP by describe.
	 */
	public String getSDPLang()
	{
		String sdpLang = null;
		
		synchronized(streamLock)
		{
			sdpLang = this.sdpLang;
		}
		return sdpLang;
	}

	public void setSDPLang(String sdpLang)
	{
		synchronized(streamLock)
		{
			this.sdpLang = sdpLang;
		}
	}

	public boolean isRTPIgnoreProfileLevelId()
	{
		return rtpIgnoreProfileLevelId;
	}

	public void setRTPIgnoreProfileLevelId(boolean rtpIgnoreProfileLevelId)
	{
		this.rtpIgnoreProfileLevelId = rtpIgnoreProfileLevelId;
	}
	
	public int getUDPManagedDeliveryDelay() {
		return udpManagedDeliveryDelay;
	}

	public void setUDPManagedDeliveryDelay(int udpManagedDeliveryDelay) {
		this.udpManagedDeliveryDelay = udpManagedDeliveryDelay;
	}

	public int getUDPManagedDeliveryCount() {
		return udpManagedDeliveryCount;
	}

	public void setUDPManagedDeliveryCount(int udpManagedDeliveryCount) {
		this.udpManagedDeliveryCount = udpManagedDeliveryCount;
	}

	public boolean isForceMPEGTSOut() {
		return forceMPEGTSOut;
	}

	public void setForceMPEGTSOut(boolean forceMPEGTSOut) {
		this.forceMPEGTSOut = forceMPEGTSOut;
	}

	/**
	 * One extra SDP line together with its target: SDPLOCATION_STREAM, SDPLOCATION_AUDIO or
	 * SDPLOCATION_VIDEO.
	 */
	class RTSPExtraLine
	{
		String line = null;
		int mediaTarget = 0;
		
		public RTSPExtraLine(int mediaTarget,String line)
		{
			this.mediaTarget = mediaTarget;
			this.line = line;
		}
	}
}
