// Stand-in for the compiler's API: only the members this project calls.
package com.oracle.graal.enterprise.arraycopy;

import jdk.graal.compiler.core.common.type.StampFactory;
import jdk.graal.compiler.graph.NodeClass;
import jdk.graal.compiler.nodes.FixedWithNextNode;
import jdk.graal.compiler.nodes.ValueNode;
import jdk.graal.compiler.replacements.arraycopy.ArrayCopyLookup;
import org.graalvm.word.LocationIdentity;

/** Copies a range of a primitive array into another through the stubs that the lookup names. */
public final class PrimitiveArrayCopyNode extends FixedWithNextNode {
    public static final NodeClass<PrimitiveArrayCopyNode> TYPE = NodeClass.create(PrimitiveArrayCopyNode.class);

    private final ArrayCopyLookup lookup;
    private final ValueNode[] arguments;
    private final LocationIdentity sourceLocation;
    private final LocationIdentity destinationLocation;
    private final boolean forward;

    public PrimitiveArrayCopyNode(ArrayCopyLookup lookup, ValueNode sourceObject, ValueNode sourceOffset, ValueNode destinationObject, ValueNode destinationOffset, ValueNode length,
                    LocationIdentity sourceLocation, LocationIdentity destinationLocation, boolean forward) {
        super(TYPE, StampFactory.forVoid());
        this.lookup = lookup;
        this.arguments = new ValueNode[]{sourceObject, sourceOffset, destinationObject, destinationOffset, length};
        this.sourceLocation = sourceLocation;
        this.destinationLocation = destinationLocation;
        this.forward = forward;
    }
}
