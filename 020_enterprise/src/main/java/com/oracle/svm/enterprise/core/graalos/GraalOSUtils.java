/*
 * Static helpers that read the GraalOS option and raise a VM unsupported-feature error.
 */
package com.oracle.svm.enterprise.core.graalos;

import com.oracle.svm.core.util.VMError;
import com.oracle.svm.enterprise.core.EnterpriseCoreOptions;

public final class GraalOSUtils {

    private GraalOSUtils() {
    }

    public static boolean isGraalOS() {
        return EnterpriseCoreOptions.GraalOS.getValue();
    }

    /**
     * Generic so that callers can write return unsupportedFeature(...) with any return type; it
     * never returns normally because it always throws.
     */
    public static <R> R unsupportedFeature(String detailMessage) {
        throw VMError.unsupportedFeature(detailMessage);
    }
}
