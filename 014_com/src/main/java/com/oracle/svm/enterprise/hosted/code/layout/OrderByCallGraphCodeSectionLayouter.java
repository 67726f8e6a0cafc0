package com.oracle.svm.enterprise.hosted.code.layout;

import com.oracle.svm.core.SubstrateOptions;
import com.oracle.svm.hosted.meta.HostedMethod;
import com.oracle.svm.core.option.HostedOptionKey;
import com.oracle.svm.shared.singletons.traits.BuiltinTraits;
import com.oracle.svm.shared.singletons.traits.SingletonTraits;
import com.oracle.svm.shared.util.VMError;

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

/**
 * Order the compilations using closest is best: the clusters connected by the edge with the
 * highest number of calls are merged first, until no edges are left. The hottest methods are
 * ordered this way, the remaining methods with profiles follow by hotness, and methods without
 * profiles follow by name and semantics.
 */
@SingletonTraits(access = BuiltinTraits.BuildtimeAccessOnly.class, layeredCallbacks = BuiltinTraits.NoLayeredCallbacks.class, other = BuiltinTraits.PartiallyLayerAware.class)
public final class OrderByCallGraphCodeSectionLayouter extends EnterpriseCodeSectionLayoutOptimizerBase {

    public static class Options {
        public static final HostedOptionKey<Integer> CodeSectionLayoutOptimizationOrderByCallGraphGraphSize = new HostedOptionKey<>(4000);

        public static final HostedOptionKey<Boolean> CodeSectionLayoutOptimizationSizeLimit = new HostedOptionKey<>(true);
    }

    // Contains data for methods included in closest is best algorithm
    private final List<HostedMethod> hostedMethodsWithProfilesSortedPart = new ArrayList<>();
    private final Set<HostedMethod> hostedMethodsWithProfilesForOrderByCallGraph = new HashSet<>();
    private final Map<HostedMethod, Map<HostedMethod, Long>> profiledCallEdgeCountPart = new IdentityHashMap<>();

    /**
     * Separates data for places where we want to use order by hotness and order by call graph
     * separately. When data is being separated, the most/hottest parts go to the order by call
     * graph to be optimized.
     */
    private void separateDataForOrderByCallGraphAndSort(UnmodifiableEconomicMap<HostedMethod, UnmodifiableEconomicMap<HostedMethod, Long>> callEdgeInfoMap) {
        List<HostedMethod> hostedMethodsWithProfilesSorted = OrderByHotnessCodeSectionLayouter.sortMethodsByHotness(hostedMethodsWithProfiles);

        // Part which needs to be optimized with order by call graph
        Iterator<HostedMethod> iterator = hostedMethodsWithProfilesSorted.iterator();
        // Only the hottest profiled methods, up to the graph-size option (default 4000), enter the
        // call graph. The loop stops early when fewer methods exist, so a smaller input simply
        // puts every profiled method in the graph.
        for (int i = 0; i < Options.CodeSectionLayoutOptimizationOrderByCallGraphGraphSize.getValue() && iterator.hasNext(); i++) {
            HostedMethod hostedMethod = iterator.next();
            hostedMethodsWithProfilesForOrderByCallGraph.add(hostedMethod);
            if (callEdgeInfoMap.containsKey(hostedMethod)) {
                // Callees are copied into a mutable identity map because
                // removeCalleeMethodsFromCallEdgeMap edits these maps, and the source map is
                // unmodifiable.
                Map<HostedMethod, Long> calleeMap = new IdentityHashMap<>();
                UnmodifiableMapCursor<HostedMethod, Long> cursor = callEdgeInfoMap.get(hostedMethod).getEntries();
                while (cursor.advance()) {
                    calleeMap.put(cursor.getKey(), cursor.getValue());
                }
                profiledCallEdgeCountPart.put(hostedMethod, calleeMap);
            }
        }

        // This must run after the loop, once the full set of graph members is known. Otherwise a
        // callee that is added later in the loop would be wrongly treated as outside the graph.
        removeCalleeMethodsFromCallEdgeMap();

        // Part which is going to be optimized with order by hotness
        while (iterator.hasNext()) {
            hostedMethodsWithProfilesSortedPart.add(iterator.next());
        }
    }

