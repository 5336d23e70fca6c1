package standin;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * A stand-in device pulling a stream over HTTP: it counts what arrives and keeps the first 44
 * bytes (a WAV header's length) until the stream ends or it is stopped.
 */
final class HttpFetch {
    final int responseCode;
    final String contentType;
    volatile long bytes;
    volatile byte[] header = new byte[0];
    volatile boolean running = true;
    private final HttpURLConnection connection;

    HttpFetch(String url) throws IOException {
        connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setReadTimeout(10000);
        final InputStream in = connection.getInputStream();
        responseCode = connection.getResponseCode();
        contentType = connection.getContentType();
        Thread reader = new Thread("HttpFetch") {
            @Override
            public void run() {
                byte[] buffer = new byte[8192];
                try {
                    for (int n = in.read(buffer); n > 0 && running; n = in.read(buffer)) {
                        if (header.length < 44) {
                            byte[] more = new byte[Math.min(44, header.length + n)];
                            System.arraycopy(header, 0, more, 0, header.length);
                            System.arraycopy(buffer, 0, more, header.length, more.length - header.length);
                            header = more;
                        }
                        bytes += n;
                    }
                } catch (IOException e) {
                    // Stopped, or the app closed the stream
                } finally {
                    HttpFetch.this.stop();
                }
            }
        };
        reader.setDaemon(true);
        reader.start();
    }

    void stop() {
        running = false;
        connection.disconnect();
    }
}
