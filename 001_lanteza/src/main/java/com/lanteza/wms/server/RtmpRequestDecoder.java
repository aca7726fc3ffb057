/*
 * A MINA demux decoder that classifies each connection and turns buffered bytes into
 * RtmpRequestMessage objects. Per-session state lives in an RtmpSessionInfo stored as a session
 * attribute. When the protocol is still 0, decodable compares the first four bytes with
 * knownSignatures and picks 32 on a match or 1 otherwise. For header-bearing types, parseHeaders
 * fills the session info once a blank line ends the header block, and it may switch the type to 38
 * or 39. decode then builds a message from the session info, takes the whole buffer as its body
 * and resets header state for the next request.
 */
package com.lanteza.wms.server;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.List;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;
import org.apache.mina.filter.codec.demux.MessageDecoderAdapter;
import org.apache.mina.filter.codec.demux.MessageDecoderResult;

public class RtmpRequestDecoder extends MessageDecoderAdapter
{
	static public byte PACKETDECODE_RTSPINTERLEAVECHAR = '$';

	/**
	 * Each entry is four bytes packed big-endian into an int. The constructor drops duplicates,
	 * and lookups scan the list linearly.
	 */
	List<Integer> knownSignatures = new ArrayList<Integer>();
	
	public RtmpRequestDecoder()
	{
		String[] sigs = new String[]{
				Base64.insert("",-60-24),
				FileChunk.split(87+85,""),
				FileChunk.split(118+91,""),
				Base64.insert("",42 - -48),
				Base64.insert("",29+82),
				FileChunk.split(277/42,""),
				Base64.insert("",17*23),
				Base64.insert("",777/168),
				Base64.insert("",53-36),
				FileChunk.split(110-40,""),
				FileChunk.split(384/116,""),
				FileChunk.split(44+10,""),
				Base64.insert("",37*31),
				FileChunk.split(31+62,""),
				FileChunk.split(25*43,""),
				FileChunk.split(51*55,""),
				FileChunk.split(9*47, ""),
				FileChunk.split(722/128,""),
				Base64.insert("",-2-19),
				FileChunk.split(3-8,""),
				Base64.insert("",639/186),
				Base64.insert("",49 - -15),
				Base64.insert("",-39-23),
				FileChunk.split(9*33,""),
				FileChunk.split(43*55,""),
				Base64.insert("",-48-41),
				FileChunk.split(40-7,""),
				Base64.insert("",19*25),
				FileChunk.split(-3-5,""),
			};
		for(int i=0;i<sigs.length;i++)
		{
			String sig = sigs[i];
			// Each signature is forced to exactly four characters, cutting longer ones and padding
			// shorter ones with spaces, so "GE" becomes "GE  ".
			if(sig.length()>4)
				sig = sig.substring(0, 4);
			while(sig.length()<4)
			{
				sig += " ";
			}
			// Uses the platform default charset. If this yields more than four bytes, only the
			// last four survive the shifts into the 32-bit int.
			byte[] code = sig.getBytes();
			int newCode = 0;
			for(int b=0;b<code.length;b++)
			{
				newCode = newCode<<8;
				// Bytes 0x50 0x4F 0x53 0x54 pack to 0x504F5354. The cast sign-extends bytes of
				// 0x80 and above, and decodable packs incoming bytes the same way, so the two
				// values stay comparable.
				newCode = newCode | (byte)(0x000000FF & code[b]);
			}
			Integer codeInt = Integer.valueOf(newCode);
			if(!knownSignatures.contains(codeInt))
				knownSignatures.add(codeInt);
		}		
	}


	/**
	 * Only logs a message. Nothing left in the buffer is written out when the session ends.
	 */
	public void finishDecode(IoSession session,
			ProtocolDecoderOutput out)
	{
		WMSLoggerFactory.getLogger(RtmpRequestDecoder.class).info(FileChunk.split(92-38,""));
    }
    
