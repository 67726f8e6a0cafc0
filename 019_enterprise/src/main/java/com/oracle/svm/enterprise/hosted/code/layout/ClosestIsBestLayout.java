/*
 * Orders the hottest profiled methods so that methods which call each other often sit next to each
 * other in the code section. The constructor keeps the top methods by call count and only the call
 * edges among them. collectClusteredMethods builds two graphs of one-method clusters from those
 * edges: initialClusters stays fixed and supplies per-method weights, while activeClusters is
 * merged greedily along the heaviest edge until no edges remain. With the page-size limit on, a
 * merge whose code reaches a page is emitted as is and leaves the graph. Output is clustered
 * methods, then remaining profiled methods by hotness, then unprofiled ones.
 */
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
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

final public class ClosestIsBestLayout extends BaseLayoutStrategy implements CodeLayoutStrategy {

    /**
     * Hosted options read by this layout: the graph size bounds how many of the hottest profiled
     * methods enter clustering, and the size limit switches on the page-size check in
     * mergeAllClusters and mergeClusters.
     */
    public static class LayoutOptions {
        /** Flag to set approx. max number of methods that will be tried reordering. */
        public static final HostedOptionKey<Integer> CodeSectionLayoutOptimizationClosestIsBestGraphSize = new HostedOptionKey<>(4000);
        /**
         * Limit size of a cluster to run function within an image page.
         * Enable by default.
         */
        public static final HostedOptionKey<Boolean> CodeSectionLayoutOptimizationSizeLimit = new HostedOptionKey<>(true);
    }

    /**
     * Only top functions will be tried reordering.
     */
    private final List<HostedMethod> remainingMethods = new ArrayList<>();
    /**
     * Hottest profiled methods, at most the graph-size option in number; only edges between two of
     * these survive pruning.
     */
    private final Set<HostedMethod> topMethods = new HashSet<>();

    /**
     * Per top method, an identity-keyed copy of its callee counts, so pruning edits the copy and
     * leaves the maps inside callerCalleeCounts untouched.
     */
    private final Map<HostedMethod, Map<HostedMethod, Long>> topMethodNeighbors = new IdentityHashMap<>();

    /**
     * The order matters: super must have filled profiledMethods before splitTopMethods reads it.
     */
    ClosestIsBestLayout(Map<HostedMethod, Map<HostedMethod, Long>> callerCalleeCounts, Set<HostedMethod> methods) {
        super(callerCalleeCounts, methods);
        splitTopMethods();
    }

    private void splitTopMethods() {
        // Sorting by descending call count makes the loop below take the hottest methods first;
        // the same iterator then continues with the colder rest.
        var sortedMethods = SortByHotnessLayout.sortByHotness(profiledMethods).iterator();
        // With the default of 4000 and, say, 10000 profiled methods, the first 4000 become top
        // methods and the other 6000 go to remainingMethods in hotness order.
        for (int i = 0; i < LayoutOptions.CodeSectionLayoutOptimizationClosestIsBestGraphSize.getValue() && sortedMethods.hasNext(); i++) {
            var m = sortedMethods.next();
            topMethods.add(m);
            // partitionMethods only puts a method into profiledMethods when callerCalleeCounts has
            // it as a key, so every top method gets an entry here.
            if (callerCalleeCounts.containsKey(m)) {
                var identityMap = new IdentityHashMap<>(callerCalleeCounts.get(m));
                topMethodNeighbors.put(m, identityMap);
            }
        }
        // Pruning has to wait until topMethods is complete, because a callee counts as cold only
        // once it is known not to be a top method.
        pruneColdNeighbors();
        // The iterator resumes where the loop stopped, so remainingMethods keeps the descending
        // hotness order.
        while (sortedMethods.hasNext()) {
            remainingMethods.add(sortedMethods.next());
        }
    }

    /**
     * Drops from every neighbor map each callee outside topMethods, so the cluster graph only
     * connects top methods.
     */
    private void pruneColdNeighbors() {
        // Cold callees are gathered first and removed in a second pass, so no map is changed while
        // its entry set is being iterated.
        ArrayList<HostedMethod> cold = new ArrayList<>();
        for (var p : topMethodNeighbors.entrySet()) {
            for (var e : p.getValue().entrySet()) {
                if (!topMethods.contains(e.getKey())) {
                    cold.add(e.getKey());
                }
            };
        };
        // A cold method found under one caller is removed from all maps; removing a key that is
        // not present has no effect.
        for (var e : topMethodNeighbors.entrySet()) {
            for (var m : cold) {
                e.getValue().remove(m);
            }
        }
    }

