/*
 * Expands the sample tables of one track, once in the constructor, into per-sample arrays. These
 * hold decode time, file location, size, sample description and composition offset, plus a sorted
 * list of zero-based sync samples. A current sample and an at-end flag move over those arrays, and
 * the accessors return 0 or -1 when the current sample is out of range. Time conversions use the
 * media timescale, or 1000 when the media gives none. Seek helpers map timecodes to samples by
 * binary search and look for key frames around a sample.
 */
package com.lanteza.wms.mediareader.h264.atom;

import com.lanteza.util.IFastIntBuffer;
import com.lanteza.util.IFastLongBuffer;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Cursor over the samples of one track. The sample tables of the track (time to sample, sample to
 * chunk, sample sizes, chunk offsets, composition offsets and sync samples) are expanded into one
 * entry for each sample when the cursor is made.
 */
public class QTMediaCursor
{
	private QTAtomtrak trak = null;
	private long timescale = 1000;

	private int sampleCount = 0;
	private long[] decodeTimes = null;
	private long[] fileLocs = null;
	private int[] sizes = null;
	private int[] sampleDescs = null;
	private int[] ctts = null;
	private long[] syncSamples = null;
	private long totalTrackSize = 0;

	private int currentSample = 0;
	private boolean atEnd = false;

	public QTMediaCursor(QTAtomtrak trak)
	{
		this.trak = trak;
		if (trak != null)
		{
			// Any failure while expanding sets sampleCount to 0, so every range check fails and
			// the cursor starts, and stays, at its end instead of throwing.
			try
			{
				buildIndex();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(QTMediaCursor.class).error("QTMediaCursor: " + e.toString());
				sampleCount = 0;
			}
		}
		atEnd = sampleCount <= 0;
	}

	private final QTAtomstbl getStbl()
	{
		QTAtommdia mdia = trak.getMdiaAtom();
		if (mdia == null || mdia.getMinfAtom() == null)
			return null;
		return mdia.getMinfAtom().getStblAtom();
	}

