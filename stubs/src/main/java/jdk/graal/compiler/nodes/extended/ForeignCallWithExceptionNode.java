// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.nodes.extended;

import jdk.graal.compiler.core.common.spi.ForeignCallDescriptor;
import jdk.graal.compiler.core.common.type.StampFactory;
import jdk.graal.compiler.graph.NodeClass;
import jdk.graal.compiler.nodes.ControlSplitNode;
import jdk.graal.compiler.nodes.ValueNode;

/** A foreign call that may throw, with a successor for the exception. */
public class ForeignCallWithExceptionNode extends ControlSplitNode implements ForeignCall {
    public static final NodeClass<ForeignCallWithExceptionNode> TYPE = NodeClass.create(ForeignCallWithExceptionNode.class);

    private final ForeignCallDescriptor descriptor;
    private final ValueNode[] arguments;

    public ForeignCallWithExceptionNode(ForeignCallDescriptor descriptor, ValueNode... arguments) {
        super(TYPE, StampFactory.forVoid());
        this.descriptor = descriptor;
        this.arguments = arguments;
    }

    @Override
    public ForeignCallDescriptor getDescriptor() {
        return descriptor;
    }

    @Override
    public ValueNode[] getArguments() {
        return arguments;
    }
}
