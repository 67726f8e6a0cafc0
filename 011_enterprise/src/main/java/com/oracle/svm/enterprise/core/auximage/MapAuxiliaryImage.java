/*
 * Serves auxiliary-image objects from a map keyed by class; lookup casts the mapped value to the
 * key type.
 */
package com.oracle.svm.enterprise.core.auximage;

import java.util.Map;
import java.util.Objects;

final class MapAuxiliaryImage implements AuxiliaryImage {
    final Map<Class<?>, Object> classObjects;

    MapAuxiliaryImage(Map<Class<?>, Object> classObjects) {
        this.classObjects = classObjects;
    }

    @Override
    public <T> T lookup(Class<T> key) {
        Objects.requireNonNull(key, "key");
        Object value = classObjects.get(key);
        // If the map holds null for a key, lookup throws as if the key were absent, while contains
        // returns true.
        if (value == null) {
            throw new RuntimeException("Does not contain key: " + key.getTypeName());
        }
        return key.cast(value);
    }

    @Override
    public boolean contains(Class<?> key) {
        Objects.requireNonNull(key, "key");
        return classObjects.containsKey(key);
    }
}
