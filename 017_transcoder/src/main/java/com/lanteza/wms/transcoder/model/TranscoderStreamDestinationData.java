/*
 * Data part of a destination with no settings of its own: it records its owner and renders as
 * fixed text in toString.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;

public class TranscoderStreamDestinationData extends TranscoderStreamDestinationBase
{
	public TranscoderStreamDestinationData(TranscoderStreamDestination destination)
	{
		this.destination = destination;
	}
	
	@Override
	public String toString()
	{	
		StringBuffer jsonBuf = new StringBuffer();
		jsonBuf.append(FileChunk.split(100-24, ""));
		return jsonBuf.toString();
	}
}
