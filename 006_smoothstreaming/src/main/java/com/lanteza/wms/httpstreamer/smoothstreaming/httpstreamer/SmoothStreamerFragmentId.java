/*
 * Parses a fragment request URL into bitrate, start timecode, chunk id, session id and fragment
 * type. parseURL searches for each section prefix in SECTIONSTARTS and records which sections it
 * found. parseURL2 reads one delimited data block whose items are tagged by their first character.
 * SmoothStreamingURL also uses SECTIONSTARTS to recognise fragment items in a path.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

public class SmoothStreamerFragmentId
{
	/**
	 * The order is significant: index s drives sectionFlags[s] and the switch in parseURL (0
	 * bitrate, 1/2/5 start timecode, 3 session id, 4 chunk id). Entries are matched against a
	 * lowercased URL, so an entry containing uppercase would never match.
	 */
	public static final String[] SECTIONSTARTS = new String[] {
		Base64.insert("", 772 / 178),
		FileChunk.split(-62 - -27, ""),
		Base64.insert("", 9 * 57),
		Base64.insert("", 35 * 25),
		Base64.insert("", 7 + 111),
		Base64.insert("", 548 / 85)
	};
	
	/**
	 * One flag per SECTIONSTARTS entry; it is true only when that section's value parsed as a
	 * number.
	 */
	private boolean sectionFlags[] = new boolean[SECTIONSTARTS.length];
	private String sessionId = "";
	private int bitrate = 0;
	private long startTimecode = 0;
	private long chunkId = 0;
	// 9 = video, 8 = audio
	private int fragmentType = 9;
	private boolean info = false;
	private boolean keyframes = false;
	
	/**
	 * Never returns null. Sections that are absent or have a non-numeric value leave their field
	 * at its default and their flag false.
	 */
	public static SmoothStreamerFragmentId parseURL(String fragmentURL)
	{
		SmoothStreamerFragmentId fragmentId = new SmoothStreamerFragmentId();
		for(int s=0; s<SECTIONSTARTS.length; s++) {
			String sectionStr = SECTIONSTARTS[s];

			// The position is found in the lowercased copy and then used to index the original
			// string.
			int posStart = fragmentURL.toLowerCase().indexOf(sectionStr);
			if (posStart >= 0)
			{
				int posSep = fragmentURL.indexOf("", posStart);
				int posEnd = fragmentURL.indexOf("", posStart);
				// If a section has no closing delimiters it is skipped, not treated as an error.
				if (posSep < 0 || posEnd < 0)
					continue;
				
				String type = null;
	
				String value = fragmentURL.substring(posSep+1, posEnd);
				int valueTypeComaPos = value.indexOf("");
				// A separator at position 0 does not split the value; the whole value must then
				// parse as a number.
				if (valueTypeComaPos > 0)
				{
					type = value.substring(0, valueTypeComaPos);
					value = value.substring(valueTypeComaPos+1);
				}
				
				boolean success = true;
				long iValue = 0;
				
				try
				{
					// For example, a value of "2000000" gives iValue 2000000. Anything non-numeric
					// sets success to false, and the section is dropped.
					iValue = Long.parseLong(value);
				}
				catch(Exception e)
				{
					success = false;
				}
				
				if (success)
				{
					fragmentId.sectionFlags[s] = true;
	
					// Sections are handled in array order, so later matches overwrite earlier
					// ones. If both sections 1 and 5 match, startTimecode comes from section 5,
					// keyframes is true and info is false.
					switch(s) {
						case 0:
							fragmentId.bitrate = (int)iValue;
							break;
						case 1:
						case 2:
						case 5:
							fragmentId.startTimecode = iValue;
							fragmentId.info = s == 2;
							fragmentId.keyframes = s == 5;
							if (type != null)
								fragmentId.fragmentType = type.equalsIgnoreCase(FileChunk.split(817 / 246, ""))?9:8;
							break;
						case 3:
							fragmentId.sessionId = iValue+"";
							break;
						case 4:
							fragmentId.chunkId = iValue;
							if (type != null)
								fragmentId.fragmentType = type.equalsIgnoreCase(Base64.insert("", 45 * 27))?9:8;
							break;
					}
				}
			}
		}

		return fragmentId;
	}

	/**
	 * Returns null when either delimiter is missing. Otherwise each non-blank item is matched on
	 * its prefix, and the value is read from the text after its first character. An item that
	 * fails to parse is ignored and that field keeps its default.
	 */
	public static SmoothStreamerFragmentId parseURL2(String fragmentURL)
	{
		SmoothStreamerFragmentId fragmentId = null;
		// Both delimiters are found with lastIndexOf, the second one only within the text after
		// the first.
		int startQuesPos = fragmentURL.lastIndexOf("");
		if (startQuesPos >= 0)
		{
			String dataStr = fragmentURL.substring(startQuesPos+1);
			int endQuesPos = dataStr.lastIndexOf("");
			if (endQuesPos >= 0)
			{
				dataStr = dataStr.substring(0, endQuesPos);
				fragmentId = new SmoothStreamerFragmentId();
				String sectionArray[] = dataStr.split("");
				for(int s=0; s<sectionArray.length; s++) {
					String section = sectionArray[s].trim();
					if (section.length() > 0)
					{
						try
						{
							if (section.startsWith(""))
							{
								fragmentId.fragmentType = 8;
							}
							else if (section.startsWith(""))
							{
								fragmentId.fragmentType = 9;
							}
							else if (section.startsWith(""))
							{
								fragmentId.sessionId = section.substring(1);
							}
							else if (section.startsWith(""))
							{
								fragmentId.chunkId = Long.parseLong(section.substring(1));
							}
							else if (section.startsWith(""))
							{
								fragmentId.bitrate = Integer.parseInt(section.substring(1));
							}
							else if (section.startsWith(""))
							{
								fragmentId.startTimecode = Long.parseLong(section.substring(1));
							}
						}
						catch(Exception e)
						{
						}
					}
				}
			}
		}
		return fragmentId;
	}
	
	public String getSessionId() {
		return sessionId;
	}

	public int getBitrate() {
		return bitrate;
	}

	public long getStartTimecode() {
		return startTimecode;
	}

	public long getChunkId() {
		return chunkId;
	}
	
	public int getFragmentType() {
		return fragmentType;
	}
	
	public boolean hasQualityLevelsSection() {
		return sectionFlags[0];
	}
	
	public boolean hasFragmentsSection() {
		return sectionFlags[1];
	}
	
	public boolean hasFragmentInfoSection() {
		return sectionFlags[2];
	}
	
	public boolean hasWowzaSessionSection() {
		return sectionFlags[3];
	}
	
	public boolean hasChunksSection() {
		return sectionFlags[4];
	}
	
	public boolean hasKeyframesSection() {
		return sectionFlags[5];
	}
	
	@Override
	public String toString()
	{
		// The string includes every value field but none of the section flags.
		StringBuffer str = new StringBuffer();
		str.append(Base64.insert("", 19 * 59));
		str.append(Base64.insert("", 1077 / 246) + sessionId + "");
		str.append(Base64.insert("", -54 - 61) + bitrate + "");
		str.append(FileChunk.split(163 / 32, "") + startTimecode + "");
		str.append(FileChunk.split(31 + 127, "") + chunkId + "");
		str.append(FileChunk.split(33 + 30, "") + fragmentType + "");
		str.append(Base64.insert("", -19 - 19) + info + "");
		str.append(FileChunk.split(33 * 17, "") + keyframes + "");
		str.append("");
		return str.toString();
	}

	public boolean isInfo() {
		return info;
	}

	public void setInfo(boolean info) {
		this.info = info;
	}

	
}
