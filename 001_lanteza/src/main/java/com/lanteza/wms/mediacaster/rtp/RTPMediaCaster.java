/*
 * Pulls a live stream described by session description data from a pluggable provider, builds an
 * RTP session and stream from it and publishes that stream into the application instance. init
 * reads properties, loads the provider by reflection and calls connect, which hands a Reconnector
 * to the virtual host's thread pool. The Reconnector sleeps, asks the provider for session data
 * and calls openRTPSession until a session exists, or until the caster is disconnected or its
 * stream item is invalid. The watchdog tracks whether the last play packet sequence advances and
 * calls forceReset after streamTimeout milliseconds without progress; forceReset closes the
 * session and schedules a new Reconnector. Session, provider and connected state are guarded by
 * lock, while flagLock guards only the running and watchdogBusy flags.
 */
package com.lanteza.wms.mediacaster.rtp;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCaster;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPRequestStatus;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPSessions;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.IMediaStreamTimecodeControl;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.util.RTPUtils;

import java.util.List;

import org.apache.mina.common.IoSession;

public class RTPMediaCaster extends MediaCaster
{
    /**
     * Transport mode values; init replaces the UDP default with the application instance's
     * setting, and this class only stores and returns it.
     */
    public static final int RTSPTRANSPORTMODE_UNKNOWN = 0;
	public static final int RTSPTRANSPORTMODE_INTERLEAVE = 1;
	public static final int RTSPTRANSPORTMODE_UDP = 2;
	public static final int RTSPTRANSPORTMODE_TUNNEL = 3;
	
	private boolean running = false;	//stores the state of the reconnector thread to avoid having more than one at a time
	private boolean watchdogBusy = false; // Set while the watchdog runs so the Reconnector waits
	private Object flagLock = new Object(); // Lock object for the running and watchdogBusy flags
	private String streamName = null; 
	private boolean connected = false;
    private RTPSession rtpSession = null;
    private IRTPSessionDescriptionDataProvider sessionDataProvider = null;
	private IRTPSessionDescriptionSessionHandler sessionHandler = new RTPSessionDescriptionSessionHandler();

	/**
	 * Default provider class name; init may override it with a property before
	 * instantiateDataProvider loads it.
	 */
	private String dataProviderClassName = FileChunk.split(407 / 82, "");
	/**
	 * Cleared after a failed port check so retries do not repeat the same warnings; set again
	 * after a successful connect.
	 */
	private boolean portWarningsEnabled = true;
	
	/**
	 * Counts Reconnector runs. It is incremented under lock at the start of each run and used only
	 * for logging.
	 */
	private int reconnectCount = 0;
	private int rtspTransportMode = RTSPTRANSPORTMODE_UDP;
	
    public RTPMediaCaster()
    {
        mediaCasterType = 3;

    	WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(Base64.insert("", 607 / 106)+hashCode()+"");
    }

    @Override
    public void init(MediaCasterStreamItem mediaCasterStreamItem, MediaCasterItem mediaCasterItem, IApplicationInstance appInstance, String streamName, String extraParam)
    {
      	super.init(mediaCasterStreamItem, mediaCasterItem, appInstance, streamName, extraParam);
      	
    	WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(FileChunk.split(283 / 45, "")+hashCode()+"");
    	
    	// Properties are read before instantiateDataProvider so a configured class name takes
    	// effect, and connect runs last so the provider and streamName are set before the
    	// Reconnector uses them.
    	this.rtspTransportMode = appInstance.getMediacasterRTPRTSPRTPTransportMode();
    	
		// The current streamTimeout is the default; a value of zero or less turns off the stall
		// check in the watchdog (reason 1).
		streamTimeout = getProperties().getPropertyInt(Base64.insert("", 730 / 194), streamTimeout);

		this.dataProviderClassName = getProperties().getPropertyStr(Base64.insert("", 106 - 40), dataProviderClassName);
		instantiateDataProvider();

		this.streamName = streamName;
		
		this.connect();
    }
	
