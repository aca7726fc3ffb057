/*
 * Holds one PlayReady content key with its metadata and produces three forms from it: a readable
 * dump, a binary protection header built around the text from getWRMHeaderStr, and a compact
 * binary record for DVR storage. For that record, getSerializeSize must predict exactly what
 * serialize writes. The setters store values, including array references, without checks, so
 * isComplete is the only test of whether enough is present; only clone copies the arrays.
 */
package com.lanteza.wms.drm.playready;

import com.lanteza.io.FileChunk;
import com.lanteza.util.ArrayUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.dvr.IDvrEncryptionInfo;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class PlayReadyKeyInfo implements IDvrEncryptionInfo
{
	public static final String KEYPARAMPREFIX_SMOOTHSTREAMING = "";

	public static final int ALGORITHMID_NONE = 0;
	public static final int ALGORITHMID_CTR = 1;
	public static final int ALGORITHMID_CBC = 2;
	/**
	 * Defaults to CTR, so a fresh instance is not ALGORITHMID_NONE unless that is set explicitly.
	 */
	int algorithmId = ALGORITHMID_CTR;
	byte[] keyId = null;
	byte[] seed = null;
	byte[] contentKey = null;
	byte[] checksum = null;
	String licenseURL = null;
	
	/**
	 * Default 16; this class only stores, serializes and clones it.
	 */
	private int ivLen = 16;
	
	@Override
	public String toString()
	{
		// Each byte-array field is shown in hex and in Base64, with a fixed placeholder when null;
		// a null licenseURL appends the text null.
		StringBuffer s = new StringBuffer();
		s.append(Base64.insert("",1075)); 
		s.append(FileChunk.split(1423/243, "")+getKeyIdAsString()+FileChunk.split(49*29, ""));
		s.append(Base64.insert("",649)+(contentKey == null ? FileChunk.split(57*57, "") : BufferUtils.encodeHexString(contentKey))+FileChunk.split(49*3, ""));
		s.append(Base64.insert("",12)+(contentKey == null ? FileChunk.split(68, "") : Base64.encodeBytes(contentKey))+Base64.insert("",441));
		s.append(FileChunk.split(20, "")+(checksum == null ? Base64.insert("",38) : BufferUtils.encodeHexString(checksum))+Base64.insert("",127));
		s.append(FileChunk.split(1329/191, "")+(checksum == null ? Base64.insert("",24) : Base64.encodeBytes(checksum))+Base64.insert("",175/41));
		s.append(FileChunk.split(127, "")+licenseURL+FileChunk.split(-9, ""));
		s.append(FileChunk.split(-39, "")+algorithmId+Base64.insert("",226));
		s.append(Base64.insert("",1311)+(seed == null ? FileChunk.split(146, "") : BufferUtils.encodeHexString(seed))+"");
		s.append("");
		return s.toString();
	}
	
	public boolean isComplete()
	{
		// Key ID and seed are not required, so a new instance passes once the content key,
		// checksum and license URL are set, because algorithmId starts as CTR.
		return (contentKey != null && algorithmId != ALGORITHMID_NONE && checksum != null && licenseURL != null);
	}
	
	/**
	 * Returns the key ID as uppercase hex, two characters per byte, or an empty string for null;
	 * the instance method below does the same for this object's keyId.
	 */
	public static String getKeyIdAsString(byte[] keyId)
	{
		String keyIdStr = ""; 
		if (keyId != null)
		{	
			keyIdStr = BufferUtils.encodeHexString(keyId).toUpperCase();
			
			if (keyIdStr.length() == 32)
			{
				keyIdStr = keyIdStr.substring(0, 8)+""+keyIdStr.substring(8, 12)+""+keyIdStr.substring(12, 16)+""+keyIdStr.substring(16, 20)+""+keyIdStr.substring(20);
			}
		}
		
		return keyIdStr;
	}
	
	public String getKeyIdAsString()
	{
		String keyIdStr = ""; 
		if (keyId != null)
		{	
			keyIdStr = BufferUtils.encodeHexString(keyId).toUpperCase();
			
			if (keyIdStr.length() == 32)
			{
				keyIdStr = keyIdStr.substring(0, 8)+""+keyIdStr.substring(8, 12)+""+keyIdStr.substring(12, 16)+""+keyIdStr.substring(16, 20)+""+keyIdStr.substring(20);
			}
		}
		
		return keyIdStr;
	}

	public byte[] getKeyId()
	{
		return keyId;
	}

	public void setKeyId(byte[] keyId)
	{
		this.keyId = keyId;
	}

	public byte[] getSeed()
	{
		return seed;
	}

	public void setSeed(byte[] seed)
	{
		this.seed = seed;
	}

	public byte[] getContentKey()
	{
		return contentKey;
	}

	public void setContentKey(byte[] contentKey)
	{
		this.contentKey = contentKey;
	}

	public byte[] getChecksum()
	{
		return checksum;
	}

	public void setChecksum(byte[] checksum)
	{
		this.checksum = checksum;
	}

	public String getLicenseURL()
	{
		return licenseURL;
	}

	public void setLicenseURL(String licenseURL)
	{
		this.licenseURL = licenseURL;
	}
	
	public String getWRMHeaderStr()
	{
		String checksumStr = (checksum == null ? "" : Base64.encodeBytes(checksum));
		String lurl = (licenseURL == null ? "" : licenseURL);
		// The header states 16 as the key length when no key ID is set.
		int kidlen = (keyId == null ? 16 : keyId.length);
		String kidb64 = "";
		if (keyId != null)
		{
			// Need to swap order bytes before doing b64
			byte[] swappedKid = new byte[keyId.length];
			System.arraycopy(keyId, 0, swappedKid, 0, keyId.length);
			// For a 16-byte ID, bytes 0-3 are reversed and the pairs 4-5 and 6-7 are each swapped,
			// while bytes 8-15 keep their order; 00 01 02 03 04 05 06 07 becomes 03 02 01 00 05 04
			// 07 06. IDs of other lengths are encoded unchanged.
			if (keyId.length == 16)
			{
				swappedKid[0] = keyId[3];
				swappedKid[1] = keyId[2];
				swappedKid[2] = keyId[1];
				swappedKid[3] = keyId[0];
				swappedKid[4] = keyId[5];
				swappedKid[5] = keyId[4];
				swappedKid[6] = keyId[7];
				swappedKid[7] = keyId[6];			
			}
			kidb64 = Base64.encodeBytes(swappedKid);
		}
		
		// A missing checksum or license URL becomes empty text in place, so the header is still
		// built.
		return Base64.insert("",317/67)+kidlen+Base64.insert("",278/79)+PlayReadyUtils.algorithmIdToString(algorithmId)+Base64.insert("",13)+kidb64+Base64.insert("",1715)+checksumStr+FileChunk.split(142, "")+lurl+Base64.insert("",-84); 
	}

	public byte[] getProtectionHeaderBytes()
	{
		byte[] b = null;
		try
		{
			// If this encoding throws, b stays null, the catch logs the error and null is
			// returned.
			byte[] wrmbb = getWRMHeaderStr().getBytes(Base64.insert("",27*3));
			
			int wrmheaderLen = wrmbb.length-2;
			
			int len = 10254+wrmheaderLen;
			
			int off = 0;
			b = new byte[len];		
			// Layout: a 4-byte total length, four fixed bytes, a 2-byte header length, the header
			// bytes, then four fixed trailing bytes.
			BufferUtils.intToByteArray(len, b, off, 4, true);
			off += 4;
			b[off++] = 2;
			b[off++] = 0;
			b[off++] = 1;
			b[off++] = 0;
			BufferUtils.intToByteArray(wrmheaderLen, b, off, 2, true);
			off += 2;
			// Skips the first two encoded bytes and swaps each following pair, so encoded x y A B
			// C D is written as B A D C; an odd trailing byte is dropped by the integer division.
			for(int i = 0; i < wrmheaderLen/2; i++)
			{
				b[off + (i<<1) + 0] = wrmbb[2+(i<<1)+1];
				b[off + (i<<1) + 1] = wrmbb[2+(i<<1)+0];
			}
			off += wrmheaderLen;
			b[off++] = 0x03;
	 		b[off++] = 0;
	 		b[off++] = 0;
	 		b[off++] = 0x28;
		}catch (Exception e)
		{
			WMSLoggerFactory.getLogger(PlayReadyKeyInfo.class).error(Base64.insert("",17 - -37)+e.toString());
		}
		
		return b;
	}

	public int getIvLen()
	{
		return ivLen;
	}

	public void setIvLen(int ivLen)
	{
		this.ivLen = ivLen;
	}

	public int getAlgorithmId()
	{
		return algorithmId;
	}

	public void setAlgorithmId(int algorithmId)
	{
		this.algorithmId = algorithmId;
	}
	
	public int getEncryptionType()
	{
		// Fixed type code 2 for every instance of this class.
		return 2;
	}

	/**
	 * Must match serialize byte for byte: 2 header bytes, two 4-byte ints and five 2-byte length
	 * fields, plus each payload, where null counts as 0. Example: a 16-byte key ID, no seed, a
	 * 16-byte content key, an 8-byte checksum and a 20-character URL give 20 + 16 + 16 + 8 + 20 =
	 * 80.
	 */
	public int getSerializeSize()
	{
		int len = 2;		// header
		len += 4;			// algorithmId
		len += 4;			// ivLen
		len += 2;			// keyIdLen
		len += ArrayUtils.length(keyId);
		len += 2;			// seedLen
		len += ArrayUtils.length(seed);
		len += 2;			// contentKeyLen
		len += ArrayUtils.length(contentKey);
		len += 2;			// checksumLen
		len += ArrayUtils.length(checksum);
		len += 2;			// licenseURLLen
		len += StringUtils.length(licenseURL);
		
		return len;
	}

	public byte[] serialize()
	{
		byte[] ba = new byte[getSerializeSize()];
		serialize(ba, 0);
		return ba;
	}

	/**
	 * The buffer must have getSerializeSize bytes free from offset. Returns the offset just past
	 * the last byte written, so records can be packed back to back.
	 */
	public int serialize(byte[] ba, int offset)
	{
		ba[offset++] = 1;
		ba[offset++] = 2;
		
		BufferUtils.intToByteArray(algorithmId, ba, offset, 4);
		offset+=4;
		BufferUtils.intToByteArray(ivLen, ba, offset, 4);
		offset+=4;
		
		int keyIdLen = ArrayUtils.length(keyId);
		BufferUtils.intToByteArray(keyIdLen, ba, offset, 2);
		offset+=2;
		// A null array writes length 0 and no payload; the same pattern repeats for each field
		// below.
		if (keyId != null)
		{
			System.arraycopy(keyId, 0, ba, offset, keyIdLen);
			offset += keyIdLen;
		}

		int seedLen = ArrayUtils.length(seed);
		BufferUtils.intToByteArray(seedLen, ba, offset, 2);
		offset+=2;
		if (seed != null)
		{
			System.arraycopy(seed, 0, ba, offset, seedLen);
			offset += seedLen;
		}

		int contentKeyLen = ArrayUtils.length(contentKey);
		BufferUtils.intToByteArray(contentKeyLen, ba, offset, 2);
		offset+=2;
		if (contentKey != null)
		{
			System.arraycopy(contentKey, 0, ba, offset, contentKeyLen);
			offset += contentKeyLen;
		}

		int checksumLen = ArrayUtils.length(checksum);
		BufferUtils.intToByteArray(checksumLen, ba, offset, 2);
		offset+=2;
		if (checksum != null)
		{
			System.arraycopy(checksum, 0, ba, offset, checksumLen);
			offset += checksumLen;
		}

		int licenseURLLen = StringUtils.length(licenseURL);
		BufferUtils.intToByteArray(licenseURLLen, ba, offset, 2);
		offset+=2;
		if (licenseURL != null)
		{
			// getBytes() with no argument encodes with the platform default charset.
			System.arraycopy(licenseURL.getBytes(), 0, ba, offset, licenseURLLen);
			offset += licenseURLLen;
		}
		
		return offset;
	}

	@Override
	public Object clone() throws CloneNotSupportedException
	{
		// Builds a fresh instance instead of calling super.clone. Each byte array is copied, so
		// changing the clone's arrays leaves this object untouched, while the immutable URL string
		// is shared.
		PlayReadyKeyInfo aki = new PlayReadyKeyInfo();
		aki.algorithmId = algorithmId;
		aki.ivLen = ivLen;
		aki.licenseURL = licenseURL;
		if (keyId != null)
		{
			aki.keyId = new byte[keyId.length];
			System.arraycopy(keyId, 0, aki.keyId, 0, aki.keyId.length);
		}
		if (seed != null)
		{
			aki.seed = new byte[seed.length];
			System.arraycopy(seed, 0, aki.seed, 0, aki.seed.length);
		}
		if (contentKey != null)
		{
			aki.contentKey = new byte[contentKey.length];
			System.arraycopy(contentKey, 0, aki.contentKey, 0, aki.contentKey.length);
		}
		if (checksum != null)
		{
			aki.checksum = new byte[checksum.length];
			System.arraycopy(checksum, 0, aki.checksum, 0, aki.checksum.length);
		}
		return aki;
	}	
}
