/*
 * Instrumentation variant used for PGO, whose compilation phase is a PGOInstrumentationPhase
 * configured by the branch-profiling flag. The instrumentation data is passed to the base class.
 */
package com.oracle.svm.enterprise.hosted.profilingframework.instrument;

import com.oracle.svm.enterprise.hosted.profilingframework.phases.PGOInstrumentationPhase;
import com.oracle.svm.enterprise.profiling.framework.InstrumentationData;

import jdk.graal.compiler.nodes.spi.CoreProviders;
import jdk.graal.compiler.phases.BasePhase;

public final class PGOInstrumentation extends InstrumentationBase {
    /**
     * Forwarded unchanged to every phase that createInstrumentationPhase creates.
     */
    private final boolean profileBranches;

    public PGOInstrumentation(InstrumentationData instrumentationData, boolean profileBranches) {
        super(instrumentationData);
        this.profileBranches = profileBranches;
    }

    @Override
    public BasePhase<CoreProviders> createInstrumentationPhase() {
        return new PGOInstrumentationPhase(profileBranches);
    }
}
