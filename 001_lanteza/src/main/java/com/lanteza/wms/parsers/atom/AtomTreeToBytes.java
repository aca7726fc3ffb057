package com.lanteza.wms.parsers.atom;

/**
 * Writes a tree of atoms as MP4 boxes: size, id, payload then children. A holder with no id of its
 * own (EmptyAtomHolder) writes its children only.
 */
public class AtomTreeToBytes
{
	public byte[] toBytes(IAtom atom)
	{
		// The buffer size comes from getAtomLength, which must match the bytes writeAtom writes.
		byte[] buffer = new byte[atom.getAtomLength()];
		writeAtom(atom, buffer, 0);
		return buffer;
	}

	private final int writeAtom(IAtom atom, byte[] buffer, int offset)
	{
		if (!(atom instanceof EmptyAtomHolder))
		{
			int len = atom.getAtomLength();
			buffer[offset] = (byte)((len >> 24) & 0xff);
			buffer[offset + 1] = (byte)((len >> 16) & 0xff);
			buffer[offset + 2] = (byte)((len >> 8) & 0xff);
			buffer[offset + 3] = (byte)(len & 0xff);
			offset += 4;

			String id = atom.getId();
			for (int i = 0; i < 4; i++)
				buffer[offset + i] = (byte)((id != null && i < id.length()) ? id.charAt(i) : ' ');
			offset += 4;

			byte[] data = atom.getData();
			if (data != null)
			{
				System.arraycopy(data, 0, buffer, offset, data.length);
				offset += data.length;
			}
		}

		for (IAtom child : atom.getAtoms())
			offset = writeAtom(child, buffer, offset);

		return offset;
	}
}
