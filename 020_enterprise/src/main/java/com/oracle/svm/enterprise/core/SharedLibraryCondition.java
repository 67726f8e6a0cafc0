/*
 * Build-time condition that holds only when the image is built as a shared library; it decides
 * whether the dump entry points are included.
 */
package com.oracle.svm.enterprise.core;

import com.oracle.svm.core.SubstrateOptions;

import java.util.function.BooleanSupplier;

class SharedLibraryCondition implements BooleanSupplier {

    @Override
    public boolean getAsBoolean() {
        return SubstrateOptions.SharedLibrary.getValue();
    }
}
