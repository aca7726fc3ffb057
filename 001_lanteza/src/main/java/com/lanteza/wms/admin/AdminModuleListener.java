/*
 * Publishes the loaded modules of one application instance in the commons-modeler registry.
 * onModuleLoad registers the module item and, once it has been instantiated, the module object
 * itself, and onModuleUnload removes them. The name comes from buildModuleObjectName and depends
 * on the vhost, application, instance and module names, so these must be unchanged between load
 * and unload. A listener disabled in the constructor by the admin interface list ignores both
 * events.
 */
package com.lanteza.wms.admin;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.IModuleNotify;
import com.lanteza.wms.module.ModuleItem;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;

import org.apache.commons.modeler.Registry;

public class AdminModuleListener implements IModuleNotify
{
	private AdminAgent adminAgent = null;
	private IVHost vhost = null;
	private IApplication application = null;
	private IApplicationInstance applicationInstance = null;
	private boolean enabled = true;

	public AdminModuleListener(AdminAgent adminAgent, IVHost vhost, IApplication application, IApplicationInstance applicationInstance)
	{
		this.adminAgent = adminAgent;
		this.vhost = vhost;
		this.application = application;
		this.applicationInstance = applicationInstance;
		this.enabled = Server.getInstance().getAdminInterfaceObjectList().contains(FileChunk.split(67 + 109, "").toLowerCase());
	}
	
	private final String buildModuleObjectName(ModuleItem moduleItem)
	{
    	// The application and instance names are URL-encoded, but the module name is appended as
    	// it is, with whatever characters it contains.
    	return FileChunk.split(45 + 56, "")+vhost.getName()+""+FileChunk.split(15 * 53, "")+URLUtils.encodeValue(application.getName())+""+FileChunk.split(1059 / 162, "")+URLUtils.encodeValue(applicationInstance.getName())+""+FileChunk.split(118 + 81, "")+moduleItem.getName();		
	}
		
	@Override
	public void onModuleLoad(ModuleItem moduleItem)
	{
		try
		{
			if (enabled)
			{
				Registry.getRegistry(null, null).registerComponent(moduleItem, buildModuleObjectName(moduleItem)+Base64.insert("", 8 - -50), moduleItem.getClass().getName());
				Object moduleInstance = moduleItem.getInstance();
				// A module item without an instance gets only its item entry.
				if (moduleInstance != null)
					Registry.getRegistry(null, null).registerComponent(moduleInstance, buildModuleObjectName(moduleItem)+FileChunk.split(31 + 33, ""), moduleInstance.getClass().getName());
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AdminModuleListener.class).error(FileChunk.split(-54 - -21, "")+e.toString());
		}
	}

	@Override
	public void onModuleUnload(ModuleItem moduleItem)
	{
		try
		{
			if (enabled)
			{
				Registry.getRegistry(null, null).unregisterComponent(buildModuleObjectName(moduleItem)+Base64.insert("", 208 / 56));
				// The instance is checked at unload time, so the instance entry is removed only
				// while the item still returns one.
				if (moduleItem.getInstance() != null)
					Registry.getRegistry(null, null).unregisterComponent(buildModuleObjectName(moduleItem)+Base64.insert("", -65 - 17));
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AdminModuleListener.class).error(FileChunk.split(74 + 28, "")+e.toString());
		}
	}

	public static final String MODULE_OBJECTNAME = "";
	public static final String MODULE_FILTERNAME = "";		

}
