package com.lanteza.util;

import java.io.IOException;

/**
 * A stream that can take a byte array by reference, without copying it.
 */
public interface IFasterByteArrayWriteReference
{
	/**
	 * Writes len bytes from off; with useReference the bytes are not copied, so the caller must not
	 * change them afterwards.
	 */
	public void write(byte[] b, int off, int len, boolean useReference) throws IOException;
}
