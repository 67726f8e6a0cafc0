/*
 * Static helpers for GraalOS code: one reads the enterprise GraalOS option and the other raises
 * unsupported-feature errors.
 */
package com.oracle.svm.enterprise.core.graalos;

import com.oracle.svm.enterprise.core.SubstrateEnterpriseOptions;
import com.oracle.svm.shared.util.VMError;

public final class GraalOSUtils {
    private GraalOSUtils() {
    }

    public static boolean isGraalOS() {
        return SubstrateEnterpriseOptions.GraalOS.getValue();
    }

    /**
     * Same as {@link VMError#unsupportedFeature(String)}.
     */
    public static <R> R unsupportedFeature(String msg) {
        // The generic return type lets a caller write return unsupportedFeature(msg) in a method
        // of any return type. The method never returns normally.
        throw VMError.unsupportedFeature(msg);
    }
}
