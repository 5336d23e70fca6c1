/*
 * Keeps the most recent bytes written, up to a fixed capacity, in a circular array. Writers add
 * data through put or the OutputStream write methods. When more data arrives than there is free
 * space, readPos is pushed forward so that the oldest bytes are overwritten. Readers drain up to
 * the available count with read or readBytes. Position changes happen under the object lock, and
 * available is recomputed after each one.
 */
package com.brilarix.airtunes;

import java.io.OutputStream;

public final class RingBuffer extends OutputStream {
	private final byte[]	buffer;
	private final byte[]	scratch	= new byte[1];
	private int				readPos	= 0;
	private int				writePos	= 0;
	/**
	 * Needed because readPos equal to writePos can mean either empty or full.
	 */
	private boolean			empty	= true;
	/**
	 * Volatile so that getAvailable can read it without taking the lock.
	 */
	volatile int			available	= 0;

	public RingBuffer(int availableSize) {
		this.buffer = new byte[availableSize];
	}

	/**
	 * Wraps with a single subtraction, so delta must not exceed the buffer length.
	 */
	private int wrapIndex(int current, int delta) {
		int index = current + delta;
		return index >= this.buffer.length ? index - this.buffer.length : index;
	}

	private void updateAvailable() {
		// if it is empty -> 0
		// if writePos < readPos -> the data wraps around the end
		// if readPos == writePos -> full, length
		// otherwise -> writePos - readPos
		this.available = this.empty
			? 0
			: this.writePos < this.readPos
				? this.buffer.length - this.readPos + this.writePos
					: this.writePos == this.readPos
						? this.buffer.length
							: this.writePos - this.readPos;
	}

	private synchronized void appendAll(byte[] dataSrc) {
		this.put(dataSrc, dataSrc.length);
	}

	public final int getAvailable() {
		return this.available;
	}

	public final synchronized int read(byte[] dataDst) {
		return this.readBytes(dataDst);
	}

	public final synchronized void put(byte[] dataSrc, int length) {
		int offset = 0;
		// An oversized write resets the buffer and copies only the last buffer.length bytes of
		// dataSrc.
		if (length > this.buffer.length) {
			offset = dataSrc.length - this.buffer.length;
			length = this.buffer.length;
			this.writePos = this.readPos = 0;
			this.empty = true;
			this.updateAvailable();
		}
		if (this.writePos + length <= this.buffer.length) {
			System.arraycopy(dataSrc, offset, this.buffer, this.writePos, length);
		}
		else {
			int dataBefore = this.buffer.length - this.writePos;
			if (dataBefore > 0) {
				System.arraycopy(dataSrc, offset, this.buffer, this.writePos, dataBefore);
			}
			System.arraycopy(dataSrc, offset + dataBefore, this.buffer, 0, length - dataBefore);
		}
		// Uses the count from before this write: with capacity 8 and 6 bytes held, writing 4 gives
		// freeSpace 2, so readPos moves 2 and the two oldest bytes are lost.
		int freeSpace = this.buffer.length - this.available;
		this.writePos = this.wrapIndex(this.writePos, length);
		this.readPos = this.wrapIndex(this.readPos, Math.max(0, length - freeSpace));
		this.empty = false;
		this.updateAvailable();
	}

	public final synchronized int readBytes(byte[] dataDst) {
		if (dataDst.length <= 0) {
			throw new IllegalArgumentException("Get buffer has zero capacity");
		}
		int offset = 0;
		// Takes at most the bytes held, so reading an empty buffer copies nothing and returns 0.
		int readRequest = Math.min(dataDst.length - offset, this.available);
		if ((this.readPos + readRequest) <= this.buffer.length) {
			System.arraycopy(this.buffer, this.readPos, dataDst, offset, readRequest);
		}
		else {
			int dataBefore = this.buffer.length - this.readPos;
			if (dataBefore > 0) {
				System.arraycopy(this.buffer, this.readPos, dataDst, offset, dataBefore);
			}
			System.arraycopy(this.buffer, 0, dataDst, dataBefore, readRequest - dataBefore);
		}
		this.readPos = this.wrapIndex(this.readPos, readRequest);
		// Reading everything resets both positions to 0 and marks the buffer empty, so later
		// writes start at index 0.
		if (this.readPos == this.writePos) {
			this.writePos = this.readPos = 0;
			this.empty = true;
		}
		this.updateAvailable();
		return readRequest;
	}

	// --- OutputStream implementation ---

	@Override
	public final void write(int b) {
		this.scratch[0] = (byte)b;
		this.appendAll(this.scratch);
	}

	@Override
	public final void write(byte[] buf) {
		this.appendAll(buf);
	}

	@Override
	public final void write(byte[] buf, int off, int len) {
		// Only whole arrays can be written, through write(byte[]) or put.
		throw new UnsupportedOperationException();
	}

}
