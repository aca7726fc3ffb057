/*
 * Pulls a live audio feed from a remote HTTP source over a MINA session, decodes it into MP3 or
 * AAC frames plus text metadata, and publishes the result into a clientless media stream. init
 * reads properties, creates and publishes the stream, then resolves the stream name to a URL; a
 * successful resolution starts a Reconnector on the vhost thread pool, which opens the session
 * through connectSession. Bytes arrive in onData, go to the decoder, and come back through
 * FrameReceiver callbacks that set audio timecodes and write packets, while metadata becomes AMF
 * packets that MetaDataProvider hands to players joining later. Shared state is guarded by the
 * inherited lock, and the reconnecting and watchdogRunning flags by stateLock; a closed session or
 * a watchdog timeout leads back to scheduleReconnect.
 */
package com.lanteza.wms.mediacaster.shoutcast;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.mediacaster.IMediaCasterDataReceiver;
import com.lanteza.wms.mediacaster.MediaCaster;
import com.lanteza.wms.mediacaster.MediaCasterConnection;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.mediacaster.wowza.LiveMediaStreamReceiver;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamMetaDataProvider;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.IMediaStreamTimecodeControl;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.vhost.VHost;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;

/**
 * Each new decoder is built with this receiver and the current frame receiver, so the receiver
 * takes both the raw bytes and the decoded events.
 */
public class ShoutCastReceiver extends MediaCaster implements IMediaCasterDataReceiver, IShoutCastMetaDataListener
{
	/**
	 * Built lazily by the first onData after a connect; connectSession sets it to null so every
	 * new connection is parsed from a fresh decoder.
	 */
	private ShoutCastDecoder decoder = null;	
	/**
	 * Outlives decoders so timecodes keep running across decoder rebuilds; resetStream sets it to
	 * null, so the first decoder after a reconnect gets fresh timing state and starts again at
	 * timecode 0.
	 */
	private FrameReceiver frameReceiver = null;	

	/**
	 * Comes from alias resolution; disconnect sets it to null, which makes a running Reconnector
	 * stop at its next check.
	 */
	private ShoutCastURL primaryUrl = null;
	/**
	 * Set by doRedirect and preferred over primaryUrl by connectSession; disconnect clears it.
	 */
	private ShoutCastURL redirectUrl = null;
	
	private ShoutCastSessionHandler sessionHandler = null;
	
	/**
	 * Gates reconnects in sessionClosed and resetConnection and stops the Reconnector when false.
	 * It is also set true when the alias lookup returns no URL, but then primaryUrl stays as it
	 * was, so a null primaryUrl still ends the Reconnector.
	 */
	private boolean aliasResolved = false;
	/**
	 * Guarded by stateLock; set only by scheduleReconnect and cleared only by the Reconnector when
	 * it stops, so at most one Reconnector is started at a time.
	 */
	private boolean reconnecting = false;
	/**
	 * Guarded by stateLock; while true the Reconnector skips its connect step and sleeps again.
	 */
	private boolean watchdogRunning = false;
	
	/**
	 * Wherever both monitors are held, lock is taken first and stateLock inside it, as in
	 * resolveSource, sessionClosed and the Reconnector; keeping that order avoids a deadlock
	 * between the watchdog and the reconnect thread.
	 */
	private Object stateLock = new Object();

	/**
	 * Holds the latest header-data packet; MetaDataProvider reads it without taking lock, and
	 * connectSession clears it so a new connection never offers the previous source's header.
	 */
	private AtomicReference<AMFPacket> headerPacket = new AtomicReference<AMFPacket>(null);
	/**
	 * Metadata packets in arrival order, each stamped with the absolute timecode at which it
	 * arrived; guarded by lock.
	 */
	private LinkedList<AMFPacket> metaDataPackets = new LinkedList<AMFPacket>();

	/**
	 * Default value, replaced in init when the matching property is present; exposed through the
	 * getter and setter below.
	 */
	private String characterEncoding = Base64.insert("",27*51);

	
	/**
	 * Number of MP3 frames joined into one audio packet; 1 or less sends each frame as its own
	 * packet.
	 */
	private int packetGroupSize = 4;
	private int retryCount = 1;
	
	/**
	 * Notification targets for the notify methods; guarded by synchronizing on the set itself, and
	 * as a set it ignores a listener added twice.
	 */
	private Set<IShoutCastMetaDataNotify> metaDataListeners = new HashSet<IShoutCastMetaDataNotify>();
	/**
	 * When false, header and metadata maps still reach listeners but no AMF packets are built or
	 * written.
	 */
	private boolean sendOnMetaDataEvents = true;
	
	public ShoutCastReceiver()
	{
		mediaCasterType = 2;
		sessionHandler = new ShoutCastSessionHandler(this,this);
		
		WMSLoggerFactory.getLogger(ShoutCastReceiver.class).debug(Base64.insert("",208/59));
	}
	
