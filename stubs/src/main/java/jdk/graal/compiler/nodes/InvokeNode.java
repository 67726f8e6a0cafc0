// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.nodes;

import jdk.graal.compiler.graph.NodeClass;

/** A call without an exception edge. */
public final class InvokeNode extends FixedWithNextNode implements Invoke {
    public static final NodeClass<InvokeNode> TYPE = NodeClass.create(InvokeNode.class);

    private final CallTargetNode callTarget;
    private final int bci;
    private FrameState stateAfter;

    public InvokeNode(CallTargetNode callTarget, int bci) {
        super(TYPE, callTarget.stamp(NodeView.DEFAULT));
        this.callTarget = callTarget;
        this.bci = bci;
    }

    @Override
    public CallTargetNode callTarget() {
        return callTarget;
    }

    @Override
    public int bci() {
        return bci;
    }

    @Override
    public FrameState stateAfter() {
        return stateAfter;
    }

    /**
     * Only stores the state; the compiler's setStateAfter also moves the usage from the old state
     * to the new one.
     */
    public void setStateAfter(FrameState stateAfter) {
        this.stateAfter = stateAfter;
    }
}
