// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core.graal.jdk;

import jdk.graal.compiler.nodes.extended.PublishWritesNode;
import jdk.graal.compiler.nodes.java.NewArrayNode;

/** A clone of an object that may throw: it keeps the object and the frame state after it. */
public class SubstrateObjectCloneWithExceptionNode extends jdk.graal.compiler.nodes.FixedWithNextNode implements jdk.graal.compiler.nodes.StateSplit {
    public static final jdk.graal.compiler.graph.NodeClass<SubstrateObjectCloneWithExceptionNode> TYPE = jdk.graal.compiler.graph.NodeClass.create(SubstrateObjectCloneWithExceptionNode.class);
    private final jdk.graal.compiler.nodes.ValueNode object;
    private jdk.graal.compiler.nodes.FrameState stateAfter;

    public SubstrateObjectCloneWithExceptionNode(jdk.graal.compiler.nodes.ValueNode object) {
        super(TYPE, object.stamp(jdk.graal.compiler.nodes.NodeView.DEFAULT));
        this.object = object;
    }

    @Override
    public void setStateAfter(jdk.graal.compiler.nodes.FrameState x) {
        this.stateAfter = x;
    }


    public jdk.graal.compiler.nodes.ValueNode getObject() {
        return object;
    }

    @Override
    public jdk.graal.compiler.nodes.FrameState stateAfter() {
        return stateAfter;
    }

    /**
     * The second argument is cast to a node predicate, so anything else throws ClassCastException
     * here, while Graal's Node method takes a Predicate<Node> directly.
     */
    public void replaceAtMatchingUsages(NewArrayNode arg0, Object arg1) {
        replaceAtMatchingUsages((jdk.graal.compiler.graph.Node) arg0, (java.util.function.Predicate<jdk.graal.compiler.graph.Node>) arg1);
    }

    public void replaceAtUsages(PublishWritesNode arg0) {
        replaceAtUsages((jdk.graal.compiler.graph.Node) arg0);
    }
}
