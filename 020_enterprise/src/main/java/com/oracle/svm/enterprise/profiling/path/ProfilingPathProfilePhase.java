/*
 * Runs frequency-agnostic path profiling on a graph and, for each region visited, records which
 * profiling counters lie on each enumerated path. For each graph it stores, under the graph id, a
 * map from path ID to the counter indices of the path's blocks. It also fills a map from counter
 * index to a description built from the encoded call stack of the profile node. Both maps come
 * from the constructor's caller, which keeps them after the phase runs. Unless verification is
 * enabled, the profile nodes whose counters were recorded are then removed from the graph.
 */
package com.oracle.svm.enterprise.profiling.path;

import com.oracle.graal.phases.pathspec.DefaultPathProfilingPhase;
import com.oracle.graal.phases.pathspec.FrequencyAgnosticPathProfilingPhase;
import com.oracle.graal.phases.pathspec.PathProfilingPhase;
import com.oracle.svm.core.option.HostedOptionKey;
import com.oracle.svm.enterprise.profiling.ProfilingSupport;
import com.oracle.svm.enterprise.profiling.nodes.ArrayProfileNode;
import com.oracle.svm.enterprise.profiling.nodes.MethodProfileNode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import jdk.graal.compiler.nodes.FixedNode;
import jdk.graal.compiler.nodes.FixedWithNextNode;
import jdk.graal.compiler.nodes.StructuredGraph;
import jdk.graal.compiler.nodes.cfg.HIRBlock;
import jdk.graal.compiler.nodes.spi.CoreProviders;
import jdk.graal.compiler.options.OptionKey;

import org.graalvm.collections.EconomicMap;
import org.graalvm.collections.Pair;

public class ProfilingPathProfilePhase extends FrequencyAgnosticPathProfilingPhase {

    /**
     * Stores the counter indices used for each method. Maps a graph identifier (e.g.
     * {@link jdk.graal.compiler.graph.Graph#graphId}) to a map that maps a path ID to the array
     * containing the counters index associated with the path.
     */
    private final ConcurrentHashMap<Long, Map<Long, int[]>> graphCounters;

    /**
     * Stores counter information for every counter. The map key is the index of the counter.
     */
    private final ConcurrentHashMap<Integer, CounterInformation> counterInfos;

    public static class ProfilingOptions {
        /**
         * Turning this option on also sets uw of DefaultPathProfilingPhase.d to
         * DefaultPathProfilingPhase.e.uE and uA to 1000000; turning it off leaves both unchanged.
         */
        public static final HostedOptionKey<Boolean> ProfilingEnablePathProfiling = new HostedOptionKey<>(false) {
            @Override
            protected void onValueUpdate(EconomicMap values, Boolean oldValue, Boolean newValue) {
                updateDependents(values, oldValue, newValue);
            }

            private static void updateDependents(EconomicMap<OptionKey<?>, Object> values, Boolean oldValue, Boolean newValue) {
                if (newValue) {
                    DefaultPathProfilingPhase.d.uw.update(values, DefaultPathProfilingPhase.e.uE);
                    DefaultPathProfilingPhase.d.uA.update(values, 1000000);
                }
            }
        };

        public static final HostedOptionKey<Boolean> ProfilingPathProfilingVerify = new HostedOptionKey<>(false) {
            @Override
            protected void onValueUpdate(EconomicMap values, Boolean oldValue, Boolean newValue) {
                updateDependents(values, oldValue, newValue);
            }

            private static void updateDependents(EconomicMap<OptionKey<?>, Object> values, Boolean oldValue, Boolean newValue) {
                if (newValue) {
                    // Enabling verification also enables ProfilingEnablePathProfiling, but
                    // switching verification off does not switch path profiling off.
                    ProfilingEnablePathProfiling.update(values, true);
                }
            }
        };
    }

    public ProfilingPathProfilePhase(com.oracle.graal.phases.pathspec.collection.f<Long> entryPoints,
                    ConcurrentHashMap<Long, com.oracle.graal.phases.pathspec.d> blockNumberMappings,
                    ConcurrentHashMap<Long, Map<Long, int[]>> graphCounters,
                    ConcurrentHashMap<Integer, CounterInformation> counterInfos) {
        super(entryPoints, blockNumberMappings);
        // The maps are kept by reference, so entries added during the phase are visible to whoever
        // passed them in.
        this.graphCounters = graphCounters;
        this.counterInfos = counterInfos;
    }

    /**
     * Visitor that collects the counter indices of each path of a graph.
     */
    private class ProfilingGraphVisitor extends DefaultPathProfilingPhase.c {

        private ProfilingGraphVisitor() {
            super(ProfilingPathProfilePhase.this);
        }

        @Override
        protected void a(com.oracle.graal.phases.pathspec.collection.b processRegion) {
            // recordGraph runs before the inherited handling, so it finds the profile nodes still
            // in the graph and, without verification, removes them before super.a proceeds.
            recordGraph(processRegion);
            super.a(processRegion);
        }

