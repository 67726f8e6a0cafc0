/*
 * Orders methods in the code section so that methods that call each other often end up next to
 * each other. The hottest methods, up to a configured count, become nodes of an undirected
 * weighted graph built from the call-edge counts. Then the two clusters joined by the heaviest
 * edge are repeatedly merged, with the ends chosen so that the most-calling method pairs touch.
 * With the size limit on, a merge whose combined code reaches the page size is set aside as final
 * and takes no further part. The result is the clustered methods, then the remaining profiled
 * methods, then the unprofiled ones. The instance keeps its state in fields, so each layoutMethods
 * call needs a fresh instance.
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
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.graalvm.collections.UnmodifiableEconomicMap;
import org.graalvm.collections.UnmodifiableMapCursor;

public final class CodeSectionLayoutOptimizer extends BaseLayouter {
    public static class Options {
        /* Parameters used to control the code section layout optimization. */
        public static final HostedOptionKey<Integer> CodeSectionLayoutOptimizationClosestIsBestGraphSize = new HostedOptionKey<>(4000);

        /**
         * When true, a merge is kept as an active cluster only if the combined code size stays
         * below one page.
         */
        public static final HostedOptionKey<Boolean> CodeSectionLayoutOptimizationSizeLimit = new HostedOptionKey<>(true);
    }

    /**
     * Profiled methods beyond the clustering limit, in the order given by sortByDescendingCount.
     */
    private final List<HostedMethod> tailMethods = new ArrayList<>();
    private final Set<HostedMethod> placedMethods = new HashSet<>();
    /**
     * Mutable copy of the call edges of clustered callers, limited to callees that are themselves
     * clustered.
     */
    private final Map<HostedMethod, Map<HostedMethod, Long>> callEdges = new IdentityHashMap<>();

    /**
     * Takes methods in the order given by sortByDescendingCount, marks the first N as placed and
     * copies their callee maps into mutable identity maps. Every method after the first N goes to
     * tailMethods.
     */
    private void loadCallEdges(UnmodifiableEconomicMap<HostedMethod, UnmodifiableEconomicMap<HostedMethod, Long>> callEdges) {
        Iterator<HostedMethod> orderIterator = HotnessLayouter.sortByDescendingCount(profiledMethods).iterator();
        for (int i = 0; i < Options.CodeSectionLayoutOptimizationClosestIsBestGraphSize.getValue() && orderIterator.hasNext(); i++) {
            HostedMethod hm = orderIterator.next();
            placedMethods.add(hm);
            if (callEdges.containsKey(hm)) {
                Map<HostedMethod, Long> calleesMap = new IdentityHashMap<>();
                UnmodifiableMapCursor<HostedMethod, Long> calleesList = callEdges.get(hm).getEntries();
                while (calleesList.advance()) {
                    HostedMethod callee = calleesList.getKey();
                    calleesMap.put(callee, calleesList.getValue());
                }
                this.callEdges.put(hm, calleesMap);
            }
        }
        // Must run after all placed methods are known, since an edge may point to a method that is
        // placed later in the loop.
        removeUnplacedEdges();
        while (orderIterator.hasNext()) {
            HostedMethod hm = orderIterator.next();
            this.tailMethods.add(hm);
        }
    }

    /**
     * Removes from every caller's map each callee that is not among the placed methods, so the
     * cluster graph only has nodes for placed methods.
     */
    private void removeUnplacedEdges() {
        List<HostedMethod> outOfNodeEdges = new ArrayList<>();
        for (Map.Entry<HostedMethod, Map<HostedMethod, Long>> edges : this.callEdges.entrySet()) {
            for (Map.Entry<HostedMethod, Long> edge : edges.getValue().entrySet()) {
                if (!placedMethods.contains(edge.getKey())) {
                    outOfNodeEdges.add(edge.getKey());
                }
            }
        }

        // Removal happens in a second pass so that no map is changed while its entries are being
        // iterated.
        for (Map.Entry<HostedMethod, Map<HostedMethod, Long>> edges : this.callEdges.entrySet()) {
            for (HostedMethod hm : outOfNodeEdges) {
                edges.getValue().remove(hm);
            }
        }
    }

    @Override
    protected List<HostedMethod> layoutMethods(Set<HostedMethod> methods, UnmodifiableEconomicMap<HostedMethod, UnmodifiableEconomicMap<HostedMethod, Long>> callEdges) {
        collectProfiles(methods, callEdges);
        loadCallEdges(callEdges);

        List<HostedMethod> hmOrder = new ArrayList<>();
        // Clustered methods come first, then the profiled tail, then the unprofiled methods.
        hmOrder.addAll(getClusteredMethods());
        hmOrder.addAll(tailMethods);
        hmOrder.addAll(unprofiledMethods);

        checkSizes(methods, hmOrder);

        return hmOrder;
    }

    /**
     * callerCalleeGraph keeps one single-method cluster per method with the original edge weights,
     * and merging never changes which methods it holds; clusters starts equal to it but is the set
     * that gets merged.
     */
    private final Set<Cluster> callerCalleeGraph = new HashSet<>();
    private final Set<Cluster> clusters = new HashSet<>();
    private final Set<Cluster> mergedClusters = new HashSet<>();

    public List<HostedMethod> getClusteredMethods() {
        // Both graphs are built from the same edges but with separate Cluster objects, so merging
        // in clusters leaves the per-method weights in callerCalleeGraph intact for choosing merge
        // ends.
        buildClusterGraph(callerCalleeGraph);
        buildClusterGraph(clusters);
        assert callerCalleeGraph.size() == clusters.size() : String.format("After construction, callerCalleeGraph and clusters should be of the same size %d != %d", callerCalleeGraph.size(), clusters.size());
        Set<Cluster> resultClusters = mergeAllClusters();
        resultClusters.addAll(mergedClusters); // add clusters that are too large to be inserted into
                                               // a page-size
        List<HostedMethod> mergedMethods = new ArrayList<>();
        resultClusters.forEach(cluster -> mergedMethods.addAll(cluster.methods));

        return mergedMethods;
    }

    public static boolean isSizeLimited() {
        return Options.CodeSectionLayoutOptimizationSizeLimit.getValue();
    }

    /**
     * Edges are stored undirected and summed, and self calls are skipped. Example: A calls B 10
     * times and B calls A 5 times, so both A and B end up recording a weight of 15 toward each
     * other.
     */
    private void buildClusterGraph(Set<Cluster> clusterGraph) {
        for (Map.Entry<HostedMethod, Map<HostedMethod, Long>> nodeWithEdges : this.callEdges.entrySet()) {
            HostedMethod node = nodeWithEdges.getKey();
            Cluster updatedNode = getOrCreateCluster(node, clusterGraph);
            nodeWithEdges.getValue().forEach((var edge, var weight) -> {
                if (!edge.equals(node)) {
                    updatedNode.addEdgeWeight(getOrCreateCluster(edge, clusterGraph), weight);
                }
            });
        }
    }

    /**
     * Finds a method's cluster by scanning the whole set, which works only while every cluster in
     * the set still holds a single method.
     */
    private static Cluster getOrCreateCluster(HostedMethod hm, Set<Cluster> clusterList) {
        Cluster foundCluster = findCluster(hm, clusterList);
        if (foundCluster != null) {
            return foundCluster;
        } else {
            Cluster createdCluster = new Cluster(hm);
            addCluster(createdCluster, clusterList);
            return createdCluster;
        }
    }

    private static void addCluster(Cluster clusterToAdd, Set<Cluster> clusterList) {
        Cluster clusterToPrune = clusterToAdd;
        clusterList.add(clusterToPrune);
    }

    /**
     * Removes both merged clusters from clusters and drops every neighbor's link to them. If the
     * combined size does not fit in a page, their single-method clusters are also retired from
     * callerCalleeGraph, and true tells the caller that the merged result is final.
     */
    private boolean mergeClusters(Cluster clusterWithHeaviestEdge1, Cluster clusterWithHeaviestEdge2) {
        this.clusters.remove(clusterWithHeaviestEdge1);
        this.clusters.remove(clusterWithHeaviestEdge2);

        Set<Cluster> neighborsToChange = new HashSet<>(clusterWithHeaviestEdge1.neighbors.keySet());
        neighborsToChange.addAll(clusterWithHeaviestEdge2.neighbors.keySet());
        for (Cluster neighbor : neighborsToChange) {
            neighbor.neighbors.remove(clusterWithHeaviestEdge1);
            neighbor.neighbors.remove(clusterWithHeaviestEdge2);
        }

        if (isSizeLimited() && !fitsInPage(clusterWithHeaviestEdge1, clusterWithHeaviestEdge2)) {
            List<HostedMethod> uninsertedMethods = new ArrayList<>(clusterWithHeaviestEdge1.methods);
            uninsertedMethods.addAll(clusterWithHeaviestEdge2.methods);
            retireMergedClusters(uninsertedMethods);
            return true;
        }
        return false;
    }

    /**
     * Removes the single-method clusters of these methods from callerCalleeGraph, after first
     * removing their links from each neighbor.
     */
    private void retireMergedClusters(List<HostedMethod> methodsToInsert) {
        List<Cluster> clustersToRetireFromWaitList = takeClustersContaining(methodsToInsert, callerCalleeGraph);
        for (Cluster removedCluster : clustersToRetireFromWaitList) {
            for (Cluster neighbor : removedCluster.neighbors.keySet()) {
                neighbor.removeNeighbor(removedCluster);
            }
            this.callerCalleeGraph.remove(removedCluster);
        }
    }

    /**
     * Each method is removed from the list when it matches, so it matches at most once. The break
     * stops the inner loop right after the removal, before the modified list is iterated again.
     * The list given by the caller is changed.
     */
    private static List<Cluster> takeClustersContaining(List<HostedMethod> methodList, Set<Cluster> toRetire) {
        List<Cluster> clustersToRetire = new ArrayList<>(methodList.size());
        for (Cluster c : toRetire) {
            for (HostedMethod hm : methodList) {
                if (c.isSingletonOf(hm)) {
                    clustersToRetire.add(c);
                    methodList.remove(hm);
                    break;
                }
            }
        }
        return clustersToRetire;
    }

    private static Cluster findCluster(HostedMethod hm, Set<Cluster> clusterList) {
        for (Cluster examinedCluster : clusterList) {
            if (examinedCluster.isSingletonOf(hm)) {
                return examinedCluster;
            }
        }
        return null;
    }

    /**
     * Returns the edge with the largest call count over all clusters; on ties the first one found
     * is kept, because the comparison is strict.
     */
    private Edge findHeaviestEdge(Set<Cluster> clusterList) {
        Edge max = null;
        Set<Cluster> visitedNodes = new HashSet<>();
        for (Cluster examinedCluster : clusterList) {
            Edge biggestEdgeFromCluster = findHeaviestEdgeFrom(examinedCluster, visitedNodes, max);
            if (max == null || biggestEdgeFromCluster.calls > max.calls) {
                max = biggestEdgeFromCluster;
            }
        }
        return max;
    }

    /**
     * Depth-first walk sharing one visited set, so each cluster's edges are examined once even
     * though every edge is stored on both ends.
     */
    private Edge findHeaviestEdgeFrom(Cluster from, Set<Cluster> visitedNodes, Edge currentMax) {
        if (visitedNodes.contains(from)) { // filter out loops
            return currentMax;
        }
        visitedNodes.add(from);

        Edge localMax = currentMax;
        for (Map.Entry<Cluster, Long> neighborWithWeight : from.neighbors.entrySet()) {
            Edge biggestEdgeFromCurrentNode = new Edge(from, neighborWithWeight.getKey(), neighborWithWeight.getValue());
            if (localMax == null || biggestEdgeFromCurrentNode.calls > localMax.calls) {
                localMax = biggestEdgeFromCurrentNode;
            }

            localMax = findHeaviestEdgeFrom(neighborWithWeight.getKey(), visitedNodes, localMax);
        }
        return localMax;
    }

    private boolean hasEdges() {
        for (Cluster cluster : clusters) {
            if (cluster.hasNeighbors()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Picks, among the edges between the ends of c1 and c2 in the per-method graph, the heaviest,
     * and orders and reverses the two method lists so that those two methods are adjacent.
     * Example: c1 = [A,B], c2 = [C,D] and A–C heaviest: c2 reversed is [D,C], and merging c1 after
     * it gives [D,C,A,B]. With no such edge the lists are simply joined.
     */
    private Cluster mergeEndpoints(Cluster c1, Cluster c2) {
        HostedMethod c1Start = c1.getFirstMethod();
        HostedMethod c1End = c1.getLastMethod();
        HostedMethod c2Start = c2.getFirstMethod();
        HostedMethod c2End = c2.getLastMethod();
        ArrayList<Edge> edges = collectCandidateEdges(c1Start, c1End, c2Start, c2End);
        if (edges.size() == 0) {
            return c1.mergeWith(c2);
        }

        Edge maxEdge = Collections.max(edges, Edge.CALL_COUNT_ORDER);

        // Flips the edge if needed so that its from side is in c1, which the branches below
        // assume.
        if (maxEdge.fromContains(c2End) || maxEdge.fromContains(c2Start)) {
            maxEdge = Edge.reversed(maxEdge);
        }

        if (maxEdge.fromContains(c1Start)) {
            if (maxEdge.toContains(c2Start)) {
                return c2.reverse().mergeWith(c1);
            } else if (maxEdge.toContains(c2End)) {
                return c2.mergeWith(c1);
            }
        } else if (maxEdge.fromContains(c1End)) {
            if (maxEdge.toContains(c2Start)) {
                return c1.mergeWith(c2);
            } else if (maxEdge.toContains(c2End)) {
                return c1.mergeWith(c2.reverse());
            }
        }
        throw VMError.shouldNotReachHere("Error while merging nodes for code layout optimizations.");
    }

    private static void addEdgeIfConnected(Cluster c1, Cluster c2, ArrayList<Edge> edges) {
        if (c1 == null || c2 == null) {
            return;
        }
        c1.findEdgeWeight(c2).ifPresent(weight -> edges.add(new Edge(c1, c2, weight)));
    }

    /**
     * Finds the single-method clusters of the four end methods in callerCalleeGraph, stopping the
     * scan early once all four are found. It then collects the per-method edges between an end of
     * c1 and an end of c2.
     */
    private ArrayList<Edge> collectCandidateEdges(HostedMethod c1Start, HostedMethod c1End, HostedMethod c2Start, HostedMethod c2End) {
        Cluster c1StartCluster = null;
        Cluster c1EndCluster = null;
        Cluster c2StartCluster = null;
        Cluster c2EndCluster = null;

        for (Cluster c : this.callerCalleeGraph) {
            if ((c1StartCluster != null && c1EndCluster != null && c2StartCluster != null && c2EndCluster != null)) {
                break;
            }
            if (c.isSingletonOf(c1Start)) {
                c1StartCluster = c;
            }
            if (c.isSingletonOf(c1End)) {
                c1EndCluster = c;
            }
            if (c.isSingletonOf(c2Start)) {
                c2StartCluster = c;
            }
            if (c.isSingletonOf(c2End)) {
                c2EndCluster = c;
            }
        }

        assert (c1StartCluster != null && c1EndCluster != null && c2StartCluster != null && c2EndCluster != null) : "Clusters should be found!";

        ArrayList<Edge> edges = new ArrayList<>();
        addEdgeIfConnected(c1StartCluster, c2StartCluster, edges);
        // A one-method cluster has the same start and end, so only the pairs that differ are
        // added, which avoids duplicate edges.
        boolean isC1Unit = c1StartCluster.equals(c1EndCluster);
        boolean isC2Unit = c2StartCluster.equals(c2EndCluster);
        if (isC1Unit && isC2Unit) {
            // Both clusters have one method
            return edges;
        }

        if (isC1Unit) {
            addEdgeIfConnected(c1StartCluster, c2EndCluster, edges);
        } else if (isC2Unit) {
            addEdgeIfConnected(c1EndCluster, c2StartCluster, edges);
        } else {
            addEdgeIfConnected(c1StartCluster, c2EndCluster, edges);
            addEdgeIfConnected(c1EndCluster, c2StartCluster, edges);
            addEdgeIfConnected(c1EndCluster, c2EndCluster, edges);
        }
        return edges;
    }

    public Set<Cluster> mergeAllClusters() {
        // Each pass removes two clusters from clusters and adds at most one, and each set-aside
        // merge loses all its links, so the loop ends once no cluster has a neighbor left.
        while (hasEdges()) {
            Edge biggestEdge = findHeaviestEdge(this.clusters);
            // The merge must happen before mergeClusters, since mergeWith reads the neighbor links
            // that mergeClusters then removes.
            Cluster newCluster = mergeEndpoints(biggestEdge.from, biggestEdge.to);
            // A merge that does not fit stays out of clusters and is kept in mergedClusters below,
            // with its neighbor links cut so no edge can pick it again.
            if (!isSizeLimited() || fitsInPage(biggestEdge.from, biggestEdge.to)) {
                addCluster(newCluster, this.clusters);
            }

            boolean clustersTakenOut = mergeClusters(biggestEdge.from, biggestEdge.to);
            if (clustersTakenOut) {
                for (Cluster c : new HashSet<>(newCluster.neighbors.keySet())) {
                    c.neighbors.remove(newCluster);
                }
                mergedClusters.add(newCluster);
            }
        }
        return this.clusters;
    }

    static int pageSize() {
        return SubstrateOptions.getPageSize();
    }

    /**
     * Strict comparison: code sizes 3000 and 1000 with a 4096-byte page fit (4000 < 4096), while
     * 3000 and 1096 do not.
     */
    static boolean fitsInPage(Cluster c1, Cluster c2) {
        return c1.getCodeSize() + c2.getCodeSize() < pageSize();

    }

    /**
     * A weighted link between two clusters; the from/to direction only says which side each
     * cluster is on for mergeEndpoints.
     */
    public static class Edge {
        final Cluster from;
        final Cluster to;
        public final long calls;
        static final Comparator<Edge> CALL_COUNT_ORDER = Comparator.comparingLong(e -> e.calls);

        Edge(Cluster from, Cluster to, Long calls) {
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

        static Edge reversed(Edge edge) {
            return new Edge(edge.to, edge.from, edge.calls);
        }

        public boolean fromContains(HostedMethod hm) {
            return from.containsMethod(hm);
        }

        public boolean toContains(HostedMethod hm) {
            return to.containsMethod(hm);
        }

        @Override
        public String toString() {
            return "Edge{" +
                            "from = " + from.describeMethods() +
                            ", to = " + to.describeMethods() +
                            ", numberOfCalls=" + calls +
                            '}';
        }
    }

    /**
     * An ordered run of methods to be placed one after another, its total code size, and
     * undirected weighted links to other clusters in the same graph.
     */
    public static class Cluster {
        LinkedList<HostedMethod> methods;
        final Map<Cluster, Long> neighbors;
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

        public Cluster(HostedMethod node) {
            this.neighbors = new HashMap<>();
            this.methods = new LinkedList<>();
            this.methods.add(node);
            this.codeSize = node.getCodeSize();
        }

        public Cluster(Collection<HostedMethod> methodList, int codeSize) {
            this.neighbors = new HashMap<>();
            this.methods = new LinkedList<>(methodList);
            this.codeSize = codeSize;
        }

        /**
         * Keeps both ends in step by writing the same total on each side. Example: an existing
         * weight of 10 plus 5 stores 15 in this cluster's map and in the neighbor's.
         */
        private void addEdgeWeight(Cluster neighbor, long weight) {
            long prevWeight = neighbors.getOrDefault(neighbor, 0L);
            neighbors.put(neighbor, prevWeight + weight);
            neighbor.neighbors.put(this, prevWeight + weight);
        }

        private boolean hasNeighbors() {
            return !neighbors.isEmpty();
        }

        private boolean containsMethod(HostedMethod method) {
            return methods.contains(method);
        }

        private boolean isSingletonOf(HostedMethod hm) {
            // Callers use this only on clusters that were never merged, as the assert requires.
            assert methods.size() == 1;
            return methods.get(0).equals(hm);
        }

        /**
         * Matches any neighbor that contains the target's first method, so a merged neighbor is
         * found through one of its methods. Otherwise it falls back to an exact key lookup; an
         * empty result means no link.
         */
        private Optional<Long> findEdgeWeight(Cluster target) {
            HostedMethod hes = target.getFirstMethod();
            for (Map.Entry<Cluster, Long> edge : neighbors.entrySet()) {
                if (edge.getKey().containsMethod(hes)) {
                    return Optional.ofNullable(edge.getValue());
                }
            }
            return Optional.ofNullable(neighbors.getOrDefault(target, null));
        }

        private void removeNeighbor(Cluster neighbor) {
            neighbors.remove(neighbor);
        }

        /**
         * Reverses in place and returns this, so the cluster's own order changes too.
         */
        private Cluster reverse() {
            Collections.reverse(this.methods);
            return this;
        }

        /**
         * The new cluster lists this cluster's methods, then the other's, and its size is the sum
         * of both. For each neighbor of this cluster, the other's weight to the same neighbor is
         * added and that entry is removed from the other, so it is not counted twice. Example:
         * weights 4 and 6 to X give the merged cluster 10. The link between the two merged
         * clusters is dropped.
         */
        private Cluster mergeWith(Cluster newNeighbor) {
            List<HostedMethod> unioned = new LinkedList<>(this.methods);
            unioned.addAll(newNeighbor.methods);
            Cluster merged = new Cluster(unioned, this.getCodeSize() + newNeighbor.getCodeSize());

            neighbors.remove(newNeighbor);
            newNeighbor.neighbors.remove(this);

            neighbors.forEach((key, value) -> {
                Long queriedWeight = newNeighbor.findEdgeWeight(key).orElse(0L);
                if (queriedWeight > 0) {
                    newNeighbor.neighbors.remove(key);
                }
                merged.addEdgeWeight(key, queriedWeight + value);
            });
            // Neighbors linked only to newNeighbor are carried over with their own weights.
            newNeighbor.neighbors.forEach(merged::addEdgeWeight);

            return merged;
        }

        private String describeMethods() {
            return String.format("[%s]", methods.stream().map(String::valueOf).collect(Collectors.joining(",")));
        }

        @Override
        public String toString() {
            StringBuilder s = new StringBuilder();
            neighbors.forEach((key, value) -> s.append(String.format("%s:%d, ", key.describeMethods(), value)));
            return "Cluster{" +
                            "hostedMethodsList = " + describeMethods() +
                            ", neighbors = " + s +
                            '}';
        }
    }
}
