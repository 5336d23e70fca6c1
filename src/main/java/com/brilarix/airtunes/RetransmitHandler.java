package com.brilarix.airtunes;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;

import com.brilarix.airtunes.Encryption.EncryptionType;

import org.slf4j.Logger;

/**
 * Answers resend requests arriving on the control socket by sending back packets cached for this
 * handler's encryption mode. The worker is named in the constructor but not started there.
 */
public final class RetransmitHandler {
	final Logger				log				= Loggers.getLogger(this.getClass());
	final DatagramSocket	socket;
	final PacketCaches		cache;
	final EncryptionType	mode;
	final StreamInfo		stream;
	volatile boolean		stopRequested	= false;

	final Thread			worker			= new Thread() {
		@Override
		public final void run() {
			// An event from the retransmit request channel (= control port)
			final DatagramPacket request = new DatagramPacket(new byte[4 + 4], 4 + 4);
			// A packet we use to resend an older audio packet to the source
			final DatagramPacket resend = new DatagramPacket(new byte[4 + 1423], 4 + 1423);
			// In the response, we use payload type 0x56 with the marker bit and sequence 1
			PacketHeaders.RtpHeader.write(86, false, true, 1, resend.getData());

			// The resend header is written once before the loop, and each resend overwrites only
			// bytes 4 onward. Type 86 with the marker gives byte 1 = 0xD6. stopRequested is seen
			// only between requests.
			while (!Thread.interrupted() && !RetransmitHandler.this.stopRequested) {
				// retransmit request came in
				try {
					// Blocks until a request arrives. Closing the socket is what ends a thread
					// waiting here.
					RetransmitHandler.this.socket.receive(request);
				}
				catch (final IOException e) {
					// the socket has been closed
					break;
				}

				// parse request packet
				final byte[] data = request.getData();
				final int payloadType = (data[1] & 0xff);
				switch (payloadType) {
					// 0xD5 is type 0x55 with the marker bit. Bytes 4-5 hold the first sequence
					// number and bytes 6-7 the count.
					case 0xd5:
						final int seqno = PacketWriter.packBytes(data[4], data[5]);
						final int count = PacketWriter.packBytes(data[6], data[7]);
						for (int i = 0; i < count; i++) {
							final int currSeq = (seqno + i) & 0xffff; // the cache is keyed by 16-bit sequence numbers
							final byte[] pkt = RetransmitHandler.this.cache.cacheFor(RetransmitHandler.this.mode).packets.get(currSeq);
							if (pkt != null) {
								resend.setSocketAddress(request.getSocketAddress());
								// Cached packets are 12 + 1411 = 1423 bytes, so the whole cached
								// RTP packet, header included, follows the 4-byte resend header.
								System.arraycopy(pkt, 0, resend.getData(), 4, 1423);
								try {
									RetransmitHandler.this.socket.send(resend);
								}
								catch (final IOException e) {
									RetransmitHandler.this.log.error("Unable to send retransmit response packet", e);
									// Stops only the rest of this request; later requests are
									// still served.
									break;
								}
							}
						}
						break;
					default:
						RetransmitHandler.this.log.error("Control socket received unrecognised payload type {}", Integer.valueOf(payloadType));
						break;
				}
			}
		};
	};

	RetransmitHandler(DatagramSocket socket, PacketCaches cache, EncryptionType mode, StreamInfo stream) {
		this.worker.setName("Retransmit-" + socket.getLocalPort());
		this.socket = socket;
		this.cache = cache;
		this.mode = mode;
		this.stream = stream;
	}
}
