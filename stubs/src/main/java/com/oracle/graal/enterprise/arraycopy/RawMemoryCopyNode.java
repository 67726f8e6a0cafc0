// Stand-in for the compiler's API: only the members this project calls.
package com.oracle.graal.enterprise.arraycopy;

import jdk.graal.compiler.core.common.type.StampFactory;
import jdk.graal.compiler.graph.NodeClass;
import jdk.graal.compiler.nodes.FixedWithNextNode;
import jdk.graal.compiler.nodes.ValueNode;
import jdk.graal.compiler.word.Word;
import jdk.vm.ci.meta.JavaKind;
import org.graalvm.word.LocationIdentity;

/** Copies length elements of a kind from one address to another, forward or backward. */
public final class RawMemoryCopyNode extends FixedWithNextNode {
    public static final NodeClass<RawMemoryCopyNode> TYPE = NodeClass.create(RawMemoryCopyNode.class);

    private final JavaKind elementKind;
    private final boolean forward;
    private final ValueNode source;
    private final ValueNode destination;
    private final ValueNode length;
    private final LocationIdentity killedLocation;

    public RawMemoryCopyNode(JavaKind elementKind, boolean forward, ValueNode source, ValueNode destination, ValueNode length, LocationIdentity killedLocation) {
        super(TYPE, StampFactory.forVoid());
        this.elementKind = elementKind;
        this.forward = forward;
        this.source = source;
        this.destination = destination;
        this.length = length;
        this.killedLocation = killedLocation;
    }

    /** The node's form for code that calls it: compiled code copies the memory itself. */
    public static void copyRawMemory(JavaKind elementKind, boolean forward, Word source, Word destination, Word length) {
        throw new UnsupportedOperationException("a node of compiled code");
    }
}
