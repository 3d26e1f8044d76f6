/*
 * start launches a daemon thread that loops while running is true. Each pass calls onIdle on every
 * client with one shared time, logs and moves past any client that throws, and then sleeps
 * checkFrequency milliseconds. stop clears the flag and interrupts the sleep, so the loop ends
 * after at most one more pass.
 */
package com.lanteza.wms.util;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * One timer thread that calls onIdle on every registered client every checkFrequency
 * milliseconds.
 */
public class IdleWorkers implements Runnable
{
	/**
	 * The copy-on-write list lets clients register or unregister from any thread, even inside
	 * onIdle, without disturbing the pass in progress.
	 */
	private List<IIdleNotify> idleClients = new CopyOnWriteArrayList<IIdleNotify>();
	private int checkFrequency = 50;
	private volatile boolean running = false;
	private Thread thread = null;

	public IdleWorkers(int checkFrequency)
	{
		this.checkFrequency = checkFrequency;
	}

	public void registerIdleClient(IIdleNotify idleClient)
	{
		if (!idleClients.contains(idleClient))
			idleClients.add(idleClient);
	}

	public void unregisterIdleClient(IIdleNotify idleClient)
	{
		idleClients.remove(idleClient);
	}

	public synchronized void start()
	{
		running = true;
		thread = new Thread(this, "IdleWorkers");
		thread.setDaemon(true);
		thread.start();
	}

	public synchronized void stop()
	{
		running = false;
		if (thread != null)
			thread.interrupt();
		thread = null;
	}

	public void run()
	{
		while (running)
		{
			long curTime = System.currentTimeMillis();
			for (IIdleNotify idleClient : idleClients)
			{
				try
				{
					idleClient.onIdle(curTime);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(IdleWorkers.class).error("IdleWorkers.run: "+e.toString(), e);
				}
			}

			try
			{
				Thread.sleep(checkFrequency);
			}
			catch (InterruptedException e)
			{
			}
		}
	}
}
