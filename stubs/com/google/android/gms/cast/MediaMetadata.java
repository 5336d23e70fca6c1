package com.google.android.gms.cast;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the Cast SDK's media metadata.
 */
public final class MediaMetadata {
    public static final int MEDIA_TYPE_MUSIC_TRACK = 3;
    public static final String KEY_TITLE = "com.google.android.gms.cast.metadata.TITLE";

    private final int mediaType;
    private final Map<String, String> values = new HashMap<String, String>();

    public MediaMetadata(int mediaType) {
        this.mediaType = mediaType;
    }

    /**
     * Accepts any key; the Cast SDK rejects keys not typed string.
     */
    public void putString(String key, String value) {
        values.put(key, value);
    }
}