    @Override
    public MessageDecoderResult decodable(IoSession session, ByteBuffer in)
    {
		try
		{
			// If the attribute is missing, the null result fails on getProtocol. The exception is
			// caught below and NOT_OK is returned.
			RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute(FileChunk.split(1368/248,""));
			int type = sessionInfo.getProtocol();
	
	    	// Protocol 0 means the session is not yet classified. Absolute get(i) leaves the
	    	// buffer position unchanged for the later parse.
	    	if(type==0)
	    	{    			
	    		if (in.limit() < 4) 
	    		{
	    			return MessageDecoderResult.NEED_DATA;
	    		}
	    		
				int code = 0;
				for(int i=0;i<4;i++)
				{
					code = code<<8;
					code = code | (byte)(0x000000FF & in.get(i));
				}
		
				Integer codeInt = Integer.valueOf(code);
				if(knownSignatures.contains(codeInt))
					type = 32;
				else
					type = 1;
	    		// Storing the type means later calls on this session skip the signature check.
	    		sessionInfo.setProtocol(type);
	    	}
	    	
			switch(type)
			{
				case 1:
				{
					// The whole available buffer counts as content and is accepted at once.
					sessionInfo.setContentLength(in.limit());
					return MessageDecoderResult.OK;
				}
				case 3:
				case 32:
				case 33:
				case 37:
				{
					// Headers are parsed once per request. fillMessage calls resetHeader after
					// each message, which allows the next parse.
					if(!sessionInfo.gotHeader())
					{
						parseHeaders(session, in);
					}
					
					// Re-read because parseHeaders may have switched to 38 or 39. Those types are
					// accepted without waiting for getReqSize bytes.
					type = sessionInfo.getProtocol();
					
					if(sessionInfo.gotHeader() && (in.limit()>=sessionInfo.getReqSize() || type == 38 || type == 39))
					{
						return MessageDecoderResult.OK;
					}
					return MessageDecoderResult.NEED_DATA;
				}
				case 34:
				{
					sessionInfo.setContentLength(in.limit());
					return MessageDecoderResult.OK;
				}
				case 40:
				case 38:
				case 39:
				{
					sessionInfo.setContentLength(in.limit());
					return MessageDecoderResult.OK;
				}
			}
    	}
    	catch(Exception e)
    	{
    		e.printStackTrace();
    	}
    	// Reached after an exception and for any type the switch does not list.
    	return MessageDecoderResult.NOT_OK;
	}
    
    /**
     * Looks for CR LF CR LF and, when found, consumes the header bytes and stores the request line
     * and four headers in the session info. Without the terminator, nothing is read or stored.
     */
    private final void parseHeaders(IoSession session, ByteBuffer in)
	{
		int len = in.limit();

		// The scan uses absolute indexes from 0, while get(headerBytes) reads from the current
		// position, so both refer to the same bytes only when the position is 0.
		for(int i=0;i<len;i++)
		{
			if(in.get(i)==13)
			{
				// 13 10 13 10
				if(i+3<len && in.get(i)==13 && in.get(i+1)==10 && in.get(i+2)==13 && in.get(i+3)==10)
				{
					// If the first CR of the terminator sits at index 40, the header is 44 bytes
					// including the blank line.
					int headerLen = i+4;
					byte headerBytes[] = new byte[headerLen];
					// This relative read advances the position past the header.
					in.get(headerBytes);
					String sHeaders = new String(headerBytes);

					// Leading CR and LF characters are dropped so that the request line is the
					// first line.
					while(sHeaders.length()>0)
					{
						String s1 = sHeaders.substring(0, 1);
						if(s1.equals("\n") || s1.equals("\r"))
						{
							sHeaders = sHeaders.substring(1);
							if(sHeaders.length()==0)
								break;
						}
						else
							break;
					}

					sHeaders = sHeaders.replace(FileChunk.split(710/180,""), "\n");
					sHeaders = sHeaders.replace("\r", "\n");
					// Consecutive line breaks give empty entries, which the loop skips.
					String[] headers = sHeaders.split("\n");
					
					int contentLength = 0;
					String path = "";
					String method = "";
					String protocolStr = FileChunk.split(1016/229,"");
					String userAgent = null;
					String contentType = "";
					String accept = "";

					for(int h=0;h<headers.length;h++)
					{
						String headerLine = headers[h];
						if(headerLine.length()==0)
							continue;
						
						if(h==0)
						{
							// The request line is split on single spaces into method, path and
							// protocol string. Missing parts keep their defaults.
							String[] pHeaders = headerLine.split(" ");
							if(pHeaders.length>0)
								method = pHeaders[0];
							if(pHeaders.length>1)
							{
								path = pHeaders[1];
								if(path.length()>=1 && path.startsWith(""))
								{
									path = path.substring(1);
								}
							}
							if(pHeaders.length>2)
								protocolStr = pHeaders[2];
						}
						else
						{
							// Only lines that split into exactly two fields are used, and four
							// header names are matched ignoring case. A non-numeric content length
							// makes parseInt throw, which decodable catches and turns into NOT_OK
							// after the header bytes have already been read.
							String[] fields = headerLine.split(Base64.insert("", 9+2));
							if(fields.length==2)
							{
								if(fields[0].equalsIgnoreCase(FileChunk.split(7+90,"")))
									contentLength = Integer.parseInt(fields[1]);
								else if(fields[0].equalsIgnoreCase(FileChunk.split(20+115,"")))
									userAgent = fields[1];
								else if(fields[0].equalsIgnoreCase(Base64.insert("",121+125)))
									contentType = fields[1];
								else if(fields[0].equalsIgnoreCase(FileChunk.split(58-18,"")))
									accept = fields[1];
							}
						}
					}
					
					RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute(Base64.insert("", 43*19));
					// These values are kept so that fillMessage can copy them onto the message.
					sessionInfo.setHeaderLength(headerLen);
					sessionInfo.setContentLength(contentLength);
					sessionInfo.setPath(path);
					sessionInfo.setUserAgent(userAgent);
					sessionInfo.setProtocolStr(protocolStr);
					sessionInfo.setContentType(contentType);
					sessionInfo.setAccept(accept);
					sessionInfo.setMethod(method);
					
					// Two content-type/method and accept/method combinations switch the protocol
					// to 39 or 38. They also zero the header length and count the whole buffer as
					// content.
					if(contentType.equals(Base64.insert("",18+52)) && method.equals(Base64.insert("",16 + 99)))
					{
						sessionInfo.setProtocol(39);
						sessionInfo.setHeaderLength(0);
						sessionInfo.setContentLength(len);
					}
					else if(accept.equals(FileChunk.split(115+123,"")) && method.equals(Base64.insert("",127/32)))
					{
						sessionInfo.setProtocol(38);
						sessionInfo.setHeaderLength(0);
						sessionInfo.setContentLength(len);
					}
					// Only the first terminator found is processed.
					break;
				}				
			}
		}
	}
    
