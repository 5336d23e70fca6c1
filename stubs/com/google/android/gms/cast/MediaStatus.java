package com.google.android.gms.cast;

/**
 * Stand-in for the Cast SDK's player status.
 */
public final class MediaStatus {
    public static final int PLAYER_STATE_IDLE = 1;
    public static final int PLAYER_STATE_PLAYING = 2;

    /**
     * Only player state, unlike the SDK's.
     */
    private final int playerState;

    MediaStatus(int playerState) {
        this.playerState = playerState;
    }

    public int getPlayerState() {
        return playerState;
    }
}
