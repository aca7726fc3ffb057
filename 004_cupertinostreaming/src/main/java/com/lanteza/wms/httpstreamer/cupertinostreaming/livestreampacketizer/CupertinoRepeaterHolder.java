/*
 * Builds repeater records and converts them to and from bytes. serialize writes a big-endian
 * header: a two-byte length, version, type, timecode, sequence, chunk id, then the fields for that
 * type. For transport stream records, serialize leaves the packet bytes out of that header and
 * points to them separately, so a receiver finds them right after the record. deserialize reverses
 * this over a byte range, and for transport stream records wraps the bytes after the record in a
 * CupertinoTSHolder. Each constructor fixes one record type; other types are built with the
 * no-argument constructor and setters, as createRepeaterMessage does.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;

/**
 * One record of a Cupertino live packetizer's repeater feed (chunk start and end, transport
 * stream packets, codec info, reset, messages), as an origin sends it to its edges.
 */
public class CupertinoRepeaterHolder
{
	/**
	 * Type codes go out with writeByte and come back through the signed readByte, so a code must
	 * stay within 0 to 127 to survive the round trip.
	 */
	public static final int REPEATER_START = 1;
	public static final int REPEATER_END = 2;
	public static final int REPEATER_TS = 3;
	public static final int REPEATER_RESET = 4;
	public static final int REPEATER_SETCODECINFOVIDEO = 5;
	public static final int REPEATER_SETCODECINFOAUDIO = 6;
	public static final int REPEATER_AUDIO_START = 11;
	public static final int REPEATER_AUDIO_END = 12;
	public static final int REPEATER_AUDIO_TS = 13;
	
	public static final int REPEATER_MSG = 100;
	
	private int chunkId = 0;
	private int streamMode = 0;
	private int videoCodec = 0;
	private int audioCodec = 0;
	private long timecode = 0;
	/**
	 * The packet bytes of a transport stream record; only the TS and audio TS types write or read
	 * it.
	 */
	private CupertinoTSHolder holder = null;
	private long sequence = 0;
	private int repeaterType = 0;
	/**
	 * Start records write this with writeUTF, so it must not be null when one is serialized, or
	 * serialize returns no header.
	 */
	private String encUrl = "";
	/**
	 * Start records write this after a two-byte length; null goes out as length 0 and is read back
	 * as null.
	 */
	private byte encRepeaterBytes[] = null;
	private String repeaterMessage = null;

	private MediaCodecInfoVideo codecInfoVideo = null;
	private MediaCodecInfoAudio codecInfoAudio = null;
	
	public CupertinoRepeaterHolder()
	{
	}

	/**
	 * Start record: the type is always REPEATER_START, so an audio start record needs
	 * setRepeaterType afterwards.
	 */
	public CupertinoRepeaterHolder(long sequence, int chunkId, int streamMode, int videoCodec, int audioCodec, String encUrl, long timecode, byte encRepeaterBytes[])
	{
		this.sequence = sequence;
		this.chunkId = chunkId;
		this.streamMode = streamMode;
		this.videoCodec = videoCodec;
		this.audioCodec = audioCodec;
		this.encUrl = encUrl;
		this.timecode = timecode;
		this.encRepeaterBytes = encRepeaterBytes;
		repeaterType = REPEATER_START;
	}
	
	public CupertinoRepeaterHolder(long sequence, int chunkId, long timecode)
	{
		this.sequence = sequence;
		this.chunkId = chunkId;
		this.timecode = timecode;
		repeaterType = REPEATER_END;
	}
	
	/**
	 * holder must not be null, since its timecode becomes the record's timecode.
	 */
	public CupertinoRepeaterHolder(long sequence, int chunkId, CupertinoTSHolder holder)
	{
		this.sequence = sequence;
		this.chunkId = chunkId;
		this.holder = holder;
		this.timecode = holder.getTimecode();
		repeaterType = REPEATER_TS;
	}

