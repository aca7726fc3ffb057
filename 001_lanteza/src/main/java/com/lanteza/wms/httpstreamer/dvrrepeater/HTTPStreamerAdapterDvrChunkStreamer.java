/*
 * Serves DVR chunk requests over HTTP. For each request it finds a DVR stream store, gathers the
 * raw chunks for the requested index range and stream types, and writes them serialized into one
 * response. service routes each RTMP-level message: type 3 messages act as a periodic check that
 * retries a pending request or closes idle or stalled connections, and other types go straight to
 * serviceMsg. serviceMsg records the connection's close-on-idle mode and, for matching paths,
 * calls onDvrChunk. onDvrChunk reuses or creates one HTTP streamer session per application context
 * through sessionIdMap, runs the validation, domain, accept and redirect checks, then calls
 * canRepeat and collectChunks. Failed checks answer 403, and a request left without a response
 * gets 404.
 */
package com.lanteza.wms.httpstreamer.dvrrepeater;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.IFasterByteArrayWriteReference;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerAdapterBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerContext;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerRequest;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerResponse;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerStreamNameParts;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.vhost.IVHost;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.mina.common.IoSession;

public class HTTPStreamerAdapterDvrChunkStreamer extends HTTPStreamerAdapterBase
{
	private static final Class<HTTPStreamerAdapterDvrChunkStreamer> loggerClass = HTTPStreamerAdapterDvrChunkStreamer.class;
	
	/**
	 * Set once in init from the logger's debug level; it guards every verbose info call so the
	 * format strings are only built when debugging is on.
	 */
	protected boolean debugLog = false;
	
	public final static int CROSSDOMAIN_READ_FREQUENCY = 5000; 

	/**
	 * Milliseconds a pending request may wait, counted from its creation time, before service
	 * drops it and answers 404; init can override it from the adapter properties.
	 */
	protected int requestTimeout = 8000;
	/**
	 * Idle milliseconds after which a close-on-idle connection with nothing queued for writing is
	 * closed.
	 */
	protected int tcpTimeToLive = 500;
	/**
	 * Serves two purposes: the idle limit for keep-alive connections with nothing queued, and the
	 * time a non-zero queued-byte count may stay unchanged before the connection is closed.
	 */
	protected int tcpKeepAliveTimeout = 5000;
    /**
     * Default value of the content-type style header set on every successful chunk response; init
     * can replace it from the properties.
     */
    protected String chunkMimeType = FileChunk.split(19*5, "");
    /**
     * Maps an application instance's context string to the id of the HTTP streamer session that
     * onDvrChunk reuses for that context; the entry is overwritten whenever the stored id no
     * longer resolves to a live session.
     */
    protected Map<String, String> sessionIdMap = new HashMap<String, String>();
    
	public HTTPStreamerAdapterDvrChunkStreamer()
	{
		super();
	}
	
	/**
	 * Reads the MIME type and the three timeouts from the adapter properties after the base init.
	 * Each field keeps its current default when the property is absent, then debug logging is
	 * switched on if the logger allows it.
	 */
	@Override
	public void init()
	{
		super.init();
		
		chunkMimeType = getProperties().getPropertyStr(Base64.insert("", -63-25), chunkMimeType);
		requestTimeout = getProperties().getPropertyInt(Base64.insert("", 25*33), requestTimeout);
		tcpTimeToLive = getProperties().getPropertyInt(FileChunk.split(17+33,""), tcpTimeToLive);
		tcpKeepAliveTimeout = getProperties().getPropertyInt(Base64.insert("", -57-(-55)), tcpKeepAliveTimeout);
		
		if (WMSLoggerFactory.getLogger(loggerClass).isDebugEnabled())
			debugLog = true;
	}
	
