/*
 * Wraps a track run's sample records so they can be printed.
 */
package com.lanteza.wms.parsers.atom;

import java.util.List;

/**
 * Track run (trun): its samples.
 */
public class TrunData
{
	public List<TrunDataRecord> records = null;

	public TrunData(List<TrunDataRecord> records)
	{
		this.records = records;
	}

	@Override
	public String toString()
	{
		// A null list prints count 0 followed by null.
		return "trun: count:" + (records == null ? 0 : records.size()) + " " + records;
	}
}
