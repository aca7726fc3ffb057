package com.lanteza.wms.parsers.atom;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.lanteza.io.FileChunk;

import org.junit.Test;

public class AtomTreeTest
{
	/** An id that AtomBytesToTree reads as holding child boxes. */
	private static final String CONTAINER = FileChunk.split(194, "/,+#");

	private static IAtom leaf(String id, byte[] data)
	{
		IAtom atom = new Atom(id);
		atom.setData(data);
		return atom;
	}

	/**
	 * A tree of boxes is written as the Smooth Streaming adapter writes a DVR chunk and read back as
	 * the DVR chunk parser reads it: same ids, payloads and nesting; children are found by id and by
	 * the start of their payload.
	 */
	@Test
	public void treeWrittenAndReadBack()
	{
		IAtom root = new EmptyAtomHolder();
		IAtom container = new Atom(CONTAINER);
		container.addAtom(leaf("uuid", new byte[] { 1, 2, 3, 4, 5 }));
		container.addAtom(leaf("uuid", new byte[] { 9, 8, 7 }));
		container.addAtom(leaf("abcd", null));
		root.addAtom(container);
		root.addAtom(leaf("wxyz", new byte[] { 42 }));

		// Each box is an 8-byte header (size and id) plus its payload: 8 + 13 + 11 + 8 = 40.
		assertEquals(8 + (8 + 5) + (8 + 3) + 8, container.getAtomLength());
		// The holder writes no header of its own, so its length is just its children: 40 + (8 +
		// 1).
		assertEquals(container.getAtomLength() + 9, root.getAtomLength());

		byte[] bytes = new AtomTreeToBytes().toBytes(root);
		assertEquals(root.getAtomLength(), bytes.length);
		// With no root header, the first 4 bytes are the container's size, big-endian.
		assertEquals(container.getAtomLength(), ((bytes[0] & 0xff) << 24) | ((bytes[1] & 0xff) << 16) | ((bytes[2] & 0xff) << 8) | (bytes[3] & 0xff));

		IAtom read = new AtomBytesToTree().bytesToAtoms(bytes);
		assertEquals(2, read.getAtoms().size());
		IAtom readContainer = read.getAtom(CONTAINER);
		assertNotNull(readContainer);
		assertEquals(3, readContainer.getAtoms().size());
		// Given a payload prefix, the lookup picks the uuid box whose data starts with 9, 8;
		// without one the first uuid box is found.
		assertArrayEquals(new byte[] { 9, 8, 7 }, readContainer.getAtom("uuid", new byte[] { 9, 8 }).getData());
		assertArrayEquals(new byte[] { 1, 2, 3, 4, 5 }, readContainer.getAtom("uuid").getData());
		assertNull(readContainer.getAtom("uuid", new byte[] { 9, 9 }));
		// A null payload is written and read back as an empty one.
		assertEquals(0, readContainer.getAtom("abcd").getDataLen());
		assertArrayEquals(new byte[] { 42 }, read.getAtom("wxyz").getData());

		// written again, the tree gives the same bytes
		assertArrayEquals(bytes, new AtomTreeToBytes().toBytes(read));

		// Removes only the uuid box whose data starts with 9, making the tree 8 + 3 = 11 bytes
		// shorter.
		readContainer.removeAtom("uuid", new byte[] { 9 });
		assertEquals(2, readContainer.getAtoms().size());
		assertEquals(bytes.length - 11, new AtomTreeToBytes().toBytes(read).length);
	}

	/**
	 * A single box is read on its own; a box whose size runs past the end of the bytes, or is
	 * smaller than a header, ends the read.
	 */
	@Test
	public void singleBoxAndBadSizes()
	{
		IAtom one = leaf("wxyz", new byte[] { 5, 6 });
		byte[] bytes = new AtomTreeToBytes().toBytes(one);
		IAtom read = new AtomBytesToTree().bytesToAtom(bytes);
		assertEquals("wxyz", read.getId());
		assertArrayEquals(new byte[] { 5, 6 }, read.getData());

		// One byte short, so the size runs past the end of the bytes.
		byte[] cut = new byte[bytes.length - 1];
		System.arraycopy(bytes, 0, cut, 0, cut.length);
		assertNull(new AtomBytesToTree().bytesToAtom(cut));
		assertEquals(0, new AtomBytesToTree().bytesToAtoms(cut).getAtoms().size());

		byte[] two = new byte[bytes.length * 2];
		System.arraycopy(bytes, 0, two, 0, bytes.length);
		System.arraycopy(bytes, 0, two, bytes.length, bytes.length);
		// Byte 3 is the low byte of the big-endian size; 4 is below the 8-byte header, so reading
		// stops after the first box.
		two[bytes.length + 3] = 4; // second box says it is 4 bytes long
		IAtom tree = new AtomBytesToTree().bytesToAtoms(two);
		assertEquals(1, tree.getAtoms().size());
		assertSame(tree.getAtom("wxyz"), tree.getAtoms().get(0));
	}
}
