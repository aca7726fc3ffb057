/*
 * Base for a node in a tree of atoms: each node holds a string id, an optional byte payload and an
 * ordered list of child atoms. Lookups and removals scan the children in order and act on the
 * first match, optionally also requiring the child's payload to start with given bytes.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;

import java.util.ArrayList;
import java.util.List;

abstract public class AtomBase implements IAtom
{
	private String atomId;
	private byte[] payload;
	private List<IAtom> children = new ArrayList<IAtom>();

	public AtomBase(String id)
	{
		atomId = id;
	}

	@Override
	public String getId()
	{
		return atomId;
	}

	@Override
	public byte[] getData()
	{
		return payload;
	}

	@Override
	public int getDataLen()
	{
		// A null payload counts as zero length.
		return (payload == null) ? 0 : payload.length;
	}

	@Override
	public void setData(byte[] data)
	{
		payload = data;
	}

	/**
	 * Sums getAtomLength over the direct children only; with no children the result is 0.
	 */
	public int getChildrenAtomLength()
	{
		int result = 0;
		
		for (IAtom atom : children)
		{
			result += atom.getAtomLength();
		}
		
		return result;
	}

	/**
	 * Returns the live list, so changes made through it alter this atom's children.
	 */
	public List<IAtom> getAtoms()
	{
		return children;
	}

	public void addAtom(IAtom atom)
	{
		children.add(atom);
	}

	public IAtom getAtom(String id)
	{
		for (IAtom atom : children)
		{
			if (id.equals(atom.getId()))
			{
				return atom;
			}
		}
		return null;
	}

	/**
	 * Null data matches nothing and empty data falls back to an id-only search; otherwise the
	 * payload must be at least as long as data and start with it, e.g. {1,2} matches payload
	 * {1,2,3} but not {1}.
	 */
	public IAtom getAtom(String id, byte[] data)
	{
		if (data == null)
		{
			return null;
		}

		int len = data.length;
		if (len == 0)
		{
			return getAtom(id);
		}

		for (IAtom atom : children)
		{
			if (id.equals(atom.getId()) && len <= atom.getDataLen())
			{
				if (BufferUtils.startsWith(atom.getData(), data))
				{
					return atom;
				}
			}
		}
		return null;
	}

	/**
	 * Only the first child with the id is removed; later duplicates stay.
	 */
	public void removeAtom(String id)
	{
		int index = -1;
		for (int ii = 0; ii < children.size(); ii++)
		{
			IAtom atom = children.get(ii);
			if (id.equals(atom.getId()))
			{
				index = ii;
				break;
			}
		}
		
		if (index != -1)
		{
			children.remove(index);
		}
	}

	public void removeAtom(String id, byte[] data)
	{
		if (data == null)
		{
			return;
		}

		int len = data.length;
		if (len == 0)
		{
			removeAtom(id);
			return;
		}
		int index = -1;
		for (int ii = 0; ii < children.size(); ii++)
		{
			IAtom atom = children.get(ii);
			if (id.equals(atom.getId()) && len <= atom.getDataLen())
			{
				if (BufferUtils.startsWith(atom.getData(), data))
				{
					index = ii;
					break;
				}
			}
		}
		
		if (index != -1)
		{
			children.remove(index);
		}
	}

	@Override
	public String toString()
	{
		return String.format(Base64.insert("", 118 / 39), getId(), Integer.valueOf(getDataLen()), getDebugAtomBytes(payload));
	}

	protected String getDebugAtomBytes(byte[] data)
	{
		if (data == null)
		{
			return "";
		}

		// At most the first 16 bytes are shown, with line breaks removed so that toString stays on
		// one line.
		int len = Math.min(data.length, 16);
		
		String s = DebugUtils.formatBytes(data, 0, len);
		s = s.replaceAll("\n", "");
		return s;
	}
}
