/*
 * Reassembles chunked messages from one buffer of client input and routes each finished message by
 * type. It parses chunk headers one at a time and appends each payload to the client's per-channel
 * AMFObj, which keeps its state across calls. Audio, video and data messages go straight to the
 * client's media stream that owns their source id. Control messages (chunk size, buffer length,
 * ping) are handled inline. Command, data and shared-object messages become RequestFunction
 * entries in the caller's list. A chunk cut off at the end of the buffer is saved on the client
 * and joined to the front of the next call's bytes.
 */
package com.lanteza.wms.request;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFObjChunk;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.vhost.IVHost;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;

public class RequestProcessData
{
	/**
	 * Width of the window around the 24-bit timecode wrap; the rollover test in processNextRequest
	 * uses the same value 250 written inline rather than this field.
	 */
	public static final long TIMEROLLOVERSLOP = 250L;

	/**
	 * A byte range to parse, from index up to myDataLen; myDataLen is an end offset into myData,
	 * not a count, whenever index is non-zero.
	 */
	public static class ContentChunk
	{
		public byte[] myData = null;
		public int myDataLen = 0;
		public int index = 0;
	}

	/**
	 * Logs, closes the client's session while swallowing any close failure, and removes the client
	 * from the vhost by id; with a null vhost or client it only logs.
	 */
	private static void disconnectClient(IVHost vhost, Client client)
	{
		WMSLoggerFactory.getLogger(RequestProcessData.class).error(Base64.insert("", 90 + 25));
		if ((vhost != null) && (client != null))
		{
			IoSession io = client.getIoSession();
			if (io != null)
			{
				try
				{
					io.close();
				}
				catch (Exception e)
				{
				}
			}
			vhost.removeClient(client.getClientId());
		}
	}

