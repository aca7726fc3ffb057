package com.lanteza.wms.drm.playready;

import com.lanteza.wms.rtp.depacketizer.RTPPacketFragmentList;

import java.util.ArrayList;
import java.util.List;

/**
 * One encrypted sample: its initialization vector, its bytes (clear and encrypted parts in order)
 * and, for video, the clear/encrypted byte counts of each part.
 */
public class PlayReadyEncryptionResult
{
	private byte[] iv = null;
	private RTPPacketFragmentList fragments = new RTPPacketFragmentList();
	/**
	 * When this is empty, PlayReadySampleData.add records the sample with null segments, which
	 * means no sub samples.
	 */
	private List<PlayReadySubSampleInfo> segments = new ArrayList<PlayReadySubSampleInfo>();

	public byte[] getIv()
	{
		return iv;
	}

	public void setIv(byte[] iv)
	{
		this.iv = iv;
	}

	public RTPPacketFragmentList getFragments()
	{
		return fragments;
	}

	/**
	 * Segments are kept in the order they are added. That order must match the order of the clear
	 * and encrypted parts in the fragments.
	 */
	public void addSegment(int bytesClear, int bytesEncrypted)
	{
		PlayReadySubSampleInfo segment = new PlayReadySubSampleInfo();
		segment.bytesClear = bytesClear;
		segment.bytesEncrypted = bytesEncrypted;
		segments.add(segment);
	}

	public List<PlayReadySubSampleInfo> getSegments()
	{
		return segments;
	}
}
