/*
 * Assembles PGO instrumentation by extending the common instrumentation with instanceof and
 * timestamp options and, only when object-access profiling is requested, an inner
 * ObjectAccessInstrumentation. Symbol registration, beforeCompilation, afterHeapLayout and
 * lowering registration each run the common step first and then forward to the object-access part
 * if it exists. The inner subclass hooks method-timestamp counter allocation into the
 * object-access beforeCompilation, so those counters are laid out before the image-heap counters.
 * With method timestamps on, hosted compilation also gets an extra low-tier phase that removes
 * redundant timestamp calls.
 */
package com.oracle.svm.enterprise.hosted.profilingframework.instrument;

import com.oracle.svm.enterprise.hosted.profilingframework.ProfilingOptions;
import com.oracle.svm.enterprise.hosted.profilingframework.phases.PGOHighTierInstrumentationPhase;
import com.oracle.svm.enterprise.hosted.profilingframework.phases.PGOInstrumentationLoweringPhase;
import com.oracle.svm.enterprise.hosted.profilingframework.phases.PGOLowTierInstrumentationPhase;
import com.oracle.svm.enterprise.hosted.profilingframework.phases.RedundantMethodCallTimestampRemovalPhase;
import com.oracle.svm.enterprise.profiling.framework.ExperimentalOptions;
import com.oracle.svm.enterprise.profiling.framework.InstrumentationData;
import com.oracle.svm.enterprise.profiling.framework.Metadata;
import com.oracle.svm.hosted.FeatureImpl;
import com.oracle.svm.hosted.meta.HostedMethod;
import com.oracle.svm.shared.singletons.traits.BuiltinTraits;
import com.oracle.svm.shared.singletons.traits.SingletonTraits;
import com.oracle.svm.shared.util.VMError;

import java.util.ListIterator;
import java.util.Map;

import jdk.graal.compiler.graph.Node;
import jdk.graal.compiler.nodes.spi.CoreProviders;
import jdk.graal.compiler.options.OptionValues;
import jdk.graal.compiler.phases.BasePhase;
import jdk.graal.compiler.phases.PhaseSuite;
import jdk.graal.compiler.phases.common.CanonicalizerPhase;
import jdk.graal.compiler.phases.tiers.LowTierContext;
import jdk.graal.compiler.phases.tiers.Suites;
import jdk.graal.compiler.phases.util.Providers;

/**
 * Build-time-only singleton with no layered-build callbacks.
 */
@SingletonTraits(access = BuiltinTraits.BuildtimeAccessOnly.class, layeredCallbacks = BuiltinTraits.NoLayeredCallbacks.class, other = BuiltinTraits.Disallowed.class)
public final class PGOInstrumentation extends CommonInstrumentation implements HasObjectAccessInstrumentation {

    private final boolean instrumentInstanceOfNodes;
    private final boolean instrumentObjectAccessNodes;
    private final boolean includeCallingContextInMethodTimestampProfiles;
    private final ExperimentalOptions experimentalOptions;

    /**
     * null when object-access profiling is off; the hooks below check for that before forwarding,
     * while the accessor returns it as is.
     */
    private final ObjectAccessInstrumentation objectAccessInstrumentation;

    public PGOInstrumentation(InstrumentationData instrumentationData, Metadata.Builder metadataBuilder,
                              boolean instrumentInstanceOfNodes, boolean instrumentObjectAccessNodes,
                              boolean includeCallingContextInMethodTimestampProfiles,
                              ExperimentalOptions experimentalOptions) {
        super(instrumentationData, metadataBuilder);

        this.instrumentInstanceOfNodes = instrumentInstanceOfNodes;
        this.instrumentObjectAccessNodes = instrumentObjectAccessNodes;
        this.experimentalOptions = experimentalOptions;
        this.includeCallingContextInMethodTimestampProfiles = includeCallingContextInMethodTimestampProfiles;

        objectAccessInstrumentation = instrumentObjectAccessNodes ? new PGOObjectAccessInstrumentation(instrumentationData, metadataBuilder, instrumentObjectAccessNodes) : null;

        // Fails only when timestamps, object access and calling context are all on, the same rule
        // asserted in allocateCounterSlotsBeforeImageHeapAlignments.
        VMError.guarantee(!isMethodTimestampProfilingEnabled() || !instrumentObjectAccessNodes || !includeCallingContextInMethodTimestampProfiles,
                "Method-timestamp profiles cannot include calling context when object-access profiling is enabled");
    }

    @Override
    public ObjectAccessInstrumentation objectAccessInstrumentation() {
        return objectAccessInstrumentation;
    }

