/*
 * Gives createSocket the JVM's default TLS socket, connected to the address and port. setHostname
 * is applied as the SNI server name in that socket's parameters.
 */
package host;

import android.net.SSLCertificateSocketFactory;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Collections;

import javax.net.ssl.SNIHostName;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The platform's TLS sockets: Robolectric's SSLCertificateSocketFactory casts the host's sockets
 * to the device's Conscrypt class and fails, so it hands out the host's default TLS sockets, and
 * names the server (SNI) through the standard parameters.
 */
@Implements(SSLCertificateSocketFactory.class)
public class ShadowSSLCertificateSocketFactory {
    @Implementation
    protected Socket createSocket(InetAddress address, int port) throws IOException {
        return SSLSocketFactory.getDefault().createSocket(address, port);
    }

    @Implementation
    protected void setHostname(Socket socket, String hostName) {
        // The socket must be an SSLSocket, as createSocket above returns. getSSLParameters hands
        // back a copy, so the parameters are written back for the name to take effect.
        SSLParameters parameters = ((SSLSocket) socket).getSSLParameters();
        parameters.setServerNames(Collections.singletonList(new SNIHostName(hostName)));
        ((SSLSocket) socket).setSSLParameters(parameters);
    }
}
