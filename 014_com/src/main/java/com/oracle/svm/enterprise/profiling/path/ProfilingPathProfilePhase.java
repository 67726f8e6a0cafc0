/*
 * Collects, per graph, the profiling ids met along every path that the inherited path profiling
 * enumerates. The phase's collector hooks the inherited per-graph step. It walks each path block
 * by block and reads an id pair from each of two kinds of marker node. It stores the id arrays
 * under the graph id in a map shared with the caller, and fills a second shared map with one info
 * object per id. Marker nodes are then removed unless the verify option is set.
 */
package com.oracle.svm.enterprise.profiling.path;

import com.oracle.graal.phases.pathspec.DefaultPathProfilingPhase;
import com.oracle.graal.phases.pathspec.FrequencyAgnosticPathProfilingPhase;
import com.oracle.graal.phases.pathspec.PathProfilingPhase;
import com.oracle.svm.core.option.HostedOptionKey;
import com.oracle.svm.enterprise.profiling.m;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.graalvm.collections.EconomicMap;
import org.graalvm.collections.Pair;
import jdk.graal.compiler.nodes.FixedNode;
import jdk.graal.compiler.nodes.FixedWithNextNode;
import jdk.graal.compiler.nodes.StructuredGraph;
import jdk.graal.compiler.nodes.cfg.HIRBlock;
import jdk.graal.compiler.nodes.spi.CoreProviders;
import jdk.graal.compiler.options.OptionKey;

public class ProfilingPathProfilePhase extends FrequencyAgnosticPathProfilingPhase {
    /**
     * Shared with the creator, which may run several graphs at once: graph id to (path index to
     * ids along that path). A graph's entry is replaced whole on each collection.
     */
    private final ConcurrentHashMap<Long, Map<Long, int[]>> graphPaths;
    /**
     * Shared with the creator: id to the info object built from the first marker seen with that
     * id.
     */
    private final ConcurrentHashMap<Integer, com.oracle.svm.enterprise.profiling.path.b> pathInfos;

    public static class Options {
        //@formatter:off
        public static final HostedOptionKey<Boolean> ProfilingEnablePathProfiling = new HostedOptionKey<Boolean>(false) {
            @Override
            protected void onValueUpdate(EconomicMap<OptionKey<?>, Object> values, Boolean oldValue, Boolean newValue) {
                // Turning the option on also sets two options of the inherited default phase;
                // turning it off leaves them unchanged.
                if (newValue) {
                    DefaultPathProfilingPhase.d.up.update(values, DefaultPathProfilingPhase.e.ux);
                    DefaultPathProfilingPhase.d.ut.update(values, 1_000_000);
                }
            }
        };

        public static final HostedOptionKey<Boolean> ProfilingPathProfilingVerify = new HostedOptionKey<Boolean>(false) {
            @Override
            protected void onValueUpdate(EconomicMap<OptionKey<?>, Object> values, Boolean oldValue, Boolean newValue) {
                // Verification needs path profiling, so enabling it switches that option on too;
                // marker nodes then stay in the graph.
                if (newValue) {
                    ProfilingEnablePathProfiling.update(values, true);
                }
            }
        };
        //@formatter:on
    }

    public ProfilingPathProfilePhase(com.oracle.graal.phases.pathspec.collection.f<Long> pathIds,
                                     ConcurrentHashMap<Long, com.oracle.graal.phases.pathspec.d> pathSelectors,
                                     ConcurrentHashMap<Long, Map<Long, int[]>> graphPaths,
                                     ConcurrentHashMap<Integer, com.oracle.svm.enterprise.profiling.path.b> pathInfos) {
        super(pathIds, pathSelectors);
        this.graphPaths = graphPaths;
        this.pathInfos = pathInfos;
    }

    private class PathCollector extends DefaultPathProfilingPhase.c {
        private PathCollector() {
            super(ProfilingPathProfilePhase.this);
        }

        /**
         * Collection runs first, so the inherited step sees the graph after the markers are taken
         * out, unless verifying.
         */
        @Override
        protected void a(com.oracle.graal.phases.pathspec.collection.b pathState) {
            collectPaths(pathState);
            super.a(pathState);
        }

