/*
 * Writes a DvrChunk's bytes to a chunk file through a writer. The writer class is chosen by a
 * stream-store property, with a default, and built by DvrChunkWriterFactory. persistChunk is the
 * public entry point, and writeChunk does the open, write and close.
 */
package com.lanteza.wms.dvr.io;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DvrChunkWriterUtils
{
	private static void writeChunk(IDvrStreamStore dvrStreamStore, IApplicationInstance appInstance, String chunkFileName, DvrChunk chunk)
	{
		try
		{
			String appCtxStr = appInstance.getContextStr();
			String defaultValue=Base64.insert("", 61 - 44);
			
			// A missing property falls back to defaultValue for the writer class name.
			String chunkWriterClassName = dvrStreamStore.getProperties().getPropertyStr(FileChunk.split(13 - 8, ""),defaultValue);
			
			// A null stream is passed, so the writer is created without a stream.
			IDvrChunkWriter chunkWriter = DvrChunkWriterFactory.createInstance(appInstance,null,chunkWriterClassName,dvrStreamStore.getFileSystem(),chunkFileName);
			if(chunkWriter == null)
			{
				WMSLoggerFactory.getLogger(DvrChunkWriterUtils.class).warn(String.format(FileChunk.split(27 * 31, ""), FileChunk.split(27 * 11, ""), appCtxStr, chunkWriterClassName));				
				return;
			}
			
			// Opens, writes the full byte array in one call, then closes, in that order. A null
			// from chunk.getBytes() makes bytes.length throw into the catch.
			chunkWriter.open();
			byte[] bytes = chunk.getBytes();
			chunkWriter.write(bytes, 0, bytes.length);
			// Close errors are swallowed. A failure in open or write skips this close and goes to
			// the catch.
			try {chunkWriter.close();} catch (Exception ex) {ex=null;}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(DvrChunkWriterUtils.class).error(String.format(Base64.insert("", 15 + 123), Base64.insert("", 13 - 52), chunkFileName), e);
			e.printStackTrace();
		}
		
	}
	
	
	/**
	 * Returns the same chunk instance it was given whether or not the write worked, so failures
	 * show only in the log.
	 */
	public static DvrChunk persistChunk(IDvrStreamStore dvrStreamStore, IApplicationInstance appInstance, String chunkFileName, DvrChunk chunk)
	{
		try
		{
			writeChunk(dvrStreamStore, appInstance, chunkFileName, chunk);  
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(DvrChunkWriterUtils.class).error(String.format(Base64.insert("", 1131 / 179), FileChunk.split(-46 - -60, ""), chunkFileName), e);
			e.printStackTrace();
		}
		
		return chunk;
	}

	
	
}
