package com.oracle.svm.enterprise.hosted.ml.phases;

import com.oracle.graal.compiler.enterprise.ml.features.GraphMLFeatures;
import com.oracle.graal.compiler.enterprise.ml.features.provider.GraphMLFeaturesConsumer;
import com.oracle.graal.compiler.enterprise.ml.phases.ExtractGraphMLFeaturesBasePhase;

import jdk.graal.compiler.graph.Node;
import jdk.graal.compiler.nodes.StructuredGraph;
import jdk.graal.compiler.nodes.spi.CoreProviders;
import jdk.graal.compiler.phases.schedule.SchedulePhase;

/**
 * This phase is used to traverse graphs and collect control split features. The algorithm used for
 * extracting the actual features is implemented inside {@link TraversalClosure} and the logic in
 * {@link ControlSplitEnv}. We use two different classes because multiple layers of control split
 * nodes can be reached each with their own branches and suffix blocks.
 */
public class ExtractControlSplitFeaturesPhase extends ExtractGraphMLFeaturesBasePhase<Node, GraphMLFeatures> {

    public ExtractControlSplitFeaturesPhase(GraphMLFeaturesConsumer<Node, GraphMLFeatures> consumer) {
        super(consumer);
    }

    @Override
    protected void run(StructuredGraph graph, CoreProviders context) {
        try {
            // The graph is scheduled with the LATEST strategy before traversal, as the closure
            // walks the scheduled CFG from its start block.
            SchedulePhase.runWithoutContextOptimizations(graph, SchedulePhase.SchedulingStrategy.LATEST, true);
        } catch (Throwable t) {
            throw graph.getDebug().handle(t);
        }
        StructuredGraph.ScheduleResult schedule = graph.getLastSchedule();

        new TraversalClosure(graph, consumer).traverseAndExtract(schedule.getCFG().getStartBlock());
    }

}
