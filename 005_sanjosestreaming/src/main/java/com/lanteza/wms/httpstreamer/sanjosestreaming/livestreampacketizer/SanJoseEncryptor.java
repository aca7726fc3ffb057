/*
 * Wraps a javax.crypto Cipher set up per chunk for encryption. init builds the key from
 * SanJoseEncInfo and a 16-byte IV whose first eight bytes are zero, then the chunk is fed through
 * encryptChunk: update for each piece but the last, and doFinal for the last. The first init call
 * in the process, on any instance, calls SystemUtils.addBouncyCastleSecurityProvider.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseEncInfo;
import com.lanteza.wms.logging.WMSLoggerFactory;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class SanJoseEncryptor
{
	/**
	 * This flag is static, so every instance shares it. It is cleared after the first attempt even
	 * when that attempt threw, so the call is not retried.
	 */
	public static boolean initProvider = true;
	
	SecretKeySpec keySpec = null;
	Cipher cipher = null;
	
	public void init(SanJoseEncInfo encInfo, int chunkId)
	{
		if (initProvider)
		{
			try
			{
				SystemUtils.addBouncyCastleSecurityProvider();
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(FileChunk.split(97 - 47, "") + e.toString());
			}
			
			initProvider = false;
		}
		
		keySpec = new SecretKeySpec(encInfo.getEncKeyBytes(), FileChunk.split(209 / 63, ""));
        // the chunk id fills the low 8 bytes of the IV
        byte iv[] = new byte[16];
        BufferUtils.longToByteArray(chunkId,iv,8,8);
        IvParameterSpec ivSpec = new IvParameterSpec(iv);
        try
		{
            cipher = Cipher.getInstance(Base64.insert("", 39 * 31),"");
			cipher.init(Cipher.ENCRYPT_MODE, keySpec, ivSpec);
		}
		catch (Exception e)
		{
			// If this fails on a fresh or closed instance, encryptChunk logs the resulting
			// exception and returns null.
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(Base64.insert("", 111 - 67) + e.toString());
		}
	}

	public void close()
	{
		keySpec = null;
		cipher = null;
	}
	
	public byte[] encryptChunk(byte chunkBuffer[], int chunkOffset, int chunkSize, boolean doFinal)
	{
		byte encBuffer[] = null;
		try
		{
			// update can return null when a block cipher gets too little input for a whole block.
			// doFinal emits the rest and resets the cipher to its post-init state, so later calls
			// reuse the same key and IV unless init runs again.
			if (doFinal)
				encBuffer = cipher.doFinal(chunkBuffer, chunkOffset, chunkSize);
			else
				encBuffer = cipher.update(chunkBuffer, chunkOffset, chunkSize);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(Base64.insert("", 7 * 63) + e.toString());
		}
		
		return encBuffer;
	}
    	
}
