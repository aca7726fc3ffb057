package com.lanteza.wms.httpstreamer.smoothstreaming.multicast;

import static org.junit.Assert.assertFalse;

import org.junit.Test;

/**
 * An authorizer whose multicast group cannot be resolved does not start its listener thread.
 */
public class SmoothStreamingMulticastAuthorizerTest
{
	@Test
	public void noThreadWhenGroupFails()
	{
		SmoothStreamingMulticastAuthorizer authorizer = new SmoothStreamingMulticastAuthorizer("[bad");
		try
		{
			authorizer.init();
			assertFalse(authorizer.isAlive());
		}
		finally
		{
			authorizer.shutdown();
		}
	}
}
