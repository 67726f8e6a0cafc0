/*
 * Adjusts the hosted compile queue's phase suites, per-method compiler options, inlining tuning
 * and call classification. createRegularSuites starts from the superclass suites and, below the
 * maximum optimization level, drops several optional high, mid and low tier phases unless their
 * options were set explicitly. modifyRegularSuites replaces the safepoint insertion phase and may
 * append one call-edge phase for code section layout. Per-method options add a strip-mining unroll
 * boost on top of whatever the superclass already customized.
 */
package com.oracle.svm.enterprise.hosted.code;

import com.oracle.graal.compiler.enterprise.EnterpriseHighTier;
import com.oracle.graal.compiler.enterprise.EnterpriseLowTier;
import com.oracle.graal.compiler.enterprise.EnterpriseMidTier;
import com.oracle.graal.compiler.enterprise.phases.EnterpriseGVNPhase;
import com.oracle.graal.compiler.enterprise.phases.InfeasiblePathCorrelationPhase;
import com.oracle.graal.compiler.enterprise.phases.LoopBoundOptimizationPhase;
import com.oracle.graal.compiler.enterprise.phases.PropagateEqualityPhase;
import com.oracle.svm.core.SubstrateOptions;
import com.oracle.svm.core.graal.meta.RuntimeConfiguration;
import com.oracle.svm.core.graal.phases.SubstrateSafepointInsertionPhase;
import com.oracle.svm.core.pltgot.GOTCall;
import com.oracle.svm.enterprise.hosted.code.layout.CalculateCallEdgeCountPhase;
import com.oracle.svm.enterprise.hosted.code.layout.CalculateCallEdgeInfoPhase;
import com.oracle.svm.enterprise.hosted.code.layout.CallEdgeInfoSupport;
import com.oracle.svm.enterprise.hosted.code.layout.EnterpriseCodeLayoutOptimizationFeature;
import com.oracle.svm.enterprise.hosted.pgo.features.PGOFeature;
import com.oracle.svm.enterprise.hosted.phases.SubstrateEnterpriseSafepointInsertionPhase;
import com.oracle.svm.enterprise.hosted.profilingframework.ProfilingOptions;
import com.oracle.svm.hosted.FeatureHandler;
import com.oracle.svm.hosted.code.CompileQueue;
import com.oracle.svm.hosted.meta.HostedMethod;
import com.oracle.svm.hosted.meta.HostedUniverse;
import com.oracle.svm.hosted.pgo.profiles.PGOProfilesLookup;
import com.oracle.svm.core.option.HostedOptionValues;

import java.util.List;

import jdk.graal.compiler.code.CompilationResult;
import jdk.graal.compiler.core.common.GraalOptions;
import jdk.graal.compiler.debug.DebugContext;
import jdk.graal.compiler.loop.phases.AggressivePartialUnrollPhase;
import jdk.graal.compiler.options.OptionValues;
import jdk.graal.compiler.phases.PhaseSuite;
import jdk.graal.compiler.phases.tiers.HighTierContext;
import jdk.graal.compiler.phases.tiers.LowTierContext;
import jdk.graal.compiler.phases.tiers.MidTierContext;
import jdk.graal.compiler.phases.tiers.Suites;
import jdk.graal.compiler.virtual.phases.ea.ReadEliminationPhase;
import jdk.vm.ci.code.site.Call;

import org.graalvm.nativeimage.ImageSingletons;

public class EnterpriseCompileQueue extends CompileQueue {

    /**
     * Passes every argument unchanged to the base queue and adds no state of its own.
     */
    public EnterpriseCompileQueue(DebugContext debug, FeatureHandler featureHandler, HostedUniverse universe, RuntimeConfiguration runtimeConfig, Boolean deoptimizeAll, List<Policy> persInlinedTargetsPolicies) {
        super(debug, featureHandler, universe, runtimeConfig, deoptimizeAll, persInlinedTargetsPolicies);
    }

