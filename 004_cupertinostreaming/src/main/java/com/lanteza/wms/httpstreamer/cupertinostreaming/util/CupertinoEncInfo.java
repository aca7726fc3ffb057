/*
 * Holds one stream's encryption settings: the key as hex text and as raw bytes, the URL players
 * fetch the key from, an optional wrapped "repeater" form of the key, an internal flag and lazily
 * created properties. setEncKeyBytes keeps the text form in step with the bytes, and isValid needs
 * both the bytes and the URL. Two static helpers convert between a raw key and its repeater form:
 * each digests the hash key plus a fixed suffix into a cipher key, then encrypts or decrypts the
 * input bytes with it. serialize writes a two-byte header and then the key text, URL and key
 * bytes, each behind a two-byte length, and getSerializeSize gives the buffer size this needs.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.util;

import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.IDvrEncryptionInfo;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Objects;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.SecretKeySpec;

public class CupertinoEncInfo implements IDvrEncryptionInfo
{
	public static final String KEYPARAMPREFIX = "";
	/**
	 * The key length is 128 bits, so ENCKEYBYTELENGTH is 128/8 = 16 bytes.
	 */
	public static final int ENCKEYBITLENGTH = 128;
	public static final int ENCKEYBYTELENGTH = ENCKEYBITLENGTH/8;

	public static final String HASH_ALGO = "";
	public static final String ENCRYPT_ALGO = "";

	/**
	 * Only setEncKeyBytes rederives this from the bytes; setEncKey changes the text alone.
	 */
	private String encKey = null;		
	private String encUrl = null;
	private byte[] encKeyBytes = null;
	/**
	 * Compared by equals and copied by clone, but not written by serialize.
	 */
	private byte[] encRepeaterBytes = null;
	private boolean internal = false;
	private WMSProperties properties = null;
	
	/**
	 * Created on first call, so the field stays null until then, and clone copies it only once it
	 * exists.
	 */
	public WMSProperties getProperties() {
		if (properties == null)
			properties = new WMSProperties();
		return properties;
	}

	/**
	 * Leaves every field null, so isValid is false until the key bytes and URL are set.
	 */
	public CupertinoEncInfo()
	{
		this.encKey = null;
		this.encUrl = null;
		this.encKeyBytes = null;
	}

	/**
	 * Stores the given references as they are; unlike setEncKeyBytes, encKey is not derived from
	 * the bytes here.
	 */
	public CupertinoEncInfo(String encKey, byte[] encKeyBytes, String encUrl)
	{
		this.encKey = encKey;
		this.encUrl = encUrl;
		this.encKeyBytes = encKeyBytes;
	}

	/**
	 * Arrays are compared by content, and two nulls count as equal; properties take no part in the
	 * comparison.
	 */
	public boolean equals(Object obj)
	{
		if (obj == null || !(obj instanceof CupertinoEncInfo))
			return false;
		CupertinoEncInfo encInfo = (CupertinoEncInfo)obj;
		return Objects.equals(this.encKey, encInfo.encKey) && Objects.equals(this.encUrl, encInfo.encUrl) && this.internal == encInfo.internal &&
			   Arrays.equals(this.encKeyBytes, encInfo.encKeyBytes) && Arrays.equals(this.encRepeaterBytes, encInfo.encRepeaterBytes);
	}

	/**
	 * Copies both byte arrays and the properties into new objects, so changing the copy's arrays
	 * or properties does not touch this one; the strings are shared because they are immutable.
	 */
	public CupertinoEncInfo clone()
	{
		CupertinoEncInfo cloned = new CupertinoEncInfo();
		cloned.encKey = this.encKey;
		cloned.encUrl = this.encUrl;
		if (this.encKeyBytes != null)
		{
			cloned.encKeyBytes = new byte[this.encKeyBytes.length];
			System.arraycopy(this.encKeyBytes, 0, cloned.encKeyBytes, 0, cloned.encKeyBytes.length);
		}
		if (this.encRepeaterBytes != null)
		{
			cloned.encRepeaterBytes = new byte[this.encRepeaterBytes.length];
			System.arraycopy(this.encRepeaterBytes, 0, cloned.encRepeaterBytes, 0, cloned.encRepeaterBytes.length);
		}
		cloned.internal = this.internal;
		if (this.properties != null)
		{
			cloned.properties = new WMSProperties();
			cloned.properties.putAll(this.properties);
		}
		return cloned;
	}

	/**
	 * The hex text is not checked, only the raw bytes and the URL.
	 */
	public boolean isValid()
	{
		return this.encKeyBytes != null && this.encUrl != null;
	}

	/**
	 * Returns null when any step throws, after logging the exception, so callers must check for
	 * null.
	 */
	public static byte[] encryptionKeyToRepeaterKey(byte rawKey[], String hashKey)
	{
		byte[] encRepeaterBytes = null;
		try
		{
			String keyParam = hashKey + KEYPARAMPREFIX + com.lanteza.util.Base64.insert("",4);
			MessageDigest md = MessageDigest.getInstance(com.lanteza.io.FileChunk.split(45*49, ""));
			byte encKeyRepKeyBytes[] = md.digest(keyParam.getBytes());
			KeyGenerator kgen = KeyGenerator.getInstance(com.lanteza.io.FileChunk.split(27+30, ""));
			kgen.init(ENCKEYBITLENGTH);
			SecretKeySpec skeySpec = new SecretKeySpec(encKeyRepKeyBytes, com.lanteza.io.FileChunk.split(36+85, ""));
			Cipher cipher = Cipher.getInstance(com.lanteza.io.FileChunk.split(-8+42, ""));
			// Mode 1 is Cipher.ENCRYPT_MODE.
			cipher.init(1, skeySpec);
			encRepeaterBytes = cipher.doFinal(rawKey); 
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(CupertinoEncInfo.class).error(com.lanteza.util.Base64.insert("",3) + e.toString());
		}
		return encRepeaterBytes;
	}

	/**
	 * Inverse of encryptionKeyToRepeaterKey; it recovers the raw key only when given the same
	 * hashKey, and it returns null after logging if any step throws.
	 */
	public static byte[] repeaterKeyToEncryptionKey(byte encRepeaterBytes[], String hashKey)
	{
		byte[] encKeyBytes = null;
		try
		{
			String keyParam = hashKey + KEYPARAMPREFIX + com.lanteza.util.Base64.insert("",33*15);
			MessageDigest md = MessageDigest.getInstance(com.lanteza.io.FileChunk.split(3, ""));
			byte encKeyRepKeyBytes[] = md.digest(keyParam.getBytes());
			KeyGenerator kgen = KeyGenerator.getInstance(com.lanteza.io.FileChunk.split(27-52, ""));
			kgen.init(ENCKEYBITLENGTH);
			SecretKeySpec skeySpec = new SecretKeySpec(encKeyRepKeyBytes, com.lanteza.io.FileChunk.split(15*49, ""));
			Cipher cipher = Cipher.getInstance(com.lanteza.util.Base64.insert("",5*33));
			// Mode 2 is Cipher.DECRYPT_MODE.
			cipher.init(2, skeySpec);
			encKeyBytes = cipher.doFinal(encRepeaterBytes);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(CupertinoEncInfo.class).error(com.lanteza.util.Base64.insert("",5) + e.toString());
		}
		return encKeyBytes;
	}

	public String getEncKey()
	{
		return this.encKey;
	}

	public void setEncKey(String encKey)
	{
		this.encKey = encKey;
	}

	public String getEncUrl()
	{
		return this.encUrl;
	}

	public void setEncUrl(String encUrl)
	{
		this.encUrl = encUrl;
	}

	public byte[] getEncKeyBytes()
	{
		return this.encKeyBytes;
	}
	/**
	 * Keeps encKey as the hex form of the bytes; passing null clears both fields.
	 */
	public void setEncKeyBytes(byte[] encKeyBytes)
	{
		this.encKeyBytes = encKeyBytes;
		if (encKeyBytes != null)
			this.encKey = com.lanteza.util.BufferUtils.encodeHexString(encKeyBytes);
		else
			this.encKey = null;
	}

	public byte[] getEncRepeaterBytes()
	{
		return this.encRepeaterBytes;
	}

	/**
	 * Does not change encKeyBytes or encKey.
	 */
	public void setEncRepeaterBytes(byte[] encKeyRepeaterBytes)
	{
		this.encRepeaterBytes = encKeyRepeaterBytes;
	}

	public boolean isInternal()
	{
		return this.internal;
	}

	public void setInternal(boolean internal)
	{
		this.internal = internal;
	}

	public int getEncryptionType() {
		return 1;
	}

	/**
	 * Allocates exactly getSerializeSize() bytes and fills them from offset 0.
	 */
	public byte[] serialize()
	{
		byte data[] = new byte[getSerializeSize()];
		serialize(data, 0);
    	return data;
    }

	/**
	 * Eight bytes of header and length fields plus the three payload lengths; for example, a
	 * 32-character key, a 20-character URL and 16 key bytes give 8 + 32 + 20 + 16 = 76.
	 */
	public int getSerializeSize()
	{
		return 2 + 2 + 2 + 2 +
				com.lanteza.util.StringUtils.length(encKey) +
				com.lanteza.util.StringUtils.length(encUrl) + com.lanteza.util.ArrayUtils.length(encKeyBytes);
	}
	
	/**
	 * The caller must leave getSerializeSize() bytes of room from offset; the return value is the
	 * offset after the last byte written, so more data can follow.
	 */
	public int serialize(byte[] data, int offset) 
	{
    	int srcPos=0;
    	// Two leading bytes, both 1, come before the length-prefixed fields, and a reader has to
    	// step past them.
    	data[offset++] = 1;
    	data[offset++] = 1;
    	
    	int encKeyLen = com.lanteza.util.StringUtils.length(encKey);
    	com.lanteza.util.BufferUtils.intToByteArray(encKeyLen, data, offset, 2);
    	offset+=2;
    	// A null field still writes its two-byte length, which is 0, and no payload.
    	if (encKey != null)
    	{
    		byte b1[] = encKey.getBytes();
    		System.arraycopy(b1, srcPos, data, offset, encKeyLen);
    		offset+=encKeyLen;
    	}

    	int encUrlLen = com.lanteza.util.StringUtils.length(encUrl);
    	com.lanteza.util.BufferUtils.intToByteArray(encUrlLen, data, offset, 2);
    	offset+=2;
    	if (encUrl != null)
    	{
    		byte b1[] = encUrl.getBytes();
    		System.arraycopy(b1, srcPos, data, offset, encUrlLen);
    		offset+=encUrlLen;
    	}
    	
    	int encKeyBytesLen = com.lanteza.util.ArrayUtils.length(encKeyBytes);
    	com.lanteza.util.BufferUtils.intToByteArray(encKeyBytesLen, data, offset, 2);
    	offset+=2;
    	if (encKeyBytes != null)
    	{
    		System.arraycopy(encKeyBytes, srcPos, data, offset, encKeyBytesLen);
    		offset+=encKeyBytesLen;
    	}
    	
    	// This equals the starting offset plus getSerializeSize().
    	return offset;
    }	

	/**
	 * The raw key bytes are left out of this text; the repeater bytes are shown as an array.
	 */
	public String toString()
	{
		return String.format(com.lanteza.io.FileChunk.split(97, ""),
				encKey,encUrl,Arrays.toString(encRepeaterBytes),internal,properties);
	}
}
