/*
 * Replaces DefaultClientConnectionOperator.openConnection. It connects a plain socket to the
 * target with the timeout and TCP options from params. If the scheme's factory is layered, it
 * wraps that socket in the factory's socket for the same host and port. The result is then handed
 * to the connection.
 */
package host;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

import org.apache.http.HttpHost;
import org.apache.http.conn.OperatedClientConnection;
import org.apache.http.conn.scheme.LayeredSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.scheme.SocketFactory;
import org.apache.http.impl.conn.DefaultClientConnectionOperator;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HttpContext;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

/**
 * The device's Apache HTTP client (org.apache.http.legacy), which Robolectric lacks and the test
 * class path's httpclient 4.5 stands in for, opens a connection to a layered (TLS) scheme as a
 * plain socket first and then layers the scheme's socket over it; 4.5 asks the layered factory
 * for the plain socket itself, which ACRA's TLS factory leaves to the client. This opens
 * connections the device's way.
 */
@Implements(DefaultClientConnectionOperator.class)
public class ShadowClientConnectionOperator {
    @RealObject
    private DefaultClientConnectionOperator realObject;

    @Implementation
    protected void openConnection(OperatedClientConnection conn, HttpHost target, InetAddress local, HttpContext context, HttpParams params) throws IOException {
        // Read by reflection from the real operator's schemeRegistry field, so the schemes
        // registered with the client are the ones used.
        SchemeRegistry schemes = ReflectionHelpers.getField(realObject, "schemeRegistry");
        Scheme scheme = schemes.getScheme(target);
        // resolvePort gives the scheme's default port when the target names none; a target with
        // port -1 on a scheme registered with 443 connects to 443.
        int port = scheme.resolvePort(target.getPort());
        Socket socket = new Socket();
        socket.connect(new InetSocketAddress(target.getHostName(), port), HttpConnectionParams.getConnectionTimeout(params));
        socket.setTcpNoDelay(HttpConnectionParams.getTcpNoDelay(params));
        socket.setSoTimeout(HttpConnectionParams.getSoTimeout(params));
        SocketFactory factory = scheme.getSocketFactory();
        if (factory instanceof LayeredSocketFactory) {
            // Passing true for autoClose means closing the layered socket also closes the plain
            // one under it.
            socket = ((LayeredSocketFactory) factory).createSocket(socket, target.getHostName(), port, true);
        }
        conn.opening(socket, target);
        // The factory judges the socket after layering, so a layered scheme's socket is reported
        // as secure.
        conn.openCompleted(factory.isSecure(socket), params);
    }
}