	/**
	 * Accepts the URI when the base adapter accepts it, and otherwise when it contains a fixed
	 * marker substring; with debugging on, the URI and the decision are logged.
	 */
	@Override
	public boolean canHandle(String uri)
	{
		int qindex = uri.indexOf("");
		if (qindex >= 0)
			uri = uri.substring(0, qindex);

		boolean ret = super.canHandle(uri);
		
		if (!ret)
		{
			ret = uri.indexOf(Base64.insert("", 50-12)) >= 0;			
		}

		if (debugLog)
			WMSLoggerFactory.getLogger(loggerClass).info(FileChunk.split(43-31,"")+uri+Base64.insert("", -29-39)+ret);

		return ret;
	}
		
	/**
	 * Type 3 messages carry no request of their own. They either retry the request parked on the
	 * connection's session info, or do idle housekeeping on the connection. Every other type is
	 * serviced at once through serviceMsg with the same timestamp.
	 */
	public void service(IoSession session, RtmpRequestMessage rtmpRequest, RtmpResponseMessage rtmpResponse)
	{	
		long now = System.currentTimeMillis();
		
		if (rtmpRequest.getType() == 3)
		{
			RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute(FileChunk.split(127-49,""));
			// Taking the pending request also clears it, so a retry that still cannot answer must
			// park the request again; the isPendingRequest check below sees only a re-parked
			// request.
			RtmpRequestMessage sessionRequest = sessionInfo.getAndClearPendingRequest();
			
			if (sessionRequest != null)
			{
				serviceMsg(now, session, sessionRequest, rtmpResponse);
				
				if (sessionInfo.isPendingRequest())
				{
					// Age is measured from the original request's creation, not from the last
					// retry. With requestTimeout 8000, a request created at t=0 and still pending
					// at t=8001 is cleared and answered with 404.
					long idleTime = now - sessionRequest.getCreateTime();
					

					if (idleTime > requestTimeout)
					{
			        	WMSLoggerFactory.getLogger(loggerClass).warn(Base64.insert("",1162/182)+requestTimeout);
			        	sessionInfo.getAndClearPendingRequest();
						rtmpResponse.setResponseCode(404);
					}
				}
			}
			else
			{
				// With no parked request, the code decides whether the TCP connection should be
				// closed for being idle or for a write that has stopped draining.
				long idleTime = now - session.getLastIoTime();
				long scheduledWriteBytes = session.getScheduledWriteBytes();
				boolean sessionClosed = false;
				
				if (scheduledWriteBytes <= 0)
				{
					// Resets the stall tracker so that the next time bytes are queued, the count
					// starts fresh.
					sessionInfo.setLastBytesToWriteBytes(-1);
					if (sessionInfo.isCloseOnIdle())
					{
						// Close-on-idle connections use the shorter tcpTimeToLive limit, 500 ms by
						// default, instead of the keep-alive limit.
						if (idleTime >= tcpTimeToLive)
						{
							session.close();
						}
					}
					else
					{
						if (idleTime >= tcpKeepAliveTimeout)
						{
							session.close();
							sessionClosed = true;
						}
					}
				}
				else
				{
					// A stall is detected when the queued-byte count stays the same. For example,
					// 1200 bytes at t=0 and still 1200 at t=5001 exceeds the default 5000 and
					// closes the connection, while a drop to 900 only restarts the timer at the
					// current time.
					long lastBytesToWriteBytes = sessionInfo.getLastBytesToWriteBytes();
					long lastBytesToWriteTimecode = sessionInfo.getLastBytesToWriteTimecode();
					if (lastBytesToWriteBytes == -1 || lastBytesToWriteBytes != scheduledWriteBytes)
					{
						sessionInfo.setLastBytesToWriteBytes(scheduledWriteBytes);
						sessionInfo.setLastBytesToWriteTimecode(now);
					}
					else if ((now - lastBytesToWriteTimecode) > tcpKeepAliveTimeout)
					{						
						session.close();
						sessionClosed = true;
					}
				}
				
				if (!sessionClosed)
				{
					// Touching every HTTP session attached to a connection still in use keeps
					// those sessions from timing out while the connection lives.
					for(IHTTPStreamerSession httpSession : sessionInfo.getHTTPSession())
					{
						httpSession.touch(now);
					}
				}
			}
		}
		else
		{
			serviceMsg(now, session, rtmpRequest, rtmpResponse);
		}
	}

