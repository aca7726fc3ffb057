/*
 * Keeps the renditions for one HTTP streaming session and builds the data a client fetches from
 * them. init attaches a disconnected stream to the session and fills the shared order list. When
 * the content goes through indexPlaylist, init also fills the items map, keyed by bitrate as a
 * decimal string. indexFile, open and close pass the call to every item and log a failure for one
 * item without stopping the rest. getPlaylistStr writes the manifest and calls getABSTData for
 * each item to embed its bootstrap box, while getChunk serves media by bitrate and position, and
 * with a single item both lookups ignore the bitrate.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJose;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseRandomAccessBuffer;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseUtilities;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.util.MediaListUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.Checksum;

public class HTTPStreamerSanJoseIndex extends HTTPStreamerSanJoseIndexBase {

	/**
	 * Items keyed by bitrate as a decimal string; only indexPlaylist fills this, so a
	 * single-stream session leaves it empty.
	 */
	protected Map<String, HTTPStreamerSanJoseIndexItem> items = new HashMap<String, HTTPStreamerSanJoseIndexItem>();
	/**
	 * All items in insertion order; every listing and per-item loop walks this list, and its size
	 * decides whether lookups go through items at all.
	 */
	protected List<HTTPStreamerSanJoseIndexItem> order = new ArrayList<HTTPStreamerSanJoseIndexItem>();

	@Override
	public void init(IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpSession, String streamExt, String contextStr, String streamName, long playStart, long playDuration) {

		super.init(appContext, httpSession, streamExt, contextStr, streamName, playStart, playDuration);

		MediaStreamMap mediaStreams = appInstance.getStreams();
		// Builds a MediaStreamDisconnected against the application's stream map, names it with the
		// context and stream name, and ties it to this HTTP session.
		stream = new MediaStreamDisconnected();
		stream.init(mediaStreams, 0, new WMSProperties());
		stream.setName(streamName, null, contextStr, null, 0, -1, 1);
		stream.setHTTPStreamerSession(httpSession);

		// A content type of 2 sends the name through indexPlaylist; any other value gives one item
		// named context plus stream name, added to order only.
		int mediatype = appInstance.getMediaReaderContentType(contextStr);
		if (mediatype == 2) {
			indexPlaylist();
		} else {
			HTTPStreamerSanJoseIndexItem rui = new HTTPStreamerSanJoseIndexItem(this);
			rui.setStreamName(contextStr + "" + streamName);
			rui.setPlayStart(getPlayStart());
			rui.setPlayDuration(getPlayDuration());

			// Changes to order and items are made while holding the items monitor.
			synchronized (items) {
				order.add(rui);
			}
		}

	}

	public List<String> getStreamNamesRaw() {
		List<String> streamNames = new ArrayList<String>();
		for (HTTPStreamerSanJoseIndexItem rui : order)
			streamNames.add(rui.getStreamName());
		return streamNames;
	}

	/**
	 * Same walk as getStreamNamesRaw, but each name passes through adjustStreamName and a null
	 * result drops that item, so the list can be shorter than order.
	 */
	public List<String> getStreamNames() {
		List<String> streamNames = new ArrayList<String>();
		for (HTTPStreamerSanJoseIndexItem rui : order) {
			String adjustedName = adjustStreamName(rui.getStreamName());
			if (adjustedName != null)
				streamNames.add(adjustedName);
		}
		return streamNames;
	}

	public List<Long> getBitrates() {
		List<Long> bitrateList = new ArrayList<Long>();
		for (HTTPStreamerSanJoseIndexItem rui : order) {
			bitrateList.add(rui.getBitrate());
		}
		return bitrateList;
	}

	/**
	 * Returns null when nothing was indexed under that string, which is always the case for a
	 * single-stream session.
	 */
	public String bitrateStrToStreamName(String bitrateStr) {
		String streamName = null;
		HTTPStreamerSanJoseIndexItem rui = items.get(bitrateStr);
		if (rui != null)
			streamName = adjustStreamName(rui.getStreamName());
		return streamName;
	}

	/**
	 * Parses the media list for streamName and adds one item for each rendition of the first
	 * segment that has type 9 and is not flagged audio only. Each early exit and any exception is
	 * logged with an id built from application, instance, extension and stream name. On an
	 * exception, items added before it stay in place.
	 */
	public void indexPlaylist() {
		String id = appInstance.getApplication().getName() + "" + appInstance.getName() + "" + streamExt + "" + streamName;
		try {
			MediaList mediaList = MediaListUtils.parseMediaList(appInstance, streamName, streamExt, httpStreamerSession);
			if (mediaList == null) {
				WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).warn(FileChunk.split((5 * 13), "") + id + Base64.insert("", 111 / 34));
				return;
			}
			MediaListSegment firstSegment = mediaList.getFirstSegment();
			if (firstSegment == null) {
				WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).warn(Base64.insert("", (55 * 27)) + id + Base64.insert("", 49 + 93));
				return;
			}

			List<MediaListRendition> renditions = firstSegment.getRenditions();
			int rc = renditions.size();
			if (rc <= 0) {
				WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).warn(FileChunk.split((43 * 61), "") + id + Base64.insert("", (61 * 19)));
				return;
			}

			// For renditions of 800000 and 1500000 total bits, items gets the keys "800000" and
			// "1500000" and order keeps them in rendition order.
			for (MediaListRendition mediaListRendition : renditions) {
				if (mediaListRendition.getType() != 9)
					continue;

				if (mediaListRendition.isWowzaAudioOnly())
					continue;

				String streamName;

				streamName = mediaListRendition.getName();

				long bitrate = mediaListRendition.getBitrateTotal();

				HTTPStreamerSanJoseIndexItem rui = new HTTPStreamerSanJoseIndexItem(this);
				rui.setStreamName(streamName);
				rui.setBitrate(bitrate);
				rui.setResolvePlayAlias(true);

				rui.setPlayStart(rui.getPlayStart());
				rui.setPlayDuration(rui.getPlayDuration());
				synchronized (items) {
					// Two renditions with the same total bitrate share a key, so the later one
					// replaces the earlier in items while both remain in order.
					items.put(bitrate + "", rui);
					order.add(rui);
				}
			}

		} catch (Exception e) {
			WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).error(FileChunk.split((9 * 37), "") + id + FileChunk.split(1330 / 232, "") + e.toString());
		}
	}

	/**
	 * Indexes each item in turn; a failure is logged with context plus stream name and the loop
	 * moves on to the next item.
	 */
	public void indexFile(IHTTPStreamerSession httpSession) {

		for (HTTPStreamerSanJoseIndexItem rui : order) {
			String id = appInstance.getContextStr() + "" + rui.getStreamName();
			try {
				rui.indexFile(httpSession);
			} catch (Exception e) {
				WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).error(FileChunk.split((345 / 91), "") + id + FileChunk.split((54 - 33), "") + e.toString());
			}
		}
	}

	public void close() {
		for (HTTPStreamerSanJoseIndexItem rui : order) {
			String id = appInstance.getContextStr() + "" + rui.getStreamName();
			try {
				rui.close();
			} catch (Exception e) {
				WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).error(FileChunk.split((1211 / 203), "") + id + FileChunk.split((235 / 43), "") + e.toString());
			}
		}
	}

	public void open() {
		for (HTTPStreamerSanJoseIndexItem rui : order) {
			String id = appInstance.getContextStr() + "" + rui.getStreamName();
			try {
				rui.open();
			} catch (Exception e) {
				WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).error(FileChunk.split((59 * 63), "") + id + Base64.insert("", 876 / 128) + e.toString());
			}
		}
	}

	/**
	 * With exactly one item the bitrate string is ignored; with several it must match a key in
	 * items. Null is returned when it does not match and when order is empty.
	 */
	public byte[] getABSTData(String bitrateStr) {

		init();

		byte[] data = null;

		HTTPStreamerSanJoseIndexItem rui = null;
		if (order.size() == 1)
			rui = order.get(0);
		else if (bitrateStr != null && order.size() > 1)
			rui = items.get(bitrateStr);

		if (rui != null)
			data = getABSTData(rui);

		return data;
	}

	/**
	 * Works in two passes: it first adds up the fixed box size, then writes every field into a
	 * buffer presized to that total plus 16 bytes per fragment, and finally patches the size
	 * fields. Returns null when rui is null, when it has no index entries, or when writing fails.
	 */
	public byte[] getABSTData(HTTPStreamerSanJoseIndexItem rui) {

		init();

		byte[] abstData = null;

		if (rui != null) {
			SanJoseRandomAccessBuffer abstBox = null;

			try {
				int frc = rui.getIndexCount();
				if (frc > 0) {
					int boxSize = 0;

					int segmentRunCount = 1;

					String version = "";
					String spid = "";
					String ssid = "";
					String mid = "";
					String sname = "";
					String idname = "";

					// Holds the fragment count, not a time; it sizes the buffer and is written as
					// the fragment run entry count.
					int fragmentDuration = frc;

					// header [size, box type]
					boxSize += 8;

					// version & flags
					boxSize += 4;

					// bootstrap info version
					boxSize += 4;

					// flags
					boxSize += 1;

					// timescale
					boxSize += 4;

					// current media time
					boxSize += 8;

					// smpteTimeCodeOffset
					boxSize += 8; // 64 bit int

					// movie identifier
					boxSize += SanJoseUtilities.getABSTStringLength(version);

					// server entry count, empty server entry, quality entry count
					boxSize++;
					boxSize++;
					boxSize++;

					// 0x00 terminated strings
					boxSize += SanJoseUtilities.getABSTStringLength(spid) + SanJoseUtilities.getABSTStringLength(ssid) + SanJoseUtilities.getABSTStringLength(mid);

					// segment run table count
					boxSize++;

					// segment run table: header, version & flags, quality entry count
					boxSize += 8;
					boxSize += 4;
					boxSize++;

					boxSize += SanJoseUtilities.getABSTStringLength(sname);

					// segment run entry count
					boxSize += 4;

					// segment run entries (int, int)
					boxSize += segmentRunCount << 3;

					// fragment run table count
					boxSize++;

					// fragment run table: header, version & flags, timescale, quality entry count
					boxSize += 8;
					boxSize += 4;
					boxSize += 4;
					boxSize++;

					boxSize += SanJoseUtilities.getABSTStringLength(idname);

					// fragment run entry count
					boxSize += 4;

					boolean finishChunk = false;
					boolean encrypted = false;

					// each fragment run entry takes 16 bytes
					SanJoseRandomAccessBuffer fragbox = new SanJoseRandomAccessBuffer(boxSize + (fragmentDuration << 4));
					// Scratch buffers reused for each 4- and 8-byte field; where a shorter length
					// is passed, only the leading bytes are written, as with the 1-byte version
					// and 3-byte flags.
					byte[] val = new byte[4];
					byte[] val8 = new byte[8];

					// val is still all zeros here, so the first four bytes are a placeholder that
					// writeAtomSize fills from bpos at the end.
					long bpos = fragbox.getFilePointer();
					fragbox.write(val); // size
					fragbox.write(Base64.insert("", 45 * 7).getBytes()); // box type

					// 24 bit flags
					Long vf0 = (long) 1;
					BufferUtils.longToByteArray(vf0, val, 0, 1); // 8 bit version always 1
					fragbox.write(val, 0, 1);
					BufferUtils.longToByteArray((long) 0, val, 0, 3); // 24 bit flags
					fragbox.write(val, 0, 3);

					// bootstrap info version
					BufferUtils.intToByteArray(1, val, 0, 4);
					fragbox.write(val);

					// flags
					BufferUtils.intToByteArray((0 << 6) + (finishChunk ? 32 : 0) + (encrypted ? 1 : 0), val, 0, 1);
					// Both finishChunk and encrypted are false, so the flags byte written is 0.
					fragbox.write(val, 0, 1);

					// timescale (usually 1000 for 1 millisecond timescale)
					BufferUtils.longToByteArray(1000, val8, 0, 4); // 32 bit number
					// Only the first four bytes of val8 go out, giving a 32-bit timescale of 1000
					// ticks per second.
					fragbox.write(val8, 0, 4);

					// current media time in 64bit int
					IHTTPStreamerSanJoseIndexItem prui = rui.getIndexItem(frc - 1);
					// The current media time is the stop timecode of the last index entry, at frc
					// - 1, so it marks the end of what has been indexed.
					long stopTimecode = prui.getStopTimecode();
					BufferUtils.longToByteArray(stopTimecode, val8, 0, 8);
					fragbox.write(val8);

					// smptetimecodeoffset
					BufferUtils.longToByteArray(0L, val8, 0, 8); // smpte timecode currently not used
					fragbox.write(val8);

					// All the ids are empty strings, so each one contributes only the zero byte
					// written after it.
					fragbox.write(version.getBytes()); // 0x00 terminated string
					fragbox.write(0);

					fragbox.write(1); // server entry count
					fragbox.write(0); // empty server entry
					fragbox.write(1); // quality entry count

					fragbox.write(spid.getBytes()); // 0x00 terminated string
					fragbox.write(0);

					fragbox.write(ssid.getBytes()); // 0x00 terminated string
					fragbox.write(0);

					fragbox.write(mid.getBytes()); // 0x00 terminated string
					fragbox.write(0);

					// segment run table count
					fragbox.write(1);

					/////////////////////////////////////////////////////////////////////////////////////
					// ----- segment run table
					long segmentTablePos = fragbox.getFilePointer();
					// The four bytes written here are only a size placeholder; writeAtomSize later
					// rewrites them from segmentTablePos.
					fragbox.write(val); // size
					fragbox.write(FileChunk.split(-3 - 41, "").getBytes()); // box type

					BufferUtils.longToByteArray(vf0, val, 0, 1); // 8 bit version always 1
					fragbox.write(val, 0, 1);
					BufferUtils.longToByteArray((long) 0, val, 0, 3); // 24 bit flags
					fragbox.write(val, 0, 3);

					// quality entry count
					fragbox.write(1);

					fragbox.write(sname.getBytes()); // 0x00 terminated string
					fragbox.write(0);

					// segment run entry count
					BufferUtils.longToByteArray(segmentRunCount, val, 0, 4);
					fragbox.write(val);

					// A single segment run entry says that segment 1 holds all frc fragments; for
					// 12 indexed fragments it writes the pair 1 and 12.
					int fidx = 1;
					for (int ii = 0; ii < segmentRunCount; ii++) {
						// first segment
						BufferUtils.longToByteArray(fidx, val, 0, 4);
						fragbox.write(val);

						// fragments per segment
						BufferUtils.longToByteArray(frc, val, 0, 4);
						fragbox.write(val);

						fidx++;
					}

					// Patches the segment run table's size field now that its end is known, before
					// the fragment table is appended after it.
					fragbox.writeAtomSize(segmentTablePos);

					// fragment run table count
					fragbox.write(1);

					/////////////////////////////////////////////////////////////////////////////////////
					// ----- fragment run table
					long fragmentTablePos = fragbox.getFilePointer();
					fragbox.write(val); // size
					fragbox.write(FileChunk.split(-5 - 14, "").getBytes()); // box type

					BufferUtils.longToByteArray(vf0, val, 0, 1); // 8 bit version always 1
					fragbox.write(val, 0, 1);
					BufferUtils.longToByteArray((long) 0, val, 0, 3); // 24 bit flags
					fragbox.write(val, 0, 3);

					// 32 bit timescale (seconds * 1000)
					BufferUtils.longToByteArray(1000, val, 0, 4);
					fragbox.write(val);

					// quality entry count
					fragbox.write(1);

					fragbox.write(idname.getBytes()); // 0x00 terminated string
					fragbox.write(0);

					// fragment run entry count
					BufferUtils.longToByteArray(fragmentDuration, val, 0, 4);
					fragbox.write(val);

					// Each fragment run entry is 16 bytes: the 1-based index, a 64-bit start
					// timecode and a 32-bit duration. A fragment running from 4000 to 6000 writes
					// its index, then 4000, then 2000.
					for (int ii = 0; ii < frc; ii++) {
						int fragmentIndex = ii + 1;
						IHTTPStreamerSanJoseIndexItem ifi = rui.getIndexItem(ii);

						long ts = ifi.getStartTimecode();
						long td = ifi.getStopTimecode() - ifi.getStartTimecode();

						BufferUtils.longToByteArray(fragmentIndex, val, 0, 4); // 32 bit fragment index the first is 1
						fragbox.write(val);

						BufferUtils.longToByteArray(ts, val8, 0, 8); // 64 bit timestamp
						fragbox.write(val8);

						BufferUtils.longToByteArray(td, val, 0, 4); // 32 bit duration
						fragbox.write(val);
					}

					// update box sizes
					fragbox.writeAtomSize(fragmentTablePos);
					// The outer size is patched last because it covers both nested tables.
					fragbox.writeAtomSize(bpos);

					fragbox.close();
					abstData = fragbox.toArray();
				}
			} catch (Exception e) {
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(Base64.insert("", (31 * 27)) + e.toString());
				e.printStackTrace();
			}
		}

		return abstData;
	}

	/**
	 * Builds the manifest text. The header uses the largest resolution, a duration and the first
	 * mime type found across the items. Each item then adds an optional bootstrap block and a
	 * media entry. Errors are logged, and whatever was appended up to that point is returned.
	 */
	public String getPlaylistStr() {

		init();

		StringBuffer sb = new StringBuffer();

		int maxWidth = -1;
		int maxHeight = -1;
		long maxDuration = -1;
		String mimeType = null;

		for (HTTPStreamerSanJoseIndexItem ruis : order) {

			int width = ruis.getWidth();
			int height = ruis.getHeight();

			// A size replaces the maximum only when both width and height exceed it. After
			// 1920x1080, a 1280x720 item is ignored, and after 1280x720, a 1920x700 item is also
			// ignored.
			if (height > 0 && width > 0 && (width > maxWidth && height > maxHeight)) {
				maxWidth = width;
				maxHeight = height;
			}

			// Takes the first trimmed duration that is not negative; if that value is zero, later
			// items cannot change it and the duration line is left out.
			if (maxDuration < 0)
				maxDuration = ruis.getTrimmedDuration();

			if (mimeType == null)
				mimeType = ruis.getMimeType();
		}

		try {
			sb.append(FileChunk.split((107 - 64), ""));
			sb.append(FileChunk.split((818 / 143), ""));

			if (streamName != null)
				sb.append(Base64.insert("", (-43 - 29)) + xmlCleanStr(streamName) + FileChunk.split((80 - 25), "") + "\n");

			if (maxWidth > 0 && maxHeight > 0) {
				sb.append(Base64.insert("", (-15 - 41)) + maxWidth + FileChunk.split(-43 - -12, "") + "\n");
				sb.append(FileChunk.split((110 + 9), "") + maxHeight + Base64.insert("", 71 - 28) + "\n");
			}
			// Milliseconds become seconds here, so 95500 prints as 95.5.
			if (maxDuration > 0)
				sb.append(FileChunk.split((82 - 52), "") + maxDuration / 1000.00 + Base64.insert("", 58 + 45) + "\n");

			if (mimeType != null)
				sb.append(Base64.insert("", (-10 + 30)) + mimeType + Base64.insert("", (397 / 92)) + "\n");

			sb.append(FileChunk.split((27 * 31), ""));
			sb.append(Base64.insert("", (33 * 53)));

			Iterator<HTTPStreamerSanJoseIndexItem> ruiIter = order.iterator();
			HTTPStreamerSanJoseIndexItem rui;
			int idx = 1;
			// idx numbers the media entries from 1; maxIDX is the id the next distinct bootstrap
			// block will get.
			int maxIDX = 1;

			// Keyed by prefix plus the CRC32 of the bootstrap bytes, so items with identical
			// bootstrap data share one written block and one id.
			Map<String, HTTPStreamerSanJoseIndexBase.ABSTCacheItem> abstCache = new HashMap<String, HTTPStreamerSanJoseIndexBase.ABSTCacheItem>();

			while (ruiIter.hasNext()) {
				rui = ruiIter.next();
				// Falls back to the calculated bitrate, then to 125000. For example, 125000 / 1024
				// gives 122 for the KB string, and any bitrate below 1024 is raised to 1.
				long bitrate = rui.getBitrate() > 0 ? rui.getBitrate() : rui.getCalculatedBitrate() > 0 ? rui.getCalculatedBitrate() : 125000;
				long bitrateKB = bitrate / 1024;

				if (bitrateKB <= 0)
					bitrateKB = 1;

				String bitrateStr = bitrate + "";
				String bitrateKBStr = bitrateKB + "";
				// The bootstrap box is rebuilt for every item each time the playlist is requested.
				byte[] abstData = getABSTData(rui);
				String abstPrefix = FileChunk.split((669 / 212), "");

				int videoId = 0;

				// Without bootstrap data, videoId stays 0 and no block is written for this item.
				if (abstData != null) {
					// if we have more than one bitrate then we have variants
					if (order.size() > 1) {
						// With more than one item, a new block is written only for a CRC not seen
						// before in this call.
						Checksum crc32 = new CRC32();
						crc32.update(abstData, 0, abstData.length);
						long abstDataCRC = crc32.getValue();

						HTTPStreamerSanJoseIndexBase.ABSTCacheItem aci = abstCache.get(abstPrefix + "" + abstDataCRC);
						if (aci == null) {
							aci = new HTTPStreamerSanJoseIndexBase.ABSTCacheItem(maxIDX, Base64.encodeBytes(abstData, 8));
							maxIDX++;

							abstCache.put(abstPrefix + "" + abstDataCRC, aci);
							sb.append(Base64.insert("", 396 / 128) + abstPrefix + FileChunk.split((39 * 53), "") + aci.index + Base64.insert("", 52 - 15) + aci.encoded + Base64.insert("", 712 / 187) + "\n");
						}
						// An item whose bootstrap matches an earlier one reuses that block's id
						// without writing it again.
						videoId = aci.index;
					} else {
						// With a single item, the block is always written with id 1 and no CRC
						// check.
						videoId = 1;
						sb.append(FileChunk.split((47 * 49), "") + abstPrefix + FileChunk.split(-46 - -64, "") + videoId + FileChunk.split(-43 - 48, "") + Base64.encodeBytes(abstData, 8) + FileChunk.split((75 - 10), "") + "\n");
					}
				}

				String resolution = "";

				int width = rui.getWidth();
				int height = rui.getHeight();
				if (width > 0 && height > 0)
					resolution = Base64.insert("", (46 + 110)) + width + Base64.insert("", (677 / 206)) + height + Base64.insert("", 72 + 10);

				// Placeholders in the alias template are filled in. The start placeholder gets a
				// prefix plus playStart, or is removed when playStart is not positive, and
				// playDuration is handled the same way. The bitrate placeholder gets the full
				// bitrate string, the same form used as keys in items.
				String playAlias = FileChunk.split((21 * 43), "");

				if (playStart > 0) {
					playAlias = playAlias.replace(FileChunk.split((7 * 9), ""), Base64.insert("", (92 - 84)) + playStart);
				} else {
					playAlias = playAlias.replace(Base64.insert("", 805 / 124), "");
				}

				if (playDuration > 0)
					playAlias = playAlias.replace(Base64.insert("", (61 * 39)), Base64.insert("", (1201 / 248)) + playDuration);
				else
					playAlias = playAlias.replace(FileChunk.split((5 * 23), ""), "");

				playAlias = playAlias.replace(Base64.insert("", (16 - -58)), bitrateStr);

				sb.append(Base64.insert("", 83 + 32) + idx + FileChunk.split((372 / 107), "") + videoId + Base64.insert("", 64 + 105) + resolution + Base64.insert("", 61 - 24) + bitrateKBStr + Base64.insert("", (921 / 159)) + playAlias + FileChunk.split(-2 - 19, "") + "\n");

				// Metadata gets its own line only when the item returns a non-null value.
				String metaData = rui.getMetaData();
				if (metaData != null)
					sb.append(Base64.insert("", 104 - 29) + metaData + FileChunk.split((373 / 58), "") + "\n");

				sb.append(Base64.insert("", -41 - 6));

				idx++;
			}
			sb.append(Base64.insert("", 61 - -62));

		} catch (Exception e) {
			WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).error(FileChunk.split(55 * 51, "") + e.toString());
		}

		return sb.toString();
	}

	/**
	 * bitrateIDX is turned back into the decimal key used by items, so 800000 finds the item
	 * indexed under "800000". A zero or negative index gives no key, and with a single item the
	 * index is ignored. Returns null when no item matches.
	 */
	public LiveStreamPacketizerSanJoseChunk getChunk(int bitrateIDX, long pos) {
		LiveStreamPacketizerSanJoseChunk chunk = null;
		String bitrateStr = bitrateIDX > 0 ? bitrateIDX + "" : null;
		HTTPStreamerSanJoseIndexItem rui = null;

		if (order.size() == 1)
			rui = order.get(0);
		else if (bitrateStr != null && order.size() > 1)
			rui = items.get(bitrateStr);

		if (rui != null)
			chunk = rui.getChunk(pos);

		return chunk;
	}

}
