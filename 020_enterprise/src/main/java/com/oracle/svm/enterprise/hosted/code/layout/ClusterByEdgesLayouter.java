/*
 * Orders methods so that callers and callees joined by heavy profiled call edges sit next to each
 * other in the code section. The call-edge map is flattened into weighted edges, and the edges are
 * sorted heaviest first. Each edge in turn starts a cluster, extends one, or merges two, and the
 * clusters are then emitted in the order they were created. Methods the profile does not reach are
 * appended after the clustered ones.
 */
package com.oracle.svm.enterprise.hosted.code.layout;

import com.oracle.svm.hosted.meta.HostedMethod;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.graalvm.collections.UnmodifiableEconomicMap;

public final class ClusterByEdgesLayouter extends BaseLayouter {
    /**
     * One caller-to-callee pair with its profiled count; the constructor unboxes the count, so a
     * null weight fails here with a NullPointerException.
     */
    private static class CallEdge {
        HostedMethod fromMethod;
        HostedMethod toMethod;
        long weight;

        CallEdge(HostedMethod fromMethod, HostedMethod toMethod, Long weight) {
            this.fromMethod = fromMethod;
            this.toMethod = toMethod;
            this.weight = weight;
        }
    }

    private static List<CallEdge> collectEdges(UnmodifiableEconomicMap<HostedMethod, UnmodifiableEconomicMap<HostedMethod, Long>> callEdges) {
        List<CallEdge> edges = new ArrayList<>();

        var fromEdgesCursor = callEdges.getEntries();
        while (fromEdgesCursor.advance()) {
            // Without this self edge, a caller with no profiled callees that no edge points to
            // would land in no cluster; with weight 0 it sorts after every positive edge.
            if (fromEdgesCursor.getValue().size() == 0) {
                /* A method without callees becomes a self edge with zero weight. */
                edges.add(new CallEdge(fromEdgesCursor.getKey(), fromEdgesCursor.getKey(), 0L));
                continue;
            }

            var toEdgesCursor = fromEdgesCursor.getValue().getEntries();
            while (toEdgesCursor.advance()) {
                edges.add(new CallEdge(fromEdgesCursor.getKey(), toEdgesCursor.getKey(), toEdgesCursor.getValue()));
            }
        }

        return edges;
    }

    private static class MethodCluster {
        /**
         * Invariant: the positions hold exactly the values 0 to nextPosition - 1, one per method,
         * because add hands out nextPosition and absorb shifts the other cluster past it.
         */
        private Integer nextPosition = 0;
        private final Map<HostedMethod, Integer> positions = new IdentityHashMap<>();

        /**
         * Adds a method at the end of the cluster.
         */
        public void add(HostedMethod method) {
            assert !positions.containsKey(method) : "Should not add a method that is already in the sequence!";
            positions.put(method, nextPosition++);
        }

        /**
         * Merges another cluster into this cluster, preserving relative positions of the two
         * methods sequences.
         */
        public void absorb(MethodCluster other) {
            for (var entry : other.positions.entrySet()) {
                assert !positions.containsKey(entry.getKey()) : "While merging, should not put a method that is already in the sequence!";
                // Shifts the absorbed methods past the current end. For example, with A at 0, B at
                // 1 and nextPosition 2, absorbing C at 0 and D at 1 gives C at 2, D at 3 and
                // nextPosition 4.
                positions.put(entry.getKey(), nextPosition + entry.getValue());
            }
            nextPosition += other.positions.size();
        }

        /**
         * Return a list of methods in increasing position order.
         */
        public List<HostedMethod> sortedMethods() {
            return positions.entrySet().stream()
                            .sorted(Map.Entry.comparingByValue())
                            .map(Map.Entry::getKey)
                            .collect(Collectors.toList());
        }
    }

    private static class ClusterSet {
        private final Set<MethodCluster> clusters = new LinkedHashSet<>();

        /**
         * This is a linear scan over all clusters. A method is in at most one cluster, so the
         * first match is its only one.
         */
        private MethodCluster findCluster(HostedMethod method) {
            for (var c : clusters) {
                if (c.positions.containsKey(method)) {
                    return c;
                }
            }
            return null;
        }

        public void addEdge(CallEdge edge) {
            // Example with edges sorted as A to B (10), C to D (8), B to C (5): the first two
            // edges create clusters [A, B] and [C, D], and the third finds them distinct and
            // merges them into [A, B, C, D].
            MethodCluster fromCluster = findCluster(edge.fromMethod);
            MethodCluster toCluster = findCluster(edge.toMethod);

            /* Neither of the methods is assigned --> create a new cluster, add it. */
            if (fromCluster == null && toCluster == null) {
                MethodCluster newCluster = new MethodCluster();
                newCluster.add(edge.fromMethod);
                // A self edge, such as the zero-weight edge of a method without callees, must add
                // its method only once, or add would trip its duplicate assertion.
                if (!edge.fromMethod.equals(edge.toMethod)) {
                    newCluster.add(edge.toMethod);
                }
                clusters.add(newCluster);
            }

            /* If one of them is unassigned, add it to the assigned one. */
            if (fromCluster == null && toCluster != null) {
                toCluster.add(edge.fromMethod);
            }
            if (fromCluster != null && toCluster == null) {
                fromCluster.add(edge.toMethod);
            }

            /* Both are assigned to different clusters --> merge the second into the first. */
            if (fromCluster != null && toCluster != null) {
                // When both ends are already in the same cluster, the edge adds nothing, because
                // heavier edges seen earlier already fixed their order.
                if (fromCluster != toCluster) {
                    fromCluster.absorb(toCluster);
                    clusters.remove(toCluster);
                }
            }
        }

        public List<HostedMethod> orderedMethods() {
            List<HostedMethod> result = new ArrayList<>();
            // The clusters are kept in insertion order, so clusters started by heavier edges come
            // first; the order inside each cluster is preserved as well.
            clusters.forEach(cluster -> result.addAll(cluster.sortedMethods()));
            return result;
        }
    }

    private static List<HostedMethod> layoutFromEdges(List<CallEdge> edges) {
        ClusterSet clusterSet = new ClusterSet();
        edges.forEach(clusterSet::addEdge);
        return clusterSet.orderedMethods();
    }

    private static List<HostedMethod> clusterLayout(UnmodifiableEconomicMap<HostedMethod, UnmodifiableEconomicMap<HostedMethod, Long>> profiledCallEdges) {
        List<CallEdge> callEdges = collectEdges(profiledCallEdges);
        // Negating the weight sorts the heaviest edges first. The stream sort is stable, so edges
        // with equal weights keep the order in which the map was traversed.
        List<CallEdge> sortedEdges = callEdges.stream()
                        .sorted(Comparator.comparing(edge -> -edge.weight))
                        .collect(Collectors.toList());

        return layoutFromEdges(sortedEdges);
    }

    @Override
    protected List<HostedMethod> layoutMethods(Set<HostedMethod> methods, UnmodifiableEconomicMap<HostedMethod, UnmodifiableEconomicMap<HostedMethod, Long>> callEdgeMap) {
        partitionByProfile(methods, callEdgeMap);
        // The cluster order covers the methods found in the call-edge map, and the methods that
        // partitionByProfile set aside as absent from that map follow them.
        List<HostedMethod> methodList = clusterLayout(callEdgeMap);
        methodList.addAll(unprofiledMethods);
        checkSizes(methods, methodList);
        return methodList;
    }
}
