package com.lanteza.io;

/**
 * The answer to a range request: the bytes received (header first), the length of the header and
 * of the content.
 */
public class HTTPByteReaderResult
{
	/**
	 * The content follows the header in buffer, starting at index headerLength.
	 */
	public byte[] buffer = null;
	public long contentLength = 0;
	public long headerLength = 0;
}
