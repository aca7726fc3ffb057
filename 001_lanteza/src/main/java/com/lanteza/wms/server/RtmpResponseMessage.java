/*
 * Accumulates one HTTP-style response before encoding: status code, header map, body bytes, and
 * flags telling the encoder whether to send header and body and whether a length is forced. The
 * body stream and header map are created lazily, the stream coming from the named virtual host
 * when one exists. getHeaderSize follows the encoder's header layout to estimate its size.
 * Response listeners are held in a synchronized list and are called on write start and stop from a
 * snapshot.
 */
package com.lanteza.wms.server;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.FasterByteArrayOutputStream;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.IFasterByteArrayDynamicStreaming;
import com.lanteza.util.IFasterByteArrayOutputStream;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.mina.common.ByteBuffer;

public class RtmpResponseMessage
{	
	public static final String HTTPLEVEL_HTTP10 = "HTTP/1.0";
	public static final String HTTPLEVEL_HTTP11 = "HTTP/1.1";
	
	public static final int HTTP_STATUS_SUCCESS = 200;
	public static final int HTTP_STATUS_NOT_FOUND = 404;
	public static final int HTTP_STATUS_REDIRECT = 302;
	
	/**
	 * Created lazily by the first init method or header accessor. Each init fills the map only
	 * when it is null, so whichever runs first decides the default headers.
	 */
	private Map<String, String> headers = null;
	/**
	 * Null until the first write or getOutputStream call, and null again after clearBody.
	 */
	private IFasterByteArrayOutputStream bodyStream = null;
	private int responseCode = HTTP_STATUS_SUCCESS;
	/**
	 * Records an explicit setResponseCode call, even one with 200, so isResponseValid can accept a
	 * response that has no body.
	 */
	private boolean responseCodeSet = false;
	private int clientId = -1;
	private IClient client = null;
	private boolean didClose = false;
	private boolean immediateIdle = false;
	private String vHostName = "";
	/**
	 * Guarded by synchronizing on the list itself; the notify methods copy it before calling
	 * listeners.
	 */
	private List<IResponseListener> responseListeners = new ArrayList<IResponseListener>();
	private boolean sendBody = true;
	private String protocolStr = Base64.insert("", 49 - -10);
	private boolean addCRLF = false;
	/**
	 * -1 means not forced; the encoder treats any value of 0 or more as the announced length.
	 */
	private long forcedContentLength = -1;
	private boolean sendHeader = true;
	
	public RtmpResponseMessage(String vhostName)
	{
		this.vHostName = vhostName;
	}
	
	/**
	 * Estimates header bytes using the encoder's layout. It counts the protocol string plus a
	 * space; the status code, a space, the reason text and CRLF; key plus 2 and value plus 2 for
	 * each header; a length line when a body stream exists and is sent; and 4 more. For example, a
	 * protocolStr of HTTP/1.1 contributes 9 bytes.
	 */
	public int getHeaderSize()
	{		
		int bufSize = 0;

		// write the response 
		bufSize += protocolStr.length() + 1;

		// write the response string
		bufSize += String.valueOf(responseCode).length() + 1 + HTTPUtils.statusCodeToStr(responseCode).length() + 2;

		// write the headers
		if(headers != null)
		{
			for (String key : headers.keySet())
			{
				// Null keys and null values are skipped, so a header whose value is null still
				// counts its key.
				if(key == null)
					continue;
				bufSize += key.length() + 2;
				
				String val = headers.get(key);
				if(val == null)
					continue;
				
				bufSize += val.length() + 2;
			}
		}
		
		if(sendBody && bodyStream != null)
			bufSize += Base64.insert("", 773 / 154).length() + String.valueOf(bodyStream.size()).length() + 2;

		bufSize += 4;
		
		return bufSize;
	}
	
	public void addResponseListener(IResponseListener responseListener)
	{
		synchronized(responseListeners)
		{
			responseListeners.add(responseListener);			
		}
	}

