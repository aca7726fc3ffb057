/*
 * Mutable holder for the attributes of one container manifest entry as parsed.
 * DvrManifestContainerParser fills it, and DvrManifestReader reads it, where type chooses which
 * manifest entry is built.
 */
package com.lanteza.wms.dvr.io.manifest;

import com.lanteza.util.Base64;

public class DvrEntryHolder
{
	public int index;
	public int type;	
	public long start;
	public long stop;
	public int size;
	public String path;
	public long dvrTime;
	public long packetTime;
	public int chunkIndex;
	public long utcTime;
	public String name;
	public String audioCodec;
	public String videoCodec;
	public String metadata;
	public String encBase64;
	
	/**
	 * The parameter order differs from the field order: the codecs and metadata come before
	 * dvrTime, so callers must match this signature exactly.
	 */
	public DvrEntryHolder(int index, int type, long start, long stop, int size, String path, String audioCodec, String videoCodec, String metadata, long dvrTime, long packetTime, int chunkIndex, long utcTime, String name, String encBase64)
	{
		this.index = index;
		this.type = type;
		this.start = start;
		this.stop = stop;
		this.size = size;
		this.path = path;
		this.audioCodec = audioCodec;
		this.videoCodec = videoCodec;
		this.metadata = metadata;
		this.dvrTime = dvrTime;
		this.packetTime = packetTime;
		this.chunkIndex = chunkIndex;
		this.utcTime = utcTime;
		this.name = name;
		this.encBase64 = encBase64;
	}
	
	@Override
	public String toString()
	{
		// DvrManifestReader uses this text when it logs an entry whose type it does not recognise.
		return String.format(Base64.insert("",42-(-25)), index, type, start, stop, size, path, dvrTime, packetTime, utcTime, chunkIndex, name, audioCodec, videoCodec, metadata, encBase64);
	}
}
