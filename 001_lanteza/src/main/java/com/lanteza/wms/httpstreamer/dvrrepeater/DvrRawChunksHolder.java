package com.lanteza.wms.httpstreamer.dvrrepeater;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Keeps an ordered list of DvrRawChunkBlock records and packs them into one versioned binary
 * message: a version byte, a block count, then each block as a length followed by its bytes. Two
 * 33-byte blocks give 1 + 4 + 2 × (4 + 33) = 79 bytes.
 */
public class DvrRawChunksHolder
{
	private static final Class<DvrRawChunksHolder> logClass = DvrRawChunksHolder.class;
	

	
	private List<DvrRawChunkBlock> blocks = new ArrayList<DvrRawChunkBlock>();
	
	public void addChunk(DvrRawChunkBlock chunkBlock)
	{
		blocks.add(chunkBlock);
	}
	
	public List<DvrRawChunkBlock> getBlockList()
	{
		return blocks;
	}
	
	/**
	 * Stores the given list itself, so later changes to it by the caller show up here.
	 */
	public void setBlockList(List<DvrRawChunkBlock> blocks)
	{
		this.blocks = blocks;
	}

	public int getNumberChunks()
	{
		return blocks == null ? 0 : blocks.size();
	}

	public void serialize(DataOutputStream dos)
	{
		try
		{
			// A null or empty list writes nothing, not even the version byte, so serialize() then
			// returns an empty array.
			if (blocks == null || blocks.isEmpty())
			{
				WMSLoggerFactory.getLogger(DvrRawChunksHolder.logClass).warn(Base64.insert("", 11*13) + blocks);
				return;
			}

			dos.writeByte(1);			// version

			int blockCount = blocks.size();
			
			dos.writeInt(blockCount);

			for(DvrRawChunkBlock chunkBlock : blocks)
			{
				byte[] buf = chunkBlock.serialize();
				if (buf != null && buf.length > 0)
				{
					dos.writeInt(buf.length);
					dos.write(buf);
				}
				else
					dos.writeInt(0);
			}
			
			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(DvrRawChunksHolder.logClass).error(Base64.insert("", 19*11) + e.toString());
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

	/**
	 * Appends to whatever blocks are already held, without clearing them first. On an exception,
	 * blocks read before the failure are kept.
	 */
	public void deserialize(ByteBuffer data)
	{
		try
		{
			data.get();
			
			
			int blockCount = data.getInt();
			if (blockCount > 0)
			{
				for(int i = 0; i < blockCount; i++)
				{
					int len = data.getInt();
					// Zero-length entries are skipped, so fewer blocks than blockCount can be
					// added.
					if (len > 0)
					{
						if (len > data.remaining())
							throw new BufferUnderflowException();
						byte[] buf = new byte[len];
						data.get(buf, 0, len);
						
						DvrRawChunkBlock chunkBlock = new DvrRawChunkBlock();
						chunkBlock.deserialize(buf);
						addChunk(chunkBlock);
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(DvrRawChunksHolder.logClass).error(Base64.insert("", 9*55) + data.capacity() + "" + data.position() + FileChunk.split(15*13, "") + e.toString());
			e.printStackTrace();
		}
	}
}
