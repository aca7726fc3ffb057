/*
 * Holds values read from a user data box: hint information bytes keyed by hint type, a payload
 * type number with its string, and a name. All of them are set and read through plain accessors.
 */
package com.lanteza.wms.mediareader.h264.atom;

import java.util.HashMap;
import java.util.Map;

/**
 * User data of a movie or track: the hint information, the payload type of a hint track and a name.
 */
public class QTAtomudta extends QTAtom
{
	/**
	 * Adding the same hint type again replaces the earlier bytes, and getHinfData gives null for a
	 * type that was never added.
	 */
	private Map<String, byte[]> hinfData = new HashMap<String, byte[]>();
	/**
	 * Stays -1 until setPaytType is called.
	 */
	private int paytType = -1;
	private String paytStr = null;
	private String name = null;

	public QTAtomudta(String type, long offset, long size, long headerSize)
	{
		super(type, offset, size, headerSize);
	}

	public QTAtomudta(QTAtom qtAtom)
	{
		super(qtAtom);
	}

	public void addHinfData(String hinfType, byte[] data)
	{
		hinfData.put(hinfType, data);
	}

	public byte[] getHinfData(String hinfType)
	{
		return hinfData.get(hinfType);
	}

	public int getPaytType()
	{
		return paytType;
	}

	public void setPaytType(int paytType)
	{
		this.paytType = paytType;
	}

	public String getPaytStr()
	{
		return paytStr;
	}

	public void setPaytStr(String paytStr)
	{
		this.paytStr = paytStr;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}
}
