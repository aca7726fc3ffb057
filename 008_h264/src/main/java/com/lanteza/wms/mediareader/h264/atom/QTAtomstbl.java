/*
 * Holds the results of parsing one track's sample table: the sample description details (frame,
 * display and resolution sizes, frames per sample, audio channels, AAC object type, frame rate),
 * the avcC and esds records of each description, an optional sinf atom, and the sample tables as
 * int or long buffers. Nothing here parses bytes; a reader fills the object through the setters
 * and add methods, and consumers read it back through the getters. Each format type passed to
 * addDataType is checked with lowercase substring tests that set the valid-audio, valid-video and
 * valid-data flags and the data track type. setSinfAtom can then replace the format list with the
 * single type from the PlayReady track info, so its effect on the list depends on being called
 * after the addDataType calls.
 */
package com.lanteza.wms.mediareader.h264.atom;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.IFastIntBuffer;
import com.lanteza.util.IFastLongBuffer;
import com.lanteza.wms.drm.playready.PlayReadyTrackInfo;

import java.util.ArrayList;
import java.util.List;

/*
 * Sample table atom ('stbl'): holds the sample description data and the
 * sample tables of a track.
 */
public class QTAtomstbl extends QTAtom {

	/* Data track types */
	public static final int DATATRACKTYPE_UNKNOWN = 0;
	/**
	 * Values of dataTrackType; UNKNOWN remains when a data format matches neither the AMF test nor
	 * the text test.
	 */
	public static final int DATATRACKTYPE_AMF = 1;
	public static final int DATATRACKTYPE_TEXT = 2;

	/* TimeToSample entry fields */
	public static final int TIMETOSAMPLE_COUNT = 0;
	public static final int TIMETOSAMPLE_DURATION = 1;

	/* SampleToChunk entry fields */
	public static final int SAMPLETOCHUNK_FIRSTCHUNK = 0;
	public static final int SAMPLETOCHUNK_SAMPLESPERCHUNK = 1;
	public static final int SAMPLETOCHUNK_SAMPLEDESCRIPTION = 2;

	/* CompositionTimeToSample entry fields */
	public static final int CTTS_COUNT = 0;
	public static final int CTTS_DURATION = 1;

	/**
	 * Format types in the order they were added, duplicates included; setSinfAtom may clear it
	 * down to one entry.
	 */
	List<String> dataTypes = new ArrayList<String>();
	int frameWidth = 0;
	int frameHeight = 0;
	int displayWidth = 0;
	int displayHeight = 0;
	int horizontalResolution = 0;
	int verticalResolution = 0;
	int framesPerSample = 0;
	int audioChannels = 0;
	double frameRate = 0.0;
	/**
	 * Null entries are allowed: the indexed getters skip them, and getSampleDescriptionCount still
	 * counts them.
	 */
	List<AVCCData> avccDataList = new ArrayList<AVCCData>();
	List<ESDSData> esdsDataList = new ArrayList<ESDSData>();
	QTAtomsinf sinfAtom = null;
	/**
	 * Starts at 2 rather than 0, so a track whose AAC object type is never set reports 2.
	 */
	int aacAOT = 2;
	/**
	 * These flags are set only by addDataType and setSinfAtom and are never cleared, so they stay
	 * true even after setSinfAtom replaces the type list.
	 */
	boolean validVideoFormat = false;
	boolean validAudioFormat = false;
	boolean validDataFormat = false;
	/**
	 * The sample tables stay null until a reader sets them, and each getter returns the stored
	 * buffer object itself.
	 */
	IFastIntBuffer timeToSample = null;
	IFastLongBuffer syncSamples = null;
	IFastIntBuffer sampleSizes = null;
	IFastLongBuffer chunkOffsets = null;
	IFastIntBuffer sampleToChunk = null;
	IFastIntBuffer cttsValues = null;
	long sampleSize = 0l;
	int dataTrackType = DATATRACKTYPE_UNKNOWN;

	public QTAtomstbl(String type, long version, long size, long offset) {
		super(type, version, size, offset);
	}

	/**
	 * Builds the atom from the type, offset, size and header size of an atom already read.
	 */
	public QTAtomstbl(QTAtom atom) {
		super(atom.type, atom.offset, atom.size, atom.headerSize);
	}

	/**
	 * True when the lowercased type contains either of two fixed substrings; because this is a
	 * substring search, any longer type that contains one of them also matches.
	 */
	final private boolean isAudioType(String type) {
		if (type.toLowerCase().indexOf(FileChunk.split(-23 - -31, "")) >= 0 || type.toLowerCase().indexOf(Base64.insert("", -65 - -5)) >= 0)
			return true;
		return false;
	}

	/**
	 * Same substring test as isAudioType, with one fixed substring.
	 */
	final private boolean isVideoType(String type) {
		if (type.toLowerCase().indexOf(Base64.insert("", 79 - 64)) >= 0)
			return true;
		return false;
	}