    /**
     * Drops edges to callees outside the graph part. Such callees are placed by hotness instead,
     * and keeping their edges would create clusters for them and lay them out twice.
     */
    private void removeCalleeMethodsFromCallEdgeMap() {
        ArrayList<HostedMethod> methodsThatShouldBeRemoved = new ArrayList<>();
        // Removals are collected first and applied in a second pass. Removing entries from a map
        // while iterating over it would throw ConcurrentModificationException.
        for (var caller : profiledCallEdgeCountPart.entrySet()) {
            for (var callee : caller.getValue().entrySet()) {
                if (!hostedMethodsWithProfilesForOrderByCallGraph.contains(callee.getKey())) {
                    methodsThatShouldBeRemoved.add(callee.getKey());
                }
            }
        }
        for (var caller : profiledCallEdgeCountPart.entrySet()) {
            for (HostedMethod hostedMethod : methodsThatShouldBeRemoved) {
                caller.getValue().remove(hostedMethod);
            }
        }

    }

    @Override
    protected List<HostedMethod> layout(Set<HostedMethod> hostedMethods, UnmodifiableEconomicMap<HostedMethod, UnmodifiableEconomicMap<HostedMethod, Long>> callEdgeInfoMap) {
        // The layout order is: call-graph clusters first, then the remaining profiled methods by
        // hotness, then methods without profiles by name and semantics.
        separateHostedMethodsWithAndWithoutProfiles(hostedMethods, callEdgeInfoMap);
        separateDataForOrderByCallGraphAndSort(callEdgeInfoMap);
        List<HostedMethod> optimizedHostedMethodList = new ArrayList<>();
        optimizedHostedMethodList.addAll(orderByCallGraph());
        optimizedHostedMethodList.addAll(hostedMethodsWithProfilesSortedPart);

        OrderByMethodNameAndSemanticsCodeSectionLayouter nameAndSemanticsCodeSectionLayouter = new OrderByMethodNameAndSemanticsCodeSectionLayouter();
        List<HostedMethod> orderedMethodsWithoutProfiles = nameAndSemanticsCodeSectionLayouter.layout(new HashSet<>(hostedMethodsWithoutProfiles), callEdgeInfoMap);
        optimizedHostedMethodList.addAll(orderedMethodsWithoutProfiles);
        // Checks that the combined list accounts for the input methods.
        checkCompilationsSize(hostedMethods, optimizedHostedMethodList);
        return optimizedHostedMethodList;
    }

    // Graph of clusters with edges being the number of calls between two nodes
    private final Set<Cluster> callerCalleeGraph = new HashSet<>();
    private final Set<Cluster> clusters = new HashSet<>();
    private final Set<Cluster> clustersFinal = new HashSet<>();

    public List<HostedMethod> orderByCallGraph() {
        // Two independent graphs are built from the same edges. callerCalleeGraph keeps the
        // single-method clusters for edge lookups in findEdges, while clusters is consumed by
        // merging.
        createCallerCalleeGraph(callerCalleeGraph);
        createCallerCalleeGraph(clusters);

        assert callerCalleeGraph.size() == clusters.size() : String.format("After construction, callerCalleeGraph and clusters should be of the same size %d != %d", callerCalleeGraph.size(),
                        clusters.size());

        Set<Cluster> clustered = clusterize();
        // Clusters closed off by the size limit are stored in clustersFinal and must be added back
        // here, or their methods would be lost from the layout.
        clustered.addAll(clustersFinal);
        List<HostedMethod> optimizedHostedMethodList = new ArrayList<>();
        clustered.forEach(cluster -> optimizedHostedMethodList.addAll(cluster.hostedMethodsList));

        return optimizedHostedMethodList;
    }

    public static boolean useSizeLimitOption() {
        return Options.CodeSectionLayoutOptimizationSizeLimit.getValue();
    }

    /**
     * Each caller gets a cluster even when all its edges are self calls, so a method without other
     * edges still appears in the graph.
     */
    private void createCallerCalleeGraph(Set<Cluster> graph) {
        for (var entry : profiledCallEdgeCountPart.entrySet()) {
            HostedMethod caller = entry.getKey();
            Cluster callerInCallerCalleeGraph = getOrInsertCluster(caller, graph);
            entry.getValue().forEach((callee, numberOfCalls) -> {
                // ignore all self recursions
                if (!callee.equals(caller)) {
                    Cluster calleeInCallerCalleeGraph = getOrInsertCluster(callee, graph);
                    callerInCallerCalleeGraph.addNeighbor(calleeInCallerCalleeGraph, numberOfCalls);
                }
            });
        }
    }

