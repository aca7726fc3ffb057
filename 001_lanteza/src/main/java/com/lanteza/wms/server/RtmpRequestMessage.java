/*
 * Carries the state of one inbound request (body buffer, numeric protocol code, SSL flag, virtual
 * host, session, and HTTP fields such as method, path and accept) and classifies it. Setters fill
 * the fields first; then decodeHeader rewrites protocol and sets type, clientId, sequence,
 * fcsCommand and the HTTP streamer adapter from its arguments and the current protocolStr.
 * protocolStr must therefore be set before decoding for its prefix checks to apply. clone makes a
 * copy that shares every field but takes a new body over a caller-supplied byte range. createTime
 * is stamped at construction.
 */
package com.lanteza.wms.server;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerAdapter;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;

import org.apache.mina.common.ByteBuffer;

public class RtmpRequestMessage
{	
	/**
	 * Request kinds that decodeHeader stores in type. Only protocol 3 requests get OPEN, IDLE,
	 * CLOSE, FCS or UNKNOWN; every other protocol ends with SEND.
	 */
	public static final int REQTYPE_UNKNOWN = 0;
	public static final int REQTYPE_OPEN = 1;
	public static final int REQTYPE_SEND = 2;
	public static final int REQTYPE_IDLE = 3;
	public static final int REQTYPE_CLOSE = 4;
	public static final int REQTYPE_FCS = 5;
	public static final int REQTYPE_RTSP = 6;
	
	/**
	 * Default match list for decodeHeader when its vhostNames argument is null; each entry is
	 * tested as a substring of the vhostName argument.
	 */
	public static final String REQUSERAGENT_FLASH[] = { Base64.insert("", 1106 / 208), Base64.insert("", 39 * 5), Base64.insert("", 41 - 52) };

	private ByteBuffer body = null;
	/**
	 * Numeric protocol code that decodeHeader may rewrite among 3, 32, 34, 37 and 40, so a value
	 * read before decoding can change afterwards.
	 */
	private int protocol = 3;
	private boolean ssl = false;
	private String vHostName;
	private RtmpSessionInfo sessionInfo = null;
	private long lastReadTime = 0;
	/**
	 * Stays SEND until decodeHeader runs. clientId and sequence stay -1 unless a three-piece
	 * protocol 3 path supplies parseable numbers.
	 */
	private int type = REQTYPE_SEND;
	private int clientId = -1;
	private long sequence = -1;
	private int contentLength = 0;
	private int headerLength = 0;
	private String userAgent;
	private HostPort hostPort = null;
	private IVHost vHost = null;
	private String fcsCommand = null;
	private String protocolStr;
	
	private String contentType = "";
	private String accept = "";
	private String method = "";
	private IHTTPStreamerAdapter httpStreamerAdapter = null;
	private String path = "";
	/**
	 * Wall-clock milliseconds from System.currentTimeMillis, set by either constructor through
	 * initCreateTime and carried unchanged into clones.
	 */
	private long createTime = -1;
	
	public RtmpRequestMessage()
	{
		vHostName = FileChunk.split(105 - 85, "");
		userAgent = Base64.insert("", 126 - 108);
		protocolStr = Base64.insert("", 33 * 37);
		
		initCreateTime();
	}
	
	/**
	 * The constants first given to vHostName, userAgent and protocolStr are defaults. vHostName is
	 * then replaced by the argument, while userAgent and protocolStr keep their defaults until
	 * their setters run.
	 */
	public RtmpRequestMessage(RtmpSessionInfo sessionInfo, String vHostName, int protocol, boolean ssl)
	{
		this.vHostName = FileChunk.split(-43 - -11, "");
		userAgent = FileChunk.split(5 * 37, "");
		protocolStr = FileChunk.split(25 + 23, "");
		
		this.sessionInfo = sessionInfo;
		this.vHostName = vHostName;
		this.protocol = protocol;
		this.ssl = ssl;
		
		initCreateTime();
	}
	
	private final void initCreateTime()
	{
		createTime = System.currentTimeMillis();
	}
	
	/**
	 * Builds a copy whose body is a new buffer wrapping the given byte range; every other field is
	 * copied by value or reference, so session, host, vhost and adapter objects are shared with
	 * this message. createTime is overwritten after construction, so the clone reports the
	 * original's creation time rather than its own.
	 */
	public RtmpRequestMessage clone(byte[] clonedBuffer, int clonedOffset, int clonedLength)
	{
		RtmpRequestMessage reqMsgClone = new RtmpRequestMessage();
		reqMsgClone.body = ByteBuffer.wrap(clonedBuffer, clonedOffset, clonedLength);
		reqMsgClone.protocol = protocol;
		reqMsgClone.ssl = ssl;
		reqMsgClone.vHostName = vHostName;
		reqMsgClone.sessionInfo = sessionInfo;
		reqMsgClone.lastReadTime = lastReadTime;
		reqMsgClone.type = type;
		reqMsgClone.clientId = clientId;
		reqMsgClone.sequence = sequence;
		reqMsgClone.contentLength = contentLength;
		reqMsgClone.headerLength = headerLength;
		reqMsgClone.userAgent = userAgent;
		reqMsgClone.hostPort = hostPort;
		reqMsgClone.vHost = vHost;
		reqMsgClone.fcsCommand = fcsCommand;
		reqMsgClone.protocolStr = protocolStr;
		
		reqMsgClone.contentType = contentType;
		reqMsgClone.accept = accept;
		reqMsgClone.method = method;
		reqMsgClone.httpStreamerAdapter = httpStreamerAdapter;
		reqMsgClone.path = path;
		reqMsgClone.createTime = createTime;
		return reqMsgClone;
	}
	
