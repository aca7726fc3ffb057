/*
 * Callbacks for each accepted or rejected license and each disconnect, passing counter, holder,
 * GMT date and millisecond time; rejections also carry an int reason.
 */
package com.lanteza.wms.client;

import java.util.Date;

public interface ILicenseNotify
{
	public void onAcceptLicense(LicenseCounter counter, LicenseHolder licenseHolder, Date gmtTime, long timeMS);

	public void onRejectLicense(LicenseCounter counter, LicenseHolder licenseHolder, int reason, Date gmtTime, long timeMS);

	public void onDisconnect(LicenseCounter counter, LicenseHolder licenseHolder, boolean disconnectCounted, Date gmtTime, long timeMS);
}