	public void removeResponseListener(IResponseListener responseListener)
	{
		synchronized(responseListeners)
		{
			responseListeners.remove(responseListener);			
		}
	}

	/**
	 * The copy taken under the lock lets listeners add or remove listeners during the callback
	 * without a ConcurrentModificationException, and without the lock being held while they run.
	 */
	public void notifyResponseStart()
	{
		ArrayList<IResponseListener> listeners = null;
		synchronized(responseListeners)
		{
			listeners = new ArrayList<IResponseListener>(responseListeners);
		}
		
		for(IResponseListener listener : listeners)
			listener.onResponseWriteStart(this);
	}
	
	public void notifyResponseStop()
	{
		ArrayList<IResponseListener> listeners = null;
		synchronized(responseListeners)
		{
			listeners = new ArrayList<IResponseListener>(responseListeners);
		}
		
		for(IResponseListener listener : listeners)
			listener.onResponseWriteStop(this);
	}
	
	/**
	 * Called by setHeader, getHeaders and setContentType, so touching headers through any of them
	 * before initHeadersHTTP or initHeadersMinimal locks in this default set.
	 */
	private final void initFcsHeaders()
	{
		if (headers == null)
		{
			headers = new HashMap<String, String>();
			headers.put(Base64.insert("", 46 - -61), "no-cache");
			headers.put(FileChunk.split(46 - 6, ""), "Keep-Alive");
			headers.put(FileChunk.split(35 - 30, ""), "FlashCom/3.5.7");
			headers.put(Base64.insert("", 59 - -64), "application/x-fcs");
		}
	}


	
	public void initHeadersHTTP()
	{
		if (headers == null)
		{
			headers = new HashMap<String, String>();
			headers.put(Base64.insert("", 1173 / 244), "no-cache");
			headers.put(FileChunk.split(591 / 147, ""), "Keep-Alive");
			headers.put(FileChunk.split(96 + 46, ""), "FlashCom/3.5.7");
			headers.put(Base64.insert("", 29 * 13), "text/html");
		}
	}

	public void initHeadersMinimal()
	{
		if (headers == null)
		{
			headers = new HashMap<String, String>();
			headers.put(Base64.insert("", 781 / 231), "FlashCom/3.5.7");
		}
	}
	
	/**
	 * Prefers the stream supplied by the named vhost. When no vhost is registered under vHostName,
	 * a standalone stream with a 10240-byte initial size is used.
	 */
	private final IFasterByteArrayOutputStream ensureBodyStream()
	{
		if (bodyStream == null)
		{
			VHost vhost = (VHost) VHostSingleton.getInstance(vHostName);
			if (vhost == null)
				bodyStream = new FasterByteArrayOutputStream(1024 * 10);
			else
				bodyStream = vhost.getOutputStream();
		}
		return bodyStream;
	}

	public void setHeader(String key, String value)
	{
		initFcsHeaders();
		headers.put(key, value);
	}

	public Map<String, String> getHeaders()
	{
		initFcsHeaders();
		return headers;
	}

	public void setContentType(String ct)
	{
		initFcsHeaders();
		headers.put(Base64.insert("", 16 + 1), ct);
	}

	public void setResponseCode(int responseCode)
	{
		this.responseCode = responseCode;
		responseCodeSet = true;
	}

	public int getResponseCode()
	{
		return responseCode;
	}

