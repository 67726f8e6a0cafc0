// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.graal.phases.preciseinline.priorityinline;

import com.oracle.graal.phases.preciseinline.priorityinline.nodes.CallTreeNode;

import java.util.function.Consumer;
import java.util.function.Predicate;

/** The calls of a compilation root, as a tree below the root. */
public class CallTree {
    private final CallTreeNode root;

    public CallTree(CallTreeNode root) {
        this.root = root;
    }

    /** Hands each node that the filter takes to the action, children before their parents. */
    public void filteredPostOrder(Predicate<CallTreeNode> filter, Consumer<CallTreeNode> action) {
        postOrder(root, filter, action);
    }

    private static void postOrder(CallTreeNode node, Predicate<CallTreeNode> filter, Consumer<CallTreeNode> action) {
        for (CallTreeNode child : node.getChildren()) {
            postOrder(child, filter, action);
        }
        if (filter.test(node)) {
            action.accept(node);
        }
    }
}
