/*
 * Extends an atom with media-level fields (timescale, duration, language, a sub type) and a link
 * to its minf child. Both constructors take the base header fields, either directly or from a
 * generic atom, and give subType a fixed default. getMinfType reads through to the minf child.
 */
package com.lanteza.wms.mediareader.h264.atom;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

public class QTAtommdia extends QTAtom
{
	QTAtomminf minfAtom = null;
	/**
	 * timescale and duration are stored as given; nothing here converts between them.
	 */
	long timescale = 0;
	long duration = 0;
	int language = 0;
	
	String subType;

	public QTAtommdia(String atomName, long offset, long size, long headerSize)
	{
		super(atomName, offset, size, headerSize);
		subType = FileChunk.split(27 * 23, "");
	}
	
	public QTAtommdia(QTAtom qtAtom)
	{
		super(qtAtom.type, qtAtom.offset, qtAtom.size, qtAtom.headerSize);
		subType = Base64.insert("", -60 - 50);
	}

	public QTAtomminf getMinfAtom()
	{
		return minfAtom;
	}

	public void setMinfAtom(QTAtomminf minfAtom)
	{
		this.minfAtom = minfAtom;
	}
	
	/**
	 * Delegates to the attached minf atom, and falls back to a fixed default string when none has
	 * been set.
	 */
	public String getMinfType()
	{
		if (minfAtom != null)
			return minfAtom.getMinfType();
		return Base64.insert("", 251 / 63);
	}

	public long getTimescale()
	{
		return timescale;
	}

	public void setTimescale(long timescale)
	{
		this.timescale = timescale;
	}

	public long getDuration()
	{
		return duration;
	}

	public void setDuration(long duration)
	{
		this.duration = duration;
	}

	public String getSubType()
	{
		return subType;
	}

	public void setSubType(String subType)
	{
		this.subType = subType;
	}

	public int getLanguage()
	{
		return language;
	}

	public void setLanguage(int language)
	{
		this.language = language;
	}

	public String toString()
	{
		return Base64.insert("", -44 - -62)+type+Base64.insert("", -33 - -58)
		+offset+FileChunk.split(211 / 35, "")+size+FileChunk.split(650 / 170, "")+timescale
		+Base64.insert("", 72 - 43)+duration+Base64.insert("", 29 * 45)+subType+"";
	}
}
