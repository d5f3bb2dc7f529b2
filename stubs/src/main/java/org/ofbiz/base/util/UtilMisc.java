/* Stand-in for OFBiz's UtilMisc (host framework): map, list and set builders. */
package org.ofbiz.base.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class UtilMisc {

	@SuppressWarnings("unchecked")
	public static <K, V> Map<K, V> toMap(Object... data) {
		// A single Map argument is rejected here as an odd-length list, whereas OFBiz's toMap
		// returns that map itself.
		if (data.length % 2 != 0) {
			throw new IllegalArgumentException("toMap takes key and value pairs");
		}
		Map<K, V> map = new LinkedHashMap<K, V>();
		for (int i = 0; i < data.length; i += 2) {
			map.put((K) data[i], (V) data[i + 1]);
		}
		return map;
	}

	public static <K, V> Map<K, V> toMap(K k1, V v1) {
		return UtilMisc.<K, V>toMap(new Object[] { k1, v1 });
	}

	public static <K, V> Map<K, V> toMap(K k1, V v1, K k2, V v2) {
		return UtilMisc.<K, V>toMap(new Object[] { k1, v1, k2, v2 });
	}

	public static <K, V> Map<K, V> toMap(K k1, V v1, K k2, V v2, K k3, V v3) {
		return UtilMisc.<K, V>toMap(new Object[] { k1, v1, k2, v2, k3, v3 });
	}

	public static <K, V> Map<K, V> toMap(K k1, V v1, K k2, V v2, K k3, V v3, K k4, V v4) {
		return UtilMisc.<K, V>toMap(new Object[] { k1, v1, k2, v2, k3, v3, k4, v4 });
	}

	public static <K, V> Map<K, V> toMap(K k1, V v1, K k2, V v2, K k3, V v3, K k4, V v4, K k5, V v5) {
		return UtilMisc.<K, V>toMap(new Object[] { k1, v1, k2, v2, k3, v3, k4, v4, k5, v5 });
	}

	public static <K, V> Map<K, V> toMap(K k1, V v1, K k2, V v2, K k3, V v3, K k4, V v4, K k5, V v5, K k6, V v6) {
		return UtilMisc.<K, V>toMap(new Object[] { k1, v1, k2, v2, k3, v3, k4, v4, k5, v5, k6, v6 });
	}

	public static <T> List<T> toList(T obj1) {
		List<T> list = new ArrayList<T>();
		list.add(obj1);
		return list;
	}

	public static <T> List<T> toList(T obj1, T obj2) {
		List<T> list = toList(obj1);
		list.add(obj2);
		return list;
	}

	public static <T> List<T> toList(T obj1, T obj2, T obj3, T obj4, T obj5) {
		List<T> list = toList(obj1, obj2);
		list.add(obj3);
		list.add(obj4);
		list.add(obj5);
		return list;
	}

	public static <T> Set<T> toSet(T obj1, T obj2) {
		Set<T> set = new LinkedHashSet<T>();
		set.add(obj1);
		set.add(obj2);
		return set;
	}
}
