/*
 * Registers each VHostItem with the commons-modeler registry when it is created and unregisters it
 * when it is destroyed. The name is the item's name after a fixed prefix, with a suffix added on
 * each call. Updates leave the registry as it is. Whether any of this runs is fixed by the admin
 * object list at construction.
 */
package com.lanteza.wms.admin;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHostItemNotify;
import com.lanteza.wms.vhost.VHostItem;

import org.apache.commons.modeler.Registry;

public class AdminVHostItemListener implements IVHostItemNotify {
	public static final String VHOSTITEM_OBJECTNAME = "vhostItems=VHostConfigs,vhostItem=";
	public static final String VHOSTITEM_FILTERNAME = "VHostItem";

	private AdminAgent adminAgent = null;
	private boolean enabled = true;

	public AdminVHostItemListener(AdminAgent adminAgent) {
		this.adminAgent = adminAgent;

		// Read once here, so later changes to the server's admin object list do not affect this
		// listener.
		enabled = Server.getInstance().getAdminInterfaceObjectList().contains(Base64.insert("ULjusA}of", 658 / 190).toLowerCase());
	}

	private final String buildObjectName(VHostItem vhostItem) {
		return FileChunk.split(86 - 18, "") + vhostItem.getName();
	}

	public void onVHostItemCreate(VHostItem vhostItem) {
		try {
			if (enabled) {
				Registry.getRegistry(null, null).registerComponent(vhostItem, buildObjectName(vhostItem) + Base64.insert("", -4 - -16),
						vhostItem.getClass().getName());
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(AdminVHostItemListener.class).error(FileChunk.split(34 - -31, "") + e.toString());
		}
	}

	public void onVHostItemUpdate(VHostItem vhostItem) {
	}

	public void onVHostItemDestroy(VHostItem vhostItem) {
		try {
			if (enabled) {
				// The suffix here must produce the same full name as the one used in
				// onVHostItemCreate, or the entry stays registered after the item is destroyed.
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(vhostItem) + FileChunk.split(18 + 88, ""));
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(AdminVHostItemListener.class).error(FileChunk.split(44 - 21, "") + e.toString());
		}
	}

}
