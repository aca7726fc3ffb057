package edu.emory.mathcs.backport.java.util.concurrent.locks;

import java.util.concurrent.locks.Lock;

/**
 * Stand-in for the server maker's addition to backport-util-concurrent (not part of its 3.0
 * release): the read/write lock type of the server (application, shared object and media caster
 * locks), on java.util.concurrent.locks.
 */
public interface WMSReadWriteLock
{
	public Lock readLock();

	public Lock writeLock();
}
