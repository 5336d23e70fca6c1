package com.brilarix.airtunes;

import java.util.concurrent.TimeoutException;

/**
 * An audio source can provide PCM audio data in a way that is
 * blocking or non-blocking.
 */
public interface AudioSource
{
	/**
	 * Return the number of bytes currently available for reading.
	 */
	int available();

	/**
	 * Read available data into buf up to its length. If there is no data
	 * available, block at most timeout milliseconds or until data is
	 * available.
	 */
	int read(byte[] buf, int timeout) throws TimeoutException;

	/**
	 * Describes the data that read and available deliver; AudioStreamSource fixes it in its
	 * constructor.
	 */
	AudioFormat getFormat();
}
