package standin;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

/**
 * Stand-in for the RSC service app (another package, root-installed on a device): bound with the
 * extra "tcpPort", it connects to that port on 127.0.0.1 and writes the capture stream, a tone,
 * until it is unbound. As on a device, it captures at 48000 Hz unless asked with "try441KhzFirst"
 * to try 44100 Hz first, which it then gets.
 */
public final class RscServiceStandIn extends Service {
    public static final String PACKAGE = "com.brilarix.airtunes.android.rsc";

    public volatile int boundPort;
    public volatile boolean try441KhzFirst;
    private volatile Thread writer;

    @Override
    public IBinder onBind(Intent intent) {
        final int port = intent.getIntExtra("tcpPort", 0);
        boundPort = port;
        try441KhzFirst = intent.getBooleanExtra("try441KhzFirst", false);
        final int sampleRate = try441KhzFirst ? 44100 : 48000;
        Thread thread = new Thread("RscServiceStandIn") {
            @Override
            public void run() {
                try (Socket socket = new Socket(InetAddress.getByName("127.0.0.1"), port)) {
                    Tone.stream(socket.getOutputStream(), sampleRate);
                } catch (IOException e) {
                    // The app closed the capture socket
                }
            }
        };
        thread.setDaemon(true);
        writer = thread;
        thread.start();
        return new Binder();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Thread thread = writer;
        if (thread != null) {
            thread.interrupt();
        }
        writer = null;
        return false;
    }

    public boolean isWriting() {
        return writer != null;
    }
}
