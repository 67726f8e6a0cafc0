// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.replacements.nodes;

import jdk.graal.compiler.core.common.type.StampPair;
import jdk.graal.compiler.graph.NodeClass;
import jdk.graal.compiler.graph.NodeInputList;
import jdk.graal.compiler.nodes.CallTargetNode;
import jdk.graal.compiler.nodes.FixedWithNextNode;
import jdk.graal.compiler.nodes.FrameState;
import jdk.graal.compiler.nodes.Invoke;
import jdk.graal.compiler.nodes.InvokeNode;
import jdk.graal.compiler.nodes.ValueNode;
import jdk.graal.compiler.nodes.java.MethodCallTargetNode;
import jdk.vm.ci.meta.ResolvedJavaMethod;

/** A node that stands for a call until it is lowered, or replaced by the call it stands for. */
public abstract class MacroNode extends FixedWithNextNode {
    protected final CallTargetNode.InvokeKind invokeKind;
    protected final ResolvedJavaMethod targetMethod;
    protected final int bci;
    protected final StampPair returnStamp;
    protected final NodeInputList<ValueNode> arguments;
    private FrameState stateAfter;

    /** What a macro node is made of: the call it stands for. */
    public static final class MacroParams {
        public final CallTargetNode.InvokeKind invokeKind;
        public final ResolvedJavaMethod callerMethod;
        public final ResolvedJavaMethod targetMethod;
        public final int bci;
        public final StampPair returnStamp;
        public final ValueNode[] arguments;

        private MacroParams(CallTargetNode.InvokeKind invokeKind, ResolvedJavaMethod callerMethod, ResolvedJavaMethod targetMethod, int bci, StampPair returnStamp, ValueNode[] arguments) {
            this.invokeKind = invokeKind;
            this.callerMethod = callerMethod;
            this.targetMethod = targetMethod;
            this.bci = bci;
            this.returnStamp = returnStamp;
            this.arguments = arguments;
        }

        public static MacroParams of(CallTargetNode.InvokeKind invokeKind, ResolvedJavaMethod callerMethod, ResolvedJavaMethod targetMethod, int bci, StampPair returnStamp,
                        ValueNode... arguments) {
            return new MacroParams(invokeKind, callerMethod, targetMethod, bci, returnStamp, arguments);
        }
    }

    protected MacroNode(NodeClass<? extends MacroNode> c, MacroParams p) {
        super(c, p.returnStamp.getTrustedStamp());
        this.invokeKind = p.invokeKind;
        this.targetMethod = p.targetMethod;
        this.bci = p.bci;
        this.returnStamp = p.returnStamp;
        this.arguments = new NodeInputList<>(p.arguments);
    }

    public void setStateAfter(FrameState stateAfter) {
        this.stateAfter = stateAfter;
    }

    /** The call target of the call this node stands for; only the compiler makes it. */
    protected MethodCallTargetNode createCallTarget() {
        throw new UnsupportedOperationException("only the compiler makes the call target of " + targetMethod);
    }

    /** Replaces this node by the call it stands for, with its frame state. */
    public Invoke replaceWithInvoke() {
        InvokeNode invoke = graph().add(new InvokeNode(createCallTarget(), bci));
        invoke.setStateAfter(stateAfter);
        graph().replaceFixedWithFixed(this, invoke);
        return invoke;
    }
}
