/*
 * An immutable key and value. Ordering looks only at the key, while equality and hashing use both
 * parts, so compareTo can return 0 for two pairs that are not equal.
 */
package edu.melvatix.dasu.util;

import java.io.Serializable;

/**
 * A key and a value; ordered by key, equal when both parts are equal.
 */
public class Pair<K, V> implements Comparable<Pair<K, V>>, Serializable {
	private static final long serialVersionUID = 1L;

	private final K key;
	private final V value;

	public Pair(K key, V value) {
		this.key = key;
		this.value = value;
	}

	public K getKey() {
		return key;
	}

	public V getValue() {
		return value;
	}

	@SuppressWarnings("unchecked")
	@Override
	public int compareTo(Pair<K, V> o) {
		// The unchecked cast means a key that is not Comparable throws ClassCastException here,
		// and a null key throws NullPointerException.
		return ((Comparable<K>) key).compareTo(o.key);
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof Pair))
			return false;
		Pair<?, ?> p = (Pair<?, ?>) o;
		return (key == null ? p.key == null : key.equals(p.key))
				&& (value == null ? p.value == null : value.equals(p.value));
	}

	@Override
	public int hashCode() {
		// A null part counts as 0. For example, a key hash of 2 and a value hash of 5 give 2*31+5
		// = 67.
		return (key == null ? 0 : key.hashCode()) * 31 + (value == null ? 0 : value.hashCode());
	}

	@Override
	public String toString() {
		return "(" + key + ", " + value + ")";
	}
}
