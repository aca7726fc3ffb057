/*
 * Checks HTTPStreamerContext's session registry and its per-stream key cache, with the interfaces
 * it calls built as dynamic proxies. stub() answers each getter from a map keyed by method name
 * and records every call in a shared count map. session() uses it to make a session with an id and
 * a timeout flag. The idle test runs the timeout sweep and reads the count maps to see which
 * session got shutdown. The key test compares keys across stream names and across two contexts.
 */
package com.lanteza.wms.httpstreamer.model;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/**
 * A virtual host's HTTP streaming context: the sessions the streamers hand it (timed out and shut
 * down when idle) and the stream encryption keys the packetizers and indexes share.
 */
public class HTTPStreamerContextTest
{
	/** a stand-in built from the values its getters give; other calls are counted */
	static <T> T stub(Class<T> type, final Map<String, Object> values, final Map<String, Integer> calls)
	{
		// Methods are matched by name only, so overloads share one value and one count.
		return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, new InvocationHandler()
		{
			public Object invoke(Object proxy, Method method, Object[] args)
			{
				// The call is counted before it is answered, so methods with no mapped value, such
				// as shutdown, still show up in the map.
				Integer count = calls.get(method.getName());
				calls.put(method.getName(), count == null ? 1 : count+1);
				// isTimeout is answered from the "timeout" key whatever time it is given, so the
				// sweep sees the flag passed to session().
				if (method.getName().equals("isTimeout"))
					return values.get("timeout");
				Object value = values.get(method.getName());
				// A proxy may not return null for a primitive return type, so unmapped boolean
				// methods answer false.
				if (value == null && method.getReturnType() == boolean.class)
					return false;
				return value;
			}
		}));
	}

	/**
	 * getSessionId answers the id; every call on the session is counted into the given map.
	 */
	static IHTTPStreamerSession session(String id, boolean timedOut, Map<String, Integer> calls)
	{
		Map<String, Object> values = new HashMap<String, Object>();
		values.put("getSessionId", id);
		values.put("timeout", timedOut);
		return stub(IHTTPStreamerSession.class, values, calls);
	}

	@Test
	public void idleSessionsAreShutDownAndRemoved()
	{
		HTTPStreamerSessions sessions = new HTTPStreamerContext(null).getSessions();
		Map<String, Integer> idleCalls = new HashMap<String, Integer>();
		Map<String, Integer> activeCalls = new HashMap<String, Integer>();
		IHTTPStreamerSession idle = session("11", true, idleCalls);
		IHTTPStreamerSession active = session("12", false, activeCalls);
		sessions.addSession(idle);
		sessions.addSession(active);
		assertSame(idle, sessions.getSession("11"));

		// The time passed does not matter here: only the stub's flag decides which session counts
		// as timed out.
		sessions.removeTimedOutSessions(System.currentTimeMillis());

		assertNull(sessions.getSession("11"));
		assertSame(active, sessions.getSession("12"));
		// The idle session got exactly one shutdown call; the active one has no "shutdown" entry,
		// so it got none.
		assertEquals(Integer.valueOf(1), idleCalls.get("shutdown"));
		assertNull(activeCalls.get("shutdown"));
		assertEquals(1, sessions.getSessions().size());

		// a session removed twice is shut down once only by the timer
		assertNull(sessions.removeSession(idle));
	}

	@Test
	public void streamsShareOneKeyEach()
	{
		Map<String, Object> appValues = new HashMap<String, Object>();
		appValues.put("getName", "live");
		// The call counts of these two proxies are never read, so fresh maps are passed.
		IApplication app = stub(IApplication.class, appValues, new HashMap<String, Integer>());
		Map<String, Object> instanceValues = new HashMap<String, Object>();
		instanceValues.put("getName", "_definst_");
		instanceValues.put("getApplication", app);
		IApplicationInstance appInstance = stub(IApplicationInstance.class, instanceValues, new HashMap<String, Integer>());

		HTTPStreamerContext context = new HTTPStreamerContext(null);
		byte[] key = context.getEncKey(appInstance, "myStream");
		assertNotNull(key);
		assertEquals(16, key.length);
		// A second call for the same stream on the same context gives equal bytes.
		assertArrayEquals(key, context.getEncKey(appInstance, "myStream"));
		assertFalse(Arrays.equals(key, context.getEncKey(appInstance, "otherStream")));

		// another virtual host makes its own keys
		assertFalse(Arrays.equals(key, new HTTPStreamerContext(null).getEncKey(appInstance, "myStream")));
	}
}
