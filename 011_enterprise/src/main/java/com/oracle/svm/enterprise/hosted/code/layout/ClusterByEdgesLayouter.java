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
import org.graalvm.collections.UnmodifiableMapCursor;

/**
 * Recursively merges hot profiled edges into contiguous chains of methods.
 */
public final class ClusterByEdgesLayouter extends BaseLayouter {

    /**
     * Representation of a collected profiled edge from '{@link #source}' to '{@link #target}'.
     */
    private static class Edge {
        /**
         * Source node;
         */
        HostedMethod source;
        /**
         * Target node.
         */
        HostedMethod target;
        /**
         * Edge weight. Profiled call count from source to target.
         */
        long weight;

        /**
         * The weight is unboxed here, so a null count in the profile map throws a
         * NullPointerException.
         */
        Edge(HostedMethod s, HostedMethod t, Long w) {
            this.source = s;
            this.target = t;
            this.weight = w;
        }
    }

    /**
     * Flattens the nested caller-to-callee count map into a flat list with one edge per
     * caller-callee pair.
     */
    private static List<Edge> buildEdges(UnmodifiableEconomicMap<HostedMethod, UnmodifiableEconomicMap<HostedMethod, Long>> profiledCallEdgeCounts) {
        List<Edge> edges = new ArrayList<>();
        UnmodifiableMapCursor<HostedMethod, UnmodifiableEconomicMap<HostedMethod, Long>> profiledCallEdgesCursor = profiledCallEdgeCounts.getEntries();
        while (profiledCallEdgesCursor.advance()) {
            // A profiled method with no callees still has to appear in the layout; the zero-weight
            // self edge makes the builder place it in a sequence of its own.
            if (profiledCallEdgesCursor.getValue().size() == 0) {
                // in case we find a profile of length 0, represent it as an edge to itself
                edges.add(new Edge(profiledCallEdgesCursor.getKey(), profiledCallEdgesCursor.getKey(), 0L));
                continue;
            }

            UnmodifiableMapCursor<HostedMethod, Long> targetInvocationsCursor = profiledCallEdgesCursor.getValue().getEntries();
            while (targetInvocationsCursor.advance()) {
                edges.add(new Edge(profiledCallEdgesCursor.getKey(), targetInvocationsCursor.getKey(), targetInvocationsCursor.getValue()));
            }
        }
        return edges;
    }

    /**
     * Method call sequence. Simply stores HostedMethod->position mapping.
     */
    private static final class Sequence {
        /**
         * Next available integer position.
         */
        private Integer nextPosition = 0;
        /**
         * Mapping from the sequence the position of a {@link HostedMethod}.
         */
        private final Map<HostedMethod, Integer> positions = new IdentityHashMap<>();

        /**
         * Adds a {@link HostedMethod} not already present in the sequence to the sequence. Update
         * position map and incremented next free available position.
         *
         * @param method {@link HostedMethod} to be added.
         */
        public void add(HostedMethod method) {
            // Positions must stay unique per method, otherwise sortedMethods would order two
            // entries at the same slot.
            assert !positions.containsKey(method) : "Should not add a method that is already in the sequence!";

            positions.put(method, nextPosition);
            ++nextPosition;
        }

        /**
         * Merges a sequence {@code other} into this sequence. All elements from {@code other} that
         * are not already present in this sequence will be added while preserving their relative
         * order.
         *
         * @param other The sequence to merge into this one
         */
        public void mergeFrom(Sequence other) {
            // Other's positions are shifted by this sequence's next free position, so with 3
            // methods here and other holding positions 0 and 1, they land at 3 and 4. Other's
            // positions must be dense from zero for the result to stay gap-free.
            for (var otherEntry : other.positions.entrySet()) {
                assert !positions.containsKey(otherEntry.getKey()) : "While merging, should not put a method that is already in the sequence!";

                positions.put(otherEntry.getKey(), nextPosition + otherEntry.getValue());
            }

            // Advances by other's size, which keeps positions dense only if other's positions ran
            // from 0 to size minus 1.
            nextPosition += other.positions.size();
        }

        /**
         * Returns the sequence of methods as a sorted list of {@link HostedMethod}s based on their
         * position in the sequence.
         *
         * @return A list of the sequence's methods, sorted by their internal positions.
         */
        public List<HostedMethod> sortedMethods() {
            // Positions are unique within a sequence, so the sort by position yields a single
            // order.
            return positions.entrySet().stream()
                            .sorted(Map.Entry.comparingByValue())
                            .map(Map.Entry::getKey)
                            .collect(Collectors.toList());
        }
    }

