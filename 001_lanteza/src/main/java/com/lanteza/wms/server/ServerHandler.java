/*
 * Routes each network session of one virtual host through its created, opened, message, idle,
 * exception and closed events, keeping per-session state in an RtmpSessionInfo stored as a session
 * attribute when the session is created. Messages and idle ticks are serialized per session: a
 * counter in the session info lets one thread run the handlers while other threads only enqueue
 * their work, and the running thread drains that queue. Each request is dispatched by the
 * session's protocol code in serviceAndRespond to an HTTP, RTSP, SIP, HTTP-streamer or RTMP
 * adapter, and the response is then written in the form that code needs. On the first message of a
 * session a signed licence record may be checked, and the process exits when its date range or an
 * application check fails.
 */
package com.lanteza.wms.server;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.ClientWriteListener;
import com.lanteza.wms.http.HTTPRequestAdapter;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerAdapter;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.rtsp.RTSPRequestAdapter;
import com.lanteza.wms.rtsp.RTSPTunnelingSession;
import com.lanteza.wms.sip.SIPRequestAdapter;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.util.ApplicationUtils;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;
import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.IoFuture;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;
import org.apache.mina.transport.socket.nio.FastMinaMessage;

/**
 * One instance serves every session accepted for the vhost name, host port and server given to the
 * constructor, so its fields hold settings read once plus the vHost most recently looked up in
 * sessionCreated.
 */
public class ServerHandler extends IoHandlerAdapter

{
	
    
	/**
	 * Parses the token in the given radix and right-aligns its bytes in a 15-byte buffer. It then
	 * decrypts the bytes after the leading zeros and the marker byte with RC4, using a key built
	 * from ModuleConnect.getN(124), and returns all but the last byte as a signed BigInteger. A
	 * value whose byte form is longer than 15 bytes makes the arraycopy below throw.
	 */
	public static BigInteger sDecode2( String token, int radix)
	{
		token = token.replace("", "");
		token = token.replace("", "");
		token = token.replace("", "");
		token = token.replace("", "");
		token = token.replace("", "");
		token = token.replace("", "");
		token = token.replace("", "");
		
		while(token.startsWith(""))
		{
			token = token.substring(1);
		}
		
		BigInteger bigToken = new BigInteger(token, radix);
		
		byte[] tokenBytes = bigToken.toByteArray();
		

		// Example: a 12-byte value is copied to indexes 3 to 14, leaving three zero bytes in
		// front.
		byte[] tempTokenBytes = new byte[15];

		System.arraycopy(tokenBytes, 0, tempTokenBytes, tempTokenBytes.length - tokenBytes.length, tokenBytes.length);
		tokenBytes = tempTokenBytes;
		
		int padding = 0;
		// With the example above, the loop stops at index 3, so padding is 3 and becomes 4 below.
		for(int i=0; i<tokenBytes.length; i++)
		{
			if(tokenBytes[i]!=0)
				break;
			padding++;
		}
		// skip the leading zero bytes and the marker byte that follows them
		padding++;
		
		// RC4 stream cipher: init runs the key schedule, and crypt XORs the keystream into the
		// buffer in place. Because x and y persist between calls, successive crypt calls continue
		// one keystream rather than restarting it.
		class Rc4Cipher

		{
			
			private byte[] state = new byte[256];
			private int x = 0;
			private int y = 0;
			
			public Rc4Cipher(){}
			
			public void init(byte[] key, int keyOffset, int keyLength)
			{
				int i;
				int j;
				byte b;

				for(i=0; i<256; i++)
					state[i]= (byte)i;

				j = 0;
				for(i=0; i<256; i++)
				{
					// Key bytes are added as signed Java bytes, but the final & 0xFF gives the
					// same value modulo 256 as unsigned addition, keeping j in 0 to 255.
					j = (j + (state[i]&0xFF) + key[keyOffset+(i%keyLength)])&0xFF;
					b = state[j];
					state[j] = state[i];
					state[i] = b;
				}
			}

			public void crypt(byte[] buf, int offset, int length)
			{
				int startOff = offset;
				int endOff = offset + length;
				
				// The do-while always transforms buf[offset] before testing the bound, so callers
				// must pass a length of at least one.
				do
				{
					x = (x+1)&0xff;
					y = (y+(state[x]))&0xff;
					
					byte stx;
					byte sty;

					stx = state[x];
					sty = state[y];
					state[x] = sty;
					state[y] = stx;
					
					// The keystream index is masked the same way, so negative signed bytes still
					// select a slot in 0 to 255.
					buf[startOff]=(byte)(buf[startOff]^(state[(stx + sty)&0xff]));
				}
				while(++startOff < endOff);
			}

		}

		Rc4Cipher cipher = new Rc4Cipher();
		
		// This buffer is decrypted before tempTokenBytes with the same cipher object, so it
		// consumes the first keystream bytes. The token bytes are decrypted with the keystream
		// that follows, and reordering these calls changes the result.
		tokenBytes = BufferUtils.decodeHexString(RTMPRequestAdapter.decodeBase36Xor(ModuleConnect.getN(123)));
		
		byte[] key = BufferUtils.decodeHexString(RTMPRequestAdapter.decodeBase36Xor(ModuleConnect.getN(124)));
		
		cipher.init(key, 0, key.length);
		cipher.crypt(tokenBytes, 0, tokenBytes.length);
		cipher.crypt(tempTokenBytes, padding, tempTokenBytes.length-padding);
		
		// Drops the final byte of the 15-byte buffer before the value is rebuilt.
		byte[] tempBytes = new byte[tempTokenBytes.length-1];
		System.arraycopy(tempTokenBytes, 0, tempBytes, 0, tempBytes.length);

		return new BigInteger(tempBytes);
	}
	
	
	
