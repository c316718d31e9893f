package com.obtazo.library.util;

import java.lang.ref.WeakReference;
import java.util.HashMap;

/**
 * A map that holds its values weakly: an entry whose value was collected reads as absent.
 */
public final class MyWeakHashMap<K, V> {
	private final HashMap<K, WeakReference<V>> map = new HashMap<K, WeakReference<V>>();

	public synchronized V put(K key, V value) {
		WeakReference<V> old = map.put(key, new WeakReference<V>(value));
		return old != null ? old.get() : null;
	}

	public synchronized V get(Object key) {
		WeakReference<V> ref = map.get(key);
		if (ref == null) {
			return null;
		}
		V v = ref.get();
		if (v == null) {
			map.remove(key);
		}
		return v;
	}

	public synchronized V remove(Object key) {
		WeakReference<V> old = map.remove(key);
		return old != null ? old.get() : null;
	}
}
