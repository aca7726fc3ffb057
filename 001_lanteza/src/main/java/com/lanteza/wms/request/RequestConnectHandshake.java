package com.lanteza.wms.request;

import com.lanteza.wms.client.Client;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.math.BigInteger;
import java.security.SecureRandom;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * The RTMP handshake of the server side: the digest handshake (HMAC-SHA256 over the
 * handshake packets) and the encrypted variant (Diffie-Hellman key exchange whose shared
 * secret keys the RC4 ciphers of both directions).
 */
public class RequestConnectHandshake
{
	/**
	 * Size in bytes of one handshake packet.
	 */
	public static final int HANDSHAKE_SIZE = 1536;
	public static final int DIGEST_SIZE = 32;
	public static final int DH_KEY_SIZE = 128;

	private static final byte[] KEY_TAIL = new byte[] {
			(byte)0xD4, (byte)0xB9, (byte)0xAF, (byte)0x30, (byte)0xFA, (byte)0x18, (byte)0xB2, (byte)0xD4,
			(byte)0x7D, (byte)0x57, (byte)0xFB, (byte)0xAB, (byte)0x02, (byte)0xD6, (byte)0x37, (byte)0x79,
			(byte)0x0E, (byte)0xB3, (byte)0x53, (byte)0x2F, (byte)0x43, (byte)0xE7, (byte)0x25, (byte)0xA3,
			(byte)0x9A, (byte)0xCA, (byte)0x97, (byte)0x20, (byte)0xD6, (byte)0x9B, (byte)0x7F, (byte)0x9D };

	/** Key of the server's digests: its first 36 bytes sign the server packet, all of it keys the answer to the client. */
	public static final byte[] SERVER_KEY = concat(new byte[] {
			0x47, 0x65, 0x6E, 0x75, 0x69, 0x6E, 0x65, 0x20, 0x41, 0x64, 0x6F, 0x62,
			0x65, 0x20, 0x46, 0x6C, 0x61, 0x73, 0x68, 0x20, 0x4D, 0x65, 0x64, 0x69,
			0x61, 0x20, 0x53, 0x65, 0x72, 0x76, 0x65, 0x72, 0x20, 0x30, 0x30, 0x31 }, KEY_TAIL);
	/** Key of the client's digests: its first 30 bytes sign the client packet. */
	public static final byte[] CLIENT_KEY = concat(new byte[] {
			0x47, 0x65, 0x6E, 0x75, 0x69, 0x6E, 0x65, 0x20, 0x41, 0x64, 0x6F, 0x62,
			0x65, 0x20, 0x46, 0x6C, 0x61, 0x73, 0x68, 0x20, 0x50, 0x6C, 0x61, 0x79,
			0x65, 0x72, 0x20, 0x30, 0x30, 0x31 }, KEY_TAIL);
	/**
	 * Lengths of the leading parts of SERVER_KEY and CLIENT_KEY that sign packets. The full arrays
	 * include KEY_TAIL.
	 */
	public static final int SERVER_KEY_SHORT = 36;
	public static final int CLIENT_KEY_SHORT = 30;

	/** The 1024 bit MODP group of RFC 2409 (second Oakley group), generator 2. */
	public static final BigInteger DH_PRIME = new BigInteger(
			"FFFFFFFFFFFFFFFFC90FDAA22168C234C4C6628B80DC1CD1" +
			"29024E088A67CC74020BBEA63B139B22514A08798E3404DD" +
			"EF9519B3CD3A431B302B0A6DF25F14374FE1356D6D51C245" +
			"E485B576625E7EC6F44C42E9A637ED6B0BFF5CB6F406B7ED" +
			"EE386BFB5A899FA5AE9F24117C4B1FE649286651ECE65381" +
			"FFFFFFFFFFFFFFFF", 16);
	public static final BigInteger DH_GENERATOR = BigInteger.valueOf(2);

	/**
	 * One generator shared by all connections; SecureRandom is thread-safe.
	 */
	private static final SecureRandom random = new SecureRandom();

	/** The server's handshake packet sent to clients that don't encrypt. */
	public static final byte[] clientHandshakeRTMPFMS3 = createServerPacket(null, 0);

	private static byte[] concat(byte[] a, byte[] b)
	{
		byte[] ret = new byte[a.length + b.length];
		System.arraycopy(a, 0, ret, 0, a.length);
		System.arraycopy(b, 0, ret, a.length, b.length);
		return ret;
	}