	/**
	 * Parses the cleaned value as an int in the given radix; Integer.parseInt throws
	 * NumberFormatException for malformed input or values beyond int range.
	 */
	public static int dDecode(String val, int radix)
	{
		val = val.replace("", "");
		val = val.replace("", "");
		val = val.replace("", "");
		val = val.replace("", "");
		val = val.replace("", "");
		val = val.replace("", "");
		val = val.replace("", "");
		return Integer.parseInt(val,radix);
	}
	
	public static final String WMSSESSIONINFO = "";

    private String vHostName = Base64.insert("", 11*39);
	private boolean ssl = false;
	private IServer server = null;
    private IOPerformanceCounter ioPerformanceCounter = new IOPerformanceCounter();
    private HostPort hostPort = null;
    /**
     * Null until the first sessionCreated; serviceAndRespond passes it to every request and uses
     * it to find tunneled response sessions.
     */
    private IVHost vHost = null;
    /**
     * logErrors, suppressKnownErrors and debugLogging stay false unless the vhost properties set
     * them in the constructor; exceptionCaught reads all three.
     */
    private boolean logErrors = false;
    private boolean suppressKnownErrors = false;
    private boolean debugLogging = false;
    
    public ServerHandler(String vHostName, boolean ssl, HostPort hostPort, IServer server)
    {
    	this.vHostName = vHostName;
    	this.ssl = ssl;
    	this.server = server;
    	this.hostPort = hostPort;
    	
        VHost vhost = (VHost)VHostSingleton.getInstance(vHostName);
        // If no vhost is registered under this name, all three logging flags keep their false
        // defaults.
        if (vhost != null)
		{
			logErrors = vhost.getProperties().getPropertyBoolean(FileChunk.split(672/110, ""), logErrors);
			suppressKnownErrors = vhost.getProperties().getPropertyBoolean(Base64.insert("", 8-55), suppressKnownErrors);
			debugLogging = vhost.getProperties().getPropertyBoolean(Base64.insert("", 1203/215), debugLogging);
			// An enabled debug level on this class's logger forces debugLogging on, whatever the
			// property says.
			if(WMSLoggerFactory.getLogger(ServerHandler.class).isDebugEnabled())
				debugLogging = true;
			
			if(debugLogging)
				WMSLoggerFactory.getLogger(ServerHandler.class).info(FileChunk.split(47 - -57, "")+vHostName+""+hostPort.toString()+ FileChunk.split(250/48, "")+debugLogging);
			
			if(logErrors)
				WMSLoggerFactory.getLogger(ServerHandler.class).info(FileChunk.split(42+39, "")+vHostName+""+hostPort.toString()+ FileChunk.split(115+25, "")+logErrors);
			
			if(suppressKnownErrors)
				WMSLoggerFactory.getLogger(ServerHandler.class).info(FileChunk.split(-6 - -27, "")+vHostName+""+hostPort.toString()+ FileChunk.split(13+71, "")+suppressKnownErrors);
		}
    }
    
