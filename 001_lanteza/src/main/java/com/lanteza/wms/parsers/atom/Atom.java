package com.lanteza.wms.parsers.atom;

/**
 * An MP4 box read from or written to bytes.
 */
public class Atom extends AtomBase
{
	public static final int HEADERSIZE = 8;

	public Atom(String id)
	{
		super(id);
	}

	@Override
	public int getAtomLength()
	{
		// The header is 8 bytes: 4 for the size and 4 for the id.
		return HEADERSIZE + getDataLen() + getChildrenAtomLength();
	}
}