	private final void buildIndex()
	{
		QTAtomstbl stbl = getStbl();
		if (stbl == null)
			return;

		QTAtommdia mdia = trak.getMdiaAtom();
		if (mdia.getTimescale() > 0)
			timescale = mdia.getTimescale();
		long mediaDuration = mdia.getDuration();

		// time to sample: runs of (count, delta), up to the media duration or the end of the table
		IFastIntBuffer timeToSample = stbl.getTimeToSample();
		if (timeToSample == null)
			return;
		List<long[]> runs = new ArrayList<long[]>();
		long totalTime = 0;
		long count = 0;
		// Reads runs until get throws at the end of the table, a run has no samples, or the summed
		// time reaches the media duration. For example, runs (3,10) and (2,20) with duration 30
		// stop after the first run, giving 3 samples.
		for (int i = 0; ; i++)
		{
			int runCount;
			int runDelta;
			try
			{
				runCount = timeToSample.get(i, QTAtomstbl.TIMETOSAMPLE_COUNT);
				runDelta = timeToSample.get(i, QTAtomstbl.TIMETOSAMPLE_DURATION);
			}
			catch (Exception e)
			{
				break;
			}
			if (runCount <= 0)
				break;
			runs.add(new long[] { runCount, runDelta });
			count += runCount;
			totalTime += ((long)runCount) * runDelta;
			if (mediaDuration > 0 && totalTime >= mediaDuration)
				break;
		}

		// Decode times are running sums of the deltas; for example, runs (2,10) and (1,20) give 0,
		// 10 and 20.
		sampleCount = (int)count;
		decodeTimes = new long[sampleCount];
		int index = 0;
		long time = 0;
		for (long[] run : runs)
		{
			for (int i = 0; i < run[0]; i++)
			{
				decodeTimes[index++] = time;
				time += run[1];
			}
		}

		// sample sizes
		sizes = new int[sampleCount];
		IFastIntBuffer sampleSizes = stbl.getSampleSizes();
		for (int i = 0; i < sampleCount; i++)
		{
			// A positive common size, or a missing size table, gives every sample the common size;
			// otherwise each size comes from the per-sample table.
			if (stbl.getSampleSize() > 0 || sampleSizes == null)
				sizes[i] = (int)stbl.getSampleSize();
			else
				sizes[i] = sampleSizes.get(i, 0);
			totalTrackSize += sizes[i];
		}

		// sample to chunk: runs of (first chunk, samples per chunk, sample description) and the chunk offsets
		fileLocs = new long[sampleCount];
		sampleDescs = new int[sampleCount];
		IFastIntBuffer sampleToChunk = stbl.getSampleToChunk();
		IFastLongBuffer chunkOffsets = stbl.getChunkOffsets();
		if (sampleToChunk != null && chunkOffsets != null)
		{
			int sample = 0;
			int entry = 0;
			// Chunk numbers in the table are one-based, which is why offsets are read at chunk -
			// 1.
			int firstChunk = sampleToChunk.get(0, QTAtomstbl.SAMPLETOCHUNK_FIRSTCHUNK);
			while (sample < sampleCount)
			{
				int samplesPerChunk = sampleToChunk.get(entry, QTAtomstbl.SAMPLETOCHUNK_SAMPLESPERCHUNK);
				int sampleDesc = sampleToChunk.get(entry, QTAtomstbl.SAMPLETOCHUNK_SAMPLEDESCRIPTION);
				// The last entry, or an entry whose next first chunk does not grow, covers chunks
				// until all samples are placed, and the walk then ends.
				int nextFirstChunk = Integer.MAX_VALUE;
				try
				{
					int value = sampleToChunk.get(entry + 1, QTAtomstbl.SAMPLETOCHUNK_FIRSTCHUNK);
					if (value > firstChunk)
						nextFirstChunk = value;
				}
				catch (Exception e)
				{
					// last entry
				}
				// A count of zero could never place a sample, so the walk stops there, and the
				// remaining samples keep location 0 and description 0.
				if (samplesPerChunk <= 0)
					break;

				for (int chunk = firstChunk; chunk < nextFirstChunk && sample < sampleCount; chunk++)
				{
					long loc = chunkOffsets.get(chunk - 1, 0);
					// Samples of a chunk sit back to back from the chunk offset; for example,
					// offset 1000 with sizes 100 and 50 gives locations 1000 and 1100.
					for (int i = 0; i < samplesPerChunk && sample < sampleCount; i++)
					{
						fileLocs[sample] = loc;
						sampleDescs[sample] = sampleDesc;
						loc += sizes[sample];
						sample++;
					}
				}
				if (nextFirstChunk == Integer.MAX_VALUE)
					break;
				entry++;
				firstChunk = nextFirstChunk;
			}
		}

		// composition offsets: runs of (count, offset)
		ctts = new int[sampleCount];
		IFastIntBuffer cttsValues = stbl.getCttsValues();
		if (cttsValues != null)
		{
			int sample = 0;
			// Offsets are copied run by run, and samples past the end of the table keep offset 0.
			for (int i = 0; sample < sampleCount; i++)
			{
				int runCount;
				int offset;
				try
				{
					runCount = cttsValues.get(i, QTAtomstbl.CTTS_COUNT);
					offset = cttsValues.get(i, QTAtomstbl.CTTS_DURATION);
				}
				catch (Exception e)
				{
					break;
				}
				if (runCount <= 0)
					break;
				for (int j = 0; j < runCount && sample < sampleCount; j++)
					ctts[sample++] = offset;
			}
		}

		// sync samples (numbered from one, increasing); no table means every sample is a sync sample
		IFastLongBuffer syncTable = stbl.getSyncSamples();
		if (syncTable != null)
		{
			List<Long> syncList = new ArrayList<Long>();
			long last = 0;
			for (int i = 0; ; i++)
			{
				long value;
				try
				{
					value = syncTable.get(i, 0);
				}
				catch (Exception e)
				{
					break;
				}
				// Stops at the first number that does not increase or that exceeds the sample
				// count, which keeps the array sorted for binary search. A table that yields no
				// numbers leaves an empty array, so no sample is a key frame.
				if (value <= last || value > sampleCount)
					break;
				syncList.add(Long.valueOf(value - 1));
				last = value;
			}
			syncSamples = new long[syncList.size()];
			for (int i = 0; i < syncSamples.length; i++)
				syncSamples[i] = syncList.get(i).longValue();
		}
	}

	public QTAtomtrak getTrak()
	{
		return trak;
	}

	public long getTimescale()
	{
		return timescale;
	}

	public int getSampleCount()
	{
		return sampleCount;
	}

	public boolean isValidSample(long sample)
	{
		return sample >= 0 && sample < sampleCount;
	}

	public boolean moveToSample(int sample)
	{
		if (!isValidSample(sample))
		{
			atEnd = true;
			return false;
		}
		currentSample = sample;
		atEnd = false;
		return true;
	}

	/**
	 * At the last sample the position stays put and only atEnd is set, so the next movePrevSample
	 * just clears the flag.
	 */
	public void moveNextSample()
	{
		if (currentSample + 1 < sampleCount)
			currentSample++;
		else
			atEnd = true;
	}

