package com.lanteza.wms.mediareader.h264;

import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;

/**
 * Turns a sample of a data track into AMF data bytes.
 */
public interface IQTDataDataToAMF
{
	/**
	 * @return the AMF data bytes or null to keep the sample as it is
	 */
	public byte[] dataDataToAMF(QTAtomtrak trak, byte[] dataBuffer, int dataOffset, int dataSize);
}
