/*
 * Profiling instrumenter used for PGO: it inherits instrumentation data and metadata handling from
 * AbstractProfilingInstrumenter and only chooses the graph phase that inserts the instrumentation.
 * The experimental options are stored so that each phase it creates is configured the same way.
 */
package com.oracle.svm.enterprise.hosted.profilingframework.instrument;

import com.oracle.svm.enterprise.hosted.profilingframework.phases.PGOInstrumentationPhase;
import com.oracle.svm.enterprise.profiling.framework.ExperimentalOptions;
import com.oracle.svm.enterprise.profiling.framework.InstrumentationData;
import com.oracle.svm.enterprise.profiling.framework.Metadata;

import jdk.graal.compiler.nodes.spi.CoreProviders;
import jdk.graal.compiler.phases.BasePhase;

public final class PgoInstrumenter extends AbstractProfilingInstrumenter {
    private final ExperimentalOptions options;

    public PgoInstrumenter(InstrumentationData instrumentationData, Metadata.Builder metadata, ExperimentalOptions options) {
        super(instrumentationData, metadata);
        this.options = options;
    }

    /**
     * Each call returns a new phase instance, and all of them share this instrumenter's options
     * object.
     */
    @Override
    public BasePhase<CoreProviders> createInstrumentationPhase() {
        return new PGOInstrumentationPhase(options);
    }
}
