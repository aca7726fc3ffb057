/*
 * Holds one DVR chunk's media bytes, its four start times, duration, bitrate, encryption holder
 * and audio and video codec info. serialize and deserialize turn it into a flat byte array and
 * back in one fixed field order: a version byte, four longs, two ints, then four length-prefixed
 * blocks for bytes, encryptions, audio info and video info. deepCopy gives a copy that owns its
 * own bytes and codec infos but shares the encryption holder.
 */
package com.lanteza.wms.dvr;

import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;

/**
 * One chunk of a DVR store: its bytes (a fragment of atoms), its times and its codec and encryption information.
 */
public class DvrChunk
{
	private static final Class<DvrChunk> logClass = DvrChunk.class;

	/**
	 * Written as the first serialized byte; deserialize skips it without checking its value.
	 */
	private static final byte SERIALIZE_VERSION = 1;

	private byte[] bytes = null;
	private long dvrStart = 0;
	private long utcStart = 0;
	private long packetStart = 0;
	private long packetStart90 = 0;
	private int duration = 0;
	private int bitrate = 0;
	private DvrEncryptionInfoHolder encrypts = null;
	private MediaCodecInfoAudio mediaInfoAudio = null;
	private MediaCodecInfoVideo mediaInfoVideo = null;

	public DvrChunk()
	{
	}

	/**
	 * Clones the bytes and deep-copies both codec infos, but assigns encrypts by reference, so
	 * both chunks then share one DvrEncryptionInfoHolder.
	 */
	public void deepCopy(DvrChunk rhs)
	{
		this.bytes = rhs.bytes == null ? null : rhs.bytes.clone();
		this.dvrStart = rhs.dvrStart;
		this.utcStart = rhs.utcStart;
		this.packetStart = rhs.packetStart;
		this.packetStart90 = rhs.packetStart90;
		this.duration = rhs.duration;
		this.bitrate = rhs.bitrate;
		this.encrypts = rhs.encrypts;
		if (rhs.mediaInfoAudio != null)
		{
			this.mediaInfoAudio = new MediaCodecInfoAudio();
			this.mediaInfoAudio.deepCopy(rhs.mediaInfoAudio);
		}
		else
			this.mediaInfoAudio = null;
		if (rhs.mediaInfoVideo != null)
		{
			this.mediaInfoVideo = new MediaCodecInfoVideo();
			this.mediaInfoVideo.deepCopy(rhs.mediaInfoVideo);
		}
		else
			this.mediaInfoVideo = null;
	}

	public byte[] getBytes()
	{
		return bytes;
	}

	public void setBytes(byte[] bytes)
	{
		this.bytes = bytes;
	}

	public void setDvrStart(long dvrStart)
	{
		this.dvrStart = dvrStart;
	}

	public void setUtcStart(long utcStart)
	{
		this.utcStart = utcStart;
	}

	public void setPacketStart(long packetStart)
	{
		this.packetStart = packetStart;
	}

	public void setPacketStart90(long packetStart90)
	{
		this.packetStart90 = packetStart90;
	}

	public void setDuration(int duration)
	{
		this.duration = duration;
	}

	public void setBitrate(int bitrate)
	{
		this.bitrate = bitrate;
	}

	public void setEncrypts(DvrEncryptionInfoHolder encrypts)
	{
		this.encrypts = encrypts;
	}

	public MediaCodecInfoAudio getMediaInfoAudio()
	{
		return mediaInfoAudio;
	}

	public void setMediaInfoAudio(MediaCodecInfoAudio mediaInfoAudio)
	{
		this.mediaInfoAudio = mediaInfoAudio;
	}

	public MediaCodecInfoVideo getMediaInfoVideo()
	{
		return mediaInfoVideo;
	}

	public void setMediaInfoVideo(MediaCodecInfoVideo mediaInfoVideo)
	{
		this.mediaInfoVideo = mediaInfoVideo;
	}

	/**
	 * Serializes the chunk for a repeater: its times, optionally its bytes, its encryptions and codecs.
	 */
	public byte[] serialize(boolean headerOnly)
	{
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(bos);
		try
		{
			dos.writeByte(SERIALIZE_VERSION);
			dos.writeLong(dvrStart);
			dos.writeLong(utcStart);
			dos.writeLong(packetStart);
			dos.writeLong(packetStart90);
			dos.writeInt(duration);
			dos.writeInt(bitrate);

			// With headerOnly the bytes block is written with length 0, so deserialize on the
			// other side gets null bytes but still every time and info.
			byte[] b = headerOnly ? null : bytes;
			writeBlock(dos, b);
			writeBlock(dos, encrypts == null ? null : encrypts.serialize());
			writeBlock(dos, mediaInfoAudio == null ? null : mediaInfoAudio.serialize());
			writeBlock(dos, mediaInfoVideo == null ? null : mediaInfoVideo.serialize());
		}
		catch (Exception e)
		{
			// On a write failure the error is logged and whatever was written so far is returned
			// instead of an exception.
			WMSLoggerFactory.getLogger(logClass).error("DvrChunk.serialize: " + e.toString());
		}
		return bos.toByteArray();
	}

	/**
	 * Each block is a 4-byte big-endian length followed by the bytes, with null written as length
	 * 0; a 3-byte array takes 7 bytes, and a chunk with all four blocks null serializes to 41
	 * header bytes plus 16, which is 57 bytes.
	 */
	private final void writeBlock(DataOutputStream dos, byte[] b) throws java.io.IOException
	{
		if (b == null)
		{
			dos.writeInt(0);
			return;
		}
		dos.writeInt(b.length);
		dos.write(b);
	}

	private final byte[] readBlock(ByteBuffer bb)
	{
		int len = bb.getInt();
		// A length of 0 or below reads as null, so an empty array written by writeBlock comes back
		// as null rather than as an empty array.
		if (len <= 0)
			return null;
		byte[] b = new byte[len];
		bb.get(b, 0, len);
		return b;
	}

	/**
	 * Reads in exactly the order serialize writes; if the data runs short or a block fails, the
	 * exception is logged, fields assigned before the failure keep their new values and later
	 * fields are left as they were.
	 */
	public void deserialize(byte[] data)
	{
		try
		{
			ByteBuffer bb = ByteBuffer.wrap(data);
			bb.get(); // version
			dvrStart = bb.getLong();
			utcStart = bb.getLong();
			packetStart = bb.getLong();
			packetStart90 = bb.getLong();
			duration = bb.getInt();
			bitrate = bb.getInt();

			bytes = readBlock(bb);

			byte[] b = readBlock(bb);
			encrypts = null;
			if (b != null)
			{
				encrypts = new DvrEncryptionInfoHolder();
				encrypts.deserialize(b);
			}

			b = readBlock(bb);
			mediaInfoAudio = null;
			if (b != null)
			{
				mediaInfoAudio = new MediaCodecInfoAudio();
				mediaInfoAudio.deserialize(b, 0, b.length);
			}

			b = readBlock(bb);
			mediaInfoVideo = null;
			if (b != null)
			{
				mediaInfoVideo = new MediaCodecInfoVideo();
				mediaInfoVideo.deserialize(b, 0, b.length);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error("DvrChunk.deserialize: " + e.toString());
		}
	}

	@Override
	public String toString()
	{
		return "DvrChunk[dvrStart:" + dvrStart + " utcStart:" + utcStart + " packetStart:" + packetStart + " duration:" + duration + " bitrate:" + bitrate + " size:" + (bytes == null ? 0 : bytes.length) + "]";
	}
}
