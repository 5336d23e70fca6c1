package com.brilarix.airtunes;

import java.util.concurrent.TimeUnit;

/**
 * Does not store any data, just a bunch of helper functions for managing rtp headers
 *
 */
public final class PacketHeaders {
	public static final class RtpHeader {
		/**
		 * Byte 0 is 0x80 (version 2), or 0x90 with the extension bit set. The marker is the top
		 * bit of byte 1, so type 0x54 with the marker gives 0xD4.
		 */
		public static void write(int packetType, boolean needsExt, boolean useMarker, int seq, byte[] packet) {
			final int fieldType = useMarker
				? packetType | 0x80
				: packetType;
			// RTP header field "v:2:uint, p:1, x:1, cc:4:uint, m:1, pt:7:uint, seq:16:uint"
			// v = 2 (version) - 2 bits
			// 'pt' = packetType - 7 bits
			// m = useMarker - 1 bit
			// "seq" = sequence bytes - 16 bits
			PacketWriter.writeByteAt(needsExt
				? 0x90
				: 0x80, packet, 0);
			PacketWriter.writeByteAt(fieldType, packet, 1);
			PacketWriter.writeShortHeader(seq, packet);
			// 4 bytes here
		}
	}

	public static final class NtpTimestamp {
		private final static long	nanosPerSecond	= TimeUnit.SECONDS.toNanos(1L);

		public static void write(long timestampNanos, byte[] packet, int offset) {
			final long seconds = timestampNanos / nanosPerSecond;
			// The fraction of a second is scaled to 2^32, so 0.5 s gives 2147483648.
			final long fractionalSecond = (long)((double)(timestampNanos - nanosPerSecond * seconds) / nanosPerSecond * Math.pow(2, 32));
			// ntp epoch time is the 70 years different to unix epoch starts in 1970
			final long zero = (70L * 365L + 17L) * 24L * 60L * 60L;

			// Adds the seconds from 1900 to 1970: (70 * 365 + 17 leap days) * 86400 = 2208988800.
			PacketWriter.writeInt32(seconds + zero, packet, offset);
			PacketWriter.writeInt32(fractionalSecond, packet, offset + 4);
		}
	}
}
