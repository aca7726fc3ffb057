package com.lanteza.wms.plugin.multicastpublish;

/**
 * Maps published stream names to multicast addresses; the mapping modules log under its name.
 */
public class MulticastPublishAddressMapper
{
}
