/*
 * Adjusts how the hosted compile queue builds compiler phase suites and per-method option values,
 * on top of the base CompileQueue behaviour. Unless the maximum optimization level is on, the
 * regular suites are stripped of several loop, value-numbering, read-elimination, vectorization
 * and equality phases whose options were not set explicitly. modifyRegularSuites swaps in an
 * enterprise safepoint insertion phase and may add a call-edge phase for code-section layout. The
 * parse-time suite gains a leading canonicalization. Each method's options get fixed inlining
 * values overlaid. Call sites are classed as dynamically resolved by matching them to GOT-call
 * infopoints by code offset.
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
import com.oracle.svm.enterprise.core.hybrid.HybridState;
import com.oracle.svm.enterprise.hosted.code.layout.CalculateCallEdgeCountPhase;
import com.oracle.svm.enterprise.hosted.code.layout.CalculateCallEdgeInfoPhase;
import com.oracle.svm.enterprise.hosted.code.layout.CodeSectionLayoutOptimizationFeature;
import com.oracle.svm.enterprise.hosted.code.layout.ProfileEdgeRegistry;
import com.oracle.svm.enterprise.hosted.hybrid.OrderStringStorePhase;
import com.oracle.svm.enterprise.hosted.pgo.features.PGOFeature;
import com.oracle.svm.enterprise.hosted.pgo.profiles.PGOProfilesLookup;
import com.oracle.svm.enterprise.hosted.phases.SubstrateEnterpriseSafepointInsertionPhase;
import com.oracle.svm.enterprise.hosted.phases.priorityinline.SubstratePriorityInliningPhase;
import com.oracle.svm.enterprise.hosted.profilingframework.ProfilingFrameworkOptions;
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
import jdk.graal.compiler.phases.tiers.LowTierContext;
import jdk.graal.compiler.phases.tiers.MidTierContext;
import jdk.graal.compiler.phases.tiers.Suites;
import jdk.vm.ci.code.site.Call;

import org.graalvm.collections.EconomicMap;
import org.graalvm.nativeimage.ImageSingletons;

/**
 * Compile queue that edits suites and options inherited from CompileQueue rather than building
 * them itself; each override starts from the superclass result.
 */
public class EnterpriseCompileQueue extends CompileQueue {

    public EnterpriseCompileQueue(DebugContext debug, FeatureHandler featureHandler, HostedUniverse hUniverse, RuntimeConfiguration runtimeConfig, Boolean deoptimizeAll, List<Policy> policies) {
        super(debug, featureHandler, hUniverse, runtimeConfig, deoptimizeAll, policies);
    }

    @Override
    protected Suites createRegularSuites() {
        // Starts from the superclass suites, so at the maximum optimization level they are
        // returned unchanged.
        Suites suites = super.createRegularSuites();

        /* Disable some advanced optimizations if they are not explicitly enabled. */
        if (!SubstrateOptions.isMaximumOptimizationLevel()) {
            // Works on a copy so the phase removals below apply only to the suites this method
            // returns.
            suites = suites.copy();
            OptionValues options = HostedOptionValues.singleton();
            PhaseSuite<HighTierContext> highTier = suites.getHighTier();
            // hasBeenSet is true only when the option was given explicitly, so a phase survives
            // here only if the user opted into it, whatever the option's default is.
            if (!EnterpriseHighTier.a.Z.hasBeenSet(options)) {
                highTier.removeSubTypePhases(LoopBoundOptimizationPhase.class);
            }
            // The same option gates EnterprisePartialUnrollPhase in both the high tier here and
            // the mid tier below, so one explicit setting keeps it in both tiers.
            if (!EnterprisePartialUnrollPhase.b.dL.hasBeenSet(options)) {
                highTier.removeSubTypePhases(EnterprisePartialUnrollPhase.class);
            }

            if (!EnterpriseHighTier.a.ab.hasBeenSet(options)) {
                highTier.removeSubTypePhases(EnterpriseGVNPhase.class);
            }
            if (!EnterpriseHighTier.a.X.hasBeenSet(options)) {
                highTier.removeSubTypePhases(EnterpriseReadEliminationPhase.class);
            }

            PhaseSuite<MidTierContext> midTier = suites.getMidTier();
            if (!LoopRotationPhase.b.ge.hasBeenSet(options)) {
                midTier.removeSubTypePhases(LoopRotationPhase.class);
            }
            // Uses the general PartialUnroll flag to decide whether the standard loop partial
            // unroll phase stays in the mid tier.
            if (!GraalOptions.PartialUnroll.hasBeenSet(options)) {
                midTier.removeSubTypePhases(LoopPartialUnrollPhase.class);
            }

            if (!EnterpriseMidTier.a.aS.hasBeenSet(options)) {
                midTier.removeSubTypePhases(NonCountedStripMiningPhase.class);
            }
            if (!EnterprisePartialUnrollPhase.b.dL.hasBeenSet(options)) {
                midTier.removeSubTypePhases(EnterprisePartialUnrollPhase.class);
            }
            if (!EnterpriseMidTier.a.aU.hasBeenSet(options)) {
                midTier.removeSubTypePhases(InfeasiblePathCorrelationPhase.class);
            }

            // Loop vectorization is dropped unless its option was set, like the other mid-tier
            // phases.
            if (!LoopVectorizationPhase.d.Cj.hasBeenSet(options)) {
                midTier.removeSubTypePhases(LoopVectorizationPhase.class);
            }

            PhaseSuite<LowTierContext> lowTier = suites.getLowTier();
            // The low tier only loses PropagateEqualityPhase; its other phases are left as they
            // are.
            if (!EnterpriseLowTier.a.av.hasBeenSet(options)) {
                lowTier.removeSubTypePhases(PropagateEqualityPhase.class);
            }
        }

        return suites;
    }

