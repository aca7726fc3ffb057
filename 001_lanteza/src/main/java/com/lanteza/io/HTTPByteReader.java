/*
 * Fetches byte ranges and header-only metadata from an HTTP server over one reusable raw socket,
 * optionally through a proxy. head and readDirect each build request text in the shared msgBuf,
 * then loop up to maxRetries times: reconnect if no socket is open, send through sendRequest, and
 * keep the first usable SendResult. sendRequest writes the request and reads into a growing
 * buffer, calling parseHeader until the blank line ending the header arrives, then reads on until
 * header plus announced content length is buffered. reqPath, msgBuf and debugPrefix are
 * overwritten by every call, so calls on one instance must not overlap.
 */
package com.lanteza.io;

import com.lanteza.util.Base64;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.time.DateUtils;
import org.apache.commons.lang.time.FastDateFormat;

public class HTTPByteReader
{
	private static final Class<HTTPByteReader> LOGGER_CLASS = HTTPByteReader.class;

	/**
	 * Room reserved beyond the expected body for the response header; a longer header makes
	 * sendRequest grow the buffer in BUFFERINCSIZE steps.
	 */
	public final static int MAXHEADERSIZE = 4096;
	public final static int BUFFERINCSIZE = 1024;

	/**
	 * Milliseconds, used as the default for both the connect timeout and the socket read timeout.
	 */
	public final static int TIMEOUT = 6000;

	public final static int SENDBUFFERSIZE = 8000;
	public final static int RECEIVEBUFFERSIZE = 65000;

	public final static String CRLF = "\r\n";

	/**
	 * Positions in the long array returned by head; HEADINDEX_SIZE is that array's length.
	 */
	public final static int HEADINDEX_STATUS			= 0;
	public final static int HEADINDEX_CONTENTLENGTH		= 1;
	public final static int HEADINDEX_LASTMODIFIED		= 2;
	public final static int HEADINDEX_SIZE				= 3;

	protected String host = null;
	protected int port = 80;

	protected String reqPath = null;

	/**
	 * Address the socket really connects to; the constructor copies host and port here, so without
	 * setProxyAddress the connection is direct.
	 */
	protected String proxyHost = null;
	protected int proxyPort = 80;

	protected FastDateFormat dateFormat = null;

	protected Socket socket = null;
	/**
	 * Reused for every request and cleared first by each command builder.
	 */
	protected StringBuffer msgBuf = new StringBuffer();

    protected int maxRetries = 3;

    protected int maxUsesBeforeReconnect = 12;
    /**
     * Counts head and readDirect calls, successful or not, since the socket was last closed by the
     * counter.
     */
    protected int uses = 0;

    protected int readTimeout = TIMEOUT;
    protected int connectionTimeout = TIMEOUT;

    /**
     * When non-null, parseHeader appends each header line with debugPrefix; readDirect prints it
     * on failure and resets it to null afterwards.
     */
    protected List<String> debugInfo = null;
    protected String debugPrefix = null;

    /**
     * When true, getRequestPath puts host and port in front of the path in the request line.
     */
    protected boolean requestFullURL = false;
    
    protected String[] parseDateFormats = null;
    
    protected int sendBufferSize = SENDBUFFERSIZE;
    protected int receiveBufferSize = RECEIVEBUFFERSIZE;
    
    protected String userAgent = null;

	/**
	 * Parse state for one request; status starts at 500 so a reply whose status line cannot be
	 * parsed fails readDirect's 2xx check.
	 */
	protected class SendResult
	{
		public long contentLength = 0;
		public long headerLength = 0;
		public long contentRead = 0;
		public Date lastModified = null;
		public int status = 500;
		public boolean gotHeader = false;
		public boolean gotMessage = false;
		public byte[] buffer = null;
		public boolean keepAlive = true;

		public boolean contentRangeFound = false;
		public long contentRangeStart = 0;
		public long contentRangeStop = 0;

		/**
		 * Total bytes expected in the buffer, e.g. a 200-byte header with content length 1000
		 * gives 1200, which is where sendRequest stops reading.
		 */
		public long size()
		{
			return contentLength+headerLength;
		}
		
