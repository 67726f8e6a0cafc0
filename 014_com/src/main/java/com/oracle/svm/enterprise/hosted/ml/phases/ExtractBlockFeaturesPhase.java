/*
 * Schedules a method's graph and then passes its control-flow start block to
 * ExtractBlockFeaturesClosure, which emits one feature record per block to the consumer.
 * Scheduling must come first because the closure reads the graph's last schedule for every block.
 */
package com.oracle.svm.enterprise.hosted.ml.phases;

import com.oracle.graal.compiler.enterprise.ml.features.GraphMLFeatures;
import com.oracle.graal.compiler.enterprise.ml.features.provider.GraphMLFeaturesConsumer;
import com.oracle.graal.compiler.enterprise.ml.phases.ExtractGraphMLFeaturesBasePhase;

import jdk.graal.compiler.graph.Node;
import jdk.graal.compiler.nodes.StructuredGraph;
import jdk.graal.compiler.nodes.spi.CoreProviders;
import jdk.graal.compiler.phases.schedule.SchedulePhase;

/**
 * Phase for generating features corresponding to each basic block in an image. It is a similar
 * implementation to {@link ExtractControlSplitFeaturesPhase}.
 */
public class ExtractBlockFeaturesPhase extends ExtractGraphMLFeaturesBasePhase<Node, GraphMLFeatures> {

    public ExtractBlockFeaturesPhase(GraphMLFeaturesConsumer<Node, GraphMLFeatures> consumer) {
        super(consumer);
    }

    @Override
    protected void run(StructuredGraph graph, CoreProviders context) {
        try {
            // A scheduling failure is passed to the graph's debug context and rethrown, so no
            // features are extracted for that graph.
            SchedulePhase.runWithoutContextOptimizations(graph, SchedulePhase.SchedulingStrategy.LATEST, true);
        } catch (Throwable t) {
            throw graph.getDebug().handle(t);
        }

        StructuredGraph.ScheduleResult schedule = graph.getLastSchedule();
        new ExtractBlockFeaturesClosure(graph, consumer).traverseAndExtractFeatures(schedule.getCFG().getStartBlock());
    }

}