    @Override
    public List<HostedMethod> computeOrder() {
        // Clustered top methods come first, then the unclustered rest in hotness order, then
        // unprofiled methods; checkSize asserts nothing was dropped or added.
        var fullyOptimized = new ArrayList<HostedMethod>();
        fullyOptimized.addAll(collectClusteredMethods());
        fullyOptimized.addAll(remainingMethods);
        fullyOptimized.addAll(unprofiledMethods);
        checkSize(fullyOptimized);
        return fullyOptimized;
    }

    /**
     * One-method clusters that are never merged; collectCandidateEdges reads per-method weights
     * from them to orient merges, and retireClusters is the only place that removes them.
     */
    private final Set<Cluster> initialClusters = new HashSet<>();
    /**
     * Clusters still eligible for merging; a pair joined by the heaviest edge is replaced here by
     * their merged cluster if it fits.
     */
    private final Set<Cluster> activeClusters = new HashSet<>();
    /**
     * Merged clusters that reached the page size; they are cut off from every neighbor and emitted
     * without further merging.
     */
    private final Set<Cluster> finishedClusters = new HashSet<>();

    public List<HostedMethod> collectClusteredMethods() {
        // Both graphs come from the same edges but consist of separate Cluster objects, so merging
        // active clusters never alters the per-method weights in initialClusters.
        addEdgesToClusters(initialClusters);
        addEdgesToClusters(activeClusters);
        // Each top method gets exactly one cluster in each graph, so the two sizes must agree.
        assert initialClusters.size() == activeClusters.size()
                : String.format("After construction, callerCalleeGraph and clusters should be of the same size %d != %d", initialClusters.size(), activeClusters.size());
        // mergeAllClusters returns activeClusters itself, so the finished clusters are added into
        // that same set.
        var retired = mergeAllClusters();
        retired.addAll(finishedClusters);
        var mergedMethods = new ArrayList<HostedMethod>();
        // Clusters are concatenated in HashSet iteration order; only the method order inside each
        // cluster follows call weights.
        retired.forEach(cluster -> mergedMethods.addAll(cluster.methods));
        return mergedMethods;
    }

    public static boolean isSizeLimited() {
        return LayoutOptions.CodeSectionLayoutOptimizationSizeLimit.getValue();
    }

    /**
     * Creates or reuses one cluster per method in clusterSink and records each caller-callee count
     * as an undirected weight; a cluster is also created for a top method with no remaining
     * callees, which keeps one cluster per top method.
     */
    private void addEdgesToClusters(Set<Cluster> clusterSink) {
        for (var m: topMethodNeighbors.entrySet()) {
            var fromMethod = m.getKey();
            Cluster fromCluster = findOrCreateCluster(fromMethod, clusterSink);
            m.getValue().forEach((toMethod, weight) -> {
                // Self-calls are skipped so no cluster lists itself as a neighbor.
                if (!toMethod.equals(fromMethod)) {
                    Cluster toCluster = findOrCreateCluster(toMethod, clusterSink);
                    // Calls in both directions add up: if A calls B 5 times and B calls A 3 times,
                    // A and B both end up with weight 8 for each other.
                    fromCluster.addWeightTo(toCluster, weight);
                }
            });
        }
    }

    /**
     * Lookups go through isOnlyMethod, so this works only while every cluster in the set holds one
     * method, which is the case during graph construction.
     */
    private static Cluster findOrCreateCluster(HostedMethod node, Set<Cluster> clusterSink) {
        Cluster maybeCluster = findCluster(node, clusterSink);
        if (maybeCluster != null) {
            return maybeCluster;
        } else {
            Cluster cluster = new Cluster(node);
            addCluster(cluster, clusterSink);
            return cluster;
        }
    }

    private static void addCluster(Cluster cluster, Set<Cluster> presentClusters) {
        presentClusters.add(cluster);
    }