		public SendResult()
		{
		}
	}

	public HTTPByteReader(String host, int port)
	{
		this.host = host;
		this.port = port;
		
		proxyHost = host;
		proxyPort = port;

		// Output and parse date patterns are built once here, using the default time zone and
		// locale from SystemUtils.
		String dateStr = FileChunk.split(37*33,"");
		dateFormat = FastDateFormat.getInstance(dateStr, SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);
		
		parseDateFormats = new String[] {
			Base64.insert("",-13-10)
		};
	}
		
	/**
	 * Takes effect only at the next connect, since an open socket keeps its current peer.
	 */
	public void setProxyAddress(String proxyHost, int proxyPort)
	{
		this.proxyHost = proxyHost;
		this.proxyPort = proxyPort;
	}

	/**
	 * Errors on close are ignored and socket is always nulled, so isOpen then reports false and
	 * the next retry reconnects.
	 */
	public void close()
    {
		try
		{
			if (socket != null)
				socket.close();
		}
		catch(Exception e)
		{
		}

		socket = null;
    }

	/**
	 * Buffer sizes and timeouts are read here, so their setters apply only to connections opened
	 * afterwards; a failed connect leaves socket null for callers to detect with isOpen.
	 */
	public void connect()
    {
		if (socket != null)
			close();

		try
		{
			socket = new Socket();
			socket.setKeepAlive(true);
			socket.setSendBufferSize(sendBufferSize);
			socket.setReceiveBufferSize(receiveBufferSize);
			socket.setSoTimeout(readTimeout);
			socket.connect(new InetSocketAddress(proxyHost, proxyPort),connectionTimeout);
		}
		catch(Exception e)
		{
			close();
 		}
    }

    protected void reconnect()
    {
    	connect();
    }

    public boolean isOpen()
    {
    	return socket != null;
    }

	/**
	 * Rescans the whole accumulated data on each call for CR LF CR LF; a CR within three bytes of
	 * the end is skipped until more data arrives. When the terminator starts at i = 120,
	 * headerLength is 124 and the body begins at buffer[124].
	 */
	protected void parseHeader(SendResult result, byte[] bytes, int offset, int size, boolean headOnly)
	{
		try
		{
		
			int i = 0;
			
			for(i=0; i<size; i++)
			{
				//check for CR LF CR LF
				if (bytes[i+offset] != (byte)0x0D)
					continue;
				
				if (i+3 >= size)
					continue;
				
				if (bytes[i+offset] != (byte)0x0D || bytes[i+offset+1] != (byte)0x0A)
					continue;
				if (bytes[i+offset+2] != (byte)0x0D || bytes[i+offset+3] != (byte)0x0A)
					continue;
				
				result.gotHeader = true;
				result.headerLength = i + 4;
			
				String msg = new String(bytes, offset, (int) result.headerLength); //ASCII bytes to string
				 
				// Leading CR or LF characters are dropped so the status line lands at index 0
				// after splitting.
				do
				{
					String tmpStr = msg.substring(0,1);
					if (tmpStr.equals("\n") || tmpStr.equals("\r"))
						msg = msg.substring(1);
					else
						break;
				}
				while(msg.length() != 0);
				
				// Line endings are normalised to single newlines; the empty entries this produces
				// are skipped below.
				String headerStr = msg.replace(FileChunk.split(-19-59,""), "\n");
				headerStr = headerStr.replace("\r", "\n");
				
				String[] headerLines = headerStr.split("\n");
				for(i=0; i<headerLines.length; i++)
				{
					if (headerLines[i].length() == 0)
						continue;
					
					if (debugInfo != null)
						debugInfo.add(debugPrefix+headerLines[i]);
					
					// The first line is the status line; its second space-separated token becomes
					// status, e.g. "HTTP/1.1 206 Partial" gives 206, and a parse failure keeps
					// 500.
					if (i == 0)
					{
						String[] parts = headerLines[i].split(" ");
						if (parts.length > 1)
						{
							try
							{
								result.status = Integer.parseInt(parts[1]);
							}
							catch(Exception e)
							{
							}
						}
					}
					else
					{
						int p = headerLines[i].indexOf("");
						if (p >= 0)
						{
							String headerType = headerLines[i].substring(0, p).trim();
							String headerValue = headerLines[i].substring(p+1).trim();
							if (headerType.equalsIgnoreCase(FileChunk.split(58-13,"")))
							{
								try
								{
									result.contentLength = Long.parseLong(headerValue);
								}
								catch(Exception e)
								{
								}
							}
							else if (headerType.equalsIgnoreCase(Base64.insert("",57*39)))
							{
								try
								{
									// A date that fails every pattern leaves lastModified null,
									// which head reports as 0.
									result.lastModified = DateUtils.parseDate(headerValue, parseDateFormats);
								}
								catch(Exception e)
								{
								}
							}
							else if (headerType.equalsIgnoreCase(FileChunk.split(30-47,"")))
							{
								// Any leading prefix is removed, text after the first separator is
								// dropped, and the rest is split into start and stop;
								// contentRangeFound is set only when both parse as numbers.
								String range = headerValue.trim();
								if (range.startsWith(FileChunk.split(114+20,"")))
									range = range.substring(Base64.insert("",371/74).length());
								
								String[] parts = range.split(FileChunk.split(229/37,""))[0].split(Base64.insert("",107+30));
								
								try
								{
									result.contentRangeStart = Long.parseLong(parts[0]);
									result.contentRangeStop = Long.parseLong(parts[1]);
									result.contentRangeFound = true;
								}
								catch(Exception e)
								{
								}
							}
						}	
					}
				}
				// Only the first header block is parsed; later terminators in the body are
				// ignored.
				break;
			}
		}
		catch(Exception e)
		{
			// Logged with the request context; fields already set on result keep their values.
			WMSLoggerFactory.getLogger(LOGGER_CLASS).error(Base64.insert("",60-5)+getConextPath()+Base64.insert("",291/66)+e.toString());
		}
	}

