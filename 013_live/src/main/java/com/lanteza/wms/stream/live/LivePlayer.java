/*
 * Streams packets from a live source's play buffer to one client, resuming each call just after
 * the last sequence number it handled. play(mss, ...) sends a single key frame and stops when
 * playLen is 0, and otherwise goes through playAll and playAllInternal. playAllInternal can hold
 * off until enough media is buffered, chooses a start point, and thins video and audio when the
 * client lags, estimating that lag from LiveTracker records attached to the client's write
 * trackers. It sends Play.Start, metadata, codec configs and packets, with timecodes rebased to
 * the first packet sent. A switch set by switchName is held in an atomic reference and consumed in
 * playAll. Playback state is guarded by lock and restored to its starting values by resetInternal.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.ClientResponseTracker;
import com.lanteza.wms.client.ClientWriteListener;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamMetaDataProvider;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;
import com.lanteza.wms.util.StreamUtils;
import com.lanteza.wms.vhost.StreamItem;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

public class LivePlayer implements ILivePlayer
{
	/**
	 * Records the absolute timecode range and byte total of one batch written by playAllInternal.
	 * The batch's tracker is stored on the client's pending write tracker. Once the client reports
	 * how many bytes of that batch it has received, the player interpolates within firstTC..lastTC
	 * to estimate where playback on the client has reached.
	 */
	protected class LiveTracker
	{

		public long	totalLen	= 0;
		public long	firstTC		= -1;
		public long	lastTC		= -1;
		public long	trackerSeq	= 0;

		public LiveTracker()
		{
			// Numbers come from the enclosing player's counter, so trackers are numbered 1, 2, 3
			// and so on in creation order. This lets trackerStartSeq ignore trackers created
			// before the latest start.
			trackerSeq = ++trackerSeqSource;
		}
	}

	protected long								trackerSeqSource		= 0;
	protected IMediaStreamPlay					stream					= null;
	/**
	 * Scratch buffer handed to every packet write; checkWorkBuffer grows it to at least the
	 * client's send chunk size.
	 */
	protected byte[]							workBuffer				= null;
	protected boolean							isDebugLog				= false;
	/**
	 * Sequence number of the last buffered packet handled; -1 makes the next pass start at the
	 * buffer head or the instant-on point, otherwise playback resumes at lastSeq + 1.
	 */
	protected long								lastSeq					= -1;
	protected long								lastAudioTC				= -1;
	protected long								lastVideoTC				= -1;
	protected long								lastDataTC				= -1;
	protected long								lastTC					= -1;
	/**
	 * Absolute timecode of the first packet sent since reset; outgoing timecodes are relative to
	 * it, and it is forced to 0 when original timecodes are sent.
	 */
	protected long								firstPacketTC			= -1;

	protected boolean							isEnhancedSeekCapable	= false;
	protected boolean							isBurstCapable			= false;
	/**
	 * Stays true until the first packet after a start or reset goes out together with metadata,
	 * codec config and a starting key frame.
	 */
	protected boolean							sendFirstKeyFrame		= true;
	protected boolean							checkStreamProperties	= true;
	protected boolean							sendFirstVideoFrame		= true;
	protected boolean							sendFirstAudioFrame		= true;
	protected boolean							sentPlayStart			= false;
	protected boolean							sendPlayStop			= false;
	protected boolean							sendPlaySwitch			= false;
	protected long								lastSendTime			= -1;
	/**
	 * While set, video frames are skipped until a key frame arrives; it is set after sequence
	 * gaps, key-frame-only filtering and resets.
	 */
	protected boolean							waitForKeyFrame			= true;
	protected long								lastTCOffset			= 0;
	/**
	 * Video frame-type bitmask used on the previous pass; 7 passes every frame type, 3 drops
	 * disposable frames, 1 keeps key frames only, 0 drops all video.
	 */
	protected int								lastTCFilter			= 7;
	protected LiveTracker						lastSentLiveTracker		= null;
	/**
	 * Span of media that the instant-on scan deliberately placed ahead of the newest packet,
	 * subtracted from the lag estimate so that this backlog is not read as the client falling
	 * behind.
	 */
	protected long								trackerBufferTime		= 0;
	/**
	 * Trackers numbered below this value predate the current start and are ignored when estimating
	 * lag.
	 */
	protected long								trackerStartSeq			= -1;
	protected boolean							sendStreamNotFound		= true;
	protected boolean							waitForBufferFill		= true;
	protected boolean							waitForBufferKeyFrame	= false;
	/**
	 * Wall-clock time at which buffer-fill waiting began, or -1 when waiting has not started.
	 */
	protected long								waitForBufferFillStarTime = -1;
	/**
	 * Upper limit in milliseconds on how much media is waited for before the first send, whatever
	 * the client's buffer time.
	 */
	protected int								maximumLiveLatency		= 8000;

	protected boolean							disableLowBandwidthThrottling = false;
	protected boolean							instantOn							= false;
	protected int								instantOnBufferTime					= 0;
	/**
	 * Lag thresholds in milliseconds: above 500 disposable frames are dropped, above 1500 inter
	 * frames as well, and above 3000 all video and, by default, audio.
	 */
	protected int								behindDropDFrames					= 500;
	protected int								behindDropPFrames					= 1500;
	protected int								behindDropKFrames					= 3000;
	protected int								behindDropAudio						= 3000;
	protected boolean							lastReceiveAudio					= true;
	protected boolean							lastReceiveVideo					= true;
	/**
	 * Last receive-video rate value seen on a first send; values -2 and -3 act as frame filters in
	 * playAllInternal.
	 */
	protected int								lastReceiveVideoFPS					= -1;
	protected double							playStart							= 0;
	/**
	 * -1 plays without end, 0 selects the single key-frame mode in play, and a positive value
	 * stops once a relative timecode reaches it.
	 */
	protected double							playLen								= -1;
	protected int								playTransition						= 0;
	protected boolean							playlistEnd							= false;
	/**
	 * Set once a pass finds the play buffer empty; after that, instant-on only applies while
	 * waitForBufferFill is also set.
	 */
	protected boolean							bufferEmptyOnce						= false;
	protected Object							lock								= new Object();
	/**
	 * Pending switch request, written by switchName and read and cleared during playAll, possibly
	 * from another thread.
	 */
	protected AtomicReference<LivePlayerSwitch>	liveSwitch							= new AtomicReference<LivePlayerSwitch>(null);
	/**
	 * When true, firstPacketTC becomes 0, so every packet after the first carries its absolute
	 * source timecode.
	 */
	protected boolean							sendOriginalTimecodes				= false;
	protected int								packetsSent							= 0;
	/**
	 * Value of packetsSent at the start of the current batch; when the two counters are equal, no
	 * packet has gone out yet in this batch.
	 */
	protected int								startPacketsSent					= 0;
	protected boolean							referenceWrite						= true;
	/**
	 * Ring of the last eight sent packet sizes, used with the count and running total to decide
	 * referenceWrite.
	 */
	protected int								avgPacketSizes[]					= new int[8];
	protected long								avgPacketSizeCount					= 0;
	protected long								avgPacketSizeTotal					= 0;
	protected int								referenceWritePacketSizeThreshold	= 500;
	/**
	 * When false, isBurstCapable keeps its configured value and the client is not probed.
	 */
	private boolean						checkBurstCapable					= true;
	
	
	public LivePlayer(IMediaStreamPlay stream)
	{
		this.stream = stream;
	}

	public Object getLock()
	{
		return lock;
	}

	/**
	 * Each synchronized block locks whatever object this field holds on entry, so replacing it
	 * while play runs leaves callers on different monitors.
	 */
	public void setLock(Object lock)
	{
		this.lock = lock;
	}

	/**
	 * A stream without a client counts as not capable; otherwise the client's version test must
	 * return a non-negative value.
	 */
	protected boolean isEnhancedSeekCapable(IMediaStream stream)
	{
		IClient client = stream.getClient();
		if (client != null)
		{
			return client.testFlashVersion(new int[] {}) >= 0;
		}
		return false;
	}

	/**
	 * Same client version test as isEnhancedSeekCapable, giving the flag that enables burst
	 * markers.
	 */
	protected boolean isBurstCapable(IMediaStream stream)
	{
		IClient client = stream.getClient();
		if (client != null)
			return client.testFlashVersion(new int[] {}) >= 0;
		return false;
	}

	/**
	 * Writes the parent stream's burst start marker only for burst-capable clients. Write errors
	 * are caught and ignored so that packet delivery carries on.
	 */
	protected void sendBurstStart(OutputStream os, IMediaStream mss)
	{
		if (isBurstCapable)
		{
			byte[] msg = mss.getBurstStartStop(true);
			try
			{
				os.write(msg);
			}
			catch (Exception e)
			{
			}
		}
	}

	/**
	 * Closing counterpart to sendBurstStart, written only if the batch produced at least one
	 * packet.
	 */
	protected void sendBurstEnd(OutputStream os, IMediaStream mss)
	{
		if (isBurstCapable)
		{
			byte[] msg = mss.getBurstStartStop(false);
			try
			{
				os.write(msg);
			}
			catch (Exception e)
			{
			}
		}
	}

	/**
	 * Every counted packet passes through here, so the burst start marker goes out once, just
	 * before the first packet after playAll or playKeyFrame records startPacketsSent. Those
	 * callers compare the counters afterwards to decide on the end marker. The return value is the
	 * byte count from StreamUtils.packetOutput.
	 */
	protected int packetOutput(OutputStream os, IMediaStream mss, AMFPacket packet, long createTS, AMFObj objOut, byte[] data, int sendChunkSize)
	{
		// if this is the first packet of this batch, send burst start
		if (startPacketsSent == packetsSent)
			sendBurstStart(os, mss);
		packetsSent++;

		// send the packet
		return StreamUtils.packetOutput(os, mss, packet, createTS, objOut, data, sendChunkSize, referenceWrite);
	}

	/**
	 * Writes a transition sequence and returns the bytes written. The order is: an empty audio
	 * packet; a five-byte video packet when the codec ID is 7; play status code 1 and Play.Start;
	 * a second empty audio packet; a seek notification followed by the video config on the data
	 * channel; then the key frame with its surrounding packets and the audio config. Audio and
	 * video counts are added to outStats.
	 */
	protected int doSwitch(IMediaStream mss, OutputStream os, AMFObj objAudioOut, AMFObj objVideoOut, AMFObj objDataOut, long[] outStats, long createTS, byte firstByte, AMFPacket cfgVideoPacket, AMFPacket cfgAudioPacket, AMFPacket keyFrame)
	{
		int writeTotal = 0;
		// The client must be a Client, since the cast is needed to read its send chunk size.
		int sendChunkSize = ((Client) mss.getClient()).getSendChunkSize();

		// make sure the work buffer can hold a chunk
		checkWorkBuffer(sendChunkSize);

		// send the starting audio packet
		AMFPacket audioPacket = new AMFPacket(8, mss.getSrc(), 0);
		if (audioPacket != null)
		{
			outStats[0] += 0;
			outStats[1]++;
			writeTotal += packetOutput(os, mss, audioPacket, createTS, objAudioOut, workBuffer, sendChunkSize);
			objAudioOut.setNew(true);
		}

		// send the starting video packet
		AMFPacket videoPacket = null;
		// The low nibble of firstByte is the codec ID. For codec ID 7 the packet body is 0x10 + 7
		// = 0x17, then 0x02 and three zero bytes.
		if ((firstByte & 0x0F) == 7)
		{
			videoPacket = new AMFPacket(9, mss.getSrc(), 5);
			if (videoPacket != null)
			{
				int codecID = (firstByte & 0x0F);
				byte msgData[] = new byte[5];
				msgData[0] = (byte) (0x10 + (byte) codecID);
				msgData[1] = 0x02;
				msgData[2] = 0;
				msgData[3] = 0;
				msgData[4] = 0;
				videoPacket.addData(msgData, 0, msgData.length);
			}
		}
		if (videoPacket != null)
		{
			outStats[2] += videoPacket.getSize();
			outStats[3]++;
			writeTotal += packetOutput(os, mss, videoPacket, createTS, objVideoOut, workBuffer, sendChunkSize);
			objVideoOut.setNew(true);
		}

		// send the play status and Play.Start
		writeTotal += mss.sendPlayStatus(os, createTS, 1, 0.0, 0.0);
		writeTotal += mss.sendPlayStart(os, mss.getName(), true, true, createTS, null); // send Play.Start
		if (audioPacket != null)
		{
			outStats[0] += 0;
			outStats[1]++;
			writeTotal += packetOutput(os, mss, audioPacket, createTS, objAudioOut, workBuffer, sendChunkSize);
			objAudioOut.setNew(true);
		}

		// send the config packets
		if (cfgVideoPacket != null)
		{
			// The seek notification is written just before the video config packet, which goes out
			// on the data channel object.
			AMFDataObj respAMFDataObj = null;
			ResponseFunction rf = null;
			rf = new ResponseFunction(mss.getClient(), mss.getRespAMFDataObj());
			rf.createSeekMessage(FileChunk.split(10 - 19, ""));
			rf.setSrc(mss.getSrc());
			rf.setType(18);
			rf.setTimecode(createTS);
			AMFDataObj body = new AMFDataObj();
			body.put(FileChunk.split(22 - -26, ""), new AMFDataItem(FileChunk.split(56 - 62, "")));
			rf.addBody(body);
			writeTotal += rf.write(os, true, sendChunkSize);
			writeTotal += packetOutput(os, mss, cfgVideoPacket, createTS, objDataOut, workBuffer, sendChunkSize);
		}

		// Enhanced seek markers bracket the key frame only when it has codec ID 7, because they
		// are sent only if videoPacket was built. The audio config that follows is sent on the
		// video channel object.
		if (keyFrame != null)
		{
			firstByte = (byte) keyFrame.getFirstByte();
			videoPacket = null;
			if ((firstByte & 0x0F) == 7)
			{
				videoPacket = new AMFPacket(9, mss.getSrc(), 5);
				if (videoPacket != null)
				{
					int codecID = (firstByte & 0x0F);
					byte msgData[] = new byte[5];
					msgData[0] = (byte) (0x10 + (byte) codecID);
					msgData[1] = 0x02;
					msgData[2] = 0;
					msgData[3] = 0;
					msgData[4] = 0;
					videoPacket.addData(msgData, 0, msgData.length);
				}
			}
			// Enhanced Seek changes
			if (isEnhancedSeekCapable)
			{
				if (videoPacket != null)
				{
					AMFPacket seekPacket = getEnhanceSeekPacket(mss, firstByte, true);
					writeTotal += packetOutput(os, mss, seekPacket, createTS, objVideoOut, workBuffer, sendChunkSize);
				}
			}
			if (videoPacket != null)
			{
				outStats[2] += videoPacket.getSize();
				outStats[3]++;
				writeTotal += packetOutput(os, mss, videoPacket, createTS, objVideoOut, workBuffer, sendChunkSize);
			}
			outStats[2] += keyFrame.getSize();
			outStats[3]++;
			writeTotal += packetOutput(os, mss, keyFrame, createTS, objVideoOut, workBuffer, sendChunkSize);
			// Enhanced Seek changes
			if (isEnhancedSeekCapable)
			{
				if (videoPacket != null)
				{
					AMFPacket seekPacket = getEnhanceSeekPacket(mss, firstByte, false);
					writeTotal += packetOutput(os, mss, seekPacket, createTS, objVideoOut, workBuffer, sendChunkSize);
				}
			}
			if (cfgAudioPacket != null)
			{
				writeTotal += packetOutput(os, mss, cfgAudioPacket, createTS, objVideoOut, workBuffer, sendChunkSize);
			}

		}
		return writeTotal;
	}

	/**
	 * Each lookup passes the current field as its default, so a missing property keeps the
	 * initializer value. The debug flag is sampled once here and not re-read while playing.
	 */
	@Override
	public void init(IMediaStream stream, MediaStreamMap streamMap)
	{
		// Properties come from this player's own parent stream, not from the stream argument.
		WMSProperties props = this.stream.getParent().getProperties();
		if (props != null)
		{
			disableLowBandwidthThrottling = props.getPropertyBoolean(Base64.insert("", 14 - 6), disableLowBandwidthThrottling);
			instantOn = props.getPropertyBoolean(Base64.insert("", 27 * 19), instantOn);
			instantOnBufferTime = props.getPropertyInt(FileChunk.split(126 - 91, ""), instantOnBufferTime);
			waitForBufferFill = props.getPropertyBoolean(Base64.insert("", -66 - -22), waitForBufferFill);
			waitForBufferKeyFrame = props.getPropertyBoolean(FileChunk.split(20 + 79, ""), waitForBufferKeyFrame);						
			behindDropDFrames = props.getPropertyInt(Base64.insert("", 35 + 115), behindDropDFrames);
			behindDropPFrames = props.getPropertyInt(FileChunk.split(59 - -41, ""), behindDropPFrames);
			behindDropKFrames = props.getPropertyInt(FileChunk.split(3 * 43, ""), behindDropKFrames);
			// The audio threshold defaults to whatever the key-frame threshold resolved to, so a
			// configured key-frame value of 4000 also drops audio beyond 4000 unless the audio
			// property is set.
			behindDropAudio = behindDropKFrames;
			behindDropAudio = props.getPropertyInt(FileChunk.split(24 + 107, ""), behindDropAudio);
			maximumLiveLatency = props.getPropertyInt(FileChunk.split(1528 / 228, ""), maximumLiveLatency);
			sendOriginalTimecodes = props.getPropertyBoolean(FileChunk.split(782 / 243, ""), sendOriginalTimecodes);		
			referenceWritePacketSizeThreshold = props.getPropertyInt(FileChunk.split(-48 - 37, ""), referenceWritePacketSizeThreshold);						
			referenceWrite = props.getPropertyBoolean(Base64.insert("", -62 - 42), referenceWrite);
			checkBurstCapable = props.getPropertyBoolean(FileChunk.split(866 / 209, ""), checkBurstCapable);
		}
		isDebugLog = WMSLoggerFactory.getLogger(LivePlayer.class).isDebugEnabled();
	}

	/**
	 * Bits 4-5 of the first byte give the frame type, and frame type n maps to bit n-1 of the
	 * filter. For example, 0x27 gives type 2 and mask 2: it passes with filter 3 and fails with
	 * filter 1. Type 0 shifts by -1, which Java masks to 31, and no filter of 0..7 has that bit.
	 */
	protected boolean testVideoFrame(int filter, int firstByte)
	{
		int frameType = (firstByte & 0x30) >> 4;
		int frameMask = (1 << (frameType - 1));
		return ((frameMask & filter) != 0);
	}

	/**
	 * The buffer only grows: a request for 4096 followed by one for 128 keeps the 4096-byte array.
	 * A replacement array does not carry over old contents.
	 */
	protected void checkWorkBuffer(int packetSize)
	{
		boolean createBuffer = false;
		if (workBuffer == null)
			createBuffer = true;
		else if (workBuffer.length < packetSize)
			createBuffer = true;

		if (createBuffer)
			workBuffer = new byte[packetSize];
	}

	/**
	 * Builds a two-byte video packet whose first byte is 0x50 OR the codec ID and whose second
	 * byte is 0 for the start marker and 1 for the end marker; callers place the pair around key
	 * frames and configs.
	 */
	protected AMFPacket getEnhanceSeekPacket(IMediaStream mss, int firstByte, boolean isStart)
	{

		AMFPacket seekPacket = new AMFPacket(9, mss.getSrc(), 2);
		int codecID = (firstByte & 0x0F);
		byte packetStartBody[] = new byte[2];
		packetStartBody[0] = (byte) (0x50 | (byte) codecID);
		packetStartBody[1] = (byte) (isStart ? 0 : 0x01);
		seekPacket.addData(packetStartBody, 0, packetStartBody.length);
		return seekPacket;
	}

	/**
	 * Single-frame mode for playLen 0. It sends Play.Start, metadata, the video config, the latest
	 * key frame, an empty audio packet, a codec-7 trailer packet, then status 2 and Play.Stop, and
	 * sets playlistEnd so that later calls return 0 until a reset.
	 */
	protected int playKeyFrame(IMediaStream mss, OutputStream os, AMFObj objAudioOut, AMFObj objVideoOut, AMFObj objDataOut, long[] outStats)
	{
		int writeTotal = 0;
		if (!stream.getParent().isOpen())
			return 0;

		if (playlistEnd)
			return 0;

		// Marks the start of a batch so that packetOutput emits the burst start before the first
		// packet.
		startPacketsSent = packetsSent;

		synchronized (lock)
		{
			int sendChunkSize = ((Client) stream.getParent().getClient()).getSendChunkSize();

			// check work buffer
			checkWorkBuffer(sendChunkSize);

			// check the enhanced seek capabilities for this client
			isEnhancedSeekCapable = isEnhancedSeekCapable(stream.getParent());
			if (checkBurstCapable)
				isBurstCapable = isBurstCapable(stream.getParent());

			// get the last keyframe (if it exists)
			int seq = -1;
			// When the source has no key frame yet, nothing is sent and playlistEnd stays false,
			// so the next call tries again.
			AMFPacket keyFrame = getLastKeyFrame(mss);
			if (keyFrame != null)
			{
				long createTS = 0;
				int codecID = FLVUtils.getVideoCodec(keyFrame.getFirstByte());

				// send play start
				if (!sentPlayStart)
				{
					if (sendPlayStop)
					{
						writeTotal += stream.getParent().sendPlayStop(os, createTS, stream.getParent().getName());
						sendPlayStop = false;
					}
					writeTotal += stream.getParent().sendLivePlayStart(os, stream.getParent().getName(), createTS, firstPacketTC); // send Play.Start
					sentPlayStart = true;
					sendPlayStop = true;
					stream.getParent().setSendPlayStopLogEvent(true);
					WMSLoggerFactory.putGlobalLogValue(Base64.insert("", -51 - 23), new Long(0));
					WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream.getParent(), Base64.insert("", -18 - 48), "", 200, stream.getParent().getName());
					stream.getParent().notifyActionPlay(stream.getParent().getName(), playStart, playLen, playTransition);
					objDataOut.setNew(true);
					objAudioOut.setNew(true);
					objVideoOut.setNew(true);
				}

				// send the first key frame (if it exists)
				if (sendFirstKeyFrame)
				{
					// send metadata for first frame and sequence headers
					IMediaStreamMetaDataProvider metaDataProvider = mss.getMetaDataProvider();
					if (metaDataProvider != null)
					{
						List<AMFPacket> outList = new ArrayList<AMFPacket>();
						metaDataProvider.onStreamStart(outList, 0);
						if (outList.size() > 0)
						{
							// send seek notify
							Object body;
							AMFDataObj respAMFDataObj = null;
							ResponseFunction rf = null;
							rf = new ResponseFunction(stream.getParent().getClient(), stream.getParent().getRespAMFDataObj());
							rf.createSeekMessage(FileChunk.split(39 * 3, ""));
							rf.setSrc(stream.getParent().getSrc());
							rf.setType(18);
							rf.setTimecode(createTS);
							AMFDataObj bodyObj = new AMFDataObj();
							bodyObj.put(Base64.insert("", 99 + 70), new AMFDataItem(Base64.insert("", 29 * 17)));
							rf.addBody(bodyObj);
							writeTotal += rf.write(os, true, sendChunkSize);

							for (AMFPacket sendPacket : outList)
								writeTotal += packetOutput(os, stream.getParent(), sendPacket, createTS, objDataOut, workBuffer, sendChunkSize);
						}
					}

					// send the sequence headers
					boolean sentConfig = false;

					// get the video codec config
					if (sendFirstVideoFrame)
					{
						// The video config is looked up at the key frame's absolute timecode and
						// sent only once per reset, and sentConfig decides whether enhanced seek
						// markers wrap the key frame.
						AMFPacket cfgVideoPacket = mss.getVideoCodecConfigPacket(keyFrame.getAbsTimecode());
						if (cfgVideoPacket != null)
							writeTotal += packetOutput(os, stream.getParent(), cfgVideoPacket, createTS, objVideoOut, workBuffer, sendChunkSize);
						sendFirstVideoFrame = false;
						sentConfig = true;
					}

					// enhanced seek for cfg
					if (sentConfig && isEnhancedSeekCapable)
					{
						AMFPacket seekPacket = getEnhanceSeekPacket(stream.getParent(), keyFrame.getFirstByte(), true);
						writeTotal += packetOutput(os, stream.getParent(), seekPacket, createTS, objVideoOut, workBuffer, sendChunkSize);
					}

					outStats[2] += keyFrame.getSize();
					outStats[3]++;
					writeTotal += packetOutput(os, stream.getParent(), keyFrame, createTS, objVideoOut, workBuffer, sendChunkSize);

					// enhanced seek for cfg
					if (sentConfig && isEnhancedSeekCapable)
					{
						AMFPacket seekPacket = getEnhanceSeekPacket(stream.getParent(), keyFrame.getFirstByte(), false);
						writeTotal += packetOutput(os, stream.getParent(), seekPacket, createTS, objVideoOut, workBuffer, sendChunkSize);
					}

					// send an empty audio packet
					AMFPacket audioPacket = new AMFPacket(8, mss.getSrc(), 0);
					if (audioPacket != null)
					{
						outStats[0] += 0;
						outStats[1]++;
						writeTotal += packetOutput(os, stream.getParent(), audioPacket, createTS, objAudioOut, workBuffer, sendChunkSize);
						objAudioOut.setNew(true);
					}

					AMFPacket videoPacket = null;
					// For codec ID 7, a five-byte packet starting 0x17, 0x02 follows the key
					// frame; it is counted as 5 bytes of video in outStats.
					if (codecID == 7)
					{
						videoPacket = new AMFPacket(9, mss.getSrc(), 5);
						if (videoPacket != null)
						{
							outStats[2] += 5;
							outStats[3]++;
							byte packetStartBody[] = new byte[5];
							packetStartBody[0] = (byte) 0x17;
							packetStartBody[1] = 0x02;
							packetStartBody[2] = 0;
							packetStartBody[3] = 0;
							packetStartBody[4] = 0;
							videoPacket.addData(packetStartBody, 0, packetStartBody.length);
							writeTotal += packetOutput(os, stream.getParent(), videoPacket, createTS, objVideoOut, workBuffer, sendChunkSize);
						}
					}

					// The stop log event and notification fire only if the start above, or an
					// earlier one, armed them, so a repeated stop is not logged twice.
					if (stream.getParent().isSendPlayStopLogEvent())
					{
						stream.getParent().setSendPlayStopLogEvent(false);
						WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream.getParent(), Base64.insert("", 15 * 39), "", 200, stream.getParent().getName());
						stream.getParent().notifyActionStop();
					}

					// send status
					writeTotal += stream.getParent().sendPlayStatus(os, createTS, 2, 0.0, 0.0);

					// send Play.Stop
					writeTotal += stream.getParent().sendPlayStop(os, createTS, stream.getParent().getName());
					sendPlayStop = false;
					sendFirstKeyFrame = false;
				}

				playlistEnd = true;
			}
		}

		// if we sent packet, send end burst now
		if (startPacketsSent != packetsSent)
			sendBurstEnd(os, stream.getParent());
		return writeTotal;
	}

	protected List getPlayPackets(IMediaStream mss)
	{
		return mss.getPlayPackets();
	}

	protected AMFPacket getLastKeyFrame(IMediaStream mss)
	{
		return mss.getLastKeyFrame();
	}

	protected AMFPacket getLastPacket(IMediaStream mss)
	{
		return mss.getLastPacket();
	}

	/**
	 * Scans from the newest packet backwards and returns the newest audio timecode in slot 0 and
	 * the newest video timecode in slot 1, stopping once both are found. A slot stays -1 if that
	 * track is absent, so a list with only video at 500 and 540 gives [-1, 540].
	 */
	protected long[] getLastPacketTimecodes(List<AMFPacket> playPackets)
	{
		// search for audio and video
		long[] outTimecodes = new long[2];
		outTimecodes[0] = -1;
		outTimecodes[1] = -1;
		for (int i = playPackets.size() - 1; i >= 0; i--)
		{
			AMFPacket dataPacket = playPackets.get(i);
			int type = dataPacket.getType();
			long outAbsTC = dataPacket.getAbsTimecode();
			if (type == 8)
			{
				if (outTimecodes[0] == -1)
					outTimecodes[0] = outAbsTC;
			}
			else if (type == 9)
			{
				if (outTimecodes[1] == -1)
					outTimecodes[1] = outAbsTC;
			}

			if (outTimecodes[1] >= 0 && outTimecodes[0] >= 0)
				break;
		}
		return outTimecodes;
	}

	/**
	 * Runs one pass on the current stream and, if that pass reached a pending switch's target, a
	 * second pass on the new stream, framing both passes in one burst.
	 */
	protected int playAll(IMediaStream mss, OutputStream os, AMFObj objAudioOut, AMFObj objVideoOut, AMFObj objDataOut, long[] outStats)
	{
		int writeTotal = 0;
		startPacketsSent = packetsSent;
		writeTotal += playAllInternal(mss, os, objAudioOut, objVideoOut, objDataOut, outStats);
		IMediaStream switchStream = null;
		LivePlayerSwitch lps = liveSwitch.get();
		// lastSeq is set to the sequence just before the switch key frame, so the second pass over
		// the new stream starts exactly at that key frame. The parent is renamed and its player
		// told to switch, and the request is cleared so that it is consumed only once.
		if (lps != null && lps.switchTimecodeFound)
		{
			sendPlaySwitch = true;
			sendFirstAudioFrame = true;
			sendFirstVideoFrame = true;
			lastSeq = lps.switchVideoKeyFrameSeq;
			((MediaStream) stream.getParent()).setJustName(lps.getName());
			switchStream = stream.getParent().getStreams().getStream(stream.getParent().getName());
			stream.getParent().getPlayer().switchPlay();
			liveSwitch.set(null);
		}

		// if there was a switch, play it
		if (switchStream != null)
		{
			writeTotal += playAllInternal(switchStream, os, objAudioOut, objVideoOut, objDataOut, outStats);
		}

		// if we sent packet, send end burst now
		if (startPacketsSent != packetsSent)
			sendBurstEnd(os, stream.getParent());
		return writeTotal;
	}

	/**
	 * Core delivery pass. It reads the client's receive flags, optionally waits for the buffer to
	 * fill, and picks a start index from lastSeq or the instant-on scan. It then estimates client
	 * lag to choose a frame filter, prepares any pending switch, and writes the packets.
	 * Afterwards it updates the write-mode average and registers a LiveTracker for the batch. It
	 * returns the bytes written.
	 */
	protected int playAllInternal(IMediaStream mss, OutputStream os, AMFObj objAudioOut, AMFObj objVideoOut, AMFObj objDataOut, long[] outStats)
	{
		int writeTotal = 0;
		if (!stream.getParent().isOpen())
			return 0;

		if (playlistEnd)
			return 0;

		boolean receiveAudioFlag = true;
		boolean receiveVideoFlag = true;
		int receiveVideoFPS = -1;
		int seq = -1;
		// Receive settings are read under the parent stream's monitor, and the local copies are
		// used for the rest of the pass.
		synchronized (stream.getParent())
		{
			receiveAudioFlag = stream.getParent().isReceiveAudio();
			receiveVideoFlag = stream.getParent().isReceiveVideo();
			receiveVideoFPS = stream.getParent().getReceiveVideoFPS();
		}

		synchronized (lock)
		{
			LivePlayerSwitch lps = liveSwitch.get();

			List playPackets = getPlayPackets(mss);
			AMFPacket keyFrame = mss.getLastKeyFrame();

			// Client capabilities are probed once after each reset rather than on every pass.
			if (checkStreamProperties)
			{
				// check the enhanced seek capabilities and burst start for
				// this client
				isEnhancedSeekCapable = isEnhancedSeekCapable(stream.getParent());
				if (checkBurstCapable)
					isBurstCapable = isBurstCapable(stream.getParent());

				// check if can send original timecodes
				IClient flvClient = stream.getParent().getClient();
				// A client reporting live repeater capabilities receives original timecodes; this
				// only ever turns the flag on.
				if (flvClient != null && flvClient.getLiveRepeaterCapabilities() > 0)
					sendOriginalTimecodes = true;

				checkStreamProperties = false;
			}

			Client flvClient = (Client) stream.getParent().getClient();
			int sendChunkSize = flvClient.getSendChunkSize();
			int frameTypesToSend = 7;
			boolean suppressAudio = false;
			long tcOffset = 0;
			long trackerAvgTC = 0;
			AMFPacket firstSendKeyFrame = null;
			LiveTracker currentTracker = null;
			ClientWriteListener cwl = flvClient.getWriteListener();
			// The key joins a constant prefix with the stream source id, so trackers of different
			// streams on one client are kept apart.
			String trackerKey = FileChunk.split(11 - -19, "") + stream.getParent().getSrc();
			int size = playPackets.size();
			// A break out of this block skips writing but still runs the average update, debug log
			// and tracker registration below it.
			sendPackets:
			{
				if (size == 0)
				{
					bufferEmptyOnce = true;
					break sendPackets;
				}

				AMFPacket firstPacket = (AMFPacket) playPackets.get(0);

				// if we are waiting for a buffer to be filled before sending data
				if (waitForBufferFill && sendFirstKeyFrame)
				{
					boolean playBuffered = true;
					long now = System.currentTimeMillis();
					long maxBufferLength = Math.min(stream.getParent().getBufferTime(), maximumLiveLatency);
					long startDiff = 0;

					// set the start time when buffer filling
					if (waitForBufferFillStarTime == -1)
					{
						waitForBufferFillStarTime = now;
						startDiff = 0;
					}
					else
					{
						// stop buffering after buffer length (max) ms
						startDiff = now - waitForBufferFillStarTime;
						// After waiting longer than that limit, buffering is abandoned, unless a
						// key frame is also required.
						if (startDiff > maxBufferLength && !waitForBufferKeyFrame)
							playBuffered = false;
					}

					if (playBuffered && maxBufferLength > 0)
					{
						// check for a full buffer
						AMFPacket lastPacket = ((AMFPacket) playPackets.get(size - 1));
						// With a 3000 ms limit, a buffer spanning timecodes 1000 to 3000 (diff
						// 2000) still waits, while one spanning 1000 to 4200 proceeds.
						long diff = lastPacket.getAbsTimecode() - firstPacket.getAbsTimecode();
						if (diff < maxBufferLength)
							break sendPackets;
						else if (waitForBufferKeyFrame && keyFrame == null)
						{
							int frameCount = 0;
							for (int i = 0; i < size; i++)
							{
								AMFPacket checkPacket = ((AMFPacket) playPackets.get(i));
								if (checkPacket.getType() == 9)
								{
									frameCount++;
									if (frameCount > 2)
										break;
								}
							}

							if (frameCount > 2)
								break sendPackets;
						}
					}
				}

				// check for sequence number in case start a new stream
				long firstSeq = firstPacket.getSeq();
				int dataStart = 0;
				if (lastSeq == -1)
					dataStart = 0;
				else
				{
					dataStart = (int) (lastSeq - firstSeq);			
					dataStart++;
				}

				// past end
				if (dataStart < 0)
					dataStart = 0;
				if (dataStart >= size)
					break sendPackets;

				// if it is a new stream, or seek begin, or play begin...
				if ((!bufferEmptyOnce || waitForBufferFill) && instantOn && sendFirstKeyFrame)
				{
					// scan backwards for a start point one buffer length from the end
					int startSeq = -1;
					long videoTSStart = -1;
					firstSendKeyFrame = null;
					trackerBufferTime = 0;
					long clientBufferTime = stream.getParent().getBufferTime();
					// Scanning audio and video from newest to oldest: with the newest at 10000 and
					// a client buffer of 3000, the first older packet at 6960 spans 3040 > 3000.
					// startSeq becomes its index and trackerBufferTime ends at 3040.
					for (int i = size - 1; i >= 0; i--)
					{
						AMFPacket dataPacket = (AMFPacket) playPackets.get(i);
						int type = dataPacket.getType();

						if (type == 9 || type == 8)
						{
							long outAbsTC = dataPacket.getAbsTimecode();
							if (videoTSStart == -1)
								videoTSStart = outAbsTC;
							else
							{
								if (startSeq == -1)
									trackerBufferTime = videoTSStart - outAbsTC;
								if (startSeq == -1)
								{
									if ((videoTSStart - outAbsTC) > clientBufferTime)
										startSeq = i;
								}
							}

							if (type == 9)
							{
								boolean keyFrameState = FLVUtils.isVideoKeyFrame(dataPacket);
								// Enhanced-seek clients take a key frame at or before the start
								// index and keep going further back until the span reaches
								// instantOnBufferTime, if that is positive. Other clients take the
								// oldest key frame seen and stop at the start index.
								if (isEnhancedSeekCapable)
								{
									if (startSeq != -1 && keyFrameState)
									{
										firstSendKeyFrame = dataPacket;
										if (instantOnBufferTime <= 0 || (videoTSStart - outAbsTC) >= instantOnBufferTime)
											break;
									}
								}
								else
								{
									// always get the oldest key frame to reduce playback jump
									if (keyFrameState)
										firstSendKeyFrame = dataPacket;
								}
							}

							if (!isEnhancedSeekCapable)
							{
								if (startSeq != -1)
									break;
							}
						}
					}

					// A buffer shorter than the client buffer time starts from index 0.
					if (startSeq < 0)
						startSeq = 0;
					dataStart = startSeq;
				}

				// if there is a gap in the sequence numbers, wait for a key frame
				if (dataStart == 0 && lastSeq != -1)
				{
					if (((AMFPacket) playPackets.get(dataStart)).getSeq() != lastSeq + 1)
					{
						waitForKeyFrame = true;
					}
				}

				// get client info and drop frames when the client falls behind
				ClientResponseTracker lastSentTracker = cwl.getLastTracker();
				LiveTracker trackerInfo = lastSentTracker == null ? null : (LiveTracker) lastSentTracker.getInfo(trackerKey);
				if (trackerInfo != null && lastSentLiveTracker != null && trackerInfo.trackerSeq >= trackerStartSeq)
				{
					long tcSent = lastSentTracker.getSent();
					long tcSize = lastSentTracker.getSize();
					trackerAvgTC = trackerInfo.firstTC + (((trackerInfo.lastTC - trackerInfo.firstTC) * tcSent) / tcSize);
					tcOffset = lastSentLiveTracker.lastTC - trackerAvgTC - trackerBufferTime;
					// Thresholds are checked from most to least severe, so an offset of 2000
					// yields filter 1 (key frames only) and an offset of 700 yields filter 3.
					if (!disableLowBandwidthThrottling)
					{
						suppressAudio = tcOffset > behindDropAudio;
						if (tcOffset > behindDropKFrames)
							frameTypesToSend = 0;
						else if (tcOffset > behindDropPFrames)
							frameTypesToSend = 1;
						else if (tcOffset > behindDropDFrames)
							frameTypesToSend = 3;
					}

					if (lastTCFilter != frameTypesToSend)
					{
						// Logged only when the filter changes from the previous pass.
						WMSLoggerFactory.getLogger(LivePlayer.class).debug(FileChunk.split(43 - 45, "") + trackerKey + Base64.insert("", 64 + 43) + lastTCFilter + "" + frameTypesToSend + FileChunk.split(432 / 100, "") + tcOffset + FileChunk.split(25 * 49, "") + lastSentLiveTracker.lastTC + FileChunk.split(29 - 40, "")
								+ trackerInfo.lastTC + Base64.insert("", 9 + 118) + trackerBufferTime + FileChunk.split(881 / 140, "") + lastTC);
					}
					lastTCFilter = frameTypesToSend;
				}
				lastTCOffset = tcOffset;

				// apply video suppression from the client to our filter level
				if (receiveVideoFPS < -1)
				{
					if (receiveVideoFPS == -2)
					{
						// drop disposable frames
						if (frameTypesToSend == 7)
							frameTypesToSend = 3;
					}
					else if (receiveVideoFPS == -3)
					{
						// key frames only
						if (frameTypesToSend == 7 || frameTypesToSend == 3)
						{
							frameTypesToSend = 1;
							waitForKeyFrame = true;
						}
					}
				}

				// check for switch
				int syncThreshold = 300;
				if (lps != null)
				{
					IMediaStream switchStream = stream.getParent().getStreams().getStream(lps.getName());
					List switchPlayPackets = null;
					if (switchStream != null)
						switchPlayPackets = switchStream.getPlayPackets();

					// if mixed & synced, check-sync on first use
					if (lps.switchMode == -1)
					{
						// mixed mode
						if (lps.getPlayerTransition() == 12)
							lps.switchMode = 1;

						long tsOffset = 0;

						// if unknown, check for sync (0: in sync, 1: offset the timecodes)
						if (lps.switchMode == -1)
						{
							lps.switchMode = 1;
							if (switchPlayPackets != null && switchPlayPackets.size() > 0)
							{
								// The smaller of the audio and video differences is used, e.g.
								// vDiff 1200 and aDiff -150 give -150, which is within 300, so
								// mode 0 is chosen. If neither track is found in both streams,
								// aDiff stays -1 and also selects mode 0.
								long[] tcStart = getLastPacketTimecodes(playPackets);
								long[] tcSwitch = getLastPacketTimecodes(switchPlayPackets);
								long aDiff = -1;
								boolean foundA = false;
								long vDiff = -1;
								boolean foundV = false;
								if (tcStart[0] >= 0 && tcSwitch[0] >= 0)
								{
									foundA = true;
									aDiff = tcSwitch[0] - tcStart[0];
								}
								if (tcStart[1] >= 0 && tcSwitch[1] >= 0)
								{
									foundV = true;
									vDiff = tcSwitch[1] - tcStart[1];
								}

								if (foundA && foundV)
								{
									// check for smaller variance
									if (Math.abs(vDiff) < Math.abs(aDiff))
										tsOffset = vDiff;
									else
										tsOffset = aDiff;
								}
								else if (foundV)
									tsOffset = vDiff;
								else
									tsOffset = aDiff;

								if (Math.abs(tsOffset) <= syncThreshold)
									lps.switchMode = 0;
							}
						}

						switch (lps.switchMode)
						{
							case 0:
								lps.switchTimecodeOffset = 0;
								break;
							case 1:
								lps.switchTimecodeOffset = tsOffset;
								break;
						}
					}

					// if the playlist is not set and the play stream is set
					if (lps.lastSeq == -1 && switchPlayPackets != null)
					{
						int playSize = switchPlayPackets.size();
						if (playSize > 0)
						{
							long aStart = -1;
							long aEnd = -1;
							long vStart = -1;
							long vEnd = -1;
							// get audio and video track durations
							for (int i = dataStart; i < size; i++)
							{
								AMFPacket dataPacket = (AMFPacket) playPackets.get(i);
								int type = dataPacket.getType();
								long outAbsTC = dataPacket.getAbsTimecode();
								if (type == 8)
								{
									if (aStart == -1)
										aStart = outAbsTC;
									aEnd = outAbsTC;
								}
								else if (type == 9)
								{
									if (vStart == -1)
										vStart = outAbsTC;
									vEnd = outAbsTC;
								}
							}

							// The longer of the unsent video and audio spans is used, e.g. video
							// 4000..6000 and audio 4020..5900 give 2000. The backward scan then
							// stops at the first switch packet whose track reaches back 2000 ms
							// from that track's newest timecode.
							long trackDuration = Math.max(vEnd - vStart, aEnd - aStart);
							long aStartSwitch = -1;
							long aEndSwitch = -1;
							long vStartSwitch = -1;
							long vEndSwitch = -1;

							// scan backwards
							int startIndex = -1;
							for (int i = playSize - 1; i >= 0; i--)
							{
								AMFPacket dataPacket = (AMFPacket) switchPlayPackets.get(i);
								int type = dataPacket.getType();
								long outAbsTC = dataPacket.getAbsTimecode();
								if (type == 8)
								{
									if (aEndSwitch == -1)
										aEndSwitch = outAbsTC;
									else
									{
										aStartSwitch = outAbsTC;
										if (aEndSwitch - aStartSwitch >= trackDuration)
										{
											startIndex = i;
											break;
										}
									}
								}
								else if (type == 9)
								{
									if (vEndSwitch == -1)
										vEndSwitch = outAbsTC;
									else
									{
										vStartSwitch = outAbsTC;
										if (vEndSwitch - vStartSwitch >= trackDuration)
										{
											startIndex = i;
											break;
										}
									}
								}
							}

							// if not found, start at the beginning
							if (startIndex < 0)
								startIndex = 0;
							lps.lastSeq = ((AMFPacket) switchPlayPackets.get(startIndex)).getSeq();
						}
					}

					// for switches, we need to seek a key frame in the play stream
					// so that
					// we can do a Play.Switch immediately on a keyframe
					if (lps.lastSeq >= 0 && lps.switchVideoKeyFrameSeq < 0)
					{
						if (switchPlayPackets != null)
						{
							int playSize = switchPlayPackets.size();
							if (playSize > 0)
							{
								int playStart = -1;
								long playSeqStart = ((AMFPacket) switchPlayPackets.get(0)).getSeq();
								if (lps.lastSeq == -1)
									playStart = 0;
								else
								{
									playStart = (int) (lps.lastSeq - playSeqStart);
									playStart++;
								}

								// past end
								if (playStart < 0)
									playStart = 0;

								if (playStart < playSize)
								{
									for (int i = playStart; i < playSize; i++)
									{
										AMFPacket dataPacket = (AMFPacket) switchPlayPackets.get(i);
										long outSeq = dataPacket.getSeq();
										int type = dataPacket.getType();

										// increment playlist seq
										lps.lastSeq = outSeq;

										if (type == 9)
										{
											boolean keyFrameState = FLVUtils.isVideoKeyFrame(dataPacket);
											if (keyFrameState)
											{
												int firstByte = dataPacket.getFirstByte();
												long outAbsTC = dataPacket.getAbsTimecode();
												lps.switchVideoKeyFrameSeq = outSeq - 1;
												lps.switchTimecodeTarget = outAbsTC + lps.switchTimecodeOffset;
											}
										}
									}
								}
							}
						}
					}
				}

				// add-back only key frames
				if (!sendFirstKeyFrame && lastReceiveVideo != receiveVideoFlag)
				{
					if (receiveVideoFlag)
						waitForKeyFrame = true;
					lastReceiveVideo = receiveVideoFlag;
				}

				checkWorkBuffer(sendChunkSize);
				// write packets
				long lastPacketSeq = -1;
				for (int i = dataStart; i < size; i++)
				{
					AMFPacket dataPacket = (AMFPacket) playPackets.get(i);
					long createAbsTS = dataPacket.getAbsTimecode();

					long createTS = 0;
					AMFObj objOut = null;
					int lastPacketSize = 0;
					int type = dataPacket.getType();

					// check to see if it is time to quit and switch
					if (lps != null)
					{
						if (type == 9 && lps.switchVideoKeyFrameSeq >= 0)
						{
							if (createAbsTS >= lps.switchTimecodeTarget && !lps.switchTimecodeFound)
							{
								lps.switchTimecodeFound = true;
							}
						}

						// quit sending data since target was found
						if (lps.switchTimecodeFound)
							break;
					}

					// setup data for sending
					switch (type)
					{
						case 8: // audio
							// suppress audio when the client is behind
							if (!receiveAudioFlag || suppressAudio)
								break;
							// The first packet sent gets timecode 0 and fixes firstPacketTC. With
							// a first packet at 50000, one at 50040 goes out as 40, or as 50040
							// when original timecodes are sent.
							if (firstPacketTC == -1)
							{
								createTS = 0;
								firstPacketTC = createAbsTS;
								if (sendOriginalTimecodes)
									firstPacketTC = 0;
							}
							else
								createTS = createAbsTS - firstPacketTC;

							// Audio from before the first sent packet would get a negative
							// timecode and is skipped.
							if (createTS < 0) // drop timecodes that resolve to negative values
								break;

							objOut = objAudioOut;
							lastTC = createTS;
							lastAudioTC = createTS;
							lastPacketSize = dataPacket.getSize();
							outStats[0] += lastPacketSize;
							outStats[1]++;
							break;
						case 9: // video
							// check the firstByte for enhanced seek
							int firstByte = dataPacket.getFirstByte();
							int codecID = FLVUtils.getVideoCodec(firstByte);
							// With video turned off, codec ID 7 frames are still processed so that
							// their headers can be sent below.
							if (!receiveVideoFlag && (codecID != 7))
								break;

							// check for test frame
							boolean sendFrame = frameTypesToSend == 7;
							if (!sendFrame)
								sendFrame = testVideoFrame(frameTypesToSend, firstByte);

							// Frames removed by the filter are counted in outStats slots 6 and 7
							// and not sent.
							if (!sendFrame)
							{
								lastPacketSize = dataPacket.getSize();
								outStats[6] += lastPacketSize;
								outStats[7]++;
								break;
							}

							// reset the key frame flag
							if (waitForKeyFrame)
							{
								if (FLVUtils.isVideoKeyFrame(dataPacket))
								{
									WMSLoggerFactory.getLogger(LivePlayer.class).debug(FileChunk.split(826 / 182, ""));
									waitForKeyFrame = false;
								}
								else
									break;
							}

							if (firstPacketTC == -1)
							{
								createTS = 0;
								firstPacketTC = createAbsTS;
								if (sendOriginalTimecodes)
									firstPacketTC = 0;
							}
							else
								createTS = createAbsTS - firstPacketTC;

							if (createTS < 0) // drop timecodes that resolve to negative values
								break;

							objOut = objVideoOut;
							lastTC = createTS;
							lastVideoTC = createTS;

							// if not sending video, just send headers...
							if (!receiveVideoFlag && codecID == 7)
							{
								int headerSize = Math.min(dataPacket.getSize(), 5);
								dataPacket = dataPacket.clone();
								dataPacket.truncatePacket(headerSize);
							}

							// send the packet
							lastPacketSize = dataPacket.getSize();
							outStats[2] += lastPacketSize;
							outStats[3]++;
							break;
						// Data messages with a negative relative timecode are clamped to 0 rather
						// than dropped.
						case 15: // data
						case 18:
							if (firstPacketTC == -1)
							{
								createTS = 0;
								firstPacketTC = createAbsTS;
								if (sendOriginalTimecodes)
									firstPacketTC = 0;
							}
							else
							{
								createTS = createAbsTS - firstPacketTC;
								if (createTS < 0)
									createTS = 0;
							}

							objOut = objDataOut;
							lastTC = createTS;
							lastDataTC = createTS;
							lastPacketSize = dataPacket.getSize();
							outStats[4] += lastPacketSize;
							outStats[5]++;
							break;
						// Unknown types are logged and not sent, but their sequence number still
						// advances lastSeq.
						default:
							WMSLoggerFactory.getLogger(MediaStreamLivePlay.class).info(Base64.insert("", -49 - -7) + dataPacket.getType());
							break;
					}

					// keep track of data and running averages for
					// write optimization
					if (lastPacketSize > 0)
					{
						avgPacketSizeTotal -= avgPacketSizes[(int) (avgPacketSizeCount % avgPacketSizes.length)];
						avgPacketSizeTotal += lastPacketSize;
						avgPacketSizes[(int) (avgPacketSizeCount % avgPacketSizes.length)] = lastPacketSize;
						avgPacketSizeCount++;
					}

					// prepare the packet for sending
					if (objOut != null)
					{
						// send Play.Start
						if (!sentPlayStart)
						{
							if (sendPlayStop)
							{
								writeTotal += stream.getParent().sendPlayStop(os, createTS, stream.getParent().getName());
								sendPlayStop = false;
							}

							writeTotal += stream.getParent().sendLivePlayStart(os, stream.getParent().getName(), createTS, firstPacketTC); // send Play.Start
							sentPlayStart = true;
							sendPlayStop = true;
							stream.getParent().setSendPlayStopLogEvent(true);
							WMSLoggerFactory.putGlobalLogValue(FileChunk.split(14 - 37, ""), new Long(0));
							WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream.getParent(), FileChunk.split(55 * 19, ""), "", 200, stream.getParent().getName());
							stream.getParent().notifyActionPlay(stream.getParent().getName(), playStart, playLen, playTransition);
							objDataOut.setNew(true);
							objAudioOut.setNew(true);
							objVideoOut.setNew(true);
						}

						// After a switch, Play.Switch and fresh metadata for the new stream come
						// before its first packet.
						if (sendPlaySwitch)
						{
							sendPlaySwitch = false;
							writeTotal += stream.getParent().sendLivePlaySwitch(os, mss.getName(), createTS);

							IMediaStreamMetaDataProvider metaDataProvider = mss.getMetaDataProvider();
							List<AMFPacket> outList = new ArrayList<AMFPacket>();
							if (metaDataProvider != null)
								metaDataProvider.onStreamStart(outList, dataPacket.getAbsTimecode());
							if (outList.size() > 0)
							{
								for (AMFPacket sendPacket : outList)
								{
									writeTotal += packetOutput(os, stream.getParent(), sendPacket, createTS, objDataOut, workBuffer, sendChunkSize);
								}
							}
						}

						// send latency information in report back to the client
						if (currentTracker == null)
						{
							currentTracker = new LiveTracker();
							currentTracker.firstTC = createAbsTS;
						}
						currentTracker.lastTC = createAbsTS;

						// on the first send, start with metadata, codec config
						// and a key frame
						boolean sendConfigPacket = false;
						// The first send after a reset writes, in order, metadata behind a seek
						// notification, the video config, and the start key frame. Any queued
						// frames come next, then the packet itself.
						if (sendFirstKeyFrame)
						{
							// send metadata for first frame and sequence headers
							IMediaStreamMetaDataProvider metaDataProvider = mss.getMetaDataProvider();
							if (metaDataProvider != null)
							{
								List<AMFPacket> outList = new ArrayList<AMFPacket>();
								metaDataProvider.onStreamStart(outList, dataPacket.getAbsTimecode());
								if (outList.size() > 0)
								{
									// send seek notify
									Object body;
									AMFDataObj respAMFDataObj = null;
									ResponseFunction rf = null;
									rf = new ResponseFunction(stream.getParent().getClient(), stream.getParent().getRespAMFDataObj());
									rf.createSeekMessage(FileChunk.split(49 + 105, ""));
									rf.setSrc(stream.getParent().getSrc());
									rf.setType(18);
									rf.setTimecode(createTS);
									AMFDataObj bodyObj = new AMFDataObj();
									bodyObj.put(FileChunk.split(33 - -55, ""), new AMFDataItem(FileChunk.split(1179 / 185, "")));
									rf.addBody(bodyObj);
									writeTotal += rf.write(os, true, sendChunkSize);

									for (AMFPacket sendPacket : outList)
										writeTotal += packetOutput(os, stream.getParent(), sendPacket, createTS, objDataOut, workBuffer, sendChunkSize);
								}
							}

							// get the key frame to start with
							AMFPacket sendKeyFrame = null;
							// Uses the key frame chosen by the instant-on scan, otherwise the
							// source's latest key frame. Audio-only clients get none.
							if (firstSendKeyFrame == null)
							{
								sendKeyFrame = getLastKeyFrame(mss);
							}
							else
								sendKeyFrame = firstSendKeyFrame;

							// are we sending video? yes:no
							if (!receiveVideoFlag)
								sendKeyFrame = null;

							if (sendKeyFrame != null)
							{
								// send the video codec config
								if (sendFirstVideoFrame)
								{
									AMFPacket cfgVideoPacket = mss.getVideoCodecConfigPacket(sendKeyFrame.getAbsTimecode());
									if (cfgVideoPacket != null)
										writeTotal += packetOutput(os, stream.getParent(), cfgVideoPacket, createTS, objOut, workBuffer, sendChunkSize);
									sendFirstVideoFrame = false;
									sendConfigPacket = true;
								}

								// enhanced seek for cfg
								if (sendConfigPacket && isEnhancedSeekCapable)
								{
									AMFPacket seekPacket = getEnhanceSeekPacket(stream.getParent(), sendKeyFrame.getFirstByte(), true);
									writeTotal += packetOutput(os, stream.getParent(), seekPacket, createTS, objOut, workBuffer, sendChunkSize);
								}

								// send key frame
								outStats[2] += sendKeyFrame.getSize();
								outStats[3]++;
								writeTotal += packetOutput(os, stream.getParent(), sendKeyFrame, createTS, objVideoOut, workBuffer, sendChunkSize);
								objVideoOut.setNew(true);

								// send the video frames queued after the key frame
								if (isEnhancedSeekCapable)
								{
									int pos = (int) (sendKeyFrame.getSeq() - firstSeq + 1);
									if (sendKeyFrame == firstSendKeyFrame)
										waitForKeyFrame = false;

									if (sendKeyFrame == firstSendKeyFrame && pos >= 0 && pos < size)
									{
										int fcount = 0;
										for (int j = pos; j < i; j++)
										{
											AMFPacket pendingPacket = ((AMFPacket) playPackets.get(j));
											if (pendingPacket.getType() == 9 && FLVUtils.getFrameType(pendingPacket.getFirstByte()) != 3)
											{
												outStats[2] += pendingPacket.getSize();
												outStats[3]++;
												writeTotal += packetOutput(os, stream.getParent(), pendingPacket, createTS, objVideoOut, workBuffer, sendChunkSize);
												fcount++;
											}
										}
									}
								}

								if (sendConfigPacket && isEnhancedSeekCapable)
								{
									AMFPacket seekPacket = getEnhanceSeekPacket(stream.getParent(), sendKeyFrame.getFirstByte(), false);
									writeTotal += packetOutput(os, stream.getParent(), seekPacket, createTS, objOut, workBuffer, sendChunkSize);
								}

								sendConfigPacket = false;
							}
							// Trackers created before this one are ignored when estimating lag,
							// since they describe the previous start.
							trackerStartSeq = currentTracker.trackerSeq;
							sendFirstKeyFrame = false;
							lastReceiveAudio = receiveAudioFlag;
							lastReceiveVideo = receiveVideoFlag;
							lastReceiveVideoFPS = receiveVideoFPS;
						}
						else if (lastReceiveAudio != receiveAudioFlag)
						{
							if (receiveAudioFlag)
								writeTotal += stream.getParent().sendLivePlaySeek(os, stream.getParent().getName(), createTS);

							AMFPacket audioPacket = new AMFPacket(8, mss.getSrc(), 0);
							if (audioPacket != null)
							{
								outStats[0] += 0;
								outStats[1]++;
								writeTotal += packetOutput(os, stream.getParent(), audioPacket, createTS, objAudioOut, workBuffer, sendChunkSize);
							}
							lastReceiveAudio = receiveAudioFlag;
						}

						// send codec config before the first audio or video frame
						if (sendFirstAudioFrame || sendFirstVideoFrame)
						{
							if (type == 8 && sendFirstAudioFrame)
							{
								AMFPacket audioPacket = new AMFPacket(8, mss.getSrc(), 0);
								if (audioPacket != null)
								{
									outStats[0] += 0;
									outStats[1]++;
									writeTotal += packetOutput(os, stream.getParent(), audioPacket, createTS, objAudioOut, workBuffer, sendChunkSize);
									objAudioOut.setNew(true);
								}

								AMFPacket cfgAudioPacket = mss.getAudioCodecConfigPacket(dataPacket.getAbsTimecode());
								if (cfgAudioPacket != null)
									writeTotal += packetOutput(os, stream.getParent(), cfgAudioPacket, createTS, objAudioOut, workBuffer, sendChunkSize);
								sendFirstAudioFrame = false;
							}
							else if (type == 9 && sendFirstVideoFrame)
							{
								AMFPacket cfgVideoPacket = mss.getVideoCodecConfigPacket(dataPacket.getAbsTimecode());
								if (cfgVideoPacket != null)
									writeTotal += packetOutput(os, stream.getParent(), cfgVideoPacket, createTS, objVideoOut, workBuffer, sendChunkSize);
								sendFirstVideoFrame = false;
								sendConfigPacket = true;
							}
						}

						// Enhanced Seek changes
						if (sendConfigPacket && isEnhancedSeekCapable)
						{
							AMFPacket seekPacket = getEnhanceSeekPacket(stream.getParent(), dataPacket.getFirstByte(), true);
							writeTotal += packetOutput(os, stream.getParent(), seekPacket, createTS, objVideoOut, workBuffer, sendChunkSize);
						}

						// write the packet
						writeTotal += packetOutput(os, stream.getParent(), dataPacket, createTS, objOut, workBuffer, sendChunkSize);

						// Enhanced Seek changes
						if (sendConfigPacket && isEnhancedSeekCapable)
						{
							AMFPacket seekPacket = getEnhanceSeekPacket(stream.getParent(), dataPacket.getFirstByte(), false);
							writeTotal += packetOutput(os, stream.getParent(), seekPacket, createTS, objVideoOut, workBuffer, sendChunkSize);
						}

						sendConfigPacket = false;
					}
					lastPacketSeq = dataPacket.getSeq();

					// check for limit
					if (playLen > 0 && createTS >= Math.round(playLen))
					{
						if (stream.getParent().isSendPlayStopLogEvent())
						{
							stream.getParent().setSendPlayStopLogEvent(false);
							WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream.getParent(), Base64.insert("", 66 + 7), "", 200, stream.getParent().getName());
							stream.getParent().notifyActionStop();
						}

						// send status
						writeTotal += stream.getParent().sendPlayStatus(os, createTS, 2, 0.0, 0.0);

						// send Play.Stop
						writeTotal += stream.getParent().sendPlayStop(os, createTS, stream.getParent().getName());
						playlistEnd = true;
						break;
					}
				}

				// With a key-frame-only or no-video filter, the next pass must restart video on a
				// key frame.
				if (frameTypesToSend == 0 || frameTypesToSend == 1)
					waitForKeyFrame = true;

				// Only a pass that looked at packets moves lastSeq, so an empty or held-off pass
				// resumes from the same place.
				if (lastPacketSeq != -1)
					lastSeq = lastPacketSeq;
			}

			// The average is trusted only after more than 16 samples, e.g. a ring total of 3360
			// averages 420, which is below the default 500 and turns referenceWrite off.
			long recentAvgPacketSize = 0;
			if (avgPacketSizeCount > (avgPacketSizes.length * 2))
			{
				recentAvgPacketSize = avgPacketSizeTotal / avgPacketSizes.length;
				if (referenceWritePacketSizeThreshold > 0)
					referenceWrite = recentAvgPacketSize >= referenceWritePacketSizeThreshold;
			}

			// print
			if (isDebugLog)
			{
				long now = System.currentTimeMillis();
				long timeSinceLastPlay = lastSendTime == -1 ? 0 : now - lastSendTime;
				lastSendTime = now;
				WMSLoggerFactory.getLogger(LivePlayer.class).debug(FileChunk.split(490 / 119, "") + stream.getParent().getClientId() + FileChunk.split(59 * 21, "") + writeTotal + "" + recentAvgPacketSize + Base64.insert("", 123 - 118) + frameTypesToSend + FileChunk.split(-39 - 5, "") + timeSinceLastPlay + FileChunk.split(461 / 79, "") + tcOffset + Base64.insert("", -65 - -44)
						+ referenceWrite);
			}

			// send dataout
			if (currentTracker != null)
			{
				currentTracker.totalLen = writeTotal;
				lastSentLiveTracker = currentTracker;
				cwl.getPendingTracker().putInfo(trackerKey, currentTracker);
			}
		}
		return writeTotal;
	}

	/**
	 * playLen 0, set through setName, selects single key-frame mode; any other value plays
	 * continuously.
	 */
	@Override
	public int play(IMediaStream mss, OutputStream os, AMFObj objAudioOut, AMFObj objVideoOut, AMFObj objDataOut, long[] outStats)
	{
		if (playLen == 0)
			return playKeyFrame(mss, os, objAudioOut, objVideoOut, objDataOut, outStats);
		return playAll(mss, os, objAudioOut, objVideoOut, objDataOut, outStats);
	}

	/**
	 * Resolves the source stream by the parent's current name on each call, so a rename by a
	 * switch takes effect on the next call.
	 */
	@Override
	public int play(OutputStream os, AMFObj objAudioOut, AMFObj objVideoOut, AMFObj objDataOut, long[] outStats)
	{
		int totalStats = 0;
		if (!stream.getParent().isOpen())
			return 0;
		IMediaStream mss = stream.getParent().getStreams().getStream(stream.getParent().getName());
		if (mss != null)
		{
			totalStats += play(mss, os, objAudioOut, objVideoOut, objDataOut, outStats);
		}
		return totalStats;
	}

	@Override
	public boolean play(IMediaStream mss)
	{
		if (!stream.getParent().isOpen())
			return false;

		return true;
	}

	/**
	 * Sends stream-not-found at most once between resets, and returns whether the named source
	 * currently exists.
	 */
	@Override
	public boolean play()
	{
		IMediaStream sourceStream = stream.getParent().getStreams().getStream(stream.getParent().getName());

		// send stream not found once for live streams
		if (sourceStream == null && sendStreamNotFound)
			stream.getParent().sendStreamNotFound(stream.getParent().getName());

		sendStreamNotFound = false;
		return sourceStream != null;
	}

	@Override
	public void stopName(String streamName, String oldStreamName, String oldStreamNameExt, String oldStreamType, double transStart, double transLen, int transition)
	{
	}

	/**
	 * Reads the mapping flag from the stream type definition and, if it is set, maps the name
	 * through the media caster utilities. It then stores a pending switch, replacing any request
	 * not yet consumed.
	 */
	@Override
	public void switchName(String streamName, String oldStreamName, String oldStreamNameExt, String oldStreamType, double transStart, double transLen, int transition)
	{
		IMediaStream switchStream = stream.getParent();

		String streamType = stream.getParent().getStreamType();
		boolean mapStreamType = false;
		IApplicationInstance appInstance = switchStream.getStreams().getAppInstance();
		StreamItem si = appInstance.getVHost().getStreamTypes().getStreamDef(streamType);
		if (si != null)
			mapStreamType = si.getProperties().getPropertyBoolean(Base64.insert("", 55 * 37), mapStreamType);

		// if map stream type is set, map the name to the media caster name
		if (mapStreamType)
		{
			streamName = MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, switchStream.getClient(), streamName);
		}

		// set a switch
		liveSwitch.set(new LivePlayerSwitch(streamName, oldStreamName, transition));
	}

	// set the name and transformation of the play stream
	@Override
	public void setName(String streamName, String oldStreamName, String oldStreamNameExt, String oldStreamType, double transStart, double transLen, int transition)
	{
		this.playStart = transStart;
		this.playLen = transLen;
		this.playTransition = transition;
	}

	@Override
	public void pause(int position, long ts)
	{
	}

	@Override
	public void pauseRaw(int position, long ts)
	{
	}

	/**
	 * Like reset, but leaves lastSeq at -1, so the next pass starts from the buffer head or the
	 * instant-on point instead of after the newest packet.
	 */
	@Override
	public void resetNoLookup()
	{
		if (stream.getParent().isSendPlayStopLogEvent())
		{
			stream.getParent().setSendPlayStopLogEvent(false);
			WMSLoggerFactory.putGlobalLogValue(FileChunk.split(303 / 44, ""), new Long(lastTC));
			WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream.getParent(), FileChunk.split(1448 / 237, ""), "", 200, stream.getParent().getName());
			stream.getParent().notifyActionStop();
		}
		resetInternal(true, false);
	}

	/**
	 * Logs and notifies a stop only if a start armed it, then resets with lastSeq set to the
	 * newest buffered packet, so only packets arriving later are sent.
	 */
	@Override
	public void reset(boolean isPauseCheckedFlag)
	{
		if (stream.getParent().isSendPlayStopLogEvent())
		{
			stream.getParent().setSendPlayStopLogEvent(false);
			WMSLoggerFactory.putGlobalLogValue(FileChunk.split(-60 - 60, ""), new Long(lastTC));
			WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream.getParent(), FileChunk.split(22 - 55, ""), "", 200, stream.getParent().getName());
			stream.getParent().notifyActionStop();
		}
		resetInternal(isPauseCheckedFlag, true);
	}

	/**
	 * Returns playback flags, timecodes and trackers to their starting values under the lock and
	 * drops any pending switch. Configured properties, the packet-size average and the lock itself
	 * are kept.
	 */
	protected void resetInternal(boolean isPauseCheckedFlag, boolean setSeq)
	{
		synchronized (lock)
		{
			lastSeq = -1;
			lastAudioTC = -1;
			lastVideoTC = -1;
			lastDataTC = -1;
			lastTC = -1;
			sendFirstKeyFrame = true;
			firstPacketTC = -1;
			checkStreamProperties = true;
			sendFirstVideoFrame = true;
			sendFirstAudioFrame = true;
			sentPlayStart = false;
			lastSendTime = -1;
			waitForKeyFrame = true;
			lastTCOffset = 0;
			lastSentLiveTracker = null;
			trackerStartSeq = -1;
			trackerBufferTime = 0;
			lastReceiveAudio = true;
			lastReceiveVideo = true;
			lastReceiveVideoFPS = -1;
			playlistEnd = false;
			bufferEmptyOnce = false;
			sendStreamNotFound = true;
			waitForBufferFillStarTime = -1;
			liveSwitch.set(null);
			sendPlaySwitch = false;

			// With the source's newest packet at seq 500, lastSeq becomes 500 and the next pass
			// starts at 501.
			if (setSeq)
			{
				IMediaStream mss = stream.getParent().getStreams().getStream(stream.getParent().getName());
				if (mss != null)
				{
					AMFPacket packet = getLastPacket(mss);
					if (packet != null)
						lastSeq = packet.getSeq();
				}
			}
		}
	}

	@Override
	public void seek(int requestedPosition)
	{
	}

	@Override
	public double length()
	{
		return 0.0;
	}

	@Override
	public long size()
	{
		return 0;
	}

	/**
	 * Only the resume point is cleared, so the next pass starts from the buffer head or the
	 * instant-on point.
	 */
	@Override
	public void close()
	{
		synchronized (lock)
		{
			lastSeq = -1;
		}
	}

	@Override
	public void shutdown()
	{
	}

	@Override
	public void startPlay()
	{
	}
	
	@Override
	public void switchPlay()
	{
	}
	
	@Override
	public void interruptPlay()
	{
	}
	
	/**
	 * Stores the last relative timecode, clamped to at least 0, unless the global value is already
	 * set.
	 */
	@Override
	public void updateLoggingValues()
	{
		long iLastTC = lastTC;
		if (iLastTC < 0)
			iLastTC = 0;

		if (!WMSLoggerFactory.isGlobalLogValueSet(Base64.insert("", -43 - -8)))
			WMSLoggerFactory.putGlobalLogValue(Base64.insert("", 21 * 13), new Long(iLastTC));
	}
	
	/**
	 * Lag offset in milliseconds from the last pass with a valid tracker, or 0 when that pass had
	 * none.
	 */
	@Override
	public long getLastTimecodeOffset()
	{
		return lastTCOffset;
	}

	@Override
	public long getLastSentVideoTC()
	{
		return lastVideoTC;
	}

	@Override
	public long getLastSentAudioTC()
	{
		return lastAudioTC;
	}

	@Override
	public long getLastSentDataTC()
	{
		return lastDataTC;
	}

	@Override
	public void setBufferTime(int bufferTime)
	{
	}

	/**
	 * Returns the frame-type bitmask of the last pass that had a valid tracker, 7 meaning
	 * unfiltered.
	 */
	@Override
	public int getLastVideoFilter()
	{
		return lastTCFilter;
	}
}
