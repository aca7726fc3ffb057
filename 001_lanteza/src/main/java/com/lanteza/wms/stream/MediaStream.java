/*
 * Abstract base for one server-side media stream: it holds the stream's state (source id, name,
 * per-type packet sizes and timecodes, play and record flags, properties) and builds the AMF
 * status and control responses for play, seek, pause, stop and switch events. Each send method
 * fills a ResponseFunction tied to this stream's data channel and src. When no OutputStream is
 * given it appends the response to the client's response list; otherwise it writes it at the
 * client's chunk size and counts the bytes. Name changes, buffer time, close, shutdown and
 * repeating setup are passed on to the player delegate when one is set. Listeners, direct-send
 * messages, transcoders and DVR recorders are each guarded by their own lock, and init must run
 * first because the parent map is used throughout.
 */
package com.lanteza.wms.stream;

import com.lanteza.io.FileChunk;
import com.lanteza.util.AMFUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.ElapsedTimer;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataByteArray;
import com.lanteza.wms.amf.AMFDataContextSerialize;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.netconnection.INetConnection;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.response.ResponseFunctions;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.stream.livedvr.ILiveStreamDvrRecorder;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoder;

import java.io.File;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Subclasses must supply publish and trim. Many hooks here (packet start, flush, codec config
 * packets, publish codec ids) are empty or return null or -1, so a subclass overrides only the
 * ones it needs.
 */
public abstract class MediaStream extends MediaStreamBase implements IMediaStream
{
	public static final String BASE_STREAM_EXT = "";
	
	public static final String MP3_STREAM_EXT = "";
	public static final String ID3_STREAM_EXT = "";
	public static final String MP4_STREAM_EXT = "";
	public static final String SMIL_STREAM_EXT = "";
	
	/**
	 * Action codes accepted by sendControlBytes. There is no case for 2 there, so any code other
	 * than these four yields no bytes and a return of 0.
	 */
	public static final int SEND_CONTROL0 = 0;
	public static final int SEND_CONTROL1 = 1;
	public static final int SEND_CONTROL3 = 3;
	public static final int SEND_CONTROL4 = 4;
	public static final String STREAM_DEFAULTNAME="";
	/**
	 * Stream id within the client connection. Every status response is stamped with it through
	 * setSrc, and getUniqueStreamIdStr combines it with the client id.
	 */
	protected int src = 0;
	protected String name = STREAM_DEFAULTNAME;
	protected boolean isVideoBase = false;
	protected boolean isAudioBase = false;
	protected boolean isDataBase = false;
	/**
	 * Declared byte length of the packet now arriving for each media type. The matching
	 * audioBytes, videoBytes and dataBytes counters are measured against these to work out how
	 * much of the packet is still missing.
	 */
	protected int audioSize = 0;
	protected int videoSize = 0;
	protected int dataSize = 0;
	/**
	 * Latest timecode per media type. processSendDirectMessages stamps queued data with the larger
	 * of audioTC and videoTC.
	 */
	protected long audioTC = 0;
	protected long videoTC = 0;
	protected long dataTC = 0;
	protected long baseTC = 0;
	/**
	 * Message type for data packets. processSendDirectMessages sets it to 0xF for encoded (AMF3)
	 * messages and to 0x12 otherwise.
	 */
	protected int dataType = 0x12;
	/**
	 * Owning stream map, assigned in init. Name registration, broadcasting, app instance lookups,
	 * cache names and file mapping all dereference it, so those calls need init to have run.
	 */
	protected MediaStreamMap parent = null;
	protected IClient client = null;
	protected INetConnection netConnection = null;
	protected boolean isRecord = false;
	protected boolean isAppend = false;
	/**
	 * When false, setName and shutdown register and clear this stream's name in the parent map;
	 * play streams skip that and instead let length, size and logging defer to the player.
	 */
	protected boolean isPlay = false;
	protected boolean isClustered = false;
	/**
	 * Play window last passed to setName. The length default of -1.0 is also what the short
	 * setName overloads pass.
	 */
	protected double playStart = 0.0;
	protected double playLen = -1.0;
	protected String ext = FileChunk.split(598 / 126, "");
	protected int playTransition = 0;
	protected boolean isPlaying = true;
	protected boolean isOpen = false;
	protected int bufferTime = 0;
	/**
	 * Delegate that receives name switches, buffer time, close, shutdown and live repeating setup.
	 * Every such forward is skipped while it is null.
	 */
	protected IMediaStreamPlay player = null;
	protected WMSProperties properties = new WMSProperties();
	protected String streamType = Base64.insert("", 282 / 74);
	/**
	 * When non-null, createPlayParams adds speed, start timecode and direction to every play-start
	 * body.
	 */
	protected FastPlaySettings fastPlaySettings = null;
	/**
	 * The receive flags and video frame rate are read and written only inside synchronized(this),
	 * so readers see values set by other threads.
	 */
	protected boolean receiveAudio = true;
	protected boolean receiveVideo = true;
	protected int receiveVideoFPS = -1;
	/**
	 * Raw map from callback name to handler. registerCallback is the only writer here, and
	 * handleCallback casts each value back to IMediaStreamCallback.
	 */
	protected Map callbacks = new HashMap();
	/**
	 * HashSet, so adding the same listener twice keeps one entry and the notification order is not
	 * defined. All access goes through synchronized(actionListeners).
	 */
	protected Set<IMediaStreamActionNotify> actionListeners = new HashSet<IMediaStreamActionNotify>();
	protected IOPerformanceCounter mediaIOPerformance = new IOPerformanceCounter();
	/**
	 * Bytes received so far for the current packet of each type. The add methods reset a counter
	 * to 0 once it equals the declared size.
	 */
	protected int audioBytes = 0;
	protected int videoBytes = 0;
	protected int dataBytes = 0;
	/**
	 * Starts empty rather than null. updateLoggingValues calls length() on it, so it must stay
	 * non-null.
	 */
	protected String queryStr = "";
	/**
	 * Running timer whose milliseconds updateLoggingDuration converts to seconds.
	 */
	protected ElapsedTimer elapsedTime = new ElapsedTimer();
	protected boolean sendPlayStopLogEvent = false;
	protected boolean sendRecordStopLogEvent = false;
	protected boolean sendPublishStopLogEvent = false;
	
	protected IMediaStreamMetaDataProvider metaDataProvider = null;
	protected int headerSize = 0;
	protected RTPStream rtpStream = null;
	protected IHTTPStreamerSession httpStreamerSession=null;
	protected String liveStreamPacketizerList = null;
	protected String liveStreamTranscoderList = null;

	protected String liveStreamPacketizer = null;
	protected String liveStreamRepeater = null;

	/**
	 * One serialized function call waiting to be injected into the data channel. An encoding above
	 * 0 selects data type 0xF in processSendDirectMessages; 0 selects 0x12.
	 */
	class SendDirectMessage
	{
		byte[] bytes = null;
		int encoding = 0;
		
		public SendDirectMessage(byte[] bytes,int encoding) 
		{
			this.bytes = bytes;
			this.encoding = encoding;
		}
	}
	
	/**
	 * Created lazily on the first queued message and set back to null when drained, so null also
	 * means nothing is pending for isSendDirectMessages.
	 */
	protected List<SendDirectMessage> sendDirectMessages = null;
	protected Object sendDirectLock = new Object();
	
	protected boolean isMediaCasterPlay = true;
	protected boolean mergeOnMetadata = true;
	
	/**
	 * The transcoder and DVR maps are created lazily inside their locks and are only read or
	 * changed while holding them.
	 */
	protected Object transcoderLock = new Object();
	protected Map<String,ILiveStreamTranscoder> transcoderMap = null;
	protected Object dvrLock = new Object();
	protected Map<String,ILiveStreamDvrRecorder> dvrMap = null;
	protected boolean isTranscodeResult = false;
	protected long tss=0;
	
	protected String dvrRecorderList = null;
	protected String dvrRecorder = null;
	protected String dvrRepeater = null;
	/**
	 * initDvrRepeating forwards repeating setup to this player only when it is non-null.
	 */
	protected IMediaStreamPlay dvrPlayer = null;

	/**
	 * Hook invoked as the last step of close; empty here.
	 */
	protected void reset()
	{
	}
	
	/**
	 * Copies the given props into this stream's own WMSProperties, then the application instance's
	 * stream properties, when an app instance exists. streams must be non-null because
	 * getAppInstance is called on it directly.
	 */
	public void init(MediaStreamMap streams, int src, WMSProperties props)
	{
		parent = streams;
		this.src = src;
		WMSProperties.cloneProperties(props, properties);
		IApplicationInstance appInstance = streams.getAppInstance();
		if (appInstance != null)
			WMSProperties.cloneProperties(appInstance.getStreamProperties(), properties);
		// The append flag is read from a fixed property key, with the current isAppend as the
		// default, so it stays false unless the property says otherwise.
		isAppend = properties.getPropertyBoolean(FileChunk.split(51 * 49, ""), isAppend);
	}

	public int getBufferTime()
	{
		return bufferTime;
	}

	/**
	 * Stores the value locally and pushes it to the player if present, so both hold the same
	 * buffer time.
	 */
	public void setBufferTime(int bufferTime)
	{
		int oldValue = this.bufferTime;
		this.bufferTime = bufferTime;
		if (player != null)
			player.setBufferTime(bufferTime);
	}

	public boolean isPlaying()
	{
		return isPlaying;
	}
	
	public void setIsPlaying(boolean isPlaying)
	{
		this.isPlaying = isPlaying;
	}
	
	
	public int getAudioSize()
	{
		return audioSize;
	}
	
	public int getVideoSize()
	{
		return videoSize;
	}
	
	public int getDataSize()
	{
		return dataSize;
	}
	
	/**
	 * Empty hooks. processSendDirectMessages calls startDataPacket before feeding each queued
	 * payload, so a subclass can prepare per-packet state there.
	 */
	public void startAudioPacket()
	{
	}
	
	public void startVideoPacket()
	{
	}
	
	public void startDataPacket()
	{
	}
	
	/**
	 * Sets the expected packet size that addAudioData resets against and getAudioMissing subtracts
	 * from. The video and data setters work the same way.
	 */
	public void setAudioSize(int len)
	{
		audioSize = len;
	}
	
	public void setVideoSize(int len)
	{
		videoSize = len;
	}
	
	public void setDataSize(int len)
	{
		dataSize = len;
	}

	
	
	public int getSrc()
	{
		return src;
	}

	public void setSrc(int src)
	{
		this.src = src;
	}
	
	public String getName()
	{
		return name;
	}

	/**
	 * Delegates to the seven-argument setName with a null alternate name, a fixed extension, an
	 * empty query, start -2.0, length -1.0 and transition 1.
	 */
	public void setName(String name)
	{
		setName(name, null, Base64.insert("", 1120 / 222), "", -2.0, -1.0, 1);
	}
	
	public void setName(String name, String altName)
	{
		setName(name, null, altName, "", -2.0, -1.0, 1);
	}

