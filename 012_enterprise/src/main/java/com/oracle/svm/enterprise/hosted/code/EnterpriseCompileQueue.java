/*
 * Extends the hosted compile queue with enterprise tuning of the compiler suites and of per-method
 * options. Below the maximum optimization level, createRegularSuites copies the base suites and
 * strips a set of optional loop, value-numbering, read-elimination, vectorization and equality
 * phases whose options the user did not set. At that level getCustomizedOptions also lays fixed
 * inlining option values over each method's options, and at every level it adds one partial-unroll
 * value. afterParseCanonicalization and modifyRegularSuites change the phase lists themselves,
 * adding a leading canonicalization, hybrid string-store ordering, the enterprise safepoint
 * insertion and call-edge profiling. isDynamicallyResolvedCall tells whether a call site was
 * emitted as a GOT call, matched by pc offset.
 */
package com.oracle.svm.enterprise.hosted.code;

import com.oracle.graal.compiler.enterprise.EnterpriseHighTier;
import com.oracle.graal.compiler.enterprise.EnterpriseLowTier;
import com.oracle.graal.compiler.enterprise.EnterpriseMidTier;
import com.oracle.graal.compiler.enterprise.phases.EnterpriseGVNPhase;
import com.oracle.graal.compiler.enterprise.phases.EnterprisePartialUnrollPhase;
import com.oracle.graal.compiler.enterprise.phases.InfeasiblePathCorrelationPhase;
import com.oracle.graal.compiler.enterprise.phases.LoopBoundOptimizationPhase;
import com.oracle.graal.compiler.enterprise.phases.LoopRotationPhase;
import com.oracle.graal.compiler.enterprise.phases.NonCountedStripMiningPhase;
import com.oracle.graal.compiler.enterprise.phases.PropagateEqualityPhase;
import com.oracle.graal.phases.preciseinline.priorityinline.PriorityInliningPhase;
import com.oracle.graal.vector.phases.LoopVectorizationPhase;
import com.oracle.graal.virtual.enterprise.EnterpriseReadEliminationPhase;
import com.oracle.svm.core.SubstrateOptions;
import com.oracle.svm.core.graal.meta.RuntimeConfiguration;
import com.oracle.svm.core.graal.phases.SubstrateSafepointInsertionPhase;
import com.oracle.svm.core.option.HostedOptionValues;
import com.oracle.svm.enterprise.core.hybrid.HybridSupport;
import com.oracle.svm.enterprise.hosted.code.layout.CalculateCallEdgeCountPhase;
import com.oracle.svm.enterprise.hosted.code.layout.CalculateCallEdgeInfoPhase;
import com.oracle.svm.enterprise.hosted.code.layout.CallEdgeOptions;
import com.oracle.svm.enterprise.hosted.code.layout.CallEdgeProfiles;
import com.oracle.svm.enterprise.hosted.hybrid.OrderStringStorePhase;
import com.oracle.svm.enterprise.hosted.pgo.features.PGOFeature;
import com.oracle.svm.enterprise.hosted.pgo.profiles.PGOProfilesLookup;
import com.oracle.svm.enterprise.hosted.phases.SubstrateEnterpriseSafepointInsertionPhase;
import com.oracle.svm.enterprise.hosted.phases.priorityinline.SubstratePriorityInliningPhase;
import com.oracle.svm.enterprise.hosted.profilingframework.PgoInstrumentationFeature;
import com.oracle.svm.graal.pltgot.GOTCall;
import com.oracle.svm.hosted.FeatureHandler;
import com.oracle.svm.hosted.code.CompileQueue;
import com.oracle.svm.hosted.meta.HostedMethod;
import com.oracle.svm.hosted.meta.HostedUniverse;

import java.util.List;

import jdk.graal.compiler.code.CompilationResult;
import jdk.graal.compiler.core.common.GraalOptions;
import jdk.graal.compiler.debug.DebugContext;
import jdk.graal.compiler.loop.phases.LoopPartialUnrollPhase;
import jdk.graal.compiler.options.OptionKey;
import jdk.graal.compiler.options.OptionValues;
import jdk.graal.compiler.phases.PhaseSuite;
import jdk.graal.compiler.phases.common.CanonicalizerPhase;
import jdk.graal.compiler.phases.tiers.HighTierContext;
import jdk.graal.compiler.phases.tiers.Suites;
import jdk.vm.ci.code.site.Call;

