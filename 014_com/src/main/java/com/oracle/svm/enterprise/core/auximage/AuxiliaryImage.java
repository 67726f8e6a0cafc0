package com.oracle.svm.enterprise.core.auximage;

/**
 * The contents of an auxiliary image, which is itself immutable.
 */
public interface AuxiliaryImage {

    /**
     * Looks up an object from the auxiliary image, specifying the expected lookup result type.
     *
     * @param key the non-{@code null} lookup key.
     * @return the lookup result
     * @throws RuntimeException if the image does not contain an object for the specified key
     */
    <T> T lookup(Class<T> key);

    /**
     * Returns whether the auxiliary image contains an object for a given key.
     *
     * @return whether the auxiliary image contains an object for a given key
     */
    boolean contains(Class<?> key);
}