	/**
	 * Changes only the field. Unlike setName it neither updates the parent map's registration nor
	 * informs the player.
	 */
	public void setJustName(String name)
	{
		this.name = name;
	}

	/**
	 * switchName and stopName change no local fields. They only forward to the player and do
	 * nothing without one.
	 */
	public void switchName(String name, String altName, String ext, String queryStr, double playStart, double playLen, int playTransition)
	{
		if (player != null)
		{
			player.switchName(name, altName, ext, queryStr, playStart, playLen, playTransition);
		}
	}

	public void stopName(String name, String altName, String ext, String queryStr, double playStart, double playLen, int playTransition)
	{
		if (player != null)
		{
			player.stopName(name, altName, ext, queryStr, playStart, playLen, playTransition);
		}
	}

	/**
	 * Non-play streams are registered in the parent map under the new name before the field
	 * changes, so parent must already be set. All play parameters are stored here even when no
	 * player exists.
	 */
	public void setName(String name, String altName, String ext, String queryStr, double playStart, double playLen, int playTransition)
	{
		if (!isPlay)
			parent.setStreamName(this, name);
		
		this.name = name;
		this.ext = ext;
		this.playStart = playStart;
		this.playLen = playLen;
		this.playTransition = playTransition;
		this.queryStr = queryStr;

		if (player != null)
		{
			player.setName(name, altName, ext, queryStr, playStart, playLen, playTransition);
		}
	}

	/**
	 * Order matters: the stream is first removed from the app instance's play-stream index, then
	 * the player is shut down and dropped, and last, for non-play streams, the name is cleared
	 * from the parent map. That last step dereferences parent without a check.
	 */
	public void shutdown()
	{
		if (parent != null)
		{
			IApplicationInstance appInstance = parent.getAppInstance();
			if (appInstance != null)
				appInstance.removePlayStreamByName(this);
		}
		if (player != null)
		{
			player.shutdown();
		}
		player = null;
		if(!isPlay)
			parent.clearStreamName(name, this);
	}
	
	public long getAudioTC()
	{
		return audioTC;
	}
	
	public void setAudioTC(long timecode)
	{
		audioTC = timecode;
	}
	/**
	 * isWrite true overwrites the timecode; false adds the value as a delta. For example, audioTC
	 * 1000 with (40, false) becomes 1040, while (40, true) sets it to 40. The data and video
	 * variants below follow the same rule.
	 */
	public void setAudioTC(long timecode, boolean isWrite)
	{
		if (isWrite)
			audioTC = timecode;
		else
			audioTC += timecode;
	}
	public int getDataType()
	{
		return dataType;
	}

	public void setDataType(int type)
	{
		dataType = type;
	}

	public long getDataTC()
	{
		return dataTC;
	}
	
	public void setDataTC(long timecode,boolean isWrite)
	{
		if (isWrite)
			dataTC = timecode;
		else
    		dataTC += timecode;
	}

	public void setDataTC(long timecode)
	{
		dataTC = timecode;
	}
	
	public long getVideoTC()
	{
		return videoTC;
	}
	
	public void setVideoTC(long timecode, boolean isWrite)
	{
		if (isWrite)
			videoTC = timecode;
		else
		videoTC += timecode;
	}

	public void setVideoTC(long timecode)
	{
		videoTC = timecode;
	}


	public boolean isRecord()
	{
		return isRecord;
	}
	
	public void setRecord(boolean isRecord)
	{
		this.isRecord = isRecord;
	}
	
	public boolean isPlay()
	{
		return isPlay;
	}
	
	public void setPlay(boolean isPlay)
	{
		this.isPlay = isPlay;
	}
	
	/**
	 * Reports idle unconditionally here; subclasses with work to do override it.
	 */
	public boolean idle()
	{
		return true;
	}
	
	public IClient getClient()
	{
		return client;
	}
	
	/**
	 * Returns -1 when no client is attached. Note that the send methods call getClient() directly
	 * and need a client.
	 */
	public int getClientId()
	{
		return client == null ? -1 : client.getClientId();
	}

	public void setClient(IClient client)
	{
		this.client = client;
	}
	
	public MediaStreamMap getStreams()
	{
		return parent;
	}
	
	/**
	 * Empty hook for subclasses, called once a packet is complete.
	 */
	public void packetComplete()
	{
		
	}
	
	public int sendPlayReset(String streamName)
	{
		return sendPlayReset(null, streamName);
	}

	/**
	 * Builds one status response with four entries: three fixed strings, the third wrapping
	 * streamName, plus the client id as a double. The response is appended to the client's
	 * response list when outputStream is null, so bytesSent stays 0. Otherwise it is written
	 * directly with the client's chunk size, which needs client to be a Client instance. Most send
	 * methods below follow this queue-or-write pattern.
	 */
	public int sendPlayReset(OutputStream outputStream, String streamName)
	{
		int bytesSent = 0;
		AMFDataObj amfParam = null;
		byte[] eob = null;
		ResponseFunctions rf = getClient().getRespFunctions();
		double clntId = getClient().getClientId();

			ResponseFunction resStatus = new ResponseFunction(this, getRespAMFDataObj());
			resStatus.createDefaultMessage(Base64.insert("", 33 * 29), 0.0);
			resStatus.setSrc(src);
			amfParam = new AMFDataObj();
			amfParam.put(FileChunk.split(82 - 15, ""), new AMFDataItem(FileChunk.split(-35 - -53, "")));
			amfParam.put(Base64.insert("", 64 + 6), new AMFDataItem(FileChunk.split(68 + 56, "")));
			amfParam.put(Base64.insert("", -32 + 108), new AMFDataItem(FileChunk.split(10 + 97, "") + streamName + ""));
			amfParam.put(FileChunk.split(124 + 123, ""), new AMFDataItem(clntId));
			resStatus.addBody(amfParam);

			if (outputStream == null)
				rf.add(resStatus);
			else
				bytesSent += resStatus.write(outputStream, true, ((Client) client).getSendChunkSize());
		
		return bytesSent;
	}

	/**
	 * Returns an empty byte array for both burst start and burst stop.
	 */
	public byte[] getBurstStartStop(boolean isBurstStart)
	{
		int burstType = isBurstStart ? 32 : 31;
		return new byte[] {};
	}

	// Queues or writes the control bytes for the given SEND_CONTROL action
	public int sendControlBytes(int action, OutputStream outputStream)
	{
		byte[] ba = null;
		int bytesSent = 0;

		switch (action)
		{
			case SEND_CONTROL0:
				ba = new byte[] {};
				break;
			case SEND_CONTROL1:
				ba = new byte[] {};
				break;
			case SEND_CONTROL3:
				ba = new byte[] {};
				break;
			case SEND_CONTROL4:
				ba = new byte[] {};
				break;
		}

		// Only the four SEND_CONTROL codes assign ba; any other action leaves it null, so nothing
		// is sent and 0 is returned.
		if (ba != null)
		{
			// Unlike the status responses, this ResponseFunction is built from the client rather
			// than from this stream and its data object.
			ResponseFunction resControl0 = new ResponseFunction(getClient());
			resControl0.addBytes(ba);

			// The queued path checks for a client and drops the bytes silently without one. The
			// direct path casts client to Client to get the chunk size.
			if (outputStream == null)
			{
				IClient client = getClient();
				if (client != null)
					client.getRespFunctions().add(resControl0);
			}
			else
			{
				bytesSent += resControl0.write(outputStream, ((Client) client).getSendChunkSize());
			}
		}
		return bytesSent;
	}

	public int sendStreamNotFound(String name)
	{
		return sendStreamNotFound(null, name);
	}

	/**
	 * Same queue-or-write pattern as sendPlayReset, with five entries: the third embeds the name
	 * between fixed text and the last holds the bare name. The direct write uses the two-argument
	 * form without a flag.
	 */
	public int sendStreamNotFound(OutputStream outputStream, String name)
	{
		int bytesSent = 0;
		AMFDataObj amfParam = null;
		byte[] eob = null;
		ResponseFunctions rf = getClient().getRespFunctions();
		double clientId = getClient().getClientId();
		{
			ResponseFunction resStatus = new ResponseFunction(this, getRespAMFDataObj());
			resStatus.createDefaultMessage(FileChunk.split(1062 / 183, ""), 0.0);
			resStatus.setSrc(src);
			
			amfParam = new AMFDataObj();
			amfParam.put(Base64.insert("", 121 + 32), new AMFDataItem(Base64.insert("", 19 * 39)));
			amfParam.put(FileChunk.split(-43 - 41, ""), new AMFDataItem(FileChunk.split(31 * 47, "")));
			amfParam.put(Base64.insert("", 36 - 10), new AMFDataItem(Base64.insert("", -11 - -18) + name + FileChunk.split(985 / 143, "")));
			amfParam.put(Base64.insert("", 11 + 83), new AMFDataItem(clientId));
			amfParam.put(Base64.insert("", 39 * 15), new AMFDataItem(name));
			resStatus.addBody(amfParam);

			if (outputStream == null)
				rf.add(resStatus);
			else
				bytesSent += resStatus.write(outputStream, ((Client) client).getSendChunkSize());

		}
		return bytesSent;
	}

	public int sendPlayStop(long dst, String streamName)
	{
		return sendPlayStop(null, dst, streamName);
	}
	
	/**
	 * @return bytes sent
	 */
	public int sendPlayStop(OutputStream outputStream, long dst, String streamName)
	{
		int bytesSent = 0;
		AMFDataObj amfParam = null;
		byte[] eob = null;
		ResponseFunctions rf = getClient().getRespFunctions();
		double clntId = getClient().getClientId();
		

		{
			bytesSent += sendControlBytes(SEND_CONTROL1, outputStream);

			ResponseFunction resStatus = new ResponseFunction(this, getRespAMFDataObj());
			resStatus.createDefaultMessage(FileChunk.split(95 - 61, ""), 0.0);
			resStatus.setSrc(src);
			if(dst>=0)
				resStatus.setTimecode(dst);  
			
			amfParam = new AMFDataObj();
			amfParam.put(FileChunk.split(43 * 11, ""), new AMFDataItem(Base64.insert("", 778 / 238)));
			amfParam.put(FileChunk.split(-54 - 22, ""), new AMFDataItem(Base64.insert("", -49 - 5)));
			amfParam.put(FileChunk.split(11 + 92, ""), new AMFDataItem(FileChunk.split(43 + 92, "") + streamName + ""));
			amfParam.put(FileChunk.split(37 * 41, ""), new AMFDataItem(clntId));
			amfParam.put(FileChunk.split(995 / 196, ""), new AMFDataItem(""));
			amfParam.put(FileChunk.split(53 * 43, ""), new AMFDataItem(streamName));
			
			resStatus.addBody(amfParam);
			if (outputStream == null)
				rf.add(resStatus);
			else
				bytesSent += resStatus.write(outputStream,dst>=0,((Client) client).getSendChunkSize());

		}
		return bytesSent;
	}
	
