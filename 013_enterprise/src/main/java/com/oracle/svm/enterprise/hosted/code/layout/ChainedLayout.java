/*
 * Orders methods by greedily chaining weighted call edges. Each caller-to-callee entry of the
 * call-edge profile becomes a CallEdge, and the edges are sorted heaviest first. They are then fed
 * one by one into a ChainBuilder, which starts, extends or concatenates chains of methods. The
 * chains are emitted one after another, and the methods LayoutBase left unprofiled follow at the
 * end.
 */
package com.oracle.svm.enterprise.hosted.code.layout;

import com.oracle.svm.hosted.meta.HostedMethod;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.graalvm.collections.UnmodifiableEconomicMap;
import org.graalvm.collections.UnmodifiableMapCursor;

public final class ChainedLayout extends LayoutBase implements Layout {

    ChainedLayout(Set<HostedMethod> methods) { super(methods); }

    private static class CallEdge {
        HostedMethod caller;
        HostedMethod callee;
        long weight;

        /**
         * The weight is unboxed into the long field, so a null weight throws a
         * NullPointerException here.
         */
        CallEdge(HostedMethod caller, HostedMethod callee, Long weight) {
            this.caller = caller;
            this.callee = callee;
            this.weight = weight;
        }
    }

    private static List<CallEdge> flattenEdges(UnmodifiableEconomicMap<HostedMethod, UnmodifiableEconomicMap<HostedMethod, Long>> edges) {
        var result = new ArrayList<CallEdge>();
        for (UnmodifiableMapCursor<HostedMethod, UnmodifiableEconomicMap<HostedMethod, Long>> cursor = edges.getEntries(); cursor.advance(); ) {
            // A caller with no recorded callees becomes a self-edge of weight 0, so it still
            // reaches ChainBuilder and gets a place in a chain.
            if (cursor.getValue().size() == 0) {
                result.add(new CallEdge(cursor.getKey(), cursor.getKey(), 0L));
                continue;
            }
            for (UnmodifiableMapCursor<HostedMethod, Long> calleeCursor = cursor.getValue().getEntries(); calleeCursor.advance(); ) {
                result.add(new CallEdge(cursor.getKey(), calleeCursor.getKey(), calleeCursor.getValue()));
            }
        }
        return result;
    }

    /**
     * Maps each method to its position in the chain; sortedMethods reads them back in position
     * order.
     */
    private static class Chain {
        private Integer nextIndex = 0;
        private final Map<HostedMethod, Integer> indices = new IdentityHashMap<>();

        public void add(HostedMethod method) {
            assert !indices.containsKey(method) : "Should not add a method that is already in the sequence!";
            indices.put(method, nextIndex++);
        }

        public void merge(Chain sequence) {
            for (var entry : sequence.indices.entrySet()) {
                assert !indices.containsKey(entry.getKey()) : "While merging, should not put a method that is already in the sequence!";
                // Shifts the other chain's positions past this chain's end: with A:0, B:1 here
                // (nextIndex 2) and C:0, D:1 in the other, C gets 2, D gets 3, and nextIndex
                // becomes 4.
                indices.put(entry.getKey(), nextIndex + entry.getValue());
            }
            nextIndex += sequence.indices.size();
        }

        public List<HostedMethod> sortedMethods() {
            return indices.entrySet().stream().sorted(Map.Entry.comparingByValue()).map(Map.Entry::getKey).collect(Collectors.toList());
        }
    }

    private static class ChainBuilder {
        private final Set<Chain> sequences = new HashSet<>();

        private Chain findChain(HostedMethod toFind) {
            for (Chain chain : sequences) {
                if (chain.indices.containsKey(toFind)) {
                    return chain;
                }
            }
            return null;
        }

        /**
         * An edge whose ends already share a chain changes nothing. Example with edges A->B (10),
         * C->D (8), B->C (5) in that order: the first two create [A,B] and [C,D], and the third
         * merges them into [A,B,C,D].
         */
        public void addEdge(CallEdge edge) {
            var callerChain = findChain(edge.caller);
            var calleeChain = findChain(edge.callee);
            if (callerChain == null && calleeChain == null) { // both new
                var sequence = new Chain();
                sequence.add(edge.caller);
                if (!edge.caller.equals(edge.callee)) { // a self-recursive edge adds the method only once
                    sequence.add(edge.callee);
                }
                sequences.add(sequence);
            }
            if (callerChain == null && calleeChain != null) { // callee exists but caller does not
                calleeChain.add(edge.caller);
            }
            if (callerChain != null && calleeChain == null) { // caller exists but callee does not
                callerChain.add(edge.callee);
            }
            if (callerChain != null && calleeChain != null && callerChain != calleeChain) { // both exist and separate
                callerChain.merge(calleeChain);
                // The callee's chain now lives inside the caller's chain, so it is dropped to keep
                // each method in a single chain.
                sequences.remove(calleeChain);
            }
        }

        public List<HostedMethod> flatten() {
            var result = new ArrayList<HostedMethod>();
            // Chains are concatenated in HashSet iteration order; only the order inside each chain
            // comes from the weights.
            sequences.forEach(sequence -> result.addAll(sequence.sortedMethods()));
            return result;
        }
    }

    private static List<HostedMethod> chainMethods(List<CallEdge> edges) {
        var chains = new ChainBuilder();
        edges.forEach(chains::addEdge);
        return chains.flatten();
    }

    /**
     * Negating the weight sorts edges heaviest first; the stream sort is stable, so equal weights
     * keep the profile map's iteration order.
     */
    private List<HostedMethod> orderProfiled() { return chainMethods(flattenEdges(this.callEdges).stream().sorted(Comparator.comparing(e -> -e.weight)).collect(Collectors.toList())); }

    @Override
    public List<HostedMethod> computeOrder() {
        var profileOrder = orderProfiled();
        profileOrder.addAll(unprofiled);
        checkOrder(profileOrder);
        return profileOrder;
    }
}
