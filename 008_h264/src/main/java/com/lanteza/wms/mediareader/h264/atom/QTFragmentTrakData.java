/*
 * Builds the sample tables of one track from its movie fragments as big-endian byte streams. These
 * are run-length time-to-sample and composition offset tables, sample sizes, one-based sync sample
 * numbers, sample-to-chunk entries and 64-bit chunk offsets. The sizes are also kept in an int
 * array so that ranges can be summed. The caller adds samples and chunks while parsing fragments.
 * flush() then closes the open runs and gives each stream, wrapped in a buffer with a fixed entry
 * size, to a QTAtomstbl. currentSample changes only through incCurrentSample, and it decides both
 * isEmpty and whether a sync table is written.
 */
package com.lanteza.wms.mediareader.h264.atom;

import com.lanteza.util.FastIntDirect;
import com.lanteza.util.FastLongDirect;
import com.lanteza.util.IFastIntBuffer;
import com.lanteza.util.IFastLongBuffer;

import java.io.ByteArrayOutputStream;

/**
 * The sample tables of one track collected from the movie fragments of a file. flush() puts them
 * into the track's sample table box as if the file were not fragmented.
 */
public class QTFragmentTrakData
{
	private int trackId = 0;
	private long currentSample = 0;

	private ByteArrayOutputStream timeToSample = new ByteArrayOutputStream();
	/**
	 * The open run of equal durations, not yet written. flushTimeToSample writes it as one 8-byte
	 * (count, duration) entry.
	 */
	private int lastDuration = -1;
	private int lastDurationCount = 0;
	private long totalDuration = 0;

	private ByteArrayOutputStream sampleSizes = new ByteArrayOutputStream();
	/**
	 * Keeps a copy of every size, grown by doubling from 64 entries, so getSampleSizes can sum
	 * sizes without reading back the byte stream.
	 */
	private int[] sampleSizeList = new int[64];
	private int sampleSizeCount = 0;

	private ByteArrayOutputStream syncSamples = new ByteArrayOutputStream();
	private int syncSampleCount = 0;

	private ByteArrayOutputStream cttsValues = new ByteArrayOutputStream();
	private int lastCtts = 0;
	private int lastCttsCount = 0;
	private boolean hasCtts = false;

	private ByteArrayOutputStream sampleToChunk = new ByteArrayOutputStream();
	private int chunkCount = 0;

	private ByteArrayOutputStream chunkOffsets = new ByteArrayOutputStream();

	public QTFragmentTrakData(int trackId)
	{
		this.trackId = trackId;
	}

	public int getTrackId()
	{
		return trackId;
	}

	public long getCurrentSample()
	{
		return currentSample;
	}

	public void incCurrentSample(int count)
	{
		currentSample += count;
	}

	private static final void writeInt(ByteArrayOutputStream out, long value, int size)
	{
		// Writes the low size bytes, most significant first; for example, 0x0102 with size 4
		// writes 00 00 01 02.
		for (int i = size - 1; i >= 0; i--)
			out.write((int)((value >> (8 * i)) & 0xff));
	}

	public void addTimeToSample(int duration)
	{
		totalDuration += duration;
		// Durations 10, 10, 20 give the entries (2,10) and (1,20). The second entry is written
		// only by the next change of duration or by flush.
		if (duration == lastDuration)
		{
			lastDurationCount++;
			return;
		}
		flushTimeToSample();
		lastDuration = duration;
		lastDurationCount = 1;
	}

	private final void flushTimeToSample()
	{
		if (lastDurationCount > 0)
		{
			writeInt(timeToSample, lastDurationCount, 4);
			writeInt(timeToSample, lastDuration, 4);
		}
		lastDurationCount = 0;
	}

	public void addSampleSize(int size)
	{
		writeInt(sampleSizes, size, 4);
		if (sampleSizeCount >= sampleSizeList.length)
		{
			int[] tmp = new int[sampleSizeList.length * 2];
			System.arraycopy(sampleSizeList, 0, tmp, 0, sampleSizeList.length);
			sampleSizeList = tmp;
		}
		sampleSizeList[sampleSizeCount++] = size;
	}

