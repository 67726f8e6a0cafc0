/*
 * Supplies the GraalOS option value as a condition for guarded registrations.
 */
package com.oracle.svm.enterprise.core.graalos;

import java.util.function.BooleanSupplier;

public class GraalOSEnabled implements BooleanSupplier {
    @Override
    public boolean getAsBoolean() {
        return GraalOSUtils.isGraalOS();
    }
}
