/*
 * Returns the current value of the ReportDynamicAccess option on each call, wherever a
 * BooleanSupplier condition is expected.
 */
package com.oracle.svm.enterprise.hosted;

import java.util.function.BooleanSupplier;

class ReportDynamicAccessSupplier implements BooleanSupplier {

    @Override
    public boolean getAsBoolean() {
        return DynamicAccessReport.DynamicAccessOptions.ReportDynamicAccess.getValue();
    }
}
