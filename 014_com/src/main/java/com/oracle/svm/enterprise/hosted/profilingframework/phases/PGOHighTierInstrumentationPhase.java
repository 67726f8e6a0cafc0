/*
 * Defines which high-tier nodes the inherited instrumentation helpers handle: the start node,
 * conditionals, invokes and monitor enters every time, and instanceof nodes only when the
 * constructor flag is set. It also overrides the start node hook to insert a
 * MethodCallTimestampInstrumentationNode when the Timestamps experimental option is enabled. Both
 * settings are fixed at construction.
 */
package com.oracle.svm.enterprise.hosted.profilingframework.phases;

import com.oracle.svm.enterprise.hosted.profilingframework.nodes.MethodCallTimestampInstrumentationNode;
import com.oracle.svm.enterprise.profiling.framework.ExperimentalOptions;

import jdk.graal.compiler.nodes.FixedWithNextNode;
import jdk.graal.compiler.nodes.StructuredGraph;
import jdk.graal.compiler.nodes.spi.CoreProviders;

/**
 * High-tier instrumentation phase. Instruments the start node, conditionals, invokes, optionally
 * instanceof nodes, and monitor enters.
 */
public final class PGOHighTierInstrumentationPhase extends CommonInstrumentationPhase {

    /**
     * Chosen at construction and read on every instrument call; when false, instanceof nodes are
     * not instrumented.
     */
    private final boolean instrumentInstanceOfNodes;
    private final ExperimentalOptions experimentalOptions;

    public PGOHighTierInstrumentationPhase(boolean instrumentInstanceOfNodes, ExperimentalOptions experimentalOptions) {
        this.instrumentInstanceOfNodes = instrumentInstanceOfNodes;
        this.experimentalOptions = experimentalOptions;
    }

    @Override
    protected void instrument(StructuredGraph graph, CoreProviders context, InstrumentationSupport instrumentationSupport) {
        instrumentStartNode(graph, instrumentationSupport);
        instrumentConditionalNodes(graph, instrumentationSupport);
        instrumentInvokeNodes(graph, instrumentationSupport);
        if (instrumentInstanceOfNodes) {
            instrumentInstanceOfNodes(graph, instrumentationSupport);
        }
        instrumentMonitorEnters(graph);
    }

    @Override
    protected void startNodeAuxiliaryInstrumentation(FixedWithNextNode previousNode) {
        if (experimentalOptions.hasEnabled(ExperimentalOptions.Values.Timestamps)) {
            StructuredGraph graph = previousNode.graph();
            MethodCallTimestampInstrumentationNode methodCallTimestampInstrumentationNode = graph.add(new MethodCallTimestampInstrumentationNode());
            // The timestamp node goes right after the node the hook receives, so it runs
            // immediately after that point in the method's start sequence.
            graph.addAfterFixed(previousNode, methodCallTimestampInstrumentationNode);
        }
    }
}
