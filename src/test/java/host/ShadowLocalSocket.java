/*
 * Backs LocalSocket with a Unix-domain SocketChannel. connect opens one to the path LocalSockets
 * gives the endpoint's name, while ShadowLocalServerSocket sets channel directly for accepted
 * sockets. Streams and shutdowns then go to that channel.
 */
package host;

import android.net.LocalSocket;
import android.net.LocalSocketAddress;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.channels.Channels;
import java.nio.channels.SocketChannel;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The host's local socket, the client end of ShadowLocalServerSocket.
 */
@Implements(LocalSocket.class)
public class ShadowLocalSocket {
    /**
     * Package-private so ShadowLocalServerSocket can set it. It stays null until connect or
     * accept.
     */
    SocketChannel channel;

    /**
     * The empty constructors keep the platform ones from running; the socket type is ignored.
     */
    @Implementation
    protected void __constructor__() {
    }

    @Implementation
    protected void __constructor__(int sockType) {
    }

    @Implementation
    protected void connect(LocalSocketAddress endpoint) throws IOException {
        SocketChannel opened = SocketChannel.open(StandardProtocolFamily.UNIX);
        // On a failed connect the opened channel is closed and channel stays unset, so a later
        // close does nothing.
        try {
            opened.connect(UnixDomainSocketAddress.of(LocalSockets.path(endpoint.getName())));
        } catch (IOException e) {
            opened.close();
            throw e;
        }
        channel = opened;
    }

    @Implementation
    protected InputStream getInputStream() {
        return Channels.newInputStream(channel);
    }

    @Implementation
    protected OutputStream getOutputStream() {
        return Channels.newOutputStream(channel);
    }

    @Implementation
    protected void shutdownInput() throws IOException {
        channel.shutdownInput();
    }

    @Implementation
    protected void shutdownOutput() throws IOException {
        channel.shutdownOutput();
    }

    @Implementation
    protected void close() throws IOException {
        if (channel != null) {
            channel.close();
        }
    }
}
