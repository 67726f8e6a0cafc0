/*
 * Follows the same schedule-then-extract flow as the block phase, but passes the graph and the
 * inherited recorder to a ControlSplitFeatureExtractor, which starts at the entry block. The
 * schedule must be computed first, because the control-flow graph is taken from the graph's last
 * schedule.
 */
package com.oracle.svm.enterprise.hosted.ml.phases;

import com.oracle.graal.compiler.enterprise.ml.features.MLFeatures;
import com.oracle.graal.compiler.enterprise.ml.features.provider.FeatureRecorder;
import com.oracle.graal.compiler.enterprise.ml.phases.ExtractGraphMLFeaturesBasePhase;

import jdk.graal.compiler.graph.Node;
import jdk.graal.compiler.nodes.StructuredGraph;
import jdk.graal.compiler.nodes.cfg.ControlFlowGraph;
import jdk.graal.compiler.nodes.spi.CoreProviders;
import jdk.graal.compiler.phases.schedule.SchedulePhase;

public class ExtractControlSplitFeaturesPhase extends ExtractGraphMLFeaturesBasePhase<Node, MLFeatures> {
    public ExtractControlSplitFeaturesPhase(FeatureRecorder<Node, MLFeatures> cDataProvider) {
        super(cDataProvider);
    }

    @Override
    protected void run(StructuredGraph graph, CoreProviders context) {
        // Schedule the graph so that its control-flow graph is available.
        try {
            SchedulePhase.runWithoutContextOptimizations(graph, SchedulePhase.SchedulingStrategy.LATEST, true);
        } catch (Throwable t) {
            // A scheduling failure is routed through the graph's debug context and then thrown, so
            // the extractor is never built for an unscheduled graph.
            throw graph.getDebug().handle(t);
        }
        StructuredGraph.ScheduleResult scheduleResult = graph.getLastSchedule();
        ControlFlowGraph cfg = scheduleResult.getCFG();
        ControlSplitFeatureExtractor extractor = new ControlSplitFeatureExtractor(graph, featureRecorder);
        extractor.extract(cfg.getStartBlock());
    }
}
