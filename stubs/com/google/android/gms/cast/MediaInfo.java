package com.google.android.gms.cast;

/**
 * Stand-in for the Cast SDK's media description: what to play and how.
 */
public final class MediaInfo {
    public static final int STREAM_TYPE_LIVE = 2;

    final String contentId;
    String contentType;
    /**
     * Stays 0 until set, while the Cast SDK starts a new MediaInfo at STREAM_TYPE_INVALID, -1.
     */
    int streamType;
    MediaMetadata metadata;

    private MediaInfo(String contentId) {
        this.contentId = contentId;
    }

    public static final class Builder {
        private final MediaInfo info;

        public Builder(String contentId) {
            info = new MediaInfo(contentId);
        }

        public Builder setContentType(String contentType) {
            info.contentType = contentType;
            return this;
        }

        public Builder setStreamType(int streamType) {
            info.streamType = streamType;
            return this;
        }

        public Builder setMetadata(MediaMetadata metadata) {
            info.metadata = metadata;
            return this;
        }

        public MediaInfo build() {
            return info;
        }
    }
}