	/**
	 * Matches any of three fixed substrings; only types that pass here go on to the AMF and text
	 * tests.
	 */
	final private boolean isDataFormatType(String type) {
		if (type.toLowerCase().indexOf(Base64.insert("", 701 / 193)) >= 0 || type.toLowerCase().indexOf(Base64.insert("", -11 - -32)) >= 0
				|| type.toLowerCase().indexOf(Base64.insert("", 50 + 48)) >= 0)
			return true;
		return false;
	}

	/**
	 * Two fixed substrings; addDataType checks this before isTextType, so a type that matches both
	 * is recorded as AMF.
	 */
	final private boolean isAmfType(String type) {
		if (type.toLowerCase().indexOf(Base64.insert("", -28 - -30)) >= 0 || type.toLowerCase().indexOf(FileChunk.split(55 * 29, "")) >= 0)
			return true;
		return false;
	}

	final private boolean isTextType(String type) {
		if (type.toLowerCase().indexOf(Base64.insert("", 9 * 57)) >= 0)
			return true;
		return false;
	}

	/**
	 * The audio, video and data tests run independently, so one type can set more than one flag. A
	 * data type that matches neither AMF nor text leaves dataTrackType unchanged, and a later data
	 * type can overwrite an earlier one. The type is appended even when no test matches.
	 */
	public void addDataType(String dataType) {
		if (isAudioType(dataType)) {
			validAudioFormat = true;
		}
		if (isVideoType(dataType)) {
			validVideoFormat = true;
		}
		if (isDataFormatType(dataType)) {
			validDataFormat = true;
			if (isAmfType(dataType)) {
				dataTrackType = DATATRACKTYPE_AMF;
			} else if (isTextType(dataType)) {
				dataTrackType = DATATRACKTYPE_TEXT;
			}
		}
		dataTypes.add(dataType);
	}

	public List<String> getDataTypes() {
		return dataTypes;
	}

	/**
	 * Uses exact, case-sensitive equality, unlike the lowercase substring tests applied in
	 * addDataType.
	 */
	public boolean containsDataType(String dataType) {
		return dataTypes.contains(dataType);
	}

	public int getFrameWidth() {
		return frameWidth;
	}

	public void setFrameWidth(int width) {
		this.frameWidth = width;
	}

	public int getFrameHeight() {
		return frameHeight;
	}

	public void setFrameHeight(int height) {
		this.frameHeight = height;
	}

	public int getFramesPerSample() {
		return framesPerSample;
	}

	public void setFramesPerSample(int frames) {
		this.framesPerSample = frames;
	}

	public int getAacAOT() {
		return aacAOT;
	}

	public void setAacAOT(int aacAOT) {
		this.aacAOT = aacAOT;
	}

	public int getAudioChannels() {
		return audioChannels;
	}

	public void setAudioChannels(int audioChannels) {
		this.audioChannels = audioChannels;
	}

	public IFastLongBuffer getSyncSamples() {
		return syncSamples;
	}

	public void setSyncSamples(IFastLongBuffer samples) {
		this.syncSamples = samples;
	}

	public long getSampleSize() {
		return sampleSize;
	}

	public void setSampleSize(long sampleSize) {
		this.sampleSize = sampleSize;
	}

	public IFastIntBuffer getSampleSizes() {
		return sampleSizes;
	}

	public void setSampleSizes(IFastIntBuffer sizes) {
		this.sampleSizes = sizes;
	}

	public IFastLongBuffer getChunkOffsets() {
		return chunkOffsets;
	}

	public void setChunkOffsets(IFastLongBuffer offsets) {
		this.chunkOffsets = offsets;
	}

	/**
	 * Joins fixed labels with the atom's type, offset and size, the frame size, the frames per
	 * sample and only the first data type, or a fixed placeholder when no type was added.
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append(FileChunk.split(32 - -47, ""));
		sb.append(super.type);
		sb.append(FileChunk.split(7 * 27, ""));
		sb.append(super.offset);
		sb.append(FileChunk.split(477 / 117, ""));
		sb.append(super.size);
		sb.append(Base64.insert("", 434 / 67));
		sb.append(frameWidth);
		sb.append(FileChunk.split(23 + 100, ""));
		sb.append(frameHeight);
		sb.append(Base64.insert("", -2 - 26));
		sb.append(framesPerSample);
		sb.append(FileChunk.split(63 * 29, ""));
		sb.append(dataTypes.size() > 0 ? dataTypes.get(0) : FileChunk.split(62 + 124, ""));
		return sb.toString();
	}

	public IFastIntBuffer getTimeToSample() {
		return timeToSample;
	}

	public void setTimeToSample(IFastIntBuffer timeToSample) {
		this.timeToSample = timeToSample;
	}

	public IFastIntBuffer getSampleToChunk() {
		return sampleToChunk;
	}

	public void setSampleToChunk(IFastIntBuffer sampleToChunk) {
		this.sampleToChunk = sampleToChunk;
	}

	public IFastIntBuffer getCttsValues() {
		return cttsValues;
	}

	public void setCttsValues(IFastIntBuffer cttsValues) {
		this.cttsValues = cttsValues;
	}

	public boolean isValidDataFormat() {
		return validDataFormat;
	}

	public boolean isValidVideoFormat() {
		return validVideoFormat;
	}

	public boolean isValidAudioFormat() {
		return validAudioFormat;
	}

	public void addAVCCData(AVCCData data) {
		avccDataList.add(data);
	}

	/**
	 * Same as getAVCCData(0): the first entry, or null when the list is empty or its first entry
	 * is null.
	 */
	public AVCCData getAVCCData() {
		return getAVCCData(0);
	}