        /**
         * Collects the counter indices for all paths within a graph and puts them in the
         * {@link #graphCounters} map. Unless path profiling verification is enabled, the collected
         * counter nodes are removed from the graph afterwards.
         */
        private void recordGraph(com.oracle.graal.phases.pathspec.collection.b processRegion) {
            var graph = processRegion.eB();
            long localGraphId = graph.graph.graphId();
            // pathCount is used only by the assertion below, which checks that the iteration
            // yielded exactly that many paths.
            long pathCount = processRegion.ez().eE();
            Iterable<List<com.oracle.graal.phases.pathspec.collection.c>> iterable = ea().c(processRegion);
            // Collect all nodes that hold the counters and remove them post collection
            Set<FixedWithNextNode> collectedNodes = new HashSet<>();
            long pathID = 0;
            // Path IDs are assigned in order 0..PathCount so collect them in order
            Map<Long, int[]> counters = new HashMap<>();
            // IDs follow the iteration order of the iterable, so the third path yielded gets ID 2.
            for (List<com.oracle.graal.phases.pathspec.collection.c> path : iterable) {
                int[] pathCounters = collectCounterIds(path, collectedNodes);
                counters.put(pathID, pathCounters);
                pathID++;
            }
            assert pathID == pathCount;
            // A later record for the same graph id replaces the earlier map.
            graphCounters.put(localGraphId, counters);
            if (!ProfilingOptions.ProfilingPathProfilingVerify.getValue(processRegion.getOptions())) {
                // Removal waits until every path is collected, because a block shared by several
                // paths is visited once per path; the set ensures each node is removed once.
                for (FixedWithNextNode node : collectedNodes) {
                    graph.graph.removeFixed(node);
                }
            }
        }

        /**
         * Collects the counter indices of the blocks on a path.
         */
        private int[] collectCounterIds(List<com.oracle.graal.phases.pathspec.collection.c> path, Set<FixedWithNextNode> collectedNodes) {
            ArrayList<Integer> counters = new ArrayList<>();
            for (com.oracle.graal.phases.pathspec.collection.c pathLet : path) {
                // Pathlets for which eU() or eV() returns true contribute no counters; the others
                // add the counters of their block eF() in path order.
                if (!pathLet.eU() && !pathLet.eV()) {
                    HIRBlock block = pathLet.eF();
                    collectBlockCounters(block, counters, collectedNodes);
                }
            }
            return toIntArray(counters);
        }

        private void collectBlockCounters(HIRBlock block, List<Integer> counters, Set<FixedWithNextNode> collectedNodes) {
            for (FixedNode node : block.getNodes()) {
                // Array and method profile nodes are handled alike, except that array profile
                // nodes also store getValue() as the successor bci; all other fixed nodes are
                // ignored.
                if (node instanceof ArrayProfileNode arrayProfileNode) {
                    Pair<Integer, Integer> location = arrayProfileNode.computeLocation();
                    // The index is the sum of the two location parts, so (128, 3) gives counter
                    // 131; it is computed before the -1 check but used only after it.
                    int counterIndex = location.getLeft() + location.getRight();
                    if (location.getLeft() == -1) {
                        // No counter location was assigned to this node, skip it
                        continue;
                    }
                    counters.add(counterIndex);
                    // The first node seen with an index creates its information, and later nodes
                    // with that index keep it, though each still adds the index to the path and is
                    // queued for removal.
                    counterInfos.computeIfAbsent(counterIndex, integer -> {
                        Optional<String> encodedCallstack = ProfilingSupport.encodeCallStack(arrayProfileNode.getNodeSourcePosition());
                        // Recording requires the node's source position to encode to a call stack.
                        assert encodedCallstack.isPresent();
                        return new ConditionalCounterInformation(encodedCallstack.get(),
                                        arrayProfileNode.getValue(),
                                        counterIndex);
                    });
                    collectedNodes.add(arrayProfileNode);
                } else if (node instanceof MethodProfileNode methodProfileNode) {
                    Pair<Integer, Integer> location = methodProfileNode.computeLocation();
                    int counterIndex = location.getLeft() + location.getRight();
                    if (location.getLeft() == -1) {
                        // No counter location was assigned to this node, skip it
                        continue;
                    }
                    counters.add(counterIndex);
                    counterInfos.computeIfAbsent(counterIndex, integer -> {
                        Optional<String> encodedCallstack = ProfilingSupport.encodeCallStack(methodProfileNode.getNodeSourcePosition());
                        assert encodedCallstack.isPresent();
                        return new CounterInformation(encodedCallstack.get(), counterIndex);
                    });
                    collectedNodes.add(methodProfileNode);
                }
            }
        }
    }

    @Override
    protected PathProfilingPhase.e dZ() {
        // Each call builds a new visitor bound to this phase instance, so it writes into this
        // phase's maps.
        return new ProfilingGraphVisitor();
    }

    @Override
    protected void run(StructuredGraph graph, CoreProviders context) {
        super.run(graph, context);
    }

    private static int[] toIntArray(List<Integer> input) {
        // Unboxes the values in list order; an empty path gives an empty array.
        int[] arr = new int[input.size()];
        for (int i = 0; i < input.size(); i++) {
            arr[i] = input.get(i);
        }
        return arr;
    }
}
