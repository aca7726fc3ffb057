package com.lanteza.wms.mediareader.flv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lanteza.io.IRandomAccessReader;
import com.lanteza.wms.stream.MediaIndexCacheSingleton;
import com.lanteza.wms.stream.file.MediaStreamIndex;

import org.junit.After;
import org.junit.Test;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

public class MediaReaderFLVNodeDataTest
{
	/** A file as the index cache sees it: a path, a length and a modification time. */
	private static IRandomAccessReader fileReader(final String path, final long length, final long lastModified)
	{
		// Only the four calls the cache makes are answered; any other call throws, so the test
		// fails if the cache starts using more of the reader.
		InvocationHandler handler = new InvocationHandler()
		{
			public Object invoke(Object proxy, Method method, Object[] args)
			{
				String name = method.getName();
				if (name.equals("getPath"))
					return path;
				if (name.equals("length"))
					return Long.valueOf(length);
				if (name.equals("lastModified"))
					return Long.valueOf(lastModified);
				if (name.equals("exists"))
					return Boolean.TRUE;
				throw new UnsupportedOperationException(name);
			}
		};
		return (IRandomAccessReader)Proxy.newProxyInstance(IRandomAccessReader.class.getClassLoader(), new Class[] { IRandomAccessReader.class }, handler);
	}

	private static MediaReaderFLVNodeData nodeData(int items, boolean hitEnd)
	{
		MediaReaderFLVNodeData data = new MediaReaderFLVNodeData();
		MediaStreamIndex index = new MediaStreamIndex();
		for (int i = 0; i < items; i++)
			index.addItem(i * 1000L, 13 + i * 500L);
		index.setHitEnd(hitEnd);
		data.setMediaStreamIndex(index);
		return data;
	}

	@After
	public void tearDown()
	{
		// The cache is one instance for the whole process, so every test shuts it down when it
		// ends.
		MediaIndexCacheSingleton.getInstance().shutdown();
	}

	/**
	 * The index of an FLV file is kept by the index cache: added as pending, taken in by the
	 * watchdog as a copy, found again for the same unchanged file and dropped when the file changes.
	 */
	@Test
	public void indexKeptByTheCache()
	{
		MediaIndexCacheSingleton cache = MediaIndexCacheSingleton.getInstance();
		IRandomAccessReader file = fileReader("/media/a.flv", 5000, 77);

		MediaReaderFLVNodeData data = nodeData(3, true);
		cache.addPending("cid", file, data);
		// addPending stamps the node with the file's checksum right away.
		assertEquals(MediaIndexCacheSingleton.toChecksum(file), data.getChecksum());
		// A pending index can't be found until the watchdog has taken it in.
		assertNull(cache.get("cid", file));

		// The watchdog moves pending entries into the cache as copies.
		cache.doWatchdog();
		MediaReaderFLVNodeData cached = (MediaReaderFLVNodeData)cache.get("cid", file);
		assertNotSame(data, cached);
		assertNotSame(data.getMediaStreamIndex(), cached.getMediaStreamIndex());
		assertEquals(3, cached.getExtent());
		assertTrue(cached.isHitEnd());
		assertEquals(1013, cached.getMediaStreamIndex().getPosition(2));
		assertTrue(cached.getLastAccessed() > 0);

		// the copy does not follow later changes of the reader's own index
		data.getMediaStreamIndex().addItem(3000, 1513);
		// The reader's own index now has 4 items while the copy still reports 3.
		assertEquals(3, cached.getExtent());

		// A changed length or a different path with the same modification time finds nothing.
		assertNull(cache.get("cid", fileReader("/media/a.flv", 5001, 77)));
		assertNull(cache.get("cid", fileReader("/media/b.flv", 5000, 77)));
	}

	/**
	 * A pending index replaces the cached one only if it covers more of the file or the file changed.
	 */
	@Test
	public void longerIndexReplacesShorter()
	{
		MediaIndexCacheSingleton cache = MediaIndexCacheSingleton.getInstance();
		IRandomAccessReader file = fileReader("/media/a.flv", 5000, 77);

		cache.addPending("cid", file, nodeData(2, false));
		cache.doWatchdog();
		// A 1-item index for the same unchanged file doesn't replace the 2-item one.
		cache.addPending("cid", file, nodeData(1, false));
		cache.doWatchdog();
		assertEquals(2, ((MediaReaderFLVNodeData)cache.get("cid", file)).getExtent());

		cache.addPending("cid", file, nodeData(4, true));
		cache.doWatchdog();
		MediaReaderFLVNodeData cached = (MediaReaderFLVNodeData)cache.get("cid", file);
		assertEquals(4, cached.getExtent());
		assertTrue(cached.isHitEnd());

		// The changed file's 1-item index replaces the 4-item one, and the old file's key no
		// longer finds it.
		IRandomAccessReader changed = fileReader("/media/a.flv", 6000, 78);
		cache.addPending("cid", changed, nodeData(1, false));
		cache.doWatchdog();
		assertEquals(1, cache.get("cid", changed).getExtent());
		assertNull(cache.get("cid", file));
	}

	/** A node without an index reports no extent and no end. */
	@Test
	public void noIndex()
	{
		MediaReaderFLVNodeData data = new MediaReaderFLVNodeData();
		// A null index is allowed and counts as empty.
		data.setMediaStreamIndex(null);
		assertEquals(0, data.getExtent());
		assertFalse(data.isHitEnd());
	}
}
