/*
 * Drives listeners from an AudioSource on one scheduled thread, ticking about every 7.98 ms
 * (roughly 125 times a second). Each tick reads one 1408-byte frame with a 500 ms timeout and
 * passes it to every listener. Timeouts move the state to buffering, where zero-filled frames are
 * sent for 500 ms. After 10 s of repeated timeouts, playback is swapped for a 100 ms watchdog that
 * restarts it once the source has more than a frame. All timing fields are touched only on the
 * executor thread.
 */
package com.brilarix.airtunes;

import com.brilarix.airtunes.android.RetryTracker;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.slf4j.Logger;

/**
 * Handles timing for signalling listeners to process audio data.
 */
public final class AudioPlayer
{
	final Logger logger = Loggers.getLogger(getClass());

	private static final class PlayerState
	{
		public static final int STATE_IDLE      = 1;
		public static final int STATE_BUFFERING = 2;
		public static final int STATE_STREAMING = 3;

		private static final int[] VALUES = {STATE_IDLE,STATE_BUFFERING,STATE_STREAMING};
	}

	final ArrayList<AudioListener> listeners;
	final AudioSource source;
	final boolean persistent;

	private final RetryTracker retryTracker = new RetryTracker("AudioPlayer");

	final ScheduledExecutorService executor =
			Executors.newSingleThreadScheduledExecutor(new NamedThreadFactory("AudioPlayer", false));

	/**
	 * The same array goes to every listener on each tick and is overwritten on the next one, so
	 * listeners must use or copy it inside onData.
	 */
	final byte[] frameBuffer = new byte[1408];
	/**
	 * Never written, so listeners receive silence while buffering.
	 */
	final byte[] pendingFrame = new byte[1408];

	volatile int state = PlayerState.STATE_IDLE;
	long lastDataTime = 0;
	long lastCheckTime = 0;

	ScheduledFuture<?> scheduledTask;

	private final Runnable playbackTask = new Runnable()
	{
		@Override
		public void run()
		{
			try
			{
				if(state == PlayerState.STATE_BUFFERING)
				{
					// For example, with lastDataTime set 300 ms ago, zero frames keep flowing; at
					// 500 ms or more the state turns to streaming, and the check below reads again
					// in this same tick.
					long timeWaiting = System.currentTimeMillis() - lastDataTime;

					if(timeWaiting < 500)
					{
						// Keep feeding the pending frame to the listeners
						for(int j = 0; j < listeners.size(); j++)
							listeners.get(j).onData(pendingFrame);
					}
					else
					{
						state = PlayerState.STATE_STREAMING;
					}
				}

				if(state == PlayerState.STATE_IDLE || state == PlayerState.STATE_STREAMING)
				{
					if(source.read(frameBuffer, 500) > 0)
						for(int i = 0; i < listeners.size(); i++)
							listeners.get(i).onData(frameBuffer);

					// A successful read or a short read both end in idle, so the next timeout from
					// idle starts a fresh buffering window.
					if(state != PlayerState.STATE_IDLE)
						state = PlayerState.STATE_IDLE;
				}
			}
			catch(TimeoutException e)
			{
				long currentTime = System.currentTimeMillis();

				// A persistent player stays idle on a timeout and just retries the read on the
				// next tick.
				if(!persistent && state == PlayerState.STATE_IDLE)
				{
					lastDataTime = currentTime;
					lastCheckTime = currentTime;
					state = PlayerState.STATE_BUFFERING;
				}
				else if(state == PlayerState.STATE_STREAMING)
				{
					// Check for inactivity
					if(currentTime - lastCheckTime < 10000)
					{
						// lastCheckTime is not reset here, so the 10 s limit counts from the first
						// timeout of this stall, not the latest one.
						lastDataTime = currentTime;
						state = PlayerState.STATE_BUFFERING;
					}
					else
					{
						// Fixed-rate runs never overlap, so cancelling from inside the task is
						// enough to stop further playback ticks before the watchdog takes over.
						scheduledTask.cancel(false);
						state = PlayerState.STATE_STREAMING;
						scheduledTask = executor.scheduleAtFixedRate(watchdogTask, 0, 100, TimeUnit.MILLISECONDS);

						for(int i = 0; i < listeners.size(); i++)
							listeners.get(i).onStart();
					}
				}
			}
			catch(Exception e)
			{
				logger.error("Fatal error in audio processing loop", e);
				stop();
			}
		}
	};

	final Runnable watchdogTask = new Runnable()
	{
		@Override
		public void run()
		{
			// With an AudioStreamSource whose stream has ended, available() returns -1, so the
			// watchdog never restarts playback.
			if(source.available() > 1408)
			{
				scheduledTask.cancel(false);
				schedulePlayback();
			}
		}
	};

	public AudioPlayer(AudioSource source, List<AudioListener> listeners, boolean persistent)
	{
		this.source = source;
		this.listeners = new ArrayList<>(listeners);
		this.persistent = persistent;

		schedulePlayback();
	}

	final void schedulePlayback()
	{
		state = PlayerState.STATE_IDLE;

		// A read that blocks for up to 500 ms delays later ticks instead of running them at the
		// same time.
		scheduledTask = executor.scheduleAtFixedRate(playbackTask, 0, 7981859L, TimeUnit.NANOSECONDS);
	}

	public synchronized void stop()
	{
		// This stops whichever task is scheduled and ends the single executor thread for good.
		executor.shutdownNow();
	}
}
