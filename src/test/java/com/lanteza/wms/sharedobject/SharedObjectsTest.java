/*
 * Drives shared object messages through RequestProcessSO.execute against a real SharedObjects
 * store and checks the store afterwards. A Client on a stubbed virtual host is given a stubbed
 * application instance whose getSharedObjects returns that store, so whatever the processor
 * creates or changes is what the tests read back. Each message is built as raw bytes by soMessage
 * from events made by event.
 */
package com.lanteza.wms.sharedobject;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.request.RequestProcessSO;
import com.lanteza.wms.vhost.IVHost;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Proxy;

import org.junit.Before;
import org.junit.Test;

public class SharedObjectsTest
{
	private SharedObjects sharedObjects;
	private Client client;

	@SuppressWarnings("unchecked")
	private static <T> T proxy(Class<T> type, final Object sharedObjects)
	{
		// Answers getSharedObjects with the given store and every other call with a fixed value
		// chosen by return type: 500 for int, false for boolean, 0L for long and null for anything
		// else, so the client and the processor can run with no real host or application behind
		// them.
		return (T)Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (p, method, args) -> {
			if (method.getName().equals("getSharedObjects"))
				return sharedObjects;
			Class<?> rt = method.getReturnType();
			if (rt == int.class)
				return 500;
			if (rt == boolean.class)
				return false;
			if (rt == long.class)
				return 0L;
			return null;
		});
	}

	@Before
	public void setUp()
	{
		// Built fresh before each test and handed to the client's application instance below, so
		// every test starts with an empty store.
		sharedObjects = new SharedObjects(false);
		// Client id 7 is the value the slot's last client id is checked against after a change;
		// the host stub is given no store of its own.
		client = new Client(proxy(IVHost.class, null), 7);
		client.setAppInstance(proxy(IApplicationInstance.class, sharedObjects));
	}

	/** A shared object message: name, version, flags, reserved, then the events. */
	private static RequestFunction soMessage(String name, byte[]... events) throws IOException
	{
		ByteArrayOutputStream ba = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(ba);
		// writeUTF puts a two-byte length before the name, so "chat" takes 6 bytes, and the three
		// zero ints add 12 more, making 18 bytes before the first event.
		dos.writeUTF(name);
		dos.writeInt(0);
		dos.writeInt(0);
		dos.writeInt(0);
		for (byte[] event : events)
			dos.write(event);
		byte[] data = ba.toByteArray();

		RequestFunction function = new RequestFunction();
		// The type is set to 19 and the size to the full byte count, and all the data is added in
		// one piece.
		function.setType(19);
		function.setSize(data.length);
		function.addData(data, 0, data.length);
		return function;
	}

	private static byte[] event(int type, String slotName, byte[] value) throws IOException
	{
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		DataOutputStream bos = new DataOutputStream(body);
		if (slotName != null)
			bos.writeUTF(slotName);
		if (value != null)
			bos.write(value);
		ByteArrayOutputStream ba = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(ba);
		// Each event is one type byte, a four-byte big-endian body length, then the body: the slot
		// name in writeUTF form if given, then the raw value bytes; a use event with neither is
		// just 5 bytes, the type and a zero length.
		dos.writeByte(type);
		dos.writeInt(body.size());
		dos.write(body.toByteArray());
		return ba.toByteArray();
	}

	@Test
	public void slotSetByClientIsReadThroughSharedObjects() throws IOException
	{
		byte[] value = new AMFDataItem("hello").serialize();
		// Use and change travel together in one message, and afterwards the client is on the
		// object and the slot holds the decoded value.
		RequestProcessSO.execute(null, client, soMessage("chat", event(RequestProcessSO.EVENT_USE, null, null), event(RequestProcessSO.EVENT_REQUESTCHANGE, "topic", value)));

		ISharedObject so = sharedObjects.get("chat");
		assertTrue(so.isClient(client));
		assertEquals("hello", so.getProperty("topic").getValue());
		assertEquals(7, so.getSlot("topic").getLastClientId());

		// the client is sent the object with the change confirmed
		client.getSharedObjectUpdates();
		assertTrue(client.getRespFunctions().isPending());
	}

	@Test
	public void slotRemovedAndObjectReleased() throws IOException
	{
		// The object is made directly in the store, before any client uses it, with two numeric
		// slots.
		ISharedObject so = sharedObjects.getOrCreate("scores");
		so.setProperty("a", 1);
		so.setProperty("b", 2);

		RequestProcessSO.execute(null, client, soMessage("scores", event(RequestProcessSO.EVENT_USE, null, null), event(RequestProcessSO.EVENT_REQUESTREMOVE, "a", null)));
		assertFalse(so.containsSlot("a"));
		// Read through Number.doubleValue so the check holds whatever numeric type the slot keeps
		// the value as; slot b is untouched by the removal of slot a.
		assertEquals(2.0, ((Number)so.getProperty("b").getValue()).doubleValue(), 0.0);

		// A release event alone, sent in a second message, takes the client off the object.
		RequestProcessSO.execute(null, client, soMessage("scores", event(RequestProcessSO.EVENT_RELEASE, null, null)));
		assertFalse(so.isClient(client));
	}

	@Test
	public void changeOfUnknownObjectSetsNothing() throws IOException
	{
		byte[] value = new AMFDataItem("x").serialize();
		// No use event comes first, and afterwards the store still has no object of that name, so
		// a change alone does not create one.
		RequestProcessSO.execute(null, client, soMessage("ghost", event(RequestProcessSO.EVENT_REQUESTCHANGE, "s", value)));
		assertNull(sharedObjects.get("ghost"));
	}

	@Test
	public void eventLongerThanMessageStopsProcessing() throws IOException
	{
		byte[] use = event(RequestProcessSO.EVENT_USE, null, null);
		// A type byte followed by length bytes 0, 0, 0x10, 0, which read big-endian as 4096, while
		// no body bytes follow at all; the use event before it is still applied but the change is
		// not, so the object ends with the client and no slots.
		byte[] broken = new byte[] {RequestProcessSO.EVENT_REQUESTCHANGE, 0, 0, 0x10, 0};
		RequestProcessSO.execute(null, client, soMessage("chat", use, broken));
		assertTrue(sharedObjects.get("chat").isClient(client));
		assertEquals(0, sharedObjects.get("chat").size());
	}

	/** A shared object made on its own takes clients before it is given to any SharedObjects. */
	@Test
	public void clientAddedBeforeParentIsSet()
	{
		// Made with a null third argument and never put in any store.
		SharedObject so = new SharedObject("free", false, null);
		so.addClient(client);
		assertTrue(so.isClient(client));
		assertEquals(1, so.getClients().size());
	}
}
