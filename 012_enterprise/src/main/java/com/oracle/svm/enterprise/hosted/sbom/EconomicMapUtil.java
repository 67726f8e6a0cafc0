/*
 * Typed, null-tolerant lookups in trees of nested EconomicMaps with string keys. asMap is the one
 * type check that getMap and getMapAtPath build on. getList and getString return an empty list or
 * "" instead of null when a key is absent or holds a value of another type, so callers can chain
 * lookups without null checks.
 */
package com.oracle.svm.enterprise.hosted.sbom;

import java.util.List;
import java.util.Optional;

import org.graalvm.collections.EconomicMap;

final class EconomicMapUtil {

    static Optional<EconomicMap<String, Object>> asMap(Object obj) {
        if (obj instanceof EconomicMap) {
            /* Keys are expected to be strings; the cast is unchecked. */
            @SuppressWarnings("unchecked")
            EconomicMap<String, Object> cast = (EconomicMap<String, Object>)obj;
            return Optional.of(cast);
        }
        return Optional.empty();
    }

    static Optional<EconomicMap<String, Object>> getMap(EconomicMap<String, Object> map, String key) {
        // An absent key and a value that is not an EconomicMap both give Optional.empty.
        return Optional.ofNullable(map.get(key)).flatMap(EconomicMapUtil::asMap);
    }

    static List<Object> getList(EconomicMap<String, Object> map, String key) {
        return Optional.ofNullable(map.get(key))
                        .filter(List.class::isInstance).map(List.class::cast)
                        .orElseGet(List::of);
    }

    static String getString(EconomicMap<String, Object> map, String key) {
        return Optional.ofNullable(map.get(key))
                        .filter(String.class::isInstance).map(String.class::cast)
                        .orElse("");
    }

    /**
     * Navigates a path through nested maps separated by "/".
     */
    static Optional<EconomicMap<String, Object>> getMapAtPath(EconomicMap<String, Object> map, String path) {
        // For example, the path "a/b" first takes map.get("a"), then looks up "b" in that map.
        if (path == null || map == null || map.isEmpty()) {
            /* Invalid input yields an empty result instead of an exception. */
            return Optional.empty();
        }
        EconomicMap<String, Object> current = map;
        for (String part : path.split("/")) {
            if (current == null) {
                return Optional.empty();
            }
            // A missing step stores null here; the check at the top of the next iteration then
            // returns empty, and if the last step is missing the final ofNullable yields empty.
            current = getMap(current, part).orElse(null);
        }
        return Optional.ofNullable(current);
    }
}
