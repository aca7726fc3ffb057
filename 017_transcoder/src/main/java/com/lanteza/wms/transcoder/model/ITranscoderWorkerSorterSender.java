package com.lanteza.wms.transcoder.model;

/**
 * An encoder worker whose output packets go through the packet sorter: the sorter hands each
 * packet back in timecode order with addSorterPacket and the worker sends it with sendSorterHolder.
 */
public interface ITranscoderWorkerSorterSender
{
	public String getName();

	public void addSorterPacket(TranscoderPacketSorterHolder sorterHolder);

	public boolean sendSorterHolder(TranscoderPacketSorterHolder sorterHolder);
}
