package com.oracle.svm.enterprise.hosted.code.layout;

import com.oracle.svm.core.SubstrateOptions;
import com.oracle.svm.core.option.HostedOptionKey;
import com.oracle.svm.core.util.VMError;
import com.oracle.svm.hosted.meta.HostedMethod;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.graalvm.collections.UnmodifiableMapCursor;

/**
 * Orders the code section so methods that call each other often sit next to each other: clustered
 * head methods first, then the rest of the profiled methods, then the unprofiled ones.
 */
public final class CodeSectionLayoutOptimizer extends LayoutBase implements Layout {

    /**
     * Only head methods are clustered. When the size limit is on, clusters stop growing once two
     * of them together would reach a page.
     */
    public static class Options {
        /**
         * Number of the most frequently called methods that take part in clustering.
         */
        public static final HostedOptionKey<Integer> CodeSectionLayoutOptimizationClosestIsBestGraphSize = new HostedOptionKey<>(4000);

        /**
         * Controls if the generated layout should be limited by page size.
         */
        public static final HostedOptionKey<Boolean> CodeSectionLayoutOptimizationSizeLimit = new HostedOptionKey<>(true);
    }

    /**
     * Call counts among the head methods, copied from {@link #callEdges}.
     */
    private final Map<HostedMethod, Map<HostedMethod, Long>> edgeCounts;
    /**
     * Profiled methods beyond the head size, in sortByCount order; they are laid out after the
     * clusters.
     */
    private final List<HostedMethod> tailMethods = new ArrayList<>();

    /**
     * The most frequently called methods, which take part in clustering.
     */
    private final Set<HostedMethod> headSet = new HashSet<>();

    CodeSectionLayoutOptimizer(Set<HostedMethod> hostedMethods) {
        super(hostedMethods);
        edgeCounts = new IdentityHashMap<>();
        initHeadAndTail();
    }

    /**
     * Splitting out the methods that fall outside the clustering range.
     * These are placed after the clustered methods.
     */
    private void initHeadAndTail() {
        // The first methods of sortByCount order, up to the head size, form the head; the same
        // iterator then continues with the tail.
        Iterator<HostedMethod> callerIterator = SortedLayout.sortByCount(this.profiled).iterator();
        for (int i = 0; i < Options.CodeSectionLayoutOptimizationClosestIsBestGraphSize.getValue() && callerIterator.hasNext(); ++i) {
            HostedMethod caller = callerIterator.next();
            headSet.add(caller);

            if (callEdges.containsKey(caller)) {
                // A mutable copy, since removeOutsideHead deletes entries from it.
                Map<HostedMethod, Long> map = new IdentityHashMap<>();
                // Populate the callees in the edge counts.
                UnmodifiableMapCursor<HostedMethod, Long> cursor = callEdges.get(caller).getEntries();
                while (cursor.advance()) {
                    map.put(cursor.getKey(), cursor.getValue());
                }
                edgeCounts.put(caller, map);
            }
        }
        // Runs only after the head is complete, because a callee may join the head after its
        // caller was copied.
        removeOutsideHead();
        while (callerIterator.hasNext()) {
            tailMethods.add(callerIterator.next());
        }
    }

    /**
     * Remove all callee counts from the {@link #edgeCounts} whose callee is not in {@link #headSet}.
     * {@link #edgeCounts} remain unchanged otherwise.
     */
    private void removeOutsideHead() {
        // Callees are gathered from all callers first and then removed from every caller's map.
        List<HostedMethod> toRemove = new ArrayList<>();
        Iterator<Map<HostedMethod, Long>> callerProfiles = edgeCounts.values().iterator();
        while (callerProfiles.hasNext()) {
            for (Map.Entry<HostedMethod, Long> entry : callerProfiles.next().entrySet()) {
                if (!headSet.contains(entry.getKey())) {
                    toRemove.add(entry.getKey());
                }
            }
        }
        for (Map.Entry<HostedMethod, Map<HostedMethod, Long>> edgeLine : edgeCounts.entrySet()) {
            for (HostedMethod tail : toRemove) {
                edgeLine.getValue().remove(tail);
            }
        }
    }

    @Override
    public List<HostedMethod> computeOrder() {
        List<HostedMethod> res = new ArrayList<>();
        res.addAll(clusterOrder());
        res.addAll(tailMethods);
        res.addAll(unprofiled);
        checkOrder(res);
        return res;
    }

    /**
     * Single-method clusters of the call graph, used to look up the cluster of a method.
     */
    private final Set<Cluster> clusters = new HashSet<>();

