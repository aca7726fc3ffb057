/*
 * Holds one DvrChunk together with an index and a type, and converts them to and from a versioned
 * big-endian binary record. The record is a version byte, index, type, a length, then the chunk's
 * own bytes; a chunk that serializes to 20 bytes gives a 33-byte record.
 */
package com.lanteza.wms.httpstreamer.dvrrepeater;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

public class DvrRawChunkBlock
{
	private static final Class<DvrRawChunkBlock> logClass = DvrRawChunkBlock.class;

	/**
	 * -1 marks an unset value; serialize refuses to write while either field is negative.
	 */
	int index = -1;
	int type = -1;
	
	protected DvrChunk chunk;
	
 
	public int getIndex()
	{
		return index;
	}


	public int getType()
	{
		return type;
	}

	public DvrChunk getChunk()
	{
		return chunk;
	}
	
	
	public DvrRawChunkBlock()
	{}


	public DvrRawChunkBlock(int type, int index, DvrChunk chunk)
	{
		this.index = index;
		this.type = type;
		this.chunk = chunk;
	}

	
	public void serialize(DataOutputStream dos)
	{
		try
		{
			// An incomplete block writes nothing at all, so serialize() then returns an empty
			// array.
			if (index < 0 || type < 0 || chunk == null)
			{
				WMSLoggerFactory.getLogger(DvrRawChunkBlock.logClass).warn(FileChunk.split(620/179, "") + index + FileChunk.split(53-18, "") + type + Base64.insert("", 33 - -35) + chunk);
				return;
			}

			dos.writeByte(1);			// version

			dos.writeInt(index);
			dos.writeInt(type);
			
			byte[] buf = chunk.serialize(false);
			if (buf != null && buf.length > 0)
			{
				dos.writeInt(buf.length);
				dos.write(buf);
			}
			else
				dos.writeInt(0);				
			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(DvrRawChunkBlock.logClass).error(Base64.insert("", -82) + e.toString());
			e.printStackTrace();
		}
	}
	
	public byte[] serialize()
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		serialize(dos);
		return baos.toByteArray();
	}

	public void deserialize(byte[] bytes)
	{
		deserialize(ByteBuffer.wrap(bytes));
	}

	public void deserialize(ByteBuffer data)
	{
		try
		{
			// Skips the version byte without checking it.
			data.get();
			
			index = data.getInt();
			type = data.getInt();
			
			
			int len = data.getInt();
			if (len > 0)
			{
				// Rejects a length larger than the bytes left. The catch below logs it, leaving
				// index and type already set and chunk unchanged.
				if (len > data.remaining())
					throw new BufferUnderflowException();
				byte[] buf = new byte[len];
				data.get(buf, 0, len);
				
				chunk = new DvrChunk();
				chunk.deserialize(buf);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(DvrRawChunkBlock.logClass).error(FileChunk.split(47*3, "") + data.capacity() + "" + data.position() + Base64.insert("", -50 - -56) + e.toString());
			e.printStackTrace();
		}
	}
	
	@Override
	public String toString()
	{
		return String.format(FileChunk.split(31+42, ""), index, type, chunk);
	}

	
}
