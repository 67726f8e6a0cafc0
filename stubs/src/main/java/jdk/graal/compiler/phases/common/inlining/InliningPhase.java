// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.phases.common.inlining;

import jdk.graal.compiler.phases.common.AbstractInliningPhase;

import jdk.graal.compiler.phases.common.inlining.policy.GreedyInliningPolicy;

import jdk.graal.compiler.nodes.Invoke;
import jdk.vm.ci.meta.ResolvedJavaMethod;

public class InliningPhase extends AbstractInliningPhase {
    public InliningPhase() {
    }


    protected boolean isForceInlinedTarget(ResolvedJavaMethod targetMethod, Invoke invoke) {
        return false;
    }

    /** An inliner with the policy that inlines the root invokes (all invokes when null) and then what they bring in. */
    public InliningPhase(GreedyInliningPolicy policy, jdk.graal.compiler.phases.common.CanonicalizerPhase canonicalizer, java.util.Collection<jdk.graal.compiler.nodes.Invoke> rootInvokes,
                    jdk.graal.compiler.options.OptionValues options) {
    }
}
