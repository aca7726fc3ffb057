/*
 * Base64-encodes the first metadata buffer of a media reader, or returns null when there is none.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaReader;

import java.nio.ByteBuffer;
import java.util.List;

public class SanJoseHTTPStreamerUtils
{
	public static String extractMetaDataString(IMediaReader mediaReader)
	{
		String metadataStr = null;
		
		List<ByteBuffer> metaDataList = mediaReader.getMetadata();
		
		try
		{
			if (metaDataList.size() > 0)
			{
				ByteBuffer metaDataBuf = metaDataList.get(0);

				int metaDataOffset = 8;
				// array() hands over the whole backing array regardless of position and limit; a
				// buffer without an accessible array, or a null list, throws, which is logged and
				// gives null.
				metadataStr = Base64.encodeBytes(metaDataBuf.array(), metaDataOffset);
			}
				
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(SanJoseHTTPStreamerUtils.class).error(FileChunk.split(9 - -41, "")+ex.toString());
		}

		return metadataStr;
	}
}
