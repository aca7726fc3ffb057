package com.lanteza.wms.mediareader.h264.atom;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A movie fragment: where it is in the file and the track fragment headers it holds.
 */
public class QTAtommoof extends QTAtom
{
	private long moofFileOffset = -1;
	/**
	 * Insertion order matters: setMdatFileOffset lays out track data in the order tracks were
	 * first asked for.
	 */
	private Map<Integer, QTFragmentMfhdData> fragmentTrakDatas = new LinkedHashMap<Integer, QTFragmentMfhdData>();

	public QTAtommoof(String type, long offset, long size, long headerSize)
	{
		super(type, offset, size, headerSize);
	}

	public QTAtommoof(QTAtom qtAtom)
	{
		super(qtAtom);
	}

	public long getMoofFileOffset()
	{
		return moofFileOffset;
	}

	public void setMoofFileOffset(long moofFileOffset)
	{
		this.moofFileOffset = moofFileOffset;
	}

	public QTFragmentMfhdData getFragmentTrakData(int trackId)
	{
		// Asking for a track adds it on first use, which also fixes its place in the layout.
		Integer key = Integer.valueOf(trackId);
		QTFragmentMfhdData data = fragmentTrakDatas.get(key);
		if (data == null)
		{
			data = new QTFragmentMfhdData(trackId);
			fragmentTrakDatas.put(key, data);
		}
		return data;
	}

	/**
	 * Give the track fragments whose data offset was not known their place in the media data box:
	 * one after the other from the start of its data.
	 */
	public void setMdatFileOffset(long mdatFileOffset, QTMediaContainer container)
	{
		long offset = mdatFileOffset;
		Iterator<QTFragmentMfhdData> iter = fragmentTrakDatas.values().iterator();
		while (iter.hasNext())
		{
			QTFragmentMfhdData fragmentData = iter.next();
			QTFragmentTrakData trakData = container.getFragmentTrakData(fragmentData.trakId);
			// Cleared after use so a second call does not add another chunk offset for the same
			// fragment.
			if (fragmentData.doFileoffset)
			{
				trakData.addChunkFileOffset(offset);
				fragmentData.doFileoffset = false;
			}
			// Advances even when the offset was already known, so later tracks still start after
			// this one. Example: data at 1000, first track samples of 100 and 200 bytes, so the
			// second track starts at 1300.
			offset += trakData.getSampleSizes(fragmentData.startSampleOffset, fragmentData.trunSampleOffset);
		}
	}
}