	/**
	 * Loads the provider through its no-argument constructor and calls init(this) under lock. Any
	 * failure, such as a missing class or one that does not implement the interface, is logged and
	 * leaves sessionDataProvider unchanged.
	 */
	private final void instantiateDataProvider()
	{
		try
		{
			Class cls = Class.forName(dataProviderClassName);
			
			if (cls != null)
			{
				synchronized (lock)
				{
					this.sessionDataProvider = (IRTPSessionDescriptionDataProvider)cls.newInstance();
					this.sessionDataProvider.init(this);
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMediaCaster.class).error(FileChunk.split(25 * 49, "") + dataProviderClassName + Base64.insert("", 651 / 182) + e.toString());
		}
	}
	
	/**
	 * Delegates to the provider and passes sessionHandler so the provider can report a drop
	 * through onDisconnect. Returns null when no provider is loaded. The Reconnector passes its
	 * per-run attempt number as reconnectCount.
	 */
	public RTPSessionDescriptionData getStreamInfo(String streamName, int reconnectCount)
	{
		RTPSessionDescriptionData ret = null;
		
		if (this.sessionDataProvider != null)
			ret = sessionDataProvider.getSessionDescriptionData(getAppInstance(), streamName, reconnectCount, sessionHandler, this);
		
		return ret;
	}

	public void onSessionStart(RTPSession session)
	{
		if (this.sessionDataProvider != null)
			sessionDataProvider.sessionStart(session);
	}

	/**
	 * Runs under lock and replaces any existing session. On every failure path rtpSession stays
	 * null, which the Reconnector treats as a failed attempt.
	 */
	public void openRTPSession(RTPSessionDescriptionData sessionDescriptionData)
	{
		synchronized (lock)
		{
			if (rtpSession != null)
			{
				closeRTPSession();
			}

			String sdpData = sessionDescriptionData.getSessionDescriptionData();
			IApplicationInstance appInstance = getAppInstance();
			RTPContext rtpContext = appInstance.getVHost().getRTPContext();
			RTPSessions rtpSessions = rtpContext.getSessions();
			String rtpSessionId = rtpSessions.getNextSessionId();
			// The parts are joined with empty separators; for example "live", "inst" and "cam"
			// give "liveinstcam".
			String sessionName = appInstance.getApplication().getName() + "" + appInstance.getName() + "" + this.streamName;
			
			RTPStream stream = RTPUtils.decodeStreamInfo(rtpContext, sessionName, sdpData);

			// With negotiated ports the stream is marked as an RTSP pull. Otherwise the ports come
			// from the SDP and must be checked and acquired locally.
			stream.setRTSPPull(sessionDescriptionData.isPortsNegotiated());

			if (!sessionDescriptionData.isPortsNegotiated())
			{
				// Every track is checked before any port is acquired, so a failed check leaves no
				// port pair held.
				boolean validPorts = true;

				List<String> aTrackNames = stream.getTrackNames();

				for (String trackName : aTrackNames)
				{
					RTPTrack track = stream.getTrack(trackName);

					if (track == null)
						continue;

					int rtpInPortNum = track.getRTPInPortNum();
					int rtcpInPortNum = track.getRTCPInPortNum();

					boolean rtpValidPort = true;
					boolean rtcpValidPort = true;

					// A port of zero or less is treated as unset and is not checked; the RTCP port
					// is checked only for tracks that use RTCP.
					if (rtpInPortNum > 0)
						rtpValidPort = appInstance.isRTPIncomingDatagramPortValid(rtpInPortNum);

					if (track.isRTCP() && rtcpInPortNum > 0)
						rtcpValidPort = appInstance.isRTPIncomingDatagramPortValid(rtcpInPortNum);

					if (!rtpValidPort)
					{
						if (portWarningsEnabled)
							WMSLoggerFactory.getLogger(RTPMediaCaster.class).warn(Base64.insert("", 59 - 37) + sessionName + Base64.insert("", -38 - -10) + rtpInPortNum);

						validPorts = false;
					}

					if (!rtcpValidPort)
					{
						if (portWarningsEnabled)
							WMSLoggerFactory.getLogger(RTPMediaCaster.class).warn(FileChunk.split(12 + 57, "") + sessionName + FileChunk.split(974 / 215, "") + rtcpInPortNum);

						validPorts = false;
					}
				}

				// If any port is invalid, warnings are muted, the new session id is removed and
				// the method returns without a session.
				if (!validPorts)
				{
					portWarningsEnabled = false;
					rtpSessions.removeSession(rtpSessionId);
					return;
				}

				// Second pass: a UDP port pair is acquired for each track's RTP port.
				for (String trackName : aTrackNames)
				{
					RTPTrack track = stream.getTrack(trackName);

					if (track == null)
						continue;

					int rtpInPortNum = track.getRTPInPortNum();

					if (rtpInPortNum > 0)
						rtpContext.acquireUDPPortPair(rtpInPortNum);
				}
			}

			RTPSession session = new RTPSession(rtpSessionId);
			rtpSessions.addSession(session);

			stream.setMode(2);
			session.addRTSPStream(stream);

			session.setAppInstance(appInstance);
			stream.setAppName(appInstance.getApplication().getName());
			stream.setAppInstanceName(appInstance.getName());
			
			String[] streamNames = ModuleUtils.decodeStreamExtension(streamName, mediaCasterStreamItem.getStreamExt());
			String streamNameBase = streamNames[0];
			String streamExt = streamNames[1];

			stream.setStreamName(streamNameBase);
			stream.setStreamNameLogging(streamNameBase);
			stream.setStreamExt(streamExt);
			stream.setStreamType(mediaCasterDef.getStreamType());

			// SSRC checking is off while source address checking stays on.
			stream.setCheckSSRC(false);
			stream.setCheckIpAddr(true);

			// The order is create notification, announce, create the stream if missing, set up and
			// play each track, then record.
			rtpSessions.notifySessionCreate(appInstance, session);

			RTPRequestStatus status = new RTPRequestStatus();

			stream.announce(status);

			if (!stream.streamExists())
				stream.createStream(status);

			// rtpSession is assigned only after the tracks play and recording starts, so a
			// non-null rtpSession means the stream is running. onSessionStart runs after the
			// assignment.
			if (stream.streamExists())
			{
				setStream(stream.getStream());

				for (String trackName : stream.getTrackNames())
				{
					RTPTrack track = stream.getTrack(trackName);

					if (track == null)
						continue;

					track.setup(status, null);
					track.play(status, false);
				}

				stream.record(status);

				stream.getMetadataPacket();

				rtpSession = session;
				onSessionStart(session);
				return;
			}

			// rtpSession was cleared at the top of this method, so a stream that could not be
			// created always leads to removal of the new session id.
			if (rtpSession == null)
				rtpSessions.removeSession(rtpSessionId);
		}
	}
    
	/**
	 * Synchronized blocks in Java are reentrant, so openRTPSession, disconnect and forceReset can
	 * call this while already holding lock. The provider is notified first, even when rtpSession
	 * is null.
	 */
	public void closeRTPSession()
	{
		WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(Base64.insert("", 887 / 133)+hashCode()+"" + this.appInstance.getContextStr() + "" + streamName + "");
		
		synchronized(lock)
		{
			if (this.sessionDataProvider != null)
				this.sessionDataProvider.sessionStop(rtpSession);

			// Make sure the client is completely disconnected.
			RTPSession rtpSession = this.rtpSession;

			if (rtpSession != null)
			{
				IApplicationInstance appInstance = getAppInstance();
				RTPContext rtpContext = appInstance.getVHost().getRTPContext();

				rtpContext.shutdownRTPSession(rtpSession);

				IMediaStream stream = getStream();

				if (stream != null)
					appInstance.getStreams().removeLiveStreamPacketizer(stream.getName());

				setStream(null);
			}
			
			// Resetting streamMissingTime and streamLastSeq to -1 makes the watchdog start stall
			// timing afresh after a reconnect.
			this.rtpSession = null;
			streamMissingTime = -1;		            
			streamLastSeq = -1;
		}
	}

	/**
	 * Always returns true; the actual connection is made later by the Reconnector on a pool
	 * thread.
	 */
	public boolean connect()
	{
		boolean ret = false;
 
		synchronized (lock)
		{			
			this.connected = true;
			ret = true;
			
			scheduleReconnect();
		}
		return ret;
	}
	
	/**
	 * The check and the setting of running happen together under flagLock, so at most one
	 * Reconnector is queued or running. The task is submitted outside flagLock, and the
	 * Reconnector clears running when it exits.
	 */
	private final void scheduleReconnect()
	{
		boolean doReconnect = false;
		
		synchronized(flagLock)
		{
			if (!running)
			{
				running = true;
				doReconnect = true;
			}
		}
		
		if (doReconnect)
		{
	    	getAppInstance().getVHost().getThreadPool().execute(new Reconnector(this));
		}
	}
	
	public void registerPlayer(IMediaStreamPlay play)
	{
	}

	public void unregisterPlayer(IMediaStreamPlay play)
	{
	}
	
	public void sessionOpened(IoSession session)
	{
		WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(FileChunk.split(-38 - 60, ""));
	}

	public void sessionClosed(IoSession session)
	{
		WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(Base64.insert("", 3 - 2));
	}

	/**
	 * Clearing connected makes the Reconnector exit on its next pass and makes onDisconnect ignore
	 * later drops.
	 */
	public void disconnect()
	{
		synchronized(lock)
		{
			WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(Base64.insert("", -32 - 18)+hashCode()+"" + this.appInstance.getContextStr() + "" + streamName + "");
			this.connected = false;
			closeRTPSession();
		}
	}

	/**
	 * If a Reconnector is already running, scheduleReconnect does nothing and that run keeps
	 * retrying.
	 */
	@Override
	public void forceReset()
	{
		synchronized(lock)
		{
			WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(Base64.insert("", 1096 / 250)+hashCode()+"" + this.appInstance.getContextStr() + "" + streamName + FileChunk.split(-17 - -53, ""));

			closeRTPSession();
	
			scheduleReconnect();			
		}
	}
	

	/**
	 * Only streams that implement timecode control are reset; any other stream logs a warning.
	 */
	public void resetStreamTimecodes()
	{
		IMediaStream stream = getStream();

		if (stream != null)
		{
			if (stream instanceof IMediaStreamTimecodeControl)
			{
				WMSLoggerFactory.getLogger(RTPMediaCaster.class).debug(Base64.insert("", 37 + 84));
				((IMediaStreamTimecodeControl)stream).resetTimecodes();
			}
			else
			{
				WMSLoggerFactory.getLogger(RTPMediaCaster.class).warn(FileChunk.split(61 * 17, "")); 
			}
		}
	}
	
	/**
	 * The immediate flag is ignored; shutdown is the same as disconnect.
	 */
	public void shutdown(boolean immediate)
	{
		WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(Base64.insert("", 428 / 74)+hashCode()+"" + this.appInstance.getContextStr() + "" + streamName + Base64.insert("", -2 - -23) + streamName);
		disconnect();
	}
    
    /**
     * Returns false without checking while a Reconnector is running. Otherwise it sets
     * watchdogBusy so the Reconnector skips its attempts, and clears the flag afterward even when
     * doWatchdogInternal throws.
     */
    @Override
    public boolean doWatchdog()
    {
		synchronized(flagLock)
		{
			if (running)
				return false;
			
			watchdogBusy = true;
		}
    	
    	boolean ret = false;
		try
		{
			ret = doWatchdogInternal();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCaster.class).error(FileChunk.split(-57 + 82, "")+e.toString());		
		}

		synchronized(flagLock)
		{
			watchdogBusy = false;
		}

		return ret;
    }
    
