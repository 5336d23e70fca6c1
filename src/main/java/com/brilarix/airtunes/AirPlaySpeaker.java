package com.brilarix.airtunes;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.brilarix.airtunes.Encryption.EncryptionType;
import com.brilarix.airtunes.android.Md5Hasher;

import org.slf4j.Logger;

/**
 * One RAOP session with an AirPlay speaker, over RTSP/1.0. start() runs OPTIONS, ANNOUNCE, SETUP
 * and RECORD; the audio then goes out through the shared socket to the speaker's server port,
 * sync packets through this speaker's own control socket.
 */
public final class AirPlaySpeaker
{
	private static final Pattern AUTH_FIELD = Pattern.compile("(\\w+)=\"([^\"]*)\"");
	private static final String USER = "iTunes";

	private final Logger log = Loggers.getLogger(getClass());
	private final Random random = new Random();

	public final String name;
	public final boolean encrypted;
	public final DatagramPacket controlPacket = new DatagramPacket(new byte[0], 0);

	private final StreamInfo stream;
	private final InetSocketAddress remoteAddress;
	private final String localIp;
	private final DatagramSocket socket;
	private final PacketCaches caches;
	private final String password;
	private final boolean requiresPassword;
	private final double volume;
	private final String sessionId = String.valueOf(random.nextInt() & 0x7fffffff);
	private final String clientInstance = String.format("%016X", random.nextLong());

	private Socket rtsp;
	private InputStream in;
	private OutputStream out;
	private int cseq;
	private String session;
	private String authorization;
	private DatagramSocket controlSocket;
	private InetAddress host;
	private int serverPort;
	private int controlPort;
	private String realm;
	private String nonce;

	public AirPlaySpeaker(String name, StreamInfo stream, InetSocketAddress remoteAddress, String localIp, DatagramSocket socket,
			PacketCaches caches, String password, boolean encrypted, boolean requiresPassword, double volume)
	{
		this.name = name;
		this.stream = stream;
		this.remoteAddress = remoteAddress;
		this.localIp = localIp;
		this.socket = socket;
		this.caches = caches;
		this.password = password;
		this.encrypted = encrypted;
		this.requiresPassword = requiresPassword;
		this.volume = volume;
	}

	/**
	 * Opens the session. A speaker that wants a password it wasn't given, or rejects the one given,
	 * ends in PasswordRequiredException; other failures in AirTunesException.
	 */
	public synchronized void start() throws SocketException
	{
		if(requiresPassword && (password == null || password.isEmpty()))
			throw new PasswordRequiredException(USER, password);
		try
		{
			host = InetAddress.getByName(remoteAddress.getHostString());
			rtsp = new Socket();
			rtsp.bind(new InetSocketAddress(localIp, 0));
			rtsp.connect(new InetSocketAddress(host, remoteAddress.getPort()), 5000);
			rtsp.setSoTimeout(10000);
			in = rtsp.getInputStream();
			out = rtsp.getOutputStream();
			controlSocket = new DatagramSocket(0, InetAddress.getByName(localIp));

			request("OPTIONS", "*", null, null, null);
			request("ANNOUNCE", url(), "application/sdp", sdp().getBytes(StandardCharsets.US_ASCII), null);
			Map<String, String> setup = request("SETUP", url(), null, null, headers("Transport",
					"RTP/AVP/UDP;unicast;interleaved=0-1;mode=record;control_port=" + controlSocket.getLocalPort()
					+ ";timing_port=" + socket.getLocalPort()));
			session = setup.get("session");
			String transport = setup.get("transport");
			serverPort = transportPort(transport, "server_port");
			controlPort = transportPort(transport, "control_port");
			request("RECORD", url(), null, null, headers("Range", "npt=0-", "RTP-Info", rtpInfo()));

			new RetransmitHandler(controlSocket, caches, encrypted ? EncryptionType.ENCRYPTED : EncryptionType.PLAIN, stream).worker.start();
			setVolume(volume);
		}
		catch(AirTunesException e)
		{
			close();
			throw e;
		}
		catch(SocketException e)
		{
			close();
			throw e;
		}
		catch(IOException e)
		{
			close();
			throw new AirTunesException("Unable to connect to " + name, e);
		}
	}

	/** Ends the session with TEARDOWN and closes its sockets; errors are only logged. */
	public synchronized void stop()
	{
		try
		{
			if(session != null)
				request("TEARDOWN", url(), null, null, null);
		}
		catch(Exception e)
		{
			log.info("TEARDOWN failed for {}: {}", name, e.getMessage());
		}
		close();
	}

