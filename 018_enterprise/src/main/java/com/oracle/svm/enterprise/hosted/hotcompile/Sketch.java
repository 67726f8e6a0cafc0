/*
 * Turns sampled stack paths, each a list of frames plus a hotness count, into trees of SketchNode
 * objects, grouping each node's children per bci in CallSite objects and keeping subtree totals
 * through recomputeSubtree. Nodes that carry a graft ratio are indexed by method. graftNode copies
 * one sketch's tree, scaled by that ratio, into a matching node of another sketch through
 * mergeInto, then refreshes the ancestors and the sketch-wide Budget. scaledSketch builds a sketch
 * with extra frames on top, estimateBudget prices one without building it, and the debug node
 * classes render a tree as a compiler Graph for dumping.
 */
package com.oracle.svm.enterprise.hosted.hotcompile;

import com.oracle.svm.util.ClassUtil;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.ToIntFunction;

import jdk.vm.ci.code.BytecodePosition;
import jdk.vm.ci.meta.ResolvedJavaMethod;

import org.graalvm.collections.Pair;
import jdk.graal.compiler.debug.DebugContext;
import jdk.graal.compiler.graph.Graph;
import jdk.graal.compiler.graph.Node;
import jdk.graal.compiler.graph.NodeClass;
import jdk.graal.compiler.graph.NodeSuccessorList;
import jdk.graal.compiler.nodeinfo.NodeCycles;
import jdk.graal.compiler.nodeinfo.NodeInfo;
import jdk.graal.compiler.nodeinfo.NodeSize;

import com.oracle.graal.phases.preciseinline.priorityinline.PriorityInlinable;

/**
 * Sketch of execution control flow, with references to methods from a profile.
 */
public abstract class Sketch<M extends ResolvedJavaMethod, L, S> implements PriorityInlinable {
    /**
     * Metrics about the entire tree.
     */
    public static final class Budget {
        /**
         * Snapshot of a whole tree's totals. Every with method returns a new instance. All of them
         * except withMethodCounts pass along the same methodCounts map object, while
         * withMethodCounts copies its argument.
         */
        private final long hotnessMax;
        private final long hotnessSum;
        private final int nodeCount;
        private final LinkedHashMap<ResolvedJavaMethod, Integer> methodCounts;

        /**
         * Stores the given map as is, without copying, so later changes to that map show up in
         * this budget's counts.
         */
        public Budget(long hotnessMax, long hotnessSum, int nodeCount, LinkedHashMap<ResolvedJavaMethod, Integer> methodCounts) {
            this.hotnessMax = hotnessMax;
            this.hotnessSum = hotnessSum;
            this.nodeCount = nodeCount;
            this.methodCounts = methodCounts;
        }

        /**
         * Starts with an empty method count map, as used by the path-based Sketch constructor and
         * by estimateBudget.
         */
        public Budget(long hotnessMax, long hotnessSum, int nodeCount) {
            this(hotnessMax, hotnessSum, nodeCount, new LinkedHashMap<>());
        }

        public long getHotnessMax() {
            return hotnessMax;
        }

        public long getHotnessSum() {
            return hotnessSum;
        }

        public int getNodeCount() {
            return nodeCount;
        }

        public LinkedHashMap<ResolvedJavaMethod, Integer> getMethodCounts() {
            return methodCounts;
        }

        /**
         * A method absent from the map counts as 0.
         */
        public int getCount(ResolvedJavaMethod method) {
            Integer count = methodCounts.get(method);
            return count != null ? count : 0;
        }

        public Budget withHotnessMax(long hotnessMax) {
            return new Budget(hotnessMax, hotnessSum, nodeCount, methodCounts);
        }

        public Budget withHotnessSum(long hotnessSum) {
            return new Budget(hotnessMax, hotnessSum, nodeCount, methodCounts);
        }

        public Budget withNodeCount(int nodeCount) {
            return new Budget(hotnessMax, hotnessSum, nodeCount, methodCounts);
        }

        /**
         * Copies the map, so a later recomputeSubtree on the root, which clears and refills the
         * root's own map, leaves this budget unchanged.
         */
        public Budget withMethodCounts(LinkedHashMap<ResolvedJavaMethod, Integer> methodCounts) {
            return new Budget(hotnessMax, hotnessSum, nodeCount, new LinkedHashMap<>(methodCounts));
        }
    }

