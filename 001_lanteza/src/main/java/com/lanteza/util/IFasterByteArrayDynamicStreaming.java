package com.lanteza.util;

import java.util.List;

import org.apache.mina.common.ByteBuffer;

/**
 * A stream whose content is sent with blocks before and after it.
 */
public interface IFasterByteArrayDynamicStreaming
{
	/**
	 * Blocks placed ahead of the content; getAfterBlocks gives those after it.
	 */
	public List<ByteBuffer> getBeforeBlocks();

	public List<ByteBuffer> getAfterBlocks();
}
