/*
 * Records, for each graph, the IDs of the profiling nodes met along every enumerated path, and
 * registers counter information for each such node the first time any path reaches it. The
 * collector returned by dC writes into two concurrent maps supplied by the caller: graph ID to
 * path ID to node-ID array, and node ID to counter information. Unless verification is enabled,
 * the recorded profiling nodes are then removed from the graph before the superclass's a(ctx)
 * runs. The nested options tie verification to path profiling, and path profiling to a policy and
 * a counter cap.
 */
package com.oracle.svm.enterprise.pgo.counters.profiles;

import com.oracle.graal.enterprise.ab.i;
import com.oracle.svm.core.option.HostedOptionKey;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import org.graalvm.collections.EconomicMap;
import jdk.graal.compiler.nodes.FixedNode;
import jdk.graal.compiler.nodes.FixedWithNextNode;
import jdk.graal.compiler.nodes.StructuredGraph;
import jdk.graal.compiler.nodes.cfg.HIRBlock;
import com.oracle.svm.enterprise.pgocounters.profiles.ConditionalCounterInformation;
import com.oracle.svm.enterprise.pgocounters.profiles.ProfilingCounterInformation;
import jdk.graal.compiler.nodes.spi.CoreProviders;
import jdk.graal.compiler.options.OptionKey;
import org.graalvm.nativeimage.ImageSingletons;

public class PathProfilePhase extends com.oracle.graal.enterprise.ab.e {

    /**
     * Maps a graph ID to its paths.
     *
     * Each path ID maps to the IDs of the profiling nodes found along that path.
     */
    private final ConcurrentHashMap<Long, Map<Long, int[]>> graphProfiles;

    /**
     * Maps a profiling node ID to its counter information.
     *
     * Nodes appear here only once a path visits them. If no path through the graph
     * visits a node, it will not appear here.
     */
    private final ConcurrentHashMap<Integer, ProfilingCounterInformation> nodeProfiles;

    public static class PgoPathOptions {
        public static final HostedOptionKey<Boolean> PGOPathProfile = new HostedOptionKey<Boolean>(false) {
            @Override
            protected void onValueUpdate(EconomicMap<OptionKey<?>, Object> map, Boolean oldValue, Boolean newValue) {
                applyUpdate(map, oldValue, newValue);
            }

            protected void applyUpdate(EconomicMap<OptionKey<?>, Object> values, Boolean oldValue, Boolean newValue) {
                // Only enabling the option has an effect: it sets the path-profile policy and caps
                // total counters at 1,000,000, while setting it to false leaves both as they were.
                if (newValue) {
                    com.oracle.graal.enterprise.ab.c.d.PathProfilePolicy.update(values, com.oracle.graal.enterprise.ab.c.e.md);
                    com.oracle.graal.enterprise.ab.c.d.PathProfileMaxTotalCounters.update(values, 1000000);
                }
            }
        };

        public static final HostedOptionKey<Boolean> PGOPathProfileVerify = new HostedOptionKey<Boolean>(false) {
            @Override
            protected void onValueUpdate(EconomicMap<OptionKey<?>, Object> map, Boolean oldValue, Boolean newValue) {
                applyUpdate(map, oldValue, newValue);
            }

            protected void applyUpdate(EconomicMap<OptionKey<?>, Object> values, Boolean oldValue, Boolean newValue) {
                if (newValue) {
                    // Requesting verification also switches path profiling on, so verification
                    // never runs with profiling off.
                    PgoPathOptions.PGOPathProfile.update(values, true);
                }
            }
        };
    }

    /**
     * Both maps are kept by reference, so every entry the collector writes is visible to whoever
     * passed them in.
     */
    public PathProfilePhase(com.oracle.graal.enterprise.ac.f<Long> sourceIds, ConcurrentHashMap<Long, com.oracle.graal.enterprise.ab.g> graphs, ConcurrentHashMap<Long, Map<Long, int[]>> graphProfiles, ConcurrentHashMap<Integer, ProfilingCounterInformation> nodeProfiles) {
        super(sourceIds, graphs);
        this.graphProfiles = graphProfiles;
        this.nodeProfiles = nodeProfiles;
    }

    private class PathProfileCollector extends com.oracle.graal.enterprise.ab.c.c_2 {

        private PathProfileCollector() {
            super(PathProfilePhase.this);
        }

        @Override
        protected void a(com.oracle.graal.enterprise.ac.b ctx) {
            // The profile is stored first, so the superclass's a(ctx) sees the graph after the
            // profiling nodes have been removed (or kept, when verifying).
            storeGraphProfile(ctx);
            super.a(ctx);
        }

