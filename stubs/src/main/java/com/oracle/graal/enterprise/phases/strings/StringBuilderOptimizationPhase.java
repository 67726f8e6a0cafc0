// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.graal.enterprise.phases.strings;

import jdk.graal.compiler.phases.BasePhase;
import jdk.graal.compiler.nodes.spi.CoreProviders;

import jdk.graal.compiler.nodes.Invoke;
import org.graalvm.collections.EconomicSet;

public class StringBuilderOptimizationPhase extends BasePhase<CoreProviders> {


    public static boolean isSubjectToForceInlineVerification(EconomicSet<Invoke> arg0, Invoke arg1) {
        return false;
    }

    /** Makes the inlining phase for the invokes the optimization leaves. */
    @FunctionalInterface
    public interface RemainingInvokeInliningPhaseFactory {
        jdk.graal.compiler.phases.common.AbstractInliningPhase create(jdk.graal.compiler.nodes.StructuredGraph graph, java.util.List<jdk.graal.compiler.nodes.Invoke> invokes,
                        org.graalvm.collections.EconomicSet<jdk.graal.compiler.nodes.Invoke> existingInvokes);
    }

    protected RemainingInvokeInliningPhaseFactory remainingInvokeInliningPhaseFactory;

    public StringBuilderOptimizationPhase(RemainingInvokeInliningPhaseFactory remainingInvokeInliningPhaseFactory) {
        this.remainingInvokeInliningPhaseFactory = remainingInvokeInliningPhaseFactory;
    }
}
