package com.brilarix.airtunes.android.socket;

import java.io.Closeable;
import java.io.IOException;

/**
 * A ConnectionServer delivers remote Connections through the accept() method.
 *
 */
public interface ConnectionServer extends Closeable {

  /**
   * Blocks until a client connects; SocketListener calls it in a loop until stopped.
   */
  Connection accept() throws IOException;

}
