/*
 * Final class that cannot be instantiated and has no members besides its private constructor.
 */
package com.oracle.svm.enterprise.core;

public final class CustomHub {

    private CustomHub() {
        // prevent instantiation
    }
}
