/*
 * JMX MBean interface that adds nothing to NotificationBroadcaster's listener methods.
 */
package com.lanteza.wms.admin;

import javax.management.NotificationBroadcaster;

public interface AdminServerNotifierMBean extends NotificationBroadcaster
{
}
