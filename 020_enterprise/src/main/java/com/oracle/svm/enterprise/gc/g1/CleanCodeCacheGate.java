package com.oracle.svm.enterprise.gc.g1;

import java.util.function.BooleanSupplier;

import com.oracle.svm.core.graal.RuntimeCompilation;

/**
 * Includes the code cache cleaning entry point of {@link G1RuntimeCodeInfoSupport} only when
 * runtime compilation is enabled, the same condition under which its function pointer is created.
 */
final class CleanCodeCacheGate implements BooleanSupplier {
    @Override
    public boolean getAsBoolean() {
        // Keep this equal to the condition that creates the entry point's function pointer.
        return RuntimeCompilation.isEnabled();
    }
}
