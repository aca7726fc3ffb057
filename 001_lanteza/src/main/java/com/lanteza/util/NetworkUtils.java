package com.lanteza.util;

public class NetworkUtils
{
	/**
	 * True for an IPv4 address in 224.0.0.0/4 or an IPv6 address in ff00::/8 (given as literal).
	 */
	public static boolean isAddressMulticast(String address)
	{
		if (address == null)
			return false;
		address = address.trim();
		if (address.startsWith("[") && address.endsWith("]"))
			address = address.substring(1, address.length() - 1);

		// Any colon means IPv6, where multicast addresses start with ff.
		if (address.indexOf(':') >= 0)
			return address.toLowerCase().startsWith("ff");

		int dot = address.indexOf('.');
		if (dot <= 0)
			return false;
		try
		{
			int first = Integer.parseInt(address.substring(0, dot));
			return first >= 224 && first <= 239;
		}
		catch (NumberFormatException e)
		{
			return false;
		}
	}
}
