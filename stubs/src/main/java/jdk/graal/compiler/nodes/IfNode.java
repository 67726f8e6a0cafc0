// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.nodes;

import jdk.graal.compiler.graph.NodeClass;

import jdk.graal.compiler.core.common.type.StampFactory;

import com.oracle.svm.core.graal.nodes.ThrowBytecodeExceptionNode;
import jdk.graal.compiler.nodes.extended.BranchProbabilityNode;
import jdk.graal.compiler.graph.NodeSourcePosition;

public class IfNode extends ControlSplitNode {
    public static final NodeClass<IfNode> TYPE = NodeClass.create(IfNode.class);


    private LogicNode condition;
    private AbstractBeginNode trueSuccessor;
    private AbstractBeginNode falseSuccessor;

    /** Branches on the condition (the profile data is the compiler's to use); each successor's predecessor becomes this node. */
    private ProfileData.BranchProbabilityData profileData;

    public IfNode(LogicNode condition, AbstractBeginNode trueSuccessor, AbstractBeginNode falseSuccessor, ProfileData.BranchProbabilityData profileData) {
        super(TYPE, StampFactory.forVoid());
        this.profileData = profileData;
        this.condition = condition;
        this.trueSuccessor = successor(trueSuccessor);
        this.falseSuccessor = successor(falseSuccessor);
    }

    private AbstractBeginNode successor(AbstractBeginNode begin) {
        if (begin != null) {
            begin.setPredecessor(this);
        }
        return begin;
    }

    public LogicNode condition() {
        return condition;
    }

    public AbstractBeginNode trueSuccessor() {
        return trueSuccessor;
    }

    public AbstractBeginNode falseSuccessor() {
        return falseSuccessor;
    }

    public void setFalseSuccessor(Object arg0) {
        falseSuccessor = successor((AbstractBeginNode) arg0);
    }


    /**
     * Null here; the compiler gives the true successor for true, else the false one.
     */
    public AbstractBeginNode getSuccessor(boolean arg0) {
        return null;
    }

    /** The probability of the true successor, as the profile data gives it; even odds without one. */
    public double getTrueSuccessorProbability() {
        return profileData == null ? 0.5 : profileData.getDesignatedSuccessorProbability();
    }
    public void setNodeSourcePosition(NodeSourcePosition arg0) {
        super.setNodeSourcePosition(arg0);
    }

    public ProfileData.BranchProbabilityData getProfileData() {
        return profileData;
    }

    /** An if whose successors are not begin nodes yet: each gets one. */
    public IfNode(LogicNode condition, FixedNode trueSuccessor, FixedNode falseSuccessor, ProfileData.BranchProbabilityData profileData) {
        this(condition, BeginNode.begin(trueSuccessor), BeginNode.begin(falseSuccessor), profileData);
    }
}
