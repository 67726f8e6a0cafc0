/*
 * Inserts fuzzing coverage calls into a compiled graph, doing entry instrumentation first and
 * branch instrumentation second. Each piece is gated by FuzzingOptions. The pieces are an optional
 * AFL manual-init call after the start of entry-point methods, the inherited entry and branch
 * instrumentation, and an optional call before each integer switch and before each if whose
 * condition has two operands. Each call inserted here gets its own copy of the nearest preceding
 * frame state as its state after.
 */
package com.oracle.svm.enterprise.hosted.fuzzingcoverage.phases;

import com.oracle.svm.core.meta.SharedMethod;
import com.oracle.svm.enterprise.hosted.fuzzingcoverage.FuzzingOptions;
import com.oracle.svm.enterprise.hosted.fuzzingcoverage.nodes.CoverageInitCallNode;
import com.oracle.svm.enterprise.hosted.fuzzingcoverage.nodes.CoverageSwitchCallNode;
import com.oracle.svm.enterprise.hosted.fuzzingcoverage.nodes.CoverageTwoArgCallNode;
import com.oracle.svm.enterprise.hosted.profilingframework.phases.CommonInstrumentationPhase;

import jdk.graal.compiler.graph.Node;
import jdk.graal.compiler.nodes.BinaryOpLogicNode;
import jdk.graal.compiler.nodes.ControlSplitNode;
import jdk.graal.compiler.nodes.FixedNode;
import jdk.graal.compiler.nodes.FrameState;
import jdk.graal.compiler.nodes.IfNode;
import jdk.graal.compiler.nodes.StartNode;
import jdk.graal.compiler.nodes.StructuredGraph;
import jdk.graal.compiler.nodes.ValueNode;
import jdk.graal.compiler.nodes.extended.IntegerSwitchNode;
import jdk.graal.compiler.nodes.extended.SwitchNode;
import jdk.graal.compiler.nodes.spi.CoreProviders;
import jdk.graal.compiler.nodes.util.GraphUtil;

public final class FuzzingInstrumentationPhase extends CommonInstrumentationPhase {

    @Override
    protected void run(StructuredGraph graph, CoreProviders providers) {
        instrumentEntries(graph);
        instrumentBranches(graph);
    }

    @Override
    protected void instrumentEntries(StructuredGraph graph) {
        // The manual-init call does not depend on the general instrumentation flag, so it can be
        // inserted while inherited entry instrumentation is off, and both can run together.
        if (FuzzingOptions.Options.FuzzingEnableAFLManualInit.getValue()) {
            insertAflInit(graph);
        }
        if (FuzzingOptions.isInstrumentationEnabled()) {
            super.instrumentEntries(graph);
        }
    }

    private static void insertAflInit(StructuredGraph graph) {
        // The cast requires graph.method() to be a SharedMethod, and only entry-point methods
        // receive the init call.
        if (((SharedMethod) graph.method()).isEntryPoint()) {
            StartNode start = graph.start();
            var initCall = graph.add(new CoverageInitCallNode());
            graph.addAfterFixed(start, initCall);
            // The start node's frame state describes method entry, which is where the call now
            // sits.
            initCall.setStateAfter(start.stateAfter());
        }
    }

    @Override
    protected void instrumentBranches(StructuredGraph graph) {
        if (FuzzingOptions.isInstrumentationEnabled()) {
            super.instrumentBranches(graph);
        }
        if (FuzzingOptions.isControlSplitInstrumentationEnabled()) {
            instrumentControlSplits(graph);
        }
    }

    private static void instrumentControlSplits(StructuredGraph graph) {
        // Control splits other than SwitchNode and IfNode are left untouched.
        for (Node node : graph.getNodes()) {
            if (node instanceof ControlSplitNode) {
                if (node instanceof SwitchNode switchNode) {
                    addSwitchCoverage(graph, switchNode);
                } else if (node instanceof IfNode ifNode) {
                    addBranchCoverage(graph, ifNode);
                }
            }
        }
    }

    private static void addSwitchCoverage(StructuredGraph graph, SwitchNode node) {
        // Only integer switches are instrumented; other SwitchNode kinds are skipped.
        if (node instanceof IntegerSwitchNode switchNode) {
            var switchCall = new CoverageSwitchCallNode(switchNode);
            graph.addBeforeFixed(node, graph.add(switchCall));
            // After insertion, the call's predecessor is whatever preceded the switch. The nearest
            // frame state is searched from there and duplicated with its virtual state, so the
            // call does not share a state with other nodes.
            FrameState lastFrameState = GraphUtil.findLastFrameState((FixedNode) switchCall.predecessor());
            FrameState duplicatedState = lastFrameState.duplicateWithVirtualState();
            switchCall.setStateAfter(duplicatedState);
        }
    }

    private static void addBranchCoverage(StructuredGraph graph, IfNode node) {
        // Only conditions with two operands get a call, and both operands are passed to it so it
        // sees the compared values. An if with any other condition is left unchanged.
        if (node.condition() instanceof BinaryOpLogicNode condition) {
            ValueNode x = condition.getX();
            ValueNode y = condition.getY();
            var twoArgCall = new CoverageTwoArgCallNode(x, y);
            graph.addBeforeFixed(node, graph.add(twoArgCall));
            FrameState lastFrameState = GraphUtil.findLastFrameState((FixedNode) twoArgCall.predecessor());
            FrameState duplicatedState = lastFrameState.duplicateWithVirtualState();
            twoArgCall.setStateAfter(duplicatedState);
        }
    }
}
