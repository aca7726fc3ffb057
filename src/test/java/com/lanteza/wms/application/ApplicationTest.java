/*
 * Checks that an Application whose instance-create listener throws keeps nothing under that
 * instance name. The virtual host is built by RTPTestSupport.answering from a map of method names
 * to values. It supplies a name, a temporary home path and a read/write lock.
 */
package com.lanteza.wms.application;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.lanteza.util.FileUtils;
import com.lanteza.wms.rtp.RTPTestSupport;
import com.lanteza.wms.vhost.IVHost;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReentrantReadWriteLock;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class ApplicationTest
{
	/**
	 * An instance whose start fails is neither kept nor handed out.
	 */
	@Test
	public void instanceThatFailsToStartIsNotKept() throws Exception
	{
		// The temporary directory is the host's home path and is deleted at the end.
		File homeDir = Files.createTempDirectory("application").toFile();
		Map<String, Object> vhostAnswers = new HashMap<String, Object>();
		vhostAnswers.put("getName", "_vhost_");
		vhostAnswers.put("getHomePath", homeDir.getPath());
		vhostAnswers.put("getApplicationLock", new WMSReentrantReadWriteLock());
		Application application = new Application("app", RTPTestSupport.answering(IVHost.class, vhostAnswers));
		application.addApplicationInstanceListener(new IApplicationInstanceNotify()
		{
			public void onApplicationInstanceCreate(IApplicationInstance appInstance)
			{
				throw new IllegalStateException("start failed");
			}

			public void onApplicationInstanceDestroy(IApplicationInstance appInstance)
			{
			}
		});

		// The listener throws on creation, so asking for "inst" must give null. The next check
		// shows no instance stays loaded under that name.
		assertNull(application.getAppInstance("inst"));
		assertFalse(application.isAppInstanceLoaded("inst"));
		FileUtils.deleteDirectory(homeDir);
	}
}