	@Override
	public void init(MediaCasterStreamItem mediaCasterStream,MediaCasterItem mediaCaster,IApplicationInstance appInstance,String streamName, String streamExt)
	{
		// The property reads below each fall back to the field's current value when the key is
		// absent.
		super.init(mediaCasterStream, mediaCaster, appInstance, streamName, streamExt);
		
		// Read by the watchdog as milliseconds; 0 or less turns stall detection off.
		streamTimeout = getProperties().getPropertyInt(FileChunk.split(33-18,""),streamTimeout);

		characterEncoding = getProperties().getPropertyStr(FileChunk.split(122-7,""),characterEncoding);

		packetGroupSize = getProperties().getPropertyInt(Base64.insert("",25*33),packetGroupSize);
		
		retryCount = getProperties().getPropertyInt(Base64.insert("",130/36),retryCount);
		
		MediaStreamMap mediaStreams = appInstance.getStreams();
		
		// Takes the next free stream index and creates a stream with no client attached, so this
		// caster is its only publisher.
		IMediaStream stream = mediaStreams.getStreamClientless(mediaStreams.getNextStreamIndex(),mediaCaster.getStreamType());

		WMSLoggerFactory.getLogger(null).info(null, stream, Base64.insert("",59 - -39), "", 200, null);
		
		// The converted name is the alias passed to resolveSource at the end of init.
		String streamConnectStr = mediaCaster.idStringToName(streamName);

		// The stream is published live and never recorded; the append flag is carried over
		// unchanged from the new stream.
		boolean isRecord = false;
		boolean isAppend = stream.isAppend();
		stream.setOpen(true);
		stream.setPlay(false);
		stream.setRecord(isRecord);
		stream.setAppend(isAppend);
		stream.setName(streamName);
		stream.setExt(streamExt);
		stream.setQueryStr("");
		// Lets players that join mid-stream receive the header packet and the most recent metadata
		// before live audio.
		stream.setMetaDataProvider(new MetaDataProvider());
		
		mediaStreams.notifyPlayPublish(stream);

		stream.startPublishing();
		
		// Global log values are set first so the publish log entry below carries the vhost,
		// application and instance names.
		WMSLoggerFactory.putGlobalLogValue(Base64.insert("",967/193), appInstance.getVHost().getName());
		WMSLoggerFactory.putGlobalLogValue(FileChunk.split(842/168,""), appInstance.getApplication().getName());
		WMSLoggerFactory.putGlobalLogValue(Base64.insert("",61+5), appInstance.getName());

		WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.insert("",403/100), "", 200, streamName);

		stream.notifyActionPublish(streamName, isRecord, isAppend);
		
		// The frame callbacks drop data while getStream is null, so the stream must be set before
		// resolveSource can start a connection.
		setStream(stream);		
		
		WMSLoggerFactory.getLogger(ShoutCastReceiver.class).info(FileChunk.split(1037/178,"") + packetGroupSize);
		