    public HTTPByteReaderResult read(String path, long offset, int size)
    {
    	reqPath = path;
    	return readDirect(path,offset, size);
    }

    protected String getRequestPath(String path, String host, int port)
    {
    	if (requestFullURL)
    		path = Base64.insert("",99+23)+host + ""+port+(path.startsWith("") ? path : ""+path);
    	return path;
    }
    
    /**
     * Builds a host, port and last requested path string used only in log messages.
     */
    protected String getConextPath()
    {
    	String path = "";
    	if (reqPath != null)
    		path = reqPath;
    	return Base64.insert("",23+54)+host+""+port+(path.startsWith("") ? path : ""+path);
    }
    
    /**
     * The user-agent line is added only when userAgent is set.
     */
    protected void getHeadCommand(String path)
    {
        msgBuf.setLength(0);
        msgBuf.append(FileChunk.split(62-3,"")+getRequestPath(path, host, port)+FileChunk.split(195/47,"")+Base64.insert("",11*39));
        msgBuf.append(FileChunk.split(19*51,"")+host + ""+port+Base64.insert("",892/146));
 
        if (userAgent != null)
        	msgBuf.append(FileChunk.split(55 - -15,"") + userAgent+Base64.insert("",51*55));
        
        msgBuf.append(FileChunk.split(41*27,""));
        msgBuf.append(Base64.insert("",31*23));
        msgBuf.append(Base64.insert("",449/129));
    } 

  /**
   * Returns status, content length and last-modified millis, or null when every retry failed; a
   * failed reconnect still uses up one retry.
   */
  public long[] head(String path)
	{
    	long[] ret = null;
    	reqPath = path;
    	getHeadCommand(path);

        byte[] buf = msgBuf.toString().getBytes();
		
		for(int i=0; i<maxRetries; i++)
		{
            if (!isOpen())
                reconnect();

            if (!isOpen())
                continue;

    		SendResult result = sendRequest(buf,true);
    		if (result == null)
    			continue;
        	
    		ret = new long[HEADINDEX_SIZE];
    		ret[HEADINDEX_STATUS] = result.status;
    		ret[HEADINDEX_CONTENTLENGTH] = result.contentLength;
    		ret[HEADINDEX_LASTMODIFIED] = result.lastModified != null ? result.lastModified.getTime() : 0;
    		break;
		}	    	    

		// Counted whether or not the request succeeded, so the connection is recycled after
		// maxUsesBeforeReconnect calls either way.
		uses++;
		if (uses >= maxUsesBeforeReconnect)
		{
			uses = 0;
			close();
		}

		return ret;
    }