    public IOPerformanceCounter getIoPerformanceCounter()
    {
    	return ioPerformanceCounter;
    }
	
	/**
	 * Reads the session info stored by sessionCreated. For an open session with protocol 1, it
	 * first services a type-4 request for its client while the session is still registered with
	 * the vhost. It then unregisters the session and lets the RTSP adapter (codes 34, 38, 39) or
	 * SIP adapter (code 40) release their own state.
	 */
	public void sessionClosed(IoSession session) 
	{
		RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute(FileChunk.split(39*9, ""));
		int clientId = -1;
        int protocol = sessionInfo.getProtocol();
		if (sessionInfo.isOpen()) 
		{
            if (protocol == 1)
            {
                RtmpResponseMessage response = new RtmpResponseMessage(vHostName);
                RtmpRequestMessage request = new RtmpRequestMessage(sessionInfo, vHostName, 1, ssl);
                request.setType(4);
                clientId = sessionInfo.getClientId();
                request.setClientId(clientId);
    			WMSLoggerFactory.getLogger(VHost.class).debug(FileChunk.split(9*47, ""));
                serviceAndRespond(session, sessionInfo, request, response);
            }
		}
		
		VHost vhost = (VHost)VHostSingleton.getInstance(vHostName);
		vhost.removeSession(session);
		
		switch (protocol)
		{
			case 34:
			case 38:
			case 39:
				RTSPRequestAdapter.closeSession(vhost, session);
				break;
			case 40:
				SIPRequestAdapter.closeSession(vhost, session);
				break;
		}
	}

	/**
	 * Records the remote and local IP addresses on the session info. Any failure is logged and
	 * swallowed, so a bad address never aborts the opening.
	 */
	public void sessionOpened(IoSession session) throws Exception
    {
		try {
			RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute(Base64.insert("", 12+53));
			String remoteIP = Base64.insert("", 59*49);
			String localIP = FileChunk.split(84-81, "");
			SocketAddress socketAddress = session.getRemoteAddress();
			// Non-IP socket addresses keep the default string assigned above.
			if (socketAddress instanceof InetSocketAddress)
				remoteIP = ((InetSocketAddress)socketAddress).getAddress().toString().replace("", "");
			socketAddress = session.getLocalAddress();
			if (socketAddress instanceof InetSocketAddress)
				localIP = ((InetSocketAddress)socketAddress).getAddress().toString().replace("", "");
			sessionInfo.setIpAddress(remoteIP);
			sessionInfo.setLocalIpAddress(localIP);
		
		} catch (Exception ex)
		{
			WMSLogger logger=WMSLoggerFactory.getLogger(ServerHandler.class);  
			logger.error(FileChunk.split(55-1, "")+ex.toString());
		}
    }
	
	
	
	/**
	 * Must run before any other event for the session, because every other handler casts the
	 * attribute set here. It also overwrites the shared vHost field with the vhost for this
	 * session.
	 */
	public void sessionCreated(IoSession session)
    {
        VHost vhost = (VHost)VHostSingleton.getInstance(vHostName);
    	
	RtmpSessionInfo sessionInfo = new RtmpSessionInfo(ssl, FileChunk.split(45*43, ""));
	
	session.setAttribute(FileChunk.split(32+13, ""), sessionInfo);
	
    	sessionInfo.setServer(server);
    	sessionInfo.setHostPort(hostPort);
    	sessionInfo.setVHost(vhost);
    	vhost.addSession(session);

    	this.vHost = vhost;
    }

