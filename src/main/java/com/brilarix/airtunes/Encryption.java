package com.brilarix.airtunes;

/**
 * Holds only EncryptionType. Packets, caches and speaker sets are kept once per type.
 */
public interface Encryption {
	/**
	 * Whether audio packets for a destination are encrypted or sent in plain form.
	 */
	static enum EncryptionType {
		ENCRYPTED, PLAIN
	}
}
