package com.lanteza.io;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.RandomAccessFile;

/**
 * The random access file of the server. A mode that is not given opens the file for reading.
 */
public class WowzaRandomAccessFile extends RandomAccessFile
{
	public WowzaRandomAccessFile(File file, String mode) throws FileNotFoundException
	{
		super(file, toMode(mode));
	}

	public WowzaRandomAccessFile(String name, String mode) throws FileNotFoundException
	{
		super(name, toMode(mode));
	}

	private static String toMode(String mode)
	{
		// Null or empty becomes "r"; any other mode passes unchanged to RandomAccessFile, which
		// throws IllegalArgumentException for unknown modes.
		return mode == null || mode.length() == 0 ? "r" : mode;
	}
}
