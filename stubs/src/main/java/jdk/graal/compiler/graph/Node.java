// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.graph;

import jdk.graal.compiler.graph.iterators.NodeIterable;
import com.oracle.svm.core.graal.nodes.SubstrateNewHybridInstanceNode;
import jdk.graal.compiler.nodes.PhiNode;
import jdk.graal.compiler.nodes.java.NewInstanceNode;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import jdk.graal.compiler.nodes.StructuredGraph;

/** A node of a compiler graph. */
public abstract class Node {
    private final NodeClass<? extends Node> nodeClass;
    private StructuredGraph graph;
    private Node predecessor;
    private NodeSourcePosition sourcePosition;

    protected Node(NodeClass<? extends Node> nodeClass) {
        this.nodeClass = nodeClass;
    }

    public NodeClass<? extends Node> getNodeClass() {
        return nodeClass;
    }

    public StructuredGraph graph() {
        return graph;
    }

    /** Called by the graph that takes this node in. */
    public void setGraph(StructuredGraph graph) {
        this.graph = graph;
    }

    public Node predecessor() {
        return predecessor;
    }

    /** Called by the node that takes this node as its successor. */
    public void setPredecessor(Node predecessor) {
        this.predecessor = predecessor;
    }

    /** New nodes of the graph take this node's source position until the scope closes. */
    public jdk.graal.compiler.debug.DebugCloseable withNodeSourcePosition() {
        return graph().withNodeSourcePosition(getNodeSourcePosition());
    }

    public NodeSourcePosition getNodeSourcePosition() {
        return sourcePosition;
    }

    public void setNodeSourcePosition(NodeSourcePosition sourcePosition) {
        this.sourcePosition = sourcePosition;
    }

    /** A method that the compiler replaces by the node it names. */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.METHOD)
    public @interface NodeIntrinsic {
        Class<?> value() default NodeIntrinsic.class;
    }

    /** A parameter of a node intrinsic that must be a constant. */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.PARAMETER)
    public @interface ConstantNodeParameter {
    }

    /** A class whose intrinsify methods make the nodes of node intrinsics. */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.TYPE)
    public @interface NodeIntrinsicFactory {
    }

    public boolean hasExactlyOneUsage() {
        return false;
    }

    /** The nodes this node takes as inputs; the stand-in graph keeps no edges, so none. */
    public NodeIterable<Node> inputs() {
        return java.util.Collections.<Node> emptyList()::iterator;
    }

    /** The size the compiler's estimates count for this node, from its node info. */
    public jdk.graal.compiler.nodeinfo.NodeSize estimatedNodeSize() {
        jdk.graal.compiler.nodeinfo.NodeInfo info = getClass().getAnnotation(jdk.graal.compiler.nodeinfo.NodeInfo.class);
        return info != null ? info.size() : jdk.graal.compiler.nodeinfo.NodeSize.SIZE_IGNORED;
    }

    public NodeIterable<Node> successors() {
        return null;
    }

    public boolean isAlive() {
        return false;
    }

    /** The nodes that take this node as an input; the stand-in graph keeps no edges, so none. */
    public NodeIterable<Node> usages() {
        return java.util.Collections.<Node> emptyList()::iterator;
    }

    public boolean hasNoUsages() {
        return usages().isEmpty();
    }

    /** Called when an input of this node changes; the stand-in graph keeps no edges, so it records nothing. */
    protected void updateUsages(Node oldInput, Node newInput) {
    }

    /** Makes the nodes that take this node as an input take the replacement instead. */
    public void replaceAtUsages(Node replacement) {
        replaceAtUsages(replacement, usage -> true);
    }

    /** As {@link #replaceAtUsages(Node)}, for the usages the filter accepts. */
    public void replaceAtUsages(Node replacement, java.util.function.Predicate<Node> filter) {
    }

    /** As {@link #replaceAtUsages(Node, java.util.function.Predicate)}. */
    public void replaceAtMatchingUsages(Node replacement, java.util.function.Predicate<Node> filter) {
        replaceAtUsages(replacement, filter);
    }

    /** As {@link #replaceAtUsages(Node, java.util.function.Predicate)}; the flag also takes the usages already removed. */
    public void replaceAtUsages(Node replacement, java.util.function.Predicate<Node> filter, boolean includeRemovedUsages) {
        replaceAtUsages(replacement, filter);
    }

    /** As {@link #replaceAtUsages(Node)}, for the usages through inputs of the given type. */
    public void replaceAtUsages(Node replacement, jdk.graal.compiler.nodeinfo.InputType type) {
        replaceAtUsages(replacement);
    }

    /** Removes the node from its graph. */
    public void safeDelete() {
        if (graph != null) {
            graph.removeNode(this);
        }
    }

    public void replaceAtUsagesAndDelete(Node replacement) {
        replaceAtUsages(replacement);
        safeDelete();
    }

    /** Puts the other node in this node's place and removes this node. */
    public void replaceAndDelete(Node other) {
        replaceAtUsagesAndDelete(other);
    }

    public jdk.graal.compiler.debug.DebugContext getDebug() {
        return graph.getDebug();
    }

    public void replaceAllInputs(NewInstanceNode arg0, SubstrateNewHybridInstanceNode arg1) {
    }

    public void replaceAllInputs(NewInstanceNode arg0, PhiNode arg1) {
    }

    public static interface ValueNumberable {
    }

    @java.lang.annotation.Retention(java.lang.annotation.RetentionPolicy.RUNTIME)
    public @interface Input {
        jdk.graal.compiler.nodeinfo.InputType value() default jdk.graal.compiler.nodeinfo.InputType.Value;
    }

    @java.lang.annotation.Retention(java.lang.annotation.RetentionPolicy.RUNTIME)
    public @interface OptionalInput {
        jdk.graal.compiler.nodeinfo.InputType value() default jdk.graal.compiler.nodeinfo.InputType.Value;
    }

    /** Makes every usage of this node, and with the flag its other references, take the replacement. */
    public void replaceAtAllUsages(Node replacement, boolean includeRemovedUsages) {
        replaceAtUsages(replacement);
    }
}
