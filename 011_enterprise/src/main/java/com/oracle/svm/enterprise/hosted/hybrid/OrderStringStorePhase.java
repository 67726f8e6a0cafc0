package com.oracle.svm.enterprise.hosted.hybrid;

import com.oracle.svm.enterprise.core.hybrid.HybridState;

import jdk.graal.compiler.graph.Node;
import jdk.graal.compiler.nodes.LoopBeginNode;
import jdk.graal.compiler.nodes.StructuredGraph;
import jdk.graal.compiler.nodes.ValueNode;
import jdk.graal.compiler.nodes.java.StoreFieldNode;
import jdk.graal.compiler.nodes.util.GraphUtil;
import jdk.graal.compiler.phases.Phase;

/**
 * For every store to String.value, walks the control flow backwards up to the stored object and
 * moves every other field store to that same object found on the way behind the String.value
 * store, so that String.value is written first.
 *
 * Loops on the way back must be simple and have exactly one forward end.
 */
public class OrderStringStorePhase extends Phase {

    @Override
    public float codeSizeIncrease() {
        return 1.0f;
    }

    @Override
    protected void run(StructuredGraph graph) {
        // This phase is only valid when String inlining is on; with assertions disabled it runs
        // regardless.
        assert HybridState.useStringInlining();
        // Nodes moved by an earlier iteration are still StoreFieldNodes; only stores to
        // String.value start a walk, so a moved store does not start one.
        for (StoreFieldNode node : graph.getNodes().filter(StoreFieldNode.class)) {
            if (StringValueAccess.getInstance().isStringValueField(node.field())) {
                moveValueStores(node, graph);
            }
        }
    }

    private static void moveValueStores(StoreFieldNode node, StructuredGraph graph) {
        Node predecessor = node.predecessor();
        // The walk stops at the allocation or parameter that produced the string, looking through
        // proxies and pi nodes.
        ValueNode originalObject = GraphUtil.originalValue(node.object(), false);

        while (predecessor != null && predecessor != originalObject) {
            if (predecessor instanceof LoopBeginNode begin) {
                assert begin.isSimpleLoop();
                assert begin.forwardEndCount() == 1 : "AbstractMergeNodes with multiple endpoints not supported: " + begin;
                // Moving back through a loop follows its single forward end, which skips the loop
                // body; back edges are never followed.
                predecessor = begin.forwardEndAt(0);
            } else {
                // The predecessor is saved before the store can be removed, because removing it
                // would disconnect it from the chain.
                Node currentPredecessor = predecessor.predecessor();
                if (predecessor instanceof StoreFieldNode store) {
                    if (GraphUtil.originalValue(store.object(), false) == originalObject) {
                        assert StringValueAccess.getInstance().isStringType(store.field().getDeclaringClass());
                        assert !StringValueAccess.getInstance().isStringValueField(store.field()) : "Expected only one store to String.value in the same control-flow branch, but found two";
                        // A fresh node replaces the store because a fixed node cannot simply be
                        // moved; usages are redirected before the old store is removed.
                        StoreFieldNode newStoreFileld = graph.add(new StoreFieldNode(store.object(), store.field(), store.value(), store.stateAfter(), store.getMemoryOrder()));
                        store.replaceAtUsages(newStoreFileld);
                        graph.removeFixed(store);
                        // Each moved store goes directly after the value store, so stores met
                        // later in the walk (earlier in the program) end up first, before ones met
                        // sooner.
                        graph.addAfterFixed(node, newStoreFileld);
                    }
                }
                predecessor = currentPredecessor;
            }
        }
    }
}
