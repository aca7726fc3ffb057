/*
 * Wraps a movie fragment header box, passing its type, offset and sizes unchanged to QTAtom.
 */
package com.lanteza.wms.mediareader.h264.atom;

/**
 * Movie fragment header.
 */
public class QTAtommfhd extends QTAtom
{
	public QTAtommfhd(String type, long offset, long size, long headerSize)
	{
		super(type, offset, size, headerSize);
	}

	public QTAtommfhd(QTAtom qtAtom)
	{
		super(qtAtom);
	}
}
