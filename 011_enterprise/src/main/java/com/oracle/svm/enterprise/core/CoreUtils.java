/*
 * Holds no members; the private constructor keeps it from being instantiated.
 */
package com.oracle.svm.enterprise.core;

public final class CoreUtils {
    private CoreUtils() {
    }
}