    @Override
    public BasePhase<CoreProviders> highTierInstrumentationPhase() {
        return new PGOHighTierInstrumentationPhase(instrumentInstanceOfNodes, experimentalOptions);
    }

    @Override
    public BasePhase<CoreProviders> lowTierInstrumentationPhase() {
        return new PGOLowTierInstrumentationPhase(experimentalOptions);
    }

    @Override
    public BasePhase<CoreProviders> instrumentationLoweringPhase(CanonicalizerPhase canonicalizer) {
        return new PGOInstrumentationLoweringPhase(canonicalizer);
    }

    @Override
    public void registerSymbolsAsReachable() {
        if (objectAccessInstrumentation != null) {
            objectAccessInstrumentation.registerSymbolsAsReachable();
        }
    }

    @Override
    public void beforeCompilation(FeatureImpl.BeforeCompilationAccessImpl access) {
        // Common setup runs before the object-access part reserves its ID, so the image-heap
        // counters come after the common ones.
        super.beforeCompilation(access);
        if (objectAccessInstrumentation != null) {
            objectAccessInstrumentation.beforeCompilation(access);
        }
    }

    @Override
    public void afterHeapLayout(FeatureImpl.AfterHeapLayoutAccessImpl access) {
        super.afterHeapLayout(access);
        if (objectAccessInstrumentation != null) {
            objectAccessInstrumentation.afterHeapLayout(access);
        }
    }

    @Override
    public void registerLowering(OptionValues options, Providers providers,
                                 Map<Class<? extends Node>, ? super Instrumentation.InstrumentationNodeLoweringProvider<?>> lowerings) {
        super.registerLowering(options, providers, lowerings);
        if (objectAccessInstrumentation != null) {
            objectAccessInstrumentation.registerObjectAccessLowerings(options, providers, lowerings);
        }
    }

    @Override
    public void registerGraalPhases(Providers providers, Suites suites, boolean hosted, boolean fallback) {
        super.registerGraalPhases(providers, suites, hosted, fallback);

        // Only hosted compilation with timestamps enabled gets the extra phase.
        if (hosted && isMethodTimestampProfilingEnabled()) {
            PhaseSuite<LowTierContext> lowTierPhase = suites.getLowTier();
            ListIterator<BasePhase<? super LowTierContext>> cursor = lowTierPhase.findPhase(PGOInstrumentationLoweringPhase.class);
            // With the cursor just past the found lowering phase, stepping back once makes add()
            // insert the removal phase directly before it in the low tier.
            cursor.previous();
            cursor.add(new RedundantMethodCallTimestampRemovalPhase(includeCallingContextInMethodTimestampProfiles));
        }
    }

    /**
     * Reached only through PGOObjectAccessInstrumentation's override at the start of the
     * object-access beforeCompilation; when both object access and timestamps are on it gives each
     * reachable hosted method a timestamp counter, so those slots precede the image-heap counter
     * ID.
     */
    private void allocateCounterSlotsBeforeImageHeapAlignments(FeatureImpl.BeforeCompilationAccessImpl access) {
        if (instrumentObjectAccessNodes && isMethodTimestampProfilingEnabled()) {
            // Restates the constructor's rule, here read from the global option instead of the
            // field.
            assert !ProfilingOptions.includeCallingContextInMethodTimestampProfiles() :
                    "Method timestamp profiles cannot include calling context when object-access profiling is enabled";
            for (HostedMethod method : access.getUniverse().getMethods()) {
                if (method.getWrapped().isReachable()) {
                    allocateMethodTimestampCounterForSingleMethod(method);
                }
            }
        }
    }

    private boolean isMethodTimestampProfilingEnabled() {
        // Several decisions above, including the constructor guarantee and the extra low-tier
        // phase, depend on this experimental flag.
        return experimentalOptions.hasEnabled(ExperimentalOptions.Values.Timestamps);
    }

    /**
     * Bridges the abstract hook to the outer instance; as an inner class it can call the outer
     * private method.
     */
    private final class PGOObjectAccessInstrumentation extends ObjectAccessInstrumentation {
        private PGOObjectAccessInstrumentation(InstrumentationData instrumentationData, Metadata.Builder metadataBuilder, boolean instrumentObjectAccessNodes) {
            super(instrumentationData, metadataBuilder, instrumentObjectAccessNodes);
        }

        @Override
        protected void allocateCounterSlotsBeforeImageHeapAlignments(FeatureImpl.BeforeCompilationAccessImpl access) {
            PGOInstrumentation.this.allocateCounterSlotsBeforeImageHeapAlignments(access);
        }
    }
}
