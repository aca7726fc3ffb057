/*
 * Turns stream events into work for a subclass on a shared handler thread pool, and removes the
 * packetizer when its stream goes quiet. handlePacket, startStream and resetStream queue events
 * under runnerLock. run drains that queue in batches and passes each event to the matching
 * internal method, one at a time in arrival order. Separately, the vhost idle workers call onIdle,
 * which throttles calls to checkTimeout, while touch records stream activity under timeoutLock.
 * init must run before any event or idle call, since both need appInstance.
 */
package com.lanteza.wms.stream.livepacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoRepeaterHolder;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.SanJoseRepeaterHolder;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.util.IIdleNotify;

import java.util.ArrayList;
import java.util.List;

public abstract class LiveStreamPacketizerBase implements ILiveStreamPacketizer, IIdleNotify, Runnable
{
	public static final int EVENT_PACKET = 0;
	public static final int EVENT_STARTSTREAM = 1;
	public static final int EVENT_RESETSTREAM = 2;
	public static final int MAXEVENTSPERRUN = 20;
	
	/**
	 * One queued event; packet stays null for start and reset events, which use the two-argument
	 * constructor.
	 */
	class PacketizerEventHolder
	{
		int type = 0;
		IMediaStream stream = null;
		AMFPacket packet = null;
		
		public PacketizerEventHolder(int type, IMediaStream stream, AMFPacket packet)
		{
			this.type = type;
			this.stream = stream;
			this.packet = packet;
		}
		
		public PacketizerEventHolder(int type, IMediaStream stream)
		{
			this.type = type;
			this.stream = stream;
		}
	}
	
	protected LiveStreamPacketizerItem liveStreamPacketizerItem = null;
	protected IApplicationInstance appInstance = null;
	/**
	 * Defaults to 12000 in the units of idleTime. The startup timeout below doubles this default
	 * to 24000 at construction, so a configured streamTimeout does not change it.
	 */
	protected int streamTimeout = 3000*4;
	protected int streamStartupTimeout = streamTimeout<<1;
	protected int maxEventsPerRun = MAXEVENTSPERRUN;
	protected long lastStreamUpdate = -1L;
	protected long lastStreamStartTime = -1L;
	protected long lastCheckTime = -1L;
	protected int checkTimeoutInterval = 250;
	protected Object timeoutLock = new Object();
	protected String streamName = null;
	protected String packetizerName = null;
	protected boolean isActive = true;
	protected WMSProperties properties = new WMSProperties();
	protected boolean isRepeater = false;
	protected boolean isRepeaterEdge = false;
	
	/**
	 * Pending events, guarded by runnerLock. isRunning is true while a run is submitted or
	 * executing, so at most one runner drains the queue.
	 */
	protected List<PacketizerEventHolder> events = new ArrayList<PacketizerEventHolder>();
	protected boolean isRunning = false;
	protected Object runnerLock = new Object();
	protected int id = -1;
	protected boolean packetizeAudio = true;
	protected boolean packetizeVideo = true;
	protected boolean packetizeData = true; 
	protected IMediaStream startStream = null;
	
	public void init(String streamName, String packetizerName, IApplicationInstance appInstance, LiveStreamPacketizerItem liveStreamPacketizerItem)
	{
		this.streamName = streamName;
		this.packetizerName = packetizerName;
		this.appInstance = appInstance;
		
		this.liveStreamPacketizerItem = liveStreamPacketizerItem;
		
		isRepeater = liveStreamPacketizerItem.isRepeater();
		
		// Item properties go in first and application instance properties second, so on a shared
		// key the instance value wins.
		properties.putAll(liveStreamPacketizerItem.getProperties());
					
		properties.putAll(appInstance.getLiveStreamPacketizerProperties());
		
		// Each setting is read under a key built by FileChunk.split or Base64.insert, and keeps
		// its current value when the key is absent.
		streamTimeout = properties.getPropertyInt(FileChunk.split(1121/162, ""), streamTimeout);
		streamStartupTimeout = properties.getPropertyInt(FileChunk.split(47*17, ""), streamStartupTimeout);
		checkTimeoutInterval = properties.getPropertyInt(FileChunk.split(25 - -30, ""), checkTimeoutInterval);
		maxEventsPerRun = properties.getPropertyInt(Base64.insert("", 425/88), maxEventsPerRun);
		
		// From here on the idle workers call onIdle; shutdown undoes this registration.
		this.appInstance.getVHost().getIdleWorkers().registerIdleClient(this);
	}
	