    /**
     * Subtree sums and maxima:
     * <ul>
     * <li>subtreeHotnessMax = maximum of all hotness in the entire subtree, including this node</li>
     * <li>subtreeHotnessSum = sum of all hotness in the entire subtree, including this node</li>
     * <li>subtreeNodeCount = total count of all nodes in the current subtree; for leaf nodes it's the node's own count</li>
     * </ul>
     */
    public static final class SketchNode extends AbstractList implements PriorityInlinable.Entry {
        /**
         * A node is an AbstractList holding only itself (size 1, get(0) returns this), so a
         * CallSite with one child can store the node directly instead of allocating a list.
         */
        private final ResolvedJavaMethod method;
        // No call site for a method => node is a leaf.
        private final LinkedHashMap<Integer, CallSite> callSites;
        // Occurrence counts of methods in the subtree.
        private final LinkedHashMap<ResolvedJavaMethod, Integer> methodCounts;
        private long subtreeHotnessMax;
        private long subtreeHotnessSum;
        private int subtreeNodeCount;
        // Hotness of this node alone, excluding its children.
        private long nodeHotness;
        /**
         * Size of this node's method as given by the sketch's sizeFunction; unlike hotness, it is
         * not scaled when a subtree is copied.
         */
        private int nodeCount;
        private GraftRatio graftPoint; // if non-null, then graftable
        /**
         * Null for a tree root; set by CallSite.addChild, by the CallSite copy constructor and by
         * mergeInto when a node is moved.
         */
        private SketchNode parent;

        // Creates a node for a single frame.
        private SketchNode(ResolvedJavaMethod method, long hotness, int nodeCount, GraftRatio graftPoint) {
            this.method = method;
            this.callSites = new LinkedHashMap<>();
            this.methodCounts = new LinkedHashMap<>();
            // Seeds the count for the node's own method, giving a fresh leaf the same counts that
            // recomputeSubtree would give it.
            this.methodCounts.put(getMethod(), 1);

            this.nodeHotness = hotness;
            this.nodeCount = nodeCount;
            // With no children yet, the subtree totals equal the node's own values.
            this.subtreeHotnessMax = hotness;
            this.subtreeHotnessSum = hotness;
            this.subtreeNodeCount = nodeCount;
            this.graftPoint = graftPoint;
            this.parent = null;
        }

        /**
         * Copies one node's own state without its call sites, which copyScaled fills in
         * afterwards. Every hotness value and the graft ratio are multiplied by ratio and
         * truncated toward zero, while node counts and method counts are kept unchanged. For
         * example, nodeHotness 7 at ratio 0.5 becomes 3.
         */
        private SketchNode(SketchNode copyFrom, double ratio) {
            this.method = copyFrom.getMethod();
            this.callSites = new LinkedHashMap<>();
            this.methodCounts = new LinkedHashMap<>(copyFrom.methodCounts);

            this.nodeHotness = (long) (copyFrom.nodeHotness * ratio);
            this.nodeCount = copyFrom.nodeCount;
            this.subtreeHotnessMax = (long) (copyFrom.subtreeHotnessMax * ratio);
            this.subtreeHotnessSum = (long) (copyFrom.subtreeHotnessSum * ratio);
            this.subtreeNodeCount = copyFrom.subtreeNodeCount;
            // Scaling compounds: a node with graft ratio 0.4 copied at ratio 0.5 ends with graft
            // ratio 0.2.
            this.graftPoint = copyFrom.graftPoint != null ? copyFrom.graftPoint.scale(ratio) : null;
            this.parent = null;
        }

        public void setGraftPoint(GraftRatio gp) {
            this.graftPoint = gp;
        }

        public boolean isGraftPoint() {
            return this.graftPoint != null;
        }

        public long getSubtreeHotnessMax() {
            return subtreeHotnessMax;
        }

        public long getSubtreeHotnessSum() {
            return subtreeHotnessSum;
        }

        public LinkedHashMap<ResolvedJavaMethod, Integer> getMethodCounts() {
            return methodCounts;
        }

        /**
         * Callers must check isGraftPoint first, since graftPoint is null on other nodes.
         */
        public double getGraftRatio() {
            assert isGraftPoint();
            return this.graftPoint.ratio;
        }

        public SketchNode getParent() {
            return this.parent;
        }

        @Override
        public List<Entry> getChildren(int cursor) {
            // Implements the Entry lookup with the cursor used as a bci. It returns the children
            // at that call site, or null when the node has no call site at that bci. The raw cast
            // works because every SketchNode is an Entry.
            final CallSite callSite = this.callSites.get(cursor);
            return callSite == null
                    ? null
                    : (List) callSite.children;
        }

        @Override
        public boolean isLeaf() {
            return callSites.size() == 0;
        }

        @Override
        public boolean isRoot() {
            // Root status depends only on parent, so a copy made by copyScaled reports itself as a
            // root until it is attached somewhere.
            return this.parent == null;
        }

        @Override
        public ResolvedJavaMethod getMethod() {
            return this.method;
        }

        public long getNodeHotness() {
            return nodeHotness;
        }

        public int getNodeCount() {
            return nodeCount;
        }

        public int getSubtreeNodeCount() {
            return subtreeNodeCount;
        }

        public LinkedHashMap<Integer, CallSite> getCallSites() {
            return this.callSites;
        }

        /**
         * Creates the call site for bci on first use. This node's totals are not updated here, so
         * callers follow with recomputeSubtree or updateAncestors.
         */
        public void addChild(int bci, SketchNode node) {
            var callSite = this.getOrCreateCallSite(bci);
            callSite.addChild(this, node);
        }

        private CallSite getOrCreateCallSite(int bci) {
            var callSite = this.callSites.get(bci);
            if (callSite == null) {
                callSite = new CallSite();
                this.callSites.put(bci, callSite);
            }
            return callSite;
        }

