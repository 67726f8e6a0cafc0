// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.nodes;

import jdk.graal.compiler.core.common.type.Stamp;
import jdk.graal.compiler.graph.NodeClass;

public class InvokeWithExceptionNode extends ControlSplitNode implements Invoke {
    protected int bci;
    protected FrameState stateAfter;

    protected InvokeWithExceptionNode(NodeClass<? extends InvokeWithExceptionNode> c, Stamp stamp) {
        super(c, stamp);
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
     * Always null in this stub; the compiler gives the successor taken when the call returns
     * normally.
     */
    public AbstractBeginNode next() {
        return null;
    }

    protected AbstractBeginNode exceptionEdge;

    public AbstractBeginNode exceptionEdge() {
        return exceptionEdge;
    }

    public void setStateAfter(FrameState stateAfter) {
        this.stateAfter = stateAfter;
    }
}
