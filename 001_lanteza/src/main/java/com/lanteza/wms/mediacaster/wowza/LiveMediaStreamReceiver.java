/*
 * Pulls a live stream from a remote server over a NetConnection and republishes it on this
 * application instance as a clientless live stream. init creates and publishes the local stream,
 * then connect resolves the alias into an array of candidate URLs and starts a Reconnector task,
 * which tries the URLs in rotation until a session opens. After that, HandshakeResult sends the
 * connect call, ConnectResult creates a stream, StreamCreateResult issues the calls that start the
 * feed, and StreamOnStatus tracks publish and unpublish events and the timecode offset. The
 * watchdog and the idle ping handler detect stalled content or dead connections and call
 * resetConnection, which closes the session and restarts the Reconnector at a chosen URL index.
 * Shared connection state is guarded by the inherited lock, and the reconnector flags are guarded
 * by lockReconnector.
 */
package com.lanteza.wms.mediacaster.wowza;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.IMediaCasterNetConnection;
import com.lanteza.wms.mediacaster.MediaCaster;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamId;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.netconnection.INetConnection;
import com.lanteza.wms.netconnection.INetConnectionCallResult;
import com.lanteza.wms.netconnection.INetConnectionIdle;
import com.lanteza.wms.netconnection.INetConnectionPingResult;
import com.lanteza.wms.netconnection.NetConnection;
import com.lanteza.wms.plugin.security.encryption.TEA;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamCallback;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.IMediaStreamTimecodeControl;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.util.List;

import org.apache.mina.common.IoSession;

public class LiveMediaStreamReceiver extends MediaCaster implements IMediaCasterNetConnection
{
	public static final String CLASSNAME = "";
	public static final Class<LiveMediaStreamReceiver> CLASS = LiveMediaStreamReceiver.class;
	
	/**
	 * True while connecting is wanted. It is cleared by disconnect or by a URL that fails to
	 * decode. The Reconnector exits when it is false, and sessionClosed and resetConnection
	 * restart only while it is true.
	 */
	protected boolean tryConnect = false;
	/**
	 * URL index that the next Reconnector run starts from. It is set by connect (0),
	 * advanceURLIndex, resetConnection and the watchdog reset.
	 */
	protected int tryConnectStart = 0;
	/**
	 * Guarded by lockReconnector. It makes sure at most one Reconnector task runs at a time, and
	 * doWatchdog does nothing while it is true.
	 */
	protected boolean isReconnectorRunning = false;
	/**
	 * Set while doWatchdog runs. The Reconnector loop skips its attempt and sleeps again while it
	 * is true, so a watchdog reset and a connect attempt don't overlap.
	 */
	protected boolean isReconnectorWatchdog = false;
	protected Object lockReconnector = new Object();
	/**
	 * Candidate server URLs decoded from the resolved alias. Null means no target, and disconnect
	 * sets it to null to stop reconnecting.
	 */
	protected LiveMediaStreamURL[] liveMediaStreamURL = null;
	protected int liveMediaStreamURLIndex = 0;
	/**
	 * Replaced with a fresh instance at the start of every Reconnector run.
	 */
	protected NetConnection netConnection = null;
	/**
	 * Installed on each new NetConnection by the Reconnector. openSession separately passes a new
	 * HandshakeResult to each connect call.
	 */
	protected HandshakeResult handshakeResult = new HandshakeResult(this);
	protected IdleHandler idleHandler = new IdleHandler(this);
	protected long streamTimecodeOffset = 0;
	/**
	 * True after a publish notification until the matching unpublish is sent. A repeated start
	 * status can then unpublish first.
	 */
	protected boolean notifyUnpublish = false;
	protected String setStreamType = null;
	protected boolean callFCSubscribe = false;
	protected boolean removeDefaultAppInstance = false;
	/**
	 * Prefix for debug log lines. The Reconnector rebuilds it from the application, instance and
	 * stream name of the current URL.
	 */
	protected String contextStr = Base64.insert("", -15+47);
	
	public LiveMediaStreamReceiver()
	{
		super();	
		mediaCasterType = 1;
		WMSLoggerFactory.getLogger(CLASS).debug(FileChunk.split(1581/242, ""));
	}

	@Override
	public void init(MediaCasterStreamItem mediaCasterStreamItem, MediaCasterItem mediaCasterItem, final IApplicationInstance appInstance, String streamName, String streamMode)
	{
		boolean isRecord = false;
		
		// The base init must run first, because getProperties and the stream item used below come
		// from it.
		super.init(mediaCasterStreamItem, mediaCasterItem, appInstance, streamName, streamMode);
		
		// Properties may be absent. Each read passes the field's current value as the default, so
		// missing keys keep the defaults.
		WMSProperties props = getProperties();
		if (props != null)
		{
			streamTimeout = props.getPropertyInt(FileChunk.split(59*21,""), streamTimeout);
			setStreamType = props.getPropertyStr(Base64.insert("", 49*29), setStreamType);
			callFCSubscribe = props.getPropertyBoolean(Base64.insert("", 754/144), callFCSubscribe);
			callFCSubscribe = props.getPropertyBoolean(Base64.insert("", 1518/224), callFCSubscribe);
			removeDefaultAppInstance = props.getPropertyBoolean(Base64.insert("", 897/197), removeDefaultAppInstance);
		}
		
		
		// Takes a fresh stream index and creates a clientless stream of the caster item's stream
		// type to carry the received content.
		MediaStreamMap streamMap = appInstance.getStreams();
		int streamIndex = streamMap.getNextStreamIndex();
		IMediaStream mediaStream = streamMap.getStreamClientless(streamIndex,mediaCasterItem.getStreamType());
		WMSLoggerFactory.getLogger(null).info(null, mediaStream, FileChunk.split(63+20,""), "", 200, null);
		
		// The new stream's append flag is kept and reused for setAppend and for the publish
		// notification below.
		boolean isAppend = mediaStream.isAppend();
		
		// override some default stream values
		mediaStream.setOpen(true);
		mediaStream.setPlay(false);
		mediaStream.setRecord(isRecord);
		mediaStream.setAppend(isAppend);
		mediaStream.setName(streamName);
		mediaStream.setExt(streamMode);
		mediaStream.setQueryStr("");

		// Binds the stream to the packetizer and repeater named by the caster stream item.
		// doWatchdogInternal later inspects these to detect stalled content.
		mediaStream.initLiveStreamRepeating(mediaCasterStreamItem.getLiveStreamPacketizer(), mediaCasterStreamItem.getLiveStreamRepeater());
		
		setStream(mediaStream);
		
		WMSLoggerFactory.getLogger(CLASS).debug(FileChunk.split(23*21,"")+streamName+FileChunk.split(-17-(-36), "")+mediaStream.getName());
		
		// Lowercasing makes the prefix checks case-insensitive. A match only logs a warning, and
		// init continues.
		String streamNameLC = streamName.toLowerCase();
		if (streamNameLC.startsWith(FileChunk.split(19-(-22), ""))
		||  streamNameLC.startsWith(Base64.insert("", 84+126))
		||  streamNameLC.startsWith(Base64.insert("", 27*25))
		||  streamNameLC.startsWith(Base64.insert("", 23-53)))
			WMSLoggerFactory.getLogger(CLASS).warn(FileChunk.split(518/140,"")+streamName+FileChunk.split(16+6,""));
		
		// publish stream to server as a live stream
		mediaStream.notifyActionPublish(streamName, isRecord, isAppend);
		
		// Turns the stream name into the caster item's name form and parses it back into an id.
		// Only the name part is resolved by connect.
		MediaCasterStreamId mediaCasterAlias = MediaCasterItem.parseIdString(mediaCasterItem.idStringToName(streamName)); 
		
		// try to connect				
		connect(mediaCasterAlias.getName());
	}
	
