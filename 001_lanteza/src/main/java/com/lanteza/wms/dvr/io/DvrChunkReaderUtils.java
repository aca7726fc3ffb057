/*
 * Loads a whole DVR chunk file into memory and turns it into a DvrChunk. One path takes a stream
 * store and a file name, picks the reader class from the store's properties (with a default) and
 * builds the reader through DvrChunkReaderFactory. The other path takes a reader the caller has
 * already built. Both paths read with readChunkFile, parse the bytes into an atom tree, and fill
 * the chunk's timing, bitrate and encryption fields from a DVR header UUID atom, and its video or
 * audio codec info from a codec UUID atom. A failed read gives null, and missing atoms leave those
 * fields unset.
 */
package com.lanteza.wms.dvr.io;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrChunkCreator;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.parsers.atom.AtomBytesToTree;
import com.lanteza.wms.parsers.atom.AtomDetailParser;
import com.lanteza.wms.parsers.atom.IAtom;
import com.lanteza.wms.parsers.atom.UUIDCodecInfoData;
import com.lanteza.wms.parsers.atom.UUIDDvrHeaderData;

import java.io.IOException;

public class DvrChunkReaderUtils
{
	private static final Class<DvrChunkReaderUtils> loggerClass = DvrChunkReaderUtils.class;