    /**
     * Find a cluster that contains only a the callee HostedMethod or insert (callee HostedMethod as
     * a cluster) into the graph if none exist yet.
     */
    private static Cluster getOrInsertCluster(HostedMethod callee, Set<Cluster> graph) {
        Cluster cluster = find(callee, graph);
        if (cluster != null) {
            return cluster;
        } else {
            cluster = new Cluster(callee);
            insert(cluster, graph);
            return cluster;
        }
    }

    private static void insert(Cluster cluster, Set<Cluster> graph) {
        graph.add(cluster);
    }

    /**
     * Returns true when the merged size reaches the limit. In that case the merged cluster is not
     * kept for further merging, and the single-method originals are also removed from
     * callerCalleeGraph.
     */
    private boolean removeClusters(Cluster left, Cluster right) {
        clusters.remove(left);
        clusters.remove(right);
        /*
         * Collect a union between outgoing neighbors of left and right, remove links from
         * neighbors to left and right. Link to merged will be added in merge method. Assuming (as
         * is the case with closest is best) that left and right will be connected to each other.
         */
        Set<Cluster> neighbors = new HashSet<>(left.neighbors.keySet());
        neighbors.addAll(right.neighbors.keySet());
        for (Cluster cluster : neighbors) {
            cluster.neighbors.remove(left);
            cluster.neighbors.remove(right);
        }

        // With the size limit on, the merged code size must stay below one page. For example, with
        // a 4096-byte page, a 3000-byte cluster and a 1200-byte cluster reach 4200 and are not
        // merged further.
        if (useSizeLimitOption() && !isLessThanLimit(left, right)) {
            List<HostedMethod> hostedMethods = new ArrayList<>(left.hostedMethodsList);
            hostedMethods.addAll(right.hostedMethodsList);
            removeOriginals(hostedMethods);
            return true;
        }
        return false;
    }

    /**
     * Removes the single-method clusters of these methods, together with their back links, from
     * the lookup graph.
     */
    private void removeOriginals(List<HostedMethod> hostedMethods) {
        List<Cluster> clusterList = find(hostedMethods, callerCalleeGraph);
        for (var c : clusterList) {
            for (var neighbor : c.neighbors.keySet()) {
                neighbor.removeNeighbor(c);
            }
            callerCalleeGraph.remove(c);
        }
    }

    /**
     * Each method matched is taken out of the caller's list. A method therefore yields at most one
     * cluster, and the list passed in is emptied as a side effect.
     */
    private static List<Cluster> find(List<HostedMethod> hostedMethods, Set<Cluster> graph) {
        List<Cluster> clusterList = new ArrayList<>(hostedMethods.size());
        for (var cluster : graph) {
            for (var hostedMethod : hostedMethods) {
                if (cluster.containsOnly(hostedMethod)) {
                    clusterList.add(cluster);
                    hostedMethods.remove(hostedMethod);
                    break;
                }
            }
        }
        return clusterList;
    }

    /**
     * Finds a cluster that contains only a the searched HostedMethod.
     *
     * @param hostedMethod HostedMethod to be searched.
     * @param graph Graph to be searched in.
     * @return Found cluster or null if none exists yet.
     */
    private static Cluster find(HostedMethod hostedMethod, Set<Cluster> graph) {
        for (var cluster : graph) {
            if (cluster.containsOnly(hostedMethod)) {
                return cluster;
            }
        }
        return null;
    }

    /**
     * Scans every cluster, using a shared visited set so that each component is walked only once.
     * Returns null only when the graph has no edges at all.
     */
    private Edge getMaxEdge(Set<Cluster> graph) {
        Edge currentMax = null;
        Set<Cluster> visited = new HashSet<>();
        for (var cluster : graph) {
            Edge newMax = getMaxEdge(cluster, visited, currentMax);
            // The check needs a strict greater-than, so when counts are equal the first maximum
            // found is kept.
            if (currentMax == null || newMax.numberOfCalls > currentMax.numberOfCalls) {
                currentMax = newMax;
            }
        }
        return currentMax;
    }

    /**
     * For a given cluster find the edge with max. numberOfCalls.
     *
     * @param cluster Cluster to search in.
     * @param visited Visited clusters (as to prevent loops).
     * @param currentMax Currently found max edge.
     * @return Max edge for the given cluster comparing with the currentMax.
     */
    private Edge getMaxEdge(Cluster cluster, Set<Cluster> visited, Edge currentMax) {
        // The walk is recursive and depth-first. The visited set stops cycles, but a long chain of
        // neighbours deepens the recursion by one frame per cluster.
        if (visited.contains(cluster)) {
            return currentMax;
        }

        visited.add(cluster);

        Edge newMax = currentMax;
        for (var neighbor : cluster.neighbors.entrySet()) {
            Edge edge = new Edge(cluster, neighbor.getKey(), neighbor.getValue());
            if (newMax == null || edge.numberOfCalls > newMax.numberOfCalls) {
                newMax = edge;
            }
            newMax = getMaxEdge(neighbor.getKey(), visited, newMax);
        }

        return newMax;
    }