	public void movePrevSample()
	{
		if (atEnd && sampleCount > 0)
			atEnd = false;
		else if (currentSample > 0)
			currentSample--;
	}

	public int getSample()
	{
		return currentSample;
	}

	public boolean isAtEnd()
	{
		return atEnd;
	}

	public void setAtEnd(boolean atEnd)
	{
		// An empty track is always at its end, whatever value is passed.
		this.atEnd = atEnd || sampleCount <= 0;
	}

	public long getFileLoc()
	{
		return isValidSample(currentSample) ? fileLocs[currentSample] : -1;
	}

	public long getSize()
	{
		return isValidSample(currentSample) ? sizes[currentSample] : 0;
	}

	public long getSampleDesc()
	{
		return isValidSample(currentSample) ? sampleDescs[currentSample] : 0;
	}

	public long getTimecode()
	{
		return sampleToTimecode(currentSample);
	}

	public long getCTTS()
	{
		return isValidSample(currentSample) ? ctts[currentSample] : 0;
	}

	public boolean isKeyFrame()
	{
		return isKeyFrame(currentSample);
	}

	public boolean isKeyFrame(long sample)
	{
		if (syncSamples == null)
			return true;
		return Arrays.binarySearch(syncSamples, sample) >= 0;
	}

	public long sampleToTimecode(long sample)
	{
		if (sampleCount <= 0 || sample < 0)
			return 0;
		// Samples past the end clamp to the last decode time.
		if (sample >= sampleCount)
			return decodeTimes[sampleCount - 1];
		return decodeTimes[(int)sample];
	}

	/**
	 * @return the last sample that starts at or before the timecode
	 */
	public long timecodeToSample(long timecode)
	{
		if (sampleCount <= 0)
			return -1;
		// A miss returns -(insertion point) - 1, so -index - 2 is the sample just before the
		// timecode; for example, times 0, 10, 20 and timecode 15 give index 1. A timecode before
		// the first sample clamps to sample 0.
		int index = Arrays.binarySearch(decodeTimes, timecode);
		if (index < 0)
			index = -index - 2;
		if (index < 0)
			index = 0;
		// binarySearch may land on any of several equal decode times, so the walk back returns the
		// earliest of them.
		while (index > 0 && decodeTimes[index - 1] == decodeTimes[index])
			index--;
		return index;
	}

	public long timecodeToTimeMillis(long timecode)
	{
		// Truncates toward zero; for example, timecode 45001 at timescale 90000 gives 500 ms.
		return (timecode * 1000L) / timescale;
	}

	public long timeMillisToTimecode(long timeMillis)
	{
		return (timeMillis * timescale) / 1000L;
	}

	public long timecodeToTimeScaled(long timecode, long newTimescale)
	{
		// Computes in double and truncates; for example, timecode 90000 at timescale 90000 with a
		// new timescale of 1000 gives 1000.
		return (long)((((double)timecode) * newTimescale) / timescale);
	}

	public long getTotalTrackSize()
	{
		return totalTrackSize;
	}

	public int getKeyFrameCount()
	{
		// Without a sync table, every sample counts as a key frame.
		return syncSamples == null ? sampleCount : syncSamples.length;
	}

	public long getKeyFrameSample(int index)
	{
		if (syncSamples == null)
			return isValidSample(index) ? index : -1;
		return (index >= 0 && index < syncSamples.length) ? syncSamples[index] : -1;
	}

	/**
	 * Find a key frame: mode 1 the one at or before the sample, 2 the one at or after it, 3 the nearest.
	 */
	public long findKeySample(long sample, int mode)
	{
		// The sample is clamped into range and both directions are scanned, each stopping at its
		// first key frame. The mode then picks one side and falls back to the other when the
		// chosen side has none.
		if (sampleCount <= 0)
			return -1;
		if (sample < 0)
			sample = 0;
		if (sample >= sampleCount)
			sample = sampleCount - 1;

		long before = -1;
		for (long i = sample; i >= 0; i--)
		{
			if (isKeyFrame(i))
			{
				before = i;
				break;
			}
		}
		long after = -1;
		for (long i = sample; i < sampleCount; i++)
		{
			if (isKeyFrame(i))
			{
				after = i;
				break;
			}
		}

		switch (mode)
		{
			case 1:
				return before >= 0 ? before : after;
			case 2:
				return after >= 0 ? after : before;
			default:
				if (before < 0)
					return after;
				if (after < 0)
					return before;
				// Ties go to the earlier key frame; for example, sample 5 with key frames at 3 and
				// 7 returns 3.
				return (sample - before) <= (after - sample) ? before : after;
		}
	}
}
