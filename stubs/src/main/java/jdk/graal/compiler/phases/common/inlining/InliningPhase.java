// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.phases.common.inlining;

import jdk.graal.compiler.nodes.Invoke;
import jdk.vm.ci.meta.ResolvedJavaMethod;

public class InliningPhase {

    protected boolean isForceInlinedTarget(ResolvedJavaMethod targetMethod, Invoke invoke) {
        return false;
    }
}
