/*
 * Static helpers for GraalOS: an option check, and a thrower whose generic return type lets it
 * stand in any return expression.
 */
package com.oracle.svm.enterprise.core.graalos;

import com.oracle.svm.core.util.VMError;
import com.oracle.svm.enterprise.core.SvmEnterpriseOptions;

public final class GraalOSUtils {

    private GraalOSUtils() {
    }

    public static boolean isGraalOS() {
        return SvmEnterpriseOptions.GraalOS.getValue();
    }

    public static <R> R unsupportedFeature(String msg) {
        // Always throws, so the declared return value is never produced.
        throw VMError.unsupportedFeature(msg);
    }
}
