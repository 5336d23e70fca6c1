package standin;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.brilarix.airtunes.android.Md5Hasher;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;

/**
 * Stand-in AirPlay speaker (a device): an RAOP receiver on 127.0.0.1, announced by mDNS, with an
 * optional password checked by HTTP Digest. It records what arrives: audio packets, volume,
 * metadata and artwork, whether the stream is encrypted, and for a plain stream the PCM decoded
 * back from the Apple Lossless (uncompressed) frames.
 */
public final class AirPlayReceiver implements Closeable {
    private static final String REALM = "raop";
    private static final int MAX_PCM = 4 * 1024 * 1024;

    public final String name;
    private final String password;
    private final boolean rsa;
    private final InetAddress address;
    private final ServerSocket rtsp;
    private final DatagramSocket audio;
    private final DatagramSocket control;
    private final String nonce = Long.toHexString(System.nanoTime());
    private JmDNS mdns;

    public volatile int packetCount;
    public volatile boolean encrypted;
    public volatile Double volume;
    public volatile String artist;
    public volatile String album;
    public volatile String track;
    public volatile int artworkSize;
    public volatile int flushCount;
    public volatile int unauthorizedCount;
    public volatile boolean recording;
    public volatile boolean tornDown;
    private final ByteArrayOutputStream pcm = new ByteArrayOutputStream();

    /**
     * With rsa the receiver announces RSA encryption (et=0,1), so the app sends it encrypted audio;
     * without, plain audio (et=0).
     */
    public AirPlayReceiver(String name, String password, boolean rsa) throws IOException {
        this.name = name;
        this.password = password;
        this.rsa = rsa;
        this.address = InetAddress.getByName("127.0.0.1");
        this.rtsp = new ServerSocket(0, 5, address);
        this.audio = new DatagramSocket(0, address);
        // The control socket, also given out as the timing port, is never read or written: this
        // receiver sends no timing or resend requests, which a real AirPlay speaker does.
        this.control = new DatagramSocket(0, address);
        thread("RTSP", new Runnable() {
            @Override
            public void run() {
                acceptLoop();
            }
        });
        thread("Audio", new Runnable() {
            @Override
            public void run() {
                audioLoop();
            }
        });
    }

    public int getPort() {
        return rtsp.getLocalPort();
    }

    /** The speaker key name the app gives it: "host:port". */
    public String hostPort() {
        return address.getHostAddress() + ":" + getPort();
    }

    /** Announces the receiver as "_raop._tcp" on 127.0.0.1, with et, pw and sr in its TXT record. */
    public AirPlayReceiver announce() throws IOException {
        mdns = JmDNS.create(address, "standin-" + name.replaceAll("\\W", ""));
        Map<String, String> txt = new HashMap<String, String>();
        txt.put("et", rsa ? "0,1" : "0");
        txt.put("pw", String.valueOf(password != null));
        txt.put("sr", "44100");
        txt.put("ss", "16");
        txt.put("ch", "2");
        mdns.registerService(ServiceInfo.create("_raop._tcp.local.", "0123456789AB@" + name, getPort(), 0, 0, txt));
        return this;
    }

    /** The PCM decoded so far from plain audio packets: 16-bit little-endian stereo. */
    public synchronized byte[] pcm() {
        return pcm.toByteArray();
    }

    @Override
    public void close() throws IOException {
        if (mdns != null) {
            mdns.unregisterAllServices();
            mdns.close();
        }
        rtsp.close();
        audio.close();
        control.close();
    }

    private static void thread(String name, Runnable body) {
        Thread thread = new Thread(body, "AirPlayReceiver-" + name);
        thread.setDaemon(true);
        thread.start();
    }

    private void acceptLoop() {
        while (!rtsp.isClosed()) {
            try {
                final Socket client = rtsp.accept();
                thread("Session", new Runnable() {
                    @Override
                    public void run() {
                        session(client);
                    }
                });
            } catch (IOException e) {
                return;
            }
        }
    }

    private void session(Socket client) {
        try (Socket socket = client) {
            InputStream in = socket.getInputStream();
            OutputStream out = socket.getOutputStream();
            for (String requestLine = readLine(in); requestLine != null; requestLine = readLine(in)) {
                Map<String, String> headers = new HashMap<String, String>();
                for (String line = readLine(in); line != null && !line.isEmpty(); line = readLine(in)) {
                    int colon = line.indexOf(':');
                    headers.put(line.substring(0, colon).trim().toLowerCase(Locale.US), line.substring(colon + 1).trim());
                }
                byte[] body = new byte[headers.containsKey("content-length") ? Integer.parseInt(headers.get("content-length")) : 0];
                for (int read = 0; read < body.length; ) {
                    int n = in.read(body, read, body.length - read);
                    if (n < 0) {
                        return;
                    }
                    read += n;
                }
                String[] parts = requestLine.split(" ");
                StringBuilder response = new StringBuilder();
                if (!authorized(parts[0], parts[1], headers.get("authorization"))) {
                    unauthorizedCount++;
                    response.append("RTSP/1.0 401 Unauthorized\r\nWWW-Authenticate: Digest realm=\"").append(REALM)
                            .append("\", nonce=\"").append(nonce).append("\"\r\n");
                } else {
                    response.append("RTSP/1.0 200 OK\r\n").append(handle(parts[0], headers, body));
                }
                response.append("CSeq: ").append(headers.get("cseq")).append("\r\nSession: 1\r\n\r\n");
                out.write(response.toString().getBytes(StandardCharsets.US_ASCII));
                out.flush();
                if (parts[0].equals("TEARDOWN")) {
                    return;
                }
            }
        } catch (IOException e) {
            // The sender closed the connection
        }
    }

