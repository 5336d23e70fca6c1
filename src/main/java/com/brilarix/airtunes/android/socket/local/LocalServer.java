package com.brilarix.airtunes.android.socket.local;

import android.net.LocalServerSocket;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;

import com.brilarix.airtunes.Loggers;
import com.brilarix.airtunes.android.socket.Connection;
import com.brilarix.airtunes.android.socket.ConnectionServer;

import java.io.IOException;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;

/**
 * A LocalServer waits for local socket connection requests from other applications.
 *
 */
public final class LocalServer implements ConnectionServer {

  private final Logger log = Loggers.getLogger(getClass());

  private final LocalServerSocket serverSocket;
  private final String socketName;

  public LocalServer(String name) throws IOException {
    this.socketName = name;
    // Binds the name in the abstract namespace; throws IOException if the name is already bound.
    this.serverSocket = new LocalServerSocket(this.socketName);
  }

  /**
   * Blocks until a connection is made to the {@link #serverSocket LocalServerSocket}, and returns the corresponding stream connection.
   *
   * @return the accepted Connection.
   * @throws java.io.IOException if an error occurred while accepting a connection.
   */
  @Override
  public final Connection accept() throws IOException {
    // Wraps the accepted socket; LocalConnection rejects a null socket.
    return new LocalConnection(serverSocket.accept());
  }

  /**
   * <p>Closes this listening server socket,</p>
   *
   * <p>then connects to it once and shuts that connection down again.</p>
   */
  @Override
  public final void close() {
    try {
      serverSocket.close();
    }
    catch (IOException e) {
      // Ignore.
    }
    // A throwaway connection to the same name wakes any thread blocked in accept(). Closing the
    // server socket alone may leave that thread blocked.
    LocalSocket socket = new LocalSocket();
    try {
      socket.connect(new LocalSocketAddress(socketName));
    }
    catch (IOException e) {
      IOUtils.closeQuietly(socket);
      return; // Could not connect.
    }
    try {
      socket.shutdownInput();
    }
    catch (IOException e) {
      // Ignore.
    }
    try {
      socket.shutdownOutput();
    }
    catch (IOException e) {
      // Ignore.
    }
    try {
      socket.close();
    }
    catch (IOException e) {
      // Ignore.
    }
  }

  @Override
  public String toString() {
    // The log lines for this server show this label.
    return "LocalAudioServerSocket{" +
            "socketName='" + socketName + '\'' +
            '}';
  }

}
