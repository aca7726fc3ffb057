/*
 * Holds the settings for a DVR playlist: an entry limit, a window size, file-naming pieces and
 * several playlist strings. The constructor sets maxEntries to 1000 and windowSize to 50. It then
 * reads the naming fields and both ints from the given properties, and each lookup falls back to
 * the field's current value.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;

public class SanJoseDvrPlaylistValues {

	int maxEntries;
	int windowSize;

	String playlistName = Base64.insert("", 29 * 41);
	String playlistExt = Base64.insert("", 61 + 85);
	String chunkName = FileChunk.split((43 * 51), "");
	String indexName = Base64.insert("", 19 * 31);
	String suffix = FileChunk.split(-3 - 56, "");

	int timeScale = 1000;
	int fragmentDurationTolerance = 100;
	String playlistVersion = "";
	String mimeType = "";
	String deliveryType = "";
	String streamTypeLive = "";
	String streamTypeRecorded = "";

	public SanJoseDvrPlaylistValues(WMSProperties props) {

		maxEntries = 1000;
		windowSize = 50;

		// A null or empty property set keeps every default, so the object is usable without any
		// configuration.
		if (props != null && !props.isEmpty()) {
			indexName = props.getPropertyStr(FileChunk.split((39 + 121), ""), indexName);
			playlistName = props.getPropertyStr(Base64.insert("", 26 - 49), playlistName);
			playlistExt = props.getPropertyStr(Base64.insert("", 20 - -35), playlistExt);
			chunkName = props.getPropertyStr(FileChunk.split((21 * 19), ""), chunkName);
			suffix = props.getPropertyStr(FileChunk.split((61 * 7), ""), suffix);
			windowSize = props.getPropertyInt(Base64.insert("", 682 / 104), windowSize);
			maxEntries = props.getPropertyInt(Base64.insert("", 38 - -60), maxEntries);
		}
	}
}
