package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.cast.Cast;
import com.google.android.gms.common.ConnectionResult;

/**
 * Stand-in for Play services' API client, for the Cast API only: connecting reaches the Cast
 * device of the options, on a thread of its own as the real client does.
 */
public final class GoogleApiClient {
    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static final class Builder {
        private Cast.CastOptions options;
        private ConnectionCallbacks callbacks;
        private OnConnectionFailedListener failedListener;

        public Builder(Context context) {
        }

        public Builder addApi(Object api, Cast.CastOptions options) {
            this.options = options;
            return this;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
            // Replaces any earlier callbacks, whereas the Play services builder registers each one
            // added.
            this.callbacks = callbacks;
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            this.failedListener = listener;
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(options, callbacks, failedListener);
        }
    }

    private final Cast.CastOptions options;
    private final ConnectionCallbacks callbacks;
    private final OnConnectionFailedListener failedListener;
    private volatile boolean connected;

    private GoogleApiClient(Cast.CastOptions options, ConnectionCallbacks callbacks, OnConnectionFailedListener failedListener) {
        this.options = options;
        this.callbacks = callbacks;
        this.failedListener = failedListener;
    }

    public Cast.CastOptions getCastOptions() {
        return options;
    }

    public void connect() {
        // The attempt runs on a new thread and the callbacks run on it too; Play services delivers
        // them on the main thread unless the builder is given a handler.
        new Thread("GoogleApiClient-connect") {
            @Override
            public void run() {
                if (options.device.link.isReachable()) {
                    connected = true;
                    callbacks.onConnected(null);
                } else {
                    failedListener.onConnectionFailed(new ConnectionResult(ConnectionResult.NETWORK_ERROR));
                }
            }
        }.start();
    }

    public boolean isConnected() {
        return connected;
    }

    public void disconnect() {
        connected = false;
    }
}
