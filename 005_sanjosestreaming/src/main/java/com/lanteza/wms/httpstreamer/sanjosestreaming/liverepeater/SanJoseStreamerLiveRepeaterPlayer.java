/*
 * Relays items from a live San Jose packetizer to a client as chunked packets. init records the
 * stream's packetizer and repeater names and whether the repeater packetizer exists. On the first
 * play call the repeater streams are locked once, and close releases them. Each play call looks up
 * the packetizer and resyncs when its id changes. It then fetches the items that follow
 * lastSequence, serializes each one and hands it to packetOutput. packetOutput builds a header in
 * the shared work buffer and splits the header and data bytes into pieces of the client's send
 * chunk size.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.liverepeater;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.IFasterByteArrayWriteReference;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerMediaCasterStreamLock;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJose;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.SanJoseRepeaterHolder;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.SanJoseRepeaterHolderSerialized;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.NullLivePlayer;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class SanJoseStreamerLiveRepeaterPlayer extends NullLivePlayer
{
	private static final Class<SanJoseStreamerLiveRepeaterPlayer> loggerClass = SanJoseStreamerLiveRepeaterPlayer.class;
	
    private IMediaStream mediaStream = null;
    private String packetizerName = null;
    private String repeaterName = null;
	/**
	 * Sequence to request next from the packetizer; -1 means start from the beginning, both
	 * initially and after the packetizer id changes.
	 */
	private long lastSequence = -1; 
    /**
     * Scratch buffer for header bytes, sized to the send chunk size and only ever grown;
     * packetOutput writes up to index 11, so it must hold at least 12 bytes.
     */
    private byte[] workBuffer = null;
    private int sendChunkSize = 0;
    /**
     * Id of the packetizer last read; a different current id triggers a resync.
     */
    private int packetizerId = -1;
    /**
     * Limits the missing-packetizer warning to one log line until a San Jose packetizer is found
     * again.
     */
    private boolean warnOnMissing = true;
    private HTTPStreamerMediaCasterStreamLock streamLock = new HTTPStreamerMediaCasterStreamLock();
    private boolean repeaterPacketizerExists = false;
    private IApplicationInstance appInstance = null;
    private boolean firstPlay = true;

    /**
     * Names come from the stream and the application instance from the map; whether the repeater
     * packetizer exists is fixed here and decides the locking on first play.
     */
    public void init(IMediaStream inStream, MediaStreamMap inStreams)
    {
    	super.init(inStream, inStreams);

    	mediaStream = inStream;
    	packetizerName = mediaStream.getLiveStreamPacketizer();
    	repeaterName = mediaStream.getLiveStreamRepeater();
    	appInstance = inStreams.getAppInstance();
    	
    	repeaterPacketizerExists = appInstance.containsLiveStreamPacketizer(repeaterName);
    }
	
    public void close()
    {
    	streamLock.unlockRepeaterStreams(appInstance);
    	super.close();
    }

    /**
     * Reallocates only when the buffer is absent or shorter than size; old contents are not kept,
     * which is fine because every header is rebuilt per packet.
     */
    protected void checkWorkBuffer(int size)
    {
    	boolean newBufferRequired = false;
		if (workBuffer == null)
			newBufferRequired = true;
		else if (workBuffer.length < size)
			newBufferRequired = true;
		
		if (newBufferRequired)
			workBuffer = new byte[size];
    }

	public int play(IMediaStream stream, OutputStream outputStream, AMFObj amfObjDataEvent, AMFObj amfObjAudio, AMFObj amfObjVideo, long[] lastReferenceTimecode)
    {
        return 0;
    }    

	public int play(OutputStream outputStream, AMFObj amfObjAudio, AMFObj amfObjVideo, AMFObj amfObjMeta, long[] lastReferenceTimecode)
    {
    	int sentBytes = 0;
    	
    	// The lock is taken at most once per player, on the first play, and only if the repeater
    	// packetizer existed at init.
    	if(firstPlay)
    	{
    		if (repeaterPacketizerExists)
			{
	    		String streamName = mediaStream.getName();
	    		streamName = MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, null, streamName);
	    		String connPrefix = Base64.insert("", 114 - 80);
				streamLock.lockRepeaterStreams(streamName, appInstance, packetizerName, repeaterName, connPrefix);
			}
    		
    		firstPlay = false;
    	}
    	
		// Read on every call, so a changed client chunk size takes effect on the next call and the
		// buffer grows to match.
		sendChunkSize = ((Client) mediaStream.getClient()).getSendChunkSize();
    	
    	checkWorkBuffer(sendChunkSize);
    	
    	try
    	{
			String streamName = mediaStream.getName();
			MediaStreamMap streams = mediaStream.getStreams();
			// A missing packetizer, or one that is not LiveStreamPacketizerSanJose, sends nothing
			// and returns 0.
			ILiveStreamPacketizer isp = streams.getLiveStreamPacketizer(streamName, packetizerName, false);
			if (isp == null)
			{
				if (warnOnMissing)
				{
					WMSLoggerFactory.getLogger(loggerClass).warn(Base64.insert("", 11 * 53) + appInstance.getApplication().getName() + "" + appInstance.getName() + "" + streamName + FileChunk.split(897 / 218, "") + packetizerName);
					warnOnMissing = false;
				}
			}
			else
			if (isp instanceof LiveStreamPacketizerSanJose)
			{
				warnOnMissing = true;
				
				List<SanJoseRepeaterHolder> messages = new ArrayList<SanJoseRepeaterHolder>();
				
				int currentPacketizerId = isp.getLiveStreamPacketizerId();
				// When the packetizer was replaced, reading restarts at -1 and a repeater message
				// is queued first; its text depends on whether a positive id was seen before, so
				// the first sync (packetizerId still -1) differs from later ones.
				if (packetizerId != currentPacketizerId)
				{
					//resync sequence since the packetizer was recreated
					lastSequence = -1;
					messages.add(SanJoseRepeaterHolder.createRepeaterMessage(packetizerId > 0? Base64.insert("", 338 / 64) : Base64.insert("", 18 - 46)));
				}
				
				packetizerId = currentPacketizerId;
				
				LiveStreamPacketizerSanJose ispSanJose = (LiveStreamPacketizerSanJose)isp;
				// The list is passed in already holding any resync message, so that message comes
				// before the items fetched after lastSequence.
				ispSanJose.getRepeaterItemsSanJose(messages, lastSequence);
				
				int size = messages.size();
				if (size > 0)
				{
					sentBytes += sendRepeaterHolders(messages, outputStream, amfObjAudio, amfObjVideo, amfObjMeta, lastReferenceTimecode);
					
					// The next request starts one past the last item sent; items ending at
					// sequence 41 set lastSequence to 42.
					lastSequence = messages.get(size - 1).getSequence() + 1L;
				}
			}
		}
    	catch(Exception e)
    	{
    		// Exceptions are logged and the count gathered so far is returned.
    		WMSLoggerFactory.getLogger(loggerClass).error(FileChunk.split(368/77, "")+e.toString());
    	}

    	return sentBytes;	
    }

    /**
     * Every holder is written with the video AMF object's state, so all types share one chunk
     * stream id and timecode history. Holders that serialize to null are skipped, and an exception
     * stops the remaining holders and is logged.
     */
    private final int sendRepeaterHolders(List<SanJoseRepeaterHolder> repeaterHolders, OutputStream outputStream, AMFObj amfObjAudio, AMFObj amfObjVideo, AMFObj amfObjMeta, long[] lastReferenceTimecode)
    {
    	int sentBytesLocal = 0;
    	
    	try
    	{
    		SanJoseRepeaterHolderSerialized rhs;
    		for(SanJoseRepeaterHolder rh : repeaterHolders)
    		{
    			rhs = rh.serialize();
    			if (rhs == null)
    				continue;
    			
    			packetOutput(outputStream, rhs.getHeader(), rhs.getHoffset(), rhs.getHlen(), rhs.getData(), rhs.getDoffset(), rhs.getDlen(), rhs.getTimecode(), rhs.getType(), amfObjVideo, workBuffer, sendChunkSize);
    		}
    	}
    	catch(Exception e)
    	{
    		WMSLoggerFactory.getLogger(loggerClass).error(FileChunk.split(486/160, "")+e.toString());
    	}    	

    	return sentBytesLocal;
    }
    
    
    /**
     * Writes one message: a header from buffer, then hlen header bytes and dlen data bytes in
     * pieces of at most chunksize. It returns the bytes written. amfData carries the per-stream
     * last absolute timecode and source, which decide how much header to send, and is updated for
     * the next call.
     */
    public int packetOutput(OutputStream out, byte[] header, int hoffset, int hlen, byte[] data, int doffset, int dlen, long timecode, int packettype, AMFObj amfData, byte[] buffer, int chunksize) {
		int offset = 0;
		
		try
		{
			int streamid = amfData.getId();
			int src = 1;
			int datalen = hlen+dlen;
			boolean newStream = amfData.isNew();
			
			IFasterByteArrayWriteReference fbawr = null;
			
			if(out instanceof IFasterByteArrayWriteReference)
				fbawr = (IFasterByteArrayWriteReference)out;

			// A timecode earlier than the last absolute one counts as a new stream. New streams
			// send the absolute timecode, others the delta: last 1000 and timecode 1040 give 40,
			// while timecode 900 marks it new and sends 900.
			if (!newStream)
				newStream	= timecode<amfData.getAbsTimecode();

			long ctime = newStream?timecode:timecode-amfData.getAbsTimecode();
			amfData.setAbsTimecodeLong(timecode);
			amfData.setNew(false);
			
			// Counts header bytes from the id byte: 1, plus 4 for the source, plus 4 for length
			// and type, plus 3 for the timestamp, so it ends at 8 or 12.
			int extoffs = 1;
			buffer[0] = (byte) (0xff&streamid);
			// The little-endian source goes into bytes 8 to 11 only on a new stream or when the
			// stored source differs from 1.
			if (newStream || amfData.getSrc()!=src)
			{
				buffer[8	] = (byte) (0xff&src);
				buffer[8+1] = (byte) (0xff&(src >>  8));
				buffer[8+2] = (byte) (0xff&(src >> 16));
				buffer[8+3] = (byte) (0xff&(src >> 24));
				amfData.setSrc(src);
				extoffs += 4;
			}

			// message length and type are always sent
			buffer[4] = (byte) (0xff&(datalen >> 16));
			buffer[5] = (byte) (0xff&(datalen >>	8));
			buffer[6] = (byte) (0xff&datalen);
			buffer[7] = (byte) packettype;
		
			amfData.setSize(datalen);
			amfData.setType(packettype);
			extoffs += 4;

			// timestamp is always sent
			boolean extendedTimestamp = false;
			{
				// Only the low 24 bits fit; ctime 0x1000005 sends 0x000005, and a masked value of
				// 0xFFFFFF is sent as 0.
				long newC = ctime&0xFFFFFF;
				if (newC==0xFFFFFF) newC = 0;
	
				buffer[1] = (byte) (0xff&(newC >> 16));
				buffer[2] = (byte) (0xff&(newC >>	8));
				buffer[3] = (byte) (0xff&newC);
				amfData.setTimecode(newStream?0:ctime);
				extoffs += 3;
			}
			
			if(AMFObj.AMFDEBUGHEADERSIZE)
			{
				String msg = FileChunk.split(85+109, "")+extoffs;
				if(extoffs<=4)
					WMSLoggerFactory.getLogger(null).error(msg);
				else 
					WMSLoggerFactory.getLogger(null).info(msg);
			}
			
			amfData.setLastSentAbsTimecode(newStream);
			
			//object/stream id stuff
			if(streamid>=64)
			{
				// Ids of 64 and up use a two- or three-byte id: the first byte holds the format
				// bits plus 0 or 1, then the low and high bytes of id-64. Id 70 with 8 header
				// bytes gives 64, 6; id 400 gives offset 336 and bytes 65, 80, 1.
				offset = streamid-64;
				int haeder_len = offset>255?3:2;

				byte []new_buffer = new byte[haeder_len];
				
				// Header size picks the format bits (8 bytes to 64, 12 to 0); buffer bytes from
				// index 1 follow the id bytes.
				switch(extoffs)
				{
				case 0x01:
					new_buffer[0] = (byte) (192 + (haeder_len-2));
					break;
				case 0x04:
					new_buffer[0] = (byte) (128 + (haeder_len-2));
					break;
				case 0x08:
					new_buffer[0] = (byte) (64 + (haeder_len-2));
					break;
				case 0x0C:
					new_buffer[0] = (byte) (0 + (haeder_len-2));
					break;
				}
				
				new_buffer[1] = (byte) (0xff&offset);
				if(haeder_len==3)
					new_buffer[2] = (byte) (0xff&(offset >>	8));
				
				if(fbawr!=null)
				{
					fbawr.write(new_buffer,0,haeder_len,true);
					new_buffer = new byte[extoffs-1];
					System.arraycopy(buffer, 1, new_buffer, 0, extoffs-1);
					fbawr.write(new_buffer,0,new_buffer.length,true);
				}
				else
				{
					out.write(new_buffer,0,haeder_len);
					out.write(buffer,1,extoffs-1);
				}
				
				// Bytes written so far: the id bytes plus the rest of the header.
				offset = haeder_len+extoffs-1;
			}
			else
			{
				offset = 0;
				// For ids below 64 the format bits are ORed into the id byte; a 12-byte header has
				// no case and keeps format 0, since such ids leave the top two bits clear.
				switch(extoffs)
				{
				case 0x01:
					buffer[0] |= 192;
					break;
				case 0x04:
					buffer[0] |= 128;
					break;
				case 0x08:
					buffer[0] |= 64;
					break;
				}
				if(fbawr!=null){
					byte[] new_buffer = new byte[extoffs];
					System.arraycopy(buffer, 0, new_buffer, 0, extoffs);
					fbawr.write(new_buffer,0,new_buffer.length,true);
				}
				else
					out.write(buffer,0,extoffs);
				offset += extoffs;
			}

			if (extendedTimestamp)
			{
				long newC = ctime;
				buffer[0] = (byte) (0xff&(newC >> 24));
				buffer[1] = (byte) (0xff&(newC >> 16));
				buffer[2] = (byte) (0xff&(newC >>	8));
				buffer[3] = (byte) (0xff&newC);
				if(fbawr!=null){
					byte[] new_buffer = new byte[4];
					System.arraycopy(buffer, 0, new_buffer, 0, 4);
					fbawr.write(new_buffer,0,new_buffer.length,true);
				}
				else
					out.write(buffer,0,4);
				offset = 4;
			}
			
			// A zero-length message writes only the header.
			if (datalen>0)
			{
				int dataofs = hlen + dlen;
				int hcnt = 0;
				int cnt = 0;
				int streofs = 0;
				int ctncnt = 1;
				
				do
				{
					// From the second piece on, each piece is preceded by a continuation id with
					// format bits 192 and no message header.
					if (hcnt+cnt>0 )
					{
						//object/stream id stuff
						if(streamid>=64)
						{
							streofs = streamid-64;
							ctncnt = streofs>255?3:2;
							buffer[0] = (byte) (192 + (ctncnt-2));
							buffer[1] = (byte) (0xff&streofs);
							if(ctncnt==3)
								buffer[2] = (byte) (0xff&(streofs >>	8));
							if(fbawr!=null){
								byte[] new_buffer = new byte[ctncnt];
								System.arraycopy(buffer, 0, new_buffer, 0, ctncnt);
								fbawr.write(new_buffer,0,new_buffer.length,true);
							}
							else
								out.write(buffer,0,ctncnt);
						}
						else
						{
							buffer[0] = (byte) (0xff&streamid|0xc0);
							if(fbawr!=null){
								byte[] new_buffer = new byte[1];
								System.arraycopy(buffer, 0, new_buffer, 0, 1);
								fbawr.write(new_buffer,0,new_buffer.length,true);
							}
							else
								out.write(buffer,0,1);
						}
						// ctncnt stays 1 for ids below 64, matching the single id byte written.
						offset += ctncnt;

						if (extendedTimestamp)
						{
							long newC = ctime;
							//extended time stamp
							buffer[0] = (byte) (0xff&(newC >> 24));
							buffer[1] = (byte) (0xff&(newC >> 16));
							buffer[2] = (byte) (0xff&(newC >>	8));
							buffer[3] = (byte) (0xff&newC);
							if(fbawr!=null){
								byte[] new_buffer = new byte[4];
								System.arraycopy(buffer, 0, new_buffer, 0, 4);
								fbawr.write(new_buffer,0,new_buffer.length,true);
							}
							else
								out.write(buffer,0,4);
							offset = 4;
						}
					}

					int amt = chunksize;

					// Each piece takes header bytes before data: hlen 5, dlen 300 and chunksize
					// 128 send 5+123, then 128, then 49 bytes.
					if (amt>dataofs-(hcnt+cnt)) amt = dataofs-(hcnt+cnt);

					if(amt>0 && hcnt<hlen)
					{
						int h_amt = amt;
						if(h_amt>hlen-hcnt) h_amt = hlen-hcnt;

						if(fbawr!=null)
							fbawr.write(header,hoffset+hcnt,h_amt,true);
						else
							out.write(header,hoffset+hcnt,h_amt);
						hcnt += h_amt;
						offset += h_amt;
						amt -= h_amt;
					}

					if(amt>0 && cnt<dlen)
					{
						int d_amt = amt;
						if(d_amt>dlen-cnt) d_amt = dlen-cnt;

						if(fbawr!=null)
							fbawr.write(data,doffset+cnt,d_amt,true);
						else
							out.write(data,doffset+cnt,d_amt);
						cnt += d_amt;
						offset += d_amt;
						amt -= d_amt;
					}
				}
				while(hcnt+cnt<dataofs);
			}
		}
    	catch(Exception e)
    	{
    		// On failure the stack is printed and the byte count reached before the exception is
    		// returned.
    		WMSLoggerFactory.getLogger(loggerClass).error(FileChunk.split(2+65, "")+e.toString());
    		e.printStackTrace();
    	}

		return offset;
    }    


    public boolean play(IMediaStream stream)
    {
        return true;
    }

    public boolean play()
    {
        return true;
    }

}
