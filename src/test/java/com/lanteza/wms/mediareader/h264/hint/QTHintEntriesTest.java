package com.lanteza.wms.mediareader.h264.hint;

import static org.junit.Assert.assertEquals;

import com.lanteza.wms.mediareader.h264.atom.QTMediaCursor;

import java.io.File;
import java.io.RandomAccessFile;

import org.junit.Test;

public class QTHintEntriesTest
{
	/**
	 * A hint sample read from the middle of a larger buffer: the entry count and the entries
	 * all come from the given index.
	 */
	@Test
	public void parseEntryAtIndex()
	{
		byte[] buf = new byte[] {
			0, 1, 0, 0, // bytes before the sample
			0, 2, 0, 0, // entry count, reserved
			0, 0, 0, 100, 0x60, 0, 0, 7, 0, 0, 0, 1, // entry 1: time, header, seq, flags, one data entry
			2, 0, 1, (byte)0xF4, 0, 0, 0, 3, 0, 0, 0, 10, 0, 1, 0, 1, // sample mode: 500 bytes of sample 3 at 10
			0, 0, 0, (byte)200, 0x60, 0, 0, 8, 0, 0, 0, 0 // entry 2: no data entries
		};

		QTHintEntries entries = new QTHintEntries();
		entries.parseEntry(buf, 4, buf.length - 4);
		assertEquals(2, entries.entryCount);
		assertEquals(100, entries.hintEntries[0].relativeTransmissionTime);
		assertEquals(7, entries.hintEntries[0].seqNum);
		assertEquals(500, entries.hintEntries[0].dataEntries[0].length);
		assertEquals(2, entries.hintEntries[0].dataEntries[0].sampleNumber);
		assertEquals(10, entries.hintEntries[0].dataEntries[0].offset);
		assertEquals(200, entries.hintEntries[1].relativeTransmissionTime);
		assertEquals(8, entries.hintEntries[1].seqNum);
	}

	/**
	 * A sample mode entry whose sample is not in the track fails rather than counting its length
	 * as filled.
	 */
	@Test(expected = Exception.class)
	public void unreachableSampleNotFilled() throws Exception
	{
		QTHintDataEntry entry = new QTHintDataEntry();
		entry.dataSource = QTHintEntry.DATAMODE_SAMPLE;
		entry.sampleNumber = 3;
		entry.offset = 1;
		entry.length = 4;
		File file = File.createTempFile("hint", ".mp4");
		file.deleteOnExit();
		RandomAccessFile raf = new RandomAccessFile(file, "r");
		try
		{
			entry.fillPacket(new byte[8], null, 0, raf, new QTMediaCursor(null));
		}
		finally
		{
			raf.close();
		}
	}
}
