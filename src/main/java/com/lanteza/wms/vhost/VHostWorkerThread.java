package com.lanteza.wms.vhost;

/**
 * A thread of a virtual host's handler pool. It carries the context (the client or session) of
 * the request it is serving, so that code deep in a request can reach it.
 */
public class VHostWorkerThread extends Thread
{
	private Object context = null;

	public VHostWorkerThread(Runnable target, String name)
	{
		super(target, name);
		// Daemon, so pool threads never hold the JVM open once all other threads end.
		setDaemon(true);
	}

	public void setContext(Object context)
	{
		this.context = context;
	}

	public void clearContext()
	{
		// A thread serves many requests, so old context must not reach the next one.
		this.context = null;
	}
}
