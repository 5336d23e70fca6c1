/*
 * Lists the stream protocols, each with a human-readable label, and makes them Parcelable by
 * writing and reading the constant name.
 */
package com.brilarix.airtunes.android;

import android.os.Parcel;
import android.os.Parcelable;

public enum StreamType implements Parcelable {
    AIRPLAY("AirPlay"),
    AIRPLAY_IP_PORT("AirPlay by IP:Port"),
    DLNA("DLNA"),
    CAST("Chromecast");

    public final String label;

    private StreamType(final String label) {
        this.label = label;
    }

    public static final Creator<StreamType> CREATOR = new Creator<StreamType>() {
        public StreamType createFromParcel(final Parcel parcel) {
            // Reads the name written by writeToParcel; a name that matches no constant makes
            // valueOf throw.
            return StreamType.valueOf(parcel.readString());
        }

        public StreamType[] newArray(final int size) {
            return new StreamType[size];
        }
    };

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(final Parcel parcel, final int flags) {
        parcel.writeString(this.name());
    }
}
