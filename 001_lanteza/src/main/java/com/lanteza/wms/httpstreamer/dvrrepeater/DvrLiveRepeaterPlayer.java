/*
 * A live player that does not play media itself. On each play call it pulls DVR repeater items
 * from the stream's DVR packetizer and writes them to the output as chunked packets sized by the
 * client's send chunk size. The first play call locks the repeater streams when the repeater name
 * is itself a packetizer, and close releases that lock. It remembers the packetizer id and the
 * next sequence, so a new packetizer restarts from its initial items while the same one resumes
 * after the last item sent. Problem warnings are logged once, and the flags are reset after the
 * next successful pass.
 */
package com.lanteza.wms.httpstreamer.dvrrepeater;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.IFasterByteArrayWriteReference;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.dvr.DvrStreamManagerBase;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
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

public class DvrLiveRepeaterPlayer extends NullLivePlayer
{
	private static final Class<DvrLiveRepeaterPlayer> logClass = DvrLiveRepeaterPlayer.class;

	private IMediaStream mediaStream = null;
	private String packetizerName = null;
	private String repeaterName = null;
	/**
	 * Next sequence to request from the packetizer; reset to -1 whenever the packetizer id
	 * changes.
	 */
	private long lastSequence = -1;
	/**
	 * Scratch space for building chunk headers; checkWorkBuffer only ever grows it.
	 */
	private byte workBuffer[] = null;
	private int sendChunkSize = 0;
	/**
	 * Starts at -1, so the first successful pass always takes the "packetizer changed" branch and
	 * sends the initial items.
	 */
	private int lastPacketizerId = -1;
	private HTTPStreamerMediaCasterStreamLock streamLock = new HTTPStreamerMediaCasterStreamLock();	
	private boolean repeaterHasPacketizer = false;
	private IApplicationInstance appInstance = null;
	/**
	 * Makes the repeater-stream lock happen only on the first play call, not in init.
	 */
	private boolean initPending = true;
	private boolean warnMissingPacketizer = true;
	private boolean warnEncryption = true;
	
	/**
	 * Must run before play, because play reads the stream, names and appInstance captured here.
	 * repeaterHasPacketizer is computed once here and not refreshed later.
	 */
	@Override
	public void init(IMediaStream stream, MediaStreamMap streamMap)
	{
		super.init(stream, streamMap);
		
		mediaStream = stream;
		packetizerName = mediaStream.getLiveStreamPacketizer();
		repeaterName = mediaStream.getLiveStreamRepeater();
		appInstance = streamMap.getAppInstance();
		repeaterHasPacketizer = appInstance.containsLiveStreamPacketizer(repeaterName);
	}

	/**
	 * Releases the repeater-stream lock before the parent class closes the player.
	 */
	@Override
	public void close()
	{
		streamLock.unlockRepeaterStreams(appInstance);
		super.close();
	}
	
	/**
	 * Reallocates only when the buffer is missing or smaller than requested; the old contents are
	 * dropped when it grows.
	 */
	protected void checkWorkBuffer(int bufferSize)
	{
		boolean allocBuff = false;
		if (workBuffer == null)
			allocBuff = true;
		else if (workBuffer.length < bufferSize)
			allocBuff = true;
		
		if (allocBuff)
			workBuffer = new byte[bufferSize];
	}
	
	public int play(IMediaStream stream, OutputStream o, AMFObj header, AMFObj meta, AMFObj packet, long[] totals)
	{
		return 0;
	}
	
	/**
	 * Returns the total reported by sendRepeaterItems for this call, or 0 when nothing was sent or
	 * an exception was caught.
	 */
	public int play(OutputStream o, AMFObj header, AMFObj meta, AMFObj packet, long[] totals)
	{
		int cnt = 0;
		
		if (initPending)
		{
			if (repeaterHasPacketizer)
			{
		    	String streamName = mediaStream.getName();
		    	String mediaCasterUri = MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, null, streamName);
		    	String sid = Base64.insert("", (int)981/(int)166);
				streamLock.lockRepeaterStreams(mediaCasterUri, appInstance, packetizerName, repeaterName, sid);	    	
			}
			initPending = false;
		}