	/** 0 is silence (-144 dB); anything above maps linearly onto -30..0 dB. */
	public synchronized void setVolume(double volume)
	{
		try
		{
			parameter("text/parameters", ("volume: " + String.format(Locale.US, "%.6f", toDecibels(volume)) + "\r\n").getBytes(StandardCharsets.US_ASCII));
		}
		catch(IOException e)
		{
			log.warn("Unable to set volume on {}", name, e);
		}
	}

	static double toDecibels(double volume)
	{
		return volume <= 0 ? -144.0 : -30.0 + 30.0 * Math.min(volume, 1.0);
	}

	/** Sends the track as DAAP metadata, then its artwork when the track carries one. */
	public synchronized void setMetadata(TrackInfo track) throws AirTunesException
	{
		try
		{
			ByteArrayOutputStream items = new ByteArrayOutputStream();
			daap(items, "minm", track.track.getBytes(StandardCharsets.UTF_8));
			daap(items, "asar", track.artist.getBytes(StandardCharsets.UTF_8));
			daap(items, "asal", track.album.getBytes(StandardCharsets.UTF_8));
			ByteArrayOutputStream mlit = new ByteArrayOutputStream();
			daap(mlit, "mlit", items.toByteArray());
			parameter("application/x-dmap-tagged", mlit.toByteArray());
			if(track.data != null)
				parameter("image/jpeg", track.data);
		}
		catch(IOException e)
		{
			throw new AirTunesException("Unable to send metadata to " + name, e);
		}
	}

	/** Drops what the speaker has buffered, so that a new stream starts at the current position. */
	public synchronized void reset()
	{
		try
		{
			if(session != null)
				request("FLUSH", url(), null, null, headers("RTP-Info", rtpInfo()));
		}
		catch(IOException e)
		{
			log.warn("FLUSH failed for {}", name, e);
		}
	}

	/** Points the control packet at the speaker's control port. */
	public void prepareControlPacket()
	{
		controlPacket.setAddress(host);
		controlPacket.setPort(controlPort);
	}

	public void send(DatagramPacket packet) throws IOException
	{
		controlSocket.send(packet);
	}

	public void sendData(byte[] data) throws IOException
	{
		socket.send(new DatagramPacket(data, data.length, host, serverPort));
	}

	@Override
	public String toString()
	{
		return "AirPlaySpeaker{" + name + "}";
	}

	private String url()
	{
		return "rtsp://" + localIp + "/" + sessionId;
	}

	private String rtpInfo()
	{
		return "seq=" + (stream.getSequence() & 0xffff) + ";rtptime=" + stream.getTimestamp();
	}

	private String sdp()
	{
		StringBuilder sdp = new StringBuilder()
				.append("v=0\r\n")
				.append("o=iTunes ").append(sessionId).append(" 0 IN IP4 ").append(localIp).append("\r\n")
				.append("s=iTunes\r\n")
				.append("c=IN IP4 ").append(host.getHostAddress()).append("\r\n")
				.append("t=0 0\r\n")
				.append("m=audio 0 RTP/AVP 96\r\n")
				.append("a=rtpmap:96 AppleLossless\r\n")
				.append("a=fmtp:96 352 0 16 40 10 14 2 255 0 0 44100\r\n");
		if(encrypted)
		{
			sdp.append("a=rsaaeskey:").append(unpadded(AirPlayCrypto.encryptRsa(AirPlayCrypto.getAesKey()))).append("\r\n");
			sdp.append("a=aesiv:").append(unpadded(AirPlayCrypto.getAesIv())).append("\r\n");
		}
		return sdp.toString();
	}

	private static String unpadded(byte[] data)
	{
		return new String(Base64.encode(data)).replace("=", "").replaceAll("\\s", "");
	}

	private static void daap(ByteArrayOutputStream out, String tag, byte[] value)
	{
		out.write(tag.getBytes(StandardCharsets.US_ASCII), 0, 4);
		byte[] length = new byte[4];
		PacketWriter.writeInt32(value.length, length, 0);
		out.write(length, 0, 4);
		out.write(value, 0, value.length);
	}

	private void parameter(String contentType, byte[] body) throws IOException
	{
		if(session != null)
			request("SET_PARAMETER", url(), contentType, body, headers("RTP-Info", rtpInfo()));
	}

	private static Map<String, String> headers(String... namesAndValues)
	{
		Map<String, String> headers = new LinkedHashMap<String, String>();
		for(int i = 0; i < namesAndValues.length; i += 2)
			headers.put(namesAndValues[i], namesAndValues[i + 1]);
		return headers;
	}

