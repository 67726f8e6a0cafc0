/*
 * Schedules the graph, then hands the start block of the resulting control-flow graph to
 * ControlSplitFeatureCollector, which writes control split features into the inherited feature
 * sink.
 */
package com.oracle.svm.enterprise.hosted.ml.phases;

import com.oracle.graal.compiler.enterprise.ml.features.NodeFeatures;
import com.oracle.graal.compiler.enterprise.ml.features.provider.FeatureSink;
import com.oracle.graal.compiler.enterprise.ml.phases.ExtractGraphMLFeaturesBasePhase;

import jdk.graal.compiler.graph.Node;
import jdk.graal.compiler.nodes.StructuredGraph;
import jdk.graal.compiler.nodes.spi.CoreProviders;
import jdk.graal.compiler.phases.schedule.SchedulePhase;

public class ExtractControlSplitFeaturesPhase
        extends ExtractGraphMLFeaturesBasePhase<Node, NodeFeatures> {

    public ExtractControlSplitFeaturesPhase(FeatureSink<Node, NodeFeatures> featureProvider) {
        super(featureProvider);
    }

    @Override
    protected void run(StructuredGraph graph, CoreProviders context) {
        try {
            // The LATEST schedule must exist before getLastSchedule is read below; any failure
            // goes to the graph's debug context, and the value it returns is thrown.
            SchedulePhase.runWithoutContextOptimizations(graph, SchedulePhase.SchedulingStrategy.LATEST, true);
        } catch (Throwable t) {
            throw graph.getDebug().handle(t);
        }
        StructuredGraph.ScheduleResult schedule = graph.getLastSchedule();
        new ControlSplitFeatureCollector(graph, featureSink).run(schedule.getCFG().getStartBlock());
    }
}
