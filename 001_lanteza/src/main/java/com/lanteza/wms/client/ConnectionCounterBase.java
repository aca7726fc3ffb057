/*
 * Declares the read side of a connection counter: the current and total counts and the accepted
 * and rejected totals. For the last accepted, rejected, rejected-by-reason and disconnect events
 * it gives a stamp, a Date, and a string form of each.
 */
package com.lanteza.wms.client;

import java.util.Date;

/**
 * The counts that every connection and license counter keeps.
 */
public abstract class ConnectionCounterBase
{
	public abstract long getCurrent();

	public abstract long getTotal();

	public abstract long getTotalAccepted();

	public abstract long getTotalRejected();

	public abstract long getLastConnectAcceptedStamp();

	public abstract String getLastConnectAcceptedStampString();

	public abstract Date getLastConnectAcceptedTime();

	public abstract String getLastConnectAcceptedTimeString();

	public abstract long getLastConnectRejectedStamp();

	public abstract String getLastConnectRejectedStampString();

	public abstract Date getLastConnectRejectedTime();

	public abstract String getLastConnectRejectedTimeString();

	/**
	 * The int selects the rejection reason whose last event is read; subclasses define which
	 * values are valid.
	 */
	public abstract long getLastConnectRejectedByReasonStamp(int i);

	public abstract String getLastConnectRejectedByReasonStampString(int i);

	public abstract Date getLastConnectRejectedByReasonTime(int i);

	public abstract String getLastConnectRejectedByReasonTimeString(int i);

	public abstract long getLastDisconnectStamp();

	public abstract String getLastDisconnectStampString();

	public abstract Date getLastDisconnectTime();

	public abstract String getLastDisconnectTimeString();
}
