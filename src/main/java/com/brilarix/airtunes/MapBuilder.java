/*
 * Builds a HashMap from a first key and value followed by alternating keys and values, which are
 * cast without checks.
 */
package com.brilarix.airtunes;

import java.util.HashMap;
import java.util.Map;

public final class MapBuilder {

	@SuppressWarnings("unchecked")
	public static <K, V> Map<K, V> mapOf(final K k1, final V v1, final Object... mapAndValues) {
		final Map<K, V> map = new HashMap<K, V>(mapAndValues.length);
		map.put(k1, v1);
		// An odd count of extra arguments makes index i + 1 out of range.
		for (int i = 0; i < mapAndValues.length; i += 2) {
			map.put((K)mapAndValues[i], (V)mapAndValues[i + 1]);
		}
		return map;
	}

}
