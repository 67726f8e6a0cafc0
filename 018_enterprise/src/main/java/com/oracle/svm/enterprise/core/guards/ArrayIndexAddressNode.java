package com.oracle.svm.enterprise.core.guards;

import jdk.vm.ci.meta.JavaKind;
import jdk.vm.ci.meta.MetaAccessProvider;

import jdk.graal.compiler.core.common.type.Stamp;
import jdk.graal.compiler.graph.NodeClass;
import jdk.graal.compiler.nodeinfo.InputType;
import jdk.graal.compiler.nodeinfo.NodeInfo;
import jdk.graal.compiler.nodes.NodeView;
import jdk.graal.compiler.nodes.ValueNode;
import jdk.graal.compiler.nodes.memory.address.IndexAddressNode;

/**
 * Computes an address based on the start of an array, with the given array index; remembers the
 * stamp of the array base.
 */
@NodeInfo(allowedUsageTypes = {InputType.Association})
public class ArrayIndexAddressNode extends IndexAddressNode {

    // Node class descriptor required by the Graal node framework.
    public static final NodeClass<ArrayIndexAddressNode> TYPE = NodeClass.create(ArrayIndexAddressNode.class);

    private final Stamp stamp;

    public ArrayIndexAddressNode(ValueNode base, ValueNode index, JavaKind arrayKind, JavaKind indexKind) {
        super(TYPE, base, index, arrayKind, indexKind);
        // The base stamp is captured at construction, so later stamp changes of the base input do
        // not affect getIndexScale.
        this.stamp = base.stamp(NodeView.DEFAULT);
    }

    // Despite its name, this returns the value of ArrayBaseOffsets.forStamp for the recorded base
    // stamp.
    public int getIndexScale(MetaAccessProvider metaAccess) {
        return ArrayBaseOffsets.forStamp(metaAccess, stamp);
    }
}
