package com.google.android.gms.e;

final class g implements Runnable
{
	private final f b;
	private final c a;

	g(f listenerHolder, c task)
	{
		b = listenerHolder;
		a = task;
	}

	@Override
	public void run()
	{
		synchronized(b.a)
		{
			// A null b.b skips the call, so this run does nothing.
			if(b.b != null)
				b.b.onComplete(a);
		}
	}
}
