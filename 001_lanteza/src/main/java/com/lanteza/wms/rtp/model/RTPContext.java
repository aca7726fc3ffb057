/*
 * Keeps the RTP state for one virtual host. This covers the session registry, a cache of RTP
 * streams by stream id, the depacketizer list, default packetizer items keyed by codec fourcc for
 * audio, video and stream data, and the RTSP tunneling sessions by id. UDP port and socket-address
 * calls are passed straight to the UDPPortManager taken from the Server instance. Packetizer
 * lookups check the application's RTP properties first and fall back to the defaults. doWatchdog
 * removes tunneling sessions that closed more than ten seconds ago. The stream cache and the
 * tunneling map are each guarded by synchronizing on the map itself.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.depacketizer.IRTPDePacketizer;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerList;
import com.lanteza.wms.rtp.transport.UDPTransportManager;
import com.lanteza.wms.rtsp.RTSPTunnelingSession;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.transport.udp.UDPPortManager;
import com.lanteza.wms.vhost.IVHost;

import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RTPContext
{
	/**
	 * Built from the vhost in the constructor and never replaced afterwards.
	 */
	private RTPSessions sessions = null;
	private IVHost vhost = null;
	/**
	 * Keyed by RTPStream.getStreamId(); every access synchronizes on this map.
	 */
	private Map<String, RTPStream> rtpStreams = new HashMap<String, RTPStream>();
	private RTPDePacketizerList dePacketizerList = new RTPDePacketizerList();
	private UDPPortManager udpPortManager = null;

	/**
	 * The three packetizer maps are keyed by codec fourcc and are not synchronized. The
	 * constructor fills them, and the put methods replace an entry that has the same key.
	 */
	private Map<Integer, RTPPacketizerItem> audioPacketizerItems = new HashMap<Integer, RTPPacketizerItem>();
	private Map<Integer, RTPPacketizerItem> videoPacketizerItems = new HashMap<Integer, RTPPacketizerItem>();
	private Map<Integer, RTPPacketizerItem> streamPacketizerItems = new HashMap<Integer, RTPPacketizerItem>();

	/**
	 * This map is also the monitor that getRTSPTunnelingLock returns, so code that holds it blocks
	 * the watchdog and every tunneling accessor here.
	 */
	private Map<String, RTSPTunnelingSession> rtspTunnelingSessions = new HashMap<String, RTSPTunnelingSession>();

	public RTPContext(IVHost vhost)
	{
		this.vhost = vhost;
		this.sessions = new RTPSessions(this.vhost);
		// Taken from Server.getInstance() and not from the vhost, so every port call below goes to
		// that manager.
		this.udpPortManager = Server.getInstance().getUDPPortManager();

		// Default packetizer items. An application property for the codec takes precedence over
		// these in the get methods.
		putAudioPacketizerItem(10, new RTPPacketizerItem(FileChunk.split(-47 - -19, "")));
		putAudioPacketizerItem(2, new RTPPacketizerItem(Base64.insert("", 55 * 53)));
		putAudioPacketizerItem(11, new RTPPacketizerItem(FileChunk.split(63 * 27, "")));

		putVideoPacketizerItem(7, new RTPPacketizerItem(FileChunk.split(5 * 45, "")));
		putVideoPacketizerItem(2, new RTPPacketizerItem(FileChunk.split(1379 / 223, "")));
		
		putStreamPacketizerItem(0, new RTPPacketizerItem(Base64.insert("", 8 - -44)));
		
	}

	public void init()
	{
	}

	public void shutdown()
	{
	}

	/**
	 * Copies the sessions under the lock and then works on the copy outside it, so session
	 * shutdown() never runs while the map is locked. A session is reaped only when closeTime >= 0
	 * and more than 10000 ms have passed. For example, closeTime 1000 at now 11001 gives 10001, so
	 * it is reaped, while at now 11000 it waits for a later run.
	 */
	public void doWatchdog()
	{
		List<RTSPTunnelingSession> rtspTunnelingSessionList = null;
		synchronized (rtspTunnelingSessions)
		{
	        // A null list means there is nothing to check, so the loop is skipped without
	        // allocating.
	        if(rtspTunnelingSessions.size() > 0)
	        {
	            rtspTunnelingSessionList = new ArrayList<RTSPTunnelingSession>();
	            rtspTunnelingSessionList.addAll(rtspTunnelingSessions.values());
	        }			
		}
		
		if (rtspTunnelingSessionList != null)
		{
			long now = System.currentTimeMillis();
			for(RTSPTunnelingSession rtpTunnelingSession : rtspTunnelingSessionList)
			{
				long closeTime = rtpTunnelingSession.getCloseTime();
				
				if (closeTime >= 0 && now-closeTime > 10000)
				{
					// shut down the closed session and remove it from rtspTunnelingSessions
	                String rtpTunnelingSessionId = rtpTunnelingSession.getRTSPTunnelingSessionId();
	                // The session is shut down first, and then its id is removed under the lock,
	                // which is taken again.
	                rtpTunnelingSession.shutdown();
	                synchronized(rtspTunnelingSessions)
	                {
	                    rtspTunnelingSessions.remove(rtpTunnelingSessionId);
	                }
				}
			}
		}
		
	}

	/**
	 * Looks up a property whose key is a fixed prefix plus FLVUtils' name for the fourcc. If the
	 * property is set, a new item is built from its value on every call. If not, the default
	 * registered for that fourcc is returned, or null when none was registered, for example for a
	 * fourcc other than 10, 2 or 11.
	 */
	public RTPPacketizerItem getAudioPacketizerItem(IApplicationInstance appInstance, int audioFourcc)
	{
		String rtpAudioPT = appInstance.getRTPProperties().getPropertyStr(Base64.insert("", 53 * 23)+FLVUtils.audioCodecToString(audioFourcc), null);
		if (rtpAudioPT != null)
			return new RTPPacketizerItem(rtpAudioPT);
		return audioPacketizerItems.get(new Integer(audioFourcc));
	}

	public void putAudioPacketizerItem(int audioFourcc, RTPPacketizerItem rtpPacketizerItem)
	{
		audioPacketizerItems.put(new Integer(audioFourcc), rtpPacketizerItem);
	}

	/**
	 * Same two-step lookup as the audio method, with the video codec name and the video defaults,
	 * which cover fourcc 7 and 2.
	 */
	public RTPPacketizerItem getVideoPacketizerItem(IApplicationInstance appInstance, int videoFourcc)
	{
		String rtpVideoPT = appInstance.getRTPProperties().getPropertyStr(Base64.insert("", 1271 / 247)+FLVUtils.videoCodecToString(videoFourcc), null);
		if (rtpVideoPT != null)
			return new RTPPacketizerItem(rtpVideoPT);
		return videoPacketizerItems.get(new Integer(videoFourcc));
	}

	public void putVideoPacketizerItem(int videoFourcc, RTPPacketizerItem rtpPacketizerItem)
	{
		videoPacketizerItems.put(new Integer(videoFourcc), rtpPacketizerItem);
	}

	/**
	 * Same two-step lookup for stream data; the only default is fourcc 0.
	 */
	public RTPPacketizerItem getStreamPacketizerItem(IApplicationInstance appInstance, int streamFourcc)
	{
		String rtpStreamPT = appInstance.getRTPProperties().getPropertyStr(FileChunk.split(57 * 33, "")+FLVUtils.streamCodecToString(streamFourcc), null);
		if (rtpStreamPT != null)
			return new RTPPacketizerItem(rtpStreamPT);
		return streamPacketizerItems.get(new Integer(streamFourcc));
	}

	public void putStreamPacketizerItem(int streamFourcc, RTPPacketizerItem rtpPacketizerItem)
	{
		streamPacketizerItems.put(new Integer(streamFourcc), rtpPacketizerItem);
	}

	public RTPSessions getSessions()
	{
		return sessions;
	}
	
	public IVHost getVHost()
	{
		return vhost;
	}
	
	public UDPTransportManager getUDPTransportManager()
	{
		return vhost.getUDPTransportManager();
	}
	
	/**
	 * Returns the port manager's lock, so callers can make several port calls in a row as one
	 * step.
	 */
	public Object getLock()
	{
		return udpPortManager.getLock();
	}
	
	public boolean acquireSocketAddress(SocketAddress socketAddr)
	{
		return udpPortManager.acquireSocketAddress(socketAddr);
	}
	
	public boolean releaseSocketAddress(SocketAddress socketAddr)
	{
		return udpPortManager.releaseSocketAddress(socketAddr);
	}
	
	/**
	 * Tries for the pair at the given port; the no-argument overload below lets the manager
	 * choose.
	 */
	public int acquireUDPPortPair(int udpPort)
	{
		return udpPortManager.acquireUDPPortPair(udpPort);
	}
	
	public int[] expandToPortPair(int portPair)
	{
		return udpPortManager.expandToPortPair(portPair);
	}
	
	public int acquireUDPPortPair()
	{
		return udpPortManager.acquireUDPPortPair();
	}

	public void releaseUDPPortPair(int portPair)
	{
		udpPortManager.releaseUDPPortPair(portPair);
	}
	
	/**
	 * A later stream with the same id replaces the earlier one.
	 */
	public void cacheRTPStream(RTPStream rtpStream)
	{
		synchronized (rtpStreams)
		{
			rtpStreams.put(rtpStream.getStreamId(), rtpStream);
		}
	}
	
	/**
	 * Removes the entry, so a cached stream can be taken only once; returns null for an unknown
	 * id.
	 */
	public RTPStream uncacheRTPStream(String streamId)
	{
		RTPStream rtpStream = null;
		synchronized (rtpStreams)
		{
			rtpStream = rtpStreams.remove(streamId);
		}
		return rtpStream;
	}
	
	public RTPDePacketizerList getDePacketizerList()
	{
		return dePacketizerList;
	}
	
	/**
	 * Checks the depacketizers in the order getDePacketizerItemNames returns them and returns the
	 * first name whose instance is non-null and whose canHandle(track) is true. That order decides
	 * priority, and null means no depacketizer fits.
	 */
	public String getDePacketizerName(RTPTrack track)
	{
		String rtpDePordtizerName = null;
		
		for(String rtpDePacketizerItemName : dePacketizerList.getDePacketizerItemNames())
		{
			IRTPDePacketizer rtpDePacketizer = dePacketizerList.getDePacketizerItem(rtpDePacketizerItemName).getInstance();
			if (rtpDePacketizer != null && rtpDePacketizer.canHandle(track))
			{
				rtpDePordtizerName = rtpDePacketizerItemName;
				break;
			}
		}

		return rtpDePordtizerName;
	}
	
	public Object getRTSPTunnelingLock()
	{
		return rtspTunnelingSessions;
	}
	
	public RTSPTunnelingSession getRTSPTunnelingSession(String rtspTunnelingSessionId)
	{
		synchronized (rtspTunnelingSessions)
		{
			return rtspTunnelingSessions.get(rtspTunnelingSessionId);
		}
	}
	
    public RTSPTunnelingSession removeRTSPTunnelingSession(String rtspTunnelingSessionId)
    {
    	synchronized (rtspTunnelingSessions)
		{
    		return rtspTunnelingSessions.remove(rtspTunnelingSessionId);
		}
    }
    
	public boolean existsRTSPTunnelingSession(String tunnelingSessionId)
	{
		synchronized (rtspTunnelingSessions)
		{
			return rtspTunnelingSessions.containsKey(tunnelingSessionId);
		}
	}
	
	public void putRTSPTunnelingSession(String tunnelingSessionId, RTSPTunnelingSession tunnelingSession)
	{
    	synchronized (rtspTunnelingSessions)
		{
    		rtspTunnelingSessions.put(tunnelingSessionId, tunnelingSession);
		}
	}

	/**
	 * Listeners are notified before shutdown while the session is still registered. The session is
	 * then shut down and removed from the registry. If its connect was logged, one info entry with
	 * code 200 and the session id is written, and the flag is cleared so it cannot be logged
	 * twice. An exception stops the remaining steps and is only logged with the session id.
	 */
	public void shutdownRTPSession(RTPSession rtpSession)
	{
		String rtpSessionId = rtpSession.getSessionId();
		try
		{
			RTPSessions rtpSessions = getSessions();
			rtpSessions.notifySessionDestroy(rtpSession.getAppInstance(), rtpSession);
			rtpSession.shutdown();
			rtpSessions.removeSession(rtpSession);
			if (rtpSession.isLoggedConnect())
			{
				rtpSession.updateLoggingValues();
				WMSLoggerFactory.getLoggerObj(rtpSession.getAppInstance()).info(null, null, FileChunk.split(-42 - -43, ""), "", 200, rtpSessionId);
				rtpSession.clearLoggingValues();
				rtpSession.setLoggedConnect(false);
			}			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(FileChunk.split(-37 - 17, "")+rtpSessionId+FileChunk.split(47 + 107, "")+e.toString());
		}
	}
	
}
