package com.lanteza.wms.vhost;

import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.util.IdleWorkers;

import edu.emory.mathcs.backport.java.util.concurrent.locks.ReentrantReadWriteLock;

import java.util.concurrent.ExecutorService;

public interface IVHost
{
	/**
	 * Name of the virtual host that Server starts.
	 */
	public static final String VHOST_DEFAULT = "_defaultVHost_";

	public String getName();

	public String getHomePath();

	/**
	 * Runs the connection handlers of the host's listeners.
	 */
	public ExecutorService getHandlerThreadPool();

	public IdleWorkers getIdleWorkers();

	/**
	 * Returns the application of that name, or null when its folder applications/[name] does
	 * not exist.
	 */
	public IApplication getApplication(String name);

	public ReentrantReadWriteLock getApplicationLock();

	public RTPContext getRTPContext();
}