        /**
         * Rebuilds this node's totals from its own values and its children's stored subtree
         * totals, one level deep only, so the children must already be current. Method counts end
         * up as the greatest number of times each method occurs on any single downward path from
         * this node. Children with counts {a:2} and {a:1, b:1} merge to {a:2, b:1}, and if this
         * node is for b it then holds {a:2, b:2}.
         */
        public void recomputeSubtree() {
            this.subtreeHotnessMax = this.nodeHotness;
            this.subtreeHotnessSum = this.nodeHotness;
            this.subtreeNodeCount = this.nodeCount;
            this.methodCounts.clear();
            for (CallSite callSite : this.getCallSites().values()) {
                for (SketchNode child : callSite.children) {
                    this.subtreeHotnessMax = Math.max(this.subtreeHotnessMax, child.subtreeHotnessMax);
                    this.subtreeHotnessSum += child.subtreeHotnessSum;
                    this.subtreeNodeCount += child.subtreeNodeCount;
                    mergeMethodCounts(this.methodCounts, child.methodCounts);
                }
            }
            // The node's own method is counted once per node, on top of whatever the merged
            // children contribute for that same method. A leaf ends with a count of 1, like the
            // constructor, which seeds it with 1.
            final Integer count = this.methodCounts.get(this.method);
            this.methodCounts.put(this.method, count == null ? 1 : count + 1);
        }

        /**
         * Takes the larger count per method instead of the sum, which keeps each count a per-path
         * maximum rather than a total over siblings.
         */
        private static void mergeMethodCounts(LinkedHashMap<ResolvedJavaMethod, Integer> dest, LinkedHashMap<ResolvedJavaMethod, Integer> src) {
            for (var entry : src.entrySet()) {
                final ResolvedJavaMethod srcMethod = entry.getKey();
                final Integer srcCount = entry.getValue();
                Integer destCount = dest.get(srcMethod);
                if (destCount == null) {
                    dest.put(srcMethod, srcCount);
                } else {
                    dest.put(srcMethod, Math.max(srcCount, destCount));
                }
            }
        }

        /**
         * Updates ancestors all the way to the root after this node was changed (e.g. grafted).
         */
        public void updateAncestors() {
            // Each ancestor is recomputed from its immediate children only, so siblings off this
            // path must already hold current totals; the cost grows with the depth of the node.
            this.recomputeSubtree();
            if (this.parent != null) {
                this.parent.updateAncestors();
            }
        }

        /**
         * Backs get(int): a node is a one-element list whose only element is itself.
         */
        public SketchNode getSelf(int idx) {
            if (idx == 0) {
                return this;
            } else {
                throw new IndexOutOfBoundsException("Node is a single element list, cannot index: " + idx);
            }
        }

        @Override
        public int size() {
            return 1;
        }

        /**
         * Deep-copies this subtree unscaled and hands it to the given sketch's wrap. The copy
         * shares no nodes with this tree, so later grafts into either tree do not reach the other.
         */
        public <S extends Sketch<?, ?, S>> S rebuildSketch(S sketch) {
            SketchNode rootCopy = copyScaled(this, 1.0);
            // A root that is not a graft point gets ratio 1.0, matching the assertion in the
            // node-based Sketch constructor that the root is one.
            if (rootCopy.graftPoint == null) {
                rootCopy.setGraftPoint(new GraftRatio(1.0));
            }
            return sketch.wrap(rootCopy);
        }


        @Override
        public int hashCode() {
            // Identity hash and equality replace AbstractList's element-wise versions, which for a
            // list that contains itself would recurse without end. They also keep structurally
            // equal nodes distinct as map keys.
            return System.identityHashCode(this);
        }

        @Override
        public boolean equals(Object other) {
            return other == this;
        }

        @Override
        public String toString() {
            // sh is the subtree hotness sum.
            return "sketch-node(" + this.method.format("%H.%n") + ", sh=" + this.subtreeHotnessSum + ")";
        }

        @Override
        public Object get(int idx) {
            return getSelf(idx);
        }
    }

    /**
     * The children reached through one bci of a node.
     */
    public static final class CallSite {
        /**
         * A single child is stored as the node itself, which acts as a single element list.
         */
        private List<SketchNode> children;

        /**
         * Starts with the immutable empty list. addChild replaces it rather than adding to it.
         */
        private CallSite() {
            this.children = Collections.emptyList();
        }

        /**
         * Deep-copies every child through copyScaled with the same ratio and points each copy's
         * parent at the new owner, keeping the original's empty, single-node or list form.
         */
        private CallSite(SketchNode parent, CallSite copyFrom, double ratio) {
            if (copyFrom.children.size() == 0) {
                this.children = Collections.emptyList();
            } else if (copyFrom.children instanceof SketchNode) { // optimize for single child
                SketchNode copiedChild = copyScaled((SketchNode) copyFrom.children, ratio);
                copiedChild.parent = parent;
                this.children = copiedChild;
            } else {
                this.children = new ArrayList<>();
                for (SketchNode origChild : copyFrom.children) {
                    SketchNode copiedChild = copyScaled(origChild, ratio);
                    copiedChild.parent = parent;
                    this.children.add(copiedChild);
                }
            }
        }

