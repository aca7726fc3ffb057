package com.lanteza.wms.drm.playready;

import com.lanteza.io.IRandomAccessReader;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragment;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The sample encryption entries of one fragment: for each sample its initialization vector and,
 * when sub samples are used, the clear/encrypted byte counts. flush() writes the entries out as the
 * fragments that make up the body of the sample encryption box.
 */
public class PlayReadySampleData
{
	private byte[] keyId = null;
	/**
	 * This stays CTR until a sample with a local key id sets its own algorithm.
	 */
	private int algorithmId = PlayReadyKeyInfo.ALGORITHMID_CTR;
	/**
	 * This is the longest IV added so far. flush pads shorter IVs with zeros to this length, so
	 * IVs of 8 and 16 bytes are both written as 16 bytes.
	 */
	private int ivLen = 0;
	/**
	 * Once any sample has sub samples, every entry gets a count, and samples without sub samples
	 * get a count of zero.
	 */
	private boolean subSamples = false;

	private List<byte[]> ivs = new ArrayList<byte[]>();
	private List<PlayReadySubSampleInfo[]> sampleSegments = new ArrayList<PlayReadySubSampleInfo[]>();

	private List<RTPPacketFragment> fragments = new ArrayList<RTPPacketFragment>();
	private int size = 0;

	public void add(PlayReadyEncryptionResult result)
	{
		PlayReadySubSampleInfo[] segments = null;
		if (result.getSegments().size() > 0)
			segments = result.getSegments().toArray(new PlayReadySubSampleInfo[result.getSegments().size()]);
		addSample(result.getIv(), segments);
	}

	/**
	 * Add the encryption entry that a fragmented file holds for a sample of a track.
	 */
	public void add(IRandomAccessReader reader, QTAtomtrak trak, long sampleNumber)
	{
		PlayReadySampleInfo info = trak.getPlayReadySampleInfo(reader, sampleNumber);
		// A sample without encryption info adds no entry, so getCount() can be lower than the
		// track's sample count.
		if (info == null)
			return;

		// Only a local key id replaces the key and the algorithm, and the last such sample wins.
		if (info.isLocalKeyId && info.keyID != null)
		{
			keyId = info.keyID;
			algorithmId = info.algorithmID;
		}
		addSample(info.iv, info.subSample);
	}

	private final void addSample(byte[] iv, PlayReadySubSampleInfo[] segments)
	{
		// A missing IV counts as zero length, so flush writes it as ivLen zero bytes.
		if (iv == null)
			iv = new byte[0];
		ivs.add(iv);
		ivLen = Math.max(ivLen, iv.length);
		sampleSegments.add(segments);
		if (segments != null)
			subSamples = true;
	}

	/**
	 * Write the entries added so far.
	 */
	public void flush()
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int i = 0; i < ivs.size(); i++)
		{
			byte[] iv = ivs.get(i);
			out.write(iv, 0, iv.length);
			for (int p = iv.length; p < ivLen; p++)
				out.write(0);

			if (subSamples)
			{
				PlayReadySubSampleInfo[] segments = sampleSegments.get(i);
				int count = segments == null ? 0 : segments.length;
				// All values are big-endian: the count takes 2 bytes, bytesClear 2 and
				// bytesEncrypted 4. For example, clear 5 and encrypted 1000 are written as 00 05
				// 00 00 03 E8.
				out.write((count >> 8) & 0xff);
				out.write(count & 0xff);
				for (int s = 0; s < count; s++)
				{
					int clear = segments[s].bytesClear;
					int encrypted = segments[s].bytesEncrypted;
					out.write((clear >> 8) & 0xff);
					out.write(clear & 0xff);
					out.write((encrypted >> 24) & 0xff);
					out.write((encrypted >> 16) & 0xff);
					out.write((encrypted >> 8) & 0xff);
					out.write(encrypted & 0xff);
				}
			}
		}

		byte[] data = out.toByteArray();
		// Each flush replaces the earlier output. The entries themselves are kept, so every flush
		// rewrites all samples added so far.
		fragments.clear();
		fragments.add(new RTPPacketFragment(data, 0, data.length));
		// With sub samples, the size is the sum over samples of ivLen + 2 + 6 × segment count;
		// without them it is samples × ivLen.
		size = data.length;
	}

	public List<RTPPacketFragment> getFragments()
	{
		return fragments;
	}

	/**
	 * @return number of bytes of the entries written by flush()
	 */
	public int getSize()
	{
		return size;
	}

	/**
	 * @return number of samples
	 */
	public int getCount()
	{
		return ivs.size();
	}

	public byte[] getKeyId()
	{
		return keyId;
	}

	public void setKeyId(byte[] keyId)
	{
		this.keyId = keyId;
	}

	public int getAlgorithmId()
	{
		return algorithmId;
	}

	public void setAlgorithmId(int algorithmId)
	{
		this.algorithmId = algorithmId;
	}

	public int getIvLen()
	{
		return ivLen;
	}

	public boolean isSubSamples()
	{
		return subSamples;
	}
}
