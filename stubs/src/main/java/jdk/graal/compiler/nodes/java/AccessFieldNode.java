// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.nodes.java;

import jdk.graal.compiler.core.common.type.Stamp;
import jdk.graal.compiler.graph.NodeClass;
import jdk.graal.compiler.nodes.FixedWithNextNode;

import jdk.graal.compiler.graph.NodeSourcePosition;
import jdk.graal.compiler.nodes.FixedNode;
import jdk.graal.compiler.nodes.IfNode;
import jdk.graal.compiler.nodes.ValueNode;
import jdk.graal.compiler.nodes.ValuePhiNode;
import jdk.vm.ci.meta.ResolvedJavaField;

public abstract class AccessFieldNode extends FixedWithNextNode {
    protected AccessFieldNode(NodeClass<? extends AccessFieldNode> c, Stamp stamp) {
        super(c, stamp);
    }

    /** The object whose field is accessed (null for a static field) and the field. */
    protected ValueNode object;
    protected ResolvedJavaField field;

    public ResolvedJavaField field() { return field; }
    public ValueNode object() { return object; }
    public NodeSourcePosition getNodeSourcePosition() { return null; }
    /**
     * Null here; Graal gives the following fixed node.
     */
    public FixedNode next() { return null; }
    public void replaceAtUsages(ValuePhiNode arg0) {}
    public void replaceAndDelete(IfNode arg0) {}
}
