/*
 * Binds a Unix-domain server channel at the path LocalSockets gives the name. Each accepted
 * channel is handed to a new LocalSocket's shadow, and close removes the socket file again.
 */
package host;

import android.net.LocalServerSocket;
import android.net.LocalSocket;

import java.io.IOException;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.channels.ServerSocketChannel;
import java.nio.file.Files;
import java.nio.file.Path;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

/**
 * The host's local server socket (Robolectric has none: "socket not created"), on a Unix socket.
 */
@Implements(LocalServerSocket.class)
public class ShadowLocalServerSocket {
    private ServerSocketChannel channel;
    private Path path;

    @Implementation
    protected void __constructor__(String name) throws IOException {
        path = LocalSockets.path(name);
        // An existing file means a server is already bound to the name, so a second one fails.
        // close deletes the file so that the name can be reused.
        if (Files.exists(path)) {
            throw new IOException("Address already in use: " + name);
        }
        channel = ServerSocketChannel.open(StandardProtocolFamily.UNIX);
        channel.bind(UnixDomainSocketAddress.of(path));
    }

    @Implementation
    protected LocalSocket accept() throws IOException {
        LocalSocket socket = new LocalSocket();
        ((ShadowLocalSocket) Shadow.extract(socket)).channel = channel.accept();
        return socket;
    }

    @Implementation
    protected void close() throws IOException {
        channel.close();
        Files.deleteIfExists(path);
    }
}
