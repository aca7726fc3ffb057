/*
 * Converts a repeater record, which is one event in a fragment's life (start, add media packet,
 * set header, end, clear, PlayReady key info or text message), to and from a length-prefixed
 * binary form. serialize writes a header buffer holding a 4-byte length, a constant byte 1, type,
 * repeaterType, sequence, fragmentId and startTime, followed by fields that depend on
 * repeaterType. Bulky payload, meaning media bytes or fragment header bytes, is not put in the
 * header but is referenced through data/doffset/dlen on the returned object. deserialize reads the
 * same layout from one buffer and treats every byte after the length-prefixed header as that
 * payload. The two methods must agree field by field, so a change to one side's order needs the
 * same change on the other.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragment;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragmentList;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Iterator;
import java.util.List;

public class SmoothStreamingRepeaterHolder {
	
	/**
	 * Values stored in repeaterType. They travel as a single byte, so each must fit in a signed
	 * byte; 100 does.
	 */
	public static final int REPEATER_STARTFRAGMENT = 1;
	public static final int REPEATER_ADDFRAGMENTMEDIAPACKET = 2;
	public static final int REPEATER_SETFRAGMENTHEADER = 3;
	public static final int REPEATER_ENDFRAGMENT = 4;
	public static final int REPEATER_CLEARFRAGMENT = 5;
	public static final int REPEATER_PLAYREADYKEYINFO = 6;
	public static final int REPEATER_MSG = 100;

	/**
	 * Carried through serialize and deserialize as one byte without being interpreted here.
	 */
	private int type = 0;
	private int repeaterType = 0;
	/**
	 * -1 means not yet assigned. SmoothStreamingRepeaterList sets the sequence when the holder is
	 * added.
	 */
	private long sequence = -1L;
	private long fragmentId = -1L;
	/**
	 * getTimecode divides this by 10000, so startTime is 10000 times finer than the timecode.
	 */
	private long startTime = 0L;
	private String repeaterMessage = null;
	private long endTime = 0L;
	
	private SmoothStreamingMediaPacket mediaPacket = null;
	private SmoothStreamingMediaInfoAudio mediaInfoAudio = null;
	private SmoothStreamingMediaInfoVideo mediaInfoVideo = null;
	private SmoothStreamingFragmentHeader fragmentHeader = null;
	
	private PlayReadyKeyInfo playReadyKeyInfo = null; 
	
	/**
	 * Builds a REPEATER_MSG holder whose sequence stays -1 until a list assigns one.
	 */
	public static SmoothStreamingRepeaterHolder createRepeaterMessage(String message) {
		SmoothStreamingRepeaterHolder repeaterHolder = new SmoothStreamingRepeaterHolder();
		repeaterHolder.setRepeaterType(REPEATER_MSG);
		repeaterHolder.setRepeaterMessage(message);
		return repeaterHolder;
	}
	
	/**
	 * Never returns null. On short or malformed input it returns a holder with default fields,
	 * such as repeaterType 0, so callers must check the type. The payload used by the header and
	 * media-packet cases runs from the end of the length-prefixed header to doffset + dlen.
	 */
	public static SmoothStreamingRepeaterHolder deserialize(byte[] buffer, int doffset, int dlen) {
		SmoothStreamingRepeaterHolder repeaterHolder = new SmoothStreamingRepeaterHolder();
		try {
			if (dlen < 4)
				return repeaterHolder;

			int pos = 0;
			int totalDataLen = 0;

			totalDataLen = BufferUtils.byteArrayToInt(buffer, doffset + pos, 4);
			pos += 4;
			// The declared header length must fit in the bytes left after the 4-byte prefix. For
			// example, dlen 40 with a declared 50 logs an error and returns the default holder.
			if (totalDataLen > dlen - pos) {
				WMSLoggerFactory.getLogger(SmoothStreamingRepeaterHolder.class).error(Base64.insert("", 10 + 16) + totalDataLen + "" + dlen);
				return repeaterHolder;
			}
			
			ByteArrayInputStream bis = new ByteArrayInputStream(buffer, doffset + pos, totalDataLen);
			DataInputStream dis = new DataInputStream(bis);
			// pos now points just past the header, at the start of the payload.
			pos += totalDataLen;
			
			// Skips the constant byte 1 that serialize writes.
			dis.readByte();
			repeaterHolder.type = dis.readByte();
			repeaterHolder.repeaterType = dis.readByte();
			repeaterHolder.sequence = dis.readLong();
			repeaterHolder.fragmentId = dis.readLong();

			repeaterHolder.startTime = dis.readLong();
			
			// Each case reads exactly what the matching case in serialize writes, in the same
			// order.
			switch(repeaterHolder.repeaterType) {
				
				case REPEATER_STARTFRAGMENT:
					break;
				case REPEATER_ENDFRAGMENT:
					repeaterHolder.endTime = dis.readLong();
					break;
				case REPEATER_SETFRAGMENTHEADER:
					{
						// A length of 0 means the media info was absent when written, so the field
						// stays null.
						short mediaInfoAudioDataLen = dis.readShort();
						if (mediaInfoAudioDataLen > 0) {
							byte audio[] = new byte[mediaInfoAudioDataLen];
							dis.read(audio);
							repeaterHolder.mediaInfoAudio = SmoothStreamingMediaInfoAudio.deserialize(audio, 0, audio.length);
						}
						short mediaInfoVideoDataLen = dis.readShort();
						if (mediaInfoVideoDataLen > 0) {
							byte video[] = new byte[mediaInfoVideoDataLen];
							dis.read(video);
							repeaterHolder.mediaInfoVideo = SmoothStreamingMediaInfoVideo.deserialize(video, 0, video.length);
						}
						
						repeaterHolder.fragmentHeader = new SmoothStreamingFragmentHeader();
						// The header data covers everything from the payload start to the end of
						// dlen.
						repeaterHolder.fragmentHeader.setHeaderData(new RTPPacketFragment(buffer, doffset + pos, dlen - pos));
					}
					break;
				case REPEATER_ADDFRAGMENTMEDIAPACKET:
					repeaterHolder.mediaPacket = new SmoothStreamingMediaPacket();
					repeaterHolder.mediaPacket.setTimecode(dis.readLong());
					repeaterHolder.mediaPacket.setFrameType(dis.readByte());
					repeaterHolder.mediaPacket.setType(dis.readByte());
					
					// The whole payload becomes the packet's single fragment.
					repeaterHolder.mediaPacket.getFragmentList().addPacketFragment(new RTPPacketFragment(buffer, doffset + pos, dlen - pos));
					break;
				case REPEATER_CLEARFRAGMENT:
					break;
				case REPEATER_PLAYREADYKEYINFO:
				{
					String playreadyUrl = null;
					byte[] keyId = null;
					byte[] keyChecksum = null;
					try {
						playreadyUrl = dis.readUTF();
						// An empty URL is turned back into null, mirroring serialize, which writes
						// "" for a null URL.
						if(playreadyUrl != null && playreadyUrl.length() <= 0)
							playreadyUrl = null;
						
						// Key id and checksum are each prefixed by a short length, and 0 leaves
						// the array null.
						int keyIdLen = dis.readShort();
						if(keyIdLen > 0) {
							keyId = new byte[keyIdLen];
							dis.read(keyId);
						}
						int keyChecksumLen = dis.readShort();
						if(keyChecksumLen > 0) {
							keyChecksum = new byte[keyChecksumLen];
							dis.read(keyChecksum);
						}
					}
					catch(Exception e) {
						WMSLoggerFactory.getLogger(SmoothStreamingRepeaterHolder.class).error(Base64.insert("", 26 + 95) + e.toString());
					}

					// A PlayReadyKeyInfo is built even if the inner read failed. Fields read
					// before the failure are kept and the rest stay null.
					PlayReadyKeyInfo playReadyKeyInfo = new PlayReadyKeyInfo();
					playReadyKeyInfo.setLicenseURL(playreadyUrl);
					playReadyKeyInfo.setKeyId(keyId);
					playReadyKeyInfo.setChecksum(keyChecksum);

					repeaterHolder.playReadyKeyInfo = playReadyKeyInfo;
				}
				break;
				case REPEATER_MSG:
					repeaterHolder.repeaterMessage = dis.readUTF();
					break;
				default:
					break;
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(SmoothStreamingRepeaterHolder.class).error(Base64.insert("", 54 - 50) + e.toString());
		}
		return repeaterHolder;
	}

	/**
	 * Header fields are filled only if every write succeeds. data is filled only for media-packet
	 * and set-header records that have payload. The timecode comes from startTime / 10000.
	 */
	public SmoothStreamingRepeaterHolderSerialized serialize() {
		
		SmoothStreamingRepeaterHolderSerialized repeaterSerialized = new SmoothStreamingRepeaterHolderSerialized();
		
		repeaterSerialized.timecode = getTimecode();
		repeaterSerialized.type = 9;
		
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(bos);
			// Reserves four bytes that are overwritten with the header length once the size is
			// known.
			dos.writeInt(0);
			dos.writeByte(1);
			dos.writeByte(this.type);
			dos.writeByte(this.repeaterType);
			dos.writeLong(this.sequence);
			dos.writeLong(this.fragmentId);
			dos.writeLong(this.startTime);

			switch(this.repeaterType) {
				case REPEATER_ADDFRAGMENTMEDIAPACKET:
					dos.writeLong(this.mediaPacket.getTimecode());
					dos.writeByte(this.mediaPacket.getFrameType());
					dos.writeByte(this.mediaPacket.getType());
					
					RTPPacketFragmentList fragmentList = mediaPacket.getFragmentList();
					List<RTPPacketFragment> flist = fragmentList.getFragments();
					// A single fragment is referenced directly. Several fragments are concatenated
					// in list order into a new array. An empty list leaves data unset.
					if(flist.size() == 1) {
						RTPPacketFragment fragment = flist.get(0);
						repeaterSerialized.data = fragment.getBuffer();
						repeaterSerialized.doffset = fragment.getOffset();
						repeaterSerialized.dlen = fragment.getLen();
					}
					else if(flist.size() > 1) {
						// The array is sized by fragmentList.size(), and the loop fills it by
						// appending each fragment's getLen() bytes at the running offset foff.
						byte[] fbuf = new byte[fragmentList.size()];
						int foff = 0;
						Iterator<RTPPacketFragment> it = flist.iterator();
						while(it.hasNext()) {
							RTPPacketFragment fragment = it.next();
							System.arraycopy(fragment.getBuffer(), fragment.getOffset(), fbuf, foff, fragment.getLen());
							foff += fragment.getLen();
						}
						repeaterSerialized.data = fbuf;
						repeaterSerialized.doffset = 0;
						repeaterSerialized.dlen = fbuf.length;
					}
					break;

				case REPEATER_ENDFRAGMENT:
					dos.writeLong(this.endTime);
					break;

				case REPEATER_SETFRAGMENTHEADER:
					{
						byte[] audioBody = null;
						byte[] videoBody = null;
						if (this.mediaInfoAudio != null) {
							audioBody = this.mediaInfoAudio.serialize();
						}

						if (this.mediaInfoVideo != null) {
							videoBody = this.mediaInfoVideo.serialize();
						}

						// Each media info is written as a short length plus its bytes. 0 marks it
						// absent, which matches the > 0 check in deserialize.
						if (audioBody != null) {
							dos.writeShort(audioBody.length);
							dos.write(audioBody);
						} else
							dos.writeShort(0);

						if (videoBody != null) {
							dos.writeShort(videoBody.length);
							dos.write(videoBody);
						} else
							dos.writeShort(0);
						
						// fragmentHeader must be set for this record type. Its bytes become the
						// payload only when non-empty.
						RTPPacketFragment headerData = this.fragmentHeader.getHeaderData();
						if (headerData.getLen() > 0) {
							repeaterSerialized.data = headerData.getBuffer();
							repeaterSerialized.doffset = headerData.getOffset();
							repeaterSerialized.dlen = headerData.getLen();
						}
					}
					break;
				case REPEATER_PLAYREADYKEYINFO:
				{
					String drmServerURL = null;
					byte[] drmKeyId = null;
					byte[] drmKeySignature = null;
					PlayReadyKeyInfo keyInfo = this.playReadyKeyInfo;
					if(keyInfo != null) {
						drmServerURL = keyInfo.getLicenseURL();
						drmKeyId = keyInfo.getKeyId();
						drmKeySignature = keyInfo.getChecksum();
					}
					
					// writeUTF cannot take null, so a missing URL is sent as "". deserialize turns
					// it back into null.
					if(drmServerURL == null)
						drmServerURL = "";
					
					dos.writeUTF(drmServerURL);
					
					if(drmKeyId != null) {
						dos.writeShort(drmKeyId.length);
						dos.write(drmKeyId);
					}
					else 
						dos.writeShort(0);

					if(drmKeySignature != null) {
						dos.writeShort(drmKeySignature.length);
						dos.write(drmKeySignature);
					}
					else 
						dos.writeShort(0);
					
				}
				break;
				case REPEATER_MSG:
					dos.writeUTF(this.repeaterMessage);
					break;
			}

			byte headerBuf[] = bos.toByteArray();

			int headerLen = headerBuf.length;
			// The stored length excludes the 4-byte prefix itself. For a STARTFRAGMENT record the
			// header is 4 + 1 + 1 + 1 + 8 + 8 + 8 = 31 bytes, so 27 is written.
			int dataLen = headerLen - 4;
			
			BufferUtils.intToByteArray(dataLen, headerBuf, 0, 4);
			
			repeaterSerialized.header = headerBuf;
			repeaterSerialized.hoffset = 0;
			repeaterSerialized.hlen = headerLen;
		}
		catch(Exception e) {
			// On failure the error is logged and the object is returned without header fields.
			WMSLoggerFactory.getLogger(SmoothStreamingRepeaterHolder.class).error(FileChunk.split(39 * 17, "") + e.toString());
			e.printStackTrace();
		}
		
		return repeaterSerialized;
	}

	public int getRepeaterType() {
		return repeaterType;
	}

	public void setRepeaterType(int repeaterType) {
		this.repeaterType = repeaterType;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	/**
	 * For example, startTime 50,000,000 gives timecode 5000.
	 */
	public long getTimecode() {
		return startTime / 10000;
	}
	
	public long getStartTime() {
		return startTime;
	}
	
	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	public long getEndTime() {
		return endTime;
	}

	public void setEndTime(long endTime) {
		this.endTime = endTime;
	}
	
	public SmoothStreamingMediaPacket getMediaPacket() {
		return mediaPacket;
	}
	
	public void setMediaPacket(SmoothStreamingMediaPacket mediaPacket) {
		this.mediaPacket = mediaPacket;
	}
	
	public SmoothStreamingMediaInfoAudio getMediaInfoAudio() {
		return mediaInfoAudio;
	}
	
	public void setMediaInfoAudio(SmoothStreamingMediaInfoAudio mediaInfoAudio) {
		this.mediaInfoAudio = mediaInfoAudio;
	}
	
	public SmoothStreamingMediaInfoVideo getMediaInfoVideo() {
		return mediaInfoVideo;
	}
	
	public void setMediaInfoVideo(SmoothStreamingMediaInfoVideo mediaInfoVideo) {
		this.mediaInfoVideo = mediaInfoVideo;
	}
	
	public SmoothStreamingFragmentHeader getFragmentHeader() {
		return fragmentHeader;
	}
	
	public void setFragmentHeader(SmoothStreamingFragmentHeader fragmentHeader) {
		this.fragmentHeader = fragmentHeader;
	}
	
	public long getSequence() {
		return sequence;
	}
	
	public void setSequence(long sequence) {
		this.sequence = sequence;
	}
	
	public long getFragmentId() {
		return fragmentId;
	}
	
	public void setFragmentId(long fragmentId) {
		this.fragmentId = fragmentId;
	}
	
	public String getRepeaterMessage() {
		return repeaterMessage;
	}
	
	public void setRepeaterMessage(String repeaterMessage) {
		this.repeaterMessage = repeaterMessage;
	}
	
	public PlayReadyKeyInfo getPlayReadyKeyInfo() {
		return playReadyKeyInfo;
	}
	
	public void setPlayReadyKeyInfo(PlayReadyKeyInfo playReadyKeyInfo) {
		this.playReadyKeyInfo = playReadyKeyInfo;
	}
}
