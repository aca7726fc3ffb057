/*
 * Static helpers for the packetizer: playlist tag strings, URL and file name templates with brace
 * placeholders, mapping of stream modes and chunk file names, loading of per-stream key settings
 * from a file under the application's key path, and in-place encryption of a chunk's block list.
 * getEncInfo builds the SanJoseEncInfo that encryptChunk takes, and a null one leaves the chunk
 * untouched. The static initProvider flag is the only shared state, cleared by the first
 * encryption that gets a non-null SanJoseEncInfo.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJose;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamingSanJoseBlock;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class LiveStreamPacketizerSanJoseUtils
{
	/** true if the security provider hasn't been added yet */
	public static boolean initProvider = true;

	public static final String CRLF_STR = "\n";
	public static final String EMPTYPLAYLISTSTR = "";
	public static final String PLAYLISTSTARTSTR = "";
	public static final String PLAYLISTSTOPSTR = "#EXT-X-ENDLIST";
	public static final String PLAYLISTTARGETDURATIONSTR = "#EXT-X-TARGETDURATION";
	public static final String PLAYLISTMEDIASEQSTR = "#EXT-X-MEDIA-SEQUENCE";
	public static final String PLAYLISTITEMSTR = "#EXTINF";
	public static final String CACHECONTROLSTR = "#EXT-X-ALLOW-CACHE";
	public static final String AVAILABILITYSTR = "";
	public static final String PLAYLISTSTREAMINF = "";

	public static final String SESSIONIDPLACHOLDER = "{session-id}";
	public static final String BITRATEPLACHOLDER = "{bitrate}";
	public static final String KBITRATEPLACHOLDER = "{kbitrate}";
	public static final String BOOTSTRAPIDPLACEHOLDER = "{bootstrapId}";
	public static final String QUERYSTRPLACHOLDER = "{query}";
	public static final String QUERYHEXSTRPLACHOLDER = "{query-hex}";
	
	/**
	 * Expands to playlist_b{bitrate}_w{session-id}.abst{query}; the two media templates below
	 * instead end in .abst/ and carry the hex query, the VOD one adding the play start and
	 * duration placeholders.
	 */
	public static final String PLAYLISTPLACHOLDER = "playlist_b"+BITRATEPLACHOLDER+"_w"+SESSIONIDPLACHOLDER+".abst"+QUERYSTRPLACHOLDER;
	public static final String PLAYSTARTPLACHOLDER = "{playStart}";
	public static final String PLAYDURATIONPLACHOLDER = "{playDuration}";
	public static final String MEDIAPLACHOLDER = "media_b"+BITRATEPLACHOLDER+"_w"+SESSIONIDPLACHOLDER+QUERYHEXSTRPLACHOLDER+".abst/";
	public static final String VODMEDIAPLACHOLDER = "media_b"+BITRATEPLACHOLDER+"_w"+SESSIONIDPLACHOLDER+QUERYHEXSTRPLACHOLDER+PLAYSTARTPLACHOLDER+PLAYDURATIONPLACHOLDER+".abst/";
	
	public static final String DOMAINPLACHOLDER = "{domain}";
	public static final String APPLICATIONPLACHOLDER = "{application}";
	public static final String APPINSTANCEPLACHOLDER = "{appInstance}";
	public static final String STREAMPLACHOLDER = "{stream}";
	public static final String FILENAMEPLACHOLDER = "{filename}";
	public static final String INDEXPLACHOLDER = "{index}";
	public static final String EXTPLACEHOLDER = "";
	
	public static final String ENCKEYPLACEHOLDERPLACHOLDER = "{enckeyurl}";
	public static final String ENCMETHODPLACEHOLDERPLACHOLDER = "{encmethod}";
	public static final String ENCKEYSTR = "#EXT-X-KEY:METHOD="+ENCMETHODPLACEHOLDERPLACHOLDER+",URI=\""+ENCKEYPLACEHOLDERPLACHOLDER+"\"";

	public static final String FILENAMEPATTERN = "media_" + INDEXPLACHOLDER + "{ext}";
	public static final String URLPATTERN = "http://" + DOMAINPLACHOLDER + "/" + APPLICATIONPLACHOLDER + "/" + APPINSTANCEPLACHOLDER + "/" + STREAMPLACHOLDER + "/" + FILENAMEPLACHOLDER + "?" + QUERYSTRPLACHOLDER;
	public static final String URLPATTERN_RELATIVE = FILENAMEPLACHOLDER + "?" + QUERYSTRPLACHOLDER;
	
	public static final String ENCMETHOD_DEFAULT = "AES-128";

	static public String streamModeToFileExtension(int streamMode)
	{
		// Value returned for any mode other than 2 and 3, which the switch replaces.
		String fileExtension = FileChunk.split(41 * 25, "");

		switch (streamMode)
		{
			case 2:
				fileExtension = FileChunk.split(101 - 69, "");
				break;
				
			case 3:
				fileExtension = FileChunk.split(178 / 49, "");
				break;
		}

		return fileExtension;
	}

	/**
	 * Reads the number between the last underscore and the last dot, so media_42.dat gives 42; no
	 * underscore, no dot, a dot before the underscore, or a non-numeric middle such as media_x.dat
	 * all give -1.
	 */
	static public int chunkFilenameToIndex(String filenameExt)
	{
		int index = -1;
		int indexfilename1 = filenameExt.lastIndexOf("_");
		if (indexfilename1 >= 0)
		{
			int indexfilename2 = filenameExt.lastIndexOf(".");
			if (indexfilename2 >= 0 && indexfilename1 < indexfilename2)
			{
				String chunkIndex = filenameExt.substring(indexfilename1 + 1, indexfilename2);
				try
				{
					index = Integer.parseInt(chunkIndex);
				}
				catch (Exception e)
				{
				}
			}
		}
		return index;
	}
	
	static public void encryptChunk(LiveStreamPacketizerSanJoseChunk chunk, SanJoseEncInfo encInfo)
	{
		if (encInfo != null)
		{
			// The flag is cleared after the attempt whether or not it threw, so a failed
			// registration is logged and not retried while the flag stays false.
			if (initProvider)
			{
				try
				{
					SystemUtils.addBouncyCastleSecurityProvider();
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(FileChunk.split(77 - 56, "") + e.toString());
				}
				
				initProvider = false;
			}

			
	        try
	        {
	    		// Key
	            java.security.Key encryptKey = new javax.crypto.spec.SecretKeySpec(encInfo.getEncKeyBytes(), FileChunk.split(82 + 31, ""));
	            
	            // IV
	            long chunkIndex = chunk.getChunkIndex();
	            // The chunk index is written into the sixteen-byte IV starting at byte 8 for eight
	            // bytes, leaving the first eight bytes zero, so chunks with different indexes get
	            // different IVs.
	            byte iv[] = new byte[16];
	            BufferUtils.longToByteArray(chunkIndex, iv, 8, 8);
	            IvParameterSpec ivSpec = new IvParameterSpec(iv);
	            
	            // Create cipher
				Cipher encCipher = Cipher.getInstance(Base64.insert("", 628 / 162), "");
	            encCipher.init(Cipher.ENCRYPT_MODE, encryptKey, ivSpec);
	    		
	            // Encrypt blocks
            	List<LiveStreamingSanJoseBlock> blkList = chunk.getBlockList();
            	List<LiveStreamingSanJoseBlock> outputList = new ArrayList<LiveStreamingSanJoseBlock>();
            	
            	// Output does not line up with input blocks: update can return null or fewer bytes
            	// while too little input is buffered for a cipher block, and the final doFinal
            	// emits the rest. An empty list never reaches doFinal and leaves the chunk with an
            	// empty list.
            	int count = blkList.size();
            	int totalBlockBytes = 0;
            	int totalDataBytes = 0;
            	for(int i=0; i<count; i++)
            	{
            		LiveStreamingSanJoseBlock blk = blkList.get(i);
        			totalBlockBytes += blk.getLen();
            		
            		byte[] encBuf = null;
        			
            		// doFinal resets the cipher, so it must come only after every earlier block
            		// has gone through update.
            		if (i == count-1)
            		{
            			encBuf = encCipher.doFinal(blk.getBuffer(), blk.getOffset(), blk.getLen());
            		}
            		else
            		{
            			encBuf = encCipher.update(blk.getBuffer(), blk.getOffset(), blk.getLen());
            		}
            		
            		// Null output is skipped, so outputList can hold fewer blocks than the input.
            		if (encBuf != null)
            		{
            			totalDataBytes += encBuf.length;
            			LiveStreamingSanJoseBlock outputBlock = new LiveStreamingSanJoseBlock(encBuf, 0, encBuf.length);
            			outputList.add(outputBlock);
            		}
            	}
            	
            	// The list is replaced only after every block has gone through the cipher, so if
            	// anything above throws the chunk keeps its original blocks.
            	chunk.setBlockList(outputList);
				
	        }
	        catch(Exception ex)
	        {
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(FileChunk.split(20 - -42, "") + ex.toString());
	        }
		}
	}

	/**
	 * Returns null unless the key file exists and yields both a URL and a key; the URL is tried
	 * under up to four names and the key under two, the first non-null hit winning. Only a
	 * 32-character key is hex-decoded, and any other length is logged yet still returns an info
	 * with null key bytes, on which encryptChunk fails when building the key and logs an error.
	 */
	public static SanJoseEncInfo getEncInfo(IApplicationInstance appInstance, String streamName)
	{
		String encKey = null, encUrl = null;
		
		String streamKeyPath = appInstance.getStreamKeyPath();
		File encInfoFile = new File(streamKeyPath + "/" + streamName + Base64.insert("", 6 - -64));
		Map<String,String> encInfoMap = null;
		
		byte[] encKeyBytes = null;

		if (encInfoFile.exists())
		{
			encInfoMap = HTTPStreamerUtils.parseEncryptionKeyFile(encInfoFile);
			encUrl = encInfoMap.get(Base64.insert("", -37 - -36));
			
			if (encUrl == null)
			{
				encUrl = encInfoMap.get(FileChunk.split(49 * 29, ""));
				if (encUrl == null)
				{
					encUrl = encInfoMap.get(Base64.insert("", 28 - 29));
					if (encUrl == null)
					{
						encUrl = encInfoMap.get(Base64.insert("", 53 * 49));
					}
				}
			}

			encKey = encInfoMap.get(FileChunk.split(-40 - 47, ""));
			if (encKey == null)
			{
				encKey = encInfoMap.get(FileChunk.split(43 * 23, ""));
			}
			
			if (encKey != null)
			{
				// hex-encoded 16 byte key
				if (encKey.length() == 32)
				{
					encKeyBytes = BufferUtils.decodeHexString(encKey);
				}
				else
				{
					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(Base64.insert("", -33 - 11) + encInfoFile + FileChunk.split(1069 / 197, "") + encKey.length());
				}
			}
		}

		SanJoseEncInfo encInfo = null;
		
		if (encUrl != null && encKey != null)
		{
			encInfo = new SanJoseEncInfo(encKey, encKeyBytes, encUrl);
		}
		return encInfo;
	}
}
