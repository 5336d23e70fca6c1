/*
 * Runs an HttpAudioServer per test over real loopback sockets, with a listener that records
 * destination events as text. Afterwards it closes the server socket and both executors so that no
 * port or thread outlives the test. Audio goes in through onData, while request, readAll and
 * firstSound play the client. The tests check which requests are answered, the byte order of each
 * format, and when clients are added and removed as destinations.
 */
package com.brilarix.airtunes.android.dlna;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.brilarix.airtunes.DestinationListener;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The HTTP audio stream: which requests it answers, the byte order per format, and when a client
 * counts as a destination.
 */
@RunWith(RobolectricTestRunner.class)
public class HttpAudioServerTest {
    /**
     * Copy-on-write because the listener adds from server threads while the test thread reads.
     */
    private final List<String> events = new CopyOnWriteArrayList<String>();
    private HttpAudioServer server;

    @Before
    public void setUp() throws Exception {
        server = new HttpAudioServer(RuntimeEnvironment.getApplication(), new DestinationListener() {
            @Override
            public void onDestinationAdded(Protocol protocol, String name) {
                events.add("added " + protocol + " " + name);
            }

            @Override
            public void onDestinationRemoved(Protocol protocol, String name) {
                events.add("removed " + protocol + " " + name);
            }
        });
    }

    @After
    public void tearDown() throws Exception {
        server.serverSocket.close();
        server.workerExecutor.shutdownNow();
        server.serverExecutor.shutdownNow();
    }

    private Socket request(String requestLine) throws IOException {
        Socket socket = new Socket("127.0.0.1", server.serverSocket.getLocalPort());
        socket.setSoTimeout(5000);
        OutputStream out = socket.getOutputStream();
        out.write((requestLine + "\r\nHost: 127.0.0.1\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
        out.flush();
        return socket;
    }

    private static String readAll(Socket socket) throws IOException {
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        InputStream in = socket.getInputStream();
        for (int c = in.read(); c >= 0; c = in.read()) {
            all.write(c);
        }
        return all.toString("US-ASCII");
    }

    /** Skips the response headers and returns the first body bytes that are not silence. */
    private static byte[] firstSound(Socket socket, int skip) throws IOException {
        InputStream in = socket.getInputStream();
        int newlines = 0;
        // Stops after two line feeds with only carriage returns between them, which is the blank
        // line that ends the headers. For example, \r\n\r\n counts 1, 1, 2, and any other byte
        // resets the count to 0. The loop's update reads one more byte before the check ends it,
        // and that first body byte is why only skip - 1 bytes are skipped.
        for (int c = in.read(); newlines < 2; c = in.read()) {
            newlines = c == '\n' ? newlines + 1 : c == '\r' ? newlines : 0;
        }
        in.skip(skip - 1);
        int b;
        do {
            b = in.read();
        } while (b == 0);
        return new byte[] {(byte) b, (byte) in.read(), (byte) in.read(), (byte) in.read()};
    }

    @Test
    public void onlyGetAndHeadOfAnAudioFileAreAnswered() throws Exception {
        // Each of these is refused with a bare HTTP/1.0 400: the paths /index.html and /audio.mp3,
        // a POST, and a device value beginning with neither cast- nor dlna-.
        for (String bad : new String[] {"GET /index.html HTTP/1.1", "POST /audio.wav HTTP/1.1", "GET /audio.mp3 HTTP/1.1", "GET /audio.wav?device=fax-1 HTTP/1.1"}) {
            try (Socket socket = request(bad)) {
                assertEquals(bad, "HTTP/1.0 400 Bad Request\r\n\r\n", readAll(socket));
            }
        }
        try (Socket socket = request("HEAD /audio.wav HTTP/1.1")) {
            String head = readAll(socket);
            assertTrue(head, head.startsWith("HTTP/1.1 200 OK\r\n"));
            assertTrue(head, head.contains("Content-Type: audio/wav\r\n"));
            assertTrue(head, head.endsWith("\r\n\r\n"));
        }
        assertEquals(0, server.countClients(DestinationListener.Protocol.DLNA));
    }

    @Test
    public void lpcmSwapsEachSampleAndClientsCountAfterOneAndAHalfSeconds() throws Exception {
        Socket wav = request("GET /audio.wav?device=cast-tv HTTP/1.1");
        Socket lpcm = request("GET /audio.raw?device=dlna-den-1 HTTP/1.1");
        long connected = System.currentTimeMillis();
        // Clients register asynchronously, so the test spins until each appears under the protocol
        // and name its device value gives: cast-tv as CAST tv, and dlna-den-1 as DLNA den-1.
        while (!server.hasClient(DestinationListener.Protocol.DLNA, "den-1") || !server.hasClient(DestinationListener.Protocol.CAST, "tv")) {
            Thread.sleep(10);
        }
        // Every sample is 0x11 then 0x22. The WAV stream keeps that order after its 44-byte
        // header, while the raw stream gives each pair swapped, as 0x22 0x11.
        byte[] frame = new byte[1408];
        for (int i = 0; i < frame.length; i += 2) {
            frame[i] = 0x11;
            frame[i + 1] = 0x22;
        }
        for (int i = 0; i < 100; i++) {
            server.onData(frame);
        }
        assertEquals("11221122", hex(firstSound(wav, 44)));
        assertEquals("22112211", hex(firstSound(lpcm, 176400)));

        // An added event must wait until a client has been connected for at least 1.5 seconds; the
        // loop gives up after 5 seconds.
        while (events.size() < 2 && System.currentTimeMillis() - connected < 5000) {
            Thread.sleep(10);
        }
        assertTrue(System.currentTimeMillis() - connected >= 1500);
        assertTrue(events.toString(), events.contains("added CAST tv") && events.contains("added DLNA den-1"));
        assertEquals(1, server.countClients(DestinationListener.Protocol.CAST));

        lpcm.close();
        // Frames keep being fed, for up to 200 rounds of 10 ms, until a third event arrives: the
        // removal of the client whose socket was closed.
        for (int i = 0; i < 200 && events.size() < 3; i++) {
            server.onData(frame);
            Thread.sleep(10);
        }
        assertEquals("removed DLNA den-1", events.get(2));
        assertFalse(server.hasClient(DestinationListener.Protocol.DLNA, "den-1"));
        wav.close();
    }

    private static String hex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }
}
