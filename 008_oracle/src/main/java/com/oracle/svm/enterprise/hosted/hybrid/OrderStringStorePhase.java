/*
 * Graph phase for string inlining that reorders the stores made while a String is built. For every
 * store to String.value, it walks backwards along the fixed predecessor chain until it reaches the
 * definition of the String object. Along the way it moves each store to another field of that same
 * object so that it follows the value store.
 */
package com.oracle.svm.enterprise.hosted.hybrid;

import com.oracle.svm.enterprise.core.hybrid.HybridFeatureOptions;

import jdk.graal.compiler.graph.Node;
import jdk.graal.compiler.nodes.LoopBeginNode;
import jdk.graal.compiler.nodes.StructuredGraph;
import jdk.graal.compiler.nodes.ValueNode;
import jdk.graal.compiler.nodes.java.StoreFieldNode;
import jdk.graal.compiler.nodes.util.GraphUtil;
import jdk.graal.compiler.phases.Phase;

public class OrderStringStorePhase extends Phase {

    @Override
    public float codeSizeIncrease() {
        // Nodes are moved, not duplicated, since each copy replaces a removed store, so the phase
        // reports no size growth.
        return 1.0f;
    }

    @Override
    protected void run(StructuredGraph graph) {
        assert HybridFeatureOptions.useStringInlining();
        // The copies added during iteration are never String.value stores, so meeting them again
        // triggers no further reordering.
        for (StoreFieldNode store : graph.getNodes().filter(StoreFieldNode.class)) {
            if (StringValueAccess.getInstance().isStringValueField(store.field())) {
                reorderStores(store, graph);
            }
        }
    }

    /*
     * Walks backwards from the store to String.value up to the definition of the stored-to object
     * and moves every other store to a field of that same object after the String.value store.
     */
    private static void reorderStores(StoreFieldNode store, StructuredGraph graph) {
        Node current = store.predecessor();
        // Unwrapping with originalValue lets stores through different views of the same object
        // compare equal to this receiver.
        ValueNode receiver = GraphUtil.originalValue(store.object(), false);
        while (current != null && current != receiver) {
            // Walking back from a loop header jumps to its single forward end. That is the path
            // entering the loop, so stores inside the loop body are not visited.
            if (current instanceof LoopBeginNode loop) {
                assert loop.isSimpleLoop();
                assert loop.forwardEndCount() == 1 : "AbstractMergeNodes with multiple endpoints not supported: " + loop;
                current = loop.forwardEndAt(0);
                continue;
            }
            // The predecessor is read first because removeFixed unlinks current from the chain.
            Node predecessor = current.predecessor();
            if (current instanceof StoreFieldNode) {
                StoreFieldNode other = (StoreFieldNode) current;
                if (GraphUtil.originalValue(other.object(), false) == receiver) {
                    assert StringValueAccess.getInstance().isStringType(other.field().getDeclaringClass());
                    assert !StringValueAccess.getInstance().isStringValueField(other.field()) : "Expected only one store to String.value in the same control-flow branch, but found two";
                    // A copy is inserted directly after the value store each time. So with stores
                    // s1, s2 and then value, s2 moves first, giving value, s2, and s1 then gives
                    // value, s1, s2, keeping their original order.
                    StoreFieldNode copy = graph.add(new StoreFieldNode(other.object(), other.field(), other.value(), other.stateAfter(), other.getMemoryOrder()));
                    other.replaceAtUsages(copy);
                    graph.removeFixed(other);
                    graph.addAfterFixed(store, copy);
                }
            }
            current = predecessor;
        }
    }
}
