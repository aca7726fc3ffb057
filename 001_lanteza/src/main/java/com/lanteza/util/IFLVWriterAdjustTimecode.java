/*
 * Hook that takes a data buffer, its type byte and a timecode, and returns a buffer.
 */
package com.lanteza.util;

import java.nio.ByteBuffer;

public interface IFLVWriterAdjustTimecode
{
	public ByteBuffer adjustDataTimecode(ByteBuffer data, byte type, long timecode);
}
