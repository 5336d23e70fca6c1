package com.brilarix.airtunes.android.socket;

import java.io.IOException;
import java.io.InputStream;

/**
 * A Connection is a duplex socket message stream.
 *
 */
public interface Connection {

  /**
   * Opens the stream the audio is read from; fails with IOException if unavailable.
   */
  InputStream openInput() throws IOException;

  void close();

}