	/**
	 * Walks backwards from pos to 0 and returns the first non-null entry it finds, so an index
	 * past the end falls back to the last stored entry. Example: with entries [A, null, C], pos 1
	 * finds null at index 1 and returns A; pos 5 skips 5, 4 and 3 as out of range and returns C. A
	 * negative pos or an empty list gives null.
	 */
	public AVCCData getAVCCData(int pos) {
		AVCCData data = null;
		// Get the most recent avcC according to the pos
		for (int i = pos; i >= 0; i--) {
			if (i < avccDataList.size()) {
				data = avccDataList.get(i);
				if (data != null) {
					break;
				}
			}
		}
		return data;
	}

	public void addESDSData(ESDSData data) {
		esdsDataList.add(data);
	}

	public ESDSData getESDSData() {
		return getESDSData(0);
	}

	/**
	 * Same backward search as getAVCCData(int), run over the esds list.
	 */
	public ESDSData getESDSData(int pos) {
		ESDSData data = null;
		// Get the most recent esds according to the pos
		for (int i = pos; i >= 0; i--) {
			if (i < esdsDataList.size()) {
				data = esdsDataList.get(i);
				if (data != null) {
					break;
				}
			}
		}
		return data;
	}

	public List<AVCCData> getAVCCDataList() {
		return avccDataList;
	}

	public List<ESDSData> getESDSDataList() {
		return esdsDataList;
	}

	/**
	 * Takes the larger of the two list sizes, so a track that has only avcC records or only esds
	 * records still reports its description count; null entries are counted too.
	 */
	public long getSampleDescriptionCount() {
		return Math.max(avccDataList.size(), esdsDataList.size());
	}

	/**
	 * Returns null unless a sinf atom is set and that atom itself yields PlayReady info.
	 */
	public PlayReadyTrackInfo getPlayReadyTrackInfo() {
		PlayReadyTrackInfo playReadyTrackInfo = null;
		if (sinfAtom != null) {
			playReadyTrackInfo = sinfAtom.getPlayReadyTrackInfo();
		}
		return playReadyTrackInfo;
	}

	/**
	 * A sinf atom on its own does not make the track protected; it must also return non-null
	 * PlayReady info.
	 */
	public boolean isPlayReadyProtected() {
		return getPlayReadyTrackInfo() != null;
	}

	public QTAtomsinf getSinfAtom() {
		return sinfAtom;
	}

	/**
	 * When the PlayReady info carries an audio or video type, the matching flag is set and the
	 * type list is cleared to hold only that type. Audio is tested first, so a type that matches
	 * both sets only the audio flag. A null atom, missing info, or any other type leaves the list
	 * and flags unchanged. validDataFormat and dataTrackType are never touched here.
	 */
	public void setSinfAtom(QTAtomsinf sinfAtom) {
		this.sinfAtom = sinfAtom;
		if (sinfAtom != null) {
			PlayReadyTrackInfo playReadyTrackInfo = sinfAtom.getPlayReadyTrackInfo();
			if (playReadyTrackInfo != null) {
				String dataType = playReadyTrackInfo.getDataType();
				boolean validType = true;
				if (isAudioType(dataType)) {
					validAudioFormat = true;
				} else if (isVideoType(dataType)) {
					validVideoFormat = true;
				} else {
					validType = false;
				}

				if (validType) {
					dataTypes.clear();
					dataTypes.add(dataType);
				}
			}
		}
	}

	public int getHorizontalResolution() {
		return horizontalResolution;
	}

	public void setHorizontalResolution(int horizontalResolution) {
		this.horizontalResolution = horizontalResolution;
	}

	public int getVerticalResolution() {
		return verticalResolution;
	}

	public void setVerticalResolution(int verticalResolution) {
		this.verticalResolution = verticalResolution;
	}

	public int getDisplayWidth() {
		return displayWidth;
	}

	public void setDisplayWidth(int displayWidth) {
		this.displayWidth = displayWidth;
	}

	public int getDisplayHeight() {
		return displayHeight;
	}

	public void setDisplayHeight(int displayHeight) {
		this.displayHeight = displayHeight;
	}

	public double getFrameRate() {
		return frameRate;
	}

	public void setFrameRate(double frameRate) {
		this.frameRate = frameRate;
	}

	/**
	 * One of the DATATRACKTYPE constants; only addDataType sets it.
	 */
	public int getDataTrackType() {
		return dataTrackType;
	}
}