    /**
     * Clusters that can still be merged.
     */
    private final Set<Cluster> pending = new HashSet<>();
    /**
     * Clusters that are not merged any further.
     */
    private final Set<Cluster> finished = new HashSet<>();

    /**
     * Clusters the methods along their heaviest call edges and returns them in layout order.
     */
    public List<HostedMethod> clusterOrder() {
        // Constructing the call graph in clusters, initially each cluster only has one method.
        buildClusters(clusters);
        // A second set of the same clusters is used for merging.
        buildClusters(pending);

        // Both sets are built from the same edgeCounts. clusters keeps the single-method graph
        // that candidateEdges reads, while pending is the set that gets merged.
        assert clusters.size() == pending.size() : String.format("After construction, callerCalleeGraph and clusters should be of the same size %d != %d", clusters.size(), pending.size());

        Set<Cluster> roots = mergeAll();

        // roots is pending itself, now with the finished clusters added. HashSet order decides the
        // order of the clusters; only the order of methods inside each cluster is chosen.
        roots.addAll(finished);
        // Collect the methods of all clusters in order
        List<HostedMethod> clusterLayout = new ArrayList<>();
        roots.forEach(root -> clusterLayout.addAll(root.methods));
        return clusterLayout;
    }

    public static boolean sizeLimited() {
        return Options.CodeSectionLayoutOptimizationSizeLimit.getValue();
    }

    /**
     * Creates clusters in the given set for the callers and callees in {@link #edgeCounts}
     * and records the calls between them.
     */
    private void buildClusters(Set<Cluster> target) {
        for (Map.Entry<HostedMethod, Map<HostedMethod, Long>> profile : this.edgeCounts.entrySet()) {
            HostedMethod caller = profile.getKey();
            Cluster callerCluster = clusterFor(caller, target);

            // addCalls keeps counts symmetric: A calling B 5 times and B calling A 3 times give 8
            // on both sides.
            profile.getValue().forEach((callee, numCalls) -> {
                // do not add the self-calls into the graph.
                if (!callee.equals(caller)) {
                    Cluster calleeCluster = clusterFor(callee, target);
                    callerCluster.addCalls(calleeCluster, numCalls);
                }
            });
        }
    }

    /** Retrieves a {@link Cluster} containing the target {@link HostedMethod}.
     *  If not existing, a new {@link Cluster} with only target is created, added to the given set and returned.
     */
    private static Cluster clusterFor(HostedMethod target, Set<Cluster> clusterSet) {
        // A linear search that relies on isSingle, so it is only valid for sets where every
        // cluster still holds one method.
        Cluster callerOrCallee = findCluster(target, clusterSet);
        if (callerOrCallee != null) {
            return callerOrCallee;
        }
        callerOrCallee = new Cluster(target);
        addCluster(callerOrCallee, clusterSet);
        return callerOrCallee;
    }

    private static void addCluster(Cluster cluster, Set<Cluster> target) {
        target.add(cluster);
    }

    /**
     * Removes the two clusters from {@link #pending} and from their neighbors.
     * Returns {@code true} if the size is limited and the two clusters do not fit in a page together;
     * then the single-method clusters of their methods are removed from {@link #clusters}.
     * <br>Otherwise {@code false} is returned.
     */
    private boolean merge(Cluster caller, Cluster callee) {
        // Must run after mergeNodes: when the merge is too large, removeMerged drops single-method
        // clusters that candidateEdges looks up.
        pending.remove(caller);
        pending.remove(callee);

        Set<Cluster> neighbours = new HashSet<>(caller.neighbors.keySet());
        neighbours.addAll(callee.neighbors.keySet());
        // Neighbors lose their links to the two old clusters; the merged cluster already carries
        // their combined counts.
        for (Cluster n : neighbours) {
            // the two clusters are replaced by their merge
            n.neighbors.remove(caller);
            n.neighbors.remove(callee);
        }

        // This is the same test mergeAll applies to the same two clusters, so both agree on
        // whether the merge is closed.
        if (sizeLimited() && !fitsInPage(caller, callee)) {
            List<HostedMethod> methods = new ArrayList<>(caller.methods);
            methods.addAll(callee.methods);

            removeMerged(methods);
            return true;
        }
        return false;
    }

    private void removeMerged(List<HostedMethod> removables) {
        List<Cluster> propaga = takeClustersContaining(removables, clusters);
        for (Cluster removable : propaga) {
            Set<Cluster> neighbors = removable.neighbors.keySet();
            for (Cluster neighbor : neighbors) {
                neighbor.removeNeighbor(removable);
            }
            clusters.remove(removable);
        }
    }

