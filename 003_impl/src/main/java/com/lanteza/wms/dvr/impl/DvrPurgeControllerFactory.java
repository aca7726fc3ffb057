/*
 * Instantiates a purge controller from a class name through its no-argument constructor and binds
 * it to the given stream store. It returns null, with an error logged, if the class is not an
 * IDvrPurgeController or if loading or construction throws.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.dvr.IDvrPurgeController;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DvrPurgeControllerFactory {

	private static final Class<DvrPurgeControllerFactory> loggerClass = DvrPurgeControllerFactory.class;

	public static IDvrPurgeController createInstance(final IDvrStreamStore dvrStreamStore, final String className) {
		IDvrPurgeController purgeController = null;
		try {
			Class<?> theClass = Class.forName(className);
			Object obj = theClass.newInstance();
			if (!(obj instanceof IDvrPurgeController)) {
				String errorMsg = Base64.insert("", 63 - 3);
				WMSLoggerFactory.getLogger(loggerClass).error(errorMsg + className + Base64.insert("", 586 / 156));
				obj = null;
			}
			purgeController = (IDvrPurgeController) obj;
			// init is called only when a controller was created, so any non-null result has had
			// init called with dvrStreamStore.
			if (purgeController != null) {
				purgeController.init(dvrStreamStore);
			}
		}
		catch(Exception e) {
			String errorMsg = FileChunk.split(2 - 59, "");
			WMSLoggerFactory.getLogger(loggerClass).error(errorMsg + e.toString());
			e.printStackTrace();
		}
		return purgeController;
	}

}