	 /**
	  * Builds the body shared by all play-start style messages: four fixed entries including the
	  * client id, then a fast-play flag. Speed, start timecode and direction are added only when
	  * fastPlaySettings is set. Example: multiplier 4.0, startTC 10000, offset 500 and direction
	  * -1 give speed 4.0, start 10500 and direction -1; without settings only the flag (false) is
	  * added.
	  */
	 private final AMFDataObj createPlayParams(String streamName) 
	 {
		 	double clntId = getClient().getClientId();

			AMFDataObj playParams = new AMFDataObj();
			playParams.put(FileChunk.split(1647 / 247, ""), new AMFDataItem(FileChunk.split(41 * 3, "")));
			playParams.put(FileChunk.split(39 * 11, ""), new AMFDataItem(Base64.insert("", 1039 / 192)));
			playParams.put(FileChunk.split(77 - 23, ""), new AMFDataItem(FileChunk.split(20 - -43, "") + streamName + ""));
			playParams.put(Base64.insert("", 69 - 39), new AMFDataItem(clntId));

			boolean isFastPlay = fastPlaySettings != null;
			double speed = fastPlaySettings == null ? 1.0 : fastPlaySettings.getMultiplier();
			long startTC = fastPlaySettings == null ? 0 : fastPlaySettings.getStartTC()+fastPlaySettings.getStartTCOffset();
			int direction = fastPlaySettings == null ? 1 : fastPlaySettings.getDirection();

			playParams.put(FileChunk.split(94 + 54, ""), new AMFDataItem(isFastPlay));
			if (isFastPlay)
			{
				playParams.put(Base64.insert("", 69 + 98), new AMFDataItem(speed));
				playParams.put(Base64.insert("", 66 + 43), new AMFDataItem(startTC));
				playParams.put(Base64.insert("", 967 / 167), new AMFDataItem(direction));
			}
		
			return playParams;
			 
	 }

	/**
	 * Both short overloads pass null actions, so the default seek status is built.
	 */
	public int sendPlaySeek(long start, long dst, String streamName)
	{
		return sendPlaySeek(null, start, dst, streamName, null);
	}

	public int sendPlaySeek(OutputStream outputStream, long start, long dst, String streamName)
	{
		return sendPlaySeek(outputStream, start, dst, streamName, null);
	}

	/**
	 * @return bytes sent
	 */
	public int sendPlaySeek(OutputStream outputStream, long start, long dst, String streamName, List<Integer> actions) 
	{
		int bytesSent = 0;
		AMFDataObj amfParam = null;
		ResponseFunctions rf = getClient().getRespFunctions();
		double clntId = getClient().getClientId();
		{
			
			bytesSent+= sendControlBytes(SEND_CONTROL1, outputStream);
			bytesSent+= sendControlBytes(SEND_CONTROL4, outputStream);
			bytesSent+= sendControlBytes(SEND_CONTROL0, outputStream);

			ResponseFunction resSeek = null; 
			if(actions!=null)
			{
				sendPlayActions(actions,outputStream,dst,start);
			}
			else
			{
				resSeek = new ResponseFunction(this, getRespAMFDataObj());
				resSeek.createDefaultMessage(FileChunk.split(21 * 23, ""), 0.0);
				resSeek.setSrc(src);
				resSeek.setTimecode( dst);

				amfParam = new AMFDataObj();
				amfParam.put(FileChunk.split(57 - -26, ""), new AMFDataItem(FileChunk.split(114 + 46, "")));
				amfParam.put(Base64.insert("", 850 / 148), new AMFDataItem(FileChunk.split(564 / 111, "")));
				amfParam.put(FileChunk.split(31 * 7, ""), new AMFDataItem(Base64.insert("", 59 * 3) + start + Base64.insert("", 80 - 5) + src + Base64.insert("", 43 * 61)));
				amfParam.put(FileChunk.split(9 * 57, ""), new AMFDataItem(streamName));
				amfParam.put(Base64.insert("", 245 / 41), new AMFDataItem(clntId));

				resSeek.addBody(amfParam);

				if (outputStream == null)
					rf.add(resSeek);
				else
					bytesSent += resSeek.write(outputStream,true, ((Client) client).getSendChunkSize());
			}
			// The play-start message is sent on both branches and carries no explicit timecode.
			resSeek = new ResponseFunction(this, getRespAMFDataObj());
			resSeek.createDefaultMessage(FileChunk.split(13 * 37, ""), 0.0);
			resSeek.setSrc(src);
			amfParam = createPlayParams(streamName);
			resSeek.addBody(amfParam);
			if (outputStream == null)
				rf.add(resSeek);
			else
				bytesSent += resSeek.write(outputStream, ((Client) client).getSendChunkSize());
			
			// createPlayStatusFunction returns null for clients not flagged at the required Flash
			// version, and in that case nothing more is sent.
			resSeek = createPlayStatusFunction();
			if(resSeek!=null)
				if (outputStream == null)
					rf.add(resSeek);
				else
					bytesSent += resSeek.write(outputStream, ((Client) client).getSendChunkSize());

			}
		return bytesSent;
	}
	
	/**
	 * Queues a plain start with isPlaySeek false, so control codes 4 and 0 are sent.
	 */
	public int sendPlayStart(String streamName, long dst)
	{
		return sendPlayStart(null, streamName, false, dst, null);
	}

	/**
	 * Makes the same call as sendPlayStart(streamName, dst). Like the next overload, it reaches
	 * the six-argument form with isPlaySwitch false.
	 */
	public int sendPlaySwitch(String streamName, long dst)
	{
		return sendPlayStart(null, streamName, false, dst, null);
	}

	public int sendPlaySwitch(OutputStream outputStream, String streamName, boolean isPlaySeek, long dst)
	{
		return sendPlayStart(outputStream, streamName, isPlaySeek, dst, null);
	}

	public int sendPlayStart(OutputStream outputStream, String streamName, boolean isPlaySeek, long dst)
	{
		return sendPlayStart(outputStream, streamName, isPlaySeek, dst, null);
	}
	
	public int sendPlayStart(OutputStream outputStream, String streamName, boolean isPlaySeek, long dst, List<Integer> actions)
	{
		return sendPlayStart(outputStream, streamName, isPlaySeek, false, dst, actions);
	}

	/**
	 * @return bytes sent
	 */
	public int sendPlayStart(
			OutputStream outputStream, 
			String streamName, 
			boolean isPlaySeek, 
			boolean isPlaySwitch, 
			long dst, 
			List<Integer> actions) 
	{
		int bytesSent = 0;
		AMFDataObj amfParam = null;
		ResponseFunctions rf = getClient().getRespFunctions();
		double clntId = getClient().getClientId();

		if (isPlaySeek)
			bytesSent += sendControlBytes(SEND_CONTROL1, outputStream);
		
		if (!isPlaySwitch)
			bytesSent += sendControlBytes(SEND_CONTROL4, outputStream);
		
		if (!isPlaySeek)
			bytesSent += sendControlBytes(SEND_CONTROL0, outputStream);

		// When actions are given they are replayed before the start message, using dst as both the
		// timecode and the seek start.
		if(actions!=null)
			sendPlayActions(actions,outputStream,dst,dst);
		
		ResponseFunction resStart = new ResponseFunction(this, getRespAMFDataObj());
		resStart.createDefaultMessage(Base64.insert("", -7 - -37), 0.0);
		resStart.setSrc(src);

		amfParam = createPlayParams(streamName);
		resStart.addBody(amfParam);

		if (outputStream == null)
			rf.add(resStart);
		else
		{
			
			bytesSent += resStart.write(outputStream, ((Client) client).getSendChunkSize());
		}
		
		resStart = createPlayStatusFunction();
		if(resStart!=null)
			if (outputStream == null)
				rf.add(resStart);
			else
				bytesSent += resStart.write(outputStream, ((Client) client).getSendChunkSize());

		return bytesSent;
	}
	
	// Returns null when the client is not flagged as Flash version 9.0.115 or later
	private final ResponseFunction createPlayStatusFunction()
	{
		boolean isFlashVer901 = true;
		if (client != null)
			isFlashVer901 = client.isFlashVersion90115();
		ResponseFunction resStart = null;
		if (isFlashVer901)
		{
			// capabilities[2] and capabilities[3] are the audio and video sample access results
			// from getAccess. They become the two body items of this data message of type 0x12.
			boolean[] capabilities = getAccess(client, name);
			resStart = new ResponseFunction(this, getRespAMFDataObj());
			resStart.createPlayStatusMessage(Base64.insert("", -30 - 36));
			resStart.setSrc(src);
			resStart.setType(0x12);
			resStart.addBody(new AMFDataItem(capabilities[2]));
			resStart.addBody(new AMFDataItem(capabilities[3]));
		}
		return resStart;
	}
	
	/**
	 * Sends control 0, then a status response stamped dstTC. Next comes a play-start body from
	 * createPlayParams, extended with dstLen as text and also stamped dstTC. The optional play
	 * status goes last. Both timed messages are written with flag true.
	 */
	public int sendLivePlayStart(OutputStream outputStream, String streamName, long dstTC, long dstLen)
	{
		int bytesSent = 0;
		AMFDataObj amfParam = null;
		ResponseFunctions rf = getClient().getRespFunctions();
		double clntId = getClient().getClientId();
		{
			bytesSent += sendControlBytes(SEND_CONTROL0, outputStream);

			ResponseFunction resStart = new ResponseFunction(this, getRespAMFDataObj());
			resStart.createDefaultMessage(Base64.insert("", 397 / 126), 0.0);
			resStart.setSrc(src);
			resStart.setTimecode(dstTC);  

			amfParam = new AMFDataObj();
			amfParam.put(FileChunk.split(72 + 92, ""), new AMFDataItem(FileChunk.split(111 - 49, "")));
			amfParam.put(Base64.insert("", 756 / 180), new AMFDataItem(Base64.insert("", 7 * 33)));
			amfParam.put(Base64.insert("", 86 + 88), new AMFDataItem(FileChunk.split(735 / 163, "") + streamName + ""));
			amfParam.put(Base64.insert("", 45 - -36), new AMFDataItem(clntId));
			resStart.addBody(amfParam);

			if (outputStream == null)
				rf.add(resStart);
			else
				bytesSent += resStart.write(outputStream, true, ((Client) client).getSendChunkSize());

			resStart = new ResponseFunction(this, getRespAMFDataObj());
			resStart.createDefaultMessage(Base64.insert("", 9 + 20), 0.0);
			resStart.setSrc(src);
			
			amfParam = createPlayParams(streamName);
			// dstLen is stored as a string, not as a number, in the play params.
			amfParam.put(Base64.insert("", -56 - -57), new AMFDataItem(dstLen + ""));
			resStart.addBody(amfParam);
			resStart.setTimecode( dstTC);

			if (outputStream == null)
				rf.add(resStart);
			else
				bytesSent += resStart.write(outputStream, true, ((Client) client).getSendChunkSize());
			
			resStart = createPlayStatusFunction();
			if(resStart!=null)
				if (outputStream == null)
					rf.add(resStart);
				else
					bytesSent += resStart.write(outputStream, ((Client) client).getSendChunkSize());
			

		}
		return bytesSent;
	}

