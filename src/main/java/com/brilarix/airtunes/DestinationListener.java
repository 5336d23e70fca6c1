package com.brilarix.airtunes;

/**
 * A listener that will be notified when destinations have been:
 * <ul>
 * <li>Added ({@link DestinationListener#onDestinationAdded(Protocol,String)})</li>
 * <li>Removed ({@link DestinationListener#onDestinationRemoved(Protocol,String)})</li>
 * </ul>
 *
 */
public interface DestinationListener {
	/**
	 * The kind of destination an event refers to. RtpAudioDestination reports only AIRPLAY.
	 */
	static enum Protocol {
		AIRPLAY, DLNA, CAST
	}

	/**
	 * A speaker or subscriber has been added that can receive streamed audio.
	 * 
	 * @param protocol
	 *            the protocol of the destination
	 * @param name
	 *            the name of the destination that has been added
	 */
	void onDestinationAdded(Protocol protocol, String name);

	/**
	 * A speaker or subscriber that was previously added has been removed.
	 * 
	 * @param protocol
	 *            the protocol of the destination
	 * @param name
	 *            the name of a destination that was previously added
	 */
	void onDestinationRemoved(Protocol protocol, String name);
}
