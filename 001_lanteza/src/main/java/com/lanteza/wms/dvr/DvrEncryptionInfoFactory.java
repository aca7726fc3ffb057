/*
 * Decodes one serialized encryption entry into an IDvrEncryptionInfo. A version byte is read and
 * ignored, then a type byte selects the layout: 1 builds a CupertinoEncInfo, 2 builds a
 * PlayReadyKeyInfo, and any other value yields null. Each variable field is a signed short length
 * followed by that many bytes, and a length of zero or less leaves the field null. Any read error,
 * such as running out of bytes, is logged and also yields null.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.nio.ByteBuffer;

public class DvrEncryptionInfoFactory
{
	private final static Class<DvrEncryptionInfoFactory> loggerClass = DvrEncryptionInfoFactory.class;

	public static IDvrEncryptionInfo deserialize(byte[] data)
	{
		return deserialize(ByteBuffer.wrap(data));
	}
	
	public static IDvrEncryptionInfo deserialize(ByteBuffer buff)
	{
		try
		{
			buff.get(); // version
			int encType = buff.get();
			if (encType == 1)
			{
				String method = null;
				// The fields come in the order method, URI, IV. The two strings are built with the
				// platform default charset.
				short cnt = buff.getShort();
				if (cnt > 0)
				{
					byte[] data = new byte[cnt];
					buff.get(data, 0, cnt);
					method = new String(data);
				}

				String uri = null;
				cnt = buff.getShort();
				if (cnt > 0)
				{
					byte[] data = new byte[cnt];
					buff.get(data, 0, cnt);
					uri = new String(data);
				}

				byte[] iv = null;
				cnt = buff.getShort();
				if (cnt > 0)
				{
					iv = new byte[cnt];
					buff.get(iv, 0, cnt);
				}
				
				CupertinoEncInfo encInfo = new CupertinoEncInfo(method, iv, uri);
				return encInfo;
			}
			else if (encType == 2)
			{
				// The PlayReady layout starts with two 4-byte ints, followed by five
				// length-prefixed fields: key id, seed, key, checksum and license URL.
				int algorithmId = buff.getInt();
				int ivLen = buff.getInt();

				byte[] keyId = null;
				short cnt = buff.getShort();
				if (cnt > 0)
				{
					keyId = new byte[cnt];
					buff.get(keyId, 0, cnt);
				}

				byte[] seed = null;
				cnt = buff.getShort();
				if (cnt > 0)
				{
					seed = new byte[cnt];
					buff.get(seed, 0, cnt);
				}

				byte[] key = null;
				cnt = buff.getShort();
				if (cnt > 0)
				{
					key = new byte[cnt];
					buff.get(key, 0, cnt);
				}

				byte[] checksum = null;
				cnt = buff.getShort();
				if (cnt > 0)
				{
					checksum = new byte[cnt];
					buff.get(checksum, 0, cnt);
				}

				String licenseURL = null;
				cnt = buff.getShort();
				if (cnt > 0)
				{
					byte[] data = new byte[cnt];
					buff.get(data, 0, cnt);
					licenseURL = new String(data);
				}

				PlayReadyKeyInfo encInfo = new PlayReadyKeyInfo();
				encInfo.setAlgorithmId(algorithmId);
				encInfo.setIvLen(ivLen);
				encInfo.setKeyId(keyId);
				encInfo.setSeed(seed);
				encInfo.setContentKey(key);
				encInfo.setChecksum(checksum);
				encInfo.setLicenseURL(licenseURL);
				return encInfo;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(DvrEncryptionInfoFactory.loggerClass).error(FileChunk.split(454 / 87, "") + e.toString());
			e.printStackTrace();
		}
		return null;
	}

}
