/*
 * Checks the RC4 cipher against known key, plaintext and ciphertext triples. It also checks that
 * encryption works in place over only the given range, that the keystream carries on from one call
 * to the next, and that setKey starts it over.
 */
package com.lanteza.wms.request;

import static org.junit.Assert.assertArrayEquals;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class RC4Test
{
	/**
	 * Two hex digits per byte, in either case; a trailing odd digit is dropped by the integer
	 * division.
	 */
	private static byte[] hex(String s)
	{
		byte[] ret = new byte[s.length() / 2];
		for (int i = 0; i < ret.length; i++)
			ret[i] = (byte)Integer.parseInt(s.substring(i * 2, i * 2 + 2), 16);
		return ret;
	}

	/**
	 * A fresh cipher for each call, run over a copy so the caller's array is left as it was.
	 */
	private static byte[] encrypt(String key, byte[] data)
	{
		byte[] keyBytes = key.getBytes(StandardCharsets.US_ASCII);
		RC4 rc4 = new RC4();
		rc4.setKey(keyBytes, 0, keyBytes.length);
		byte[] out = data.clone();
		rc4.encrypt(out, 0, out.length);
		return out;
	}

	@Test
	public void knownVectors()
	{
		assertArrayEquals(hex("BBF316E8D940AF0AD3"), encrypt("Key", "Plaintext".getBytes(StandardCharsets.US_ASCII)));
		assertArrayEquals(hex("1021BF0420"), encrypt("Wiki", "pedia".getBytes(StandardCharsets.US_ASCII)));
		assertArrayEquals(hex("459448701A190F4FA514250A38D4"), encrypt("Secret", "Attack at dawn".getBytes(StandardCharsets.US_ASCII)));
	}

	@Test
	public void decryptsWhatItEncryptedAndKeepsItsStateAcrossCalls()
	{
		byte[] plain = "Attack at dawn".getBytes(StandardCharsets.US_ASCII);
		byte[] cipher = encrypt("Secret", plain);

		// the key is taken from within a larger array, the data is decrypted in two pieces
		byte[] keyArea = "xxSecretyy".getBytes(StandardCharsets.US_ASCII);
		// Encrypting the ciphertext again under the same key gives the plaintext; two calls of 5
		// and 9 bytes must match one call over all 14, and the two zero bytes on each side must
		// stay zero.
		RC4 rc4 = new RC4();
		rc4.setKey(keyArea, 2, 6);
		byte[] buffer = new byte[cipher.length + 4];
		System.arraycopy(cipher, 0, buffer, 2, cipher.length);
		rc4.encrypt(buffer, 2, 5);
		rc4.encrypt(buffer, 7, cipher.length - 5);

		byte[] expected = new byte[buffer.length];
		System.arraycopy(plain, 0, expected, 2, plain.length);
		assertArrayEquals("only the given range changes", expected, buffer);
	}

	@Test
	public void setKeyStartsTheKeystreamAgain()
	{
		byte[] key = "Key".getBytes(StandardCharsets.US_ASCII);
		RC4 rc4 = new RC4();
		rc4.setKey(key, 0, key.length);
		// Uses up the first 100 keystream bytes before the key is set again.
		rc4.encrypt(new byte[100], 0, 100);
		rc4.setKey(key, 0, key.length);
		byte[] data = "Plaintext".getBytes(StandardCharsets.US_ASCII);
		rc4.encrypt(data, 0, data.length);
		assertArrayEquals(hex("BBF316E8D940AF0AD3"), data);
	}
}
