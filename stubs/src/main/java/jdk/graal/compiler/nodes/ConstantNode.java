// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.nodes;

import jdk.graal.compiler.core.common.type.Stamp;
import jdk.graal.compiler.core.common.type.StampFactory;
import jdk.vm.ci.meta.Constant;
import jdk.vm.ci.meta.JavaConstant;
import jdk.vm.ci.meta.MetaAccessProvider;
import jdk.vm.ci.meta.JavaKind;

import jdk.graal.compiler.core.common.type.IntegerStamp;
import jdk.graal.compiler.graph.NodeClass;
import jdk.graal.compiler.nodes.calc.FloatingNode;

/** A constant value. */
public final class ConstantNode extends FloatingNode {
    public static final NodeClass<ConstantNode> TYPE = NodeClass.create(ConstantNode.class);

    private long value;

    private ConstantNode(long value, int bits) {
        super(TYPE, IntegerStamp.create(bits));
        this.value = value;
    }

    public static ConstantNode forBoolean(boolean value, StructuredGraph graph) {
        return forInt(value ? 1 : 0, graph);
    }

    public static ConstantNode forInt(int value, StructuredGraph graph) {
        return graph.unique(forInt(value));
    }

    public static ConstantNode forConstant(Constant constant, MetaAccessProvider metaAccess) {
        return forConstant(constant, metaAccess, null);
    }

    public static ConstantNode forInt(int value) {
        return new ConstantNode(value, Integer.SIZE);
    }

    public static ConstantNode forLong(long value) {
        return new ConstantNode(value, Long.SIZE);
    }

    public static ConstantNode forLong(long value, StructuredGraph graph) {
        return graph.unique(forLong(value));
    }

    /** The zero, false or null of the kind, in the graph. */
    public static ConstantNode defaultForKind(JavaKind arg0, StructuredGraph arg1) {
        return forConstant(JavaConstant.defaultForKind(arg0), null, arg1);
    }

    /** An integer constant of the number of bits. */
    public static ConstantNode forIntegerBits(int arg0, long arg1) {
        return new ConstantNode(arg1, arg0);
    }

    /**
     * Always null in this stub; Graal returns the kind's default constant node.
     */
    public static ValueNode defaultForKind(JavaKind arg0) {
        return null;
    }

    /**
     * The graph is ignored in this stub, so the node is not added to it, unlike Graal.
     */
    public static ConstantNode forIntegerKind(JavaKind kind, long value, StructuredGraph graph) {
        return kind == JavaKind.Long ? forLong(value) : forInt((int) value);
    }

    public static ConstantNode forIntegerKind(JavaKind kind, int value, StructuredGraph graph) {
        return forIntegerKind(kind, (long) value, graph);
    }

    /** A node for the constant, with the stamp of its kind. */
    public static ConstantNode forConstant(Constant constant, MetaAccessProvider metaAccess, StructuredGraph graph) {
        // The graph and meta access are ignored, so the node is never added to the graph, unlike
        // Graal.
        JavaKind kind = constant instanceof JavaConstant javaConstant ? javaConstant.getJavaKind() : JavaKind.Object;
        return new ConstantNode(constant, StampFactory.forKind(kind));
    }

    private Constant constant;

    private ConstantNode(Constant constant, Stamp stamp) {
        super(TYPE, stamp);
        this.constant = constant;
        this.value = constant instanceof JavaConstant javaConstant && javaConstant.getJavaKind().isNumericInteger() ? javaConstant.asLong() : 0;
    }

    public Constant getValue() {
        return constant != null ? constant : JavaConstant.forLong(value);
    }

    /**
     * Always null in this stub; Graal returns a byte constant node.
     */
    public static ConstantNode forByte(byte arg0, StructuredGraph arg1) { return null; }
}
