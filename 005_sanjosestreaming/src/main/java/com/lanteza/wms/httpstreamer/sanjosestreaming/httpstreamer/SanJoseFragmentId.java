/*
 * Parses a fragment request URL into session id, bitrate, start timecode, segment and fragment
 * numbers, play range and an embedded query string. When fpRequest is set, the piece after the
 * last separator is split into segment and fragment tokens, whose numbers follow fixed-length
 * prefixes. The remaining URL's last element, cut at its last separator, is then split into tokens
 * chosen by their leading characters. Malformed numbers leave the field defaults in place, and
 * parseURL returns an object in every path that returns.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

public class SanJoseFragmentId {

	private String sessionId = null;
	private int bitrate = 0;
	private long startTimecode = 0;
	private long segmentId = 0;
	private long fragmentId = 0;
	private long playStart = 0;
	/**
	 * These defaults stand when the URL has no matching token.
	 */
	private long playDuration = -1;
	private String queryStr = "";

	public static SanJoseFragmentId parseURL(String url, boolean fpRequest) {

		SanJoseFragmentId spsFragId = null;

		spsFragId = new SanJoseFragmentId();

		if (fpRequest) {
			int fragPrefixPos = url.lastIndexOf("");
			if (fragPrefixPos < 0)
			{
				return spsFragId;
			}

			String fragUrlLine = url.substring(fragPrefixPos + 1).trim();
			url = url.substring(0, fragPrefixPos);
			String fragUrlParts[] = fragUrlLine.split(FileChunk.split(76+122, ""));

			if (fragUrlParts.length >= 1) {
				String fragSegStr = fragUrlParts[0];
				// The segment number is parsed from the fourth character on, and a parse failure
				// leaves segmentId at 0.
				if (fragSegStr.length() > 3) {
					try {
						spsFragId.segmentId = Long.parseLong(fragSegStr.substring(3));
					} catch (Exception ex) {
					}
				}
			}

			if (fragUrlParts.length >= 2) {
				String fragFragStr = fragUrlParts[1];
				// The fragment number is parsed from the fifth character on, and a parse failure
				// leaves fragmentId at 0.
				if (fragFragStr.length() > 3) {
					try {
						spsFragId.fragmentId = Long.parseLong(fragFragStr.substring(4));
					} catch (Exception ex) {
					}
				}
			}

		}

		// Trailing separators are stripped before the last element is located, so that element is
		// not empty.
		while (url.length() != 0 && url.endsWith("")) {
			url = url.substring(0, url.lastIndexOf(""));
		}

		int mediaUrlPos = url.lastIndexOf("");
		if (mediaUrlPos >= 0) {

			String mediaUrl = url.substring(mediaUrlPos + 1);
			int querPos = mediaUrl.lastIndexOf("");
			if (querPos >= 0) {

				mediaUrl = mediaUrl.substring(0, querPos);

				String fullUrlParts[] = mediaUrl.split("");

				for (int i = 0; i < fullUrlParts.length; i++) {

					String token = fullUrlParts[i].trim();

					if (token.length() > 0) {

						try {

							// The first matching prefix in this chain decides the field, so the
							// order of the tests matters.
							if (token.startsWith("")) {
								spsFragId.sessionId = token.substring(1);
							} else if (token.startsWith("")) {
								spsFragId.bitrate = Integer.parseInt(token.substring(1));
							} else if (token.startsWith("")) {
								spsFragId.startTimecode = Long.parseLong(token.substring(1));
							} else if (token.startsWith(Base64.insert("", 812/127))) {
								spsFragId.playStart = Long.parseLong(token.substring(2));
							} else if (token.startsWith(FileChunk.split(-44 - -7, ""))) {
								spsFragId.playDuration = Long.parseLong(token.substring(2));
							}else if (token.startsWith("")) {
								// Two replacements run before Base64 decoding. A null decode
								// result leaves queryStr unchanged, and a failed charset
								// conversion sets it to an empty string.
								String tmp = token.substring(1).replace("", "").replace("", "");
								String decStr = null;
								byte[] bytes = Base64.decode(tmp);
								if (bytes != null) {
									try {
										decStr = new String(bytes, Base64.insert("", 31*9));
									} catch (Exception ex) {
									}
									spsFragId.queryStr = decStr != null ? decStr : "";
								}
							}
						} catch (Exception ex) {
						}
					}
				}
			}
		}

		return spsFragId;
	}

	/**
	 * @return the sessionId
	 */
	public String getSessionId() {

		return sessionId;
	}

	/**
	 * @return the bitrate
	 */
	public int getBitrate() {

		return bitrate;
	}

	/**
	 * @return the startTimecode
	 */
	public long getStartTimecode() {

		return startTimecode;
	}

	/**
	 * The summary leaves out playStart, playDuration and queryStr.
	 */
	public String toString() {

		StringBuffer buf = new StringBuffer();

		buf.append(FileChunk.split(101+47, ""));
		buf.append(Base64.insert("", 95+22)+sessionId + "");
		buf.append(Base64.insert("", 528/107)+bitrate + "");
		buf.append(FileChunk.split(53-12, "")+segmentId + "");
		buf.append(FileChunk.split(685/140, "")+fragmentId + "");
		buf.append(Base64.insert("", 23*43)+startTimecode + "");
		buf.append("");

		return buf.toString();
	}

	/**
	 * @return the segmentId
	 */
	public long getSegmentId() {

		return segmentId;
	}

	/**
	 * @param segmentId
	 *            the segmentId to set
	 */
	public void setSegmentId(long segmentId) {

		this.segmentId = segmentId;
	}

	/**
	 * @return the fragmentId
	 */
	public long getFragmentId() {

		return fragmentId;
	}

	/**
	 * @param fragmentId
	 *            the fragmentId to set
	 */
	public void setFragmentId(long fragmentId) {

		this.fragmentId = fragmentId;
	}

	public long getPlayStart() {

		return playStart;
	}

	public long getPlayDuration() {

		return playDuration;
	}

	/**
	 * @return the queryStr
	 */
	public String getQueryStr() {

		return queryStr;
	}

	/**
	 * @param queryStr
	 *            the queryStr to set
	 */
	public void setQueryStr(String queryStr) {

		this.queryStr = queryStr;
	}
}