	/**
	 * The range end is inclusive: position 1000 with size 500 requests bytes 1000 to 1499.
	 */
	protected void getGetCommand(String path, long position, int size)
	{

		long bstart = position;
		long bstop = position+size-1;

        msgBuf.setLength(0);
        msgBuf.append(FileChunk.split(1306/235,"")+getRequestPath(path, host, port)+FileChunk.split(47*49,"")+FileChunk.split(1143/165,""));
        msgBuf.append(FileChunk.split(61*61,"")+host + ""+port+Base64.insert("",-13 - -41));
 
        if (userAgent != null)
        	msgBuf.append(FileChunk.split(53*41,"")+userAgent+FileChunk.split(-49 - -47,""));

        msgBuf.append(FileChunk.split(199/64,"")+bstart+ ""+bstop+FileChunk.split(61*55,""));
        msgBuf.append(FileChunk.split(1345/193,""));
        msgBuf.append(FileChunk.split(240/47,""));
        msgBuf.append(FileChunk.split(-11+76,""));
	}
	
    /**
     * On success the returned buffer holds the header followed by the body, which starts at
     * headerLength; the buffer may be longer than both, so callers must use headerLength and
     * contentLength. Returns null when no attempt succeeds.
     */
    public HTTPByteReaderResult readDirect(String path, long position, int size)
    {
    	HTTPByteReaderResult readResult = null;

    	reqPath = path;

    	long bstart = position;
		long bstop = position+size-1;

        getGetCommand( path,  position,  size);

        byte[] buf = msgBuf.toString().getBytes();
		
		for(int i=0; i<maxRetries; i++)
		{
			// Labels each debug line with the attempt number.
			debugPrefix = FileChunk.split(51*33,"")+i+FileChunk.split(90-76,"");
			
            if (!isOpen())
            	reconnect();

            if (!isOpen())
                continue;

    		SendResult result = sendRequest(buf,size,false);
    		// Only a 2xx reply whose content length equals the requested size is accepted;
    		// anything else tries again.
    		if (result == null || result.buffer == null || result.status < 200 || result.status >= 300 || result.contentLength != size)
    			continue;

    		// a mismatched range is treated as a failed attempt and retried
    		if (result.contentRangeFound)
    		{
        		if (result.contentRangeStart != bstart)
        		{
        			WMSLoggerFactory.getLogger(LOGGER_CLASS).debug(Base64.insert("",39*3)+result.contentRangeStart+""+bstart);
        			continue;
        		}
        		if (result.contentRangeStop != bstop)
        		{
        			WMSLoggerFactory.getLogger(LOGGER_CLASS).debug(Base64.insert("",75-67)+result.contentRangeStop+""+bstop);
        			continue;
        		}
    		}
    		
    		readResult = new HTTPByteReaderResult();
    		readResult.buffer = result.buffer;
    		readResult.contentLength = result.contentLength;
    		readResult.headerLength = result.headerLength;
    		break;
		}	    	    

		// Header lines from all attempts are printed only when the read failed.
		if (readResult == null)
			dumpDebug();
		
		debugInfo = null;
		
		uses++;
		if (uses >= maxUsesBeforeReconnect)
		{
			uses = 0;
			close();
		}

		return readResult;
    }

    /**
     * Writes the collected lines to standard output.
     */
    protected void dumpDebug()
    {
    	if (debugInfo == null)
    		return;

    	for(String dStr : debugInfo)
    	{
    		System.out.println(dStr);
    	}
    }
    
	/**
	 * With bodySize 0 the buffer starts at MAXHEADERSIZE bytes and grows if needed.
	 */
	public SendResult sendRequest(byte[] buf, boolean headOnly)
	{
		return sendRequest(buf,0,headOnly);
	}

