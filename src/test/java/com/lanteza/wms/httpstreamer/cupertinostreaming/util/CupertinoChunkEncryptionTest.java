package com.lanteza.wms.httpstreamer.cupertinostreaming.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamingCupertinoBlock;

import java.util.List;

import org.junit.Test;

/**
 * AES chunk encryption of Cupertino chunks (stored file chunks are encrypted this way once filled).
 */
public class CupertinoChunkEncryptionTest
{
	static LiveStreamPacketizerCupertinoChunk chunk()
	{
		// Two blocks of 188 + 4 = 192 bytes, the second shorter than a TS packet, so each block's
		// bounds matter apart from the total.
		LiveStreamPacketizerCupertinoChunk chunk = new LiveStreamPacketizerCupertinoChunk(5);
		byte[] ts = new byte[188];
		ts[0] = 0x47;
		chunk.addBlock(ts, 0, ts.length);
		chunk.addBlock(new byte[]{0x47, 1, 2, 3}, 0, 4);
		return chunk;
	}

	@Test
	public void chunkWithoutKeyStaysClear()
	{
		LiveStreamPacketizerCupertinoChunk chunk = chunk();
		List<LiveStreamingCupertinoBlock> blocks = chunk.getBlockList();
		// Without encryption info the block list is not even replaced.
		LiveStreamPacketizerCupertinoUtils.encryptChunk(chunk, null);
		assertSame(blocks, chunk.getBlockList());
	}

	@Test
	public void chunkIsNotGarbledWhenTheCipherCannotBeHad()
	{
		// the cipher's names are among the code's hidden strings, so no cipher is had: the chunk
		// must then go out as it was, block for block
		byte[] key = new byte[CupertinoEncInfo.ENCKEYBYTELENGTH];
		for (int i = 0; i < key.length; i++)
			key[i] = (byte)i;
		CupertinoEncInfo encInfo = new CupertinoEncInfo("000102030405060708090a0b0c0d0e0f", key, "http://localhost/key");

		LiveStreamPacketizerCupertinoChunk chunk = chunk();
		List<LiveStreamingCupertinoBlock> blocks = chunk.getBlockList();
		LiveStreamPacketizerCupertinoUtils.encryptChunk(chunk, encInfo);

		// The same list object, count, size and bytes: nothing is partly rewritten.
		assertSame(blocks, chunk.getBlockList());
		assertEquals(2, chunk.getBlockCount());
		assertEquals(192, chunk.getSize());
		LiveStreamingCupertinoBlock last = chunk.getBlockList().get(1);
		byte[] lastBytes = new byte[last.getLen()];
		System.arraycopy(last.getBuffer(), last.getOffset(), lastBytes, 0, last.getLen());
		assertArrayEquals(new byte[]{0x47, 1, 2, 3}, lastBytes);
	}
}
