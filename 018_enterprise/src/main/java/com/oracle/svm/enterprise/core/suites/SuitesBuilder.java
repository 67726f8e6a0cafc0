/*
 * Builds compiler phase suites from a subclass-supplied SuitesCreator, then splices extra phases
 * into fixed positions. These are a subclass low-tier phase, optional write-barrier elimination
 * and verification, loop unswitching, safepoint hoisting, and loop guard hoisting in place of
 * speculative guard movement. Subclasses supply createSuitesCreator and createLowTierPhase. One
 * canonicalizer instance is shared by every incremental-canonicalizer wrapper added here.
 */
package com.oracle.svm.enterprise.core.suites;

import com.oracle.graal.enterprise.barriers.WriteBarrierEliminationPhase;
import com.oracle.graal.enterprise.barriers.WriteBarrierVerificationPhase;
import com.oracle.graal.enterprise.loop.EnterpriseLoopPolicies;
import com.oracle.graal.enterprise.safepoints.ImplicitSafepointConverterPhase;
import com.oracle.graal.enterprise.safepoints.SafepointHoistingPhase;
import com.oracle.graal.enterprise.tiers.EnterpriseCompilerConfiguration;
import com.oracle.graal.enterprise.tiers.EnterpriseMidTier;
import com.oracle.graal.enterprise.vector.Vectorization;
import com.oracle.graal.phases.preciseinline.priorityinline.PriorityInlineOptions;
import com.oracle.svm.core.SubstrateOptions;
import com.oracle.svm.enterprise.core.guards.LoopGuardHoistingPhase;

import java.util.ListIterator;

import jdk.graal.compiler.core.common.GraalOptions;
import jdk.graal.compiler.loop.phases.LoopUnswitchingPhase;
import jdk.graal.compiler.loop.phases.SpeculativeGuardMovementPhase;
import jdk.graal.compiler.options.OptionValues;
import jdk.graal.compiler.phases.BasePhase;
import jdk.graal.compiler.phases.common.CanonicalizerPhase;
import jdk.graal.compiler.phases.common.DeadCodeEliminationPhase;
import jdk.graal.compiler.phases.common.FloatingReadPhase;
import jdk.graal.compiler.phases.common.IncrementalCanonicalizerPhase;
import jdk.graal.compiler.phases.common.WriteBarrierAdditionPhase;
import jdk.graal.compiler.phases.tiers.CompilerConfiguration;
import jdk.graal.compiler.phases.tiers.LowTierContext;
import jdk.graal.compiler.phases.tiers.MidTierContext;
import jdk.graal.compiler.phases.tiers.Suites;
import jdk.graal.compiler.phases.tiers.SuitesCreator;

public abstract class SuitesBuilder {
    public static CompilerConfiguration createCompilerConfiguration() {
        return new EnterpriseCompilerConfiguration();
    }

    /**
     * policy is used only by the loop guard hoisting phase. The unmodified options, not the
     * reduced ones, decide which extra phases are added.
     */
    public Suites createSuites(OptionValues options, LoopGuardHoistingPhase.LoopDuplicationPolicy policy) {
        /*
         * The base suites are created with priority inlining and vectorization deoptimizations
         * disabled.
         */
        OptionValues optionsWithoutDeoptimization = new OptionValues(options, PriorityInlineOptions.HotCompilationOptions.UsePriorityInlining, false, Vectorization.Options.VectorizeDeopts, false);

        Suites suites = createSuitesCreator().createSuites(optionsWithoutDeoptimization);
        CanonicalizerPhase canonicalizer = CanonicalizerPhase.create();

        /*
         * The subclass-provided low tier phase runs right before dead code elimination.
         */
        ListIterator<BasePhase<? super LowTierContext>> position = suites.getLowTier().findPhase(DeadCodeEliminationPhase.class);
        position.previous();
        BasePhase<LowTierContext> phase = createLowTierPhase();
        position.add(phase);

        /*
         * With the serial GC and remembered sets, write barriers are optimized and verified after
         * they have been added.
         */
        if (SubstrateOptions.UseSerialGC.getValue() && SubstrateOptions.useRememberedSet()) {
            // The cursor sits after WriteBarrierAdditionPhase, and successive adds keep their
            // order, so elimination runs right after addition and verification after elimination.
            // The iterator is used directly, so the mid tier must contain
            // WriteBarrierAdditionPhase whenever this branch is taken.
            ListIterator<BasePhase<? super MidTierContext>> wbPos = suites.getMidTier().findPhase(WriteBarrierAdditionPhase.class);
            if (EnterpriseMidTier.Options.OptWriteBarrierElimination.getValue(options)) {
                wbPos.add(new WriteBarrierEliminationPhase());
            }

            if (GraalOptions.VerifyPhases.getValue(options)) {
                wbPos.add(new WriteBarrierVerificationPhase());
            }
        }

        if (GraalOptions.LoopUnswitch.getValue(options)) {
            /*
             * Loop unswitching runs after the floating read phase, using the mid tier's loop
             * policies.
             */
            ListIterator<BasePhase<? super MidTierContext>> unswitchpos = suites.getMidTier().findPhase(FloatingReadPhase.class, true);
            if (unswitchpos != null) {
                // The cast requires the mid tier to be an EnterpriseMidTier so that its loop
                // policies can be created from the original options.
                EnterpriseLoopPolicies policySafe = ((EnterpriseMidTier) suites.getMidTier()).createLoopPolicies(options);
                // The wrapper canonicalizes the nodes that unswitching changes, using the shared
                // canonicalizer.
                unswitchpos.add(new IncrementalCanonicalizerPhase<>(canonicalizer, new LoopUnswitchingPhase(policySafe)));
            }
        }
        // Safepoint hoisting is added regardless of options, directly after
        // ImplicitSafepointConverterPhase, and is skipped only when that phase is absent.
        ListIterator<BasePhase<? super MidTierContext>> safepointHoistPos = suites.getMidTier().findPhase(ImplicitSafepointConverterPhase.class, true);
        if (safepointHoistPos != null) {
            safepointHoistPos.add(new SafepointHoistingPhase());
        }

        if (LoopGuardHoistingPhase.GuardHoistingOptions.GuardHoistingLoopDuplication.getValue(options)) {
            /*
             * Loop guard hoisting replaces the speculative guard movement phase.
             */
            ListIterator<BasePhase<? super MidTierContext>> guardHoistPos = suites.getMidTier().findPhase(SpeculativeGuardMovementPhase.class, true);
            guardHoistPos.remove();
            guardHoistPos.add(new IncrementalCanonicalizerPhase<>(canonicalizer, new LoopGuardHoistingPhase(policy)));
        }

        return suites;
    }

    /**
     * Supplies the creator of the base suites that createSuites then edits.
     */
    public abstract SuitesCreator createSuitesCreator();

    /**
     * Supplies the low-tier phase that createSuites inserts just before dead code elimination. It
     * is called once per createSuites call.
     */
    public abstract BasePhase<LowTierContext> createLowTierPhase();
}
