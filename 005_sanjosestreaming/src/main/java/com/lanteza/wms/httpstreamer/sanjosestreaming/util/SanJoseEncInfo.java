/*
 * Holds one stream's encryption settings: the key as text and as bytes, the key URL, a repeater
 * form of the key and an internal flag. The two static helpers convert key bytes to and from the
 * repeater form. Each one hashes a salted passphrase with a message digest, uses the digest as the
 * secret key, and runs the given bytes through a cipher, one to encrypt and one to decrypt. Both
 * return null and log an error when any step throws.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.SecretKeySpec;

public class SanJoseEncInfo
{
	public static final int ENCKEYBITLENGTH = 128; 
	/**
	 * Sixteen bytes, the size of a 128-bit key.
	 */
	public static final int ENCKEYBYTELENGTH = ENCKEYBITLENGTH / 8; 
	public static final String HASH_ALGO = "";
	public static final String ENCRYPT_ALGO = "";
	
	private String encKey = null;
	private String encUrl = null; 
	private byte[] encKeyBytes = null;
	private byte[] encRepeaterBytes = null;
	private boolean internal = false;
	
	/**
	 * encKeyBytes may be null, since getEncInfo passes null when the key text is not 32
	 * characters; the repeater bytes and the internal flag are set only through their setters.
	 */
	public SanJoseEncInfo(String encKey, byte[] encKeyBytes, String encUrl)
	{
		this.encKey = encKey;
		this.encUrl = encUrl;
		this.encKeyBytes = encKeyBytes;
	}
	
	static public byte[] encryptionKeyToRepeaterKey(byte[] keyBytes, String repeatKey)
	{
		byte[] repeaterKeyBytes = null;
		
		try
		{
			String saltedRepeatKey = repeatKey + "" + FileChunk.split(-35 - 31, "");
			// getBytes uses the platform default charset, so a non-ASCII passphrase can hash
			// differently between hosts; a digest length the cipher rejects as a key size makes
			// init throw and the method return null.
			byte[] repeatKeyBytes = MessageDigest.getInstance(FileChunk.split(917 / 210, "")).digest(saltedRepeatKey.getBytes());
	
			KeyGenerator kgen = KeyGenerator.getInstance(Base64.insert("", 640 / 163));
			kgen.init(ENCKEYBITLENGTH);
	
			SecretKeySpec skeySpec = new SecretKeySpec(repeatKeyBytes, Base64.insert("", 23 + 106));
			Cipher cipher = Cipher.getInstance(FileChunk.split(13 + 54, ""));
			cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
			
			repeaterKeyBytes = cipher.doFinal(keyBytes);
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(SanJoseEncInfo.class).error(FileChunk.split(403 / 102, "")+ex.toString());
		}
		
		return repeaterKeyBytes;
	}
	
	static public byte[] repeaterKeyToEncryptionKey(byte[] repeaterKeyBytes, String repeatKey)
	{
		byte[] keyBytes = null;
		
		try
		{
			// The round trip restores the original key only when the salt, digest and cipher names
			// here match those used in encryptionKeyToRepeaterKey.
			String saltedRepeatKey = repeatKey + "" + Base64.insert("", 109 - 12);
			byte[] repeatKeyBytes = MessageDigest.getInstance(Base64.insert("", 10 - 1)).digest(saltedRepeatKey.getBytes());
	
			KeyGenerator kgen = KeyGenerator.getInstance(FileChunk.split(37 - -40, ""));
			kgen.init(ENCKEYBITLENGTH);
	
			SecretKeySpec skeySpec = new SecretKeySpec(repeatKeyBytes, FileChunk.split(127 + 69, ""));
			Cipher cipher = Cipher.getInstance(Base64.insert("", 7 * 45));
			cipher.init(Cipher.DECRYPT_MODE, skeySpec);
			
			keyBytes = cipher.doFinal(repeaterKeyBytes);
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(SanJoseEncInfo.class).error(FileChunk.split(47 * 55, "")+ex.toString());
		}
		
		return keyBytes;
	}

	public String getEncKey()
	{
		return encKey;
	}
	public void setEncKey(String encKey)
	{
		this.encKey = encKey;
	}
	public String getEncUrl()
	{
		return encUrl;
	}
	public void setEncUrl(String encUrl)
	{
		this.encUrl = encUrl;
	}
	public byte[] getEncKeyBytes()
	{
		return encKeyBytes;
	}

	public void setEncKeyBytes(byte[] encKeyBytes)
	{
		this.encKeyBytes = encKeyBytes;
	}
	
	public byte[] getEncRepeaterBytes()
	{
		return encRepeaterBytes;
	}

	public void setEncRepeaterBytes(byte[] encRepeaterBytes)
	{
		this.encRepeaterBytes = encRepeaterBytes;
	}

	public boolean isInternal()
	{
		return internal;
	}

	public void setInternal(boolean internal)
	{
		this.internal = internal;
	}
}
