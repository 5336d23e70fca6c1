package com.brilarix.airtunes;

/**
 * Listener is given chunks of upcoming audio.
 */
public interface AudioListener
{
	void onStart();

	/**
	 * AudioPlayer passes the same array on every call and refills it afterward.
	 */
	void onData(byte[] data);
}