    /** If methods won't fit in same page, we don't want to optimize their order and we don't want to see them
     * again.
     * @return true, if should be added to finished queue
     */
    private boolean mergeClusters(Cluster a, Cluster b) {
        // Removes both inputs from the active set and unlinks them from all their neighbors;
        // mergeNodes has already linked those neighbors to the merged cluster, so this must run
        // after it.
        activeClusters.remove(a);
        activeClusters.remove(b);
        var neighbors = new HashSet<>(a.neighbors.keySet()); // copy the keys to a new set to prevent concurrent modification
        neighbors.addAll(b.neighbors.keySet());
        for (var n: neighbors) {
            n.neighbors.remove(a);
            n.neighbors.remove(b);
        }
        // With a 4096-byte page, parts of 3000 and 1096 bytes do not fit, because the sum must be
        // strictly below the page size.
        if (isSizeLimited() && !fitsInPage(a, b)) {
            // methods cannot be further merged, they won't fit a page
            ArrayList<HostedMethod> toBeRetired = new ArrayList<>(a.methods);
            toBeRetired.addAll(b.methods);
            // Removes the one-method clusters of these methods from initialClusters and from their
            // neighbors there, so later orientation lookups no longer see them.
            retireClusters(toBeRetired);
            return true;
        }
        return false;
    }

    private void retireClusters(List<HostedMethod> methods) {
        // The list passed in is consumed: findClustersOf removes each method it matches.
        List<Cluster> toBeRetired = findClustersOf(methods, initialClusters);
        for (var c: toBeRetired) {
            // Each retired cluster is unlinked on the neighbor's side too, since neighbors still
            // hold an entry pointing back to it.
            for (var neighbor: c.neighbors.keySet()) {
                neighbor.removeNeighbor(c);
            }
            initialClusters.remove(c);
        }
    }

    /** For given methods {@param methods} returns their containing clusters {@param clusterSource}.
     * There should always be a cluster.
     */
    private static List<Cluster> findClustersOf(List<HostedMethod> methods, Set<Cluster> clusterSource) {
        // Scans the clusters once and pairs each with the first unmatched method it holds alone;
        // matched methods are removed from the caller's list, and the loop breaks right after each
        // removal.
        var clusters = new ArrayList<Cluster>(methods.size());
        for (var cluster: clusterSource) {
            for (var method: methods) {
                if (cluster.isOnlyMethod(method)) {
                    clusters.add(cluster);
                    methods.remove(method);
                    break;
                }
            }
        }
        return clusters;
    }

    /**
     * Linear search, returning null when no one-method cluster holds node so findOrCreateCluster
     * can create one.
     */
    private static Cluster findCluster(HostedMethod node, Set<Cluster> presentClusters) {
        for (var c : presentClusters) {
            if (c.isOnlyMethod(node)) {
                return c;
            }
        }
        return null;
    }

    /**
     * Walks the neighbor graph from each active cluster and keeps the heaviest edge; the shared
     * visited set means each connected part is traversed once. Ties keep the edge found first,
     * since only a strictly heavier edge replaces it.
     */
    private Edge findHeaviestEdge(Set<Cluster> nodesVisited) {
        Edge e = null;
        var edgesVisited = new HashSet<Cluster>();
        for (var n : nodesVisited) {
            // The running maximum is passed in, so the result is never lighter than e; a start
            // cluster already visited just returns e.
            var edge = findHeaviestEdgeFrom(n, edgesVisited, e);
            if (e == null || edge.weight > e.weight) {
                e = edge;
            }
        }
        return e;
    }

    /**
     * Depth-first traversal over neighbor links, testing every edge out of each newly visited
     * cluster against the best seen so far.
     */
    private Edge findHeaviestEdgeFrom(Cluster node, Set<Cluster> edgesVisited, Edge currentMax) {
        Edge maxEdge = currentMax;
        if (edgesVisited.contains(node)) {
            return maxEdge;
        } else {
            edgesVisited.add(node);
            for (var edge : node.neighbors.entrySet()) {
                Edge currentEdge = new Edge(node, edge.getKey(), edge.getValue());
                if (maxEdge == null || currentEdge.weight > maxEdge.weight) {
                    maxEdge = currentEdge;
                }
                // Recurses into the neighbor even when it was already visited; the visited check
                // at the top then returns the current maximum unchanged.
                maxEdge = findHeaviestEdgeFrom(edge.getKey(), edgesVisited, maxEdge);
            }
            return maxEdge;
        }
    }

