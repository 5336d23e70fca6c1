/*
 * Accepts connections in the background and hands each one to a handler. The constructor submits
 * one ListenerTask to a single-thread executor, and that task loops on server.accept, passing each
 * non-null connection to the handler on the same thread. Handling is therefore sequential: a slow
 * handle call delays the next accept. stop clears the running flag and closes the server, which
 * ends a blocked accept with an IOException that is not logged, then calls shutdownNow on the
 * executor.
 */
package com.brilarix.airtunes.android.socket;

import com.brilarix.airtunes.Loggers;
import com.brilarix.airtunes.NamedThreadFactory;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;

/**
 * A SocketListener listens for connections from a {@link ConnectionServer}, and invokes its {@link ConnectionHandler} for each new {@link Connection}.
 *
 */
public final class SocketListener {

  final Logger log = Loggers.getLogger(getClass());

  private final ExecutorService executor = Executors.newSingleThreadExecutor(new NamedThreadFactory("SocketListener", false));

  final ConnectionServer server;
  final ConnectionHandler handler;
  private ListenerTask listenerTask;

  public SocketListener(ConnectionServer server, ConnectionHandler handler) {
    this.server = server;
    this.handler = handler;

    this.listenerTask = new ListenerTask();
    executor.submit(listenerTask);

    log.info("Started SocketListener for {}", server);
  }

  public final synchronized void stop() {
    listenerTask.stop();
    executor.shutdownNow();
    log.info("Stopped SocketListener for {}", server);
  }

  private final class ListenerTask implements Runnable {
    private volatile boolean running = true;

    private Connection acceptConnection() {
      try {
        return server.accept();
      }
      catch (IOException e) {
        // If successfully stopped while blocked on accept(), then just return null. No need to log this expected scenario.
        if (running) log.error("Error accepting connection from client", e);
        // Returning null makes run skip the handler and check running again, so an error while
        // running leads to another accept.
        return null;
      }
    }

    /**
     * Synchronized and guarded by running, so the server is closed once even if stop and finalize
     * both run.
     */
    final synchronized void stop() {
      if (running) {
        running = false;
        try {
          server.close();
        }
        catch (IOException e) {
          // Ignore.
        }
      }
    }

    /**
     * Also stops the task if it is collected without stop having been called.
     */
    @Override
    protected final void finalize() throws Throwable {
      stop();
      super.finalize();
    }

    @Override
    public final void run() {
      while (running) {
        Connection connection = acceptConnection();
        if (connection != null) handler.handle(connection);
      }
    }
  }

}
