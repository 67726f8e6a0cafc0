/*
 * Reads typed values out of parsed JSON that is held as EconomicMap objects keyed by strings.
 * Every accessor goes through getValue, which casts the node to EconomicMap, then through
 * ensureType, which casts the value found to the requested class, so a value of the wrong type
 * fails with ClassCastException. A missing key gives null from getString, getAndMapList and
 * getPrimitiveArray, and 0 from getInt.
 */
package com.oracle.svm.enterprise.profiling;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;

import org.graalvm.collections.EconomicMap;

public class ProfilingJsonUtils {
    public static String getString(Object json, String key) {
        return ensureType(getValue(json, key), String.class);
    }

    public static Object getValue(Object json, String key) {
        return ensureType(json, EconomicMap.class).get(key);
    }

    public static <T> List<T> getAndMapList(Object json, String key, Function<Object, T> mapper) {
        return getOptional(json, key, List.class).map(list -> {
            List<T> newList = new ArrayList<>(list.size());
            for (Object o : list) {
                newList.add(mapper.apply(o));
            }
            return newList;
        }).orElse(null);
    }

    public static int getInt(Object json, String key) {
        return getOptional(json, key, Integer.class).orElse(0);
    }

    public static <T> T getPrimitiveArray(Object json, String key, Class<T> arrayType) {
        assert arrayType.isArray() && arrayType.getComponentType().isPrimitive();
        return getOptional(json, key, List.class).map(list -> {
            Object array = Array.newInstance(arrayType.getComponentType(), list.size());
            for (int i = 0; i < list.size(); i++) {
                // Array.set unwraps each boxed element into the primitive slot, so a List of
                // Integer fills an int[]; an element that cannot be unwrapped or widened throws
                // IllegalArgumentException.
                Array.set(array, i, list.get(i));
            }
            return arrayType.cast(array);
        }).orElse(null);
    }

    private static <T> Optional<T> getOptional(Object json, String key, Class<T> type) {
        return Optional.ofNullable(ensureType(getValue(json, key), type));
    }

    private static <T> T ensureType(Object json, Class<T> type) {
        return type.cast(json);
    }
}