    /**
     * If the provider's doIdle returns true, the provider owns liveness and the stall check is
     * skipped. Reason codes set here: 1 timeout disabled, 6 no session, 4 no stream, 100 flowing,
     * 101 stalled. Always returns false.
     */
    public boolean doWatchdogInternal()
    {
		boolean hasWatchdog = false;

		synchronized (lock)
		{
			if (this.sessionDataProvider != null)
				hasWatchdog = sessionDataProvider.doIdle(this);
		}

    	if (validateMediaCaster())
    	{
			boolean needsReset = false;
			int streamTimeoutReason = 0;
			long missingTime = 0;
			long lastTime = System.currentTimeMillis();

			if (!hasWatchdog)
			{
				if (streamTimeout <= 0)
				{
					streamTimeoutReason = 1;
				}
				else
				{
					synchronized(lock)
					{
						IMediaStream stream = null;
						
						if (rtpSession == null)
						{
							streamTimeoutReason = 6;
						}
						else if ((stream = getStream()) == null)
						{
							streamTimeoutReason = 4;
						}
						else
						{			
							streamTimeoutReason = 100;
							
							boolean seqBad = false;
							
							// Stall test: the sequence number of the last play packet is compared
							// with the one saved by the previous run; an empty packet list also
							// counts as stalled.
							List playPackets = stream.getPlayPackets();
				            if (playPackets.size() == 0)
				                seqBad = true;
				            else
				            {
				                long s = ((AMFPacket)playPackets.get(playPackets.size()-1)).getSeq();
				                if (s != streamLastSeq)
				                    streamLastSeq = s;
				                else
				                    seqBad = true;
				            }	            
				            
				            if (seqBad)
				            {
				            	streamTimeoutReason = 101;
				                // Example: with streamTimeout 12000, a first stalled check at time
				                // 1000 stores 1000. A stalled check at 14000 gives a missing time
				                // of 13000, which is over 12000, so a reset is needed. Any advance
				                // sets the value back to -1.
				                if (streamMissingTime == -1)
				                {
				                    streamMissingTime = lastTime;
				                }
				                else
				                {
				                	missingTime = lastTime - streamMissingTime;
				                    
				                	if (missingTime > streamTimeout)
				                		needsReset = true;
				                }
				            }
				            else
				            {
				                streamMissingTime = -1L;
				            }
				            
				            if (needsReset)
				            {
				            	// resetMediaCaster from the base class decides whether the reset
				            	// goes ahead. forceReset then runs while lock is already held,
				            	// which works because the lock is reentrant.
				            	if (resetMediaCaster())
				            	{
				            		WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(FileChunk.split(647 / 187, "")+hashCode()+"" + this.appInstance.getContextStr() + "" + streamName + Base64.insert("", 38 - 31) +streamTimeout + FileChunk.split(30 - -30, "")+ missingTime+FileChunk.split(12 + 23, "")+streamTimeoutReason);
		
									setStreamRunning(false);
				            		setStreamTimeoutLastReset(lastTime);
				            		forceReset();
				            	}
				            }
				            else if (!seqBad)
				            {
				            	// The stream is marked running only when its sequence advanced in
				            	// this check.
				            	setStreamRunning(true);
			                }
						}
					}
				}
			}

			setStreamTimeoutReason(streamTimeoutReason);
			setStreamTimeoutLastTime(lastTime);
    	}
   	
    	return false;
   	}
	
