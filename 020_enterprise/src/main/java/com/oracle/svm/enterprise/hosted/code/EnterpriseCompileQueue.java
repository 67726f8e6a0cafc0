/*
 * Adjusts the hosted compile queue's phase suites and per-method compiler options for native-image
 * builds. createRegularSuites drops several loop, GVN, read-elimination and equality phases below
 * maximum optimization level unless their options were given explicitly.
 * afterParseCanonicalization puts object inlining and canonicalization ahead of the base
 * after-parse phases, and modifyRegularSuites adds path-profiling instrumentation and call-edge
 * phases for code layout. getCustomizedOptions layers smaller inliner limits over each method's
 * options when profiling, PGO and maximum optimization are all off. isDynamicallyResolvedCall
 * tells whether a call site coincides with a GOT call infopoint.
 */
package com.oracle.svm.enterprise.hosted.code;

import com.oracle.graal.compiler.enterprise.EnterpriseHighTier;
import com.oracle.graal.compiler.enterprise.EnterpriseLowTier;
import com.oracle.graal.compiler.enterprise.EnterpriseMidTier;
import com.oracle.graal.compiler.enterprise.phases.CountedStripMiningPhase;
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
import com.oracle.svm.core.option.HostedOptionValues;
import com.oracle.svm.enterprise.core.hybrid.HybridSingleton;
import com.oracle.svm.enterprise.hosted.code.layout.CalculateCallEdgeCountPhase;
import com.oracle.svm.enterprise.hosted.code.layout.CalculateCallEdgeInfoPhase;
import com.oracle.svm.enterprise.hosted.code.layout.CallEdgeMap;
import com.oracle.svm.enterprise.hosted.code.layout.CodeSectionLayoutOptimizationFeature;
import com.oracle.svm.enterprise.hosted.hybrid.OrderStringStorePhase;
import com.oracle.svm.enterprise.hosted.objectinlining.ObjectInliningPhase;
import com.oracle.svm.enterprise.hosted.pgo.features.PGOFeature;
import com.oracle.svm.enterprise.hosted.pgo.profiles.PGOProfilesLookup;
import com.oracle.svm.enterprise.hosted.phases.priorityinline.SubstratePriorityInliningPhase;
import com.oracle.svm.enterprise.hosted.profiling.features.ProfilingFeature;
import com.oracle.svm.enterprise.profiling.path.ProfilingPathProfilePhase;
import com.oracle.svm.enterprise.profiling.profiles.ProfilingRuntimeProfile;
import com.oracle.svm.graal.pltgot.GOTCall;
import com.oracle.svm.hosted.FeatureHandler;
import com.oracle.svm.hosted.code.CompileQueue;
import com.oracle.svm.hosted.meta.HostedMethod;
import com.oracle.svm.hosted.meta.HostedUniverse;

import java.util.List;
import java.util.ListIterator;

import jdk.graal.compiler.code.CompilationResult;
import jdk.graal.compiler.core.common.GraalOptions;
import jdk.graal.compiler.debug.DebugContext;
import jdk.graal.compiler.loop.phases.LoopPartialUnrollPhase;
import jdk.graal.compiler.options.OptionKey;
import jdk.graal.compiler.options.OptionValues;
import jdk.graal.compiler.phases.BasePhase;
import jdk.graal.compiler.phases.PhaseSuite;
import jdk.graal.compiler.phases.common.CanonicalizerPhase;
import jdk.graal.compiler.phases.common.LoweringPhase;
import jdk.graal.compiler.phases.tiers.HighTierContext;
import jdk.graal.compiler.phases.tiers.Suites;
import jdk.vm.ci.code.site.Call;

import org.graalvm.collections.EconomicMap;
import org.graalvm.nativeimage.ImageSingletons;

public class EnterpriseCompileQueue extends CompileQueue {
    /**
     * Passes every argument unchanged to CompileQueue and keeps no state of its own.
     */
    public EnterpriseCompileQueue(DebugContext debug, FeatureHandler featureHandler, HostedUniverse hUniverse, RuntimeConfiguration runtimeConfig, Boolean parseOnce, List<Policy> policies) {
        super(debug, featureHandler, hUniverse, runtimeConfig, parseOnce, policies);
    }