	/**
	 * Normalizes the request path, then stores on the connection's session info whether the
	 * connection should close when idle. Only paths ending in the chunk suffix reach onDvrChunk;
	 * other paths get no action here. Any exception is logged and swallowed, so the caller always
	 * returns normally.
	 */
	public void serviceMsg(long now, IoSession session, RtmpRequestMessage rtmpRequest, RtmpResponseMessage rtmpResponse)
	{	
		try
		{
	        RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute(Base64.insert("", 61-(-26)));
			
			String uri = rtmpRequest.getPath();
			// When the path ends with the fixed suffix, its last character is dropped before any
			// further matching.
			if (uri.endsWith(Base64.insert("", 29*43)))
				uri = uri.substring(0, uri.length()-1);

			if (debugLog)
        		WMSLoggerFactory.getLogger(loggerClass).info(FileChunk.split(85+25,"")+uri);
			
			HTTPStreamerRequest request = new HTTPStreamerRequest(rtmpRequest);
			HTTPStreamerResponse response = new HTTPStreamerResponse(rtmpResponse);
			
	        IVHost vhost = rtmpRequest.getVHost();
			
			String connection = request.getHeader(FileChunk.split(45+70,""));
			boolean isCloseOnIdle = false;
			// A request header whose value matches a fixed token, ignoring case, selects
			// close-on-idle mode; a missing header or any other value means keep-alive. service
			// reads this flag on later idle checks.
			if (connection != null && connection.equalsIgnoreCase(FileChunk.split(39*9,"")))
				isCloseOnIdle = true;
			sessionInfo.setCloseOnIdle(isCloseOnIdle);
			
			int qindex = uri.indexOf("");
			if (qindex >= 0)
				uri = uri.substring(0, qindex);
			
			if (uri.endsWith(Base64.insert("", 63+117)))
	        	onDvrChunk(now, session, vhost, request, response);
	    }
		catch(Exception ioe)
    	{
    		WMSLoggerFactory.getLogger(loggerClass).error(Base64.insert("",13*7)+ioe.toString());
    		ioe.printStackTrace();
    	}
	}
	
	/**
	 * Builds an HTTPStreamerSessionDvrChunk from the request: referrer, server host and port,
	 * decoded URI and query, user agent, cookie, remote address and the stream domain string. The
	 * base createSession then registers it for the application instance and stream name.
	 */
	protected IHTTPStreamerSession createSession(IHTTPRequest request, IApplicationInstance appInstance, String streamName, String dvrStreamDomainStr)
    {
		IHTTPStreamerSession httpStreamerSession = new HTTPStreamerSessionDvrChunk();
		httpStreamerSession.setReferrer(request.getHeader(FileChunk.split(-70+75,"")));
		String serverIp = request.getHeader(FileChunk.split(8+69,""));
		int serverPort = request.getServerPort();
		if (serverIp != null)
		{
			int sep = serverIp.indexOf("");
			if (sep >= 0)
			{
				try
				{
					// A port suffix that fails to parse is ignored, leaving the port from
					// request.getServerPort; the host part is still cut at the separator.
					serverPort = Integer.parseInt(serverIp.substring(sep+1));
				}
				catch(Exception e)
				{
				}
				serverIp = serverIp.substring(0, sep);
			}
		}
		httpStreamerSession.setServerIp(serverIp);
		httpStreamerSession.setServerPort(serverPort);
		
		String uri = request.getHeader(Base64.insert("", 44+113));
		String queryStr = null;
		if (uri != null)
		{
			// The header value is URL-decoded before it is split, so an encoded separator also
			// counts as a split point.
			uri = HTTPStreamerUtils.urlDecode(uri);
			int qpos = uri.indexOf("");
			if (qpos > 0)
			{
				queryStr = uri.substring(qpos+1);
				uri = uri.substring(0, qpos);
			}
		}
		httpStreamerSession.setUri(uri);
		httpStreamerSession.setQueryStr(queryStr);
		
		String userAgent = request.getHeader(FileChunk.split(11+19,""));
		httpStreamerSession.setUserAgent(userAgent);
		String cookie = request.getHeader(Base64.insert("", 15+118));
		httpStreamerSession.setCookieStr(cookie);
		
		httpStreamerSession.setIpAddress(request.getRemoteAddr());
		httpStreamerSession.addStreamDomainStr(dvrStreamDomainStr);

        createSession(httpStreamerSession, appInstance, streamName);
        
		return httpStreamerSession;
    }
		
