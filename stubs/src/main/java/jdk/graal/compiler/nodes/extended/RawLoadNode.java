// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.nodes.extended;

import jdk.graal.compiler.core.common.type.StampFactory;

import jdk.graal.compiler.core.common.type.Stamp;
import jdk.graal.compiler.graph.NodeClass;
import jdk.graal.compiler.nodes.FixedWithNextNode;
import jdk.graal.compiler.nodes.ValueNode;
import org.graalvm.word.LocationIdentity;

public class RawLoadNode extends FixedWithNextNode {
    private ValueNode object;
    private ValueNode offset;
    private Object accessKind;
    private Object locationIdentity;
    private Object locationForced;
    private Object memoryOrder;

    public RawLoadNode(ValueNode arg0, ValueNode arg1, Object arg2, Object arg3, Object arg4, Object arg5) {
        // The stamp is null here; the compiler derives it from the access kind.
        this(TYPE, null);
        this.object = arg0;
        this.offset = arg1;
        this.accessKind = arg2;
        this.locationIdentity = arg3;
        this.locationForced = arg4;
        this.memoryOrder = arg5;
    }

    public static final NodeClass<RawLoadNode> TYPE = NodeClass.create(RawLoadNode.class);

    protected RawLoadNode(NodeClass<? extends RawLoadNode> c, Stamp stamp) {
        super(c, stamp);
    }


    public ValueNode object() {
        return object;
    }

    public ValueNode offset() {
        return offset;
    }

    public Object getMemoryOrder() {
        return memoryOrder;
    }

    public Object isLocationForced() {
        return locationForced;
    }

    public Object getLocationIdentity() {
        return locationIdentity;
    }

    public Object accessKind() {
        return accessKind;
    }
    public RawLoadNode(ValueNode arg0, ValueNode arg1, Object arg2, LocationIdentity arg3) {
        // A void stamp here, where the compiler's load stamps its access kind.
        super(TYPE, StampFactory.forVoid());
        this.object = arg0;
        this.offset = arg1;
        this.accessKind = arg2;
        this.locationIdentity = arg3;
    }
}
