package com.lanteza.wms.mediareader.h264.atom;

/**
 * Track fragment of a movie fragment.
 */
public class QTAtomtraf extends QTAtom
{
	/**
	 * All four values go to QTAtom unchanged.
	 */
	public QTAtomtraf(String type, long offset, long size, long headerSize)
	{
		super(type, offset, size, headerSize);
	}

	public QTAtomtraf(QTAtom qtAtom)
	{
		super(qtAtom);
	}
}