    @Override
    protected Suites createRegularSuites() {
        // At maximum optimization level the base suites are returned as they are, with all phases
        // kept.
        var s = super.createRegularSuites();
        if (!SubstrateOptions.isMaximumOptimizationLevel()) {
            // Phases are removed from a copy so the suites returned by the superclass keep their
            // full phase lists.
            s = s.copy();
            var options = HostedOptionValues.singleton();
            var h = s.getHighTier();
            // hasBeenSet tests whether the option was given explicitly, not its value, so giving
            // an option any value keeps its phase in the suite; removeSubTypePhases also removes
            // subclasses of the named phase.
            if (!EnterpriseHighTier.Options.LoopBoundOptimization.hasBeenSet(options)) {
                h.removeSubTypePhases(LoopBoundOptimizationPhase.class);
            }
            // The same EnterprisePartialUnroll option also governs the mid-tier copy of this phase
            // below, so both tiers keep or lose it together.
            if (!EnterprisePartialUnrollPhase.Options.EnterprisePartialUnroll.hasBeenSet(options)) {
                h.removeSubTypePhases(EnterprisePartialUnrollPhase.class);
            }
            if (!EnterpriseHighTier.Options.EnterpriseGVN.hasBeenSet(options)) {
                h.removeSubTypePhases(EnterpriseGVNPhase.class);
            }
            if (!EnterpriseHighTier.Options.EnterpriseReadElimination.hasBeenSet(options)) {
                h.removeSubTypePhases(EnterpriseReadEliminationPhase.class);
            }
            var m = s.getMidTier();
            if (!LoopRotationPhase.Options.LoopRotation.hasBeenSet(options)) {
                m.removeSubTypePhases(LoopRotationPhase.class);
            }
            // This community option governs the standard LoopPartialUnrollPhase, separately from
            // the enterprise partial unroll phase.
            if (!GraalOptions.PartialUnroll.hasBeenSet(options)) {
                m.removeSubTypePhases(LoopPartialUnrollPhase.class);
            }
            if (!EnterpriseMidTier.Options.NonCountedStripMining.hasBeenSet(options)) {
                m.removeSubTypePhases(NonCountedStripMiningPhase.class);
            }
            if (!EnterpriseMidTier.Options.CountedStripMining.hasBeenSet(options)) {
                m.removeSubTypePhases(CountedStripMiningPhase.class);
            }
            if (!EnterprisePartialUnrollPhase.Options.EnterprisePartialUnroll.hasBeenSet(options)) {
                m.removeSubTypePhases(EnterprisePartialUnrollPhase.class);
            }
            if (!EnterpriseMidTier.Options.InfeasiblePathCorrelation.hasBeenSet(options)) {
                m.removeSubTypePhases(InfeasiblePathCorrelationPhase.class);
            }
            if (!LoopVectorizationPhase.Options.LoopVectorization.hasBeenSet(options)) {
                m.removeSubTypePhases(LoopVectorizationPhase.class);
            }
            var l = s.getLowTier();
            // The low tier loses only PropagateEqualityPhase here; its other phases are untouched.
            if (!EnterpriseLowTier.Options.PropagateEquality.hasBeenSet(options)) {
                l.removeSubTypePhases(PropagateEqualityPhase.class);
            }
        }
        return s;
    }

    @Override
    protected PhaseSuite<HighTierContext> afterParseCanonicalization() {
        PhaseSuite<HighTierContext> afterParse = super.afterParseCanonicalization();

        // Each prependPhase inserts at the front, so after both calls ObjectInliningPhase runs
        // first, then the canonicalizer, then the base phases.
        afterParse.prependPhase(CanonicalizerPhase.create());
        afterParse.prependPhase(new ObjectInliningPhase(universe));

        // String store ordering is appended at the very end, after all base after-parse phases,
        // only when hybrid string inlining is in use.
        if(HybridSingleton.useStringInlining()) {
            afterParse.appendPhase(new OrderStringStorePhase());
        }

        return afterParse;
    }

    // Positions the iterator just before the high-tier lowering phase.
    private static ListIterator<BasePhase<? super HighTierContext>> findLoweringIterator(Suites suites) {
        // findPhase leaves the cursor after the lowering phase it found; previous() steps back
        // over it so that add() inserts in front of lowering.
        var ret = suites.getHighTier().findPhase(LoweringPhase.class);
        ret.previous();
        return ret;
    }