    private String handle(String method, Map<String, String> headers, byte[] body) {
        switch (method) {
            case "ANNOUNCE":
                // Only notes whether an AES key was announced; the key is never decrypted, so
                // encrypted audio is counted but not decoded, unlike a real speaker, which plays
                // it.
                encrypted = new String(body, StandardCharsets.US_ASCII).contains("a=rsaaeskey:");
                return "";
            case "SETUP":
                return "Transport: RTP/AVP/UDP;unicast;mode=record;server_port=" + audio.getLocalPort()
                        + ";control_port=" + control.getLocalPort() + ";timing_port=" + control.getLocalPort() + "\r\n";
            case "RECORD":
                recording = true;
                return "Audio-Latency: 11025\r\n";
            case "SET_PARAMETER":
                parameter(headers.get("content-type"), body);
                return "";
            case "FLUSH":
                flushCount++;
                return "";
            case "TEARDOWN":
                recording = false;
                tornDown = true;
                return "";
            default:
                // Every other method, OPTIONS, GET_PARAMETER and PAUSE among them, just gets this
                // list: there is no Apple-Response to an Apple-Challenge header and no volume for
                // GET_PARAMETER, both of which a real speaker can send.
                return "Public: ANNOUNCE, SETUP, RECORD, PAUSE, FLUSH, TEARDOWN, OPTIONS, GET_PARAMETER, SET_PARAMETER\r\n";
        }
    }

    private void parameter(String contentType, byte[] body) {
        if ("text/parameters".equals(contentType)) {
            Matcher m = Pattern.compile("volume:\\s*(-?[0-9.]+)").matcher(new String(body, StandardCharsets.US_ASCII));
            if (m.find()) {
                volume = Double.valueOf(m.group(1));
            }
        } else if ("image/jpeg".equals(contentType)) {
            artworkSize = body.length;
        } else if ("application/x-dmap-tagged".equals(contentType)) {
            // mlit holds minm (track), asar (artist) and asal (album), each tag + length + value
            for (int i = 8; i + 8 <= body.length; ) {
                String tag = new String(body, i, 4, StandardCharsets.US_ASCII);
                int length = ((body[i + 4] & 0xff) << 24) | ((body[i + 5] & 0xff) << 16) | ((body[i + 6] & 0xff) << 8) | (body[i + 7] & 0xff);
                String value = new String(body, i + 8, length, StandardCharsets.UTF_8);
                if (tag.equals("minm")) {
                    track = value;
                } else if (tag.equals("asar")) {
                    artist = value;
                } else if (tag.equals("asal")) {
                    album = value;
                }
                i += 8 + length;
            }
        }
    }

    private boolean authorized(String method, String uri, String authorization) {
        if (password == null) {
            return true;
        }
        if (authorization == null) {
            return false;
        }
        Map<String, String> fields = new HashMap<String, String>();
        Matcher m = Pattern.compile("(\\w+)=\"([^\"]*)\"").matcher(authorization);
        while (m.find()) {
            fields.put(m.group(1), m.group(2));
        }
        String expected = Md5Hasher.computeMd5(Md5Hasher.computeMd5(fields.get("username") + ":" + REALM + ":" + password) + ":" + nonce
                + ":" + Md5Hasher.computeMd5(method + ":" + fields.get("uri")));
        return expected.equals(fields.get("response"));
    }

    private void audioLoop() {
        DatagramPacket packet = new DatagramPacket(new byte[2048], 2048);
        while (!audio.isClosed()) {
            try {
                audio.receive(packet);
            } catch (IOException e) {
                return;
            }
            packetCount++;
            // Only packets of exactly a 12-byte RTP header plus 1411 bytes, one uncompressed
            // frame, are decoded; compressed Apple Lossless frames are only counted, where a real
            // speaker decodes them.
            if (!encrypted && packet.getLength() == 12 + 1411) {
                decode(packet.getData());
            }
        }
    }

    /**
     * The frame's samples, big-endian, start at the last bit of its third byte: reading the bytes
     * from there and swapping each byte pair gives the PCM again.
     */
    private synchronized void decode(byte[] packet) {
        // PCM past 4 MiB is dropped, so a long stream keeps only its start.
        if (pcm.size() >= MAX_PCM) {
            return;
        }
        byte[] frame = new byte[1408];
        for (int k = 0; k < frame.length; k++) {
            frame[k] = (byte) (((packet[12 + 2 + k] & 1) << 7) | ((packet[12 + 3 + k] & 0xff) >> 1));
        }
        for (int k = 0; k < frame.length; k += 2) {
            pcm.write(frame[k + 1]);
            pcm.write(frame[k]);
        }
    }

    private static String readLine(InputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        for (int c = in.read(); c != '\n'; c = in.read()) {
            if (c < 0) {
                return line.length() == 0 ? null : line.toString();
            }
            if (c != '\r') {
                line.append((char) c);
            }
        }
        return line.toString();
    }
}
