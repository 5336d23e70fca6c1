package com.brilarix.airtunes;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.SocketException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;

import com.brilarix.airtunes.DestinationListener.Protocol;
import com.brilarix.airtunes.Encryption.EncryptionType;

import org.slf4j.Logger;

/**
 * Sends each audio frame as RTP packets, once to the encrypted speakers and once to the plain
 * ones. Also sends a sync packet every 126 frames and caches sent packets for retransmission.
 */
public final class RtpAudioDestination implements AudioListener, StreamInfo {
	private final Logger			log				= Loggers.getLogger(this.getClass());
	private final Random				random			= new Random();
	public final DatagramSocket		socket;

	private final AudioFrame cipherBlock = new AudioFrame();

	/**
	 * Holds the buffer each type's next packet is built in. A buffer handed to the cache is
	 * replaced here, so it is written again only after being evicted.
	 */
	private final Map<EncryptionType, byte[]> headers = new HashMap<EncryptionType, byte[]>();

	private byte[] syncPacket = new byte[20];
	private final TimingResponder	sender;
	public final PacketCaches		caches			= new PacketCaches();
	// Synchronisation
	private final NanoClock			clock			= new NanoClock();

	// Stream state - Synchronisation packets
	private final long				ssrc			= this.random.nextLong() & 0xffffffffL;

	/**
	 * ssrc and timestamp start at random 32-bit values, and sequence at a random 16-bit one.
	 */
	private int			sequence		= this.random.nextInt() & 0xffff;

	private long		timestamp		= this.random.nextLong() & 0xffffffffL;

	// Destination state
	/**
	 * Speakers by name, and the sets of speakers that receive encrypted or plain packets.
	 */
	public final Map<String, AirPlaySpeaker>		speakers		= new ConcurrentHashMap<String, AirPlaySpeaker>(16, 0.75f, 2);
	public final Set<AirPlaySpeaker>				plainSpeakers	= Collections.newSetFromMap(new ConcurrentHashMap<AirPlaySpeaker, Boolean>());
	public final Set<AirPlaySpeaker>				encryptedSpeakers	= Collections.newSetFromMap(new ConcurrentHashMap<AirPlaySpeaker, Boolean>());

	// Sync state
	private volatile int		packetsSinceSync;
	private int					metadataCount;

	/**
	 * Holds the latency in samples, one second by default. It is subtracted from sync timestamps,
	 * and setLatency overwrites it.
	 */
	private long				sampleRate		= 44100;

	// Reset when the data starts again, so that the first sync packet afterwards carries the rtp timestamp of that moment
	private long				startNanos		= 0;

	private long				startTimestamp	= 0;

	private TrackInfo			metadata;

	public final DestinationListener listener;

	public RtpAudioDestination(DestinationListener listener) throws SocketException {
		// Only these first buffers carry the marker bit. Replacements built in sendPacket leave it
		// clear.
		this.headers.put(EncryptionType.ENCRYPTED, this.newEmptyPacket(true));
		this.headers.put(EncryptionType.PLAIN, this.newEmptyPacket(true));
		this.socket = new DatagramSocket();
		// The timing responder shares this socket and starts before the constructor returns.
		this.sender = new TimingResponder(this.clock, this.socket);
		this.sender.start();

		this.listener = listener;
	}

	private void sendMetadata(AirPlaySpeaker s) {
		if (this.metadata != null) {
			s.setMetadata(this.metadata);
		}
	}

