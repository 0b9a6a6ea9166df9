/*
 * Routes tasks created by submit() through TraceableFutureTask, which records start and end when
 * the task is itself a tracked event. A Runnable passed directly to execute() bypasses newTaskFor
 * and is not wrapped.
 */
package com.zenrivio.android.diagnostics;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.RunnableFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Thread pool whose tasks are wrapped in {@link TraceableFutureTask}.
 */
public class TraceableExecutor extends ThreadPoolExecutor {

	public TraceableExecutor(int corePoolSize, int maximumPoolSize,
			long keepAliveTime, TimeUnit unit,
			BlockingQueue<Runnable> workQueue, ThreadFactory threadFactory) {
		super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue,
				threadFactory);
	}

	@Override
	protected <T> RunnableFuture<T> newTaskFor(Runnable runnable, T result) {
		return new TraceableFutureTask<T>(runnable, result);
	}

	@Override
	protected <T> RunnableFuture<T> newTaskFor(Callable<T> callable) {
		return new TraceableFutureTask<T>(callable);
	}
	

}
