/*
 * Abstract byte buffer in the manner of MINA 1.0.10's: the static factories go through one shared
 * allocator, subclasses supply the storage and the primitive get and put methods, and the base
 * class builds the string, length-prefixed, serialized-object and fill helpers on top of them.
 * Those helpers narrow the limit or move the position for a moment and put both back in finally
 * blocks. Beyond MINA's class, each buffer can carry one extra object, and every allocate and wrap
 * clears it to null.
 */
package org.apache.mina.common;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.OutputStream;
import java.nio.BufferOverflowException;
import java.nio.BufferUnderflowException;
import java.nio.ByteOrder;
import java.nio.CharBuffer;
import java.nio.DoubleBuffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.LongBuffer;
import java.nio.ShortBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CoderResult;

import org.apache.mina.common.support.ByteBufferHexDumper;

/**
 * Stand-in for the server maker's patched MINA buffer (MINA 1.0.10's ByteBuffer plus an extra
 * object a buffer can carry). It declares every member of MINA 1.0.10's ByteBuffer with the same
 * signature and modifiers, so the buffers of the MINA jar extend it. The extra is set by the RTMP
 * response encoder and the server handler to a FastMinaMessage: the socket transport then writes
 * the message's buffers in place of the buffer that carries it (see SocketFilterChain).
 */
@SuppressWarnings("rawtypes")
public abstract class ByteBuffer implements Comparable
{
	private static ByteBufferAllocator allocator = new PooledByteBufferAllocator();
	private static boolean useDirectBuffers = true;

	/**
	 * Exists only here and not in MINA 1.0.10's ByteBuffer; a ByteBufferProxy leaves its own copy
	 * unused, because getExtra and setExtra pass through to the proxied buffer.
	 */
	private Object extra = null;

	public static ByteBufferAllocator getAllocator()
	{
		return allocator;
	}

	public static void setAllocator(ByteBufferAllocator newAllocator)
	{
		if (newAllocator == null)
			throw new NullPointerException("allocator");
		ByteBufferAllocator oldAllocator = allocator;
		allocator = newAllocator;
		if (oldAllocator != null)
			oldAllocator.dispose();
	}

	public static boolean isUseDirectBuffers()
	{
		return useDirectBuffers;
	}

	public static void setUseDirectBuffers(boolean useDirectBuffers)
	{
		ByteBuffer.useDirectBuffers = useDirectBuffers;
	}

	public static ByteBuffer allocate(int capacity)
	{
		return allocate(capacity, useDirectBuffers);
	}

	public static ByteBuffer allocate(int capacity, boolean direct)
	{
		ByteBuffer buffer = allocator.allocate(capacity, direct);
		// MINA's allocate hands back the allocator's buffer untouched. Clearing the extra here
		// means a buffer object that the allocator hands out again never brings along an extra set
		// during an earlier use.
		buffer.extra = null;
		return buffer;
	}

	public static ByteBuffer wrap(java.nio.ByteBuffer nioBuffer)
	{
		ByteBuffer buffer = allocator.wrap(nioBuffer);
		// Clears the extra in the same way for wrapped buffers; both byte-array wrap overloads
		// pass through this method, so they get it too.
		buffer.extra = null;
		return buffer;
	}

	public static ByteBuffer wrap(byte[] byteArray)
	{
		return wrap(java.nio.ByteBuffer.wrap(byteArray));
	}

	public static ByteBuffer wrap(byte[] byteArray, int offset, int length)
	{
		return wrap(java.nio.ByteBuffer.wrap(byteArray, offset, length));
	}

	protected ByteBuffer()
	{
	}

	/**
	 * The extra object this buffer carries (a FastMinaMessage for the socket transport), null if none.
	 * A proxy buffer carries the extra of the buffer it stands for.
	 */
	public Object getExtra()
	{
		if (this instanceof ByteBufferProxy)
			return ((ByteBufferProxy)this).buf.getExtra();
		return extra;
	}

	public void setExtra(Object extra)
	{
		if (this instanceof ByteBufferProxy)
			((ByteBufferProxy)this).buf.setExtra(extra);
		else
			this.extra = extra;
	}

	public abstract void acquire();

	public abstract void release();

	public abstract java.nio.ByteBuffer buf();

	public abstract boolean isDirect();

	public abstract boolean isReadOnly();

	public abstract int capacity();

	public abstract ByteBuffer capacity(int newCapacity);

	public abstract boolean isAutoExpand();

	public abstract ByteBuffer setAutoExpand(boolean autoExpand);

	public ByteBuffer expand(int expectedRemaining)
	{
		return expand(position(), expectedRemaining);
	}

