package com.lanteza.wms.vhost;

import com.lanteza.wms.util.IdleWorkers;

import java.util.concurrent.ExecutorService;

public interface IVHost
{
	public static final String VHOST_DEFAULT = "_defaultVHost_";

	public String getName();

	public String getHomePath();

	public ExecutorService getHandlerThreadPool();

	public IdleWorkers getIdleWorkers();
}
