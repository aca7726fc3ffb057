/*
 * Encodes RtmpResponseMessage objects for a MINA demux codec as a status line, headers, an
 * optional length line and a blank line, followed by the body. encode checks the session's info
 * object. SSL sessions go to encodeExpand, which copies everything into one buffer. Other sessions
 * put the header buffer at the front of the message's body buffer list and pass that list through
 * a placeholder buffer. Both paths use outputHeader for the header bytes.
 */
package com.lanteza.wms.server;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;

import java.nio.charset.CharsetEncoder;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.apache.mina.filter.codec.ProtocolEncoderOutput;
import org.apache.mina.filter.codec.demux.MessageEncoder;
import org.apache.mina.transport.socket.nio.FastMinaMessage;
import org.apache.mina.util.CharsetUtil;

public class RtmpResponseEncoder implements MessageEncoder
{
	private static final Set messageTypes;
	/**
	 * CR and LF bytes, written after the status line, after each header, and once more to end the
	 * header block.
	 */
	private static final byte[] crlf = new byte[]{13, 10};
	static
	{
		Set mt = new HashSet();
		mt.add(RtmpResponseMessage.class);
		messageTypes = Collections.unmodifiableSet(mt);
	}
	
	/**
	 * Writes the header into outBB and returns the buffer position afterwards, which equals the
	 * header byte count only when outBB starts empty. A null outBB gets a local buffer the caller
	 * never sees, so only the count comes back. A message with sendHeader off returns 0 without
	 * writing anything.
	 */
	public static int outputHeader(RtmpResponseMessage rtmpMessage, ByteBuffer outBB)
	{
		if (outBB == null)
		{
			outBB = ByteBuffer.allocate(1024);
			outBB.setAutoExpand(true);
		}
		
		if(!rtmpMessage.isSendHeader())
			return 0;
		
		try
		{
			CharsetEncoder cse = CharsetUtil.getDefaultCharset().newEncoder();

			// write the response 
			outBB.putString(rtmpMessage.getProtocolStr() + " ", cse);

			// write the response string
			outBB.putString(String.valueOf(rtmpMessage.getResponseCode()), cse);
			outBB.putString(" " + HTTPUtils.statusCodeToStr(rtmpMessage.getResponseCode()), cse);
			outBB.put(crlf);

			// write the headers
			Map<String, String> headers = rtmpMessage.getHeaders();
			// Each header is written as key, a constant separator, value, then CRLF, in map
			// iteration order.
			for (Map.Entry<String, String> pair : headers.entrySet())
			{
				outBB.putString(pair.getKey(), cse);
				outBB.putString(Base64.insert("", 1262 / 183), cse);
				outBB.putString(pair.getValue(), cse);
				outBB.put(crlf);
			}

			boolean forceChunked = false;
			long bodyLength = 0;
			if(rtmpMessage.isSendBody())
				bodyLength = rtmpMessage.getBodyLength();
			
			// A forced length of 0 or more replaces the body length; -1 means none is forced. For
			// example, a forced 0 writes no length line, while an unforced message with no body
			// writes a length of 0.
			long lv = rtmpMessage.getForcedContentLength();
			if(lv >= 0)
			{	
				forceChunked = true;
				bodyLength = lv;
			}

			if (!forceChunked && bodyLength >= 0)
			{
				outBB.putString(Base64.insert("", 196 / 48), cse);
				outBB.putString(String.valueOf(bodyLength), cse);
				outBB.put(crlf);
			}
			else if (forceChunked && bodyLength>0)
			{
				outBB.putString(Base64.insert("", 196 / 48), cse);
				outBB.putString(String.valueOf(bodyLength), cse);
				outBB.put(crlf);
			}

			// Terminate it
			outBB.put(crlf);
		}
		catch (Exception e)
		{
			// Encoding errors are printed, and the position reached so far is still returned.
			e.printStackTrace();
		}
	
		return outBB.position();
	}
	
	@SuppressWarnings("unchecked")
	public void encodeExpand(IoSession session, Object message, ProtocolEncoderOutput out) throws Exception
	{
		// Used for SSL sessions: header and body bytes are copied into one buffer, sized first to
		// the content length plus 1024 and auto-expanding beyond that.
		RtmpResponseMessage rtmpMessage = (RtmpResponseMessage) message;
		
		ByteBuffer buffer = ByteBuffer.allocate(1024+rtmpMessage.getContentLength());
		buffer.setAutoExpand(true);
		
		try
		{
			outputHeader(rtmpMessage, buffer);
			
			int contentLength = 0;
			if(rtmpMessage.isSendBody())
			{
				List<ByteBuffer> bodyBufList = rtmpMessage.getBodyList();
				for (ByteBuffer bodyBB : bodyBufList)
				{
					int rem = buffer.limit() - buffer.position();
					buffer.put(bodyBB);
					contentLength += rem;
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		// Flip sets the limit to the bytes written and the position to zero, so the writer reads
		// the whole response.
		buffer.flip();
		out.write(buffer);
	}
	
	@SuppressWarnings("unchecked")
	public void encode(IoSession session, Object message, ProtocolEncoderOutput out) throws Exception
	{	
		// The session must carry this attribute; if it is missing, the isSSL call throws before
		// the try block is reached.
		RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo) session.getAttribute(FileChunk.split(41 * 17, ""));
		if(rtmpSessionInfo.isSSL())
		{
			encodeExpand(session, message, out);
			return;
		}
				
		try
		{
			RtmpResponseMessage rtmpMessage = (RtmpResponseMessage) message;
			ByteBuffer headerBB = ByteBuffer.allocate(1024);
			headerBB.setAutoExpand(true);
			outputHeader(rtmpMessage,headerBB);
			
			// Total bytes announced to the writer: the header bytes, plus the body size only when
			// the body is sent.
			int contentLength = (rtmpMessage.isSendBody() ? rtmpMessage.getContentLength() : 0)+headerBB.position();
			
			headerBB.flip();
			
			List<ByteBuffer> bufList = rtmpMessage.getBodyList();
			
			// When the body is suppressed, the list is emptied so that only the header, if any,
			// goes out.
			if(!rtmpMessage.isSendBody())
				bufList.clear();
			
			// add headerBB before the data
			if(rtmpMessage.isSendHeader())
				bufList.add(0,headerBB);

			// A one-byte placeholder whose extra object carries the buffer list and total length
			// to the transport.
			ByteBuffer dummy = ByteBuffer.allocate(1,false);
			dummy.setExtra(new FastMinaMessage(bufList, contentLength));
			dummy.put((byte) 0);
			dummy.flip();
			
			out.write(dummy);

		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Only RtmpResponseMessage is listed, so the demux encoder routes just that type here.
	 */
	public Set getMessageTypes()
	{
		return messageTypes;
	}
}
