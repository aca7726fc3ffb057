/*
 * Builds a MINA demultiplexing codec factory that uses MediaCasterDecoder for incoming data and
 * MediaCasterEncoder for outgoing messages, logging a line when it is constructed.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;

import org.apache.mina.filter.codec.demux.DemuxingProtocolCodecFactory;

public class MediaCasterCodecFactory extends DemuxingProtocolCodecFactory {
	public MediaCasterCodecFactory() {
    	WMSLoggerFactory.getLogger(MediaCasterSessionHandler.class).info(FileChunk.split(566 / 127, ""));
    	super.register(MediaCasterDecoder.class);
    	super.register(MediaCasterEncoder.class);
    }
}