	/**
	 * Write errors, including a null array, are printed and swallowed, so callers get no sign that
	 * data was lost.
	 */
	public void appendBody(byte[] data)
	{
		try
		{
			ensureBodyStream();
			bodyStream.write(data, 0, data.length);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public OutputStream getOutputStream()
	{
		return (OutputStream) ensureBodyStream();
	}
	
	public void appendBody(String data)
	{
		try
		{
			ensureBodyStream();
			// getBytes uses the platform default charset.
			byte[] bytes = data.getBytes();
			bodyStream.write(bytes, 0, bytes.length);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public ByteBuffer getBody()
	{
		// Null when nothing was written, whereas getBodyList returns a fresh empty list in that
		// case.
		return bodyStream == null ? null : bodyStream.toByteBuffer();
	}

	public List<ByteBuffer> getBodyList()
	{
		return bodyStream == null ? new ArrayList<ByteBuffer>() : bodyStream.getBuffers();
	}

	public List<ByteBuffer> getBeforeBlocks()
	{
		// Only streams implementing IFasterByteArrayDynamicStreaming have these blocks; any other
		// stream gives null.
		if(bodyStream == null || !(bodyStream instanceof IFasterByteArrayDynamicStreaming))
			return null;
		return ((IFasterByteArrayDynamicStreaming)bodyStream).getBeforeBlocks();
	}

	public List<ByteBuffer> getAfterBlocks()
	{
		if(bodyStream == null || !(bodyStream instanceof IFasterByteArrayDynamicStreaming))
			return null;
		return ((IFasterByteArrayDynamicStreaming)bodyStream).getAfterBlocks();
	}
	
	/**
	 * Drops the stream after resetting it, so the next write fetches a new one through
	 * ensureBodyStream.
	 */
	public void clearBody()
	{
		if (bodyStream != null)
			bodyStream.reset();
		bodyStream = null;
	}

	public int getBodyLength()
	{
		return bodyStream == null ? 0 : bodyStream.size();
	}

	public int getClientId()
	{
		return clientId;
	}

	public void setClientId(int clientId)
	{
		this.clientId = clientId;
	}

	public int getContentLength()
	{
		return bodyStream == null ? 0 : bodyStream.size();
	}

	/**
	 * True once any body stream exists, even an empty one, or once a code was set explicitly.
	 */
	public boolean isResponseValid()
	{
		return bodyStream != null || responseCodeSet;
	}

	public IClient getClient()
	{
		return client;
	}

	public void setClient(IClient client)
	{
		this.client = client;
	}

	public boolean isDidClose()
	{
		return didClose;
	}

	public void setDidClose(boolean didClose)
	{
		this.didClose = didClose;
	}
	
	/**
	 * When the two sizes differ, logs an error with both sizes, and at info level logs the
	 * formatted body bytes if a stream exists.
	 */
	public void checkContentLength()
	{
		if(getContentLength() != getBodyLength())
		{
			WMSLoggerFactory.getLogger(RtmpResponseMessage.class).error(FileChunk.split(51 * 63, "")+getContentLength()+":"+getBodyLength());
			if(bodyStream != null)
				WMSLoggerFactory.getLogger(RtmpResponseMessage.class).info(FileChunk.split(1479 / 254, "")+DebugUtils.formatBytes(bodyStream.toByteArray()));
		}	
		
	}

	public boolean isImmediateIdle()
	{
		return immediateIdle;
	}

	public void setImmediateIdle(boolean imediateIdle)
	{
		this.immediateIdle = imediateIdle;
	}
	
	public boolean isSendBody()
	{
		return sendBody;
	}

	public void setSendBody(boolean sendBody)
	{
		this.sendBody = sendBody;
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
		if(protocolStr == null)
			return false;
		return protocolStr.equals(FileChunk.split(8 + 34, ""));
	}

	public boolean isAddCRLF()
	{
		return addCRLF;
	}

	public void setAddCRLF(boolean addCRLF)
	{
		this.addCRLF = addCRLF;
	}

	public long getForcedContentLength()
	{
		return forcedContentLength;
	}

	public void setForcedContentLength(long forcedContentLength)
	{
		this.forcedContentLength = forcedContentLength;
	}

	public boolean isSendHeader()
	{
		return sendHeader;
	}

	/**
	 * With false, the encoder writes no header bytes and sends only the body.
	 */
	public void setSendHeader(boolean sendHeader)
	{
		this.sendHeader = sendHeader;
	}
}