	/**
	 * When patching, the packet goes out through each speaker's control packet, otherwise as data.
	 * A speaker whose send throws is removed from the collection, from speakers and from both send
	 * sets, and is reported to the listener.
	 */
	private void sendToAll(Collection<AirPlaySpeaker> speakers, byte[] packet, boolean patchSourcePortInPacket) {
		if (speakers.isEmpty()) {
			return;
		}

		Iterator<AirPlaySpeaker> iter = speakers.iterator();
		while (iter.hasNext()) {
			AirPlaySpeaker speaker = iter.next();
			try {
				if (patchSourcePortInPacket) {
					speaker.prepareControlPacket();
					speaker.controlPacket.setData(packet);
					speaker.send(speaker.controlPacket);
				}
				else {
					speaker.sendData(packet);
				}
			}
			catch (IOException e) {
				this.log.error("Error sending data packet to speaker, removing from destinations", e);
				iter.remove();
				this.speakers.remove(speaker.name);
				this.plainSpeakers.remove(speaker);
				this.encryptedSpeakers.remove(speaker);
				this.listener.onDestinationRemoved(Protocol.AIRPLAY, speaker.name);
			}
		}
	}

	private void sendPacket(byte[] audioDataUsi, EncryptionType cryptoMode) {

		// Skip speaker sets with no speakers
		final Set<AirPlaySpeaker> speakers = cryptoMode == EncryptionType.ENCRYPTED
			? this.encryptedSpeakers
			: this.plainSpeakers;
		// With no speakers of this type, nothing is built, sent or cached.
		if (speakers.size() <= 0) {
			return;
		}

		final byte[] packet = this.headers.get(cryptoMode);
		final boolean encrypt = cryptoMode == EncryptionType.ENCRYPTED;

		// Bytes 2-3 carry the sequence, cut to 16 bits.
		PacketWriter.writeShortHeader(this.sequence & 0xffff, packet);
		// Fills the timestamp. The previous contents of the packet never get cleared
		PacketWriter.writeInt32(this.getTimestamp(), packet, 4);
		// Bytes 8 to 12 hold the SSRC and are left untouched

		// Prefix 0x20, then the audio data shifted left by one bit
		final AudioFrame frame = this.cipherBlock;
		frame.buffer[0] = 32;

		// Input byte pairs are written swapped, and the whole stream is shifted one bit left, so
		// each byte takes the top bit of the byte after it. The seed 1 supplies the first
		// shifted-in bits. The input length must be even, or audioDataUsi[i + 1] throws.
		int i = 0;
		// Process the whole frame into the buffers
		byte prevByte = 1;
		while (i < audioDataUsi.length) {
			final byte nextByte = audioDataUsi[i + 1];
			frame.buffer[i + 2] = (byte)((prevByte << 1) | ((nextByte & 0x80) >> 7));
			prevByte = audioDataUsi[i]; // take next
			frame.buffer[i + 3] = (byte)((nextByte << 1) | ((prevByte & 0x80) >> 7));
			i += 2;
		}
		frame.buffer[i + 2] = (byte)(prevByte << 1); // tail end - left over bit

		if (encrypt) {
			byte[] data = frame.buffer;
			try {
				// For a 1411-byte frame, 1408 bytes are encrypted into packet bytes 12 onward and
				// the 3 left over are copied as they are.
				Cipher aesCipher = AirPlayCrypto.getAesCipher();
				// Length of the frame rounded down to a multiple of the 16 byte AES block size
				int length = (data.length >> 4) << 4;
				// the encrypted blocks go after the 12 byte rtp header
				aesCipher.doFinal(data, 0, length, packet, 12);
			}
			catch (Exception e) {
				// encryption failure
				throw new RuntimeException(e);
			}
			// the last 3 bytes do not fill a block and are sent unencrypted
			packet[packet.length - 3] = frame.buffer[frame.buffer.length - 3];
			packet[packet.length - 2] = frame.buffer[frame.buffer.length - 2];
			packet[packet.length - 1] = frame.buffer[frame.buffer.length - 1];
		}
		else {
			System.arraycopy(frame.buffer, 0, packet, 12, frame.buffer.length);
		}
		this.sendToAll(speakers, packet, false);
		// Cache the sent packet so it can be resent later
		final int seq = this.sequence & 0xffff; // sequence numbers are 16 bit on the wire
		final PacketCaches.PacketCache cache = this.caches.cacheFor(cryptoMode);
		byte[] evictedPacket = null;
		// Until 252 packets are held, the cache only counts. After that, each new packet evicts
		// the one 252 sequence numbers older: seq 100 evicts 100 - 252 + 65536 = 65384.
		if (cache.filled < cache.capacity) {
			// have enough room for all
			cache.filled++;
		}
		else {
			final int discardSeq = (seq - cache.capacity >= 0)
				? (seq - cache.capacity)
				: (seq - cache.capacity) + 65536; // sequence numbers wrap at 16 bits
			evictedPacket = cache.packets.remove(discardSeq);
			// A missing entry means the count and the contents disagree, so the cache restarts
			// with this packet as its only entry.
			if (evictedPacket == null) {
				// Looks like we lost track, so flush the cache
				this.caches.log.info("Packet {} not in {} cache when adding packet {}. Resetting cache",
					discardSeq, cryptoMode, seq);
				cache.packets.clear();
				cache.filled = 0;
				cache.filled++;
			}
		}
		// The cache keeps this very array, which is why it is swapped out of headers below.
		cache.packets.put(seq, packet);

		// Reuse the evicted packet's buffer for the next packet if there is one
		byte[] replacementPacket = evictedPacket == null
			? this.newEmptyPacket(false)
				: evictedPacket;
		// A reused buffer keeps its old header bytes, except the marker bit, which is cleared here in
		// case it is one of the first buffers. Only the sequence, timestamp and payload are rewritten
		// on the next send.
		PacketHeaders.RtpHeader.write(96, false, false, 0, replacementPacket);
		this.headers.put(cryptoMode, replacementPacket);
	}

