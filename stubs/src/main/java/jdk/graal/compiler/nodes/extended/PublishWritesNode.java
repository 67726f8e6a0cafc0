// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.nodes.extended;

import jdk.graal.compiler.nodes.java.NewArrayNode;
import jdk.graal.compiler.graph.NodeClass;
import jdk.graal.compiler.nodes.FixedNode;
import jdk.graal.compiler.nodes.FixedWithNextNode;
import jdk.graal.compiler.nodes.NodeView;
import jdk.graal.compiler.nodes.ValueNode;

/** Makes the writes that initialized a new object visible: its value is the published object. */
public class PublishWritesNode extends FixedWithNextNode {
    public static final NodeClass<PublishWritesNode> TYPE = NodeClass.create(PublishWritesNode.class);
    private final ValueNode allocation;

    public PublishWritesNode(NewArrayNode arg0) {
        super(TYPE, arg0.stamp(NodeView.DEFAULT));
        this.allocation = arg0;
    }

    @Override
    public void setNext(FixedNode arg0) {
        super.setNext(arg0);
    }
}
