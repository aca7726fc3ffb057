package com.lanteza.wms.mediareader.h264.atom;

/**
 * Edit box of a track (its edit list entries go to the track).
 */
public class QTAtomedts extends QTAtom
{
	/**
	 * All four values go to QTAtom unchanged.
	 */
	public QTAtomedts(String type, long offset, long size, long headerSize)
	{
		super(type, offset, size, headerSize);
	}

	public QTAtomedts(QTAtom qtAtom)
	{
		super(qtAtom);
	}
}
