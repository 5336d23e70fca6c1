package com.google.android.gms.cast;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

/**
 * Stand-in for the Cast SDK's media channel: load asks the device to play the media.
 */
public final class RemoteMediaPlayer implements Cast.MessageReceivedCallback {
    public interface OnStatusUpdatedListener {
        void onStatusUpdated();
    }

    public interface MediaChannelResult extends Result {
    }

    private volatile OnStatusUpdatedListener statusListener;
    private volatile MediaStatus mediaStatus;

    public String getNamespace() {
        return "urn:x-cast:com.google.cast.media";
    }

    public void setOnStatusUpdatedListener(OnStatusUpdatedListener listener) {
        this.statusListener = listener;
    }

    public MediaStatus getMediaStatus() {
        return mediaStatus;
    }

    public PendingResult<MediaChannelResult> load(GoogleApiClient client, MediaInfo media, boolean autoplay) {
        boolean loaded = client.isConnected() && client.getCastOptions().device.link.load(media.contentId, media.contentType);
        mediaStatus = new MediaStatus(loaded && autoplay ? MediaStatus.PLAYER_STATE_PLAYING : MediaStatus.PLAYER_STATE_IDLE);
        if (statusListener != null) {
            statusListener.onStatusUpdated();
        }
        final Status status = new Status(loaded ? Status.SUCCESS : Status.INTERNAL_ERROR);
        return new PendingResult<MediaChannelResult>(new MediaChannelResult() {
            @Override
            public Status getStatus() {
                return status;
            }
        });
    }

    /**
     * Empty in this stub: messages from the device are ignored, while the Cast SDK's player parses
     * them to update its media status.
     */
    @Override
    public void onMessageReceived(CastDevice device, String namespace, String message) {
    }
}
