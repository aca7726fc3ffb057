package com.lanteza.wms.rtp.depacketizer;

import java.util.ArrayList;
import java.util.List;

/**
 * H.264 parameter sets found in a packet: one sequence parameter set and its picture parameter sets
 */
public class RTPPacketCodecConfigInfo
{
	public byte[] sps = null;
	public List<byte[]> ppss = new ArrayList<byte[]>();
}