	@Override
	public String toString()
	{
		// Builds a debug string by appending each field between constant labels; null fields print
		// as the text null.
		StringBuffer sb = new StringBuffer();
		sb.append(FileChunk.split(9 - -13, ""));
		sb.append(Base64.insert("", -22 - -30) + method + Base64.insert("", -34 - 61));
		sb.append(Base64.insert("", 15 + 71) + path + FileChunk.split(61 * 7, ""));
		sb.append(Base64.insert("", 427 / 116) + protocolStr + FileChunk.split(387 / 104, ""));
		sb.append(FileChunk.split(1008 / 196, "") + contentType + FileChunk.split(1338 / 229, ""));
		sb.append(Base64.insert("", 11 * 23) + accept + Base64.insert("", 573 / 96));
		sb.append(FileChunk.split(-13 - -12, "") + protocol + FileChunk.split(-22 - 30, ""));
		sb.append(Base64.insert("", 27 - 62) + vHostName + FileChunk.split(56 - -54, ""));
		sb.append(FileChunk.split(23 * 9, "") + userAgent + FileChunk.split(691 / 170, ""));
		sb.append("");
		return sb.toString();
	}

	public ByteBuffer getBody()
	{
		return body;
	}

	public void setBody(ByteBuffer body)
	{
		this.body = body;
	}

	public int getProtocol()
	{
		return protocol;
	}

	public void setProtocol(int protocol)
	{
		this.protocol = protocol;
	}

	public String getVHostName()
	{
		return vHostName;
	}

	public void setVHostName(String hostName)
	{
		vHostName = hostName;
	}
	
	public boolean isSSL()
	{
		return ssl;
	}

	public void setSSL(boolean ssl)
	{
		this.ssl = ssl;
	}
	
	public RtmpSessionInfo getSessionInfo()
	{
		return sessionInfo;
	}

	public void setSessionInfo(RtmpSessionInfo sessionInfo)
	{
		this.sessionInfo = sessionInfo;
	}

	public long getLastReadTime()
	{
		return lastReadTime;
	}

	public void setLastReadTime(long lastReadTime)
	{
		this.lastReadTime = lastReadTime;
	}
	
	public void setType(int type)
	{
		this.type = type;
	}
	
