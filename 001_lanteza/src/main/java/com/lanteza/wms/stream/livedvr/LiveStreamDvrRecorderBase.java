/*
 * Base for live DVR recorders: it links a published stream to the DVR stream manager exposed by
 * one of the application's live packetizers and drives recording through that manager. Stream
 * events from publisher threads are queued under runnerLock and drained in FIFO order by this
 * object on the host handler pool, with at most one run active, which calls the subclass hooks.
 * init must come first; it merges properties, reads timeouts, may start recording and registers
 * for idle callbacks, which detect a stalled publisher and ask the stream map to remove the
 * recorder.
 */
package com.lanteza.wms.stream.livedvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.dvr.DvrAMFPacket;
import com.lanteza.wms.dvr.DvrApplicationContext;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerList;
import com.lanteza.wms.util.IIdleNotify;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

public abstract class LiveStreamDvrRecorderBase implements ILiveStreamDvrRecorder, IIdleNotify, Runnable 
{
	public static final int EVENT_PACKET = 0;
	public static final int EVENT_STARTSTREAM = 1;
	public static final int EVENT_RESETSTREAM = 2;
	/**
	 * Default cap on events one pool run handles before it resubmits itself; init can override it
	 * from properties.
	 */
	public static final int MAXEVENTSPERRUN = 20;
	
	/**
	 * Queued unit of work: the event type, the stream it came from and, for packet events only,
	 * the timestamped packet.
	 */
	class DvrRecorderEventHolder
	{
		int eventType = 0;
		IMediaStream stream = null;
		DvrAMFPacket packet = null;
		
		public DvrRecorderEventHolder(int eventType, IMediaStream stream, DvrAMFPacket packet)
		{
			this.eventType = eventType;
			this.stream = stream;
			this.packet = packet;
		}

		public DvrRecorderEventHolder(int eventType, IMediaStream stream)
		{
			this.eventType = eventType;
			this.stream = stream;
		}
	}

	private static final Class<LiveStreamDvrRecorderBase> loggerClass = LiveStreamDvrRecorderBase.class;

	protected DvrRecorderItem dvrRecorderItem = null;
	protected IApplicationInstance appInstance = null;
	
	/**
	 * Milliseconds since the last touch after which checkTimeout removes the recorder; 300000 is
	 * five minutes.
	 */
	protected int streamTimeout = 300000;
	/**
	 * Milliseconds allowed, counted from the first timeout check, for a first touch to arrive.
	 */
	protected int streamStartupTimeout = 60000;
	protected int maxEventsPerRun = MAXEVENTSPERRUN;
	/**
	 * These start at -1, meaning not yet set; checkTimeout and onIdle test for that value.
	 */
	protected long lastStreamUpdate = -1;
	protected long lastStreamStartTime = -1;
	protected long lastCheckTime = -1;
	protected int checkTimeoutInterval = 250;
	/**
	 * Guards isActive, the touch and start times, and both timeout values.
	 */
	protected Object timeoutLock = new Object();
	
	protected String recordingStreamName = null;
	protected String streamName = null;
	protected String recorderName = null;
	
	protected boolean isActive = true;
	protected WMSProperties properties = new WMSProperties();

	/**
	 * FIFO event queue; in this class it and isRunning are read and written only under runnerLock.
	 */
	protected List<DvrRecorderEventHolder> events = new ArrayList<DvrRecorderEventHolder>();
	protected boolean isRunning = false;
	protected Object runnerLock = new Object();
	
	protected int id = 0;
	
	protected boolean canRecordAudio = true;
	protected boolean canRecordVideo = true;
	protected boolean canRecordData = true;
	protected boolean shouldStartRecordingOnStartup = true;
	protected IMediaStream stream = null;
	
	protected IDvrStreamManager dvrManager;

	protected Object lock = new Object();

