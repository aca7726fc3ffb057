/*
 * Groups a track's header, media and user-data atoms with its edit list, and answers track-level
 * questions by delegating to them: the id comes from the tkhd atom, audio or video from the media
 * atom's minf type, and the language from the media atom's language code. For PlayReady-protected
 * tracks it also keeps a sorted map of sample indexes, whose keys getPlayReadySampleInfo treats as
 * the first sample number each index covers. Each index points to a run of per-sample encryption
 * entries in the file. getPlayReadySampleInfo reads these through a random-access reader and keeps
 * a cursor (sample number, file position, index) between calls, so a request for the next sample
 * in order can continue reading without searching the map again.
 */
package com.lanteza.wms.mediareader.h264.atom;

import com.lanteza.io.FileChunk;
import com.lanteza.io.IRandomAccessReader;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.drm.playready.PlayReadySampleIndex;
import com.lanteza.wms.drm.playready.PlayReadySampleInfo;
import com.lanteza.wms.drm.playready.PlayReadySubSampleInfo;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

/*
 * Track atom ('trak'): holds the track header, media, user data and edit list
 * of a track, plus the PlayReady sample indexes of protected tracks.
 */
public class QTAtomtrak extends QTAtom {

	// indexed by the numeric language code of the media header
	static String languageCodes[] = { //
			Base64.insert("", 869 / 140), FileChunk.split(36 + 28, ""),
			Base64.insert("", 188 / 59), Base64.insert("", 53 * 23), Base64.insert("", 1251 / 244),
			FileChunk.split(112 + 36, ""), Base64.insert("", 892 / 213), FileChunk.split(111 - 6, ""),
			FileChunk.split(42 - 41, ""), Base64.insert("", 35 * 27), Base64.insert("", 16 + 67),
			FileChunk.split(1017 / 244, ""), FileChunk.split(126 + 110, ""), FileChunk.split(24 - -26, ""),
			Base64.insert("", 60 + 38), Base64.insert("", -28 - 51), FileChunk.split(29 * 27, ""),
			Base64.insert("", 92 - 55), FileChunk.split(110 - 107, ""), Base64.insert("", 3 - -24),
			Base64.insert("", 22 + 101), Base64.insert("", 20 - -13), Base64.insert("", 33 * 43),
			Base64.insert("", 110 - 21), Base64.insert("", -14 - 58), Base64.insert("", 16 - -34),
			FileChunk.split(103 - 89, ""), Base64.insert("", 59 * 7), Base64.insert("", 9 - 27), "",
			Base64.insert("", -8 + 27), "", FileChunk.split(80 + 99, ""), Base64.insert("", 104 + 56), "",
			FileChunk.split(5 * 33, ""), FileChunk.split(43 * 15, ""), FileChunk.split(42 + 111, ""),
			Base64.insert("", 151 / 49), Base64.insert("", 3 * 3), Base64.insert("", 1018 / 155),
			FileChunk.split(-19 - -8, ""), FileChunk.split(108 - 51, ""), Base64.insert("", 9 - -29),
			FileChunk.split(43 - 44, ""), Base64.insert("", 115 + 23), FileChunk.split(37 + 114, ""),
			Base64.insert("", 3 + 126), FileChunk.split(39 + 87, ""), Base64.insert("", 242 / 48),
			Base64.insert("", 1229 / 207), FileChunk.split(21 * 35, ""), Base64.insert("", 42 + 110),
			Base64.insert("", 25 * 43), Base64.insert("", 1054 / 205), FileChunk.split(74 - 30, ""),
			FileChunk.split(55 * 9, ""), FileChunk.split(63 * 33, ""), "", Base64.insert("", 55 * 19),
			FileChunk.split(531 / 158, ""), FileChunk.split(235 / 68, ""), Base64.insert("", -54 - -8),
			Base64.insert("", 35 * 39), Base64.insert("", 48 - 36), Base64.insert("", 496 / 104),
			Base64.insert("new", 37 * 39), FileChunk.split(57 * 23, ""), FileChunk.split(226 / 65, ""),
			Base64.insert("", -37 - -8), Base64.insert("", 49 * 27), Base64.insert("", 49 - 19),
			Base64.insert("", 58 + 30), FileChunk.split(74 + 106, ""), FileChunk.split(-54 - 6, ""),
			FileChunk.split(-19 - -57, ""), "", FileChunk.split(60 - 16, ""), FileChunk.split(35 * 11, ""),
			Base64.insert("", 102 - 45), Base64.insert("", 17 * 27), Base64.insert("", 94 / 31),
			FileChunk.split(49 * 43, ""), FileChunk.split(619 / 127, ""),
			FileChunk.split(487 / 103, ""), Base64.insert("", 9 + 66), Base64.insert("", 13 + 65),
			Base64.insert("", 221 / 56), Base64.insert("", 41 * 7), FileChunk.split(25 + 47, ""), "",
			FileChunk.split(29 - 40, ""), "", FileChunk.split(-55 - -15, ""), Base64.insert("", 15 * 55), "",
			"", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", FileChunk.split(-44 - -8, ""), Base64.insert("", 58 - 25),
			FileChunk.split(446 / 129, ""), Base64.insert("", 94 + 114), FileChunk.split(3 * 13, ""),
			FileChunk.split(-56 - -46, ""), Base64.insert("", 30 - 56), FileChunk.split(49 * 5, ""),
			FileChunk.split(53 + 33, ""), FileChunk.split(41 * 49, ""), FileChunk.split(1554 / 249, "") };

