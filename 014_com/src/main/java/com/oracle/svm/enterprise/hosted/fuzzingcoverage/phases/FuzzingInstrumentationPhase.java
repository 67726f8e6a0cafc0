/*
 * Inserts fuzzing coverage instrumentation into a compiled method's graph, first at the start node
 * and then at conditional branches. Options choose which kinds run: an AFL manual-init call in
 * entry points, the common instrumentation from the parent phase, and cmplog tracing that records
 * the operands of integer switches and of if conditions with two operands. Each cmplog trace node
 * is placed just before the branch it observes and receives a copy of the nearest earlier frame
 * state.
 */
package com.oracle.svm.enterprise.hosted.fuzzingcoverage.phases;

import com.oracle.svm.core.meta.SharedMethod;
import com.oracle.svm.enterprise.hosted.fuzzingcoverage.FuzzingFeature;
import com.oracle.svm.enterprise.hosted.fuzzingcoverage.nodes.FuzzingAFLManualInitCallNode;
import com.oracle.svm.enterprise.hosted.fuzzingcoverage.nodes.FuzzingTraceCmpNode;
import com.oracle.svm.enterprise.hosted.fuzzingcoverage.nodes.FuzzingTraceIntegerSwitchNode;
import com.oracle.svm.enterprise.hosted.profilingframework.phases.CommonInstrumentationPhase;

import jdk.graal.compiler.graph.Node;
import jdk.graal.compiler.nodes.BinaryOpLogicNode;
import jdk.graal.compiler.nodes.ControlSplitNode;
import jdk.graal.compiler.nodes.FixedNode;
import jdk.graal.compiler.nodes.FixedWithNextNode;
import jdk.graal.compiler.nodes.IfNode;
import jdk.graal.compiler.nodes.LogicNode;
import jdk.graal.compiler.nodes.StartNode;
import jdk.graal.compiler.nodes.StructuredGraph;
import jdk.graal.compiler.nodes.ValueNode;
import jdk.graal.compiler.nodes.extended.IntegerSwitchNode;
import jdk.graal.compiler.nodes.extended.SwitchNode;
import jdk.graal.compiler.nodes.spi.CoreProviders;
import jdk.graal.compiler.nodes.util.GraphUtil;

public final class FuzzingInstrumentationPhase extends CommonInstrumentationPhase {

    @Override
    protected void instrument(StructuredGraph graph, CoreProviders context, InstrumentationSupport instrumentationSupport) {
        instrumentStartNode(graph, instrumentationSupport);
        instrumentConditionalNodes(graph, instrumentationSupport);
    }

    @Override
    protected void instrumentStartNode(StructuredGraph graph, InstrumentationSupport instrumentationSupport) {
        if (FuzzingFeature.Options.FuzzingEnableAFLManualInit.getValue()) {
            addAFLManualInitNode(graph);
        }

        if (FuzzingFeature.isCommonInstrumentationNeeded()) {
            super.instrumentStartNode(graph, instrumentationSupport);
        }
    }

    private static void addAFLManualInitNode(StructuredGraph graph) {
        // Only entry points receive the init call. The node goes directly after the start and
        // reuses the start's frame state, which is the state at method entry.
        if (((SharedMethod) graph.method()).isEntryPoint()) {
            final StartNode predecessor = graph.start();
            final FuzzingAFLManualInitCallNode aflManualInitNode = graph.add(new FuzzingAFLManualInitCallNode());
            graph.addAfterFixed(predecessor, aflManualInitNode);
            aflManualInitNode.setStateAfter(predecessor.stateAfter());
        }
    }

    @Override
    protected void instrumentConditionalNodes(StructuredGraph graph, InstrumentationSupport instrumentationSupport) {
        if (FuzzingFeature.isCommonInstrumentationNeeded()) {
            super.instrumentConditionalNodes(graph, instrumentationSupport);
        }

        if (FuzzingFeature.isCmplogEnabled()) {
            instrumentConditionsCmplog(graph);
        }
    }

    private static void instrumentConditionsCmplog(StructuredGraph graph) {
        // Every control split in the graph is checked; splits that are neither switches nor ifs
        // are left alone.
        for (Node node : graph.getNodes()) {
            // only control splits are handled (switch and if)
            if (!(node instanceof ControlSplitNode)) {
                continue;
            }

            if (node instanceof SwitchNode switchNode) {
                // We only instrument integer switch cases
                instrumentSwitchNode(graph, switchNode);
                continue;
            }

            // Only binary conditionals are instrumented
            if (node instanceof IfNode ifNode) {
                instrumentBinaryNode(graph, ifNode);
            }
        }
    }

    private static void instrumentSwitchNode(StructuredGraph graph, SwitchNode switchNode) {
        // Switches over non-integer keys are skipped; an integer switch gets one trace node
        // inserted immediately before it.
        if (switchNode instanceof IntegerSwitchNode iSwitchNode) {
            FuzzingTraceIntegerSwitchNode fCall = new FuzzingTraceIntegerSwitchNode(iSwitchNode);
            graph.addBeforeFixed(switchNode, graph.add(fCall));

            // The frame state is looked up only after insertion, because addBeforeFixed is what
            // sets the trace node's predecessor. Duplicating the state gives the new node its own
            // copy instead of sharing the existing one.
            fCall.setStateAfter(GraphUtil.findLastFrameState((FixedNode) fCall.predecessor()).duplicateWithVirtualState());
        }
    }

    private static void instrumentBinaryNode(StructuredGraph graph, IfNode ifNode) {
        final LogicNode condition = ifNode.condition();

        // Only conditions with an x and a y operand are traced, and both operands go to the trace
        // node unchanged. Any other kind of condition leaves the if untouched.
        if (condition instanceof BinaryOpLogicNode binCondition) {
            final ValueNode x = binCondition.getX();
            final ValueNode y = binCondition.getY();

            FuzzingTraceCmpNode fCall = new FuzzingTraceCmpNode(x, y);
            graph.addBeforeFixed(ifNode, graph.add(fCall));

            fCall.setStateAfter(GraphUtil.findLastFrameState((FixedNode) fCall.predecessor()).duplicateWithVirtualState());
        }
    }
}
