/*
 * Builds a calling-context tree from sampled stacks in the PGO profiles, so callers can ask how
 * hot a context is and which callees were seen at a call site. The constructor reverses each
 * sample path, grows it under the root for its outermost method, and adds the sample count to the
 * deepest node. It then sums counts bottom-up into each node's totalCount and the tree-wide
 * totalSamples. CallNode is an inner class, so heat and frequency queries read the enclosing
 * tree's totalSamples and hotContextsRatio. Those queries give correct figures only once the
 * constructor has returned.
 */
package com.oracle.svm.enterprise.hosted.pgo;

import com.oracle.graal.pointsto.meta.AnalysisMethod;
import com.oracle.svm.core.option.HostedOptionValues;
import com.oracle.svm.enterprise.hosted.aotinliner.AOTInlinerOptions;
import com.oracle.svm.enterprise.hosted.pgo.profiles.PGOProfilesLookup;
import com.oracle.svm.enterprise.profiling.metadata.cctree.CallTreeNode;
import com.oracle.svm.enterprise.profiling.metadata.codepositions.MethodPositionKey;
import com.oracle.svm.hosted.meta.HostedMethod;
import com.oracle.svm.hosted.meta.HostedUniverse;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Supplier;

import jdk.vm.ci.code.BytecodePosition;
import jdk.vm.ci.meta.JavaMethodProfile;
import jdk.vm.ci.meta.ResolvedJavaMethod;

import org.graalvm.collections.Pair;
import jdk.graal.compiler.graph.NodeSourcePosition;

public class CallTree<D> {

    /**
     * One root per method that appears outermost in some sample path. Deeper frames hang below it,
     * keyed by call-site bci.
     */
    private final Map<AnalysisMethod, CallNode> rootNodes = new HashMap<>();
    private final Supplier<D> dataSupplier;
    /**
     * Sum of every root's totalCount, fixed at construction. It is the denominator for each node's
     * heat.
     */
    private final long totalSamples;
    private final double hotContextsRatio;

    public CallTree(PGOProfilesLookup profilesLookup, Supplier<D> dataSupplier) {
        this.dataSupplier = dataSupplier;
        // With no samples the map is empty, so the tree has no roots and totalSamples ends up 0.
        final Map<List<MethodPositionKey>, CallTreeNode> samples = profilesLookup.getSamples().orElseGet(HashMap::new);
        for (final Map.Entry<List<MethodPositionKey>, CallTreeNode> e : samples.entrySet()) {
            if (isIgnoredSample(e.getKey())) {
                continue;
            }
            final SamplePath path = SamplePath.fromPositions(e.getKey());
            final MethodPositionKey first = path.getFirst();
            // Paths that start in the same method share one root, so their subtrees merge.
            final CallNode node = rootNodes.computeIfAbsent(first.getMethod(), CallNode::new);
            final CallTreeNode rootTreeNode = e.getValue();
            final Optional<long[]> rootSamples = profilesLookup.getSample(rootTreeNode);
            // The root node is kept even when the lookup has no counts for it, so it can stay in
            // the tree with zero samples.
            rootSamples.ifPresent(s -> node.addSample(path, s));
        }
        // This must run after every path is added, because accumulateTotals adds into totalCount
        // rather than overwriting it. Running it a second time would double every total.
        totalSamples = computeTotalSamples();
        hotContextsRatio = (double) AOTInlinerOptions.AOTInlinerHotContextsRatio.getValue(HostedOptionValues.singleton());
    }

    public long getTotalSamples() {
        return totalSamples;
    }

    private long computeTotalSamples() {
        long totalSamples = 0;
        for (final CallNode node : rootNodes.values()) {
            accumulateTotals(node);
            totalSamples += node.totalCount;
        }
        return totalSamples;
    }

