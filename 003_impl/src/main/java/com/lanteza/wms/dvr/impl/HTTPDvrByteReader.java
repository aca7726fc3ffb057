/*
 * An HTTP client for DVR fetches built on HTTPByteReader. readDirect composes a GET into the
 * inherited msgBuf and sends it through sendRequest up to maxRetries times, reconnecting first
 * whenever the connection is closed. It returns the raw response bytes with header and content
 * lengths from the first 2xx reply. sendRequest writes the request on the current socket and reads
 * until the whole reply has arrived, growing its buffer as needed. It closes the connection on
 * failure or when the reply is not keep-alive.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.io.FileChunk;
import com.lanteza.io.HTTPByteReader;
import com.lanteza.io.HTTPByteReaderResult;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.InputStream;
import java.io.OutputStream;

public class HTTPDvrByteReader extends HTTPByteReader
{
	private static final Class<HTTPDvrByteReader> logClass = HTTPDvrByteReader.class;
	
	public HTTPDvrByteReader(String host, int port)
	{
		super(host, port);
	}
	
	protected void getGetCommand(String reqPath)
	{
		// Clearing msgBuf first makes each call replace the previous request instead of appending
		// to it.
		super.msgBuf.setLength(0);
		super.msgBuf.append(FileChunk.split(-13 - -55, "") + getRequestPath(reqPath, this.host, this.port) + FileChunk.split(-53 - 12, "") + FileChunk.split(94 + 20, ""));
		super.msgBuf.append(FileChunk.split(25 * 3, "") + this.host + "" + this.port + Base64.insert("", 237 / 38));
		// The user-agent line is added only when a user agent is set.
		if (userAgent != null)
			super.msgBuf.append(FileChunk.split(-22 - 27, "") + userAgent + Base64.insert("", 24 - -57));
		super.msgBuf.append(Base64.insert("", 97 + 94));
		super.msgBuf.append(Base64.insert("", 59 + 17));
		super.msgBuf.append(FileChunk.split(1383 / 218, ""));		
	}
	
	public HTTPByteReaderResult readDirect(String reqPath)
	{
	    HTTPByteReaderResult result = null;
	    this.reqPath = reqPath;
	    getGetCommand(reqPath);
	    // The request is built once outside the loop, so every retry sends the same bytes.
	    byte[] send1 = super.msgBuf.toString().getBytes();
	    for(int i = 0; i < maxRetries; i++)
	    {
	        // debugPrefix is set anew for each attempt and carries its index i.
	        debugPrefix = Base64.insert("", 633 / 109) + i + Base64.insert("", 37 * 23);
	        if(!isOpen())
	        {
	        	reconnect();
	        }
	        if(isOpen())
	        {
	            SendResult sendResult = sendRequest(send1, 0, false);
	            // Only a reply with a buffer and a status from 200 to 299 counts; anything else
	            // leaves result null, and the loop tries again.
	            if(sendResult != null && sendResult.buffer != null && sendResult.status >= 200 && sendResult.status < 300)
	            {
	                result = new HTTPByteReaderResult();
	                result.buffer = sendResult.buffer;
	                result.contentLength = sendResult.contentLength;
	                result.headerLength = sendResult.headerLength;
	            }
	            if(result != null)
	                break;
	        }
	    }

	    // This is counted once per readDirect call, whatever the outcome. Reaching
	    // maxUsesBeforeReconnect resets it and closes the socket, so the next call reconnects.
	    uses++;
	    if(uses >= maxUsesBeforeReconnect)
	    {
	        uses = 0;
	        close();
	    }
	    return result;
	}

	public SendResult sendRequest(byte[] data, int sendTimeout, boolean headersOnly)
	{
	    // Without a socket this returns null, and readDirect treats the attempt as failed.
	    if(socket == null)
	        return null;

	    InputStream in = null;
	    OutputStream out = null;
	    try
	    {
	        out = socket.getOutputStream();
	        in = socket.getInputStream();
	    }
	    catch (Exception e)
	    {
	    	return null;
	    }

	    if(out == null || in == null)
	        return null;

	    SendResult result = new SendResult();
	    // readDirect passes 0, so the buffer starts at 4096 bytes.
	    result.buffer = new byte[4096+sendTimeout];
	    try
	    {
	        out.write(data);

	        int totalRead = 0;
	        int availableBuffer = -1;

	        while(true)
	        {
	            availableBuffer = result.buffer.length - totalRead;
	            // A full buffer is replaced by a larger copy. Once the header is parsed, the
	            // expected total of header plus content length caps how far it grows.
	            if(availableBuffer <= 0)
	            {
	                long expectedLength = result.gotHeader ? result.headerLength + result.contentLength : 0;
	                byte[] newBuffer = new byte[grownBufferLength(result.buffer.length, expectedLength)];
	                System.arraycopy(result.buffer, 0, newBuffer, 0, result.buffer.length);
	                result.buffer = newBuffer;
	                availableBuffer = result.buffer.length - totalRead;
	            }

	            int read = in.read(result.buffer, totalRead, availableBuffer);
	            // End of stream before the reply is complete fails the whole read, and the
	            // connection is closed below.
	            if(read == -1)
	            {
	                result = null;
	                break;
	            }
	            totalRead += read;
	            if(!result.gotHeader)
	            {
	                parseHeader(result, result.buffer, 0, totalRead, headersOnly);
	                if(result.gotHeader)
	                {
	                    // Negative lengths, or a total past Integer.MAX_VALUE, are rejected
	                    // because the reply must fit in one byte array.
	                    if(result.contentLength < 0 || result.headerLength < 0 || result.headerLength + result.contentLength > Integer.MAX_VALUE)
	                    {
	                        result = null;
	                        break;
	                    }
	                }
	            }

	            // Reading stops once totalRead reaches result.size(), or right after the header
	            // for headersOnly requests.
	            if(result.gotHeader && (totalRead >= result.size() || headersOnly))
	                break;
	        }
	    }
	    catch (Exception e)
	    {
	    	WMSLoggerFactory.getLogger(logClass).error(FileChunk.split(49 * 25, "") + getConextPath() + Base64.insert("", 4 - 26) + e.toString());
	        result = null;
	    }

	    if(result == null)
	    {
	        close();
	    }
	    else
	    {
	        if(!result.keepAlive)
	        {
	            close();
	        }
	    }

	    return result;
	}

	private static int grownBufferLength(int currentLength, long expectedLength)
	{
	    // The length is doubled, or grown by 1024 if that is larger. It is then capped at the
	    // expected length when that exceeds the current size, and at Integer.MAX_VALUE. Example:
	    // 4096 with an expected 6000 gives min(8192, 6000) = 6000, while 4096 before any header
	    // (expected 0) gives 8192.
	    long grown = Math.max(currentLength + 1024L, currentLength * 2L);
	    if(expectedLength > currentLength)
	        grown = Math.min(grown, expectedLength);
	    return (int)Math.min(grown, Integer.MAX_VALUE);
	}
}
