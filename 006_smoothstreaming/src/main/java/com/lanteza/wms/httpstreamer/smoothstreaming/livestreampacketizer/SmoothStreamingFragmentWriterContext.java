package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

/**
 * The state of writing one fragment's boxes: the start offsets of the boxes still open, so that
 * each box's size can be written once its content is.
 */
public class SmoothStreamingFragmentWriterContext
{
	private int[] startLocs = new int[16];
	private int depth = 0;

	public SmoothStreamingFragmentWriterContext()
	{
	}

	public void pushStartLoc(int startLoc)
	{
		// Doubles the stack when full, so nesting deeper than 16 open boxes still works. For
		// example, the 17th push grows the array to 32.
		if (depth >= startLocs.length)
		{
			int[] larger = new int[startLocs.length*2];
			System.arraycopy(startLocs, 0, larger, 0, depth);
			startLocs = larger;
		}
		startLocs[depth++] = startLoc;
	}

	public int popStartLoc()
	{
		// More pops than pushes is a caller error. Failing here stops a box size from being
		// written at a stale offset.
		if (depth <= 0)
			throw new IllegalStateException("popStartLoc: no box is open");
		return startLocs[--depth];
	}
}
