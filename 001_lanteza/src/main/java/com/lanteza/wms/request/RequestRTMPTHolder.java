package com.lanteza.wms.request;

/**
 * An RTMPT request that arrived out of sequence and waits for the ones before it.
 */
public class RequestRTMPTHolder
{
	/**
	 * Starts at -1. The holder is filled field by field.
	 */
	public long sequence = -1;
	public int reqType = 0;
	public byte[] buffer = null;
}
