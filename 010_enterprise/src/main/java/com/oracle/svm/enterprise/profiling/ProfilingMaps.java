/*
 * Reads typed values from parsed data in which objects are EconomicMaps keyed by String and
 * sequences are Lists. Each getter looks up the key and casts the value with Class.cast, so a
 * value of the wrong type throws ClassCastException. A missing key yields null for strings,
 * objects, lists and arrays, and 0 for ints.
 */
package com.oracle.svm.enterprise.profiling;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;

import org.graalvm.collections.EconomicMap;

/**
 * Helper methods for reading values from objects represented as EconomicMap and List objects.
 */
public class ProfilingMaps {

    public static String getString(Object map, String key) {
        return cast(getObject(map, key), String.class);
    }

    public static Object getObject(Object map, String key) {
        return cast(map, EconomicMap.class).get(key);
    }

    /**
     * Converts each element with constructor and keeps the original order and size; for example, a
     * list of two maps yields a list of two constructed objects.
     */
    public static <T> List<T> getList(Object map, String key, Function<Object, T> constructor) {
        return getOptional(map, key, List.class).map(list -> {
            List<T> result = new ArrayList<>(list.size());
            for (Object element : list) {
                result.add(constructor.apply(element));
            }
            return result;
        }).orElse(null);
    }

    public static int getInt(Object map, String key) {
        return getOptional(map, key, Integer.class).orElse(0);
    }

    /**
     * Example: int[].class with the list [3, 5] gives new int[]{3, 5}. Array.set unboxes each
     * element, so each element must be a wrapper convertible to the component type; otherwise it
     * throws IllegalArgumentException.
     */
    public static <T> T getArray(Object map, String key, Class<T> arrayClass) {
        assert arrayClass.isArray() && arrayClass.getComponentType().isPrimitive();
        return getOptional(map, key, List.class).map(objects -> {
            Object result = Array.newInstance(arrayClass.getComponentType(), objects.size());
            for (int i = 0; i < objects.size(); i++) {
                Array.set(result, i, objects.get(i));
            }
            return arrayClass.cast(result);
        }).orElse(null);
    }

    /**
     * Optional.ofNullable turns an absent key into an empty Optional, which the callers map to
     * null or 0.
     */
    private static <T> Optional<T> getOptional(Object map, String key, Class<T> tClass) {
        return Optional.ofNullable(cast(getObject(map, key), tClass));
    }

    private static <T> T cast(Object object, Class<T> tClass) {
        return tClass.cast(object);
    }
}
