/*
 * Serves the live audio stream over HTTP to DLNA and cast renderers. A single accept thread parses
 * each GET or HEAD for /audio.<ext> and answers with DLNA streaming headers; for GET it also
 * registers the socket as a StreamClient. While at least one client is registered, a worker task
 * runs every 50 ms. It reads into an 8820-byte buffer from the AudioBufferQueue that onData fills,
 * writes that buffer to every client, and drops any client whose write fails. Additions and
 * removals are reported to the DestinationListener on a separate notifier thread and counted by
 * protocol. buildUrl builds the URLs renderers request from the persisted listening port.
 */
package com.brilarix.airtunes.android.dlna;

import android.content.Context;

import com.brilarix.airtunes.AudioBufferQueue;
import com.brilarix.airtunes.AudioListener;
import com.brilarix.airtunes.DestinationListener;
import com.brilarix.airtunes.Loggers;
import com.brilarix.airtunes.NamedThreadFactory;
import com.brilarix.airtunes.android.AppPreferences;
import com.brilarix.airtunes.android.NetworkUtils;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;

public final class HttpAudioServer implements AudioListener {
   private static final byte[] CRLF = "\r\n".getBytes();
   /**
    * audio/L16 at 44100 Hz with 2 channels is 44100 × 2 channels × 2 bytes = 176400 bytes per
    * second, the factor used for every delay and buffer size in this class.
    */
   private static final byte[] LPCM_HEADER = "Content-Type: audio/L16;rate=44100;channels=2\r\ncontentFeatures.dlna.org: DLNA.ORG_PN=LPCM;DLNA.ORG_FLAGS=01700000000000000000000000000000\r\n".getBytes();
   /**
    * Written after the request's own HTTP version and a space, so the status line echoes the
    * client's version; Connection: close because a stream ends only when its socket does.
    */
   private static final byte[] OK_HEADER = "200 OK\r\nCache-Control: no-cache,no-store,must-revalidate,max-age=0\r\nAccept-Ranges: none\r\ntransferMode.dlna.org: Streaming\r\nConnection: close\r\n".getBytes();
   private static final byte[] WAV_HEADER = "Content-Type: audio/wav\r\ncontentFeatures.dlna.org: DLNA.ORG_PN=WAV;DLNA.ORG_FLAGS=01700000000000000000000000000000\r\n".getBytes();
   /**
    * Sent once, before any audio, and only to WAV GET clients; HEAD responses and LPCM clients
    * never receive it.
    */
   private static final byte[] WAV_STREAM_HEADER = new byte[]{82, 73, 70, 70, -1, -1, -1, -1, 87, 65, 86, 69, 102, 109, 116, 32, 16, 0, 0, 0, 1, 0, 2, 0, 68, -84, 0, 0, 16, -79, 2, 0, 4, 0, 16, 0, 100, 97, 116, 97, -45, -1, -1, -1};
   /**
    * Group 1 is the 3–4 character extension, group 4 the text before the first hyphen after
    * device=, group 5 the rest. Example: /audio.wav?device=cast-abc gives WAV, protocol CAST,
    * deviceId abc.
    */
   private static final Pattern AUDIO_URI_PATTERN = Pattern.compile(".*/audio\\.(.{3,4})(\\?|$)(device=(.+?)-(.*))?");
   /**
    * Sent raw on any parse failure; unlike the 200 response it does not echo the client's version.
    */
   private static final byte[] BAD_REQUEST = "HTTP/1.0 400 Bad Request\r\n\r\n".getBytes();
   private final Context context;
   final DestinationListener listener;
   public final ServerSocket serverSocket;
   public final ExecutorService serverExecutor;
   public final ScheduledExecutorService workerExecutor;
   /**
    * Current pump task, replaced each time the client list grows from empty to one and cancelled
    * when the last client is removed.
    */
   volatile ScheduledFuture<?> pollTask;
   /**
    * Listener callbacks and counter updates run here, off the worker thread, so a slow listener
    * does not delay audio writes.
    */
   final ScheduledExecutorService notifyExecutor;
   /**
    * Synchronized list; iteration and compound check-then-act steps additionally lock on the list
    * itself.
    */
   final List<StreamClient> clients;
   final Logger log;
   private final ThroughputTracker readStats;
   private float delay;
   /**
    * Written by onData on the caller's thread and read by the pump on the worker thread.
    */
   AudioBufferQueue audioBuffer;
   /**
    * These count only clients already reported through onDestinationAdded, split by protocol;
    * countClients reads them.
    */
   final AtomicInteger dlnaClientCount;
   final AtomicInteger castClientCount;