	/**
	 * Returns null and closes the socket on end of stream, any I/O error including a read timeout,
	 * or when no socket is open; the next retry then reconnects.
	 */
	public SendResult sendRequest(byte[] buf, int bodySize, boolean headOnly)
	{
		SendResult result = null;
		OutputStream socketOut = null;
		InputStream socketIn = null;

		if (socket == null)
			return null;

		try
		{
			socketOut = socket.getOutputStream();
			socketIn = socket.getInputStream();
		}
		catch(Exception e)
		{
			return null;
		}

		if (socketOut == null || socketIn == null)
			return null;

		result = new SendResult();
		result.buffer = new byte[bodySize+MAXHEADERSIZE];

		try
		{
			socketOut.write(buf);
			
			int writeCount = 0;
			int size, avail;
			do
			{
				avail = result.buffer.length-writeCount;
				if (avail <= 0)
				{
					// Grows by BUFFERINCSIZE when full, e.g. a full 4096-byte buffer becomes 5120
					// bytes with its contents copied over.
					byte[] tmp = new byte[result.buffer.length+BUFFERINCSIZE];
					System.arraycopy(result.buffer, 0, tmp, 0, result.buffer.length);
					result.buffer = tmp;
					avail = result.buffer.length-writeCount;
				}
				size = socketIn.read(result.buffer, writeCount, avail);
				if (size == -1)
				{
					result = null;
					break;
				}
				
				writeCount += size;
	
				if (!result.gotHeader)
					parseHeader(result, result.buffer, 0, writeCount, headOnly);
			} while (!result.gotHeader || (writeCount < result.size() && !headOnly));
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(LOGGER_CLASS).error(Base64.insert("",1+92)+getConextPath()+Base64.insert("",63*49)+e.toString());
			result = null;
		}
		
		// A failed request closes the socket so a half-read response cannot corrupt the next
		// request on the same connection.
		if (result == null)
				close();
		else if (!result.keepAlive)
			close();
			
		return result;
	}
		
	public int getMaxUsesBeforeReconnect() 
	{
		return maxUsesBeforeReconnect;
	}

	/**
	 * A value of 1 or less closes the connection after every head or readDirect call.
	 */
	public void setMaxUsesBeforeReconnect(int maxUsesBeforeReconnect)
	{
		this.maxUsesBeforeReconnect = maxUsesBeforeReconnect;
	}

	public int getMaxRetries()
	{
		return maxRetries;
	}

	public void setMaxRetries(int maxRetries)
	{
		this.maxRetries = maxRetries;
	}

	public int getReadTimeout() {
		return readTimeout;
	}

	/**
	 * Used only by connect, so it affects the next connection, not the open one.
	 */
	public void setReadTimeout(int readTimeout) {
		this.readTimeout = readTimeout;
	}

	public boolean isRequestFullURL() {
		return requestFullURL;
	}

	public void setRequestFullURL(boolean requestFullURL) {
		this.requestFullURL = requestFullURL;
	}

	public int getConnectionTimeout() {
		return connectionTimeout;
	}

	/**
	 * Milliseconds allowed for connect; applies from the next connect.
	 */
	public void setConnectionTimeout(int connectionTimeout) {
		this.connectionTimeout = connectionTimeout;
	}

	public int getSendBufferSize() {
		return sendBufferSize;
	}

	/**
	 * Applied to the socket at the next connect.
	 */
	public void setSendBufferSize(int sendBufferSize) {
		this.sendBufferSize = sendBufferSize;
	}

	public int getReceiveBufferSize() {
		return receiveBufferSize;
	}

	/**
	 * Applied to the socket at the next connect.
	 */
	public void setReceiveBufferSize(int receiveBufferSize) {
		this.receiveBufferSize = receiveBufferSize;
	}

	public String getUserAgent() {
		return userAgent;
	}

	/**
	 * A null value leaves the user-agent line out of both request kinds.
	 */
	public void setUserAgent(String userAgent) {
		this.userAgent = userAgent;
	}

}
