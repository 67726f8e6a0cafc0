package com.oracle.svm.enterprise.profiling.framework;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.oracle.svm.enterprise.profiling.framework.collection.CallingContext;
import com.oracle.svm.enterprise.profiling.framework.collection.CodePosition;
import com.oracle.svm.enterprise.profiling.framework.collection.PrefixTree;

/**
 * The samples of merged profiles, at build time: a tree of calling contexts whose roots are the
 * outermost callers, each node holding the number of samples taken in its context.
 */
public final class PGOSamplingData implements ProfileDumper.SampleProvider {
    /**
     * Insertion-ordered, so roots and children are listed in the order their contexts were first
     * sampled.
     */
    private final Map<CodePosition, Node> roots = new LinkedHashMap<>();

    private static final class Node implements PrefixTree.Cursor<Long> {
        private final CodePosition codePosition;
        private final Map<CodePosition, Node> children = new LinkedHashMap<>();
        private long value;

        Node(CodePosition codePosition) {
            this.codePosition = codePosition;
        }

        @Override
        public CodePosition codePosition() {
            return codePosition;
        }

        @Override
        public Iterable<PrefixTree.Cursor<Long>> children() {
            // Read-only view of the live children, not a copy.
            return Collections.unmodifiableCollection(children.values());
        }

        @Override
        public Long value() {
            return value;
        }
    }

    /** Adds the count to the node of the context; samples of one context in several profiles add up. */
    public void addSample(CallingContext callingContext, long count) {
        List<CodePosition> fromCallee = new ArrayList<>();
        // The list comes out innermost first; the loop below walks it backwards so that roots are
        // the outermost callers.
        callingContext.traverseFromCallee(fromCallee::add);
        Map<CodePosition, Node> level = roots;
        Node node = null;
        for (int i = fromCallee.size() - 1; i >= 0; i--) {
            node = level.computeIfAbsent(fromCallee.get(i), Node::new);
            level = node.children;
        }
        // An empty context creates no node, so its count is dropped.
        if (node != null) {
            node.value += count;
        }
    }

    @Override
    public PrefixTree<Long> samples() {
        // Each call returns a fresh list of roots, but the nodes themselves are shared.
        return () -> new ArrayList<>(roots.values());
    }
}
