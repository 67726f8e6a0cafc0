// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.nodes;

public class Invoke {

    public Object getTargetMethod() {
        return null;
    }

    public Object predecessor() {
        return null;
    }

    public Object getReceiver() {
        return null;
    }

    public Object asFixedNode() {
        return null;
    }

    protected int bci;
    protected FrameState stateAfter;

    /** The bytecode index of the call. */
    public int bci() {
        return bci;
    }

    public Object stateDuring() {
        return null;
    }

    public CallTargetNode.InvokeKind getInvokeKind() {
        return callTarget().invokeKind();
    }

    public CallTargetNode callTarget() {
        return null;
    }

    public Object asNode() {
        return null;
    }
    /** The frame state after the call returns. */
    public FrameState stateAfter() {
        return stateAfter;
    }
}
