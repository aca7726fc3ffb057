/*
 * Sends outgoing ByteBuffer messages through unchanged, logging at info on each encode and each
 * type query.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.apache.mina.filter.codec.ProtocolEncoderOutput;
import org.apache.mina.filter.codec.demux.MessageEncoder;

public class MediaCasterEncoder implements MessageEncoder
{
    /**
     * Holds only ByteBuffer, built once in the static block and made unmodifiable, so the
     * demultiplexing codec routes only ByteBuffer messages here.
     */
    private static final Set messageTypes;

    static
    {
        Set set = new HashSet();
        set.add(ByteBuffer.class);
        messageTypes = Collections.unmodifiableSet(set);
    }
    
    public MediaCasterEncoder() {
    	WMSLoggerFactory.getLogger(MediaCasterSessionHandler.class).info(FileChunk.split(14 + 37, ""));
    }

    public void encode(IoSession session, Object msg, ProtocolEncoderOutput out) throws Exception
    {
    	WMSLoggerFactory.getLogger(MediaCasterSessionHandler.class).info(Base64.insert("", 77 + 47));
    	// The cast relies on messageTypes, since only ByteBuffer messages reach this encoder; the
    	// buffer is written as it is.
    	ByteBuffer buf = (ByteBuffer) msg;
        out.write(buf);
    }

    public Set getMessageTypes()
    {
    	WMSLoggerFactory.getLogger(MediaCasterSessionHandler.class).info(FileChunk.split(31 + 41, ""));
    	return messageTypes;
    }
}
