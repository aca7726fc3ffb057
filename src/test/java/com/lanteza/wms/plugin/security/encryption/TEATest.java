package com.lanteza.wms.plugin.security.encryption;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class TEATest
{
	/**
	 * The published TEA vector: the all-zero block under the all-zero key encrypts to 41ea3a0a 94baa940,
	 * so decrypting it gives the zero block (no text once its zero padding is dropped).
	 */
	@Test
	public void publishedVectorDecryptsToZeroBlock()
	{
		assertEquals("", TEA.decrypt("41ea3a0a94baa940", ""));
		// Upper-case hex decrypts the same.
		assertEquals("", TEA.decrypt("41EA3A0A94BAA940", ""));
	}

	/**
	 * A secret as the media stream receiver reads it: encrypted text decrypts with the same key only.
	 */
	@Test
	public void roundTripAcrossBlocks()
	{
		String secret = "receiver-secret-key";
		String text = "stream secret of more than one block";
		String cipher = TEA.encrypt(text, secret);
		// Text is padded to whole 8-byte blocks, 16 hex digits each.
		assertEquals(0, cipher.length() % 16);
		assertEquals(text, TEA.decrypt(cipher, secret));
		assertFalse(text.equals(TEA.decrypt(cipher, "another-key")));
	}

	@Test
	public void cipherTextNotWholeBlocksIsRefused()
	{
		// 12 hex digits are 6 bytes, not a whole block; no input at all is refused too.
		assertNull(TEA.decrypt("41ea3a0a94ba", ""));
		assertNull(TEA.decrypt("", ""));
	}
}
