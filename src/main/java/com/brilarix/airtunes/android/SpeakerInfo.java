/*
 * Parcelable description of one speaker: its key, display name, encryption and password flags,
 * port and rate. Equality and hash code use only the key, so two infos with the same key but
 * different names are equal.
 */
package com.brilarix.airtunes.android;

import android.os.Parcel;
import android.os.Parcelable;

public class SpeakerInfo implements Parcelable {
    public final static Creator<SpeakerInfo> CREATOR = new Creator<SpeakerInfo>() {
        public SpeakerInfo createFromParcel(Parcel source) {
            // Fields are read in the order writeToParcel writes them, and booleans travel as 1 or
            // 0 ints.
            return new SpeakerInfo(
                (SpeakerKey) source.readParcelable(getClass().getClassLoader()),
                source.readString(),
                source.readInt() == 1,
                source.readInt() == 1,
                source.readInt(),
                source.readInt());
        }

        public SpeakerInfo[] newArray(int size) {
            return new SpeakerInfo[size];
        }

    };

    public final SpeakerKey key;
    public final String name;
    final boolean encrypted;
    final boolean password;
    public final int port;
    public final int rate;

    public SpeakerInfo(SpeakerKey key, String name, boolean encrypted, boolean password, int port, int rate) {
        this.key = key;
        this.name = name;
        this.encrypted = encrypted;
        this.password = password;
        this.port = port;
        this.rate = rate;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) { return true; }
        if ((obj == null) || getClass() != obj.getClass()) { return false; }
        
        SpeakerInfo other = (SpeakerInfo) obj;
        // key must be non-null, since equals and hashCode dereference it.
        return key.equals(other.key);
    }

    @Override
    public int hashCode() {
        return key.hashCode();
    }

    @Override
    public String toString() {
        return "key=" + key + " name=" + name;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(key, 0);
        dest.writeString(name);
        dest.writeInt(encrypted ? 1 : 0);
        dest.writeInt(password ? 1 : 0);
        dest.writeInt(port);
        dest.writeInt(rate);
    }
}