        public void addChild(SketchNode parent, SketchNode child) {
            // A node can sit in only one call site, so its parent must be cleared before it is
            // moved, as mergeInto does. The second child switches the storage from the node itself
            // to an ArrayList holding both.
            assert child.parent == null;
            if (this.children.size() == 0) {
                this.children = child;
            } else if (this.children instanceof SketchNode) {
                ArrayList<SketchNode> list = new ArrayList<>();
                list.add((SketchNode) this.children);
                list.add(child);
                this.children = list;
            } else {
                this.children.add(child);
            }
            child.parent = parent;
        }

        public List<SketchNode> getChildren() {
            return children;
        }

        /**
         * Linear scan returning the first child with an equal method, or null.
         */
        public SketchNode findChild(ResolvedJavaMethod method) {
            for (SketchNode child : this.children) {
                if (child.getMethod().equals(method)) {
                    return child;
                }
            }
            return null;
        }
    }

    /**
     * Fraction of a grafted sketch's hotness that a graft point receives. Its presence alone marks
     * a node as graftable, and instances are never changed: scale returns a new one.
     */
    private static final class GraftRatio {
        final double ratio;

        private GraftRatio(double ratio) {
            this.ratio = ratio;
        }

        public GraftRatio scale(double ratio) {
            return new GraftRatio(this.ratio * ratio);
        }
    }

    /**
     * Grafting changes the tree below this node but never replaces the root itself.
     */
    private final SketchNode root;
    /**
     * Maps each method to its graft-point nodes. The value is a single SketchNode, or an ArrayList
     * once a second node appears, in traversal order.
     */
    private final LinkedHashMap<ResolvedJavaMethod, Object> nodesByMethod;
    /**
     * Replaced, not mutated, by graftNode after each graft.
     */
    private Budget metrics;
    /**
     * Gives the node count for a method; it is applied to every frame in buildChain and in
     * estimateBudget.
     */
    protected final ToIntFunction<ResolvedJavaMethod> sizeFunction;

    /**
     * Parses a sketch from a path of frames and adds the path to the method index.
     */
    public Sketch(Pair<List<L>, Long> topFrames, ToIntFunction<ResolvedJavaMethod> sizeFunction, Object initArg) {
        // preInit must come before buildChain, which calls the abstract resolveMethod and getBci.
        // While this superclass constructor runs, a subclass's own fields are still unset, so any
        // state those methods need has to be set in the hook.
        preInit(initArg);
        this.sizeFunction = sizeFunction;

        // Parse path backwards
        this.root = buildChain(topFrames, null);

        this.nodesByMethod = new LinkedHashMap<>();
        // Method counts start empty here, unlike the node-based constructor, which takes the
        // root's map itself.
        this.metrics = new Budget(root.getSubtreeHotnessMax(), root.getSubtreeHotnessSum(), root.getSubtreeNodeCount());

        // For a freshly built chain, only the root carries a graft ratio, so it is the only node
        // indexed.
        indexSubtree(root);
    }

    public Sketch(SketchNode rootNode, ToIntFunction<ResolvedJavaMethod> sizeFunction, Object initArg) {
        assert rootNode.isGraftPoint() : rootNode;

        preInit(initArg);
        this.sizeFunction = sizeFunction;
        this.root = rootNode;

        this.nodesByMethod = new LinkedHashMap<>();
        // The Budget gets the root's own method count map, so it follows later recomputeSubtree
        // calls on the root until graftNode replaces the budget with a copy.
        this.metrics = new Budget(root.getSubtreeHotnessMax(), root.getSubtreeHotnessSum(), root.getSubtreeNodeCount(), root.getMethodCounts());
        indexSubtree(root);
    }

    /**
     * Hook for subclasses, called first in both constructors; it does nothing by default.
     */
    protected void preInit(Object initArg) {
    }

    public abstract M resolveMethod(L entry);

    /**
     * Used as the call-site key in this frame's node, under which the node of the frame just
     * before it in the list is added.
     */
    public abstract int getBci(L entry);

    public abstract S wrap(SketchNode root);

    public Budget getMetrics() {
        return this.metrics;
    }

    public ToIntFunction<ResolvedJavaMethod> getSizeFunction() {
        return sizeFunction;
    }

    public SketchNode getRoot() {
        return root;
    }

