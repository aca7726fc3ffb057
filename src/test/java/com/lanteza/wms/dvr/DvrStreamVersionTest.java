/*
 * Tests how a DVR stream manager treats versioned stream names of the form "base.version". It
 * covers parsing them, keeping one store per valid version, removing a store only under the lock
 * on the manager's streams map, and counting a repeater manifest whose store can't be built. Each
 * test makes its own manager under a new temporary folder.
 */
package com.lanteza.wms.dvr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DvrStreamVersionTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void versionedStreamNamesAreParsed()
	{
		// The version is the number after the last dot, so "my.Stream.12" gives 12. A name without
		// a dot gives 0, and non-digits, nothing after the dot, or null give -1.
		assertEquals(3, DvrStreamManagerUtils.parseVersionedStreamForVersion("myStream.3"));
		assertEquals(12, DvrStreamManagerUtils.parseVersionedStreamForVersion("my.Stream.12"));
		assertEquals(0, DvrStreamManagerUtils.parseVersionedStreamForVersion("myStream"));
		assertEquals(-1, DvrStreamManagerUtils.parseVersionedStreamForVersion("myStream.x"));
		assertEquals(-1, DvrStreamManagerUtils.parseVersionedStreamForVersion("myStream."));
		assertEquals(-1, DvrStreamManagerUtils.parseVersionedStreamForVersion(null));

		// The base is the text before the last dot only when the version parses; "myStream.x"
		// comes back whole.
		assertEquals("my.Stream", DvrStreamManagerUtils.parseVersionedStreamForBase("my.Stream.12"));
		assertEquals("myStream", DvrStreamManagerUtils.parseVersionedStreamForBase("myStream"));
		assertEquals("myStream.x", DvrStreamManagerUtils.parseVersionedStreamForBase("myStream.x"));
	}

	@Test
	public void storesAreKeptByVersion()
	{
		DvrTestSupport.TestDvrStreamManager manager = new DvrTestSupport.TestDvrStreamManager(DvrTestSupport.appInstance(folder.getRoot()), "myStream", folder.getRoot(), false, 0);
		// A null manifest is enough for the manager to create a store for the versioned name.
		manager.initialManifest("myStream.1", null);
		manager.initialManifest("myStream.3", null);
		manager.initialManifest("myStream.x", null);

		// "myStream.x" parses to version -1 and is left out, so the highest of 1 and 3 is 3.
		assertEquals(3, manager.getHighestVersion());
		assertEquals("myStream.3", manager.getHighestVersionedStore().getStreamName());
		assertSame(manager.getHighestVersionedStore(), manager.getStreamStore("myStream.3"));
		// Here the default streaming store is the version 1 store, not the highest one.
		assertEquals("myStream.1", manager.getDefaultStreamingStore().getStreamName());
		// a name without a valid version isn't kept
		assertNull(manager.getStreamStore("myStream.x"));
		assertEquals(2, manager.getStreamStores().size());
	}

	@Test
	public void storeIsRemovedOnlyWhileNoOtherThreadHoldsTheStores() throws Exception
	{
		final DvrTestSupport.TestDvrStreamManager manager = new DvrTestSupport.TestDvrStreamManager(DvrTestSupport.appInstance(folder.getRoot()), "myStream", folder.getRoot(), false, 0);
		manager.initialManifest("myStream.1", null);
		final IDvrStreamStore store = manager.getStreamStore("myStream.1");
		Thread remover = new Thread()
		{
			public void run()
			{
				manager.removeStreamStore(store);
			}
		};
		// another thread adds a store: the store map is held, as addStreamStore holds it
		synchronized (manager.streams)
		{
			// The remover starts while this thread holds the streams map's monitor, so
			// removeStreamStore must wait. join(500) gives it half a second to prove it doesn't
			// change the map meanwhile.
			remover.start();
			remover.join(500);
			assertEquals("the map is not changed while another thread holds it", 1, manager.streams.size());
		}
		// Once the monitor is released, an unbounded join waits for the removal to finish.
		remover.join();
		assertEquals(0, manager.getStreamStores().size());
	}

	@Test
	public void repeaterManifestIsQueuedWhenItsStoreCannotBeBuilt()
	{
		DvrTestSupport.TestDvrStreamManager manager = new DvrTestSupport.TestDvrStreamManager(DvrTestSupport.appInstance(folder.getRoot()), "myStream", folder.getRoot(), false, 0)
		{
			@Override
			protected IDvrStreamStore constructStreamStore(String streamName)
			{
				// Makes every store construction fail, so initialManifest can't build one.
				throw new IllegalStateException("no store");
			}
		};
		manager.initialManifest("myStream.0", null);
		assertNull(manager.getStreamStore("myStream.0"));
		// The manifest is still counted as a repeater message: the last sequence is 1 although no
		// store exists.
		assertEquals(1, manager.getRepeaterLastSeqence());
	}
}
