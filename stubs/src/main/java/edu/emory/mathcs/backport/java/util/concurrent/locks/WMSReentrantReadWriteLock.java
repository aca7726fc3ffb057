package edu.emory.mathcs.backport.java.util.concurrent.locks;

import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Stand-in for the server maker's addition to backport-util-concurrent (not part of its 3.0
 * release): the reentrant read/write lock of the server, java.util.concurrent's own.
 */
public class WMSReentrantReadWriteLock extends ReentrantReadWriteLock implements WMSReadWriteLock
{
	private static final long serialVersionUID = 1L;
}