    /**
     * Walks the frames from index 0 upward, making each frame's node the parent of the previous
     * one, so the last frame becomes the returned root and frame 0 the deepest node. When child is
     * given, it hangs below frame 0. Only frame 0 receives the path's hotness, and only the last
     * frame gets graft ratio 1.0. For frames [f0, f1, f2] with hotness 50, the result is f2 -> f1
     * -> f0, with nodeHotness 0, 0 and 50 and a subtree sum of 50 at every level.
     */
    private SketchNode buildChain(Pair<List<L>, Long> allFrames, SketchNode child) {
        assert allFrames.getLeft().size() > 0 : allFrames;
        SketchNode parent = child;
        SketchNode localRoot = null;
        for (int i = 0; i < allFrames.getLeft().size(); i++) {
            L entry = allFrames.getLeft().get(i);
            boolean isLeaf = allFrames.getLeft().size() == i + 1;
            long hotness = i == 0 ? allFrames.getRight() : 0L;
            GraftRatio graftPoint = isLeaf ? new GraftRatio(1.0) : null;
            int nodeCount = sizeFunction.applyAsInt(resolveMethod(entry));

            final SketchNode node = new SketchNode(resolveMethod(entry), hotness, nodeCount, graftPoint);
            if (parent != null) {
                // The child is keyed by this frame's bci, and recomputeSubtree folds its totals in
                // at once, so each node is complete before the next frame wraps it.
                node.addChild(getBci(entry), parent);
                node.recomputeSubtree();
            }
            parent = node;
            localRoot = node;
        }
        return localRoot;
    }

    /**
     * Recursively deep-copies a subtree, scaling hotness and graft ratios by ratio. The returned
     * copy has no parent.
     */
    private static SketchNode copyScaled(SketchNode copyFrom, double ratio) {
        final SketchNode result = new SketchNode(copyFrom, ratio);
        for (Map.Entry<Integer, CallSite> callSite : copyFrom.getCallSites().entrySet()) {
            final Integer bci = callSite.getKey();
            final CallSite copyFromCallSite = callSite.getValue();
            final CallSite callSiteCopy = new CallSite(result, copyFromCallSite, ratio);
            result.callSites.put(bci, callSiteCopy);
        }
        return result;
    }

    /**
     * Adds graftee's tree into mergeInto, which must be for the same method. Hotness of matched
     * nodes is added, children are paired per bci by method and merged recursively, and children
     * or whole call sites missing on the left are moved over, not copied. Moved nodes go into this
     * sketch's index, so this must be the sketch that owns mergeInto, and graftee must be a
     * discarded copy, as graftNode passes. Node counts are not added: a matched node keeps its own
     * nodeCount.
     */
    private void mergeInto(SketchNode mergeInto, SketchNode graftee) {
        assert mergeInto.getMethod().equals(graftee.getMethod()) : mergeInto.getMethod() + " does not correspond to graftee method " + graftee.getMethod();

        final var rhsCallSites = graftee.getCallSites().entrySet();

        // Hotness of merge target increases by hotness of the graftee
        mergeInto.nodeHotness += graftee.nodeHotness;

        for (var rhsEntry : rhsCallSites) {
            final Integer bci = rhsEntry.getKey();
            final CallSite rhsCallSite = rhsEntry.getValue();

            final CallSite lhsCallSite = mergeInto.getCallSites().get(bci);
            if (lhsCallSite != null) {
                // Entered both, need to pair up all children
                for (SketchNode rhsChild : rhsCallSite.getChildren()) {
                    SketchNode lhsChild = lhsCallSite.findChild(rhsChild.getMethod());
                    if (lhsChild != null) {
                        // Found matching LHS&RHS => descend into the common node
                        this.mergeInto(lhsChild, rhsChild);
                    } else {
                        // Different method on right than left => can't descend, simply add new arc.
                        // LHS descendant not found => move the entire node from RHS to LHS
                        rhsChild.parent = null; // for assert in addChild
                        lhsCallSite.addChild(mergeInto, rhsChild);
                        indexSubtree(rhsChild); // add new children to graft index
                    }
                }
            } else {
                // bci entered only on the right => move them all to me and re-index
                for (SketchNode rhsChild : rhsCallSite.getChildren()) {
                    rhsChild.parent = mergeInto;
                }
                // The CallSite object is taken over as is, not copied, so graftee's map still
                // refers to it.
                mergeInto.callSites.put(bci, rhsCallSite);
                indexCallSite(rhsCallSite); // adds children recursively to graft index
            }
        }

        // Recompute the merged node's subtree totals
        mergeInto.recomputeSubtree();
    }

    /**
     * Unchecked cast of the root's method to M; the root is the outermost frame of the path.
     */
    public M getMethod() {
        return (M) root.getMethod();
    }

    public long getHotnessSum() {
        return metrics.getHotnessSum();
    }

    public int getNodeCount() {
        return metrics.getNodeCount();
    }

    /**
     * Only methods with at least one graft point appear, since only graft points are indexed.
     */
    public Iterable<ResolvedJavaMethod> getMethods() {
        return this.nodesByMethod.keySet();
    }

    private LinkedHashMap<ResolvedJavaMethod, Object> getMethodIndex() {
        return nodesByMethod;
    }

    /**
     * Returns all graft points for a given method. A single graft point is returned without creating a list.
     */
    public List<SketchNode> nodesFor(ResolvedJavaMethod method) {
        // When there are several nodes, the stored ArrayList itself is returned, so indexing
        // during a graft changes a list a caller may be iterating; graftMatching copies it for
        // that reason.
        var nodes = this.nodesByMethod.get(method);
        return nodes == null
                ? Collections.emptyList()
                : (nodes instanceof SketchNode ? Collections.singletonList((SketchNode) nodes) : (List<SketchNode>) nodes);
    }

