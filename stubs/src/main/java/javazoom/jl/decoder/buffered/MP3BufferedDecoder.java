package javazoom.jl.decoder.buffered;

import javazoom.jl.decoder.Header;

/**
 * Stand-in for the server maker's addition to JLayer (not part of JLayer 1.0.1): the parsing of
 * JLayer's Bitstream and Header (sync word check, header fields, frame size) done on header bytes
 * already in memory instead of on a stream, with JLayer's Header tables. Used by the MP3,
 * ShoutCast, RTP and HTTP streaming code.
 */
public class MP3BufferedDecoder
{
	/**
	 * The four header bytes as an int if they start an MPEG audio frame (sync word, no reserved
	 * version, layer or sample rate), else 0.
	 */
	public static int syncHeader(byte syncmode, byte[] header, MP3HeaderData headerData)
	{
		if (header == null || header.length < 4)
			return 0;
		int headerstring = ((header[0] & 0xFF) << 24) | ((header[1] & 0xFF) << 16) | ((header[2] & 0xFF) << 8) | (header[3] & 0xFF);

		boolean sync = (headerstring & 0xFFE00000) == 0xFFE00000;
		sync = sync && (((headerstring >>> 19) & 3) != 1); // version
		sync = sync && (((headerstring >>> 17) & 3) != 0); // layer
		sync = sync && (((headerstring >>> 10) & 3) != 3); // sample rate
		return sync ? headerstring : 0;
	}

	/**
	 * Fills headerData from a header that syncHeader accepted.
	 */
	public static void decodeHeader(int headerstring, int syncmode, MP3HeaderData headerData)
	{
		headerData.syncmode = syncmode;
		headerData.h_version = (headerstring >>> 19) & 1;
		if (((headerstring >>> 20) & 1) == 0)
			headerData.h_version = Header.MPEG25_LSF;
		headerData.h_sample_frequency = (headerstring >>> 10) & 3;
		headerData.h_layer = 4 - ((headerstring >>> 17) & 3);
		headerData.h_protection_bit = (headerstring >>> 16) & 1;
		headerData.h_bitrate_index = (headerstring >>> 12) & 0xF;
		headerData.h_padding_bit = (headerstring >>> 9) & 1;
		headerData.h_mode = (headerstring >>> 6) & 3;
		headerData.h_mode_extension = (headerstring >>> 4) & 3;
		headerData.h_copyright = ((headerstring >>> 3) & 1) != 0;
		headerData.h_original = ((headerstring >>> 2) & 1) != 0;
	}

	/**
	 * The sample rate in Hz.
	 */
	public static int frequency(MP3HeaderData headerData)
	{
		return Header.frequencies[headerData.h_version][headerData.h_sample_frequency];
	}

	/**
	 * Samples a channel in one frame: 384 (layer I), 1152 (layer II, layer III of MPEG 1),
	 * 576 (layer III of MPEG 2 and 2.5).
	 */
	public static int samples_per_frame(MP3HeaderData headerData)
	{
		switch (headerData.h_layer)
		{
			case 1:
				return 384;
			case 2:
				return 1152;
			case 3:
				return headerData.h_version == Header.MPEG1 ? 1152 : 576;
		}
		return 0;
	}

	/**
	 * The size of the frame without its four header bytes, as JLayer's Header.calculate_framesize;
	 * 0 or less for a free format or bad bitrate.
	 */
	public static int calculateFrameSize(MP3HeaderData headerData)
	{
		int bitrate = headerData.bitrate_instant();
		int frequency = frequency(headerData);
		if (bitrate <= 0 || frequency <= 1)
			return 0;

		int framesize = 0;
		if (headerData.h_layer == 1)
		{
			framesize = (12 * bitrate) / frequency;
			if (headerData.h_padding_bit != 0)
				framesize++;
			framesize <<= 2;
		}
		else
		{
			framesize = (144 * bitrate) / frequency;
			if (headerData.h_layer == 3 && headerData.h_version != Header.MPEG1)
				framesize >>= 1;
			if (headerData.h_padding_bit != 0)
				framesize++;
		}
		return framesize - 4;
	}
}
