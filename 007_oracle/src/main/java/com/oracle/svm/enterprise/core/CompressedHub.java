package com.oracle.svm.enterprise.core;

/**
 * The hub reference in an object's header when references are compressed. The debug info gives it
 * a type of its own, whose value is decoded to the DynamicHub.
 */
public final class CompressedHub {
    /**
     * Never instantiated; only the type itself is used.
     */
    private CompressedHub() {
    }
}
