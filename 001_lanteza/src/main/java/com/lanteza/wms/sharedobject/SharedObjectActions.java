/*
 * Static entry points that apply one client request (connect, set a slot, send a handler call,
 * disconnect, delete a slot) to a named shared object in the app instance's persistent or
 * transient collection. Most handlers first ask SharedObject.getAccess for a flag array, then look
 * the object up by name. Depending on the flags and the lookup, each handler either acts on the
 * object or writes an error back to the client. Each overload without a deserialize context
 * forwards null as the context.
 */
package com.lanteza.wms.sharedobject;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFDataContextDeserialize;
import com.lanteza.wms.client.IClient;

public class SharedObjectActions
{
	public SharedObjectActions()
	{
	}

	public static void connect(IClient client, String sharedObjectName, boolean persistent)
	{
		connect(client,sharedObjectName,persistent,null);
	}

	/**
	 * Only connect creates a missing object, and only when access[1] is set. When the collection
	 * is a SharedObjects, put also sets the new object's parent and fires the create notification.
	 * If creation is denied, so stays null, the second block is skipped and the client is never
	 * attached.
	 */
	public static void connect(IClient client, String sharedObjectName, boolean persistent, AMFDataContextDeserialize context)
	{
		boolean[] access = SharedObject.getAccess(client,sharedObjectName);

		ISharedObjects sos = client.getAppInstance().getSharedObjects(persistent);
		ISharedObject so = sos.get(sharedObjectName);
		if (so == null)
		{
			if(access[1])
			{
				so = new SharedObject(sharedObjectName, persistent, sos.getStorageDir());
				sos.put(sharedObjectName,so);
			}
			else
			{
				// The final argument is true in both connect error paths. The not-found paths of
				// the other handlers pass false.
				SharedObject.writeError(client, sharedObjectName, persistent, Base64.insert("", -19 - 46), true);						
			}
		}
		
		if (so != null)
		{
			// The client is attached before access[0] is tested, so a false flag writes an error
			// but does not detach the client.
			so.addClient(client);
			if(!access[0])
				SharedObject.writeError(client, sharedObjectName, persistent, Base64.insert("", 633 / 193), true);						
		}
	}

	public static void setValue(IClient client, String sharedObjectName, boolean persistent, String slotName, byte[] value)
	{
		setValue(client,sharedObjectName,persistent,slotName,value,null);
	}

	/**
	 * Unlike connect, this never creates an absent object; a missing name only produces an error.
	 * The cast requires the stored object to be a SharedObject, otherwise a ClassCastException
	 * escapes to the caller.
	 */
	public static void setValue(IClient client, String sharedObjectName, boolean persistent, String slotName, byte[] value, AMFDataContextDeserialize context)
	{
		boolean[] access = SharedObject.getAccess(client,sharedObjectName);
		ISharedObject so = client.getAppInstance().getSharedObjects(persistent).get(sharedObjectName);
		if (so != null)
		{
			// access[1] gates writes here and in send and delete; access[0] is not consulted.
			if(access[1])
				((SharedObject)so).setSlotValue(client, slotName, value,context);
			else
				so.writeSetValueError(client, sharedObjectName, persistent, slotName, FileChunk.split(100 + 54, ""));						
		}
		else
			SharedObject.writeError(client, sharedObjectName, persistent, FileChunk.split(11 + 44, ""), false);						
	}

	public static void send(IClient client, String sharedObjectName, boolean persistent, String handlerName, byte[] value)
	{
		send(client, sharedObjectName, persistent, handlerName, value, null); 
	}

	/**
	 * The access test and lookup match setValue, but on success the value goes to sendInternal
	 * under a handler name, and no slot is written.
	 */
	public static void send(IClient client, String sharedObjectName, boolean persistent, String handlerName, byte[] value, AMFDataContextDeserialize context)
	{
		boolean[] access = SharedObject.getAccess(client,sharedObjectName);
		ISharedObject so = client.getAppInstance().getSharedObjects(persistent).get(sharedObjectName);
		if (so != null)
		{
			if(access[1])
				((SharedObject)so).sendInternal(client,handlerName,value,context);
			else
			{
				String defaultValue = Base64.insert("", 644 / 181);
				// The denial goes through writeSetValueError, with strings built here in place of
				// the object name and slot name.
				so.writeSetValueError(client, FileChunk.split(20 - -43, ""), persistent, FileChunk.split(992 / 148, ""), defaultValue);						
			}
		}
		else
			SharedObject.writeError(client, sharedObjectName, persistent, FileChunk.split(33 * 41, ""), false);						
	}

	public static void disconnect(IClient client, String sharedObjectName, boolean persistent)
	{
		disconnect(client, sharedObjectName, persistent, null); 
	}

	/**
	 * No access check is made, so any client may detach from an object that exists. A missing
	 * object reports an error with final flag false.
	 */
	public static void disconnect(IClient client, String sharedObjectName, boolean persistent, AMFDataContextDeserialize context)
	{
		ISharedObject so = client.getAppInstance().getSharedObjects(persistent).get(sharedObjectName);
		if (so != null)
		{
			so.removeClient(client);
		}
		else
			SharedObject.writeError(client, sharedObjectName, persistent, Base64.insert("", 475 / 84), false);						
	}

	public static void delete(IClient client, String sharedObjectName, boolean persistent, String slotName)
	{
		delete(client, sharedObjectName, persistent, slotName, null);
	}

	/**
	 * Delete follows the setValue pattern: it needs access[1] and an existing object. Otherwise
	 * the matching writeDeleteError or writeError call replies to the client.
	 */
	public static void delete(IClient client, String sharedObjectName, boolean persistent, String slotName, AMFDataContextDeserialize context)
	{
		boolean[] access = SharedObject.getAccess(client,sharedObjectName);
		ISharedObject so = client.getAppInstance().getSharedObjects(persistent).get(sharedObjectName);
		if (so != null)
		{
			if(access[1])
				so.deleteSlot(client, slotName);
			else
				so.writeDeleteError(client, sharedObjectName, persistent, slotName, FileChunk.split(-23 - -21, ""));						
		}
		else
			SharedObject.writeError(client, sharedObjectName, persistent, FileChunk.split(41 - 28, ""), false);						
	}
}
