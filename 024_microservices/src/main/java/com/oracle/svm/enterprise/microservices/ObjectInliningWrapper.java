package com.oracle.svm.enterprise.microservices;

/**
 * The interface provides support for Micronaut objects inlining in the ${@code @Cacheable} cache.
 */
public interface ObjectInliningWrapper {

    /**
     * Returns a wrapper holding o when o is of the wrapped type, otherwise o itself.
     */
    Object wrap(Object o);

    /**
     * Returns the held object when o is a wrapper of this type, otherwise o itself.
     */
    Object unwrap(Object o);
}