   public HttpAudioServer(Context context, DestinationListener listener) throws IOException {
      this.log = Loggers.getLogger(this.getClass());
      this.serverExecutor = Executors.newSingleThreadExecutor(new NamedThreadFactory("HttpAS-Server", true));
      this.workerExecutor = Executors.newSingleThreadScheduledExecutor(new NamedThreadFactory("HttpAS-Worker", true));
      this.notifyExecutor = Executors.newSingleThreadScheduledExecutor(new NamedThreadFactory("HttpAS-ConnectNotifier", true));
      this.clients = Collections.synchronizedList(new ArrayList<StreamClient>());
      this.readStats = new ThroughputTracker("audio read");
      this.delay = 1.0F;
      // Capacity is 176400 × max(delay, 4). At delay 1 that is 705600 bytes, four seconds of
      // audio.
      this.audioBuffer = new AudioBufferQueue((int) (176400.0F * Math.max(this.delay, 4.0F)));
      this.dlnaClientCount = new AtomicInteger();
      this.castClientCount = new AtomicInteger();
      this.context = context;
      this.listener = listener;
      this.serverSocket = createServerSocket();
      this.serverExecutor.submit(new Runnable() {
         public final void run() {
            try {
               acceptLoop:
               while(!Thread.interrupted()) {
                  // accept throws once the server socket is closed, which ends the loop through
                  // the outer catch.
                  final Socket socket = HttpAudioServer.this.serverSocket.accept();
                  // The ten-second read timeout bounds how long a client can stall the header
                  // read; a timeout surfaces as an IOException and the socket is closed.
                  socket.setSoTimeout(10000);

                  try {
                     BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                     LinkedList<String> headers = new LinkedList<String>();

                     while(true) {
                        String body;
                        // A null or blank line ends the header block and the first collected line
                        // is the request line. If the very first line is blank, headers is empty
                        // and get(0) throws, which the generic catch turns into a 400.
                        if((body = reader.readLine()) == null || body.trim().isEmpty()) {
                           body = headers.get(0);
                           final String[] parts = body.split("\\s+");
                           // Needs exactly method, target and version, e.g. GET /audio.wav
                           // HTTP/1.1; any other shape is a 400.
                           if(parts.length == 3) {
                              if(parts[0].equals("GET") || parts[0].equals("HEAD")) {
                                 if(parts[1].startsWith("/audio.")) {
                                    Matcher matcher = HttpAudioServer.AUDIO_URI_PATTERN.matcher(parts[1]);
                                    if(!matcher.find()) {
                                       throw new HttpRequestException("Invalid req uri");
                                    }

                                    // Both raw and lpcm map to LPCM; any extension other than wav,
                                    // raw or lpcm makes valueOf throw, giving a 400.
                                    final AudioFormat format = matcher.group(1).toUpperCase().equals("RAW")?AudioFormat.LPCM:AudioFormat.valueOf(matcher.group(1).toUpperCase());
                                    // With no device= part, or one without a hyphen, the optional
                                    // group does not match, so the protocol defaults to DLNA and
                                    // deviceId to empty. An unknown protocol name makes valueOf
                                    // throw.
                                    final DestinationListener.Protocol protocol = matcher.group(4) == null?DestinationListener.Protocol.DLNA:DestinationListener.Protocol.valueOf(matcher.group(4).toUpperCase());
                                    final String deviceId = matcher.group(5) != null?matcher.group(5):"";
                                    final OutputStream output = new BufferedOutputStream(socket.getOutputStream());
                                    output.write(parts[2].getBytes());
                                    output.write(32);
                                    output.write(HttpAudioServer.OK_HEADER);
                                    if(format == AudioFormat.LPCM) {
                                       output.write(HttpAudioServer.LPCM_HEADER);
                                    } else {
                                       output.write(HttpAudioServer.WAV_HEADER);
                                    }

                                    output.write(HttpAudioServer.CRLF);
                                    output.flush();
                                    // HEAD gets the same headers with no body and is never
                                    // registered as a client.
                                    if(parts[0].equals("HEAD")) {
                                       HttpAudioServer.this.log.info("Responded to HEAD request from client {}", socket);
                                       socket.close();
                                       continue acceptLoop;
                                    }

                                    if(format == AudioFormat.WAV) {
                                       output.write(HttpAudioServer.WAV_STREAM_HEADER);
                                    }

                                    // Cast clients skip the silence prefix. Other clients are
                                    // registered only if the prefix write succeeds. It is written
                                    // before taking the list lock, which the pump also needs.
                                    final boolean ready = protocol == DestinationListener.Protocol.CAST || HttpAudioServer.this.writeInitialData(socket, output);
                                    synchronized(HttpAudioServer.this.clients) {
                                       if(ready) {
                                          // The client is added before the size check, so a size
                                          // of 1 means this is the first client since the list was
                                          // last empty and no pump task is running.
                                          HttpAudioServer.this.clients.add(new StreamClient(socket, output, protocol, deviceId, format));
                                          HttpAudioServer.this.log.info("Added new HTTP client {}", socket);
                                          if(HttpAudioServer.this.clients.size() == 1) {
                                             HttpAudioServer.this.pollTask = HttpAudioServer.this.workerExecutor.scheduleAtFixedRate(new Runnable() {
                                                // 8820 bytes is 50 ms at 176400 bytes per second,
                                                // matching the 50 ms period, so each run moves one
                                                // period's worth of audio.
                                                private final byte[] buffer = new byte[8820];
                                                private final ThroughputTracker writeStats = new ThroughputTracker("audio write");
                                                private long lastLogMillis;

                                                public final void run() {
                                                   long currentTimeMillis = System.currentTimeMillis();
                                                   int read = HttpAudioServer.this.audioBuffer.read(this.buffer);
                                                   if(currentTimeMillis - this.lastLogMillis >= 1000L) {
                                                      this.lastLogMillis = currentTimeMillis;
                                                   }

                                                   // Walks backwards so removing index i after a failed
                                                   // write does not shift entries still to be visited.
                                                   for(int i = HttpAudioServer.this.clients.size() - 1; i >= 0; --i) {
                                                      final StreamClient client = HttpAudioServer.this.clients.get(i);
                                                      OutputStream output = client.stream;

                                                      try {
                                                         // audio/L16 is big-endian, so the bytes of each sample are swapped
                                                         if(read > 0 && client.format == AudioFormat.LPCM) {
                                                            for(int j = 0; j < this.buffer.length; j += 2) {
                                                               output.write(this.buffer[j + 1]);
                                                               output.write(this.buffer[j]);
                                                            }
                                                         } else {
                                                            output.write(this.buffer, 0, this.buffer.length);
                                                         }

                                                         // A client is reported as added only once it has
                                                         // been connected over 1500 ms and a write has
                                                         // succeeded. slowFlagged makes this happen once per
                                                         // client and is read and written only on the worker
                                                         // thread.
                                                         if(!client.slowFlagged && currentTimeMillis - client.connectedAt > 1500L) {
                                                            client.slowFlagged = true;
                                                            HttpAudioServer.this.notifyExecutor.submit(new Runnable() {
                                                               public final void run() {
                                                                  if(client.type == DestinationListener.Protocol.CAST) {
                                                                     HttpAudioServer.this.castClientCount.incrementAndGet();
                                                                  } else {
                                                                     HttpAudioServer.this.dlnaClientCount.incrementAndGet();
                                                                  }

                                                                  HttpAudioServer.this.listener.onDestinationAdded(client.type, client.deviceId);
                                                               }
                                                            });
                                                         }

                                                         continue;
                                                      } catch (IOException e) {
                                                         HttpAudioServer.this.log.info("Error sending audio to client {}. Msg: {}", client.socket, e.getMessage());
                                                         StreamClient removed = null;
                                                         synchronized(HttpAudioServer.this.clients) {
                                                            // Index i still names the failing client: removal
                                                            // happens only on this thread, and the accept thread
                                                            // only appends.
                                                            IOUtils.closeQuietly(HttpAudioServer.this.clients.get(i).socket);
                                                            removed = HttpAudioServer.this.clients.remove(i);
                                                            if(HttpAudioServer.this.clients.isEmpty()) {
                                                               // Stops the pump once no clients remain; the next
                                                               // client to register starts a fresh task.
                                                               HttpAudioServer.this.pollTask.cancel(false);
                                                            }
                                                         }

                                                         // Removal is reported only for clients whose
                                                         // addition was reported, keeping the counters and
                                                         // listener calls paired.
                                                         if(removed != null && removed.slowFlagged) {
                                                            final StreamClient finalRemoved = removed;
                                                            HttpAudioServer.this.notifyExecutor.submit(new Runnable() {
                                                               public final void run() {
                                                                  if(finalRemoved.type == DestinationListener.Protocol.CAST) {
                                                                     HttpAudioServer.this.castClientCount.decrementAndGet();
                                                                  } else {
                                                                     HttpAudioServer.this.dlnaClientCount.decrementAndGet();
                                                                  }

                                                                  HttpAudioServer.this.listener.onDestinationRemoved(finalRemoved.type, finalRemoved.deviceId);
                                                               }
                                                            });
                                                         }
                                                      }
                                                   }

                                                }
                                             }, 0L, 50L, TimeUnit.MILLISECONDS);
                                          }
                                       }
                                       continue acceptLoop;
                                    }
                                 }

                                 throw new HttpRequestException("Unexpected URI: " + parts[1]);
                              }

                              throw new HttpRequestException("Unsupported method: " + parts[0]);
                           }

                           throw new HttpRequestException("Invalid request line: " + body);
                        }

                        headers.add(body);
                     }
                  } catch (IOException ioError) {
                     // Covers read timeouts and write failures while sending the response headers.
                     HttpAudioServer.this.log.error("IO error handling new HTTP connection", ioError);
                     IOUtils.closeQuietly(socket);
                  } catch (Exception parseError) {
                     // Covers HttpRequestException, a failing valueOf and the empty-request
                     // get(0); the client gets a bare 400 before its socket is closed.
                     HttpAudioServer.this.log.error("Error parsing request. {}", parseError.getMessage());

                     try {
                        socket.getOutputStream().write(HttpAudioServer.BAD_REQUEST);
                     } catch (IOException ignored) {
                     }

                     IOUtils.closeQuietly(socket);
                  }
               }

            } catch (IOException e) {
               // Any IOException from accept, such as after serverSocket is closed, ends the
               // accept thread.
               HttpAudioServer.this.log.info("HTTP server accept loop finished");
            }
         }
      });
      this.log.info("HTTP audio server listening on {}", this.serverSocket.getLocalPort());
   }

