/*
 * Identifies a speaker by stream type and name, held as the string "TYPE-name" that equality,
 * hashing, toString and parceling all use.
 */
package com.brilarix.airtunes.android;

import com.brilarix.airtunes.Loggers;

import android.os.Parcel;
import android.os.Parcelable;

public class SpeakerKey implements Parcelable {
    public final static Creator<SpeakerKey> CREATOR = new Creator<SpeakerKey>() {
        public SpeakerKey createFromParcel(Parcel source) {
            return parse(source.readString());
        }
        public SpeakerKey[] newArray(int size) { return new SpeakerKey[size]; }
    };

    private static final org.slf4j.Logger log = Loggers.getLogger(SpeakerKey.class);
    final StreamType type;
    final String name;
    private final String key;

    public SpeakerKey(StreamType type, String name) {
        this.key = type + "-" + name;
        this.type = type;
        this.name = name;
    }

    /**
     * Splits at the first hyphen only, so "DLNA-Living-Room" gives DLNA and "Living-Room". A
     * string with no hyphen becomes an AIRPLAY key, and a prefix that names no StreamType makes
     * valueOf throw IllegalArgumentException.
     */
    public static SpeakerKey parse(String key) {
        String[] parts = key.split("-", 2);
        if (parts.length == 1) {
            return new SpeakerKey(StreamType.AIRPLAY, parts[0]);
        }
        return new SpeakerKey(StreamType.valueOf(parts[0]), parts[1]);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(Object o) {
        // Compares with instanceof, so a subclass instance with the same key string counts as
        // equal.
        if ((o == null) || !(o instanceof SpeakerKey)) { return false; }
        
        SpeakerKey other = (SpeakerKey) o;
        return key.equals(other.key);
    }

    @Override
    public int hashCode() {
        return key.hashCode();
    }

    @Override
    public String toString() {
        return key;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(key);
    }

}