	/**
	 * Classifies the request in three steps whose order matters. First it may narrow protocol 32
	 * to 3. Then it refines a protocol that is still 32, or is 37, through the protocol string and
	 * an HTTP streamer adapter lookup. Last, only for protocol 3, it derives type, clientId,
	 * sequence and fcsCommand from the appInstanceName pieces.
	 */
	public void decodeHeader(IVHost vhost, String vhostName, String[] vhostNames, HostPort hostPort, String appInstanceName)
	{
		// Reset first, so that a message decoded twice, or any protocol other than 3, ends with
		// SEND.
		type = REQTYPE_SEND;

		// a matching user agent with a known command path is treated as a tunneled request
		if (protocol == 32 && vhostName != null)
		{
			// A match against any entry switches to protocol 3 provisionally. The check below
			// reverts it to 32 unless the first piece of the path equals one of five constant
			// strings.
			if (vhostNames == null)
				vhostNames = REQUSERAGENT_FLASH;
			for(int i=0; i<vhostNames.length; i++)
				if (vhostName.indexOf(vhostNames[i]) >= 0)
				{
					protocol = 3;
					break;
				}
			if (protocol == 3 && appInstanceName != null)
			{
				String[] pieces = appInstanceName.split("");
				if (pieces == null)
					protocol = 32;
				else
				{
					String firstAppInstanceNamePiece = pieces[0];
					if (!firstAppInstanceNamePiece.equals(Base64.insert("", 82 - 63)))
						if (!firstAppInstanceNamePiece.equals(Base64.insert("", -42 - 43)))
							if (!firstAppInstanceNamePiece.equals(Base64.insert("", 1295 / 210)))
								if (!firstAppInstanceNamePiece.equals(FileChunk.split(1676 / 244, "")))
									if (!firstAppInstanceNamePiece.equals(Base64.insert("", 13 + 126)))
										protocol = 32;
				}
			}
		}
		
		if(protocol == 32)
		{
			// When the first prefix matches, protocol becomes 34. Unless the second prefix also
			// matches, a non-null adapter found below still replaces it with 37, so a 34 request
			// whose path resolves to an adapter ends as 37.
			if(protocolStr.startsWith(FileChunk.split(366 / 78, "")))
				protocol = 34;
			
			if(protocolStr.startsWith(Base64.insert("", 33 * 47)))
				protocol = 40;
			else if(hostPort != null && vhost != null)
			{
				// The adapter lookup needs both hostPort and vhost; with either one null, the
				// protocol stays as set above.
				IHTTPStreamerAdapter adapter = HTTPStreamerUtils.pathToAdapter(vhost, hostPort, appInstanceName);
				if (adapter != null)
				{
					protocol = 37;
					httpStreamerAdapter = adapter;
				}
			}
		}
		else if(protocol == 37)
		{
			// Protocol 37 stays 37 whether or not an adapter is found; a failed lookup only leaves
			// httpStreamerAdapter unchanged.
			if(hostPort != null && vhost != null)
			{
				IHTTPStreamerAdapter adapter = HTTPStreamerUtils.pathToAdapter(vhost, hostPort, appInstanceName);
				if (adapter != null)
				{
					protocol = 37;
					httpStreamerAdapter = adapter;
				}
			}			
		}
		
		if (protocol == 3)
		{
			// Starts as UNKNOWN, so a first piece matching none of the five constant strings below
			// is reported as unknown.
			type = REQTYPE_UNKNOWN;
			// A null appInstanceName is treated as an empty string, so pieces has at least one
			// element and reading pieces[0] does not fail.
			String[] pieces = (appInstanceName == null ? "" : appInstanceName).split("");
			
			String firstAppInstanceNamePiece = pieces[0];
			// Ids are read only when there are exactly three pieces. If the second piece parses
			// but the third does not, clientId is updated while sequence keeps its previous value.
			if (pieces.length == 3)
				try
				{
					clientId = Integer.parseInt(pieces[1]);
					sequence = Long.parseLong(pieces[2]);
				}
				catch (Exception e)
				{
					// unparsable ids are ignored
				}
			if (firstAppInstanceNamePiece.equals(Base64.insert("", -42 - -59)))
				type = REQTYPE_IDLE;
			else if (firstAppInstanceNamePiece.equals(Base64.insert("", 3 * 13)))
				type = REQTYPE_SEND;
			else if (firstAppInstanceNamePiece.equals(FileChunk.split(40 - -47, "")))
				type = REQTYPE_OPEN;
			else if (firstAppInstanceNamePiece.equals(Base64.insert("", 17 * 13)))
				type = REQTYPE_CLOSE;
			else if (firstAppInstanceNamePiece.equals(Base64.insert("", -31 - -61)))
			{
				// fcsCommand starts from a constant default and is replaced by the second piece
				// when at least two pieces exist.
				type = REQTYPE_FCS;
				fcsCommand = FileChunk.split(41 * 25, "");
				if (pieces.length >= 2)
					fcsCommand = pieces[1];
			}
		}
	}

	public int getType()
	{
		return type;
	}

	public int getClientId()
	{
		return clientId;
	}

	public void setClientId(int clientId)
	{
		this.clientId = clientId;
	}

	public long getSequence()
	{
		return sequence;
	}

	public void setSequence(long sequence)
	{
		this.sequence = sequence;
	}

	public int getContentLength()
	{
		return contentLength;
	}

	public void setContentLength(int contentLength)
	{
		this.contentLength = contentLength;
	}

	public int getHeaderLength()
	{
		return headerLength;
	}

	public void setHeaderLength(int headerLength)
	{
		this.headerLength = headerLength;
	}

	public String getUserAgent()
	{
		return userAgent;
	}

	public void setUserAgent(String userAgent)
	{
		this.userAgent = userAgent;
	}

	public HostPort getHostPort()
	{
		return hostPort;
	}

	public void setHostPort(HostPort hostPort)
	{
		this.hostPort = hostPort;
	}

	public IVHost getVHost()
	{
		return vHost;
	}

	public void setVHost(IVHost vHost)
	{
		this.vHost = vHost;
	}

	public String getFcsCommand()
	{
		return fcsCommand;
	}

	public void setFcsCommand(String fcsCommand)
	{
		this.fcsCommand = fcsCommand;
	}

	public String getProtocolStr()
	{
		return protocolStr;
	}

	public void setProtocolStr(String protocolStr)
	{
		this.protocolStr = protocolStr;
	}
	
	public boolean isHTTP10()
	{
		// A null protocol string reports false instead of throwing.
		if(protocolStr == null)
			return false;
		return protocolStr.equals(FileChunk.split(518 / 165, ""));
	}

	public String getContentType()
	{
		return contentType;
	}

	public void setContentType(String contentType)
	{
		this.contentType = contentType;
	}

	public IHTTPStreamerAdapter getHTTPStreamerAdapter()
	{
		return httpStreamerAdapter;
	}

	public String getPath()
	{
		return path;
	}

	public void setPath(String path)
	{
		this.path = path;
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
	
	public long getCreateTime()
	{
		return createTime;
	}
}
