package com.oracle.svm.enterprise.hosted.code.layout;

import com.oracle.svm.hosted.meta.HostedMethod;
import com.oracle.svm.shared.singletons.traits.BuiltinTraits;
import com.oracle.svm.shared.singletons.traits.SingletonTraits;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.graalvm.collections.UnmodifiableEconomicMap;

/**
 * Orders methods according to call edges weight. Every edge is added with the number of calls along
 * that edge. If caller and callee are already in two different lists, these lists are merged. If
 * only one of them is already added to a list, then the other one is appended to that list. If
 * neither are added to a list, both are added to a new list.
 * <p>
 * Methods without profiles are appended at the end.
 */
@SingletonTraits(access = BuiltinTraits.BuildtimeAccessOnly.class, layeredCallbacks = BuiltinTraits.NoLayeredCallbacks.class, other = BuiltinTraits.PartiallyLayerAware.class)
public final class OrderByEdgesCodeSectionLayouter extends EnterpriseCodeSectionLayoutOptimizerBase {
    /**
     * An edge in the call graph, ie. from a caller HostedMethod to a callee HostedMethod with and
     * an associated number of calls along that edge.
     */
    private static class Edge {
        HostedMethod caller;
        HostedMethod callee;
        long numberOfCalls;

        /**
         * The count is unboxed here, so a null value from the profile map throws a
         * NullPointerException.
         */
        Edge(HostedMethod caller, HostedMethod callee, Long numberOfCalls) {
            this.caller = caller;
            this.callee = callee;
            this.numberOfCalls = numberOfCalls;
        }
    }

    /**
     * Produces one edge per caller and callee pair, plus one self-edge per caller with no callees.
     * A callee that never appears as a caller gets no self-edge of its own.
     */
    private static List<Edge> createAllEdges(UnmodifiableEconomicMap<HostedMethod, UnmodifiableEconomicMap<HostedMethod, Long>> profiledCallEdgeCount) {
        List<Edge> edgeList = new ArrayList<>();
        var caller = profiledCallEdgeCount.getEntries();
        while (caller.advance()) {
            // the method does not call any other method
            if (caller.getValue().size() == 0) {
                // A self-edge with zero calls keeps a profiled method that calls nothing in the
                // graph; zero sorts it after every edge with calls.
                edgeList.add(new Edge(caller.getKey(), caller.getKey(), 0L));
            }
            // the method calls at least one other method
            var callee = caller.getValue().getEntries();
            while (callee.advance()) {
                edgeList.add(new Edge(caller.getKey(), callee.getKey(), callee.getValue()));
            }
        }
        return edgeList;
    }

    /**
     * Keeps an ordered sequence of methods that are connected through the edges they are in.
     * <p>
     * A given method cannot be present on multiple SequenceOfMethods, and should keep referential
     * equality in the {@code hostedMethodsMap}.
     */
    private static final class SequenceOfMethods {
        /**
         * Next free position; positions start at 0 and grow by one per added method.
         */
        private Integer count = 0;
        /**
         * Maps every method to its position in the sequence, which also makes checking for
         * containment fast.
         */
        private final Map<HostedMethod, Integer> hostedMethodsMap = new IdentityHashMap<>();

        public void add(HostedMethod hostedMethod) {
            /*
             * Should not start a new method container with the same content (containment was
             * tested)
             */
            assert !this.hostedMethodsMap.containsKey(hostedMethod) : "Should not add a method that is already in the sequence!";
            // The method gets the next position, so the sequence keeps insertion order.
            hostedMethodsMap.put(hostedMethod, count);
            count++;
        }

        public void merge(SequenceOfMethods other) {
            for (Map.Entry<HostedMethod, Integer> entry : other.hostedMethodsMap.entrySet()) {
                /* Assert that it is not already contained (only remaining edges to save) */
                assert !this.hostedMethodsMap.containsKey(entry.getKey()) : "While merging, should not put a method that is already in the sequence!";
                // The other sequence's positions are shifted past this one's end. For example,
                // with count 3, entries at 0 and 1 land at 3 and 4.
                hostedMethodsMap.put(entry.getKey(), this.count + entry.getValue());
            }
            // Positions in the other sequence run from 0 to size minus 1, so adding its size keeps
            // the positions dense.
            count += other.hostedMethodsMap.size();
        }

        public List<HostedMethod> getMethods() {
            // Sorting by position returns the methods in the order they were added or merged.
            return hostedMethodsMap.entrySet().stream()
                            .sorted(Map.Entry.comparingByValue())
                            .map(Map.Entry::getKey)
                            .collect(Collectors.toList());
        }
    }

    /**
     * This collection keeps a set of separated call graphs. It starts by creating "islands" of
     * callees and callers and after merging them and connecting them correctly, islands will
     * eventually disappear making place for the final list of methods.
     * <p>
     * If a node is connected to more than one subgraph through successive edges, the graphs are
     * "merged" into only one.
     */
    private static final class CallerCalleeSequences {
        /**
         * Every element of {@code callerCalleeSequences} is called a "graph" and is a partition of
         * the global call graph. Every graph is composed of an ordered set of methods that display
         * some successions logic. Isolated graphs are also graphs, with the remark that they have
         * no ordering logic, but appears one next to the other as in the first visited edges that
         * connected them. A graph is uniquely identified using referential equality.
         */
        private final Set<SequenceOfMethods> callerCalleeSequences = new HashSet<>();

