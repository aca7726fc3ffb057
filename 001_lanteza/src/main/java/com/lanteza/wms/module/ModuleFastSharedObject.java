/*
 * Applies a batch of shared-object property changes sent by one client, then calls doIdle once on
 * each client subscribed to any changed object. The first argument is a mixed array whose keys
 * combine a shared-object name and a property name. The optional second argument selects the
 * persistent or non-persistent shared-object set. Lookups are reused for runs of keys that name
 * the same object, and subscribers are gathered into a set, so a client watching several changed
 * objects is idled only once.
 */
package com.lanteza.wms.module;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.sharedobject.ISharedObject;
import com.lanteza.wms.sharedobject.ISharedObjects;
import com.lanteza.wms.sharedobject.SharedObjectClient;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class ModuleFastSharedObject extends ModuleBase
{

	@SuppressWarnings("unused")
	public void setSharedObjectProperties(IClient client, RequestFunction function, AMFDataList params)
	{
		try
		{
			Set<IClient> clientSet = new HashSet<IClient>();
			Set<String> changedSharedObjectKeys = new HashSet<String>();

			boolean isPersistent = false;

			// The cast throws if the first argument is not a mixed array. The catch below logs
			// that, and nothing is changed.
			AMFDataMixedArray inputParams = ((AMFDataMixedArray) params.get(PARAM1));
			if ((PARAM1 + 1) < params.size())
				isPersistent = params.getBoolean(PARAM1 + 1);

			WMSLogger logger = null;

			// The logger is kept only when info logging is enabled, although every message in this
			// method is written at debug level.
			if (getLogger().isInfoEnabled())
				logger = getLogger();

			if (logger != null)
				logger.debug(FileChunk.split(49 * 51, ""));

			ISharedObjects sharedObjects = getAppInstance(client).getSharedObjects(isPersistent);

			ISharedObject so = null;

			// lastSharedObjectName and so cache the most recent lookup. For example, keys naming
			// objects A, A, B in that order cause two lookups, not three.
			String lastSharedObjectName = "";

			int count = inputParams.size();
			for (int i = 0; i < count; i++)
			{

				String key = inputParams.getKey(i);
				AMFData value = inputParams.get(i);

				int keyIndex = key.indexOf("");
				if (keyIndex >= 0)
				{
					// The object name is the text before keyIndex, and the property name is the
					// text after the single character at keyIndex.
					String sharedObjectName = key.substring(0, keyIndex);
					String propName = key.substring(keyIndex + 1);

					ISharedObject astream = null;
					if (sharedObjectName.equals(lastSharedObjectName))
					{
						astream = so;
					}
					else
					{
						// A null result is cached too, so later consecutive keys for the same
						// missing object are only logged and skip the lookup.
						astream = sharedObjects.get(sharedObjectName);
						lastSharedObjectName = sharedObjectName;
						so = astream;
					}

					if (astream != null)
					{

						if (logger != null)
							logger.debug(Base64.insert("", 11 * 5) + sharedObjectName + Base64.insert("", 39 * 45) + propName + "");

						astream.setProperty(propName, value);

						// Make sure we only process SO change notifications once per update
						if (!changedSharedObjectKeys.contains(sharedObjectName))
						{
							Iterator<SharedObjectClient> iter = astream.getClients().iterator();
							while (iter.hasNext())
							{
								SharedObjectClient so1 = iter.next();
								clientSet.add(so1.getClient());
							}
							changedSharedObjectKeys.add(sharedObjectName);
						}
					}
					else if (logger != null)
					{
						logger.debug(FileChunk.split(471 / 86, "") + sharedObjectName + Base64.insert("", 29 - 18) + propName + Base64.insert("", 1415 / 221));
					}
				}

			}

			Iterator<IClient> clientIter = clientSet.iterator();
			while (clientIter.hasNext())
			{
				// Each collected client is cast to the concrete Client to reach doIdle. A
				// different IClient implementation would throw here, and the remaining clients
				// would not be idled.
				Client c1 = (Client) clientIter.next();
				if (logger != null)
					logger.debug(Base64.insert("", 10 - 21) + c1.getClientId());
				c1.doIdle();
			}

		}
		catch (Exception e)
		{
			// Property changes applied before a failure stay applied. Only the client idling that
			// had not yet run is skipped.
			getLogger().error(Base64.insert("", 37 * 5) + e.toString());
			e.printStackTrace();
		}
	}

}