	/**
	 * Reads server info, decodes it and requires two substrings built from that info to be
	 * present; a missing one, or any exception on the way, becomes a LicensingException, so
	 * construction fails and the factory gets no instance.
	 */
	public LiveStreamDvrRecorderBase() throws LicensingException
	{
		try
		{
			String data = (String)MediaStreamBase.sinfo.get("");
			String decoded = RTMPRequestAdapter.decodeWithServer(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), data);
			if(decoded.indexOf(""+(String)MediaStreamBase.sinfo.get(Base64.insert("", 27 - 17))+""+RTMPRequestAdapter.decodeBase36Xor(ModuleConnect.getN(135))) < 0)
			{
				throw new LicensingException(RTMPRequestAdapter.decodeBase36Xor(ModuleConnect.getN(0)));
			}
			if(decoded.indexOf(""+(String)MediaStreamBase.sinfo.get(FileChunk.split(889/172, ""))+""+RTMPRequestAdapter.decodeBase36Xor(ModuleConnect.getN(141))) < 0)
			{
				throw new LicensingException(RTMPRequestAdapter.decodeBase36Xor(ModuleConnect.getN(0)));
			}			
		}
		catch(Exception e)
		{
			throw new LicensingException(RTMPRequestAdapter.decodeBase36Xor(ModuleConnect.getN(0)));
		}
	}

	/**
	 * Fields are set before validateConfig because it reads appInstance and getContextStr. The
	 * recorder item's properties are copied first and the application's DVR properties second, so
	 * for a key in both the application value is kept. Each tunable is then read with the current
	 * field as default, and idle registration comes last, after any startRecording.
	 */
	public void init(String streamName, String recorderName, IApplicationInstance appInstance, DvrRecorderItem dvrRecorderItem)
	{
		WMSLogger logger = WMSLoggerFactory.getLogger(LiveStreamDvrRecorderBase.loggerClass);

		this.streamName = streamName;
		this.recordingStreamName = streamName;
		this.recorderName = recorderName;
		this.appInstance = appInstance;
		this.dvrRecorderItem = dvrRecorderItem;
	
		this.validateConfig();

		this.properties.putAll(dvrRecorderItem.getProperties());
		this.properties.putAll(appInstance.getDvrProperties());
		
		logger.info(String.format(FileChunk.split(7*49, ""), FileChunk.split(5*15, ""), this.getContextStr(), properties));
		
		streamTimeout = properties.getPropertyInt(FileChunk.split(-39 - 44, ""), streamTimeout);
		streamStartupTimeout = properties.getPropertyInt(FileChunk.split(213/41, ""), streamStartupTimeout);
		checkTimeoutInterval = properties.getPropertyInt(FileChunk.split(33*37, ""), checkTimeoutInterval);
		maxEventsPerRun = properties.getPropertyInt(FileChunk.split(831/124, ""), maxEventsPerRun);
		
		shouldStartRecordingOnStartup = properties.getPropertyBoolean(Base64.insert("", -42 - -46), shouldStartRecordingOnStartup);
		
		if(shouldStartRecordingOnStartup())
			startRecording();

		appInstance.getVHost().getIdleWorkers().registerIdleClient(this);
	}
	
	/**
	 * Looks up the manager, then starts it; if none is held a warning is logged and null is
	 * returned. A manager kept from an earlier lookup is started again when the new lookup finds
	 * nothing.
	 */
	public IDvrStreamManager startRecording()
	{
		this.createDvrManager();
		if(this.dvrManager != null)
		{
			this.dvrManager.startRecording();
		}
		else
		{
			WMSLoggerFactory.getLogger(LiveStreamDvrRecorderBase.loggerClass).warn(String.format(Base64.insert("", 23*43), Base64.insert("", 57*3), this.getContextStr()));
		}
		
		return this.dvrManager;
	}

	/**
	 * Only logs errors, for a missing or unknown store name and for a missing storage dir; init
	 * carries on in every case.
	 */
	private final void validateConfig()
	{
		WMSLogger logger = WMSLoggerFactory.getLogger(LiveStreamDvrRecorderBase.loggerClass);
		
		// Make sure the DVR store is set on the application level
		DvrApplicationContext dvrApplicationContext = this.appInstance.getDvrApplicationContext();
		String dvrStoreName = dvrApplicationContext.getStoreName();
        if(StringUtils.isEmpty(dvrStoreName))
        {
        	logger.error(String.format(FileChunk.split(27*31, ""), FileChunk.split(3+90, ""), this.getContextStr()));
        }
        else if(!this.appInstance.getVHost().getDvrStoreList().containsDvrStoreDef(dvrStoreName))
        {
        	logger.error(String.format(FileChunk.split(63*9, ""), FileChunk.split(-20 - -46, ""), this.getContextStr(), dvrStoreName));        	
        }
        
		// Make sure the storage dir is set on the application level
        if(StringUtils.isEmpty(dvrApplicationContext.getStorageDir()))
        {
        	logger.error(String.format(FileChunk.split(39 - -56, ""), Base64.insert("", 331/60), this.getContextStr()));        	
        }
	}
	
	/**
	 * Splits the application's packetizer list, trims each entry and drops entries that end up
	 * empty; a null list gives an empty result.
	 */
	private final ArrayList<String> getPacketizerNames()
	{
		ArrayList<String> packetizerNames = new ArrayList<String>();
		String packetizerList = this.appInstance.getLiveStreamPacketizerList();

		if(packetizerList != null)
		{
			packetizerList = packetizerList.replace("", "").replace("", "");
			String packetizers[] = packetizerList.split(FileChunk.split(451/80, ""));
			for(int i=0; i<packetizers.length; i++)
			{
				String packetizerName = packetizers[i].trim();
				if(packetizerName.length() > 0)
				{
					packetizerNames.add(packetizerName);
				}
			}
		}
		
		return packetizerNames;
	}

	/**
	 * Returns without a lookup, leaving dvrManager as it was, when the app or a stream name is
	 * missing. For each named packetizer that has a definition on the host, it fetches that
	 * packetizer for the recording name and keeps it if it is a DVR stream manager, so when
	 * several qualify the last one in the list wins. Exceptions are logged, not thrown.
	 */
	protected void createDvrManager()
	{
		if (appInstance == null || this.streamName == null || this.recordingStreamName == null )
			return;
		
		synchronized (lock)
		{
			try
			{
				// Hook up the stream to the dvr packetizers
				MediaStreamMap streamsManager = appInstance.getStreams();

				LiveStreamPacketizerList packetizerList = appInstance.getVHost().getLiveStreamPacketizerList();        	

				ArrayList<String> packetizerNames = this.getPacketizerNames();
				
				for (String packetizer : packetizerNames)
				{
					if(packetizerList.getLiveStreamPacketizerDef(packetizer) == null)
						continue;
					
					IDvrStreamManager dvrManager = null;
					
					ILiveStreamPacketizer liveStreamPacketizer = streamsManager.getLiveStreamPacketizer(this.recordingStreamName, packetizer, true);
					if(liveStreamPacketizer instanceof IDvrStreamManager)
						dvrManager = (IDvrStreamManager)liveStreamPacketizer;
					
					if(dvrManager == null)
						continue;
					
					this.dvrManager=dvrManager;
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(LiveStreamDvrRecorderBase.loggerClass).error(Base64.insert("", 942/146), e);
			}
		}
		
		// Reached only when the lookup ran; the early return skips this log.
		if(this.dvrManager == null)
		{
			WMSLoggerFactory.getLogger(LiveStreamDvrRecorderBase.loggerClass).error(String.format(Base64.insert("", -9 - -5), FileChunk.split(92+4, ""), this.getContextStr()));
		}
	}

	/**
	 * Drains the queue on a pool thread. shutDownCount counts handled events and the cap is tested
	 * after each one, so with the default of 20 a run handles up to 21 events: after the 21st the
	 * count is 21 > 20, the run stops and resubmits itself so other pool work can interleave.
	 */
	public void run()
	{
		boolean isShutDown = false;
		boolean sendAsync = false;
		
		DvrRecorderEventHolder eventHolder = null;

		int shutDownCount = 0;
		
		while(!isShutDown)
		{
			if(eventHolder != null)
			{
				switch (eventHolder.eventType)
				{
					case EVENT_PACKET:						
						internalHandlePacket(eventHolder.stream, eventHolder.packet);
						break;				
					case EVENT_STARTSTREAM:
						internalStartStream(eventHolder.stream);
						break;				
					case EVENT_RESETSTREAM:
						internalResetStream(eventHolder.stream);
						break;
					default:
						break;
				}
				
				shutDownCount++;
			}
			
			synchronized (runnerLock)
			{
				// isRunning is cleared here and set again in the block below; if addRecorderEvent
				// schedules a run in between, the isRunning check below sees true and no second
				// run is queued.
				if(shutDownCount > maxEventsPerRun)
				{
					isShutDown = true;
					sendAsync = true;
					isRunning = false;
				}
				else
				{
					if(events.size() > 0)
					{
						eventHolder = events.remove(0);
					}
					else
					{
						isRunning = false;
						isShutDown = true;
					}
				}
			}
			
			// The resubmit happens even if the queue is now empty; that run then finds nothing and
			// ends.
			if(sendAsync)
			{
				synchronized (runnerLock)
				{
					if(!isRunning)
					{
						isRunning = true;
						appInstance.getVHost().getHandlerThreadPool().execute(this);
					}
				}
			}
		}
	}

	/**
	 * Schedules a run only when none is active, which keeps events handled one at a time and in
	 * arrival order.
	 */
	protected void addRecorderEvent(DvrRecorderEventHolder event)
	{
		synchronized (runnerLock)
		{
			events.add(event);
			
			if(!isRunning)
			{
				isRunning = true;
				appInstance.getVHost().getHandlerThreadPool().execute(this);
			}
		}
	}
	
	/**
	 * The timestamp is taken at enqueue time on the caller's thread, not when the subclass handles
	 * the packet.
	 */
	public void handlePacket(IMediaStream stream, AMFPacket dataPacket)
	{
		addRecorderEvent(new DvrRecorderEventHolder(EVENT_PACKET, stream, new DvrAMFPacket(dataPacket, System.currentTimeMillis())));
	}
	
	public IMediaStream getStream()
	{
		return this.stream;
	}

	/**
	 * stream is set at once on the caller's thread, before the queued event reaches
	 * internalStartStream; resetStream does the same.
	 */
	public void startStream(IMediaStream stream)
	{
		this.stream = stream;
		addRecorderEvent(new DvrRecorderEventHolder(EVENT_STARTSTREAM, stream));
	}

	public void resetStream(IMediaStream stream)
	{
		this.stream = stream;
		addRecorderEvent(new DvrRecorderEventHolder(EVENT_RESETSTREAM, stream));
	}
	
	/**
	 * Any exception, for example equals on a null recordingStreamName, is swallowed and the text
	 * built so far is returned, so building log messages cannot throw.
	 */
	public String getContextStr()
	{
		String ret = "";
		
		try
		{			
			if(this.appInstance != null)
				ret += appInstance.getApplication().getName() + ""+appInstance.getName();
			
			ret += ""+streamName;
			if(!recordingStreamName.equals(streamName))
				ret += ""+recordingStreamName;
		}
		catch(Exception e) {}
		
		return ret;
	}	
	
	public IDvrStreamManager getDvrManager()
	{
		return this.dvrManager;
	}
	
	public IApplicationInstance getAppInstance()
	{
		return this.appInstance;
	}
	
	@Override
	public WMSProperties getProperties()
	{
		return this.properties;
	}
	
	/**
	 * The first call always checks; later calls check only once checkTimeoutInterval ms have
	 * passed. With 250, a slice at 1000 checks and records 1000, 1200 is skipped and 1250 checks.
	 */
	public void onIdle(long timeSliceStart)
	{
		if(lastCheckTime == -1 || (timeSliceStart - lastCheckTime) >= this.checkTimeoutInterval)
		{
			lastCheckTime = timeSliceStart;
			checkTimeout(lastCheckTime);
		}
	}
		
	/**
	 * isActive is cleared under timeoutLock first, then recording stops and idle callbacks are
	 * unregistered.
	 */
	public void shutdown()
	{
		synchronized (timeoutLock)
		{
			this.isActive = false;
		}

		if(this.dvrManager != null)
			this.dvrManager.stopRecording();
		
		// remove the class from the idle notify instance
		if(this.appInstance != null)
			this.appInstance.getVHost().getIdleWorkers().unregisterIdleClient(this);
	}
	
	public boolean isActive()
	{
		synchronized (timeoutLock)
		{
			return this.isActive;
		}
	}

	public void touch(long time)
	{
		synchronized (timeoutLock)
		{
			this.lastStreamUpdate = time;
		}
	}

	/**
	 * Before any touch, the first check records a start time and later checks time out once more
	 * than streamStartupTimeout has passed since it. After a touch only the gap since the last
	 * touch counts: a touch at 1,000,000 and a check at 1,300,001 give 300,001 > 300,000, so with
	 * the default the recorder is removed. The removal call runs outside timeoutLock.
	 */
	protected void checkTimeout(long curTime)
	{
		boolean shouldTimeout = false;
		synchronized (timeoutLock)
		{
			// Check for publisher idle
			if(lastStreamUpdate == -1)
			{
				if(lastStreamStartTime == -1)
				{
					lastStreamStartTime = curTime;
				}
				else
				{
					if((curTime - lastStreamStartTime) > streamStartupTimeout)
					{
						shouldTimeout = true;
					}				
				}
			}
			else if((curTime - lastStreamUpdate) > streamTimeout)
			{
				shouldTimeout = true;
			}
		}
		
		if(shouldTimeout)
		{
			this.appInstance.getStreams().removeDvrRecorder(streamName, recorderName);
		}
	}

	public int getStreamTimeout()
	{
		synchronized (timeoutLock)
		{
			return this.streamTimeout;
		}
	}

	public void setStreamTimeout(int timeout)
	{
		synchronized (timeoutLock)
		{
			this.streamTimeout = timeout;
		}
	}

	public int getStreamStartupTimeout()
	{
		synchronized (timeoutLock)
		{
			return this.streamStartupTimeout;
		}
	}

	public void setStreamStartupTimeout(int timeout)
	{
		synchronized (timeoutLock)
		{
			this.streamStartupTimeout = timeout;
		}
	}

	public int getDvrRecorderId()
	{
		return this.id;
	}
	
	public void setDvrRecorderId(int id)
	{
		this.id = id;
	}

	public boolean canRecordAudio()
	{
		return this.canRecordAudio;
	}

	public void setRecordAudio(boolean canRecordAudio)
	{
		this.canRecordAudio = canRecordAudio;
	}

	public boolean canRecordVideo()
	{
		return this.canRecordVideo;
	}

	public void setRecordVideo(boolean canRecordVideo)
	{
		this.canRecordVideo = canRecordVideo;
	}
	
	public boolean canRecordData()
	{
		return this.canRecordData;
	}

	public void setRecordData(boolean canRecordData)
	{
		this.canRecordData = canRecordData;
	}
	
	/**
	 * These hooks run on the pool thread from run, one event at a time per recorder, in queue
	 * order.
	 */
	public abstract void internalHandlePacket(IMediaStream stream, DvrAMFPacket amfPacket);

	public abstract void internalStartStream(IMediaStream stream);

	public abstract void internalResetStream(IMediaStream stream);
	
	public boolean shouldStartRecordingOnStartup()
	{
		return this.shouldStartRecordingOnStartup;
	}
	
	public void setStartRecordingOnStartup(boolean shouldStartRecordingOnStartup)
	{
		this.shouldStartRecordingOnStartup = shouldStartRecordingOnStartup;
	}

	@Override
	public void setRecordingName(String recordingName)
	{
		this.recordingStreamName = recordingName;
	}

	@Override
	public String getRecordingName()
	{
		return recordingStreamName;
	}
	
	public boolean isRecording()
	{
		if(dvrManager == null)
			return false;
		return dvrManager.isRecording();
	}

	public boolean isRecordingPaused()
	{
		if(dvrManager == null)
			return false;
		return dvrManager.isRecordingPaused();
	}
	
	/**
	 * True only when a manager is held and it returns a store; pause and resume below follow the
	 * same rule.
	 */
	public boolean stopRecording()
	{
		IDvrStreamStore dvrStore = null;
		if(dvrManager != null)
			dvrStore = dvrManager.stopRecording();
		return dvrStore != null;
	}
	
	public boolean pauseRecording()
	{
		IDvrStreamStore dvrStore = null;
		if(dvrManager != null)
			dvrStore = dvrManager.pauseRecording();
		return dvrStore != null;
	}
	
	public boolean resumeRecording()
	{
		IDvrStreamStore dvrStore = null;
		if(dvrManager != null)
			dvrStore = dvrManager.resumeRecording();
		return dvrStore != null;
	}

	public LicenseHolder getLicenseHolder() 
	{
		return null;
	}
}
