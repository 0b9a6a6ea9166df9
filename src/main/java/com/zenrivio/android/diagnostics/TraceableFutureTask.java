package com.zenrivio.android.diagnostics;

import android.util.Log;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

/**
 * FutureTask that records start and end around the wrapped task when it is a TrackedEvent. It
 * orders itself by the wrapped task, for priority queues.
 */
final class TraceableFutureTask<V> extends FutureTask<V> implements Comparable {

	private final Callable<V> callable;
	private final Runnable runnable;
	private final EventTracker.TrackedEvent trackable;

	/**
	 * Creates a {@code FutureTask} that will upon running, execute the given
	 * {@code Callable}.
	 *
	 * @param callable
	 *            the callable task
	 * @throws NullPointerException
	 *             if the callable is null
	 */
	public TraceableFutureTask(Callable<V> callable) {
		super(callable);
		this.callable = callable;
		this.runnable = null;
		this.trackable = (callable instanceof EventTracker.TrackedEvent) ? (EventTracker.TrackedEvent) callable : null;
	}

	/**
	 * Creates a {@code FutureTask} that will upon running, execute the given
	 * {@code Runnable}, and arrange that {@code get} will return the given
	 * result on successful completion.
	 *
	 * @param runnable
	 *            the runnable task
	 * @param result
	 *            the result to return on successful completion. If you don't
	 *            need a particular result, consider using constructions of the
	 *            form:
	 *            {@code Future<?> f = new FutureTask<Void>(runnable, null)}
	 * @throws NullPointerException
	 *             if the runnable is null
	 */
	public TraceableFutureTask(Runnable runnable, V result) {
		super(runnable, result);
		this.callable = null;
		this.runnable = runnable;
		this.trackable = (runnable instanceof EventTracker.TrackedEvent) ? (EventTracker.TrackedEvent) runnable : null;
	}

	/**
	 * Orders by the wrapped tasks when one's class is assignable from the other's. In the reverse
	 * case the sign is flipped to stay from this task's view. Unrelated tasks compare equal (0).
	 */
	public int compareWith(TraceableFutureTask<V> task) {
		final Object obj1;
		final Object obj2;
		if (null != this.callable) {
			obj1 = this.callable;
		} else {
			obj1 = this.runnable;
		}
		if (null != task.callable) {
			obj2 = task.callable;
		} else {
			obj2 = task.runnable;
		}
		if ((obj1 instanceof Comparable) && (obj1.getClass().isAssignableFrom(obj2.getClass()))) {
			return ((Comparable) obj1).compareTo(obj2);
		} else if ((obj2 instanceof Comparable) && (obj2.getClass().isAssignableFrom(obj1.getClass()))) {
			int ret = ((Comparable) obj2).compareTo(obj1);
			if (ret > 0) {
				ret = -1;
			} else if (ret < 0) {
				ret = 1;
			}
			return ret;
		}
		return 0;
	}

	@Override
	public int compareTo(Object arg0) {
		// Throws ClassCastException for anything that is not a TraceableFutureTask.
		return compareWith((TraceableFutureTask<V>) arg0);
	}

	@Override
	public void run() {
		if (null != trackable) {
			EventTracker.recordStart(trackable);
		}
		try {
			// FutureTask keeps the task's own exceptions for get(). This catch only guards the
			// rest, so recordEnd below still runs.
			super.run();
		} catch (Throwable t) {
			if (Log2.isLoggable("TraceableFutureTask", Log.WARN)) {
				Log2.warn("TraceableFutureTask", toString() + " run()", t);
			}
		}
		if (null != trackable) {
			EventTracker.recordEnd(trackable.getId());
		}
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(64);
		sb.append("TraceableFutureTask { ");
		sb.append("mCallable = ").append(callable);
		sb.append(", ");
		sb.append("mRunnable = ").append(runnable);
		sb.append(" }");
		return sb.toString();
	}
}