	/**
	 * @return total size of count samples starting at sample
	 */
	public long getSampleSizes(long sample, int count)
	{
		long total = 0;
		// Samples at or past sampleSizeCount and negative indexes add nothing; for example, sizes
		// 5, 7, 9 with sample 1 and count 5 give 7 + 9 = 16.
		for (long i = sample; i < sample + count && i < sampleSizeCount; i++)
		{
			if (i >= 0)
				total += sampleSizeList[(int)i];
		}
		return total;
	}

	/**
	 * @param sample sample number counted from zero
	 */
	public void addSyncSample(long sample)
	{
		// Stored one-based, as the sync sample table needs, so sample 0 is written as 1.
		writeInt(syncSamples, sample + 1, 4);
		syncSampleCount++;
	}

	public void addCTTS(int offset)
	{
		if (offset != 0)
			hasCtts = true;
		// The lastCttsCount test makes the first offset open a run even when it is 0, since
		// lastCtts starts at 0 with no run open.
		if (offset == lastCtts && lastCttsCount > 0)
		{
			lastCttsCount++;
			return;
		}
		flushCTTS();
		lastCtts = offset;
		lastCttsCount = 1;
	}

	private final void flushCTTS()
	{
		if (lastCttsCount > 0)
		{
			writeInt(cttsValues, lastCttsCount, 4);
			writeInt(cttsValues, lastCtts, 4);
		}
		lastCttsCount = 0;
	}

	public void addChunk(int sampleCount, int sampleDescriptionIndex)
	{
		chunkCount++;
		// Each chunk gets its own one-based entry, even when its sample count repeats the previous
		// chunk's.
		writeInt(sampleToChunk, chunkCount, 4);
		writeInt(sampleToChunk, sampleCount, 4);
		writeInt(sampleToChunk, sampleDescriptionIndex, 4);
	}

	public void addChunkFileOffset(long offset)
	{
		// Always written as 8 bytes, to match the 8-byte entries of the chunk offset buffer built
		// in flush.
		writeInt(chunkOffsets, offset, 8);
	}

	public boolean isEmpty()
	{
		return currentSample <= 0;
	}

	public long getTotalDuration()
	{
		return totalDuration;
	}

	/**
	 * Put the collected tables into a sample table box.
	 */
	public void flush(QTAtomstbl stbl)
	{
		// Both open runs must be written first, or the last run of durations and composition
		// offsets would be lost.
		flushTimeToSample();
		flushCTTS();

		IFastIntBuffer stts = new FastIntDirect();
		stts.setEntrySize(8);
		stts.setDataSize(4);
		stts.setData(timeToSample.toByteArray());
		stbl.setTimeToSample(stts);

		IFastIntBuffer stsz = new FastIntDirect();
		stsz.setEntrySize(4);
		stsz.setDataSize(4);
		stsz.setData(sampleSizes.toByteArray());
		stbl.setSampleSizes(stsz);
		// A common size of zero makes readers such as QTMediaCursor take each size from the
		// per-sample table.
		stbl.setSampleSize(0);

		IFastIntBuffer stsc = new FastIntDirect();
		stsc.setEntrySize(12);
		stsc.setDataSize(4);
		stsc.setData(sampleToChunk.toByteArray());
		stbl.setSampleToChunk(stsc);

		IFastLongBuffer stco = new FastLongDirect();
		stco.setEntrySize(8);
		stco.setDataSize(8);
		stco.setData(chunkOffsets.toByteArray());
		stbl.setChunkOffsets(stco);

		// A sync table is set only when some, but not all, samples are sync samples. Otherwise it
		// is cleared, and QTMediaCursor then treats every sample as a key frame.
		if (syncSampleCount > 0 && syncSampleCount < currentSample)
		{
			IFastLongBuffer stss = new FastLongDirect();
			stss.setEntrySize(4);
			stss.setDataSize(4);
			stss.setData(syncSamples.toByteArray());
			stbl.setSyncSamples(stss);
		}
		else
			stbl.setSyncSamples(null);

		// When every offset was zero, the composition table already in the stbl is left untouched.
		if (hasCtts)
		{
			IFastIntBuffer ctts = new FastIntDirect();
			ctts.setEntrySize(8);
			ctts.setDataSize(4);
			ctts.setData(cttsValues.toByteArray());
			stbl.setCttsValues(ctts);
		}
	}
}