	public abstract ByteBuffer expand(int pos, int expectedRemaining);

	public abstract boolean isPooled();

	public abstract void setPooled(boolean pooled);

	public abstract int position();

	public abstract ByteBuffer position(int newPosition);

	public abstract int limit();

	public abstract ByteBuffer limit(int newLimit);

	public abstract ByteBuffer mark();

	public abstract int markValue();

	public abstract ByteBuffer reset();

	public abstract ByteBuffer clear();

	public ByteBuffer sweep()
	{
		clear();
		return fillAndReset(remaining());
	}

	public ByteBuffer sweep(byte value)
	{
		clear();
		return fillAndReset(value, remaining());
	}

	public abstract ByteBuffer flip();

	public abstract ByteBuffer rewind();

	public int remaining()
	{
		return limit() - position();
	}

	public boolean hasRemaining()
	{
		return remaining() > 0;
	}

	public abstract ByteBuffer duplicate();

	public abstract ByteBuffer slice();

	public abstract ByteBuffer asReadOnlyBuffer();

	public abstract byte[] array();

	public abstract int arrayOffset();

	public abstract byte get();

	public short getUnsigned()
	{
		return (short)(get() & 0xff);
	}

	public abstract ByteBuffer put(byte b);

	public abstract byte get(int index);

	public short getUnsigned(int index)
	{
		return (short)(get(index) & 0xff);
	}

	public abstract ByteBuffer put(int index, byte b);

	public abstract ByteBuffer get(byte[] dst, int offset, int length);

	public ByteBuffer get(byte[] dst)
	{
		return get(dst, 0, dst.length);
	}

	public abstract ByteBuffer put(java.nio.ByteBuffer src);

	public ByteBuffer put(ByteBuffer src)
	{
		return put(src.buf());
	}

	public abstract ByteBuffer put(byte[] src, int offset, int length);

	public ByteBuffer put(byte[] src)
	{
		return put(src, 0, src.length);
	}

	public abstract ByteBuffer compact();

	public String toString()
	{
		StringBuffer text = new StringBuffer();
		text.append(isDirect() ? "DirectBuffer" : "HeapBuffer");
		text.append("[pos=").append(position());
		text.append(" lim=").append(limit());
		text.append(" cap=").append(capacity());
		text.append(": ").append(getHexDump()).append(']');
		return text.toString();
	}

	public int hashCode()
	{
		int hash = 1;
		int start = position();
		for (int i = limit() - 1; i >= start; i--)
			hash = 31 * hash + get(i);
		return hash;
	}

	public boolean equals(Object o)
	{
		if (!(o instanceof ByteBuffer))
			return false;
		ByteBuffer that = (ByteBuffer)o;
		if (remaining() != that.remaining())
			return false;
		int start = position();
		for (int i = limit() - 1, j = that.limit() - 1; i >= start; i--, j--)
		{
			if (get(i) != that.get(j))
				return false;
		}
		return true;
	}

	public int compareTo(Object o)
	{
		ByteBuffer that = (ByteBuffer)o;
		int n = position() + Math.min(remaining(), that.remaining());
		for (int i = position(), j = that.position(); i < n; i++, j++)
		{
			byte v1 = get(i);
			byte v2 = that.get(j);
			if (v1 != v2)
				return v1 < v2 ? -1 : 1;
		}
		return remaining() - that.remaining();
	}

	public abstract ByteOrder order();

	public abstract ByteBuffer order(ByteOrder bo);

	public abstract char getChar();

	public abstract ByteBuffer putChar(char value);

	public abstract char getChar(int index);

	public abstract ByteBuffer putChar(int index, char value);

	public abstract CharBuffer asCharBuffer();

	public abstract short getShort();

	public int getUnsignedShort()
	{
		return getShort() & 0xffff;
	}

	public abstract ByteBuffer putShort(short value);

	public abstract short getShort(int index);

	public int getUnsignedShort(int index)
	{
		return getShort(index) & 0xffff;
	}

	public abstract ByteBuffer putShort(int index, short value);

	public abstract ShortBuffer asShortBuffer();

	public abstract int getInt();

	public long getUnsignedInt()
	{
		return getInt() & 0xffffffffL;
	}

	public abstract ByteBuffer putInt(int value);

	public abstract int getInt(int index);

	public long getUnsignedInt(int index)
	{
		return getInt(index) & 0xffffffffL;
	}

	public abstract ByteBuffer putInt(int index, int value);

	public abstract IntBuffer asIntBuffer();

	public abstract long getLong();

	public abstract ByteBuffer putLong(long value);

