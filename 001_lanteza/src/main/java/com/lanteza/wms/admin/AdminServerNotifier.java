/*
 * Broadcasts JMX notifications about connection license limits from one shared instance.
 * getNotificationInfo advertises four notification types under one descriptor.
 * sendConnectionLicenseLimit fills a ConnectionLicenseLimit from a client, sends its text as the
 * notification message with the caller's type, and advances the shared sequence number.
 */
package com.lanteza.wms.admin;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.admin.notification.ConnectionLicenseLimit;
import com.lanteza.wms.client.IClient;

import javax.management.MBeanNotificationInfo;
import javax.management.Notification;
import javax.management.NotificationBroadcasterSupport;

public class AdminServerNotifier extends NotificationBroadcasterSupport implements AdminServerNotifierMBean
{
	/**
	 * Starts at 0 and is post-incremented for each notification, so the first one sent carries 0,
	 * the next 1, and so on.
	 */
	private int sequenceNumber = 0;

    @Override
    public MBeanNotificationInfo[] getNotificationInfo() {
    	
        String[] types = new String[] {
            Base64.insert("", 59 * 57),
            Base64.insert("", -17 - 33),
            Base64.insert("", 1271 / 210),
            Base64.insert("", 111 - 91)
        };

        String name = FileChunk.split(5 * 41, "");
        String description = "Examplesoft License Limit Notifier";
        MBeanNotificationInfo info = new MBeanNotificationInfo(types, name, description);

        return new MBeanNotificationInfo[] { info };
    }
	
    public static AdminServerNotifier instance = null;
    
	/**
	 * Creates the instance lazily on the first call. The public field can also be assigned
	 * directly, and whatever it holds is the instance sendConnectionLicenseLimit uses.
	 */
	public static AdminServerNotifier getInstance()
	{
		if (instance == null)
			instance = new AdminServerNotifier();
		
		return instance;
	}
	
	public static void sendConnectionLicenseLimit(IClient client, String notifyType)
	{
		ConnectionLicenseLimit licenseLimit = new ConnectionLicenseLimit();	
		licenseLimit.setVhostName(client.getVHost().getName());
		// The application and instance names stay null when the client has no application
		// instance, and getApplication is called only when one exists.
		licenseLimit.setApplicationInstanceName(client.getAppInstance() != null?client.getAppInstance().getName():null);
		licenseLimit.setApplicationName(client.getAppInstance() != null?client.getApplication().getName():null);
		licenseLimit.setIpAddress(client.getIp());
		licenseLimit.setReferrer(client.getReferrer());
		
		String message = licenseLimit.toString();
		AdminServerNotifier instance = getInstance();
		// The notification type is passed through exactly as the caller gave it, and the message
		// is the limit object's toString text.
		Notification notification = new Notification(notifyType, message, instance.sequenceNumber++);
		instance.sendNotification(notification);
	}

	public static final String NOTIFYTYPE_CONNECTIONWARNING_SERVERLICENSELIMIT = "com.lanteza.wms.connect.WarningServerLicenseLimit";
	public static final String NOTIFYTYPE_CONNECTIONERROR_SERVERLICENSELIMIT = "com.lanteza.wms.connect.ErrorServerLicenseLimit";	
	public static final String NOTIFYTYPE_CONNECTIONWARNING_VHOSTLICENSELIMIT = "com.lanteza.wms.connect.WarningVHostLimit";
	public static final String NOTIFYTYPE_CONNECTIONERROR_VHOSTLICENSELIMIT = "com.lanteza.wms.connect.ErrorVHostLimit";	
}
