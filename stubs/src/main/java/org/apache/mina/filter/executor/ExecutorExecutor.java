package org.apache.mina.filter.executor;

import edu.emory.mathcs.backport.java.util.concurrent.Executor;

/**
 * Stand-in for the server maker's addition to MINA (not part of MINA 1.0.10): MINA 1.0 takes the
 * backport Executor; this one runs the tasks on a java.util.concurrent.Executor (the thread pools
 * of the server). Used by the UDP transports and the RTP transport for their acceptors,
 * connectors and executor filters.
 */
public class ExecutorExecutor implements Executor
{
	private java.util.concurrent.Executor executor = null;

	public ExecutorExecutor(java.util.concurrent.Executor executor)
	{
		this.executor = executor;
	}

	public void execute(Runnable command)
	{
		executor.execute(command);
	}
}
