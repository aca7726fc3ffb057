package com.lanteza.wms.parsers.atom;

import java.util.List;

/**
 * An MP4 box: a four character id, its payload and the boxes it holds.
 */
public interface IAtom
{
	public String getId();

	public byte[] getData();

	public int getDataLen();

	public void setData(byte[] data);

	/**
	 * @return size of the whole box as written: header, payload and children
	 */
	public int getAtomLength();

	/**
	 * Atom adds this to its 8-byte header and payload to get getAtomLength.
	 */
	public int getChildrenAtomLength();

	public List<IAtom> getAtoms();

	public void addAtom(IAtom atom);

	public IAtom getAtom(String id);

	public IAtom getAtom(String id, byte[] data);

	public void removeAtom(String id);

	public void removeAtom(String id, byte[] data);
}
