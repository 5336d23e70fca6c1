package com.google.android.gms.e;

import com.google.android.gms.common.internal.p;

/**
 * Source for a task and its associated result that can set the result or
 * exception.
 * 
 * @param <TResult> result value type
 */
public final class d<TResult>
{
	public final k<TResult> a = new k<>();

	/**
	 * Associate a failure exception with the task and mark it completed.
	 */
	public void a(Exception exception)
	{
		k<TResult> task = this.a;
		// This check runs before the lock is taken, so it comes before task.d() and the field
		// writes below.
		p.a(exception, "Exception must not be null");
		synchronized(task.a)
		{
			task.d();
			task.c = true;
			task.e_3 = exception;
		}
		// Called after the synchronized block ends, so the fields set above are already written
		// when it runs.
		task.b.a(task);
	}

	/**
	 * Associate a result to the task and mark it completed.
	 */
	public void a(TResult result)
	{
		k<TResult> task = this.a;
		synchronized(task.a)
		{
			task.d();
			task.c = true;
			task.d = result;
		}
		task.b.a(task);
	}

	/**
	 * Passes a failure exception on to the task and returns the task's answer.
	 */
	public boolean b(Exception exception)
	{
		// Unlike the two a overloads, this hands the exception to the task and returns its answer.
		return a.a(exception);
	}
}
