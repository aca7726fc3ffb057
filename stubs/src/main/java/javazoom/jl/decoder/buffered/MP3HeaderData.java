package javazoom.jl.decoder.buffered;

import javazoom.jl.decoder.Header;

/**
 * Stand-in for the server maker's addition to JLayer (not part of JLayer 1.0.1): the fields of an
 * MPEG audio frame header, as JLayer's Header holds them, filled by MP3BufferedDecoder from header
 * bytes already in memory. Used by the MP3, ShoutCast, RTP and HTTP streaming code.
 */
public class MP3HeaderData
{
	public int h_version = Header.MPEG1;
	public int h_layer = 0;
	public int h_protection_bit = 0;
	public int h_bitrate_index = 0;
	public int h_padding_bit = 0;
	public int h_mode = 0;
	public int h_mode_extension = 0;
	public int h_sample_frequency = 0;
	public boolean h_copyright = false;
	public boolean h_original = false;
	public int syncmode = 0;

	/**
	 * The bitrate (bits a second) of this frame, as JLayer's Header.bitrate_instant.
	 */
	public int bitrate_instant()
	{
		if (h_layer < 1 || h_layer > 3)
			return 0;
		return Header.bitrates[h_version][h_layer - 1][h_bitrate_index];
	}
}
