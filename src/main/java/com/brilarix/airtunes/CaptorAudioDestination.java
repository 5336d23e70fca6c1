/*
 * Counts the audio packets it receives without looking at their contents; onStart does nothing.
 */
package com.brilarix.airtunes;

public final class CaptorAudioDestination implements AudioListener {
	public volatile int	packetCount	= 0;

	@Override
	public final void onStart() {}

	@Override
	public final void onData(byte[] data) {
		packetCount++;
	}

	@Override
	public final String toString() {
		return "CaptorAudioDestination";
	}
}