    // Adds a graft point to the method index
    private void indexNode(SketchNode node) {
        // A method's entry goes from absent to a single node, then to an ArrayList on the second
        // node. Indexing the same node twice would list it twice.
        assert node.isGraftPoint() : node.getMethod();
        Object candidate = nodesByMethod.get(node.method);
        if (candidate == null) {
            nodesByMethod.put(node.method, node);
        } else if (candidate instanceof SketchNode) {
            var list = new ArrayList<SketchNode>();
            list.add((SketchNode) candidate);
            list.add(node);
            nodesByMethod.put(node.method, list);
        } else {
            ((ArrayList<SketchNode>) candidate).add(node);
        }
    }

    private void indexCallSite(CallSite callSite) {
        for (SketchNode child : callSite.children) {
            indexSubtree(child);
        }
    }

    /**
     * Depth first, with each node indexed before its children.
     */
    private void indexSubtree(SketchNode node) {
        if (node.isGraftPoint()) {
            indexNode(node);
        }
        for (CallSite callSite : node.callSites.values()) {
            for (final SketchNode child : callSite.children) {
                indexSubtree(child);
            }
        }
    }

    /**
     * Builds a new sketch whose tree is a copy of this one scaled by ratio, with topFrames stacked
     * above it by buildChain. Frame 0 of topFrames calls into the copied root, and the last frame
     * becomes the new root. This sketch is left unchanged.
     */
    public S scaledSketch(Pair<List<L>, Long> topFrames, double ratio) {
        SketchNode scaledRoot = copyScaled(this.root, ratio);
        SketchNode newTop = buildChain(topFrames, scaledRoot);
        return wrap(newTop);
    }

    /**
     * @param priced                frames and hotness on the top
     * @param bestCaseScalingFactor how much it will be scaled
     */
    public Budget estimateBudget(Pair<List<L>, Long> priced, double bestCaseScalingFactor) {
        // Predicts the totals scaledSketch would produce for the same frames and factor, without
        // building the tree. Hotness scales, the frames' hotness counts once, and node counts are
        // not scaled. With hotnessMax 1000, hotnessSum 5000, factor 0.5 and frame hotness 800, the
        // estimate is max 800 and sum 3300.
        final long hotnessMax = (long) Math.max(this.metrics.getHotnessMax() * bestCaseScalingFactor, priced.getRight());
        final long hotnessSum = (long) (this.metrics.getHotnessSum() * bestCaseScalingFactor + priced.getRight());
        // Adds the size of every priced frame to the unscaled node count, as buildChain does per
        // frame.
        final int nodeCount = getMetrics().getNodeCount() + priced.getLeft().stream().mapToInt(e -> getSizeFunction().applyAsInt(resolveMethod(e))).sum();
        // The estimate carries an empty method count map.
        return new Budget(hotnessMax, hotnessSum, nodeCount);
    }

    /**
     * Grafts this sketch into every graft point of graftSource whose method equals this sketch's
     * root method and that passes filter, and returns how many grafts were made.
     */
    public int graftMatching(Sketch<M, L, S> graftSource, Predicate<SketchNode> filter) {
        // Copied because each graft can index new graft points for the same method, for example
        // when this tree contains its root method again. Iterating the live ArrayList from
        // nodesFor would then throw ConcurrentModificationException.
        final List<SketchNode> matches = new ArrayList<>(graftSource.nodesFor(getMethod()));

        int result = 0;
        for (SketchNode graftPoint : matches) {
            if (filter.test(graftPoint)) {
                graftNode(graftSource, graftPoint);
                result++;
            }
        }
        return result;
    }

    /**
     * Merges a copy of this sketch's tree, scaled by the graft point's ratio, into graftPoint;
     * this sketch is not modified. graftPoint must belong to graftSource, whose index and metrics
     * are the ones updated. With graft ratio 0.25 and a root subtree hotness sum of 400,
     * graftPoint's subtree sum grows by about 100.
     */
    public void graftNode(Sketch<M, L, S> graftSource, SketchNode graftPoint) {
        double ratio = graftPoint.getGraftRatio();
        graftSource.mergeInto(graftPoint, copyScaled(this.root, ratio));
        // mergeInto recomputed only nodes inside the merged subtree, so totals from graftPoint up
        // to the root are refreshed here before metrics are read from the root.
        graftPoint.updateAncestors(); // leading up to the graft point
        graftSource.metrics = // total metrics, from the root
                graftSource.metrics
                        .withHotnessMax(graftSource.root.getSubtreeHotnessMax())
                        .withHotnessSum(graftSource.root.getSubtreeHotnessSum())
                        .withNodeCount(graftSource.root.getSubtreeNodeCount())
                        .withMethodCounts(graftSource.root.getMethodCounts());
    }

