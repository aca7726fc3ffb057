package com.lanteza.util;

import com.lanteza.wms.request.IRTMPEncrypt;

import java.io.IOException;
import java.util.List;

import org.apache.mina.common.ByteBuffer;

/**
 * An output stream that keeps what is written as a list of byte buffers, handed to MINA as they are.
 */
public interface IFasterByteArrayOutputStream
{
	public void write(byte[] b) throws IOException;

	public void write(byte[] b, int off, int len) throws IOException;

	public int size();

	public void reset();

	/**
	 * A copy of all bytes in one array; getBuffers wraps the blocks instead of copying them.
	 */
	public byte[] toByteArray();

	public ByteBuffer toByteBuffer();

	public List<ByteBuffer> getBuffers();

	/**
	 * Encrypts what was written, in place; with skipHeaderByte the first byte (the header byte of
	 * a tunneled response) stays as it is.
	 */
	public void encrypt(IRTMPEncrypt encrypt, boolean skipHeaderByte);
}
