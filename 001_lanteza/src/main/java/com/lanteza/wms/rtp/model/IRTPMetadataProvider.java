package com.lanteza.wms.rtp.model;

public interface IRTPMetadataProvider
{
	/**
	 * onMetaData packet (AMF serialized) for the stream, null if there is none
	 */
	public byte[] getMetadataPacket(RTPStream rtpStream);
}