	public void run()
	{
		int cnt=0;
		PacketizerEventHolder ph = null;
		boolean scheduleAgain = false;
		
		// The first pass has no event yet and only fetches one; each later pass handles the
		// previous event and then fetches the next.
		while(true)
		{
			if (ph != null)
			{
				switch(ph.type)
				{
					case EVENT_PACKET:
						internalHandlePacket(ph.stream, ph.packet);
						break;
					case EVENT_STARTSTREAM:
						internalStartStream(ph.stream);
						break;
					case EVENT_RESETSTREAM:
						internalResetStream(ph.stream);
						break;
				}
				cnt++;
			}

			synchronized(runnerLock)
			{
	   			// With the default of 20, cnt passes the limit after the 21st event, so a run
	   			// handles up to 21 events before giving up the thread and resubmitting itself.
	   			if (cnt > maxEventsPerRun)
	   			{
	   				isRunning = false;
	   				scheduleAgain = true;
	   				break;
	   			}
	   			if (events.size() > 0)
	   				ph = events.remove(0);
	   			else
	   			{
	   				isRunning = false;
	   				break;
	   			}
			}
		}
		
		// isRunning was cleared inside the loop, so an event added meanwhile may already have
		// submitted a new run; rechecking under the lock keeps a second runner from starting.
		if (scheduleAgain)
		{
			synchronized(runnerLock)
			{
	   			if (!isRunning)
	   			{
	   				isRunning=true;
					appInstance.getVHost().getHandlerThreadPool().execute(this);
	   			}
			}
		}
	}

	protected void addPacketizerEvent(PacketizerEventHolder ph)
	{
		synchronized(runnerLock)
		{
			events.add(ph);

			if (!isRunning)
			{
				isRunning=true;
				appInstance.getVHost().getHandlerThreadPool().execute(this);
			}
		}
	}

	public void handlePacket(IMediaStream stream, AMFPacket amfPacket)
	{
		addPacketizerEvent(new PacketizerEventHolder(EVENT_PACKET, stream,amfPacket));
	}
	
	public IMediaStream getStartStream()
	{
		return startStream;
	}

	public void startStream(IMediaStream stream)
	{
		// startStream is set on the caller's thread at once, before the queued event reaches
		// internalStartStream.
		startStream = stream;
		addPacketizerEvent(new PacketizerEventHolder(EVENT_STARTSTREAM, stream));
	}

	public void resetStream(IMediaStream stream)
	{
		startStream = stream;
		addPacketizerEvent(new PacketizerEventHolder(EVENT_RESETSTREAM, stream));
	}

	public abstract void internalHandlePacket(IMediaStream stream,AMFPacket amfPacket);
	public abstract void internalStartStream(IMediaStream stream);
	public abstract void internalResetStream(IMediaStream stream);

	public IApplicationInstance getApplicationInstance()
	{
		return appInstance;
	}

	public String getContextStr()
	{
		// Without an application instance the result is the stream name, or empty when that is
		// null. Otherwise the application name, instance name and stream name are joined with no
		// separator.
		String logStr = streamName==null?"":streamName;
		if (appInstance != null)
			logStr = appInstance.getApplication().getName() + "" + appInstance.getName() + "" + streamName;
		return logStr;
	}
	
	public WMSProperties getProperties()
	{
		return properties;
	}
	
