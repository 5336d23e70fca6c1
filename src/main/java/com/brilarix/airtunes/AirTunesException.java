package com.brilarix.airtunes;

/**
 * A failure talking to an AirPlay speaker. Unchecked, so RtpAudioDestination can let it pass from
 * setMetadata and the service can tell it apart from its own checked exceptions.
 */
public class AirTunesException extends RuntimeException
{
	public AirTunesException(String message)
	{
		super(message);
	}

	public AirTunesException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