	/**
	 * A 12-byte RTP header plus 1411 payload bytes. Payload type is 96, the sequence stays 0 until
	 * sendPacket fills it, and the SSRC sits in bytes 8-11.
	 */
	private byte[] newEmptyPacket(boolean needsMarker) {
		// Set up constant data
		final byte[] buffer = new byte[12 + 1411];
		PacketHeaders.RtpHeader.write(96, false, needsMarker, 0, buffer);
		// Fills the SSRC (source identifier)
		PacketWriter.writeInt32(this.ssrc, buffer, 8);

		return buffer;
	}

	public final AirPlaySpeaker getSpeaker(String name) {
		return this.speakers.get(name);
	}

	@Override
	public final synchronized void onStart() {
		// Reset all speakers ready for a new stream
		for (AirPlaySpeaker s : this.speakers.values()) {
			s.reset();
		}
		this.packetsSinceSync = 0;
		this.startNanos = 0;
	}

	/**
	 * Converts seconds to samples at 44100 Hz, so 2.0 s gives 88200.
	 */
	public final void setLatency(float seconds) {
		this.sampleRate = (int)(seconds * 44100f);
	}

	public final synchronized void setMetadata(TrackInfo m) {
		this.metadata = m;
		Iterator<AirPlaySpeaker> iter = this.speakers.values().iterator();

		while (iter.hasNext()) {
			AirPlaySpeaker s = iter.next();
			try {
				this.sendMetadata(s);
			}
			catch (AirTunesException e) {
				this.log.error("Error setting meta data on speaker " + s + ". Removing from destinations", e);
				iter.remove();
			}
		}
	}

	public final synchronized void addSpeaker(String name, AirPlaySpeaker s) {
		// A name already present is ignored: the existing speaker stays and no event is sent.
		if (!this.speakers.containsKey(name)) {
			this.speakers.put(name, s);
			if (s.encrypted) {
				this.encryptedSpeakers.add(s);
			}
			else {
				this.plainSpeakers.add(s);
			}
			this.sendMetadata(s);
			this.listener.onDestinationAdded(Protocol.AIRPLAY, name);
		}
	}