    /**
     * Find and return the clusters in the graph containing the given methods.
     * The methods that are found are removed from the list.
     */
    private static List<Cluster> takeClustersContaining(List<HostedMethod> methods, Set<Cluster> clusterGraph) {
        // Each cluster matches at most one method, and matched methods are removed from the
        // caller's list.
        List<Cluster> res = new ArrayList<>(methods.size());
        for (Cluster cluster : clusterGraph) {
            for (HostedMethod method : methods) {
                if (cluster.isSingle(method)) {
                    res.add(cluster);
                    methods.remove(method);
                    break;
                }
            }
        }
        return res;
    }

    private static Cluster findCluster(HostedMethod hostedMethod, Set<Cluster> clusters) {
        for (Cluster cluster : clusters) {
            if (cluster.isSingle(hostedMethod)) {
                return cluster;
            }
        }
        return null;
    }

    /**
     * Returns the heaviest edge reachable from the given clusters.
     */
    private ClusterEdge heaviestEdge(Set<Cluster> pending) {
        // visited is shared, so each connected component is walked once. Ties keep the edge found
        // first. An edge's direction follows the walk, not the call direction, since counts are
        // symmetric.
        ClusterEdge heaviestEdge = null;
        HashSet<Cluster> visited = new HashSet<>();
        for (Cluster from : pending) {
            ClusterEdge edge = collectEdges(from, visited, heaviestEdge);
            if (heaviestEdge == null || edge.calls > heaviestEdge.calls) {
                heaviestEdge = edge;
            }
        }
        return heaviestEdge;
    }

    private ClusterEdge collectEdges(Cluster cluster, Set<Cluster> visited, ClusterEdge heaviest) {
        if (visited.contains(cluster)) {
            return heaviest;
        }
        ClusterEdge heaviestEdge = heaviest;
        visited.add(cluster);
        for (Map.Entry<Cluster, Long> neighbor : cluster.neighbors.entrySet()) {
            ClusterEdge current = new ClusterEdge(cluster, neighbor.getKey(), neighbor.getValue());
            if (heaviestEdge == null || current.calls > heaviestEdge.calls) {
                heaviestEdge = current;
            }
            // Depth-first recursion, whose depth can reach the number of clusters in one
            // component.
            heaviestEdge = collectEdges(neighbor.getKey(), visited, heaviestEdge);
        }
        return heaviestEdge;
    }