	/**
	 * Reset record: chunk id and timecode stay 0, and serialize writes only the common header.
	 */
	public CupertinoRepeaterHolder(long sequence)
	{
		this.sequence = sequence;
		repeaterType = REPEATER_RESET;
	}

	/**
	 * Gives one of three results. Fewer than 4 bytes, or a length field larger than the bytes
	 * after it, gives a holder with every field at its default (type 0); the second case also logs
	 * an error. A read past the record's end, or any other exception, gives null. Otherwise it
	 * gives the parsed record.
	 */
	public static CupertinoRepeaterHolder deserialize(byte buffer[], int offset, int len)
	{
		CupertinoRepeaterHolder repeaterHolder = new CupertinoRepeaterHolder();
		
		int recordLen = -1;
		try
		{
			// min record size
			if (len >= 4)
			{
				int startOffset = offset;
				
				// record length
				recordLen = BufferUtils.byteArrayToInt(buffer, offset, 2);
				offset += 2;
				
				// Example: len 30 with a length field of 22 leaves 28 bytes after the field, so
				// the record fits; a field of 29 would not.
				if (recordLen > (len - (offset - startOffset)))
				{
					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(FileChunk.split(43 - -30, "") + recordLen + "" + len);
				}
				else
				{
					// The stream is limited to recordLen bytes, so reading a field beyond the
					// record throws EOFException and the method returns null.
					ByteArrayInputStream bais = new ByteArrayInputStream(buffer, offset, recordLen);
					DataInputStream dos = new DataInputStream(bais);
					
					// offset now points at the first byte after the record, where a transport
					// stream record's packet bytes begin.
					offset += recordLen;
					
					dos.readByte(); // record version
					repeaterHolder.repeaterType = dos.readByte();
					repeaterHolder.timecode = dos.readLong();
					repeaterHolder.sequence = dos.readLong();
					repeaterHolder.chunkId = dos.readInt();
					switch(repeaterHolder.repeaterType)
					{
						case REPEATER_START:
						case REPEATER_AUDIO_START:
							repeaterHolder.streamMode = dos.readInt();
							repeaterHolder.videoCodec = dos.readInt();
							repeaterHolder.audioCodec = dos.readInt();
							repeaterHolder.encUrl = dos.readUTF();
							short encLen = dos.readShort();
							if (encLen > 0)
							{
								repeaterHolder.encRepeaterBytes = new byte[encLen];
								dos.read(repeaterHolder.encRepeaterBytes);
							}
							break;
						case REPEATER_TS:
						case REPEATER_AUDIO_TS:
							// the packet data follows the record
							byte tsType = dos.readByte();
							long tsTimecode90 = dos.readLong();
							byte tsCodec = dos.readByte();
							boolean tsKey = dos.readByte() != 0;
							int tsDataLen = dos.readInt();
							// The holder keeps buffer itself, not a copy, and spans every byte
							// from offset to the end of the given range; the length carried in the
							// record goes in dataLen instead. Example: len 500 with a length field
							// of 37 starts the holder 39 bytes in, with a length of 461.
							repeaterHolder.holder = new CupertinoTSHolder(tsType, tsCodec, buffer, offset, len - (offset - startOffset), repeaterHolder.timecode, tsTimecode90);
							repeaterHolder.holder.setKey(tsKey);
							repeaterHolder.holder.setDataLen(tsDataLen);
							break;
						case REPEATER_SETCODECINFOVIDEO:
							repeaterHolder.codecInfoVideo = new MediaCodecInfoVideo();
							int codecInfoVideoSize = dos.readInt();
							// A size larger than what is left in the record throws EOFException,
							// which the catch turns into a null result.
							if (codecInfoVideoSize > dos.available())
								throw new EOFException();
							if (codecInfoVideoSize > 0)
							{
								byte[] codecInfoVideoBytes = new byte[codecInfoVideoSize];
								dos.read(codecInfoVideoBytes);
								repeaterHolder.codecInfoVideo.deserialize(codecInfoVideoBytes, 0, codecInfoVideoSize);
							}
							break;
						case REPEATER_SETCODECINFOAUDIO:
							repeaterHolder.codecInfoAudio = new MediaCodecInfoAudio();
							int codecInfoAudioSize = dos.readInt();
							if (codecInfoAudioSize > dos.available())
								throw new EOFException();
							if (codecInfoAudioSize > 0)
							{
								byte[] codecInfoAudioBytes = new byte[codecInfoAudioSize];
								dos.read(codecInfoAudioBytes);
								repeaterHolder.codecInfoAudio.deserialize(codecInfoAudioBytes, 0, codecInfoAudioSize);
							}
							break;
						case REPEATER_MSG:
							repeaterHolder.repeaterMessage = dos.readUTF();
							break;
						case REPEATER_END:
						case REPEATER_AUDIO_END:
							// read nothing.
						default:
							break;
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(Base64.insert("", 636 / 202) + e.toString());
			repeaterHolder = null;
		}
		
		return repeaterHolder;
	}
	
	/**
	 * Built with the no-argument constructor, so its timecode, sequence and chunk id are all 0.
	 */
	public static CupertinoRepeaterHolder createRepeaterMessage(String message)
	{
		CupertinoRepeaterHolder repeaterHolder = new CupertinoRepeaterHolder();
		repeaterHolder.setRepeaterType(REPEATER_MSG);
		repeaterHolder.setRepeaterMessage(message);
		return repeaterHolder;
	}
	
	/**
	 * The header is the whole record, including its two-byte length. For TS records, data, doffset
	 * and dlen name the holder's bytes, which are not copied and belong after the header. The
	 * packet type becomes 9 for start, end, TS and codec info records, and stays the record type
	 * for reset (4) and message (100). If writing throws, the error is logged and the result keeps
	 * its timecode and type but has a null header.
	 */
	public CupertinoRepeaterHolderSerialized serialize()
	{
		CupertinoRepeaterHolderSerialized sh = new CupertinoRepeaterHolderSerialized();
		sh.timecode = timecode;
		sh.type = repeaterType;
		
		try
		{
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			dos.writeShort(0); // total record len
			dos.writeByte(1); // record version
			dos.writeByte(repeaterType);
			dos.writeLong(timecode);
			dos.writeLong(sequence);
			dos.writeInt(chunkId);
			switch(repeaterType)
			{
				case REPEATER_START:
				case REPEATER_AUDIO_START:
					sh.type = 9;
					dos.writeInt(streamMode);
					dos.writeInt(videoCodec);
					dos.writeInt(audioCodec);
					dos.writeUTF(encUrl);
					if (encRepeaterBytes != null)
					{
						dos.writeShort(encRepeaterBytes.length);
						dos.write(encRepeaterBytes);
					}
					else
						dos.writeShort(0);
					break;
				case REPEATER_END:
				case REPEATER_AUDIO_END:
					sh.type = 9;
					break;
				case REPEATER_TS:
				case REPEATER_AUDIO_TS:
					// add the ts
					sh.type = 9;
					// holder must be set for TS records; these five fields add 15 bytes to the
					// record.
					dos.writeByte(holder.getType());
					dos.writeLong(holder.getTimecode90());
					dos.writeByte(holder.getCodec());
					dos.writeByte(holder.isKey()?1:0);
					dos.writeInt(holder.getDataLen());
					sh.data = holder.getBlock();
					sh.doffset = holder.getOffset();
					sh.dlen = holder.getLen();
					break;
				case REPEATER_SETCODECINFOVIDEO:
					sh.type = 9;
					if (codecInfoVideo != null)
					{
						// The size is written first so that deserialize can check it against the
						// bytes left in the record before allocating.
						int codecInfoVideoSize = codecInfoVideo.getSerializeSize();
						dos.writeInt(codecInfoVideoSize);
						byte codecInfoVideoBytes[] = new byte[codecInfoVideoSize];
						codecInfoVideo.serialize(codecInfoVideoBytes, 0);
						dos.write(codecInfoVideoBytes);
					}
					else
						dos.writeInt(0);
					break;
				case REPEATER_SETCODECINFOAUDIO:
					sh.type = 9;
					if (codecInfoAudio != null)
					{
						int codecInfoAudioSize = codecInfoAudio.getSerializeSize();
						dos.writeInt(codecInfoAudioSize);
						byte codecInfoAudioBytes[] = new byte[codecInfoAudioSize];
						codecInfoAudio.serialize(codecInfoAudioBytes, 0);
						dos.write(codecInfoAudioBytes);
					}
					else
						dos.writeInt(0);
					break;
				case REPEATER_MSG:
					dos.writeUTF(repeaterMessage);
					break;
				case REPEATER_RESET:
				default:
					break;
			}
			byte[] headerBytes = baos.toByteArray();
			// Example: an end record is 24 bytes in all (2 length, 1 version, 1 type, 8 timecode,
			// 8 sequence, 4 chunk id), so 22 is written into the first two bytes.
			int recordLen = headerBytes.length;
			// write the record length, excluding the length field itself
			BufferUtils.intToByteArray(recordLen-2, headerBytes, 0, 2);
			sh.header = headerBytes;
			sh.hoffset = 0;
			sh.hlen = recordLen;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(FileChunk.split(-54 - 18, "") + e.toString());
		}
		
		return sh;
	}
	
	public int getChunkId()
	{
		return chunkId;
	}

	public void setChunkId(int chunkId)
	{
		this.chunkId = chunkId;
	}

	public int getStreamMode()
	{
		return streamMode;
	}

	public void setStreamMode(int streamMode)
	{
		this.streamMode = streamMode;
	}

	public int getVideoCodec()
	{
		return videoCodec;
	}

	public void setVideoCodec(int videoCodec)
	{
		this.videoCodec = videoCodec;
	}

	public int getAudioCodec()
	{
		return audioCodec;
	}

	public void setAudioCodec(int audioCodec)
	{
		this.audioCodec = audioCodec;
	}

	public long getTimecode()
	{
		return timecode;
	}

	public void setTimecode(long timecode)
	{
		this.timecode = timecode;
	}

	/**
	 * Null for every type other than TS and audio TS, unless it is set here.
	 */
	public CupertinoTSHolder getHolder()
	{
		return holder;
	}

	public void setHolder(CupertinoTSHolder holder)
	{
		this.holder = holder;
	}

	public long getSequence()
	{
		return sequence;
	}

	public void setSequence(long sequence)
	{
		this.sequence = sequence;
	}
	
	public int getRepeaterType()
	{
		return repeaterType;
	}
	
	/**
	 * The type chooses which fields serialize writes and which packet type it reports, so it must
	 * be set before serialize is called.
	 */
	public void setRepeaterType(int repeaterType)
	{
		this.repeaterType = repeaterType;
	}

	public String getEncUrl()
	{
		return encUrl;
	}

	public void setEncUrl(String encUrl)
	{
		this.encUrl = encUrl;
	}

	public byte[] getEncRepeaterBytes()
	{
		return encRepeaterBytes;
	}

	public void setEncRepeaterBytes(byte[] encRepeaterBytes)
	{
		this.encRepeaterBytes = encRepeaterBytes;
	}
	
	public String getRepeaterMessage()
	{
		return repeaterMessage;
	}

	public void setRepeaterMessage(String repeaterMessage)
	{
		this.repeaterMessage = repeaterMessage;
	}
	
	public MediaCodecInfoVideo getCodecInfoVideo()
	{
		return codecInfoVideo;
	}

	public void setCodecInfoVideo(MediaCodecInfoVideo codecInfoVideo)
	{
		this.codecInfoVideo = codecInfoVideo;
	}
	
	public MediaCodecInfoAudio getCodecInfoAudio()
	{
		return codecInfoAudio;
	}

	public void setCodecInfoAudio(MediaCodecInfoAudio codecInfoAudio)
	{
		this.codecInfoAudio = codecInfoAudio;
	}

}