        private void storeGraphProfile(com.oracle.graal.enterprise.ac.b ctx) {
            long graphId = ctx.ed().graph.graphId();
            long numPaths = ctx.eb().eg();
            Iterable<List<com.oracle.graal.enterprise.ac.c>> paths = PathProfilePhase.this.dD().c(ctx);

            // A set keeps each profiling node once, even when several paths pass through the same
            // block, so each node is removed only once.
            Set<FixedWithNextNode> profileNodes = new HashSet<>();
            Map<Long, int[]> mappedPaths = new HashMap<>();

            // Path IDs are dense and follow iteration order: three paths get IDs 0, 1 and 2, and
            // the assertion then needs numPaths to be 3.
            long pathId = 0;
            for (List<com.oracle.graal.enterprise.ac.c> path : paths) {
                int[] nodes = collectBlockNodeIds(path, profileNodes);
                mappedPaths.put(pathId, nodes);
                pathId++;
            }
            assert pathId == numPaths;
            // A later store for the same graph ID replaces the earlier path map.
            graphProfiles.put(graphId, mappedPaths);

            // Profiling nodes stay in the graph only when verification is requested.
            if (!PgoPathOptions.PGOPathProfileVerify.getValue(ctx.getOptions())) {
                // Removal waits until every path has been walked, so every path still finds the
                // profiling nodes in its blocks.
                for (FixedWithNextNode profileNode : profileNodes) {
                    ctx.ed().graph.removeFixed(profileNode);
                }
            }
        }

        private int[] collectBlockNodeIds(List<com.oracle.graal.enterprise.ac.c> path, Set<FixedWithNextNode> profileNodes) {
            ArrayList<Integer> nodeIds = new ArrayList<>();
            for (com.oracle.graal.enterprise.ac.c block : path) {
                // Blocks for which ew() or ex() is true add no IDs. The other blocks add their IDs
                // in path order, repeats included, and an empty path yields an empty array.
                if (!(block.ew() || block.ex())) {
                    collectNodeIds(block.eh(), nodeIds, profileNodes);
                }
            }
            return toIntArray(nodeIds);
        }

        private void collectNodeIds(HIRBlock block, List<Integer> nodeIds, Set<FixedWithNextNode> profileNodes) {
            // Only the two profiling node kinds below are recorded; every other fixed node in the
            // block is ignored.
            for (FixedNode node : block.getNodes()) {
                if (node instanceof com.oracle.graal.enterprise.s.a) {
                    com.oracle.graal.enterprise.s.a conditionalNode = (com.oracle.graal.enterprise.s.a) node;
                    int nodeId = conditionalNode.db();
                    nodeIds.add(nodeId);
                    // computeIfAbsent builds the information once per node ID across all graphs
                    // and paths. The source-position lookup runs only for a node ID not yet
                    // present.
                    nodeProfiles.computeIfAbsent(nodeId, new Function<Integer, ProfilingCounterInformation>() {
                        @Override
                        public ProfilingCounterInformation apply(Integer integer) {
                            // Conditional nodes also pass their dc() value, which plain counter
                            // nodes do not have.
                            return ConditionalCounterInformation.ofConditional(
                                    ImageSingletons.lookup(com.oracle.graal.enterprise.r.a.class).c(conditionalNode.getNodeSourcePosition()),
                                    conditionalNode.dc(),
                                    nodeId
                            );
                        }
                    });
                    profileNodes.add((FixedWithNextNode) node);
                } else if (node instanceof com.oracle.graal.enterprise.s.c) {
                    com.oracle.graal.enterprise.s.c counterNode = (com.oracle.graal.enterprise.s.c) node;
                    int nodeId = counterNode.db();
                    nodeIds.add(nodeId);
                    nodeProfiles.computeIfAbsent(nodeId, new Function<Integer, ProfilingCounterInformation>() {
                        @Override
                        public ProfilingCounterInformation apply(Integer integer) {
                            return ProfilingCounterInformation.of(
                                    ImageSingletons.lookup(com.oracle.graal.enterprise.r.a.class).c(counterNode.getNodeSourcePosition()),
                                    nodeId
                            );
                        }
                    });
                    profileNodes.add((FixedWithNextNode) node);
                }
            }
        }

    }

    /**
     * Each call creates a new collector bound to this phase, so all collectors write into the same
     * two maps.
     */
    protected i.e dC() {
        return new PathProfileCollector();
    }

    @Override
    protected void run(StructuredGraph graph, CoreProviders ctx) {
        // No extra work is done here; collection happens through the collector returned by dC.
        super.run(graph, ctx);
    }

    private static int[] toIntArray(List<Integer> nodeIds) {
        // The list is unboxed in order, so position i in the array holds the i-th collected ID; an
        // empty list gives a zero-length array.
        int[] ints = new int[nodeIds.size()];
        for (int i = 0; i < nodeIds.size(); i++) {
            ints[i] = nodeIds.get(i);
        }
        return ints;
    }

}
