package javazoom.jl.decoder.buffered;

import com.lanteza.io.IRandomAccessReader;

/**
 * Stand-in for the server maker's patched JLayer Bitstream (not part of JLayer 1.0.1, whose
 * Bitstream is final and keeps the frame private): reads MPEG audio frames one by one from a
 * random access reader of the server, exactly header and frame and nothing ahead, so that the
 * position of the reader stays the position in the stream. The size and bytes of the frame read
 * last are public (framesize without the four header bytes, frame_bytes). An ID3v2 tag at the
 * start (header_pos) and an ID3v1 tag at the end (tail_size) are found. Used by the MP3 media
 * readers.
 */
public class Bitstream
{
	/** Largest frame (layer I, 448 kbit/s, 32 kHz, padding) is below this. */
	private static final int MAXFRAMESIZE = 2880;

	public int framesize = 0;
	public byte[] frame_bytes = new byte[MAXFRAMESIZE];

	private IRandomAccessReader source = null;
	private int header_pos = 0;
	private int syncword = 0;
	private boolean single_ch_mode = false;
	private boolean firstframe = true;

	public Bitstream(IRandomAccessReader source)
	{
		this.source = source;
		this.header_pos = readID3v2Size();
		source.seek(header_pos);
	}

	/**
	 * Size of the ID3v2 tag at the start of the stream (0 if there is none).
	 */
	private int readID3v2Size()
	{
		byte[] tag = new byte[10];
		source.seek(0);
		if (readFully(tag, 0, 10) < 10)
			return 0;
		if (tag[0] != 'I' || tag[1] != 'D' || tag[2] != '3')
			return 0;
		int size = ((tag[6] & 0x7F) << 21) | ((tag[7] & 0x7F) << 14) | ((tag[8] & 0x7F) << 7) | (tag[9] & 0x7F);
		boolean footer = (tag[5] & 0x10) != 0;
		return 10 + size + (footer ? 10 : 0);
	}

	/**
	 * Position of the first frame: the size of the ID3v2 tag.
	 */
	public int header_pos()
	{
		return header_pos;
	}

	/**
	 * Size of the ID3v1 tag at the end of the stream (128, or 0 if there is none).
	 */
	public int tail_size()
	{
		long length = source.length();
		if (length < 128 + header_pos)
			return 0;
		long pos = source.getFilePointer();
		byte[] tag = new byte[3];
		source.seek(length - 128);
		int len = readFully(tag, 0, 3);
		source.seek(pos);
		return (len == 3 && tag[0] == 'T' && tag[1] == 'A' && tag[2] == 'G') ? 128 : 0;
	}

	/**
	 * Goes back to the first frame.
	 */
	public void rewind()
	{
		source.seek(header_pos);
		framesize = 0;
	}

	private int readFully(byte[] b, int off, int len)
	{
		int count = 0;
		while (count < len)
		{
			int n = source.read(b, off + count, len - count);
			if (n <= 0)
				break;
			count += n;
		}
		return count;
	}

	private boolean isSyncMark(int headerstring)
	{
		byte[] bytes = {(byte)(headerstring >>> 24), (byte)(headerstring >>> 16), (byte)(headerstring >>> 8), (byte)headerstring};
		if (MP3BufferedDecoder.syncHeader((byte)0, bytes, null) == 0)
			return false;
		if (firstframe)
			return true;
		// after the first frame: same version, layer and sample rate, and mono stays mono
		return ((headerstring & 0xFFF80C00) == syncword) && (((headerstring & 0xC0) == 0xC0) == single_ch_mode);
	}

	/**
	 * Reads the next frame: its header (skipping bytes until one is found) and its data. Returns
	 * null at the end of the stream or if the last frame is cut off.
	 */
	public Header readFrame()
	{
		byte[] b = new byte[4];
		if (readFully(b, 0, 4) < 4)
			return null;
		int headerstring = ((b[0] & 0xFF) << 24) | ((b[1] & 0xFF) << 16) | ((b[2] & 0xFF) << 8) | (b[3] & 0xFF);
		while (!isSyncMark(headerstring))
		{
			if (readFully(b, 0, 1) < 1)
				return null;
			headerstring = (headerstring << 8) | (b[0] & 0xFF);
		}

		Header h = new Header();
		MP3BufferedDecoder.decodeHeader(headerstring, firstframe ? 0 : 1, h);
		h.headerstring = headerstring;
		h.framesize = MP3BufferedDecoder.calculateFrameSize(h);
		framesize = h.framesize;

		if (framesize > 0)
		{
			if (framesize > frame_bytes.length)
				frame_bytes = new byte[framesize];
			if (readFully(frame_bytes, 0, framesize) < framesize)
				return null;
			parseVBR(h);
		}

		if (firstframe)
		{
			syncword = headerstring & 0xFFF80C00;
			single_ch_mode = (headerstring & 0xC0) == 0xC0;
			firstframe = false;
		}
		return h;
	}

	/**
	 * Looks for a Xing/Info or VBRI header in the frame just read.
	 */
	private void parseVBR(Header h)
	{
		int xingOffset = 0;
		if (h.h_version == javazoom.jl.decoder.Header.MPEG1)
			xingOffset = h.h_mode == 3 ? 17 : 32;
		else
			xingOffset = h.h_mode == 3 ? 9 : 17;

		if (framesize >= xingOffset + 12 && (tagAt(xingOffset, "Xing") || tagAt(xingOffset, "Info")))
		{
			h.h_vbr = tagAt(xingOffset, "Xing");
			int flags = intAt(xingOffset + 4);
			if ((flags & 0x01) != 0)
				h.h_vbr_frames = intAt(xingOffset + 8);
		}
		else if (framesize >= 32 + 18 && tagAt(32, "VBRI"))
		{
			h.h_vbr = true;
			h.h_vbr_frames = intAt(32 + 14);
		}
	}

	private boolean tagAt(int offset, String tag)
	{
		for (int i = 0; i < tag.length(); i++)
		{
			if (frame_bytes[offset + i] != tag.charAt(i))
				return false;
		}
		return true;
	}

	private int intAt(int offset)
	{
		return ((frame_bytes[offset] & 0xFF) << 24) | ((frame_bytes[offset + 1] & 0xFF) << 16) | ((frame_bytes[offset + 2] & 0xFF) << 8) | (frame_bytes[offset + 3] & 0xFF);
	}

	/**
	 * Done with the frame read last.
	 */
	public void closeFrame()
	{
		framesize = -1;
	}

	/**
	 * Forgets the reader; the reader is closed by its owner.
	 */
	public void close()
	{
		closeFrame();
	}
}
