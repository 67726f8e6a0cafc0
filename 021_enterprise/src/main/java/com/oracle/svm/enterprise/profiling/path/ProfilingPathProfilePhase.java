/*
 * Records, for each compiled graph, every enumerated path as the ordered list of site ids of the
 * profiling counter and marker nodes it passes through, and fills a shared table that describes
 * each site id. The phase's recorder first stores a graph's paths in pathsByGraph under its graph
 * id, then removes the visited profiling nodes unless verification is on, and only then runs the
 * inherited step. Both maps come from the caller as concurrent maps. Turning on verification also
 * turns on path profiling, which in turn updates two path-profiling defaults.
 */
package com.oracle.svm.enterprise.profiling.path;

import com.oracle.graal.phases.pathspec.DefaultPathProfilingPhase;
import com.oracle.graal.phases.pathspec.FrequencyAgnosticPathProfilingPhase;
import com.oracle.graal.phases.pathspec.PathProfilingPhase;
import com.oracle.svm.core.option.HostedOptionKey;
import com.oracle.svm.enterprise.profiling.SourcePositions;
import com.oracle.svm.enterprise.profiling.nodes.PathCounterNode;
import com.oracle.svm.enterprise.profiling.nodes.PathMarkerNode;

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

/**
 * Path profiling phase that records, for each graph, the sequence of profiling site ids along each
 * of its paths.
 */
public class ProfilingPathProfilePhase extends FrequencyAgnosticPathProfilingPhase {
    public static class PathProfilingOptions {
        // @formatter:off
    public static final HostedOptionKey<Boolean> ProfilingEnablePathProfiling = new HostedOptionKey<>(false) {
        @Override
        protected void onValueUpdate(EconomicMap<OptionKey<?>, Object> values, Boolean oldValue, Boolean newValue) {
            // Only enabling changes the defaults; turning the option off leaves them as they are.
            if (newValue) {
                // Adjust the default path profiling settings when path profiling is enabled.
                DefaultPathProfilingPhase.d.uA.update(values, DefaultPathProfilingPhase.e.uI);
                DefaultPathProfilingPhase.d.uE.update(values, 1_000_000);
            }
        }
    };

    /**
     * Verification turns on path profiling and keeps the profiling nodes in the graph after their
     * paths are recorded.
     */
    public static final HostedOptionKey<Boolean> ProfilingPathProfilingVerify = new HostedOptionKey<>(false) {
        @Override
        protected void onValueUpdate(EconomicMap<OptionKey<?>, Object> values, Boolean oldValue, Boolean newValue) {
            if (newValue) {
                ProfilingEnablePathProfiling.update(values, true);
            }
        }
    };
    // @formatter:on
    }

    // graph id -> (path id -> sequence of site ids along the path)
    private final ConcurrentHashMap<Long, Map<Long, int[]>> pathsByGraph;

    /**
     * Site id mapped to the first description recorded for it; counter sites are stored as
     * PathSiteEntry, which must therefore be assignable to PathSiteMarker.
     */
    private final ConcurrentHashMap<Integer, PathSiteMarker> pathSites;

    public ProfilingPathProfilePhase(com.oracle.graal.phases.pathspec.collection.f<Long> uniqueStore,
                    ConcurrentHashMap<Long, com.oracle.graal.phases.pathspec.d> pathTables,
                    ConcurrentHashMap<Long, Map<Long, int[]>> pathsByGraph,
                    ConcurrentHashMap<Integer, PathSiteMarker> pathSites) {
        super(uniqueStore, pathTables);
        this.pathsByGraph = pathsByGraph;
        this.pathSites = pathSites;
    }

    private class PathRecorder extends DefaultPathProfilingPhase.c {
        private PathRecorder() {
            super(ProfilingPathProfilePhase.this);
        }

        /**
         * Recording, and the node removal inside it, happens before the inherited processing of
         * the graph.
         */
        @Override
        protected void a(com.oracle.graal.phases.pathspec.collection.b g) {
            recordPaths(g);
            super.a(g);
        }

