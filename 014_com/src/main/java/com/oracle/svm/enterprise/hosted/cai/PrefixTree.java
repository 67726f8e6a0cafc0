package com.oracle.svm.enterprise.hosted.cai;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.oracle.graal.pointsto.meta.AnalysisMethod;
import com.oracle.svm.enterprise.hosted.pgo.profiles.PGOProfilesLookup;
import com.oracle.svm.hosted.meta.HostedMethod;

import jdk.graal.compiler.graph.NodeSourcePosition;
import jdk.vm.ci.code.BytecodePosition;
import jdk.vm.ci.meta.ResolvedJavaMethod;

/**
 * The sampled call stacks of a PGO profile as a tree: one root per sampled entry method, and below
 * each node the methods it called, grouped by the bytecode index of the call. Each node counts
 * the samples that ended in it; its subtree count adds those of all nodes below. The compile queue
 * walks the tree with {@link Cursor}s to tell hot calling contexts from cold ones and records the
 * decision it took for each.
 */
public final class PrefixTree {

    /** What the compile queue made of a calling context. */
    public enum State {
        HOT_ROOT,
        COLD_ROOT,
        INLINED,
        COLD
    }

    /** A calling context in the tree. */
    public interface Cursor {
        AnalysisMethod getMethod();

        long getSubtreeCount();

        /** Whether the context takes at least the given share of all samples. */
        boolean isHot(double ratio);

        /** Records that the method is compiled in this context with the given decision. */
        void updateState(HostedMethod method, State state);

        /**
         * The context of a call to the callee at the given position, which is relative to the
         * method of this context (outermost frame first after following the callers), or null.
         */
        Cursor findForMethod(BytecodePosition position, HostedMethod callee);

        Cursor findForMethod(NodeSourcePosition position, HostedMethod callee);

        /** Whether this context calls back into a method of an enclosing context (recursion). */
        boolean safeToReuse();

        /** The compilation of the nearest enclosing hot context of the target's method, or null. */
        HostedMethod findCompilationRootParent(HostedMethod target);
    }

    public final class Node implements Cursor {
        private final AnalysisMethod method;
        private final Node parent;
        /**
         * A LinkedHashMap, so children come in the order their bytecode index was first sampled,
         * and iteration is repeatable. One index can hold several nodes when the call there
         * reached different callees.
         */
        private final Map<Integer, List<Node>> children = new LinkedHashMap<>();
        private long count;
        private long subtreeCount;
        /**
         * Each node starts as INLINED until updateState records another decision.
         */
        private State state = State.INLINED;
        private HostedMethod compilationRoot;

        Node(AnalysisMethod method, Node parent) {
            this.method = method;
            this.parent = parent;
        }

        /**
         * Finds or adds the child; each list holds at most one node per callee, so a linear scan
         * is enough.
         */
        Node child(int bci, AnalysisMethod callee) {
            List<Node> atBci = children.computeIfAbsent(bci, b -> new ArrayList<>());
            for (Node node : atBci) {
                if (node.method.equals(callee)) {
                    return node;
                }
            }
            Node node = new Node(callee, this);
            atBci.add(node);
            return node;
        }

        /**
         * Unlike child, never adds a node; returns null for a context that was never sampled.
         */
        Node existingChild(int bci, ResolvedJavaMethod callee) {
            for (Node node : children.getOrDefault(bci, List.of())) {
                if (node.method.equals(callee)) {
                    return node;
                }
            }
            return null;
        }

        @Override
        public AnalysisMethod getMethod() {
            return method;
        }

        public Map<Integer, List<Node>> getChildren() {
            return children;
        }

        public long getCount() {
            return count;
        }

        @Override
        public long getSubtreeCount() {
            return subtreeCount;
        }

        public State getState() {
            return state;
        }

        public HostedMethod getCompilationRoot() {
            return compilationRoot;
        }

        @Override
        public boolean isHot(double ratio) {
            // The totalTreeCount guard keeps an empty tree from making every node hot, since 0 >=
            // ratio * 0 would hold. With 10,000 samples and ratio 0.05, the subtree needs at least
            // 500.
            return totalTreeCount > 0 && subtreeCount >= ratio * totalTreeCount;
        }

        @Override
        public void updateState(HostedMethod hostedMethod, State newState) {
            this.compilationRoot = hostedMethod;
            this.state = newState;
        }