import org.graalvm.collections.EconomicMap;
import org.graalvm.nativeimage.ImageSingletons;

public class EnterpriseCompileQueue extends CompileQueue {

    public EnterpriseCompileQueue(DebugContext debug, FeatureHandler featureHandler, HostedUniverse universe, RuntimeConfiguration runtimeConfig,
                    Boolean deoptimizeAll, List<CompileQueue.Policy> policies) {
        super(debug, featureHandler, universe, runtimeConfig, deoptimizeAll, policies);
    }

    @Override
    protected Suites createRegularSuites() {
        // Starts from the base suites; at the maximum optimization level they are returned
        // unchanged, with every enterprise phase kept.
        Suites suites = super.createRegularSuites();

        if (!SubstrateOptions.isMaximumOptimizationLevel()) {
            // Works on a copy, so removing phases below leaves the suites held by the base class
            // untouched.
            suites = suites.copy();
            OptionValues options = HostedOptionValues.singleton();
            // hasBeenSet reports only an explicit setting, so a phase stays whenever its
            // controlling option was given by the user, whatever value it was given.
            var h = suites.getHighTier();
            /*
             * Remove these optimizations unless their options were explicitly set by the user.
             */
            if (!EnterpriseHighTier.a.Z.hasBeenSet(options)) {
                h.removeSubTypePhases(LoopBoundOptimizationPhase.class);
            }
            // The same option guards EnterprisePartialUnrollPhase here and again in the mid tier,
            // so setting it keeps the phase in both tiers and leaving it unset drops it from both.
            if (!EnterprisePartialUnrollPhase.b.dL.hasBeenSet(options)) {
                h.removeSubTypePhases(EnterprisePartialUnrollPhase.class);
            }
            if (!EnterpriseHighTier.a.ab.hasBeenSet(options)) {
                h.removeSubTypePhases(EnterpriseGVNPhase.class);
            }
            if (!EnterpriseHighTier.a.X.hasBeenSet(options)) {
                h.removeSubTypePhases(EnterpriseReadEliminationPhase.class);
            }

            var m = suites.getMidTier();
            if (!LoopRotationPhase.b.gd.hasBeenSet(options)) {
                m.removeSubTypePhases(LoopRotationPhase.class);
            }
            // The standard LoopPartialUnrollPhase is dropped as well unless
            // GraalOptions.PartialUnroll was set explicitly, so with neither option given no
            // partial unrolling variant runs below maximum level.
            if (!GraalOptions.PartialUnroll.hasBeenSet(options)) {
                m.removeSubTypePhases(LoopPartialUnrollPhase.class);
            }
            if (!EnterpriseMidTier.a.aS.hasBeenSet(options)) {
                m.removeSubTypePhases(NonCountedStripMiningPhase.class);
            }
            if (!EnterprisePartialUnrollPhase.b.dL.hasBeenSet(options)) {
                m.removeSubTypePhases(EnterprisePartialUnrollPhase.class);
            }
            if (!EnterpriseMidTier.a.aU.hasBeenSet(options)) {
                m.removeSubTypePhases(InfeasiblePathCorrelationPhase.class);
            }
            if (!LoopVectorizationPhase.d.Ch.hasBeenSet(options)) {
                m.removeSubTypePhases(LoopVectorizationPhase.class);
            }

            // Only one low-tier phase is optional: PropagateEqualityPhase, kept only when its
            // option was set.
            var l = suites.getLowTier();
            if (!EnterpriseLowTier.a.av.hasBeenSet(options)) {
                l.removeSubTypePhases(PropagateEqualityPhase.class);
            }
        }

        return suites;
    }

    @Override
    protected PhaseSuite<HighTierContext> afterParseCanonicalization() {
        PhaseSuite<HighTierContext> basePhase = super.afterParseCanonicalization();
        // Prepending puts a canonicalization ahead of every phase the base suite supplies, while
        // OrderStringStorePhase is appended and so runs after all of them; it is added only when
        // hybrid string inlining is in use.
        basePhase.prependPhase(CanonicalizerPhase.create());
        if (HybridSupport.useStringInlining()) {
            basePhase.appendPhase(new OrderStringStorePhase());
        }
        return basePhase;
    }