    /**
     * Extends the regular suites in place; both additions depend on global options and singletons,
     * not on the method being compiled.
     */
    protected void modifyRegularSuites(Suites suites) {
        // Path profiling instrumentation needs both profiling and path profiling enabled, and is
        // placed before high-tier lowering.
        if (ProfilingFeature.Options.ProfilingEnabled.getValue() && ProfilingPathProfilePhase.ProfilingOptions.ProfilingEnablePathProfiling.getValue()) {
            findLoweringIterator(suites).add(ProfilingRuntimeProfile.instance().data().getPathProfilingInstrumentation().createPhase(HostedOptionValues.singleton()));
        }

        var l = suites.getLowTier();

        // The two layout modes are exclusive here: when PGO layout is in use the call edge count
        // phase is added and name-semantics layout is not checked.
        if (CodeSectionLayoutOptimizationFeature.usesPgoLayout()) {
            // Both call-edge phases are appended after every other low-tier phase and feed the
            // same CallEdgeMap singleton.
            l.appendPhase(new CalculateCallEdgeCountPhase(PGOProfilesLookup.singleton(), ImageSingletons.lookup(CallEdgeMap.class)));
        } else if (CodeSectionLayoutOptimizationFeature.usesNameSemanticsLayout()) {
            l.appendPhase(new CalculateCallEdgeInfoPhase(ImageSingletons.lookup(CallEdgeMap.class)));
        }
    }

    /**
     * Builds an overlay map that holds only inliner options the method's base options do not set;
     * values in the map take precedence over the base.
     */
    @Override
    protected OptionValues getCustomizedOptions(HostedMethod method, DebugContext debug) {
        OptionValues baseOptions = super.getCustomizedOptions(method, debug);
        EconomicMap<OptionKey<?>, Object> m = OptionValues.newOptionMap();

        // The inliner is tweaked only when profiling, PGO and maximum optimization are all off;
        // any one of them leaves the base options unchanged.
        boolean tweakInliner = !(
            ProfilingFeature.Options.ProfilingEnabled.getValue() ||
            PGOFeature.isPGOEnabled() ||
            SubstrateOptions.isMaximumOptimizationLevel()
        );

        if (tweakInliner) {
            // Each key is filled only if not set explicitly, so a given MaximumMethodSize of 300
            // stays at 300 while an unset one becomes 450.
            if (!PriorityInliningPhase.Options.UseExploration.hasBeenSet(baseOptions)) {
                m.put(PriorityInliningPhase.Options.UseExploration, false);
            }
            if (!SubstratePriorityInliningPhase.PriorityInliningOptions.UseIPEA.hasBeenSet(baseOptions)) {
                m.put(SubstratePriorityInliningPhase.PriorityInliningOptions.UseIPEA, false);
            }
            if (!PriorityInliningPhase.Options.MaximumMethodSize.hasBeenSet(baseOptions)) {
                m.put(PriorityInliningPhase.Options.MaximumMethodSize, 450);
            }
            if (!PriorityInliningPhase.Options.TrivialMethodSize.hasBeenSet(baseOptions)) {
                m.put(PriorityInliningPhase.Options.TrivialMethodSize, 100);
            }
            if (!PriorityInliningPhase.Options.MaximumGraphGrowth.hasBeenSet(baseOptions)) {
                m.put(PriorityInliningPhase.Options.MaximumGraphGrowth, 800);
            }
            if (!PriorityInliningPhase.Options.MaximumInliningDepth.hasBeenSet(baseOptions)) {
                m.put(PriorityInliningPhase.Options.MaximumInliningDepth, 40);
            }
            if (!PriorityInliningPhase.Options.InliningRounds.hasBeenSet(baseOptions)) {
                m.put(PriorityInliningPhase.Options.InliningRounds, 1);
            }
        }

        // When tweakInliner is false the map is empty and the result carries the same values as
        // baseOptions.
        return new OptionValues(baseOptions, m);
    }

    /**
     * Scans every infopoint of the result, so the cost grows with their number; a match needs only
     * the same pcOffset as a GOTCall, not the same target.
     */
    protected boolean isDynamicallyResolvedCall(CompilationResult result, Call c) {
        return result.getInfopoints().stream()
            .filter(infopoint -> infopoint instanceof GOTCall)
            .anyMatch(call -> call.pcOffset == c.pcOffset);
    }
}