        @Override
        public Cursor findForMethod(BytecodePosition position, HostedMethod callee) {
            // Frames are listed outermost first. Each frame's bci selects the child, and the next
            // frame's method names it, or the callee for the innermost frame. For B at bci 7
            // inlined into A at bci 3, starting from A: child at 3 named B, then its child at 7
            // named callee.
            List<BytecodePosition> frames = new ArrayList<>();
            for (BytecodePosition p = position; p != null; p = p.getCaller()) {
                frames.addFirst(p);
            }
            Node node = this;
            // The walk stops with null as soon as a context was never sampled.
            for (int i = 0; i < frames.size() && node != null; i++) {
                ResolvedJavaMethod next = i + 1 < frames.size() ? frames.get(i + 1).getMethod() : callee.wrapped;
                node = node.existingChild(frames.get(i).getBCI(), next);
            }
            return node;
        }

        @Override
        public Cursor findForMethod(NodeSourcePosition position, HostedMethod callee) {
            // Same walk as the BytecodePosition variant.
            List<NodeSourcePosition> frames = new ArrayList<>();
            for (NodeSourcePosition p = position; p != null; p = p.getCaller()) {
                frames.addFirst(p);
            }
            Node node = this;
            for (int i = 0; i < frames.size() && node != null; i++) {
                ResolvedJavaMethod next = i + 1 < frames.size() ? frames.get(i + 1).getMethod() : callee.wrapped;
                node = node.existingChild(frames.get(i).getBCI(), next);
            }
            return node;
        }

        @Override
        public boolean safeToReuse() {
            // True exactly when some ancestor runs the same method; a root always returns false.
            for (Node p = parent; p != null; p = p.parent) {
                if (p.method.equals(method)) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public HostedMethod findCompilationRootParent(HostedMethod target) {
            for (Node p = parent; p != null; p = p.parent) {
                // Only hot roots count, and the nearest matching ancestor wins.
                if (p.method.equals(target.wrapped) && p.state == State.HOT_ROOT) {
                    return p.compilationRoot;
                }
            }
            return null;
        }
    }

    private final Map<AnalysisMethod, Node> entryPoints = new LinkedHashMap<>();
    /**
     * Sum of all added samples, which equals the sum of the roots' subtree counts.
     */
    private long totalTreeCount;

    /** Builds the tree from the sample counts of the profiles; without samples it is empty. */
    public PrefixTree(PGOProfilesLookup profiles) {
        // Profiles without sample counts leave the tree empty and totalTreeCount 0, so no node is
        // hot.
        profiles.getSampleCounts().ifPresent(samples -> samples.forEach(this::addSample));
    }

    private void addSample(NodeSourcePosition position, long samples) {
        List<NodeSourcePosition> frames = new ArrayList<>();
        for (NodeSourcePosition p = position; p != null; p = p.getCaller()) {
            frames.addFirst(p);
        }
        // Once reversed, the outermost frame becomes the entry point. position must be non-null,
        // or frames is empty and getFirst throws.
        AnalysisMethod entry = (AnalysisMethod) frames.getFirst().getMethod();
        Node node = entryPoints.computeIfAbsent(entry, m -> new Node(m, null));
        // Every node on the path adds the samples to its subtree count; only the innermost adds
        // them to its own count. Five samples in C, called from B, called from A, add 5 to all
        // three subtree counts and to C's count.
        node.subtreeCount += samples;
        for (int i = 1; i < frames.size(); i++) {
            // The child is keyed by the caller frame's bci.
            node = node.child(frames.get(i - 1).getBCI(), (AnalysisMethod) frames.get(i).getMethod());
            node.subtreeCount += samples;
        }
        node.count += samples;
        totalTreeCount += samples;
    }

    public Map<AnalysisMethod, Node> entryPoints() {
        return entryPoints;
    }

    public long getTotalTreeCount() {
        return totalTreeCount;
    }

    /** Whether any sampled context runs the method. */
    public boolean hasMethod(HostedMethod method) {
        // Depth-first over every node, stopping at the first match; no visited set is needed
        // because each node has exactly one parent.
        List<Node> pending = new ArrayList<>(entryPoints.values());
        while (!pending.isEmpty()) {
            Node node = pending.removeLast();
            if (node.method.equals(method.wrapped)) {
                return true;
            }
            node.children.values().forEach(pending::addAll);
        }
        return false;
    }
}