	/**
	 * Sends no control bytes. It emits a status response stamped dstSrc with six entries that name
	 * the stream twice, then a play-status message of type 0x12 whose body is the play params plus
	 * one fixed entry, then the optional play status.
	 */
	public int sendVODPlaySwitch(OutputStream outputStream, String streamName, long dstSrc)
	{
		int bytesSent = 0;
		AMFDataObj amfParam = null;
		ResponseFunctions rf = getClient().getRespFunctions();
		double clntId = getClient().getClientId();
		{
			
			ResponseFunction resStart = new ResponseFunction(this, getRespAMFDataObj());
			resStart.createDefaultMessage(Base64.insert("", 71 + 7), 0.0);
			resStart.setSrc(src);
			resStart.setTimecode(dstSrc);  

			amfParam = new AMFDataObj();
			amfParam.put(FileChunk.split(62 + 75, ""), new AMFDataItem(Base64.insert("", 145 / 44)));
			amfParam.put(FileChunk.split(437 / 128, ""), new AMFDataItem(FileChunk.split(90 + 54, "")));
			amfParam.put(Base64.insert("", 23 * 33), new AMFDataItem(FileChunk.split(26 + 64, "") + streamName + ""));
			amfParam.put(Base64.insert("", 51 * 23), new AMFDataItem(streamName));
			amfParam.put(Base64.insert("", 63 * 11), new AMFDataItem(Base64.insert("", 632 / 164)));
			amfParam.put(Base64.insert("", 261 / 69), new AMFDataItem(clntId));

			resStart.addBody(amfParam);

			if (outputStream == null)
				rf.add(resStart);
			else
				bytesSent += resStart.write(outputStream,true, ((Client) client).getSendChunkSize());

			resStart = new ResponseFunction(this, getRespAMFDataObj());
			resStart.createPlayStatusMessage(FileChunk.split(61 * 33, ""));
			resStart.setSrc(src);
			amfParam = createPlayParams(streamName);
			amfParam.put(FileChunk.split(-20 - 18, ""), new AMFDataItem(Base64.insert("", 11 * 43)));
			resStart.addBody(amfParam);
			resStart.setTimecode( dstSrc);
			resStart.setType(0x12);

			if (outputStream == null)
				rf.add(resStart);
			else
				bytesSent += resStart.write(outputStream,true, ((Client) client).getSendChunkSize());
			
			resStart = createPlayStatusFunction();
			if(resStart!=null)
				if (outputStream == null)
					rf.add(resStart);
				else
					bytesSent += resStart.write(outputStream, ((Client) client).getSendChunkSize());
			
			

		}
		return bytesSent;
	}

	/**
	 * Same shape as sendVODPlaySwitch, with dstTC as the timecode of both messages; only the fixed
	 * strings differ.
	 */
	public int sendLivePlaySwitch(OutputStream outputStream, String streamName, long dstTC)
	{
				int bytesSent = 0;
				AMFDataObj amfParam = null;
				ResponseFunctions rf = getClient().getRespFunctions();
				double clntId = getClient().getClientId();
				{
					ResponseFunction resStart = new ResponseFunction(this, getRespAMFDataObj());
					resStart.createDefaultMessage(Base64.insert("", -9 - -20), 0.0);
					resStart.setSrc(src);
					resStart.setTimecode( dstTC);  

					amfParam = new AMFDataObj();
					amfParam.put(Base64.insert("", -25 + 73), new AMFDataItem(FileChunk.split(27 * 11, "")));
					amfParam.put(FileChunk.split(9 * 55, ""), new AMFDataItem(Base64.insert("", 51 - -34)));
					amfParam.put(FileChunk.split(-34 - -15, ""), new AMFDataItem(FileChunk.split(49 * 51, "") + streamName + ""));
					amfParam.put(Base64.insert("", 39 * 47), new AMFDataItem(streamName));
					amfParam.put(Base64.insert("", -36 - 37), new AMFDataItem(Base64.insert("", 651 / 127)));
					amfParam.put(FileChunk.split(-39 - 57, ""), new AMFDataItem(clntId));
					resStart.addBody(amfParam);

					if (outputStream == null)
						rf.add(resStart);
					else
						bytesSent += resStart.write(outputStream,true, ((Client) client).getSendChunkSize());

					resStart = new ResponseFunction(this, getRespAMFDataObj());
					resStart.createPlayStatusMessage(FileChunk.split(47 - 39, ""));
					resStart.setSrc(src);
					amfParam = createPlayParams(streamName);
					amfParam.put(Base64.insert("", 39 + 79), new AMFDataItem(Base64.insert("", 65 + 64)));
					resStart.addBody(amfParam);
					resStart.setTimecode( dstTC);
					resStart.setType(0x12);

					if (outputStream == null)
						rf.add(resStart);
					else
						bytesSent += resStart.write(outputStream,true, ((Client) client).getSendChunkSize());
					
					resStart = createPlayStatusFunction();
					if(resStart!=null)
						if (outputStream == null)
							rf.add(resStart);
						else
							bytesSent += resStart.write(outputStream, ((Client) client).getSendChunkSize());
					
					

				}
				return bytesSent;
	}

/**
 * Sends control 0, then a status response stamped dstTC whose description embeds the fixed value r
 * and src, then the play params for name, also stamped dstTC, then the optional play status.
 */
public int sendLivePlaySeek(OutputStream outputStream, String name, long dstTC)
	 {
int r= -1000;
			int bytesSent = 0;
			AMFDataObj amfParam = null;
			ResponseFunctions rf = getClient().getRespFunctions();
			double clntId = getClient().getClientId();
			{
				bytesSent += sendControlBytes(SEND_CONTROL0, outputStream);

				ResponseFunction resStart = new ResponseFunction(this, getRespAMFDataObj());
				resStart.createDefaultMessage(FileChunk.split(27 - -16, ""), 0.0);
				resStart.setSrc(src);
				resStart.setTimecode( dstTC);  

				amfParam = new AMFDataObj();
				amfParam.put(Base64.insert("", 45 * 61), new AMFDataItem(Base64.insert("", 520 / 144)));
				amfParam.put(FileChunk.split(46 - -24, ""), new AMFDataItem(FileChunk.split(-17 - -54, "")));
				amfParam.put(FileChunk.split(1286 / 224, ""), new AMFDataItem(FileChunk.split(698 / 143, "") + r + FileChunk.split(1337 / 210, "") + src + FileChunk.split(49 - 35, "")));
				amfParam.put(Base64.insert("", 116 + 108), new AMFDataItem(clntId));

				resStart.addBody(amfParam);

				if (outputStream == null)
					rf.add(resStart);
				else
					bytesSent += resStart.write(outputStream,true, ((Client) client).getSendChunkSize());

				ResponseFunction resplay = new ResponseFunction(this, getRespAMFDataObj());
				resplay.createDefaultMessage(FileChunk.split(29 - 20, ""), 0.0);
				resplay.setSrc(src);

				resplay.setTimecode( dstTC);
				resplay.addBody(createPlayParams(name));
				if (outputStream == null)
					rf.add(resplay);
				else
					bytesSent += resplay.write(outputStream,true, ((Client) client).getSendChunkSize());

				resplay = createPlayStatusFunction();
				if(resplay!=null)
					if(outputStream==null)
						rf.add(resplay);
					else
						bytesSent+=resplay.write(outputStream, ((Client) client).getSendChunkSize());

			}
			return bytesSent;
	}
	
	public int sendPlayStatus(long dst,int type,double seekPositionSecond,double durationSeconds)
	{
		return sendPlayStatus(null,dst,type,seekPositionSecond,durationSeconds);
	}
	/**
	 * Types 2 and 3 send control 1 first. The event code starts at a default and is replaced for
	 * types 1, 2 and 3; any other type keeps the default. The body carries that code plus the seek
	 * position and duration in seconds, stamped dst and written with flag true.
	 */
	public int sendPlayStatus(OutputStream outputStream,long dst,int type,double seekPositionSecond,double durationSeconds) 
	{		
		
		int bytesSent= 0;
		ResponseFunctions rf = getClient().getRespFunctions();
		if(type==3 || type==2)
			bytesSent += sendControlBytes(SEND_CONTROL1, outputStream);
		ResponseFunction resStatus = new ResponseFunction(this, getRespAMFDataObj());
		resStatus.createPlayStatusMessage(Base64.insert("", 19 * 49)); 
		resStatus.setType(0x12);
		resStatus.setTimecode( dst);
		resStatus.setSrc(src);	
		String eventCode=FileChunk.split(157 / 50, "");
			
		switch(type)
		{
			case 1:  
				eventCode=Base64.insert("", 644 / 189);
				break;
			case 2:
				eventCode=FileChunk.split(1545 / 240, "");
				break;
			case 3:
				eventCode=Base64.insert("", 115 - 4);
		}

		AMFDataObj amfParam21 = new AMFDataObj();
		amfParam21.put(FileChunk.split(63 * 35, ""), new AMFDataItem(Base64.insert("", 3 * 47)));
 
		amfParam21.put(FileChunk.split(2 + 83, ""), new AMFDataItem(eventCode));
		amfParam21.put(Base64.insert("", 24 - 29), new AMFDataItem(seekPositionSecond));
		amfParam21.put(FileChunk.split(1325 / 229, ""), new AMFDataItem(durationSeconds));
		resStatus.addBody(amfParam21);

		if (outputStream == null)
			rf.add(resStatus);
		else
			bytesSent += resStatus.write(outputStream, true, ((Client) client).getSendChunkSize()); 
		
		return bytesSent;
	}
	
	public int sendPauseNotify(long dst, String streamName)
	{
		return sendPauseNotify(null, dst, streamName);
	}

	/**
	 * @return bytes sent
	 */
	public int sendPauseNotify(OutputStream outputStream, long dst, String streamName)
	{
		int bytesSent = 0;
		AMFDataObj amfParam = null;
		ResponseFunctions rf = getClient().getRespFunctions();
		double clntId = getClient().getClientId();

		{
			bytesSent += sendControlBytes(SEND_CONTROL1, outputStream);

			ResponseFunction resStart = new ResponseFunction(this, getRespAMFDataObj());
			resStart.createDefaultMessage(FileChunk.split(671 / 111, ""), 0.0);
			resStart.setSrc(src);

			amfParam = new AMFDataObj();
			amfParam.put(FileChunk.split(-58 - 5, ""), new AMFDataItem(FileChunk.split(49 * 11, "")));
			amfParam.put(FileChunk.split(51 * 61, ""), new AMFDataItem(FileChunk.split(16 + 61, "")));
			amfParam.put(Base64.insert("", 103 + 59), new AMFDataItem(Base64.insert("", 11 - -32) + streamName + ""));
			amfParam.put(Base64.insert("", 407 / 77), new AMFDataItem(streamName));
			amfParam.put(FileChunk.split(27 * 47, ""), new AMFDataItem(clntId));
			resStart.addBody(amfParam);

			if (outputStream == null)
				rf.add(resStart);
			else
				bytesSent += resStart.write(outputStream, ((Client) client).getSendChunkSize());

		}
		return bytesSent;
	}

