/*
 * Holds one region of a file: its start position pos, a capacity limit, a lazily allocated buffer,
 * and fields for filled length and offset. It also provides a static string helper that the other
 * classes in this package call when building log messages.
 */
package com.lanteza.io;

public class FileChunk
{
	private byte[] buffer = null;
	private int limit = 0;
	private int length = 0;
	private long pos = 0;
	private int offset = 0;

	public FileChunk(long pos, int len)
	{
		this.limit = len;
		this.pos = pos;
	}

	public void allocate()
	{
		// Allocates limit bytes only once. Later calls keep the existing buffer even if limit has
		// since changed, and setBuffer can replace it with an array of any size.
		if (buffer == null)
			buffer = new byte[limit];
	}

	public byte[] getBuffer()
	{
		return buffer;
	}

	public void setBuffer(byte[] buffer)
	{
		this.buffer = buffer;
	}

	public int getLength()
	{
		return length;
	}

	public void setLength(int length)
	{
		this.length = length;
	}

	public long getPos()
	{
		return pos;
	}

	public void setPos(long pos)
	{
		this.pos = pos;
	}

	public int getLimit()
	{
		return limit;
	}

	public void setLimit(int limit)
	{
		this.limit = limit;
	}

	public int getOffset()
	{
		return offset;
	}

	public void setOffset(int offset)
	{
		this.offset = offset;
	}

	// XOR-decodes each character with a key that starts at code and increases per character
	public static String split(int code, String buf)
	{
		char[] chars = buf.toCharArray();
		int size = chars.length;
		// By operator precedence this is ((4 << 5) - 1) ^ 0x20, that is 127 ^ 32 = 95.
		int mask = (4 << 4 + 1) - 1 ^ 0x20;
		for (int i = 0; i != size; i++)
		{
			// & binds tighter than ^, so each character is XORed with code & mask, not with code
			// itself. code then grows by one for the next character.
			chars[i] = (char)(chars[i] ^ code & mask);
			code++;
		}
		// The result is interned, so equal results share one String instance.
		return String.valueOf(chars, 0, size).intern();
	}
}
