/*
 * Holds two packet caches keyed by sequence number, one for plain and one for encrypted packets,
 * and hands out the one that matches an encryption type.
 */
package com.brilarix.airtunes;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import com.brilarix.airtunes.Encryption.EncryptionType;

import org.slf4j.Logger;

public final class PacketCaches {
	/** Default cache capacity */
	private final static int	PKT_CACHE_CAPACITY	= 256 - 4;

	/**
	 * A cache of sent packets, keyed by sequence number.
	 */
	final class PacketCache {
		/** Access to the packet storage itself */
		final ConcurrentMap<Integer, byte[]>	packets	= new ConcurrentHashMap<Integer, byte[]>(PKT_CACHE_CAPACITY);
		int										filled;
		/**
		 * Computed when filled is still 0, so capacity equals PKT_CACHE_CAPACITY, which is 252.
		 */
		final int								capacity	= PKT_CACHE_CAPACITY - filled;
	}

	final Logger				log				= Loggers.getLogger(this.getClass());
	private final PacketCache	plainCache		= new PacketCache();
	private final PacketCache	encryptedCache	= new PacketCache();

	PacketCaches() {}

	final PacketCache cacheFor(EncryptionType mode) {
		// Only PLAIN selects the plain cache; any other value, including null, gets the encrypted
		// cache.
		return mode == EncryptionType.PLAIN
			? this.plainCache
			: this.encryptedCache;
	}
}