    @Override
    protected Suites createRegularSuites() {
        Suites suites = super.createRegularSuites();

        // At the maximum optimization level the superclass suites are returned as they are, so
        // every phase stays in.
        if (!SubstrateOptions.isMaximumOptimizationLevel()) {
            // Phases are removed from this copy, not from the suites object the superclass
            // returned.
            suites = suites.copy();
            OptionValues hostedOptions = HostedOptionValues.singleton().get();
            PhaseSuite<HighTierContext> highTier = suites.getHighTier();
            // hasBeenSet checks whether the option was given explicitly, not its value, so setting
            // it to either true or false keeps the phase, and leaving it unset removes the phase.
            if (!EnterpriseHighTier.Options.LoopBoundOptimizationPhase.hasBeenSet(hostedOptions)) {
                highTier.removeSubTypePhases(LoopBoundOptimizationPhase.class);
            }
            if (!EnterpriseHighTier.Options.EnterpriseEarlyGVN.hasBeenSet(hostedOptions)) {
                highTier.removeSubTypePhases(EnterpriseGVNPhase.class);
            }
            if (!GraalOptions.OptReadElimination.hasBeenSet(hostedOptions)) {
                highTier.removeSubTypePhases(ReadEliminationPhase.class);
            }
            PhaseSuite<MidTierContext> midTier = suites.getMidTier();
            if (!EnterpriseMidTier.Options.InfeasiblePathCorrelation.hasBeenSet(hostedOptions)) {
                midTier.removeSubTypePhases(InfeasiblePathCorrelationPhase.class);
            }
            PhaseSuite<LowTierContext> lowTier = suites.getLowTier();
            if (!EnterpriseLowTier.Options.OptPropagateEquality.hasBeenSet(hostedOptions)) {
                lowTier.removeSubTypePhases(PropagateEqualityPhase.class);
            }
        }

        return suites;
    }

    protected void modifyRegularSuites(Suites suites) {
        // The enterprise safepoint phase takes the position of the found phase in the mid tier, so
        // the order of the other phases is kept.
        suites.getMidTier().findPhase(SubstrateSafepointInsertionPhase.class).set(new SubstrateEnterpriseSafepointInsertionPhase());

        PhaseSuite<LowTierContext> lowTier = suites.getLowTier();
        // The profile-driven check comes first, so at most one of the two phases is appended, at
        // the end of the low tier. Both phases write to the same CallEdgeInfoSupport singleton.
        if (EnterpriseCodeLayoutOptimizationFeature.shouldOptimizeCodeSectionLayoutWithProfilesAvailable()) {
            lowTier.appendPhase(new CalculateCallEdgeCountPhase(PGOProfilesLookup.singleton(), ImageSingletons.lookup(CallEdgeInfoSupport.class)));
        } else if (EnterpriseCodeLayoutOptimizationFeature.shouldOptimizeCodeSectionLayoutWithoutProfilesAvailable()) {
            lowTier.appendPhase(new CalculateCallEdgeInfoPhase(ImageSingletons.lookup(CallEdgeInfoSupport.class)));
        }
    }

    @Override
    protected OptionValues getCustomizedOptions(HostedMethod method, DebugContext debug) {
        OptionValues customizedOptions = super.getCustomizedOptions(method, debug);
        // Layers a single override over the base options, so CountedStripMinedBenefitBoost becomes
        // 2 and every other value comes from the superclass result.
        return new OptionValues(customizedOptions, AggressivePartialUnrollPhase.Options.CountedStripMinedBenefitBoost, 2);
    }

    protected boolean reduceInlinerExploration() {
        return false;
    }

    @Override
    protected boolean omitPriorityInliningTuning() {
        // Tuning is skipped if the superclass already skips it, if the profiling framework is
        // enabled, or if PGO is enabled; any one of the three is enough.
        return super.omitPriorityInliningTuning() || ProfilingOptions.ProfilingEnabled.getValue() || PGOFeature.isPGOEnabled();
    }

    protected boolean isDynamicallyResolvedCall(CompilationResult compilationResult, Call call) {
        // Scans all infopoints for each query. A call at pc offset 64 counts as dynamically
        // resolved only if a GOTCall infopoint also sits at offset 64; infopoints of other kinds
        // at that offset are ignored.
        return compilationResult.getInfopoints().stream()
                        .filter(i -> i instanceof GOTCall)
                        .anyMatch(i -> i.pcOffset == call.pcOffset);
    }
}
