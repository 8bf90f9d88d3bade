package edu.melvatix.dasu.util;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A map holding at most max entries; the oldest entry is dropped first.
 */
public class HashMapCache<K, V> extends LinkedHashMap<K, V> {
	private static final long serialVersionUID = 1L;

	private final int max;

	public HashMapCache(int max) {
		this.max = max;
	}

	@Override
	protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
		// This runs after each insert. Order is insertion order, so reading a key does not keep
		// it. With max 3, putting a fourth key removes the first key that was inserted.
		return size() > max;
	}
}
