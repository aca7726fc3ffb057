package com.lanteza.wms.mediareader.h264;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanteza.util.FastIntDirect;
import com.lanteza.util.FastLongDirect;
import com.lanteza.util.IFastIntBuffer;
import com.lanteza.util.IFastLongBuffer;
import com.lanteza.wms.mediareader.h264.atom.QTAtomminf;
import com.lanteza.wms.mediareader.h264.atom.QTAtommdia;
import com.lanteza.wms.mediareader.h264.atom.QTAtomstbl;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class H264CursorTest
{
	private static byte[] ints(int size, long... values)
	{
		byte[] ret = new byte[values.length * size];
		for (int i = 0; i < values.length; i++)
		{
			for (int b = 0; b < size; b++)
				ret[i * size + b] = (byte)(values[i] >> (8 * (size - 1 - b)));
		}
		return ret;
	}

	public static IFastIntBuffer intTable(int entrySize, long... values)
	{
		IFastIntBuffer table = new FastIntDirect();
		table.setEntrySize(entrySize);
		table.setDataSize(4);
		table.setData(ints(4, values));
		return table;
	}

	public static IFastLongBuffer longTable(long... values)
	{
		IFastLongBuffer table = new FastLongDirect();
		table.setEntrySize(4);
		table.setDataSize(4);
		table.setData(ints(4, values));
		return table;
	}

	/** A track as QTUtils builds it from the moov box: mdia, minf and the sample tables of stbl. */
	public static QTAtomtrak track(long timescale, long duration, QTAtomstbl stbl)
	{
		QTAtommdia mdia = new QTAtommdia("", 0, 0, 8);
		mdia.setTimescale(timescale);
		mdia.setDuration(duration);
		QTAtomminf minf = new QTAtomminf("", 0, 0, 8);
		minf.setStblAtom(stbl);
		mdia.setMinfAtom(minf);
		QTAtomtrak trak = new QTAtomtrak("", 0, 0, 8);
		trak.setMdiaAtom(mdia);
		return trak;
	}

	/** 4 frames at 30 fps (90kHz), two chunks of two, key frames 1 and 3, the second frame shown 2 frames late. */
	private static QTAtomtrak videoTrack()
	{
		QTAtomstbl stbl = new QTAtomstbl("", 0, 0, 8);
		stbl.setTimeToSample(intTable(8, 4, 3000));
		stbl.setSampleSizes(intTable(4, 100, 50, 60, 70));
		stbl.setSampleToChunk(intTable(12, 1, 2, 1));
		stbl.setChunkOffsets(longTable(1000, 2000));
		stbl.setSyncSamples(longTable(1, 3));
		stbl.setCttsValues(intTable(8, 1, 0, 1, 6000, 2, 0));
		return track(90000, 12000, stbl);
	}

	/** 3 AAC frames at 48kHz of 10 bytes each in one chunk. */
	private static QTAtomtrak audioTrack()
	{
		QTAtomstbl stbl = new QTAtomstbl("", 0, 0, 8);
		stbl.setTimeToSample(intTable(8, 3, 1024));
		stbl.setSampleSize(10);
		stbl.setSampleToChunk(intTable(12, 1, 3, 1));
		stbl.setChunkOffsets(longTable(500));
		return track(48000, 3072, stbl);
	}

	private static List<String> walk(H264Cursor cursor)
	{
		List<String> ret = new ArrayList<String>();
		while (!cursor.isAtEnd())
		{
			ret.add(cursor.getCurrentType() + ":" + cursor.getSample() + "@" + cursor.getFileLoc() + "+" + cursor.getSize() + "/" + cursor.getTimeMillis());
			cursor.moveNextSample();
		}
		return ret;
	}

	/**
	 * The reader's cursor walks the samples of both tracks in time order (video first when equal),
	 * each with its place in the file from the chunk tables; the read ahead cursor of the debug
	 * dump walks them in file order.
	 */
	@Test
	public void samplesInTimeAndFileOrder()
	{
		H264Cursor cursor = new H264Cursor(videoTrack(), audioTrack(), null, 2);
		assertEquals(4, cursor.getVideoSampleCount());
		assertEquals(3, cursor.getAudioSampleCount());
		assertEquals(0, cursor.getDataSampleCount());
		assertTrue(cursor.isAtDataEnd());

		List<String> timeOrder = walk(cursor);
		assertEquals("[9:0@1000+100/0, 8:0@500+10/0, 8:1@510+10/21, 9:1@1100+50/33, 8:2@520+10/42, 9:2@2000+60/66, 9:3@2060+70/100]", timeOrder.toString());

		H264Cursor fileCursor = new H264Cursor(videoTrack(), audioTrack(), null, 1);
		assertEquals("[8:0@500+10/0, 8:1@510+10/21, 8:2@520+10/42, 9:0@1000+100/0, 9:1@1100+50/33, 9:2@2000+60/66, 9:3@2060+70/100]", walk(fileCursor).toString());
	}

	/**
	 * Seeking as MediaReaderH264.internalSeek does: time to sample, key frame search in each mode,
	 * composition offset of the sample and a saved position given to another cursor.
	 */
	@Test
	public void seekAndPositions()
	{
		H264Cursor cursor = new H264Cursor(videoTrack(), audioTrack(), null);

		long tc = cursor.videoTimeMillisToTimecode(50);
		assertEquals(4500, tc);
		long sample = cursor.videoTimecodeToSample(tc);
		assertEquals(1, sample);
		assertEquals(0, cursor.videoFindKeySample(sample, 1));
		assertEquals(2, cursor.videoFindKeySample(sample, 2));
		assertEquals(2, cursor.videoFindKeySample(3, 3));
		assertEquals(2, cursor.getVideoKeyFrameCount());
		assertEquals(2, cursor.getVideoKeyFrameSample(1));
		assertEquals(280, cursor.videoGetTotalTrackSize());
		assertEquals(30, cursor.audioGetTotalTrackSize());
		assertEquals(1000000L, cursor.videoTimecodeToTimeSL(9000));

		cursor.setAudioSample(3L);
		assertTrue(cursor.isAtAudioEnd());
		cursor.setAudioSample(2L);
		cursor.setVideoSample(1L);
		assertEquals(9, cursor.getCurrentType());
		assertFalse(cursor.isKeyFrame());
		assertEquals(66, cursor.getCTTSMillis());
		assertEquals(3000, cursor.getTimeScaled(90000));

		H264CursorPosition position = cursor.getCurrentPosition();
		H264Cursor readAhead = new H264Cursor(videoTrack(), audioTrack(), null);
		readAhead.setCurrentPosition(position);
		assertEquals(1, readAhead.getVideoSample());
		assertEquals(2, readAhead.getAudioSample());
		assertEquals(walk(cursor), walk(readAhead));
		assertTrue(readAhead.isAtEnd());
	}

	/**
	 * A track without sample tables holds no samples; a cursor over no tracks is at its end.
	 */
	@Test
	public void emptyTracks()
	{
		QTAtomtrak noTables = track(1000, 0, new QTAtomstbl("", 0, 0, 8));
		H264Cursor cursor = new H264Cursor(noTables, null, null);
		assertFalse(cursor.containsVideo());
		assertFalse(cursor.containsAudio());
		assertTrue(cursor.isAtEnd());
		assertEquals(-1, cursor.getCurrentType());
		assertEquals(-1, cursor.videoFindKeySample(0, 1));
		assertEquals(-1, cursor.audioTimecodeToSample(0));
		assertFalse(cursor.getAudioSampleValid(0));
	}
}