	public int sendUnpauseNotify(long dst, String streamName)
	{
		return sendUnpauseNotify(null, dst, streamName, null);
	}

	public int sendUnpauseNotify(OutputStream outputStream, long dst, String streamName)
	{
		return sendUnpauseNotify(outputStream, dst, streamName, null);	
	}
	
	/**
	 * Sends controls 4 then 0. Next come either the actions (dst used as both timecode and start)
	 * or a default status stamped dst. The tail is the same as in sendPlaySeek: the play params,
	 * then the optional play status.
	 */
	public int sendUnpauseNotify(OutputStream outputStream, long dst, String streamName, List<Integer> actions) 
	{
		int bytesSent = 0;
		AMFDataObj amfParam = null;
		ResponseFunctions rf = getClient().getRespFunctions();
		double clntId = getClient().getClientId();
		{
			bytesSent += sendControlBytes(SEND_CONTROL4, outputStream);
			bytesSent += sendControlBytes(SEND_CONTROL0, outputStream);
			
			if(actions!=null)
			{
				
				sendPlayActions(actions,outputStream,dst,dst);
			}
			else
			{
			
				ResponseFunction resStart = new ResponseFunction(this, getRespAMFDataObj());
				resStart.createDefaultMessage(Base64.insert("", 50 + 89), 0.0);
				resStart.setSrc(src);
				resStart.setTimecode( dst);  
	
				amfParam = new AMFDataObj();
				amfParam.put(FileChunk.split(243 / 74, ""), new AMFDataItem(Base64.insert("", 11 * 53)));
				amfParam.put(FileChunk.split(37 * 53, ""), new AMFDataItem(Base64.insert("", 83 + 35)));
				amfParam.put(Base64.insert("", 3 - 5), new AMFDataItem(Base64.insert("", 22 + 23) + streamName + ""));
				amfParam.put(FileChunk.split(39 * 39, ""), new AMFDataItem(streamName));
				amfParam.put(FileChunk.split(-27 - 28, ""), new AMFDataItem(clntId));
				resStart.addBody(amfParam);
				
				if (outputStream == null)
					rf.add(resStart);
				else
					bytesSent += resStart.write(outputStream, true, ((Client) client).getSendChunkSize());
			}
			
			ResponseFunction resStart = new ResponseFunction(this, getRespAMFDataObj());
			resStart.createDefaultMessage(FileChunk.split(22 - 31, ""), 0.0);
			resStart.setSrc(src);
			
			AMFDataObj amfParam2 = createPlayParams(streamName);
			resStart.addBody(amfParam2);
			
			if (outputStream == null)
				rf.add(resStart);
			else
				bytesSent += resStart.write(outputStream,((Client) client).getSendChunkSize());
			
			resStart = createPlayStatusFunction();
			if(resStart!=null)
				if (outputStream == null)
					rf.add(resStart);
				else
					bytesSent += resStart.write(outputStream, ((Client) client).getSendChunkSize());
			
		}
		return bytesSent;
	}
	
	/**
	 * Emits one status message per list entry, in list order. Action 1 builds a seek-style status
	 * whose description embeds start and src; action 2 builds another fixed status. Both are
	 * stamped dst and use this stream's current name field, not any stream name the caller passed.
	 * Other codes are skipped. Returns the bytes written directly, or 0 when queuing.
	 */
	private final int sendPlayActions(List<Integer> actions,OutputStream outputStream,long dst,long start)
	{
		int bytesSent=0;
		ResponseFunctions rf = getClient().getRespFunctions();
		double clientId=getClient().getClientId();
		AMFDataObj amfParam = null;
		for (int action : actions) 
		{
			switch (action) 
			{
				case 1:
					ResponseFunction resStart = new ResponseFunction(this,getRespAMFDataObj());
					resStart.createDefaultMessage(Base64.insert("", 29 * 31), 0.0);
					resStart.setSrc(src);
					resStart.setTimecode( dst);
					
					amfParam = new AMFDataObj();
					amfParam.put(Base64.insert("", -35 - 52), new AMFDataItem(FileChunk.split(113 + 94, "")));
					amfParam.put(Base64.insert("", -54 - 36), new AMFDataItem(Base64.insert("", 662 / 164)));
					amfParam.put(Base64.insert("", 41 * 33), new AMFDataItem(Base64.insert("", 74 - 9) + start + FileChunk.split(140 / 31, "") + src + FileChunk.split(-43 - 18, "")));
					amfParam.put(Base64.insert("", 1238 / 177), new AMFDataItem(name));
					amfParam.put(FileChunk.split(53 * 29, ""), new AMFDataItem(clientId));
					
					resStart.addBody(amfParam);
					if (outputStream == null)
						rf.add(resStart);
					else
					bytesSent+= resStart.write(outputStream,true, ((Client) client).getSendChunkSize());
					break;
				case 2:
					resStart = new ResponseFunction(this, getRespAMFDataObj());
					resStart.createDefaultMessage(FileChunk.split(45 * 5, ""), 0.0);
					resStart.setSrc(src);
					resStart.setTimecode( dst);  
					
					amfParam = new AMFDataObj();
					amfParam.put(Base64.insert("", 57 * 31), new AMFDataItem(FileChunk.split(52 - 47, "")));
					amfParam.put(FileChunk.split(54 + 20, ""), new AMFDataItem(Base64.insert("", 26 + 118)));
					amfParam.put(Base64.insert("", 121 + 4), new AMFDataItem(Base64.insert("", 55 - -60) + name + ""));
					amfParam.put(FileChunk.split(993 / 218, ""), new AMFDataItem(name));
					amfParam.put(FileChunk.split(746 / 108, ""), new AMFDataItem(clientId));
					resStart.addBody(amfParam);
					if (outputStream == null)
						rf.add(resStart);
					else
					bytesSent+= resStart.write(outputStream,true, ((Client) client).getSendChunkSize());
					break;
			}
		}
		return bytesSent;
	}

	public boolean isAppend()
	{
		return isAppend;
	}
	
	public void setAppend(boolean isAppend)
	{
		this.isAppend = isAppend;
	}

	public void setPlayer(IMediaStreamPlay player)
	{
		this.player = player;
	}
	
	public IMediaStreamPlay getPlayer()
	{
		return player;
	}

	
	/**
	 * Bytes still expected for the current packet. Example: size 500 with 200 received gives 300.
	 * Once the packet completes the counter resets to 0, so the result equals the full size again.
	 */
	public int getAudioMissing()
	{
		return getAudioSize()-audioBytes;
	}
	
	public int getVideoMissing()
	{
		return getVideoSize()-videoBytes;
	}
	
	public int getDataMissing()
	{
		return getDataSize()-dataBytes;
	}


	/**
	 * Only counts bytes; the data is not stored here. The reset needs equality, so chunks must add
	 * up exactly to the declared size. For example, 300 then 200 against size 500 resets to 0.
	 */
	public void addVideoData(byte[] data, int offset, int length)
	{
		videoBytes += length;
		if (videoBytes==getVideoSize())
			videoBytes = 0;
	}

	public void addAudioData(byte[] data, int offset, int length)
	{
		audioBytes += length;
		if (audioBytes==getAudioSize())
			audioBytes = 0;
	}

	public void addDataData(byte[] data, int offset, int length)
	{
		dataBytes += length;
		if (dataBytes==getDataSize())
			dataBytes = 0;
	}
	
	public WMSProperties getProperties()
	{
		return properties;
	}
	
	/**
	 * Base implementations return null or -1; subclasses that buffer packets override them.
	 */
	public List<AMFPacket> getPlayPackets()
	{
		return null;
	}

	public AMFPacket getLastKeyFrame()
	{
		return null;
	}
	
	public AMFPacket getLastPacket()
	{
		return null;
	}
	
	public long getMaxTimecode()
	{
		return -1;
	}

	public String getStreamType()
	{
		return streamType;
	}

	public void setStreamType(String streamType)
	{
		this.streamType = streamType;
	}
	
	/**
	 * The AMF3 variants force encoding 3. The plain variants let getSendEncoding choose 3 or 0
	 * from the parameter types.
	 */
	public void sendDirectAMF3(String function, Object... params)
	{
		sendDirectInternal(function, AMFUtils.convertParams(params), 3);
	}
	
	public void sendDirect(String function, Object... params)
	{
		sendDirectInternal(function, AMFUtils.convertParams(params));
	}
	
	public void sendDirectAMF3(String function)
	{
		sendDirectInternal(function, null, 3);
	}

	public void sendDirect(String function)
	{
		sendDirectInternal(function, null);
	}
		
	public void sendDirectInternal(String function, AMFData[] params)
	{
		sendDirectInternal(function, params, getSendEncoding(params));
	}
	
	/**
	 * Serializes the function name followed by params into one AMF list. A positive format adds a
	 * single zero end byte and sets the target encoding. The bytes are queued rather than written,
	 * and then doIdle is called on the client, which must be a Client.
	 */
	public void sendDirectInternal(String function, AMFData[] params, int msgFormat)
	{
		AMFDataList list = new AMFDataList();
		list.add(new AMFDataItem(function));
		if (params != null)
		{
			for(int index=0; index<params.length; index++)
				list.add(params[index]);
		}
		byte[] eob = null;
		AMFDataContextSerialize context = AMFData.createContextSerialize(0);
		if (msgFormat>0)
		{
			eob = new byte[1];
			eob[0] = 0;
			context.setTargetEncoding(msgFormat);
		}
		byte[] body = list.serialize(context, eob);
		
		queueSendDirectMessage(new SendDirectMessage(body, msgFormat));
		
		IClient client = getClient();
		if (client != null)
		{
			Client wmsclient = (Client)client;
			wmsclient.doIdle();
		}
	}
		
	/**
	 * Creates the list lazily and appends under sendDirectLock, so callers on several threads keep
	 * their messages in arrival order.
	 */
	private final void queueSendDirectMessage(SendDirectMessage msg)
	{
		synchronized(sendDirectLock)
		{
			if (sendDirectMessages == null)
			{
				sendDirectMessages = new ArrayList<SendDirectMessage>();
			}
			sendDirectMessages.add(msg);
		}
	}
	
	/**
	 * True means messages are pending, since the list is nulled whenever it is drained.
	 */
	public boolean isSendDirectMessages()
	{
		boolean bValue = false;
		synchronized(sendDirectLock)
		{
			if (sendDirectMessages != null)
				bValue = true;
		}
		return bValue;
	}
	
