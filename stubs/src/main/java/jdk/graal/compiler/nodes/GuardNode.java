// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.nodes;

import jdk.graal.compiler.core.common.type.StampFactory;
import jdk.graal.compiler.graph.NodeClass;
import jdk.graal.compiler.graph.NodeSourcePosition;
import jdk.graal.compiler.nodes.calc.FloatingNode;
import jdk.graal.compiler.nodes.extended.AnchoringNode;
import jdk.graal.compiler.nodes.extended.GuardingNode;
import jdk.vm.ci.meta.DeoptimizationAction;
import jdk.vm.ci.meta.DeoptimizationReason;

/** A floating check of a condition, anchored where it must hold at the latest. */
public class GuardNode extends FloatingNode implements GuardingNode {
    public static final NodeClass<GuardNode> TYPE = NodeClass.create(GuardNode.class);

    private final LogicNode condition;
    private AnchoringNode anchor;
    private final DeoptimizationReason reason;
    private final DeoptimizationAction action;
    private final boolean negated;
    private final NodeSourcePosition noDeoptSuccessorPosition;

    /**
     * arg5 is ignored in this stub, unlike the compiler's GuardNode, which keeps it as the guard's
     * speculation.
     */
    public GuardNode(LogicNode arg0, Object arg1, DeoptimizationReason arg2, DeoptimizationAction arg3, boolean arg4, Object arg5, Object arg6) {
        super(TYPE, StampFactory.forVoid());
        this.condition = arg0;
        this.anchor = (AnchoringNode) arg1;
        this.reason = arg2;
        this.action = arg3;
        this.negated = arg4;
        this.noDeoptSuccessorPosition = (NodeSourcePosition) arg6;
    }

    public void setAnchor(AbstractBeginNode arg0) {
        this.anchor = arg0;
    }

    public AnchoringNode getAnchor() {
        return anchor;
    }

    public LogicNode getCondition() {
        return condition;
    }

    public boolean isNegated() {
        return negated;
    }

    public void replaceAtUsagesAndDelete(BeginNode arg0) {
        super.replaceAtUsagesAndDelete(arg0);
    }

    public void replaceAtUsagesAndDelete(AbstractBeginNode arg0) {
        super.replaceAtUsagesAndDelete(arg0);
    }

    public NodeSourcePosition getNoDeoptSuccessorPosition() {
        return noDeoptSuccessorPosition;
    }
}
