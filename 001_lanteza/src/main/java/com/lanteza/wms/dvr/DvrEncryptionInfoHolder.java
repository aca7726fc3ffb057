/*
 * Collects the encryption entries attached to a DVR packet and converts them to and from one
 * binary record: a version byte, a 4-byte count, then a 4-byte length and the bytes for each
 * entry. DvrChunkCreator reserves space with getSerializeSize and calls serialize() only for a
 * non-empty list. deserialize reads the same layout back and hands each entry to
 * DvrEncryptionInfoFactory, appending to the current list rather than replacing it.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.ArrayUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.CollectionUtils;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class DvrEncryptionInfoHolder
{
	private final static Class<DvrEncryptionInfoHolder> loggerClass = DvrEncryptionInfoHolder.class;
	private List<IDvrEncryptionInfo> encrypts = new ArrayList<IDvrEncryptionInfo>();

	public DvrEncryptionInfoHolder()
	{
	}
	
	public int size()
	{
		return CollectionUtils.size(encrypts);
	}
	
	public boolean isEmpty()
	{
		return CollectionUtils.isEmpty(encrypts);
	}
	
	/**
	 * Returns the first entry whose type matches, or null when none matches or the list is empty.
	 */
	public IDvrEncryptionInfo getEncryption(int encrType)
	{
		if (encrypts != null && size() > 0)
		{
			for(IDvrEncryptionInfo encInfo : encrypts)
			{
				if (encInfo.getEncryptionType() == encrType)
					return encInfo;
			}
		}
		return null;
	}

	/**
	 * Copies into a fresh list, so later changes to the caller's list are not seen here.
	 */
	public void setEncrypts(List<IDvrEncryptionInfo> encrypts)
	{
		this.encrypts = new ArrayList<IDvrEncryptionInfo>();
		this.encrypts.addAll(encrypts);
	}
	
	public void addEncryption(IDvrEncryptionInfo encInfo)
	{
		encrypts.add(encInfo);
	}

	public void addEncryptions(List<IDvrEncryptionInfo> encrypt)
	{
		this.encrypts.addAll(encrypt);
	}

	/**
	 * Returns the live list, so changes made through it change this holder.
	 */
	public List<IDvrEncryptionInfo> getEncrypts()
	{
		return encrypts;
	}
	
	/**
	 * Mirrors the serialize layout. For example, two entries of 20 and 30 bytes give 1 + 4 + (4 +
	 * 20) + (4 + 30) = 63. An empty list gives 0 here although serialize would still write 5
	 * bytes; DvrChunkCreator writes nothing for an empty holder, which keeps the two in step.
	 */
	public int getSerializeSize()
	{
		int size = 0;
		if (CollectionUtils.size(encrypts) > 0)
		{
			size = 1 + 4;
			for(IDvrEncryptionInfo encInfo : encrypts)
			{
				size += 4 + encInfo.getSerializeSize();
			}
		}
		return size;
	}
	
	public void serialize(DataOutputStream dos)
	{
		DataOutputStream os = null;
		try
		{
			// version
			dos.writeByte(1);

			// encrypts
			int cnt = CollectionUtils.size(encrypts);
			dos.writeInt(cnt);
			if (cnt > 0)
			{
				byte[] encInfoData;
				for(IDvrEncryptionInfo encInfo : encrypts)
				{
					encInfoData = encInfo.serialize();
					// An entry that serializes to null is written as length 0, which deserialize
					// skips.
					if (encInfoData != null)
					{
						dos.writeInt(encInfoData.length);
						dos.write(encInfoData);
					}
					else
					{
						dos.writeInt(0);
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(DvrEncryptionInfoHolder.loggerClass).error(Base64.insert("", 732 / 132) + e.toString());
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

	public void deserializeBase64(String keyInfoData)
	{
		try
		{
			// Empty text or empty decoded bytes leave the list unchanged.
			if (StringUtils.isEmpty(keyInfoData))
				return;

			byte[] data = Base64.decode(keyInfoData);
			if (ArrayUtils.isEmpty(data))
				return;
			
			deserialize(data);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(DvrEncryptionInfoHolder.loggerClass).error(FileChunk.split(92 + 97, "") + e.toString());
			e.printStackTrace();
		}
	}
		
	public void deserialize(byte[] data)
	{
		deserialize(ByteBuffer.wrap(data));
	}

	public void deserialize(ByteBuffer buff)
	{
		try
		{
			buff.get(); // version
			
			int cnt = buff.getInt();
			for(int c=0; c<cnt; c++)
			{
				int encDataSize = buff.getInt();
				// Entries of length zero or less are skipped. Whatever the factory returns,
				// including null for an unrecognized type, is appended.
				if (encDataSize > 0)
				{
					byte[] encData = new byte[encDataSize];
					buff.get(encData, 0, encDataSize);
					IDvrEncryptionInfo encInfo = DvrEncryptionInfoFactory.deserialize(encData);
					this.addEncryption(encInfo);
				}
			}
		}
		catch (Exception e)
		{
			// Entries read before a failure stay in the list. The log line includes the buffer's
			// capacity and position.
			WMSLoggerFactory.getLogger(DvrEncryptionInfoHolder.loggerClass).error(Base64.insert("", -61 - 25) + buff.capacity() + "" + buff.position() + FileChunk.split(63 * 33, "") + e.toString());
			e.printStackTrace();
		}
	}

	@Override
	public String toString()
	{
		return String.format(Base64.insert("", 1304 / 193), Base64.insert("", 888 / 128), CollectionUtils.size(encrypts), encrypts);
	}

}
