package com.lanteza.wms.mediacaster.wowza;

import static org.junit.Assert.assertFalse;

import com.lanteza.wms.rtp.RTPTestSupport;

import org.junit.Test;

/**
 * The reconnector of a live media stream receiver.
 */
public class LiveMediaStreamReceiverTest
{
	@Test
	public void failedReconnectorLetsTheNextOneStart()
	{
		final RTPTestSupport support = new RTPTestSupport();
		LiveMediaStreamReceiver receiver = new LiveMediaStreamReceiver()
		{
			{
				appInstance = support.appInstance;
			}
		};
		// started, then disconnected before it reads the URL list
		receiver.isReconnectorRunning = true;
		receiver.liveMediaStreamURL = null;

		receiver.new Reconnector(receiver).run();

		assertFalse(receiver.isReconnectorRunning());
	}
}