	/**
	 * Reads dataLen bytes starting at index in data's backing array. Complete and still-open
	 * request functions are appended to requestFunctions, and data is released when the method
	 * ends, whatever the outcome.
	 */
	public static void processNextRequest(IVHost vhost, Client client, ByteBuffer data, int index, int dataLen, List<RequestFunction> requestFunctions)
	{
		boolean disconnected = false;
		try
		{
			// The saved tail is cleared at once, so a new tail is stored only if this call also
			// ends partway through a chunk.
			byte[] leftOverData = client.getLeftOverData();
			int leftOverMissing = client.getLeftOverMissing();
			client.clearLeftOverData();

			data.position(0);
			int dataOffset = index;
			byte[] dbytes = data.array();

			ContentChunk[] cc = null;
			if (leftOverData != null)
			{
				// The new bytes cover exactly what the saved chunk lacked, so the first segment is
				// just that completed chunk and the rest is parsed in place. Example: a 10-byte
				// tail missing 5, with 100 new bytes, gives a 15-byte first segment and a second
				// running from dataOffset+5 to dataOffset+100; if exactly 5 bytes arrive, there is
				// only one segment.
				if ((leftOverMissing > 0) && (leftOverMissing <= dataLen))
				{
					cc = new ContentChunk[leftOverMissing < dataLen ? 2 : 1];
					cc[0] = new ContentChunk();
					cc[0].myDataLen = (leftOverMissing + leftOverData.length);
					cc[0].myData = new byte[cc[0].myDataLen];
					System.arraycopy(leftOverData, 0, cc[0].myData, 0, leftOverData.length);
					System.arraycopy(dbytes, dataOffset, cc[0].myData, leftOverData.length, leftOverMissing);
					if (cc.length > 1)
					{
						cc[1] = new ContentChunk();
						cc[1].myDataLen = (dataOffset + dataLen);
						cc[1].myData = dbytes;
						cc[1].index = (dataOffset + leftOverMissing);
					}
				}
				else
				{
					// The missing count is unknown (the tail ended inside a header) or larger than
					// what arrived, so everything is joined into one copy and parsed again from
					// the tail's start.
					cc = new ContentChunk[1];
					cc[0] = new ContentChunk();
					cc[0].myDataLen = leftOverData.length + dataLen;
					cc[0].myData = new byte[cc[0].myDataLen];
					System.arraycopy(leftOverData, 0, cc[0].myData, 0, leftOverData.length);
					System.arraycopy(dbytes, dataOffset, cc[0].myData, leftOverData.length, dataLen);
				}
			}
			else
			{
				// With no saved tail, the buffer's own array is parsed in place with no copy.
				cc = new ContentChunk[1];
				cc[0] = new ContentChunk();
				cc[0].myDataLen = (dataOffset + dataLen);
				cc[0].myData = dbytes;
				cc[0].index = dataOffset;
			}

			// Open functions are keyed by channel id, and each is put back in the caller's list so
			// more payload can be appended during this call.
			Map<Integer, RequestFunction> partials = new HashMap<Integer, RequestFunction>();
			Map<Integer, RequestFunction> partialFuncMap = client.getPartialFunctions();
			for (Integer wmsNumber : partialFuncMap.keySet())
			{
				partials.put(wmsNumber, partialFuncMap.get(wmsNumber));
				requestFunctions.add(partialFuncMap.get(wmsNumber));
			}
			client.clearPartialFunctions();

			// Per-channel reassembly state, indexed by channel id, which keeps unfinished messages
			// alive across calls.
			List<AMFObj> reqAMFObjs = client.getReqAMFObjs();

			IApplicationInstance appInstance = client.getAppInstance();
			MediaStreamMap map = null;
			if (appInstance != null)
			{
				map = appInstance.getStreams();
			}

			IMediaStream stream = null;

			// Largest payload carried by one chunk; a type 1 message below changes it for the rest
			// of this buffer and for later calls.
			int receiveChunkSize = client.getReceiveChunkSize();

			// oldSrc caches the last source id whose stream lookup succeeded, so consecutive media
			// messages from one source skip the map lookup.
			int src = -1;
			int oldSrc = -1;

			AMFObj aobj = null;
			int oldObjId = -1;

			for (int j = 0; j < cc.length; j++)
			{
				int ccIndex = cc[j].index;
				byte[] myData = cc[j].myData;
				int myDataLen = cc[j].myDataLen;
				// Each pass parses one chunk; an incomplete header or payload resets ccIndex to
				// oldi and breaks, so the unread tail is saved below.
				for (;;)
				{
					leftOverMissing = 0;
					int oldi = ccIndex;
					int headerSize = 1;
					// header size is taken from the top two bits of the first byte
					switch (myData[ccIndex] & 0xC0)
					{
						case 0:
							headerSize = 12;
							break;
						case 64:
							headerSize = 8;
							break;
						case 128:
							headerSize = 4;
							break;
						case 192:
							headerSize = 1;
							break;
						default:
							String protoName = client.getFlashVer();
							if (protoName == null)
							{
								protoName = Base64.insert("", 29 * 23);
							}
							String bufDump = "";
							if (oldi >= 0)
							{
								int printLen2 = 128;
								if (printLen2 > myDataLen - oldi)
								{
									printLen2 = myDataLen - oldi;
								}
								if (printLen2 > 0)
								{
									bufDump = BufferUtils.encodeHexString(myData, oldi, printLen2);
								}
							}
							WMSLoggerFactory.getLogger(RequestProcessData.class).error(FileChunk.split(-39 - 46, "") + client.getClientId() + "" + protoName + FileChunk.split(608 / 106, "") + (myData[ccIndex] & 0xC0) + FileChunk.split(45 * 31, "") + bufDump);
							if (!disconnected)
							{
								disconnected = true;
							}
							disconnectClient(vhost, client);
					}
					int tmpi = 0;
					// The low six bits give the channel id; values 0 and 1 mean the id follows in
					// 1 or 2 extra bytes, offset by 64. Example: first byte 0x03 is channel 3;
					// 0x00 followed by 0x05 is channel 69. tmpi ends as the number of extra id
					// bytes used by the bounds check below.
					int objId = myData[ccIndex] & 0x3F;
					if (objId <= 1)
					{
						ccIndex++;
						tmpi++;
						tmpi += objId;
						if (ccIndex + tmpi > myDataLen)
						{
							ccIndex = oldi;
							break;
						}
						objId = 64 + BufferUtils.byteArrayToInt(myData, ccIndex, tmpi, true);
						ccIndex += tmpi - 1;
					}
					// The channel object is looked up only when the channel changes; a missing one
					// is created and the list padded with nulls up to its id.
					if (oldObjId != objId)
					{
						aobj = null;
						if (objId < reqAMFObjs.size())
						{
							aobj = reqAMFObjs.get(objId);
						}
						if (aobj == null)
						{
							aobj = new AMFObj(objId, client.getObjectEncoding());
							while (reqAMFObjs.size() <= objId)
							{
								reqAMFObjs.add(null);
							}
							reqAMFObjs.set(objId, aobj);
						}
						oldObjId = objId;
					}
					// The whole header must be in the buffer before any field is read.
					if (ccIndex + headerSize + tmpi > myDataLen)
					{
						ccIndex = oldi;
						break;
					}
					ccIndex++;
					long tc = -1L;
					if (headerSize >= 4)
					{
						// A 3-byte timecode of 0xFFFFFF means a 4-byte extended timecode follows
						// the header; the flag stays on the channel until its message completes,
						// so continuation chunks with 1-byte headers also read it.
						tc = BufferUtils.byteArrayToInt(myData, ccIndex, 3, false);
						if (tc == 16777215L)
						{
							aobj.setLongTimecode(true);
						}
						else
						{
							aobj.setLongTimecode(false);
						}
						ccIndex += 3;
					}
					if (headerSize >= 8)
					{
						// Length and type appear only in 8- and 12-byte headers; other headers
						// reuse the channel's stored values.
						int size = BufferUtils.byteArrayToInt(myData, ccIndex, 3, false);
						ccIndex += 3;

						aobj.setSize(size);
						aobj.setType(0xFF & myData[ccIndex]);
						ccIndex++;
					}
					if (headerSize == 12)
					{
						aobj.setSrc(BufferUtils.byteArrayToInt(myData, ccIndex, 4, true));
						ccIndex += 4;
					}
					if (aobj.isLongTimecode())
					{
						if (ccIndex + 4 > myDataLen)
						{
							ccIndex = oldi;
							break;
						}
						tc = BufferUtils.byteArrayToLong(myData, ccIndex, 4, false);
						ccIndex += 4;
					}
					src = aobj.getSrc();
					int type = aobj.getType();

					int readSize = receiveChunkSize;
					// Any header of 4 bytes or more starts a new message, so bytes buffered for an
					// unfinished one on this channel are dropped.
					if (headerSize >= 4)
					{
						aobj.clearByteContainer();
					}
					// Bytes still owed to the current message. A negative value means more was
					// buffered than declared, which disconnects the client and reads nothing more
					// into the message.
					int containerSize = aobj.getSize() - aobj.getByteContainerLevel();
					if (containerSize < 0)
					{
						String protoName = client.getFlashVer();
						if (protoName == null)
						{
							protoName = FileChunk.split(105 + 70, "");
						}
						String bufDump = "";
						if (oldi >= 0)
						{
							int printLen2 = 0x80;
							if (printLen2 > myDataLen - oldi)
							{
								printLen2 = myDataLen - oldi;
							}
							if (printLen2 > 0)
							{
								bufDump = BufferUtils.encodeHexString(myData, oldi, printLen2);
							}
						}
						WMSLoggerFactory.getLogger(RequestProcessData.class).error(Base64.insert("", -59 - 53) + client.getClientId() + "" + protoName + Base64.insert("", 196 / 32) + headerSize + "" + aobj.getByteContainerLevel() + "" + bufDump);
						if (!disconnected)
						{
							disconnected = true;
						}
						disconnectClient(vhost, client);
						containerSize = 0;
					}
					// Reads the lesser of the chunk size and the remaining length. Example: size
					// 300 with chunk size 128 gives 128, 128, then 44.
					readSize = readSize > containerSize ? containerSize : readSize;

					// The payload runs past the buffer, so the shortfall is recorded for the next
					// call. Example: readSize 128 with 50 bytes left gives leftOverMissing 78.
					if (ccIndex + readSize > myDataLen)
					{
						leftOverMissing = readSize - (myDataLen - ccIndex);
						ccIndex = oldi;
						break;
					}
					// A 1-byte header carries no timecode and reuses the channel's last one; 4-
					// and 8-byte headers store their short value as that last timecode.
					if (tc == -1L)
					{
						tc = aobj.getTimecode();
					}
					else if ((headerSize < 12) && !aobj.isLongTimecode())
					{
						aobj.setTimecode(tc);
					}
					// The absolute timecode changes only on a message's first chunk, never on its
					// continuations.
					if (aobj.isByteContainerEmpty())
					{
						long absTC = aobj.getAbsTimecode();
						String errMsg3 = "";

						if (aobj.isLongTimecode())
						{
							aobj.setAbsTimecodeLong(tc);
							FileChunk.split(418 / 129, "");
						}
						else
						{
							// A 12-byte header holds an absolute 24-bit value. Near the wrap it is
							// kept in the previous cycle: when the current absolute has bits above
							// 24 set, its low 24 bits are at most 250, and the new value is within
							// 249 of 0xFFFFFF. Example: current 16777232 gives high part 16777216
							// and low part 16; a new value of 16777000 gives
							// 16777216-16777216+16777000 = 16777000.
							if (headerSize == 12)
							{
								long tc1 = aobj.getAbsTimecode();
								long ms32Sec1 = tc1 & 0xFFFFFFFFFF000000L;
								long ms24Sec1 = tc1 & 0xFFFFFF;

								if ((ms32Sec1 > 0L) && (ms24Sec1 <= 250L) && (tc >= 16776966L))
								{
									long tc2 = ms32Sec1 - 16777216L + tc;
									aobj.setAbsTimecodeLong(tc2);

									FileChunk.split(121 + 52, "");
									WMSLoggerFactory.getLogger(RequestProcessData.class).warn(Base64.insert("", 35 - -15) + ms32Sec1 + Base64.insert("", 17 * 63) + ms24Sec1 + Base64.insert("", 59 * 47) + tc + FileChunk.split(845 / 191, "") + tc2);
								}
								else
								{
									aobj.setAbsTimecodeShort(tc);
									// On a channel with no absolute timecode yet, the value also
									// becomes the channel's last timecode, which later 1-byte
									// headers reuse.
									if (absTC == 0L)
									{
										aobj.setTimecode(tc);
									}
									FileChunk.split(71 + 98, "");
								}
							}
							else
							{
								// For 4-, 8- and 1-byte headers the timecode is a delta added to
								// the running absolute; a 1-byte header adds the previous delta
								// again.
								aobj.incAbsTimecode(tc);
								Base64.insert("", 29 - -36);
							}
						}
					}
					List<AMFObjChunk> chunks = null;
					AMFObjChunk chunk = null;
					// A client-wide counter stamped on the channel, so the check below can measure
					// how long other channels have been left unfinished.
					long chunkCounter = client.incAndGetLastReqChunkCounter();
					aobj.addChunk(myData, ccIndex, readSize);
					aobj.incByteContainerLevel(readSize);
					aobj.setChunkCounter(chunkCounter);

					boolean byteContainerFull = aobj.isByteContainerFull();

					// The chunk list is taken before the container is cleared, and clearing the
					// long-timecode flag means the next message's header decides it afresh.
					if (byteContainerFull)
					{
						chunks = aobj.getChunks();

						if (chunks.size() > 0)
						{
							chunk = chunks.get(0);
						}
						aobj.clearByteContainer();
						aobj.setLongTimecode(false);
					}

					// Every 100th chunk, bytes buffered in unfinished messages are summed over
					// extended-id channels (id 64 and up) other than the one just written. If that
					// total exceeds a positive client limit, the client is disconnected.
					if (chunkCounter % 100L == 0L)
					{
						long totalBytes = 0L;
						long pendingBytes = 0L;

						long maxDistance = 0L;
						for (AMFObj o : reqAMFObjs)
						{
							if (o == null)
								continue;
							long byteContainerLevel = o.getByteContainerLevel();
							if (byteContainerLevel <= 0L)
								continue;
							totalBytes += byteContainerLevel;

							if (o.getChunkCounter() == chunkCounter)
								continue;
							if (o.getId() <= 63)
								continue;

							long distance = chunkCounter - o.getChunkCounter();
							if (distance > maxDistance)
							{
								maxDistance = distance;
							}
							pendingBytes += byteContainerLevel;
						}

						long maximumPendingReadBytes = client.getMaximumPendingReadBytes();
						if ((maximumPendingReadBytes > 0L) && (pendingBytes > maximumPendingReadBytes))
						{
							String protoName = client.getFlashVer();
							if (protoName == null)
							{
								protoName = FileChunk.split(82 + 81, "");
							}

							WMSLoggerFactory.getLogger(RequestProcessData.class).error(Base64.insert("", 21 * 39) + client.getClientId() + "" + protoName + Base64.insert("", 419 / 70) + type + Base64.insert("", 53 - 31) + aobj.getSize() + FileChunk.split(18 + 87, "") + pendingBytes + "" + maximumPendingReadBytes);
							disconnectClient(vhost, client);
						}
					}

					if (byteContainerFull)
					{
						// Audio (8), video (9) and data (18, 15) messages with a positive source
						// id go to the stream with that id. A stream owned by a different client
						// is dropped, and oldSrc is reset so the next message looks up the stream
						// again.
						if (((type == 8) || (type == 9) || (type == 18) || (type == 15)) && (src > 0))
						{
							if (src != oldSrc)
							{
								stream = map.getStream(client, src);
							}
							if (stream != null)
							{
								IClient streamClient = stream.getClient();
								if ((streamClient != null) && (streamClient.getClientId() != client.getClientId()))
								{
									stream = null;
								}
							}
							if (stream != null)
							{
								oldSrc = src;
								int size = aobj.getSize();
								if (type == 8)
								{
									stream.setAudioSize(size);
									stream.setAudioTC(aobj.getAbsTimecode());
									stream.setHeaderSize(headerSize);
									stream.startAudioPacket();
									for (AMFObjChunk dataChunk : chunks)
									{
										stream.addAudioData(dataChunk.buffer, dataChunk.offset, dataChunk.len);
									}
								}
								else if (type == 9)
								{
									stream.setVideoSize(size);
									stream.setVideoTC(aobj.getAbsTimecode());
									stream.setHeaderSize(headerSize);
									stream.startVideoPacket();
									for (AMFObjChunk dataChunk : chunks)
									{
										stream.addVideoData(dataChunk.buffer, dataChunk.offset, dataChunk.len);
									}
								}
								else if ((type == 18) || (type == 15))
								{
									stream.setDataType(type);
									stream.setDataSize(size);
									stream.setDataTC(aobj.getAbsTimecode());
									stream.setHeaderSize(headerSize);
									stream.startDataPacket();
									for (AMFObjChunk dataChunk : chunks)
									{
										stream.addDataData(dataChunk.buffer, dataChunk.offset, dataChunk.len);
									}
								}
								// Counts payload, header and one byte per chunk boundary. Example:
								// size 1000, header 12 and chunk size 128 give 1000+12+7 = 1019.
								int inc = size + headerSize + size / receiveChunkSize;
								client.incrementMediaInBytes(inc);
								stream.incrementMediaInBytes(inc);
							}
							else
							{
								oldSrc = -1;
							}
						}
						// Data types 18 and 15 pass this test too, so they become request
						// functions as well as going to the stream.
						if ((type != 8) && (type != 9))
						{
							if (type == 1)
							{
								if (chunk != null)
								{
									// The new size is read from the message's first four bytes and
									// applied only if positive; either way the current size is
									// stored on the client.
									int newChunkSize = BufferUtils.byteArrayToInt(chunk.buffer, chunk.offset);
									if (newChunkSize > 0)
									{
										receiveChunkSize = newChunkSize;
									}
								}
								client.setReceiveChunkSize(receiveChunkSize);
							}
							else if (type == 3)
							{
								int streamId = 0;
								if (chunk != null)
								{
									streamId = BufferUtils.byteArrayToInt(chunk.buffer, chunk.offset);
								}
							}
							else if (type == 4)
							{
								int code = 0;
								if (chunk != null)
								{
									code = BufferUtils.byteArrayToInt(chunk.buffer, chunk.offset, 2);
								}
								// For event 3, bytes 2-5 hold a stream id and bytes 6-9 a buffer
								// length. Stream 0 sets the client's buffer time; any other stream
								// gets a type 20 command holding a name, 0, null and the length,
								// addressed to that stream.
								if (code == 3)
								{
									int bufferStream = 0;
									int bufferLength = 0;
									if (chunk != null)
									{
										bufferStream = BufferUtils.byteArrayToInt(chunk.buffer, chunk.offset + 2, 4);
										bufferLength = BufferUtils.byteArrayToInt(chunk.buffer, chunk.offset + 6, 4);
									}
									if (bufferStream == 0)
									{
										client.setBufferTime(bufferLength);
									}
									else
									{
										AMFDataList list = new AMFDataList();
										list.add(new AMFDataItem(FileChunk.split(63 + 32, "")));
										list.add(new AMFDataItem(0.0));
										list.add(new AMFDataItem());
										list.add(new AMFDataItem((double) bufferLength));
										byte[] bytes = list.serialize();

										RequestFunction f = new RequestFunction();
										f.setSize(bytes.length);
										f.setSrc(bufferStream);
										f.setType(20);
										f.setTimecode(aobj.getAbsTimecode());
										f.setWmsNumber(objId);
										f.addData(bytes, 0, bytes.length);
										requestFunctions.add(f);
									}
								}
								else if (code == 6)
								{
									// Event 6 is answered with an empty response queued on the
									// client.
									int pingResultTC = 0;
									if (chunk != null)
									{
										pingResultTC = BufferUtils.byteArrayToInt(chunk.buffer, chunk.offset + 2, 4);
									}
									byte[] data2 = new byte[0];

									ResponseFunction f = new ResponseFunction(client);

									f.addBytes(data2);

									client.getRespFunctions().add(f);
								}
								else if (code == 7)
								{
									// Event 7 passes the 4-byte timecode from bytes 2-5 to the
									// client's ping handling.
									int pingTC = 0;
									if (chunk != null)
									{
										pingTC = BufferUtils.byteArrayToInt(chunk.buffer, chunk.offset + 2, 4);
									}
									client.handlePingResult(pingTC, true);
								}
							}
							else if ((type == 20) || (type == 17) || (type == 18) || (type == 15) || (type == 19) || (type == 16))
							{
								// Command, data and shared-object messages become a
								// RequestFunction built from the channel's header fields, filled
								// from every chunk, and keyed by channel id. A declared size of
								// zero or less logs a hex dump and disconnects, and such a
								// function is never added to the caller's list.
								Integer wmsNumber = new Integer(objId);

								RequestFunction partialRF = partials.get(wmsNumber);
								if (aobj.getSize() <= 0)
								{
									String protoName = client.getFlashVer();
									if (protoName == null)
									{
										protoName = Base64.insert("", 481 / 81);
									}

									String bufDump = "";

									int printLen2 = 0;
									if ((oldi >= 0) && (chunk != null))
									{
										bufDump = BufferUtils.encodeHexString(chunk.buffer, chunk.offset, chunk.len);
									}
									WMSLoggerFactory.getLogger(RequestProcessData.class).error(FileChunk.split(35 + 121, "") + client.getClientId() + "" + protoName + Base64.insert("", 8 - -44) + type + Base64.insert("", 612 / 116) + aobj.getSize() + "" + bufDump);
									if (!disconnected)
									{
										disconnected = true;
									}
									disconnectClient(vhost, client);
								}
								boolean isNew = partialRF == null;
								if (!isNew)
								{
									isNew = true;
								}
								if (isNew)
								{
									partialRF = new RequestFunction();
									partialRF.setSize(aobj.getSize());
									partialRF.setSrc(aobj.getSrc());
									partialRF.setType(type);
									partialRF.setTimecode(aobj.getAbsTimecode());
									partialRF.setWmsNumber(objId);

									partialRF.setHeaderSize(headerSize);

									partials.put(wmsNumber, partialRF);

									if (aobj.getSize() > 0)
									{
										requestFunctions.add(partialRF);
									}
								}
								if (partialRF != null)
								{
									for (AMFObjChunk dataChunk : chunks)
									{
										partialRF.addData(dataChunk.buffer, dataChunk.offset, dataChunk.len);
									}

									if (byteContainerFull)
									{
										partials.remove(wmsNumber);
									}
								}
								else
								{
									WMSLoggerFactory.getLogger(RequestProcessData.class).error(Base64.insert("", 485 / 134));
									if (!disconnected)
									{
										disconnected = true;
									}
								}
							}
						}
					}
					// Moves past the payload; reaching the segment's end finishes it with nothing
					// to save.
					ccIndex += readSize;
					if (ccIndex >= myDataLen)
					{
						break;
					}
				}
				// Any unparsed bytes are an incomplete chunk, saved with the missing count so the
				// next call can rebuild it.
				if (ccIndex < myDataLen)
				{
					client.setLeftOverData(myData, ccIndex, myDataLen - ccIndex, leftOverMissing);
				}
			}

			// Functions still partial move back onto the client by channel id and out of the list,
			// so the caller sees only complete ones; they are put back into the list at the start
			// of the next call.
			for (Iterator<RequestFunction> iter = requestFunctions.iterator(); iter.hasNext();)
			{
				RequestFunction f = iter.next();
				if (f.isPartial())
				{
					client.addPartialFunction(new Integer(f.getWmsNumber()), f);
					iter.remove();
				}
			}
		}
		catch (Exception e)
		{
			// Any exception ends parsing of the remaining bytes and is only logged; the finally
			// block still releases data.
			WMSLoggerFactory.getLogger(RequestProcessData.class).error(FileChunk.split(56 - 10, "") + e.toString());
			e.printStackTrace();
		}
		finally
		{
			data.release();
		}
	}

}
