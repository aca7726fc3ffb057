/*
 * Tests that the application instance's stream manager makes a caster from the vhost's media
 * caster list, gives it a stream item holding one lock, refuses a second start of the same name,
 * and on stop shuts the caster down and drops the stream; a type not in the list starts nothing.
 * The vhost and application answer from maps keyed by method name. NotingMediaCaster records calls
 * in static fields, so each test clears them first.
 */
package com.lanteza.wms.mediacaster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.ApplicationInstanceTestSupport;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.rtp.RTPTestSupport;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.vhost.IVHost;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReentrantReadWriteLock;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.mina.common.IoSession;
import org.junit.Test;

/**
 * Media casters started and stopped by the application instance's MediaCasterStreamManager, the
 * caster made by MediaCasterFactory from the vhost's media caster list.
 */
public class MediaCasterStreamManagerTest
{
	/** A media caster that notes what is asked of it */
	public static class NotingMediaCaster extends MediaCaster
	{
		/**
		 * Static and shared by every caster and test; the test's own order of events is checked
		 * only after clearing it.
		 */
		static List<String> events = new ArrayList<String>();
		/**
		 * The caster most recently initialized, so the test can reach the stream item the manager
		 * gave it.
		 */
		static NotingMediaCaster last = null;

		public void init(MediaCasterStreamItem mcStreamItem, MediaCasterItem mcDef, IApplicationInstance appInstance, String mediaCasterId, String streamExt)
		{
			super.init(mcStreamItem, mcDef, appInstance, mediaCasterId, streamExt);
			events.add("init:" + mediaCasterId);
			last = this;
		}

		public void shutdown(boolean immediate)
		{
			// Only notes the call; the base class shutdown does not run.
			events.add("shutdown:" + getMediaCasterId());
		}

		/**
		 * Players and sessions play no part in these tests, so these do nothing.
		 */
		public void registerPlayer(IMediaStreamPlay player)
		{
		}

		public void unregisterPlayer(IMediaStreamPlay player)
		{
		}

		public void sessionOpened(IoSession session)
		{
		}

		public void sessionClosed(IoSession session)
		{
		}
	}

	private ApplicationInstance appInstance()
	{
		MediaCasterList mediaCasterList = new MediaCasterList();
		// The key "noting" is the caster type later passed to startStream; the class name lets the
		// factory build a NotingMediaCaster.
		mediaCasterList.getMediaCasterDefs().put("noting", new MediaCasterItem("noting", "live", NotingMediaCaster.class.getName()));

		Map<String, Object> vhostAnswers = new HashMap<String, Object>();
		Map<String, Object> appAnswers = new HashMap<String, Object>();
		// The vhost is built before the maps are filled so that appAnswers can return it for
		// getVHost.
		IVHost vhost = RTPTestSupport.answering(IVHost.class, vhostAnswers);
		IApplication application = RTPTestSupport.answering(IApplication.class, appAnswers);
		vhostAnswers.put("getName", "_vhost_");
		vhostAnswers.put("getMediaCasterList", mediaCasterList);
		vhostAnswers.put("getApplicationLock", new WMSReentrantReadWriteLock());
		appAnswers.put("getName", "app");
		appAnswers.put("getVHost", vhost);
		appAnswers.put("getConfigPath", new java.io.File(System.getProperty("java.io.tmpdir"), "no-such-dir/Application.xml").getPath());
		return ApplicationInstanceTestSupport.create("inst", application);
	}

	@Test
	public void casterIsStartedAndStopped()
	{
		NotingMediaCaster.events.clear();
		ApplicationInstance appInstance = appInstance();
		MediaCasterStreamManager manager = appInstance.getMediaCasterStreams().getStreamManager();

		assertTrue(manager.startStream("camera1", "noting"));
		assertEquals(1, NotingMediaCaster.events.size());
		// Checked with startsWith because the caster id may hold more than the stream name; the
		// shutdown check below compares with the id itself.
		assertTrue(NotingMediaCaster.events.get(0).startsWith("init:camera1"));
		assertNotNull(NotingMediaCaster.last);
		MediaCasterStreamItem item = NotingMediaCaster.last.getMediaCasterStreamItem();
		// A running caster holds exactly one lock on its stream item.
		assertEquals(1, item.getLockCount());

		// a second start of the same stream is refused and leaves the caster as it was
		assertFalse(manager.startStream("camera1", "noting"));
		assertEquals(1, item.getLockCount());
		assertEquals(1, manager.getStreamList().size());

		assertTrue(manager.stopStream("camera1"));
		assertEquals("shutdown:" + item.getMediaCaster().getMediaCasterId(), NotingMediaCaster.events.get(NotingMediaCaster.events.size() - 1));
		assertEquals(0, manager.getStreamList().size());
		// Once stopped, the item is invalid and a second stop of the same name returns false.
		assertFalse(item.isValid());
		assertFalse(manager.stopStream("camera1"));
	}

	@Test
	public void unknownCasterTypeStartsNothing()
	{
		NotingMediaCaster.events.clear();
		ApplicationInstance appInstance = appInstance();
		MediaCasterStreamManager manager = appInstance.getMediaCasterStreams().getStreamManager();
		assertFalse(manager.startStream("camera2", "nosuchcaster"));
		assertEquals(0, manager.getStreamList().size());
		assertEquals(0, NotingMediaCaster.events.size());
	}
}
