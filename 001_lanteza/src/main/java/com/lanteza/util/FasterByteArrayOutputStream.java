package com.lanteza.util;

import com.lanteza.wms.request.IRTMPEncrypt;

import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * An output stream that collects what is written in blocks, never copying what it holds already,
 * and that can take byte arrays by reference.
 */
public class FasterByteArrayOutputStream extends OutputStream implements IFasterByteArrayOutputStream, IFasterByteArrayWriteReference
{
	private int blockSize = 8192;
	private List<ByteBuffer> blocks = new ArrayList<ByteBuffer>();
	private ByteBuffer current = null;
	private int size = 0;
	/**
	 * Keyed by identity, because ByteBuffer.equals compares the remaining bytes, so two blocks
	 * with equal content would collide.
	 */
	private Map<ByteBuffer, Boolean> referenceBlocks = new IdentityHashMap<ByteBuffer, Boolean>();

	public FasterByteArrayOutputStream()
	{
	}

	public FasterByteArrayOutputStream(int blockSize)
	{
		// At least 1, so write(int) always gets a block with room for a byte.
		this.blockSize = Math.max(1, blockSize);
	}

	public void write(int b)
	{
		if (current == null || !current.hasRemaining())
			newBlock(blockSize);
		current.put((byte)b);
		size++;
	}

	public void write(byte[] b)
	{
		write(b, 0, b.length);
	}

	public void write(byte[] b, int off, int len)
	{
		while (len > 0)
		{
			if (current == null || !current.hasRemaining())
				newBlock(Math.max(blockSize, len));
			int count = Math.min(len, current.remaining());
			current.put(b, off, count);
			off += count;
			len -= count;
			size += count;
		}
	}

	public void write(byte[] b, int off, int len, boolean useReference)
	{
		if (!useReference)
		{
			write(b, off, len);
			return;
		}
		if (len <= 0)
			return;
		// a full block of its own: later writes go to a new block
		ByteBuffer block = ByteBuffer.wrap(b, off, len).slice();
		// A block's position is how much it holds; readable(), encrypt() and toByteArray() read up
		// to it.
		block.position(len);
		blocks.add(block);
		referenceBlocks.put(block, Boolean.TRUE);
		current = null;
		size += len;
	}

	private void newBlock(int capacity)
	{
		current = ByteBuffer.allocate(capacity);
		blocks.add(current);
	}

	public int size()
	{
		return size;
	}

	public void reset()
	{
		blocks = new ArrayList<ByteBuffer>();
		referenceBlocks.clear();
		current = null;
		size = 0;
	}

	/**
	 * The blocks, each ready to be read, as MINA buffers over the same bytes.
	 */
	public List<org.apache.mina.common.ByteBuffer> getBuffers()
	{
		List<org.apache.mina.common.ByteBuffer> ret = new ArrayList<org.apache.mina.common.ByteBuffer>(blocks.size());
		for (ByteBuffer block : blocks)
			ret.add(org.apache.mina.common.ByteBuffer.wrap(readable(block)));
		return ret;
	}

	/**
	 * A view from 0 to the write position; the block's own position is left alone, so later writes
	 * go on where they stopped.
	 */
	private static ByteBuffer readable(ByteBuffer block)
	{
		ByteBuffer buffer = block.duplicate();
		int end = buffer.position();
		buffer.position(0);
		buffer.limit(end);
		return buffer;
	}

	/**
	 * Encrypts the blocks in place; a block taken by reference is copied first, so that the bytes
	 * of the caller stay as they are.
	 */
	public void encrypt(IRTMPEncrypt encrypt, boolean skipHeaderByte)
	{
		int skip = skipHeaderByte ? 1 : 0;
		for (int i = 0; i < blocks.size(); i++)
		{
			ByteBuffer block = blocks.get(i);
			int len = block.position();
			// The copy replaces the block in the list, and the block leaves referenceBlocks, so a
			// second encrypt() works on the copy.
			if (referenceBlocks.remove(block) != null)
			{
				ByteBuffer copy = ByteBuffer.allocate(len);
				copy.put(readable(block));
				blocks.set(i, copy);
				block = copy;
			}
			// skip stays 1 until a block with a byte is reached, so only the first byte of the
			// whole stream is left as it is.
			int start = Math.min(skip, len);
			skip -= start;
			if (len > start)
				encrypt.encrypt(block.array(), block.arrayOffset() + start, len - start);
		}
	}

	public byte[] toByteArray()
	{
		// size counts every byte in every block, so the array is filled exactly.
		byte[] ret = new byte[size];
		int pos = 0;
		for (ByteBuffer block : blocks)
		{
			ByteBuffer buffer = readable(block);
			int len = buffer.remaining();
			buffer.get(ret, pos, len);
			pos += len;
		}
		return ret;
	}

	public org.apache.mina.common.ByteBuffer toByteBuffer()
	{
		return org.apache.mina.common.ByteBuffer.wrap(toByteArray());
	}
}
