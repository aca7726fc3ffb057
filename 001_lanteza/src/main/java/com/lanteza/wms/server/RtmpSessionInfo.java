/*
 * Most fields are plain values with no locking. Only three are guarded: the pending request (by
 * the object's own monitor), and the HTTP session set and the interleave handler map (each by its
 * own lock). Header fields fill in as a request is parsed; setHeaderLength marks the header as
 * done, and resetHeader clears them all for the next request. inHandler counts handler entries not
 * yet left, the message queue holds what came in meanwhile, and leftovers keep partial-packet
 * bytes between reads.
 */
package com.lanteza.wms.server;

import com.lanteza.wms.httpstreamer.model.IHTTPStreamerAdapter;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.rtp.model.IRTPMessageHandler;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.VHost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * State of one connection (IoSession): the protocol detected on it, the header of the request being
 * decoded, the messages queued while a handler runs and the leftover bytes of partial packets.
 */
public class RtmpSessionInfo
{
	private boolean ssl = false;
	/**
	 * Stays 0 until setProtocol is called.
	 */
	private int protocol = 0;
	private String protocolStr = null;

	private IServer server = null;
	private HostPort hostPort = null;
	private VHost vhost = null;

	private String ipAddress = null;
	private String localIpAddress = null;
	/**
	 * -1 until a client id is assigned.
	 */
	private int clientId = -1;

	private boolean open = false;
	private boolean closed = false;
	private boolean idleRunning = false;
	private boolean didNotifySessionOpen = false;

	/**
	 * Set only through setHeaderLength, so a parsed header of length 0 still counts as parsed.
	 */
	private boolean headerParsed = false;
	private int headerLength = 0;
	private int contentLength = 0;
	private String path = null;
	private String userAgent = null;
	private String contentType = null;
	private String accept = null;
	private String method = null;

	/**
	 * A plain int changed without a lock, so increments and decrements must come from one thread
	 * at a time.
	 */
	private int inHandler = 0;
	/**
	 * Unsynchronized like inHandler; entries are taken oldest first.
	 */
	private LinkedList<Object> messageQueue = new LinkedList<Object>();

	private List<RtmpLeftover> leftovers = new ArrayList<RtmpLeftover>();
	private RtmpRequestMessage pendingRequest = null;

	private IHTTPStreamerAdapter httpStreamerAdapter = null;
	private Set<IHTTPStreamerSession> httpSessions = new HashSet<IHTTPStreamerSession>();
	private boolean closeOnIdle = false;
	/**
	 * Both start at -1, meaning not yet recorded.
	 */
	private long lastBytesToWriteBytes = -1;
	private long lastBytesToWriteTimecode = -1;

	private String rtspSessionId = null;
	private String rtspTunnelingSessionId = null;
	private int rtspRequestTimeout = 10000;
	/**
	 * Keyed by interleaved channel number, one handler per channel, and guarded by the map itself.
	 */
	private Map<Integer, IRTPMessageHandler> rtpInterleaveHandlers = new HashMap<Integer, IRTPMessageHandler>();

	public RtmpSessionInfo(boolean ssl, String protocolStr)
	{
		this.ssl = ssl;
		this.protocolStr = protocolStr;
	}

	public boolean isSSL()
	{
		return ssl;
	}

	public int getProtocol()
	{
		return protocol;
	}

	public void setProtocol(int protocol)
	{
		this.protocol = protocol;
	}

	public String getProtocolStr()
	{
		return protocolStr;
	}

	public void setProtocolStr(String protocolStr)
	{
		this.protocolStr = protocolStr;
	}

	public IServer getServer()
	{
		return server;
	}

	public void setServer(IServer server)
	{
		this.server = server;
	}

	public HostPort getHostPort()
	{
		return hostPort;
	}

	public void setHostPort(HostPort hostPort)
	{
		this.hostPort = hostPort;
	}

	public VHost getVHost()
	{
		return vhost;
	}

	public void setVHost(VHost vhost)
	{
		this.vhost = vhost;
	}

