/*
 * Represents the whole file as the root atom. It holds the movie box and a QTFragmentTrakData per
 * track id, created on first request. Fragment parsing fills those per-track tables. flush() must
 * run after the movie box is set: it copies each non-empty table into its track's sample table box
 * and raises the media duration when the fragment durations add up to more.
 */
package com.lanteza.wms.mediareader.h264.atom;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * An MP4 file: its movie box and, for a fragmented file, the sample tables collected from its fragments.
 */
public class QTMediaContainer extends QTAtom
{
	private QTAtommoov moovAtom = null;
	private boolean fragmented = false;
	private Map<Integer, QTFragmentTrakData> fragmentTrakDatas = new HashMap<Integer, QTFragmentTrakData>();

	public QTMediaContainer(String type, long offset, long size, long headerSize)
	{
		super(type, offset, size, headerSize);
	}

	public QTAtommoov getMoovAtom()
	{
		return moovAtom;
	}

	public void setMoovAtom(QTAtommoov moovAtom)
	{
		this.moovAtom = moovAtom;
	}

	public boolean isFragmented()
	{
		return fragmented;
	}

	public void setFragmented(boolean fragmented)
	{
		this.fragmented = fragmented;
	}

	public QTFragmentTrakData getFragmentTrakData(int trackId)
	{
		Integer key = Integer.valueOf(trackId);
		QTFragmentTrakData data = fragmentTrakDatas.get(key);
		if (data == null)
		{
			data = new QTFragmentTrakData(trackId);
			fragmentTrakDatas.put(key, data);
		}
		return data;
	}

	/**
	 * Put the sample tables collected from the fragments into the tracks of the movie box.
	 */
	public void flush()
	{
		// Does nothing for an unfragmented file or before setMoovAtom, so the collected tables
		// stay unused in those cases.
		if (!fragmented || moovAtom == null)
			return;

		Iterator<QTFragmentTrakData> iter = fragmentTrakDatas.values().iterator();
		while (iter.hasNext())
		{
			QTFragmentTrakData trakData = iter.next();
			if (trakData.isEmpty())
				continue;

			QTAtomtrak trak = moovAtom.getTrackById(trakData.getTrackId());
			// Tables whose track id is missing from the movie box, or whose track lacks media,
			// media information or a sample table, are skipped.
			if (trak == null || trak.getMdiaAtom() == null || trak.getMdiaAtom().getMinfAtom() == null)
				continue;
			QTAtomstbl stbl = trak.getMdiaAtom().getMinfAtom().getStblAtom();
			if (stbl == null)
				continue;

			trakData.flush(stbl);
			if (trak.getMdiaAtom().getDuration() < trakData.getTotalDuration())
				trak.getMdiaAtom().setDuration(trakData.getTotalDuration());
		}
	}
}
