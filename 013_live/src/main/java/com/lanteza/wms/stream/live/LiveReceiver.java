/*
 * Turns live audio, video and data messages that arrive in chunks into complete AMFPackets, fixes
 * up their timecodes and codec configuration, and publishes them in batches to a shared packet
 * list that players read. Each add*Data method collects bytes until a packet is complete. It then
 * offsets the timecode, records codec config packets by timecode, hands the packet to the
 * packetizer, transcoder and DVR runners, and queues it in pendingPackets or the optional packet
 * sorter. flushIfDue moves queued packets into the published list once stream time or wall time
 * has advanced by flushIntervalMs; flushPackets then trims that list to the latency limit and can
 * wake play streams on a thread pool. The first chunk of any kind triggers a one-time license
 * lookup, and while that holder is invalid every chunk is dropped. init must run before any chunk
 * arrives; resetTimecodes and close clear the buffered state.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.LicenseCounter;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.media.mpeg2.MPEG2CodecConfigInfo;
import com.lanteza.wms.media.mpeg2.MPEG2Utils;
import com.lanteza.wms.media.mpeg4.MPEG4CodecConfigInfo;
import com.lanteza.wms.media.mpeg4.MPEG4Utils;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamMetaDataProvider;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.livedvr.DvrRecorderList;
import com.lanteza.wms.stream.livedvr.ILiveStreamDvrRecorder;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerList;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoder;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderFactory;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderItem;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderList;
import com.lanteza.wms.transcoder.model.LiveStreamTranscoder;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.ThreadPool;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class LiveReceiver implements IMediaStreamMetaDataProvider, ILiveReceiver
{
	private IMediaStream stream = null;
	/**
	 * Completed packets waiting for the next flush when the sorter is off; flushPackets appends
	 * them to the published list and clears this list.
	 */
	private List pendingPackets = new ArrayList();
	/**
	 * Most recent key frame among the pending packets; flushPackets copies it into
	 * lastKeyFramePacket so the key frame becomes visible in the same batch as the packet.
	 */
	private AMFPacket pendingKeyFrame = null;

	/**
	 * Packets being assembled from chunks, one per media kind. Each is null between packets,
	 * created by the matching ensure*Packet on the first chunk and reset to null once the packet
	 * completes.
	 */
	private AMFPacket videoPacket = null;
	private AMFPacket audioPacket = null;
	private AMFPacket dataPacket = null;

	/**
	 * Incremented once for each accepted audio, video or non-metadata data packet. It becomes the
	 * packet's sequence number when the sorter is off and drives the refresh rule for
	 * maxTimecodeValue.
	 */
	private long sequence = 0;

	/**
	 * Separate numbering given to packets as the sorter releases them during a flush.
	 */
	private long sentSequence = 0;

	/**
	 * Packets whose absolute timecode is more than this many milliseconds below the newest packet
	 * in the published list are trimmed.
	 */
	private int maxLatency = 8000;	// milliseconds

	/**
	 * Combined with maxLatency, this caps the list length after a stalled trim: 200 * 8000 / 1000
	 * = 1600 packets.
	 */
	private int maxPacketsPerSecond = 200; // max per second

	/**
	 * Passed as the source id to every AMFPacket this receiver creates.
	 */
	private int src = 0;
	/**
	 * Added to every incoming audio or video timecode before any other use; set from stream
	 * properties in init.
	 */
	private int audioOffset = 0;
	private int videoOffset = 0;

	/**
	 * Offset timecode of the last accepted packet of each kind, or -1 before the first one; each
	 * packet's relative timecode is measured from these.
	 */
	private long lastAudioTC = -1;
	private long lastVideoTC = -1;
	private long lastDataTC = -1;
	
	/**
	 * Copies of the lastFlush values taken when getPlayPackets hands out the list, so they show
	 * what a player could have read.
	 */
	private long lastSentAudioTC = -1;
	private long lastSentVideoTC = -1;
	private long lastSentDataTC = -1;

	/**
	 * Snapshot of the last received timecodes taken at each flush.
	 */
	private long lastFlushAudioTC = -1;
	private long lastFlushVideoTC = -1;
	private long lastFlushDataTC = -1;
	
	/**
	 * Vhost thread pool that runs ThreadedNotify when useThreadedNotify is set.
	 */
	private ThreadPool threadPool = null;
	private boolean useThreadedNotify = false;
	
	/**
	 * When set, completed packets go through a LiveReceiverPacketSorter instead of pendingPackets,
	 * and the sorter decides which packets are released at each flush.
	 */
	private boolean usePacketSorter = false;
	private int sorterPacketCount = 250;
	private LiveReceiverPacketSorter packetSorter = null;
	
	// flush every 50ms
	private int flushIntervalMs = 50;
	
	/**
	 * Highest timecode passed to flushIfDue outside forced flushes, and its value at the last
	 * flush; their difference decides when the stream-time flush is due.
	 */
	private long maxTimecode = -1;
	private long lastFlushTimecode = -1;
	
	/**
	 * Wall clock at the latest flushIfDue call and at the last flush; their difference decides
	 * when the wall-time flush is due.
	 */
	private long lastRealTimeMs = -1;
	private long lastFlushRealTime = -1;
	
	private boolean debugEnabled = false;
	
	// for timecode offset tracking
	private long baseMaxTimecode = -1;
	private long baseFlushTime = -1;
	
	// for flush timing
	private long lastFlushTime = -1;
	private long lastNotifyTime = -1;
	
	private boolean verbose = false;

	/**
	 * Difference between wall time and stream time elapsed since the first flush, computed in
	 * flushPackets.
	 */
	private long timecodeOffset = 0;
	/**
	 * Number of consecutive trims that removed nothing from the front of the list; the third one
	 * triggers the deeper trim in trim.
	 */
	private int trimStalls = 0;
	private boolean hasTrimmed = false;
	
	/**
	 * Highest recent timecode and the sequence at which it was recorded; getMaxTimecode returns
	 * the first.
	 */
	private AtomicLong maxTimecodeValue = new AtomicLong(-1);
	private AtomicLong maxSequence = new AtomicLong(-1);

	/**
	 * Published packet list. It is replaced by a new list at each flush rather than changed in
	 * place, so a reader holding a reference keeps a consistent snapshot.
	 */
	private AtomicReference<List> packets = new AtomicReference<List>(new ArrayList());
	private AtomicReference<List> spareList = new AtomicReference<List>(new ArrayList());
	/**
	 * Latest key frame published by a flush; returned by getLastKeyFrame.
	 */
	private AtomicReference<AMFPacket> lastKeyFramePacket = new AtomicReference<AMFPacket>();
	/**
	 * Merged metadata packet from the last metadata message; onStreamStart adds it to the start of
	 * each new play.
	 */
	private AtomicReference<AMFPacket> metadataPacket = new AtomicReference<AMFPacket>();
	
	/**
	 * Set by a two-byte marker video packet whose second byte is 0, and cleared after the marker
	 * whose second byte is 1; while it is set every video packet is discarded.
	 */
	private boolean ignoreVideo = false;
	private boolean ignoreVideoEnd = false;
	
	/**
	 * Audio config packets by offset timecode. A null value means that from that timecode on no
	 * config applies. The map is also the lock for audioConfigs, audioConfigCount and
	 * audioCodecId.
	 */
	private SortedMap<Long, AMFPacket> audioConfigs = new TreeMap<Long, AMFPacket>();
	private int audioConfigCount = 0;
	
	private boolean firstAudioConfig = true;
	private boolean firstVideoConfig = true;
	private AtomicReference<AMFPacket> lastAudioConfigPacket = new AtomicReference<AMFPacket>();
	
	/**
	 * Video counterpart of audioConfigs with the same null-value rule; it also serves as the lock
	 * for videoCodecId reads.
	 */
	private SortedMap<Long, AMFPacket> videoConfigs = new TreeMap<Long, AMFPacket>();
	private int videoConfigCount = 0;
	private AtomicReference<AMFPacket> lastVideoConfigPacket = new AtomicReference<AMFPacket>();
	
	/**
	 * Runners that feed packets to packetizers, transcoders and DVR recorders; each stays null
	 * when none is configured for the stream.
	 */
	private LiveStreamPacketizerRunner packetizerRunner = null;
	private LiveStreamTranscoderRunner transcoderRunner = null;
	private LiveStreamDvrRunner dvrRunner = null;
	
	/**
	 * Each flag is cleared after its create* method has run once in initPacketizers, so creation
	 * happens on the first packet or metadata message.
	 */
	private boolean packetizerPending = true;
	private boolean dvrPending = true;
	private boolean transcoderPending = true;
	
	/**
	 * Codec id taken from the last completed packet of each kind, or -1 when none is known;
	 * isPublishStreamReady depends on these.
	 */
	private int videoCodecId = -1;
	private int audioCodecId = -1;
	
	private boolean logVideoTimecodes = false;

	private ThreadedNotify threadedNotify = null;
	
	/**
	 * Optional H.264 repairs, read from stream properties in init and applied to completed video
	 * packets.
	 */
	private boolean fixVideoFrameType = false;
	private boolean fixNalStartcodes = false;
	/**
	 * NAL length field size passed to H264Utils when fixing mixed start codes.
	 */
	private int nalLengthSize = 3;
	private boolean insertCodecConfigNals = false;
	
	/**
	 * Result of the one-time license lookup; while it is invalid, add*Data returns before touching
	 * any packet.
	 */
	private LicenseHolder licenseHolder = null;
	/**
	 * Cleared under firstPacketLock by whichever of addVideoData, addAudioData or addDataData runs
	 * first, so only one license lookup takes place.
	 */
	private boolean firstPacket = true;
	private Object firstPacketLock = new Object();
	
	/**
	 * Held for a whole flushIfDue call, so the flush bookkeeping and flushPackets never run in two
	 * threads at once.
	 */
	private Object flushLock = new Object();
	
	/**
	 * Splits the stream's transcoder name list and keeps each name that the application's
	 * transcoder control accepts and that has a definition in the vhost list, provided the
	 * transcoder library is available. A factory builds each transcoder. Only transcoders with a
	 * license holder are registered with the license counters and the server and then attached to
	 * the stream. When at least one is attached, a runner on the vhost handler pool receives the
	 * name-to-transcoder map.
	 */
	private final void createTranscoders()
	{
		int count = 0;
		IVHost vhost = null;
		Map transcoders = new HashMap();
		
		String liveTranscode = stream.getLiveStreamTranscoderList();
		if (liveTranscode != null && liveTranscode.length() > 0)
		{
			IApplicationInstance appInstance = stream.getStreams().getAppInstance();
			if (appInstance != null)
			{
				vhost = appInstance.getVHost();
				LiveStreamTranscoderList liveStreamTranscoderList = vhost.getLiveStreamTranscoderList();
				
				 liveTranscode = liveTranscode.replace("", "");
				 liveTranscode = liveTranscode.replace("", "");
				 
				 String eL = Base64.insert("", 583);
				 
				 // Pieces are trimmed below, and empty ones are skipped, so stray separators or
				 // spaces create no transcoder.
				 String[] liveStreamNames = liveTranscode.split(eL);
				 for(int i=0;i<liveStreamNames.length;i++)
				 {
					String transcodeName = liveStreamNames[i].trim();
					if (transcodeName.length() > 0 && appInstance.getLiveStreamTranscoderControl().isLiveStreamTranscode(transcodeName, stream))
					{
						LiveStreamTranscoderItem liveStreamTranscoderDef = liveStreamTranscoderList.getLiveStreamTranscoderDef(transcodeName);
						if (liveStreamTranscoderDef != null && LiveStreamTranscoder.isTranscoderAvailable())
						{
							ILiveStreamTranscoder liveStreamTranscoder = LiveStreamTranscoderFactory.createInstance(stream, liveStreamTranscoderDef);
							if(liveStreamTranscoder != null) {

								LicenseHolder modLicenseHolder = liveStreamTranscoder.getLicenseHolder();
								if(modLicenseHolder != null)
								{
									if(liveStreamTranscoder.isTemplateLoaded())
									{
										// Exceptions anywhere in this block are caught and
										// ignored, so a failure here does not stop the transcoder
										// from being registered and attached below.
										try
										{
											int ctype = 1;
										    BigInteger bdbKey = (BigInteger)MediaStreamBase.sinfo.get(FileChunk.split(159, ""));
										    BigInteger bdbKeyPart = (BigInteger)MediaStreamBase.sinfo.get(Base64.insert("", 1485));
										    byte[] bsKey = bdbKey.toByteArray();
										    byte[] bsKeyPart = bdbKeyPart.toByteArray();
								            byte[] lcLc = new byte[ModuleConnect.lc.length];
								            byte[] blLc = new byte[ModuleConnect.lc.length];
											System.arraycopy(ModuleConnect.lc, 0, lcLc, 0, ModuleConnect.lc.length);
											System.arraycopy(ModuleConnect.lc, 0, blLc, 0, ModuleConnect.lc.length);
											for (int lI=0; lI<blLc.length; lI++)
												blLc[lI] ^= bsKey[(lI+11) % bsKey.length];

								            LicenseCounter globalLC;
											boolean ret = false;
								            globalLC = Server.getInstance().getLicenseCounter(ctype);
								            LicenseCounter v_globalLC = ((ApplicationInstance)appInstance).getLicenseCounter(ctype);
								            // Validation and the matching accept or reject run
								            // while holding the server-wide counter's monitor, so
								            // callers that lock the same counter cannot slip in
								            // between the two steps.
								            synchronized(globalLC) {
									            ret = v_globalLC.validateNewConnection(modLicenseHolder, lcLc);
												if (ret)
													v_globalLC.acceptConnection(modLicenseHolder, blLc);
												else
													v_globalLC.rejectConnection(modLicenseHolder, 0, blLc);
								            }

											// Each byte of the computed array is compared with a
											// value rebuilt from the same keys; on any mismatch an
											// error is logged and the JVM is ended with
											// System.exit(1).
											if (lcLc != null)
											{
												byte[] tc = new byte[ModuleConnect.lc.length];
												System.arraycopy(ModuleConnect.lc, 0, tc, 0, ModuleConnect.lc.length);
												for (int ti=0; ti<ModuleConnect.lc.length; ti++)
												{
													tc[ti] ^= bsKeyPart[(ti + 3) % bsKeyPart.length];
													tc[ti] ^= bsKey[(ti + 8) % bsKey.length];
													tc[ti] ^= bsKeyPart[(ti + 2) % bsKeyPart.length];
													tc[ti] ^= bsKey[(ti + 1) % bsKey.length];
													if (tc[ti] != lcLc[ti])
													{
														WMSLoggerFactory.getLogger(LiveReceiver.class).error(Base64.insert("", -16)+lcLc[ti]+""+tc[ti]);
														System.exit(1);
													}
												}
											}
											if (blLc != null)
											{
												byte[] tc = new byte[ModuleConnect.lc.length];
												System.arraycopy(ModuleConnect.lc, 0, tc, 0, ModuleConnect.lc.length);
												for (int ti=0; ti<ModuleConnect.lc.length; ti++)
												{
													byte mask1 = tc[ti];
													tc[ti] = (byte) (tc[ti] ^ bsKey[(ti + 11) % bsKey.length]);
													byte mask2 = tc[ti];
													tc[ti] = (byte) (tc[ti] ^ bsKeyPart[(ti + 8) % bsKeyPart.length]);
													byte mask3 = tc[ti];
													if (blLc[ti] != tc[ti])
													{
														WMSLoggerFactory.getLogger(null).error(FileChunk.split(4, "")+ti+FileChunk.split(43, "")+blLc[ti]+FileChunk.split(39, "")+tc[ti]+FileChunk.split(-21, "")+mask1+""+mask2+""+mask3+""+Base64.insert("", 893)+bsKey.length+""+bsKeyPart.length+Base64.insert("", 1403)+blLc.length+""+ModuleConnect.lc.length+""+tc.length+"");
														System.exit(1);
													}
												}
											}
								            // A rejected connection only produces a warning with
								            // the application context and stream name inserted;
								            // the code below still registers and attaches the
								            // transcoder.
								            if (!ret)
								            	WMSLoggerFactory.getLogger(LiveReceiver.class).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(146)).replace(Base64.insert("", -19), appInstance.getContextStr()+""+stream.getName()));
										}
										catch(Exception e) {
										}
									}
									
									// Registration with the server runs in its own try block, so
									// its exceptions are ignored as well.
									try
									{
										BigInteger bdbKey = (BigInteger)MediaStreamBase.sinfo.get(FileChunk.split(4, ""));
										BigInteger bdbKeyPart = (BigInteger)MediaStreamBase.sinfo.get(FileChunk.split(2703, ""));
										byte[] bsKey = bdbKey.toByteArray();
										byte[] bsKeyPart = bdbKeyPart.toByteArray();
								        byte[] lcLc = new byte[ModuleConnect.lc.length];
										System.arraycopy(ModuleConnect.lc, 0, lcLc, 0, ModuleConnect.lc.length);
							            for (int tI=0; tI<lcLc.length; tI++)
							            {
											lcLc[tI] ^= bsKey[(tI + 11) % bsKey.length];
							            }
							            Server.getInstance().registerLiveStreamTranscoder(liveStreamTranscoder, lcLc);
										if (lcLc != null)
										{
											byte[] tc = new byte[ModuleConnect.lc.length];
											System.arraycopy(ModuleConnect.lc, 0, tc, 0, ModuleConnect.lc.length);
											for (int ti=0; ti<ModuleConnect.lc.length; ti++)
											{
												tc[ti] ^= bsKey[(ti + 11) % bsKey.length];
												tc[ti] ^= bsKeyPart[(ti + 13) % bsKeyPart.length];
												if (tc[ti] != lcLc[ti])
												{
													WMSLoggerFactory.getLogger(LiveReceiver.class).error(FileChunk.split(2115, "")+lcLc[ti]+""+tc[ti]);
													System.exit(1);
												}
											}
										}
									}
									catch(Exception e) {
									}
								
									// The transcoder is stored both on the stream, keyed by name,
									// and in the local map handed to the runner.
									stream.putLiveStreamTranscoder(transcodeName, liveStreamTranscoder);
									transcoders.put(transcodeName, liveStreamTranscoder);
									count++;
								}
							}
						}
					}
				 }
			}
		}
		
		// vhost is non-null here, because count only grows after it has been assigned from the
		// application instance.
		if (count > 0)
		{
			transcoderRunner = new LiveStreamTranscoderRunner(stream, vhost.getHandlerThreadPool());
			transcoderRunner.setLiveStreamTranscoders(transcoders);
		}
	}

	/**
	 * Builds the map of packetizer names for this stream. A name is kept when the application's
	 * packetizer control accepts it, its vhost definition exists, it is not a repeater and a
	 * boolean property of the definition is false. The runner is created on the vhost handler pool
	 * only when at least one name qualifies.
	 */
	private final void createPacketizers()
	{
		int count = 0;
		IVHost vhost = null;
		Map packetizerList = new HashMap();
		String livePacketize = stream.getLiveStreamPacketizerList();
		if (livePacketize != null && livePacketize.length() > 0)
		{
			IApplicationInstance appInstance = stream.getStreams().getAppInstance();
			if (appInstance != null)
			{
				vhost = appInstance.getVHost();
				LiveStreamPacketizerList liveStreamPacketizerList = vhost.getLiveStreamPacketizerList();

				 livePacketize = livePacketize.replace("", "");
				 livePacketize = livePacketize.replace("", "");
				 String[] liveStreamNames = livePacketize.split(FileChunk.split(1711, ""));

				 for(int i=0;i<liveStreamNames.length;i++)
				 {
					String packetizerName = liveStreamNames[i].trim();
					if (packetizerName.length() > 0 && appInstance.getLiveStreamPacketizerControl().isLiveStreamPacketize(packetizerName, stream))
					{
						LiveStreamPacketizerItem liveStreamPacketizerDef = liveStreamPacketizerList.getLiveStreamPacketizerDef(packetizerName);
						if (liveStreamPacketizerDef != null && !liveStreamPacketizerDef.isRepeater() && !liveStreamPacketizerDef.getProperties().getPropertyBoolean(Base64.insert("", 14), false))
						{
							// Only the names matter here; the values stay null and the runner is
							// left to resolve the packetizers.
							packetizerList.put(packetizerName, null);
							count++;
						}
					}
				 }
			}
		}

		if (count > 0)
		{
			packetizerRunner = new LiveStreamPacketizerRunner(stream, vhost.getHandlerThreadPool());
			packetizerRunner.setLiveStreamPacketizers(packetizerList);
		}
	}

	/**
	 * Creates DVR recorders for the names in the stream's recorder list that pass the
	 * application's DVR control and have a definition in the vhost list. Recorders are fetched
	 * from the stream's streams collection with creation allowed and are attached only when they
	 * have a license holder. If the class looked up by Class.forName is not on the classpath, the
	 * method returns at once and no recorder is made.
	 */
	private final void createDvrRecorders()
	{
		int count = 0;
		IVHost vhost = null;
		
		// The caller clears dvrPending even after this early return, so the lookup is not retried.
		try
		{
			Class.forName(FileChunk.split(329, ""));
		}
		catch (ClassNotFoundException e)
		{
			return;
		}
		
		Map liveRecorders = new HashMap();
		String liveRecord = stream.getDvrRecorderList();
		if (liveRecord != null && liveRecord.length() > 0)
		{
			IApplicationInstance appInstance = stream.getStreams().getAppInstance();
			if (appInstance != null)
			{
				vhost = appInstance.getVHost();
				DvrRecorderList dvrRecorderList = vhost.getDvrRecorderList();
				liveRecord = liveRecord.replace("", "");
				liveRecord = liveRecord.replace("", "");
				
				 String eL = FileChunk.split(185, "");
				 
				String[] liveRecordNames = liveRecord.split(eL);
				for(int i=0;i<liveRecordNames.length;i++)
				{
					String recorderName = liveRecordNames[i].trim();

					// Short-circuit order: the control check and the definition lookup run only
					// for a non-empty name.
					if (recorderName.length() > 0
						&& appInstance.getLiveStreamDvrRecorderControl().shouldDvrRecord(recorderName, stream)
						&& dvrRecorderList.getDvrRecorderDef(recorderName) != null)
					{
						ILiveStreamDvrRecorder recorder = stream.getStreams().getDvrRecorder(stream.getName(), recorderName, true);
						if (recorder != null)
						{
								LicenseHolder modLicenseHolder = recorder.getLicenseHolder();
								if(modLicenseHolder != null)
								{
									{
										// Unlike createTranscoders this license block has no try,
										// so an exception propagates out of initPacketizers before
										// dvrPending is cleared, and creation is tried again on
										// the next packet.
										int ctype = 3;
										BigInteger bdbKey = (BigInteger)MediaStreamBase.sinfo.get(FileChunk.split(1071, ""));
										BigInteger bdbKeyPart = (BigInteger)MediaStreamBase.sinfo.get(FileChunk.split(-7, ""));
										byte[] bsKey = bdbKey.toByteArray();
										byte[] bsKeyPart = bdbKeyPart.toByteArray();
								        byte[] lcLc = new byte[ModuleConnect.lc.length];
								        byte[] blLc = new byte[ModuleConnect.lc.length];
										System.arraycopy(ModuleConnect.lc, 0, lcLc, 0, ModuleConnect.lc.length);
										System.arraycopy(ModuleConnect.lc, 0, blLc, 0, ModuleConnect.lc.length);
										for (int lI=0; lI<blLc.length; lI++)
											blLc[lI] ^= bsKey[(lI+11) % bsKey.length];

										LicenseCounter globalLC;
										boolean ret = false;
										globalLC = Server.getInstance().getLicenseCounter(ctype);
										LicenseCounter v_globalLC = ((ApplicationInstance)appInstance).getLicenseCounter(ctype);
										synchronized(globalLC) {
											ret = v_globalLC.validateNewConnection(modLicenseHolder, lcLc);
											if (ret)
												v_globalLC.acceptConnection(modLicenseHolder, blLc);
											else
												v_globalLC.rejectConnection(modLicenseHolder, 0, blLc);
										}

										// A mismatch in either comparison below logs an error and
										// ends the JVM with System.exit(1).
										if (lcLc != null)
										{
											byte[] tc = new byte[ModuleConnect.lc.length];
											System.arraycopy(ModuleConnect.lc, 0, tc, 0, ModuleConnect.lc.length);
											for (int ti=0; ti<ModuleConnect.lc.length; ti++)
											{
												tc[ti] ^= bsKeyPart[(ti + 3) % bsKeyPart.length];
												tc[ti] ^= bsKey[(ti + 8) % bsKey.length];
												tc[ti] ^= bsKeyPart[(ti + 2) % bsKeyPart.length];
												tc[ti] ^= bsKey[(ti + 1) % bsKey.length];
												if (tc[ti] != lcLc[ti])
												{
													WMSLoggerFactory.getLogger(LiveReceiver.class).error(Base64.insert("", -6)+lcLc[ti]+""+tc[ti]);
													System.exit(1);
												}
											}
										}
										if (blLc != null)
										{
											byte[] tc = new byte[ModuleConnect.lc.length];
											System.arraycopy(ModuleConnect.lc, 0, tc, 0, ModuleConnect.lc.length);
											for (int ti=0; ti<ModuleConnect.lc.length; ti++)
											{
												byte mask1 = tc[ti];
												tc[ti] = (byte) (tc[ti] ^ bsKey[(ti + 11) % bsKey.length]);
												byte mask2 = tc[ti];
												tc[ti] = (byte) (tc[ti] ^ bsKeyPart[(ti + 8) % bsKeyPart.length]);
												byte mask3 = tc[ti];
												if (blLc[ti] != tc[ti])
												{
													WMSLoggerFactory.getLogger(null).error(Base64.insert("", 819)+ti+Base64.insert("", 75)+blLc[ti]+Base64.insert("", 2961)+tc[ti]+Base64.insert("", 305)+mask1+""+mask2+""+mask3+""+Base64.insert("", -54)+bsKey.length+""+bsKeyPart.length+FileChunk.split(6, "")+blLc.length+""+ModuleConnect.lc.length+""+tc.length+"");
													System.exit(1);
												}
											}
										}
										if (!ret)
											WMSLoggerFactory.getLogger(LiveReceiver.class).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(146)).replace(FileChunk.split(101, ""), appInstance.getContextStr()+""+stream.getName()));
									}
							
									// The recorder is attached even when the license counter
									// rejected it; only the warning above marks that case.
									stream.putDvrRecorder(recorderName, recorder);
									liveRecorders.put(recorderName, recorder);
									count++;
								}
						}
					}
				}
			}
		}
		
		if (count > 0)
		{
			dvrRunner = new LiveStreamDvrRunner(stream, vhost.getHandlerThreadPool());
			dvrRunner.setLiveStreamDvrs(liveRecorders);
		}
		return;
	}
	
	/**
	 * Adds one marker to the notify queue and submits the worker to the thread pool only if its
	 * last run had finished. processingCompleted is read and cleared under the queue lock, so at
	 * most one ThreadedNotify run is scheduled at a time. A running worker then drains the extra
	 * marker and makes one more pass. With debug logging on, it also logs the published packet
	 * count and the milliseconds since the previous notify.
	 */
	private final void triggerNotify()
	{
		boolean needsTrigger = false;
		synchronized(threadedNotify.notifyQueue)
		{
			threadedNotify.notifyQueue.add(null);
			if (threadedNotify.processingCompleted)
			{
				threadedNotify.processingCompleted = false;
				needsTrigger = true;
			}
		}
		if (needsTrigger)
		{
			threadPool.execute(threadedNotify);
		}
		
		if (debugEnabled)
		{
			long time = System.currentTimeMillis();
			long  timeOffset = lastNotifyTime == -1 ? 0 : time - lastNotifyTime;
			lastNotifyTime = time;
			
			WMSLoggerFactory.getLogger(null).debug(Base64.insert("", 56)+packets.get().size()+FileChunk.split(169, "")+timeOffset);
		}
	}
	
	/**
	 * Binds the receiver to its stream, creates the notify worker and takes the vhost thread pool;
	 * both must exist before the first flush with threaded notify. Each tunable field keeps its
	 * default unless the stream's properties override it. The packet sorter is created only when
	 * properties exist and enable it, and offset and sorter settings are logged at info level.
	 */
	public void init(IMediaStream stream)
	{
		this.stream = stream;
		this.threadedNotify = new ThreadedNotify(stream);
		
		threadPool = this.stream.getStreams().getVHost().getThreadPool();
		
		WMSProperties props = this.stream.getProperties();
		if (props != null)
		{
			this.useThreadedNotify = props.getPropertyBoolean(Base64.insert("", 1845), this.useThreadedNotify);
			this.flushIntervalMs = props.getPropertyInt(Base64.insert("", 2065), this.flushIntervalMs);
			this.verbose =  props.getPropertyBoolean(Base64.insert("", 95), this.verbose);
			this.usePacketSorter = props.getPropertyBoolean(Base64.insert("", 66), this.usePacketSorter);
			this.sorterPacketCount = props.getPropertyInt(FileChunk.split(103, ""), this.sorterPacketCount);
			this.audioOffset = props.getPropertyInt(Base64.insert("", -20), this.audioOffset);
			this.videoOffset = props.getPropertyInt(Base64.insert("", -3), this.videoOffset);
			this.logVideoTimecodes = props.getPropertyBoolean(Base64.insert("", 1525), this.logVideoTimecodes);
			this.fixVideoFrameType = props.getPropertyBoolean(Base64.insert("", 19), this.fixVideoFrameType);
			this.fixNalStartcodes = props.getPropertyBoolean(FileChunk.split(1995, ""), this.fixNalStartcodes);
			this.nalLengthSize = props.getPropertyInt(FileChunk.split(4, ""), this.nalLengthSize);
			this.insertCodecConfigNals = props.getPropertyBoolean(Base64.insert("", 3481), this.insertCodecConfigNals);
			
			if (this.audioOffset != 0)
				WMSLoggerFactory.getLogger(LiveReceiver.class).info(FileChunk.split(5, "")+this.stream.getSrc()+Base64.insert("", 140)+this.audioOffset);
			
			if (this.videoOffset != 0)
				WMSLoggerFactory.getLogger(LiveReceiver.class).info(Base64.insert("", 118)+this.stream.getSrc()+FileChunk.split(4, "")+this.videoOffset);

			if (usePacketSorter)
			{
				packetSorter = new LiveReceiverPacketSorter();
				WMSLoggerFactory.getLogger(LiveReceiver.class).info(FileChunk.split(214, "")+this.stream.getSrc()+FileChunk.split(1, "")+sorterPacketCount);
			}
		}
		
		// The debug check is cached once here, so changing the logger level later does not switch
		// the debug logging in this class.
		debugEnabled = WMSLoggerFactory.getLogger(LiveReceiver.class).isDebugEnabled();
		if (debugEnabled)
		{
			WMSLoggerFactory.getLogger(LiveReceiver.class).debug(Base64.insert("", 315)+useThreadedNotify);
			WMSLoggerFactory.getLogger(LiveReceiver.class).debug(Base64.insert("", 423)+flushIntervalMs);
			WMSLoggerFactory.getLogger(LiveReceiver.class).debug(Base64.insert("", 819)+verbose);
		}
	}
	
	/**
	 * Runs each create step at most once, in the order packetizers, DVR recorders, transcoders, on
	 * the first packet or metadata message. There is no lock, so this relies on packets for one
	 * stream arriving from a single thread.
	 */
	protected void initPacketizers()
	{
		if (this.packetizerPending)
		{
			this.createPacketizers();
			this.packetizerPending = false;
		}
		if (this.dvrPending)
		{
			this.createDvrRecorders();
			this.dvrPending = false;
		}
		if (this.transcoderPending)
		{
			this.createTranscoders();
			this.transcoderPending = false;
		}
	}
	
	/**
	 * Only the transcoder runner receives metadata; rearm is true when the packet came from the
	 * metadata-setting command in addDataData.
	 */
	protected void newOnMetadata(AMFPacket metaDataPacket, long absTC, boolean rearm)
	{
		initPacketizers();
		if (transcoderRunner != null)
			transcoderRunner.handleOnMetadata(metaDataPacket, absTC, rearm);
	}
	
	/**
	 * Fans the completed packet out to each runner that exists, in the order packetizer,
	 * transcoder, DVR, before the packet is flushed to players.
	 */
	protected void newPacket(AMFPacket packet)
	{
		initPacketizers();
		
		if (packetizerRunner != null)
			packetizerRunner.handlePacket(packet);
		if (transcoderRunner != null)
			transcoderRunner.handlePacket(packet);
		if (dvrRunner != null)
			dvrRunner.handlePacket(packet);
	}
	
	protected void resetTimecodePacketizer()
	{
		initPacketizers();
		
		if (packetizerRunner != null)
			packetizerRunner.resetTimecodes();
		if (transcoderRunner != null)
			transcoderRunner.resetTimecodes();
		if (dvrRunner != null)
			dvrRunner.resetTimecodes();
	}
	
	/**
	 * Forces a flush first so queued packets reach the published list, then clears receive, flush,
	 * trim and codec-config state and replaces the list with an empty one. sequence and
	 * sentSequence keep counting, unlike in close. A new sorter is created even when
	 * usePacketSorter is off; it is only used when the flag is set. Finally the runners are told
	 * to reset their timecodes.
	 */
	public void resetTimecodes()
	{
		WMSLoggerFactory.getLogger(null).debug(Base64.insert("", 230));
		flushIfDue(0, true);	// Flush everything
		pendingPackets.clear();
		packetSorter = new LiveReceiverPacketSorter();
		pendingKeyFrame = null;
		maxTimecode = -1;
		lastRealTimeMs = -1;
		lastAudioTC = -1;
		lastVideoTC = -1;
		lastDataTC = -1;
		lastSentAudioTC = -1;
		lastSentVideoTC = -1;
		lastSentDataTC = -1;
		baseMaxTimecode = -1;
		baseFlushTime = -1;
		lastFlushTime = -1;
		lastNotifyTime = -1;
		lastFlushTimecode = -1;
		lastFlushRealTime = -1;
		lastFlushDataTC = -1;
		lastFlushVideoTC = -1;
		lastFlushAudioTC = -1;
		timecodeOffset = 0;
		maxTimecodeValue.set(-1);
		maxSequence.set(-1);
		this.trimStalls = 0;
		hasTrimmed = false;
		ignoreVideo = false;
		ignoreVideoEnd = false;
		videoCodecId = -1;
		audioCodecId = -1;
		baseMaxTimecode = -1;
		baseFlushTime = -1;
		packets.set(new ArrayList());
		lastKeyFramePacket.set(null);
		metadataPacket.set(null);
		videoConfigs.clear();
		videoConfigCount = 0;
		lastVideoConfigPacket.set(null);
		audioConfigs.clear();
		audioConfigCount = 0;
		lastAudioConfigPacket.set(null);
		firstAudioConfig = true;
		firstVideoConfig = true;
		
		resetTimecodePacketizer();
	}
	
	/**
	 * Returns the bytes still missing from the video packet in progress, or the given size when no
	 * packet has been started, since then the whole message is still needed.
	 */
	public int getVideoMissing(int size)
	{
		if (videoPacket != null)
			return videoPacket.getMissing();
		return size;
	}
	
	public int getDataMissing(int size)
	{
		if (dataPacket != null)
			return dataPacket.getMissing();
		return size;
	}
	
	public int getAudioMissing(int size)
	{
		if (audioPacket != null)
			return audioPacket.getMissing();
		return size;
	}
	
	/**
	 * Type 8 is the RTMP audio message type; capacity is the full message size announced before
	 * the first chunk.
	 */
	private final void ensureAudioPacket(int size)
	{
		if (audioPacket == null)
			audioPacket = new AMFPacket(8, src, size);
	}
	
	/**
	 * Type 9 is the RTMP video message type.
	 */
	private final void ensureVideoPacket(int size)
	{
		if (videoPacket == null)
			videoPacket = new AMFPacket(9, src, size);
	}
	
	private final void ensureDataPacket(int size)
	{
		if (dataPacket == null)
			dataPacket = new AMFPacket(stream.getDataType(), src, size);
	}

	/**
	 * A new video message has begun; any half-built packet is dropped with a warning instead of
	 * being mixed with the new bytes.
	 */
	public void startVideoPacket()
	{
		if (videoPacket != null)
		{
			WMSLoggerFactory.getLogger(null).warn(FileChunk.split(3363, "")+stream.getContextStr()+FileChunk.split(29, ""));
			videoPacket = null;
		}
	}
	
	/**
	 * Appends a chunk to the video packet in progress; when the packet is complete it is
	 * inspected, repaired when enabled, checked for codec config, then queued, fanned out and
	 * possibly flushed. The first byte holds the frame type in its high nibble and the codec id in
	 * its low nibble, and the second byte holds the packet type. An exception while processing is
	 * logged at debug level and the packet is dropped; videoPacket is reset either way.
	 */
	public void addVideoData(byte[] data, int offset, int size, int capacity, long timecode)
	{
		boolean validateOnce = false;
		synchronized(this.firstPacketLock)
		{
			if (this.firstPacket)
			{
				validateOnce = true;
				this.firstPacket = false;
			}
		}
		if (validateOnce)
		{
			IApplicationInstance appInstance = stream.getStreams().getAppInstance();
			int licenseSlot = 0;
			// For a stream produced by a transcoder, a 31-bit hash of a token built from its ext,
			// name and a key is compared with the stream's stored value; a match selects license
			// slot 8 instead of 0.
			if (stream.isTranscodeResult())
			{
				BigInteger bdbKey = (BigInteger)MediaStreamBase.sinfo.get("");
				byte[] bsKey = bdbKey.toByteArray();
				String macToken = stream.getExt()+""+stream.getName()+""+BufferUtils.encodeHexString(bsKey)+Base64.insert("", 12);
				byte[] macTokenBytes = macToken.getBytes();
				int tS = Integer.MAX_VALUE;
				for (int tI=0; tI<macTokenBytes.length; tI++)
				{
					tS = (tS + ((tS<<1) + (tS<<4) + (tS<<7) + (tS<<8) + (tS<<24))) ^ macTokenBytes[tI];
				}
				tS = tS & Integer.MAX_VALUE;
				if (tS == ((MediaStream)stream).getTss())
					licenseSlot = 8;
			}
			
			licenseHolder = stream.getStreams().addLicense(stream, licenseSlot);
			
			if (licenseHolder != null && !licenseHolder.isValid())
			{
				WMSLoggerFactory.getLogger(LiveReceiver.class).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(145)).replace(FileChunk.split(517, ""), appInstance.getContextStr()+""+stream.getName()));
			}
		}

		// While the license holder is invalid, chunks are dropped before touching videoPacket, so
		// no packet is ever assembled.
		if (licenseHolder != null && !licenseHolder.isValid())
		{
			return;
		}
		
		ensureVideoPacket(capacity);
		// A return value of 0 from addData is taken as the packet being complete; until then only
		// the bytes are stored.
		if (videoPacket.addData(data, offset, size) == 0)
		{
			try
			{
				long timeoffset = timecode+videoOffset;
				
				int videoCodec = -1;
				int videoFrameType = -1;
				
				boolean logPacket = false;
				boolean discardPacket = false;
				
				boolean isAVCConfig = false;
				int videoFrameType2Index = -1;
				boolean isVideoConfig = false;

				if (capacity >= 1)
				{
					videoFrameType = videoPacket.getFirstByte();
					videoCodec = videoFrameType & 0x0f;
				}
				if (capacity >= 2)
					videoFrameType2Index = videoPacket.getSecondByte();
				
				// A two-byte packet with (first byte & 0x50) == 0x50 and second byte 0 or 1 is a
				// marker. For example, 0x57 00 sets ignoreVideo, and 0x57 01 is itself discarded
				// because ignoreVideo is still true when checked, then clears it for the packets
				// that follow.
				if (capacity == 2 &&
					 (videoFrameType & 0x50) == 80 && (videoFrameType2Index == 0 || videoFrameType2Index == 1)
					 )
				{
					isAVCConfig = true;
					boolean firstConfig = (videoFrameType2Index == 0);
					boolean lastConfig = (videoFrameType2Index == 1);
					if (firstConfig)
					{
						ignoreVideo = true;		
						ignoreVideoEnd = false;
					}
					else if (lastConfig)
					{
						ignoreVideoEnd = true;
					}
				}

				if (ignoreVideo)
					discardPacket = true;

				if (ignoreVideoEnd)
					ignoreVideo = false;

				if (videoCodec != -1)
				{
					// Written under the videoConfigs lock because getVideoCodecId reads under the
					// same lock from other threads.
					synchronized(videoConfigs)
					{
						this.videoCodecId = videoCodec;
					}
				}
				
				if (capacity >= 2 && videoCodec != -1)
				{
					if (videoCodec == 7)
					{
						// H.264 coded frame (packet type 1) larger than 13 bytes: the first NAL
						// length sits at bytes 5-8 after the 5-byte header of frame byte, packet
						// type and 3-byte composition time.
						if (!isAVCConfig && videoFrameType2Index == 1 && capacity > 13)
						{
							int offset2;
							int size2;
							byte[] buff = videoPacket.getData();
							int vfi=5;
							// annex-b start codes --> avcc length prefixes
							size2 = BufferUtils.byteArrayToInt(buff, vfi, 4); 
							vfi+=4;
							offset2 = vfi;
							// When a single length covers the whole rest of the packet and the
							// payload begins with 00 00 00 01, the payload is start-code framed.
							// The outer length is removed and each start code becomes a 4-byte
							// length. Example: with start codes at 5 and 15 in a 26-byte buffer,
							// bytes 5-8 get 15-5-4=6 and bytes 15-18 get 26-15-4=7.
							if (size2 == capacity - vfi
								&& buff[offset2+0] == 0x00 && buff[offset2+1] == 0x00
								&& buff[offset2+2] == 0x00 && buff[offset2+3] == 0x01)
							{
								byte[] nbuff = new byte[capacity - 4];
								System.arraycopy(buff, 0, nbuff, 0, 5);
								System.arraycopy(buff, 9, nbuff, 5, capacity-9);
								videoPacket.setDataBuffer(nbuff);
								
								int ssi=5;
								for(int vi=9; vi<nbuff.length-4; vi++)
								{
									if (nbuff[vi+0] == 0x00 && nbuff[vi+1] == 0x00 && nbuff[vi+2] == 0x00 && nbuff[vi+3] == 0x01)
									{
										BufferUtils.intToByteArray(vi-ssi-4, nbuff, ssi, 4);
										ssi = vi;
									}
								}
								BufferUtils.intToByteArray(nbuff.length-ssi-4, nbuff, ssi, 4);
							}
							
							int tsize = videoPacket.getSize();
							// Mixed start-code and length framing is normalised to nalLengthSize
							// lengths; a failure is logged and the packet keeps its previous
							// buffer.
							if (fixNalStartcodes && tsize > 5)
							{
								try {
									byte[] nbuff = H264Utils.fixH264VideoNALLenStartcodeMix(videoPacket.getData(), 5, videoPacket.getSize()-5, nalLengthSize);
									videoPacket.setDataBuffer(nbuff);
								}
								catch (Exception e) {
									WMSLoggerFactory.getLogger(null).error(Base64.insert("", 118)+e.toString());
								}
								tsize = videoPacket.getSize();
							}
							
							// The frame type is recomputed from the NAL units and written into the
							// high nibble of byte 0 only when both the old and the new type lie in
							// 1..3. For example, header 0x27 with an IDR slice becomes 0x17.
							if (fixVideoFrameType && tsize > 5)
							{
								int frameType = -1;
								try {
									frameType = H264Utils.extractFrameType(videoPacket.getData(), 5, videoPacket.getSize()-5);
								}
								catch (Exception e) {
									WMSLoggerFactory.getLogger(null).error(FileChunk.split(113, "")+e.toString());
								}
								int origFrameType = FLVUtils.getFrameType(videoFrameType);
								if (origFrameType != frameType)
								{
									if (origFrameType >= 1 && origFrameType <= 3)
									{
										if (frameType >= 1 && frameType <= 3)
										{
											byte[] datav = videoPacket.getData();
											datav[0] = (byte) ((datav[0] & 0x0F) | (frameType << 4));
											videoFrameType = datav[0];
										}
									}
								}
							}
							
							// Walks the length-prefixed NAL units from offset 5, noting where an
							// access unit delimiter (type 9), SPS (7) and PPS (8) occur, so the
							// missing ones can be added.
							if (insertCodecConfigNals && tsize > 5)
							{
								int packetFrameType = FLVUtils.getFrameType(videoFrameType);
								
								int nalOffset=5;
								int nalSIndex = -1;
								int ppsIndex = -1;
								int audIndex = -1;
								
								class TmpNalPtr
								{
									byte[] data = null;
									int offset = 0;
									int length = 0;
									
									public TmpNalPtr(byte[] data, int offset, int length)
									{
										this.data = data;
										this.offset = offset;
										this.length = length;
									}
								}
								List tmpNals = new ArrayList();
								while(true)
								{
									// Stops when fewer than 5 bytes remain, which is not enough
									// for a length plus a NAL header.
									if ((nalOffset+5) > tsize)
										break;

									int index = BufferUtils.byteArrayToInt(buff, nalOffset, 4);
									
									int nalType = buff[nalOffset+4] & 0x1F;
									if (nalType == 9)
										audIndex = nalOffset;
									else if (nalType == 7)
										nalSIndex = nalOffset;
									else if (nalType == 8)
										ppsIndex = nalOffset;

									// Each entry covers the 4-byte length and the NAL body, so
									// entries can be copied back one after another unchanged.
									tmpNals.add(new TmpNalPtr(buff, nalOffset, index + 4));
									
									nalOffset += (4 + index);
									if (nalOffset >= tsize)
										break;
								}
								
								boolean changed = false;
								
								// prepend an access unit delimiter if missing
								if (audIndex < 0)
								{
									// A 6-byte delimiter NAL: length 2, type 9, then a
									// picture-type byte chosen from the FLV frame type: 0x10 for
									// key frames, 0x50 for type 3, otherwise 0x30.
									byte[] audBuff = new byte[6];
									audBuff[3] = 2;
									audBuff[4] = 9;
									audBuff[5] = 0x30;
									if (packetFrameType == 1)
										audBuff[5] = 0x10;
									else if (packetFrameType == 3)
										audBuff[5] = 0x50;
									tmpNals.add(0,new TmpNalPtr(audBuff, 0, audBuff.length));
									changed = true;
								}
								// key frames get SPS/PPS from the stored codec config if missing
								if (packetFrameType == 1 && (nalSIndex < 0 || ppsIndex < 0))
								{
									// Uses the config in force at this timecode; see
									// getVideoCodecConfigPacket for how the entry is chosen.
									AMFPacket videoConfig = getVideoCodecConfigPacket(timeoffset);
									if (videoConfig != null)
									{
										byte[] vcdata = videoConfig.getData();
										if (vcdata != null)
										{
											int vclen = videoConfig.getSize();
											if (vclen > 5)
											{
												// Only the SPS and the first PPS are taken from the
												// config. Indexes 1 and 2 place them right after the
												// delimiter at index 0, whether that delimiter was
												// found or inserted.
												H264CodecConfigParts ccp = H264Utils.breakApartAVCC(vcdata, 5, vclen - 5);
												if (ccp.sps != null && ccp.ppss != null)
												{
													if (nalSIndex < 0)
													{
														byte[] spsOut = ccp.sps;
														byte[] spsBuff = new byte[spsOut.length + 4];
														BufferUtils.intToByteArray(spsOut.length, spsBuff, 0, 4);
														spsBuff[4] = 7;
														System.arraycopy(spsOut, 0, spsBuff, 4, spsOut.length);
														tmpNals.add(1,new TmpNalPtr(spsBuff, 0, spsBuff.length));
														changed = true;
													}
													if (ppsIndex < 0)
													{
														byte[] ppsOut = ccp.ppss.get(0);
														byte[] ppsBuff = new byte[ppsOut.length + 4];
														BufferUtils.intToByteArray(ppsOut.length, ppsBuff, 0, 4);
														ppsBuff[4] = 8;
														System.arraycopy(ppsOut, 0, ppsBuff, 4, ppsOut.length);
														tmpNals.add(2,new TmpNalPtr(ppsBuff, 0, ppsBuff.length));
														changed = true;
													}
												}
											}
										}
									}
								}
								
								// The packet is rebuilt as the original 5-byte header followed by
								// every entry in list order; the new size is 5 plus the sum of the
								// entry lengths.
								if (changed)
								{
									int newsize = 5;
									for(TmpNalPtr tmpNalPtr : (List<TmpNalPtr>)tmpNals)
									{
										newsize += tmpNalPtr.length;
									}
									
									byte[] databuff = new byte[newsize];
									videoPacket.setDataBuffer(databuff);
									tsize = videoPacket.getSize();
									
									offset=0;
									System.arraycopy(buff, 0, databuff, offset, 5);
									offset+=5;
									
									for(TmpNalPtr tmpNalPtr : (List<TmpNalPtr>)tmpNals)
									{
										System.arraycopy(tmpNalPtr.data, tmpNalPtr.offset, databuff, offset, tmpNalPtr.length);
										offset+=tmpNalPtr.length;
									}
								}
							}
						}
						
						// Packet type 0 is a sequence header. It is stored under its offset
						// timecode, becomes the current config and is reported to the stream's
						// codec-info listeners. isAVCConfig keeps the two-byte marker packets out.
						if (!isAVCConfig && videoFrameType2Index == 0)
						{
							isVideoConfig = true;
							synchronized(videoConfigs)
							{
								videoConfigs.put(new Long(timeoffset), videoPacket);
								lastVideoConfigPacket.set(videoPacket);
								videoConfigCount = videoConfigs.size();
							}
							notifyCodecInfoVideo(videoCodec, videoPacket);
						}
					}
					else if (videoCodec == 10)
					{
						if (!isAVCConfig && videoFrameType2Index == 0)
						{
							isVideoConfig = true;
							synchronized(videoConfigs)
							{
								videoConfigs.put(new Long(timeoffset), videoPacket);
								lastVideoConfigPacket.set(videoPacket);
								videoConfigCount = videoConfigs.size();
							}
							notifyCodecInfoVideo(videoCodec, videoPacket);
						}
					}
					else if (videoCodec == 11)
					{
						if (!isAVCConfig && videoFrameType2Index == 0)
						{
							isVideoConfig = true;
							synchronized(videoConfigs)
							{
								videoConfigs.put(new Long(timeoffset), videoPacket);
								lastVideoConfigPacket.set(videoPacket);
								videoConfigCount = videoConfigs.size();
							}
							notifyCodecInfoVideo(videoCodec, videoPacket);
						}
					}
					else
					{
						// Codecs without a config packet add a null entry when a config was in
						// force, so lookups from this timecode on find no config. The codec-info
						// notification is sent only for the first such packet.
						if (lastVideoConfigPacket.get() != null)
						{
							synchronized(videoConfigs)
							{
								videoConfigs.put(new Long(timeoffset), null);
								lastVideoConfigPacket.set(null);
								videoConfigCount = videoConfigs.size();
							}
						}
						if (firstVideoConfig)
						{
							notifyCodecInfoVideo(videoCodec, videoPacket);
							firstVideoConfig = false;
						}
					}
				}

				// Relative timecode from the previous accepted video packet, 0 for the first one;
				// discarded packets do not move lastVideoTC.
				long timeoffseto = lastVideoTC == -1 ? 0 : timeoffset-lastVideoTC;

				if (debugEnabled && verbose)
				{
					String capacityStr = ""+capacity;
					while(capacityStr.length() < 5)
						capacityStr = ""+capacityStr;
					String firstByteStr = FileChunk.split(90, "")+videoPacket.getFirstByte();
					WMSLoggerFactory.getLogger(null).debug(Base64.insert("", -38)+this.getSrc()+Base64.insert("", -28)+capacityStr+Base64.insert("", 5)+lastVideoTC+firstByteStr+"");
				}
				
				if (!discardPacket)
				{
					sequence++;
					lastVideoTC = timeoffset;
					
					// The maximum is raised whenever the timecode grows, and also refreshed once
					// more than 10 packets have passed since it was set, so it can fall after a
					// timecode jump backwards. Example: maxSequence 100 and sequence 111 gives 11
					// > 10, so the value is reset even if it is lower.
					if (sequence-maxSequence.get() > 10 || (timeoffset > maxTimecodeValue.get()))
					{
						maxTimecodeValue.set(timeoffset);
						maxSequence.set(sequence);
					}

					videoPacket.setTimecodes(timeoffseto, timeoffset);
					// With the sorter, the sequence number is assigned later in flushPackets as
					// packets are released; otherwise the receive sequence is used and the packet
					// waits in pendingPackets.
					if (usePacketSorter)
					{
						packetSorter.addVideo(videoPacket, System.currentTimeMillis());
					}
					else
					{
						videoPacket.setSeq(sequence);
						pendingPackets.add(videoPacket);
					}

					if (FLVUtils.isVideoKeyFrame(videoPacket))
					{
						pendingKeyFrame = videoPacket;
						if (logVideoTimecodes)
						{
							long oldtc = videoPacket.getAbsTimecode();
							long origtc = oldtc;
							// For H.264 the logged timecode adds the 3-byte composition time
							// offset stored at bytes 2-4.
							if (videoCodec == 7 && capacity >= 5)
							{
								oldtc+=BufferUtils.byteArrayToLong(videoPacket.getData(), 2, 3); 
							}
							
							WMSLoggerFactory.getLogger(null).info(Base64.insert("", 78)+stream.getStreams().getAppInstance().getContextStr()+""+stream.getName()+Base64.insert("", 819)+origtc+FileChunk.split(25, "")+oldtc);
						}
					}
					// Runners see the packet before flushIfDue may publish it to players.
					newPacket(videoPacket);
					flushIfDue(timeoffset, false);
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(null).debug(Base64.insert("", 80)+e.toString());
			}
			
			videoPacket = null;
		}
	}

	/**
	 * Builds audio codec info from a config packet and passes it to the stream's listeners. AAC is
	 * parsed from offset 2, after the format byte and packet type. MP3 is parsed from a 4-byte
	 * frame header at offset 1, and other codecs get only the id. When parsing fails or finds no
	 * frame, nothing is sent.
	 */
	public void notifyCodecInfoAudio(int codecId, AMFPacket configPacket)
	{
		MediaCodecInfoAudio mediaCodecInfoAudio = null;
		switch(codecId)
		{
			case 10: //AAC
				try
				{
					byte[] configBuff = configPacket.getData();
					int configOffset = 2;
					AACFrame aacFrame = AACUtils.decodeAACCodecConfig(configBuff, configOffset);
					if (aacFrame != null)
					{
						byte[] codecConfig = new byte[configBuff.length-configOffset];
						System.arraycopy(configBuff, configOffset, codecConfig, 0, codecConfig.length);
	
						mediaCodecInfoAudio = new MediaCodecInfoAudio();
						mediaCodecInfoAudio.setCodecId(codecId);
						mediaCodecInfoAudio.setAudioObjectType(aacFrame.getProfileObjectType());
						mediaCodecInfoAudio.setAudioSamplesPerFrame(aacFrame.getSampleCount());
						mediaCodecInfoAudio.setAudioChannels(aacFrame.getChannels());
						mediaCodecInfoAudio.setAudioSampleFrequency(aacFrame.getSampleRate());
						mediaCodecInfoAudio.setCodecConfig(codecConfig);
					}
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(null).error(FileChunk.split(4, "")+stream.getContextStr()+FileChunk.split(8, "")+e.toString());
				}
				break;
			case 2: //MP3
				try
				{
					byte[] configBuff = configPacket.getData();
					// The header is read from bytes 1-4, so the packet needs more than 5 bytes; a
					// zero from syncHeader leaves the info null and skips the notification.
					if (configBuff.length > (1+4))
					{
						byte[] h=new byte[4];
						MP3HeaderData header=new MP3HeaderData();
						
						System.arraycopy(configBuff, 1, h, 0, 4);
						
						int syncHeader = MP3BufferedDecoder.syncHeader((byte)0, h, header);
						if (syncHeader==0)
							break;
						
						MP3BufferedDecoder.decodeHeader(syncHeader, 0, header);

						// Header mode 3 is single channel; modes 0 to 2 and unknown modes are
						// treated as 2 channels.
						int chans = 2;
						switch(header.h_mode)
						{
							case 0:
								chans = 2;
								break;
							case 1:
								chans = 2;
								break;
							case 2:
								chans = 2;
								break;
							case 3:
								chans = 1;
								break;
							default:
								break;
						}

						mediaCodecInfoAudio = new MediaCodecInfoAudio();
						mediaCodecInfoAudio.setCodecId(codecId);
						mediaCodecInfoAudio.setAudioObjectType(MP3Utils.layerToObjectType(header.h_layer));
						mediaCodecInfoAudio.setAudioSamplesPerFrame(MP3BufferedDecoder.samples_per_frame(header));
						mediaCodecInfoAudio.setAudioChannels(chans);
						mediaCodecInfoAudio.setAudioSampleFrequency(MP3BufferedDecoder.frequency(header));
					}
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(null).error(FileChunk.split(76, "")+stream.getContextStr()+Base64.insert("", -87)+e.toString());
				}
				break;
			default:
				mediaCodecInfoAudio = new MediaCodecInfoAudio();
				mediaCodecInfoAudio.setCodecId(codecId);;
				break;
		}
		if (mediaCodecInfoAudio != null)
		{
			try {
				stream.notifyActionOnCodecInfoAudio(mediaCodecInfoAudio);
			}
			catch(Exception e) {
				WMSLoggerFactory.getLogger(null).error(Base64.insert("", -73)+stream.getContextStr()+Base64.insert("", -36)+e.toString());
			}
		}
	}	
	/**
	 * Builds video codec info from a config packet and passes it to the stream's listeners. For
	 * H.264, codec 10 and codec 11 the config starts at offset 5, after the frame byte, packet
	 * type and composition time, and those bytes are also copied out as the codec config. Other
	 * codecs get only the id, and a failed parse sends nothing.
	 */
	public void notifyCodecInfoVideo(int codecId, AMFPacket configPacket)
	{
		MediaCodecInfoVideo mediaCodecInfoVideo = null;
		switch(codecId)
		{
			case 7: //AVCC
				try
				{
					byte[] configBuff = configPacket.getData();
					H264CodecConfigInfo h264CodecConfigInfo = H264Utils.decodeAVCC(configBuff, 5);
					if (h264CodecConfigInfo != null)
					{
						mediaCodecInfoVideo = new MediaCodecInfoVideo();
						byte[] codecConfig = new byte[configBuff.length-5];
						System.arraycopy(configBuff, 5, codecConfig, 0, codecConfig.length);
	
						mediaCodecInfoVideo.setCodecId(codecId);
					    mediaCodecInfoVideo.setVideoLevel(h264CodecConfigInfo.levelIDC);
					    mediaCodecInfoVideo.setVideoProfile(h264CodecConfigInfo.profileIDC);
					    mediaCodecInfoVideo.setVideoWidth(h264CodecConfigInfo.width);
					    mediaCodecInfoVideo.setVideoHeight(h264CodecConfigInfo.height);
					    mediaCodecInfoVideo.setDisplayWidth(h264CodecConfigInfo.displayWidth);
					    mediaCodecInfoVideo.setDisplayHeight(h264CodecConfigInfo.displayHeight);
					    mediaCodecInfoVideo.setFrameRate(h264CodecConfigInfo.frameRate);
					    mediaCodecInfoVideo.setCodecConfig(codecConfig);
					}
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(null).error(FileChunk.split(4, "")+stream.getContextStr()+Base64.insert("", 1357)+e.toString());
				}
				break;
			case 10: //MPEG4
				try
				{
					byte[] configBuff = configPacket.getData();
					MPEG4CodecConfigInfo mpeg4CodecConfigInfo = MPEG4Utils.decodeConfigBytes(configBuff, 5, configBuff.length-5);
					if (mpeg4CodecConfigInfo != null)
					{
						mediaCodecInfoVideo = new MediaCodecInfoVideo();
						byte[] codecConfig = new byte[configBuff.length-5];
						System.arraycopy(configBuff, 5, codecConfig, 0, codecConfig.length);
	
						mediaCodecInfoVideo.setCodecId(codecId);
					    mediaCodecInfoVideo.setVideoLevel(mpeg4CodecConfigInfo.level);
					    mediaCodecInfoVideo.setVideoProfile(mpeg4CodecConfigInfo.profile);
					    mediaCodecInfoVideo.setVideoWidth(mpeg4CodecConfigInfo.frameWidth);
					    mediaCodecInfoVideo.setVideoHeight(mpeg4CodecConfigInfo.frameHeight);
					    mediaCodecInfoVideo.setDisplayWidth(mpeg4CodecConfigInfo.displayWidth);
					    mediaCodecInfoVideo.setDisplayHeight(mpeg4CodecConfigInfo.displayHeight);
					    mediaCodecInfoVideo.setFrameRate(mpeg4CodecConfigInfo.frameRate);
					    mediaCodecInfoVideo.setCodecConfig(codecConfig);
					}
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(null).error(Base64.insert("", 4)+stream.getContextStr()+FileChunk.split(6, "")+e.toString());
				}
				break;
			case 11: //MPEG2 Video
				try
				{
					byte[] configBuff = configPacket.getData();
					MPEG2CodecConfigInfo mpeg2CodecConfigInfo = MPEG2Utils.decodeConfigBytes(configBuff, 5, configBuff.length-5);
					if (mpeg2CodecConfigInfo != null)
					{
						mediaCodecInfoVideo = new MediaCodecInfoVideo();
						byte[] codecConfig = new byte[configBuff.length-5];
						System.arraycopy(configBuff, 5, codecConfig, 0, codecConfig.length);
	
						mediaCodecInfoVideo.setCodecId(codecId);
					    mediaCodecInfoVideo.setVideoLevel(mpeg2CodecConfigInfo.level);
					    mediaCodecInfoVideo.setVideoProfile(mpeg2CodecConfigInfo.profile);
					    mediaCodecInfoVideo.setVideoWidth(mpeg2CodecConfigInfo.frameWidth);
					    mediaCodecInfoVideo.setVideoHeight(mpeg2CodecConfigInfo.frameHeight);
					    mediaCodecInfoVideo.setDisplayWidth(mpeg2CodecConfigInfo.displayWidth);
					    mediaCodecInfoVideo.setDisplayHeight(mpeg2CodecConfigInfo.displayHeight);
					    mediaCodecInfoVideo.setFrameRate(mpeg2CodecConfigInfo.frameRate);
					    mediaCodecInfoVideo.setCodecConfig(codecConfig);
					}
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(null).error(Base64.insert("", 925)+stream.getContextStr()+Base64.insert("", -4)+e.toString());
				}
				break;
			default:
				mediaCodecInfoVideo = new MediaCodecInfoVideo();
				mediaCodecInfoVideo.setCodecId(codecId);;
				break;

		}
		if (mediaCodecInfoVideo != null)
		{
			try {
				stream.notifyActionOnCodecInfoVideo(mediaCodecInfoVideo);
			}
			catch(Exception e) {
				WMSLoggerFactory.getLogger(null).error(FileChunk.split(399, "")+stream.getContextStr()+Base64.insert("", 135)+e.toString());
			}
		}
	}

	/**
	 * A new data message has begun; a half-built data packet is dropped with a warning.
	 */
	public void startDataPacket()
	{
		if (dataPacket != null)
		{
			WMSLoggerFactory.getLogger(null).warn(Base64.insert("", 207)+stream.getContextStr()+Base64.insert("", 6));
			dataPacket = null;
		}
	}
	
	/**
	 * Assembles data messages and scans them as AMF. A leading string equal to one fixed name
	 * marks a metadata-setting command, which is stripped, forces merging and keeps the packet off
	 * the data queue. A following string and an object or ECMA array become the new merged
	 * metadata. All other data packets are queued with their raw timecode, no offset, and flushed
	 * at once.
	 */
	public void addDataData(byte[] data, int offset, int size, int capacity, long timecode)
	{
		boolean validateOnce = false;
		synchronized(this.firstPacketLock)
		{
			if (this.firstPacket)
			{
				validateOnce = true;
				this.firstPacket = false;
			}
		}
		if (validateOnce)
		{
			IApplicationInstance appInstance = stream.getStreams().getAppInstance();
			int licenseSlot = 0;
			if (stream.isTranscodeResult())
			{
				BigInteger bdbKey = (BigInteger)MediaStreamBase.sinfo.get("");
				byte[] bsKey = bdbKey.toByteArray();
				String macToken = stream.getExt()+""+stream.getName()+""+BufferUtils.encodeHexString(bsKey)+FileChunk.split(3, "");
				byte[] macTokenBytes = macToken.getBytes();
				int tS = Integer.MAX_VALUE;
				for (int tI=0; tI<macTokenBytes.length; tI++)
				{
					tS = (tS + ((tS<<1) + (tS<<4) + (tS<<7) + (tS<<8) + (tS<<24))) ^ macTokenBytes[tI];
				}
				tS = tS & Integer.MAX_VALUE;
				if (tS == ((MediaStream)stream).getTss())
					licenseSlot = 8;
			}
			
			licenseHolder = stream.getStreams().addLicense(stream, licenseSlot);
			if (licenseHolder != null && !licenseHolder.isValid())
			{
				WMSLoggerFactory.getLogger(LiveReceiver.class).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(145)).replace(FileChunk.split(1113, ""), appInstance.getContextStr()+""+stream.getName()));
			}
		}

		if (licenseHolder != null && !licenseHolder.isValid())
		{
			return;
		}
		
		ensureDataPacket(capacity);
		if (dataPacket.addData(data, offset, size) == 0)
		{
			boolean isOnMetaData = false;
			try
			{
		      	byte[] dataBuffer = dataPacket.getData();
		      	if (dataBuffer != null && dataBuffer.length > 0)
		      	{
			      	int offset2 = 0;
			      	
					// A leading zero byte is skipped before AMF parsing.
					if (dataBuffer[0] == 0)
		        			offset2++;
		        	AMFDataList metadata = new AMFDataList(dataBuffer, offset2, dataBuffer.length-offset2);
					// AMF type 2 is a string; the message needs a name plus at least one more
					// value.
					if (metadata.size() > 1 && metadata.get(0).getType() == 2)
					{
						String name = metadata.getString(0);
						boolean rearm = stream.isMergeOnMetadata();
						
						if (name.equals(FileChunk.split(3, "")))
						{
							isOnMetaData = true;
							rearm = true;
							metadata.remove(0);
						}
						if (metadata.size() > 1)
						{
							if (metadata.get(0).getType() == 2 && metadata.getString(0).equalsIgnoreCase(FileChunk.split(5, "")))
							{
								int metadataType = metadata.get(1).getType();
								// AMF types 3 (object) and 8 (ECMA array) are the only accepted
								// metadata containers.
								if (metadataType == 3 || metadataType == 8)
								{
									AMFDataObj metaDataObj = new AMFDataObj();
									
									// merge with the previous metadata
									if (rearm)
									{
										// When merging, the keys of the previous metadata are
										// copied first, so new values with the same key replace
										// old ones while keys that are not sent again are kept.
										AMFPacket currentMetaDataPacket = metadataPacket.get();
										if (currentMetaDataPacket != null)
										{
											AMFDataList currentMetaData = null;
											try {
												currentMetaData = new AMFDataList(currentMetaDataPacket.getData());
											}
											catch(Exception e) {
											}
											if (currentMetaData != null && currentMetaData.size() > 1)
											{
												int currentMetadataType = currentMetaData.get(1).getType();
												
												if (currentMetadataType == 3)
												{
													AMFDataObj currentMetaDataObj = (AMFDataObj)currentMetaData.get(1);
													for(String key : currentMetaDataObj.getKeys())
													{
														metaDataObj.put(key, currentMetaDataObj.get(key));
													}
												}
												else if (currentMetadataType == 8)
												{
													AMFDataMixedArray currentMetaDataMixedArray = (AMFDataMixedArray)(Object)currentMetaData.get(1);
													for(String key : currentMetaDataMixedArray.getKeys())
													{
														metaDataObj.put(key, currentMetaDataMixedArray.get(key));
													}
												}
											}
										}
									}
									
									if (metadataType == 3)
									{
										AMFDataObj metaDataObj2 = (AMFDataObj)metadata.get(1);
										for(String key2 : metaDataObj2.getKeys())
										{
											metaDataObj.put(key2, metaDataObj2.get(key2));
										}
									}
									else if (metadataType == 8)
									{
										AMFDataMixedArray metaDataMixedArray = (AMFDataMixedArray)(Object)metadata.get(1);
										for(String key2 : metaDataMixedArray.getKeys())
										{
											metaDataObj.put(key2, metaDataMixedArray.get(key2));
										}
									}

									AMFDataList newMetaData = new AMFDataList();
									newMetaData.add(new AMFDataItem(Base64.insert("", 6)));
									newMetaData.add(metaDataObj);

									byte[] metaBytes = newMetaData.serialize();
									// Type 18 is the RTMP data message type; the merged packet is
									// built with source 0.
									AMFPacket metaDataPacket = new AMFPacket(18, 0, metaBytes.length);
									metaDataPacket.addData(metaBytes, 0, metaBytes.length);
									// The stream listeners hear about the metadata before the
									// transcoder does; the packet is then kept for onStreamStart.
									stream.notifyActionOnMetaData(metaDataPacket);
									newOnMetadata(metaDataPacket, timecode, isOnMetaData);
									metadataPacket.set(metaDataPacket);
								}
							}
						}
					}
		      	}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(LiveReceiver.class).warn(Base64.insert("", 18)+e.toString());
			}
			
			try
			{
				// A metadata-setting command is not queued, so players receive it only through the
				// merged metadata packet.
				if (!isOnMetaData)
				{
					long timeoffseto = this.lastDataTC == -1 ? 0 : timecode - lastDataTC;
					lastDataTC = timecode;
					sequence++;

					dataPacket.setTimecodes(timeoffseto, timecode);
					if (usePacketSorter)
					{
						packetSorter.addData(dataPacket, System.currentTimeMillis());
					}
					else
					{
						dataPacket.setSeq(sequence);
						pendingPackets.add(dataPacket);
					}
					newPacket(dataPacket);
					// Data packets force a flush so they reach players without waiting for the
					// interval.
					flushIfDue(timecode, true);
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(null).debug(FileChunk.split(8, "")+e.toString());
			}
			
			dataPacket = null;
		}
	}
	
	/**
	 * Checks the high nibble of the audio header byte for AAC (format 10) and the low nibble of
	 * the video header byte for H.264 (codec 7).
	 */
	public boolean isAAC(int audioCodec) { return (audioCodec&0xF0) == 0xA0; }
	public boolean isH264(int videoCodec) { return (videoCodec&0xF) == 0x07; }
	
	/**
	 * A new audio message has begun; a half-built audio packet is dropped with a warning.
	 */
	public void startAudioPacket()
	{
		if (audioPacket != null)
		{
			WMSLoggerFactory.getLogger(null).warn(Base64.insert("", 6)+stream.getContextStr()+Base64.insert("", 99));
			audioPacket = null;
		}
	}
	
	/**
	 * Audio counterpart of addVideoData, sharing the first-packet license lookup. The codec id is
	 * the high nibble of the first byte. AAC packets of type 0 are stored as configs and reported,
	 * while other codecs add a null config entry when one was in force and report their codec
	 * once. Offsets, sequence, queueing and flushing follow the video rules, without the repair
	 * steps.
	 */
	public void addAudioData(byte[] data, int offset, int size, int capacity, long timecode)
	{
		boolean validateOnce = false;
		synchronized(this.firstPacketLock)
		{
			if (this.firstPacket)
			{
				validateOnce = true;
				this.firstPacket = false;
			}
		}
		if (validateOnce)
		{
			IApplicationInstance appInstance = stream.getStreams().getAppInstance();
			int licenseSlot = 0;
			if (stream.isTranscodeResult())
			{
				BigInteger bdbKey = (BigInteger)MediaStreamBase.sinfo.get("");
				byte[] bsKey = bdbKey.toByteArray();
				String macToken = stream.getExt()+""+stream.getName()+""+BufferUtils.encodeHexString(bsKey)+Base64.insert("", 315);
				byte[] macTokenBytes = macToken.getBytes();
				int tS = Integer.MAX_VALUE;
				for (int tI=0; tI<macTokenBytes.length; tI++)
				{
					tS = (tS + ((tS<<1) + (tS<<4) + (tS<<7) + (tS<<8) + (tS<<24))) ^ macTokenBytes[tI];
				}
				tS = tS & Integer.MAX_VALUE;
				if (tS == ((MediaStream)stream).getTss())
					licenseSlot = 8;
			}
			
			licenseHolder = stream.getStreams().addLicense(stream, licenseSlot);
			if (licenseHolder != null && !licenseHolder.isValid())
			{
				WMSLoggerFactory.getLogger(LiveReceiver.class).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(145)).replace(Base64.insert("", -47), appInstance.getContextStr()+""+stream.getName()));
			}
		}

		if (licenseHolder != null && !licenseHolder.isValid())
		{
			return;
		}
		
		ensureAudioPacket(capacity);
		if (audioPacket.addData(data, offset, size) == 0)
		{
			try
			{
				long timeoffset = timecode+audioOffset;
				
				int audioCodec = -1;
				int audioFrameType = -1;
				int audioFrameType2Index = -1;
				
				boolean logPacket = false;
				boolean discardPacket = false;
				boolean isAACConfig = false;
				
				if (capacity >= 1)
					audioCodec = (audioPacket.getFirstByte() >> 4)&0xF;
				if (capacity >= 2)
					audioFrameType2Index = audioPacket.getSecondByte();
				
				if (audioCodec != -1)
				{
					synchronized (audioConfigs)
					{
						this.audioCodecId = audioCodec;
					}
				}
				if (capacity >= 2 && audioCodec != -1)
				{
					// AAC packet type 0 carries the AudioSpecificConfig, which
					// notifyCodecInfoAudio parses from offset 2.
					if (audioCodec == 10)
					{
						if (audioFrameType2Index == 0)
						{
							isAACConfig = true;
							synchronized(audioConfigs)
							{
								audioConfigs.put(new Long(timeoffset), audioPacket);
								lastAudioConfigPacket.set(audioPacket);
								audioConfigCount = audioConfigs.size();
							}
							notifyCodecInfoAudio(audioCodec, audioPacket);
							firstAudioConfig = false;
						}
					}
					else
					{
						if (lastAudioConfigPacket.get() != null)
						{
							synchronized(audioConfigs)
							{
								audioConfigs.put(new Long(timeoffset), null);
								lastAudioConfigPacket.set(null);
								audioConfigCount = audioConfigs.size();
							}
						}
						if (firstAudioConfig)
						{
							notifyCodecInfoAudio(audioCodec, audioPacket);
							firstAudioConfig = false;
						}
					}
				}
				
				long timeoffseto = lastAudioTC == -1 ? 0 : timeoffset-lastAudioTC;
				
				if (debugEnabled && verbose)
				{
					String capacityStr = ""+capacity;
					while(capacityStr.length() < 5)
						capacityStr = ""+capacityStr;
					String firstByteStr = FileChunk.split(-4, "")+audioPacket.getFirstByte();
					WMSLoggerFactory.getLogger(null).debug(FileChunk.split(3, "")+this.getSrc()+FileChunk.split(363, "")+capacityStr+Base64.insert("", 5)+lastAudioTC+firstByteStr+"");
				}
				
				if (!discardPacket)
				{
					sequence++;
					lastAudioTC = timeoffset;
					
					if (sequence-maxSequence.get() > 10 || (timeoffset > maxTimecodeValue.get()))
					{
						maxTimecodeValue.set(timeoffset);
						maxSequence.set(sequence);
					}
					
					audioPacket.setTimecodes(timeoffseto, timeoffset);
					if (usePacketSorter)
					{
						packetSorter.addAudio(audioPacket, System.currentTimeMillis());
					}
					else
					{
						audioPacket.setSeq(sequence);
						pendingPackets.add(audioPacket);
					}
					newPacket(audioPacket);
					flushIfDue(timeoffset, false);
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(null).debug(Base64.insert("", 50)+e.toString());
			}
			
			audioPacket = null;
		}
	}

	/**
	 * Reads the list current at the time of the call; a concurrent flush replaces the list without
	 * changing this one.
	 */
	public int getPacketCount()
	{
		return packets.get().size();
	}

	/**
	 * Returns the absolute timecode of the newest published packet, or -1 when the list is empty.
	 */
	public long getLastPacketTC()
	{
		long tc = -1;
		List packetList = packets.get();
		int size = packetList.size();
		if (size > 0)
		{
			AMFPacket packet = (AMFPacket)packetList.get(size-1);
			tc = packet.getAbsTimecode();
		}
		return tc;
	}
	
	public long getFirstPacketTC()
	{
		long tc = -1;
		List packetList = packets.get();
		if (packetList.size() > 0)
		{
			AMFPacket packet = (AMFPacket)packetList.get(0);
			tc = packet.getAbsTimecode();
		}
		return tc;
	}
	
	public AMFPacket getLastPacket()
	{
		List packetList = packets.get();
		int size = packetList.size();
		if (size > 0)
			return (AMFPacket)packetList.get(size-1);
		return null;
	}

	/**
	 * Marks the flush snapshot as sent and returns the published list itself, not a copy; the next
	 * flush copies from it, so callers must not modify it.
	 */
	public List<AMFPacket> getPlayPackets()
	{
		lastSentAudioTC = lastFlushAudioTC;
		lastSentVideoTC = lastFlushVideoTC;
		lastSentDataTC = lastFlushDataTC;
		
		return packets.get();
	}
	
	/**
	 * Builds the next published list as a copy of the current one plus the packets released now:
	 * sorter output, sequenced and scanned for key frames, or all of pendingPackets. It then
	 * trims, snapshots the flush timecodes and swaps the list in, and wakes play streams when
	 * threaded notify is on. It also works out timecodeOffset. Example: base wall time 10000 with
	 * base timecode 0, then a flush at 12000 with maxTimecode 1800 gives (2000) - (1800) = 200 ms
	 * of stream time behind the wall clock.
	 */
	private final void flushPackets(long timecode, boolean forceFlush, long flushTime)
	{
		List newPackets = new ArrayList();
		newPackets.addAll(packets.get());
		
		int readyPacketCount = 0;
		
		if (usePacketSorter)
		{
			List readyPackets = packetSorter.getPackets(flushTime, sorterPacketCount);
			AMFPacket curKeyFramePacket = null;
			for(AMFPacket packet : (List<AMFPacket>)readyPackets)
			{
				this.sentSequence++;
				packet.setSeq(sentSequence);

				if (FLVUtils.isVideoKeyFrame(packet))
				{
					curKeyFramePacket = packet;
				}

				newPackets.add(packet);
				readyPacketCount++;
			}
			
			if (curKeyFramePacket != null)
				lastKeyFramePacket.set(curKeyFramePacket);
		}
		else
		{
			newPackets.addAll(pendingPackets);
			readyPacketCount = pendingPackets.size();
			pendingPackets.clear();
			
			if (pendingKeyFrame != null)
			{
				lastKeyFramePacket.set(pendingKeyFrame);
				pendingKeyFrame = null;
			}
		}

		// Trimming happens on the new list before it is published, so readers never see packets
		// past the latency limit.
		trim(newPackets);
		
		int newPacketCount = newPackets.size();
		
		lastFlushAudioTC = lastAudioTC;
		lastFlushVideoTC = lastVideoTC;
		lastFlushDataTC = lastDataTC;
			
		packets.set(newPackets);

		if (useThreadedNotify)
		{
			triggerNotify();
		}

		long t = 0;
		if (this.baseFlushTime == -1)
		{
			this.baseFlushTime = flushTime;
			this.baseMaxTimecode = maxTimecode;
		}
		else
		{
			t = (flushTime - this.baseFlushTime) - (maxTimecode - this.baseMaxTimecode);
		}
		this.timecodeOffset = t;
		
		if (debugEnabled)
		{
			long time = flushTime;
			long timeOffset = lastFlushTime == -1 ? 0 : time - lastFlushTime;
			lastFlushTime = time;
			
			WMSLoggerFactory.getLogger(null).debug(FileChunk.split(255, "")+useThreadedNotify+Base64.insert("", 3843)+readyPacketCount+FileChunk.split(1003, "")+newPacketCount+Base64.insert("", 119)+timeOffset+FileChunk.split(11, "")+t);
		}
		
	}
	
	/**
	 * A forced flush skips the bookkeeping, so its timecode of 0 does not change maxTimecode.
	 * Otherwise the flush is due when the highest timecode or the wall clock has moved
	 * flushIntervalMs past the last flush. Example: interval 50 and last flush timecode 1000; a
	 * packet at 1040 flushes only if 50 ms of wall time have passed, while one at 1050 flushes.
	 * Only a due flush moves both reference points.
	 */
	private final void flushIfDue(long timecode, boolean forceFlush)
	{
		// flush when the max timecode or the wall clock has advanced flushIntervalMs since the last flush
		boolean doFlush = forceFlush;
		
		long t2 = System.currentTimeMillis();
		
		synchronized(flushLock)
		{
		if (!doFlush)
		{
			maxTimecode = timecode > maxTimecode ? timecode : maxTimecode;
			lastFlushTimecode = lastFlushTimecode == -1 ? maxTimecode : lastFlushTimecode;
			
			lastRealTimeMs = t2;
			lastFlushRealTime = lastFlushRealTime == -1 ? lastRealTimeMs : lastFlushRealTime;
			
			doFlush =    maxTimecode >= (lastFlushTimecode+flushIntervalMs)
					  || lastRealTimeMs >= (lastFlushRealTime+flushIntervalMs);
			
			
			if (debugEnabled)
			{
				WMSLoggerFactory.getLogger(null).debug(Base64.insert("", 6)+doFlush+""+useThreadedNotify+""+flushIntervalMs+Base64.insert("", 4)+maxTimecode+""+(lastFlushTimecode+flushIntervalMs)+Base64.insert("", 200)+lastRealTimeMs+""+(lastFlushRealTime+flushIntervalMs));
			}
			
			if (doFlush)
			{
				lastFlushTimecode = maxTimecode;
				lastFlushRealTime = lastRealTimeMs;
			}
		}
		
		if (doFlush)
			flushPackets(timecode, forceFlush, t2);
		
		}
	}
	
	/**
	 * Returns the latest key frame published by a flush, not one still pending.
	 */
	public AMFPacket getLastKeyFrame()
	{
		return lastKeyFramePacket.get();
	}

	/**
	 * Trims a list in place. It first drops front packets older than the newest timecode minus
	 * maxLatency, for example newest 20000 and latency 8000 drop everything before 12000. After
	 * three flushes in a row that drop nothing, it drops everything up to the last too-old packet
	 * anywhere in the list and caps the length at maxPacketsPerSecond * maxLatency / 1000. When a
	 * config map holds more than 10 entries, it prunes configs older than the first kept packet.
	 */
	public void trim(List<AMFPacket> packetList)
	{
		int stalls = 0;
		int size = packetList.size();
		if (size == 0)
			return;
		
		long lastTC = packetList.get(size-1).getAbsTimecode();
		long mct = lastTC - maxLatency;
		
		int trimmedPackets = 0;
		int stalledTrims = -1;

		while(size > 0)
		{
			AMFPacket packet = packetList.get(0);
			if (packet.getAbsTimecode() < mct)
			{
				packetList.remove(0);
				size--;
				trimmedPackets++;
			}
			else 
			{
				break;
			}
		}
		
		if (trimmedPackets == 0)
		{
			trimStalls++;
		}
		else
		{
			trimStalls = 0;
			hasTrimmed = true;
		}

		// A newer packet at the front can shield older, out-of-order packets behind it; this
		// deeper pass removes them. The stall counter is reset only when the list is not empty.
		if (trimStalls >= 3)
		{
			if (size > 0)
			{
				// drop everything up to the last packet that is older than the latency limit
				for(int pI=size-1; pI>=0; pI--)
				{
					AMFPacket curPacket = packetList.get(pI);
					if (curPacket.getAbsTimecode() < mct)
					{
						stalledTrims = pI;
						break;
					}
				}
				for(int trimI=0; trimI<=stalledTrims; trimI++)
				{
					packetList.remove(0);
					size--;
					trimmedPackets++;
				}
				if (maxPacketsPerSecond > 0)
				{
					int maxPackets = (maxPacketsPerSecond*maxLatency)/1000;
					if (size > maxPackets)
					{
						while(size > maxPackets)
						{
							packetList.remove(0);
							size--;
							trimmedPackets++;
						}
					}
				}
				trimStalls=0;
			}
		}
		
		// Counts config keys below the first remaining packet's timecode and removes all but 2 of
		// them, oldest first. Example: 12 entries with 5 older than the packet removes 3, so the
		// most recent earlier config still covers that packet.
		if (audioConfigCount > 10)
		{
			try
			{
				if (packetList.size() > 0)
				{
					AMFPacket packet = packetList.get(0);
					long pac = packet.getAbsTimecode();
					int lensA = 0;
					synchronized (audioConfigs)
					{
						Iterator<Long> keys = audioConfigs.keySet().iterator();
						while (keys.hasNext())
						{
							long lkey = keys.next();
							if (lkey < pac)
								lensA++;
							else
								break;
						}
						lensA-=2;
						for(int i = 0; i < lensA; i++)
						{
							Long key = audioConfigs.firstKey();
							AMFPacket p = audioConfigs.remove(key);
							if (audioConfigs.size() <= 0)
								break;
						}
						audioConfigCount = audioConfigs.size();
					}
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(null).error(FileChunk.split(19, "")+e.toString());
			}
		}
		
		// Same pruning for the video config map.
		if (videoConfigCount > 10)
		{
			try
			{
				if (packetList.size() > 0)
				{
					AMFPacket packet = packetList.get(0);
					long pac = packet.getAbsTimecode();
					int lensA = 0;
					synchronized (videoConfigs)
					{
						Iterator<Long> keys = videoConfigs.keySet().iterator();
						while (keys.hasNext())
						{
							long lkey = keys.next();
							if (lkey < pac)
								lensA++;
							else
								break;
						}
						lensA-=2;
						for(int i = 0; i < lensA; i++)
						{
							Long key = videoConfigs.firstKey();
							AMFPacket p = videoConfigs.remove(key);
							if (videoConfigs.size() <= 0)
								break;
						}
						videoConfigCount = videoConfigs.size();
					}
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(null).error(Base64.insert("", 235)+e.toString());
			}
		}
	}
	
	/**
	 * Does nothing; trimming runs only on the list built inside flushPackets.
	 */
	public void trim()
	{
	}

	public int getMaximumLiveLatency() {
		return maxLatency;
	}

	/**
	 * Takes effect at the next trim; a larger value keeps more history and also raises the packet
	 * cap.
	 */
	public void setMaximumLiveLatency(int maximumLiveLatency) {
		this.maxLatency = maximumLiveLatency;
	}

	public int getSrc()
	{
		return src;
	}
	
	public void setSrc(int src)
	{
		this.src = src;
	}

	/**
	 * Only the transcoder runner is shut down; the packetizer and DVR runners are left running.
	 */
	public void shutdown()
	{
		if (transcoderRunner != null)
			transcoderRunner.shutdown();
	}
	
	/**
	 * Closes the transcoder runner, then forces a flush so pending packets pass through
	 * flushPackets once. It then clears the published list, the config maps and all timecode,
	 * sequence and trim state. Unlike resetTimecodes, the runners are not reset and the sorter is
	 * kept.
	 */
	public void close()
	{
		if (transcoderRunner != null)
			transcoderRunner.close();
		
		flushIfDue(0, true);	// Flush everything
		packets.set(new ArrayList());
		spareList.set(new ArrayList());
		lastKeyFramePacket.set(null);
		metadataPacket.set(null);
		videoConfigs.clear();
		videoConfigCount = 0;
		lastVideoConfigPacket.set(null);
		audioConfigs.clear();
		audioConfigCount = 0;
		lastAudioConfigPacket.set(null);
		pendingKeyFrame = null;
		pendingPackets.clear();
		sequence = 0;
		sentSequence = 0;
		lastAudioTC = -1;
		lastVideoTC = -1;
		lastDataTC = -1;
		lastSentAudioTC = -1;
		lastSentVideoTC = -1;
		lastSentDataTC = -1;
		lastFlushAudioTC = -1;
		lastFlushVideoTC = -1;
		lastFlushDataTC = -1;
		ignoreVideo = false;
		ignoreVideoEnd = false;
		
		// for timecode offset tracking
		baseMaxTimecode = -1;
		baseFlushTime = -1;
		
		// for flush timing
		lastFlushTime = -1;
		lastNotifyTime = -1;

		maxTimecode = -1;
		lastFlushTimecode = -1;
		
		timecodeOffset = 0;
		maxTimecodeValue.set(-1);
		maxSequence.set(-1);
		trimStalls = 0;
		hasTrimmed = false;
	}

	/**
	 * Returns the tracked maximum from the add*Data methods, which may have fallen after a
	 * timecode jump backwards.
	 */
	public long getMaxTimecode()
	{
		return maxTimecodeValue.get();
	}
	
	public long getTimecodeOffset()
	{
		return timecodeOffset;
	}
	
	/**
	 * Publishes the largest last received timecode, floored at 0, as a global log value unless a
	 * value has already been set.
	 */
	public void updateLoggingValues()
	{
		long maxTC = Math.max(lastAudioTC, Math.max(lastVideoTC, lastDataTC));
		if (maxTC < 0)
			maxTC = 0;
		
		if (!WMSLoggerFactory.isGlobalLogValueSet(FileChunk.split(-64, "")))
			WMSLoggerFactory.putGlobalLogValue(Base64.insert("", 6), new Long(maxTC));
		
	}
	
	public long getLastReceivedAudioTC() { return lastAudioTC; }
	public long getLastReceivedVideoTC() { return lastVideoTC; }
	public long getLastReceivedDataTC() { return lastDataTC; }

	public long getLastSentAudioTC() { return lastSentAudioTC; }
	public long getLastSentVideoTC() { return lastSentVideoTC; }
	public long getLastSentDataTC() {return lastSentDataTC; }
	
	public long getLastFlushAudioTC() { return lastFlushAudioTC; }
	public long getLastFlushVideoTC() { return lastFlushVideoTC; }
	public long getLastFlushDataTC() { return lastFlushDataTC; }
	
	public long getLastFlushTimecode() { return lastFlushTimecode; }
	public long getLastFlushRTTimecode() { return lastFlushRealTime; }
	
	public long getLastFlushTime() { return lastFlushTime; }
	
	/**
	 * Returns the config in force at a timecode: the entry at exactly that timecode, else the
	 * latest earlier one, else the earliest entry. Example: keys 0, 5000 and 9000 give 5000 for
	 * 5000 and for 7000, and 0 for -100. A null entry means no config and returns null; an empty
	 * map returns null.
	 */
	public AMFPacket getAudioCodecConfigPacket(long currentTimecode)
	{
		AMFPacket audioConfigPacket = null;
		Long ct = new Long(currentTimecode);
		synchronized(audioConfigs)
		{
			if (audioConfigs.size() > 0)
			{
				SortedMap<Long, AMFPacket> tempConfigs = audioConfigs.tailMap(ct);
				Long tempKey;
				if (tempConfigs.size() > 0 && (tempKey = tempConfigs.firstKey()).longValue() == currentTimecode)
				{
					audioConfigPacket = audioConfigs.get(tempKey);
				}
				else
				{
					tempConfigs = audioConfigs.headMap(ct);
					if (tempConfigs.size() > 0)
					{
						tempKey = tempConfigs.lastKey();
						audioConfigPacket = audioConfigs.get(tempKey);
					}
					else
					{
						tempKey = audioConfigs.firstKey();
						audioConfigPacket = audioConfigs.get(tempKey);
					}
				}
			}
		}
		return audioConfigPacket;
	}

	/**
	 * Adds a config from outside the receive path; it also becomes the current config, even if
	 * fromTimecode is older than existing entries.
	 */
	public void addAudioCodecConfigPacket(long fromTimecode, AMFPacket audioConfigPacket)
	{
		synchronized(audioConfigs)
		{
			audioConfigs.put(new Long(fromTimecode), audioConfigPacket);
			lastAudioConfigPacket.set(audioConfigPacket);
			audioConfigCount = audioConfigs.size();
		}
	}
	
	/**
	 * Same lookup rules as getAudioCodecConfigPacket, over the video map.
	 */
	public AMFPacket getVideoCodecConfigPacket(long currentTimecode)
	{
		AMFPacket videoConfigPacket = null;
		Long ct = new Long(currentTimecode);
		synchronized(videoConfigs)
		{
			if (videoConfigs.size() > 0)
			{
				SortedMap<Long, AMFPacket> tempConfigs = videoConfigs.tailMap(ct);
				Long tempKey;
				if (tempConfigs.size() > 0 && (tempKey = tempConfigs.firstKey()).longValue() == currentTimecode)
				{
					videoConfigPacket = videoConfigs.get(tempKey);
				}
				else
				{
					tempConfigs = videoConfigs.headMap(ct);
					if (tempConfigs.size() > 0)
					{
						tempKey = tempConfigs.lastKey();
						videoConfigPacket = videoConfigs.get(tempKey);
					}
					else
					{
						tempKey = videoConfigs.firstKey();
						videoConfigPacket = videoConfigs.get(tempKey);
					}
				}
			}
		}
		return videoConfigPacket;
	}

	public void addVideoCodecConfigPacket(long fromTimecode, AMFPacket videoConfigPacket)
	{
		synchronized(videoConfigs)
		{
			videoConfigs.put(new Long(fromTimecode), videoConfigPacket);
			lastVideoConfigPacket.set(videoConfigPacket);
			videoConfigCount = videoConfigs.size();
		}
	}

	/**
	 * Adds the merged metadata, if any, to the packets a new player receives first.
	 */
	public void onStreamStart(List streamList, long sendTime)
	{
		AMFPacket metaDataPacket = metadataPacket.get();
		if (metaDataPacket != null)
			streamList.add(metaDataPacket);
	}
	
	/**
	 * Forces a flush only when pendingPackets holds packets; packets held by the sorter alone do
	 * not trigger it.
	 */
	public void flush()
	{
		// force a flush of pending packets
		if (pendingPackets.size() > 0)
			flushIfDue(0,true);
	}
	
	/**
	 * Looks up an existing packetizer for this stream by name without creating one.
	 */
	public ILiveStreamPacketizer getLiveStreamPacketizer(String name)
	{
		return stream.getStreams().getLiveStreamPacketizer(stream.getName(), name, false);
	}
	
	public int getVideoCodecId()
	{
		synchronized(videoConfigs)
		{
			return videoCodecId;
		}
	}
	
	public int getAudioCodecId()
	{
		synchronized(audioConfigs)
		{
			return audioCodecId;
		}
	}
	
	public void setVideoCodecId(int videoCodecId)
	{
		synchronized(audioConfigs)
		{
			this.videoCodecId = videoCodecId;
		}
	}
	
	public void setAudioCodecId(int audioCodecId)
	{
		synchronized(audioConfigs)
		{
			this.audioCodecId = audioCodecId;
		}
	}
	
	/**
	 * A requested track is not ready while its codec id is unknown. An AAC track also waits for an
	 * entry in the audio config map, and an H.264 track for one in the video map. A null entry
	 * still counts as an entry here.
	 */
	public boolean isPublishStreamReady(boolean hasAudio, boolean hasVideo)
	{
		boolean isReady = true;
		if (hasAudio)
		{
			int acId = getAudioCodecId();
			if (acId != -1)
			{
				if (acId == 10)
				{
					int size = 0;
					synchronized(audioConfigs)
					{
						size = audioConfigs.size();
					}
					if (size <= 0)
					{
						isReady = false;
					}
				}
			}
			else
			{
				isReady = false;
			}
		}
		if (hasVideo)
		{
			int vcId = getVideoCodecId();
			if (vcId != -1)
			{
				if (vcId == 7)
				{
					int size = 0;
					synchronized(videoConfigs)
					{
						size = videoConfigs.size();
					}
					if (size <= 0)
					{
						isReady = false;
					}
				}
			}
			else
			{
				isReady = false;
			}
		}
		return isReady;
	}

	public int getMaximumPacketsPerSecond() {
		return maxPacketsPerSecond;
	}

	/**
	 * Takes effect at the next stalled trim in trim; 0 or less disables the packet cap.
	 */
	public void setMaximumPacketsPerSecond(int maximumPacketsPerSecond) {
		this.maxPacketsPerSecond = maximumPacketsPerSecond;
	}
	
	/**
	 * Wakes the play streams for this stream name on a pool thread. Each loop pass removes one
	 * queued marker and calls doIdle on the client of every play stream with the same name.
	 * processingCompleted is set under the queue lock as the queue empties, which tells
	 * triggerNotify to submit the worker again.
	 */
	class ThreadedNotify implements Runnable
	{
		private IMediaStream stream = null;
		private IApplicationInstance appInstance = null;
		public List notifyQueue = new ArrayList();
		public boolean processingCompleted = true;
		
		ThreadedNotify(IMediaStream stream)
		{
			this.stream = stream;
			this.appInstance = this.stream.getStreams().getAppInstance();
		}
		
		/**
		 * Several markers queued during one pass cause an equal number of extra passes, each
		 * repeating the doIdle calls.
		 */
		@Override
		public void run()
		{
			while(true)
			{
				synchronized(this.notifyQueue)
				{
					if (this.notifyQueue.size() == 0)
					{
						this.processingCompleted = true;
						break;
					}
					this.notifyQueue.remove(0);
				}
				
				List<IMediaStream> pls = this.appInstance.getPlayStreamsByName(this.stream.getName());
				if (pls != null)
				{
					for(IMediaStream pstream : pls)
					{
						((Client)pstream.getClient()).doIdle();
					}
				}
			}
		}
		
	}
}
