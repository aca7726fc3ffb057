/*
 * Parses a shared object message and dispatches each event to SharedObjectActions, with one
 * deserialize context shared by all events of the message. The header is a UTF name, a version
 * int, a flags int whose 0x02 bit marks the object persistent, and a reserved int. Each event is a
 * type byte, a 4-byte length and that many bytes. A read error ends parsing and is logged; events
 * dispatched before it are not undone.
 */
package com.lanteza.wms.request;

import com.lanteza.wms.amf.AMFDataContextDeserialize;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.sharedobject.SharedObjectActions;
import com.lanteza.wms.vhost.IVHost;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

/**
 * Runs a shared object message from a client: after the object's name, version and flags
 * come its events (type byte, length, data): use, release, request change, send message
 * and request remove.
 */
public class RequestProcessSO
{
	public static final int EVENT_USE = 0x01;
	public static final int EVENT_RELEASE = 0x02;
	public static final int EVENT_REQUESTCHANGE = 0x03;
	public static final int EVENT_SENDMESSAGE = 0x06;
	public static final int EVENT_REQUESTREMOVE = 0x0a;

	public static void execute(IVHost vhost, IClient client, RequestFunction function)
	{
		byte[] data = function.getData();
		int offset = 0;
		// Type 16 bodies that start with a zero byte have it skipped, so the name's two-byte
		// length is read from the byte after it.
		if (function.getType() == 16 && data.length > 0 && data[0] == 0)
			offset = 1;

		try
		{
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(data, offset, data.length - offset));
			String name = in.readUTF();
			in.readInt(); // version
			int flags = in.readInt();
			in.readInt(); // reserved
			boolean persistent = (flags & 0x02) != 0;
			AMFDataContextDeserialize context = new AMFDataContextDeserialize();

			// On a byte-array stream available() is the exact count of bytes left, so the loop
			// ends right after the last event.
			while (in.available() > 0)
			{
				int eventType = in.readUnsignedByte();
				int len = in.readInt();
				// Rejects a negative length or one longer than the bytes left, so readFully can't
				// run past the message; events after a bad length are not read.
				if (len < 0 || len > in.available())
				{
					WMSLoggerFactory.getLogger(RequestProcessSO.class).error("RequestProcessSO.execute[" + name + "]: bad event length: " + len);
					break;
				}
				byte[] eventData = new byte[len];
				in.readFully(eventData);

				switch (eventType)
				{
					case EVENT_USE:
						SharedObjectActions.connect(client, name, persistent, context);
						break;
					case EVENT_RELEASE:
						SharedObjectActions.disconnect(client, name, persistent, context);
						break;
					case EVENT_REQUESTCHANGE:
					{
						DataInputStream ein = new DataInputStream(new ByteArrayInputStream(eventData));
						String slotName = ein.readUTF();
						// Whatever follows the slot name is the value, passed on as undecoded
						// bytes.
						byte[] value = new byte[ein.available()];
						ein.readFully(value);
						SharedObjectActions.setValue(client, name, persistent, slotName, value, context);
						break;
					}
					case EVENT_SENDMESSAGE:
					{
						DataInputStream ein = new DataInputStream(new ByteArrayInputStream(eventData));
						ein.readUnsignedByte(); // string marker of the handler name
						String handlerName = ein.readUTF();
						byte[] args = new byte[ein.available()];
						ein.readFully(args);
						SharedObjectActions.send(client, name, persistent, handlerName, args, context);
						break;
					}
					case EVENT_REQUESTREMOVE:
					{
						DataInputStream ein = new DataInputStream(new ByteArrayInputStream(eventData));
						String slotName = ein.readUTF();
						SharedObjectActions.delete(client, name, persistent, slotName, context);
						break;
					}
					default:
						WMSLoggerFactory.getLogger(RequestProcessSO.class).warn("RequestProcessSO.execute[" + name + "]: event type not handled: " + eventType);
						break;
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RequestProcessSO.class).error("RequestProcessSO.execute: " + e.toString());
		}
	}
}