    /**
     * Returns a possibly empty prefix of 'path' up to the topmost graft point.
     */
    public List<L> trimToGraftPoint(List<L> path) {
        // Follow the path downwards, keep track of the last matching graft point
        SketchNode node = this.root;
        // Frames are ordered as for buildChain, with the last frame at the root, so the walk
        // starts at the last index and steps toward frame 0. Every step must find an existing call
        // site and child, so the path has to lie in this tree from its root down. The result stops
        // before the deepest graft-point frame found, or before the last frame if there is none.
        // For [f0, f1, f2, f3] with only f1's node a graft point, the result is [f0]; with none,
        // it is [f0, f1, f2]; a single-frame path gives an empty list.
        int topGraftedFrameIdx = path.size() - 1;
        for (int i = path.size() - 1; i > 0; i--) {
            node = node.callSites.get(getBci(path.get(i))).findChild(resolveMethod(path.get(i - 1)));
            if (node.isGraftPoint()) {
                topGraftedFrameIdx = i - 1;
            }
        }
        // Copied so the result does not stay a view of path's backing list.
        return new ArrayList<>(path.subList(0, topGraftedFrameIdx));
    }

    /**
     * Applies mapper to each path in order, giving one sketch per path.
     */
    public static <M extends ResolvedJavaMethod, C, S extends Sketch<M, C, S>> List<S> createSketches(
            List<Pair<List<C>, Long>> decoded,
            Function<Pair<List<C>, Long>, S> mapper) {
        List<S> sketches = new ArrayList<>();
        for (Pair<List<C>, Long> path : decoded) {
            sketches.add(mapper.apply(path));
        }
        return sketches;
    }


    /**
     * Returns the first node with an equal method, or null; findPath uses it to pick a node from a
     * list of candidates.
     */
    public static SketchNode findNode(List<SketchNode> nodes, ResolvedJavaMethod method) {
        for (SketchNode node : nodes) {
            if (node.getMethod().equals(method)) {
                return node;
            }
        }
        return null;
    }

    /**
     * Resolves an inline stack by recursing to its outermost caller first. With no stack, the
     * candidates, a single root, are returned. Otherwise, the node for the current method is found
     * among the nodes produced at the caller level, and its children at the current bci are
     * returned. When a level yields nothing, sketchProvider may supply the root of another sketch
     * for the current method, and the search continues there. Null means no match.
     */
    private List<SketchNode> findPath(List<SketchNode> candidateRoots, BytecodePosition inlineStack, Function<ResolvedJavaMethod, Sketch<M, L, S>> sketchProvider) {
        List<SketchNode> nodesAtBci = null;
        if (inlineStack != null) {
            var options = findPath(candidateRoots, inlineStack.getCaller(), sketchProvider);
            // The caller chain did not match, so the search restarts from the provider's sketch
            // for this method, if there is one.
            if (options == null && sketchProvider != null) {
                var options1 = sketchProvider.apply(inlineStack.getMethod());
                options = options1 != null ? Collections.singletonList(options1.getRoot()) : null;
            }
            if (options == null) {
                return null;
            }
            var node = findNode(options, inlineStack.getMethod());
            // The caller level produced nodes, but none for this method.
            if (node == null && sketchProvider != null) {
                var sketch = sketchProvider.apply(inlineStack.getMethod());
                node = sketch != null ? sketch.getRoot() : null;
            }
            if (node == null) {
                return null;
            }
            // getChildren returns null for a bci without a call site, and the enclosing level
            // treats that like a failed caller match.
            nodesAtBci = (List) node.getChildren(inlineStack.getBCI());
        } else {
            assert candidateRoots.size() == 1 : "Sketch root must be a single node: " + candidateRoots;
            nodesAtBci = candidateRoots;
        }
        return nodesAtBci;
    }

    public List<SketchNode> findNodesAt(BytecodePosition inlineStack, Function<ResolvedJavaMethod, Sketch<M, L, S>> sketchProvider) {
        // Starts from this sketch's root alone and turns a null result from findPath into an empty
        // list.
        var findResult = findPath(Collections.singletonList(this.getRoot()), inlineStack, sketchProvider);
        return findResult != null ? findResult : Collections.emptyList();
    }

    @Override
    public String toString() {
        return String.format("%s[%s, h=%d]",
                ClassUtil.getUnqualifiedName(this.getClass()),
                this.getMethod().format("%H.%n"),
                this.getHotnessSum());
    }

    /**
     * Builds a fresh Graph for this sketch and dumps it under caption.
     */
    public void dump(DebugContext debug, String caption) {
        debug.forceDump(toGraph(debug), caption);
    }

    /**
     * Adds one SketchGraphRoot for the sketch and one DebugNode per tree node. Call-site bcis are
     * not kept; children appear as successors in call-site order, then child order.
     */
    public void addToGraph(Graph graph) {
        var rootGraphNode = graph.add(new SketchGraphRoot(this));
        var treeRoot = addNodeToGraph(graph, this.root);
        rootGraphNode.setRoot(treeRoot);
    }

