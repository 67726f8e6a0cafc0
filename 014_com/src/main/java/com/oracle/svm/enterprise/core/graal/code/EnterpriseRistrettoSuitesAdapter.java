/*
 * Adapts the Ristretto runtime compiler's graph builder plugins and phase suites.
 * adaptGraphBuilderPlugins adds StringBuilder plugins only when deoptimization is in use, and adds
 * vector intrinsic plugins in every case. adaptSuites may first insert a StringBuilder
 * optimization phase into the high tier. It then replaces any inlining phases with one greedy
 * inlining phase followed by a box node identity phase. createRistrettoInliningPhase is shared
 * with RistrettoStringBuilderOptimizationPhase, which uses it to inline the invokes that remain
 * after its own work.
 */
package com.oracle.svm.enterprise.core.graal.code;

import com.oracle.graal.enterprise.phases.strings.StringBuilderOptimizationPhase;
import com.oracle.graal.enterprise.phases.strings.StringBuilderPlugin;
import com.oracle.graal.vector.replacements.VectorIntrinsics;
import com.oracle.svm.core.option.RuntimeOptionValues;
import com.oracle.svm.interpreter.ristretto.RistrettoOptions;
import com.oracle.svm.interpreter.ristretto.RistrettoSuitesAdapter;
import com.oracle.svm.shared.singletons.traits.BuiltinTraits;
import com.oracle.svm.shared.singletons.traits.SingletonLayeredInstallationKind;
import com.oracle.svm.shared.singletons.traits.SingletonTraits;

import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

import jdk.graal.compiler.debug.GraalError;
import jdk.graal.compiler.nodes.Invoke;
import jdk.graal.compiler.nodes.graphbuilderconf.InvocationPlugins;
import jdk.graal.compiler.options.OptionValues;
import jdk.graal.compiler.phases.BasePhase;
import jdk.graal.compiler.phases.common.AbstractInliningPhase;
import jdk.graal.compiler.phases.common.BoxNodeIdentityPhase;
import jdk.graal.compiler.phases.common.CanonicalizerPhase;
import jdk.graal.compiler.phases.common.LoweringPhase;
import jdk.graal.compiler.phases.common.inlining.InliningPhase;
import jdk.graal.compiler.phases.common.inlining.policy.GreedyInliningPolicy;
import jdk.graal.compiler.phases.tiers.HighTierContext;
import jdk.graal.compiler.phases.tiers.Suites;
import jdk.graal.compiler.virtual.phases.ea.FinalPartialEscapePhase;
import jdk.vm.ci.meta.ResolvedJavaMethod;

import org.graalvm.collections.EconomicSet;

@SingletonTraits(access = BuiltinTraits.AllAccess.class, layeredCallbacks = BuiltinTraits.NoLayeredCallbacks.class, layeredInstallationKind = SingletonLayeredInstallationKind.Duplicable.class)
public final class EnterpriseRistrettoSuitesAdapter implements RistrettoSuitesAdapter {
    @Override
    public void adaptGraphBuilderPlugins(InvocationPlugins plugins) {
        if (RistrettoOptions.useDeoptimization()) {
            StringBuilderPlugin.registerStringBuilderPlugins(plugins);
        }
        // The last argument is the negation of useDeoptimization, so it is true exactly when
        // Ristretto compiles without deoptimization.
        VectorIntrinsics.registerPlugins(plugins, RuntimeOptionValues.singleton().get(), RistrettoOptions.useDeoptimization() == false);
    }

    @Override
    public void adaptSuites(Suites suites, OptionValues options) {
        // The StringBuilder phase is placed relative to final partial escape or lowering, not to
        // inlining, so inserting it before the inlining phases are counted only shifts the
        // computed index.
        if (RistrettoOptions.useDeoptimization()) {
            installStringBuilderOptimizationPhase(suites);
        }

        int firstInliningIndex;
        // When the high tier has no inlining phase, neither the inlining phases nor the box node
        // identity phase are touched.
        if (suites.getHighTier().findPhase(AbstractInliningPhase.class) != null) {
            /*
             * Replace the existing inlining phases with the Ristretto inlining phase, followed by
             * the box node identity phase.
             */
            suites.getHighTier().removePhase(BoxNodeIdentityPhase.class);
            // The box node identity phase is removed before the index is computed, so a copy
            // sitting ahead of the first inlining phase cannot skew it. For example, [A, Inl1, B,
            // Inl2] yields index 1 and leaves [A, B]; the two inserts then give [A, Inlining, Box,
            // B].
            firstInliningIndex = removeInliningPhases(suites);
            suites.getHighTier().insertAtIndex(firstInliningIndex, createRistrettoInliningPhase(null, options));
            suites.getHighTier().insertAtIndex(firstInliningIndex + 1, new BoxNodeIdentityPhase());
        }
    }

    /**
     * Overload for callers without a set of existing invokes; it passes null for that set.
     */
    static AbstractInliningPhase createRistrettoInliningPhase(List<Invoke> rootInvokes, OptionValues options) {
        return createRistrettoInliningPhase(rootInvokes, options, null);
    }

    static AbstractInliningPhase createRistrettoInliningPhase(List<Invoke> rootInvokes, OptionValues options, EconomicSet<Invoke> existingInvokes) {
        // A null rootInvokes stays null; otherwise the list is copied into a LinkedList.
        return new InliningPhase(new GreedyInliningPolicy(null), CanonicalizerPhase.create(), rootInvokes == null ? null : new LinkedList<>(rootInvokes), options) {
            @Override
            protected boolean isForceInlinedTarget(ResolvedJavaMethod targetMethod, Invoke invoke) {
                // Forced inlining needs both checks to agree; because of the short circuit, the
                // default check runs only when the StringBuilder verification check accepts the
                // invoke.
                return StringBuilderOptimizationPhase.isSubjectToForceInlineVerification(existingInvokes, invoke) && super.isForceInlinedTarget(targetMethod, invoke);
            }
        };
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    private static void installStringBuilderOptimizationPhase(Suites suites) {
        // Fails with a GraalError if the high tier already holds such a phase, so this runs at
        // most once per suite.
        GraalError.guarantee(suites.getHighTier().findPhase(StringBuilderOptimizationPhase.class, true) == null,
                        "Ristretto runtime suite unexpectedly already contains a StringBuilder optimization phase");
        ListIterator<BasePhase<? super HighTierContext>> position = suites.getHighTier().findPhase(FinalPartialEscapePhase.class);
        if (position == null) {
            position = suites.getHighTier().findPhase(LoweringPhase.class);
        }
        GraalError.guarantee(position != null, "Ristretto runtime suite must contain final partial escape or lowering before installing StringBuilder optimization");
        // previous() steps back over the phase just found, so add inserts the new phase directly
        // before it; the raw cast is needed because the iterator's element type is a wildcard.
        position.previous();
        ((ListIterator) position).add(new RistrettoStringBuilderOptimizationPhase());
    }

    /**
     * Returns the position of the first inlining phase, or -1 if there is none, after removing
     * every AbstractInliningPhase subtype. The only caller checks first that one exists.
     */
    private static int removeInliningPhases(Suites suites) {
        int index = 0;
        int firstInliningIndex = -1;
        for (BasePhase<? super HighTierContext> phase : suites.getHighTier().getPhases()) {
            if (phase instanceof AbstractInliningPhase) {
                firstInliningIndex = index;
                break;
            }
            index++;
        }
        /* Remove inlining phases */
        suites.getHighTier().removeSubTypePhases(AbstractInliningPhase.class);
        return firstInliningIndex;
    }
}
