/*
 * Runs frequency-agnostic path profiling and, for every graph, records which profiling counter
 * slots each path passes through, so path counts can later be turned into those counters. The
 * collector enumerates a graph's paths, numbers them from 0, gathers slot ids from the profile
 * nodes in each path's blocks, stores the result under the graph id and registers each slot's
 * origin in the shared maps. Unless verification is on, it then removes those profile nodes,
 * leaving the path counters to supply the counts. Two options switch this on, and verification
 * turns path profiling on as well.
 */
package com.oracle.svm.enterprise.profiling.path;

import com.oracle.graal.phases.pathspec.DefaultPathProfilingPhase;
import com.oracle.graal.phases.pathspec.FrequencyAgnosticPathProfilingPhase;
import com.oracle.graal.phases.pathspec.PathProfilingPhase;
import com.oracle.svm.core.option.HostedOptionKey;
import com.oracle.svm.enterprise.profiling.ProfileNodeFactory;
import com.oracle.svm.enterprise.profiling.nodes.MethodProfileNode;
import com.oracle.svm.enterprise.profiling.nodes.ProfileIndexNode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.graalvm.collections.EconomicMap;
import jdk.graal.compiler.nodes.FixedNode;
import jdk.graal.compiler.nodes.FixedWithNextNode;
import jdk.graal.compiler.nodes.StructuredGraph;
import jdk.graal.compiler.nodes.cfg.HIRBlock;
import jdk.graal.compiler.nodes.spi.CoreProviders;
import jdk.graal.compiler.options.OptionKey;

public class ProfilingPathProfilePhase extends FrequencyAgnosticPathProfilingPhase {

    public static class ProfilingOptions {
        public static final HostedOptionKey<Boolean> ProfilingEnablePathProfiling = new HostedOptionKey<>(false) {
            @Override
            protected void onValueUpdate(EconomicMap<OptionKey<?>, Object> values, Boolean oldValue, Boolean newValue) {
                if (newValue) {
                    // update maximum allocated counters
                    DefaultPathProfilingPhase.d.rN.update(values, DefaultPathProfilingPhase.e.rV);
                    // CounterAllocator asserts that its total stays within this option, so the
                    // limit must be large enough for every allocated counter.
                    DefaultPathProfilingPhase.d.rR.update(values, 1000000);
                }
            }
        };

        public static final HostedOptionKey<Boolean> ProfilingPathProfilingVerify = new HostedOptionKey<>(false) {
            @Override
            protected void onValueUpdate(EconomicMap<OptionKey<?>, Object> values, Boolean oldValue, Boolean newValue) {
                if (newValue) {
                    // verification requires path-profiling
                    ProfilingEnablePathProfiling.update(values, true);
                }
            }
        };
    }

    /**
     * Shared with PathProfilingSupport: graph id to path number to counter slot ids.
     */
    private final ConcurrentHashMap<Long, Map<Long, int[]>> graphPathIds;
    /**
     * Also shared; the first node seen for a slot sets its entry.
     */
    private final ConcurrentHashMap<Integer, ProfilingCounterInformation> counterInformationById;

    public ProfilingPathProfilePhase(com.oracle.graal.phases.pathspec.collection.f<Long> profileCounterAllocator,
                                     ConcurrentHashMap<Long, com.oracle.graal.phases.pathspec.d> pathInfos,
                                     ConcurrentHashMap<Long, Map<Long, int[]>> graphPathIds,
                                     ConcurrentHashMap<Integer, ProfilingCounterInformation> counterInformationById) {
        super(profileCounterAllocator, pathInfos);
        this.graphPathIds = graphPathIds;
        this.counterInformationById = counterInformationById;
    }

    private class PathProfileCollector extends DefaultPathProfilingPhase.c {

        private PathProfileCollector() {
            super();
        }

        @Override
        protected void a(com.oracle.graal.phases.pathspec.collection.b context) {
            // Paths are collected, and profile nodes possibly removed, before the inherited
            // handling runs on the same context.
            collectPaths(context);
            super.a(context);
        }

