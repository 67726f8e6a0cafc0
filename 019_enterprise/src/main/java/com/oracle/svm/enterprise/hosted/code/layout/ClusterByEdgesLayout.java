/*
 * Lays out profiled methods by joining call edges, heaviest first, into sequences of methods.
 * Every caller-callee count becomes an edge, and callers without callees get a zero-weight self
 * edge so they still get placed. SequenceBuilder puts both ends of each edge into one sequence,
 * either starting a new one, appending the unplaced method, or concatenating two sequences.
 * Sequences are then emitted in creation order, followed by unprofiled methods.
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

final public class ClusterByEdgesLayout extends BaseLayoutStrategy implements CodeLayoutStrategy {

    ClusterByEdgesLayout(Map<HostedMethod, Map<HostedMethod, Long>> callerCalleeCounts, Set<HostedMethod> methods) {
        super(callerCalleeCounts, methods);
    }

    /**
     * One caller-to-callee count, taken directly from callerCalleeCounts.
     */
    private static class CallEdge {
        HostedMethod from;
        HostedMethod to;
        long weight;

        CallEdge(HostedMethod f, HostedMethod t, Long w) {
            from = f;
            to = t;
            weight = w;
        }
    }

    private static List<CallEdge> collectEdges(Map<HostedMethod, Map<HostedMethod, Long>> callerCalleeCounts) {
        final List<CallEdge> edges = new ArrayList<>();

        for (var f : callerCalleeCounts.entrySet()) {
            // A caller with an empty callee map would otherwise produce no edge and never appear
            // in the output.
            if (f.getValue().size() == 0) {
                edges.add(new CallEdge(f.getKey(), f.getKey(), 0L));
            } else {
                for (var t : f.getValue().entrySet()) {
                    edges.add(new CallEdge(f.getKey(), t.getKey(), t.getValue()));
                }
            }
        }

        return edges;
    }

    /**
     * Stores ordered methods and allows for efficient manipulation.
     */
    private static class Sequence {
        /**
         * Index of the next method to be appended to the sequence.
         */
        private Integer nextIndex;
        /**
         * Lookup of the method's position in the sequence;
         */
        private final Map<HostedMethod, Integer> positions;

        Sequence() {
            nextIndex = 0;
            positions = new IdentityHashMap<>();
        }

        public void append(HostedMethod m) {
            assert !positions.containsKey(m) : "Should not add a method that is already in the sequence!";
            // Positions stay 0 to size-1 without gaps: append adds one entry and advances
            // nextIndex by one, absorb adds as many entries as it advances.
            positions.put(m, nextIndex++);
        }

        /**
         * Appends the methods of a disjoint sequence to this sequence, keeping their relative order.
         * @param other sequence whose methods are appended.
         */
        public void absorb(Sequence other) {
            for (var entry : other.positions.entrySet()) {
                assert !positions.containsKey(entry.getKey()) : "While merging, should not put a method that is already in the sequence!";
                // Because other's positions start at 0, adding nextIndex places them right after
                // this sequence's last method: [A,B] absorbing [C,D] puts C at 2 and D at 3.
                positions.put(entry.getKey(), nextIndex + entry.getValue());
            }
            nextIndex += other.positions.size();
        }

        /**
         * Rebuilds the order by sorting on position, since the identity map keeps no order of its
         * own.
         */
        public List<HostedMethod> toOrderedList() {
            return positions.entrySet().stream()
                    .sorted(Map.Entry.comparingByValue())
                    .map(Map.Entry::getKey)
                    .collect(Collectors.toList());
        }
    }

    private static class SequenceBuilder {

        /**
         * LinkedHashSet keeps creation order, which getOrderedMethods relies on.
         */
        private final Set<Sequence> sequences;

        SequenceBuilder() {
            sequences = new LinkedHashSet<>();
        }

        /**
         * Linear scan; each method sits in at most one sequence, so the first match is the only
         * one.
         */
        private Sequence findSequence(HostedMethod method) {
            for (var seq : sequences) {
                if (seq.positions.containsKey(method)) {
                    return seq;
                }
            }
            return null;
        }

        /**
         * Four cases by where the endpoints already are: neither placed starts a new sequence, one
         * placed appends the other to that sequence's end, different sequences are concatenated,
         * and both in one sequence changes nothing. Example with edges A→B 10, C→D 8, B→C 5 in
         * that order: [A,B] and [C,D] are started, then B→C joins them into [A,B,C,D].
         */
        public void addEdge(CallEdge edge) {
            Sequence fromSeq = findSequence(edge.from);
            Sequence toSeq = findSequence(edge.to);
            if (fromSeq == null && toSeq == null) {
                Sequence newSequence = new Sequence();
                newSequence.append(edge.from);
                // A self edge must not append its method twice, which the assertion in append
                // would reject.
                if (!edge.from.equals(edge.to))
                    newSequence.append(edge.to);
                sequences.add(newSequence);
            }
            if (fromSeq == null && toSeq != null) {
                toSeq.append(edge.from);
            }
            if (fromSeq != null && toSeq == null) {
                fromSeq.append(edge.to);
            }
            if (fromSeq != null && toSeq != null && fromSeq != toSeq) {
                // The callee's sequence goes after the caller's and is removed from the set, so
                // its methods are emitted once.
                fromSeq.absorb(toSeq);
                sequences.remove(toSeq);
            }
        }

        /**
         * Sequences are kept in insertion order, so sequences started by heavier edges come
         * first; the order within each sequence is kept as well.
         */
        public List<HostedMethod> getOrderedMethods() {
            var ordered = new ArrayList<HostedMethod>();
            sequences.forEach(seq -> {
                ordered.addAll(seq.toOrderedList());
            });
            return ordered;
        }
    }

    /**
     * Relies on the edges already being sorted, since the first edge touching a method decides
     * which sequence it joins.
     */
    private static List<HostedMethod> buildOrder(List<CallEdge> sortedCallEdges) {
        var sequenceBuilder = new SequenceBuilder();
        sortedCallEdges.forEach(sequenceBuilder::addEdge);
        return sequenceBuilder.getOrderedMethods();
    }

    private List<HostedMethod> orderClusters() {
        var edges = collectEdges(this.callerCalleeCounts);
        // Sorting on the negated weight puts edges from heaviest to lightest; the stream sort is
        // stable, so equal weights keep their collection order.
        var orderedMethods = buildOrder(
                edges.stream()
                        .sorted(Comparator.comparing(e -> -e.weight))
                        .collect(Collectors.toList())
        );
        return orderedMethods;
    }

    @Override
    public List<HostedMethod> computeOrder() {
        var fullyOptimized = orderClusters();
        fullyOptimized.addAll(unprofiledMethods);
        checkSize(fullyOptimized);
        return fullyOptimized;
    }
}
