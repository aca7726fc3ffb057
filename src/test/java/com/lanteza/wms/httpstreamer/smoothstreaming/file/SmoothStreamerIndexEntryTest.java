/*
 * Tests that HTTPStreamerSmoothStreamerIndexEntry hands out the fragment list its media reader
 * builds. For video and audio alike it drops the list's first 8 bytes when the flag is true, and
 * for video it passes the list on unchanged when the flag is false.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.file;

import static org.junit.Assert.assertArrayEquals;

import com.lanteza.wms.rtp.depacketizer.RTPPacketFragment;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragmentList;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import org.junit.Test;

/**
 * A stored file's index entry hands out the fragments its media reader builds, with or without
 * their 8 byte header.
 */
public class SmoothStreamerIndexEntryTest
{
	@Test
	public void headerIsStrippedFromTheFragment()
	{
		final RTPPacketFragmentList built = new RTPPacketFragmentList();
		built.addPacketFragment(new RTPPacketFragment(new byte[]{0, 0, 0, 8, 'm', 'o', 'o', 'f', 1, 2, 3}, 0, 11));
		built.addPacketFragment(new RTPPacketFragment(new byte[]{4, 5}, 0, 2));
		IMediaReaderSmoothStreamer reader = (IMediaReaderSmoothStreamer)Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{IMediaReaderSmoothStreamer.class}, new InvocationHandler()
		{
			public Object invoke(Object proxy, Method method, Object[] args)
			{
				// Every call on the reader proxy returns this same list, whatever the method.
				return built;
			}
		});
		HTTPStreamerSmoothStreamerIndexEntry entry = new HTTPStreamerSmoothStreamerIndexEntry("sample", "mp4", "");
		entry.setMediaReader(reader);

		// The 11-byte first fragment loses its 8-byte moof box header, leaving 1, 2, 3, followed
		// by the second fragment's 4, 5.
		assertArrayEquals(new byte[]{1, 2, 3, 4, 5}, entry.getVideoFragment(0, true).toByteArray());
		assertArrayEquals(new byte[]{1, 2, 3, 4, 5}, entry.getAudioFragment(0, true).toByteArray());
		// With the flag false the bytes come out exactly as built.
		assertArrayEquals(built.toByteArray(), entry.getVideoFragment(0, false).toByteArray());
	}
}
