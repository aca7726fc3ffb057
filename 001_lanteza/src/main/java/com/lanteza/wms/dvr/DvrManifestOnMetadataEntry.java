/*
 * Holds one metadata event for a DVR manifest: an optional chunk artifact and a raw byte payload,
 * stamped with an index, DVR start, packet time and UTC time, with the type given to the
 * superclass always 0. serialize writes it as a fixed-order binary record.
 * getManifestRepresentation joins the inherited common prefix, a stop-time line, an optional
 * artifact line and the encoded payload.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.DataOutputStream;

public class DvrManifestOnMetadataEntry extends DvrManifestEntry
{
	private static final Class<DvrManifestOnMetadataEntry> logClass = DvrManifestOnMetadataEntry.class;
	protected DvrChunkArtifact artifact;
	protected byte[] data;

	public DvrChunkArtifact getDvrArtifact()
	{
		return this.artifact;
	}

	public DvrManifestOnMetadataEntry(int index, long dvrStart, long packetTime, long utcTime, DvrChunkArtifact artifact, byte[] data)
	{
		super(0, index, dvrStart, dvrStart, packetTime, utcTime);
		this.artifact = artifact;
		this.data = data;
	}

	public byte[] getData()
	{
		return this.data;
	}

	@Override
	public void serialize(DataOutputStream out)
	{
		try
		{
			// The record is a leading byte of 2, then type, index, three longs, the artifact block
			// and the length-prefixed payload, and a reader must take the fields in this order.
			out.writeByte(2);
			out.writeInt(this.type);
			out.writeInt(this.index);
			out.writeLong(this.dvrStart);
			out.writeLong(this.packetTime);
			out.writeLong(this.utcTime);
			if (this.artifact != null)
			{
				// writeBytes emits one byte per char and drops each high byte, so String.length()
				// matches the number of bytes that follow the prefix.
				out.writeInt(this.artifact.container.length());
				out.writeBytes(this.artifact.container);
				out.writeInt(this.artifact.artifact.length());
				out.writeBytes(this.artifact.artifact);
				out.writeInt(this.artifact.size);
			}
			else
			{
				// With no artifact, the same three ints are written as zeros (two empty strings
				// and size 0), so the layout stays fixed.
				out.writeInt(0);
				out.writeInt(0);
				out.writeInt(0);
			}

			// A null payload and an empty payload are both written as length 0, so a reader cannot
			// tell them apart.
			if ((this.data != null) && (this.data.length > 0))
			{
				out.writeInt(this.data.length);
				out.write(this.data);
			}
			else
			{
				out.writeInt(0);
			}
		}
		catch (Exception e)
		{
			// The failure is logged and not rethrown, so the caller gets no signal.
			WMSLoggerFactory.getLogger(logClass).error(FileChunk.split(-16, "") + e.toString());
			e.printStackTrace();
		}
	}

	@Override
	public String getManifestRepresentation()
	{
		String dvrStopLine = String.format(Base64.insert("", 46), new Object[] { Base64.insert("", 575), Long.valueOf(this.dvrStop) });
		String artifactsLines = getArtifactsTextRepresentation();
		String dataRepString = String.format(Base64.insert("", 6), new Object[] { Base64.insert("", 3), encodeBytes(this.data) });

		return getCommonInitialTextRepString() + dvrStopLine + artifactsLines + dataRepString + FileChunk.split(1173, "");
	}

	protected String getArtifactsTextRepresentation()
	{
		String artifactRepresentation = "";
		// The artifact line is built only when an artifact exists; otherwise the empty string
		// leaves it out of the manifest text.
		if (this.artifact != null)
		{
			artifactRepresentation = String.format(Base64.insert("", 4), new Object[] { FileChunk.split(2475, ""), Integer.valueOf(this.artifact.size), FileChunk.split(120, ""), this.artifact.artifact });
		}

		return artifactRepresentation;
	}

	@Override
	public String toString()
	{
		return String.format(FileChunk.split(671, ""), new Object[] { Base64.insert("", 0x43 ^ 0x70), Integer.valueOf(this.type), Integer.valueOf(this.index), DebugUtils.formatMilliseconds(this.dvrStart), this.artifact, Integer.valueOf(this.data.length) });
	}
}
