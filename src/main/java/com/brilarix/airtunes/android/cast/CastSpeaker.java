/*
 * Speaker record for a Cast route, holding the CastDevice that CastSessionManager hands to
 * CastDeviceController when connecting.
 */
package com.brilarix.airtunes.android.cast;

import com.google.android.gms.cast.CastDevice;
import com.brilarix.airtunes.android.SpeakerInfo;
import com.brilarix.airtunes.android.SpeakerKey;

public final class CastSpeaker extends SpeakerInfo {

    final CastDevice device;

    public CastSpeaker(SpeakerKey id, String name, CastDevice device) {
        super(id, name, false, false, 0, 1);
        this.device = device;
    }

}
