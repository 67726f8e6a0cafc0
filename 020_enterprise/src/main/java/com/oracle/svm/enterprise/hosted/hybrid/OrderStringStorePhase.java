package com.oracle.svm.enterprise.hosted.hybrid;

import com.oracle.svm.enterprise.core.hybrid.HybridSingleton;

import jdk.graal.compiler.graph.Node;
import jdk.graal.compiler.nodes.LoopBeginNode;
import jdk.graal.compiler.nodes.StructuredGraph;
import jdk.graal.compiler.nodes.ValueNode;
import jdk.graal.compiler.nodes.java.StoreFieldNode;
import jdk.graal.compiler.nodes.util.GraphUtil;
import jdk.graal.compiler.phases.Phase;

/**
 * For every store to String.value, moves the stores to other fields of the same String that come
 * before it in the same control-flow branch so that they follow the String.value store.
 */
public class OrderStringStorePhase extends Phase {

    @Override
    public float codeSizeIncrease() {
        // Moving stores only reorders them and adds no code, so the factor is 1.
        return 1.00f;
    }

    @Override
    protected void run(StructuredGraph graph) {
        assert HybridSingleton.useStringInlining();
        for (StoreFieldNode store : graph.getNodes().filter(StoreFieldNode.class)) {
            if (StringInliningSupport.getInstance().isStringValueField(store.field())) {
                reorderStringStores(store, graph);
            }
        }
    }

    /*
     * Walks up from the String.value store to the String object and moves every other field store
     * on that String found on the way to just after the String.value store.
     */
    private static void reorderStringStores(StoreFieldNode storeNode, StructuredGraph graph) {
        Node pred = storeNode.predecessor();
        ValueNode root = GraphUtil.originalValue(storeNode.object(), false);
        // Stops at the allocation of the String or at the start of the graph; stores before the
        // object exists cannot belong to it.
        while (pred != null && pred != root) {
            if (pred instanceof LoopBeginNode) {
                // Only loops with a single forward end are expected, so the walk continues there.
                assert ((LoopBeginNode) pred).isSimpleLoop();
                assert ((LoopBeginNode) pred).forwardEndCount() == 1 : "AbstractMergeNodes with multiple endpoints not supported: " + pred;
                // A simple loop has exactly one forward end, so the walk continues outside the
                // loop without entering its body.
                pred = ((LoopBeginNode) pred).forwardEndAt(0);
                continue;
            }
            // The predecessor is read before any rewiring, because removing svStore would change
            // what pred.predecessor() returns.
            Node next = pred.predecessor();
            // Compares original values so that stores through proxies or pi nodes of the same
            // String are still matched.
            if (pred instanceof StoreFieldNode && GraphUtil.originalValue(((StoreFieldNode) pred).object(), false) == root) {
                StoreFieldNode svStore = (StoreFieldNode) pred;
                assert StringInliningSupport.getInstance().isStringType(svStore.field().getDeclaringClass());

                // Only one String.value store is expected in the same control-flow branch.
                assert !StringInliningSupport.getInstance().isStringValueField(svStore.field()) : "Expected only one store to String.value in the same control-flow branch, but found two";

                // A fresh node with the same object, value, frame state and memory order is built,
                // because a fixed node cannot be moved directly.
                StoreFieldNode addedStore = graph.add(new StoreFieldNode(svStore.object(), svStore.field(), svStore.value(), svStore.stateAfter(), svStore.getMemoryOrder()));
                // Users of the old store are redirected first, so removing it leaves no dangling
                // usages.
                svStore.replaceAtUsages(addedStore);
                graph.removeFixed(svStore);
                // Each moved store goes directly after the String.value store, so stores found
                // later in the upward walk end up before those found earlier, which keeps their
                // original order.
                graph.addAfterFixed(storeNode, addedStore);
            }

            pred = next;
        }
    }
}