	public static byte[] hmacSHA256(byte[] key, int keyLen, byte[] data, int offset, int len)
	{
		try
		{
			Mac mac = Mac.getInstance("HmacSHA256");
			// Only the first keyLen bytes are used, which lets the short keys be prefixes of the
			// full arrays.
			mac.init(new SecretKeySpec(key, 0, keyLen, "HmacSHA256"));
			mac.update(data, offset, len);
			return mac.doFinal();
		}
		catch (Exception e)
		{
			// A missing HmacSHA256 provider becomes an unchecked exception.
			throw new IllegalStateException(e);
		}
	}

	private static int sumBytes(byte[] data, int offset)
	{
		// Ranges over 0 to 1020.
		return (data[offset] & 0xFF) + (data[offset + 1] & 0xFF) + (data[offset + 2] & 0xFF) + (data[offset + 3] & 0xFF);
	}

	/**
	 * Where the digest lies in a handshake packet that starts at offset, by scheme (0 or 1).
	 */
	public static int getDigestLocation(byte[] data, int offset, int scheme)
	{
		if (scheme == 0)
			return (sumBytes(data, offset + 8) % 728) + 12;
		// Scheme 1 sums bytes 772 to 775, giving 776 to 1503, so the digest ends by byte 1535.
		return (sumBytes(data, offset + 772) % 728) + 776;
	}

	/**
	 * Where the Diffie-Hellman public key lies in a handshake packet that starts at offset, by scheme (0 or 1).
	 */
	public static int getDHKeyLocation(byte[] data, int offset, int scheme)
	{
		if (scheme == 0)
			return (sumBytes(data, offset + 1532) % 632) + 772;
		// Scheme 1 gives 8 to 639, so the key ends before bytes 768 to 771 and stays clear of the
		// scheme 1 digest.
		return (sumBytes(data, offset + 768) % 632) + 8;
	}

	/**
	 * The HMAC-SHA256 of a packet with its digest left out.
	 */
	public static byte[] calculateDigest(byte[] data, int offset, int digestLocation, byte[] key, int keyLen)
	{
		// Hashes the 1504 bytes before and after the digest. digestLocation must leave all 32
		// digest bytes inside the packet.
		byte[] message = new byte[HANDSHAKE_SIZE - DIGEST_SIZE];
		System.arraycopy(data, offset, message, 0, digestLocation);
		System.arraycopy(data, offset + digestLocation + DIGEST_SIZE, message, digestLocation, HANDSHAKE_SIZE - digestLocation - DIGEST_SIZE);
		return hmacSHA256(key, keyLen, message, 0, message.length);
	}

	public static boolean verifyDigest(byte[] data, int offset, int digestLocation, byte[] key, int keyLen)
	{
		byte[] digest = calculateDigest(data, offset, digestLocation, key, keyLen);
		for (int i = 0; i < DIGEST_SIZE; i++)
		{
			if (digest[i] != data[offset + digestLocation + i])
				return false;
		}
		return true;
	}

	/**
	 * Finds the digest of the client's packet (starting at offset): the location of the first
	 * scheme whose digest checks out, else that of scheme 0.
	 */
	public static int getClientHandshakeLocation(byte[] data, int offset)
	{
		for (int scheme = 0; scheme < 2; scheme++)
		{
			int location = getDigestLocation(data, offset, scheme);
			if (verifyDigest(data, offset, location, CLIENT_KEY, CLIENT_KEY_SHORT))
				return location;
		}
		WMSLoggerFactory.getLogger(RequestConnectHandshake.class).debug("RequestConnectHandshake: client digest not verified");
		// Falls back to scheme 0 so an unverified client still gets an answer. The caller cannot
		// tell that verification failed.
		return getDigestLocation(data, offset, 0);
	}

	public static int getScheme(int digestLocation)
	{
		// Scheme 1 digests start at 776 or later and scheme 0 ones at 739 or earlier, so the
		// location alone gives the scheme.
		return digestLocation >= 776 ? 1 : 0;
	}

	/**
	 * The type byte the server answers with: the client's when it is plain (3) or encrypted (6), else plain.
	 */
	public static byte getServerHandshakeType(byte clientType)
	{
		// Only 6 is passed through. 3 and every other value get 3.
		if (clientType == 6)
			return 6;
		return 3;
	}