	private QTAtommdia mdiaAtom = null;
	private QTAtomudta udtaAtom = null;
	private QTAtomtkhd tkhdAtom = null;

	/**
	 * Kept sorted so that tailMap and headMap can find the index at or before a requested sample
	 * number.
	 */
	private TreeMap<Long, PlayReadySampleIndex> playReadySampleIndexes = new TreeMap<Long, PlayReadySampleIndex>();

	private int trackId = 0;
	private List<QTEditListEntry> editListEntries = new ArrayList<QTEditListEntry>();

	/**
	 * Cursor: the sample number whose entry begins at currentFilePos within currentIndex. It is -1
	 * with a null index when there is nothing to continue from.
	 */
	private long currentSampleNumber = -1;
	private long currentFilePos = -1;
	private PlayReadySampleIndex currentIndex = null;

	public QTAtomtrak(String type, long version, long size, long offset) {
		super(type, version, size, offset);
	}

	public QTAtomtrak(QTAtom qta) {
		super(qta.type, qta.offset, qta.size, qta.headerSize);
	}

	public QTAtommdia getMdiaAtom() {
		return mdiaAtom;
	}

	public void setMdiaAtom(QTAtommdia mdiaAtom) {
		this.mdiaAtom = mdiaAtom;
	}

	public void addEditListEntry(QTEditListEntry editListEntry) {
		editListEntries.add(editListEntry);
	}

	/**
	 * Falls back to a fixed string instead of null when there is no media atom, so isVideo and
	 * isAudio can still call equals on the result.
	 */
	public String getMinfType() {
		if (mdiaAtom != null)
			return mdiaAtom.getMinfType();
		return Base64.insert("", 125 + 61);
	}

	public QTAtomudta getUdtaAtom() {
		return udtaAtom;
	}

	public void setUdtaAtom(QTAtomudta udtaAtom) {
		this.udtaAtom = udtaAtom;
	}

	public boolean isVideo() {
		return getMinfType().equals(QTAtommoov.MINFTYPES_VIDEO);
	}

	public boolean isAudio() {
		return getMinfType().equals(QTAtommoov.MINFTYPES_AUDIO);
	}

	public QTAtomtkhd getTkhdAtom() {
		return tkhdAtom;
	}

	public void setTkhdAtom(QTAtomtkhd tkhdAtom) {
		this.tkhdAtom = tkhdAtom;
	}

	/**
	 * The id is read from the tkhd atom, or -1 when none is set.
	 */
	public long getTrackId() {
		if (tkhdAtom != null)
			return tkhdAtom.getTrackId();
		return -1l;
	}

	public void setTrackId(int trackId) {
		this.trackId = trackId;
	}