    protected void modifyRegularSuites(Suites suites) {
        var allMidTiers = suites.getMidTier();
        var safepointPhase = allMidTiers.findPhase(SubstrateSafepointInsertionPhase.class);
        // findPhase yields an iterator positioned on the matched phase, so set swaps the substrate
        // safepoint insertion for the enterprise one in place and keeps its position in the mid
        // tier.
        safepointPhase.set(new SubstrateEnterpriseSafepointInsertionPhase());

        var lowTierSuite = suites.getLowTier();
        // The two call-edge phases exclude each other: when edge counts are requested, the count
        // phase, which also reads PGO profiles, is appended and the info phase is not, even if
        // call-edge info is enabled too.
        if (CallEdgeOptions.calculateCallEdgeCounts()) {
            lowTierSuite.appendPhase(new CalculateCallEdgeCountPhase(PGOProfilesLookup.singleton(), ImageSingletons.lookup(CallEdgeProfiles.class)));
        } else if (CallEdgeOptions.calculateCallEdgeInfo()) {
            lowTierSuite.appendPhase(new CalculateCallEdgeInfoPhase(ImageSingletons.lookup(CallEdgeProfiles.class)));
        }
    }

    @Override
    protected OptionValues getCustomizedOptions(HostedMethod method, DebugContext debug) {
        OptionValues options = super.getCustomizedOptions(method, debug);
        // Collects per-method overrides; it starts empty, so when the first branch applies the
        // result differs from the base options only by the partial-unroll entry added at the end.
        EconomicMap<OptionKey<?>, Object> newMap = OptionValues.newOptionMap();

        // With profiling instrumentation, PGO or the maximum optimization level, the inlining
        // options keep whatever values the base options hold.
        if (PgoInstrumentationFeature.ProfilingOptions.ProfilingEnabled.getValue() || PGOFeature.isPGOEnabled() || SubstrateOptions.isMaximumOptimizationLevel()) {
            /*
             * Use the default inlining parameters.
             */
        } else {
            // Otherwise each of these inlining options that the user did not set explicitly gets a
            // fixed value; a user-given value is never replaced, because only unset keys are put
            // into the map.
            if (!PriorityInliningPhase.b.wN.hasBeenSet(options)) {
                newMap.put(PriorityInliningPhase.b.wN, false);
            }
            if (!SubstratePriorityInliningPhase.Options.UseIPEA.hasBeenSet(options)) {
                newMap.put(SubstratePriorityInliningPhase.Options.UseIPEA, false);
            }
            if (!PriorityInliningPhase.b.wD.hasBeenSet(options)) {
                newMap.put(PriorityInliningPhase.b.wD, 450);
            }
            if (!PriorityInliningPhase.b.wE.hasBeenSet(options)) {
                newMap.put(PriorityInliningPhase.b.wE, 100);
            }
            if (!PriorityInliningPhase.b.wA.hasBeenSet(options)) {
                newMap.put(PriorityInliningPhase.b.wA, 800);
            }
            if (!PriorityInliningPhase.b.wB.hasBeenSet(options)) {
                newMap.put(PriorityInliningPhase.b.wB, 40);
            }

            if (!PriorityInliningPhase.b.wo.hasBeenSet(options)) {
                newMap.put(PriorityInliningPhase.b.wo, 1);
            }
        }

        // This entry is put unconditionally, so the value 2 applies to every method even when the
        // user set that option; entries of newMap replace the matching ones of the base options in
        // the returned OptionValues.
        newMap.put(EnterprisePartialUnrollPhase.b.eg, 2);
        return new OptionValues(options, newMap);
    }

    /**
     * Scans all infopoints of the compilation for a GOTCall whose pc offset equals the call's
     * offset; it returns false when none matches, and each query costs a pass over the whole
     * infopoint list.
     */
    protected boolean isDynamicallyResolvedCall(CompilationResult compilationResult, Call call) {
        return compilationResult.getInfopoints().stream().filter(i -> i instanceof GOTCall).anyMatch(c -> c.pcOffset == call.pcOffset);
    }
}
