/*
 * Encrypts strings to hex and back with TEA. encrypt pads the UTF-8 text with zero bytes to a
 * multiple of 8, encrypts each 8-byte block on its own with the key from toKey, and hex-encodes
 * the result. decrypt parses the hex, decrypts each block in place, and strips trailing zero bytes
 * before decoding UTF-8.
 */
package com.lanteza.wms.plugin.security.encryption;

import com.lanteza.util.BufferUtils;

import java.nio.charset.StandardCharsets;

/**
 * The Tiny Encryption Algorithm (64 bit blocks, 128 bit key, 32 cycles). Strings are encrypted as UTF-8
 * padded with zero bytes to whole blocks and carried as hex; the key is the first 16 UTF-8 bytes of the
 * secret (zero padded).
 */
public class TEA
{
	private static final int DELTA = 0x9E3779B9;
	private static final int CYCLES = 32;

	private static int[] toKey(String secret)
	{
		// Secrets longer than 16 bytes are cut at 16; shorter ones are padded with zeros.
		byte[] keyBytes = new byte[16];
		byte[] secretBytes = secret.getBytes(StandardCharsets.UTF_8);
		System.arraycopy(secretBytes, 0, keyBytes, 0, Math.min(secretBytes.length, keyBytes.length));
		int[] key = new int[4];
		for (int i = 0; i < 4; i++)
			key[i] = getInt(keyBytes, i * 4);
		return key;
	}

	/**
	 * Reads four bytes in big-endian order.
	 */
	private static int getInt(byte[] b, int off)
	{
		return ((b[off] & 0xFF) << 24) | ((b[off + 1] & 0xFF) << 16) | ((b[off + 2] & 0xFF) << 8) | (b[off + 3] & 0xFF);
	}

	private static void putInt(byte[] b, int off, int v)
	{
		b[off] = (byte)(v >>> 24);
		b[off + 1] = (byte)(v >>> 16);
		b[off + 2] = (byte)(v >>> 8);
		b[off + 3] = (byte)v;
	}

	private static void encryptBlock(byte[] data, int off, int[] key)
	{
		int v0 = getInt(data, off);
		int v1 = getInt(data, off + 4);
		// Each cycle adds DELTA to sum before mixing; int arithmetic wraps on overflow.
		int sum = 0;
		for (int i = 0; i < CYCLES; i++)
		{
			sum += DELTA;
			v0 += ((v1 << 4) + key[0]) ^ (v1 + sum) ^ ((v1 >>> 5) + key[1]);
			v1 += ((v0 << 4) + key[2]) ^ (v0 + sum) ^ ((v0 >>> 5) + key[3]);
		}
		putInt(data, off, v0);
		putInt(data, off + 4, v1);
	}

	private static void decryptBlock(byte[] data, int off, int[] key)
	{
		int v0 = getInt(data, off);
		int v1 = getInt(data, off + 4);
		// Starts from the sum reached after all 32 encryption cycles (with wrapping) and undoes
		// the rounds in reverse order.
		int sum = DELTA * CYCLES;
		for (int i = 0; i < CYCLES; i++)
		{
			v1 -= ((v0 << 4) + key[2]) ^ (v0 + sum) ^ ((v0 >>> 5) + key[3]);
			v0 -= ((v1 << 4) + key[0]) ^ (v1 + sum) ^ ((v1 >>> 5) + key[1]);
			sum -= DELTA;
		}
		putInt(data, off, v0);
		putInt(data, off + 4, v1);
	}

	public static String encrypt(String plainText, String secret)
	{
		byte[] plain = plainText.getBytes(StandardCharsets.UTF_8);
		// Rounds up to whole 8-byte blocks: 10 bytes become 16 and 8 stay 8. Empty text gives an
		// empty array and an empty hex string.
		byte[] data = new byte[((plain.length + 7) / 8) * 8];
		System.arraycopy(plain, 0, data, 0, plain.length);
		int[] key = toKey(secret);
		for (int off = 0; off < data.length; off += 8)
			encryptBlock(data, off, key);
		return BufferUtils.encodeHexString(data);
	}

	/**
	 * Decrypts hex encoded cipher text; null when it is not whole blocks of hex.
	 */
	public static String decrypt(String cipherText, String secret)
	{
		String hex = cipherText.trim();
		// Each 8-byte block is 16 hex characters, so any other length, including empty, gives
		// null. Characters are not checked here; Integer.parseInt throws on a non-hex pair.
		if (hex.length() == 0 || hex.length() % 16 != 0)
			return null;

		byte[] data = new byte[hex.length() / 2];
		for (int i = 0; i < data.length; i++)
			data[i] = (byte)Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);

		int[] key = toKey(secret);
		for (int off = 0; off < data.length; off += 8)
			decryptBlock(data, off, key);

		int len = data.length;
		// Removes the zero padding; any zero bytes at the end of the original text are removed
		// with it.
		while (len > 0 && data[len - 1] == 0)
			len--;
		return new String(data, 0, len, StandardCharsets.UTF_8);
	}
}
