/*
 * Unchecked exception with no message or cause, constructible only within this package.
 */
package com.oracle.svm.enterprise.core.auximage;

public final class MaximumAuxiliaryImageSizeExceededException extends RuntimeException {
    private static final long SERIAL_VERSION = 1L;


    MaximumAuxiliaryImageSizeExceededException() {
    }
}