	/**
	 * The first condition holds when the last data packet is complete; the second holds when no
	 * bytes of a new one have arrived yet. Example: size 300 with 120 received leaves 180 missing,
	 * so neither holds and the queue waits. The list is swapped out under the lock and processed
	 * outside it.
	 */
	public void processSendDirectMessages()
	{
		int dataMissing = getDataMissing();
		int dataSize = getDataSize();
		// only inject queued messages between data packets
		if (dataMissing == 0 || dataSize == dataMissing)
		{
			
			List<SendDirectMessage> tmp = null;
			synchronized(sendDirectLock)
			{
				if (sendDirectMessages != null) 
				{
					tmp = new ArrayList<SendDirectMessage>();
					tmp.addAll(sendDirectMessages);
					sendDirectMessages.clear();
					sendDirectMessages = null;
				}
			}
			
			if (tmp != null)
			{
				// All messages in a batch share one timecode, the later of audio and video. Each
				// message overwrites the data type, timecode and size and is then fed whole
				// through addDataData, which resets dataBytes to 0 because the length matches the
				// size.
				long ts = Math.max(getAudioTC(),getVideoTC());
				for(SendDirectMessage msg:tmp)
				{
					setDataType(msg.encoding>0 ? 0xF :  0x12);
					setDataTC(ts, true);
					setDataSize(msg.bytes.length);
					startDataPacket();
					addDataData(msg.bytes, 0, msg.bytes.length);
				}
				tmp.clear();
				tmp = null;
			}
			
		}
	}
	
	/**
	 * Broadcast counterparts of sendDirect: the same AMF3 and automatic encoding choices, but the
	 * body goes to the stream's players through the parent map.
	 */
	public void sendAMF3(String function, Object... params)
	{
		sendInternal(function, AMFUtils.convertParams(params), 3);
	}
	
	public void send(String function, Object... params)
	{
		sendInternal(function, AMFUtils.convertParams(params));
	}
	
	public void sendAMF3(String function)
	{
		sendInternal(function, null, 3);
	}

	public void send(String function)
	{
		sendInternal(function, null);
	}
	
	// AMF3 encoding is used as soon as one parameter is a byte array
	private final int getSendEncoding(AMFData[] params)
	{
		int msgFormat = 0;
		if (params != null)
		{
			// Null entries are skipped. The result is 3 if any parameter is a byte array and 0
			// otherwise.
			for(int index=0; index<params.length; index++)
			{
				if (params[index] != null && params[index] instanceof AMFDataByteArray)
					msgFormat = 3;
			}
		}
		return msgFormat;
	}
	
	public void sendInternal(String function, AMFData[] params)
	{
		sendInternal(function, params, getSendEncoding(params));
	}
	
	/**
	 * Serializes the message the same way as sendDirectInternal, but broadcasts the wrapped body
	 * to players through the parent map with a type argument of 0 instead of queuing it, so parent
	 * must be set.
	 */
	public void sendInternal(String function, AMFData[] params, int msgFormat)
	{
		MediaStreamMap streams = parent;
		AMFDataList list = new AMFDataList();
		list.add(new AMFDataItem(function));
		if (params != null)
		{
			for(int index=0; index<params.length; index++)
				list.add(params[index]);
		}
		
		byte[] eob = null;
		AMFDataContextSerialize context = AMFData.createContextSerialize(0);
		if (msgFormat>0)
		{
			eob = new byte[1];
			eob[0] = 0;
			context.setTargetEncoding(msgFormat);
		}
		
		byte[] body = list.serialize(context, eob);
		streams.broadcasePlayMessage(this, 0, ByteBuffer.wrap(body), msgFormat);
	}

	/**
	 * Clears the open flag before closing the player, then runs the reset hook.
	 */
	public void close()
	{
		isOpen = false;
		if (player != null)
			player.close();
		reset();
	}
	
	public boolean isOpen()
	{
		return isOpen;
	}
	
	public void setOpen(boolean isOpen)
	{
		this.isOpen = isOpen;
	}
	
	public FastPlaySettings getFastPlaySettings()
	{
		return fastPlaySettings;
	}
	
	public void setFastPlaySettings(FastPlaySettings fastPlaySettings)
	{
		this.fastPlaySettings = fastPlaySettings;
	}
	
	public void clearFastPlaySettings()
	{
		fastPlaySettings = null;
	}

	public boolean isReceiveAudio()
	{
		synchronized(this)
		{
			return receiveAudio;
		}
	}
	
	public void setReceiveAudio(boolean receiveAudio)
	{
		synchronized(this)
		{
			this.receiveAudio = receiveAudio;
		}
	}
	
	public boolean isReceiveVideo()
	{
		synchronized(this)
		{
			return receiveVideo;
		}
	}
	
	public void setReceiveVideo(boolean receiveVideo)
	{
		synchronized(this)
		{
			this.receiveVideo = receiveVideo;
		}
	}
	
	public int getReceiveVideoFPS()
	{
		synchronized(this)
		{
			return receiveVideoFPS;
		}
	}
	
	public void setReceiveVideoFPS(int frameRate)
	{
		synchronized(this)
		{
			receiveVideoFPS = frameRate;
		}
	}
	
	public INetConnection getNetConnection()
	{
		return netConnection;
	}
	
	public void setNetConnection(INetConnection connection)
	{
		netConnection = connection;
	}

	/**
	 * Only a first message element of type 2 is treated as a callback name; its value is cast to
	 * String. Names with no registered handler are ignored.
	 */
	public void handleCallback(RequestFunction function)
	{
		AMFDataList params = function.getMessage();
		AMFData val = params.get(0);
		if (val.getType() == 2)
		{
			String callback = (String)val.getValue();
			IMediaStreamCallback cb = (IMediaStreamCallback)callbacks.get(callback);
			
			if (cb != null)
				cb.onCallback(this, function, params);
		}
	}
	
	public void unregisterCallback(String callbackName)
	{
		callbacks.remove(callbackName);
	}

	public void registerCallback(String callbackName, IMediaStreamCallback cb)
	{
		callbacks.put(callbackName, cb);
	}
	
	/**
	 * The cb argument is not used; whatever handler is registered under the fixed key is removed.
	 * The register variants store cb under their fixed key, replacing any earlier handler.
	 */
	public void unregisterOnStatus(IMediaStreamCallback cb)
	{
		unregisterCallback(Base64.insert("", -29 - 26));
	}
	
	public void registerOnStatus(IMediaStreamCallback cb)
	{
		registerCallback(Base64.insert("", 63 * 39), cb);
	}
	
	public void unregisterOnPlayStatus(IMediaStreamCallback cb)
	{
		unregisterCallback(FileChunk.split(-66 - 61, ""));
	}
	
	public void registerOnPlayStatus(IMediaStreamCallback cb)
	{
		registerCallback(Base64.insert("", 49 - 35), cb);
	}
	
	/**
	 * All three overloads add to the same set. The Notify2 and Notify3 listeners are told apart
	 * later with instanceof checks during notification.
	 */
	public void addClientListener(IMediaStreamActionNotify actionNotify)
	{
		synchronized(actionListeners)
		{
			actionListeners.add(actionNotify);
		}
	}
	
    public void addClientListener(IMediaStreamActionNotify2 actionNotify2)
    {
        synchronized(actionListeners)
        {
            actionListeners.add(actionNotify2);
        }
    }

    public void addClientListener(IMediaStreamActionNotify3 actionNotify3)
    {
        synchronized(actionListeners)
        {
            actionListeners.add(actionNotify3);
        }
    }

	public void removeClientListener(IMediaStreamActionNotify actionNotify)
	{
		synchronized(actionListeners)
		{
			actionListeners.remove(actionNotify);
		}
	}
	
    public void removeClientListener(IMediaStreamActionNotify2 actionNotify2)
    {
        synchronized(actionListeners)
        {
            actionListeners.remove(actionNotify2);
        }
    }

    public void removeClientListener(IMediaStreamActionNotify3 actionNotify3)
    {
        synchronized(actionListeners)
        {
            actionListeners.remove(actionNotify3);
        }
    }

	/**
	 * Listeners are copied under the lock and called outside it. A listener may therefore add or
	 * remove listeners during its callback without a ConcurrentModificationException, and such
	 * changes apply from the next notification.
	 */
	public void notifyActionPlay(String name, double start, double length, int playTransition)
	{
		ArrayList<IMediaStreamActionNotify> listeners = null;
		synchronized(actionListeners)
		{
			listeners = new ArrayList<IMediaStreamActionNotify>(actionListeners);
		}
		
		for(IMediaStreamActionNotify listener : listeners)
			listener.onPlay(this, name, start, length, playTransition);
	}
	
	public void notifyActionPause(boolean state, long timecode)
	{
		ArrayList<IMediaStreamActionNotify> listeners = null;
		synchronized(actionListeners)
		{
			listeners = new ArrayList<IMediaStreamActionNotify>(actionListeners);
		}
		
		for(IMediaStreamActionNotify listener : listeners)
			listener.onPause(this, state, timecode);
	}

    /**
     * Only listeners that also implement IMediaStreamActionNotify2 receive raw pause events; the
     * others are skipped.
     */
    public void notifyActionPauseRaw(boolean state, long timecode)
    {
        ArrayList<IMediaStreamActionNotify> listeners = null;
        synchronized(actionListeners)
        {
            listeners = new ArrayList<IMediaStreamActionNotify>(actionListeners);
        }
        
        for(IMediaStreamActionNotify listener : listeners)
        {
            if (listener instanceof IMediaStreamActionNotify2)
                ((IMediaStreamActionNotify2)listener).onPauseRaw(this, state, timecode);
        }
    }

	public void notifyActionSeek(double timecode)
	{
		ArrayList<IMediaStreamActionNotify> listeners = null;
		synchronized(actionListeners)
		{
			listeners = new ArrayList<IMediaStreamActionNotify>(actionListeners);
		}
		
		for(IMediaStreamActionNotify listener : listeners)
			listener.onSeek(this, timecode);
	}
	
	public void notifyActionPublish(String streamName, boolean isRecord, boolean isAppend)
	{
		ArrayList<IMediaStreamActionNotify> listeners = null;
		synchronized(actionListeners)
		{
			listeners = new ArrayList<IMediaStreamActionNotify>(actionListeners);
		}
		
		for(IMediaStreamActionNotify listener : listeners)
			listener.onPublish(this, streamName, isRecord, isAppend);
	}
	
	public void notifyActionUnPublish(String streamName, boolean isRecord, boolean isAppend)
	{
		ArrayList<IMediaStreamActionNotify> listeners = null;
		synchronized(actionListeners)
		{
			listeners = new ArrayList<IMediaStreamActionNotify>(actionListeners);
		}
		
		for(IMediaStreamActionNotify listener : listeners)
			listener.onUnPublish(this, streamName, isRecord, isAppend);
	}
	