	/**
	 * Sends a packet of audio to all speakers, with a sync packet every 126 packets.
	 *
	 */
	@Override
	public final void onData(byte[] audioDataUsi) {
		// With no speakers, the frame is dropped and neither timestamp nor sequence advances.
		if (this.speakers.isEmpty()) {
			return;
		}
		// startNanos == 0 marks the first frame since onStart.
		if (this.startNanos == 0) {
			this.startNanos = this.clock.currentNanos(); // save nanos when we started receiving data
			this.startTimestamp = this.timestamp; // the first sync packet that goes out after resetting the startNanos
			// should include the current rtp timestamp at this time
		}

		// Start timestamp plus elapsed seconds times 44100. Two seconds after the start this gives
		// startTimestamp + 88200.
		final long expectedTimestamp = (long)(this.startTimestamp
				+ (this.clock.currentNanos() - this.startNanos) * 44_100 / 1E09);

		// if our version of the timestamp is more than a second behind the expected time, fast forward
		if ((expectedTimestamp - this.timestamp) > 44_100) {
			// Only jumps forward. A timestamp ahead of the expected time is left as it is.
			this.log.warn("Fallen behind by 1 second. Adjusting rtp time to {}", Long.valueOf(expectedTimestamp));
			this.timestamp = expectedTimestamp;
		}

		// every 126 packets send a sync packet
		if ((this.packetsSinceSync % 126) == 0) {
			// Sync packets go out at frames 0, 126, 252 and so on, and only the first after
			// onStart sets the extension bit. Bytes 4-7 hold the rtp time minus the latency, 8-15
			// the NTP time, and 16-19 the current rtp time.
			final long nowNanos = this.clock.currentNanos();
			final long currentNtpTime = nowNanos - this.startNanos; // time elapsed since our start time
			final long syncTimestamp = (long)(this.startTimestamp + currentNtpTime * 44_100 / 1E09);

			PacketHeaders.RtpHeader.write(0x54, /* needsExt = */this.packetsSinceSync == 0, /* useMarker = */true, /* seq = */7, this.syncPacket);
			// The subtraction happens before the mask, so 1000 - 88200 wraps to 4294880096.
			PacketWriter.writeInt32(syncTimestamp - this.sampleRate & 0xffffffffL, this.syncPacket, 4);
			PacketHeaders.NtpTimestamp.write(nowNanos, this.syncPacket, 8);
			PacketWriter.writeInt32(syncTimestamp & 0xffffffffL, this.syncPacket, 16);
			this.sendToAll(this.speakers.values(), this.syncPacket, true);
			this.metadataCount++;
		}

		this.sendPacket(audioDataUsi, EncryptionType.ENCRYPTED);
		this.sendPacket(audioDataUsi, EncryptionType.PLAIN);
		// Each frame is 352 samples. The timestamp is masked to 32 bits only when written, and the
		// sequence to 16 bits.
		this.timestamp += 352; // overflow
		this.sequence++; // overflow
		this.packetsSinceSync++;
	}

	public final synchronized void shutdown() {
		// Resets the stream state before closing the socket that the timing responder also uses.
		this.onStart();
		this.socket.close();
	}

	public final synchronized void clearSpeakers() {
		// Speakers removed here are not reported to the listener.
		this.onStart();
		this.speakers.clear();
		this.plainSpeakers.clear();
		this.encryptedSpeakers.clear();
	}

	/**
	 * Returns a live view, so later additions and removals show through it.
	 */
	public final Set<String> getSpeakerNames() {
		return this.speakers.keySet();
	}

	@Override
	public final int getSequence() {
		return this.sequence;
	}

	@Override
	public final long getTimestamp() {
		return this.timestamp & 0xffffffffL;
	}

	@Override
	public final long getSyncTimestamp() {
		// The current rtp timestamp minus the latency, wrapped to 32 bits.
		return this.getTimestamp() - this.sampleRate & 0xffffffffL;
	}

	@Override
	public final String toString() {
		return "RtpAudioDestination";
	}
}
