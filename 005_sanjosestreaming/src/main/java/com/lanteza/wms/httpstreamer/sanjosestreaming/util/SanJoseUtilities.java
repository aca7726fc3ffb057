/*
 * Wraps a held packet as one FLV-style tag followed by its previous-size field, and counts the
 * bytes a string takes in an ABST entry.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.util;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.SanJosePacketHolder;

public class SanJoseUtilities
{
	public static byte[] holderToRTMPBlock(SanJosePacketHolder holder)
	{
		byte[] flv = null;

		AMFPacket videoPacket = holder.getPacket();
		if (videoPacket != null)
		{
			int miniHeaderLen = 11;

			int len = videoPacket.getSize();

			long timeCode = holder.getTimecode();

			// 11 header bytes, the payload, then a 4-byte trailer; a 100-byte payload gives a
			// 115-byte array whose trailer holds 111.
			byte marker[] = new byte[miniHeaderLen + len + 4];

			int pos = 0;
			// marker
			marker[pos + 0] = (byte) (videoPacket.getType());
			pos += 1;

			// length
			marker[pos + 0] = (byte) (0xFF & (len >> 16));
			marker[pos + 1] = (byte) (0xFF & (len >> 8));
			marker[pos + 2] = (byte) (0xFF & (len));
			pos += 3;

			// time
			marker[pos + 0] = (byte) (0xFF & (timeCode >> 16));
			marker[pos + 1] = (byte) (0xFF & (timeCode >> 8));
			marker[pos + 2] = (byte) (0xFF & (timeCode));
			marker[pos + 3] = (byte) (0xFF & (timeCode >> 24));
			pos += 4;

			// streamid 0
			marker[pos + 0] = 0;
			marker[pos + 1] = 0;
			marker[pos + 2] = 0;
			pos += 3;

			// copy data
			System.arraycopy(videoPacket.getData(), 0, marker, pos, len);
			pos += len;

			// previous block size
			int prevBlockSize = miniHeaderLen + len;
			marker[pos + 0] = (byte) (0xFF & (prevBlockSize >> 24));
			marker[pos + 1] = (byte) (0xFF & (prevBlockSize >> 16));
			marker[pos + 2] = (byte) (0xFF & (prevBlockSize >> 8));
			marker[pos + 3] = (byte) (0xFF & (prevBlockSize));
			pos += 4;

			flv = marker;
		}

		return flv;
	}

	/**
	 * Null and empty strings count as 1; otherwise the byte count follows the platform default
	 * charset, so "abc" gives 4.
	 */
	public static int getABSTStringLength(String str)
	{
		int nLen = 1; // one to store length
		if (str != null && str.length() > 0)
		{
			try
			{
				byte[] bytes = str.getBytes();
				nLen += bytes.length;
			}
			catch (Exception e)
			{
			}
		}
		return nLen;
	}

}