	/**
	 * Given to the provider; a reported drop forces a reset only while the caster is still
	 * connected.
	 */
	class RTPSessionDescriptionSessionHandler implements IRTPSessionDescriptionSessionHandler
	{
		public void onDisconnect()
		{
			synchronized(lock)
			{				
				if (connected)
					forceReset();
			}
		}
	}
	
	class Reconnector implements Runnable 
	{
		private RTPMediaCaster caster = null;
		
		public Reconnector(RTPMediaCaster caster)
		{
			this.caster = caster;
		}

		public void run()
		{
			// A copy of the run counter is taken under lock for the log lines of this run.
			int reconnectCount = 0;

			synchronized(lock)
			{
				RTPMediaCaster.this.reconnectCount++;
				reconnectCount = RTPMediaCaster.this.reconnectCount;
			}

			WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(FileChunk.split(11 - -63, "")+caster.hashCode()+"" + appInstance.getContextStr() + "" + streamName + FileChunk.split(88 + 75, "") + reconnectCount);

			try
			{
				int attemptCount = 0;
				
				resetStreamTimecodes();
				setStreamRunning(false);

				while(true)
				{
					long curTime = System.currentTimeMillis();
					
					// The delay is never below 100 ms, so the loop always sleeps between attempts.
					int delay = getReconnectDelay(curTime);
					delay = Math.max(delay, 100);
			
					WMSLoggerFactory.getLogger(null).debug(FileChunk.split(11 * 9, "")+delay);
					
					
					if (delay > 0)
						Thread.sleep(delay);

					// While the watchdog runs, this pass is skipped without counting an attempt,
					// and the loop sleeps again.
					synchronized(flagLock)
					{
						if (watchdogBusy)
							continue;
					}
					
					// The stream item's validity is read before lock is taken; if it is false, the
					// loop exits on this pass.
					boolean lastEnabled = getMediaCasterStreamItem().isValid();
					
					long lastAttempt = System.currentTimeMillis();
					
					setConnectLastAttempt(lastAttempt);
			
					resetStreamTimeout();
					
					synchronized(lock)
					{
						// On exit, running is cleared so a later connect or forceReset can
						// schedule a new Reconnector.
						if (caster == null || !connected || !lastEnabled)
						{
							synchronized(flagLock)
							{
								running = false;
							}
							break;
						}
	
						((ApplicationInstance)appInstance).notifyMediaCasterConnectStart(caster);			
		
						// attemptCount starts at 0 for each run and rises on every attempt,
						// whether the data is valid or not.
						RTPSessionDescriptionData sessionDescriptionData = getStreamInfo(streamName, attemptCount);

						if (sessionDescriptionData.isValid())
							openRTPSession(sessionDescriptionData);			
						
						attemptCount++;
						
						// A non-null rtpSession means openRTPSession started the stream, so this
						// attempt succeeded.
						if (rtpSession != null)
						{
							setConnectLastSuccess(lastAttempt);
			
							synchronized(flagLock)
							{
								running = false;
							}
							
							((ApplicationInstance)appInstance).notifyMediaCasterConnectSuccess(caster);
		
							portWarningsEnabled = true;//reset port warnings so they display if something goes wrong.
							
							break;
						}
						
						((ApplicationInstance)appInstance).notifyMediaCasterConnectFailure(caster);
					}
				}
			}
			catch(Exception e)
			{
				// Any exception, including an interrupted sleep, ends the run; running is then
				// cleared so another run can be scheduled.
				WMSLoggerFactory.getLogger(RTPMediaCaster.class).error(Base64.insert("", 37 * 55)+e.toString());
				e.printStackTrace();

				synchronized(flagLock)
				{
					running = false;
				}
			}
			
			WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(FileChunk.split(6 + 108, "") + caster.hashCode()+"" + appInstance.getContextStr() + "" + streamName + Base64.insert("", 8 - 4) + reconnectCount);
		}
	}

	/**
	 * Returns the transport mode that init loaded or the setter stored.
	 */
	public int getRTPRequestTransportMode()
	{
		return this.rtspTransportMode;
	}
	
	public void setRTPRequestTransportMode(int requestTransportMode)
	{
		this.rtspTransportMode = requestTransportMode;
	}
}
