/*
 * Parcelable snapshot of a speaker's descriptor, volume and active flag. createFromParcel reads
 * the three fields in the order writeToParcel writes them, with active sent as 1 or 0.
 */
package com.brilarix.airtunes.android;

import android.os.Parcel;
import android.os.Parcelable;

public final class SpeakerState implements Parcelable {
    /**
     * Declared with a raw Creator type, so newArray returns an Object[] that holds SpeakerState
     * elements.
     */
    public final static Parcelable.Creator<SpeakerState> CREATOR = new Parcelable.Creator() {
            public final SpeakerState createFromParcel(Parcel in) {
                return new SpeakerState((SpeakerInfo) in.readParcelable(getClass().getClassLoader()),
                        in.readDouble(), in.readInt() == 1);
            }

            public final Object[] newArray(int size) {
                return new SpeakerState[size];
            }
        };

    public final SpeakerInfo descriptor;
    final double volume;
    public final boolean active;

    public SpeakerState(SpeakerInfo descriptor, double volume, boolean active) {
        this.descriptor = descriptor;
        this.volume = volume;
        this.active = active;
    }

    /**
     * Takes the stream type from the descriptor's key.
     */
    public StreamType getType() { return descriptor.key.type; }

    public final int describeContents() {
        return 0;
    }

    @Override
    public final String toString() {
        return "desc=" + descriptor + " active=" + active;
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(descriptor, 0);
        dest.writeDouble(volume);
        dest.writeInt(active ? 1 : 0);
    }
}
