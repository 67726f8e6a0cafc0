/*
 * Build-time condition that is true exactly when the GraalOS option is enabled; the singleton and
 * feature guards in this package use it.
 */
package com.oracle.svm.enterprise.core.graalos;

import java.util.function.BooleanSupplier;

public class GraalOSEnabledSupplier implements BooleanSupplier {

    @Override
    public boolean getAsBoolean() {
        return GraalOSUtils.isGraalOS();
    }
}
