/*
 * Runs ObjectAccessInstrumentationPhase from the instrument hook, but only when the ObjectAccesses
 * experimental option was enabled at construction; otherwise the hook does nothing.
 */
package com.oracle.svm.enterprise.hosted.profilingframework.phases;

import com.oracle.svm.enterprise.profiling.framework.ExperimentalOptions;

import jdk.graal.compiler.nodes.StructuredGraph;
import jdk.graal.compiler.nodes.spi.CoreProviders;

/**
 * Low-tier instrumentation phase. Applies the object access instrumentation when it is enabled.
 */
public final class PGOLowTierInstrumentationPhase extends CommonInstrumentationPhase {

    private final ObjectAccessInstrumentationPhase objectAccessInstrumentationPhase;

    public PGOLowTierInstrumentationPhase(ExperimentalOptions experimentalOptions) {
        // The option is read once here, and a null field means object access instrumentation is
        // disabled for this phase instance.
        objectAccessInstrumentationPhase = experimentalOptions.hasEnabled(ExperimentalOptions.Values.ObjectAccesses) ? new ObjectAccessInstrumentationPhase() : null;
    }

    @Override
    protected void instrument(StructuredGraph graph, CoreProviders context, InstrumentationSupport instrumentationSupport) {
        if (objectAccessInstrumentationPhase != null) {
            objectAccessInstrumentationPhase.apply(graph, context);
        }
    }
}
