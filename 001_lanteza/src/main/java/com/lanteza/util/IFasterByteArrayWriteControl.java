package com.lanteza.util;

/**
 * A stream that is told where the messages of a stream source begin and end.
 */
public interface IFasterByteArrayWriteControl
{
	/**
	 * isStart tells whether a message of source src begins or ends.
	 */
	public void writeControl(int src, boolean isStart, int controlType, Object data);
}
