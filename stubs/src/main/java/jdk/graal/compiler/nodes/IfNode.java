// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.nodes;

import jdk.graal.compiler.graph.NodeClass;

import jdk.graal.compiler.core.common.type.StampFactory;

import com.oracle.svm.core.graal.nodes.ThrowBytecodeExceptionNode;
import jdk.graal.compiler.nodes.extended.BranchProbabilityNode;
import jdk.graal.compiler.graph.NodeSourcePosition;

public class IfNode extends ControlSplitNode {
    public static final NodeClass<IfNode> TYPE = NodeClass.create(IfNode.class);


    public LogicNode condition() {
        return null;
    }

    public AbstractBeginNode trueSuccessor() {
        return null;
    }

    public AbstractBeginNode falseSuccessor() {
        return null;
    }

    public void setFalseSuccessor(Object arg0) {
    }


    public AbstractBeginNode getSuccessor(boolean arg0) {
        return null;
    }

    public boolean getTrueSuccessorProbability() {
        return false;
    }
    public IfNode(LogicNode arg0, ThrowBytecodeExceptionNode arg1, BeginNode arg2, BranchProbabilityNode arg3) {
        super(TYPE, StampFactory.forVoid());
    }
    public void setNodeSourcePosition(NodeSourcePosition arg0) {}

    public ProfileData getProfileData() {
        return null;
    }
}
