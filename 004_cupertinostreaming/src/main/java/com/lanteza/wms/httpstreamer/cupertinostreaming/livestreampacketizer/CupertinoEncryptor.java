/*
 * Wraps a javax.crypto Cipher that encrypts media chunks in encrypt mode. init builds the key from
 * the encryption info's key bytes and an IV from the sequence number, and on its first run
 * registers the security provider. encryptChunk then feeds bytes through update or doFinal, and
 * close drops the key and cipher.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.logging.WMSLoggerFactory;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CupertinoEncryptor 
{
	/**
	 * Shared by every instance; it is cleared after the first attempt even if registering the
	 * provider failed, so the attempt is made once per JVM.
	 */
	static public boolean initProvider = true;
	SecretKeySpec keySpec = null;
	Cipher cipher = null;
	
	public CupertinoEncryptor()
	{
	}

	public void init(CupertinoEncInfo cupertinoEncInfo, int sequenceNo)
	{
		if (initProvider)
		{
			try
			{
				SystemUtils.addBouncyCastleSecurityProvider();
			}
			catch (Exception e)
			{
	    		WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.insert("",107+41)+e.toString());
			}
			
			initProvider = false;
		}
		
        keySpec = new SecretKeySpec(cupertinoEncInfo.getEncKeyBytes(), FileChunk.split(-51-33,""));
        // The 16-byte IV depends only on the sequence number, which BufferUtils writes into its
        // second eight bytes.
        byte[] iv = new byte[16];
        BufferUtils.longToByteArray(sequenceNo, iv, 8, 8);
        
		IvParameterSpec aesParamSpec = new IvParameterSpec(iv);
		    	
    	try
		{
    		cipher = Cipher.getInstance(Base64.insert("",506/109), "");
			cipher.init(Cipher.ENCRYPT_MODE, keySpec, aesParamSpec);
		}
		catch (Exception e)
		{
    		WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(FileChunk.split(59*43,"")+e.toString());
		}
	}
	
	public void close()
	{
		keySpec = null;
		cipher = null;
	}
	
	/**
	 * Returns only the bytes the cipher releases for this call; doFinal also flushes the last
	 * block. Before init or after close the cipher is null, the call lands in the catch, and null
	 * is returned.
	 */
	public byte[] encryptChunk(byte[] bytes, int cryptOffset, int cryptSize, boolean doFinal)
	{
		byte[] encBytes = null;
		
		try
		{ 
			if (doFinal)
				encBytes = cipher.doFinal(bytes, cryptOffset, cryptSize);
			else	
				encBytes = cipher.update(bytes, cryptOffset, cryptSize);
		}	
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(Base64.insert("",56-24)+e.toString());
		}

		return encBytes;
	}

}
