/*
 * Adapts a java.net.Socket to Connection. openInput returns the socket's input stream. close shuts
 * down input, then output, then closes the socket, ignoring each IOException so a failure in one
 * step does not skip the later ones.
 */
package com.brilarix.airtunes.android.socket.tcp;

import com.brilarix.airtunes.android.socket.Connection;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;

/**
 * A TCP Connection is a duplex socket message stream.
 *
 */
public final class TcpConnection implements Connection {

  private final Socket socket;

  public TcpConnection(Socket socket) {
    // A null socket is refused up front, so later calls never meet one.
    if (socket == null) throw new NullPointerException();

    this.socket = socket;
  }

  @Override
  public final InputStream openInput() throws IOException {
    return socket.getInputStream();
  }

  @Override
  public final void close() {
    if (socket == null) return;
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

}