    /**
     * The merge loop runs while this is true; finished clusters are not in the active set and do
     * not count.
     */
    private boolean hasEdges() {
        for (var n : activeClusters) {
            if (n.hasNeighbors()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns a new cluster holding both inputs, ordered so that the pair of endpoint methods with
     * the most mutual calls ends up adjacent.
     */
    private Cluster mergeNodes(Cluster a, Cluster b) {
        // Make sure you merge them the most advantageous way:
        // closest neighbours should be closest even in merged node.
        HostedMethod aFirst = a.getFirstMethod();
        HostedMethod aLast = a.getLastMethod();
        HostedMethod bFirst = b.getFirstMethod();
        HostedMethod bLast = b.getLastMethod();
        // Weights come from the one-method graph, so they measure calls between the endpoint
        // methods themselves, not between whole clusters.
        ArrayList<Edge> candidateEdges = collectCandidateEdges(aFirst, aLast, bFirst, bLast);
        // With no calls between any endpoints, b is simply appended after a.
        if (candidateEdges.size() == 0) {
            return a.mergeWith(b);
        }
        // Example: if aLast–bFirst has weight 9 and aFirst–bLast weight 4, the 9 edge wins and the
        // result is [a, b].
        Edge mostAdvantageousEdge = Collections.max(candidateEdges, Edge.BY_WEIGHT);
        // Orients the edge so that its source lies in a; the branches below only test a on the
        // source side.
        if (mostAdvantageousEdge.fromContains(bFirst) || mostAdvantageousEdge.fromContains(bLast)) {
            mostAdvantageousEdge = Edge.reversed(mostAdvantageousEdge);
        }
        // For a one-method a, aFirst equals aLast, so this branch is taken and only the target
        // decides between [b reversed, a] and [b, a].
        if (mostAdvantageousEdge.fromContains(aFirst)) {
            // reversed() flips b's own list in place; b is removed from the active set right
            // after, so only the merged copy is used later.
            if (mostAdvantageousEdge.toContains(bFirst)) {
                // [b.reversed, a]
                return b.reversed().mergeWith(a);
            } else if (mostAdvantageousEdge.toContains(bLast)) {
                // [b, a]
                return b.mergeWith(a);
            }
        } else if (mostAdvantageousEdge.fromContains(aLast)) {
            if (mostAdvantageousEdge.toContains(bFirst)) {
                // [a, b]
                return a.mergeWith(b);
            } else if (mostAdvantageousEdge.toContains(bLast)) {
                // [a, b.reversed]
                return a.mergeWith(b.reversed());
            }
        }
        throw VMError.shouldNotReachHere("Error while merging nodes for code layout optimizations.");
    }

    /**
     * Adds an edge only when both endpoint clusters exist and from has a recorded weight toward
     * to.
     */
    private static void addEdgeIfPresent(Cluster from, Cluster to, ArrayList<Edge> edges) {
        if (from != null && to != null) {
            from.edgeWeightTo(to).ifPresent(l -> edges.add(new Edge(from, to, l)));
        }
    }

    /**
     * Looks up the one-method clusters of the four endpoint methods in initialClusters and gathers
     * the weights of up to four endpoint pairs.
     */
    private ArrayList<Edge> collectCandidateEdges(HostedMethod aFirst, HostedMethod aLast, HostedMethod bFirst, HostedMethod bLast) {
        Cluster aFirstCluster = null;
        Cluster aLastCluster = null;
        Cluster bFirstCluster = null;
        Cluster bLastCluster = null;

        // Stops scanning once all four clusters are found; for a one-method a or b, one cluster
        // fills two of the slots.
        for (var cluster : initialClusters) {
            if (aFirstCluster != null && aLastCluster != null && bFirstCluster != null && bLastCluster != null) {
                break;
            }
            if (cluster.isOnlyMethod(aFirst)) {
                aFirstCluster = cluster;
            }
            if (cluster.isOnlyMethod(aLast)) {
                aLastCluster = cluster;
            }
            if (cluster.isOnlyMethod(bFirst)) {
                bFirstCluster = cluster;
            }
            if (cluster.isOnlyMethod(bLast)) {
                bLastCluster = cluster;
            }
        }

        assert aFirstCluster != null && aLastCluster != null && bFirstCluster != null && bLastCluster != null : "Clusters should be found!";

        var edges = new ArrayList<Edge>();
        addEdgeIfPresent(aFirstCluster, bFirstCluster, edges);
        // Identical first and last clusters mean the part holds a single method, so only distinct
        // endpoint pairs are added.
        boolean aIsAtomic = aFirstCluster.equals(aLastCluster);
        boolean bIsAtomic = bFirstCluster.equals(bLastCluster);
        if (aIsAtomic && bIsAtomic) {
            return edges;
        } else if (aIsAtomic) {
            addEdgeIfPresent(aFirstCluster, bLastCluster, edges);
        } else if (bIsAtomic) {
            addEdgeIfPresent(aLastCluster, bFirstCluster, edges);
        } else {
            addEdgeIfPresent(aFirstCluster, bLastCluster, edges);
            addEdgeIfPresent(aLastCluster, bFirstCluster, edges);
            addEdgeIfPresent(aLastCluster, bLastCluster, edges);
        }
        return edges;
    }

    /**
     * Merges greedily along the heaviest edge until no active cluster has neighbors; each pass
     * removes two active clusters and adds at most one, so the loop ends.
     */
    public Set<Cluster> mergeAllClusters() {
        while (hasEdges()) {
            Edge heaviestEdge = findHeaviestEdge(activeClusters);
            Cluster merged = mergeNodes(heaviestEdge.from, heaviestEdge.to);
            // A merged cluster that does not fit in a page is not put back into the active set.
            if (!isSizeLimited() || fitsInPage(heaviestEdge.from, heaviestEdge.to)) {
                addCluster(merged, activeClusters);
            }
            // mergeClusters returns true exactly when the size limit is on and the parts do not
            // fit; then the merged cluster is unlinked from its neighbors too and kept only in
            // finishedClusters.
            if (mergeClusters(heaviestEdge.from, heaviestEdge.to)) {
                var neighbors = new HashSet<>(merged.neighbors.keySet());
                for (var neighbor: neighbors) {
                    neighbor.neighbors.remove(merged);
                }
                finishedClusters.add(merged);
            }
        }
        return activeClusters;
    }

    static int getPageSize() {
        return SubstrateOptions.getPageSize();
    }

    /**
     * Sizes are method code sizes summed when clusters are built; the comparison is strict, so a
     * pair filling a page exactly does not fit.
     */
    static boolean fitsInPage(Cluster a, Cluster b) {
        return a.getCodeSize() + b.getCodeSize() < getPageSize();
    }

    /**
     * A weighted link between two clusters, found by the heaviest-edge search or by
     * collectCandidateEdges.
     */
    public static class Edge {
        final Cluster from;
        final Cluster to;
        public final long weight;

        static final Comparator<Edge> BY_WEIGHT = Comparator.comparingLong(edge -> edge.weight);

        Edge(Cluster from, Cluster to, Long weight) {
            this.from = from;
            this.to = to;
            this.weight = weight;
        }

        public Cluster getFrom() {
            return from;
        }

        public Cluster getTo() {
            return to;
        }

        /**
         * Swaps the ends and keeps the weight, since addWeightTo stores the same weight on both
         * sides of a link.
         */
        static Edge reversed(Edge e) {
            return new Edge(e.to, e.from, e.weight);
        }

        public boolean fromContains(HostedMethod a) {
            return from.containsMethod(a);
        }

        public boolean toContains(HostedMethod a) {
            return to.containsMethod(a);
        }

        @Override
        public String toString() {
            return "Edge{" +
                    "from = " + from.describeMethods() +
                    ", to = " + to.describeMethods() +
                    ", numberOfCalls=" + weight +
                    '}';
        }
    }

    /**
     * An ordered run of methods to be laid out contiguously, with weighted links to other
     * clusters.
     */
    public static class Cluster {
        LinkedList<HostedMethod> methods;
        /**
         * Keyed by identity, since Cluster does not override equals or hashCode; addWeightTo
         * writes the same weight on both ends of a link.
         */
        final Map<Cluster, Long> neighbors = new HashMap<>();
        /**
         * Fixed at construction; a merged cluster receives the sum of its parts' sizes instead of
         * recomputing it.
         */
        private final int codeSize;

        public HostedMethod getFirstMethod() {
            return methods.getFirst();
        }

        public HostedMethod getLastMethod() {
            return methods.getLast();
        }

        public int getCodeSize() {
            return codeSize;
        }

        public Cluster(HostedMethod method) {
            this.methods = new LinkedList<>();
            this.methods.add(method);
            this.codeSize = method.getCodeSize();
        }

        public Cluster(Collection<HostedMethod> c, int size) {
            methods = new LinkedList<>(c);
            codeSize = size;
        }

        /**
         * Adds weight on top of the current this-to-other weight and writes the total into both
         * maps, which keeps the link symmetric.
         */
        private void addWeightTo(Cluster other, long weight) {
            long currentWeight = neighbors.getOrDefault(other, 0L);
            neighbors.put(other, currentWeight + weight);
            other.neighbors.put(this, currentWeight + weight);
        }

        private boolean hasNeighbors() {
            return !neighbors.isEmpty();
        }

        private boolean containsMethod(HostedMethod method) {
            return methods.contains(method);
        }

        /**
         * Valid only for one-method clusters, which the assertion checks when assertions are on.
         */
        private boolean isOnlyMethod(HostedMethod method) {
            assert methods.size() == 1;
            return methods.get(0).equals(method);
        }

        /**
         * First looks for any neighbor containing other's first method, so the weight can come
         * through a different cluster holding that method; otherwise falls back to a direct
         * lookup, empty when there is no link.
         */
        private Optional<Long> edgeWeightTo(Cluster other) {
            HostedMethod f = other.getFirstMethod();
            for (var neighbor: neighbors.entrySet()) {
                if (neighbor.getKey().containsMethod(f)) {
                    return Optional.ofNullable(neighbor.getValue());
                }
            }
            return Optional.ofNullable(neighbors.getOrDefault(other, null));
        }

        private void removeNeighbor(Cluster neighbor) {
            neighbors.remove(neighbor);
        }

        /**
         * Reverses this cluster's list in place and returns the same object.
         */
        private Cluster reversed() {
            Collections.reverse(methods);
            return this;
        }

        /** Returns a new cluster holding the methods of this cluster followed by those of {@code other}.
         */
        private Cluster mergeWith(Cluster other) {
            // Cross links are dropped first so the merged cluster never links to its own parts;
            // shared neighbors are then combined. Example: this–C 4 and other–C 6 give merged–C
            // 10, and C is removed from other's map so the later pass over other's neighbors does
            // not add 6 a second time.
            var mergedMethods = new LinkedList<>(methods);
            mergedMethods.addAll(other.methods);
            var mergedCluster = new Cluster(mergedMethods, this.getCodeSize() + other.getCodeSize());
            // this neighbors will now be merged cluster's neighbors
            // remove cross linking
            this.neighbors.remove(other);
            other.neighbors.remove(this);

            // first establish neighbors of this (other than other)
            this.neighbors.forEach((cluster, weight) -> {
                // Zero when other has no link to that cluster, in which case other's map is left
                // as it is.
                Long weightToRemove = other.edgeWeightTo(cluster).orElse(0L);
                if (weightToRemove > 0) {
                    other.neighbors.remove(cluster);
                }
                mergedCluster.addWeightTo(cluster, weightToRemove + weight);
            });
            // siblings that are neighbors of the merged methods
            other.neighbors.forEach(mergedCluster::addWeightTo);
            return mergedCluster;
        }

        private String describeMethods() {
            return String.format("[%s]",
                    methods.stream()
                            .map(String::valueOf)
                            .collect(Collectors.joining(",")));
        }

        @Override
        public String toString() {
            StringBuilder clusterNeighbors = new StringBuilder();
            neighbors.forEach((node, weight) ->
                    clusterNeighbors.append(String.format("%s:%d, ", node.describeMethods(), weight)));
            return "Cluster{" +
                    "hostedMethodsList = " + describeMethods() +
                    ", neighbors = " + clusterNeighbors +
                    '}';
        }
    }
}
