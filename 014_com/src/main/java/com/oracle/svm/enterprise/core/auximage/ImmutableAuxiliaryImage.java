/*
 * Map-backed auxiliary image that rejects null keys. lookup throws when a key is missing and casts
 * the stored value to the key's class.
 */
package com.oracle.svm.enterprise.core.auximage;

import java.util.Map;
import java.util.Objects;

final class ImmutableAuxiliaryImage implements AuxiliaryImage {
    final Map<Class<?>, Object> map;

    ImmutableAuxiliaryImage(Map<Class<?>, Object> map) {
        this.map = map;
    }

    @Override
    public <T> T lookup(Class<T> key) {
        Objects.requireNonNull(key, "key");
        Object result = map.get(key);
        // A key that maps to null counts as missing here, although contains reports it as present.
        if (result == null) {
            throw new RuntimeException("Does not contain key: " + key.getTypeName());
        }
        return key.cast(result);
    }

    @Override
    public boolean contains(Class<?> key) {
        Objects.requireNonNull(key, "key");
        return map.containsKey(key);
    }
}
