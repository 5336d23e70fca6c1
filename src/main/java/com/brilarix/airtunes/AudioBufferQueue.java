/*
 * Gates reads from a ring buffer until 65536 bytes have built up, handing out zero-filled frames
 * meanwhile. write adds data and opens the gate once that threshold is reached, and read closes it
 * again when the queue runs short of a full frame.
 */
package com.brilarix.airtunes;

import org.slf4j.Logger;

public final class AudioBufferQueue
{
	private final Logger logger = Loggers.getLogger(getClass());

	private RingBuffer queue;
	private final int capacity;
	private volatile boolean ready;
	private byte[] pendingData;

	public AudioBufferQueue(int bufferSize)
	{
		this.queue = new RingBuffer(bufferSize);

		this.capacity = 65536;
		this.ready = true;
	}

	public synchronized int read(byte[] buf)
	{
		// The ready flag is true while the gate is closed: it starts that way and is cleared only
		// by write.
		boolean insufficient = queue.getAvailable() < buf.length;

		if(ready || insufficient)
		{
			if(pendingData == null || pendingData.length != buf.length)
			{
				pendingData = new byte[buf.length];
			}

			// pendingData is only ever allocated, never written, so this fills buf with zeros.
			System.arraycopy(pendingData, 0, buf, 0, buf.length);

			// If the gate was open but the queue is short, the gate closes for later calls and
			// this call still drains what is left.
			if(!ready && insufficient)
			{
				ready = true;
				return queue.read(buf);
			}

			// Wait until we have enough data in the queue
			return 0;
		}

		return queue.read(buf);
	}

	public synchronized void reset(int bufferSize)
	{
		this.queue = new RingBuffer(bufferSize * 2);
	}

	public synchronized void write(byte[] data, int length)
	{
		queue.put(data, length);
		if(queue.getAvailable() >= capacity)
		{
			ready = false;
			notify();
		}
	}
}