        private void recordPaths(com.oracle.graal.phases.pathspec.collection.b g) {
            long graphId = g.ex().graph.graphId();
            long pathCount = g.ev().eA();
            Iterable<List<com.oracle.graal.phases.pathspec.collection.c>> allPaths = ProfilingPathProfilePhase.this.dW().c(g);
            Set<FixedWithNextNode> nodesToCleanup = new HashSet<>();
            // path id to path representation
            Map<Long, int[]> graphPaths = new HashMap<>();
            // Path ids are positions in iteration order, starting at 0, and the assertion checks
            // that the enumeration yields as many paths as the graph reports.
            long i = 0;
            for (List<com.oracle.graal.phases.pathspec.collection.c> path : allPaths) {
                int[] replayPath = collectPathIds(path, nodesToCleanup);
                graphPaths.put(i, replayPath);
                i++;
            }
            assert i == pathCount;
            // A later recording for the same graph id replaces the earlier one.
            pathsByGraph.put(graphId, graphPaths);
            // Nodes are removed only after all paths have been walked, because later paths still
            // read them, and the set ensures a node shared by several paths is removed once.
            if (!PathProfilingOptions.ProfilingPathProfilingVerify.getValue(g.getOptions())) {
                for (FixedWithNextNode n : nodesToCleanup) {
                    g.ex().graph.removeFixed(n);
                }
            }
        }

        private int[] collectPathIds(List<com.oracle.graal.phases.pathspec.collection.c> path, Set<FixedWithNextNode> nodesToCleanup) {
            List<Integer> pathIds = new ArrayList<>();
            for (com.oracle.graal.phases.pathspec.collection.c block : path) {
                // Blocks for which eQ() or eR() holds contribute no sites.
                if (block.eQ() || block.eR()) {
                    continue;
                }

                collectBlockSites(block.eB(), pathIds, nodesToCleanup);
            }
            return toIntArray(pathIds);
        }

        /**
         * A site id is the sum of the node's id pair, so a pair of 10 and 3 gives 13. A left id of
         * -1 means the node is neither recorded nor removed.
         */
        private void collectBlockSites(HIRBlock block, List<Integer> pathIds, Set<FixedWithNextNode> nodesToCleanup) {
            for (FixedNode n : block.getNodes()) {
                if (n instanceof PathCounterNode countNode) {
                    Pair<Integer, Integer> idPair = countNode.getIdPair();
                    final int uniquePathId = idPair.getLeft() + idPair.getRight();
                    if (idPair.getLeft() == -1) {
                        continue;
                    }
                    pathIds.add(uniquePathId);

                    // computeIfAbsent keeps the first description per id; if the description is
                    // absent and assertions are off, get() throws NoSuchElementException.
                    pathSites.computeIfAbsent(uniquePathId, (i) -> {
                        Optional<String> siteDescription = SourcePositions.describe(countNode.getNodeSourcePosition());
                        assert siteDescription.isPresent();
                        return new PathSiteEntry(siteDescription.get(), countNode.getPathLength(), uniquePathId);
                    });

                    // Removed from the graph once the paths are recorded, unless verifying.
                    nodesToCleanup.add(countNode);
                } else if (n instanceof PathMarkerNode markNode) {
                    Pair<Integer, Integer> idPair = markNode.getIdPair();
                    final int uniquePathId = idPair.getLeft() + idPair.getRight();
                    if (idPair.getLeft() == -1) {
                        continue;
                    }
                    pathIds.add(uniquePathId);

                    // Same as the counter case, but it stores a marker with no path length.
                    pathSites.computeIfAbsent(uniquePathId, (i) -> {
                        Optional<String> siteDescription = SourcePositions.describe(markNode.getNodeSourcePosition());
                        assert siteDescription.isPresent();
                        return new PathSiteMarker(siteDescription.get(), uniquePathId);
                    });

                    // Removed from the graph once the paths are recorded, unless verifying.
                    nodesToCleanup.add(markNode);
                }
            }
        }
    }

    @Override
    protected PathProfilingPhase.e dV() {
        return new PathRecorder();
    }

    @Override
    protected void run(StructuredGraph g, CoreProviders c) {
        super.run(g, c);
    }

    /**
     * Unboxes the collected ids in order into a plain array.
     */
    private static int[] toIntArray(List<Integer> path) {
        int[] replayPath = new int[path.size()];
        for (int i = 0; i < path.size(); ++i) {
            replayPath[i] = path.get(i);
        }
        return replayPath;
    }
}
