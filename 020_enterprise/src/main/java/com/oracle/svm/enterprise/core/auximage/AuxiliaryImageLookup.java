/*
 * Answers typed lookups from a class-keyed map. Null keys are rejected, lookup throws when the key
 * is absent or maps to null, and contains reports key presence only.
 */
package com.oracle.svm.enterprise.core.auximage;

import java.util.Map;
import java.util.Objects;

final class AuxiliaryImageLookup implements AuxiliaryImage {
    final Map<Class<?>, Object> objects;

    AuxiliaryImageLookup(Map<Class<?>, Object> objects) {
        this.objects = objects;
    }

    @Override
    public <T> T lookup(Class<T> key) {
        Objects.requireNonNull(key, "key");
        Object value = objects.get(key);
        if (value == null) {
            throw new RuntimeException("Does not contain key: " + key.getTypeName());
        }
        // Throws ClassCastException when the stored value is not an instance of key.
        return key.cast(value);
    }

    @Override
    public boolean contains(Class<?> key) {
        Objects.requireNonNull(key, "key");
        return objects.containsKey(key);
    }
}
