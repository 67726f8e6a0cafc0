// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.nodes;

import jdk.vm.ci.meta.DeoptimizationAction;
import jdk.vm.ci.meta.DeoptimizationReason;

public class GuardNode {
    public GuardNode(LogicNode arg0, Object arg1, DeoptimizationReason arg2, DeoptimizationAction arg3, boolean arg4, Object arg5, Object arg6) {
    }


    public void setAnchor(AbstractBeginNode arg0) {
    }

    public LogicNode getCondition() {
        return null;
    }

    public boolean isNegated() {
        return false;
    }

    public void replaceAtUsagesAndDelete(BeginNode arg0) {
    }

    public void replaceAtUsagesAndDelete(AbstractBeginNode arg0) {
    }

    public StructuredGraph graph() {
        return null;
    }

    public Object getNoDeoptSuccessorPosition() {
        return null;
    }
}
