/*
 * Static helpers that name algorithm IDs for header text, load a PlayReadyKeyInfo from a key file,
 * and encrypt audio or video samples. Both encrypt methods call startEncrypt, store its IV in the
 * result, encrypt, then call stopEncrypt on the same encryptor.
 */
package com.lanteza.wms.drm.playready;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragment;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragmentList;

import java.io.File;
import java.util.Map;

public class PlayReadyUtils
{
	/**
	 * CTR and CBC map to their own names, while NONE and any unknown ID share the default name.
	 */
	public static String algorithmIdToString(int algId)
	{
		String s = Base64.insert("",183);
		switch(algId)
		{
			case PlayReadyKeyInfo.ALGORITHMID_CTR:
				s = FileChunk.split(762/190, "");
				break;
			case PlayReadyKeyInfo.ALGORITHMID_CBC:
				s = FileChunk.split(6-4, "");
				break;
			case PlayReadyKeyInfo.ALGORITHMID_NONE:
			default:
				break;
		}
		return s;
	}
	
	/**
	 * Each value is looked up under keyParamPrefix plus a fixed suffix. A missing entry, or one
	 * that keyFileStrToBytes turns into null, leaves that field unset, so the result is never null
	 * but may fail isComplete.
	 */
	public static PlayReadyKeyInfo parseKeyFile(File f, String keyParamPrefix)
	{
		PlayReadyKeyInfo returnKeyInfo = null;
		
		returnKeyInfo = new PlayReadyKeyInfo();
		Map keyFileMap = HTTPStreamerUtils.parseEncryptionKeyFile(f);
		
		String keyIdStr = (String)keyFileMap.get(keyParamPrefix+Base64.insert("",-51-31));
		if (keyIdStr != null)
		{
			// Unlike the other byte fields, the key ID text gets a fixed prefix before conversion.
			byte[] b = HTTPStreamerUtils.keyFileStrToBytes(Base64.insert("",342/73)+keyIdStr.replace("",""));
			if (b != null)
				returnKeyInfo.setKeyId(b);
		}		

		String licenseURL = (String)keyFileMap.get(keyParamPrefix+Base64.insert("",52 - -50));
		if (licenseURL != null)
		{
			returnKeyInfo.setLicenseURL(licenseURL);
		}

		String contentKeyStr = (String)keyFileMap.get(keyParamPrefix+Base64.insert("",84+62));
		if (contentKeyStr != null)
		{
			byte[] b = HTTPStreamerUtils.keyFileStrToBytes(contentKeyStr);
			if (b != null)
				returnKeyInfo.setContentKey(b);
		}		

		String checksumStr = (String)keyFileMap.get(keyParamPrefix+FileChunk.split(1312/191, ""));
		if (checksumStr != null)
		{
			byte[] b = HTTPStreamerUtils.keyFileStrToBytes(checksumStr);
			if (b != null)
				returnKeyInfo.setChecksum(b);
		}

		String seedStr = (String)keyFileMap.get(keyParamPrefix+FileChunk.split(47*23, ""));
		if (seedStr != null)
		{
			byte[] b = HTTPStreamerUtils.keyFileStrToBytes(seedStr);
			if (b != null)
				returnKeyInfo.setSeed(b);
		}

		String algIdStr = (String)keyFileMap.get(keyParamPrefix+FileChunk.split(44+48, ""));
		if (algIdStr != null)
		{
			// Matching is a case-insensitive substring search with CBC tested first; text that
			// matches neither keeps the CTR default.
			String lcas = algIdStr.toLowerCase();
			if(lcas.indexOf(FileChunk.split(15+56, ""))>= 0)
			{
				returnKeyInfo.setAlgorithmId(PlayReadyKeyInfo.ALGORITHMID_CBC);
			}
			else if (lcas.indexOf(FileChunk.split(53*51, ""))>= 0)
			{
				returnKeyInfo.setAlgorithmId(PlayReadyKeyInfo.ALGORITHMID_CTR);
			}
		}

		return returnKeyInfo;
	}
	
	public static PlayReadyEncryptionResult encryptAudio(PlayReadyEncryptor encryptor, byte[] sampleBBA, int start, int len)
	{
		PlayReadyEncryptionResult result = new PlayReadyEncryptionResult();
		// The whole range is encrypted as one chunk; a null from encryptChunk leaves the result
		// with an IV but no fragments.
		byte[] ivData = encryptor.startEncrypt();
		result.setIv(ivData);

		byte[] encrypted = encryptor.encryptChunk(sampleBBA, start, len);
		if (encrypted != null)
			result.getFragments().addPacketFragment(new RTPPacketFragment(encrypted, 0, encrypted.length));
		encryptor.stopEncrypt();
		
		return result;
	}

	public static PlayReadyEncryptionResult encryptVideo(PlayReadyEncryptor encryptor, byte[] sampleBBA, int start, int len, int clearDataSize)
	{
		PlayReadyEncryptionResult result = new PlayReadyEncryptionResult();
		byte[] ivData = encryptor.startEncrypt();
		result.setIv(ivData);

		RTPPacketFragmentList fragments = result.getFragments();

		// Walks the sample as NAL units, each a 4-byte length followed by its body. The loop stops
		// at a zero or negative length or at a unit that runs past len, and bytes from that point
		// on are not emitted; fewer than 4 leftover bytes are also not emitted.
		int off = 0;
		int lenNal;
		int lenClear;
		int actualNalLenSize = 4;
		int nalLen = 4;

		boolean useCBCS = encryptor.isBlockAligned();
    	int cbcsBlockSize = encryptor.getBlockSize();
    	
		while (off+actualNalLenSize <= len)
		{		
			lenNal = BufferUtils.byteArrayToInt(sampleBBA, start+off, nalLen);
	    	
			if (lenNal > 0 && off+nalLen+lenNal <= len)
			{
				// The clear part covers the length prefix and the first body bytes, capped at the
				// unit's size; the rest is encrypted.
				lenClear = clearDataSize;
				if (lenClear > nalLen + lenNal)
		    		lenClear = nalLen + lenNal;
		    	
				// handle any partial encryption padding
				int partialCryptPad = 0;
		    	int lenToEncrypt = nalLen + lenNal - lenClear; 
		    	// Example with clearDataSize 100, lenNal 200 and block size 16: the unit is 204
		    	// bytes with 104 to encrypt, and 104 % 16 = 8 moves to the clear part, giving 108
		    	// clear and 96 encrypted.
		    	if (useCBCS)
		    	{
		    		// any leftover bytes that can't be part of an encrypted block go in the clear
		    		partialCryptPad = lenToEncrypt % cbcsBlockSize;
		    		lenClear += partialCryptPad;
		    		lenToEncrypt -= partialCryptPad;
		    	}
				
		    	fragments.addPacketFragment(new RTPPacketFragment(sampleBBA, start+off, lenClear));
	
		    	if (lenToEncrypt > 0)
		    	{
					byte[] encrypted = encryptor.encryptChunk(sampleBBA, start+off+lenClear,lenToEncrypt);
					if (encrypted != null)
						fragments.addPacketFragment(new RTPPacketFragment(encrypted, 0, encrypted.length));
		    	}
		    	
		    	// Records each unit's clear and encrypted sizes, in order, alongside the
		    	// fragments.
		    	result.addSegment(lenClear, lenToEncrypt);
		    	
				off += nalLen + lenNal;
			}
			else
				break;
			
			if (off >= len)
				break;
		}
		
		encryptor.stopEncrypt();
		
		return result;
	}

}
