// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.nodes.extended;

import jdk.graal.compiler.core.common.type.Stamp;
import jdk.graal.compiler.nodes.graphbuilderconf.GraphBuilderContext;
import org.graalvm.word.LocationIdentity;

import jdk.graal.compiler.core.common.spi.ForeignCallDescriptor;
import jdk.graal.compiler.core.common.type.StampFactory;
import jdk.graal.compiler.graph.NodeClass;
import jdk.graal.compiler.nodes.FixedWithNextNode;
import jdk.graal.compiler.nodes.ValueNode;

/** A call of a foreign call descriptor's target with arguments. */
public class ForeignCallNode extends FixedWithNextNode implements ForeignCall {
    public static final NodeClass<ForeignCallNode> TYPE = NodeClass.create(ForeignCallNode.class);

    private final ForeignCallDescriptor descriptor;
    private final ValueNode[] arguments;

    public ForeignCallNode(ForeignCallDescriptor descriptor, ValueNode... arguments) {
        super(TYPE, StampFactory.forVoid());
        this.descriptor = descriptor;
        this.arguments = arguments;
    }

    private jdk.graal.compiler.nodes.FrameState stateAfter;

    public void setStateAfter(jdk.graal.compiler.nodes.FrameState x) {
        this.stateAfter = x;
    }

    public ForeignCallDescriptor getDescriptor() {
        return descriptor;
    }

    public ValueNode[] getArguments() {
        return arguments;
    }

    /**
     * Gives null here; the compiler's node gives the locations its descriptor kills.
     */
    public LocationIdentity[] getKilledLocationIdentities() {
        return null;
    }

    /**
     * Adds nothing and gives false here; the compiler's version adds the call node.
     */
    public static boolean intrinsify(GraphBuilderContext arg0, Stamp arg1, ForeignCallDescriptor arg2, ValueNode[] arg3) {
        return false;
    }
}
