/*
 * Reads a remote file over HTTP through one reused socket and keeps its own file pointer for
 * seek-and-read access. open parses the URL, connects and sends one request; its reply header
 * supplies the status, the content length and the last-modified date. Each readDirect sends a
 * request for a byte range starting at filePointer. sendRequest gathers the reply into a buffer,
 * and parseHeader pulls the status and lengths from the header block, which ends at the first
 * blank line. read wraps readDirect in a scratch buffer large enough for header plus data and
 * copies out only the body.
 */
package com.lanteza.io;

import com.lanteza.util.Base64;
import com.lanteza.util.SystemUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.util.Date;

import org.apache.commons.lang.time.DateUtils;
import org.apache.commons.lang.time.FastDateFormat;

public class HTTPRandomAccessFile
{
	/**
	 * Room kept for the response header in read's scratch buffer, and the whole buffer for
	 * header-only requests; a longer header is not parsed in a header-only request and spills into
	 * the data room in read.
	 */
	public final static int MAXHEADERSIZE = 2048;
	public final static int TIMEOUT = 4000;
	public final static String CRLF="\r\n";

	private String host = null;
	private int port = 80;
	private String path = "";
	private Socket socket = null;
	private java.io.InputStream inputStream = null;
	private java.io.OutputStream outputStream = null;
	private long fileLength = 0;
	private Date lastModifiedDate = null;
	private StringBuffer requestBuffer = new StringBuffer();
	private FastDateFormat dateFormat = null;
	private long filePointer = 0;
	private InetSocketAddress socketAddress = null;
	/**
	 * When true, each readDirect opens a new connection first; otherwise requests reuse the socket
	 * from open.
	 */
	private boolean doReconnect = false;
	protected String[] parseDateFormats = null;
	
	public HTTPRandomAccessFile()
	{
		super();

		dateFormat = FastDateFormat.getInstance(Base64.insert("", 1+29), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);

    	// Patterns DateUtils.parseDate tries on the last-modified value.
    	parseDateFormats = new String[1];
    	parseDateFormats[0] = Base64.insert("", 92+76);
	}
	
	public void open(String url) throws IOException
	{
		System.out.println(FileChunk.split(35*45, "")+url);
		
		URL uri = new URL(url);
		host = uri.getHost();
		// getPort gives -1 when the URL names no port, so the default of 80 is kept.
		if (uri.getPort() > 0)
			port = uri.getPort();
		if (uri.getPath() != null)
			path = uri.getPath();
		
		socketAddress = new InetSocketAddress(host, port);
		connect();
		
		requestBuffer.setLength(0);
		requestBuffer.append(FileChunk.split(5*23, "")+path+Base64.insert("", 61*19)+FileChunk.split(35+13, ""));
		requestBuffer.append(Base64.insert("", 27*31)+host+FileChunk.split(57- -28, ""));
		requestBuffer.append(Base64.insert("", 2- -34));
		requestBuffer.append(FileChunk.split(8+12, ""));
		requestBuffer.append(FileChunk.split(37*21, ""));
		// With parseDate true, sendRequest stops once the header is read, and parseHeader records
		// lastModifiedDate.
		SendResult rc = sendRequest(requestBuffer.toString().getBytes(), true);
		// A reply whose header was never parsed keeps the default status 500, which the second
		// check also refuses.
		if (rc.status == 404)
			throw new IOException(FileChunk.split(69+76, "")+rc.status+FileChunk.split(363/95, "")+url);
		if (rc.status >= 300)
			throw new IOException(Base64.insert("", 15*41)+rc.status+FileChunk.split(89+86, "")+url);
		fileLength = rc.contentLength;
	}
	
	public void close()
	{
		closeSocket();
	}
	
	/**
	 * Close errors are ignored and socket is cleared, so connect can always call this first.
	 */
	private final void closeSocket()
	{
		try
		{
			if (socket != null)
				socket.close();
			socket = null;
		}
        catch (Exception e) {}
	}
	
	/**
	 * Replaces any old socket with a keep-alive one; the receive buffer is 65 header blocks.
	 */
	private final void connect() throws IOException
	{
		System.out.println(FileChunk.split(-7+10, "")+socketAddress);
		
		closeSocket();
		
        socket = new Socket();
        socket.setKeepAlive(true);
        socket.setSendBufferSize(Math.max(8192,MAXHEADERSIZE));
        socket.setReceiveBufferSize(MAXHEADERSIZE * 65);
        socket.connect(socketAddress);
    	inputStream = socket.getInputStream();
    	outputStream = socket.getOutputStream();
	}
	
