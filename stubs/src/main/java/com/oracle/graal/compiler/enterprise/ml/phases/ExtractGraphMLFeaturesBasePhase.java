// Stand-in for the compiler's API: only the members this project calls.
package com.oracle.graal.compiler.enterprise.ml.phases;

import java.util.ArrayList;
import java.util.List;

import org.graalvm.collections.EconomicMap;

import com.oracle.graal.compiler.enterprise.ml.features.provider.GraphMLFeaturesConsumer;

import jdk.graal.compiler.graph.Node;
import jdk.graal.compiler.nodes.Invoke;
import jdk.graal.compiler.nodes.StructuredGraph;
import jdk.graal.compiler.nodes.cfg.HIRBlock;
import jdk.graal.compiler.nodes.spi.CoreProviders;
import jdk.graal.compiler.phases.BasePhase;
import jdk.vm.ci.meta.ResolvedJavaMethod;

/** A phase that extracts the features of the elements of a graph and hands them to a consumer. */
public class ExtractGraphMLFeaturesBasePhase<T, U> extends BasePhase<CoreProviders> {
    protected final GraphMLFeaturesConsumer<T, U> consumer;

    public ExtractGraphMLFeaturesBasePhase(GraphMLFeaturesConsumer<T, U> consumer) {
        this.consumer = consumer;
    }

    /** The cost the compiler estimates for code: its size and the cycles it takes, cheap and expensive. */
    public record StaticEstimationsFeaturesRecord(int assemblySize, int cpuCycles, int cpuCheap, int cpuExpensive) {
    }

    /** How many control splits dominate the block. */
    public static int getControlSplitDepth(HIRBlock block) {
        int depth = 0;
        for (HIRBlock b = block.getDominator(); b != null; b = b.getDominator()) {
            if (b.getSuccessorCount() > 1) {
                depth++;
            }
        }
        return depth;
    }

    /** How many nodes of each class there are. */
    public static EconomicMap<Class<?>, Integer> getHistogramFeatures(Iterable<? extends Node> nodes) {
        EconomicMap<Class<?>, Integer> histogram = EconomicMap.create();
        updateHistogramFeatures(nodes, histogram);
        return histogram;
    }

    /** How many nodes of each class the blocks hold; with dataflow also the floating nodes the schedule puts there. */
    public static EconomicMap<Class<?>, Integer> getHistogramFeatures(List<HIRBlock> blocks, StructuredGraph.ScheduleResult schedule, boolean dataflow) {
        EconomicMap<Class<?>, Integer> histogram = EconomicMap.create();
        for (HIRBlock block : blocks) {
            updateHistogramFeatures(dataflow && schedule != null ? schedule.nodesFor(block) : nodesOf(block), histogram);
        }
        return histogram;
    }

    public static void updateHistogramFeatures(Iterable<? extends Node> nodes, EconomicMap<Class<?>, Integer> histogram) {
        for (Node node : nodes) {
            Integer count = histogram.get(node.getClass());
            histogram.put(node.getClass(), count == null ? 1 : count + 1);
        }
    }

    /**
     * The compiler's cost estimate of the nodes. The stand-in nodes carry no size or cycle
     * estimates, so each counts as one unit of size and cycles, and none as cheap or expensive.
     */
    public static StaticEstimationsFeaturesRecord getStaticEstimationsFeatures(Iterable<? extends Node> nodes) {
        int count = 0;
        for (Node ignored : nodes) {
            count++;
        }
        return new StaticEstimationsFeaturesRecord(count, count, 0, 0);
    }

    public static StaticEstimationsFeaturesRecord getStaticEstimationsFeatures(List<HIRBlock> blocks, StructuredGraph.ScheduleResult schedule) {
        List<Node> nodes = new ArrayList<>();
        for (HIRBlock block : blocks) {
            schedule.nodesFor(block).forEach(nodes::add);
        }
        return getStaticEstimationsFeatures(nodes);
    }

    public static StaticEstimationsFeaturesRecord getStaticEstimationsFeatures(HIRBlock block, StructuredGraph.ScheduleResult schedule) {
        return getStaticEstimationsFeatures(List.of(block), schedule);
    }

    /** The loop depth of the first block of the path. */
    public static int getLoopDepth(List<HIRBlock> blocks) {
        return blocks.isEmpty() ? 0 : blocks.get(0).getLoopDepth();
    }

    /** The deepest loop depth of the blocks of the path. */
    public static int getMaxLoopDepth(List<HIRBlock> blocks) {
        return blocks.stream().mapToInt(HIRBlock::getLoopDepth).max().orElse(0);
    }

    public static int getNrBlocks(List<HIRBlock> blocks) {
        return blocks.size();
    }

    /** The methods the invokes of the blocks call. */
    public static List<ResolvedJavaMethod> getInvokes(List<HIRBlock> blocks, StructuredGraph.ScheduleResult schedule) {
        List<ResolvedJavaMethod> invokes = new ArrayList<>();
        for (HIRBlock block : blocks) {
            for (Node node : nodesOf(block)) {
                if (node instanceof Invoke invoke && invoke.callTarget() != null) {
                    invokes.add(invoke.callTarget().targetMethod());
                }
            }
        }
        return invokes;
    }

    private static List<Node> nodesOf(HIRBlock block) {
        List<Node> nodes = new ArrayList<>();
        block.getNodes().forEach(nodes::add);
        return nodes;
    }

    @Override
    protected void run(StructuredGraph graph, CoreProviders context) {
    }
}