	public abstract long getLong(int index);

	public abstract ByteBuffer putLong(int index, long value);

	public abstract LongBuffer asLongBuffer();

	public abstract float getFloat();

	public abstract ByteBuffer putFloat(float value);

	public abstract float getFloat(int index);

	public abstract ByteBuffer putFloat(int index, float value);

	public abstract FloatBuffer asFloatBuffer();

	public abstract double getDouble();

	public abstract ByteBuffer putDouble(double value);

	public abstract double getDouble(int index);

	public abstract ByteBuffer putDouble(int index, double value);

	public abstract DoubleBuffer asDoubleBuffer();

	/**
	 * An input stream that reads the remaining bytes of this buffer.
	 */
	public InputStream asInputStream()
	{
		return new BufferInputStream(this);
	}

	/**
	 * An output stream that puts the bytes written to it into this buffer.
	 */
	public OutputStream asOutputStream()
	{
		return new BufferOutputStream(this);
	}

	public String getHexDump()
	{
		return ByteBufferHexDumper.getHexdump(this);
	}

	/**
	 * Reads a string that ends with NUL (or at the limit) and moves past the NUL.
	 */
	public String getString(CharsetDecoder decoder) throws CharacterCodingException
	{
		if (!hasRemaining())
			return "";

		boolean utf16 = isUTF16(decoder.charset().name());
		int oldPos = position();
		int oldLimit = limit();
		int end = -1;
		int newPos = oldLimit;
		int step = utf16 ? 2 : 1;
		for (int i = oldPos; i + step <= oldLimit; i += step)
		{
			if (get(i) == 0 && (!utf16 || get(i + 1) == 0))
			{
				end = i;
				newPos = i + step;
				break;
			}
		}
		if (end < 0)
			end = utf16 ? oldLimit - ((oldLimit - oldPos) % 2) : oldLimit;

		return decodeString(decoder, oldPos, end, oldLimit, newPos);
	}

	/**
	 * Reads a string from a field of fieldSize bytes: the string ends with NUL or at the end of
	 * the field; the position moves to the end of the field.
	 */
	public String getString(int fieldSize, CharsetDecoder decoder) throws CharacterCodingException
	{
		checkFieldSize(fieldSize);
		if (fieldSize == 0)
			return "";
		if (remaining() < fieldSize)
			throw new BufferUnderflowException();

		boolean utf16 = isUTF16(decoder.charset().name());
		if (utf16 && (fieldSize & 1) != 0)
			throw new IllegalArgumentException("fieldSize is not even.");

		int oldPos = position();
		int oldLimit = limit();
		int fieldEnd = oldPos + fieldSize;
		int end = fieldEnd;
		int step = utf16 ? 2 : 1;
		for (int i = oldPos; i + step <= fieldEnd; i += step)
		{
			if (get(i) == 0 && (!utf16 || get(i + 1) == 0))
			{
				end = i;
				break;
			}
		}
		return decodeString(decoder, oldPos, end, oldLimit, fieldEnd);
	}

	public ByteBuffer putString(CharSequence val, CharsetEncoder encoder) throws CharacterCodingException
	{
		if (val.length() == 0)
			return this;
		return put(encoder.encode(CharBuffer.wrap(val)));
	}

	/**
	 * Writes a string into a field of fieldSize bytes: the string is cut where it does not fit,
	 * ends with NUL when it is shorter, and the rest of the field is zero.
	 */
	public ByteBuffer putString(CharSequence val, int fieldSize, CharsetEncoder encoder) throws CharacterCodingException
	{
		checkFieldSize(fieldSize);
		if (fieldSize == 0)
			return this;

		autoExpand(fieldSize);
		boolean utf16 = isUTF16(encoder.charset().name());
		if (utf16 && (fieldSize & 1) != 0)
			throw new IllegalArgumentException("fieldSize is not even.");

		int oldLimit = limit();
		int end = position() + fieldSize;
		if (oldLimit < end)
			throw new BufferOverflowException();

		if (val.length() > 0)
		{
			limit(end);
			encoder.reset();
			CoderResult cr;
			try
			{
				cr = encoder.encode(CharBuffer.wrap(val), buf(), true);
				if (cr.isUnderflow())
					cr = encoder.flush(buf());
			}
			finally
			{
				limit(oldLimit);
			}
			if (cr.isError())
				cr.throwException();
		}

		while (position() < end)
			put((byte)0);
		return this;
	}

	public String getPrefixedString(CharsetDecoder decoder) throws CharacterCodingException
	{
		return getPrefixedString(2, decoder);
	}