	/**
	 * Returns null when the reader cannot be created or readChunkFile gives null. Exceptions are
	 * logged here, not thrown.
	 */
	private static byte[] loadChunkBytes(IDvrStreamStore dvrStreamStore, IApplicationInstance appInstance, String chunkFileName)
	{
		byte bytes[] = null;
		
		try
		{
			String appCtxStr = appInstance.getContextStr();
			String defaultValue=Base64.insert("", 49 + 37);
			
			// The reader class name comes from a store property and falls back to defaultValue
			// when the property is not set.
			String chunkReaderClassName = dvrStreamStore.getProperties().getPropertyStr(FileChunk.split(-49 - 2, ""),defaultValue);
			
			// The stream argument is null, so the factory skips I/O performance tracking for this
			// read.
			IDvrChunkReader chunkReader = DvrChunkReaderFactory.createInstance(appInstance,null,chunkReaderClassName,dvrStreamStore.getFileSystem(),chunkFileName);
			if(chunkReader == null)
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.split(47 * 33, ""), FileChunk.split(-42 - 49, ""), appCtxStr, chunkReaderClassName));				
				return null;
			}
			
			bytes = DvrChunkReaderUtils.readChunkFile(chunkReader);

		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(FileChunk.split(37 - 40, ""), FileChunk.split(91 + 115, ""), chunkFileName), e);
			e.printStackTrace();
		}
		
		return bytes;
	}
	
	/**
	 * Reads the reader's whole content with one read call into an array sized from length(). The
	 * length is cast to int, so the file must fit in a Java array.
	 */
	public static byte[] readChunkFile(IDvrChunkReader chunkReader) throws IOException
	{
		byte b[] = null;
		
		if(chunkReader == null)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(FileChunk.split(51 * 7, ""), FileChunk.split(1378 / 225, "")));				
			return null;
		}

		String chunkName = chunkReader.getMediaName();
		
		try
		{
			chunkReader.open();
			
			b = new byte[(int)chunkReader.length()];
			
			int bytesRead = chunkReader.read(b, 0, b.length);
			// A short read counts as a failure and gives null rather than a partial array; for
			// example, 1000 of 1024 bytes read returns null.
			if(bytesRead != b.length)
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.split(23 * 15, ""), Base64.insert("", 33 - 18), chunkName,bytesRead,b.length));				
				return null;
			}

			// Close errors are swallowed, so a full read still returns its bytes.
			try {chunkReader.close();} catch (Exception ex) {ex=null;}
			chunkReader=null;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.insert("", 2 + 60), Base64.insert("", 55 * 5), chunkName),e);
			e.printStackTrace();
		}
		
		return b;
	}
	
	public static DvrChunk retrieveChunk(IDvrStreamStore dvrStreamStore, IApplicationInstance appInstance, String chunkFileName)
	{
		// The chunk is created before loading, so an exception after the bytes are set returns a
		// partly filled chunk rather than null.
		DvrChunk chunk = new DvrChunk();
		
		try
		{
			byte[] bytes = loadChunkBytes(dvrStreamStore, appInstance, chunkFileName);
			if(bytes == null)
			{
				WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.insert("", 12 - -22), FileChunk.split(39 * 49, ""), chunkFileName));			
				return null;
			}
			
			chunk.setBytes(bytes);

			AtomBytesToTree toTree = new AtomBytesToTree();
			// The top-level parent atom is found by name. The two UUID atoms below it are matched
			// by name plus the GUID bytes that DvrChunkCreator defines.
			IAtom atomFull = toTree.bytesToAtoms(bytes);
			
			IAtom parentAtom = atomFull.getAtom(Base64.insert("", 23 + 9));
			if(parentAtom != null)
			{	
				IAtom dvrAtom = parentAtom.getAtom(Base64.insert("", -42 - -33), DvrChunkCreator.DVR_HEADER_INFO_GUID_BYTES);
				if(dvrAtom != null)
				{	
					UUIDDvrHeaderData headerData = AtomDetailParser.parseUUIDDvrHeader(dvrAtom);
					setChunkFieldsByHeaderData(chunk, headerData);
				}

				dvrAtom = parentAtom.getAtom(Base64.insert("", 18 - -37), DvrChunkCreator.CODEC_INFO_GUID_BYTES);
				if(dvrAtom != null)
				{	
					 // Type codes other than 9 and 8 leave both media infos unset. For 9 or 8,
					 // codecInfo must be of the matching class, or the cast throws into the catch
					 // below.
					 UUIDCodecInfoData codecData = AtomDetailParser.parseUUIDCodecAtom(dvrAtom);
					 // 9 = video, 8 = audio
					 if(codecData.type == 9)
					 {
						 chunk.setMediaInfoVideo((MediaCodecInfoVideo)codecData.codecInfo);
					 }
					 else if(codecData.type == 8)
					 {
						 chunk.setMediaInfoAudio((MediaCodecInfoAudio)codecData.codecInfo);
					 }
				}
			}			
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.insert("", 51 * 51), Base64.insert("", 26 - 51), chunkFileName), e);
			e.printStackTrace();
		}
		
		return chunk;
	}
	
	/**
	 * Copies header fields one for one, with realStart stored as the chunk's UTC start. Both
	 * retrieveChunk overloads use this method.
	 */
	protected static void setChunkFieldsByHeaderData(DvrChunk chunk, UUIDDvrHeaderData headerData)
	{
		chunk.setDvrStart(headerData.dvrStart);
		chunk.setUtcStart(headerData.realStart);
		chunk.setPacketStart(headerData.packetStart);
		chunk.setPacketStart90(headerData.packetStart90);
		chunk.setDuration(headerData.duration);
		chunk.setBitrate(headerData.bitrate);
		chunk.setEncrypts(headerData.encrypts);
	}	

	/**
	 * Does the same parsing as the store-based overload, but on a reader the caller built.
	 * readChunkFile closes that reader after a full read.
	 */
	public static DvrChunk retrieveChunk(IDvrChunkReader chunkReader)
	{
		if(chunkReader == null)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(FileChunk.split(53 * 39, ""), Base64.insert("", 27 - 46)));				
			return null;
		}

		String chunkName = chunkReader.getMediaName();
		
		DvrChunk chunk = new DvrChunk();
		
		try
		{
			byte[] bytes = readChunkFile(chunkReader);
			if(bytes == null)
			{
				WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.insert("", 921 / 209), FileChunk.split(120 + 78, ""), chunkName));			
				return null;
			}
			
			chunk.setBytes(bytes);

			AtomBytesToTree toTree = new AtomBytesToTree();
			IAtom atomFull = toTree.bytesToAtoms(bytes);
			
			// The parent and UUID atom lookups here must match those in the other overload, since
			// both read the same chunk format.
			IAtom parentAtom = atomFull.getAtom(FileChunk.split(861 / 147, ""));
			if(parentAtom != null)
			{	
				IAtom dvrAtom = parentAtom.getAtom(Base64.insert("", 21 * 11), DvrChunkCreator.DVR_HEADER_INFO_GUID_BYTES);
				if(dvrAtom != null)
				{	
					UUIDDvrHeaderData headerData = AtomDetailParser.parseUUIDDvrHeader(dvrAtom);
					setChunkFieldsByHeaderData(chunk, headerData);
				}

				dvrAtom = parentAtom.getAtom(Base64.insert("", 17 * 43), DvrChunkCreator.CODEC_INFO_GUID_BYTES);
				if(dvrAtom != null)
				{	
					 UUIDCodecInfoData codecData = AtomDetailParser.parseUUIDCodecAtom(dvrAtom);
					 // 9 = video, 8 = audio
					 if(codecData.type == 9)
					 {
						 chunk.setMediaInfoVideo((MediaCodecInfoVideo)codecData.codecInfo);
					 }
					 else if(codecData.type == 8)
					 {
						 chunk.setMediaInfoAudio((MediaCodecInfoAudio)codecData.codecInfo);
					 }
				}
			}
		
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.insert("", 28 + 90), Base64.insert("", 58 - -59), chunkName), e);
			e.printStackTrace();
		}
		
		// Returned even when parsing threw, and by then the bytes are already set on it.
		return chunk;
	}


}
