package com.lanteza.wms.mediawriter.h264.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.RandomAccessFile;

import org.junit.Test;

public class QTWriterContextTrackAtomBaseTest
{
	/**
	 * A full block that cannot be written to the temporary file is reported, and its rows stay
	 * with the atom instead of being dropped.
	 */
	@Test
	public void failedBlockWriteKeepsRows() throws Exception
	{
		File file = File.createTempFile("qtwriter", ".tmp");
		file.deleteOnExit();
		RandomAccessFile tmpOut = new RandomAccessFile(file, "r");
		QTWriterContext context = new QTWriterContext();
		context.setTmpOut(tmpOut);
		QTWriterContextTrackSTSS stss = new QTWriterContextTrackSTSS(new QTWriterContextTrack(context, QTWriterContextTrack.TRACK_VIDEO));
		boolean failed = false;
		try
		{
			for (int i = 0; i < QTWriterContextTrackSTSS.ROWSPERBLOCK; i++)
				stss.addSyncSample(i + 1);
		}
		catch (RuntimeException e)
		{
			failed = true;
		}
		finally
		{
			tmpOut.close();
		}
		assertTrue(failed);
		assertEquals(1, stss.getBlockCount());
	}
}
