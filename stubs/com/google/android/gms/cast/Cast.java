package com.google.android.gms.cast;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the Cast SDK's entry point (the SDK is not served): the Cast API calls go to the
 * device that the client's options name.
 */
public final class Cast {
    /**
     * A plain marker object in this stub; in the Cast SDK, Cast.API is an Api<Cast.CastOptions>
     * that GoogleApiClient.Builder.addApi accepts.
     */
    public static final Object API = new Object();

    public interface MessageReceivedCallback {
        void onMessageReceived(CastDevice device, String namespace, String message);
    }

    public interface ApplicationConnectionResult extends Result {
        String getApplicationMetadata();

        String getSessionId();

        String getApplicationStatus();

        boolean getWasLaunched();
    }

    public abstract static class Listener {
        public void onApplicationDisconnected(int statusCode) {
        }

        public void onApplicationStatusChanged() {
        }

        public void onVolumeChanged() {
        }
    }

    public static final class CastOptions {
        public final CastDevice device;
        public final Listener listener;

        private CastOptions(CastDevice device, Listener listener) {
            this.device = device;
            this.listener = listener;
        }

        public static Builder builder(CastDevice device, Listener listener) {
            return new Builder(device, listener);
        }

        public static final class Builder {
            private final CastDevice device;
            private final Listener listener;

            Builder(CastDevice device, Listener listener) {
                this.device = device;
                this.listener = listener;
            }

            public Builder setVerboseLoggingEnabled(boolean enabled) {
                // The flag is ignored in this stub, while the Cast SDK turns on verbose logging
                // with it.
                return this;
            }

            public CastOptions build() {
                return new CastOptions(device, listener);
            }
        }
    }

    public interface CastApi {
        PendingResult<ApplicationConnectionResult> launchApplication(GoogleApiClient client, String applicationId, boolean relaunch);

        void setMessageReceivedCallbacks(GoogleApiClient client, String namespace, MessageReceivedCallback callbacks) throws IOException;

        void removeMessageReceivedCallbacks(GoogleApiClient client, String namespace) throws IOException;

        String getApplicationStatus(GoogleApiClient client);

        double getVolume(GoogleApiClient client);

        void setVolume(GoogleApiClient client, double volume) throws IOException;

        void stopApplication(GoogleApiClient client, String sessionId);
    }

    public static final CastApi CastApi = new CastApi() {
        private final Map<GoogleApiClient, String> status = new ConcurrentHashMap<GoogleApiClient, String>();

        private CastDevice.Link link(GoogleApiClient client) throws IOException {
            if (!client.isConnected()) {
                throw new IOException("Not connected to the Cast device");
            }
            return client.getCastOptions().device.link;
        }

        @Override
        public PendingResult<ApplicationConnectionResult> launchApplication(GoogleApiClient client, final String applicationId, boolean relaunch) {
            String session = null;
            try {
                // The launch runs on the calling thread and is over before the result is returned;
                // the Cast SDK sends the request and completes the pending result later.
                session = link(client).launch(applicationId);
            } catch (IOException e) {
                // Not connected: the launch fails
            }
            final String sessionId = session;
            status.put(client, sessionId != null ? "Ready" : "");
            return new PendingResult<ApplicationConnectionResult>(new ApplicationConnectionResult() {
                @Override
                public Status getStatus() {
                    return new Status(sessionId != null ? Status.SUCCESS : Status.INTERNAL_ERROR);
                }

                @Override
                public String getApplicationMetadata() {
                    return applicationId;
                }

                @Override
                public String getSessionId() {
                    return sessionId;
                }

                @Override
                public String getApplicationStatus() {
                    return sessionId != null ? "Ready" : null;
                }

                @Override
                public boolean getWasLaunched() {
                    return sessionId != null;
                }
            });
        }

        @Override
        public void setMessageReceivedCallbacks(GoogleApiClient client, String namespace, MessageReceivedCallback callbacks) throws IOException {
            // Only checks the connection: the callback is not kept and no message ever reaches it,
            // unlike the Cast SDK, which delivers the namespace's messages to it.
            link(client);
        }

        @Override
        public void removeMessageReceivedCallbacks(GoogleApiClient client, String namespace) throws IOException {
            link(client);
        }

        @Override
        public String getApplicationStatus(GoogleApiClient client) {
            return status.get(client);
        }

        @Override
        public double getVolume(GoogleApiClient client) {
            return client.getCastOptions().device.link.getVolume();
        }

        @Override
        public void setVolume(GoogleApiClient client, double volume) throws IOException {
            link(client).setVolume(volume);
            // Called at once on the calling thread in this stub; the Cast SDK calls it when the
            // device reports the new volume.
            client.getCastOptions().listener.onVolumeChanged();
        }

        @Override
        public void stopApplication(GoogleApiClient client, String sessionId) {
            status.remove(client);
            client.getCastOptions().device.link.stop(sessionId);
        }
    };
}
