package com.brilarix.airtunes.android.socket;

/**
 * A ConnectionHandler is used to handle a Connection.
 *
 */
public interface ConnectionHandler {

  /**
   * Called on the listener thread for each accepted connection, one at a time.
   */
  void handle(Connection connection);

}
