// Stand-in for the compiler's API: only the members this project calls.
package com.oracle.graal.compiler.enterprise.ml.phases;

import com.oracle.graal.compiler.enterprise.ml.features.provider.GraphMLFeaturesProducer;
import com.oracle.graal.compiler.enterprise.ml.models.ControlSplitProfilesMLModel;

import jdk.graal.compiler.nodes.StructuredGraph;
import jdk.graal.compiler.nodes.spi.CoreProviders;
import jdk.graal.compiler.phases.BasePhase;

/** A phase that gives the graph the profiles a model infers from the features the producer holds. */
public class InferGraphProfilesBasePhase<T, U> extends BasePhase<CoreProviders> {
    protected final GraphMLFeaturesProducer<T, U> producer;
    protected final ControlSplitProfilesMLModel model;

    public InferGraphProfilesBasePhase(GraphMLFeaturesProducer<T, U> producer, ControlSplitProfilesMLModel model) {
        this.producer = producer;
        this.model = model;
    }

    @Override
    protected void run(StructuredGraph graph, CoreProviders context) {
    }
}
