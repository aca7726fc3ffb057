/*
 * Keeps the RC4 permutation and its two indices as state between calls, so successive encrypt
 * calls continue one keystream; setKey rebuilds the permutation and resets both indices.
 */
package com.lanteza.wms.request;

/**
 * The RC4 stream cipher. Encryption and decryption are the same operation.
 */
public class RC4 implements IRTMPEncrypt
{
	private int[] state = new int[256];
	private int x = 0;
	private int y = 0;

	public void setKey(byte[] key, int offset, int len)
	{
		for (int i = 0; i < 256; i++)
			state[i] = i;

		int j = 0;
		for (int i = 0; i < 256; i++)
		{
			j = (j + state[i] + (key[offset + (i % len)] & 0xFF)) & 0xFF;
			int tmp = state[i];
			state[i] = state[j];
			state[j] = tmp;
		}
		x = 0;
		y = 0;
	}

	/**
	 * Each byte consumes one keystream byte, so two ends stay aligned only while they run the same
	 * number of bytes through their ciphers.
	 */
	public void encrypt(byte[] data, int offset, int len)
	{
		for (int i = offset; i < offset + len; i++)
		{
			x = (x + 1) & 0xFF;
			y = (y + state[x]) & 0xFF;
			int tmp = state[x];
			state[x] = state[y];
			state[y] = tmp;
			data[i] ^= (byte)state[(state[x] + state[y]) & 0xFF];
		}
	}
}