	/**
	 * Metadata goes only to IMediaStreamActionNotify2 listeners, and the codec info methods below
	 * go only to IMediaStreamActionNotify3 listeners.
	 */
	public void notifyActionOnMetaData(AMFPacket dataPacket)
	{
		ArrayList<IMediaStreamActionNotify> listeners = null;
		synchronized(actionListeners)
		{
			listeners = new ArrayList<IMediaStreamActionNotify>(actionListeners);
		}
		
		for(IMediaStreamActionNotify listener : listeners)
		{
            if (listener instanceof IMediaStreamActionNotify2)
            	((IMediaStreamActionNotify2)listener).onMetaData(this,dataPacket);
		}
	}

    public void notifyActionOnCodecInfoVideo(MediaCodecInfoVideo codecInfoVideo)
    {
        ArrayList<IMediaStreamActionNotify> listeners = null;
        synchronized(actionListeners)
        {
            listeners = new ArrayList<IMediaStreamActionNotify>(actionListeners);
        }
        
        for(IMediaStreamActionNotify listener : listeners)
        {
            if (listener instanceof IMediaStreamActionNotify3)
                ((IMediaStreamActionNotify3)listener).onCodecInfoVideo(this, codecInfoVideo);
        }
    }

    public void notifyActionOnCodecInfoAudio(MediaCodecInfoAudio codecInfoAudio)
    {
        ArrayList<IMediaStreamActionNotify> listeners = null;
        synchronized(actionListeners)
        {
            listeners = new ArrayList<IMediaStreamActionNotify>(actionListeners);
        }
        
        for(IMediaStreamActionNotify listener : listeners)
        {
            if (listener instanceof IMediaStreamActionNotify3)
                ((IMediaStreamActionNotify3)listener).onCodecInfoAudio(this, codecInfoAudio);
        }
    }

    public void notifyActionStop()
	{
		ArrayList<IMediaStreamActionNotify> listeners = null;
		synchronized(actionListeners)
		{
			listeners = new ArrayList<IMediaStreamActionNotify>(actionListeners);
		}
		
		for(IMediaStreamActionNotify listener : listeners)
			listener.onStop(this);
	}
	
	public IOPerformanceCounter getMediaIOPerformance()
	{
		return mediaIOPerformance;
	}
	
	/**
	 * Thin wrappers over the performance counter; each returns whatever the counter returns after
	 * incrementing.
	 */
	public long incrementMediaOutBytes(long siz,long ts)
	{
		return mediaIOPerformance.incrementMessagesOut(siz,ts);
	}
	
	public long incrementMediaLossBytes(long siz,long ts)
	{
		return mediaIOPerformance.incrementMessagesLoss(siz,ts);
	}
	
	public long incrementMediaInBytes(long siz)
	{
		return mediaIOPerformance.incrementMessagesIn(siz);
	}

	public boolean isClustered()
	{
		return isClustered;
	}

	public void setClustered(boolean isClustered)
	{
		this.isClustered = isClustered;
	}
	
	/**
	 * Joins the vhost name, app name, a fixed marker that differs for play and publish streams,
	 * the app instance name and the stream name. parent and its vhost must be set.
	 */
	public String getCacheName()
	{
		return parent.getVHost().getName() + "" + parent.getAppName() + ""
				+ (isPlay ? Base64.insert("", 16 - 48) : FileChunk.split(-25 - -35, "")) + "" + parent.getAppInstanceName()
				+ "" + name;
	}
	public void startPublishing(){}
	public void stopPublishing(){}
	
	public abstract void publish();
	public abstract void trim();

	
	/**
	 * All four file lookups go through the app instance's stream file mapper, so parent must have
	 * an app instance.
	 */
	public File getStreamFileForWrite()
	{
		return parent.getAppInstance().getStreamFileMapper().streamToFileForWrite(this);
	}
	
	public File getStreamFileForWrite(String stream, String altStream, String ext)
	{
		return parent.getAppInstance().getStreamFileMapper().streamToFileForWrite(this,stream, altStream, ext);
	}

	public File getStreamFileForRead()
	{
		return parent.getAppInstance().getStreamFileMapper().streamToFileForRead(this);
	}
	
	public File getStreamFileForRead(String name, String altName, String ext)
	{
		return parent.getAppInstance().getStreamFileMapper().streamToFileForRead(this,name, altName, ext);
	}
	
	public String getQueryStr()
	{
		return queryStr;
	}

	public void setQueryStr(String str)
	{
		this.queryStr = str;
	}
	
	public AMFObj getRespAMFAudioObj()
	{
		return client != null ? client.getRespAMFAudioObj(this) : null;
	}
	
	public AMFObj getRespAMFVideoObj()
	{
		return client != null ? client.getRespAMFVideoObj(this) : null;
	}

	/**
	 * Falls back to the client's response object 3 when the client has no per-stream data object.
	 * Without a client it returns null, which every ResponseFunction built in this class then
	 * receives.
	 */
	public AMFObj getRespAMFDataObj()
	{
		AMFObj aObj = null;
		if (client != null)
		{
			aObj = client.getRespAMFDataObj(this);
			if (aObj == null)
				aObj = client.getResponseAMFObj(3);
		}
		return aObj;
	}
	/**
	 * Converts milliseconds to seconds; for example, 2500 ms is logged as 2.5.
	 */
	public void updateLoggingDuration()
	{
		WMSLoggerFactory.putGlobalLogValue(FileChunk.split(191 / 59, ""), new Double(elapsedTime.getTime()/1000.0));
	}
	
	/**
	 * Removes each per-stream global log value that updateLoggingValues may have set, so none
	 * carries over to the next stream logged on this thread context.
	 */
	public void clearLoggingValues()
	{
		WMSLoggerFactory.removeGlobalLogValue(Base64.insert("", 61 * 27));
		WMSLoggerFactory.removeGlobalLogValue(Base64.insert("", 19 + 104));
		WMSLoggerFactory.removeGlobalLogValue(Base64.insert("", -23 - -15));

		WMSLoggerFactory.removeGlobalLogValue(Base64.insert("", 27 * 45));
		WMSLoggerFactory.removeGlobalLogValue(Base64.insert("", 994 / 247));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.split(25 * 5, ""));
		
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.split(-21 - 48, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.insert("", 14 + 42));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.split(43 * 61, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.insert("", 1 - -11));
		WMSLoggerFactory.removeGlobalLogValue(Base64.insert("", -6 - 50));
		
