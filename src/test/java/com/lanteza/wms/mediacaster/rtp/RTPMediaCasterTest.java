package com.lanteza.wms.mediacaster.rtp;

import static org.junit.Assert.assertFalse;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.rtp.RTPTestSupport;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/**
 * The RTP media caster's reconnector as scheduleReconnect runs it.
 */
public class RTPMediaCasterTest
{
	@Test
	public void reconnectorThatFailsCanBeScheduledAgain() throws Exception
	{
		Map<String, Object> answers = new HashMap<String, Object>();
		answers.put("getContextStr", "app/inst");
		RTPMediaCaster caster = new RTPMediaCaster();
		caster.setAppInstance(RTPTestSupport.answering(IApplicationInstance.class, answers));
		Field running = RTPMediaCaster.class.getDeclaredField("running");
		running.setAccessible(true);
		running.setBoolean(caster, true);	// as scheduleReconnect sets it

		// no media caster stream item: the attempt throws inside the loop
		caster.new Reconnector(caster).run();

		assertFalse(running.getBoolean(caster));
	}
}