	// start the next connection attempt with the URL after the current one
	private final void advanceURLIndex()
	{
		synchronized(lock)
		{
			// Only sets where the next Reconnector run starts, and the run copies it into
			// liveMediaStreamURLIndex. With 3 URLs and current index 2, (2+1) % 3 = 0 wraps back
			// to the first URL.
			tryConnectStart=(liveMediaStreamURLIndex+1) % liveMediaStreamURL.length;
		}
	}
	
	public boolean connect(String mediaStreamURI)
	{
		boolean isConnected = false;

		// The alias is resolved outside the lock. Only decoding and state changes happen under it.
		String resolvedURL = ((ApplicationInstance)appInstance).internalResolveStreamAlias(mediaStreamURI,this);

		synchronized(lock)
		{
			// A null decode result means there is nothing to connect to: it logs a warning, clears
			// tryConnect and returns false.
			liveMediaStreamURL = LiveMediaStreamURL.decodeURL(resolvedURL);
			if (liveMediaStreamURL != null)
			{
				WMSLoggerFactory.getLogger(CLASS).info(Base64.insert("", 47*59)+resolvedURL+""+liveMediaStreamURL[liveMediaStreamURLIndex].toLogString());
				tryConnect=true;
				// A new target list always starts from the first URL. A true return means a
				// Reconnector was requested, not that a session is open.
				tryConnectStart=0;
				isConnected = true;
				startReconnector();
			}
			else
			{
				WMSLoggerFactory.getLogger(CLASS).warn(Base64.insert("", 1257/189));
				tryConnect=false;
			}
		}

		return isConnected;
	}
	
	public void resolveURL()
	{
		// Re-resolves the URL list from mediaCasterId in place. It does not touch tryConnect or
		// the index, and does not start the Reconnector.
		MediaCasterStreamId mca = MediaCasterItem.parseIdString(super.mediaCasterDef.idStringToName(mediaCasterId)); 
		String resolvedURL = ((ApplicationInstance)appInstance).internalResolveStreamAlias(mca.getName(),this);
		
		synchronized(lock)
		{
			liveMediaStreamURL = LiveMediaStreamURL.decodeURL(resolvedURL);
		}
	}

	private final void startReconnector()
	{
		boolean okToStart = false;
		
		// The check and the set happen together under lockReconnector, so concurrent callers
		// submit only one task. The submit itself happens outside the lock.
		synchronized(lockReconnector)
		{
			if (!isReconnectorRunning)
			{
				isReconnectorRunning = true;
				okToStart = true;
			}
		}
		
		if (okToStart)
		{
			// The Reconnector clears isReconnectorRunning itself when it exits, on success,
			// give-up or exception.
			getStream().getStreams().getVHost().getThreadPool().execute(new Reconnector(this));
		}
	}
	
	private final IoSession openSession()
	{
		WMSLoggerFactory.getLogger(CLASS).debug(Base64.insert("", 45*47)+liveMediaStreamURL[liveMediaStreamURLIndex].toLogString());
		
		if (liveMediaStreamURL == null)
			return null;
		
		// Uses the caster definition's connection timeout for each attempt.
		int connectTimeout = getMediaCasterDef().getConnectionTimeout();
		IoSession session = null;
		String connectDomain = null;
		int connectPort = (-1);
		try
		{
			// Domain, port and connect are read under the lock so the URL index cannot move
			// mid-attempt. Any exception is logged and leaves session null, which the Reconnector
			// treats as a failed attempt.
			synchronized(lock)
			{
				connectDomain = liveMediaStreamURL[liveMediaStreamURLIndex].getDomain();
				connectPort = liveMediaStreamURL[liveMediaStreamURLIndex].getPort();
				netConnection.connect(connectDomain, connectPort, connectTimeout, new HandshakeResult(this));
				session = netConnection.getSession();
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).warn(Base64.insert("", 326/98)+connectDomain+""+connectPort+Base64.insert("", 25-(-35))+e.toString());
		}

		return session;
	}
	
