/*
 * Keeps per-key counts and per-key lists in maps the caller supplies, creating entries on first
 * use.
 */
package info.jonclark.util;

import java.util.ArrayList;
import java.util.Map;

/**
 * Static helpers for counting and grouping in maps.
 */
public final class HashUtils {

	private HashUtils() {
	}

	/**
	 * An absent key gets the count 1; otherwise its count goes up by 1.
	 */
	public static <K> void increment(Map<K, Integer> map, K key) {
		final Integer count = map.get(key);
		// A key mapped to null counts as absent and restarts at 1.
		map.put(key, count == null ? 1 : count + 1);
	}

	/**
	 * Adds value to the key's list, creating the list on first use. Duplicates are kept.
	 */
	public static <K, V> void append(Map<K, ArrayList<V>> map, K key, V value) {
		ArrayList<V> list = map.get(key);
		// A key mapped to null likewise gets a fresh list.
		if (list == null) {
			list = new ArrayList<V>();
			map.put(key, list);
		}
		list.add(value);
	}
}
