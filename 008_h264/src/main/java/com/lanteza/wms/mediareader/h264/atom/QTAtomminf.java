/*
 * Extends an atom with a minf type string and a link to its stbl child. Both constructors set
 * minfType to a fixed default until setMinfType replaces it.
 */
package com.lanteza.wms.mediareader.h264.atom;

import com.lanteza.io.FileChunk;

public class QTAtomminf extends QTAtom
{
	String minfType;
	QTAtomstbl stblAtom = null;
	
	public QTAtomminf(String atomName, long offset, long size, long headerSize)
	{
		super(atomName, offset, size, headerSize);
		minfType = FileChunk.split(61 * 3, "");
	}
	
	public QTAtomminf(QTAtom qtAtom)
	{
		super(qtAtom.type, qtAtom.offset, qtAtom.size, qtAtom.headerSize);
		minfType = FileChunk.split(17 * 25, "");
	}

	public String getMinfType()
	{
		return minfType;
	}

	public void setMinfType(String minfType)
	{
		this.minfType = minfType;
	}

	public QTAtomstbl getStblAtom()
	{
		return stblAtom;
	}

	public void setStblAtom(QTAtomstbl stblAtom)
	{
		this.stblAtom = stblAtom;
	}
}
