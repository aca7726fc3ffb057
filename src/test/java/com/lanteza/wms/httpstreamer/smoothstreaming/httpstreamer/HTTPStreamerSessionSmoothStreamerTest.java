package com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.StreamTestSupport;

import org.junit.Test;

/**
 * A Smooth Streaming session keeps the stored file indexes its requests open, and closes them when
 * it shuts down.
 */
public class HTTPStreamerSessionSmoothStreamerTest
{
	@Test
	public void noIndexIsKeptAfterShutdown() throws Exception
	{
		final StreamTestSupport support = new StreamTestSupport();
		support.instAnswers.put("getProperties", new WMSProperties());
		HTTPStreamerApplicationContextSmoothStreamer appContext = new HTTPStreamerApplicationContextSmoothStreamer()
		{
			public IApplicationInstance getAppInstance()
			{
				return support.appInstance;
			}
		};
		HTTPStreamerSessionSmoothStreamer session = new HTTPStreamerSessionSmoothStreamer();
		try
		{
			assertNotNull(session.getIndex(session, appContext, "mp4", "sample.mp4", 0, -1));
			assertTrue(session.containsIndex("sample.mp4"));

			session.shutdown();
			assertFalse(session.containsIndex("sample.mp4"));

			// a request still running when the session shut down gets no index to leak
			assertNull(session.getIndex(session, appContext, "mp4", "other.mp4", 0, -1));
			assertFalse(session.containsIndex("other.mp4"));
		}
		finally
		{
			support.close();
		}
	}
}
