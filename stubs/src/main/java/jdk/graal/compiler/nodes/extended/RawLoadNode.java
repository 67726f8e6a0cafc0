// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.nodes.extended;

import jdk.graal.compiler.core.common.type.StampFactory;

import jdk.graal.compiler.core.common.type.Stamp;
import jdk.graal.compiler.graph.NodeClass;
import jdk.graal.compiler.nodes.FixedWithNextNode;
import jdk.graal.compiler.nodes.ValueNode;
import org.graalvm.word.LocationIdentity;

public class RawLoadNode extends FixedWithNextNode {
    public RawLoadNode(ValueNode arg0, ValueNode arg1, Object arg2, Object arg3, Object arg4, Object arg5) {
        this(TYPE, null);
    }

    public static final NodeClass<RawLoadNode> TYPE = NodeClass.create(RawLoadNode.class);

    protected RawLoadNode(NodeClass<? extends RawLoadNode> c, Stamp stamp) {
        super(c, stamp);
    }


    public Object object() {
        return null;
    }

    public Object offset() {
        return null;
    }

    public Object getMemoryOrder() {
        return null;
    }

    public Object isLocationForced() {
        return null;
    }

    public Object getLocationIdentity() {
        return null;
    }

    public Object accessKind() {
        return null;
    }
    public RawLoadNode(ValueNode arg0, ValueNode arg1, Object arg2, LocationIdentity arg3) {
        super(TYPE, StampFactory.forVoid());
    }
}
