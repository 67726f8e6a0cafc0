/*
 * Reads typed values out of parsed JSON held in EconomicMap objects. A missing key or a value of
 * the wrong type gives an empty Optional, an empty list or an empty string rather than null, so
 * callers can chain lookups without checks; getNestedMap builds on getMap to walk slash-separated
 * paths.
 */
package com.oracle.svm.enterprise.sbom;

import java.util.List;
import java.util.Optional;

import org.graalvm.collections.EconomicMap;

final class JsonMapUtil {
    /**
     * The cast is unchecked, so any EconomicMap passes, whatever its key and value types.
     */
    @SuppressWarnings("unchecked")
    static Optional<EconomicMap<String, Object>> asMap(Object value) {
        if (value instanceof EconomicMap) {
            return Optional.of((EconomicMap<String, Object>) value);
        }
        return Optional.empty();
    }

    static Optional<EconomicMap<String, Object>> getMap(EconomicMap<String, Object> map, String key) {
        return Optional.ofNullable(map.get(key)).flatMap(JsonMapUtil::asMap);
    }

    static List<Object> getList(EconomicMap<String, Object> map, String key) {
        // A missing key and a non-list value both give an immutable empty list.
        return Optional.ofNullable(map.get(key))
                .filter(List.class::isInstance).map(List.class::cast)
                .orElse(List.of());
    }

    static String getString(EconomicMap<String, Object> map, String key) {
        return Optional.ofNullable(map.get(key))
                .filter(String.class::isInstance).map(String.class::cast)
                .orElse("");
    }

    /** Follow a slash-separated path of keys in a JSON map. */
    static Optional<EconomicMap<String, Object>> getNestedMap(EconomicMap<String, Object> map,
                                                              String path) {
        if (path == null || map == null || map.isEmpty()) {
            return Optional.empty();
        }
        String[] keys = path.split("/");
        EconomicMap<String, Object> node = map;
        // Each key must name a map: for "metadata/component" the node moves from the root to
        // metadata, then to its component entry, and any missing or non-map step yields empty.
        for (String key : keys) {
            Optional<EconomicMap<String, Object>> maybe = JsonMapUtil.getMap(node, key);
            if (maybe.isEmpty()) {
                return Optional.empty();
            }
            node = maybe.get();
        }
        return Optional.of(node);
    }
}
