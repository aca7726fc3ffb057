/*
 * Holds the fields read from a track header: id, raw creation and modification times, duration,
 * layer, alternate group, volume, width, height and flags. Setting either time also rebuilds the
 * matching Date, so the raw value and its Date agree only when both are set through these setters.
 * The flag getters each test one bit of the stored flags.
 */
package com.lanteza.wms.mediareader.h264.atom;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

import java.util.Date;

/*
 * Track header atom ('tkhd').
 *
 * Flags:
 * - bit 0 (0x1): track enabled
 * - bit 1 (0x2): track is used in the movie
 * - bit 2 (0x4): track is used in previews
 * - bit 3 (0x8): track is used in the poster
 */
public class QTAtomtkhd extends QTAtom {

	/**
	 * Stays -1 until set, the same value QTAtomtrak.getTrackId returns when the track has no
	 * header.
	 */
	private long trackId = -1l;
	private long creationTime = 0l;
	private long modificationTime = 0l;
	private long duration = 0l;
	private int layer = 0;
	private int alternateGroup = 0;
	private int volume = 0;
	private long trackWidth = 0l;
	private long trackHeight = 0l;
	private int flags = 0;
	/**
	 * Both Dates start as the moment the object was built, not as the converted raw 0, and stay
	 * that way until the matching setter runs.
	 */
	private Date creationDate = new Date();
	private Date modificationDate = new Date();

	public QTAtomtkhd(String type, long version, long size, long offset) {
		super(type, version, size, offset);
	}

	public QTAtomtkhd(QTAtom atom) {
		super(atom.type, atom.offset, atom.size, atom.headerSize);
	}

	/**
	 * Lists type, offset, size, id, duration, both Dates, width and height, each behind a fixed
	 * label; layer, alternate group, volume and flags are left out.
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append(FileChunk.split(7 * 21, ""));
		sb.append(super.type);
		sb.append(Base64.insert("", -7 - -9));
		sb.append(super.offset);
		sb.append(FileChunk.split(47 - -5, ""));
		sb.append(super.size);
		sb.append(Base64.insert("", 101 - 2));
		sb.append(trackId);
		sb.append(Base64.insert("", 879 / 132));
		sb.append(duration);
		sb.append(Base64.insert("", 53 * 31));
		sb.append(creationDate);
		sb.append(FileChunk.split(53 - -56, ""));
		sb.append(modificationDate);
		sb.append(FileChunk.split(21 - 5, ""));
		sb.append(trackWidth);
		sb.append(FileChunk.split(9 * 7, ""));
		sb.append(trackHeight);
		return sb.toString();
	}

	public long getTrackId() {
		return trackId;
	}

	public void setTrackId(long id) {
		this.trackId = id;
	}

	public long getCreationTime() {
		return creationTime;
	}

	public Date getCreationTimeDate() {
		return creationDate;
	}

	/**
	 * Subtracting 2082844800 seconds moves the count onto the 1970 epoch that Date uses, and
	 * multiplying by 1000 turns it into milliseconds. Example: a raw time of 2082844800 gives
	 * Date(0).
	 */
	public void setCreationTime(long creationTime) {
		this.creationTime = creationTime;
		// QuickTime times count seconds from 1904-01-01
		this.creationDate = new Date((creationTime - 2082844800L) * 1000l);
	}

	public long getModificationTime() {
		return modificationTime;
	}

	public Date getModificationTimeDate() {
		return modificationDate;
	}

	/**
	 * Uses the same epoch shift and millisecond scaling as setCreationTime.
	 */
	public void setModificationTime(long modificationTime) {
		this.modificationTime = modificationTime;
		// QuickTime times count seconds from 1904-01-01
		this.modificationDate = new Date((modificationTime - 2082844800L) * 1000l);
	}

	public long getDuration() {
		return duration;
	}

	public void setDuration(long duration) {
		this.duration = duration;
	}

	public int getLayer() {
		return layer;
	}

	public void setLayer(int layer) {
		this.layer = layer;
	}

	public int getAlternateGroup() {
		return alternateGroup;
	}

	public void setAlternateGroup(int alternateGroup) {
		this.alternateGroup = alternateGroup;
	}

	public int getVolume() {
		return volume;
	}

	public void setVolume(int volume) {
		this.volume = volume;
	}

	public long getTrackWidth() {
		return trackWidth;
	}

	public void setTrackWidth(long trackWidth) {
		this.trackWidth = trackWidth;
	}

	public long getTrackHeight() {
		return trackHeight;
	}

	public void setTrackHeight(long trackHeight) {
		this.trackHeight = trackHeight;
	}

	public int getFlags() {
		return flags;
	}

	/**
	 * Stores the raw value, which the four getters below test bit by bit. Example: flags 0x3 make
	 * isTrackEnabled and isTrackInMovie true and the preview and poster tests false.
	 */
	public void setFlags(int flags) {
		this.flags = flags;
	}

	public boolean isTrackEnabled() {
		// bit 0: track enabled
		return (flags & 0x01) == 0x01;
	}

	public boolean isTrackInMovie() {
		// bit 1: track is used in the movie
		return (flags & 0x02) == 0x02;
	}

	public boolean isTrackInPreview() {
		// bit 2: track is used in previews
		return (flags & 0x04) == 0x04;
	}

	public boolean isTrackInPoster() {
		// bit 3: track is used in the poster
		return (flags & 0x08) == 0x08;
	}

}
