// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.nodes;

import jdk.graal.compiler.nodes.extended.PublishWritesNode;

import jdk.graal.compiler.core.common.type.Stamp;
import jdk.graal.compiler.graph.Node;
import jdk.graal.compiler.graph.NodeClass;
import jdk.vm.ci.meta.Constant;
import jdk.vm.ci.meta.JavaConstant;
import jdk.vm.ci.meta.JavaKind;

/** A node that has a value, described by its stamp. */
public abstract class ValueNode extends Node {
    protected Stamp stamp;

    protected ValueNode(NodeClass<? extends ValueNode> c, Stamp stamp) {
        super(c);
        this.stamp = stamp;
    }

    public void setStamp(Stamp stamp) {
        this.stamp = stamp;
    }

    public Stamp stamp(NodeView view) {
        return stamp;
    }

    public static final ValueNode[] EMPTY_ARRAY = new ValueNode[0];

    public boolean isJavaConstant() {
        return asJavaConstant() != null;
    }

    public boolean isConstant() {
        return this instanceof ConstantNode;
    }

    public boolean isNullConstant() {
        JavaConstant constant = asJavaConstant();
        return constant != null && constant.isNull();
    }

    /** The value of a constant node as a Java constant, else null. */
    public JavaConstant asJavaConstant() {
        return asConstant() instanceof JavaConstant javaConstant ? javaConstant : null;
    }

    /** Infers the stamp from the inputs again; whether it changed. */
    public boolean inferStamp() {
        return false;
    }

    public void replaceFirstInput(ValueNode arg0, PublishWritesNode arg1) {
    }

    public void replaceAllInputs(ValueNode arg0, PublishWritesNode arg1) {
    }

    /**
     * Always false, unlike Graal's for a live node.
     */
    public boolean isAlive() {
        return false;
    }

    public Constant asConstant() {
        return this instanceof ConstantNode constantNode ? constantNode.getValue() : null;
    }
    /**
     * Null here; Graal gives the stamp's stack kind.
     */
    public JavaKind getStackKind() { return null; }
}
