/*
 * Parses incoming RTMP chunk-stream bytes for one connection and turns them into complete
 * messages. Bytes left over from the previous call are prepended, and each chunk's headers are
 * decoded against per-channel AMFObj state kept on the connection, so fields left out by the
 * shorter header forms are reused. Payload is gathered per channel until the message size is
 * reached. Full audio, video and data messages go to the media stream for their stream id, control
 * messages change the receive chunk size or answer pings, and command and data messages become
 * RequestFunctions passed to NetConnectionProcessFunctions. A chunk that does not fully fit is
 * kept for the next call.
 */
package com.lanteza.wms.netconnection;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFObjChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.request.RequestProcessData;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.mina.common.ByteBuffer;

public class NetConnectionProcessData
{

	/**
	 * Expects the new bytes to be the last buflen bytes before buftmp's limit; newFunctions
	 * collects request functions, and those still partial at the end move back to the connection.
	 */
	public static void processNextRequest(INetConnection conn, ByteBuffer buftmp, int bufpos, int buflen, List newFunctions)
	{
		try {

			int pos=0;
			byte[] buf=null;
			int size = 0;
			
			// Left-over bytes are taken and cleared up front, so afterwards the connection holds
			// only the tail this call saves at the end.
			byte[] leftOvers = conn.getLeftOverData();
			conn.clearLeftOverData();
			
			if (leftOvers!=null)
			{
				// With 5 left-over bytes and 100 new ones, a 105-byte array is built with the old
				// bytes first, and parsing starts at 0.
				int htlen = buflen+leftOvers.length;
				buf = new byte[htlen];
				System.arraycopy(leftOvers, 0, buf, 0, leftOvers.length);
				buftmp.position(buftmp.limit() - buflen);
				buftmp.get(buf, leftOvers.length, buflen);				
				size = htlen;
			}
			else
			{
				size = buflen;
				// Without left-overs the backing array is parsed in place: with limit 300 and
				// buflen 100, pos starts at 200 and size becomes 300, so size is an end index
				// rather than a length.
				try {
					buf = buftmp.array();
					pos = buftmp.limit() - buflen;
					size+=pos;
				} catch (Exception e) {
					// no accessible backing array, the data is copied below
				}
				if (buf==null)
				{
					buf = new byte[buflen];
					buftmp.position(buftmp.limit() - buflen);
					buftmp.get(buf);
				}
			}
			
			int leftOverPos = pos;
			int leftOverLen = size-pos;
	
			Map partialFunctions = new HashMap();
			// Partial functions from earlier calls are copied to a local map and re-added to
			// newFunctions so the final pass decides again whether each is still partial; the
			// connection's copy is cleared and rebuilt there.
			Map tmpPartialFunctions = conn.getPartialFunctions();
			Iterator keysIt = tmpPartialFunctions.keySet().iterator();
			while(keysIt.hasNext()) 
			{
				Integer key = (Integer)keysIt.next();
				partialFunctions.put(key, tmpPartialFunctions.get(key));
				newFunctions.add(tmpPartialFunctions.get(key));
			}
			conn.clearPartialFunctions();

			// Indexed by channel id, each entry holds that channel's last header fields and
			// collected payload; the list lives on the connection, so this state carries over
			// between calls.
			List reqAMFObjs = conn.getReqAMFObjs();

			MediaStreamMap streams = conn.getStreams();
			int lastSrc = -1;
			IMediaStream mediaStream = null;
			int receiveChunkSize = conn.getReceiveChunkSize();

			AMFObj reqAMFObj = null;
			int amfObjNum = -1;
			int lastAmfObjNum = -1;

            int header = 0;
            int idx = 0;
            int offset = 0;
	        boolean errorClose = false;
	        
			do
			{
				idx = pos;
				header = 1;
				
				// The top two bits give the header length counting this byte: 0x00 means 12 bytes
				// with timestamp, length, type and stream id, 0x40 means 8 without the stream id,
				// 0x80 means 4 with only the timestamp, and 0xc0 means 1, reusing every field from
				// the channel's previous chunk.
				switch (buf[pos] & 0xc0)
				{
					case 0x0c0:
						header = 1;
						break;
					case 0x000:
						header = 12;
						break;
					case 0x040:
						header = 8;
						break;
					case 0x080:
						header = 4;
						break;
					default:
						String byteString = Integer.toHexString((int)buf[pos] & 0xff);
						WMSLoggerFactory.getLogger(NetConnectionProcessData.class).error(Base64.insert("", -16 - -5) + byteString + FileChunk.split(45 * 61, "") + pos);
						if (!errorClose)
						{
							conn.close();
							errorClose=true;
						}
						break;
				}
				
				// Skip any extra leading bytes and get the channel id
				offset = 0;
				amfObjNum = buf[pos] & 0x3f;

				// Low-six-bit values 0 and 1 mean the id follows in 1 or 2 extra bytes and is
				// offset by 64: bytes 0x00 0x05 give channel 69. pos is left on the last id byte
				// so the shared pos++ below steps past it.
				if (amfObjNum <= 1)
				{
					pos++;
					offset+=amfObjNum+1;
	
					// Too few bytes for the extended id: rewind to the chunk start and stop, so
					// the whole chunk is saved as left-over data.
					if (pos+offset>size)
					{
                        pos = idx;
						break;
					}
	
					amfObjNum = 64 + BufferUtils.byteArrayToInt(buf, pos, offset, true);
					pos+=(offset-1); 					
				}

				// The AMFObj lookup is skipped while consecutive chunks stay on one channel; a
				// channel seen for the first time gets a new AMFObj, with the list padded with
				// nulls up to its id.
				if (amfObjNum!=lastAmfObjNum)
				{
	
					if (amfObjNum < reqAMFObjs.size())
						reqAMFObj = (AMFObj)reqAMFObjs.get(amfObjNum);
					else
						reqAMFObj = null;
	
					if (reqAMFObj == null)
					{
						reqAMFObj = new AMFObj(amfObjNum, conn.getObjectEncoding());
						while(reqAMFObjs.size()<=amfObjNum)
							reqAMFObjs.add(null);
						reqAMFObjs.set(amfObjNum, reqAMFObj);
					}
					lastAmfObjNum = amfObjNum;
				}
				
				// header and channel id are the minimum and are always present
				if (pos+header+offset>size)
				{
					pos = idx;
					break;
				}
				
				pos++;

                long timecode = -1;

				// Fields are read in order: a 3-byte timestamp for headers of 4 or more bytes,
				// then a 3-byte message length and a 1-byte type for 8 or more, then a 4-byte
				// stream id for 12. A timestamp of 0xffffff flags that a 4-byte extended timestamp
				// follows.
				if (header>=4)
				{
					timecode = BufferUtils.byteArrayToInt(buf, pos, 3, false);
					reqAMFObj.setLongTimecode(timecode == 0xffffff);
					pos+=3;
				}
				if (header>=8)
				{
					int msgSize = BufferUtils.byteArrayToInt(buf, pos, 3, false);
					pos+=3;
					reqAMFObj.setSize(msgSize);
					reqAMFObj.setType(((int)(buf[pos])) & 0xff);
					pos++;
				}
				if (header==12)
				{
					reqAMFObj.setSrc(BufferUtils.byteArrayToInt(buf, pos, 4, true));
					pos+=4;
				}
								
				// if more header data flag then get the long timecode bytes
				if (reqAMFObj.isLongTimecode())
				{
					// if there isn't enough data then quit
					if (pos+4>size)
					{
						pos = idx;
						break;
					}
					
					// get the long timecode
					timecode = BufferUtils.byteArrayToLong(buf, pos, 4, false);
					// The flag survives a 1-byte header, so every continuation chunk of a message
					// with an extended timestamp carries the 4 extra bytes too; the flag is reset
					// once the message completes.
					reqAMFObj.setTimecode(timecode);
					
					pos+=4;
				}
				
				int src = reqAMFObj.getSrc();
				int msgType = reqAMFObj.getType();
				
				int rsz = receiveChunkSize;
				
				// A header carrying a timestamp starts a new message on this channel, so payload
				// gathered for the previous one is dropped.
				if (header>=4)
				{
					reqAMFObj.clearByteContainer();
				}
				
				// The payload still missing caps this chunk's payload: size 300 with 256 already
				// collected and a chunk size of 128 gives 44 bytes.
				int buflendiff = reqAMFObj.getSize()-reqAMFObj.getByteContainerLevel();

                // More payload collected than the message size closes the connection and stops
                // parsing; only when it was already closed does parsing go on with a zero-length
                // payload.
                if (buflendiff < 0)
                {
                    WMSLoggerFactory.getLogger(RequestProcessData.class).error(Base64.insert("", 15 - 29) + buflendiff);
                    if (!errorClose)
                    {
                    	conn.close();
                    	errorClose = true;
                        break;
                    }
                    buflendiff = 0;
                }

				if (rsz > buflendiff)
				{
					rsz = buflendiff;
				}
				
				// if there isn't enough data then quit
				if (pos+rsz>size)
				{
					pos = idx;
					break;
				}
				
				// timecode stays -1 only for a 1-byte header, which reuses the channel's stored
				// value.
				if (timecode == -1)
					timecode = reqAMFObj.getTimecode();
				else
				{
					if (header<12 && !reqAMFObj.isLongTimecode())
						reqAMFObj.setTimecode(timecode);
				}
				
				// The absolute timecode changes once per message, on its first chunk: an extended
				// timestamp is set as is, a 12-byte header sets it directly, and shorter headers
				// add their value as a delta.
				if (reqAMFObj.isByteContainerEmpty())
				{
					long absTC = reqAMFObj.getAbsTimecode();
					String desc = "";
					if (reqAMFObj.isLongTimecode())
					{
						reqAMFObj.setAbsTimecodeLong(timecode);
						desc=FileChunk.split(46 + 119, "");
					}
					else if (header==12)
					{
						long tcbase = absTC & ~0xffffffL;
						long tcstart = absTC & 0xffffffL;
						// 24-bit timecode wrapped around: move the base back one wrap
						if (tcbase > 0 && tcstart <= 250 && timecode >= 0xFFFF06)
						{
							// Example: absolute 0x1000010 splits into base 0x1000000 and start 16,
							// and a new timestamp of 0xFFFF10 gives 0x1000000 - 0x1000000 +
							// 0xFFFF10 = 0xFFFF10.
							long newbase = tcbase - 0x1000000 + timecode;
							reqAMFObj.setAbsTimecodeLong(newbase);							
							String tcwrap = Base64.insert("", 168 / 36);
							WMSLoggerFactory.getLogger(RequestProcessData.class).warn(FileChunk.split(713 / 108, "") + tcbase + Base64.insert("", 84 - 60) + tcstart + FileChunk.split(41 - 8, "") + timecode + FileChunk.split(312 / 84, "") + newbase);
						}
						else
						{
							reqAMFObj.setAbsTimecodeShort(timecode);
							if (absTC==0)
								reqAMFObj.setTimecode(timecode);		
							desc=FileChunk.split(19 * 59, "");				
						}
					}
					else
					{
						reqAMFObj.incAbsTimecode(timecode);
						desc=Base64.insert("", 1013 / 196);				
					}
				}
				
				int remaining = 0;
				AMFObjChunk chunk = null;
				List chunks = null;

				// The chunk's payload is stored and counted; once the count reaches the message
				// size the message is complete.
				reqAMFObj.addChunk(buf, pos, rsz);
				reqAMFObj.incByteContainerLevel(rsz);
				
				boolean bc_full = reqAMFObj.isByteContainerFull();

				if (bc_full)
				{
					// The chunk list is taken before the container is cleared; the control
					// messages below read their fields from its first chunk.
					chunks = reqAMFObj.getChunks();
					if (chunks.size()>0)
						chunk = (AMFObjChunk)chunks.get(0); 
					reqAMFObj.clearByteContainer();
					
					reqAMFObj.setLongTimecode(false);
				}

				if (bc_full)
				{
					// Types 8 and 9 carry audio and video, and 18 and 15 carry stream data; they
					// are routed only when the message's stream id is above 0.
					if (msgType==8 || msgType==9 || msgType==18 || msgType==15)
					{
						if (src>0)
						{
							// The stream lookup is cached across messages with the same stream id,
							// and the connection's target stream wins over the map; when no stream
							// is found lastSrc is reset so the next message looks again.
							if (src != lastSrc)
							{
								IMediaStream st = ((NetConnection)conn).getTargetStream();
								if (st != null)
									mediaStream = st;
								else
									mediaStream = streams.getStream(conn, src);
							}
							
							if (mediaStream != null)
							{
								lastSrc = src;
								// Each packet is started with the full message size and absolute
								// timecode before its chunks are appended, and each chunk's length
								// is added to the connection's media byte count.
								remaining = reqAMFObj.getSize();
								if (msgType == 8)
								{
									mediaStream.setAudioSize(remaining);
									mediaStream.setAudioTC(reqAMFObj.getAbsTimecode());
									mediaStream.startAudioPacket();
									for(int i=0;i<chunks.size();i++)
									{
										chunk = (AMFObjChunk)chunks.get(i);
										mediaStream.addAudioData(chunk.buffer, chunk.offset, chunk.len);
										((NetConnection)conn).incrementMediaInBytes(chunk.len);
									}
										
								}
								else if (msgType == 9)
								{
									mediaStream.setVideoSize(remaining);
									mediaStream.setVideoTC(reqAMFObj.getAbsTimecode());
									mediaStream.startVideoPacket();
									for(int i=0;i<chunks.size();i++)
									{
											chunk = (AMFObjChunk)chunks.get(i);
											mediaStream.addVideoData(chunk.buffer, chunk.offset, chunk.len);
											((NetConnection)conn).incrementMediaInBytes(chunk.len);
									}
									
								}
								else if (msgType == 18 || msgType == 15)
								{
									mediaStream.setDataType(msgType);
									mediaStream.setDataSize(remaining);
									mediaStream.setDataTC(reqAMFObj.getAbsTimecode());
									mediaStream.startDataPacket();
									for(int i=0;i<chunks.size();i++)
									{
										chunk = (AMFObjChunk)chunks.get(i);
										mediaStream.addDataData(chunk.buffer, chunk.offset, chunk.len);
										((NetConnection)conn).incrementMediaInBytes(chunk.len);
									}
									
								}
							}
							else
								lastSrc = -1;
						}
					}
	
					// Types 18 and 15 reach this branch as well, so stream data is both passed to
					// the media stream and turned into a request function.
					if (msgType != 8 && msgType != 9)
					{
						if (msgType == 1)
						{
							// Type 1 sets the chunk size used to split later incoming chunks; a
							// value of 0 or less closes the connection and stops parsing.
							if (chunk != null)
								receiveChunkSize = BufferUtils.byteArrayToInt( chunk.buffer, chunk.offset);
							if (receiveChunkSize <= 0)
							{
								if (!errorClose)
								{
									conn.close();
									errorClose = true;
								}
								break;
							}
							conn.setReceiveChunkSize(receiveChunkSize);
							
							WMSLoggerFactory.getLogger(RequestProcessData.class).debug(FileChunk.split(47 + 92, "") + receiveChunkSize);
							
						}
						else if (msgType == 3)
						{
							int cbt = 0;
							if (chunk != null)
								cbt = BufferUtils.byteArrayToInt(chunk.buffer, chunk.offset);
						}
						else if (msgType == 4)
						{
							// User control messages start with a 2-byte event type followed by a
							// 4-byte value. Event 6 queues an empty response function, event 7
							// marks the pending ping with that id as answered, and event 3 becomes
							// a synthetic type 20 request using the first value as its stream id
							// and a second 4-byte value as its last argument, processed at once.
							int eventType = 0;
							if (chunk != null)
								eventType = BufferUtils.byteArrayToInt(chunk.buffer, chunk.offset, 2);							
							switch(eventType)
							{
							// Ping request
							case 0x0006:
								{
									int pingId = 0;
									if (chunk != null)
										pingId = BufferUtils.byteArrayToInt(chunk.buffer, chunk.offset+2, 4);
									byte[] tmpPingData = {};
									ResponseFunction pingResult = new ResponseFunction(conn);
									pingResult.addBytes(tmpPingData);
									conn.getRespFunctions().add(pingResult);
								}
								break;
							// Ping response
							case 0x0007:
								{
									int pingId = 0;
									if (chunk != null)
										pingId = BufferUtils.byteArrayToInt(chunk.buffer, chunk.offset+2, 4);
									conn.handlePingResult(pingId, true);
								}
								break;
							case 0x0003:
								{
									int pingId = 0;
									int eventData = 0;
									if (chunk != null)
									{
										pingId = BufferUtils.byteArrayToInt(chunk.buffer, chunk.offset+2, 4);
										eventData = BufferUtils.byteArrayToInt(chunk.buffer, chunk.offset+6, 4);
									}
									AMFDataList amfDataList = new AMFDataList();
									amfDataList.add(new AMFDataItem(FileChunk.split(212 / 68, "")));
									amfDataList.add(new AMFDataItem(0.0));
									amfDataList.add(new AMFDataItem());
									amfDataList.add(new AMFDataItem((double)eventData));
									byte[] readBuffer = amfDataList.serialize();
									RequestFunction request = new RequestFunction();
									request.setSize(readBuffer.length);
									request.setSrc(pingId);
									request.setType(20);
									request.setTimecode(reqAMFObj.getAbsTimecode());
									request.setWmsNumber(amfObjNum);
									request.addData(readBuffer, 0, readBuffer.length);
									List tmp = new ArrayList();
									tmp.add(request);
									NetConnectionProcessFunctions.processFunctions(conn, tmp);
								}
								break;
							}
						}
						else if (msgType == 20 || msgType == 17 || msgType == 18 || msgType == 15 || msgType == 19 || msgType == 16)
						{
							// Command, data and shared-object types: a new RequestFunction
							// replaces any entry for this channel, taking the message's size,
							// stream id, type, absolute timecode and channel, and collects every
							// chunk of the message.
							RequestFunction amf3RequestFunction = (RequestFunction)partialFunctions.get(new Integer(amfObjNum));

							boolean bAddToBuf = false;
							
							remaining = reqAMFObj.getSize();
							// A message size of 0 or less closes the connection and stops parsing;
							// if it was already closed, processing continues.
							if (remaining <= 0)
							{
								WMSLoggerFactory.getLogger(NetConnectionProcessData.class).error(FileChunk.split(11 * 31, "") + msgType + Base64.insert("", 39 - -55) + remaining);
								if (!errorClose)
								{
									conn.close();
									errorClose=true;
									break;
								}
							}
							
							if (amf3RequestFunction != null)
							{
								bAddToBuf = true;
							}
							else
								bAddToBuf = true;
							
							
							if (bAddToBuf)
							{
								amf3RequestFunction = new RequestFunction();
								amf3RequestFunction.setSize(reqAMFObj.getSize());
								amf3RequestFunction.setSrc(reqAMFObj.getSrc());
								amf3RequestFunction.setType(msgType);
								amf3RequestFunction.setTimecode(reqAMFObj.getAbsTimecode());
								amf3RequestFunction.setWmsNumber(amfObjNum);
								
								partialFunctions.put(new Integer(amfObjNum), amf3RequestFunction);
	
								if (remaining > 0)
									newFunctions.add(amf3RequestFunction);
							}
							
							if (amf3RequestFunction != null)
							{
								for(int i=0;i<chunks.size();i++)
								{
									chunk = (AMFObjChunk)chunks.get(i);
									amf3RequestFunction.addData(chunk.buffer, chunk.offset, chunk.len);
								}
									
								// The message is complete here, so it is processed at once and
								// then dropped from newFunctions and the partial map.
								if (bc_full)
								{
									List tmp = new ArrayList();
									tmp.add(amf3RequestFunction);
									NetConnectionProcessFunctions.processFunctions(conn, tmp);
							
									newFunctions.remove(amf3RequestFunction);
	
									partialFunctions.remove(new Integer(amfObjNum));
								}
							}
							else
							{
								WMSLoggerFactory.getLogger(NetConnectionProcessData.class).error(Base64.insert("", 1 + 58));
							}
						}
					}
				}
	
				// Moves past this chunk's payload; the loop runs while unparsed bytes remain in
				// buf.
				pos+=rsz;
			}
			while(pos<size);
	        
	        // pos ends below size only after a rewind; the unparsed tail is saved and prepended on
	        // the next call.
	        if (pos < size)
	        {
	        	conn.setLeftOverData(buf, pos, size-pos);
	        }
	        
	        // Functions still partial go back to the connection keyed by channel and leave
	        // newFunctions; the rest stay for the caller.
	        Iterator it = newFunctions.iterator();
	        while (it.hasNext())
	        {
	        	RequestFunction function = (RequestFunction)it.next();
	        	if (function.isPartial())
	        	{
	        		conn.addPartialFunction(new Integer(function.getWmsNumber()), function);
	        		it.remove();
	        	}
	        }
            
		}
		catch(Exception e)
		{
        	// Exceptions are logged and not rethrown, so the caller keeps whatever newFunctions
        	// holds at that point.
        	WMSLoggerFactory.getLogger(NetConnectionProcessData.class).error(FileChunk.split(45 * 29, "") + e.toString());
        	e.printStackTrace();
        	
		}
        finally
        {
        	// Runs in finally, so the buffer is released even when parsing throws.
        	buftmp.release();
        }
	        
	}
	
}