        /**
         * This method finds the graph partition that contains the hostedMethod.
         */
        @SuppressWarnings("ReferenceEquality")
        private SequenceOfMethods findSequence(HostedMethod hostedMethod) {
            // This is a linear scan over every sequence, so each edge costs time proportional to
            // the number of sequences.
            for (SequenceOfMethods sequenceOfMethods : callerCalleeSequences) {
                if (sequenceOfMethods.hostedMethodsMap.containsKey(hostedMethod)) {
                    return sequenceOfMethods;
                }
            }
            return null;
        }

        /**
         * Adds the next edge, preserving connectivity in the call graph.
         */
        public void add(Edge edge) {
            /* Use containment to find subgraphs */
            SequenceOfMethods callerSequence = findSequence(edge.caller);
            SequenceOfMethods calleeSequence = findSequence(edge.callee);

            // Neither method is placed yet, so both start a new sequence, caller first. A
            // self-edge adds the method only once.
            if (callerSequence == null && calleeSequence == null) {
                SequenceOfMethods newSequenceOfMethods = new SequenceOfMethods();
                newSequenceOfMethods.add(edge.caller);
                if (!edge.caller.equals(edge.callee)) {
                    newSequenceOfMethods.add(edge.callee);
                }

                callerCalleeSequences.add(newSequenceOfMethods);
            }

            // The caller is appended after the callee's sequence, not next to the callee.
            if (callerSequence == null && calleeSequence != null) {
                calleeSequence.add(edge.caller);
            }

            if (callerSequence != null && calleeSequence == null) {
                callerSequence.add(edge.callee);
            }

            // The callee's sequence moves to the end of the caller's and is dropped from the set.
            // When both are in the same sequence, the edge adds nothing.
            if (callerSequence != null && calleeSequence != null && callerSequence != calleeSequence) {
                callerSequence.merge(calleeSequence);
                callerCalleeSequences.remove(calleeSequence);
            }
        }

        /**
         * Builds the final list. As all methods should be added in {@code add()}, the loop over all
         * graphs creates the final ordered list.
         */
        public List<HostedMethod> createList() {
            List<HostedMethod> result = new ArrayList<>();
            // The set is a HashSet, so the order between sequences follows hash iteration, not
            // edge weight. Only the order within a sequence comes from the edges.
            callerCalleeSequences.forEach(sequenceOfMethods -> result.addAll(sequenceOfMethods.getMethods()));
            return result;
        }

    }

    /**
     * Every edge determines an expansion within the subgraphs in the collection
     * {@code callerCalleeSequences}. Every edge has a caller and a callee, and their corresponding
     * graphs will be merged, unless they are already the same graph.
     * <p>
     * As edges come in descending-likelihood order, the "first" levels of the graphs will be the
     * most likely ones to be called. This is how we get a sorting of methods.
     */
    private static List<HostedMethod> createSortedListOfMethods(List<Edge> sortedEdges) {
        CallerCalleeSequences callerCalleeSequences = new CallerCalleeSequences();
        sortedEdges.forEach(callerCalleeSequences::add);
        return callerCalleeSequences.createList();
    }

    /**
     * Creates a list of all the edges in the call graph with their associated number of calls and
     * then sorts them in descending order.
     */
    private static List<HostedMethod> sortEdges(UnmodifiableEconomicMap<HostedMethod, UnmodifiableEconomicMap<HostedMethod, Long>> callEdgeInfoMap) {
        List<Edge> edges = createAllEdges(callEdgeInfoMap);
        // Sorting is stable, so edges with equal call counts keep the order produced by map
        // iteration.
        List<Edge> sortedEdges = edges.stream().sorted(Comparator.comparingLong((Edge e) -> e.numberOfCalls).reversed()).collect(Collectors.toList());
        return createSortedListOfMethods(sortedEdges);
    }

    @Override
    protected List<HostedMethod> layout(Set<HostedMethod> hostedMethods,
                    UnmodifiableEconomicMap<HostedMethod, UnmodifiableEconomicMap<HostedMethod, Long>> callEdgeInfoMap) {
        // This fills hostedMethodsWithProfiles and hostedMethodsWithoutProfiles, which the rest of
        // this method reads.
        separateHostedMethodsWithAndWithoutProfiles(hostedMethods, callEdgeInfoMap);
        /* Sort edges, rearranging call graph so most likely order is kept for next calls */
        List<HostedMethod> optimizedHostedMethodList = sortEdges(callEdgeInfoMap);
        /* Include methods that are not represented in the call graph */
        OrderByMethodNameAndSemanticsCodeSectionLayouter nameAndSemanticsCodeSectionLayouter = new OrderByMethodNameAndSemanticsCodeSectionLayouter();
        // Methods without profiles go last, ordered by class, name and signature.
        List<HostedMethod> orderedMethodsWithoutProfiles = nameAndSemanticsCodeSectionLayouter.layout(new HashSet<>(hostedMethodsWithoutProfiles), callEdgeInfoMap);
        optimizedHostedMethodList.addAll(orderedMethodsWithoutProfiles);
        // The combined list is checked against the input set once both parts are joined.
        checkCompilationsSize(hostedMethods, optimizedHostedMethodList);
        return optimizedHostedMethodList;
    }
}