    public Graph toGraph(DebugContext debug) {
        Graph graph = new Graph(this.getMethod().format("sketch[%H.%n]"), debug.getOptions(), debug, false);
        addToGraph(graph);
        return graph;
    }

    private DebugNode addNodeToGraph(Graph graph, SketchNode node) {
        // Recurses into every child, so the graph mirrors the whole tree.
        var graphNode = graph.add(new DebugNode(node));
        for (var cs : node.callSites.values()) {
            for (var c : cs.children) {
                var childNode = addNodeToGraph(graph, c);
                graphNode.successors.add(childNode);
            }
        }
        return graphNode;
    }

    /**
     * The root node serves as the inlining entry, and its getChildren looks up children by bci.
     */
    public PriorityInlinable.Entry getRootEntry() {
        return getRoot();
    }

    @NodeInfo(
            nameTemplate = "{p#shortMethodName/s}{p#graftPointInfo/s}, nodeHotness={p#nodeHotness}/{p#subtreeHotnessSum}, nc={p#nodeCount}/{p#subtreeNodeCount}",
            cycles = NodeCycles.CYCLES_IGNORED,
            size = NodeSize.SIZE_IGNORED)
    private static class DebugNode extends Node {
        /**
         * Graph node mirroring one SketchNode. The properties set in getDebugProperties fill the
         * nameTemplate placeholders, such as shortMethodName, graftPointInfo and the hotness and
         * count pairs.
         */
        public static final NodeClass<DebugNode> TYPE = NodeClass.create(DebugNode.class);
        @Successor
        private NodeSuccessorList<DebugNode> successors = new NodeSuccessorList<>(this, 0);
        private final SketchNode sketchNode;

        protected DebugNode(SketchNode sketchNode) {
            super(TYPE);
            this.sketchNode = sketchNode;
        }

        @Override
        public Map<Object, Object> getDebugProperties(Map<Object, Object> map) {
            Map<Object, Object> debugProperties = super.getDebugProperties(map);
            debugProperties.put("nodeHotness", this.sketchNode.getNodeHotness());
            debugProperties.put("subtreeHotnessMax", this.sketchNode.getSubtreeHotnessMax());
            debugProperties.put("subtreeHotnessSum", this.sketchNode.getSubtreeHotnessSum());
            debugProperties.put("nodeCount", this.sketchNode.getNodeCount());
            debugProperties.put("subtreeNodeCount", this.sketchNode.getSubtreeNodeCount());
            debugProperties.put("graftPoint", this.sketchNode.isGraftPoint());
            // A label suffix is added only for graft points, showing the ratio to two decimals and
            // the subtree hotness maximum, as in " (GP r=0.25,h=120)".
            String gp = this.sketchNode.isGraftPoint() ? " (GP r=" + String.format("%.2f", this.sketchNode.getGraftRatio()) + ",h=" + this.sketchNode.getSubtreeHotnessMax() + ")" : "";
            debugProperties.put("graftPointInfo", gp);
            if (this.sketchNode.isGraftPoint()) {
                debugProperties.put("graftPointRatio", this.sketchNode.getGraftRatio());
            }
            debugProperties.put("method", this.sketchNode.method.format("%H.%n"));
            debugProperties.put("shortMethodName", this.sketchNode.method.format("%h.%n"));
            return debugProperties;
        }
    }

    @NodeInfo(
            nameTemplate = "Sketch {p#method/s}, h={p#hotnessSum}, nc={p#nodeCount}",
            cycles = NodeCycles.CYCLES_IGNORED,
            size = NodeSize.SIZE_IGNORED)
    private static class SketchGraphRoot extends Node {
        /**
         * Graph entry node for a whole sketch, showing the sketch-wide Budget totals rather than
         * the root node's own values.
         */
        public static final NodeClass<SketchGraphRoot> TYPE = NodeClass.create(SketchGraphRoot.class);
        private final Sketch<?, ?, ?> sketch;
        @Successor
        private DebugNode rootNode;

        protected SketchGraphRoot(Sketch<?, ?, ?> sketch) {
            super(TYPE);
            this.sketch = sketch;
            this.rootNode = null;
        }

        @Override
        public Map<Object, Object> getDebugProperties(Map<Object, Object> map) {
            Map<Object, Object> debugProperties = super.getDebugProperties(map);
            // Reads rootNode, so setRoot must have been called first, as addToGraph does right
            // after creating this node.
            debugProperties.put("method", this.rootNode.sketchNode.getMethod().format("%H.%n"));
            debugProperties.put("hotnessSum", this.sketch.metrics.getHotnessSum());
            debugProperties.put("hotnessMax", this.sketch.metrics.getHotnessMax());
            debugProperties.put("nodeCount", this.sketch.metrics.getNodeCount());
            return debugProperties;
        }

        public void setRoot(DebugNode rootNode) {
            // updatePredecessor moves the predecessor link from the old successor to the new one,
            // keeping the graph's edges consistent with this field.
            this.updatePredecessor(this.rootNode, rootNode);
            this.rootNode = rootNode;
        }
    }
}