	public String getIpAddress()
	{
		return ipAddress;
	}

	public void setIpAddress(String ipAddress)
	{
		this.ipAddress = ipAddress;
	}

	public String getLocalIpAddress()
	{
		return localIpAddress;
	}

	public void setLocalIpAddress(String localIpAddress)
	{
		this.localIpAddress = localIpAddress;
	}

	public int getClientId()
	{
		return clientId;
	}

	public void setClientId(int clientId)
	{
		this.clientId = clientId;
	}

	public boolean isOpen()
	{
		return open;
	}

	public void setOpen(boolean open)
	{
		this.open = open;
	}

	public boolean isClosed()
	{
		return closed;
	}

	public void setClosed(boolean closed)
	{
		this.closed = closed;
	}

	public boolean isIdleRunning()
	{
		return idleRunning;
	}

	public void setIdleRunning(boolean idleRunning)
	{
		this.idleRunning = idleRunning;
	}

	public boolean isDidNotifySessionOpen()
	{
		return didNotifySessionOpen;
	}

	public void setDidNotifySessionOpen(boolean didNotifySessionOpen)
	{
		this.didNotifySessionOpen = didNotifySessionOpen;
	}

	/**
	 * True once the header of the current request has been parsed, whatever its length.
	 */
	public boolean gotHeader()
	{
		return headerParsed;
	}

	/**
	 * Clears the header of the request just decoded, so that the next request is parsed anew.
	 */
	public void resetHeader()
	{
		// Every header field goes back to its initial value, including headerParsed, so gotHeader
		// is false until setHeaderLength runs again.
		headerParsed = false;
		headerLength = 0;
		contentLength = 0;
		path = null;
		userAgent = null;
		contentType = null;
		accept = null;
		method = null;
	}

	/**
	 * Size of the whole request: its header and its content.
	 */
	public int getReqSize()
	{
		// For example, a 120-byte header with a content length of 500 gives 620; before any header
		// is parsed it is 0.
		return headerLength + contentLength;
	}

	public int getHeaderLength()
	{
		return headerLength;
	}

	public void setHeaderLength(int headerLength)
	{
		// Recording the length is what marks the header as parsed; there is no separate setter for
		// the flag.
		this.headerParsed = true;
		this.headerLength = headerLength;
	}

	public int getContentLength()
	{
		return contentLength;
	}

	public void setContentLength(int contentLength)
	{
		// Does not mark the header as parsed; only setHeaderLength does.
		this.contentLength = contentLength;
	}

	public String getPath()
	{
		return path;
	}

	public void setPath(String path)
	{
		this.path = path;
	}

	public String getUserAgent()
	{
		return userAgent;
	}

	public void setUserAgent(String userAgent)
	{
		this.userAgent = userAgent;
	}

	public String getContentType()
	{
		return contentType;
	}

	public void setContentType(String contentType)
	{
		this.contentType = contentType;
	}

	public String getAccept()
	{
		return accept;
	}

	public void setAccept(String accept)
	{
		this.accept = accept;
	}

	public String getMethod()
	{
		return method;
	}

	public void setMethod(String method)
	{
		this.method = method;
	}

	public int getInHandler()
	{
		return inHandler;
	}

	public void incInHandler()
	{
		inHandler++;
	}

	public void decInHandler()
	{
		inHandler--;
	}

	/**
	 * Queues a message (null stands for an idle event) that arrived while a handler was running.
	 */
	public void addMessageQueue(Object message)
	{
		// Arrival order is kept: entries are added at the tail and removed from the head.
		messageQueue.add(message);
	}

	public boolean isMessageQueueEmpty()
	{
		return messageQueue.isEmpty();
	}

	/**
	 * Takes the oldest queued message off the queue.
	 */
	public Object getFirstMessageQueue()
	{
		// An empty queue and a queued null both return null, so check isMessageQueueEmpty first to
		// tell them apart.
		if (messageQueue.isEmpty())
			return null;
		return messageQueue.removeFirst();
	}

