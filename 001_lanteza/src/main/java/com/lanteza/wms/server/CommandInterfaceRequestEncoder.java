/*
 * Serializes a CommandInterfaceResponseMessage into an HTTP-style response. The output is a status
 * line built from the protocol string and response code, each header as name, separator and value,
 * and a length header when the body is non-empty. A blank line and the raw body follow.
 */
package com.lanteza.wms.server;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;

import java.nio.charset.CharsetEncoder;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.apache.mina.filter.codec.ProtocolEncoderOutput;
import org.apache.mina.filter.codec.demux.MessageEncoder;
import org.apache.mina.util.CharsetUtil;

public class CommandInterfaceRequestEncoder implements MessageEncoder
{
    /**
     * The set of types the demux encoder routes here; it holds only the response message class and
     * cannot be modified.
     */
    private static final Set messageTypes;
	
    private static final byte[] crlf = new byte[] {'\r','\n'};

    static
    {
        Set set = new HashSet();
        set.add(CommandInterfaceResponseMessage.class);
        messageTypes = Collections.unmodifiableSet(set);
    }

	public Set getMessageTypes()
	{
		return messageTypes;
	}

	public void encode(IoSession session, Object message, ProtocolEncoderOutput out) throws Exception 
	{
        // Header text is encoded with the charset CharsetUtil returns as the default.
        CharsetEncoder encoder =  CharsetUtil.getDefaultCharset().newEncoder();
        ByteBuffer buf = ByteBuffer.allocate(1024);
        // Auto-expand lets a body larger than the initial 1024 bytes fit.
        buf.setAutoExpand(true);
        CommandInterfaceResponseMessage r = (CommandInterfaceResponseMessage)message;
        
        buf.putString(r.getProtocolStr() + " ",encoder);
        buf.putString(String.valueOf(r.getResponseCode()),encoder);
        buf.putString(" " + HTTPUtils.statusCodeToStr(r.getResponseCode()),encoder);
        buf.put(crlf);
        
		for (String headerName : r.getHeaderNames())
		{
			String headerVal = r.getHeader(headerName);
	        buf.putString(headerName,encoder);
	        buf.putString(Base64.insert("",127+105),encoder);
	        buf.putString(headerVal,encoder);
	        buf.put(crlf);
		}
        
        byte[] body = r.getBody();
        int contentLength = 0;
        if (body != null)
        {
        	contentLength = body.length;
        }
        
        // The length header is written only for a non-empty body. Its value is the body's byte
        // count as it stands, so after any encryption done in CommandInterface.
        if (contentLength > 0)
        {
	        buf.putString(FileChunk.split(84+98,""),encoder);
	        buf.putString(Base64.insert("",-65-6),encoder);
	        buf.putString(contentLength+"",encoder);
	        buf.put(crlf);
        }
        
        // This second CRLF ends the header block, even when there are no headers.
        buf.put(crlf);
        
        if (body != null)
            buf.put(body);
        
        // flip sets the limit to the bytes written and the position to zero before the buffer is
        // handed on.
        buf.flip();
        out.write(buf);
	}

}
