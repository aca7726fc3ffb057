/*
 * Static helpers that read a stored media file's duration and bitrate through the vhost's media
 * readers, write RTMP chunked messages to an output stream, and load stream definitions from an
 * XML file into a StreamList. The two writers share per-chunk-stream state in an AMFObj (last
 * source, size, type, timecode, and whether it is new), so successive calls for one chunk stream
 * must pass the same AMFObj in send order. Each call reads that state to pick the header form and
 * then updates it for the next call. The header array is caller-owned scratch space that both
 * writers overwrite at indexes 0 to 11, so it must hold at least 12 bytes. Every method catches
 * its own exceptions, logs them and returns what it had so far.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.IFasterByteArrayWriteReference;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.vhost.StreamItem;
import com.lanteza.wms.vhost.StreamList;

import java.io.OutputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class StreamUtils
{    
    /**
     * Picks a media reader by the stream's extension, opens the stream's file under the
     * application's storage path, and returns its duration in seconds; returns 0.0 if no reader
     * matches the extension or if anything throws.
     */
    public static double getStreamLength(IMediaStream stream)
    {
    	double length = 0.0;
    	IApplicationInstance appInstance = stream.getStreams().getAppInstance();
		String streamName = stream.getName();

		try
		{
			// A null reader means no reader is configured for this extension, so the length stays
			// 0.0.
			IMediaReader mediaReader = MediaReaderFactory.getInstance(appInstance, appInstance.getVHost().getMediaReaders(), stream.getExt());
			if (mediaReader != null)
			{
				String rootDir = appInstance.getStreamStoragePath();
				mediaReader.init(appInstance, stream, stream.getExt(), rootDir, stream.getName());

				// Divides as a double so fractional seconds survive: a duration of 1500 gives 1.5.
				length = (double)mediaReader.getDuration() / 1000;

				mediaReader.close();
			}
		}
		catch (Exception e)
		{
            // Failures are only logged, so callers cannot tell an error from a zero-length file.
            WMSLoggerFactory.getLogger(StreamUtils.class).error(FileChunk.split(113 + 28, "") + appInstance + "" + streamName + FileChunk.split(105 - 11, "") + e.toString());
		}        		
    	
    	return length;
    }

    /**
     * Returns the file's average bitrate in bits per second as total bytes times 8 divided by the
     * duration in seconds; returns 0.0 when no reader matches, the duration is zero, or an
     * exception occurs.
     */
    public static double getStreamBitrate(IMediaStream stream)
    {
    	double bitrate = 0.0;
    	IApplicationInstance appInstance = stream.getStreams().getAppInstance();
		String streamName = stream.getName();

		try
		{
			IMediaReader mediaReader = MediaReaderFactory.getInstance(appInstance, appInstance.getVHost().getMediaReaders(), stream.getExt());
			if (mediaReader != null)
			{
				String rootDir = appInstance.getStreamStoragePath();
				mediaReader.init(appInstance, stream, stream.getExt(), rootDir, stream.getName());

				double durationInSec = mediaReader.getDuration() / 1000.0;
				long size = mediaReader.getLength();
				// Guards the division: a zero duration would give Infinity or NaN. Example:
				// 1,000,000 bytes over 8000 ms gives 8,000,000 / 8.0 = 1,000,000 bits per second.
				if (durationInSec != 0)
					bitrate = (size * 8.0 / durationInSec);

				mediaReader.close();
			}
		}
		catch (Exception e)
		{
            WMSLoggerFactory.getLogger(StreamUtils.class).error(Base64.insert("", -26 - -64) + appInstance + "" + streamName + Base64.insert("", 119 - 1) + e.toString());
		}        		
    	
    	return bitrate;
    }

    /**
     * Same result as the stream-based overload, but works from a name alone: the extension is
     * decoded from the name, falling back to a default, and a disconnected stream object is built
     * so the reader has a stream to initialize against.
     */
    public static double getStreamLength(IApplicationInstance appInstance, String streamName)
    {
    	double length = 0.0;
    	String defaultExt = Base64.insert("", -43 - 25);
		
    	String fileNameQueryStr = "";
		// Element 0 is the name without its extension prefix and element 1 is the extension, which
		// also selects the media reader below.
		String[] streamExt = ModuleUtils.decodeStreamExtension(streamName, defaultExt);
		String srcStreamName = streamExt[0];
		String ext = streamExt[1];
		
		int extPos = srcStreamName.indexOf(Base64.insert("", 1287 / 234));
		// Text after the query position is split off and passed to setName as the query string
		// only when no extension marker was found in the name.
		boolean needsExtension = (extPos >= 0);
   		
		int queryPos = srcStreamName.indexOf("");
		if (needsExtension == false && queryPos >= 0)
		{
			fileNameQueryStr = srcStreamName.substring(queryPos+1);//NOSONAR
			srcStreamName = srcStreamName.substring(0, queryPos);
		}
		
		try
		{
			IMediaReader mediaReader = MediaReaderFactory.getInstance(appInstance, appInstance.getVHost().getMediaReaders(), ext);
			if (mediaReader != null)
			{
				MediaStreamMap streams = appInstance.getStreams();
				// The disconnected stream is initialized with the application's stream map and
				// fresh properties before setName, because the reader reads its name, extension
				// and query from it.
				IMediaStream stream = new MediaStreamDisconnected();
				stream.init(streams,0,new WMSProperties());

				String streamNameOnly = srcStreamName;
				stream.setName(streamNameOnly, null, ext, fileNameQueryStr, 0.0, -1.0, 1);

				// The reader opens the file by srcStreamName under the storage path, after any
				// query part has been removed.
				mediaReader.init(appInstance, stream, ext, appInstance.getStreamStoragePath(), srcStreamName);

				length = (double)mediaReader.getDuration() / 1000;

				mediaReader.close();
			}
		}
		catch (Exception e)
		{
            WMSLoggerFactory.getLogger(StreamUtils.class).error(FileChunk.split(262 / 68, "") + appInstance + "" + srcStreamName + FileChunk.split(47 * 13, "") + e.toString());
		}        		
    	
    	return length;
    }

    /**
     * Name-based version of the bitrate calculation: it decodes the name and builds the
     * disconnected stream exactly as the name-based getStreamLength does, then divides bytes times
     * 8 by seconds.
     */
    public static double getStreamBitrate(IApplicationInstance appInstance, String streamName)
    {
    	double bitrate = 0.0;
    	
    	String defaultExt = Base64.insert("", 35 * 51);
		
    	String fileNameQueryStr = "";
		String[] streamExt = ModuleUtils.decodeStreamExtension(streamName, defaultExt);
		String srcStreamName = streamExt[0];
		String ext = streamExt[1];
		
		int extPos = srcStreamName.indexOf(FileChunk.split(198 / 55, ""));
		boolean needsExtension = (extPos >= 0);
   		
		int queryPos = srcStreamName.indexOf("");
		if (needsExtension == false && queryPos >= 0)
		{
			fileNameQueryStr = srcStreamName.substring(queryPos+1);//NOSONAR
			srcStreamName = srcStreamName.substring(0, queryPos);
		}
		
		try
		{
			IMediaReader mediaReader = MediaReaderFactory.getInstance(appInstance, appInstance.getVHost().getMediaReaders(), ext);
			if (mediaReader != null)
			{
				MediaStreamMap streams = appInstance.getStreams();
				IMediaStream stream = new MediaStreamDisconnected();
				stream.init(streams,0,new WMSProperties());

				String streamNameOnly = srcStreamName;
				stream.setName(streamNameOnly, null, ext, fileNameQueryStr, 0.0, -1.0, 1);

				mediaReader.init(appInstance, stream, ext, appInstance.getStreamStoragePath(), srcStreamName);

				double durationInSec = mediaReader.getDuration() / 1000.0;
				long size = mediaReader.getLength();
				if (durationInSec != 0)
					bitrate = (size * 8.0 / durationInSec);

				mediaReader.close();
			}
		}
		catch (Exception e)
		{
            WMSLoggerFactory.getLogger(StreamUtils.class).error(Base64.insert("", 41 * 27) + appInstance + "" + srcStreamName + FileChunk.split(66 + 114, "") + e.toString());
		}        		
    	
    	return bitrate;
    }    
    
	/**
	 * Writes one message as RTMP chunks: a chunk header, an optional 4-byte extended timestamp,
	 * and then the payload in pieces of at most sendChunkSize bytes. Continuation headers go
	 * between pieces. packetInfo holds type, length and absolute timecode at indexes 0, 1 and 2,
	 * and the return value is the total number of bytes written.
	 */
	public static int directOutput(byte[] data, int[] packetInfo, boolean isNewMessage, int src, OutputStream fos,AMFObj amfObj,byte[] header,int sendChunkSize)
	{
		int totallen = 0;
		
		try
		{
			// Masks the timecode to an unsigned 32-bit value: a packetInfo value of -1 becomes
			// 4294967295 instead of a negative long.
			long tc = (long)packetInfo[2];
			tc = tc & 0xFFFFFFFFL;

			int len = packetInfo[1];
			int type = packetInfo[0];
			int id = amfObj.getId();
			// A new chunk stream or a new message forces the full 12-byte header with the message
			// stream id. Clearing the new flag here means later calls can use shorter headers.
			boolean longHeader = (amfObj.isNew() || isNewMessage);
			amfObj.setNew(false);
			int headerlen = 1;
			boolean headerchanged = false;

			header[0] = (byte)(id & 0xFF);
			// Bytes 8 to 11 carry the message stream id in little-endian order, unlike the
			// big-endian length and timecode. A source change also forces the full header.
			if (longHeader == true || amfObj.getSrc() != src)
			{
				header[8] = (byte)(src & 0xFF);
				header[9] = (byte)((src >> 8) & 0xFF);
				header[10] = (byte)((src >> 16) & 0xFF);
				header[11] = (byte)((src >> 24) & 0xFF);
				amfObj.setSrc(src);
				headerlen+=4;
				headerchanged = true;				
				longHeader = true;
			}
			
			// Bytes 4 to 6 hold the payload length big-endian, so a length is limited to 24 bits,
			// and byte 7 holds the message type.
			if (longHeader == false && amfObj.getSize() != len)
				headerchanged = true;
			header[4] = (byte)((len >> 16) & 0xFF);
			header[5] = (byte)((len >> 8) & 0xFF);
			header[6] = (byte)(len & 0xFF);
			header[7] = (byte)type;
			amfObj.setSize(len);
			amfObj.setType(type);
			headerlen += 4;
			// size and type are always sent, so the timecode is always sent as well
			headerchanged = true;
			
			boolean extTC = false;
			if (headerchanged == true || amfObj.getTimecode() != tc)
			{
				headerchanged = true;
				// Timecodes of 0xFFFFFF or more cannot fit in 3 bytes. The field is set to all
				// ones, and the real 4-byte value follows the header and is repeated after every
				// continuation header.
				if (tc >= 0x00FFFFFF)
				{
					header[1] = (byte)0xFF;
					header[2] = (byte)0xFF;
					header[3] = (byte)0xFF;
					extTC = true;
				}
				else
				{
					header[1] = (byte)((tc >> 16) & 0xFF);
					header[2] = (byte)((tc >> 8) & 0xFF);
					header[3] = (byte)(tc & 0xFF);
				}
				
				amfObj.setTimecode(tc);
				headerlen += 3;
			}
			
			if (AMFObj.AMFDEBUGHEADERSIZE)
			{
				String errstr = Base64.insert("", -17 - -56) + headerlen;
				if (headerlen > 4)
				    WMSLoggerFactory.getLogger(null).info(errstr);
				else
				    WMSLoggerFactory.getLogger(null).error(errstr);
			}

			// Chunk stream ids from 64 up use a 2-byte basic header whose second byte is id minus
			// 64, so header[0] is replaced and only header[1..] is copied. For example, id 70 with
			// a 12-byte header writes 0x00, 6 and then 11 bytes, for 13 bytes in all.
			if (id >= 64)
			{
				byte headerbyte[] = new byte[2];
				switch (headerlen)
				{
					case 1:
						headerbyte[0] = (byte)0xC0;
						break;
					case 4:
						headerbyte[0] = (byte)0x80;
						break;
					case 8:
						headerbyte[0] = (byte)0x40;
						break;
					case 12:
						headerbyte[0] = (byte)0x00;
						break;
				}						
				headerbyte[1] = (byte)((id-64) & 0xFF);
				fos.write(headerbyte, 0, 2);
				fos.write(header, 1, headerlen - 1);
				totallen += (headerlen + 1);
			}
			else
			{
				// For ids below 64, the format bits are ORed into the id byte: 0xC0 for 1 byte,
				// 0x80 for 4, 0x40 for 8. A 12-byte header needs no bits set, so it has no case.
				switch (headerlen)
				{
					case 1:
						header[0] |= 0xC0;
						break;
					case 4:
						header[0] |= 0x80;
						break;
					case 8:
						header[0] |= 0x40;
						break;
				}		
				fos.write(header, 0, headerlen);
				totallen += headerlen;
			}
			
			if (extTC == true)
			{
				header[0] = (byte)((tc >> 24) & 0xFF);
				header[1] = (byte)((tc >> 16) & 0xFF);
				header[2] = (byte)((tc >> 8) & 0xFF);
				header[3] = (byte)(tc & 0xFF);
				fos.write(header, 0, 4);
				totallen += 4;
			}
			
			// Splits the payload at sendChunkSize. With len 300, a size of 128 and id 3, the
			// pieces are 128, 128 and 44, with a 1-byte 0xC3 header before each of the last two.
			// With an 8-byte header that totals 8 + 300 + 2 = 310.
			if (len > 0)
			{
				int writelen = 0;
				int sendsize = 0;
				do
				{
					// Continuation chunks after the first use the 1-byte-format header, and they
					// repeat the extended timestamp when one was sent.
					if (writelen > 0)
					{
						if (id >= 64)
				        {
							header[0] = (byte)0xC0;
							header[1] = (byte)((id-64) & 0xFF);
							fos.write(header, 0, 2);
				        	totallen += 2;
				        }
				        else
				        {
				            header[0] = (byte)((id & 0xFF) | 0xC0);
				            fos.write(header, 0, 1);
							totallen ++;				                
				        }

						if (extTC == true)
						{
							header[0] = (byte)((tc >> 24) & 0xFF);
							header[1] = (byte)((tc >> 16) & 0xFF);
							header[2] = (byte)((tc >> 8) & 0xFF);
							header[3] = (byte)(tc & 0xFF);
							fos.write(header, 0, 4);
							totallen += 4;
						}
					}
					
					sendsize = sendChunkSize;
					if (sendsize > (len - writelen))
					{
						sendsize = (len - writelen);
					}
		    		fos.write(data, writelen, sendsize);
					writelen += sendsize;
	        		totallen += sendsize;
				}
				while (writelen != len);
			}
		}
		catch (Exception e)
		{
            WMSLoggerFactory.getLogger(StreamUtils.class).error(Base64.insert("", 63 * 15) + e.toString());
			e.printStackTrace();
		}	
		
		// On an exception the count covers only what was written before the failure, so a partial
		// message may already be on the stream.
		return totallen;
	}

	/**
	 * Convenience overload that allows writing through IFasterByteArrayWriteReference when the
	 * output stream supports it.
	 */
	public static int packetOutput(OutputStream fos,IMediaStream stream,AMFPacket packet, long timecode,AMFObj amfObj,byte[] header,int sendChunkSize)
	{
		return packetOutput(fos, stream, packet, timecode, amfObj, header, sendChunkSize, true);
	}
	
	/**
	 * Writes an AMFPacket as RTMP chunks, using timestamps relative to the previous packet on this
	 * AMFObj. The header is full with an absolute time when the chunk stream is new or time goes
	 * backwards, and a delta otherwise. Ids of 320 and up get a 3-byte basic header. Returns the
	 * bytes written.
	 */
	public static int packetOutput(OutputStream fos,IMediaStream stream,AMFPacket packet, long timecode,AMFObj amfObj,byte[] header,int sendChunkSize, boolean useReference)
	{
		int totallen = 0;
		
		try
		{
			byte[] data = packet.getData();
			long tc = 0;
			int id = amfObj.getId();
			int src = stream.getSrc();
			int len = data!=null?data.length:0;
			int type = packet.getType();
			int writelen = 0;
			int sendsize = 0;
			IFasterByteArrayWriteReference fbawrout = null;
		
			// When the output supports reference writes, every write goes through that interface.
			// useReference false forces plain OutputStream writes.
			if (useReference && fos instanceof IFasterByteArrayWriteReference)
				fbawrout = (IFasterByteArrayWriteReference)fos;
		
			// A timecode lower than the last absolute one cannot be sent as a delta, so it forces
			// an absolute timecode in a full header.
			boolean longHeader = amfObj.isNew();
			if (!longHeader)
				longHeader = (timecode < amfObj.getAbsTimecode());
			
			// Example: with a previous absolute time of 1000, a packet at 1040 sends a delta of
			// 40, while a packet at 900 sends 900 as an absolute value. The stored absolute time
			// is updated to the new value in both cases.
			long timeDiff = (longHeader)?timecode:(timecode-amfObj.getAbsTimecode());
			amfObj.setAbsTimecodeLong(timecode);
			
			// longHeader keeps whether the absolute timecode is sent; fullHeader also covers a source change
			boolean fullHeader = longHeader;
			amfObj.setNew(false);
			int headerlen = 1;
			boolean headerchanged = false;

			header[0] = (byte)(id & 0xFF);
			if (fullHeader == true || amfObj.getSrc() != src)
			{
				header[8] = (byte)(src & 0xFF);
				header[9] = (byte)((src >> 8) & 0xFF);
				header[10] = (byte)((src >> 16) & 0xFF);
				header[11] = (byte)((src >> 24) & 0xFF);
				amfObj.setSrc(src);
				headerlen+=4;
				headerchanged = true;
				fullHeader = true;
			}
			
			if (fullHeader == false && amfObj.getSize() != len)
				headerchanged = true;
			header[4] = (byte)((len >> 16) & 0xFF);
			header[5] = (byte)((len >> 8) & 0xFF);
			header[6] = (byte)(len & 0xFF);
			header[7] = (byte)type;
			amfObj.setSize(len);
			amfObj.setType(type);
			headerlen += 4;
			// size and type are always sent, so the timecode is always sent as well
			headerchanged = true;
			
			boolean extTC = false;
			// The timecode is also resent when the previous header carried an absolute time. In
			// that case the stored value is 0, not a delta, so it would not match anyway.
			if (headerchanged == true || amfObj.getTimecode() != timeDiff || amfObj.isLastSentAbsTimecode())
			{
				headerchanged = true;
				tc = timeDiff;
				// The 3-byte field is clamped to 0xFFFFFF. The unclamped timeDiff is written
				// afterwards as the 4-byte extended timestamp.
				if (tc >= 0xFFFFFF)
				{
					tc = 0xFFFFFF;
					extTC = true;
				}
				header[1] = (byte)((tc >> 16) & 0xFF);
				header[2] = (byte)((tc >> 8) & 0xFF);
				header[3] = (byte)(tc & 0xFF);
				
				// Stores 0 after an absolute timecode so that the next packet's delta is compared
				// against a real delta, not against an absolute time.
				amfObj.setTimecode(longHeader?0:timeDiff);
				headerlen += 3;
			}
			
			if (AMFObj.AMFDEBUGHEADERSIZE)
			{
				String errstr = Base64.insert("", 17 * 37) + headerlen;
				if (headerlen > 4)
				    WMSLoggerFactory.getLogger(null).info(errstr);
				else
				    WMSLoggerFactory.getLogger(null).error(errstr);
			}

			// Records whether this header carried an absolute time, which the timecode check above
			// reads on the next call.
			amfObj.setLastSentAbsTimecode(longHeader);
			
			if (id >= 64)
			{
				int id64 = id-64;
				int hlsize = 2;
				// Ids up to 319 fit in one extra byte. Beyond that, a third byte holds the high
				// part of id minus 64, and the low bits of the first byte become 1. For example,
				// id 400 gives 0xC1, 0x50, 0x01 for a 1-byte-format header.
				if (id64 > 255)
					hlsize = 3;
				byte headerbyte[] = new byte[hlsize];
				switch (headerlen)
				{
					case 1:
						headerbyte[0] = (byte)(0xC0+(hlsize-2));
						break;
					case 4:
						headerbyte[0] = (byte)(0x80+(hlsize-2));
						break;
					case 8:
						headerbyte[0] = (byte)(0x40+(hlsize-2));
						break;
					case 12:
						headerbyte[0] = (byte)(0x00+(hlsize-2));
						break;
				}						
				headerbyte[1] = (byte)((id64) & 0xFF);
				if (hlsize == 3)
					headerbyte[2] = (byte)(((id64) >> 8) & 0xFF);
				
				// The header bytes are copied into fresh arrays before the reference write,
				// because header is overwritten again later in this call.
				if (fbawrout != null)
				{
					fbawrout.write(headerbyte, 0, hlsize, true);
					byte hbout[] = new byte[headerlen-1];
					System.arraycopy(header, 1, hbout, 0, headerlen-1);
					fbawrout.write(hbout, 0, hbout.length, true);
				}
				else
				{
					fos.write(headerbyte, 0, hlsize);
					fos.write(header, 1, headerlen - 1);
				}
				// header[0] is replaced by the hlsize-byte basic header, so the count is headerlen
				// minus 1 plus hlsize.
				totallen += (headerlen + hlsize - 1);
			}
			else
			{
				switch (headerlen)
				{
					case 1:
						header[0] |= 0xC0;
						break;
					case 4:
						header[0] |= 0x80;
						break;
					case 8:
						header[0] |= 0x40;
						break;
				}		
				
				if (fbawrout != null)
				{
					byte hbout[] = new byte[headerlen];
					System.arraycopy(header, 0, hbout, 0, headerlen);					
					fbawrout.write(hbout, 0, hbout.length, true);
				}
				else
				{
					fos.write(header, 0, headerlen);
				}
				totallen += headerlen;
			}
			
			if (extTC == true)
			{
				header[0] = (byte)((timeDiff >> 24) & 0xFF);
				header[1] = (byte)((timeDiff >> 16) & 0xFF);
				header[2] = (byte)((timeDiff >> 8) & 0xFF);
				header[3] = (byte)(timeDiff & 0xFF);
				
				if (fbawrout != null)
				{
					byte hbout[] = new byte[4];
					System.arraycopy(header, 0, hbout, 0, 4);					
					fbawrout.write(hbout, 0, hbout.length, true);
				}
				else
				{
					fos.write(header, 0, 4);
				}
				totallen += 4;
			}
			
			if (len > 0)
			{
				// A payload that fits in one chunk is written in one call with no continuation
				// headers.
				if (len <= sendChunkSize)
				{
					if (fbawrout != null)
					{
						fbawrout.write(data, 0, len, true);
					}
					else	
					{
						fos.write(data, 0, len);
					}
					totallen += len;
				}
				else
				{
					// Same splitting as in directOutput. The first pass writes only payload
					// because the full header is already out, and each later pass prepends a
					// format-3 basic header plus any extended timestamp.
					do
					{
						if (writelen > 0)
						{
							if (id >= 64)
					        {
					        	// This recomputes the 2- or 3-byte basic header for continuation
					        	// chunks with the same id rules as the first header.
					        	int id64 = id-64;
            					int hlsize = 2;
            					if (id64 > 255)
            						hlsize = 3;
            					header[0] = (byte)(0xC0+(hlsize-2));
            					header[1] = (byte)((id64) & 0xFF);
            					if (hlsize == 3)
            						header[2] = (byte)(((id64) >> 8) & 0xFF);

            					if (fbawrout != null)
            					{
            						byte hbout[] = new byte[hlsize];
            						System.arraycopy(header, 0, hbout, 0, hlsize);					
            						fbawrout.write(hbout, 0, hbout.length, true);
            					}
            					else
            					{
            						fos.write(header, 0, hlsize);
            					}
            					totallen += hlsize;
            		        }
					        else
					        {
					            header[0] = (byte)((id & 0xFF) | 0xC0);
					            
            					if (fbawrout != null)
            					{
            						byte hbout[] = new byte[1];
            						System.arraycopy(header, 0, hbout, 0, 1);					
            						fbawrout.write(hbout, 0, hbout.length, true);
            					}
            					else
            					{
            						fos.write(header, 0, 1);
            					}
            					totallen ++;				                
					        }

							if (extTC == true)
							{
								header[0] = (byte)((timeDiff >> 24) & 0xFF);
								header[1] = (byte)((timeDiff >> 16) & 0xFF);
								header[2] = (byte)((timeDiff >> 8) & 0xFF);
								header[3] = (byte)(timeDiff & 0xFF);

								if (fbawrout != null)
								{
									byte hbout[] = new byte[4];
									System.arraycopy(header, 0, hbout, 0, 4);					
									fbawrout.write(hbout, 0, hbout.length, true);
								}
								else
								{
									fos.write(header, 0, 4);
								}
			
								totallen += 4;
							}
						}
						
						sendsize = sendChunkSize;
						if (sendsize > (len - writelen))
						{
							sendsize = (len - writelen);
						}
						
						// Payload slices are passed straight from the packet's data array, with no
						// copy, unlike the header bytes.
						if (fbawrout != null)
						{
							fbawrout.write(data, writelen, sendsize, true);
						}
						else
						{
							fos.write(data, writelen, sendsize);
						}
						writelen += sendsize;
		        		totallen += sendsize;
					}
					while (writelen != len);
				}
			}
		}
		catch (Exception e)
		{
            WMSLoggerFactory.getLogger(StreamUtils.class).error(Base64.insert("", 986 / 197) + e.toString());
			e.printStackTrace();
		}	
		
		return totallen;
	}
	
    /**
     * Parses an XML file, selects stream elements with one XPath expression, and adds a StreamItem
     * to the list's stream definitions for each element that has id, name and key child elements.
     * An optional description and property elements selected by a second expression are attached
     * as well.
     */
    public static void loadConfigFile(StreamList streamList,String configFileName)
    {
        WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(FileChunk.split(27 * 63, "") + configFileName);
        
		try
		{
			// External general and parameter entities and entity-reference expansion are all
			// disabled before the builder is created. The settings apply only to builders made
			// after they are set.
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// do not resolve external entities from the parsed file
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setExpandEntityReferences(false);
	        DocumentBuilder builder = factory.newDocumentBuilder();
			Document doc = builder.parse(configFileName);
	        XPath xpath = XMLUtils.newXPathFactory().newXPath();

			String streamXMLStartStr = FileChunk.split(17 - -43, "");
			String propertyXMLStartStr = Base64.insert("", 93 + 76);
	        
			if (doc != null)
			{
				Element root = doc.getDocumentElement();

				// Both expressions are compiled once and reused. The property expression is
				// evaluated relative to each stream element, not the document root.
				XPathExpression exprParent = xpath.compile(streamXMLStartStr);
				XPathExpression exprIntFalse = xpath.compile(propertyXMLStartStr);
	
				NodeList streamItemsParent = (NodeList) exprParent.evaluate(root, XPathConstants.NODESET);
				if (streamItemsParent != null)
				{
	                for(int s = 0 ; s < streamItemsParent.getLength() ; s++) 
	                {
	                    Node parentItem = streamItemsParent.item(s);
	                    Element parentElement = (Element) parentItem;
	                   	Node id = XMLUtils.getNodeByTagName(parentElement, FileChunk.split(5 - 40, ""));
						Node name = XMLUtils.getNodeByTagName(parentElement, Base64.insert("", 55 * 47));
						Node key = XMLUtils.getNodeByTagName(parentElement, FileChunk.split(126 - 125, ""));
						// Elements missing any of the three required children are skipped
						// silently.
						if (id != null && name != null && key != null)
						{
		                	String idStr = XMLUtils.getNodeValue(id);
			                String nameStr = XMLUtils.getNodeValue(name);
			                String keyStr = XMLUtils.getNodeValue(key);
			                
			                // A key that matches this value, ignoring case, is stored as null
			                // instead of as text.
			                if (keyStr.compareToIgnoreCase(Base64.insert("", 942 / 250)) == 0)
			                {
			                	keyStr = null;
			                }
			                StreamItem streamItem = new StreamItem(idStr, nameStr, keyStr);
			                // Definitions are keyed by id, so a later element with a duplicate id
			                // replaces the earlier StreamItem.
			                streamList.getStreamDefs().put(idStr, streamItem);

	                	    Element descElement = (Element) XMLUtils.getNodeByTagName(parentElement, Base64.insert("", 69 + 56));
	                	    if (descElement != null)
	                	    	streamItem.setDescription(XMLUtils.getNodeValue(descElement));
	                	    
	                		WMSProperties props = streamItem.getProperties();
		                	// Properties are loaded into the item's own WMSProperties after the
		                	// item is already in the map.
		                	NodeList propsList = (NodeList) exprIntFalse.evaluate(parentItem, XPathConstants.NODESET);
		                	if (propsList != null)
		                		XMLUtils.loadConfigProperies(propsList, props);
	
		                	WMSLoggerFactory.getLogger(StreamUtils.class).debug(streamItem.toString());
						} 
	                }
				} 
				else
				{
		            WMSLoggerFactory.getLogger(StreamUtils.class).error(Base64.insert("", 48 - -16) + configFileName + Base64.insert("", 11 * 15) + streamXMLStartStr + FileChunk.split(1134 / 243, ""));
				}
			} 
		}
		catch (Exception e)
		{
            // A parse or XPath failure stops the loop, and items added before the failure stay in
            // the list.
            WMSLoggerFactory.getLogger(StreamUtils.class).error(Base64.insert("", 767 / 168) + configFileName + Base64.insert("", 86 - 15) + e.toString());
			e.printStackTrace();
		}	
    }    
}
