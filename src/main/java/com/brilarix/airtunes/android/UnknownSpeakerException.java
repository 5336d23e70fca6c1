/*
 * Checked exception carrying the key of a speaker that could not be found when connecting.
 */
package com.brilarix.airtunes.android;

public final class UnknownSpeakerException extends Exception {
    public UnknownSpeakerException(final SpeakerKey speakerKey) {
        super("Speaker " + speakerKey + " is unknown to SpeakerService when connecting");
    }
}
