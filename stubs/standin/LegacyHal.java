package standin;

import android.net.LocalSocket;
import android.net.LocalSocketAddress;

import java.io.Closeable;
import java.io.IOException;

/**
 * Stand-in for the legacy patched audio HAL (a device part): while the app listens on the local
 * socket "atcsck", it connects and writes the capture stream, a tone; it reconnects after the
 * app closes the socket.
 */
public final class LegacyHal implements Closeable {
    private final Thread thread;
    public volatile int connections;

    public LegacyHal() {
        thread = new Thread("LegacyHal") {
            @Override
            public void run() {
                while (!isInterrupted()) {
                    LocalSocket socket = new LocalSocket();
                    try {
                        socket.connect(new LocalSocketAddress("atcsck"));
                        connections++;
                        Tone.stream(socket.getOutputStream(), 44100);
                    } catch (IOException e) {
                        try {
                            Thread.sleep(200);
                        } catch (InterruptedException stop) {
                            return;
                        }
                    } finally {
                        try {
                            socket.close();
                        } catch (IOException ignored) {
                            // Already closed
                        }
                    }
                }
            }
        };
        thread.setDaemon(true);
        thread.start();
    }

    @Override
    public void close() {
        thread.interrupt();
    }
}
