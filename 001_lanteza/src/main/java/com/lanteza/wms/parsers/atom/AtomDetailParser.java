/*
 * Decodes the payloads of specific atom kinds into typed data objects. Each static method reads
 * fields at fixed offsets through BufferUtils after skipping a leading 4-, 16- or 20-byte header.
 * The methods whose names start with parseUUID, apart from the duration and read-ahead ones,
 * return null for a null atom or payload; the other methods assume both are present and that their
 * fields fit.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.dvr.DvrEncryptionInfoHolder;
import com.lanteza.wms.media.model.IMediaCodecInfo;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.util.ArrayList;
import java.util.List;

public class AtomDetailParser
{
	public static UUIDDurationData parseUUIDDurationAtom(IAtom atom)
	{
		byte[] data = atom.getData();
		// Reads two 8-byte values after 20 skipped bytes; the constructor receives them in reverse
		// order, second value first.
		int ptr = 4 + 16;
		long bitData1 = BufferUtils.byteArrayToLong(data, ptr, 8);
		ptr += 8;
		long bitData2 = BufferUtils.byteArrayToLong(data, ptr, 8);
		ptr += 8;

		return new UUIDDurationData(bitData2, bitData1);
	}
	
	public static UUIDReadAheadData parseUUIDReadAheadAtom(IAtom atom)
	{
		byte[] data = atom.getData();
		int ptr = 4 + 16;
		// The count is a single byte, so there are at most 255 pairs of 16 bytes each, e.g. a
		// count of 3 needs 21 + 48 = 69 bytes.
		int count = BufferUtils.byteArrayToInt(data, ptr, 1);
		ptr += 1;

		long[] timecodes = new long[count];
		long[] durations = new long[count];
		
		for (int i = 0; i < count; i++)
		{
			timecodes[i] = BufferUtils.byteArrayToLong(data, ptr, 8);
			ptr += 8;
			durations[i] = BufferUtils.byteArrayToLong(data, ptr, 8);							
			ptr += 8;
		}

		return new UUIDReadAheadData(timecodes, durations);
	}
	
	public static SdtpData parseSdtpAtom(IAtom atom)
	{
		byte[] data = atom.getData();
		int bytesLen = data.length;
		
		// Everything after the first 4 bytes is copied as is; a 4-byte payload gives an empty
		// array.
		bytesLen -= 4; // version: int
		
		byte[] bytes = new byte[bytesLen];
		System.arraycopy(data, 4, bytes, 0, bytesLen);
		
		return new SdtpData(bytes);
	}
	
	public static TrunData parseTrunAtom(IAtom atom)
	{
		List<TrunDataRecord> records = new ArrayList<TrunDataRecord>();
		
		byte[] data = atom.getData();
		
		// A 4-byte record count follows the 4 leading bytes, then 12 bytes per record, e.g. 2
		// records need 8 + 24 = 32 bytes.
		int ptr = 4;		
		int count = BufferUtils.byteArrayToInt(data, ptr, 4);
		ptr += 4;
		
		for (int i = 0; i < count; i++)
		{
			int duration = BufferUtils.byteArrayToInt(data, ptr, 4);
			ptr += 4;
			int flags = BufferUtils.byteArrayToInt(data, ptr, 4);
			ptr += 4;
			int offset = BufferUtils.byteArrayToInt(data, ptr, 4);
			ptr += 4;
			records.add(new TrunDataRecord(duration, flags, offset));			
		}

		return new TrunData(records);
	}
	
	public static MfhdData parseMfrdAtom(IAtom atom)
	{
		byte[] data = atom.getData();
		// Reads the 4 bytes that follow the leading 4-byte field.
		int seqNumber = BufferUtils.byteArrayToInt(data, 4, 4);
		
		return new MfhdData(seqNumber);
	}

	public static TfhdData parseTfhdAtom(IAtom atom)
	{
		byte[] data = atom.getData();
		int trackId = BufferUtils.byteArrayToInt(data, 4, 4);
		
		return new TfhdData(trackId);		
	}
	
	/**
	 * parse MediaCodecInfo from byte array
	 * @param atom the atom to parse
	 */
	public static UUIDCodecInfoData parseUUIDCodecAtom(IAtom atom)
	{
		UUIDCodecInfoData uuidCodecInfo = null;
		int ptr = 0;
		
		if(atom != null)
		{
			byte[] data = atom.getData();
			if (data == null)
				return null;
			
			// Layout after the 20 skipped bytes: a 2-byte type, a 4-byte length, a 2-byte
			// codec-info length, then the codec info itself.
			ptr+=20;							// skip header
			int boxType = BufferUtils.byteArrayToInt(data, ptr, 2);
			ptr+=2;
			int boxLen = BufferUtils.byteArrayToInt(data, ptr, 4);
			ptr+=4;
			int codecInfoLen = BufferUtils.byteArrayToInt(data, ptr, 2);
			ptr+=2;

			IMediaCodecInfo codecInfo = null;

			// Types other than 8 and 9 leave the codec info null but still step over its bytes; a
			// length of 0 also gives null codec info.
			if(codecInfoLen > 0)
			{
				if (boxType == 8)		// audio
				{
					codecInfo = new MediaCodecInfoAudio();
					codecInfo.deserialize(data, ptr, codecInfoLen);
				}
				else if (boxType == 9)		// video
				{
					codecInfo = new MediaCodecInfoVideo();
					codecInfo.deserialize(data, ptr, codecInfoLen);
				}
				ptr+=codecInfoLen;
			}
			uuidCodecInfo = new UUIDCodecInfoData(boxType, boxLen, codecInfo);
		}

		return uuidCodecInfo;
	}
	
	public static UUIDMetadataData parseUUIDMetadataAtom(IAtom atom)
	{
		UUIDMetadataData uuidMetadata = null;
		int ptr = 0;
		
		if(atom != null)
		{
			byte[] data = atom.getData();
			if (data == null)
				return null;
			
			ptr+=20;							// skip header
			int dataLen = BufferUtils.byteArrayToInt(data, ptr, 4);
			ptr+=4;
			// The array is created even for length 0, so the result holds an empty array rather
			// than null.
			byte[] dataOut = new byte[dataLen];
			if(dataLen > 0)
			{
				System.arraycopy(data, ptr, dataOut, 0, dataLen);				
			}
			uuidMetadata = new UUIDMetadataData(dataOut);
		}
		
		return uuidMetadata;
	}
	
	public static UUIDPlayReadyData parseUUIDPlayreadyAtom(IAtom atom)
	{
		UUIDPlayReadyData uuidPlayReady = null;
		int ptr = 0;
		
		if(atom != null)
		{
			byte[] data = atom.getData();
			if (data == null)
				return null;
			
			ptr+=16;							// skip uuid
			byte sysIDVar 		= data[ptr++];								// version var
			// This read does not move ptr; the next three lines step over the same three flag
			// bytes one at a time.
			int sysIDFlags 		= BufferUtils.byteArrayToInt(data, ptr, 3);	// flags
			byte flagsHigh		= data[ptr++];
			byte flagsMiddle	= data[ptr++];
			byte flagsLow		= data[ptr++];

			int optionalValue	= 0;
			byte optionalByte	= 0;
			 
			// Only when the lowest flag bit is set do a 3-byte value and a 1-byte field come
			// before the 4-byte payload length.
			if((flagsLow & 0x01) == 1)
			{
				optionalValue = BufferUtils.byteArrayToInt(data, ptr, 3);
				ptr+=3;
				optionalByte = data[ptr++];
			}
			
			int payloadLength	= BufferUtils.byteArrayToInt(data, ptr, 4);
			// The whole payload is passed on, not just the part after the parsed header.
			uuidPlayReady = new UUIDPlayReadyData(sysIDVar,sysIDFlags,optionalValue,optionalByte,payloadLength, data);
		}
		
		return uuidPlayReady;
	}

	public static UUIDDvrHeaderData parseUUIDDvrHeader(IAtom atom)
	{
		UUIDDvrHeaderData uuidDvrHeaderData = null;
		int ptr = 0;
		
		if(atom != null)
		{
			byte[] data = atom.getData();
			if (data == null)
				return null;
			
			ptr+=16;							// skip uuid

			// The version is taken from the first byte of a 4-byte field, and the other three
			// bytes are skipped.
			int version = (int)data[ptr];
			ptr+=4;

			long startTime = BufferUtils.byteArrayToLong( data, ptr, 8);
			ptr+=8;
			
			long endTime = BufferUtils.byteArrayToLong( data, ptr, 8);
			ptr+=8;

			long totalDuration = BufferUtils.byteArrayToLong( data, ptr, 8);
			ptr+=8;

			long segmentDuration = BufferUtils.byteArrayToLong( data, ptr, 8);
			ptr+=8;
			
			int width = BufferUtils.byteArrayToInt(data, ptr, 4);
			ptr+=4;			
			int height = BufferUtils.byteArrayToInt(data, ptr, 4);
			ptr+=4;

			DvrEncryptionInfoHolder encInfoHolder = new DvrEncryptionInfoHolder();
			
			// Only version 2 or higher carries a length-prefixed encryption block after the fixed
			// 60 bytes (16 + 4 + 32 + 8); otherwise the holder stays as newly built.
			if(version > 1)
			{
				int len = BufferUtils.byteArrayToInt(data, ptr, 4);
				ptr+=4;			
				
				if(len > 0)
				{
					byte[] encInfoBytes = new byte[len];
					System.arraycopy(data, ptr, encInfoBytes, 0, len);
					ptr+=len;
					encInfoHolder.deserialize(encInfoBytes);
				}

			}
			
			uuidDvrHeaderData = new UUIDDvrHeaderData(startTime, endTime, totalDuration, segmentDuration, width, height, encInfoHolder);
		}
		
		return uuidDvrHeaderData;

	}

}