   private static ServerSocket createServerSocket() throws IOException {
      // The saved port keeps URLs stable across runs. A value of 0, or a port that fails to bind,
      // falls back to a system-chosen port.
      int port = AppPreferences.INSTANCE.getPrefs().getInt("upnp.httpserver.port", 0);
      ServerSocket socket;
      if(port == 0) {
         socket = openEphemeralServerSocket();
      } else {
         try {
            socket = new ServerSocket(port);
         } catch (IOException e) {
            socket = openEphemeralServerSocket();
         }
      }

      // Example: saved 0, the system picks 41234, and 41234 is stored and tried first on the next
      // run.
      if(socket.getLocalPort() != port) {
         AppPreferences.INSTANCE.put("upnp.httpserver.port", Integer.valueOf(socket.getLocalPort()));
      }

      return socket;
   }

   private static ServerSocket openEphemeralServerSocket() throws IOException {
      return new ServerSocket(0);
   }

   /**
    * Sends 176400 × delay zero bytes and flushes. On failure it closes the socket and returns
    * false, so the caller does not register the client.
    */
   private boolean writeInitialData(Socket socket, OutputStream stream) {
      try {
         // At delay 1 this is 176400 zero bytes, one second of silence sent ahead of the live
         // audio.
         stream.write(new byte[(int) (176400.0F * this.delay)]);
         stream.flush();
         return true;
      } catch (IOException e) {
         this.log.info("IO error sending initial data to client");
         IOUtils.closeQuietly(socket);
         return false;
      }
   }