    /** Builder for creating layout objects through edges. */
    private static final class SequenceBuilder {
        /**
         * Sequences built so far.
         */
        private final Set<Sequence> sequences = new LinkedHashSet<>();

        /**
         * Iterate over all already added sequences and check if they contain the provided
         * {@code method}. If it does, that sequence is returned. Otherwise, {@code null} is
         * returned.
         *
         * @param method Method whose sequence has to be found.
         */
        private Sequence findSequence(HostedMethod method) {
            // Linear scan over all sequences, so adding every edge costs time proportional to the
            // number of sequences.
            for (Sequence seq : sequences) {
                if (seq.positions.containsKey(method)) {
                    return seq;
                }
            }
            return null;
        }

        /**
         * Edges are expected in descending weight order, so the hottest pairs decide which methods
         * end up next to each other. An edge whose two ends already share a sequence changes
         * nothing.
         */
        public void addEdge(Edge edge) {
            Sequence srcPosition = findSequence(edge.source);
            Sequence tgtPosition = findSequence(edge.target);

            // none of the two methods is in any sequence => create new sequence
            if (srcPosition == null && tgtPosition == null) {
                Sequence newSeq = new Sequence();
                newSeq.add(edge.source);

                // only append the target if its not a self-loop
                if (!edge.source.equals(edge.target)) {
                    newSeq.add(edge.target);
                }

                sequences.add(newSeq);
                return;
            }

            // source is appended to the existing sequence of the target
            if (srcPosition == null) {
                // The source goes after the target's existing chain rather than before the target,
                // since add always appends at the end.
                tgtPosition.add(edge.source);
                return;
            }

            // target is appended to the existing sequence of the source
            if (tgtPosition == null) {
                srcPosition.add(edge.target);
                return;
            }

            // both methods are in different sequences => merge both sequences!
            if (srcPosition != tgtPosition) {
                // The target's whole sequence is appended after the source's sequence. The source
                // sequence survives and the target sequence is dropped from the set.
                srcPosition.mergeFrom(tgtPosition);
                sequences.remove(tgtPosition);
            }
        }

        /**
         * Collects all methods from all sequences into a single list, maintaining the relative
         * order within each sequence.
         *
         * @return A list containing all methods from all sequences, sorted within each sequence.
         */
        public List<HostedMethod> collectMethods() {
            ArrayList<HostedMethod> methods = new ArrayList<>();
            // Sequences are kept in insertion order, so sequences started by heavier edges come
            // first; the order within each sequence is fixed as well.
            sequences.forEach(seq -> methods.addAll(seq.sortedMethods()));
            return methods;
        }
    }

    private static List<HostedMethod> placeEdges(List<Edge> edges) {
        SequenceBuilder builder = new SequenceBuilder();
        edges.forEach(builder::addEdge);
        return builder.collectMethods();
    }

    private static List<HostedMethod> layoutByEdges(UnmodifiableEconomicMap<HostedMethod, UnmodifiableEconomicMap<HostedMethod, Long>> profiledCallEdgeCounts) {
        // Sort all edges descending by edge weight.
        List<Edge> edges = buildEdges(profiledCallEdgeCounts).stream()
                        .sorted(Comparator.comparing(edge -> -edge.weight))
                        .collect(Collectors.toList());
        // Sorting by negated weight puts the heaviest edges first. Negating Long.MIN_VALUE would
        // overflow, but call counts are not negative.
        return placeEdges(edges);
    }

    @Override
    protected List<HostedMethod> layoutMethods(Set<HostedMethod> methods, UnmodifiableEconomicMap<HostedMethod, UnmodifiableEconomicMap<HostedMethod, Long>> profiledCallEdgeCounts) {
        // Fills unprofiledMethods, which must happen before they are appended below. The fields
        // accumulate, so each instance is meant for a single layout run.
        collectProfiles(methods, profiledCallEdgeCounts);

        // first, sort the methods that have profiled edges according to them
        List<HostedMethod> sortedMethods = layoutByEdges(profiledCallEdgeCounts);

        // then, add those that did not occur in any edge
        sortedMethods.addAll(unprofiledMethods);

        // Every input method has to appear exactly once. This holds only if every method in the
        // profile map is also in the method set.
        checkSizes(methods, sortedMethods);
        return sortedMethods;
    }
}
