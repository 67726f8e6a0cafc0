// Stand-in for the compiler's API: only the members this project calls.
package com.oracle.graal.phases.preciseinline.priorityinline;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Predicate;

import com.oracle.graal.enterprise.cutoff.CutoffNode;

/** The cutoffs waiting to be inlined, in priority order. */
public class InliningQueue {
    private final List<CutoffNode> nodes = new ArrayList<>();

    /** Hands each node that the filter accepts to the action. */
    public void visit(Predicate<CutoffNode> filter, Consumer<CutoffNode> action) {
        for (CutoffNode node : new ArrayList<>(nodes)) {
            if (filter.test(node)) {
                action.accept(node);
            }
        }
    }
}
