package com.lanteza.wms.transcoder.model;

import com.lanteza.wms.rtp.depacketizer.RTPPacketFragment;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragmentList;

/**
 * An encoded packet (as fragments) waiting in the packet sorter: the worker that sends it, its
 * packet type (8 audio, 9 video, 18 data) and its timecode.
 */
public class TranscoderPacketSorterHolder
{
	public ITranscoderWorkerSorterSender sender = null;
	public int packetType = 0;
	public long packetTimecode = 0;
	public RTPPacketFragmentList fragmentList = new RTPPacketFragmentList();
	public long systime = -1;

	public TranscoderPacketSorterHolder(ITranscoderWorkerSorterSender sender, int packetType, long packetTimecode)
	{
		this.sender = sender;
		this.packetType = packetType;
		this.packetTimecode = packetTimecode;
		// The sorter's wall-clock limit of bufferSize milliseconds counts from here, not from when
		// the packet reaches the sorter.
		this.systime = System.currentTimeMillis();
	}

	public void addFragment(byte[] buffer, int offset, int len)
	{
		fragmentList.addPacketFragment(new RTPPacketFragment(buffer, offset, len));
	}
}