	public void onIdle(long idleTime)
	{
		// Runs checkTimeout at most once per checkTimeoutInterval of idleTime (default 250); the
		// first call always checks.
		if (lastCheckTime == -1 || (idleTime - lastCheckTime) >= checkTimeoutInterval)
		{
			lastCheckTime = idleTime;
			checkTimeout(idleTime);
		}
	}	
	
	public void shutdown()
	{
		synchronized(timeoutLock)
		{
			// Written under timeoutLock, the same lock isActive() reads under.
			isActive = false;
		}
		
		appInstance.getVHost().getIdleWorkers().unregisterIdleClient(this);
	}

	public boolean isActive()
	{
		synchronized(timeoutLock)
		{
			return isActive;
		}
	}
	
	public void touch(long idleTime)
	{
		synchronized(timeoutLock)
		{
			lastStreamUpdate = idleTime;
		}
	}
		
	protected void checkTimeout(long idleTime)
	{
		boolean timeout = false;
		
		// Repeaters and repeater edges never time out here.
		if (isRepeater)
			return;
		
		if (isRepeaterEdge)
			return;
		
		synchronized(timeoutLock)
		{
			// Until touch is first called, the startup timeout applies, measured from the first
			// check. For example, a first check at 1000 with the 24000 default times out once
			// idleTime exceeds 25000. After a touch, the packetizer times out once idleTime
			// exceeds lastStreamUpdate plus streamTimeout.
			if (lastStreamUpdate == -1)
			{
				if (lastStreamStartTime == -1)
				{
					lastStreamStartTime = idleTime;
				}
				else if (idleTime - lastStreamStartTime > streamStartupTimeout)
				{
					timeout = true;
				}
			}
			else if (idleTime - lastStreamUpdate > streamTimeout)
			{
				timeout = true;
			}
		}
		if (timeout)
		{
			// Removal goes through the application's stream registry, outside timeoutLock.
			appInstance.getStreams().removeLiveStreamPacketizer(streamName,packetizerName);
		}
	}

	public int getStreamTimeout()
	{
		synchronized(timeoutLock)
		{
			return streamTimeout;
		}
	}

	public void setStreamTimeout(int value)
	{
		synchronized(timeoutLock)
		{
			streamTimeout = value;
		}
	}

	public int getStreamStartupTimeout()
	{
		synchronized(timeoutLock)
		{
			return streamStartupTimeout;
		}
	}

	public void setStreamStartupTimeout(int value)
	{
		synchronized(timeoutLock)
		{
			streamStartupTimeout = value;
		}
	}

	/**
	 * These repeater lookups add nothing to the list in this class, and the last sequence below is
	 * reported as -1.
	 */
	public void getRepeaterItems(List<CupertinoRepeaterHolder> repeaterItemList, long startSequenceId)
	{
	}

	public void getRepeaterItemsSanJose(List<SanJoseRepeaterHolder> repeaterItemList, long startSequenceId)
	{
	}
	
	public long getRepeaterLastSeqence()
	{
		return -1;
	}

	public int getLiveStreamPacketizerId()
	{
		return id;
	}
	
	public void setLiveStreamPacketizerId(int id)
	{
		this.id = id;
	}

	public boolean isRepeaterEdge()
	{
		return isRepeaterEdge;
	}

	public void setRepeaterEdge(boolean isRepeaterEdge)
	{
		this.isRepeaterEdge = isRepeaterEdge;
	}

	public boolean isPacketizeAudio()
	{
		return packetizeAudio;
	}

	public void setPacketizeAudio(boolean packetizeAudio)
	{
		this.packetizeAudio = packetizeAudio;
	}

	public boolean isPacketizeVideo()
	{
		return packetizeVideo;
	}

	public void setPacketizeVideo(boolean packetizeVideo)
	{
		this.packetizeVideo = packetizeVideo;
	}

	public boolean isPacketizeData()
	{
		return packetizeData;
	}

	public void setPacketizeData(boolean packetizeData)
	{
		this.packetizeData = packetizeData;
	}
}
