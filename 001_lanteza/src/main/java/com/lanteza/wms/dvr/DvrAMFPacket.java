/*
 * Wraps an AMFPacket and pairs it with a UTC time that belongs only to the wrapper. Each
 * overridden packet method reads or writes the wrapped packet, so size, data, type, source,
 * timecodes and sequence changed through the wrapper or through getPacket affect the same
 * underlying packet. clone copies both the wrapped packet and the time, and toString reports the
 * wrapped packet's values together with the time.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.amf.AMFPacket;

import java.nio.ByteBuffer;

/**
 * A wrapper for an {@link AMFPacket} that also carries a UTC time.
 * 
 * Calling any method of this instance will pass through to the wrapped packet.
 *
 */
public class DvrAMFPacket extends AMFPacket {

	/**
	 * Kept only in this wrapper and never written into the wrapped packet; setUtcTime changes only
	 * this value.
	 */
	private long utcTime;
	/**
	 * Dereferenced by every delegating method, so a null wrapped packet makes each of them throw
	 * NullPointerException.
	 */
	private AMFPacket wrappedPacket;

	/**
	 * Wraps the given packet together with the given UTC time.
	 */
	public DvrAMFPacket(AMFPacket wrappedPacket, long utcTime) {
		this.wrappedPacket = wrappedPacket;
		this.utcTime = utcTime;
	}

	@Override
	public AMFPacket clone() {
		// The copy wraps the result of the wrapped packet's own clone and carries the same
		// utcTime. Changing utcTime on one wrapper afterwards does not affect the other.
		return new DvrAMFPacket(wrappedPacket.clone(), utcTime);
	}

	public long getUtcTime() {
		return utcTime;
	}

	public void setUtcTime(long utcTime) {
		this.utcTime = utcTime;
	}

	/**
	 * Returns the wrapped packet itself, so changes made to it show through this wrapper.
	 */
	public AMFPacket getPacket() {
		return this.wrappedPacket;
	}

	@Override
	public int getSize() {
		return wrappedPacket.getSize();
	}

	@Override
	public void setSize(int size) {
		wrappedPacket.setSize(size);
	}

	@Override
	public void truncatePacket(int minSize) {
		wrappedPacket.truncatePacket(minSize);
	}

	@Override
	public int getMissing() {
		return wrappedPacket.getMissing();
	}

	@Override
	public void setDataBuffer(ByteBuffer bytes) {
		wrappedPacket.setDataBuffer(bytes);
	}

	@Override
	public void setDataBuffer(byte[] bytes) {
		wrappedPacket.setDataBuffer(bytes);
	}

	@Override
	public int addData(byte[] bytes, int offset, int len) {
		return wrappedPacket.addData(bytes, offset, len);
	}

	@Override
	public int getType() {
		return wrappedPacket.getType();
	}

	@Override
	public void setType(int type) {
		wrappedPacket.setType(type);
	}

	@Override
	public int getSrc() {
		return wrappedPacket.getSrc();
	}

	@Override
	public void setSrc(int src) {
		wrappedPacket.setSrc(src);
	}

	@Override
	public long getTimecode() {
		return wrappedPacket.getTimecode();
	}

	@Override
	public void setTimecodes(long timecode, long absTimecode) {
		wrappedPacket.setTimecodes(timecode, absTimecode);
	}

	@Override
	public void setTimecode(long timecode) {
		wrappedPacket.setTimecode(timecode);
	}

	@Override
	public long getAbsTimecode() {
		return wrappedPacket.getAbsTimecode();
	}

	@Override
	public void setAbsTimecode(long timecode) {
		wrappedPacket.setAbsTimecode(timecode);
	}

	@Override
	public long getSeq() {
		return wrappedPacket.getSeq();
	}

	@Override
	public void setSeq(long packetSeq) {
		wrappedPacket.setSeq(packetSeq);
	}

	@Override
	public boolean isAudio() {
		return wrappedPacket.isAudio();
	}

	@Override
	public boolean isVideo() {
		return wrappedPacket.isVideo();
	}

	@Override
	public ByteBuffer getDataBuffer() {
		return wrappedPacket.getDataBuffer();
	}

	@Override
	public byte[] getData() {
		return wrappedPacket.getData();
	}

	@Override
	public int getFirstByte() {
		return wrappedPacket.getFirstByte();
	}

	@Override
	public int getSecondByte() {
		return wrappedPacket.getSecondByte();
	}

	@Override
	public int addDataEx(byte[] bytes, int offset, int len, int extra) {
		return wrappedPacket.addDataEx(bytes, offset, len, extra);
	}

	@Override
	public String toString() {
		// Formats seven values with a format string from FileChunk.split. Six are read straight
		// from the wrapped packet, and the last is this wrapper's utcTime.
		return String.format(FileChunk.split(-35 - -57, ""),
				wrappedPacket.getSize(), wrappedPacket.getType(), wrappedPacket.getSrc(),
				wrappedPacket.getSeq(),
				wrappedPacket.getAbsTimecode(),
				wrappedPacket.getTimecode(),
				utcTime);
	}

}
