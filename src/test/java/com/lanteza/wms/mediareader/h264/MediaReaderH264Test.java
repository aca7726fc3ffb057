package com.lanteza.wms.mediareader.h264;

import static org.junit.Assert.assertEquals;

import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.StreamTestSupport;
import com.lanteza.wms.stream.file.PlaylistCursor;

import org.junit.Test;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MediaReaderH264Test
{
	/**
	 * A new video sample description sends its codec config packet with the frame's timecode and
	 * absolute flag, as the callers zero both for the frame that follows.
	 */
	@Test
	public void videoConfigKeepsTimecodeAndAbsoluteFlag()
	{
		final List<String> sent = new ArrayList<String>();
		MediaReaderH264 reader = new MediaReaderH264()
		{
			protected int directOutputBuf(int[] chunkHeaderValues, boolean sendAbsoluteTimecode, int src, OutputStream outputStream, AMFObj parentAMFObj, byte[] buff, int chunkSize, byte[] data)
			{
				sent.add(chunkHeaderValues[0] + ":" + chunkHeaderValues[1] + "@" + chunkHeaderValues[2] + "/" + sendAbsoluteTimecode);
				return data.length;
			}
		};
		IMediaStream stream = StreamTestSupport.answering(IMediaStream.class, new HashMap<String, Object>());
		long[] totals = new long[4];

		int size = reader.sendVideoTrakData(5000, true, stream, null, null, new PlaylistCursor(), null, null, totals, false, new byte[]{1, 2, 3});
		assertEquals(8, size);
		assertEquals("[9:8@5000/true]", sent.toString());
	}
}