	public boolean isLeftover()
	{
		return leftovers.size() > 0;
	}

	public List<RtmpLeftover> getLeftovers()
	{
		// The live list is returned, not a copy, so changes to it change this session's leftovers.
		return leftovers;
	}

	public void addLeftover(RtmpLeftover leftover)
	{
		leftovers.add(leftover);
	}

	public void clearLeftover()
	{
		leftovers.clear();
	}

	/**
	 * The three pending-request methods share this object's monitor, so getAndClearPendingRequest
	 * hands a request to only one caller.
	 */
	public synchronized boolean isPendingRequest()
	{
		return pendingRequest != null;
	}

	public synchronized void setPendingRequest(RtmpRequestMessage pendingRequest)
	{
		this.pendingRequest = pendingRequest;
	}

	public synchronized RtmpRequestMessage getAndClearPendingRequest()
	{
		RtmpRequestMessage ret = pendingRequest;
		pendingRequest = null;
		return ret;
	}

	public IHTTPStreamerAdapter getHTTPStreamerAdapter()
	{
		return httpStreamerAdapter;
	}

	public void setHTTPStreamerAdapter(IHTTPStreamerAdapter httpStreamerAdapter)
	{
		this.httpStreamerAdapter = httpStreamerAdapter;
	}

	public Set<IHTTPStreamerSession> getHTTPSession()
	{
		synchronized(httpSessions)
		{
			// A snapshot copy, so callers can iterate without the lock while sessions are added.
			return new HashSet<IHTTPStreamerSession>(httpSessions);
		}
	}

	public void addHTTPSession(IHTTPStreamerSession httpSession)
	{
		synchronized(httpSessions)
		{
			// Set semantics: adding the same session twice keeps one entry.
			httpSessions.add(httpSession);
		}
	}

	public boolean isCloseOnIdle()
	{
		return closeOnIdle;
	}

	public void setCloseOnIdle(boolean closeOnIdle)
	{
		this.closeOnIdle = closeOnIdle;
	}

	public long getLastBytesToWriteBytes()
	{
		return lastBytesToWriteBytes;
	}

	public void setLastBytesToWriteBytes(long lastBytesToWriteBytes)
	{
		this.lastBytesToWriteBytes = lastBytesToWriteBytes;
	}

	public long getLastBytesToWriteTimecode()
	{
		return lastBytesToWriteTimecode;
	}

	public void setLastBytesToWriteTimecode(long lastBytesToWriteTimecode)
	{
		this.lastBytesToWriteTimecode = lastBytesToWriteTimecode;
	}

	public String getRTSPSessionId()
	{
		return rtspSessionId;
	}

	public void setRTSPSessionId(String rtspSessionId)
	{
		this.rtspSessionId = rtspSessionId;
	}

	public String getRTSPTunnelingSessionId()
	{
		return rtspTunnelingSessionId;
	}

	public void setRTSPTunnelingSessionId(String rtspTunnelingSessionId)
	{
		this.rtspTunnelingSessionId = rtspTunnelingSessionId;
	}

	public int getRTSPRequestTimeout()
	{
		return rtspRequestTimeout;
	}

	public void setRTSPRequestTimeout(int rtspRequestTimeout)
	{
		this.rtspRequestTimeout = rtspRequestTimeout;
	}

	public void addRTPInterleaveHandler(int channel, IRTPMessageHandler handler)
	{
		synchronized(rtpInterleaveHandlers)
		{
			// A second handler for the same channel replaces the first.
			rtpInterleaveHandlers.put(Integer.valueOf(channel), handler);
		}
	}

	public IRTPMessageHandler getRTPInterleaveHandler(int channel)
	{
		synchronized(rtpInterleaveHandlers)
		{
			// Null when no handler is registered for the channel.
			return rtpInterleaveHandlers.get(Integer.valueOf(channel));
		}
	}

	public void clearRTPInterleaveHandler()
	{
		synchronized(rtpInterleaveHandlers)
		{
			rtpInterleaveHandlers.clear();
		}
	}
}