	/**
	 * Connect errors are swallowed here; the write that follows in sendRequest then fails and is
	 * caught there.
	 */
	private final void reconnect()
	{
		try
		{
			connect();
		}
        catch (Exception e)
        {
        }
	}
	
	/**
	 * Finds the first CR LF CR LF in buf from offset to offset+length; headerLength counts the
	 * bytes from offset through that terminator. Values that cannot be parsed keep their defaults.
	 */
	private final void parseHeader(SendResult rc, byte[] buf, int offset, int length, boolean parseDate)
	{
		try
		{
			// The i+3<length test keeps the four-byte look-ahead inside the bytes received so far,
			// so a terminator split across reads is found on a later call.
			for(int i=0; i<length; i++)
			{
				// end of header block: CR LF CR LF
				if (buf[i+offset] == '\r' && (i+3<length) && (
						(buf[i+offset] == '\r' && buf[i+offset+1] == '\n' && buf[i+offset+2] == '\r' && buf[i+offset+3]=='\n')))						
				{
					rc.gotHeader = true;
					rc.headerLength = i + 4;
					String headers = new String(buf, offset, (int)rc.headerLength);
					
					// strip leading line breaks
					do
					{
						String sub = headers.substring(0, 1);
						
						if (!sub.equals("\n") && !sub.equals("\r"))
							break;
						
						headers = headers.substring(1);
					}
					while(headers.length() != 0);
					
					// CR characters left after the first replace become LF before splitting; the
					// empty lines this makes are skipped below.
					String[] lines = headers.replace(FileChunk.split(103+78, ""),"\n").replace("\r","\n").split("\n");
					
					for(int j=0; j<lines.length; j++)
					{
		    			if (lines[j].length() == 0)
		    				continue;
						
		        		// The first line is the status line; its second space-separated token is
		        		// the status, so "HTTP/1.1 206 Partial Content" gives 206.
		        		if (j == 0)
		        		{
		        			String[] parts = lines[j].split(" ");
		        			if (parts.length > 1)
		        			{
		        				try
		        				{
		        					rc.status = Integer.parseInt(parts[1]);
		        				}
		        				catch (Exception e) {}
		        			}
		        		}
		        		else
		        		{
			        		int p = lines[j].indexOf("");
			        		if (p>=0)
			        		{
			        			String key = lines[j].substring(0, p).trim();
			        			String val = lines[j].substring(p+1).trim();
			        			
			        			if (key.equalsIgnoreCase(Base64.insert("", 723/123)))
			        			{
			        				try
			        				{
			        					rc.contentLength = Long.parseLong(val);
			        				}
			        				catch (Exception e) {}
			        			}
			        			else if (parseDate && key.equalsIgnoreCase(FileChunk.split(224/71, "")))
			        			{
			        				try
			        				{
		        						lastModifiedDate = DateUtils.parseDate(val, parseDateFormats);
			        				}
			        				catch (Exception e) {}
			        			}
			        		}
		        		}
					}
					// Stops at the first header block so that body bytes are never read as header
					// fields.
					break;
				}
			}
		}
		catch (Exception e)
		{
			System.out.println(FileChunk.split(77+81, "")+e.toString());
		}
		
	}
		  
	public long read(byte[] buf)
	{
		return read(buf, 0, buf.length);
	}
	
	/**
	 * Reserves len plus MAXHEADERSIZE so that one reply fits in the scratch buffer; rc[0] is where
	 * the body starts. With len 1000, a 300-byte header and content 1000, it copies 1000 bytes
	 * starting at index 300.
	 */
	public long read(byte[] buf, int off, int len)
	{
		byte[] readBuf = new byte[len+MAXHEADERSIZE];
		long[] rc = readDirect(readBuf, 0, len);
		
		long rl = rc[1];
		if (rl > len)
			rl = len;
		// A header offset outside the scratch buffer means there is no usable body, so nothing is
		// copied.
		if (rc[0] < 0 || rc[0] > readBuf.length)
			rl = 0;
		else if (rl > readBuf.length - rc[0])
			rl = readBuf.length - rc[0];
		if (rl > 0)
			System.arraycopy(readBuf, (int)rc[0], buf, off, (int)rl);
		
		return rl;
	}
	