        private void collectPaths(com.oracle.graal.phases.pathspec.collection.b collectState) {
            long graphId = collectState.ex().graph.graphId();
            long pathCount = collectState.ev().eA();
            Iterable<List<com.oracle.graal.phases.pathspec.collection.c>> allPaths = ProfilingPathProfilePhase.this.dW().c(collectState);
            // A set, so a marker lying on several paths is removed only once.
            Set<FixedWithNextNode> markers = new HashSet<>();
            Map<Long, int[]> graphPaths = new HashMap<>();
            // Paths are numbered 0, 1, 2, ... in enumeration order; the assert checks that the
            // count matches the one the state reports.
            long id = 0;
            for (List<com.oracle.graal.phases.pathspec.collection.c> path : allPaths) {
                int[] pathIds = pathIdsOf(path, markers);
                graphPaths.put(id, pathIds);
                ++id;
            }
            assert id == pathCount;
            ProfilingPathProfilePhase.this.graphPaths.put(graphId, graphPaths);
            if (!(boolean) Options.ProfilingPathProfilingVerify.getValue(collectState.getOptions())) {
                // Removal waits until every path has been walked, since a marker shared by several
                // paths must stay in place for each of them.
                for (FixedWithNextNode marker : markers) {
                    collectState.ex().graph.removeFixed(marker);
                }
            }
        }

        private int[] pathIdsOf(List<com.oracle.graal.phases.pathspec.collection.c> blockPath, Set<FixedWithNextNode> markers) {
            List<Integer> pathIds = new ArrayList<>();
            for (com.oracle.graal.phases.pathspec.collection.c block : blockPath) {
                // Blocks for which eQ() or eR() holds contribute no ids.
                if (!block.eQ() && !block.eR()) {
                    collectBlock(block.eB(), pathIds, markers);
                }
            }
            // Ids keep walk order, and a block that is visited twice adds its ids twice. A path
            // without markers gives an empty array.
            return toIntArray(pathIds);
        }

        private void collectBlock(HIRBlock block, List<Integer> pathIds, Set<FixedWithNextNode> markers) {
            for (FixedNode node : block.getNodes()) {
                if (node instanceof com.oracle.svm.enterprise.profiling.nodes.a) {
                    com.oracle.svm.enterprise.profiling.nodes.a rawPathNode = (com.oracle.svm.enterprise.profiling.nodes.a) node;
                    Pair<Integer, Integer> pair = rawPathNode.hr();
                    // The id is the sum of the pair; for example (10, 3) gives 13. A pair whose
                    // left part is -1 is skipped, so that node gets no info entry and stays in the
                    // graph.
                    int pathId = pair.getLeft() + pair.getRight();
                    if (pair.getLeft() == -1) {
                        continue;
                    }
                    pathIds.add(pathId);
                    // Only the first node with a given id builds its info; later ones reuse it.
                    // With assertions off, an absent name makes get() throw
                    // NoSuchElementException.
                    pathInfos.computeIfAbsent(pathId, id -> {
                        Optional<String> opMethodName = m.c(rawPathNode.getNodeSourcePosition());
                        assert opMethodName.isPresent();
                        return new com.oracle.svm.enterprise.profiling.path.a(opMethodName.get(), rawPathNode.hs(), pathId);
                    });
                    markers.add(rawPathNode);
                    continue;
                }
                // Same handling for the second marker kind, whose info object takes no extra value
                // from the node.
                if (node instanceof com.oracle.svm.enterprise.profiling.nodes.f) {
                    com.oracle.svm.enterprise.profiling.nodes.f rawCounterNode = (com.oracle.svm.enterprise.profiling.nodes.f) node;
                    Pair<Integer, Integer> pair = rawCounterNode.hr();
                    int pathId = pair.getLeft() + pair.getRight();
                    if (pair.getLeft() == -1) {
                        continue;
                    }
                    pathIds.add(pathId);
                    pathInfos.computeIfAbsent(pathId, id -> {
                        Optional<String> opMethodName = m.c(rawCounterNode.getNodeSourcePosition());
                        assert opMethodName.isPresent();
                        return new com.oracle.svm.enterprise.profiling.path.b(opMethodName.get(), pathId);
                    });
                    markers.add(rawCounterNode);
                }
            }
        }
    }

    @Override
    protected PathProfilingPhase.e dV() {
        return new PathCollector();
    }

    @Override
    protected void run(StructuredGraph graph, CoreProviders context) {
        super.run(graph, context);
    }

    /**
     * Unboxes in order; an empty list gives an empty array.
     */
    private static int[] toIntArray(List<Integer> pathIds) {
        int[] array = new int[pathIds.size()];
        for (int i = 0; i < pathIds.size(); i++) {
            array[i] = pathIds.get(i);
        }
        return array;
    }
}
