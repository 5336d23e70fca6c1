/*
 * Serves PCM data from an InputStream that starts with a small ASCII header giving sample rate,
 * channel count and bytes per sample. The constructor parses that header, sizes a ring buffer for
 * two seconds of audio, and starts a grabber thread that copies the rest of the stream into it.
 * read waits on a shared lock and condition until a full buffer's worth is ready, the timeout runs
 * out, or the grabber ends. Once the grabber is finished, both available and read return -1, even
 * if bytes are still queued.
 */
package com.brilarix.airtunes;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;

public final class AudioStreamSource implements AudioSource
{
	final Logger logger = Loggers.getLogger(getClass());

	private final AudioFormat format;
	private final RingBuffer buffer;
	private final StreamGrabber grabber;

	/**
	 * The lock and condition are shared between the grabber, which signals after each write, and
	 * read, which waits on them.
	 */
	final Lock lock = new ReentrantLock();
	final Condition dataAvailable = lock.newCondition();

	private final class StreamGrabber extends Thread
	{
		private final InputStream stream;
		private final RingBuffer buffer;
		volatile boolean finished = false;

		StreamGrabber(InputStream stream, RingBuffer buffer)
		{
			setName("StreamGrabber-" + getId());

			this.stream = stream;
			this.buffer = buffer;
		}

		private void signalReader()
		{
			lock.lock();
			try
			{
				dataAvailable.signal();
			}
			finally
			{
				lock.unlock();
			}
		}

		@Override
		public void run()
		{
			try
			{
				byte[] data = new byte[32768];
				int bytesRead;

				while((bytesRead = stream.read(data)) != -1)
				{
					buffer.put(data, bytesRead);
					signalReader();
				}
			}
			catch(IOException e)
			{
				logger.warn("IO error reading from stream audio source", e);
			}

			// This is reached on end of stream and after an IO error alike, and the final signal
			// wakes a reader that is waiting so it can return -1.
			finished = true;
			signalReader();
		}
	}

	public AudioStreamSource(InputStream stream) throws IOException
	{
		// The header fields are read in this order and are 8, 4 and 4 bytes wide, so the audio
		// data begins at byte 16.
		int sampleRate    = readIntParam(stream,8,"sampleRate",44100,11025,22050,44100,48000);
		int channels      = readIntParam(stream,4,"channelCount",2,2);
		int bytesPerSample = readIntParam(stream,4,"sampleSize",2,1,2);

		this.format = new AudioFormat(sampleRate, channels, bytesPerSample * 8);

		// Provide 2 seconds of buffer space
		this.buffer = new RingBuffer((int) (1.0f * bytesPerSample * sampleRate * channels * 2.0f));

		this.grabber = new StreamGrabber(stream, buffer);
		this.grabber.start();
	}

	private int readIntParam(InputStream stream, int size, String paramName, int defaultValue, int... allowed) throws IOException
	{
		byte[] data = new byte[size];
		// If the stream ends early, the unread tail stays zero bytes, which fails to parse and so
		// yields the default.
		IOUtils.read(stream, data);

		try
		{
			// The bytes are decoded with the platform charset and must be pure digits: "00044100"
			// parses to 44100, while padding with spaces throws and falls back to the default.
			int value = Integer.valueOf(new String(data));

			for(int allowedValue : allowed)
				if(value == allowedValue)
					return value;

			logger.error("Unsupported value {} for {}. Using default of {}", value, paramName, defaultValue);
		}
		catch(NumberFormatException e)
		{
			// Unparsable values fall back to the default
		}

		return defaultValue;
	}

	@Override
	public int available()
	{
		return grabber.finished ? -1 : buffer.getAvailable();
	}

	@Override
	public int read(byte[] data, int timeout) throws TimeoutException
	{
		// Each pass may wait a whole timeout again, so a run of signals that each bring too little
		// data can stretch the total wait past timeout.
		while(!grabber.finished && buffer.getAvailable() < data.length)
		{
			lock.lock();
			try
			{
				// Checked again under the lock, so a signal sent since the check above is not missed.
				// await returns false only when the timeout runs out with no signal.
				if(!grabber.finished && buffer.getAvailable() < data.length && !dataAvailable.await(timeout, TimeUnit.MILLISECONDS))
					throw new TimeoutException();
			}
			catch(InterruptedException e)
			{
				// Ignore this so we immediately re-check the state
			}
			finally
			{
				lock.unlock();
			}
		}

		// Only a full data.length is ever requested here, because the loop above exits only when
		// that much is queued or the grabber has finished.
		return grabber.finished ? -1 : buffer.readBytes(data);
	}

	@Override
	public AudioFormat getFormat()
	{
		return format;
	}
}