    @Override
    protected PhaseSuite<HighTierContext> afterParseCanonicalization() {
        PhaseSuite<HighTierContext> phaseSuite = super.afterParseCanonicalization();
        // Prepended so this canonicalization runs before every phase the superclass suite already
        // holds.
        phaseSuite.prependPhase(CanonicalizerPhase.create());
        // OrderStringStorePhase is appended last, after all other after-parse phases, and only
        // when string inlining is in use.
        if (HybridState.useStringInlining()) {
            phaseSuite.appendPhase(new OrderStringStorePhase());
        }
        return phaseSuite;
    }

    protected void modifyRegularSuites(Suites regularSuites) {
        // findPhase locates the stock safepoint insertion phase in the mid tier, and set replaces
        // it in place, keeping its position in the phase order.
        regularSuites.getMidTier().findPhase(SubstrateSafepointInsertionPhase.class).set(new SubstrateEnterpriseSafepointInsertionPhase());
        PhaseSuite<LowTierContext> lowTier = regularSuites.getLowTier();
        // A PGO-based layout takes precedence; with neither layout mode on, no call-edge phase is
        // added. Both phases record into the ProfileEdgeRegistry singleton.
        if (CodeSectionLayoutOptimizationFeature.usesPgoLayout()) {
            // Appended so it runs after every existing low-tier phase, and fed with the PGO
            // profile lookup alongside the edge registry.
            lowTier.appendPhase(new CalculateCallEdgeCountPhase(PGOProfilesLookup.singleton(), ImageSingletons.lookup(ProfileEdgeRegistry.class)));
        } else if (CodeSectionLayoutOptimizationFeature.usesNameSemanticsLayout()) {
            lowTier.appendPhase(new CalculateCallEdgeInfoPhase(ImageSingletons.lookup(ProfileEdgeRegistry.class)));
        }
    }

    @Override
    protected OptionValues getCustomizedOptions(HostedMethod method, DebugContext debug) {
        // The superclass result is the base; values collected below overlay it without modifying
        // it.
        OptionValues customizedOptions = super.getCustomizedOptions(method, debug);

        /* Apply some option customization. */
        EconomicMap<OptionKey<?>, Object> values = OptionValues.newOptionMap();
        // The fixed values below apply only when profiling, PGO and maximum optimization are all
        // off.
        if (!ProfilingFrameworkOptions.ProfilingOptionValues.ProfilingEnabled.getValue() && !PGOFeature.isPGOEnabled() && !SubstrateOptions.isMaximumOptimizationLevel()) {
            /*
             * Without profiling, PGO or maximum optimization, use fixed inlining parameters unless
             * they were set explicitly.
             */
            if (!PriorityInliningPhase.b.wP.hasBeenSet(customizedOptions)) {
                // Each inlining option is overwritten only if not already set for this method, so
                // explicit settings such as wF still win over the fixed value of 450.
                values.put(PriorityInliningPhase.b.wP, false);
            }
            if (!SubstratePriorityInliningPhase.Options.UseIPEA.hasBeenSet(customizedOptions)) {
                values.put(SubstratePriorityInliningPhase.Options.UseIPEA, false);
            }
            if (!PriorityInliningPhase.b.wF.hasBeenSet(customizedOptions)) {
                values.put(PriorityInliningPhase.b.wF, 450);
            }
            if (!PriorityInliningPhase.b.wG.hasBeenSet(customizedOptions)) {
                values.put(PriorityInliningPhase.b.wG, 100);
            }
            if (!PriorityInliningPhase.b.wC.hasBeenSet(customizedOptions)) {
                values.put(PriorityInliningPhase.b.wC, 800);
            }
            if (!PriorityInliningPhase.b.wD.hasBeenSet(customizedOptions)) {
                values.put(PriorityInliningPhase.b.wD, 40);
            }
            if (!PriorityInliningPhase.b.wq.hasBeenSet(customizedOptions)) {
                values.put(PriorityInliningPhase.b.wq, 1);
            }
        }

        // Put unconditionally, so this value replaces whatever eg held in the base options for
        // every method.
        values.put(EnterprisePartialUnrollPhase.b.eg, 2);

        // The new OptionValues layers the map over the base options; with no fixed inlining
        // values, the map still holds the eg entry.
        customizedOptions = new OptionValues(customizedOptions, values);
        return customizedOptions;
    }

    /**
     * Scans the result's infopoints for a GOTCall whose pcOffset equals the call's. For example, a
     * call at offset 64 with a GOTCall infopoint at 64 yields true, while an empty infopoint list
     * or one with only other kinds yields false.
     */
    protected boolean isDynamicallyResolvedCall(CompilationResult compilationResult, Call targetCall) {
        return compilationResult.getInfopoints().stream()
                        .filter(infopoint -> infopoint instanceof GOTCall)
                        .anyMatch(infopoint -> infopoint.pcOffset == targetCall.pcOffset);
    }
}
