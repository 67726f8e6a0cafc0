/*
 * Builds the compiler suites from a SuitesCreator supplied by a subclass, then edits the phase
 * lists in place. It adds canonicalization after both lowering phases and puts the subclass's
 * low-tier phase before dead code elimination. Depending on runtime options, it also adds
 * serial-GC write-barrier phases, loop unswitching, guard-hoisting loop duplication or constant
 * blinding. Each insertion relies on the cursor that findPhase leaves next to the found phase, so
 * the order of add calls sets the order of phases.
 */
package com.oracle.svm.enterprise.core.graal.code;

import com.oracle.graal.compiler.enterprise.EnterpriseCompilerConfiguration;
import com.oracle.graal.compiler.enterprise.EnterpriseMidTier;
import com.oracle.graal.compiler.enterprise.loop.EnterpriseLoopContext;
import com.oracle.graal.compiler.enterprise.phases.SerialWriteBarrierEliminationPhase;
import com.oracle.graal.compiler.enterprise.phases.SerialWriteBarrierVerificationPhase;
import com.oracle.graal.compiler.enterprise.phases.constantblinding.ConstantBlindingPhase;
import com.oracle.graal.compiler.enterprise.phases.constantblinding.ConstantPreBlindingPhase;
import com.oracle.graal.phases.preciseinline.priorityinline.PriorityInliningPhase;
import com.oracle.graal.vector.phases.LoopVectorizationPhase;
import com.oracle.svm.core.SubstrateOptions;
import com.oracle.svm.core.config.ConfigurationValues;
import com.oracle.svm.enterprise.core.graal.GuardHoistingLoopDuplicationPhase;

import java.util.ListIterator;

import jdk.graal.compiler.core.common.GraalOptions;
import jdk.graal.compiler.loop.phases.LoopUnswitchingPhase;
import jdk.graal.compiler.loop.phases.SpeculativeGuardMovementPhase;
import jdk.graal.compiler.options.OptionValues;
import jdk.graal.compiler.phases.BasePhase;
import jdk.graal.compiler.phases.PhaseSuite;
import jdk.graal.compiler.phases.common.CanonicalizerPhase;
import jdk.graal.compiler.phases.common.ConditionalEliminationPhase;
import jdk.graal.compiler.phases.common.DeadCodeEliminationPhase;
import jdk.graal.compiler.phases.common.FloatingReadPhase;
import jdk.graal.compiler.phases.common.LoweringPhase;
import jdk.graal.compiler.phases.common.WriteBarrierAdditionPhase;
import jdk.graal.compiler.phases.schedule.SchedulePhase;
import jdk.graal.compiler.phases.tiers.CompilerConfiguration;
import jdk.graal.compiler.phases.tiers.LowTierContext;
import jdk.graal.compiler.phases.tiers.MidTierContext;
import jdk.graal.compiler.phases.tiers.Suites;
import jdk.graal.compiler.phases.tiers.SuitesCreator;

public abstract class GraalSuitesConfigurator {

    public static CompilerConfiguration createCompilerConfiguration() {
        return new EnterpriseCompilerConfiguration();
    }

    public abstract SuitesCreator createSuitesCreator();

    public abstract BasePhase<LowTierContext> createLowTierPhase();

