/*
 * Schedules the graph with the latest-placement strategy so that a block-level control-flow graph
 * exists. It then hands the graph and the inherited feature recorder to a BlockFeatureExtractor,
 * which starts at the entry block. Scheduling has to finish before getLastSchedule is read,
 * because the control-flow graph comes from that schedule.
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

public class ExtractBlockFeaturesPhase extends ExtractGraphMLFeaturesBasePhase<Node, MLFeatures> {
    public ExtractBlockFeaturesPhase(FeatureRecorder<Node, MLFeatures> cDataProvider) {
        super(cDataProvider);
    }

    @Override
    protected void run(StructuredGraph graph, CoreProviders context) {
        // Schedule the graph so that its control-flow graph is available.
        try {
            SchedulePhase.runWithoutContextOptimizations(graph, SchedulePhase.SchedulingStrategy.LATEST, true);
        } catch (Throwable t) {
            // Any scheduling failure goes through the graph's debug context and the result is
            // thrown, so extraction never runs on an unscheduled graph.
            throw graph.getDebug().handle(t);
        }
        StructuredGraph.ScheduleResult scheduleResult = graph.getLastSchedule();
        ControlFlowGraph cfg = scheduleResult.getCFG();
        BlockFeatureExtractor extractor = new BlockFeatureExtractor(graph, featureRecorder);
        extractor.extract(cfg.getStartBlock());
    }
}