	/**
	 * Reads a string whose length in bytes comes first in prefixLength (1, 2 or 4) bytes.
	 */
	public String getPrefixedString(int prefixLength, CharsetDecoder decoder) throws CharacterCodingException
	{
		if (!prefixedDataAvailable(prefixLength))
			throw new BufferUnderflowException();

		int fieldSize = readPrefix(prefixLength);
		if (fieldSize == 0)
			return "";
		if (isUTF16(decoder.charset().name()) && (fieldSize & 1) != 0)
			throw new BufferDataException("fieldSize is not even for a UTF-16 string.");

		int oldPos = position();
		int end = oldPos + fieldSize;
		return decodeString(decoder, oldPos, end, limit(), end);
	}

	public ByteBuffer putPrefixedString(CharSequence in, CharsetEncoder encoder) throws CharacterCodingException
	{
		return putPrefixedString(in, 2, 0, encoder);
	}

	public ByteBuffer putPrefixedString(CharSequence in, int prefixLength, CharsetEncoder encoder) throws CharacterCodingException
	{
		return putPrefixedString(in, prefixLength, 0, encoder);
	}

	public ByteBuffer putPrefixedString(CharSequence in, int prefixLength, int padding, CharsetEncoder encoder) throws CharacterCodingException
	{
		return putPrefixedString(in, prefixLength, padding, (byte)0, encoder);
	}

	/**
	 * Writes a string with its length in bytes first, in prefixLength (1, 2 or 4) bytes; the
	 * string is padded with padValue to a multiple of padding (0, 1, 2 or 4) bytes.
	 */
	public ByteBuffer putPrefixedString(CharSequence val, int prefixLength, int padding, byte padValue, CharsetEncoder encoder) throws CharacterCodingException
	{
		int maxLength;
		switch (prefixLength)
		{
			case 1:
				maxLength = 255;
				break;
			case 2:
				maxLength = 65535;
				break;
			case 4:
				maxLength = Integer.MAX_VALUE;
				break;
			default:
				throw new IllegalArgumentException("prefixLength: " + prefixLength);
		}
		int padMask;
		switch (padding)
		{
			case 0:
			case 1:
				padMask = 0;
				break;
			case 2:
				padMask = 1;
				break;
			case 4:
				padMask = 3;
				break;
			default:
				throw new IllegalArgumentException("padding: " + padding);
		}

		java.nio.ByteBuffer bytes = val.length() == 0 ? java.nio.ByteBuffer.allocate(0) : encoder.encode(CharBuffer.wrap(val));
		int length = bytes.remaining();
		int paddedLength = (length + padMask) & ~padMask;
		if (paddedLength > maxLength)
			throw new IllegalArgumentException("The specified string is too long.");

		autoExpand(prefixLength + paddedLength);
		switch (prefixLength)
		{
			case 1:
				put((byte)paddedLength);
				break;
			case 2:
				putShort((short)paddedLength);
				break;
			default:
				putInt(paddedLength);
				break;
		}
		put(bytes);
		for (int i = length; i < paddedLength; i++)
			put(padValue);
		return this;
	}

	public Object getObject() throws ClassNotFoundException
	{
		return getObject(Thread.currentThread().getContextClassLoader());
	}

	/**
	 * Reads an object written by putObject: its length in 4 bytes, then its serialized form;
	 * classes are loaded through classLoader.
	 */
	public Object getObject(final ClassLoader classLoader) throws ClassNotFoundException
	{
		if (!prefixedDataAvailable(4))
			throw new BufferUnderflowException();

		int length = getInt();
		if (length <= 4)
			throw new BufferDataException("Object length should be greater than 4: " + length);

		int oldLimit = limit();
		limit(position() + length);
		try
		{
			ObjectInputStream in = new ObjectInputStream(asInputStream())
			{
				protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException
				{
					try
					{
						return Class.forName(desc.getName(), false, classLoader);
					}
					catch (ClassNotFoundException e)
					{
						return super.resolveClass(desc);
					}
				}
			};
			return in.readObject();
		}
		catch (IOException e)
		{
			throw new BufferDataException(e);
		}
		finally
		{
			limit(oldLimit);
		}
	}

	public ByteBuffer putObject(Object o)
	{
		int oldPos = position();
		skip(4);
		try
		{
			ObjectOutputStream out = new ObjectOutputStream(asOutputStream());
			out.writeObject(o);
			out.flush();
		}
		catch (IOException e)
		{
			throw new BufferDataException(e);
		}

		int newPos = position();
		position(oldPos);
		putInt(newPos - oldPos - 4);
		position(newPos);
		return this;
	}

