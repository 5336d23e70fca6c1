/*
 * Holds one row of the speaker list: fixed identity fields, plus a volume and a tick that the
 * screen and the service events change in place.
 */
package com.brilarix.airtunes.android;

import java.util.Comparator;

/**
 * One row of the main screen's speaker list.
 */
final class Speaker {
    /**
     * By type (AirPlay, DLNA, Cast), then by name ignoring case.
     */
    static final Comparator<Speaker> ORDER = new Comparator<Speaker>() {
        @Override
        public int compare(Speaker a, Speaker b) {
            // Types compare first through their own compareTo; names only break ties, so "kitchen"
            // and "Kitchen" of the same type compare as equal.
            int byType = a.type.compareTo(b.type);
            return byType != 0 ? byType : a.name.compareToIgnoreCase(b.name);
        }
    };

    final StreamType type;
    final String name;
    /**
     * The key is what the adapter and the service use to find this row.
     */
    final SpeakerKey key;
    double volume;
    boolean active;

    Speaker(StreamType type, String name, SpeakerKey key, double volume, boolean active) {
        this.type = type;
        this.name = name;
        this.key = key;
        this.volume = volume;
        this.active = active;
    }
}