    /**
     * Answers one chunk request. A response is decided through the responseSent flag; if nothing
     * sets it, the tail of the method answers 404. Exceptions are logged and also fall through to
     * that tail, so a failure part-way ends in 404 unless a response code was already set.
     */
    public void onDvrChunk(long now, IoSession ioSession, IVHost vhost, IHTTPRequest req, IHTTPResponse httpResp)
    {
		boolean responseSent = false;
		boolean sendPending = false;
        
        RtmpSessionInfo sessionInfo = (RtmpSessionInfo)ioSession.getAttribute(FileChunk.split(-60-(-24),""));
			
		int contentSize = 0;
		try
		{
			// The chunk URL arrives in a request header; without it the method skips straight to
			// the 404 fallback.
			String chunk = req.getHeader(FileChunk.split(-33-(-58),""));
			
			if (chunk != null)
			{
				chunk = HTTPStreamerUtils.urlDecode(chunk);
				if (debugLog)
	        		WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.insert("", 55-(-62)), Base64.insert("", 55*13), chunk));
				
				DvrStreamingURL streamingURL = new DvrStreamingURL(chunk, 2);			
							
				String vhostAppName = streamingURL.getAppName();
				String appInstance = streamingURL.getAppInstanceName();
				String fullStreamName = streamingURL.getStreamName();
				// The versioned stream name is reduced to its base for the domain string and name
				// resolution. The full versioned name is still used to find the stream manager and
				// store.
				String baseStreamName = DvrStreamManagerUtils.parseVersionedStreamForBase(fullStreamName);
				String queryStr = streamingURL.getQueryStr();
				String adapterName = getAdapterName();
				
				IHTTPStreamerApplicationContext appContext = getHTTPStreamerAppContext(vhost, vhostAppName, appInstance, adapterName, true);
				// No streamer application context for the app and instance named in the chunk URL
				// means no response is set here, so the request ends as 404.
				if (appContext == null)
				{
					WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.insert("",27*41), Base64.insert("",21*29), chunk, adapterName));
		        }
				else
				{
					IApplicationInstance appInst = appContext.getAppInstance();
					setThreadContext(appInst);
					
					String dvrStreamDomainStr = getStreamDomainStr(appInst, baseStreamName);
					
					// isDvrService is fixed at true, so determineDvrId always receives true for
					// its first argument.
					boolean isDvrService = true;
					boolean isDvrRepeater = isDvrRepeater(appInst);
					
					String dvrIdFilter = determineDvrId(isDvrService, isDvrRepeater);
	
					DvrChunkFragmentId fragmentId = DvrChunkFragmentId.parseURL(chunk);
	        		
					IHTTPStreamerSession httpSession = null;
					String sessionId = sessionIdMap.get(appInst.getContextStr());
					HTTPStreamerContext httpContext = vhost.getHTTPStreamerContext();
					
					if (sessionId != null)
						httpSession = httpContext.getSessions().getSession(sessionId);
					
					boolean newSessionCreated = false;
					
					// A missing or expired session is replaced by a new one, and its id is
					// recorded so the next chunk request from the same application context reuses
					// it.
					if (httpSession == null)
					{
						httpSession = createSession(req, appInst, sessionId, dvrStreamDomainStr);
						sessionIdMap.put(appInst.getContextStr(), httpSession.getSessionId());
						newSessionCreated = true;
					}
					
			        HTTPStreamerStreamNameParts streamNameParts = resolveStreamName(httpSession, appInst, isDvrRepeater, baseStreamName);
			        
	    			boolean isSessionActive = true;
	    			if (httpSession != null)
	    			{
						// Validation runs only until the session is marked valid; after that,
						// later chunk requests skip markSessionValid.
						if (!httpSession.isValidated())
	    					markSessionValid(appInst, streamNameParts.resolvedName, streamNameParts.streamExt, queryStr, FileChunk.split(-66-44,""), httpSession, req.getRemoteAddr());
	    				
	        			httpSession.touch(now);
	    				isSessionActive = httpSession.isActive();
	    				sessionInfo.addHTTPSession(httpSession);
	    			}

	    			// A session still unvalidated after markSessionValid is refused with 403, and
	    			// the create notification is not sent for it.
	    			if (!httpSession.isValidated())
	    			{
	    				WMSLoggerFactory.getLogger(loggerClass).warn(Base64.insert("",-26-32));
	    				httpResp.setResponseCode(403);
						responseSent = true;
	    			}	    			
					else
					{
						// The create notification fires only for a session made in this call and
						// only once it has passed validation.
						if (newSessionCreated)
						{
							notifySessionCreate(httpSession, appInst);
						}
					
					// The session must carry this context's domain string, which createSession
					// added for new sessions; otherwise the request gets 403.
					if (!httpSession.isValidStreamDomainStr(dvrStreamDomainStr))
					{
	    				if (debugLog)
	            			WMSLoggerFactory.getLogger(loggerClass).info(String.format(FileChunk.split(86+96,""), FileChunk.split(832/246,""), chunk, dvrStreamDomainStr));
	    				httpResp.setResponseCode(403);
	    				responseSent = true;
					}
					else if (isSessionActive)
					{
						// Checks run in this order: acceptance refusal gives 403, then redirect
						// hands the response to the session, and only then is chunk data served.
						if (httpSession != null && !httpSession.isAcceptSession())
						{
	        				if (debugLog)
		            			WMSLoggerFactory.getLogger(loggerClass).info(String.format(FileChunk.split(90-10,""), Base64.insert("", 496/97), chunk));
		    				httpResp.setResponseCode(403);
		    				responseSent = true;
						}
						else if (httpSession.isRedirectSession())
						{
							WMSLoggerFactory.getLogger(loggerClass).info(FileChunk.split(-26-4,"")+chunk+Base64.insert("", 162/50)+httpSession.getSessionId()+Base64.insert("", 85+123)+httpSession.getRedirectSessionURL());
							httpSession.doSessionRedirect(httpResp);
							responseSent = true;
						}
						else
						{
		    				IDvrStreamManager streamManager = resolveStreamManager(appInst, dvrIdFilter, fullStreamName);
		        			if (streamManager == null)
		        			{
		        				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.split(14-12,""), Base64.insert("", 17+106), chunk, fullStreamName));
		        				httpResp.setResponseCode(403);
								responseSent = true;
		        				
		        			}
		        			else
		        			{
			    				ArrayList<Integer> streamTypeList = fragmentId.getTypes();
			    				
			    				int fragmentIndexStart = fragmentId.getStartIndex();
			    				int fragmentIndexEnd = fragmentId.getEndIndex();
			    				
			    				// canRepeat rejects missing stores and encrypted stores that have
			    				// no repeater secret before any chunk is read.
			    				boolean canRepeat = canRepeat(streamManager, fullStreamName, streamTypeList, fragmentIndexStart, fragmentIndexEnd);
			    				if (!canRepeat)
			    				{
			        				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.split(-17-(-39),""), Base64.insert("", 135/36), chunk, fullStreamName));
			        				httpResp.setResponseCode(403);
									responseSent = true;
			    				}
			    				else
			    				{
									DvrRawChunksHolder holder = collectChunks(streamManager, fullStreamName, streamTypeList, fragmentIndexStart, fragmentIndexEnd);
									// collectChunks returns null only when the manager or store is
									// missing; a holder with some or no chunks still goes on to
									// serialization.
									if (holder == null)
									{
				        				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.split(244/45,""), FileChunk.split(1094/208,""), chunk, fullStreamName, fragmentIndexStart, fragmentIndexEnd));
				        				httpResp.setResponseCode(403);
										responseSent = true;
									}
									else
									{

										// The play event is logged once per session, on its first
										// successful chunk.
										if (!httpSession.checkAndSetPlayLogged())
											WMSLoggerFactory.getLogger(loggerClass).info(null, httpSession.getStream(), Base64.insert("",34-26), "", 200, httpSession.getStreamName());

				    					httpResp.setHeader(FileChunk.split(15*9,""), chunkMimeType);
										httpResp.setHeader(Base64.insert("",11*35), "");
										httpResp.setHeader(Base64.insert("",27*9), getHTTPDate());
										
	        							OutputStream output = httpResp.getOutputStream();
	        							IFasterByteArrayWriteReference fbawr = null;
	        							// When the response stream offers the faster write
	        							// interface, bytes go through it; otherwise the plain
	        							// OutputStream write is used.
	        							if (output instanceof IFasterByteArrayWriteReference)
	        							{
	        								fbawr = (IFasterByteArrayWriteReference)output;
	        							}
	
	    								byte[] b = holder.serialize();
	    								
	    								if (b == null)
	    								{
	    			        				WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.insert("",741/184), Base64.insert("",822/248), chunk, fullStreamName, fragmentIndexStart, fragmentIndexEnd));
	    			        				httpResp.setResponseCode(403);
	    									responseSent = true;
	    								}
	    								else
	    								{
	    									if (fbawr != null)
	    										fbawr.write(b, 0, b.length, true);
	    									else
	    										output.write(b, 0, b.length);
	    									
	    									// contentSize counts body bytes only. The stream's
	    									// counter gets just the body, while the session
	    									// counter also adds the header size.
	    									contentSize += b.length;
	    	
	    									if (httpSession != null)
	        			    				{
	        			    					IMediaStream stream = httpSession.getStream();
	        			    					if (stream != null)
	        			    						stream.getMediaIOPerformance().incrementMessagesOut(contentSize, 1L);
	    	
	        			    					httpSession.getIOPerformanceCounter().incrementMessagesOut(contentSize+httpResp.getHeaderSize(), 1L);
	        			    				}
	    									responseSent = true;
	    								}
									}
			    				}
		        			}
						}
					}
					}
				}
			}
		}
		catch(Exception ioe)
    	{
    		WMSLoggerFactory.getLogger(loggerClass).error(Base64.insert("",74+80)+ioe.toString());
    		ioe.printStackTrace();
    	}
		
		// sendPending is never set to true in this method, so an unanswered request is given 404
		// here rather than being parked for service to retry.
		if (!responseSent)
    	{
			if (sendPending)
				sessionInfo.setPendingRequest(((HTTPStreamerRequest)req).getRTMPRequest());
			else
				httpResp.setResponseCode(404);
    	}
    }
    
	/**
	 * Joins the vhost name and context string with nothing between them; vhost "v1" with context
	 * "app/inst" gives "v1app/inst". onDvrChunk compares this value against the session's stored
	 * domain strings.
	 */
	@Override
	public String getStreamDomainStr(IApplicationInstance appInstance, String streamName)
	{
		return appInstance.getVHost().getName()+""+appInstance.getContextStr(); 
	}

	/**
	 * Returns false for a null manager, a stream with no store, or the encrypted case below;
	 * otherwise true. The stream types and index range appear only in the debug log and do not
	 * affect the result.
	 */
	protected boolean canRepeat(IDvrStreamManager streamManager, String fullStreamName, ArrayList<Integer> streamTypeList, int fragmentIndexStart, int fragmentIndexEnd)
	{
		if (streamManager == null)
		{
			return false;
		}

		if (debugLog)
		{
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(FileChunk.split(1184/204,""), Base64.insert("",-36-5), streamManager.getContextStr()+""+fullStreamName, fragmentIndexStart, fragmentIndexEnd));
		}

		IDvrStreamStore streamStore = streamManager.getStreamStore(fullStreamName);
		if (streamStore == null)
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.split(-22-45,""), FileChunk.split(23*37,""), streamManager.getContextStr()+""+fullStreamName));
			return false;
		}
		
		// encrypted stores can only be repeated when a repeater shared secret is configured
		if (streamStore.hasEncryption() && StringUtils.isEmpty(streamManager.getEncryptionRepeaterSharedSecret()))
		{
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(FileChunk.split(4+26,""), FileChunk.split(32+85,""), streamStore.getContextStr()));
			return false;
		}

		return true;
	}

	/**
	 * Walks the inclusive index range and, for each index, every stream type in list order; start
	 * 3, end 4 and types [a, b] read (3,a), (3,b), (4,a), (4,b). Missing chunks are logged and
	 * skipped, so the holder may be partial, and an end below the start yields an empty holder.
	 */
	private final DvrRawChunksHolder collectChunks(IDvrStreamManager streamManager, String fullStreamName, ArrayList<Integer> streamTypeList, int fragmentIndexStart, int fragmentIndexEnd)
	{
		if (streamManager == null)
		{
			return null;
		}

		DvrRawChunksHolder holder = null;
		
		if (debugLog)
		{
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(FileChunk.split(47*35,""), Base64.insert("",63*59), streamManager.getContextStr()+""+fullStreamName, fragmentIndexStart, fragmentIndexEnd));
		}
		
		IDvrStreamStore fragmentStreamStoreList = null;
		
		fragmentStreamStoreList = streamManager.getStreamStore(fullStreamName);
		if (fragmentStreamStoreList == null)
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.split(3-(-12),""), Base64.insert("",101-7), streamManager.getContextStr()+""+fullStreamName));
			return null;
		}

        // The holder is created before the loop, so if an exception stops the walk, the chunks
        // gathered so far are still returned instead of null.
        holder = new DvrRawChunksHolder();
        
        try
		{
			for(int i = fragmentIndexStart; i <= fragmentIndexEnd; i++)
			{
				for(int streamType : streamTypeList)
				{
					DvrChunk dvrChunk = fragmentStreamStoreList.getDvrChunkByIndex(streamType, i);

					if (dvrChunk != null)
					{
						if (debugLog)
						{
							WMSLoggerFactory.getLogger(loggerClass).info(String.format(FileChunk.split(9-(-62),""), Base64.insert("",63+92), streamType, i));
						}

						addChunkToHolder(holder, streamType, i, dvrChunk);
					}
					else
					{
						WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.insert("",9+106), Base64.insert("",740/215), fragmentStreamStoreList.getContextStr(), streamType, i));
					}
				}
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.insert("",33-11), FileChunk.split(32-26,""), fragmentStreamStoreList.getContextStr(), ex.getMessage()), ex);
			ex.printStackTrace();
		}
        
		if (debugLog)
		{
			WMSLoggerFactory.getLogger(loggerClass).info(FileChunk.split(32-53,"")+holder+FileChunk.split(19*21,"")+holder.getNumberChunks());
		}
		
        return holder;
	}

	/**
	 * Delegates the lookup to DvrStreamManagerUtils with the DVR id filter and the full versioned
	 * stream name; the request is only logged here when debugging.
	 */
	private final IDvrStreamManager resolveStreamManager(IApplicationInstance appInstance, String dvrIdFilter, String fullStreamName)
	{
		if (debugLog)
		{
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.insert("",117-76), FileChunk.split(634/157,""), appInstance.getContextStr()+""+fullStreamName));
		}
		
		return DvrStreamManagerUtils.getStreamManager(appInstance, dvrIdFilter, fullStreamName, false);            
	}

	/**
	 * Wraps the chunk with its stream type and position before adding it; the parameter named
	 * timecode receives the fragment index from collectChunks.
	 */
	private final void addChunkToHolder(DvrRawChunksHolder holder, int streamType, int timecode, DvrChunk dvrChunk)
	{
		DvrRawChunkBlock rawChunk = new DvrRawChunkBlock(streamType, timecode, dvrChunk);
		holder.addChunk(rawChunk);
	}
}
