// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.nodes;

import jdk.vm.ci.meta.ResolvedJavaType;

/** A call in a graph; the nodes of calls implement it. */
public interface Invoke {

    default jdk.vm.ci.meta.ResolvedJavaMethod getTargetMethod() {
        return callTarget().targetMethod();
    }

    jdk.graal.compiler.graph.Node predecessor();

    /**
     * Null here; the compiler gives the call target's first argument.
     */
    default ValueNode getReceiver() {
        return null;
    }

    default FixedNode asFixedNode() {
        return (FixedNode) this;
    }

    /** The bytecode index of the call. */
    int bci();

    default FrameState stateDuring() {
        return null;
    }

    default CallTargetNode.InvokeKind getInvokeKind() {
        return callTarget().invokeKind();
    }

    /** The type the receiver is known to have. */
    default ResolvedJavaType getReceiverType() {
        return null;
    }

    default CallTargetNode callTarget() {
        return null;
    }

    default FixedNode asNode() {
        return (FixedNode) this;
    }
    /** The frame state after the call returns. */
    FrameState stateAfter();
}