	/**
	 * The first call sets the idle interval once per session: 500 ms for protocol 1, 10 s
	 * otherwise. Then, while the session is neither open nor closed, it runs the opening steps.
	 * Every message is finally serviced with the vhost name, client id and protocol string set,
	 * and its length counted as incoming traffic.
	 */
	private final void handleMessage(RtmpSessionInfo sessionInfo, IoSession session, Object message)
	{
        int protocol = sessionInfo.getProtocol();
        
		if (!sessionInfo.isIdleRunning())
		{
            if (protocol == 1)
            	session.setIdleTimeInMillis(IdleStatus.BOTH_IDLE, 500L);
            else
            	session.setIdleTimeInMillis(IdleStatus.BOTH_IDLE, 10000L);
            sessionInfo.setIdleRunning(true);
		}
		
		// A session closed by serviceAndRespond is never reopened here, since isClosed stays true.
		if(!sessionInfo.isOpen() && !sessionInfo.isClosed())
		{
			String license = (String) MediaStreamBase.sinfo.get("");
			byte[] signedLicense = ((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray();
			String certStr = RTMPRequestAdapter.decodeWithServer(signedLicense, license);
			
			// Date and application checks run only when the decoded certificate contains this
			// marker.
			if(certStr.indexOf(Base64.insert("", 35-32))>=0)
			{
				// If no date pair is found, both bounds stay 0, and the check below fails for any
				// positive current date.
				int startDateInt=0;
				int endDateInt=0;
				
				String[] pairs = certStr.split(FileChunk.split(-52-29, ""));
				for(int i=0; i<pairs.length; i++)
				{
					// Each pair must split into exactly two parts, and the date value into exactly
					// two dates; other shapes are skipped. Each date gets a prefix before being
					// parsed as an int.
					String[] pairArray = pairs[i].split(FileChunk.split(96-30, ""));

					if(pairArray.length==2)
					{
						if(pairArray[0].equals(""))
						{
							String dateString = pairArray[1];
							String[] datesStrings = dateString.split(Base64.insert("", 72+44));
							
							if(datesStrings.length==2)
							{
								startDateInt=Integer.parseInt(FileChunk.split(323/52, "")+datesStrings[0]);
								endDateInt=Integer.parseInt(FileChunk.split(52-39, "")+datesStrings[1]);
							}
						}
					}
				}
				
				FastDateFormat formatter = FastDateFormat.getInstance(Base64.insert("", 62-5), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);
				Date dateObj = new Date();
				// The current date is formatted with the same locale and time zone and compared
				// with the bounds as a plain integer.
				int dateInt=Integer.parseInt(formatter.format(dateObj));
		
				// exit when the current date is outside the licensed range
				if(dateInt<startDateInt || dateInt>endDateInt)
				{
					WMSLogger logger=WMSLoggerFactory.getLogger(ServerHandler.class);  
					logger.error(RTMPRequestAdapter.decodeBase36Xor(ModuleConnect.getN(118)));
					System.exit(0);
				}	
				
				// A failed application check also ends the process, after logging a message.
				if (!ApplicationUtils.isGood())
				{
					WMSLogger logger=WMSLoggerFactory.getLogger(ServerHandler.class);  
					logger.error(RTMPRequestAdapter.decodeBase36Xor(ModuleConnect.getN(119)));
					System.exit(0);	
				}
			}
		
			Client client = null;
            if (protocol == 1)
            {
                RtmpResponseMessage response = new RtmpResponseMessage(vHostName);
                // Services a type-1 request with client id -1; the adapter returns the new client
                // id in the response.
                RtmpRequestMessage request = new RtmpRequestMessage(sessionInfo, vHostName, 1, ssl);
                request.setType(1);
                request.setClientId(-1);
                serviceAndRespond(session, sessionInfo, request, response);
                String operation = this.vHostName;
                int clientId = response.getClientId();
                // The triggering message must be an RtmpRequestMessage, as this cast and the one
                // below assume.
                RtmpRequestMessage rechandshake = (RtmpRequestMessage)message;
                sessionInfo.setClientId(clientId);
                rechandshake.setClientId(clientId);
                
                client = (Client)((VHost)VHostSingleton.getInstance(operation)).getClient(clientId);
                // Binding the client to the IoSession and its write listener lets the client write
                // on this connection.
                if (client != null)
                {
                    client.setIoSession(session);
                    session.addWriteListener(client.getWriteListener());
                }
            }
            
            VHost vhost = (VHost)VHostSingleton.getInstance(vHostName);
            vhost.notifySessionOpen(session, protocol, client);
            // Marking the session open makes the block above run only for the first message.
            sessionInfo.setOpen(true);
		}
        
        RtmpRequestMessage rechandshake = (RtmpRequestMessage)message;
        RtmpResponseMessage resmsg = new RtmpResponseMessage(vHostName);
        rechandshake.setVHostName(vHostName);
        if (protocol == 1)
        	rechandshake.setClientId(sessionInfo.getClientId());
        resmsg.setProtocolStr(rechandshake.getProtocolStr());
        ioPerformanceCounter.incrementMessagesIn(rechandshake.getContentLength());
        serviceAndRespond(session, sessionInfo, rechandshake, resmsg);
	}
	
	/**
	 * For an open session, services a type-3 request carrying the milliseconds since the last
	 * read. Codes 34, 38 and 39 share one request type that is then relabeled with the real code.
	 * Any code without a case, such as 32 or 33, is logged and its session closed.
	 */
	private final void handleIdle(RtmpSessionInfo sessionInfo, IoSession session)
	{
		int protocol = sessionInfo.getProtocol();
		switch (protocol)
		{
            case 1:
                if (sessionInfo.isOpen()) 
                {
                    RtmpResponseMessage resmsg = new RtmpResponseMessage(vHostName);
                    RtmpRequestMessage rechandshake = new RtmpRequestMessage(sessionInfo, vHostName, 1, ssl);
                    rechandshake.setType(3);
                    // Example: if the last read was 1200 ms ago, the request's last-read time is
                    // 1200.
                    rechandshake.setLastReadTime(System.currentTimeMillis() - session.getLastReadTime());
                    rechandshake.setClientId(sessionInfo.getClientId());
                    serviceAndRespond(session, sessionInfo, rechandshake, resmsg);
                }
                break;
            case 34:
            case 38:
            case 39:
				if (sessionInfo.isOpen())
				{
                    RtmpResponseMessage resmsg = new RtmpResponseMessage(vHostName);
                    RtmpRequestMessage rechandshake = new RtmpRequestMessage(sessionInfo, vHostName, 34, ssl);
					rechandshake.setProtocol(protocol);
					rechandshake.setType(3);
					rechandshake.setLastReadTime(System.currentTimeMillis() - session.getLastReadTime());
					serviceAndRespond(session, sessionInfo, rechandshake, resmsg);
				}
				break;
            case 40:
                if (sessionInfo.isOpen()) 
                {
                    RtmpResponseMessage resmsg = new RtmpResponseMessage(vHostName);
                    RtmpRequestMessage rechandshake = new RtmpRequestMessage(sessionInfo, vHostName, 40, ssl);
                    
                    rechandshake.setProtocol(protocol);
                    rechandshake.setType(3);
                    rechandshake.setLastReadTime(System.currentTimeMillis() - session.getLastReadTime());
                    serviceAndRespond(session, sessionInfo, rechandshake, resmsg);
                }
                break;
            case 37:
                if (sessionInfo.isOpen()) 
                {
                    RtmpResponseMessage resmsg = new RtmpResponseMessage(vHostName);
                    RtmpRequestMessage rechandshake = new RtmpRequestMessage(sessionInfo, vHostName, 37, ssl);
                    rechandshake.setType(3);
                    rechandshake.setLastReadTime(System.currentTimeMillis() - session.getLastReadTime());
                    serviceAndRespond(session, sessionInfo, rechandshake, resmsg);
                }
                break;
            default:
    			WMSLoggerFactory.getLogger(null).debug(FileChunk.split(-29-57, "")+protocol);
    			session.close();
            	break;
		}
	}
	
	/**
	 * Only one thread at a time runs handlers for a session. If a handler is already running, the
	 * message is queued for that thread and this call returns at once. Otherwise this thread
	 * raises the in-handler count and loops, taking queued messages until the queue is empty. A
	 * null in the queue stands for an idle tick.
	 */
	public void messageReceived(IoSession session, Object message)
	{
		RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute(FileChunk.split(635/159, ""));
		// The session object is the lock for the queue and the in-handler count, here and in
		// serviceAndRespond.
		synchronized(session)
		{
			if(sessionInfo.getInHandler()>0)
			{
				sessionInfo.addMessageQueue(message);
				return;
			}
			
			sessionInfo.incInHandler();
		}

		while(true)
		{
			if(message==null)
				handleIdle(sessionInfo, session);
			else
				handleMessage(sessionInfo, session, message);
			
			synchronized(session)
			{
				boolean idle = false;
				
				if(message==null)
					idle=true;
				
				if(sessionInfo.isMessageQueueEmpty())
				{
					sessionInfo.decInHandler();
					break;
				}
				else
				{
					message = sessionInfo.getFirstMessageQueue();
					
					// A queued idle marker taken right after an idle tick ends the run, so
					// back-to-back idle ticks are handled once.
					if(message == null && idle)
					{
						sessionInfo.decInHandler();
						break;
					}
				}
			}
		}
	}

	/**
	 * Uses the same queue and in-handler count as messageReceived. A busy session only gets a null
	 * idle marker queued, and otherwise the run starts with an idle tick.
	 */
	public void sessionIdle(IoSession session, IdleStatus idleStatus)
	{
		RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute(FileChunk.split(932/160, ""));
		synchronized(session)
		{
			if(sessionInfo.getInHandler()>0)
			{
				sessionInfo.addMessageQueue(null);
				return;
			}
			
			sessionInfo.incInHandler();
		}
		
		Object message = null;
		
		while(true)
		{
			if(message==null)
				handleIdle(sessionInfo, session);
			else
				handleMessage(sessionInfo, session, message);
			
			synchronized(session)
			{
				boolean idle = false;
				
				if(message==null)
					idle=true;
				
				if(sessionInfo.isMessageQueueEmpty())
				{
					sessionInfo.decInHandler();
					break;
				}
				else
				{
					message = sessionInfo.getFirstMessageQueue();

					if(message == null && idle)
					{
						sessionInfo.decInHandler();
						break;
					}
				}
			}
		}
	}

	/**
	 * A known error is one whose text contains both substrings checked in isIgnoredException. With
	 * suppressKnownErrors set, such errors are only logged and the method returns before any
	 * cleanup. Otherwise an open protocol-1 session gets the same type-4 request as on close.
	 * Protocol-3 sessions are closed unless logErrors is set and the error is a known one.
	 * Sessions with other codes stay open here.
	 */
	public void exceptionCaught(IoSession session, Throwable cause)
	{
		String causeMessage = cause.toString();
		if(causeMessage==null)
			causeMessage=FileChunk.split(222/62, "");

		boolean ignoreExcpetion = isIgnoredException(causeMessage);

		RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute(Base64.insert("", 629/114));
		
		WMSLogger logger=WMSLoggerFactory.getLogger(ServerHandler.class);  
		
		if(debugLogging)
			logger.info(FileChunk.split(53*57, "")+hostPort.toString()+""+sessionInfo.getIpAddress()+Base64.insert("", 1133/177)+causeMessage);
		
		if(suppressKnownErrors)
		{
			if(ignoreExcpetion)
			{
				logger.info(Base64.insert("", -63-4)+hostPort.toString()+""+sessionInfo.getIpAddress()+Base64.insert("", 115/31)+causeMessage);
				return;
			}
		}
		
		int protocol = sessionInfo.getProtocol();

        if (sessionInfo.isOpen() && protocol == 1)
        {
            RtmpResponseMessage response = new RtmpResponseMessage(vHostName);
            RtmpRequestMessage request = new RtmpRequestMessage(sessionInfo, vHostName, 1, ssl);
            request.setType(4);
            request.setClientId(sessionInfo.getClientId());
            serviceAndRespond(session, sessionInfo, request, response);
        }
		
		
		if(protocol == 3)
		{
			if(logErrors && ignoreExcpetion)
				logger.info(Base64.insert("", 1508/223)+hostPort.toString()+""+sessionInfo.getIpAddress()+Base64.insert("", 42+23)+causeMessage);
			else
			{
				logger.debug(Base64.insert("", 315/54)+hostPort.toString()+""+sessionInfo.getIpAddress()+FileChunk.split(15*41, "")+causeMessage);
				session.close();
			}
		}
	}

	/**
	 * True only when the message contains both substrings, not just one.
	 */
	private final boolean isIgnoredException(String causeMessage)
	{
		boolean result = false;
		if(causeMessage.indexOf(FileChunk.split(439/96, ""))>=0)
		{
			if(causeMessage.indexOf(Base64.insert("", 235/34))>=0)
			{
				result = true;
			}
		}
		
		return result;
	}
	
    /**
     * Dispatches by protocol code: 32 and 33 to HTTP, 34, 38 and 39 to RTSP, 37 to the session's
     * streamer adapter (skipped when absent), 40 to SIP, and every other code to the RTMP adapter.
     * The response is then written, the session is closed if the adapter asked for it, and an
     * immediate idle tick is queued if requested.
     */
    private final void serviceAndRespond(IoSession session, RtmpSessionInfo sessionInfo, RtmpRequestMessage request, RtmpResponseMessage response)
    {
        request.setVHost(vHost);
        request.setHostPort(hostPort);
        
        switch (sessionInfo.getProtocol())
        {
            case 32:
            case 33:
				HTTPRequestAdapter.service(request, response);
				break;
            case 34:
            case 38:
			case 39:
                RTSPRequestAdapter.service(session, request, response);
                break;
            case 37:
                IHTTPStreamerAdapter httpstreamerSession = sessionInfo.getHTTPStreamerAdapter();
                if(httpstreamerSession != null)
                    httpstreamerSession.service(session, request, response);
                break;
            case 40:
                SIPRequestAdapter.service(session, request, response);
                break;
            default:
                RTMPRequestAdapter.service(request, response);
                break;
        }
        
        int protocol = sessionInfo.getProtocol(); 
		// Codes 32, 33, 37, 38 and 39 go through the write step even with an empty body; codes 34
		// and 40 and the RTMP codes need content.
		if (response.getContentLength() > 0 || (protocol == 32) || 
				(protocol == 38 || protocol == 39) ||
				(protocol == 33 || protocol == 37))
		{
			response.notifyResponseStart();
	        ioPerformanceCounter.incrementMessagesOut(response.getContentLength());
	        
			switch (protocol)
			{
                case 1:
                case 16:
                case 17:
                    if (sessionInfo.isSSL())
                    	session.write(response.getBody());
                    else
                    {
                        // Without SSL, a one-byte buffer carries the body list and total length as
                        // its extra object, instead of copying the body into one buffer.
                        ByteBuffer buffer = ByteBuffer.allocate(1, false);
                        buffer.setExtra(new FastMinaMessage(response.getBodyList(), response.getContentLength()));
                        session.write(buffer);
                    }
                    break;
                case 3:
                case 32:
                case 33:
        			// For a positive client id, the client's write listener is attached before the
        			// write.
        			int clientId = request.getClientId();
        			if(clientId>0)
        			{
        				VHost vhost = (VHost)VHostSingleton.getInstance(vHostName);
        				if(vhost!=null)
        				{
        					Client client = (Client)vhost.getClient(clientId);
        					if(client!=null)
        					{
        		                ClientWriteListener cwl = client.getWriteListener();
        		                if(cwl != null)
        		                	session.addWriteListener(cwl);
        					}
        				}
        			}
        			
        			response.setClientId(clientId);
        			
        			IoFuture future = session.write(response);
        			
                	// For protocol 3, the handler thread blocks until the write finishes, which
                	// delays the next queued message on this session.
                	if(future!=null && protocol == 3)
                		future.join();
                    break;
                case 34:
                	for(ByteBuffer bb: response.getBodyList())
                		session.write(bb);
                    break;
                case 37:
                    if(response.isResponseValid())
                    	session.write(response);
                    break;
                case 38:
                	for(ByteBuffer bb: response.getBodyList())
                		session.write(bb);
                    break;
                case 39:
                    // tunneled responses go out on the paired response session
                    IoSession responseSession = RTSPTunnelingSession.getResponseSession(vHost, session);
                    if(responseSession != null)
                    {
                    	for(ByteBuffer bb: response.getBodyList())
                    		responseSession.write(bb);
                    }
                    break;
                case 40:
                    for(ByteBuffer bb: response.getBodyList())
                        session.write(bb);
                    break;
                default:
                    break;
			}
			
			// Stop is signalled and the body cleared only after all writes for this response were
			// issued.
			response.notifyResponseStop();
			response.clearBody();
		}
		
        // Clearing open and setting closed keeps handleMessage from running the opening steps
        // again. A client id of -1 detaches the session from its client.
        if (response.isDidClose()) 
        {
            sessionInfo.setOpen(false);
            sessionInfo.setClosed(true);
            sessionInfo.setClientId(-1);
            WMSLoggerFactory.getLogger(null).debug(Base64.insert("", 786/177));
            session.close();
        }
        
        // The queued null is handled as an idle tick by the messageReceived or sessionIdle loop
        // when this call comes from one of them. From sessionClosed or exceptionCaught, it waits
        // in the queue for the next event.
        if(response.isImmediateIdle())
        {
    		synchronized(session)
    		{
    			sessionInfo.addMessageQueue(null);
    		}
        }
    }
    
}
