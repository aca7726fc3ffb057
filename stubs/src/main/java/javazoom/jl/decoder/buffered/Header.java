package javazoom.jl.decoder.buffered;

/**
 * Stand-in for the server maker's patched JLayer Header (not part of JLayer 1.0.1): the header of
 * the frame that Bitstream (of this package) read last, with the accessors of JLayer's Header
 * that the MP3 media readers use, plus the header bytes themselves.
 */
public class Header extends MP3HeaderData
{
	public static final int STEREO = javazoom.jl.decoder.Header.STEREO;
	public static final int JOINT_STEREO = javazoom.jl.decoder.Header.JOINT_STEREO;
	public static final int DUAL_CHANNEL = javazoom.jl.decoder.Header.DUAL_CHANNEL;
	public static final int SINGLE_CHANNEL = javazoom.jl.decoder.Header.SINGLE_CHANNEL;

	int headerstring = 0;
	int framesize = 0;
	boolean h_vbr = false;
	int h_vbr_frames = 0;

	public int layer()
	{
		return h_layer;
	}

	public int mode()
	{
		return h_mode;
	}

	public int frequency()
	{
		return MP3BufferedDecoder.frequency(this);
	}

	/**
	 * The bitrate (bits a second); for a VBR stream with a Xing or VBRI header still the bitrate of
	 * this frame.
	 */
	public int bitrate()
	{
		return bitrate_instant();
	}

	public int samples_per_frame()
	{
		return MP3BufferedDecoder.samples_per_frame(this);
	}

	/**
	 * True if the frame holds a Xing (or Info) or VBRI header.
	 */
	public boolean vbr()
	{
		return h_vbr;
	}

	/**
	 * Frames in a stream of streamsize bytes: from the VBR header if there is one, else from the
	 * size of this frame (without padding), as JLayer computes it.
	 */
	public int max_number_of_frames(int streamsize)
	{
		if (h_vbr && h_vbr_frames > 0)
			return h_vbr_frames;
		int size = framesize + 4 - h_padding_bit;
		if (size <= 0)
			return 0;
		return streamsize / size;
	}

	/**
	 * Puts the four header bytes into syncHeader.
	 */
	public void getSyncHeader(byte[] syncHeader)
	{
		syncHeader[0] = (byte)(headerstring >>> 24);
		syncHeader[1] = (byte)(headerstring >>> 16);
		syncHeader[2] = (byte)(headerstring >>> 8);
		syncHeader[3] = (byte)headerstring;
	}
}
