package com.oracle.svm.enterprise.hosted.stringinlining;

import com.oracle.svm.hosted.meta.HostedField;
import com.oracle.svm.hosted.meta.HostedType;

import jdk.graal.compiler.graph.Node;
import jdk.graal.compiler.nodes.LoopBeginNode;
import jdk.graal.compiler.nodes.StructuredGraph;
import jdk.graal.compiler.nodes.ValueNode;
import jdk.graal.compiler.nodes.java.StoreFieldNode;
import jdk.graal.compiler.nodes.util.GraphUtil;
import jdk.graal.compiler.phases.Phase;

/**
 * For every store to the String.value field, this phase moves the other field stores to the same
 * String object that precede it (up to the object itself) to right after the String.value store.
 */
public class StringStoreSinkPhase extends Phase {

    @Override
    public float codeSizeIncrease() {
        // Field stores are only moved, so the code size stays the same.
        return 1.0f;
    }

    /**
     * Only stores to String.value start a sink. The other stores are moved as part of that walk.
     */
    @Override
    protected void run(StructuredGraph graph) {
        StringValueLookup stringValueLookup = StringValueLookup.getInstance();
        for (StoreFieldNode node : graph.getNodes().filter(StoreFieldNode.class)) {
            if (stringValueLookup.isStringValueField((HostedField) node.field())) {
                sinkStringStores(node, graph);
            }
        }
    }

    /**
     * Walks the fixed control flow backwards from the String.value store until it reaches the
     * allocation of the same object. Stores to that object found on the way are re-created
     * directly after the String.value store, so every such store ends up after it.
     */
    private static void sinkStringStores(StoreFieldNode node, StructuredGraph graph) {
        Node predecessor = node.predecessor();
        // Pi nodes are stripped so that stores through a narrowed reference still count as the
        // same object.
        ValueNode obj = GraphUtil.originalValue(node.object(), false);

        // Stops at the start of the graph when the object was not allocated in this control flow,
        // for example when it is a parameter.
        while (predecessor != null && predecessor != obj) {
            if (predecessor instanceof LoopBeginNode) {
                LoopBeginNode loopBegin = (LoopBeginNode) predecessor;
                assert loopBegin.isSimpleLoop();
                assert loopBegin.forwardEndCount() == 1 : "AbstractMergeNodes with multiple endpoints not supported: " + loopBegin;
                /*
                 * When we encounter a LoopBeginNode, we continue the walk from the single forward
                 * end of the loop begin node.
                 */
                predecessor = loopBegin.forwardEndAt(0);
            } else {
                // The predecessor is captured before any removal, because removeFixed unlinks the
                // store.
                Node next = predecessor.predecessor();
                if (predecessor instanceof StoreFieldNode) {
                    StoreFieldNode store = (StoreFieldNode) predecessor;
                    if (GraphUtil.originalValue(store.object(), false) == obj) {
                        assert StringValueLookup.getInstance().isStringType((HostedType) store.field().getDeclaringClass());
                        assert !StringValueLookup.getInstance().isStringValueField((HostedField) store.field()) : "Expected only one store to String.value in the same control-flow branch, but found two";

                        // A fresh node is added instead of moving the existing one. It keeps the
                        // object, value, frame state and volatility of the old store.
                        StoreFieldNode newStore = graph
                                        .add(new StoreFieldNode(store.object(), store.field(), store.value(), store.stateAfter(), store.isVolatile()));
                        store.replaceAtUsages(newStore);
                        graph.removeFixed(store);
                        // Each store is inserted directly after the String.value store, so stores
                        // met later in the backward walk end up earlier. This keeps their original
                        // relative order.
                        graph.addAfterFixed(node, newStore);

                    }
                }
                predecessor = next;
            }
        }
    }
}
