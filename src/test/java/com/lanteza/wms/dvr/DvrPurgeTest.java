package com.lanteza.wms.dvr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.lanteza.wms.dvr.impl.DvrPurgeController;
import com.lanteza.wms.dvr.impl.DvrPurgeControllerFactory;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DvrPurgeTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private DvrStreamStoreBase createStore(int windowSeconds)
	{
		// The last argument is the purge window in seconds; 10 gives a 10000 ms window.
		DvrTestSupport.TestDvrStreamManager manager = new DvrTestSupport.TestDvrStreamManager(DvrTestSupport.appInstance(folder.getRoot()), "myStream", folder.getRoot(), false, windowSeconds);
		manager.initialManifest("myStream.0", null);
		// ten chunks of two seconds, with a second time mapping at the sixth
		manager.addManifestEntries("myStream.0", DvrTestSupport.videoEntries(10, 2000, 0, 5, 3000));
		DvrStreamStoreBase store = (DvrStreamStoreBase)manager.getStreamStore("myStream.0");
		// The controller is set on the store's field by hand; getPurgeController returns it.
		store.purgeController = DvrPurgeControllerFactory.createInstance(store, DvrPurgeController.class.getName());
		assertNotNull(store.purgeController);
		return store;
	}

	@Test
	public void entriesOutOfTheWindowArePurged()
	{
		DvrStreamStoreBase store = createStore(10);

		// the store moves its current time on as chunks come in
		store.changeCurrentTime(21000);

		IDvrManifest manifest = store.getManifest();
		// entries that end before 11 s are gone
		assertEquals(5, manifest.getRecordedEntries(9).size());
		// The window starts at 21000 - 10000 = 11000. Chunks 0-4 end by 10000, and chunk 5
		// (10000-12000) is the first one kept.
		assertEquals(5, manifest.getFirstEntry(9).getIndex());
		assertNull(manifest.getRecordedEntryByIndex(9, 4));
		// the time mapping of the entries left stays, the one before it goes
		assertEquals(1, manifest.getRecordedEntries(998).size());
		assertEquals(10000, ((DvrManifestTimeMapEntry)manifest.getFirstEntry(998)).getTimeMapping().dvrTime);
		// The last purge time is the current time that triggered the purge.
		assertEquals(21000, store.getPurgeController().getLastPurgeTime());

		// a chunk that ends inside the window keeps the mapping it needs
		DvrStreamStoreBase other = createStore(10);
		// The window starts at 10000; chunk 4 ends exactly there and is kept, and with it the
		// first time mapping.
		other.changeCurrentTime(20000);
		assertEquals(4, other.getManifest().getFirstEntry(9).getIndex());
		assertEquals(2, other.getManifest().getRecordedEntries(998).size());
	}

	@Test
	public void nothingIsPurgedInsideTheWindowOrWithoutWindow()
	{
		DvrStreamStoreBase store = createStore(10);
		// 9000 is below the 10000 ms window, so no purge runs and the last purge time stays 0.
		store.changeCurrentTime(9000);
		assertEquals(10, store.getManifest().getRecordedEntries(9).size());
		assertEquals(0, store.getPurgeController().getLastPurgeTime());

		// the current time never goes back
		store.changeCurrentTime(20000);
		// A lower time is ignored, and the current time stays 20000.
		store.changeCurrentTime(15000);
		assertEquals(20000, store.getPurgeController().getCurrentTime());

		// A window of 0 never purges.
		DvrStreamStoreBase unlimited = createStore(0);
		unlimited.changeCurrentTime(20000);
		assertEquals(10, unlimited.getManifest().getRecordedEntries(9).size());
	}

	@Test
	public void unknownPurgeControllerClassGivesNoController()
	{
		DvrStreamStoreBase store = createStore(10);
		// A class that does not exist and a class that is not a controller both give null.
		assertNull(DvrPurgeControllerFactory.createInstance(store, "com.lanteza.wms.dvr.NoSuchController"));
		assertNull(DvrPurgeControllerFactory.createInstance(store, DvrChunk.class.getName()));
	}
}
