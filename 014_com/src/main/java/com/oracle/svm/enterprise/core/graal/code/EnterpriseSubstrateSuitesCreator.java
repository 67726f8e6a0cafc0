/*
 * Builds enterprise compiler suites for Substrate. It derives options with priority inlining and
 * deopt vectorization turned off, then asks the subclass's SuitesCreator for base suites on the
 * target architecture. After that it patches the mid and low tiers: a canonicalizer after
 * lowering, serial write barrier phases, loop unswitching, and, for hosted builds, guard hoisting
 * in place of speculative guard movement. One canonicalizer instance is shared by every phase
 * inserted here.
 */
package com.oracle.svm.enterprise.core.graal.code;

import com.oracle.graal.compiler.enterprise.EnterpriseCompilerConfiguration;
import com.oracle.graal.compiler.enterprise.EnterpriseMidTier;
import com.oracle.graal.compiler.enterprise.phases.SerialWriteBarrierEliminationPhase;
import com.oracle.graal.compiler.enterprise.phases.SerialWriteBarrierVerificationPhase;
import com.oracle.graal.guards.optimistic.memory.OptimisticAliasingAnalysisPhase;
import com.oracle.graal.phases.preciseinline.priorityinline.PriorityInliningPhase;
import com.oracle.graal.vector.phases.LoopVectorizationPhase;
import com.oracle.svm.core.SubstrateOptions;
import com.oracle.svm.core.SubstrateTarget;
import com.oracle.svm.core.genscavenge.SerialGCOptions;
import com.oracle.svm.enterprise.core.graal.GuardHoistingLoopDuplicationPhase;
import com.oracle.svm.enterprise.core.graal.HostedOptimisticAliasingAnalysis;

import java.util.ListIterator;

import jdk.graal.compiler.core.common.GraalOptions;
import jdk.graal.compiler.loop.phases.LoopUnswitchingPhase;
import jdk.graal.compiler.loop.phases.SpeculativeGuardMovementPhase;
import jdk.graal.compiler.nodes.loop.LoopPolicies;
import jdk.graal.compiler.options.OptionValues;
import jdk.graal.compiler.phases.BasePhase;
import jdk.graal.compiler.phases.common.CanonicalizerPhase;
import jdk.graal.compiler.phases.common.ConditionalEliminationPhase;
import jdk.graal.compiler.phases.common.FloatingReadPhase;
import jdk.graal.compiler.phases.common.LoweringPhase;
import jdk.graal.compiler.phases.common.WriteBarrierAdditionPhase;
import jdk.graal.compiler.phases.tiers.CompilerConfiguration;
import jdk.graal.compiler.phases.tiers.LowTierContext;
import jdk.graal.compiler.phases.tiers.MidTierContext;
import jdk.graal.compiler.phases.tiers.Suites;
import jdk.graal.compiler.phases.tiers.SuitesCreator;

public abstract class EnterpriseSubstrateSuitesCreator {

    public static CompilerConfiguration getCompilerConfiguration() {
        return new EnterpriseCompilerConfiguration();
    }

    public abstract SuitesCreator getSuitesCreator();

    @SuppressWarnings({"rawtypes", "unchecked"})
    public Suites createSuites(OptionValues options, GuardHoistingLoopDuplicationPhase.Policies policies, boolean hosted) {
        // Only suite creation sees these overrides; every later option check reads the caller's
        // original options.
        var newOptions = new OptionValues(options, PriorityInliningPhase.Options.UsePriorityInlining, false, LoopVectorizationPhase.Options.VectorizeDeopts, false);
        Suites suites = getSuitesCreator().createSuites(newOptions, SubstrateTarget.getArchitecture());

        CanonicalizerPhase canonicalizer = CanonicalizerPhase.create();

        ListIterator<BasePhase<? super MidTierContext>> midTierPosition = suites.getMidTier().findPhase(LoweringPhase.class, true);
        // add places the canonicalizer directly after the lowering phase that was found.
        midTierPosition.add(canonicalizer);

        ListIterator<BasePhase<? super LowTierContext>> lowTierPosition = suites.getLowTier().findPhase(LoweringPhase.class, true);
        lowTierPosition.add(canonicalizer);

        // Runs only for the serial GC with a remembered set, where the write barrier phases apply.
        if (SubstrateOptions.useSerialGC() && SerialGCOptions.useRememberedSet()) {
            ListIterator<BasePhase<? super MidTierContext>> iterator = suites.getMidTier().findPhase(WriteBarrierAdditionPhase.class);
            if (EnterpriseMidTier.Options.OptWriteBarrierElimination.getValue(options)) {
                // Each ListIterator.add moves the cursor past the inserted phase, so when both are
                // enabled the order is write barrier addition, elimination, then verification.
                iterator.add(new SerialWriteBarrierEliminationPhase());
            }
            if (GraalOptions.VerifyPhases.getValue(options)) {
                iterator.add(new SerialWriteBarrierVerificationPhase());
            }
        }

        if (GraalOptions.LoopUnswitch.getValue(options)) {
            var iterator = suites.getMidTier().findPhase(FloatingReadPhase.class, true);
            // If there is no floating read phase, unswitching is simply skipped.
            if (iterator != null) {

                // The cast requires that the mid tier built by getSuitesCreator is an
                // EnterpriseMidTier.
                LoopPolicies loopPolicies = ((EnterpriseMidTier) suites.getMidTier()).createLoopPolicies(options);
                LoopUnswitchingPhase unswitchingPhase = new LoopUnswitchingPhase(loopPolicies, canonicalizer);
                iterator.add(unswitchingPhase);
            }
        }

        if (hosted && GuardHoistingLoopDuplicationPhase.Options.GuardHoistingLoopDuplication.getValue(options)) {
            /* Replace speculative guard movement with guard hoisting through loop duplication. */
            ListIterator<BasePhase<? super MidTierContext>> iterator = suites.getMidTier().findPhase(SpeculativeGuardMovementPhase.class, true);
            // remove drops the speculative guard movement phase that findPhase just returned, so
            // the next add fills its slot.
            iterator.remove();
            ((ListIterator) iterator).add(new GuardHoistingLoopDuplicationPhase(policies, canonicalizer));
            // Conditional elimination follows guard hoisting because each add advances the cursor.
            iterator.add(new ConditionalEliminationPhase(canonicalizer, false));
            // Every optimistic aliasing analysis phase in the mid tier becomes the hosted variant,
            // which uses the shared canonicalizer.
            suites.getMidTier().replaceAllPhases(OptimisticAliasingAnalysisPhase.class, () -> new HostedOptimisticAliasingAnalysis(canonicalizer));
        }

        return suites;
    }

}