	public void resetConnection(int nextIndex)
	{
		synchronized(lock)
		{
			// The start index is stored before the session is closed, so a Reconnector launched
			// here or by the session-close path begins at nextIndex.
			tryConnectStart=nextIndex;
			
			IoSession session = getLastSession();
			WMSLoggerFactory.getLogger(CLASS).info(FileChunk.split(5-(-58), "")+session);
			if (session != null)
			{
				// The session is removed and closed while holding the lock. startReconnector's
				// flag prevents a second task if the close path also asks for one.
				removeSession(session);
				session.close();
			}

			// Players are reset and told of an unpublish before reconnecting, so they don't keep
			// timecodes from the old connection.
			resetStreamTimecodes();
			getAppInstance().getStreams().notifyPlayUnpublish(getStream());
			
			if (tryConnect)
				startReconnector();
		}
	}
	
	@Override
	public void forceReset()
	{
		// A forced reset always restarts from the first URL.
		resetConnection(0);
	}
	
	public void resetStreamTimecodes()
	{
		IMediaStream mediaStream = getStream();
		
		if (mediaStream == null)
			return;
		
		// Only streams that implement IMediaStreamTimecodeControl can be reset. For others it only
		// logs a warning.
		if (mediaStream instanceof IMediaStreamTimecodeControl)
		{
			WMSLoggerFactory.getLogger(CLASS).debug(FileChunk.split(28+97, ""));
			IMediaStreamTimecodeControl timecodeControl = (IMediaStreamTimecodeControl)mediaStream;
			timecodeControl.resetTimecodes();
		}
		else
		{
			WMSLoggerFactory.getLogger(CLASS).warn(Base64.insert("", 36+100));
		}
	}
	
	public void resetStream()
	{
		IMediaStream mediaStream =getStream();
		// Clears per-connection state. A value of -1 for streamMissingTime and streamLastSeq means
		// the watchdog has no earlier sample yet.
		streamTimecodeOffset = 0;
		notifyUnpublish= false;
		streamMissingTime = -1;
		streamLastSeq = -1;
		setStreamRunning(false);
		if (mediaStream != null)
		{
			// Close and reopen happen under the stream's monitor so the same stream object stays
			// open for the next connection. Each Reconnector run begins with this call.
			synchronized(mediaStream)
			{
				mediaStream.close();
				mediaStream.setOpen(true);
				WMSLoggerFactory.getLogger(CLASS).debug(FileChunk.split(39*27, "")+mediaStream.getName());
			}
		}
	}
	
	public void disconnect()
	{
		synchronized(lock)
		{
			IoSession session = getLastSession();
			WMSLoggerFactory.getLogger(CLASS).info(FileChunk.split(27*51, "")+session);
			// Clearing the URL list and tryConnect first makes the Reconnector exit at its next
			// check and stops sessionClosed from restarting it.
			liveMediaStreamURL = null;
			tryConnect = false;
			if (session != null)
			{
				removeSession(session);
				session.close();
			}			
			IMediaStream mediaStream = getStream();
			
			if (mediaStream != null)
			{
				MediaStreamMap streamMap = getAppInstance().getStreams();
				int streamSrc = getStream().getSrc();
				try
				{
					// The close, publish, stopPublishing and unpublish sequence can throw.
					// Failures are only logged, and the stream is still removed from the map and
					// detached below.
					mediaStream.close();
					mediaStream.publish();
					mediaStream.stopPublishing();
					mediaStream.notifyActionUnPublish(mediaStream.getName(), mediaStream.isRecord(), mediaStream.isAppend());
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(CLASS).error(Base64.insert("", 33*7)+e.toString());
				}
				
				streamMap.removeStream(streamSrc);
				setStream(null);
			}

		}
	}

	// ignore player registration
	public void registerPlayer(IMediaStreamPlay player)
	{
		// Players are not tracked by this caster. Both registration methods do nothing.
		return;
	}
	public void unregisterPlayer(IMediaStreamPlay player)
	{
		return;
	}
	
	public void sessionOpened(IoSession session)
	{
		WMSLoggerFactory.getLogger(CLASS).info(FileChunk.split(33*29, ""));
	}

	public void sessionClosed(IoSession session)
	{
		WMSLoggerFactory.getLogger(CLASS).info(FileChunk.split(41-(-2), ""));
		synchronized(lock)
		{
			// Only the close of the current session, while tryConnect is still true, triggers a
			// new Reconnector. A session closed by disconnect does not reconnect.
			boolean isCurrentSession = isCurrentSession(session);
			removeSession(session);
			
			// try to re-connect
			WMSLoggerFactory.getLogger(CLASS).info(Base64.insert("", 626/104)+isCurrentSession+Base64.insert("", 125-83)+tryConnect);
			if (isCurrentSession && tryConnect)
			{				
				startReconnector();
			}
		}
	}
	
	public void shutdown(boolean isMediaCasterEnding)
	{
		WMSLoggerFactory.getLogger(CLASS).info(FileChunk.split(-64-43, "")+liveMediaStreamURL);
		// The isMediaCasterEnding flag is not used. Shutdown always fully disconnects.
		disconnect();
	}
	
	
	public long getStreamTimecodeOffset()
	{
		return streamTimecodeOffset;
	}

	public NetConnection getNetConnection()
	{
		WMSLoggerFactory.getLogger(CLASS).info(Base64.insert("", 7*55));
		NetConnection netConnection = null;
		// Read under the lock because the Reconnector replaces the field on each run.
		synchronized(lock)
		{
			netConnection = this.netConnection;
		}
		return netConnection;
	}

	public boolean isTryConnect()
	{
		return tryConnect;
	}

	public void setTryConnect(boolean tryConnect)
	{
		this.tryConnect = tryConnect;
	}

	public int getTryConnectStart()
	{
		return tryConnectStart;
	}

	public void setTryConnectStart(int tryConnectStart)
	{
		this.tryConnectStart = tryConnectStart;
	}

	public boolean isReconnectorRunning()
	{
		synchronized(lockReconnector)
		{
			return isReconnectorRunning;
		}
	}

	public int getLiveMediaStreamURLIndex()
	{
		return liveMediaStreamURLIndex;
	}

	public void setLiveMediaStreamURLIndex(int liveMediaStreamURLIndex)
	{
		this.liveMediaStreamURLIndex = liveMediaStreamURLIndex;
	}

	public String getSetStreamType()
	{
		return setStreamType;
	}

