package edu.emory.mathcs.backport.java.util.concurrent.locks;

/**
 * The read/write lock of a virtual host's applications (backport-util-concurrent has none of
 * this name).
 */
public class WMSReadWriteLock extends ReentrantReadWriteLock
{
	private static final long serialVersionUID = 1L;
}