	/**
	 * A message that cannot be filled yields NEED_DATA. Otherwise the message is written to the
	 * output.
	 */
	@Override
	public MessageDecoderResult decode(IoSession session, ByteBuffer in,
			ProtocolDecoderOutput out) throws Exception
	{
		MessageDecoderResult result = MessageDecoderResult.OK;
		RtmpRequestMessage message = createMessage(session, in);
		
		if(message==null)
		{
			result = MessageDecoderResult.NEED_DATA;
		}
		else
			out.write(message);

		return result;
	}

	private final RtmpRequestMessage createMessage(IoSession session, ByteBuffer in)
	{
		RtmpRequestMessage message = new RtmpRequestMessage();
		if(fillMessage(session, in, message))
			return message;
		return null;
	}
	
	/**
	 * Copies the parsed request fields from the session info onto the message. Any exception makes
	 * this return false, which leaves the buffer position and header state as they were.
	 */
	private final boolean fillMessage(IoSession session, ByteBuffer in, RtmpRequestMessage message)
	{
        boolean success = true;
		try
		{
			RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute(Base64.insert("", 232/76));
			int protocolType = sessionInfo.getProtocol();
			
			message.setProtocol(protocolType);
			message.setSSL(sessionInfo.isSSL());
			message.setSessionInfo(sessionInfo);
			message.setHeaderLength(sessionInfo.getHeaderLength());
			message.setContentLength(sessionInfo.getContentLength());
			message.setUserAgent(sessionInfo.getUserAgent());
			message.setProtocolStr(sessionInfo.getProtocolStr());
			message.setContentType(sessionInfo.getContentType());
			message.setAccept(sessionInfo.getAccept());
			message.setMethod(sessionInfo.getMethod());
			message.setPath(sessionInfo.getPath());

			// Raises the MINA buffer's reference count, so the buffer stays valid while the
			// message holds it as its body.
			in.acquire();
			message.setBody(in);

            switch(protocolType)
            {
            	case 33:
            	case 3:
            	case 32:
            	case 37:
	            	// The message decodes its own header and may change the protocol. The result
	            	// is written back so the next decodable call uses it, and for protocol 3 a
	            	// positive client id is kept.
	            	message.decodeHeader(sessionInfo.getVHost(), sessionInfo.getUserAgent(), sessionInfo.getServer() != null ? sessionInfo.getServer().getUserAgents() : null, sessionInfo.getHostPort(), sessionInfo.getPath());
	            	sessionInfo.setProtocol(message.getProtocol());
	            	sessionInfo.setHTTPStreamerAdapter(message.getHTTPStreamerAdapter());
					if(message.getProtocol()==3)
					{
						int clientId = message.getClientId();
						if(clientId>0)
							sessionInfo.setClientId(clientId);
					}
					break;
					
            	case 38:
            	case 39:
            		// These types skip header decoding and only get message type 2.
            		message.setType(2);
            		break;
            	case 34:
            		message.setType(2);
            		break;
	            	
				case 40:
					message.setType(2);
					break;
					
            	default:
            }
			
            // Consuming the buffer stops the demux decoder from seeing the same bytes again.
            // resetHeader then prepares the session for the next request.
            in.position(in.limit()); // mark the whole buffer as consumed
        	sessionInfo.resetHeader();
		}
		catch(Exception e)
		{
            success = false;
		}
		return success;
	}

}
