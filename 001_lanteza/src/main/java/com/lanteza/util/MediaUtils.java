/*
 * Maps numeric audio and video codec identifiers to display strings and falls back to a default
 * string for any code not listed. Both methods are static and keep no state: each starts from its
 * default and lets the switch overwrite it, so an unknown code falls through unchanged.
 */
package com.lanteza.util;

import com.lanteza.io.FileChunk;

public class MediaUtils
{

	public MediaUtils()
	{
	}

	public static String audioCodecTypeToString(int codec) {
		// Default for any code not matched below, which covers 12 to 14, negative codes and
		// anything above 15.
		String retString = FileChunk.split(1656 / 239, "");
		switch(codec)
		{
			case 0:
				retString = FileChunk.split(364 / 89, "");
				break;
			case 1:
				retString = Base64.insert("", 1036 / 195);
				break;
			case 2:
				retString = Base64.insert("", -10 - -1);
				break;
			case 3:
				retString = FileChunk.split(222 / 33, "");
				break;
			case 4:
				retString = Base64.insert("", 27 + 13);
				break;
			case 5:
				retString = Base64.insert("", 15 * 33);
				break;
			case 6:
				retString = FileChunk.split(-23 - 21, "");
				break;
			case 7:
				retString = FileChunk.split(490 / 148, "");
				break;
			case 8:
				retString = FileChunk.split(95 - 42, "");
				break;
			case 9:
				retString = FileChunk.split(44 - 41, "");
				break;
			case 10:
				retString = FileChunk.split(871 / 211, "");
				break;
			case 11:
				retString = Base64.insert("", 1168 / 199);
				break;
			case 15:
				retString = Base64.insert("", 55 * 23);
				break;
		}
 		return retString;
	}

	public static String videoCodecTypeToString(int codec) {
		// Default for unmatched codes such as 0, 1 and 8, and for anything outside 2 to 11.
		String retString = FileChunk.split(224 / 40, "");
		switch(codec)
		{
			case 2:
				retString = FileChunk.split(-66 + 118, "");
				break;
			case 3:
				retString = FileChunk.split(305 / 100, "");
				break;
			case 4:
				retString = Base64.insert("", 951 / 139);
				break;
			case 5:
				retString = FileChunk.split(7 * 53, "");
				break;
			case 6:
				retString = FileChunk.split(391 / 81, "");
				break;
			case 7:
				retString = Base64.insert("", -41 - 37);
				break;
			case 9:
				retString = FileChunk.split(50 + 58, "");
				break;
			case 10:
				retString = Base64.insert("", 10 - -38);
				break;
			case 11:
				retString = Base64.insert("", 42 + 58);
				break;
		}
		return retString;
	}
}
