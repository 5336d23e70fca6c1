package com.brilarix.airtunes.android.socket;

import com.brilarix.airtunes.AudioFormat;
import com.brilarix.airtunes.AudioSource;
import com.brilarix.airtunes.AudioStreamSource;
import com.brilarix.airtunes.Loggers;
import com.brilarix.airtunes.android.ResamplingStream;

import java.io.IOException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;

/**
 * <p>An {@link AudioSource} which reads audio from the {@link Connection Connections} handed to it.</p>
 *
 * <p>Each new Connection replaces the stream of the previous one, which is closed.</p>
 */
public final class SocketAudioSource implements ConnectionHandler, AudioSource {

  /**
   * The format streams are converted to when conversion is enabled.
   */
  private static final AudioFormat targetFormat = new AudioFormat(44100, 2, 16);

  private final Logger log = Loggers.getLogger(getClass());

  /**
   * Guards dataReady; read() waits on it until handle() or stop() signals.
   */
  private final Lock lock = new ReentrantLock();
  private final Condition dataReady = lock.newCondition();

  /**
   * The current source of audio data.
   */
  private volatile AudioSource stream;

  /**
   * The Connection of the current {@link #stream}, closed when the next Connection arrives.
   */
  private volatile Connection lastConnection;

  private final StartCallback startCallback;

  /**
   * Set to <i>true</i> once the {@link #startCallback} has been invoked.
   */
  private volatile boolean started;

  /**
   * Once true, read() returns -1 at once; it is never reset.
   */
  private volatile boolean stopped = false;

  /**
   * Indicates whether or not streams not in the target format should be converted to it.
   */
  private final boolean convertFormat;

  /**
   * Initializes a new SocketAudioSource.
   *
   * @param startCallback  A callback to be invoked when the first stream starts.
   * @param convertFormat  If streams should be converted to the target format before being read.
   */
  public SocketAudioSource(StartCallback startCallback, boolean convertFormat) {
    this.startCallback = startCallback;
    this.convertFormat = convertFormat;
  }

  /**
   * Wakes all {@link #read} callers waiting for a stream, e.g. on a new stream or on {@link #stop}.
   */
  private void signalReaders() {
    lock.lock();
    try {
      dataReady.signalAll();
    }
    finally {
      lock.unlock();
    }
  }

  @Override
  public final int available() {
    if (stream == null) return 0;
    // A -1 means the stream ended; dropping it makes read() wait for the next connection.
    int i = stream.available();
    if (i == -1) {
      stream = null;
      return 0;
    }
    else return i;
  }

  /**
   * <p>Waits up to <code>timeoutMS</code> milliseconds for a stream to become available, then reads from it into <code>dst</code>.</p>
   *
   * @param dst        The destination for the audio data.
   * @param timeoutMS  Maximum number of milliseconds to wait for a stream and for its data.
   * @return -1 once stopped, 0 when the current stream has ended, otherwise the result of the stream's read.
   * @throws TimeoutException if no stream becomes available in time.
   */
  @Override
  public final int read(byte[] dst, int timeoutMS) throws TimeoutException {
    if (stopped) return -1;

    // Block until a stream is available.
    while (stream == null) {
      lock.lock();
      try {
        // Checked again under the lock, so a stop or a stream signalled since the loop's check is
        // not missed. A false result means the timeout passed with no signal. Each wakeup
        // restarts the full timeoutMS, so the total wait can exceed it.
        if (stopped) return -1;
        if (stream == null && !dataReady.await(timeoutMS, TimeUnit.MILLISECONDS)) throw new TimeoutException();
      }
      catch (InterruptedException e) {
        continue; // Interrupted; wait again.
      }
      finally {
        lock.unlock();
      }
    }

    // Read from the stream.
    int i = stream.read(dst, timeoutMS);
    // End of stream is reported as 0, not -1, so the caller keeps reading and the next read waits
    // for a new connection.
    if (i == -1) {
      stream = null;
      return 0; // The stream has ended.
    }
    else return i;
  }

  @Override
  public final void handle(Connection connection) {
    // Only the newest connection stays open; the previous one is closed before the new input is
    // opened.
    if (lastConnection != null) lastConnection.close();
    try {
      AudioSource source = new AudioStreamSource(connection.openInput());
      if (convertFormat) {
        if (!source.getFormat().equals(targetFormat)) // Convert if it's not already in the target format.
          source = new ResamplingStream(source, targetFormat);
      }
      if (!started && startCallback != null) { // Notify the callback once, for the first stream.
        startCallback.onStart();
        started = true;
      }
      // The stream is published only after any conversion is set up, and then waiting readers are
      // woken.
      stream = source;
      signalReaders();
    }
    catch (IOException e) {
      log.error("Unable to retrieve InputStream for LocalSocket", e);
      // The previous connection is closed, so its stream is dropped too.
      stream = null;
    }
    // Recorded even if opening the input failed, so this connection is still closed when the next
    // one arrives.
    lastConnection = connection;
  }

  @Override
  public final AudioFormat getFormat() {
    if (stream == null) return null;
    else return stream.getFormat();
  }

  public final synchronized void stop() {
    this.stopped = true;
    signalReaders();
    log.info("StreamingAudioServer stopped");
  }

  public interface StartCallback {
    void onStart();
  }

}
