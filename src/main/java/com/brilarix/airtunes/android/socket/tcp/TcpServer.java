package com.brilarix.airtunes.android.socket.tcp;

import com.brilarix.airtunes.Loggers;
import com.brilarix.airtunes.android.socket.Connection;
import com.brilarix.airtunes.android.socket.ConnectionServer;

import java.io.IOException;
import java.net.ServerSocket;

import org.slf4j.Logger;

/**
 * A TcpServer waits for TCP socket connection requests from other devices.
 *
 */
public final class TcpServer implements ConnectionServer {

  private final Logger log = Loggers.getLogger(getClass());

  /**
   * Public. With port 0, the bound port is known only through this socket's getLocalPort().
   */
  public final ServerSocket serverSocket;

  public TcpServer() {
    try {
      // Bind to a random port.
      serverSocket = new ServerSocket(0);
    }
    catch (IOException e) {
      // Rethrown unchanged, without declaring it.
      throw sneakyThrow(e);
    }
  }

  /**
   * Blocks until a connection is made to the {@link #serverSocket ServerSocket}, and returns the corresponding stream connection.
   *
   * @return the accepted Connection.
   * @throws java.io.IOException if an error occurred while accepting a connection.
   */
  @Override
  public final Connection accept() throws IOException {
    return new TcpConnection(serverSocket.accept());
  }

  @Override
  public final void close() {
    try {
      serverSocket.close();
    }
    catch (IOException e) {
      // Logged and not rethrown, because close() declares no exception.
      log.info("Error closing TCP server socket. Msg: {}", e.getMessage());
    }
  }

  @Override
  public String toString() {
    return "TcpAudioServerSocket{" +
            "serverSocket=" + serverSocket +
            '}';
  }

  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }

}