    private boolean hasEdges() {
        for (var cluster : clusters) {
            if (cluster.hasEdges()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Called to merge two clusters together. The order of the merged methods is chosen so that the
     * ends of the clusters connected by the heaviest edge between them are placed next to each
     * other.
     */
    private Cluster merge(Cluster left, Cluster right) {
        HostedMethod leftHeadHostedMethod = left.getFirstMethod();
        HostedMethod leftTailHostedMethod = left.getLastMethod();
        HostedMethod rightHeadHostedMethod = right.getFirstMethod();
        HostedMethod rightTailHostedMethod = right.getLastMethod();

        // Find edges between clusters
        ArrayList<Edge> edges = findEdges(leftHeadHostedMethod, leftTailHostedMethod, rightHeadHostedMethod, rightTailHostedMethod);
        // Edges are only looked up between the end methods of each cluster, so clusters joined
        // through inner methods can reach this point.
        if (edges.size() == 0) {
            /*
             * If there are no edges between clusters we want to merge them anyway. In that case, we
             * just append the right cluster to the left one, which results in: (head(left),
             * tail(left), head(right), tail(right)).
             */
            return left.merge(right);
        }

        // Of the candidate edges between cluster ends, the heaviest one decides which ends are
        // placed next to each other.
        Edge maxEdge = Collections.max(edges, Edge.comparator);

        /*
         * Flip the edge in case its left cluster contains the right head or tail hosted method, so
         * that the edge goes from the left cluster to the right one.
         */
        if (maxEdge.leftClusterContains(rightHeadHostedMethod) || maxEdge.leftClusterContains(rightTailHostedMethod)) {
            maxEdge = Edge.flip(maxEdge);
        }

        // Regarding the max edge, find the correct (most optimal) order.
        if (maxEdge.leftClusterContains(leftHeadHostedMethod)) {
            if (maxEdge.rightClusterContains(rightHeadHostedMethod)) {
                // (tail(right), head(right), head(left), tail(left))
                return right.reverse().merge(left);
            } else if (maxEdge.rightClusterContains(rightTailHostedMethod)) {
                // (head(right), tail(right), head(left), tail(left))
                return right.merge(left);
            }
        } else if (maxEdge.leftClusterContains(leftTailHostedMethod)) {
            if (maxEdge.rightClusterContains(rightHeadHostedMethod)) {
                // (head(left), tail(left), head(right), tail(right))
                return left.merge(right);
            } else if (maxEdge.rightClusterContains(rightTailHostedMethod)) {
                // (head(left), tail(left), tail(right), head(right))
                return left.merge(right.reverse());
            }
        }

        // Reached only when the max edge touches neither end of the clusters, which findEdges
        // should rule out.
        throw VMError.shouldNotReachHere("Error while merging nodes for code layout optimizations.");
    }

    private static void addEdge(Cluster left, Cluster right, ArrayList<Edge> edges) {
        if (left == null || right == null) {
            return;
        }
        Optional<Long> numberOfCalls = left.isNeighbor(right);
        numberOfCalls.ifPresent(calls -> edges.add(new Edge(left, right, calls)));
    }

    /**
     * Edges are looked up between the single-method clusters of the end methods in
     * callerCalleeGraph, not between the merged clusters.
     */
    private ArrayList<Edge> findEdges(HostedMethod leftHeadHostedMethod, HostedMethod leftTailHostedMethod, HostedMethod rightHeadHostedMethod, HostedMethod rightTailHostedMethod) {
        Cluster leftHeadMethod = null;
        Cluster leftTailMethod = null;
        Cluster rightHeadMethod = null;
        Cluster rightTailMethod = null;
        for (var cluster : callerCalleeGraph) {
            // The search stops early once all four ends are found. Ends that share a method
            // resolve to the same cluster.
            if (leftHeadMethod != null && leftTailMethod != null && rightHeadMethod != null && rightTailMethod != null) {
                break;
            }
            if (cluster.containsOnly(leftHeadHostedMethod)) {
                leftHeadMethod = cluster;
            }
            if (cluster.containsOnly(leftTailHostedMethod)) {
                leftTailMethod = cluster;
            }
            if (cluster.containsOnly(rightHeadHostedMethod)) {
                rightHeadMethod = cluster;
            }
            if (cluster.containsOnly(rightTailHostedMethod)) {
                rightTailMethod = cluster;
            }
        }

        assert (leftHeadMethod != null && leftTailMethod != null && rightHeadMethod != null && rightTailMethod != null) : "Clusters should be found!";

        ArrayList<Edge> edges = new ArrayList<>();
        addEdge(leftHeadMethod, rightHeadMethod, edges);

        // A one-method cluster has the same head and tail, so only distinct end pairs are tested.
        boolean leftIsOneMethod = leftHeadMethod.equals(leftTailMethod);
        boolean rightIsOneMethod = rightHeadMethod.equals(rightTailMethod);

        if (leftIsOneMethod && rightIsOneMethod) {
            return edges;
        } else if (leftIsOneMethod) {
            addEdge(leftHeadMethod, rightTailMethod, edges);
            return edges;
        } else if (rightIsOneMethod) {
            addEdge(leftTailMethod, rightHeadMethod, edges);
            return edges;
        } else {
            addEdge(leftHeadMethod, rightTailMethod, edges);
            addEdge(leftTailMethod, rightHeadMethod, edges);
            addEdge(leftTailMethod, rightTailMethod, edges);
        }

        return edges;
    }

    /**
     * Repeatedly merges the two clusters connected by the edge with the most calls until no edges
     * are left.
     */
    public Set<Cluster> clusterize() {
        // Each round merges the heaviest edge, which removes at least one edge, so the loop ends.
        while (hasEdges()) {
            Edge maxEdge = getMaxEdge(clusters);
            Cluster mergedCluster = merge(maxEdge.left, maxEdge.right);
            // The size limit is checked on the clusters before they are merged. A merged cluster
            // that would be too large is not inserted, and is finalised below instead.
            if (!useSizeLimitOption() || isLessThanLimit(maxEdge.left, maxEdge.right)) {
                insert(mergedCluster, clusters);
            }
            boolean originalsRemoved = removeClusters(maxEdge.left, maxEdge.right);
            if (originalsRemoved) {
                // A finalised cluster must lose all its back links. Otherwise hasEdges would keep
                // seeing edges to it and the loop would not end.
                Set<Cluster> neighbors = new HashSet<>(mergedCluster.neighbors.keySet());
                for (Cluster cluster : neighbors) {
                    cluster.neighbors.remove(mergedCluster);
                }
                clustersFinal.add(mergedCluster);
            }
        }
        return clusters;
    }

    static int getLimitSize() {
        return SubstrateOptions.getPageSize();
    }

    /**
     * This comparison is strict, so a merged size equal to one page counts as over the limit.
     */
    static boolean isLessThanLimit(Cluster left, Cluster right) {
        return left.getCodeSize() + right.getCodeSize() < getLimitSize();
    }

    public static class Edge {
        final Cluster left;
        final Cluster right;
        public final long numberOfCalls;
        /**
         * Orders edges by number of calls only, with ties left unresolved.
         */
        static final Comparator<Edge> comparator = Comparator.comparingLong(e -> e.numberOfCalls);

        Edge(Cluster left, Cluster right, Long numberOfCalls) {
            this.left = left;
            this.right = right;
            this.numberOfCalls = numberOfCalls;
        }

        public Cluster getLeft() {
            return left;
        }

        public Cluster getRight() {
            return right;
        }

        static Edge flip(Edge edge) {
            return new Edge(edge.right, edge.left, edge.numberOfCalls);
        }

        public boolean leftClusterContains(HostedMethod hostedMethod) {
            return left.contains(hostedMethod);
        }

        public boolean rightClusterContains(HostedMethod hostedMethod) {
            return right.contains(hostedMethod);
        }

        @Override
        public String toString() {
            return "Edge{" +
                            "from = " + left.hostedMethodsListString() +
                            ", to = " + right.hostedMethodsListString() +
                            ", numberOfCalls=" + numberOfCalls +
                            '}';
        }
    }

    public static class Cluster {
        /*
         * Internal list of methods registered to this cluster
         */
        LinkedList<HostedMethod> hostedMethodsList;
        /*
         * Neighbors of the cluster and the number of calls between this cluster and the neighbor.
         * The same entry is kept on both sides, so the graph is treated as undirected. For
         * example, a->b(15), b->c(14) are used as the input, we have this representation in the
         * beginning: a{b(15)}, b{a(15), c(14)}, c{b(14)}.
         */
        final Map<Cluster, Long> neighbors = new HashMap<>();
        private final int codeSize;

        public HostedMethod getFirstMethod() {
            return hostedMethodsList.getFirst();
        }

        public HostedMethod getLastMethod() {
            return hostedMethodsList.getLast();
        }

        public int getCodeSize() {
            return codeSize;
        }

        public Cluster(HostedMethod hostedMethod) {
            hostedMethodsList = new LinkedList<>();
            hostedMethodsList.add(hostedMethod);
            codeSize = hostedMethod.getCodeSize();
        }

        /**
         * The size is taken from the caller rather than recomputed. merge passes the sum of the
         * two parts.
         */
        public Cluster(Collection<HostedMethod> hostedMethodsList, int size) {
            this.hostedMethodsList = new LinkedList<>(hostedMethodsList);
            codeSize = size;
        }

        private void addNeighbor(Cluster cluster, long numberOfCalls) {
            // If both directions a->b and b->a exist, their counts add up into one undirected
            // weight.
            long currentNumberOfCalls = neighbors.getOrDefault(cluster, 0L);
            neighbors.put(cluster, currentNumberOfCalls + numberOfCalls);
            cluster.neighbors.put(this, currentNumberOfCalls + numberOfCalls);
        }

        private boolean hasEdges() {
            return !neighbors.isEmpty();
        }

        private boolean contains(HostedMethod hostedMethod) {
            return hostedMethodsList.contains(hostedMethod);
        }

        /**
         * This is valid only for single-method clusters; the assertion enforces that when
         * assertions are on.
         */
        private boolean containsOnly(HostedMethod hostedMethod) {
            assert hostedMethodsList.size() == 1;
            return hostedMethodsList.get(0).equals((hostedMethod));
        }

        /**
         * Check if a neighbor of this cluster contains the first method of the given cluster, or
         * if the given cluster itself is a neighbor.
         *
         * @param cluster Target cluster.
         * @return Number of calls on this edge, if there is one.
         */
        private Optional<Long> isNeighbor(Cluster cluster) {
            HostedMethod firstMethod = cluster.getFirstMethod();
            for (var entry : neighbors.entrySet()) {
                // A neighbour whose methods include the target's first method counts as an edge.
                // This lets single-method lookups match merged clusters.
                if (entry.getKey().contains(firstMethod)) {
                    return Optional.ofNullable(entry.getValue());
                }
            }
            return Optional.ofNullable(neighbors.getOrDefault(cluster, null));
        }

        private void removeNeighbor(Cluster cluster) {
            neighbors.remove(cluster);
        }

        // reverse order of the methods in the cluster
        private Cluster reverse() {
            // The list is reversed in place and the same cluster is returned, so callers see this
            // cluster's order changed.
            Collections.reverse(hostedMethodsList);
            return this;
        }

        /**
         * Builds a new cluster. Edges between this cluster and other are dropped, and edges to a
         * neighbour shared by both are summed into one entry.
         */
        private Cluster merge(Cluster other) {
            List<HostedMethod> newHostedMethodsList = new LinkedList<>(hostedMethodsList);
            newHostedMethodsList.addAll(other.hostedMethodsList);
            Cluster mergedCluster = new Cluster(newHostedMethodsList, getCodeSize() + other.getCodeSize());

            neighbors.remove(other);
            other.neighbors.remove(this);

            neighbors.forEach((cluster, numberOfCalls) -> {
                Long otherNumberOfCalls = other.isNeighbor(cluster).orElse(0L);
                // The shared neighbour is removed from other so that the forEach below does not
                // add it a second time.
                if (otherNumberOfCalls > 0) {
                    other.neighbors.remove(cluster);
                }
                mergedCluster.addNeighbor(cluster, otherNumberOfCalls + numberOfCalls);
            });
            other.neighbors.forEach(mergedCluster::addNeighbor);

            return mergedCluster;
        }

        private String hostedMethodsListString() {
            return String.format("[%s]", hostedMethodsList.stream().map(String::valueOf).collect(Collectors.joining(",")));
        }

        @Override
        public String toString() {
            StringBuilder neighborsString = new StringBuilder();
            neighbors.forEach((n, w) -> neighborsString.append(String.format("%s:%d, ", n.hostedMethodsListString(), w)));
            return "Cluster{" +
                            "hostedMethodsList = " + hostedMethodsListString() +
                            ", neighbors = " + neighborsString +
                            '}';
        }
    }
}
