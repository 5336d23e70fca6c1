package com.brilarix.airtunes;

/**
 * The position of the RTP stream, read when a speaker starts or flushes and when packets are
 * resent.
 */
public interface StreamInfo
{
	int getSequence();

	long getTimestamp();

	long getSyncTimestamp();
}