        private void collectPaths(com.oracle.graal.phases.pathspec.collection.b context) {
            long graphId = context.dS().graph.graphId();
            long numOfPaths = context.dQ().dV();
            Iterable<List<com.oracle.graal.phases.pathspec.collection.c>> paths = ds().c(context);
            // A set, so a node in a block that many paths share is removed only once.
            Set<FixedWithNextNode> profilingNodes = new HashSet<>();
            // record path-id -> counter ids mapping
            Map<Long, int[]> pathIds = new HashMap<>();
            // Numbers follow iteration order; the assert checks that they cover exactly dV()
            // paths.
            long pathId = 0;
            for (List<com.oracle.graal.phases.pathspec.collection.c> path : paths) {
                int[] ids = collectCounterIds(path, profilingNodes);
                pathIds.put(pathId, ids);
                pathId++;
            }
            assert pathId == numOfPaths;
            // A second run for the same graph id replaces its earlier path map.
            graphPathIds.put(graphId, pathIds);

            if (!ProfilingOptions.ProfilingPathProfilingVerify.getValue(context.getOptions())) {
                // no verification enabled
                // delete profile nodes
                for (FixedWithNextNode profilingNode : profilingNodes) {
                    context.dS().graph.removeFixed(profilingNode);
                }
            }
        }

        private int[] collectCounterIds(List<com.oracle.graal.phases.pathspec.collection.c> path, Set<FixedWithNextNode> profilingNodes) {
            List<Integer> counterIds = new ArrayList<>();
            for (com.oracle.graal.phases.pathspec.collection.c counter : path) {
                // Elements with el() or em() set contribute no block and no counters.
                if (!counter.el() && !counter.em()) {
                    HIRBlock block = counter.dW();
                    addProfilingNodes(block, counterIds, profilingNodes);
                }
            }
            return toIntArray(counterIds);
        }

        private void addProfilingNodes(HIRBlock block, List<Integer> counterIds, Set<FixedWithNextNode> profilingNodes) {
            for (FixedNode fixedNode : block.getNodes()) {
                if (fixedNode instanceof ProfileIndexNode node) {
                    int counterId = node.computeSlot();
                    // Slot -1 yields no counter: the id is not recorded and the node stays in the
                    // graph.
                    if (counterId == -1) {
                        continue;
                    }
                    counterIds.add(counterId);
                    // computeIfAbsent keeps the first origin registered for a slot; the node's
                    // source position must map to method-bci pairs, which only the assert checks.
                    counterInformationById.computeIfAbsent(counterId, (c) -> {
                        Optional<String> profileContext = ProfileNodeFactory.toMethodBciPairs(node.getNodeSourcePosition());
                        assert profileContext.isPresent();
                        return new ProfilingConditionalCounterInformation(profileContext.get(), node.getValue(), counterId);
                    });
                    profilingNodes.add(node);
                } else if (fixedNode instanceof MethodProfileNode node) {
                    int counterId = node.computeSlot();
                    if (counterId == -1) {
                        continue;
                    }
                    counterIds.add(counterId);
                    counterInformationById.computeIfAbsent(counterId, (c) -> {
                        Optional<String> profileContext = ProfileNodeFactory.toMethodBciPairs(node.getNodeSourcePosition());
                        assert profileContext.isPresent();
                        return new ProfilingCounterInformation(profileContext.get(), counterId);
                    });
                    profilingNodes.add(node);
                }
            }
        }
    }

    @Override
    protected PathProfilingPhase.e dr() {
        // Returning this collector is what makes the inherited phase call collectPaths.
        return new PathProfileCollector();
    }

    @Override
    protected void run(StructuredGraph graph, CoreProviders context) {
        super.run(graph, context);
    }

    /**
     * Keeps list order, so a path's ids stay in the order of its blocks.
     */
    private static int[] toIntArray(List<Integer> ids) {
        int[] result = new int[ids.size()];
        for (int i = 0; i < ids.size(); i++) {
            result[i] = ids.get(i);
        }
        return result;
    }
}