		WMSLoggerFactory.removeGlobalLogValue(Base64.insert("", 39 * 37));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.split(59 * 47, ""));
	}
	
	/**
	 * Publishes the byte counters, src and name, then builds a client URI: the client's URI (empty
	 * without a client), plus the name when it is non-empty, plus the query string when present.
	 * The query keys are removed when the query is empty so values from an earlier stream do not
	 * linger. Play streams then let the player add its own values.
	 */
	public void updateLoggingValues()
	{
		WMSLoggerFactory.putGlobalLogValue(Base64.insert("", 44 - 49), new Long(mediaIOPerformance.getMessagesOutBytes()));
		WMSLoggerFactory.putGlobalLogValue(FileChunk.split(19 * 41, ""), new Long(mediaIOPerformance.getMessagesInBytes()));
		
		WMSLoggerFactory.putGlobalLogValue(Base64.insert("", 63 * 7), getSrc());
		WMSLoggerFactory.putGlobalLogValue(Base64.insert("", 989 / 249), getName());
		WMSLoggerFactory.putGlobalLogValue(FileChunk.split(32 - 1, ""), getName());
		
		IClient client = getClient();
		String searchName = getName();
		if (searchName == null)
			searchName = "";
		String wmsClientUri = (client == null ? "" : client.getUri());
    	wmsClientUri += (searchName.length()>0 ? ""+getName() : "");

		WMSLoggerFactory.putGlobalLogValue(FileChunk.split(31 + 28, ""), wmsClientUri);
		
		if(queryStr.length()>0)
		{
			WMSLoggerFactory.putGlobalLogValue(Base64.insert("", 362 / 62), queryStr);
			WMSLoggerFactory.putGlobalLogValue(Base64.insert("", 21 * 17), queryStr); 
			wmsClientUri+= ""+queryStr; 
		}
		else
		{
			WMSLoggerFactory.removeGlobalLogValue(FileChunk.split(-26 - -23, ""));
			WMSLoggerFactory.removeGlobalLogValue(Base64.insert("", 656 / 193));
		}
		WMSLoggerFactory.putGlobalLogValue(Base64.insert("", 249 / 42), wmsClientUri);
		if (isPlay() && player!=null)
			player.updateLoggingValues();
	}
	
	public String getExt()
	{
		return this.ext;
	}
	
	public void setExt(String ext)
	{
		this.ext = ext;
	}
	
	/**
	 * Returns 0 unless this is a play stream with a player; size below follows the same rule.
	 */
	public double length()
	{
		double len = 0.0;
		if (isPlay && player!=null)
			len = player.length();
		return len;
	}
	
	public long size()
	{
		long len = 0;
		if (isPlay && player!=null)
			len = player.size();
		return len;
	}
		
	/**
	 * Deletes the read-side file only if it exists. Failures show up only as exceptions, which are
	 * logged rather than thrown to the caller.
	 */
	public void clear()
	{
		File file = getStreamFileForRead();
		if (file != null && file.exists())
		{
			try
			{
				file.delete();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaStream.class).error(Base64.insert("", 19 * 49) + e.toString());
			}
		}
	}
	
	public boolean isSendPlayStopLogEvent()
	{
		return sendPlayStopLogEvent;
	}
	
	public void setSendPlayStopLogEvent(boolean doSend)
	{
		sendPlayStopLogEvent = doSend;
	}
	
	
	public boolean isSendRecordStopLogEvent()
	{
		return sendRecordStopLogEvent;
	}
	
	public void setSendRecordStopLogEvent(boolean doSend)
	{
		sendRecordStopLogEvent = doSend;
	}
	
	public boolean isSendPublishStopLogEvent()
	{
		return sendPublishStopLogEvent;
	}
	
	public void setSendPublishStopLogEvent(boolean doSend)
	{
		sendPublishStopLogEvent = doSend;
	}
	
	// Returns read, write, audio sample and video sample access; an empty access list allows everything
	public boolean[] getAccess(IClient client, String streamName)
	{
		boolean[] capabilities = new boolean[4];
		
		String read = client.getStreamReadAccess();
		String write = client.getStreamWriteAccess();
		String audio = client.getStreamAudioSampleAccess();
		String video = client.getStreamVideoSampleAccess();
		
		if (read.equals(""))
		{
			capabilities[0] = true;
		}
		else if (!read.equals(""))
		{
			capabilities[0] = false;
			String[] parts = read.split(FileChunk.split(-54 - -46, ""));
			for (int i=0; i<parts.length; i++)
			{
				String p = parts[i].trim();
				if (p.length() > 0 && streamName.startsWith(p))
				{
					capabilities[0] = true;
					break;
				}
			}
		}
		else
			capabilities[0] = false;

		if (write.equals(""))
		{
			capabilities[1] = true;
		}
		else if (!write.equals(""))
		{
			capabilities[1] = false;
			String[] parts = write.split(FileChunk.split(29 + 92, ""));
			for (int i=0; i<parts.length; i++)
			{
				String p = parts[i].trim();
				if (p.length() > 0 && streamName.startsWith(p))
				{
					capabilities[1] = true;
					break;
				}
			}
		}
		else
			capabilities[1] = false;		
				
		if (audio.equals(""))
		{
			capabilities[2] = true;
		}
		else if (!audio.equals(""))
		{
			capabilities[2] = false;
			String[] parts = audio.split(Base64.insert("", 12 - -4));
			for (int i=0; i<parts.length; i++)
			{
				String p = parts[i].trim();
				if (p.length() > 0 && streamName.startsWith(p))
				{
					capabilities[2] = true;
					break;
				}
			}
		}
		else
			capabilities[2] = false;		

		if (video.equals(""))
		{
			capabilities[3] = true;
		}
		else if (!video.equals(""))
		{
			capabilities[3] = false;
			String[] parts = video.split(FileChunk.split(25 * 53, ""));
			for (int i=0; i<parts.length; i++)
			{
				String p = parts[i].trim();
				if (p.length() > 0 && streamName.startsWith(p))
				{
					capabilities[3] = true;
					break;
				}
			}
		}
		else
			capabilities[3] = false;
		
		return capabilities;
	}

	public IMediaStreamMetaDataProvider getMetaDataProvider()
	{
		return metaDataProvider;
	}
	
	public void setMetaDataProvider(IMediaStreamMetaDataProvider metaDataProvider)
	{
		this.metaDataProvider = metaDataProvider;
	}
	public int getHeaderSize()
	{
		return headerSize;
	}

	public void setHeaderSize(int value)
	{
		headerSize = value;
	}	
	
	public AMFPacket getAudioCodecConfigPacket(long ts)
	{
		return null;
	}
	
	public void addAudioCodecConfigPacket(long ts,AMFPacket packet)
	{
		
	}
	
	public AMFPacket getVideoCodecConfigPacket(long ts)
	{
		return null;
	}

	public void addVideoCodecConfigPacket(long ts,AMFPacket packet)
	{
		
	}
	public RTPStream getRTPStream()
	{
		return rtpStream;
	}

	public void setRTPStream(RTPStream rtpStream)
	{
		this.rtpStream = rtpStream;
	}	

	public IHTTPStreamerSession getHTTPStreamerSession()
	{
		return httpStreamerSession;
	}

	public void setHTTPStreamerSession(IHTTPStreamerSession httpSession)
	{
		this.httpStreamerSession = httpSession;
	}
	
	public void flush()
	{
	}

	
	public String getLiveStreamPacketizerList()
	{
		return liveStreamPacketizerList;
	}

	
	public void setLiveStreamPacketizerList(String liveStreamPacketizerList)
	{
		this.liveStreamPacketizerList = liveStreamPacketizerList;
	}

	
	public String getLiveStreamTranscoderList()
	{
		return liveStreamTranscoderList;
	}

	
	public void setLiveStreamTranscoderList(String liveStreamTranscoderList)
	{
		this.liveStreamTranscoderList = liveStreamTranscoderList;
	}

	
	public ILiveStreamPacketizer getLiveStreamPacketizer(String id)
	{
		return null;
	}
	
	/**
	 * Joins the client id and src as text; without a client it is src alone.
	 */
	public String getUniqueStreamIdStr()
	{
		if (client != null)
		{
			return client.getClientId()+""+src;
		}
		return src+"";
	}
	
	public ElapsedTimer getElapsedTime()
	{
		return elapsedTime;
	}

	
	public String getLiveStreamPacketizer()
	{
		return liveStreamPacketizer;
	}


	
	public void setLiveStreamPacketizer(String liveStreamPacketizer)
	{
		this.liveStreamPacketizer = liveStreamPacketizer;
	}

	
	public String getLiveStreamRepeater()
	{
		return liveStreamRepeater;
	}

	
	public void setLiveStreamRepeater(String liveStreamRepeater)
	{
		this.liveStreamRepeater = liveStreamRepeater;
	}
	
	/**
	 * Stores both values, then forwards them to the player if one exists, so a later player set
	 * through setPlayer does not receive them from this call.
	 */
	public void initLiveStreamRepeating(String packetizerList, String repeaterList)
	{
		this.liveStreamPacketizer = packetizerList;
		this.liveStreamRepeater = repeaterList;
		if (player != null)
			player.initLiveStreamRepeating(liveStreamPacketizer, liveStreamRepeater);
	}

	public int getPublishVideoCodecId()
	{
		return -1;
	}
	
	public void setPublishVideoCodecId(int codecId) {	}

	
	public int getPublishAudioCodecId()
	{
		return -1;
	}

	
	public void setPublishAudioCodecId(int codecId) {}

	
	public boolean isPublishStreamReady(boolean hasVideo, boolean hasAudio)
	{
		return true;
	}

	
	/**
	 * Prefixes the app instance's context string when an app instance exists; parent must be set.
	 */
	public String getContextStr()
	{
		String context = getName();
		IApplicationInstance appInstance = parent.getAppInstance();
		if (appInstance != null)
		{
			context = appInstance.getContextStr() + "" + context;
		}
		return context;
	}

	
	public boolean isMediaCasterPlay()
	{
		return isMediaCasterPlay;
	}

	
	public void setMediaCasterPlay(boolean isMediaCasterPlay)
	{
		this.isMediaCasterPlay = isMediaCasterPlay;
	}

	
	public boolean isMergeOnMetadata()
	{
		return mergeOnMetadata;
	}

	
	public void setMergeOnMetadata(boolean mergeOnMetadata)
	{
		this.mergeOnMetadata = mergeOnMetadata;
	}

	
	public String getDvrRecorder()
	{
		return dvrRecorder;
	}

	
	public void setDvrRecorder(String dvrRecorder)
	{
		this.dvrRecorder = dvrRecorder;
	}

	
	public String getDvrRepeater()
	{
		return dvrRepeater;
	}

	
	public void setDvrRepeater(String dvrRepeater)
	{
		this.dvrRepeater = dvrRepeater;
	}

	/**
	 * Stores the recorder and repeater names and forwards them to dvrPlayer when present.
	 */
	public void initDvrRepeating(String dvrRecorder, String dvrRepeater)
	{
		this.dvrRecorder = dvrRecorder;
		this.dvrRepeater = dvrRepeater;
		if (dvrPlayer != null)
			dvrPlayer.initLiveStreamRepeating(dvrRecorder, dvrRepeater);
	}

	
	public String getDvrRecorderList()
	{
		return dvrRecorderList;
	}

	
	public void setDvrRecorderList(String dvrRecorderList)
	{
		this.dvrRecorderList = dvrRecorderList;
	}

	
	/**
	 * Same lookup as getLiveStreamDvr. Both return null when the map has not been created yet or
	 * the id is absent.
	 */
	public ILiveStreamDvrRecorder getDvrRecorder(String id)
	{
		ILiveStreamDvrRecorder dvrRecorder = null;
		synchronized(dvrLock)
		{
			if (dvrMap != null)
				dvrRecorder = dvrMap.get(id);
		}

		return dvrRecorder;
	}
	
	/**
	 * Callers must hold dvrLock; it is used only from putDvrRecorder.
	 */
	private final void initDvrMap()
	{
		if (dvrMap == null)
		{
			dvrMap = new HashMap<String,ILiveStreamDvrRecorder>();
		}
	}
	
	
	/**
	 * Returns a snapshot copy, so changes to the returned map do not affect this stream and
	 * iterating it needs no lock.
	 */
	public Map<String, ILiveStreamDvrRecorder> getLiveStreamDvrs()
	{
		Map<String,ILiveStreamDvrRecorder> map = new HashMap<String,ILiveStreamDvrRecorder>();
		synchronized(dvrLock)
		{
			if (dvrMap != null)
				map.putAll(dvrMap);
		}
		return map;
	}

	
	public ILiveStreamDvrRecorder getLiveStreamDvr(String id)
	{
		ILiveStreamDvrRecorder recorder = null;
		synchronized(dvrLock)
		{
			if (dvrMap != null)
				recorder = dvrMap.get(id);
		}
		return recorder;
	}

	
	public ILiveStreamDvrRecorder removeDvrRecorder(String ns)
	{
		ILiveStreamDvrRecorder dvrRecorder = null;
		synchronized(dvrLock)
		{
			if (dvrMap != null)
				dvrRecorder = dvrMap.remove(ns);
		}
		return dvrRecorder;
	}

	
	/**
	 * Creates the map on first use inside the lock; a repeated key replaces the earlier recorder.
	 */
	public void putDvrRecorder(String ns, ILiveStreamDvrRecorder ldr)
	{
		synchronized(dvrLock)
		{
			initDvrMap();
			dvrMap.put(ns,ldr);
		}
	}

	/**
	 * Callers must hold transcoderLock; it is used only from putLiveStreamTranscoder.
	 */
	private final void initTranscoderMap()
	{
		if (transcoderMap == null)
		{
			transcoderMap = new HashMap<String,ILiveStreamTranscoder>();
		}
	}
	
	/**
	 * Returns a snapshot copy, which is empty if no transcoder has ever been added.
	 */
	public Map<String, ILiveStreamTranscoder> getLiveStreamTranscoders()
	{
		Map<String,ILiveStreamTranscoder> map = new HashMap<String,ILiveStreamTranscoder>();
		synchronized(transcoderLock)
		{
			if (transcoderMap != null)
				map.putAll(transcoderMap);
		}
		return map;
	}
	
	public ILiveStreamTranscoder getLiveStreamTranscoder(String outStreamName)
	{
		ILiveStreamTranscoder transcoderCtx = null;
		synchronized(transcoderLock)
		{
			if (transcoderMap != null)
				transcoderCtx = transcoderMap.get(outStreamName);
		}
		return transcoderCtx;
	}
	
	public ILiveStreamTranscoder removeLiveStreamTranscoder(String outStreamName)
	{
		ILiveStreamTranscoder transcoderCtx = null;
		synchronized(transcoderLock)
		{
			if (transcoderMap != null)
				transcoderCtx = transcoderMap.remove(outStreamName);
		}
		return transcoderCtx;
	}
	
	/**
	 * Keyed by output stream name; a second put for the same name replaces the first transcoder.
	 */
	public void putLiveStreamTranscoder(String outStreamName, ILiveStreamTranscoder transcoderCtx)
	{
		synchronized(transcoderLock)
		{
			initTranscoderMap();
			transcoderMap.put(outStreamName, transcoderCtx);
		}
	}


	
	public boolean isTranscodeResult()
	{
		return isTranscodeResult;
	}

	
	public void setTranscodeResult(boolean isTranscodeResult)
	{
		this.isTranscodeResult = isTranscodeResult;
	}

	public long getTss()
	{
		return tss;
	}

	public void setTss(long tss)
	{
		this.tss = tss;
	}
}
