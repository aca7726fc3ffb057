/*
 * Writes a UUID-typed atom that carries an AMF packet's raw bytes into a fragment buffer, and
 * predicts its size. The body is the GUID in METADATA_INFO_GUID_BYTES, a version byte, three flag
 * bytes, a four-byte payload length and the payload, framed by the parent writer's startAtom and
 * stopAtom.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingFragmentWriter;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingFragmentWriterContext;

public class DvrOnMetadataChunkWriter extends SmoothStreamingFragmentWriter
{
	public static final String METADATA_INFO_GUID = "";
	public static final byte[] METADATA_INFO_GUID_BYTES = BufferUtils.decodeHexString(Base64.insert("", 94));

	public static int getFragmentSize(AMFPacket amfPacket)
	{
		// The size is a fixed 8 + 32 = 40 bytes plus the payload, so a 100-byte AMF body gives
		// 140; a null packet or null data counts as no payload.
		int fragmentSize = 0;

		fragmentSize += 8;

		fragmentSize += 32;

		if ((amfPacket != null) && (amfPacket.getData() != null))
		{
			fragmentSize += amfPacket.getData().length;
		}

		return fragmentSize;
	}

	public static int writeAtomUUIDMetadataInfo(byte[] target, int offset, SmoothStreamingFragmentWriterContext ctx, AMFPacket amfPacket)
	{
		int atomOffset = 0;

		atomOffset = startAtom(target, offset, ctx);
		// atomStart keeps the offset returned by startAtom and is passed to stopAtom at the end.
		int atomStart = atomOffset;

		System.arraycopy(METADATA_INFO_GUID_BYTES, 0, target, atomOffset, METADATA_INFO_GUID_BYTES.length);
		atomOffset += METADATA_INFO_GUID_BYTES.length;

		// version
		target[atomOffset] = 1;
		atomOffset++;

		// flags
		BufferUtils.intToByteArray(0, target, atomOffset, 3);
		atomOffset += 3;

		int amfDataLen = 0;
		byte[] amfDataBuffer = null;
		if (amfPacket != null)
		{
			amfDataBuffer = amfPacket.getData();
			if (amfDataBuffer != null)
			{
				amfDataLen = amfDataBuffer.length;
			}
		}

		// When there is no payload, a length of 0 is written and no payload bytes follow.
		BufferUtils.intToByteArray(amfDataLen, target, atomOffset, 4);
		atomOffset += 4;

		if ((amfDataLen > 0) && (amfDataBuffer != null))
		{
			System.arraycopy(amfDataBuffer, 0, target, atomOffset, amfDataLen);
			atomOffset += amfDataLen;
		}

		stopAtom(target, atomOffset, ctx, Base64.insert("", 86), atomStart);

		// The return value is the offset just past the payload, and target must have room for the
		// whole atom from offset.
		return atomOffset;
	}
}