	/**
	 * The server's answer to the client's packet (starting at offset, with its digest at
	 * digestLocation): random bytes that end in a digest keyed by the client's digest.
	 */
	public static byte[] generateServerHandshake(byte[] data, int offset, int digestLocation, boolean encrypted)
	{
		byte[] response = new byte[HANDSHAKE_SIZE];
		random.nextBytes(response);

		byte[] clientDigest = new byte[DIGEST_SIZE];
		System.arraycopy(data, offset + digestLocation, clientDigest, 0, DIGEST_SIZE);
		// Two-step key: the full server key signs the client's digest, and that result keys the
		// digest over the first 1504 response bytes.
		byte[] key = hmacSHA256(SERVER_KEY, SERVER_KEY.length, clientDigest, 0, DIGEST_SIZE);
		byte[] digest = hmacSHA256(key, key.length, response, 0, HANDSHAKE_SIZE - DIGEST_SIZE);
		System.arraycopy(digest, 0, response, HANDSHAKE_SIZE - DIGEST_SIZE, DIGEST_SIZE);
		return response;
	}

	/**
	 * The server's packet for an encrypted connection: it carries the server's public key in
	 * the client's scheme. The shared secret keys the client's ciphers: incoming with the
	 * server's public key, outgoing with the client's.
	 */
	public static byte[] generateServerHandshake(Client client, byte[] data, int offset, int digestLocation, boolean encrypted)
	{
		int scheme = getScheme(digestLocation);

		// A 1023 bit random exponent, below the 1024 bit prime.
		BigInteger privateKey = new BigInteger(DH_KEY_SIZE * 8 - 1, random);
		byte[] publicKey = toKeyBytes(DH_GENERATOR.modPow(privateKey, DH_PRIME));

		byte[] clientPublicKey = new byte[DH_KEY_SIZE];
		System.arraycopy(data, offset + getDHKeyLocation(data, offset, scheme), clientPublicKey, 0, DH_KEY_SIZE);
		// Read as unsigned, so a first byte with its top bit set does not make the key negative.
		byte[] sharedSecret = toKeyBytes(new BigInteger(1, clientPublicKey).modPow(privateKey, DH_PRIME));

		byte[] packet = createServerPacket(publicKey, scheme);

		// Without a client the packet is still built, but no ciphers are installed.
		if (client != null)
		{
			RC4 rc4In = new RC4();
			// Each RC4 is keyed with only the first 16 of the 32 HMAC bytes.
			rc4In.setKey(hmacSHA256(sharedSecret, sharedSecret.length, publicKey, 0, DH_KEY_SIZE), 0, 16);
			RC4 rc4Out = new RC4();
			rc4Out.setKey(hmacSHA256(sharedSecret, sharedSecret.length, clientPublicKey, 0, DH_KEY_SIZE), 0, 16);

			// both sides count the answer packets as if they had gone through the ciphers; the
			// incoming one is, when the client's answer is read
			rc4Out.encrypt(new byte[HANDSHAKE_SIZE], 0, HANDSHAKE_SIZE);

			client.setRTMPEncryptHandlerIn(rc4In);
			client.setRTMPEncryptHandlerOut(rc4Out);
		}
		return packet;
	}

	private static byte[] toKeyBytes(BigInteger value)
	{
		byte[] raw = value.toByteArray();
		byte[] key = new byte[DH_KEY_SIZE];
		// Keeps the low 128 bytes, dropping the extra sign byte BigInteger can add. Shorter values
		// are padded with zeros in front.
		if (raw.length >= DH_KEY_SIZE)
			System.arraycopy(raw, raw.length - DH_KEY_SIZE, key, 0, DH_KEY_SIZE);
		else
			System.arraycopy(raw, 0, key, DH_KEY_SIZE - raw.length, raw.length);
		return key;
	}

	/**
	 * A server packet: time, version, random bytes, the public key (if any) and the digest in the given scheme.
	 */
	private static byte[] createServerPacket(byte[] publicKey, int scheme)
	{
		byte[] packet = new byte[HANDSHAKE_SIZE];
		random.nextBytes(packet);
		// Bytes 0 to 3 are the time (zero) and bytes 4 to 7 the version. The rest stays random
		// until the key and digest are placed.
		packet[0] = 0;
		packet[1] = 0;
		packet[2] = 0;
		packet[3] = 0;
		packet[4] = 3;
		packet[5] = 5;
		packet[6] = 1;
		packet[7] = 1;

		if (publicKey != null)
		{
			// the two schemes keep the key and the digest apart
			System.arraycopy(publicKey, 0, packet, getDHKeyLocation(packet, 0, scheme), DH_KEY_SIZE);
		}

		// The digest is computed last, over the packet with the key already in it, so any later
		// write to the packet invalidates it.
		int digestLocation = getDigestLocation(packet, 0, scheme);
		byte[] digest = calculateDigest(packet, 0, digestLocation, SERVER_KEY, SERVER_KEY_SHORT);
		System.arraycopy(digest, 0, packet, digestLocation, DIGEST_SIZE);
		return packet;
	}
}