    public Suites createSuites2(OptionValues runTimeOptionValues, GuardHoistingLoopDuplicationPhase.GuardHoistingContext guardHoistingContext, boolean isEagerGuardHoistingEnabled) {

        // Priority inlining and loop vectorization are forced off only in the options used to
        // build the suites; every later option check reads runTimeOptionValues instead.
        OptionValues options = new OptionValues(runTimeOptionValues, PriorityInliningPhase.Options.PriorityInlining, false, LoopVectorizationPhase.Options.LoopVectorization, false);
        SuitesCreator suitesCreator = createSuitesCreator();
        Suites suites = suitesCreator.createSuites(options, ConfigurationValues.getTarget().arch);

        // A single canonicalizer instance is shared by every insertion below, including the
        // unswitching and guard-hoisting phases.
        CanonicalizerPhase canonicalizer = CanonicalizerPhase.create();
        suites.getMidTier().findPhase(LoweringPhase.class, true).add(canonicalizer);
        suites.getLowTier().findPhase(LoweringPhase.class, true).add(canonicalizer);

        ListIterator<BasePhase<? super LowTierContext>> phase1 = suites.getLowTier().findPhase(DeadCodeEliminationPhase.class);
        // Stepping the cursor back past DeadCodeEliminationPhase makes add insert the subclass
        // phase in front of it rather than after it.
        phase1.previous();
        phase1.add(createLowTierPhase());

        // Write-barrier phases are added only with the serial GC and a remembered set.
        if (SubstrateOptions.UseSerialGC.getValue() && SubstrateOptions.useRememberedSet()) {
            ListIterator<BasePhase<? super MidTierContext>> phase = suites.getMidTier().findPhase(WriteBarrierAdditionPhase.class);

            if (EnterpriseMidTier.Options.SerialWriteBarrierElimination.getValue(runTimeOptionValues)) {
                // Both phases go right after WriteBarrierAdditionPhase; since add advances the
                // cursor, verification, if enabled, follows elimination.
                phase.add(new SerialWriteBarrierEliminationPhase());
            }

            if (GraalOptions.VerifyPhases.getValue(runTimeOptionValues)) {
                phase.add(new SerialWriteBarrierVerificationPhase());
            }
        }

        if (GraalOptions.LoopUnswitch.getValue(runTimeOptionValues)) {
            ListIterator<BasePhase<? super MidTierContext>> phase = suites.getMidTier().findPhase(FloatingReadPhase.class, true);
            // A null result means no FloatingReadPhase was found, and unswitching is then skipped.
            if (phase != null) {
                // The cast assumes the creator built an EnterpriseMidTier, whose loop context the
                // unswitching phase needs.
                EnterpriseMidTier midTier = (EnterpriseMidTier) suites.getMidTier();
                EnterpriseLoopContext loopContext = midTier.createLoopContext(runTimeOptionValues);
                phase.add(new LoopUnswitchingPhase(loopContext, canonicalizer));
            }
        }

        if (isEagerGuardHoistingEnabled && GuardHoistingLoopDuplicationPhase.Options.GuardHoistingLoopDuplication.getValue(runTimeOptionValues)) {
            ListIterator<BasePhase<? super MidTierContext>> phase = suites.getMidTier().findPhase(SpeculativeGuardMovementPhase.class, true);
            // SpeculativeGuardMovementPhase is removed and replaced at the same position by three
            // phases in order: guard hoisting with loop duplication, conditional elimination, then
            // canonicalization.
            phase.remove();
            phase.add(new GuardHoistingLoopDuplicationPhase(guardHoistingContext, canonicalizer));
            phase.add(new ConditionalEliminationPhase(false));
            phase.add(canonicalizer);
        }

        // Constant blinding is applied only when eager guard hoisting is off, even if the blinding
        // option is set.
        if (ConstantBlindingPhase.Options.ConstantBlinding.getValue(runTimeOptionValues) && !isEagerGuardHoistingEnabled) {
            PhaseSuite<LowTierContext> phases = suites.getLowTier();
            ListIterator<BasePhase<? super LowTierContext>> schedulingPhase = phases.findPhase(SchedulePhase.class);
            // Stepping back puts the blinding phase in front of SchedulePhase instead of after it.
            if (schedulingPhase.hasPrevious()) {
                schedulingPhase.previous();
            }
            schedulingPhase.add(new SubstrateRuntimeConstantBlindingPhase());
            ListIterator<BasePhase<? super LowTierContext>> loweringPhase = phases.findPhase(LoweringPhase.class);
            // ConstantPreBlindingPhase is placed just before the low tier's LoweringPhase, ahead
            // of the runtime blinding phase inserted before scheduling.
            loweringPhase.previous();
            loweringPhase.add(new ConstantPreBlindingPhase());
        }

        return suites;
    }
}
