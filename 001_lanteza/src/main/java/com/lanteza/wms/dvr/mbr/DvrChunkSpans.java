package com.lanteza.wms.dvr.mbr;

import com.lanteza.wms.dvr.IDvrConstants;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;

/**
 * The spans of chunks of one DVR store, in time order, and the gaps found between them.
 */
public class DvrChunkSpans
{
	public String identifier;
	/**
	 * The order of gaps follows DvrSpanGap's own ordering.
	 */
	public TreeSet<DvrSpanGap> gaps = new TreeSet<DvrSpanGap>();

	/**
	 * Spans are kept in the order they were added. getSpansAndGaps assumes that order is time
	 * order.
	 */
	private List<DvrChunkSpan> spans = new ArrayList<DvrChunkSpan>();

	public DvrChunkSpans(String identifier)
	{
		this.identifier = identifier;
	}

	public void addSpan(DvrChunkSpan span)
	{
		spans.add(span);
	}

	public void addGap(DvrSpanGap gap)
	{
		gaps.add(gap);
	}

	public DvrChunkSpan get(int index)
	{
		return spans.get(index);
	}

	public int size()
	{
		return spans.size();
	}

	public DvrChunkSpan getFirstSpan()
	{
		return spans.isEmpty() ? null : spans.get(0);
	}

	public DvrChunkSpan getLastSpan()
	{
		return spans.isEmpty() ? null : spans.get(spans.size() - 1);
	}

	public TreeSet<DvrSpanGap> getGaps()
	{
		return gaps;
	}

	private static long timeOf(DvrChunkSpan span, IDvrConstants.DvrTimeScale timeScale)
	{
		switch (timeScale)
		{
		case PACKET_TIME:
			return span.packetTimecode;
		case UTC_TIME:
			return span.utcTimecode;
		default:
			return span.dvrTime;
		}
	}

	/**
	 * @return the spans (DvrChunkSpan) and gaps (DvrSpanGap) in time order in the given time scale;
	 * a gap comes before the span that starts at or after the gap's start
	 */
	public List<Object> getSpansAndGaps(IDvrConstants.DvrTimeScale timeScale)
	{
		List<Object> list = new ArrayList<Object>();
		Iterator<DvrSpanGap> gapIter = gaps.iterator();
		DvrSpanGap nextGap = gapIter.hasNext() ? gapIter.next() : null;

		for (DvrChunkSpan span : spans)
		{
			long spanTime = timeOf(span, timeScale);
			// All gaps starting at or before this span's time are emitted first. For example, gaps
			// at 5 and 15 with spans at 10 and 20 give 5, 10, 15, 20.
			while (nextGap != null && nextGap.startTime <= spanTime)
			{
				list.add(nextGap);
				nextGap = gapIter.hasNext() ? gapIter.next() : null;
			}
			list.add(span);
		}

		// Gaps that start after the last span go at the end.
		while (nextGap != null)
		{
			list.add(nextGap);
			nextGap = gapIter.hasNext() ? gapIter.next() : null;
		}
		return list;
	}

	@Override
	public String toString()
	{
		return "DvrChunkSpans[" + identifier + " spans:" + spans + " gaps:" + gaps + "]";
	}
}