   /**
    * Only clients already reported through onDestinationAdded are counted, and every non-CAST
    * protocol counts toward DLNA.
    */
   public final int countClients(DestinationListener.Protocol type) {
      return (type == DestinationListener.Protocol.CAST?this.castClientCount:this.dlnaClientCount).get();
   }

   public final URI buildUrl(AudioFormat fmt, String targetDevice) {
      try {
         return new URI("http", null, NetworkUtils.getLocalAddress().getHostAddress(), this.serverSocket.getLocalPort(), "/audio." + fmt.toString().toLowerCase(), "device=" + targetDevice, null);
      } catch (URISyntaxException e) {
         throw new RuntimeException(e);
      }
   }

   /**
    * No setup needed here; the server runs from construction.
    */
   @Override
   public final void onStart() {
   }

   /**
    * The buffer is reset with 176400 × v before v is stored, and v also sizes the silence prefix
    * for clients that connect afterwards. Example: v = 2 passes 352800.
    */
   public final void setDelay(float v) {
      this.audioBuffer.reset((int) (176400.0F * v));
      this.delay = v;
   }

   @Override
   public final void onData(byte[] pcmData) {
      if(!this.clients.isEmpty()) {
         this.audioBuffer.write(pcmData, pcmData.length);
      }

   }

