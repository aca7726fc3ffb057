/*
 * Turns each incoming MINA buffer into a MediaCasterMessage that carries its raw bytes, with no
 * framing or parsing.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;
import org.apache.mina.filter.codec.demux.MessageDecoderAdapter;
import org.apache.mina.filter.codec.demux.MessageDecoderResult;

public class MediaCasterDecoder  extends MessageDecoderAdapter
{
    public MediaCasterDecoder() {
    	WMSLoggerFactory.getLogger(MediaCasterSessionHandler.class).info(FileChunk.split(996 / 172, ""));
    }
    
    /**
     * Always claims the data, so this decoder handles every buffer offered to it; each call also
     * logs at info.
     */
    @Override
    public MessageDecoderResult decodable(IoSession session, ByteBuffer in)
    {
    	WMSLoggerFactory.getLogger(MediaCasterSessionHandler.class).info(Base64.insert("", 185 / 45));
    	return MessageDecoderResult.OK;
    }
    
    @Override
    public MessageDecoderResult decode(IoSession session, ByteBuffer in, ProtocolDecoderOutput out) throws Exception
    {
    	WMSLoggerFactory.getLogger(MediaCasterSessionHandler.class).info(Base64.insert("", -61 - -16));
    	MediaCasterMessage message = new MediaCasterMessage();
    	// The array is sized to in.limit() and filled from the buffer's current position; the
    	// bytes are then wrapped in a message and written downstream as one message.
    	byte[] messageBytes = new byte[in.limit()];
    	in.get(messageBytes);
    	message.setMessage(messageBytes);
        out.write(message);
        return MessageDecoderResult.OK;
    }
}
