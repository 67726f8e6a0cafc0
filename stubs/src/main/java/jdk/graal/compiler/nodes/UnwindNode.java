// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.nodes;

import jdk.graal.compiler.graph.NodeClass;

import jdk.graal.compiler.core.common.type.StampFactory;

public class UnwindNode extends ControlSinkNode {
    public static final NodeClass<UnwindNode> TYPE = NodeClass.create(UnwindNode.class);

    private final ValueNode exception;

    public UnwindNode(InvokeWithExceptionNode arg0) {
        this((ValueNode) arg0);
    }

    /** Ends the method by throwing the exception. */
    public UnwindNode(ValueNode exception) {
        super(TYPE, StampFactory.forVoid());
        this.exception = exception;
    }

}
