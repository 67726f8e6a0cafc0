package com.oracle.svm.enterprise.gc.g1;

import com.oracle.svm.core.SubstrateOptions;

import java.util.function.BooleanSupplier;

import org.graalvm.nativeimage.Platform;
import org.graalvm.nativeimage.Platforms;

/**
 * Evaluates to true when the G1 garbage collector is selected.
 */
class UseG1GC implements BooleanSupplier {
    /**
     * Only the image builder constructs this supplier; it is not built at image run time.
     */
    @Platforms(Platform.HOSTED_ONLY.class)
    UseG1GC() {
    }

    /**
     * Read when each condition is evaluated, so the answer follows the selected collector option
     * and not any value cached here.
     */
    @Override
    public boolean getAsBoolean() {
        return SubstrateOptions.useG1GC();
    }
}
