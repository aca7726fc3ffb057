/*
 * Describes a DVR manifest entry that maps a chunk index to a TimeMapRecord, with its type fixed
 * at 998. getManifestRepresentation renders the common prefix, an index and time line, and an
 * optional source-name line. serialize writes a binary record whose field order differs from
 * DvrManifestOnMetadataEntry because chunkIndex comes right after dvrStart.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.DataOutputStream;

public class DvrManifestTimeMapEntry extends DvrManifestEntry
{
	private static final Class<DvrManifestTimeMapEntry> logClass = DvrManifestTimeMapEntry.class;

	private TimeMapRecord timeMapRecord = null;
	private int chunkIndex = 0;

	public DvrManifestTimeMapEntry(int index, int chunkIndex, long dvrStart, long packetTime, long utcTime, TimeMapRecord timeMapRecord)
	{
		super(998, index, dvrStart, dvrStart, packetTime, utcTime);
		this.chunkIndex = chunkIndex;
		this.timeMapRecord = timeMapRecord;
	}

	public TimeMapRecord getTimeMapping()
	{
		return this.timeMapRecord;
	}

	public int getChunkIndex()
	{
		return this.chunkIndex;
	}

	@Override
	public String getManifestRepresentation()
	{
		// This reads timeMapRecord directly, so text rendering needs a non-null record, while
		// serialize accepts null.
		String indexLine = String.format(FileChunk.split(90, ""), new Object[] { FileChunk.split(151, ""), Integer.valueOf(this.chunkIndex), FileChunk.split(151, ""), Long.valueOf(this.timeMapRecord.dvrTime) });

		String sourceLine = "";
		// The source line is added only when the record has a non-empty name.
		if (!StringUtils.isEmpty(this.timeMapRecord.name))
		{
			sourceLine = String.format(Base64.insert("", 1197), new Object[] { Base64.insert("", 703), this.timeMapRecord.name });
		}

		return getCommonInitialTextRepString() + indexLine + sourceLine + FileChunk.split(2585, "");
	}

	@Override
	public String toString()
	{
		return String.format(Base64.insert("", 217), new Object[] { FileChunk.split(19, ""), Integer.valueOf(this.type), Integer.valueOf(this.index), DebugUtils.formatMilliseconds(this.dvrStart), Integer.valueOf(this.chunkIndex), this.timeMapRecord });
	}

	@Override
	public void serialize(DataOutputStream out)
	{
		try
		{
			out.writeByte(2);
			out.writeInt(this.type);
			out.writeInt(this.index);
			out.writeLong(this.dvrStart);
			// chunkIndex sits between dvrStart and packetTime, and readers must follow this order.
			out.writeInt(this.chunkIndex);
			out.writeLong(this.packetTime);
			out.writeLong(this.utcTime);
			if (this.timeMapRecord == null)
			{
				out.writeInt(0);
			}
			else
			{
				// The record fills a buffer sized exactly by getSerializeSize, and that size
				// becomes the length prefix; a null record is written as length 0 with no body.
				int serializeSize = this.timeMapRecord.getSerializeSize();
				byte[] timeMapData = new byte[serializeSize];
				this.timeMapRecord.serialize(timeMapData, 0);
				out.writeInt(serializeSize);
				out.write(timeMapData);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(FileChunk.split(49, "") + e.toString());
			e.printStackTrace();
		}
	}
}
