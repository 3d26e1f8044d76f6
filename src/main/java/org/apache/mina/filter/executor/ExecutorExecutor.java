package org.apache.mina.filter.executor;

/**
 * Hands a java.util.concurrent.Executor to MINA 1.0, whose ExecutorFilter takes a
 * backport-util-concurrent Executor.
 */
public class ExecutorExecutor implements edu.emory.mathcs.backport.java.util.concurrent.Executor
{
	private java.util.concurrent.Executor executor = null;

	public ExecutorExecutor(java.util.concurrent.Executor executor)
	{
		this.executor = executor;
	}

	public void execute(Runnable command)
	{
		// Runs nothing itself. The task and any exception of the wrapped executor pass through
		// unchanged.
		executor.execute(command);
	}
}
