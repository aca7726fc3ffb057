/*
 * Feeds a repeater player with items pulled from a Cupertino live stream packetizer and writes
 * each item to an output stream as a chunked message. Each play call looks up the stream's
 * packetizer and collects the items after the last sequence sent. It serializes them and passes
 * them to packetOutput, which splits header and data into pieces no larger than the client's send
 * chunk size. The last sequence, packetizer id and work buffer persist between calls. When the
 * repeater has its own packetizer, the first play locks the repeater streams and close unlocks
 * them.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.liverepeater;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.IFasterByteArrayWriteReference;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoRepeaterHolder;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoRepeaterHolderSerialized;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerMediaCasterStreamLock;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.NullLivePlayer;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class CupertinoStreamerLiveRepeaterPlayer extends NullLivePlayer 
{
	private static final Class<CupertinoStreamerLiveRepeaterPlayer> logClass = CupertinoStreamerLiveRepeaterPlayer.class;
	private IMediaStream stream = null;
	private String packetizerName = null;
	private String repeaterName = null;
	/**
	 * Sequence passed to getRepeaterItems. It is one past the last item sent, or -1 at start and
	 * after a packetizer change.
	 */
	private long lastSequence = -1;
	/**
	 * Scratch buffer for chunk headers, grown by checkWorkBuffer to the send chunk size and reused
	 * across packets.
	 */
	private byte[] workBuffer = null;
	private int sendChunkSize = 0;
	/**
	 * Id of the packetizer last read. A change resets lastSequence and queues a message ahead of
	 * the items.
	 */
	private int lastPacketizerId = -1;
	/**
	 * Keeps the missing-packetizer warning to a single entry until a packetizer is found again.
	 */
	private boolean warnEnabled = true;
	private HTTPStreamerMediaCasterStreamLock streamLock = new HTTPStreamerMediaCasterStreamLock();
	private boolean repeaterHasPacketizer = false;
	private IApplicationInstance appInstance = null;
	
	@Override
	public void init(IMediaStream stream, MediaStreamMap streamMap)
	{
		super.init(stream, streamMap);
		this.stream = stream;
		this.packetizerName = this.stream.getLiveStreamPacketizer();
		this.repeaterName = this.stream.getLiveStreamRepeater();
		this.appInstance = streamMap.getAppInstance();
		// Checked once at init; it decides whether the first play locks the repeater streams.
		this.repeaterHasPacketizer = this.appInstance.containsLiveStreamPacketizer(repeaterName);
	}
	
	@Override
	public void close() 
	{
		// Releases the locks taken on first play before the base close runs.
		streamLock.unlockRepeaterStreams(appInstance);
		super.close();
	}
	
	/**
	 * Only grows the buffer. A smaller or equal size keeps the existing array and its contents.
	 */
	protected void checkWorkBuffer(int size)
	{
		boolean validate = false;
		if (workBuffer==null)
			validate = true;
		else if (workBuffer.length < size)
			validate=true;
		if (validate)
			workBuffer = new byte[size];
	}

	public int play(IMediaStream stream, OutputStream outstream, AMFObj amfobj, AMFObj amfobj1, AMFObj amfobj2, long[] longs) 
	{
		return 0;
	}

	public int play(OutputStream outstream, AMFObj amfobj, AMFObj amfobj1, AMFObj amfobj2, long[] longs) 
	{
		int ret = 0;
		
		// Locking runs once per player, on the first call. The lock channel is the stream name
		// mapped to a media caster name.
		if (firstPlay)
		{
			if (repeaterHasPacketizer)
			{
				String lockChannel = stream.getName();
				lockChannel = MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, null, lockChannel);
				
				String sessionId = com.lanteza.util.Base64.insert("", 25 * 3);
				streamLock.lockRepeaterStreams(lockChannel, appInstance, packetizerName, repeaterName, sessionId);
			}
			
			firstPlay = false;
		}

		Client client = (Client) stream.getClient();
		// The send chunk size is read on every call, so packet splitting follows any change to it.
		sendChunkSize = client.getSendChunkSize();
		checkWorkBuffer(sendChunkSize);
		
		try
		{			
			String streamName = stream.getName();
			ILiveStreamPacketizer liveStreamPacketizer = stream.getStreams().getLiveStreamPacketizer(streamName, packetizerName, false);
			if (liveStreamPacketizer == null)
			{		
				if (warnEnabled)
				{
					WMSLoggerFactory.getLogger(logClass).warn(
							FileChunk.split(35*55, "") + appInstance.getApplication().getName()
							+ "" + appInstance.getName() + ""
							+ streamName + com.lanteza.util.Base64.insert("" , 105 - 80) + packetizerName);
					warnEnabled = false;
				}	
			}
			else if (liveStreamPacketizer instanceof LiveStreamPacketizerCupertino)
			{
				warnEnabled = true;
				List<CupertinoRepeaterHolder>holderList = new ArrayList<CupertinoRepeaterHolder>();				
				int packetizerId = liveStreamPacketizer.getLiveStreamPacketizerId();
				if (lastPacketizerId != packetizerId)
				{
					lastSequence = -1;
					
					String msg;
					// A previous id above 0 means the packetizer was replaced, and that case
					// builds a different message from the first attach. Either message goes first
					// in holderList.
					if (lastPacketizerId > 0)
						msg = com.lanteza.util.Base64.insert("", -7 - 51);
					else
						msg = FileChunk.split(607 / 153, "");
					holderList.add(CupertinoRepeaterHolder.createRepeaterMessage(msg));
				}
				lastPacketizerId = packetizerId;
				
				((LiveStreamPacketizerCupertino)liveStreamPacketizer).getRepeaterItems(holderList, lastSequence);
				int streamRegenCount = holderList.size();
				if (streamRegenCount > 0)
				{
					ret += sendRepeaterHolders(holderList, outstream, amfobj, amfobj1, amfobj2, longs);
					// Example: if the last holder returned has sequence 41, the next call asks for
					// items from 42.
					lastSequence = holderList.get(streamRegenCount-1).getSequence() + 1;
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(FileChunk.split(875 / 222, "")+e.toString());
		}

		return ret;
	}

	public boolean play(IMediaStream stream) 
	{
		return true;
	}

	public boolean play() 
	{
		return true;
	}

	private final int sendRepeaterHolders(List<CupertinoRepeaterHolder> holderList, OutputStream outstream, AMFObj amfobj, AMFObj amfobj1, AMFObj amfobj2, long[] longs) 
	{
		int ret =0;		
		
		try
		{
			for (CupertinoRepeaterHolder cupertinoRepeaterHolder : holderList)
			{
				CupertinoRepeaterHolderSerialized serializedHolder = cupertinoRepeaterHolder.serialize();
				// Holders that serialize to null are skipped and produce no output.
				if (serializedHolder == null)
					continue;
				
				packetOutput(outstream, serializedHolder.getHeader(), serializedHolder.getHoffset(), serializedHolder.getHlen(), serializedHolder.getData(), serializedHolder.getDoffset(), serializedHolder.getDlen(), serializedHolder.getTimecode(), serializedHolder.getType(), amfobj1, workBuffer, sendChunkSize);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(com.lanteza.util.Base64.insert("" , 18 + 48) + e.toString());
		}
		
		return ret;
	}
	
	private boolean firstPlay = true;
		
	/**
	 * Writes one message as a chunk header followed by hlen header bytes and dlen data bytes.
	 * These are split into pieces of at most packetSize bytes, with a continuation header before
	 * each later piece. amfobj1 keeps the per-channel state (absolute timecode, size, type, source
	 * id, new flag) that decides the header form. Returns the byte count; an exception is logged
	 * and the count so far is returned.
	 */
	public int packetOutput(OutputStream outstream, byte[] header, int hoffset, int hlen, byte[] data, int doffset, int dlen, long absTimeCode, int type, AMFObj amfobj1, byte[] workBuffer, int packetSize) 
	{
		int ret = 0;
		
		try 
		{
			int id = amfobj1.getId();
			int src = 1;

			int totalSize = hlen + dlen;
			boolean isNew = amfobj1.isNew();
			
			IFasterByteArrayWriteReference faster = null;
			if (outstream instanceof IFasterByteArrayWriteReference)
				faster = (IFasterByteArrayWriteReference)outstream;
			
			if (!isNew)
			{
				// A timecode that goes backwards is handled like a new channel. The absolute value
				// and the full header are sent instead of a negative delta.
				if (absTimeCode < amfobj1.getAbsTimecode()) // new timecode is before old timecode
				{
					isNew = true;
				}
			}
			
			long lastAbsTimecode = amfobj1.getAbsTimecode();
			// Example: a previous absolute value of 1000 and a new one of 1040 give a delta of 40.
			// For a new channel the full 1040 is used.
			long deltaTimecode = isNew ? absTimeCode : (absTimeCode - lastAbsTimecode);
			
			amfobj1.setAbsTimecodeLong(absTimeCode);

			boolean sendAbsTimecode = false;
			
			boolean useOffsetHeader = isNew;
			amfobj1.setNew(false);
			 
			int headerPos = 1;
			
			// header layout: [0] id, [1..3] timecode, [4..6] size, [7] type, [8..11] stream id
			workBuffer[0] = (byte) (0xff & (id));
			
			// The source id bytes (little-endian, bytes 8..11) are added only for a new channel or
			// a changed source, which gives the 12-byte header form.
			if (isNew || (amfobj1.getSrc() != src))
			{
				workBuffer[8] = (byte) (0xff & (src));
				workBuffer[9] = (byte) (0xff & ((src)>>8));
				workBuffer[10] = (byte) (0xff & ((src)>>16));
				workBuffer[11] = (byte) (0xff & ((src)>>24));
				amfobj1.setSrc(src);
				headerPos += 4;
				useOffsetHeader = true;
			}
			
			if ((useOffsetHeader) || (amfobj1.getSize() != totalSize))
			{
			}
			
			// Size (big-endian, 24 bits) and type are always written. Together with the timecode
			// below, headerPos ends at 8 or 12.
			workBuffer[4] = (byte) (0xff & ((totalSize)>>16));
			workBuffer[5] = (byte) (0xff & ((totalSize)>>8));
			workBuffer[6] = (byte) (0xff & (totalSize));
			workBuffer[7] = (byte) (type);
			amfobj1.setSize(totalSize);
			amfobj1.setType(type);
			headerPos += 4;
			
			boolean sendTimecode = true;

			if ((sendTimecode) || (amfobj1.getTimecode() != deltaTimecode) || amfobj1.isLastSentAbsTimecode())
			{	
				// The delta is cut to 24 bits and 0xffffff becomes 0. For a new channel the stored
				// timecode is 0 rather than the delta.
				long timecode = (deltaTimecode & 0x00ffffffL);
				if (timecode == 0xffffffL)
					timecode = 0;

				workBuffer[1] = (byte) (0xffL & (timecode>>16));					
				workBuffer[2] = (byte) (0xffL & (timecode>>8));
				workBuffer[3] = (byte) (0xffL & (timecode));

				amfobj1.setTimecode(isNew ? 0 : deltaTimecode);
				headerPos += 3;
				sendTimecode = true;
			}
			
			if (AMFObj.AMFDEBUGHEADERSIZE)
			{
				String msg = Base64.insert("", 391/74) + headerPos;
				if (headerPos <= 4)
					WMSLoggerFactory.getLogger(null).error(msg);
				else
					WMSLoggerFactory.getLogger(null).info(msg);					
			}

			amfobj1.setLastSentAbsTimecode(isNew);
			
			// Ids of 64 and above use an extended id header. Its lead byte holds the form bits
			// plus 0 (one offset byte) or 1 (two little-endian offset bytes), followed by id minus
			// 64. Example: id 100 with an 8-byte header gives lead byte 64 and offset byte 36,
			// followed by workBuffer bytes 1..7.
			if (id >= 64)
			{
				byte idHeader[] = null;
				int offset = id - 64;
				
				if (offset <= 255)
				{
					idHeader = new byte[2];
					idHeader[1] = (byte) (0xff & (offset));
				}
				else
				{
					idHeader = new byte[3];
					idHeader[1] = (byte) (0xff & (offset));
					idHeader[2] = (byte) (0xff & ((offset)>>8));
				}
				
				switch (headerPos)
				{
					case 1:
						idHeader[0] = (byte)((192+idHeader.length-2));
						break;
					case 4:
						idHeader[0] = (byte)((128+idHeader.length-2));
						break;
					case 8:
						idHeader[0] = (byte)((64+idHeader.length-2));
						break;
					case 12:
						idHeader[0] = (byte)((0+idHeader.length-2));
						break;
				}
	
				if (faster != null)
				{
					faster.write(idHeader, 0, idHeader.length, true);
					byte miniChunkHeader2[] = new byte[headerPos-1];
					System.arraycopy(workBuffer, 1, miniChunkHeader2, 0, headerPos-1);
					faster.write(miniChunkHeader2, 0, miniChunkHeader2.length, true);
				}
				else
				{
					outstream.write(idHeader, 0, idHeader.length);
					outstream.write(workBuffer, 1, headerPos-1);
				}
				
				// The count is the extended id header plus the header bytes after byte 0.
				ret = ret + headerPos + idHeader.length-1;
			}
			else
			{		
				// The top two bits of byte 0 mark the header form: 0x00 for 12 bytes, 0x40 for 8,
				// 0x80 for 4 and 0xc0 for 1.
				switch (headerPos)
				{
					case 1:
						workBuffer[0] |= 0xc0;
						break;
					case 4:
						workBuffer[0] |= 0x80;
						break;
					case 8:
						workBuffer[0] |= 0x40;
						break;
					case 12:
						workBuffer[0] |= 0x00;
						break;
				}
				
				// Header bytes are copied into their own array before this writer receives them,
				// so they do not share workBuffer, which later steps overwrite.
				if (faster != null)
				{
					byte miniChunkHeader[] = new byte[headerPos];					
					System.arraycopy(workBuffer, 0, miniChunkHeader, 0, headerPos);
					faster.write(miniChunkHeader, 0, miniChunkHeader.length, true);
				}
				else
					outstream.write(workBuffer, 0, headerPos);
				
				ret += headerPos;
			}
			
			if (sendAbsTimecode)
			{
				workBuffer[0] = (byte) (0xffL & (deltaTimecode>>24)); 
				workBuffer[1] = (byte) (0xffL & (deltaTimecode>>16));
				workBuffer[2] = (byte) (0xffL & (deltaTimecode>>8));
				workBuffer[3] = (byte) (0xffL & (deltaTimecode));
				
				if (faster != null)
				{
					byte miniChunkHeader[] = new byte[4];
					System.arraycopy(workBuffer, 0, miniChunkHeader, 0, 4);
					faster.write(miniChunkHeader, 0, miniChunkHeader.length, true);
				}
				else
					outstream.write(workBuffer, 0, 4);
				
				ret = 4;
			}

			if (totalSize > 0)
			{
				byte idHeader[] = null;

				int headerChunkOffset = 0;
				int dataChunkOffset = 0;
				int idChunkOffset = 0;
				
				int outLength = hlen + dlen;
				
				// Example: hlen 5, dlen 300 and packetSize 128 give three pieces. The first holds
				// 5 header bytes and 123 data bytes, the second 128 data bytes and the third 49,
				// with a continuation header before the second and third.
				do
				{
					// Only pieces after the first get a continuation header, because the first
					// follows the full header written above.
					if ((headerChunkOffset + dataChunkOffset) > 0)
					{
						if (id >= 64)
						{
							int offset=(id-64);
	
							if (offset<=255)
								idHeader = new byte[2];
							else
								idHeader = new byte[3];
			
							idHeader[0] = (byte)(192 + idHeader.length-2);
							idHeader[1] = (byte) (0xff & offset);
							if (idHeader.length==3)
								idHeader[2] = (byte) (0xff & (offset>>8));
							
							if (faster != null)
							{
								byte miniChunkHeader[] = new byte[idHeader.length];
								System.arraycopy(idHeader, 0, miniChunkHeader, 0, idHeader.length);
								faster.write(miniChunkHeader, 0, miniChunkHeader.length, true);
							}
							else
								outstream.write(idHeader, 0, idHeader.length);
							
							ret += idHeader.length;
						}
						else
						{
							workBuffer[0] = (byte) (0xff & (id) | 0xc0); // one-byte continuation header
							
							if (faster != null)
							{
								byte miniChunkHeader[] = new byte[1];
								System.arraycopy(workBuffer, 0, miniChunkHeader, 0, 1);
								faster.write(miniChunkHeader, 0, miniChunkHeader.length, true);
							}
							else
								outstream.write(workBuffer, 0, 1);
							
							ret++;
						}
						
						if (sendAbsTimecode)
						{
							workBuffer[0] = (byte) (0xffL & (deltaTimecode>>24));										
							workBuffer[1] = (byte) (0xffL & (deltaTimecode>>16));
							workBuffer[2] = (byte) (0xffL & (deltaTimecode>>8));
							workBuffer[3] = (byte) (0xffL & (deltaTimecode));
							
							if (faster != null)
							{
								byte miniChunkHeader[] = new byte[4];
								System.arraycopy(workBuffer, 0, miniChunkHeader, 0, 4);
								faster.write(miniChunkHeader, 0, miniChunkHeader.length, true);
							}
							else
								outstream.write(workBuffer, 0, 4);
							
							ret = 4;
						}
					}
					
					int outSize = packetSize;
					
					// Each piece is capped at packetSize and at the bytes still left. Header bytes
					// are used up before any data bytes.
					if (outSize > outLength-(headerChunkOffset + dataChunkOffset))
					{
						outSize = outLength-(headerChunkOffset + dataChunkOffset);
					}
					
					if ((outSize > 0) && (headerChunkOffset < hlen))
					{				
						int outSize2 = outSize;
	
						if (outSize2 > hlen-headerChunkOffset)
							outSize2 = hlen-headerChunkOffset;
								
						if (faster != null)
							faster.write(header,hoffset+headerChunkOffset,outSize2,true);
						else
							outstream.write(header,hoffset+headerChunkOffset, outSize2);
						
						headerChunkOffset+=outSize2;
						ret += outSize2;
						outSize = outSize-outSize2;
					}
					
					if ((outSize > 0) && (dataChunkOffset < dlen))
					{	
						int outSize2 = outSize;
						
						if (outSize2 > dlen-dataChunkOffset)
							outSize2 = dlen-dataChunkOffset;

						if (faster != null)
							faster.write(data,doffset+dataChunkOffset,outSize2,true);
						else
							outstream.write(data,doffset+dataChunkOffset, outSize2);
						
						dataChunkOffset+=outSize2;
						ret += outSize2;
						outSize = outSize-outSize2;
					}
				}
				while ((headerChunkOffset + dataChunkOffset) < outLength);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(com.lanteza.util.Base64.insert("" , 92 - 0-0-0-0-0-6) + e.toString());
			e.printStackTrace();
		}
			
		return ret;
	}
	
	
}