    /** Samples whose stack contains any of these methods are skipped. */
    private static final String[] IGNORED_METHODS = new String[]{
                    "java.lang.Thread.sleep",
                    "java.util.concurrent.locks.LockSupport.unpark",
                    "java.util.concurrent.locks.ReentrantLock.tryLock",
                    "jdk.internal.misc.Unsafe.park",
                    "jdk.internal.misc.Unsafe.unpark",
    };

    /**
     * A sample is dropped if any frame, not only the top one, formats as holder name, dot, method
     * name and equals one of the IGNORED_METHODS strings.
     */
    private static boolean isIgnoredSample(List<MethodPositionKey> entry) {
        for (MethodPositionKey key : entry) {
            for (String ignoredMethod : IGNORED_METHODS) {
                if (key.getMethod().format("%H.%n").equals(ignoredMethod)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Post-order sum of a node's own samples plus its subtree's counts. For example, a node with 2
     * own samples and children totalling 5 and 3 gets a totalCount of 10.
     */
    private void accumulateTotals(CallNode node) {
        node.totalCount += node.samples;
        for (final List<CallNode> children : node.children.values()) {
            for (final CallNode child : children) {
                accumulateTotals(child);
                node.totalCount += child.totalCount;
            }
        }
    }

    public Collection<AnalysisMethod> getMethods() {
        return rootNodes.keySet();
    }

    public CallNode getNode(HostedMethod method) {
        // Only roots are searched; a method that occurs only deeper in the tree gives null.
        return rootNodes.get(method.getWrapped());
    }

    /**
     * Walks every root depth-first. Each root frame is paired with bci 0, and each child frame
     * with the bci it was called from.
     */
    public void forEachPath(Consumer<List<Pair<CallNode, Integer>>> collector) {
        for (final CallNode node : rootNodes.values()) {
            node.collectPaths(collector, new ArrayList<>(), 0);
        }
    }

    public boolean containsMethod(HostedMethod method) {
        for (final CallNode node : rootNodes.values()) {
            if (node.containsMethod(method.wrapped)) {
                return true;
            }
        }
        return false;
    }

    public interface NodeView2 {
        JavaMethodProfile getProfile(HostedUniverse converter, BytecodePosition position);

        NodeView2 getChild(BytecodePosition position, ResolvedJavaMethod method);

        NodeView2 getParent();

        /**
         * Returns true if the heat of the node is above a certain threshold.
         */
        boolean isHot();

        /**
         * Returns true if the node is a recursive call and the sequence of calls leading up from
         * the previous occurrence of its method is repeated below the node.
         */
        boolean hasContinuousPath();

        double getFrequency(NodeSourcePosition pos, ResolvedJavaMethod callSite);
    }

    /**
     * A context node holds the method, its children grouped by the caller-side bci, its own sample
     * count and the subtree total.
     */
    public class CallNode implements NodeView2 {
        private final AnalysisMethod method;
        private final Map<Integer, List<CallNode>> children = new HashMap<>();
        /**
         * True when the method already occurs on the path from the root to this node, meaning a
         * recursive call.
         */
        private final boolean recursive;
        /**
         * Each node calls dataSupplier once, when it is constructed, and keeps its own per-node
         * payload.
         */
        private final D data = dataSupplier.get();
        private final int bci;
        private final CallNode parent;

        private long samples = 0;
        private long totalCount = 0;

        public CallNode(AnalysisMethod method) {
            this.method = method;
            this.recursive = false;
            this.parent = null;
            // Roots have no call site, so they use bci -1 and a null parent.
            this.bci = -1;
        }

        public CallNode(AnalysisMethod method, boolean recursive, CallNode parent, int bci) {
            this.method = method;
            this.recursive = recursive;
            this.parent = parent;
            this.bci = bci;
        }

        boolean containsMethod(AnalysisMethod analysisMethod) {
            if (method.equals(analysisMethod)) {
                return true;
            }

            for (final List<CallNode> children : children.values()) {
                for (final CallNode child : children) {
                    if (child.containsMethod(analysisMethod)) {
                        return true;
                    }
                }
            }
            return false;
        }

        public D getData() {
            return data;
        }

        public long getSamples() {
            return samples;
        }

        /**
         * Returns null, not an empty list, for a bci with no recorded calls.
         */
        public List<CallNode> getChildren(int bci) {
            return this.children.get(bci);
        }

        /**
         * Resolves an inlined position outermost-first. The outermost frame picks this node's
         * children at its bci. Each inner frame picks, among those children, the one for the
         * frame's method, then moves to that child's children at its bci. The result is null as
         * soon as any level is missing.
         */
        public List<CallNode> findChildren(BytecodePosition pos) {
            if (pos == null) {
                return null;
            }

            if (pos.getCaller() == null) {
                return getChildren(pos.getBCI());
            } else {
                final List<CallNode> children = findChildren(pos.getCaller());
                if (children == null) {
                    return null;
                }

                final CallNode child = findChildIn(children, pos.getMethod());
                if (child == null) {
                    return null;
                } else {
                    return child.getChildren(pos.getBCI());
                }
            }
        }

        /**
         * A HostedMethod is unwrapped to its AnalysisMethod before comparing. Any other method
         * type is cast to AnalysisMethod, so another type makes the cast throw.
         */
        private CallNode findChildIn(List<CallNode> children, ResolvedJavaMethod method) {
            final AnalysisMethod compareMethod;
            if (method instanceof HostedMethod) {
                compareMethod = ((HostedMethod) method).wrapped;
            } else {
                compareMethod = (AnalysisMethod) method;
            }
            for (final CallNode child : children) {
                if (child.method.equals(compareMethod)) {
                    return child;
                }
            }
            return null;
        }

        public AnalysisMethod getMethod() {
            return method;
        }

        /**
         * Step i takes the bci from entry i and the callee from entry i+1, then descends into or
         * creates that child. For a path A@3, B@7, C the counts land on C, under B at bci 7, under
         * A at bci 3. A one-entry path adds the counts to this node itself.
         */
        public void addSample(SamplePath path, long[] counts) {
            CallNode current = this;
            final Set<AnalysisMethod> expandedMethods = new HashSet<>();
            for (int i = 0; i < path.size() - 1; i++) {
                // The methods of every node visited so far, used to flag a new child as recursive.
                expandedMethods.add(current.method);

                final int bci = path.get(i).getBci();
                final AnalysisMethod target = path.get(i + 1).getMethod();

                final List<CallNode> children = current.children.computeIfAbsent(bci, key -> new ArrayList<>());
                current = findOrCreateChild(children, target, expandedMethods, current, bci);
            }

            // Each profile entry carries exactly one counter, which is added, not assigned, so
            // repeated paths accumulate.
            assert counts.length == 1;
            current.samples += counts[0];
        }

        private CallNode findOrCreateChild(List<CallNode> nodes, AnalysisMethod target, Set<AnalysisMethod> expandedMethods, CallNode current, int bci) {
            // Children under one bci are unique by method, so this reuse keeps each callee at most
            // once per call site.
            for (final CallNode node : nodes) {
                if (node.getMethod().equals(target)) {
                    return node;
                }
            }

            final CallNode child = new CallNode(target, expandedMethods.contains(target), current, bci);
            nodes.add(child);
            return child;
        }

        @Override
        public JavaMethodProfile getProfile(HostedUniverse converter, BytecodePosition position) {
            final List<CallNode> children = findChildren(position);
            if (children == null || children.isEmpty()) {
                return null;
            } else {
                // Child methods are unique per bci, so each entry gets exactly one count. The
                // counts are subtree totals, not just the callee's own samples.
                final Map<HostedMethod, Long> methodProbabilities = new HashMap<>();
                for (final CallNode child : children) {
                    methodProbabilities.put(converter.lookup(child.getMethod()), child.totalCount);
                }
                return ProfileUtils.createMethodProfile(methodProbabilities);
            }
        }

        public CallNode findChild(BytecodePosition position, ResolvedJavaMethod method) {
            final List<CallNode> children = findChildren(position);
            if (children == null) {
                return null;
            }
            return findChildIn(children, method);
        }

        @Override
        public NodeView2 getParent() {
            return parent;
        }

        @Override
        public boolean isHot() {
            // Heat is this subtree's share of all samples. With totalSamples at 0 the division
            // gives NaN or infinity, so a node with zero count is never hot.
            return getHeat() >= hotContextsRatio;
        }

        private boolean isRecursive() {
            return recursive;
        }

        private double getHeat() {
            return ((double) totalCount) / totalSamples;
        }

        @Override
        public double getFrequency(NodeSourcePosition pos, ResolvedJavaMethod callSite) {
            final CallNode child = findChild(pos, callSite);
            if (child == null) {
                return 0.0;
            }
            // The share of this node's total that went through the matched callee. A child total
            // of 30 under a total of 120 gives 0.25. An unknown call site gives 0.0.
            return ((double) child.totalCount) / totalCount;
        }

        @Override
        public boolean hasContinuousPath() {
            // recursive is set only when an ancestor has the same method, so the walk below always
            // meets that ancestor before the root's null parent.
            if (!isRecursive()) {
                return false;
            }

            final List<AnalysisMethod> methodPath = new ArrayList<>();
            final List<Integer> bciPath = new ArrayList<>();

            CallNode current = this;
            // Collects each method strictly between the earlier occurrence and this node, paired
            // with the bci it was called from in its own parent. For A calling B at bci 3 and B
            // calling A (this) at bci 7, this yields [B] with [3].
            while (!Objects.equals(current.parent.method, method)) {
                methodPath.add(current.parent.method);
                bciPath.add(current.parent.bci);
                current = current.parent;
            }

            Collections.reverse(methodPath);
            Collections.reverse(bciPath);

            current = this;
            // Replays that sequence downward from this node by exact bci and method. The call back
            // into the recursive method itself is not checked.
            for (int i = 0; i < methodPath.size(); i++) {
                current = findDirectChild(current, methodPath.get(i), bciPath.get(i));
                if (current == null) {
                    return false;
                }
            }
            return true;
        }

        private CallNode findDirectChild(CallNode current, AnalysisMethod method, int bci) {
            final List<CallNode> children = current.children.get(bci);
            if (children == null) {
                return null;
            }
            for (final CallNode child : children) {
                if (child.method.equals(method)) {
                    return child;
                }
            }
            return null;
        }

        private void collectPaths(Consumer<List<Pair<CallNode, Integer>>> collector, List<Pair<CallNode, Integer>> stack, int bci) {
            final Pair<CallNode, Integer> frame = Pair.create(this, bci);
            stack.add(frame);
            // The collector receives the same mutable stack each time; it changes as the walk goes
            // on, so a consumer that keeps a path must copy it.
            collector.accept(stack);

            children.forEach((callBci, nodes) -> {
                for (final CallNode child : nodes) {
                    child.collectPaths(collector, stack, callBci);
                }
            });

            // Pops this node's frame so that siblings visited next see only their shared
            // ancestors.
            stack.remove(frame);
        }

        public long getTotalCount() {
            return totalCount;
        }

        @Override
        public NodeView2 getChild(BytecodePosition position, ResolvedJavaMethod method) {
            return findChild(position, method);
        }
    }

    private static final class SamplePath {
        private final List<MethodPositionKey> path;

        private SamplePath(List<MethodPositionKey> path) {
            this.path = path;
        }

        public static SamplePath fromPositions(List<MethodPositionKey> path) {
            // A reversed copy, so index 0 is the profile list's last entry. That entry becomes the
            // tree root, and the input list is left unchanged.
            final List<MethodPositionKey> reversed = new ArrayList<>(path);
            Collections.reverse(reversed);
            return new SamplePath(reversed);
        }

        public MethodPositionKey getFirst() {
            return path.get(0);
        }

        public int size() {
            return path.size();
        }

        public MethodPositionKey get(int index) {
            return path.get(index);
        }
    }
}
