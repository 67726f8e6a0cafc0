/*
 * Builds compiler phase suites by taking the suites from a subclass-supplied SuitesCreator and
 * editing their mid and low tiers in place. The subclass also supplies one extra low-tier phase,
 * which goes in before dead code elimination. buildSuites turns off priority inlining and loop
 * vectorization while the suites are created and adds canonicalization after lowering. Then,
 * depending on the collector settings and option values, it adds write barrier phases, loop
 * unswitching, guard hoisting with loop duplication, and a replacement constant blinding phase.
 */
package com.oracle.svm.enterprise.core.graal.code;

import com.oracle.graal.compiler.enterprise.EnterpriseCompilerConfiguration;
import com.oracle.graal.compiler.enterprise.EnterpriseMidTier;
import com.oracle.graal.compiler.enterprise.loop.EnterpriseLoopPolicies;
import com.oracle.graal.compiler.enterprise.phases.SerialWriteBarrierEliminationPhase;
import com.oracle.graal.compiler.enterprise.phases.SerialWriteBarrierVerificationPhase;
import com.oracle.graal.compiler.enterprise.phases.constantblinding.ConstantBlindingPhase;
import com.oracle.graal.compiler.enterprise.phases.constantblinding.DefaultConstantBlindingPhase;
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
import jdk.graal.compiler.phases.common.CanonicalizerPhase;
import jdk.graal.compiler.phases.common.ConditionalEliminationPhase;
import jdk.graal.compiler.phases.common.DeadCodeEliminationPhase;
import jdk.graal.compiler.phases.common.FloatingReadPhase;
import jdk.graal.compiler.phases.common.LoweringPhase;
import jdk.graal.compiler.phases.common.WriteBarrierAdditionPhase;
import jdk.graal.compiler.phases.tiers.CompilerConfiguration;
import jdk.graal.compiler.phases.tiers.LowTierContext;
import jdk.graal.compiler.phases.tiers.MidTierContext;
import jdk.graal.compiler.phases.tiers.Suites;
import jdk.graal.compiler.phases.tiers.SuitesCreator;

public abstract class SuitesFactory {
    public abstract SuitesCreator getSuitesCreator();

    public abstract BasePhase<LowTierContext> getLowTierPhase();

    /**
     * Returns a new enterprise compiler configuration on every call and uses no state of a factory
     * instance.
     */
    public static CompilerConfiguration createCompilerConfiguration() {
        return new EnterpriseCompilerConfiguration();
    }

    public Suites buildSuites(OptionValues options, GuardHoistingLoopDuplicationPhase.Policy policy, boolean enableFrameSourcePositionProvider) {
        /* Priority inlining and loop vectorization are switched off for these suites. */
        OptionValues optionsWithoutVectorization = new OptionValues(options,
                        PriorityInliningPhase.Options.PriorityInlining, false,
                        LoopVectorizationPhase.Options.LoopVectorization, false);

        // The options with both phases turned off are used only to create the suites; every check
        // further down reads the caller's original options.
        Suites defaultSuites = getSuitesCreator().createSuites(optionsWithoutVectorization, ConfigurationValues.getTarget().arch);
        // A single canonicalizer instance is shared by every insertion below, including the
        // unswitching and guard hoisting phases.
        CanonicalizerPhase canonicalizer = CanonicalizerPhase.create();

        // The iterator stands just after the found lowering phase, so add puts the canonicalizer
        // directly behind it; the same happens in the low tier.
        ListIterator<BasePhase<? super MidTierContext>> mid = defaultSuites.getMidTier().findPhase(LoweringPhase.class, true);
        mid.add(canonicalizer);

        ListIterator<BasePhase<? super LowTierContext>> low = defaultSuites.getLowTier().findPhase(LoweringPhase.class, true);
        low.add(canonicalizer);

        low = defaultSuites.getLowTier().findPhase(DeadCodeEliminationPhase.class);
        // Stepping back once puts the cursor in front of dead code elimination, so the subclass
        // phase runs before it instead of after it.
        low.previous();
        low.add(getLowTierPhase());

        // Barrier phases are added only for the serial collector with remembered sets; both go
        // after write barrier addition, elimination first and verification second when phase
        // verification is on.
        if (SubstrateOptions.UseSerialGC.getValue() && SubstrateOptions.useRememberedSet()) {
            ListIterator<BasePhase<? super MidTierContext>> midPos = defaultSuites.getMidTier().findPhase(WriteBarrierAdditionPhase.class);
            if (EnterpriseMidTier.Options.SerialWriteBarrierElimination.getValue(options)) {
                midPos.add(new SerialWriteBarrierEliminationPhase());
            }
            if (GraalOptions.VerifyPhases.getValue(options)) {
                midPos.add(new SerialWriteBarrierVerificationPhase());
            }
        }

        if (GraalOptions.LoopUnswitch.getValue(options)) {
            // Unswitching goes after the floating read phase, and the step is skipped when that
            // phase is not found.
            ListIterator<BasePhase<? super MidTierContext>> position = defaultSuites.getMidTier().findPhase(FloatingReadPhase.class, true);
            if (position != null) {
                // The mid tier is cast to EnterpriseMidTier to build loop policies from the
                // caller's options.
                EnterpriseLoopPolicies lnp = ((EnterpriseMidTier) defaultSuites.getMidTier()).createLoopPolicies(options);
                position.add(new LoopUnswitchingPhase(lnp, canonicalizer));
            }
        }

        // This needs both the caller flag and the option; guard hoisting takes the place of
        // speculative guard movement, and the hoisting phase, conditional elimination and the
        // shared canonicalizer then follow in that order at the same spot.
        if (enableFrameSourcePositionProvider && GuardHoistingLoopDuplicationPhase.Options.enabled.getValue(options)) {
            ListIterator<BasePhase<? super MidTierContext>> position = defaultSuites.getMidTier().findPhase(SpeculativeGuardMovementPhase.class, true);
            position.remove();
            position.add(new GuardHoistingLoopDuplicationPhase(policy, canonicalizer));
            position.add(new ConditionalEliminationPhase(false));
            position.add(canonicalizer);
        }

        // The found constant blinding phase is removed and a DefaultConstantBlindingPhase built
        // with false takes its place.
        if (ConstantBlindingPhase.Options.UseDefaultConstantBlinding.getValue(options)) {
            ListIterator<BasePhase<? super LowTierContext>> position = defaultSuites.getLowTier().findPhase(ConstantBlindingPhase.class);
            position.remove();
            position.add(new DefaultConstantBlindingPhase(false));
        }


        return defaultSuites;
    }
}