	private static int transportPort(String transport, String name)
	{
		Matcher m = Pattern.compile(name + "=(\\d+)").matcher(transport == null ? "" : transport);
		if(!m.find())
			throw new AirTunesException("No " + name + " in transport " + transport);
		return Integer.parseInt(m.group(1));
	}

	/**
	 * Sends one request and returns the response headers (names lower case). A 401 is answered
	 * once with HTTP Digest credentials; without a password, or when the speaker still refuses,
	 * this throws PasswordRequiredException.
	 */
	private Map<String, String> request(String method, String uri, String contentType, byte[] body, Map<String, String> extra) throws IOException
	{
		Map<String, String> response = send(method, uri, contentType, body, extra);
		int status = Integer.parseInt(response.get(":status"));
		if(status == 401)
		{
			if(password == null || password.isEmpty() || authorization != null)
				throw new PasswordRequiredException(USER, password);
			authorization = digest(response.get("www-authenticate"), method, uri);
			response = send(method, uri, contentType, body, extra);
			status = Integer.parseInt(response.get(":status"));
			if(status == 401)
				throw new PasswordRequiredException(USER, password);
		}
		if(status != 200)
			throw new AirTunesException(method + " to " + name + " failed with status " + status);
		return response;
	}

	private Map<String, String> send(String method, String uri, String contentType, byte[] body, Map<String, String> extra) throws IOException
	{
		StringBuilder req = new StringBuilder(method).append(' ').append(uri).append(" RTSP/1.0\r\n")
				.append("CSeq: ").append(++cseq).append("\r\n")
				.append("User-Agent: iTunes/10.6\r\n")
				.append("Client-Instance: ").append(clientInstance).append("\r\n");
		if(session != null)
			req.append("Session: ").append(session).append("\r\n");
		if(authorization != null)
			req.append("Authorization: ").append(digestFor(method, uri)).append("\r\n");
		if(extra != null)
			for(Map.Entry<String, String> header : extra.entrySet())
				req.append(header.getKey()).append(": ").append(header.getValue()).append("\r\n");
		if(body != null)
			req.append("Content-Type: ").append(contentType).append("\r\nContent-Length: ").append(body.length).append("\r\n");
		req.append("\r\n");
		out.write(req.toString().getBytes(StandardCharsets.UTF_8));
		if(body != null)
			out.write(body);
		out.flush();
		return readResponse();
	}

	private Map<String, String> readResponse() throws IOException
	{
		Map<String, String> headers = new LinkedHashMap<String, String>();
		String statusLine = readLine();
		String[] parts = statusLine.split(" ");
		if(parts.length < 2)
			throw new IOException("Bad RTSP status line: " + statusLine);
		headers.put(":status", parts[1]);
		for(String line = readLine(); !line.isEmpty(); line = readLine())
		{
			int colon = line.indexOf(':');
			if(colon > 0)
				headers.put(line.substring(0, colon).trim().toLowerCase(Locale.US), line.substring(colon + 1).trim());
		}
		String length = headers.get("content-length");
		if(length != null)
			for(int i = Integer.parseInt(length); i > 0; i--)
				if(in.read() < 0)
					break;
		return headers;
	}

	private String readLine() throws IOException
	{
		StringBuilder line = new StringBuilder();
		for(int c = in.read(); c != '\n'; c = in.read())
		{
			if(c < 0)
				throw new IOException("Connection closed by " + name);
			if(c != '\r')
				line.append((char) c);
		}
		return line.toString();
	}

	private String digest(String challenge, String method, String uri)
	{
		Matcher m = AUTH_FIELD.matcher(challenge == null ? "" : challenge);
		while(m.find())
		{
			if(m.group(1).equals("realm"))
				realm = m.group(2);
			else if(m.group(1).equals("nonce"))
				nonce = m.group(2);
		}
		return digestFor(method, uri);
	}

	private String digestFor(String method, String uri)
	{
		String response = Md5Hasher.computeMd5(Md5Hasher.computeMd5(USER + ":" + realm + ":" + password) + ":" + nonce + ":" + Md5Hasher.computeMd5(method + ":" + uri));
		return "Digest username=\"" + USER + "\", realm=\"" + realm + "\", nonce=\"" + nonce + "\", uri=\"" + uri
				+ "\", response=\"" + response + "\"";
	}

	private void close()
	{
		session = null;
		if(controlSocket != null)
			controlSocket.close();
		try
		{
			if(rtsp != null)
				rtsp.close();
		}
		catch(IOException ignored)
		{
			// Closing on shutdown
		}
	}
}