	public boolean prefixedDataAvailable(int prefixLength)
	{
		return prefixedDataAvailable(prefixLength, Integer.MAX_VALUE);
	}

	/**
	 * Whether the data whose length comes first in prefixLength (1, 2 or 4) bytes is all in the
	 * buffer; a length below 0 or above maxDataLength is a BufferDataException.
	 */
	public boolean prefixedDataAvailable(int prefixLength, int maxDataLength)
	{
		if (remaining() < prefixLength)
			return false;

		int dataLength;
		switch (prefixLength)
		{
			case 1:
				dataLength = getUnsigned(position());
				break;
			case 2:
				dataLength = getUnsignedShort(position());
				break;
			case 4:
				dataLength = getInt(position());
				break;
			default:
				throw new IllegalArgumentException("prefixLength: " + prefixLength);
		}
		if (dataLength < 0 || dataLength > maxDataLength)
			throw new BufferDataException("dataLength: " + dataLength);
		return remaining() - prefixLength >= dataLength;
	}

	public ByteBuffer skip(int size)
	{
		autoExpand(size);
		return position(position() + size);
	}

	public ByteBuffer fill(byte value, int size)
	{
		autoExpand(size);
		for (int i = 0; i < size; i++)
			put(value);
		return this;
	}

	public ByteBuffer fillAndReset(byte value, int size)
	{
		autoExpand(size);
		int pos = position();
		try
		{
			fill(value, size);
		}
		finally
		{
			position(pos);
		}
		return this;
	}

	public ByteBuffer fill(int size)
	{
		return fill((byte)0, size);
	}

	public ByteBuffer fillAndReset(int size)
	{
		return fillAndReset((byte)0, size);
	}

	protected ByteBuffer autoExpand(int expectedRemaining)
	{
		if (isAutoExpand())
			expand(expectedRemaining);
		return this;
	}

	protected ByteBuffer autoExpand(int pos, int expectedRemaining)
	{
		if (isAutoExpand())
			expand(pos, expectedRemaining);
		return this;
	}

	private static void checkFieldSize(int fieldSize)
	{
		if (fieldSize < 0)
			throw new IllegalArgumentException("fieldSize cannot be negative: " + fieldSize);
	}

	private static boolean isUTF16(String charsetName)
	{
		return charsetName.startsWith("UTF-16");
	}

	private int readPrefix(int prefixLength)
	{
		switch (prefixLength)
		{
			case 1:
				return getUnsigned();
			case 2:
				return getUnsignedShort();
			default:
				return getInt();
		}
	}

	/**
	 * Decodes the bytes from start to end; the limit goes back to oldLimit and the position to newPos.
	 */
	private String decodeString(CharsetDecoder decoder, int start, int end, int oldLimit, int newPos) throws CharacterCodingException
	{
		if (start == end)
		{
			position(newPos);
			return "";
		}
		try
		{
			position(start);
			limit(end);
			return decoder.decode(buf()).toString();
		}
		finally
		{
			limit(oldLimit);
			position(newPos);
		}
	}

	/**
	 * Reads the remaining bytes of a buffer.
	 */
	private static class BufferInputStream extends InputStream
	{
		private ByteBuffer buffer = null;

		BufferInputStream(ByteBuffer buffer)
		{
			this.buffer = buffer;
		}

		public int available()
		{
			return buffer.remaining();
		}

		public synchronized void mark(int readLimit)
		{
			buffer.mark();
		}

		public boolean markSupported()
		{
			return true;
		}

		public int read()
		{
			return buffer.hasRemaining() ? buffer.get() & 0xff : -1;
		}

		public int read(byte[] b, int off, int len)
		{
			int remaining = buffer.remaining();
			if (remaining <= 0)
				return len == 0 ? 0 : -1;
			int count = Math.min(remaining, len);
			buffer.get(b, off, count);
			return count;
		}

		public synchronized void reset()
		{
			buffer.reset();
		}

		public long skip(long n)
		{
			if (n <= 0)
				return 0;
			int count = (int)Math.min(buffer.remaining(), n);
			buffer.skip(count);
			return count;
		}
	}

	/**
	 * Puts the bytes written to it into a buffer.
	 */
	private static class BufferOutputStream extends OutputStream
	{
		private ByteBuffer buffer = null;

		BufferOutputStream(ByteBuffer buffer)
		{
			this.buffer = buffer;
		}

		public void write(byte[] b, int off, int len)
		{
			buffer.put(b, off, len);
		}

		public void write(int b)
		{
			buffer.put((byte)b);
		}
	}
}