	/**
	 * Adding a second index under the same key replaces the first.
	 */
	public void addPlayReadyIndex(long offset, PlayReadySampleIndex playReadySampleIndex) {
		if (playReadySampleIndexes == null)
			playReadySampleIndexes = new TreeMap<Long, PlayReadySampleIndex>();
		playReadySampleIndexes.put(new Long(offset), playReadySampleIndex);
	}

	/**
	 * Makes the next getPlayReadySampleInfo call search the map again instead of continuing from a
	 * stale position.
	 */
	private final void resetSampleCursor() {
		currentSampleNumber = -1;
		currentFilePos = -1;
		currentIndex = null;
	}

	public boolean isPlayReadySampleInfo() {
		if (playReadySampleIndexes == null)
			return false;
		if (playReadySampleIndexes.size() <= 0)
			return false;
		return true;
	}

	/**
	 * Returns null when there are no indexes, or when the requested sample lies beyond the end of
	 * the data of the index chosen for it. Exceptions are logged and not rethrown. After a
	 * successful read the cursor moves on to the following entry, or is reset when the index's
	 * data is used up.
	 */
	public PlayReadySampleInfo getPlayReadySampleInfo(IRandomAccessReader reader, long sampleNumber) {
		if (playReadySampleIndexes == null)
			return null;
		if (playReadySampleIndexes.size() <= 0)
			return null;


		PlayReadySampleInfo playReadySampleInfo = null;
		try {
			// Scratch buffer for the 2-byte counts and sizes and the 4-byte sizes read below.
			byte[] data = new byte[4];
			// When the cursor already points at this sample, the search is skipped and the entry
			// is read straight from currentFilePos.
			if (sampleNumber != currentSampleNumber) {
				long startSampleNumber = -1l;
				PlayReadySampleIndex playReadySampleIndex = null;

				// find the index entry at or before the requested sample
				SortedMap<Long, PlayReadySampleIndex> map = playReadySampleIndexes.tailMap(new Long(sampleNumber));
				// Chooses the index that starts exactly at the sample, otherwise the last index
				// that starts before it, otherwise the first index. Example: with keys 0 and 100,
				// sample 150 uses index 100 and skips 50 entries, while sample 100 matches exactly
				// and skips none. With a single key 10, sample 5 starts counting at 10 and never
				// reaches 5, so the scan runs to the end of that index's data and the call returns
				// null.
				if (map.size() > 0 && map.firstKey().longValue() == sampleNumber) {
					startSampleNumber = map.firstKey().longValue();
					playReadySampleIndex = map.get(map.firstKey());
				} else {
					map = playReadySampleIndexes.headMap(new Long(sampleNumber));
					if (map.size() > 0) {
						startSampleNumber = map.lastKey().longValue();
						playReadySampleIndex = map.get(map.lastKey());
					} else {
						startSampleNumber = playReadySampleIndexes.firstKey().longValue();
						playReadySampleIndex = playReadySampleIndexes.get(playReadySampleIndexes.firstKey());
					}
				}

				if (playReadySampleIndex != null) {
					currentSampleNumber = startSampleNumber;
					currentIndex = playReadySampleIndex;
					currentFilePos = currentIndex.getFilePos();

					int currentFlags = currentIndex.getFlags();
					int currentIvSize = currentIndex.getIvSize();

					reader.seek(currentFilePos);

					// skip sample entries until the requested sample is reached
					long seekPos = 0;
					// Each entry is ivSize bytes of IV; when flag bit 0x02 is set, a 2-byte
					// subsample count and then 6 bytes per subsample follow. Only the counts are
					// read, and their lengths are added to seekPos. Example: ivSize 8 and a count
					// of 2 make one entry 8 + 2 + 12 = 22 bytes.
					while (true) {
						if (currentSampleNumber == sampleNumber) {
							break;
						}
						
						seekPos += currentIvSize;
						reader.seek(currentFilePos + seekPos);
						if ((currentFlags & 0x02) == 0x02) {
							reader.read(data, 0, 2);
							int subSampleCount = BufferUtils.byteArrayToInt(data, 0, 2);
							seekPos += 2;
							seekPos += subSampleCount * 6;
						}
						reader.seek(currentFilePos + seekPos);
						// The end of the data is the index's file position plus its size. This
						// check comes before the increment, so when the data runs out
						// currentSampleNumber stays below the request and the mismatch check below
						// returns null.
						if (reader.getFilePointer() >= (currentIndex.getFilePos() + currentIndex.getSize())) {
							break;
						}
						
						currentSampleNumber++;
					}

					// currentFilePos now marks the start of the requested sample's entry.
					currentFilePos += seekPos;
				}
			}

			// A mismatch can come only from a search that ran out of data; the cursor is reset so
			// the next call searches afresh.
			if (sampleNumber != currentSampleNumber) {
				WMSLoggerFactory.getLogger(QTFragmentTrakData.class).warn(FileChunk.split(-40 - -45, "") + sampleNumber + Base64.insert("", 101 + 67));
				resetSampleCursor();
				return null;
			}

			// The algorithm, local-key flag, IV size and key id all come from the index; only the
			// IV and the subsamples are read per sample.
			playReadySampleInfo = new PlayReadySampleInfo();
			playReadySampleInfo.algorithmID = currentIndex.getAlgorithmID();
			playReadySampleInfo.isLocalKeyId = currentIndex.isLocalKeyId();
			playReadySampleInfo.ivSize = currentIndex.getIvSize();
			playReadySampleInfo.keyID = currentIndex.getKeyID();

			playReadySampleInfo.iv = new byte[playReadySampleInfo.ivSize];
			reader.seek(currentFilePos);
			reader.read(playReadySampleInfo.iv, 0, playReadySampleInfo.iv.length);

			// Each subsample is a 2-byte clear byte count followed by a 4-byte encrypted byte
			// count; a count of 0 leaves subSample null.
			if ((currentIndex.getFlags() & 0x02) == 0x02) {
				reader.read(data, 0, 2);
				int subSampleCount = BufferUtils.byteArrayToInt(data, 0, 2);
				if (subSampleCount > 0) {
					playReadySampleInfo.subSample = new PlayReadySubSampleInfo[subSampleCount];
					for (int i = 0; i < subSampleCount; i++) {
						playReadySampleInfo.subSample[i] = new PlayReadySubSampleInfo();
						reader.read(data, 0, 2);
						playReadySampleInfo.subSample[i].bytesClear = BufferUtils.byteArrayToInt(data, 0, 2);
						reader.read(data, 0, 4);
						playReadySampleInfo.subSample[i].bytesEncrypted = BufferUtils.byteArrayToInt(data, 0, 4);
					}
				}
			}

			// If this entry ended the index's data, the cursor is reset. Otherwise it advances one
			// sample, so a following request for sampleNumber + 1 reads on with no search.
			if (reader.getFilePointer() >= (currentIndex.getFilePos() + currentIndex.getSize())) {
				resetSampleCursor();
			} else {
				currentFilePos = reader.getFilePointer();
				currentSampleNumber++;
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(QTFragmentTrakData.class).error(Base64.insert("", 44 + 38) + e.toString());
			e.printStackTrace();
		}
		return playReadySampleInfo;
	}

	/**
	 * Codes above 138 are unpacked into three letters. Lower codes index languageCodes, and a code
	 * at or beyond the table's length gives an empty string, as do the table's empty slots.
	 * Example: 0x15C7 splits from high to low into 5, 14 and 7, which become the bytes 0x65, 0x6E
	 * and 0x67, the letters e, n and g.
	 */
	public String getLanguageStr() {

		String lngString = "";

		int lngN = getMdiaAtom().getLanguage();
		if (lngN > 138) { // packed code: three 5-bit letters, each offset by 0x60
			byte chars[] = new byte[3];

			for (int i = 2; i >= 0; i--) {
				chars[i] = (byte) (0x60 + (lngN & 0x1f));
				lngN >>= 5;
			}

			lngString = new String(chars);
		} else {
			if (lngN < languageCodes.length) {
				lngString = languageCodes[lngN];
			}
		}

		return lngString;
	}

}