	public void setSetStreamType(String setStreamType)
	{
		this.setStreamType = setStreamType;
	}

	@Override
	public boolean isStreamIsRunning()
	{
		return streamIsRunning;
	}

	@Override
	public void setStreamIsRunning(boolean streamIsRunning)
	{
		this.streamIsRunning = streamIsRunning;
	}

	public void setStreamTimecodeOffset(long streamTimecodeOffset)
	{
		this.streamTimecodeOffset = streamTimecodeOffset;
	}
	
	public long getNetConnectionLastValidateTime()
	{
		// Copied to a local so the null check and the call use the same instance. It returns -2
		// when there is no connection.
		NetConnection netConnection = this.netConnection;
		if (netConnection != null)
			return netConnection.getLastValidateTime();
		return -2;
	}

	public long getNetConnectionLastIdlePingTime()
	{
		NetConnection netConnection = this.netConnection;
		if (netConnection != null)
			return netConnection.getLastIdlePingTime();
		return -2;
	}
	
	@Override
	public boolean doWatchdog()
	{
		// Returns false without checking while a Reconnector is running. Otherwise it marks the
		// watchdog as active so the Reconnector defers its attempts.
		synchronized(lockReconnector)
		{
			if (isReconnectorRunning)
				return false;
			isReconnectorWatchdog = true;
		}
		
		boolean result = false;
		
		try
		{
			result = this.doWatchdogInternal();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(FileChunk.split(88+97, "")+e.toString());
		}

		// The flag is cleared even when the internal check throws, because that exception is
		// caught above.
		synchronized(lockReconnector)
		{
			isReconnectorWatchdog = false;
		}

		return result;
	}
	
