/*
 * Growable in-memory byte array with a movable write position, so a size field can be written
 * first and patched once the data after it is known. Writes overwrite bytes at the position and
 * enlarge the array when needed, and toArray returns the bytes up to the current position.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.util;

import com.lanteza.util.BufferUtils;

public class SanJoseRandomAccessBuffer
{
	public static int EXTENDSIZE = 5120;
	
	byte[] buffer = null;
	int position = 0;

	public SanJoseRandomAccessBuffer()
	{
		buffer = new byte[EXTENDSIZE << 1];
	}
	
	public SanJoseRandomAccessBuffer(int maxSize)
	{
		buffer = new byte[maxSize];
	}
	
	// grows the buffer when the write would pass its end
	private final void ensureCapacity(int minCapacity, int dataLen)
	{
		int oldCapacity = buffer.length;
		int newCapacity = minCapacity + dataLen;

		if (newCapacity > oldCapacity)
		{
			// Rounds up past the next multiple of EXTENDSIZE: with 10240 bytes held, position
			// 10000 plus 500 bytes needs 10500, giving (2+1)*5120 = 15360.
			int extendSize = ((newCapacity / EXTENDSIZE) + 1) * EXTENDSIZE;

			byte oldBuffer[] = buffer;
			buffer = new byte[extendSize];
			System.arraycopy(oldBuffer, 0, buffer, 0, oldBuffer.length);
		}
	}

	public void write(byte[] byteBuffer, int offset, int len)
	{
		ensureCapacity(position, len);
		System.arraycopy(byteBuffer, offset, buffer, position, len);
		position += len;
	}
	
	public void write(int b)
	{
		ensureCapacity(position, 1);
		buffer[position] = (byte)(b & 0xFF);
		position += 1;
	}
	
	public void write(byte[] byteBuffer)
	{
		write(byteBuffer, 0, byteBuffer.length);
	}
	
	public void seek(long pos)
	{
		// Seeking back and then calling toArray drops every byte past the new position.
		position = (int)pos;
	}
	public long getFilePointer()
	{
		return (long)position;
	}
	
	public void close()
	{
	}
	
	public byte[] toArray()
	{
		// the buffer is exactly filled, so it can be returned as is
		if (position == buffer.length)
		{
			return buffer;
		}

		// this copy needs to be fixed size of position
		byte[] copyBuffer = new byte[position];
		System.arraycopy(buffer, 0, copyBuffer, 0, copyBuffer.length);
		
		return copyBuffer;
	}
	
	/* called to update the size of the atom */
	public void writeAtomSize(long atomStartLoc)
	{
		// Writes a four-byte size covering atomStartLoc up to the current position, then returns
		// to the end; an atom starting at 100 with the pointer at 140 gets 40 written into bytes
		// 100 to 103.
		try
		{
			long atomEndLoc = this.getFilePointer();
			long atomSize = atomEndLoc - atomStartLoc;
			byte atomSizeBuffer[] = new byte[4];
			BufferUtils.longToByteArray(atomSize, atomSizeBuffer, 0, 4);
			this.seek(atomStartLoc);
			this.write(atomSizeBuffer);
			this.seek(atomEndLoc);
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		
		return;
	}
}
