package com.lanteza.wms.parsers.atom;

/**
 * Movie fragment header (mfhd): the fragment's sequence number.
 */
public class MfhdData
{
	public int sequenceNumber = 0;

	/**
	 * Stored as given with no checks, so any int, including zero or negative, is kept.
	 */
	public MfhdData(int sequenceNumber)
	{
		this.sequenceNumber = sequenceNumber;
	}

	@Override
	public String toString()
	{
		return "mfhd: sequenceNumber:" + sequenceNumber;
	}
}
