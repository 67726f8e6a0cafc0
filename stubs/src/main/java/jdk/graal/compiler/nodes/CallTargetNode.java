// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.nodes;

import com.oracle.svm.hosted.meta.HostedMethod;

import jdk.graal.compiler.core.common.type.Stamp;
import jdk.graal.compiler.graph.NodeClass;
import jdk.graal.compiler.graph.NodeInputList;

public abstract class CallTargetNode extends ValueNode {
    protected CallTargetNode(NodeClass<? extends CallTargetNode> c, Stamp stamp) {
        super(c, stamp);
    }


    /** The call's arguments, the receiver first. */
    protected final NodeInputList<ValueNode> arguments = new NodeInputList<>();

    public NodeInputList<ValueNode> arguments() {
        return arguments;
    }

    /**
     * Always null here; in the compiler it is the invoke that uses this target.
     */
    public Invoke invoke() {
        return null;
    }

    /** The method called, as it was set. */
    protected jdk.vm.ci.meta.ResolvedJavaMethod targetMethod;

    public jdk.vm.ci.meta.ResolvedJavaMethod targetMethod() {
        return targetMethod;
    }

    public enum InvokeKind {
        Static,
        Special,
        Virtual,
        Interface;
        public boolean isIndirect() { return !isDirect(); }

        public boolean hasReceiver() {
            return this != Static;
        }

        /** Whether the call goes to its target method without a lookup. */
        public boolean isDirect() {
            return this == Static || this == Special;
        }
    }

    public void setTargetMethod(HostedMethod arg0) {
        targetMethod = arg0;
    }

    public void setTargetMethod(jdk.vm.ci.meta.ResolvedJavaMethod method) {
        targetMethod = method;
    }

    protected InvokeKind invokeKind;

    public InvokeKind invokeKind() {
        return invokeKind;
    }
}
