/*
 * Null-tolerant Map helpers: an emptiness check, a new HashMap, and lookups that return null for a
 * null map.
 */
package com.huawei.hae.mcloud.bundle.base.util;

import java.util.HashMap;
import java.util.Map;

public final class MapUtils {

    private MapUtils() {
    }

    public static boolean isEmpty(Map map) {
        return map == null || map.isEmpty();
    }

    public static <K, V> Map<K, V> newMap() {
        return new HashMap<>();
    }

    public static String getValueIgnoreCase(Map<String, String> map, String key) {
        if (map != null) {
            for (Map.Entry<String, String> entry : map.entrySet()) {
                // A linear scan where the first key that matches while ignoring case wins, in the
                // map's iteration order. key itself must not be null.
                if (key.equalsIgnoreCase(entry.getKey())) {
                    return entry.getValue();
                }
            }
        }
        return null;
    }

    public static String getString(Map<String, String> map, String key) {
        return map == null ? null : map.get(key);
    }
}
