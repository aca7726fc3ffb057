package com.lanteza.wms.transcoder.model;

import com.lanteza.wms.amf.AMFPacket;

/**
 * An encoder worker whose output packets go through the packet sorter: the sorter hands each
 * packet back in timecode order with addSorterPacket and the worker sends it with sendSorterHolder.
 */
public interface ITranscoderWorkerSorterSender
{
	public String getName();

	public void setName(String name);

	public boolean isPassThrough();

	public void addPassThroughPacket(AMFPacket packet);

	public boolean sendPassThroughPacket(AMFPacket packet);

	/**
	 * TranscoderPacketSorterSession calls this without holding its lock. The call comes on the
	 * sorter thread, or after shutdown on the thread that added the packet.
	 */
	public void addSorterPacket(TranscoderPacketSorterHolder sorterHolder);

	public boolean sendSorterHolder(TranscoderPacketSorterHolder sorterHolder);
}