		// The chunk size is read again on every call, so a client-side change applies to the next
		// batch.
		sendChunkSize = ((Client)mediaStream.getClient()).getSendChunkSize();
		checkWorkBuffer(sendChunkSize);
		
		try
    	{
    		String streamName = mediaStream.getName();
			ILiveStreamPacketizer packetizer = mediaStream.getStreams().getLiveStreamPacketizer(streamName, packetizerName, true);
			
			// A missing packetizer is logged only once until a later pass succeeds; no data is
			// sent.
			if (packetizer == null)
			{
				if (warnMissingPacketizer)
				{
					String streamContext = appInstance.getApplication().getName() + "" + appInstance.getName() + "" + streamName;
					WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.insert("", (int)540/(int)106), Base64.insert("", (int)292/(int)42), streamContext, packetizerName));
					warnMissingPacketizer = false;
				}
			}
			else if (packetizer instanceof DvrStreamManagerBase)
			{
				// Only packetizers that extend DvrStreamManagerBase are served; any other
				// packetizer type is skipped without a log message.
				IDvrStreamManager dvrPacketizer = (IDvrStreamManager)packetizer;
				IDvrStreamStore dvrStreamingStore = dvrPacketizer.getDefaultStreamingStore();
				if (dvrStreamingStore == null || !dvrStreamingStore.canPlay())
				{
					if (warnMissingPacketizer)
					{
						String streamContext = appInstance.getApplication().getName() + "" + appInstance.getName() + "" + streamName;
						WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.split((int)-56 - -29, ""), FileChunk.split((int)1600/(int)234, ""), streamContext, dvrStreamingStore));
						warnMissingPacketizer = false;
					}
				}
				else
				{
					String sharedSecret = dvrPacketizer.getEncryptionRepeaterSharedSecret();

					// An encrypted store with no shared secret is refused: the error is logged
					// once and nothing is sent.
					if (StringUtils.isEmpty(sharedSecret) && dvrStreamingStore.hasEncryption())
					{
						if (warnEncryption)
						{
							String streamContext = appInstance.getApplication().getName() + "" + appInstance.getName() + "" + streamName;
							WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.split((int)63*(int)7, ""), Base64.insert("", (int)59*(int)25), streamContext, Base64.insert("", (int)47*(int)53)));
							warnEncryption = false;
						}
					}
					else
					{
						// Re-arms both warnings, so a later failure is reported again.
						warnMissingPacketizer = true;
						warnEncryption = true;
												
						List<DvrRepeaterHolder> dvrRepeaterItems = new ArrayList<DvrRepeaterHolder>();
						
						int currPacketizerId = packetizer.getLiveStreamPacketizerId();
												
						// A packetizer change, which includes the first pass, resets the sequence,
						// queues a repeater message first and then the initial items. The message
						// name depends on whether a positive packetizer id was seen before.
						if (lastPacketizerId != currPacketizerId)
						{
							lastSequence = -1;

							String activeLiveStreamName = (lastPacketizerId > 0)?(FileChunk.split((int)115 + (int)11, "")): (Base64.insert("", (int)70 + (int)42));

							dvrRepeaterItems.add(DvrRepeaterHolder.createRepeaterMessage(activeLiveStreamName));
							
							dvrPacketizer.getInitialRepeaterItems(dvrRepeaterItems);
						}
						else
						{
							dvrPacketizer.getRepeaterItemsDvr(dvrRepeaterItems, lastSequence);
						}
						
						lastPacketizerId = currPacketizerId;
						
						int repeaterItemsCount = dvrRepeaterItems.size();
						
						if (repeaterItemsCount > 0)
						{
							cnt += sendRepeaterItems(dvrRepeaterItems, sharedSecret, o, header, meta, packet, totals);
							// Resumes after the last queued item: if its sequence is 41, the next
							// call asks for items from 42.
							lastSequence = dvrRepeaterItems.get(repeaterItemsCount - 1).getSequence() + 1;
						}
					}
				}			
			}
    	}
    	catch (Exception e)
    	{
    		// Any failure in this pass is logged and the count gathered so far is returned; the
    		// sequence state is left as it was before the failure.
    		WMSLoggerFactory.getLogger(logClass).error(Base64.insert("", (int)721/(int)151)+e.toString());  
    		e.printStackTrace();
    	}    	
		
		return cnt;
	}

	public boolean play(IMediaStream stream)
	{
		return true;
	}
	
	public boolean play()
	{
		return true;
	}
    
	/**
	 * Each item is serialised with the shared secret; items that serialise to null are skipped.
	 * The meta object is passed as packetOutput's per-channel state. An exception stops the
	 * remaining items in the batch.
	 */
	private final int sendRepeaterItems(List<DvrRepeaterHolder> dvrRepeaterItems, String sharedSecret, OutputStream o, AMFObj header, AMFObj meta, AMFObj packet, long[] totals) 
	{
		int packetsSent = 0;
		
		try 
		{
			for (DvrRepeaterHolder dvrHolder : dvrRepeaterItems)
			{
				DvrRepeaterHolderSerialized serializedHolder = dvrHolder.serialize(sharedSecret);
				
				if(serializedHolder == null)
					continue;
				
				packetOutput(o, serializedHolder.getHeader(), serializedHolder.getHoffset(), serializedHolder.getHlen(), serializedHolder.getData(), serializedHolder.getDoffset(), serializedHolder.getDlen(), serializedHolder.getTimecode(), serializedHolder.getType(), meta, workBuffer, sendChunkSize);
			}
		}
		catch (Exception e) 
		{
    		WMSLoggerFactory.getLogger(logClass).error(Base64.insert("", (int)-12 - -37)+e.toString());
		}
		
		return packetsSent;
	}
	
    /**
     * Writes one message as an RTMP-style chunk header followed by payload chunks, and returns the
     * number of bytes written. The packet object carries per-channel state between calls: absolute
     * timecode, source id, size, type and the last timecode sent.
     */
    public int packetOutput(OutputStream o, byte[] header, int hoffset, int hlen, byte[] data, int doffset, int dlen, long timecode, int type, AMFObj packet, byte[] byteBuffer, int chunkSize)
    {
    	int retc = 0;
		
    	try
    	{
    		// build the chunk header in byteBuffer, then send it followed by the payload split into chunkSize pieces
    		int pid = packet.getId();
    		int src = 1;
    		int pkthlen = hlen + dlen;
			    		
    		// An absolute timestamp is used when the channel is new or time goes backwards. With a
    		// stored absolute time of 1000, a timecode of 1040 sends a delta of 40, while 900
    		// forces an absolute 900.
    		boolean forceAbs = packet.isNew();
    		
    		IFasterByteArrayWriteReference fastOut = null;
    		if (o instanceof IFasterByteArrayWriteReference)
    			fastOut = (IFasterByteArrayWriteReference)o;
    		
    		if (!forceAbs)
    			forceAbs = timecode < packet.getAbsTimecode();
    		
    		long deltaTimecode = (forceAbs)?timecode:(timecode - packet.getAbsTimecode());
    		packet.setAbsTimecodeLong(timecode);
    				
    		boolean forceAbsRtmpHp = forceAbs;
    		
    		packet.setNew(false);
    		
    		///////////////////////////////////////////////////
    		// create packet header
    		
    		int hps = 1;
    		
    		// Buffer layout: byte 0 holds the channel id and format, 1 to 3 the timestamp, 4 to 6
    		// the length, 7 the type and 8 to 11 the little-endian source id; hps counts the
    		// header bytes filled.
    		byteBuffer[0] = (byte)(0xFF & pid);
    		
    		// The source id is written when sending absolute or when the channel's source differs,
    		// and either case forces the full header form.
    		if (forceAbsRtmpHp || packet.getSrc() != src)
    		{
    			byteBuffer[8] = (byte)(0xFF & src);
				byteBuffer[9] = (byte)(0xFF & (src >> 8));
				byteBuffer[10] = (byte)(0xFF & (src >> 16));
				byteBuffer[11] = (byte)(0xFF & (src >> 24));
				
				packet.setSrc(src);
				
				hps += 4;
    			forceAbsRtmpHp = true;
    		}
    		
    		if (!forceAbsRtmpHp && packet.getSize() == pkthlen)
    		{
    			// length and type are written below either way
    		}

	    	// message length (24 bits) and message type
	    	byteBuffer[4] = (byte)(0xFF & (pkthlen >> 16));
	    	byteBuffer[5] = (byte)(0xFF & (pkthlen >> 8));
	    	byteBuffer[6] = (byte)(0xFF & (pkthlen));			
			byteBuffer[7] = (byte)type;
			
			packet.setSize(pkthlen);
			packet.setType(type);
			
			hps += 4;
				    		
    		// Because forceAbsTimecode is true, the timestamp is always written, so hps ends as 8
    		// without the source id or 12 with it.
    		boolean forceAbsTimecode = true;
    		boolean sendExtendedTimecode = false;
    		
    		if (forceAbsTimecode || packet.getTimecode() != deltaTimecode || packet.isLastSentAbsTimecode())
    		{
		    	// timecode delta relative to header timecode (24 bits)
		    	long deltatc = (deltaTimecode & 0xFFFFFFL);
		    	// The delta is cut to 24 bits, and the all-ones value is sent as 0;
		    	// sendExtendedTimecode stays false, so no extended field follows.
		    	if (deltatc == 0xFFFFFFL)
		    		deltatc = 0;
		    	byteBuffer[1] = (byte)(0xFFL & (deltatc >> 16));
		    	byteBuffer[2] = (byte)(0xFFL & (deltatc >> 8));
		    	byteBuffer[3] = (byte)(0xFFL & (deltatc));
    		    			    	
		    	// After an absolute send, the stored delta is 0.
		    	packet.setTimecode((forceAbs)?0:deltaTimecode);
		    	
		    	hps += 3;
    		}
    		
    		if (AMFObj.AMFDEBUGHEADERSIZE)
    		{
		    	String logStr = FileChunk.split((int)13*(int)35, "") + hps;
		    	if (hps <= 4)
		    		WMSLoggerFactory.getLogger(null).error(logStr);
		    	else
		    		WMSLoggerFactory.getLogger(null).info(logStr);
    		}
    		
    		packet.setLastSentAbsTimecode(forceAbs);
    		
    		///////////////////////////////////////////////
    		// send audio or video packets to socket
    		//-----------------------------------

    		// chunk header types:
    		//0x00 - Message Stream ID, Message Length, Message Type and Timestamp Delta
    		//0x40 - Message Length, Message Type and Timestamp Delta
    		//0x80 - Timestamp Delta only
    		//0xC0 - No header difference
   			if (pid >= 64)
   			{
   				// Ids of 64 and above use the 2- or 3-byte basic header. For example, pid 100
   				// gives id 36 and the bytes [fmt, 36], while pid 400 gives id 336 and the bytes
   				// [fmt|1, 80, 1].
   				int chunkStreamId = pid - 64;
				int idSize = (chunkStreamId > 255)?(3):(2); 
   			
				byte packetHeader[] = new byte[idSize];

   				switch(hps) 
				{
					case 1:
						packetHeader[0] = (byte)(0xC0 +(idSize - 2));
						break;
					case 4:
						packetHeader[0] = (byte)(0x80 +(idSize - 2));
						break;
					case 8:
						packetHeader[0] = (byte)(0x40 +(idSize - 2));
						break;
					case 12:
						packetHeader[0] = (byte)(0x00 +(idSize - 2));
						break;
					default:
						break;
				}
   				
    	    	packetHeader[1] = (byte)(0xFF & chunkStreamId);
    	    	
    	    	if (idSize == 3)
    	    		packetHeader[2] = (byte)(0xFF & (chunkStreamId >> 8));
	    		
	    		if (fastOut != null)
	    		{
	    			fastOut.write(packetHeader, 0, idSize, true);
	    			// Byte 0 of the work buffer is skipped because the basic header was already
	    			// written separately.
	    			byte headerBytes[] = new byte[hps-1];
	    			System.arraycopy(byteBuffer, 1, headerBytes, 0, hps-1);	    			
	    			fastOut.write(headerBytes, 0, headerBytes.length, true);
	    		}
	    		else
	    		{
	    			o.write(packetHeader, 0, idSize);
    	    		o.write(byteBuffer, 1, hps-1);
	    		}
    	    	retc += hps + idSize-1;
   			}
   			else
   			{
   				// Ids below 64 fit in one byte, so the format bits are ORed into byte 0; for hps
   				// 12 the format stays 0x00.
   				switch (hps) 
   				{
  					case 1:
  						byteBuffer[0] |= 0xC0; // No header difference
  						break;
  					case 4:
  						byteBuffer[0] |= 0x80; // Timestamp Delta only
  						break;
  					case 8:
  						byteBuffer[0] |= 0x40; // Message Length, Message Type and Timestamp Delta
  						break;
  					default:
  						break;
  				}
  	    	
    	    	if (fastOut != null)
    			{
    				byte headerBytes[] = new byte[hps];
    				System.arraycopy(byteBuffer, 0, headerBytes, 0, hps);	    			
    				fastOut.write(headerBytes, 0, headerBytes.length, true);
    			}
    	    	else
	    		{
	    			o.write(byteBuffer, 0, hps);
	    		}

    	    	retc += hps;
   			}

    		if (sendExtendedTimecode)
    		{
		    	byteBuffer[0] = (byte)(0xFFL & (deltaTimecode >> 24));
		    	byteBuffer[1] = (byte)(0xFFL & (deltaTimecode >> 16));
		    	byteBuffer[2] = (byte)(0xFFL & (deltaTimecode >> 8));
		    	byteBuffer[3] = (byte)(0xFFL & (deltaTimecode));
    			
	    		if (fastOut != null)
    			{
    				byte headerBytes[] = new byte[4];
    				System.arraycopy(byteBuffer, 0, headerBytes, 0, 4);	    			
    				fastOut.write(headerBytes, 0, headerBytes.length, true);
    			}
	    		else
	    		{
	    			o.write(byteBuffer, 0, 4);
	    		}
    	    		
    			retc = 4;
    		}
    		
    				    			
    		///////////////////////////////////////////////
    		// send packet data
    		
    		if (pkthlen > 0)
    		{
    			// The payload is sent in pieces of at most chunkSize bytes, taking header bytes
    			// before data bytes. Every piece after the first gets a 0xC0 continuation header;
    			// for example, dlen 300 with chunkSize 128 is sent as 128, 128 and 44 bytes.
    			int totalLen = hlen + dlen;
    			int ppt = 0;
    			int dpt = 0;
    			
    			do
    			{
    				if ((ppt+dpt) > 0)
    				{
    					// continuation chunk: header without difference
    					
    					if (pid >= 64)
    	   	    		{
    						int chunkStreamId = pid - 64;
    						int idSize = (chunkStreamId > 255)?(3):(2); 
    			   			
    	    				byteBuffer[0] = (byte)(0xC0 + (idSize - 2));
   	    			    	byteBuffer[1] = (byte)(0xFF & chunkStreamId);
    	    		    	
   	    			    	if (idSize == 3)
   	    			    		byteBuffer[2] = (byte)(0xFF & (chunkStreamId >> 8));
   	    		    		
   	    		    		if (fastOut != null)
   	    	    			{
   	    		    			byte packetHeader[] = new byte[idSize];
   	    		    			System.arraycopy(byteBuffer, 0, packetHeader, 0, idSize);
   	    		    			fastOut.write(packetHeader, 0, packetHeader.length, true);
   	    	    			}
   	    		    		else
   	    		    		{
   	    		    			o.write(byteBuffer, 0, idSize);
   	    		    		}
   	    		    		retc += idSize;
    	    			}
	   			   		else
   			   			{
	   			   			byteBuffer[0] = (byte)(0xFF & pid | 0xC0);

	   			   			if (fastOut != null)
   	    	    			{
	   			   				byte packetHeader[] = new byte[1];
	   			   				System.arraycopy(byteBuffer, 0, packetHeader, 0, 1);
   	    		    			fastOut.write(packetHeader, 0, packetHeader.length, true);
   	    	    			}
   	    		    		else
   	    		    		{
   	    		    			o.write(byteBuffer, 0, 1);
   	    		    		}
				    		retc++;
	    		    	}
	    		    		    			    		
	    		    	if (sendExtendedTimecode)
	       	    		{
					    	byteBuffer[0] = (byte)(0xFFL & (deltaTimecode >> 24));
					    	byteBuffer[1] = (byte)(0xFFL & (deltaTimecode >> 16));
					    	byteBuffer[2] = (byte)(0xFFL & (deltaTimecode >> 8));
					    	byteBuffer[3] = (byte)(0xFFL & (deltaTimecode));
			    			
				    		if (fastOut != null)
			    			{
			    				byte headerBytes[] = new byte[4];
			    				System.arraycopy(byteBuffer, 0, headerBytes, 0, 4);	    			
			    				fastOut.write(headerBytes, 0, headerBytes.length, true);
			    			}
				    		else
				    		{
				    			o.write(byteBuffer, 0, 4);
				    		}
			    	    		
			    			retc = 4;
	       	    		}
    				}
	       	    			    		
       	    		// The last piece is trimmed to the bytes that remain, so the loop ends exactly
       	    		// at hlen + dlen.
       	    		int psize = chunkSize;
       	    		    			    				
					// check if end of packet
					if (psize > totalLen - (ppt+dpt))
						psize = totalLen - (ppt+dpt);

					// Header bytes fill a piece first, and any room left in the same piece goes to
					// data.
					if (psize > 0 && ppt < hlen)
					{
			    		int hs = psize;
						if (hs > hlen - ppt)
							hs = hlen - ppt;

			    		if (fastOut != null)
		    			{
		    				fastOut.write(header, hoffset+ppt, hs, true);
		    			}
			    		else
			    		{
			    			o.write(header, hoffset+ppt, hs);
			    		}
			    		ppt += hs;
			    		
			    		retc += hs;
			    			    			    	
			    		psize -= hs;
					}
						
					if (psize > 0 && dpt < dlen)
					{
			    		int ds = psize;
						if (ds > dlen - dpt)
							ds = dlen - dpt;
			    		
						if (fastOut != null)
		    			{
		    				fastOut.write(data, doffset+dpt, ds, true);
		    			}
			    		else
			    		{
			    			o.write(data, doffset+dpt, ds);
			    		}    			    		
						dpt += ds;
			    		
						retc += ds;
			    			    			    						
			    		psize -= ds;
					}
    			}
    			while((ppt+dpt) < totalLen);
    		}
    	}
		catch (Exception e) 
		{
    		WMSLoggerFactory.getLogger(logClass).error(Base64.insert("", (int)5*(int)3)+e.toString());
    		e.printStackTrace();
		}
		
    	return retc;
    }

	/**
	 * Builds a label from the application name, instance name and stream name for log messages,
	 * with a fixed fallback when there is no instance yet.
	 */
	public String getContextStr()
	{
    	String contextStr = null;
    	
    	if (appInstance != null)
    		contextStr = appInstance.getApplication().getName() + "" + appInstance.getName() + "";
    	else
    		contextStr = FileChunk.split((int)1161/(int)231, "");
    	
    	if (mediaStream != null)
    		contextStr += mediaStream.getName();
    	
    	return contextStr;
    }
}
