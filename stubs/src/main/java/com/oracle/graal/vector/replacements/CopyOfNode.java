// Stand-in for the compiler's API: only the members this project calls.
package com.oracle.graal.vector.replacements;

import jdk.graal.compiler.core.common.type.StampFactory;
import jdk.graal.compiler.graph.NodeClass;
import jdk.graal.compiler.nodes.FixedWithNextNode;
import jdk.graal.compiler.nodes.Invoke;
import jdk.graal.compiler.nodes.ValueNode;
import jdk.vm.ci.meta.JavaKind;

/** A copy of a range of an array into a new array of the given length (Arrays.copyOf and copyOfRange). */
public class CopyOfNode extends FixedWithNextNode {
    public static final NodeClass<CopyOfNode> TYPE = NodeClass.create(CopyOfNode.class);

    private final JavaKind elementKind;
    private final ValueNode source;
    private final ValueNode from;
    private final ValueNode sourceLength;
    private final ValueNode newLength;
    private final ValueNode newObjectArrayType;

    public CopyOfNode(JavaKind elementKind, ValueNode source, ValueNode from, ValueNode sourceLength, ValueNode newLength, ValueNode newObjectArrayType) {
        super(TYPE, StampFactory.object());
        this.elementKind = elementKind;
        this.source = source;
        this.from = from;
        this.sourceLength = sourceLength;
        this.newLength = newLength;
        this.newObjectArrayType = newObjectArrayType;
    }

    public JavaKind getElementKind() {
        return elementKind;
    }

    public ValueNode getFrom() {
        return from;
    }

    public ValueNode getSourceLength() {
        return sourceLength;
    }

    public ValueNode getNewLength() {
        return newLength;
    }

    public ValueNode getSource() {
        return source;
    }

    public ValueNode getNewObjectArrayType() {
        return newObjectArrayType;
    }

    /** Puts a call of the copy method in the place of this node; only the compiler can. */
    public Invoke replaceWithInvoke() {
        throw new UnsupportedOperationException("the compiler replaces macro nodes");
    }
}