   @Override
   public final String toString() {
      return "HttpAudioServer";
   }

   /**
    * Locks the list because iterating a synchronizedList needs manual locking. A match needs both
    * the protocol and an equal deviceId, and the deviceId argument must not be null.
    */
   public final boolean hasClient(DestinationListener.Protocol type, String deviceId) {
      synchronized(this.clients) {
         Iterator<StreamClient> iterator = this.clients.iterator();

         while(true) {
            if(iterator.hasNext()) {
               StreamClient c = iterator.next();
               if(c.type != type || !deviceId.equals(c.deviceId)) {
                  continue;
               }

               return true;
            }

            return false;
         }
      }
   }

   // Closes every client socket and returns a snapshot of the client list.
   public final List<StreamClient> getClients() {
      synchronized(this.clients) {
         Iterator<StreamClient> iterator = this.clients.iterator();

         while(iterator.hasNext()) {
            StreamClient client = iterator.next();
            IOUtils.closeQuietly(client.socket);
         }

         // The copy is taken under the same lock, so it reflects one moment; entries are not
         // removed here.
         return new ArrayList<StreamClient>(this.clients);
      }
   }

   /**
    * WAV clients get the stream header bytes first; LPCM clients get each sample byte-swapped by
    * the pump.
    */
   public static enum AudioFormat {
      WAV,
      LPCM;
   }

   /**
    * Per-client state: the buffered output the pump writes to, the protocol and device id reported
    * to the listener, and connectedAt, which starts the 1500 ms reporting delay.
    */
   public final class StreamClient {
      final Socket socket;
      final OutputStream stream;
      public final DestinationListener.Protocol type;
      public final String deviceId;
      final AudioFormat format;
      /**
       * Set once the client has been reported as added; decides whether its removal is reported.
       */
      boolean slowFlagged = false;
      final long connectedAt = System.currentTimeMillis();

      StreamClient(Socket socket, OutputStream stream, DestinationListener.Protocol type, String deviceId, AudioFormat format) {
         this.socket = socket;
         this.stream = stream;
         this.type = type;
         this.deviceId = deviceId;
         this.format = format;
      }
   }
}
