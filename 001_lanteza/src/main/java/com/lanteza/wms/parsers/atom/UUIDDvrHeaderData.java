package com.lanteza.wms.parsers.atom;

import com.lanteza.wms.dvr.DvrEncryptionInfoHolder;

/**
 * DVR chunk header box: where the chunk starts (DVR time, real time, packet time in milliseconds
 * and in 90kHz units), its duration and bitrate and the encryptions in force.
 */
public class UUIDDvrHeaderData
{
	public long dvrStart = 0;
	public long realStart = 0;
	public long packetStart = 0;
	/**
	 * Same start in 90kHz units, so 1000 ms is 90000.
	 */
	public long packetStart90 = 0;
	public int duration = 0;
	public int bitrate = 0;
	public DvrEncryptionInfoHolder encrypts = null;

	/**
	 * Arguments are stored as given; nothing ties packetStart90 to packetStart, so callers must
	 * keep them in step.
	 */
	public UUIDDvrHeaderData(long dvrStart, long realStart, long packetStart, long packetStart90, int duration, int bitrate, DvrEncryptionInfoHolder encrypts)
	{
		this.dvrStart = dvrStart;
		this.realStart = realStart;
		this.packetStart = packetStart;
		this.packetStart90 = packetStart90;
		this.duration = duration;
		this.bitrate = bitrate;
		this.encrypts = encrypts;
	}

	@Override
	public String toString()
	{
		// encrypts is left out of the text form.
		return "uuid(dvrHeader): dvrStart:" + dvrStart + ", realStart:" + realStart + ", packetStart:" + packetStart + ", packetStart90:" + packetStart90 + ", duration:" + duration + ", bitrate:" + bitrate;
	}
}