    /**
     * Returns {@code true} if any pending cluster still has neighbors.
     */
    private boolean hasPending() {
        for (Cluster cluster : pending) {
            if (cluster.hasNeighbors()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Merge the caller and callee clusters such that the call succession could have the highest possibility.
     * <p>
     * Returns the merged cluster.
     */
    private Cluster mergeNodes(Cluster caller, Cluster callee) {
        // The heaviest call between an end method of each cluster decides the joint, so those two
        // methods become adjacent. With caller [a,b] and callee [c,d]: b–c gives [a,b,c,d], b–d
        // gives [a,b,d,c], a–c gives [d,c,a,b], and a–d gives [c,d,a,b].
        HostedMethod callerFirst = caller.first();
        HostedMethod callerLast = caller.last();
        HostedMethod calleeHead = callee.first();
        HostedMethod calleeTail = callee.last();
        ArrayList<ClusterEdge> candidateEdges = candidateEdges(callerFirst, callerLast, calleeHead, calleeTail);

        // Without a call between end methods, the callee is simply appended after the caller.
        if (candidateEdges.size() == 0) {
            return caller.mergeWith(callee);
        }
        ClusterEdge candidateEdge = Collections.max(candidateEdges, ClusterEdge.BY_CALLS);

        if (candidateEdge.fromContains(calleeHead) || candidateEdge.fromContains(calleeTail)) {
            // orient the edge from the caller to the callee
            candidateEdge = ClusterEdge.reversed(candidateEdge);
        }

        // reverse changes the callee's method list in place before the merge copies it.
        if (candidateEdge.fromContains(callerFirst)) {
            if (candidateEdge.toContains(calleeHead)) {
                return callee.reverse().mergeWith(caller);
            }
            if (candidateEdge.toContains(calleeTail)) {
                return callee.mergeWith(caller);
            }
        } else if (candidateEdge.fromContains(callerLast)) {
            if (candidateEdge.toContains(calleeHead)) {
                return caller.mergeWith(callee);
            }
            if (candidateEdge.toContains(calleeTail)) {
                return caller.mergeWith(callee.reverse());
            }
        }
        throw VMError.shouldNotReachHere("Error while merging nodes for code layout optimizations.");
    }

    private static void addEdge(Cluster from, Cluster to, ArrayList<ClusterEdge> edges) {
        // A missing end cluster yields no candidate.
        if (from == null || to == null) {
            return;
        }
        from.edgeTo(to).ifPresent(edge -> {
            edges.add(new ClusterEdge(from, to, edge));
        });
    }

    /**
     * Weights come from the single-method clusters in clusters, so they are the original
     * method-to-method counts, not summed cluster counts. A one-method cluster has first equal to
     * last, which avoids adding the same edge twice; at most four candidates result.
     */
    private ArrayList<ClusterEdge> candidateEdges(HostedMethod callerFirst, HostedMethod callerLast, HostedMethod calleeHead, HostedMethod calleeTail) {
        Cluster first = null, last = null, head = null, tail = null;
        for (Cluster cluster : clusters) {
            // Stops once all four end clusters are found.
            if (first != null && last != null && head != null && tail != null) {
                break;
            }
            if (cluster.isSingle(callerFirst)) {
                first = cluster;
            }
            if (cluster.isSingle(callerLast)) {
                last = cluster;
            }
            if (cluster.isSingle(calleeHead)) {
                head = cluster;
            }
            if (cluster.isSingle(calleeTail)) {
                tail = cluster;
            }
        }
        assert first != null && last != null && head != null && tail != null : "Clusters should be found!";
        ArrayList<ClusterEdge> edges = new ArrayList<>();
        addEdge(first, head, edges);
        boolean sameStartMethod = first.equals(last);
        boolean sameEndMethod = head.equals(tail);
        if (sameStartMethod && sameEndMethod) {
            // no further candidates
        } else if (sameStartMethod) {
            addEdge(first, tail, edges);
        } else if (sameEndMethod) {
            addEdge(last, head, edges);
        } else {
            addEdge(first, tail, edges);
            addEdge(last, head, edges);
            addEdge(last, tail, edges);
        }
        return edges;
    }

    /**
     * Repeatedly merges the two clusters of the heaviest edge while pending clusters have neighbors.
     * Merged clusters that do not fit in a page are moved to {@link #finished} when the size is limited.
     *
     * @return the remaining pending clusters
     */
    public Set<Cluster> mergeAll() {
        // Ends when no pending cluster has a neighbor left, since nothing more can then be merged.
        while (hasPending()) {
            ClusterEdge heaviestEdge = heaviestEdge(pending);
            Cluster merge = mergeNodes(heaviestEdge.from, heaviestEdge.to);
            // Only merged clusters that fit in a page stay open for further merges when the size is limited.
            if (!sizeLimited() || fitsInPage(heaviestEdge.from, heaviestEdge.to)) {
                // The merged size is the sum of both sizes. With a 4096-byte page, 3000 and 1000
                // stay open, but 3000 and 1096 do not, because the test is strictly less.
                addCluster(merge, pending);
            }
            // The closed cluster's neighbors still point to it, so those links are removed before
            // it is set aside.
            if (merge(heaviestEdge.from, heaviestEdge.to)) {
                // detach the merged cluster from its neighbors
                for (Cluster n : new HashSet<>(merge.neighbors.keySet())) {
                    n.neighbors.remove(merge);
                }
                // the merged cluster is not merged again
                finished.add(merge);
            }
        }
        return pending;
    }

    static int pageSize() {
        return SubstrateOptions.getPageSize();
    }
    static boolean fitsInPage(Cluster first, Cluster second) {
        return first.codeSize() + second.codeSize() < pageSize();
    }

    /**
     * A call edge between two clusters, weighted by its number of calls.
     */
    public static class ClusterEdge {
        final Cluster from;
        final Cluster to;
        public final long calls;
        /**
         * Picks the candidate with the most calls.
         */
        static final Comparator<ClusterEdge> BY_CALLS = Comparator.comparingLong(e -> e.calls);


        ClusterEdge(Cluster from, Cluster to, Long calls) {
            this.from = from;
            this.to = to;
            this.calls = calls;
        }

        public Cluster getFrom() {
            return from;
        }

        public Cluster getTo() {
            return to;
        }

        static ClusterEdge reversed(ClusterEdge edge) {
            return new ClusterEdge(edge.to, edge.from, edge.calls);
        }

        public boolean fromContains(HostedMethod method) {
            return from.contains(method);
        }

        public boolean toContains(HostedMethod method) {
            return to.contains(method);
        }

        @Override
        public String toString() {
            return "Edge{" +
                   "from = " + from.methodNames() +
                   ", to = " + to.methodNames() +
                   ", numberOfCalls=" + calls +
                   '}';
        }
    }

    /**
     * A node in the call graph made of an ordered list of methods,
     * with the numbers of calls to its neighboring clusters.
     */
    public static class Cluster {
        /**
         * The layout order of the methods; it must be mutable because reverse works in place.
         */
        LinkedList<HostedMethod> methods;
        /**
         * Call counts to neighboring clusters; addCalls writes the same count on both sides.
         */
        final Map<Cluster, Long> neighbors = new HashMap<>();
        /**
         * The total code size of the methods.
         */
        private final int codeSize;

        public HostedMethod first() {
            return methods.getFirst();
        }

        public HostedMethod last() {
            return methods.getLast();
        }

        public int codeSize() {
            return codeSize;
        }

        public Cluster(HostedMethod hostedMethod) {
            this.methods = new LinkedList<>();
            methods.add(hostedMethod);
            codeSize = hostedMethod.getCodeSize();
        }

        /**
         * Makes a cluster of the given methods with the given total code size.
         * This is used by the mergeWith() operation.
         */
        public Cluster(Collection<HostedMethod> hostedMethods, int codeSize) {
            this.methods = new LinkedList<>(hostedMethods);
            this.codeSize = codeSize;
        }

        /**
         * Add the number of calls to or from another cluster to this cluster.
         * <p>
         * The count is stored in the neighbors of both clusters.
         */
        private void addCalls(Cluster otherCluster, long calls) {
            // Only this side's count is read; it matches the other side as long as both are
            // written through addCalls.
            long additional = neighbors.getOrDefault(otherCluster, 0L);
            neighbors.put(otherCluster, additional + calls);
            otherCluster.neighbors.put(this, additional + calls);
        }

        private boolean hasNeighbors() {
            return !neighbors.isEmpty();
        }

        private boolean contains(HostedMethod callerFirst) {
            return methods.contains(callerFirst);
        }

        private boolean isSingle(HostedMethod hostedMethod) {
            assert methods.size() == 1;
            return methods.get(0).equals(hostedMethod);
        }

        private Optional<Long> edgeTo(Cluster cluster) {
            // Matches the neighbor holding the target's first method, so a merged neighbor
            // containing it counts. Otherwise the exact key is tried, and no edge gives an empty
            // result.
            HostedMethod next = cluster.first();
            for (Map.Entry<Cluster, Long> e : this.neighbors.entrySet()) {
                if (e.getKey().contains(next)) {
                    return Optional.ofNullable(e.getValue());
                }
            }

            return Optional.ofNullable(this.neighbors.getOrDefault(cluster, null));
        }

        private void removeNeighbor(Cluster removable) {
            neighbors.remove(removable);
        }

        /**
         * This is used before mergeWith().
         * Reversed cluster is only used temporally until it is actually merged.
         */
        private Cluster reverse() {
            java.util.Collections.reverse(methods);
            return this;
        }

        /**
         * Returns a new instance of cluster, composed of this and another,
         * where the methods of this cluster come first.
         * The neighbours of the two cluster are added together, composing a new union.
         */
        private Cluster mergeWith(Cluster other) {
            List<HostedMethod> concat = new LinkedList<>(this.methods);
            concat.addAll(other.methods);
            // The merge's code size is the sum, e.g. 300 and 500 give 800.
            Cluster mergeNode = new Cluster(concat, codeSize() + other.codeSize());

            // remove calls between this and the other,
            // because they are inside the merged cluster
            this.neighbors.remove(other);
            other.neighbors.remove(this);

            // Counts to a shared neighbor are summed, e.g. 4 from this and 6 from the other give
            // 10. The other's entry is removed so the loop below does not add it again.
            this.neighbors.forEach((neighbor, thisCalls) -> {
                Long otherCalls = other.edgeTo(neighbor).orElse(0L);
                if (otherCalls > 0) {
                    other.neighbors.remove(neighbor);
                }
                mergeNode.addCalls(neighbor, otherCalls + thisCalls);
            });
            // Neighbors keep their links to the two old clusters until merge removes them.
            other.neighbors.forEach(mergeNode::addCalls);

            return mergeNode;
        }

        private String methodNames() {
            return String.format("[%s]", methods.stream().map(String::valueOf).collect(Collectors.joining(",")));
        }

        @Override
        public String toString() {
            StringBuilder neighborDescription = new StringBuilder();
            this.neighbors.forEach((cluster, calls) -> {
                neighborDescription.append(String.format("%s:%d, ", cluster.methodNames(), calls));
            });
            return "Cluster{" +
                   "hostedMethodsList = " + methodNames() +
                   ", neighbors = " + neighborDescription +
                   '}';
        }
    }
}
