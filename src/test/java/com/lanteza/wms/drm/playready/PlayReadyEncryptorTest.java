package com.lanteza.wms.drm.playready;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.rtp.depacketizer.RTPPacketFragment;

import org.junit.Test;

import java.lang.reflect.Field;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class PlayReadyEncryptorTest
{
	private static PlayReadyEncryptor encryptor(int algorithmId)
	{
		PlayReadyKeyInfo keyInfo = new PlayReadyKeyInfo();
		keyInfo.setContentKey(new byte[16]);
		keyInfo.setAlgorithmId(algorithmId);
		PlayReadyEncryptor encryptor = new PlayReadyEncryptor();
		encryptor.init(keyInfo);
		return encryptor;
	}

	/** A CTR encryptor with a working AES block cipher in place of the one init cannot make here. */
	private static PlayReadyEncryptor ctrEncryptor() throws Exception
	{
		PlayReadyEncryptor encryptor = encryptor(PlayReadyKeyInfo.ALGORITHMID_CTR);
		Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(new byte[16], "AES"));
		Field field = PlayReadyEncryptor.class.getDeclaredField("cipher");
		field.setAccessible(true);
		field.set(encryptor, cipher);
		return encryptor;
	}

	/** A video sample of two length prefixed NAL units of 40 and 3 bytes. */
	private static byte[] videoSample()
	{
		byte[] sample = new byte[4 + 40 + 4 + 3];
		sample[3] = 40;
		for (int i = 0; i < 40; i++)
			sample[4 + i] = (byte)(i + 1);
		sample[4 + 40 + 3] = 3;
		sample[48] = 0x41;
		sample[49] = 0x42;
		sample[50] = 0x43;
		return sample;
	}

	private static int fragmentsLength(List<RTPPacketFragment> fragments)
	{
		int len = 0;
		for (RTPPacketFragment f : fragments)
			len += f.getLen();
		return len;
	}

	/**
	 * A video sample is encrypted as the Smooth Streaming packetizer does it: each NAL unit keeps its
	 * length and the first clear bytes in the clear, the rest is encrypted in whole 16 byte blocks;
	 * the sample encryption entry of the fragment holds the IV and the clear/encrypted sizes.
	 */
	@Test
	public void videoSampleEncrypted() throws Exception
	{
		PlayReadyEncryptor encryptor = ctrEncryptor();
		byte[] sample = videoSample();

		PlayReadyEncryptionResult result = PlayReadyUtils.encryptVideo(encryptor, sample, 0, sample.length, 5);

		assertEquals(PlayReadyEncryptor.CTR_IVSIZESMALL, result.getIv().length);
		List<PlayReadySubSampleInfo> segments = result.getSegments();
		assertEquals(2, segments.size());
		// 44 bytes: 5 clear, 39 to encrypt of which 7 do not fill a block
		assertEquals(12, segments.get(0).bytesClear);
		assertEquals(32, segments.get(0).bytesEncrypted);
		// 7 bytes: all clear
		assertEquals(7, segments.get(1).bytesClear);
		assertEquals(0, segments.get(1).bytesEncrypted);

		List<RTPPacketFragment> fragments = result.getFragments().getFragments();
		assertEquals(3, fragments.size());
		assertEquals(sample.length, fragmentsLength(fragments));
		assertEquals(12, fragments.get(0).getLen());
		assertEquals(0, fragments.get(0).getOffset());
		assertEquals(32, fragments.get(1).getLen());
		assertEquals(44, fragments.get(2).getOffset());

		PlayReadySampleData sampleData = new PlayReadySampleData();
		sampleData.add(result);
		sampleData.add(PlayReadyUtils.encryptVideo(encryptor, sample, 0, sample.length, 5));
		sampleData.flush();

		assertEquals(2, sampleData.getCount());
		assertTrue(sampleData.isSubSamples());
		assertEquals(8, sampleData.getIvLen());
		// each entry: IV, sub sample count, (clear 2 bytes, encrypted 4 bytes) per NAL unit
		int entrySize = 8 + 2 + 2 * 6;
		assertEquals(2 * entrySize, sampleData.getSize());
		byte[] body = sampleData.getFragments().get(0).getBuffer();
		byte[] iv = new byte[8];
		System.arraycopy(body, 0, iv, 0, 8);
		assertArrayEquals(result.getIv(), iv);
		assertEquals(2, body[9]);
		assertEquals(12, body[11]);
		assertEquals(32, body[15]);
		// the nonce of the second sample is the next one
		assertEquals((result.getIv()[7] + 1) & 0xff, body[entrySize + 7] & 0xff);
	}

	/**
	 * Audio samples are encrypted whole: one fragment and no sub samples in the entry. A NAL length
	 * that runs past the end of the sample ends the video walk.
	 */
	@Test
	public void audioAndBadSamples() throws Exception
	{
		PlayReadyEncryptor encryptor = ctrEncryptor();
		byte[] audio = new byte[21];
		PlayReadyEncryptionResult audioResult = PlayReadyUtils.encryptAudio(encryptor, audio, 0, audio.length);
		assertEquals(1, audioResult.getFragments().getFragments().size());
		assertEquals(21, audioResult.getFragments().size());
		assertEquals(0, audioResult.getSegments().size());

		PlayReadySampleData sampleData = new PlayReadySampleData();
		sampleData.add(audioResult);
		sampleData.flush();
		assertFalse(sampleData.isSubSamples());
		assertEquals(8, sampleData.getSize());

		byte[] bad = videoSample();
		bad[47] = 100; // second NAL unit claims 100 bytes
		PlayReadyEncryptionResult badResult = PlayReadyUtils.encryptVideo(encryptor, bad, 0, bad.length, 5);
		assertEquals(1, badResult.getSegments().size());
		assertEquals(44, badResult.getFragments().size());
	}

	/**
	 * When the cipher cannot encrypt, the parts to encrypt give no output instead of their clear
	 * bytes; only the clear parts of a video sample remain.
	 */
	@Test
	public void failedEncryptionGivesNoClearBytes()
	{
		byte[] audio = new byte[32];
		assertEquals(0, PlayReadyUtils.encryptAudio(encryptor(PlayReadyKeyInfo.ALGORITHMID_CBC), audio, 0, audio.length).getFragments().size());
		PlayReadyEncryptor encryptor = encryptor(PlayReadyKeyInfo.ALGORITHMID_CTR);
		assertEquals(0, PlayReadyUtils.encryptAudio(encryptor, audio, 0, audio.length).getFragments().size());

		byte[] sample = videoSample();
		List<RTPPacketFragment> fragments = PlayReadyUtils.encryptVideo(encryptor, sample, 0, sample.length, 5).getFragments().getFragments();
		assertEquals(2, fragments.size());
		assertEquals(12 + 7, fragmentsLength(fragments));
	}
}
