/*
 * Encrypts content chunks with a key from PlayReadyKeyInfo, in CTR or CBC mode depending on the
 * algorithm id. init builds the key and cipher and draws a random 64-bit nonce. Each startEncrypt
 * call turns the current nonce into the IV it returns, then advances the nonce and resets the
 * block counter. After that, encryptChunk calls share counterBlock and blockCounter until the next
 * startEncrypt. In CTR mode the cipher only encrypts counter blocks into keystream, which is XORed
 * with the data. In CBC mode the cipher is re-initialised with the IV for each chunk.
 */
package com.lanteza.wms.drm.playready;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class PlayReadyEncryptor
{
	/**
	 * The flag is static, so it is shared by every instance. It is cleared even when adding the
	 * provider fails, so the attempt happens once per loaded class.
	 */
	public static boolean initProvider = true;

	public static final int CTR_IVSIZESMALL = 8;
	public static final int CTR_IVSIZELARGE = 16;
	
    private SecretKeySpec secretKey = null;
    private Cipher cipher = null;
    private PlayReadyKeyInfo keyInfo = null;
			
	/**
	 * The nonce starts random in init and goes up by one on each startEncrypt. Start values 5 and
	 * then 6 give two different IVs.
	 */
	private long nonce = 0;			            	// nonce used for IV
	private int blockCounter = 0;						// block counter for CTR
	private byte[] iv = null;

	private int algorithmId = 1;
	
	private int blockSize = 16;
		
	/**
	 * Bytes 0–7 hold the IV nonce and bytes 13–15 the counter. Bytes 8–12 stay zero because
	 * nothing writes them.
	 */
	private byte[] counterBlock = new byte[16];
	private byte[] keystreamBlock = new byte[16];	
    
	private final void initSecurityProvider()
	{
		if (initProvider)
		{
	    	try 
	    	{
	    		SystemUtils.addBouncyCastleSecurityProvider();
	    	}
	    	catch (Exception e)
	    	{
	    		WMSLoggerFactory.getLogger(PlayReadyEncryptor.class).info(FileChunk.split(3, "") + e.toString());
	    	}
	    	initProvider = false;	
		}		
	}
	
	public void init(PlayReadyKeyInfo keyInfo)
	{
		this.keyInfo = keyInfo;
		this.algorithmId = keyInfo.getAlgorithmId();
		
		initSecurityProvider();
		
    	SecureRandom rand = new SecureRandom();
    	byte[] nonceBuffer = new byte[8];
    	rand.nextBytes(nonceBuffer);
    	nonce = BufferUtils.byteArrayToLong(nonceBuffer);
        
		byte[] key = keyInfo.getContentKey();
        secretKey = new SecretKeySpec(key, Base64.insert("", 55));
        
        try
        {
        	switch (algorithmId)
        	{
        		// The CTR cipher is keyed once here with no IV. CBC is initialised later, per
        		// chunk, with the IV. An unknown id leaves cipher null, and encryptChunk then
        		// returns null.
        		case 1:	// CTR
        			cipher = Cipher.getInstance(FileChunk.split(145, ""), "");
                    cipher.init(Cipher.ENCRYPT_MODE, secretKey);
                	break;
        		case 2:	// CBC
        			cipher = Cipher.getInstance(FileChunk.split(6, ""), "");
        			break;
        		default:
        			WMSLoggerFactory.getLogger(PlayReadyEncryptor.class).error(Base64.insert("", 4) + algorithmId); 
        			break;
        	}
        }
        catch (Exception e)
        {
        	WMSLoggerFactory.getLogger(PlayReadyEncryptor.class).error(FileChunk.split(1653, "") + e.toString());
        }
        
	}

	// builds the IV from the nonce: 8 bytes for CTR, the nonce written twice into 16 bytes for CBC
	private final byte[] longToIvBytes(long value)
	{
		byte[] buffer = null;
		switch (algorithmId)
		{
			case 1:
				buffer = new byte[CTR_IVSIZESMALL];
				BufferUtils.longToByteArray(value, buffer, 0, CTR_IVSIZESMALL);
				break;
			case 2:
				buffer = new byte[CTR_IVSIZELARGE];
				BufferUtils.longToByteArray(value, buffer, 0, CTR_IVSIZESMALL);
				BufferUtils.longToByteArray(value, buffer, CTR_IVSIZESMALL, CTR_IVSIZESMALL);
				break;
			default:
				break;
		}
		return buffer;
	}
		
	public byte[] startEncrypt()
	{
		// The IV is taken before the increment, so the returned IV matches counterBlock. Resetting
		// blockCounter restarts the keystream at counter 0 for each call.
		iv = longToIvBytes(nonce);
		System.arraycopy(iv, 0, counterBlock, 0, CTR_IVSIZESMALL);	// first 8 bytes has the nonce
		nonce++;
		blockCounter = 0;				
		return iv;
	}

	public void stopEncrypt()
	{}
	
	private final byte[] encryptCbc(byte[] buffer, int bufferOffset, int bufferLength)
	{
		byte[] newBuffer = new byte[bufferLength];
		System.arraycopy(buffer, bufferOffset, newBuffer, 0, newBuffer.length);		// initialize the new buffer

		try
		{
			cipher.init(Cipher.ENCRYPT_MODE, secretKey, new IvParameterSpec(iv));
			
			// The length is rounded down to whole 16-byte blocks. With 100 bytes, 96 are encrypted
			// and the last 4 stay as copied in clear.
			int blockOffset = bufferLength - (bufferLength % CTR_IVSIZELARGE);		// adjust the bufferLength to match the end of a block. CBC doesn't support a partial block
			// encrypt without making new buffers
			cipher.doFinal(buffer, bufferOffset, blockOffset, newBuffer, 0);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(PlayReadyEncryptor.class).error(FileChunk.split(162, "") + e.toString());
			newBuffer = null;
		}
		return newBuffer;
	}
	
	public void startSegment()
	{}
	
	// encrypt the buffer using AES CTR
	private final byte[] encryptCtr(byte[] buffer, int bufferOffset, int bufferLength)
	{
		byte[] newBuffer = new byte[bufferLength];
		System.arraycopy(buffer, bufferOffset, newBuffer, 0, bufferLength);		// initialize the new buffer
		try
		{
			// add the counter (bottom 3 bytes of blockCounter) to build the CTR block
			counterBlock[13] = (byte) (blockCounter >> 16 & 0xff);
			counterBlock[14] = (byte) (blockCounter >> 8 & 0xff);
			counterBlock[15] = (byte) (blockCounter & 0xff);

			int blockOffset = 0;
			int inOffset = bufferOffset;
			int blockLength;
			do
			{
				blockLength = blockSize;
				// Only the final block can be short. With 40 bytes and blockSize 16, the blocks
				// are 16, 16 and 8, three counter values are used, and only 8 keystream bytes are
				// applied to the last block.
				if (blockOffset + blockLength > bufferLength)
					blockLength = bufferLength - blockOffset;
				
				// Encrypting the counter block with the CTR cipher yields this block's keystream.
				cipher.update(counterBlock, 0, CTR_IVSIZELARGE, keystreamBlock, 0);

				int i;
				for(i=0; i < blockLength; i++)
					newBuffer[blockOffset+i] = (byte) (keystreamBlock[i] ^ buffer[inOffset+i]);
				
				// increment the counter and copy the bottom 3 bytes of the int
				blockCounter++;
				counterBlock[13] = (byte) (blockCounter >> 16 & 0xff);
				counterBlock[14] = (byte) (blockCounter >> 8 & 0xff);
				counterBlock[15] = (byte) (blockCounter & 0xff);
				
				// The counter is not reset between calls, so later chunks of the same IV continue
				// the keystream. A zero-length chunk still runs the loop once and uses up one
				// counter value. Only 24 bits are stored, so the counter bytes wrap after
				// 16,777,216 blocks.
				blockOffset += blockLength;
				inOffset += blockLength;
			}
			while (blockOffset < bufferLength);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(PlayReadyEncryptor.class).error(FileChunk.split(41, "") + e.toString());
			e.printStackTrace();
			newBuffer = null;
		}

		return newBuffer;
	}
	
	public byte[] encryptChunk(byte buffer[], int offset, int length)
	{
		// Dispatch uses the current algorithmId. A value changed by setAlgorithmId after init can
		// differ from the one the cipher was built for.
		switch (algorithmId)
		{
			case 1:
				return encryptCtr(buffer, offset, length);				
			case 2:
				return encryptCbc(buffer, offset, length);
			default:
				break;
		}
		return null;
	}
	
	public PlayReadyKeyInfo getKeyInfo()
	{
		return keyInfo;
	}

	public int getAlgorithmId()
	{
		return algorithmId;
	}

	public void setAlgorithmId(int algorithmId)
	{
		this.algorithmId = algorithmId;
	}
	
	public boolean isBlockAligned()
	{
		return true;
	}

	public int getBlockSize()
	{
		return blockSize;
	}

	/**
	 * Only the CTR loop reads blockSize. It must be from 1 to 16: a larger value would index past
	 * keystreamBlock, and zero would never advance the loop.
	 */
	public void setBlockSize(int blockSize)
	{
		this.blockSize = blockSize;
	}

}
