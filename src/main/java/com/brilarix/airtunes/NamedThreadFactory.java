/*
 * Creates threads for executors with a fixed daemon flag and, when a name is given, the same name
 * for each thread it makes.
 */
package com.brilarix.airtunes;

import java.util.concurrent.ThreadFactory;

public final class NamedThreadFactory implements ThreadFactory
{
	private final String threadName;
	private final boolean daemon;

	public NamedThreadFactory(String threadName, boolean daemon)
	{
		this.threadName = threadName;
		this.daemon = daemon;
	}

	@Override
	public Thread newThread(Runnable r)
	{
		Thread t = new Thread(r);
		if(threadName != null)
			t.setName(threadName);

		t.setDaemon(daemon);
		return t;
	}
}