		resolveSource(streamConnectStr);
	}
	
	/**
	 * Returns the new session, or null when no URL is known or the connect fails; the Reconnector
	 * treats null as a failed attempt and tries again after its delay.
	 */
	private final IoSession connectSession()
	{
		synchronized (lock)
		{
			if (primaryUrl == null)
				return null;
			
			ShoutCastURL shoutCastUrl = primaryUrl;
			if (redirectUrl != null)
				shoutCastUrl = redirectUrl;
			
			WMSLoggerFactory.getLogger(ShoutCastReceiver.class).info(FileChunk.split(123-70,"") + shoutCastUrl.toString());
			
			// Packets from a previous connection are discarded so late joiners only see header and
			// metadata from the source now connected.
			headerPacket.set(null);
			metaDataPackets.clear();
			
			MediaCasterConnection mediaCasterConnection = ((VHost)getStream().getStreams().getVHost()).getMediaCasterConnection();
			sessionHandler.setPath(shoutCastUrl.getPathWithQuery());
			
			// Dropping the decoder makes the next onData build a new one, so parser state from the
			// old connection cannot corrupt the new byte stream.
			decoder = null;
			int connectionTimeout = getMediaCasterDef().getConnectionTimeout();
			
			return mediaCasterConnection.connect(sessionHandler,shoutCastUrl.getIp(),shoutCastUrl.getPort(),connectionTimeout);
		}
	}
	
	
	private final ShoutCastURL parseUrl(String urlSpec)
	{
		ShoutCastURL shoutCastUrl = null;
		
		String ip = null;
		int port = -1;
		String path = null;
		String query = null;
		
		try
		{
			URI uri = new URI(urlSpec);
			
			ip = uri.getHost();
			port = uri.getPort();
			path = uri.getPath();
			query = uri.getQuery();
		}
		catch(Exception e)
		{
			ip = null;
			
			WMSLoggerFactory.getLogger(ShoutCastReceiver.class).error(FileChunk.split(9+71,"") + e.toString());
		}
		
		if (port == -1)
			port = 80;
		
		// Null and empty paths both become an empty string; any other path is kept unchanged.
		if (path == null)
			path = "";
		else if (path.length() == 0)
			path = "";
		
		WMSLoggerFactory.getLogger(ShoutCastReceiver.class).debug(FileChunk.split(127+2,"") + urlSpec + FileChunk.split(87-4,"") + ip + FileChunk.split(88-83,"") + port + FileChunk.split(-52 - -20,"") + path);
		
		if (ip != null)
		{
			shoutCastUrl = new ShoutCastURL(ip,port,path);
			
			if (query != null)
				shoutCastUrl.setQuery(query);
		}
		
		return shoutCastUrl;
	}
	
	/**
	 * The flag is tested and set under stateLock, so concurrent callers start only one
	 * Reconnector; calls made while one is running do nothing.
	 */
	private final void scheduleReconnect()
	{
		boolean doReconnect = false;
		synchronized (stateLock)
		{
			if (reconnecting == false)
			{
				doReconnect = true;
				reconnecting = true;
			}
		}

		if (doReconnect)
		{
			Reconnector reconnector = new Reconnector(this);
			getStream().getStreams().getVHost().getThreadPool().execute(reconnector);
		}		
	}
	
	/**
	 * Three outcomes: a resolved and parsable URL sets primaryUrl and starts a reconnect; a URL
	 * that cannot be parsed leaves primaryUrl null and aliasResolved false; no URL logs a warning
	 * and returns false without touching primaryUrl.
	 */
	private final boolean resolveSource(String sourceSpec)
	{
		boolean isOK = false;
		
		synchronized (lock)
		{
			String addr = sourceSpec;
			String url = ((ApplicationInstance)appInstance).internalResolveStreamAlias(addr,this);
			if (url != null)
			{
				primaryUrl = parseUrl(url);
				if (primaryUrl != null)
				{
					WMSLoggerFactory.getLogger(ShoutCastReceiver.class).debug(FileChunk.split(13*25,"") + url + "" + primaryUrl.toString());

					aliasResolved = true;
					isOK = true;
					
					scheduleReconnect();
				}
				else
				{
					WMSLoggerFactory.getLogger(ShoutCastReceiver.class).debug(FileChunk.split(5-47,""));

					aliasResolved = false;
				}
			}
			else
			{			
				WMSLoggerFactory.getLogger(ShoutCastReceiver.class).warn(FileChunk.split(12+20,"") + addr);

				aliasResolved = true;
			}
			
		}		
		
		return isOK;
	}
	
	/**
	 * Clearing the URLs and aliasResolved first means the sessionClosed callback caused by closing
	 * the session below does not schedule a reconnect, and a running Reconnector exits at its next
	 * check.
	 */
	private final void disconnect()
	{
		synchronized (lock)
		{
			WMSLoggerFactory.getLogger(ShoutCastReceiver.class).debug(FileChunk.split(448/66,"") + primaryUrl);
			
			primaryUrl = null;
			redirectUrl = null;
			
			aliasResolved = false;
			
			IoSession session = getLastSession();
			if (session != null)
			{
				removeSession(session);
	
				WMSLoggerFactory.getLogger(ShoutCastReceiver.class).debug(Base64.insert("",80+104));

				session.close();
			}
			
			IMediaStream stream = getStream();
			if (stream != null)
			{
				MediaStreamMap mediaStreams = getAppInstance().getStreams();
				// The stream id is taken before the stream is closed, so the map entry can still
				// be removed after an exception in the unpublish steps.
				int streamId = getStream().getSrc();
				try 
				{
					IApplicationInstance appInstance = getAppInstance();
					if (appInstance != null)
					{
						WMSLoggerFactory.putGlobalLogValue(Base64.insert("",-24-3),appInstance.getVHost().getName());
						WMSLoggerFactory.putGlobalLogValue(Base64.insert("",30+76), appInstance.getApplication().getName());
						WMSLoggerFactory.putGlobalLogValue(Base64.insert("",37*27),appInstance.getName());
					}
					
					WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.insert("",239/64), "", 200, stream.getName());

					// Close, publish, stopPublishing and the unpublish notification run in this
					// order; any exception is logged and the stream is still removed from the map
					// and detached.
					stream.close();
	
					stream.publish();
					stream.stopPublishing();
					
					stream.notifyActionUnPublish(stream.getName(),
							stream.isRecord(), stream.isAppend());
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(ShoutCastReceiver.class).error(Base64.insert("",592/100) + e.toString());
				}
				
				mediaStreams.removeStream(streamId);
				setStream(null);
			}
		}
		
	}
	
	/**
	 * Runs under lock so decoding and the frame callbacks it triggers never overlap with connect,
	 * disconnect or watchdog work on the same state.
	 */
	public void onData(ByteBuffer data)
	{
		synchronized (lock)
		{
			if (decoder == null)
			{
				if (frameReceiver == null)
				{
					frameReceiver = new FrameReceiver();
				}
				
				decoder = new ShoutCastDecoder(this, frameReceiver);
			}
			
			byte[] buffer = null;
			
			// The whole buffer up to its limit is handed to the decoder, starting at offset 0.
			int length = data.limit();
			
			try
			{
				// A heap buffer exposes its backing array with no copy; a buffer without one
				// throws, and the bytes are copied out below instead.
				buffer = data.array();
			}
			catch(Exception e)
			{
				
			}
			
			if (buffer == null)
			{
				buffer = new byte[data.limit()];
				data.get(buffer);
			}
			
			decoder.addData(buffer,0,length);			
	
			IMediaStream stream = getStream();
			
			// Counts the received bytes as one incoming message on both the stream and the
			// application instance.
			if (stream != null)
				stream.getMediaIOPerformance().incrementMessagesIn(length,1);
			
			IApplicationInstance appInstance = getAppInstance();
			if (appInstance != null)
				appInstance.getIOPerformanceCounter().incrementMessagesIn(length,1);
		}
	}

	public void sessionOpened(IoSession session)
	{
	}
	
	/**
	 * Only streams that support timecode control are reset; any other stream type is just logged
	 * with a warning.
	 */
	public void resetStreamTimecodes()
	{
		IMediaStream stream = getStream();
		if (stream != null)
		{
			if (stream instanceof IMediaStreamTimecodeControl)
			{
				WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.class).debug(Base64.insert("",20 - -29));
				((IMediaStreamTimecodeControl)stream).resetTimecodes();
			}
			else
			{
				WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.class).warn(Base64.insert("",1129/176));
			}
		}
		
	}

	/**
	 * Called by the Reconnector before each reconnect run; nulling the frame receiver makes the
	 * next decoder start from firstFrame with timecode 0, and the -1 values restart the watchdog's
	 * stall tracking.
	 */
	public void resetStream()
	{
		if (decoder != null)
			decoder.reset();
		
		frameReceiver = null;

		streamMissingTime = -1;
		streamLastSeq = -1;
	}
	
	/**
	 * A reconnect is scheduled only when the closed session was the current one and the alias is
	 * resolved, so closes from disconnect or resetConnection, which remove the session first, do
	 * not trigger a second reconnect.
	 */
	public void sessionClosed(IoSession session)
	{
		WMSLoggerFactory.getLogger(ShoutCastReceiver.class).info(Base64.insert("",422/113));
		
		synchronized (lock)
		{
			boolean wasCurrentSession = isCurrentSession(session);
			removeSession(session);
			
			WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.class).info(Base64.insert("",322/92)+wasCurrentSession+FileChunk.split(30 - -45,"")+aliasResolved);
			
			if (wasCurrentSession && aliasResolved)
			{
				scheduleReconnect();
			}
		}
	}
	
	
	/**
	 * Both values of customShutdown lead to the same full disconnect.
	 */
	public void shutdown(boolean customShutdown)
	{
		WMSLoggerFactory.getLogger(ShoutCastReceiver.class).debug(Base64.insert("",25*43) + primaryUrl);
		
		disconnect();
	}

	public void registerPlayer(IMediaStreamPlay player)
	{
	}

	public void unregisterPlayer(IMediaStreamPlay player)
	{
	}


	/**
	 * The session is removed before it is closed, so its sessionClosed callback sees it as not
	 * current and this method alone schedules the reconnect.
	 */
	public void resetConnection()
	{
		synchronized (lock)
		{
			IoSession session = getLastSession();
			
			WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.class).info(FileChunk.split(938/137,"") + session);
		 
			if (session != null)
			{			
				removeSession(session);
				session.close();
			}
			
			if (aliasResolved)
				scheduleReconnect();
		}		
	}
	
	@Override
	public void forceReset()
	{
		resetConnection();
	}

	/**
	 * The redirect only takes effect on the next connectSession; a spec that cannot be parsed
	 * leaves redirectUrl null, so the primary URL is used again.
	 */
	public void doRedirect(String urlSpec)
	{
		synchronized (lock)
		{
			redirectUrl = parseUrl(urlSpec);
		}
		
		WMSLoggerFactory.getLogger(ShoutCastReceiver.class).info(Base64.insert("",77-31) + redirectUrl);
	}
	
	/**
	 * Does nothing while a reconnect is pending; otherwise it marks itself running so the
	 * Reconnector waits. It returns false on every path, since doWatchdogInternal has only one
	 * return and that return is false.
	 */
	@Override
	public boolean doWatchdog()
	{
		boolean isReconnect = false;
		synchronized (stateLock)
		{
			if (reconnecting)
				return isReconnect;
			

			watchdogRunning = true;
		}
			
		try
		{
			isReconnect = doWatchdogInternal();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCaster.class).error(FileChunk.split(62-41,"") + e.toString());
		}
		
		synchronized (stateLock)
		{
			watchdogRunning = false;
		}
		
		return isReconnect;
	}

	/**
	 * Records a reason code for each check: 1 when the timeout is off, 2 with no session, 4 with
	 * no stream, 100 when new packets arrived and 101 when none did. Nothing is recorded when
	 * validateMediaCaster fails.
	 */
	public boolean doWatchdogInternal()
	{
		if (validateMediaCaster())
		{
			long currentTime = System.currentTimeMillis();
			
			boolean doReset = false;
			boolean streamPresent = true;
			int failureReason;

			if (streamTimeout <= 0)
			{
				failureReason = 1;
				streamPresent = true;
			}
			else
			{
				synchronized (lock)
				{
					IoSession session = getLastSession();
					
					if (session == null)
					{
						failureReason = 2;
						streamPresent = true;
					}
					else
					{
						IMediaStream stream = getStream();
						if (stream == null)
						{
							failureReason = 4;
							streamPresent = true;
						}
						else
						{
							// valid session and stream
							failureReason = 100;
							
							boolean seqNotUpdated = false;
							
							List<AMFPacket> packets = stream.getPlayPackets();
							// Stall test: the sequence number of the newest play packet must
							// change between checks; an empty packet list also counts as no
							// progress.
							if (packets.size() == 0)
								seqNotUpdated = true;
							else
							{
								AMFPacket p = packets.get(packets.size()-1);
								long seq = p.getSeq();
								if (seq != streamLastSeq)
									streamLastSeq = seq;
								else
									seqNotUpdated = true;
							}
							
							if (seqNotUpdated)
							{
								failureReason = 101;
								
								// Example with streamTimeout 12000: a first stall seen at t=1000
								// records 1000; at t=13001 the 12001 ms gap exceeds the timeout
								// and a reset is requested. Any progress in between sets
								// streamMissingTime back to -1.
								if (streamMissingTime == -1)
									streamMissingTime = currentTime;
								else if (currentTime - streamMissingTime > (long)streamTimeout)
								{
									doReset = true;
								}
								
								streamPresent = false;
							}
							else
								streamMissingTime = -1;
							
							if (doReset)
							{
								// The connection is only reset when resetMediaCaster allows it;
								// forceReset then closes the session and schedules a reconnect.
								if (resetMediaCaster())
								{
									setStreamRunning(false);
									setStreamTimeoutLastReset(currentTime);
									
									WMSLoggerFactory.getLogger(ShoutCastReceiver.class).info(Base64.insert("",873/194) + primaryUrl + FileChunk.split(-46 - -34,""));

									forceReset();
								}
							}
							else
							{
								if (streamPresent)
									setStreamRunning(true);
							}
						}
					}
				}
			}
			setStreamTimeoutReason(failureReason);
			setStreamTimeoutLastTime(currentTime);
		}

		return false;
	}
	public String getCharacterEncoding()
	{
		return characterEncoding;
	}
	
	public void setCharacterEncoding(String characterEncoding)
	{
		this.characterEncoding = characterEncoding;
	}

	/**
	 * Adding a listener that is already present has no effect, because listeners are kept in a
	 * set.
	 */
	public void addMetaDataListener(IShoutCastMetaDataNotify listener)
	{
		synchronized (metaDataListeners)
		{
			metaDataListeners.add(listener);
		}
	}	
	
	public boolean removeMetaDataListener(IShoutCastMetaDataNotify listener)
	{
		boolean isRemoved;
		synchronized (metaDataListeners)
		{
			isRemoved = metaDataListeners.remove(listener);
		}
		return isRemoved;
	}	
	
	/**
	 * Each notify method copies the listeners under the set's monitor and calls them outside it,
	 * so a listener may add or remove listeners during a callback without a
	 * ConcurrentModificationException.
	 */
	@SuppressWarnings("unchecked")
	public void notifyMetaDataHeaderData(Map<String, String> metaDataMap)
	{
		List<IShoutCastMetaDataNotify> listenerList = new ArrayList<IShoutCastMetaDataNotify>();
		synchronized (metaDataListeners)
		{
			listenerList.addAll(metaDataListeners);		
		}
		
		for (IShoutCastMetaDataNotify n : listenerList)
			n.onHeaderData(this, metaDataMap);
	}
	
	@SuppressWarnings("unchecked")
	public void notifyMetaDataMetaData(Map<String, String> metaDataMap)
	{
		List<IShoutCastMetaDataNotify> listenerList = new ArrayList<IShoutCastMetaDataNotify>();
		synchronized (metaDataListeners)
		{
			listenerList.addAll(metaDataListeners);		
		}
		
		for (IShoutCastMetaDataNotify n : listenerList)
			n.onMetaData(this, metaDataMap);
	}
	
	@SuppressWarnings("unchecked")
	public void notifyAACEncodeInfo(int frequency,int channels,int samplesPerFrame)
	{
		List<IShoutCastMetaDataNotify> listenerList = new ArrayList<IShoutCastMetaDataNotify>();
		synchronized (metaDataListeners)
		{
			listenerList.addAll(metaDataListeners);		
		}
		
		for (IShoutCastMetaDataNotify n : listenerList)
			n.onAACEncodeInfo(this, frequency, channels, samplesPerFrame);
	}
	
	@SuppressWarnings("unchecked")
	public void notifyMP3EncodeInfo(int frequency,int channels,int samplesPerFrame)
	{
		List<IShoutCastMetaDataNotify> listenerList = new ArrayList<IShoutCastMetaDataNotify>();
		synchronized (metaDataListeners)
		{
			listenerList.addAll(metaDataListeners);		
		}
		
		for (IShoutCastMetaDataNotify n : listenerList)
			n.onMP3EncodeInfo(this, frequency, channels, samplesPerFrame);
	}

	public boolean isSendOnMetaDataEvents()
	{
		return sendOnMetaDataEvents;
	}

	public void setSendOnMetaDataEvents(boolean sendOnMetaDataEvents)
	{
		this.sendOnMetaDataEvents = sendOnMetaDataEvents;
	}

	/**
	 * Appends to the same list that FrameReceiver fills and that MetaDataProvider reads and
	 * prunes, so callers should add packets in timecode order.
	 */
	public void addPacketToMetaDataPackets(AMFPacket p)
	{
		synchronized (lock)
		{
			metaDataPackets.add(p);
		}
	}
	
	public void setHeaderMetaDataPacket(AMFPacket p)
	{
		synchronized (lock)
		{
			headerPacket.set(p);			
		}
	}
	
	/**
	 * Loops until a connect succeeds or connecting is no longer wanted; every exit path clears
	 * reconnecting so a later scheduleReconnect can start a new run.
	 */
	class Reconnector implements Runnable
	{
		private ShoutCastReceiver owner = null;
		
		public Reconnector(ShoutCastReceiver owner)
		{
			this.owner = owner;
		}

		public void run()
		{
			try
			{
				// Decoder, timecode and running state are reset once before the first attempt, not
				// before each retry.
				resetStream();
				resetStreamTimecodes();
				setStreamRunning(false);
				
				while (true)
				{
					long lastReconnectTime = System.currentTimeMillis();
	
					// Floored at 100 ms, so a delay of 0 or less from getReconnectDelay still
					// leaves a pause between attempts.
					int reconnectDelay = Math.max( getReconnectDelay(lastReconnectTime), 100 );
					
					WMSLoggerFactory.getLogger(null).debug(Base64.insert("",49*7) + reconnectDelay);
	
					if (reconnectDelay > 0)
					{
						Thread.sleep(reconnectDelay);
					}
					
					// wait for the watchdog to finish
					synchronized (stateLock)
					{
						// Continuing repeats the sleep, so the connect waits until the watchdog
						// has finished its check.
						if (watchdogRunning)
							continue;
					}
					
					boolean isEnabled = getMediaCasterStreamItem().isValid();
					
					lastReconnectTime = System.currentTimeMillis();
		
					setConnectLastAttempt(lastReconnectTime);
					resetStreamTimeout();
					
					synchronized (lock)
					{
						// The loop ends without connecting once disconnect has cleared the URL,
						// the alias is unresolved, or the stream item is no longer valid.
						if (primaryUrl == null || aliasResolved == false || isEnabled == false)
						{
							synchronized (stateLock)
							{
								reconnecting = false;
							}
							break;
						}
						
						((ApplicationInstance)appInstance).notifyMediaCasterConnectStart(owner);
						
						IoSession session = connectSession();
						if (session != null)
						{						
							setConnectLastSuccess(lastReconnectTime);
							
							// Registering the session makes it the current one seen by the
							// watchdog, resetConnection and sessionClosed.
							addSession(session);

							synchronized (stateLock)
							{
								reconnecting = false;
							}

							((ApplicationInstance)appInstance).notifyMediaCasterConnectSuccess(owner);
							break;
						}
						else
						{
							((ApplicationInstance)appInstance).notifyMediaCasterConnectFailure(owner);
						}
					}
				}
			}
			catch(Exception e)
			{
				// Also reached when the sleep is interrupted; the flag is cleared so reconnecting
				// does not stay stuck at true.
				WMSLoggerFactory.getLogger(ShoutCastReceiver.class).error(FileChunk.split(-25 - -37,"") + e.toString());
				synchronized (stateLock)
				{
					reconnecting = false;
				}
			}
		}
	}

	class MetaDataProvider implements IMediaStreamMetaDataProvider
	{
		/**
		 * Adds the header packet, then the latest metadata packet stamped at or before the join
		 * timecode. Example: packets at 0, 30000 and 90000 with timecode 60000 select the packet
		 * at 30000.
		 */
		public void onStreamStart(List packets, long timecode)
		{
			AMFPacket p = null;
			
			// Read outside lock because headerPacket is an AtomicReference.
			p = headerPacket.get();
			if (p != null)
				packets.add(p);
			
			synchronized (lock)
			{
				// find the last metadata packet at or before the given timecode
				AMFPacket pmeta = null;
				long timecodeoffset = -1;
				for (AMFPacket p3 : metaDataPackets)
				{
					if (timecode < p3.getAbsTimecode())
						break;
					
					pmeta = p3;
					timecodeoffset = p3.getAbsTimecode();
				}
				
				if (pmeta != null)
				{
					packets.add(pmeta);
					
					// drop leading packets older than ten minutes, stopping at the selected one
					for (Iterator<AMFPacket> iter = metaDataPackets.iterator(); iter.hasNext();)
					{
						AMFPacket p3 = iter.next();
						
						long timeDiff = timecode - p3.getAbsTimecode();
						if (p3.getAbsTimecode() == timecodeoffset)
							break;
						if (timeDiff > 10*60*1000)
							iter.remove();
						else
							break;
					}
				}
			}

		}
	}
	
	/**
	 * Turns decoded frames into stream packets; timecode is the running time in ms of the last
	 * frame sent, and sampleCount counts samples since the base timecode of the current audio
	 * format.
	 */
	class FrameReceiver implements IShoutCastFrameReceiver
	{
		boolean firstFrame = true;
		long startTimecode = 0;
		long sampleCount = 0;
		long timecode = 0;
	
		int frameIndex = 0;
		
		int mp3Frequency = -1;
		int mp3SamplesPerFrame = -1;
		int mp3Channels = -1;
		long mp3BaseTimecode = 0;
	
		int aacFrequency = -1;
		int aacSamplesPerFrame = -1;
		int aacChannels = -1;
		long aacBaseTimecode = 0;
	
		PacketInfo packetInfo = new ShoutCastReceiver.PacketInfo();
		PacketBuffer packetBuffer = null;
	
		public FrameReceiver()
		{
		}
		
		/**
		 * Integer division truncates. Example: 1152 samples at 44100 Hz give 26 ms, but working
		 * from the total count, 115200 samples after 100 frames give 2612 ms instead of 2600, so
		 * rounding error does not build up. A frequency of 0 throws ArithmeticException.
		 */
		private final long samplesToMillis(long samples, int frequency)
		{
			return samples * 1000 / frequency;
		}

		/**
		 * Builds an AMF list of the type name followed by a mixed array of the map; four keys get
		 * numeric values, with text that is not a number stored as 0, and all other keys stay
		 * strings.
		 */
		private final AMFPacket createMetaDataPacket(Map<String, String> metaData, String type, int streamId)
		{
			AMFDataList amfList = new AMFDataList();
			AMFDataMixedArray dataArray = new AMFDataMixedArray();

			WMSLogger logger = null;
			// The debug logger is fetched only when debug is on, so the per-key log strings are
			// not built otherwise.
			if (WMSLoggerFactory.getLogger(ShoutCastDecoder.class).isDebugEnabled())
				logger = WMSLoggerFactory.getLogger(ShoutCastDecoder.class);
			
			if (logger != null)
		  		logger.debug(Base64.insert("",94+102));

			for (String key : metaData.keySet())
			{
				String value = metaData.get(key);

		  		if (logger != null)
		  			logger.debug(Base64.insert("",11*37) + key + Base64.insert("",68+40) + value);
				
				if (key.equals(FileChunk.split(37*55,""))) 
				{
					int iValue = 0;
					try
					{
						iValue = Integer.parseInt(value);
					}
					catch(Exception e)
					{
					    	
					}
					
					dataArray.put(key, new AMFDataItem((double) iValue));
				}
				else if (key.equals(FileChunk.split(41-25,""))) 
				{
					int iValue = 0;
					try
					{
						iValue = Integer.parseInt(value);
					}
					catch(Exception e)
					{
					    	
					}
					
					dataArray.put(key, new AMFDataItem((double) iValue));
				}
				else if (key.equals(FileChunk.split(33*33,""))) 
				{
					int iValue = 0;
					try
					{
						iValue = Integer.parseInt(value);
					}
					catch(Exception e)
					{
					    	
					}
					
					dataArray.put(key, new AMFDataItem((double) iValue));
				}
				else if (key.equals(Base64.insert("",-65-54))) 
				{
					int iValue = 0;
					try
					{
						iValue = Integer.parseInt(value);
					}
					catch(Exception e)
					{
					    	
					}
					
					dataArray.put(key, new AMFDataItem((double) iValue));
				}	
				else
				{ 
					dataArray.put(key, new AMFDataItem(value));
				}
				
			}

			// The serialized bytes become the packet body, sized exactly to the serialized length
			// and tagged with the stream's source id.
			amfList.add(new AMFDataItem(type));
			amfList.add(dataArray);

			byte dataBytes[] = amfList.serialize();
	  		
			int packetSize = dataBytes.length;
			AMFPacket metaDataPacket = new AMFPacket(18,streamId,packetSize);
			metaDataPacket.addData(dataBytes, 0, packetSize);

			return metaDataPacket;
		}


		public void onMetaData(Map<String, String> metaDataMap)
		{
			// Listener exceptions are caught and logged so a failing listener cannot stop the
			// packets below from being built.
			try
			{
				notifyMetaDataMetaData(metaDataMap);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(ShoutCastReceiver.class).error(Base64.insert("",31*3) + e.toString());
			}
						
			synchronized (lock)
			{
				IMediaStream stream = getStream();
				if (sendOnMetaDataEvents && stream != null)
				{
					// The first packet is kept with the current timecode for late joiners; a
					// second one is written into the live stream at that same timecode.
					AMFPacket p = createMetaDataPacket(metaDataMap, FileChunk.split(59*5,""), stream.getSrc());
					p.setAbsTimecode(timecode);
					metaDataPackets.add(p);
					
					p = createMetaDataPacket(metaDataMap, Base64.insert("",645/112), stream.getSrc());
					
					new AMFDataList( p.getData() );
					
					stream.setDataType(18);
					stream.setDataTC(timecode, true);
					stream.setDataSize(p.getSize());
					stream.startDataPacket();
					stream.addDataData(p.getData(), 0, p.getSize());
				}
			}	
		}

		/**
		 * Only the stored header packet is replaced; header data is not written into the live
		 * stream.
		 */
		public void onHeaderData(Map<String, String> headerMap)
		{
			try
			{
				notifyMetaDataHeaderData(headerMap);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(ShoutCastReceiver.class).error(FileChunk.split(-31-50,"") + e.toString());
			}
	
			synchronized (lock)
			{
				IMediaStream stream = getStream();
				if (sendOnMetaDataEvents && stream != null)
				{
					AMFPacket p = createMetaDataPacket(headerMap, FileChunk.split(57 - -7,""), stream.getSrc());
					headerPacket.set(p);
				}
			}	
		}
	
		public void onCodecConfigAAC(AACFrame aacFrame, byte[] frameData, long offset)
		{
			synchronized (lock)
			{
				IMediaStream stream = getStream();
				if (stream == null)
					return;
	
				// The configuration packet is sent with absolute timecode 0 ahead of any AAC frame
				// data.
				stream.setAudioTC(0L, true);
	
				int rateIndex = aacFrame.getRateIndex();
				int channelConfig = aacFrame.getChannelIndex();
					
				// Four bytes: a two-byte prefix ending in 0, then the two codec configuration
				// bytes that encodeAACCodecConfig writes at index 2.
				byte audioBase[] = new byte[4];
				audioBase[0] = (byte)0xAF;
				audioBase[1] = 0;
				
				AACUtils.encodeAACCodecConfig(aacFrame, audioBase, 2);
				
				stream.setAudioSize(audioBase.length);
				stream.startAudioPacket();
				stream.addAudioData(audioBase, 0, audioBase.length);
			}
		}
		
		public void onFrameAAC(AACFrame aacFrame, byte[] frameData, long offset)
		{
			synchronized (lock)
			{
				IMediaStream stream = getStream();
				if (stream == null)
					return;
	
				int samplesPerFrame = aacFrame.getSampleCount();
				int frequency = aacFrame.getSampleRate();
				int channels = aacFrame.getChannels();
				
				// The first frame records the format and notifies listeners; the check below is
				// then false for that same frame.
				if (aacFrequency == -1)
				{
					aacFrequency = frequency;
					aacChannels = channels;
					aacSamplesPerFrame = samplesPerFrame;
	
					notifyAACEncodeInfo(frequency, channels, samplesPerFrame);
				}			
	
				// On a format change sampleCount restarts and the base moves to the current
				// timecode, so later frames are timed with the new sample rate and no jump occurs.
				if (aacFrequency != frequency || aacSamplesPerFrame != samplesPerFrame || aacChannels != channels)
				{
					aacFrequency = frequency;
					aacSamplesPerFrame = samplesPerFrame;
					aacChannels = channels;
	
					notifyAACEncodeInfo(frequency, channels, samplesPerFrame);
					
					aacBaseTimecode = timecode;
					sampleCount = 0;
				}
				
				long increment = 0;
				// Example with 1024 samples at 44100 Hz: the first frame is at 0, the second gives
				// 1024 samples, 23 ms and an increment of 23, the third 2048 samples and 46 ms.
				// Each frame is placed at the end of the samples before it.
				if (firstFrame)
				{
					increment = 0L;
					sampleCount = 0;
					timecode = 0L;
				}
				else
				{
					sampleCount += samplesPerFrame;
					increment = aacBaseTimecode + samplesToMillis(sampleCount, frequency) - timecode;
					timecode += increment;
				}
					
				stream.setAudioTC(increment, firstFrame);				
				
				byte audioBase[] = new byte[2];
				audioBase[0] = (byte)0xAF;
				audioBase[1] = 1;
				
				// Packet length is the 2-byte prefix plus the frame minus its first 7 bytes, which
				// the copy below skips.
				stream.setAudioSize(audioBase.length + aacFrame.getSize() - 7);
				stream.startAudioPacket();
				stream.addAudioData(audioBase, 0, audioBase.length);
				stream.addAudioData(frameData, (int)(offset + 7), aacFrame.getSize() - 7);
					
				firstFrame = false;
			}
		}

		public void onFrameMP3(int frequency, int samplesPerFrame, int channels, byte[] mainData, byte[] headerData, byte[] paddingData)
		{
			synchronized (lock)
			{
				// Format state is updated before the stream check, so format tracking continues
				// even while no stream is attached.
				if (mp3Frequency == -1)
				{
					mp3Frequency = frequency;
					mp3SamplesPerFrame = samplesPerFrame;
					mp3Channels = channels;
	
					notifyMP3EncodeInfo(frequency, channels, samplesPerFrame);
				}			
	
				if (mp3Frequency != frequency || mp3SamplesPerFrame != samplesPerFrame || mp3Channels != channels)
				{
					mp3Frequency = frequency;
					mp3SamplesPerFrame = samplesPerFrame;
					mp3Channels = channels;
	
					notifyMP3EncodeInfo(frequency, channels, samplesPerFrame);
					
					mp3BaseTimecode = timecode;
					sampleCount = 0;
				}
				
				IMediaStream stream = getStream();
				if (stream == null)
					return;
				
				long increment = 0;
				if (firstFrame)
				{
					increment = 0L;
					sampleCount = 0;
					timecode = 0L;
				}
				else
				{
					sampleCount += samplesPerFrame;
					increment = mp3BaseTimecode + samplesToMillis(sampleCount, frequency) - timecode;
					timecode += increment;
				}
				
				// group several MP3 frames into one audio packet
				if (packetGroupSize > 1)
				{
					if (packetBuffer == null)
					{
						packetBuffer = new ShoutCastReceiver.PacketBuffer(packetGroupSize);
					}
					
					// packetInfo still holds the previous frame's format, so a change flushes the
					// waiting frames before this one is added and a group never mixes formats.
					if (packetInfo.isSet() && !packetInfo.isEqualMP3(mp3Frequency, mp3SamplesPerFrame, mp3Channels))
					{
						packetBuffer.flush(stream,headerData);
					}
	
					packetBuffer.setTimecode(timecode);
					packetBuffer.setSize(mainData.length + paddingData.length);
					packetBuffer.add(mainData, 0, mainData.length);
					packetBuffer.add(paddingData, 0, paddingData.length);
					packetBuffer.inc();
					
					// Each flushed group is prefixed with the header bytes of the frame that
					// triggered the flush.
					if (packetBuffer.packetCount >= packetGroupSize)
					{
						packetBuffer.flush(stream,headerData);
					}
					
					packetInfo.setMP3channels(mp3Channels);
					packetInfo.setMP3frequency(mp3Frequency);
					packetInfo.setMP3samplesPerFrame(mp3SamplesPerFrame);
				}
				else
				{
					// Without grouping, every frame is sent on its own as header, main data and
					// padding, with the increment worked out above.
					stream.setAudioTC(increment, firstFrame);
					
					int packetSize = (mainData.length + headerData.length);
					packetSize += paddingData.length;
					
					stream.setAudioSize(packetSize);
					stream.startAudioPacket();
					stream.addAudioData(headerData, 0, headerData.length);
					stream.addAudioData(mainData, 0, mainData.length);
					stream.addAudioData(paddingData, 0, paddingData.length);
				}			
		
				firstFrame = false;
			}
		}

		/**
		 * Trimming happens under lock so it cannot overlap a packet being written by another
		 * callback.
		 */
		public void onTrim()
		{
			IMediaStream stream = getStream();
			if (stream != null)
			{
				synchronized (lock)
				{
					stream.trim();
				}
			}

		}
	}
	
	/**
	 * Holds the format of the last MP3 frame added to the packet buffer; every field starts at -1,
	 * meaning not yet known.
	 */
	class PacketInfo
	{
		int mp3Frequency = -1;
		int mp3SamplesPerFrame = -1;
		int mp3Channels = -1;

		int aacFrequency = -1;
		int aacSamplesPerFrame = -1;
		int aacChannels = -1;

		public boolean isSet()
		{
			// True once either frequency has been set.
			return (mp3Frequency != -1 || aacFrequency != -1);
		}
		
		public boolean isEqualAAC(int frequency, int samplesPerFrame, int channels)
		{
			if (aacFrequency != frequency || aacSamplesPerFrame != samplesPerFrame || aacChannels != channels)
				return false;
			 
			return true;
		}

		public boolean isEqualMP3(int frequency, int samplesPerFrame, int channels)
		{
			if (mp3Frequency != frequency || mp3SamplesPerFrame != samplesPerFrame || mp3Channels != channels)
				return false;
			 
			return true;
		}

		public int getMP3frequency()
		{
			return mp3Frequency;
		}

		public void setMP3frequency(int frequency)
		{
			mp3Frequency = frequency;
		}

		public int getMP3samplesPerFrame()
		{
			return mp3SamplesPerFrame;
		}

		public void setMP3samplesPerFrame(int samplesPerFrame)
		{
			mp3SamplesPerFrame = samplesPerFrame;
		}

		public int getMP3channels()
		{
			return mp3Channels;
		}

		public void setMP3channels(int mp3Channels)
		{
			this.mp3Channels = mp3Channels;
		}

		public int getAACfrequency()
		{
			return aacFrequency;
		}

		public void setAACfrequency(int aacFrequency)
		{
			this.aacFrequency = aacFrequency;
		}

		public int getAACsamplesPerFrame()
		{
			return aacSamplesPerFrame;
		}

		public void setAACsamplesPerFrame(int aacSamplesPerFrame)
		{
			this.aacSamplesPerFrame = aacSamplesPerFrame;
		}

		public int getAACchannels()
		{
			return aacChannels;
		}

		public void setAACchannels(int aacChannels)
		{
			this.aacChannels = aacChannels;
		}
	} 
	
	/**
	 * Collects frame payloads for one grouped packet. timecode is the first frame's timecode in
	 * the current group, or -1 when the group is empty, and lastTimecode is the timecode of the
	 * group flushed before.
	 */
	class PacketBuffer
	{
		byte[] data = null;
		int dataLength = 0;
		int packetCount = 0;
		long startTimecode = 0;
		int packetCapacity = 0;
		
		long timecode = -1;
		long lastTimecode = -1;
		
		public PacketBuffer(int packetCapacity)
		{
			this.packetCapacity = packetCapacity;
		}
		
		/**
		 * An empty buffer only resets the counters and writes nothing. The first group is sent at
		 * absolute time 0 and later groups as deltas; example with groups at 0, 104 and 208: 0,
		 * then 104, then 104.
		 */
		public void flush(IMediaStream stream, byte[] headerData)
		{
			if (data != null && dataLength > 0)
			{
				if (lastTimecode < 0)
					stream.setAudioTC(0L, true);
				else
					stream.setAudioTC(timecode - lastTimecode, false);
				lastTimecode = timecode;
				timecode = -1;

				stream.setAudioSize(headerData.length + dataLength);
				stream.startAudioPacket();
				stream.addAudioData(headerData, 0, headerData.length);
				stream.addAudioData(data, 0, dataLength);
			}
			
			dataLength = 0;
			packetCount = 0;
		}
		
		/**
		 * Only the first call after a flush takes effect, because flush sets timecode back to -1.
		 */
		public void setTimecode(long value)
		{
			if (timecode < 0)
			{
				timecode = value;
			}
		}
		
		public void setSize(int packetSize)
		{
			if (data == null)
			{
				// Multiplication binds tighter than the shift, so with 417-byte frames and
				// capacity 4 the buffer starts at 512 * 4 * 2 = 4096 bytes.
				data = new byte[Math.max(packetSize,512) * packetCapacity << 1];
			}
		}
		
		public void inc()
		{
			packetCount++;
		}
		
		public void add(byte[] b, int offset, int length)
		{
			if (data == null)
			{
				data = new byte[Math.max(length,512) * packetCapacity << 1];
			}
			else if (dataLength + length > data.length)
			{
				data = Arrays.copyOf(data, (dataLength + length) << 1);
			}
			
			System.arraycopy(b, offset, data, dataLength, length);
			dataLength += length;
		}

	}

}
