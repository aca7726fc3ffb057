/*
 * Checks that FileCache.cacheURL cleans up when a download fails partway. A custom URL handler
 * serves a stream that yields 100 bytes and then throws. The test asserts that the stream was
 * closed and that no file exists at the path urlToPath gives for that URL.
 */
package com.lanteza.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.file.Files;

import org.junit.Test;

public class FileCacheTest
{
	/**
	 * A download that breaks off partway leaves no cache file and no open remote stream.
	 */
	@Test
	public void brokenDownloadIsClosedAndDropped() throws Exception
	{
		final boolean[] closed = new boolean[1];
		final InputStream remote = new InputStream()
		{
			int count = 0;

			public int read() throws IOException
			{
				// The compare runs before the increment, so calls 0 to 99 return 'x' and the 101st
				// call throws.
				if (count++ >= 100)
					throw new IOException("connection reset");
				return 'x';
			}

			public void close()
			{
				closed[0] = true;
			}
		};
		URL url = new URL(null, "test://host/media.mp4", new URLStreamHandler()
		{
			protected URLConnection openConnection(URL u)
			{
				return new URLConnection(u)
				{
					public void connect()
					{
					}

					public InputStream getInputStream()
					{
						return remote;
					}
				};
			}
		});

		File dir = Files.createTempDirectory("filecache").toFile();
		FileCache cache = new FileCache();
		cache.setBasePath(new File(dir, "cache"));
		File target = new File(cache.urlToPath(url));
		// Any leftover file is removed first, so the target can only exist afterwards if cacheURL
		// leaves it there.
		target.delete();
		target.getParentFile().mkdirs();

		cache.cacheURL(url);
		assertTrue(closed[0]);
		assertFalse(target.exists());
		FileUtils.deleteDirectory(dir);
	}
}