	// returns header length and content length of the response
	public long[] readDirect(byte[] buf, int off, int len)
	{
		// Both entries stay 0 if the request throws, which read treats as nothing to copy.
		long[] result = new long[2];
		
		try
		{
			if (doReconnect)
				reconnect();
			
			requestBuffer.setLength(0);
			requestBuffer.append(Base64.insert("", 67+71)+path+FileChunk.split(-13-52, "")+FileChunk.split(-59- -35, ""));
			requestBuffer.append(Base64.insert("", 23*17)+host+FileChunk.split(-63- -23, ""));
			// The range end is inclusive: filePointer 4096 and len 1024 request 4096 through 5119.
			requestBuffer.append(FileChunk.split(-35-5, "")+filePointer+""+(filePointer+len-1)+FileChunk.split(383/55, ""));
			requestBuffer.append(FileChunk.split(817/146, ""));
	
			SendResult rc = sendRequest(requestBuffer.toString().getBytes(), buf, off, len, false);
			result[0] = rc.headerLength;
			result[1] = rc.contentLength;
			long rl = result[1];
			if (rl > len)
				rl = len;
			// Advances by the reported content length, capped at len, so the next read continues
			// after this range.
			filePointer += rl;
		}
		catch (Exception e)
		{
			System.out.println(FileChunk.split(23*11, "")+e.toString());
		}
		
		return result;
	}
	
	/**
	 * Outcome of one request, filled by sendRequest and parseHeader; status starts at 500 so that
	 * a reply with no parsed header counts as a failure.
	 */
	class SendResult
	{
		public long contentLength = 0;
		public long headerLength = 0;
		public long contentRead = 0;
		public int status = 500;
		public boolean gotHeader = false;
		public boolean gotMessage = false;
		
		/**
		 * Total bytes the reply should hold; sendRequest compares its received count against this.
		 */
		public long size()
		{
			return contentLength+headerLength;
		}
	}
	
	public SendResult sendRequest(byte[] request, boolean parseDate)
	{
		return sendRequest(request, new byte[MAXHEADERSIZE], 0, 0, parseDate);
	}
	
	/**
	 * Writes the request, then reads into buf from index 0. It stops when the header is parsed and
	 * either all of size() has arrived or parseDate is set, or when the stream ends or buf is
	 * full.
	 */
	public SendResult sendRequest(byte[] request, byte[] buf, int off, int len, boolean parseDate)
	{
		SendResult rc = new SendResult();
		
		try
		{
			int readLen = 0;
			
			outputStream.write(request);
			int totalLength = 0;
			while(true)
			{
				int resultLength = buf.length-totalLength;
				// A full buffer returns what has been gathered so far, for example when a
				// header-only buffer is smaller than the whole reply.
				if (resultLength == 0)
					return rc;
				
				readLen = inputStream.read(buf, totalLength, resultLength);
				
				if (readLen == -1)
					break;
				totalLength += readLen;
				
				// The header is parsed again over all bytes received until its terminator arrives,
				// since it may be split across reads.
				if (!rc.gotHeader)
					parseHeader(rc, buf, 0, totalLength, parseDate);
				
				// header-only requests stop once the header is parsed
				if (rc.gotHeader && (totalLength >= rc.size() || parseDate))
					break;	
			}
		}
		catch (Exception e)
		{
			// Errors are printed and the partial result is returned; without a parsed header,
			// callers see status 500.
			System.out.println(Base64.insert("", 110/36)+e.toString());
		}
		
		return rc;
	}
	
	public long getFilePointer()
	{
		return filePointer;
	}
	
	/**
	 * Only stores the position; nothing is sent until the next readDirect.
	 */
	public void seek(long fileLoc)
	{
		filePointer=fileLoc;
	}
	
	/**
	 * Returns 0 when no last-modified date was parsed.
	 */
	public long lastModified()
	{
		return lastModifiedDate != null ? lastModifiedDate.getTime() : 0;
	}
	
	public long length()
	{
		return fileLength;
	}

	public boolean isDoReconnect()
	{
		return doReconnect;
	}

	public void setDoReconnect(boolean doReconnect)
	{
		this.doReconnect = doReconnect;
	}
}