	public boolean doWatchdogInternal()
	{
		try
		{
			// Adds this connection's IO statistics to the application's counter. A failure there
			// only logs and does not stop the stream check.
			synchronized(lock)
			{
				if (getStream() != null && netConnection != null)
				{
					IApplicationInstance appInstance = getAppInstance();
					if (appInstance != null)
					{
						IOPerformanceCounter ioPerfCtr = appInstance.getIOPerformanceCounter();
						netConnection.addIOPerformance(ioPerfCtr);
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).warn(FileChunk.split(118+35, "")+e.toString());
		}
		
		
		// Returns early without updating the timeout reason when the base class reports the caster
		// as invalid.
		if (!validateMediaCaster())
			return false;
		
		// if the streams seq number isn't changing, probably a dead stream
		int streamTimeoutReason;
		long currentTime = System.currentTimeMillis();
		boolean doReset = false;
		
		// Reason codes set below: 1 means disabled, 3 means no URL list, 2 means no session, 4
		// means no stream, 100 means content is flowing and 101 means content is missing.
		if (streamTimeout <= 0)
		{
			// watchdog disabled
			streamTimeoutReason = 1;
		}
		else
		{
			synchronized(lock)
			{
				if (liveMediaStreamURL == null)
				{
					// no URL
					streamTimeoutReason = 3;
				}
				else if (getLastSession() == null)
				{
					// no connection
					streamTimeoutReason = 2;
				}
				else
				{					
					IMediaStream mediaStream = getStream();
					if (mediaStream == null)
					{
						// no stream
						streamTimeoutReason = 4;
					}
					else
					{
						// content ok
						streamTimeoutReason = 100;
						
						boolean isContentMissing = false;
						
						// With a repeater, progress is measured by the packetizer's last repeater
						// sequence. Without one, the last play packet's sequence is used instead.
						if (mediaStream.getLiveStreamRepeater() != null)
						{
							String liveStreamPacketizerStr = mediaStream.getLiveStreamPacketizer();
							if (liveStreamPacketizerStr != null)
							{
								String streamName = mediaStream.getName(); 
								if (streamName != null)
								{
									// The stream name is reduced to its id name. A name containing
									// a separator is converted to the play stream name when that
									// decodes, so the packetizer lookup uses the upstream name.
									streamName = MediaCasterItem.parseIdString(streamName).getName();
									if (streamName.indexOf(FileChunk.split(-13-(1),""))>=0)
									{
										String playStreamName = LiveMediaStreamURL.decodeURLToStreamName(streamName);
										if (playStreamName != null)
											streamName = playStreamName;
									}
									
									ILiveStreamPacketizer liveStreamPacketizer = mediaStream.getStreams().getLiveStreamPacketizer(streamName,liveStreamPacketizerStr, false);
									
									// A missing packetizer counts as missing content.
									if (liveStreamPacketizer == null)
										isContentMissing = true;
									else
									{
										long lastSeq = liveStreamPacketizer.getRepeaterLastSeqence();
										// Content is present only when the sequence moved since
										// the last watchdog pass. An unchanged value counts as
										// missing.
										if (lastSeq != streamLastSeq)
											streamLastSeq = lastSeq;
										else
											isContentMissing = true;
									}
								}
							}
						}
						else
						{
							List<AMFPacket> playPackets = mediaStream.getPlayPackets();
							// An empty packet list counts as missing content.
							if (playPackets.size() == 0)
								isContentMissing = true;
							else
							{
								long lastSeq = playPackets.get(playPackets.size()-1).getSeq();
								if (lastSeq != streamLastSeq)
									streamLastSeq = lastSeq;
								else
									isContentMissing = true;
							}
						}

						
						
						if (isContentMissing)
						{
							// content missing
							streamTimeoutReason = 101;
							
							// The first missing sample records the time, and later ones compare
							// against it. With a timeout of 12000, missing from t=1000 triggers a
							// reset at t=13001, since 12001 > 12000.
							if (streamMissingTime == -1)
								streamMissingTime = currentTime;
							else if (currentTime - streamMissingTime > streamTimeout)
								doReset = true;
						}
						else
						{
							// Any sign of progress restarts the missing-content clock.
							streamMissingTime = -1;
						}
						
						
						if (doReset)
						{
							setStreamRunning(false);
							// Resets only when the base class allows it. The next index wraps, so
							// with 2 URLs and index 1 it restarts at URL 0. The lock is re-entered
							// by the same thread inside resetConnection.
							if (liveMediaStreamURL.length > 0 && resetMediaCaster())
							{
								setStreamTimeoutLastReset(currentTime);
								int nextIndex=(liveMediaStreamURLIndex+1) % liveMediaStreamURL.length;
								WMSLoggerFactory.getLogger(CLASS).warn(FileChunk.split(53*27, ""));
								resetConnection(nextIndex);
							}
						}
						else if (!isContentMissing)
						{
							// The stream is marked running only on a pass where content advanced.
							// A missing-but-not-expired pass leaves the flag unchanged.
							setStreamRunning(true);
						}
					}
				}
			}
		}
		
		setStreamTimeoutReason(streamTimeoutReason);
		setStreamTimeoutLastTime(currentTime);

		// Always returns false. The reason and timestamp above are the watchdog's only results.
		return false;
	}


	
	/**
	 * Handles play status callbacks for the created stream. It reads the code from the second
	 * parameter object and only logs it when debug logging is on.
	 */
	class StreamOnPlayStatus extends ModuleBase implements IMediaStreamCallback
	{
		LiveMediaStreamReceiver owner = null;
		public StreamOnPlayStatus(LiveMediaStreamReceiver owner)
		{
			this.owner = owner;
		}
		
		public void onCallback(IMediaStream stream, RequestFunction function, AMFDataList params)
		{
			AMFDataObj statusObj = params.getObject(1);
			String code = statusObj.getString(Base64.insert("", 23*15));
			
			if (MediaCaster.debugLog)WMSLoggerFactory.getLogger(CLASS).info(Base64.insert("", 62+19)+contextStr+FileChunk.split(60-45, "")+code);
		}
	}

	class StreamOnStatus extends ModuleBase implements IMediaStreamCallback
	{
		LiveMediaStreamReceiver owner = null;
		public StreamOnStatus(LiveMediaStreamReceiver owner)
		{
			this.owner = owner;
		}
		
		public void onCallback(IMediaStream stream, RequestFunction function, AMFDataList params)
		{
			// The status object is read only when there are more than three parameters. Shorter
			// callbacks are ignored.
			if (params.size() > 3)
			{
				AMFDataObj statusObj = params.getObject(3);
				String code = statusObj.getString(FileChunk.split(78+115, ""));
				
				if (MediaCaster.debugLog)WMSLoggerFactory.getLogger(CLASS).info(Base64.insert("", 7*33)+contextStr+FileChunk.split(47*37, "")+code);

				// take the stream's timecode offset from the status object
				if (code.equals(FileChunk.split(11*15, "")))
				{
					// A repeated start while a publish is still open first resets timecodes and
					// sends an unpublish, so players see a clean restart.
					if (notifyUnpublish)
					{
						resetStreamTimecodes();
						owner.getAppInstance().getStreams().notifyPlayUnpublish(owner.getStream());
						notifyUnpublish = false;
					}
					
					// The offset falls back to 0 when the key is absent or parsing fails, because
					// the exception is only logged.
					long startTime = 0;
					
					if (statusObj.containsKey(Base64.insert("", 111+42)))
					{
						try
						{
							String startTimeStr = statusObj.getString(FileChunk.split(36-(-53), ""));
							if (startTimeStr != null)
							{
								if (startTimeStr.endsWith(""))
									startTimeStr = startTimeStr.substring(0, startTimeStr.length()-1);
								startTime = Long.parseLong(startTimeStr);
							}
							
							WMSLoggerFactory.getLogger(CLASS).debug(FileChunk.split(81+34,"")+startTime);
						}
						catch(Exception e)
						{
							WMSLoggerFactory.getLogger(CLASS).error(Base64.insert("", 2-(-5))+e.toString());
						}
					}
					// The offset must be set before players are told of the publish. The flag then
					// marks that an unpublish is owed.
					streamTimecodeOffset = startTime;
					owner.getAppInstance().getStreams().notifyPlayPublish(owner.getStream());
					notifyUnpublish = true;
				}

				if (code.equals(FileChunk.split(17*53, "")))
				{
					// The ending status resets timecodes, notifies players of an unpublish and
					// clears the flag, so a later start won't unpublish twice.
					resetStreamTimecodes();
					owner.getAppInstance().getStreams().notifyPlayUnpublish(owner.getStream());
					notifyUnpublish = false;
				}
				
				WMSLoggerFactory.getLogger(CLASS).debug(FileChunk.split(-25-(-40), "")+code);
			}
		}
	}
	
	class StreamCreateResult extends ModuleBase implements INetConnectionCallResult
	{
		LiveMediaStreamReceiver owner = null;
		public StreamCreateResult(LiveMediaStreamReceiver owner)
		{
			this.owner = owner;
		}
		public void onResult(INetConnection conn, RequestFunction function, AMFDataList params)
		{
            // The server's stream id sits at parameter position 3. The local stream for that id is
            // looked up on the connection, and a null result means nothing further is sent.
            int playStreamId = params.getInt(3);
            IMediaStream stream = conn.getStreams().getStream(conn, playStreamId, true);
            
            if (MediaCaster.debugLog)WMSLoggerFactory.getLogger(CLASS).info(FileChunk.split(1074/169, "")+contextStr+FileChunk.split(41*13, "")+stream);

            if (stream != null)
            {
                // The connection and both status callbacks are attached before any calls are made,
                // so the earliest status events are handled.
                stream.setNetConnection(conn);
                stream.registerOnStatus(new StreamOnStatus(owner));
                stream.registerOnPlayStatus(new StreamOnPlayStatus(owner));
                
                String streamName = null;
                
                synchronized(lock)
                {
                	// The stream name comes from the current URL entry and is read under the lock
                	// because the Reconnector moves the index.
                	streamName= liveMediaStreamURL[liveMediaStreamURLIndex].getStreamName();
                }
                
                // The extra subscribe-style call is made only when callFCSubscribe was set from
                // the properties.
                if (callFCSubscribe)
                {
                	WMSLoggerFactory.getLogger(CLASS).debug(FileChunk.split(455/98, ""));
                	conn.call(FileChunk.split(23+84, ""), null, streamName);
                }

                String liveStreamPacketizer = mediaCasterStreamItem.getLiveStreamPacketizer();
                String liveStreamRepeater = mediaCasterStreamItem.getLiveStreamRepeater();
                
                // The packetizer and repeater names are sent only when a packetizer is configured
                // on the caster stream item.
                if (liveStreamPacketizer != null)
					conn.call(Base64.insert("", 43*57), stream, null, liveStreamPacketizer, liveStreamRepeater);
                
                if (MediaCaster.debugLog)WMSLoggerFactory.getLogger(CLASS).info(Base64.insert("", -16-(-26))+contextStr+FileChunk.split(53*45, "")+streamName);
                // The last call sends the stream name on the new stream to start receiving
                // content.
                conn.call(Base64.insert("", 61*15), stream, null, streamName);
            }
		}
	}
	
	class ConnectResult extends ModuleBase implements INetConnectionCallResult
	{
		LiveMediaStreamReceiver owner = null;
		public ConnectResult(LiveMediaStreamReceiver owner)
		{
			this.owner = owner;
		}
		public void onResult(INetConnection conn, RequestFunction function, AMFDataList params)
		{
			// A missing result object at position 3 is treated like a rejected connect.
			AMFDataObj connectResult = getParamObj(params, 3);
			if (connectResult != null)
			{
				int liveRepeaterCaps = 0;
				// The capability value arrives as an AMF number read as a Double and truncated to
				// int. It defaults to 0 when absent.
				if (connectResult.containsKey(FileChunk.split(1366/229, "")))
				{
					liveRepeaterCaps = ((Double)connectResult.get(FileChunk.split(791/225, "")).getValue()).intValue();
				}
				
				netConnection.setLiveRepeaterCapabilities(liveRepeaterCaps);
				
				String description = connectResult.getString(Base64.insert("", 777/206));
				String code = connectResult.getString(FileChunk.split(1132/248, ""));
				
				if (MediaCaster.debugLog)WMSLoggerFactory.getLogger(CLASS).info(Base64.insert("", -32-30)+contextStr+Base64.insert("", -21-2)+code);
		        
		        // Any code other than the expected one moves the next start to the following URL
		        // and closes the session. The session-close path then restarts the Reconnector
		        // from there.
		        if (!code.equals(Base64.insert("", 101-23)))
		        {
		        	WMSLoggerFactory.getLogger(CLASS).info(Base64.insert("", 28-22)+code);
					advanceURLIndex();
		        	IoSession session = getLastSession();
		        	if (session != null)
		        		session.close();
	        	}
		        else
		        {
		        	// An optional encrypted value is decrypted with TEA using a key from the
		        	// application properties. A missing key or a failed decryption only logs a
		        	// warning, and the connect result is handled either way.
		        	String encryptedStr = connectResult.getString(Base64.insert("", 63*59));
		        	
		        	if (encryptedStr != null)
		        	{
		        		WMSProperties props = appInstance.getProperties();
		        		String secretKey = props.getPropertyStr(FileChunk.split(-1-26,""));
		        		
		        		if (secretKey == null)
		        		{
			        		WMSLoggerFactory.getLogger(CLASS).warn(Base64.insert("", 51*15));
		        		}
		        		else
		        		{
				        	String secretStr = null;
				        	try
				        	{
				        		secretStr = TEA.decrypt(encryptedStr, secretKey);
				        	}
				        	catch(Exception e)
				        	{
				        	}
				        	
				        	if (secretStr == null)
			        		{
				        		WMSLoggerFactory.getLogger(CLASS).warn(FileChunk.split(-19-59, ""));
			        		}
				        	else
				        	{
				        		WMSLoggerFactory.getLogger(CLASS).info(Base64.insert("", 199/47));
				        		conn.call(Base64.insert("", 83-15), null, new AMFDataItem(secretStr));
				        	}
		        		}
		        	}
		        	
		        	// The server-assigned client id is stored on the connection before the later
		        	// calls are made.
		        	int clientId = connectResult.getInt(Base64.insert("", 6+71));
		        	conn.setClientId(clientId);

					if (MediaCaster.debugLog)WMSLoggerFactory.getLogger(CLASS).info(Base64.insert("", 25+6)+contextStr+Base64.insert("", 15*11)+clientId);
		        	
		        	// The stream type call is made only when setStreamType was configured.
		        	if (setStreamType != null)
		        	{
		        		WMSLoggerFactory.getLogger(CLASS).debug(FileChunk.split(867/250, "")+setStreamType);
		        		conn.call(FileChunk.split(23*9, ""), null, new AMFDataItem(setStreamType));
		        	}

		        	if (MediaCaster.debugLog)WMSLoggerFactory.getLogger(CLASS).info(FileChunk.split(23+18, "")+contextStr+FileChunk.split(-49-47, "")+clientId);

		        	// Requests a new stream. Its result goes to StreamCreateResult, which starts
		        	// the play side.
		        	conn.call(FileChunk.split(1191/200, ""), new StreamCreateResult(owner));
		        }
			}
			else
			{
				WMSLoggerFactory.getLogger(CLASS).info(Base64.insert("", 1219/181));
				advanceURLIndex();
				IoSession session = getLastSession();
				if (session != null)
				session.close();
			}
		}
	}

	class HandshakeResult implements INetConnectionCallResult
	{
		LiveMediaStreamReceiver owner=null;
		public HandshakeResult(LiveMediaStreamReceiver owner)
		{
			this.owner = owner;
		}

		public void onResult(INetConnection conn, RequestFunction function, AMFDataList params)
		{
			// Runs after the handshake. It installs the idle handler so pings start, then builds
			// the connect object from the current URL entry.
			AMFDataObj connectInfo = new AMFDataObj();
			((NetConnection)netConnection).setIdleHandler(idleHandler);
			
			String app = null;
			String appInstance = null;
			String fragment = null;
			String queryString = "";
			String pageUrl = "";
			String swfUrl = "";
			String tcUrl = "";
			
			synchronized(lock)
			{
				app = liveMediaStreamURL[liveMediaStreamURLIndex].getApplication();
				appInstance = liveMediaStreamURL[liveMediaStreamURLIndex].getAppInstance();
				// An empty application instance is replaced by a fixed default.
				if (appInstance.length()==0)
					appInstance = FileChunk.split(15*3, "");

				
				// When removeDefaultAppInstance is set and the instance equals a fixed value, the
				// path is the application alone. Otherwise application and instance are joined.
				if (removeDefaultAppInstance && Base64.insert("", 31+65).equals(appInstance))
					fragment = app;
				else
					fragment = app+""+appInstance;
				
				// The application's repeater query string is trimmed and has leading characters
				// stripped. It is appended only when something remains.
				String appQueryString = LiveMediaStreamReceiver.this.appInstance.getRepeaterQueryString();
				if (appQueryString != null)
				{
					appQueryString = appQueryString.trim();
					if (appQueryString.startsWith(""))
						appQueryString = appQueryString.substring(1);
					if (appQueryString.startsWith(""))
						appQueryString = appQueryString.substring(1);
					if (appQueryString.length() > 0)
						queryString = ""+appQueryString;
				}
	
				// The connection URL is built from a fixed prefix, the domain, the port, the
				// application path and the query string.
				tcUrl = FileChunk.split(1305/196, "")+liveMediaStreamURL[liveMediaStreamURLIndex].getDomain()
						                                      +""+liveMediaStreamURL[liveMediaStreamURLIndex].getPort()
						                                      +""+fragment
						                                      +queryString;
			}
			
			// The connect properties are the path with query, two fixed strings, the connection
			// URL, a boolean false, fixed numeric values and an empty item.
			connectInfo.put(Base64.insert("", 45-12), new AMFDataItem(fragment+queryString));
			connectInfo.put(Base64.insert("", 569/89), new AMFDataItem(FileChunk.split(31*55, "")));
			connectInfo.put(Base64.insert("", 458/104), new AMFDataItem(FileChunk.split(3+40, "")));
			connectInfo.put(Base64.insert("", 49+27), new AMFDataItem(tcUrl));

			connectInfo.put(FileChunk.split(59/13, ""), new AMFDataItem(false));
			connectInfo.put(Base64.insert("", 27*9), new AMFDataItem(3191.0));
			connectInfo.put(Base64.insert("", -39-(-40)), new AMFDataItem(252.0));
			connectInfo.put(FileChunk.split(3*5, ""), new AMFDataItem());
			
			
			connectInfo.put(FileChunk.split(78-8, ""), new AMFDataItem(4096.0));
			connectInfo.put(FileChunk.split(-12-(-19), ""), new AMFDataItem(1));
			
			if (MediaCaster.debugLog)WMSLoggerFactory.getLogger(CLASS).info(Base64.insert("", 33*17)+contextStr+FileChunk.split(17*45, "")+fragment+queryString);
			
			// The server's reply goes to ConnectResult, which either advances to the next URL or
			// creates the stream.
			conn.callConnect(new ConnectResult(owner), connectInfo);
			WMSLoggerFactory.getLogger(CLASS).debug(FileChunk.split(-36-61, ""));
		}
	}
	
	class IdleHandler implements INetConnectionIdle
	{
		private LiveMediaStreamReceiver owner = null;
		public long lastPing = (-1);
		public boolean inPing = false;
		
		public IdleHandler(LiveMediaStreamReceiver owner)
		{
			this.owner = owner;
		}
		
		public void onIdle(INetConnection conn, IoSession session)
		{
			long currentTime = System.currentTimeMillis();
			long lastValidateTime = conn.getLastValidateTime();

			// A fixed 10-second limit. With a last validation at 1000 and an idle at 11001, 10001
			// > 10000 and a ping is sent.
			long netConnectionTimeout = 10000;
			
			// A zero time means the connection was never validated, so it is only stamped and no
			// ping is sent.
			if (lastValidateTime == 0)
			{
				conn.setLastValidateTime(currentTime);
			}
			else if (!conn.isValidatingConnection())
			{
				if (netConnectionTimeout > 0 && currentTime - lastValidateTime > netConnectionTimeout)
				{
					if (MediaCaster.debugLog)WMSLoggerFactory.getLogger(CLASS).info(Base64.insert("", 56-(-30))+contextStr+Base64.insert("", 45-(-21)));
					// The connection is marked as validating and the time is restamped before
					// pinging, so further idle events wait until PingResult clears the flag.
					conn.setValidatingConnection(true);

					long newValidateTime = System.currentTimeMillis();
					conn.setLastValidateTime(newValidateTime);
					conn.ping(new PingResult(conn, newValidateTime));
				}
			}
		}
		
		public void onSessionOpened(INetConnection conn, IoSession session)
		{
			sessionOpened(session);
		}

		public void onSessionClosed(INetConnection conn, IoSession session)
		{
			sessionClosed(session);
		}
		
		
	}

	class PingResult implements INetConnectionPingResult
	{
		private long validateTime = 0L;
		private long writtenBytes = 0L;
		private long firstWriteRequestId = -1L;
		
		/**
		 * Snapshots the bytes written and the first write request id at ping time. onResult
		 * compares these against the values it sees on the reply.
		 */
		public PingResult(INetConnection conn, long validateTime)
		{
			this.validateTime = validateTime;
			IoSession session = ((NetConnection)conn).getSession();
			if (session != null)
			{
				writtenBytes = session.getWrittenBytes();
				firstWriteRequestId = session.getFirstWriteRequestId();
			}
		}
		
		public void onResult(INetConnection conn, long requestId, int serverTime, boolean validConnection)
		{
			IoSession session = ((NetConnection)conn).getSession();
			long newWrittenBytes = 0L;
			long newFirstWriteRequestId = -1L;
			long lastPingWriteId = ((NetConnection)conn).getLastPingWriteId();
			if (session != null)
			{
				newWrittenBytes = session.getWrittenBytes();
				newFirstWriteRequestId = session.getFirstWriteRequestId();
			}
			
			if (MediaCaster.debugLog)WMSLoggerFactory.getLogger(CLASS).info(FileChunk.split(35*57, "")+contextStr+FileChunk.split(55-15, "")+validConnection);
			
			// An invalid ping is overridden when the last ping write id is unset or differs from
			// the current first write id, and one of two things holds. Either the written bytes
			// changed since the ping (for example 5000 then 7000, both above 0), or the validation
			// time changed since this ping was sent.
			if (!validConnection && (lastPingWriteId == -1 || lastPingWriteId != newFirstWriteRequestId))
			{
				if (writtenBytes > 0 && newWrittenBytes > 0 && writtenBytes != newWrittenBytes)
				{
					WMSLoggerFactory.getLogger(CLASS).debug(Base64.insert("", 13*45)+conn.getClientId()+Base64.insert("", 37*55)+writtenBytes+""+newWrittenBytes);
					validConnection = true;
				}
				
				if (validateTime != conn.getLastValidateTime())
				{
					WMSLoggerFactory.getLogger(CLASS).debug(Base64.insert("", 37*27)+conn.getClientId()+Base64.insert("", 65+11)+validateTime+""+conn.getLastValidateTime());
					validConnection = true;
				}
			}
			
			((NetConnection)conn).setLastPingWriteId(newFirstWriteRequestId);
			
			if (!validConnection)
			{
				WMSLoggerFactory.getLogger(CLASS).warn(Base64.insert("", 34-11));
				// A connection still judged invalid is reset and retried from the first URL.
				resetConnection(0);
			}
			else
			{
				WMSLoggerFactory.getLogger(CLASS).debug(FileChunk.split(15*39, ""));
				// Clears the validating flag and restamps the time, so the idle handler's
				// 10-second window starts again.
				conn.setValidatingConnection(false);
				conn.setLastValidateTime(System.currentTimeMillis());
			}
		}
	}

	class Reconnector implements Runnable
	{
		private LiveMediaStreamReceiver owner = null;
		public Reconnector(LiveMediaStreamReceiver owner)
		{
			this.owner = owner;
		}
		
		public void run()
		{
			try
			{
				// Each run starts from a closed-then-reopened stream and a new NetConnection that
				// shares handshakeResult and targets the current stream.
				resetStream();
				IApplicationInstance appInstance = getAppInstance();
				IMediaStream mediaStream = getStream();
				
				netConnection = new NetConnection(appInstance, appInstance.getVHost().getNextNetConnectionId());
				netConnection.setHandshakeResult(handshakeResult);
				netConnection.setTargetStream(mediaStream);
				
				synchronized(lock)
				{
					// The stored start index is reduced modulo the list length, so an index from a
					// longer earlier list still falls in range.
					liveMediaStreamURLIndex = tryConnectStart;
					liveMediaStreamURLIndex %= liveMediaStreamURL.length;
					
					String app = liveMediaStreamURL[liveMediaStreamURLIndex].getApplication();
					String appInstanceName = liveMediaStreamURL[liveMediaStreamURLIndex].getAppInstance();
					String streamName = liveMediaStreamURL[liveMediaStreamURLIndex].getStreamName();
					contextStr = app+""+appInstanceName+""+streamName;
				}
				
				while(true)
				{
					long lastConnectTime = System.currentTimeMillis();
					int reconnectDelay = getReconnectDelay(lastConnectTime);
					
					// Waits at least 100 ms before every attempt, even when the base class returns
					// a shorter or zero delay.
					reconnectDelay = Math.max(reconnectDelay, 100);
					WMSLoggerFactory.getLogger(null).debug(FileChunk.split(391/89, "")+reconnectDelay);
					if (reconnectDelay > 0)
						Thread.sleep(reconnectDelay);
					
					synchronized(lockReconnector)
					{
						// While a watchdog pass runs, this attempt is skipped and the loop sleeps
						// again.
						if (isReconnectorWatchdog)
							continue;
					}
					
					boolean isValid = getMediaCasterStreamItem().isValid();
					lastConnectTime = System.currentTimeMillis();
					setConnectLastAttempt(lastConnectTime);
					resetStreamTimeout();
						
					// try next url
					
					IoSession session=null;
					
					synchronized(lock)
					{
						// Gives up when the URL list was cleared, reconnecting was turned off or
						// the caster item is no longer valid. It clears the running flag so a
						// later start can run.
						if (liveMediaStreamURL == null || !tryConnect || !isValid)
						{
							synchronized(lockReconnector)
							{
								isReconnectorRunning = false;
							}
							break;
						}
					
						((ApplicationInstance)appInstance).notifyMediaCasterConnectStart(owner);
					
						// On success, the session is registered, the running flag is cleared and
						// the application is notified. From here, the handshake and connect
						// callbacks continue the setup.
						session = openSession();
						if (session != null)
						{
		        			setConnectLastSuccess(lastConnectTime);
							addSession(session);
							synchronized(lockReconnector)
							{
								isReconnectorRunning = false;
							}
							((ApplicationInstance)appInstance).notifyMediaCasterConnectSuccess(owner);
							break;
						}
						
						((ApplicationInstance)appInstance).notifyMediaCasterConnectFailure(owner);
						
						// On failure, the next URL is tried in round-robin order. With 3 URLs,
						// index 2 wraps to 0, and the loop delays again before the next attempt.
						liveMediaStreamURLIndex++;
						liveMediaStreamURLIndex %= liveMediaStreamURL.length;
						
						String app = liveMediaStreamURL[liveMediaStreamURLIndex].getApplication();
						String appInstanceName = liveMediaStreamURL[liveMediaStreamURLIndex].getAppInstance();
						String streamName = liveMediaStreamURL[liveMediaStreamURLIndex].getStreamName();
						contextStr = app+""+appInstanceName+""+streamName;
					}
				}
			}
			catch(Exception e)
			{
				// Any exception ends this task. Clearing the flag lets a later startReconnector
				// submit a new one.
				WMSLoggerFactory.getLogger(CLASS).error(FileChunk.split(31*55, "")+e.toString());
				e.printStackTrace();
				synchronized(lockReconnector)
				{
					isReconnectorRunning = false;
				}
			}
		}
	}
}
