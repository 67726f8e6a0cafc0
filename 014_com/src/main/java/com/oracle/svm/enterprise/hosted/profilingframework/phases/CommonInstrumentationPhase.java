/*
 * Inserts profiling instrumentation nodes into graphs of methods that the Instrumentation
 * singleton selects; other graphs are left untouched. run builds one InstrumentationSupport
 * holding the counter-memory and strip-ID nodes and passes it to the subclass's instrument method.
 * instrument chooses among the protected helpers: a method-entry counter after the start node,
 * branch counters after if and switch successors, receiver-type nodes before indirect invokes,
 * type-check nodes for instanceof, and monitor nodes after monitor enters. Nodes needing a frame
 * state get a duplicate of the last frame state found before their position.
 */
package com.oracle.svm.enterprise.hosted.profilingframework.phases;

import com.oracle.svm.enterprise.hosted.profilingframework.instrument.Instrumentation;
import com.oracle.svm.enterprise.hosted.profilingframework.nodes.AllocateCounterMemoryNode;
import com.oracle.svm.enterprise.hosted.profilingframework.nodes.ConditionalInstrumentationNode;
import com.oracle.svm.enterprise.hosted.profilingframework.nodes.CounterInstrumentationNode;
import com.oracle.svm.enterprise.hosted.profilingframework.nodes.InstanceOfInstrumentationNode;
import com.oracle.svm.enterprise.hosted.profilingframework.nodes.MethodEntryInstrumentationNode;
import com.oracle.svm.enterprise.hosted.profilingframework.nodes.MonitorInstrumentationNode;
import com.oracle.svm.enterprise.hosted.profilingframework.nodes.StripIDNode;
import com.oracle.svm.enterprise.hosted.profilingframework.nodes.VirtualCallInstrumentationNode;
import com.oracle.svm.hosted.meta.HostedMethod;

import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;

import jdk.graal.compiler.debug.DebugCloseable;
import jdk.graal.compiler.graph.Node;
import jdk.graal.compiler.graph.NodeSourcePosition;
import jdk.graal.compiler.nodes.AbstractBeginNode;
import jdk.graal.compiler.nodes.ControlSplitNode;
import jdk.graal.compiler.nodes.FixedNode;
import jdk.graal.compiler.nodes.FixedWithNextNode;
import jdk.graal.compiler.nodes.FrameState;
import jdk.graal.compiler.nodes.IfNode;
import jdk.graal.compiler.nodes.Invoke;
import jdk.graal.compiler.nodes.StructuredGraph;
import jdk.graal.compiler.nodes.ValueNode;
import jdk.graal.compiler.nodes.cfg.HIRBlock;
import jdk.graal.compiler.nodes.extended.BytecodeExceptionNode;
import jdk.graal.compiler.nodes.extended.SwitchNode;
import jdk.graal.compiler.nodes.java.InstanceOfNode;
import jdk.graal.compiler.nodes.java.MethodCallTargetNode;
import jdk.graal.compiler.nodes.java.MonitorEnterNode;
import jdk.graal.compiler.nodes.spi.CoreProviders;
import jdk.graal.compiler.nodes.util.GraphUtil;
import jdk.graal.compiler.phases.BasePhase;
import jdk.graal.compiler.phases.graph.ScheduledNodeIterator;
import jdk.graal.compiler.phases.schedule.SchedulePhase;
import jdk.vm.ci.meta.JavaTypeProfile;
import jdk.vm.ci.meta.ResolvedJavaType;

/**
 * Instrumentation phase for Profiling-Framework scenarios.
 */
public abstract class CommonInstrumentationPhase extends BasePhase<CoreProviders> {

    /**
     * Key table for an if: key 0 selects successor 0 (true branch) and key 1 selects successor 1
     * (false branch), matching the order findIfSuccessorBCIs writes.
     */
    private static final int[] IF_KEY_SUCCESSORS = {0, 1};

    /**
     * BCI given to the method-entry counter's source position.
     */
    public static final int HOTNESS_COUNTER_BCI = 0;

    /**
     * Recorded in place of a branch BCI when a successor has no source position, or for a switch
     * key whose successor was already recorded.
     */
    private static final int INVALID_BRANCH_BCI = -5;

    /**
     * True only for an if with a successor whose begin node is immediately followed by a
     * BytecodeExceptionNode. Such splits get no branch counters. Switches always yield false.
     */
    private static boolean hasBytecodeExceptionNodeSuccessor(ControlSplitNode node) {
        if (node instanceof IfNode) {
            for (Node successor : node.successors()) {
                if (((AbstractBeginNode) successor).next() instanceof BytecodeExceptionNode) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Walks the node's own position and then each caller position in turn. A node without a source
     * position yields false.
     */
    private static boolean hasUnknownBci(Node node) {
        for (NodeSourcePosition pos = node.getNodeSourcePosition(); pos != null; pos = pos.getCaller()) {
            /* Unknown or invalid frame-state BCI anywhere in the inlining chain. */
            if (pos.getBCI() == -5 || pos.getBCI() == -6) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds the BCI table for an if's two successors: the true branch at index 0 and the false
     * branch at index 1.
     */
    private static int[] findIfSuccessorBCIs(IfNode ifNode) {
        int[] successorsBci = new int[ifNode.successors().count()];
        NodeSourcePosition trueBranchNodeSource = ifNode.trueSuccessor().getNodeSourcePosition();
        NodeSourcePosition falseBranchNodeSource = ifNode.falseSuccessor().getNodeSourcePosition();
        successorsBci[0] = trueBranchNodeSource != null ? trueBranchNodeSource.getBCI() : INVALID_BRANCH_BCI;
        successorsBci[1] = falseBranchNodeSource != null ? falseBranchNodeSource.getBCI() : INVALID_BRANCH_BCI;
        return successorsBci;
    }

    /**
     * A monitor enter without a source position is skipped; with assertions enabled it fails
     * instead.
     */
    protected static void instrumentMonitorEnters(StructuredGraph graph) {
        for (MonitorEnterNode monitorEnterNode : graph.getNodes(MonitorEnterNode.TYPE)) {
            if (monitorEnterNode.getNodeSourcePosition() == null) {
                assert false : "Method call target with no node source position";
                continue;
            }

            instrumentMonitorEnter(graph, monitorEnterNode);
        }
    }

    /**
     * The monitor node receives the locked object and is placed directly after the enter, under
     * the enter's source position.
     */
    private static void instrumentMonitorEnter(StructuredGraph graph, MonitorEnterNode monitorEnterNode) {
        NodeSourcePosition position = monitorEnterNode.getNodeSourcePosition();
        try (DebugCloseable closeable = graph.withNodeSourcePosition(position)) {
            MonitorInstrumentationNode instrumentationNode = graph.add(MonitorInstrumentationNode.create(monitorEnterNode.object()));
            graph.addAfterFixed(monitorEnterNode, instrumentationNode);
        }
    }

    /**
     * Only indirect call kinds are instrumented. A call target missing its source position or its
     * invoke is skipped, or fails an assertion when assertions are enabled.
     */
    protected static void instrumentInvokeNodes(StructuredGraph graph, InstrumentationSupport instrumentationSupport) {
        for (MethodCallTargetNode callTarget : graph.getNodes(MethodCallTargetNode.TYPE).filter(n -> ((MethodCallTargetNode) n).invokeKind().isIndirect())) {
            if (callTarget.getNodeSourcePosition() == null) {
                assert false : "Unexpected method call target with no node source position";
                continue;
            }

            if (callTarget.invoke() == null) {
                assert false : "Unexpected missing invoke node";
                continue;
            }

            instrumentVirtualInvokeNode(graph, callTarget, instrumentationSupport);
        }
    }

    private static void instrumentVirtualInvokeNode(StructuredGraph graph, MethodCallTargetNode callTarget, InstrumentationSupport instrumentationSupport) {
        Invoke invoke = callTarget.invoke();

        /* Skip the invoke when no frame-state can be found before it. */
        FrameState lastFrameState = GraphUtil.findLastFrameState((FixedNode) invoke.predecessor());
        if (lastFrameState == null) {
            return;
        }

        // Both values are the shared nodes from InstrumentationSupport, so every instrumentation
        // node in the graph uses the same inputs.
        ValueNode counterMemory = instrumentationSupport.counterMemory();
        ValueNode stripID = instrumentationSupport.stripID();

        try (DebugCloseable closeable = graph.withNodeSourcePosition(invoke.asNode().getNodeSourcePosition())) {
            // Records the receiver together with the profiled types (null when there is no
            // profile). It is inserted before the invoke and gets its own copy of the frame state
            // found before the invoke.
            VirtualCallInstrumentationNode virtualCallInstrumentation = new VirtualCallInstrumentationNode(invoke.getReceiver(), types(callTarget.getTypeProfile()), counterMemory, stripID);
            graph.addBeforeFixed(invoke.asFixedNode(), graph.add(virtualCallInstrumentation));
            virtualCallInstrumentation.setStateAfter(lastFrameState.duplicateWithVirtualState());
        }
    }

    /**
     * An instanceof floats and has no fixed place, so the graph is scheduled first. The iterator
     * can then visit each block's nodes in scheduled order and find the fixed node that precedes
     * each instanceof.
     */
    protected static void instrumentInstanceOfNodes(StructuredGraph graph, InstrumentationSupport instrumentationSupport) {
        SchedulePhase.runWithoutContextOptimizations(graph);
        StructuredGraph.ScheduleResult lastSchedule = graph.getLastSchedule();
        ScheduledNodeIterator scheduledNodeIterator = new InstrumentInstanceOfNodeIterator(lastSchedule, graph, instrumentationSupport);

        for (HIRBlock block : lastSchedule.getCFG().getBlocks()) {
            scheduledNodeIterator.processNodes(block);
        }
    }

    /**
     * Keeps the profile's type order. A null profile gives null and an empty profile gives an
     * empty array.
     */
    private static ResolvedJavaType[] types(JavaTypeProfile profile) {
        if (profile == null) {
            return null;
        }
        JavaTypeProfile.ProfiledType[] profiledTypes = profile.getTypes();
        ResolvedJavaType[] types = new ResolvedJavaType[profiledTypes.length];
        for (int i = 0; i < profiledTypes.length; i++) {
            types[i] = profiledTypes[i].getType();
        }
        return types;
    }

    /**
     * The entry counter goes directly after the start node, with a source position at
     * HOTNESS_COUNTER_BCI and no caller. The hook then receives that counter as its predecessor.
     */
    protected void instrumentStartNode(StructuredGraph graph, InstrumentationSupport instrumentationSupport) {
        NodeSourcePosition position = new NodeSourcePosition(null, graph.method(), HOTNESS_COUNTER_BCI);
        try (DebugCloseable closeable = graph.withNodeSourcePosition(position)) {
            ValueNode counterMemory = instrumentationSupport.counterMemory();
            ValueNode stripID = instrumentationSupport.stripID();
            CounterInstrumentationNode instrumentationNode = graph.add(new MethodEntryInstrumentationNode(counterMemory, stripID));
            graph.addAfterFixed(graph.start(), instrumentationNode);
            startNodeAuxiliaryInstrumentation(instrumentationNode);
        }
    }

    /**
     * graph.unique returns an existing equal node when one is present, so repeated construction on
     * the same graph yields the same counter-memory and strip-ID nodes.
     */
    protected static final class InstrumentationSupport {

        private final AllocateCounterMemoryNode counterMemory;

        private final StripIDNode stripID;

        InstrumentationSupport(StructuredGraph graph) {
            this.counterMemory = graph.unique(new AllocateCounterMemoryNode());
            this.stripID = graph.unique(new StripIDNode());
        }

        public ValueNode counterMemory() {
            return counterMemory;
        }

        public ValueNode stripID() {
            return stripID;
        }
    }

    /**
     * Called once with the freshly inserted entry counter, so an override can chain further nodes
     * after it.
     */
    protected void startNodeAuxiliaryInstrumentation(FixedWithNextNode previousNode) {
        /* No auxiliary node needed by default. */
    }

    /**
     * Skips anything that is not a control split, ifs guarding a bytecode exception, and nodes
     * with an unknown BCI in their inlining chain. Splits other than switch and if get no
     * counters.
     */
    protected void instrumentConditionalNodes(StructuredGraph graph, InstrumentationSupport instrumentationSupport) {
        for (Node node : graph.getNodes()) {
            if (!(node instanceof ControlSplitNode controlSplitNode) || hasBytecodeExceptionNodeSuccessor(controlSplitNode) || hasUnknownBci(node)) {
                continue;
            }

            if (node instanceof SwitchNode switchNode) {
                instrumentConditionalNode(graph, switchNode, switchNode.getKeySuccessors(), findSwitchSuccessorBCIs(switchNode), instrumentationSupport);
            } else if (node instanceof IfNode ifNode) {
                instrumentConditionalNode(graph, ifNode, IF_KEY_SUCCESSORS, findIfSuccessorBCIs(ifNode), instrumentationSupport);
            }
        }
    }

    /**
     * For each key, records the BCI of the successor that key selects, but only for the first key
     * reaching that successor; later keys get INVALID_BRANCH_BCI. For example, key successors {0,
     * 1, 0} give [bci(s0), bci(s1), INVALID_BRANCH_BCI].
     */
    private static int[] findSwitchSuccessorBCIs(SwitchNode switchNode) {
        List<Node> currentSuccessors = switchNode.successors().snapshot();
        int[] keySuccessors = switchNode.getKeySuccessors();
        int[] successorBCIs = new int[keySuccessors.length];
        Set<Integer> branchesToMap = new HashSet<>();
        for (int i = 0; i < keySuccessors.length; i++) {
            if (!branchesToMap.contains(keySuccessors[i])) {
                NodeSourcePosition successorNodeSource = currentSuccessors.get(keySuccessors[i]).getNodeSourcePosition();
                successorBCIs[i] = successorNodeSource != null ? successorNodeSource.getBCI() : INVALID_BRANCH_BCI;
                branchesToMap.add(keySuccessors[i]);
            } else {
                successorBCIs[i] = INVALID_BRANCH_BCI;
            }
        }

        return successorBCIs;
    }

    /**
     * Adds at most one counter per successor. Each counter receives the full key and BCI tables
     * plus its own successor's BCI, and create may return null to leave that successor without
     * one.
     */
    private static void instrumentConditionalNode(StructuredGraph graph, ControlSplitNode controlSplitNode, int[] keySuccessors, int[] successorBCIs, InstrumentationSupport instrumentationSupport) {
        if (controlSplitNode.getNodeSourcePosition() == null) {
            assert false : "Unexpected control split node with no node source position";
            return;
        }

        for (Node successor : controlSplitNode.successors()) {
            if (successor.getNodeSourcePosition() == null) {
                continue; // no branch info to record
            }
            ValueNode counterMemory = instrumentationSupport.counterMemory();
            ValueNode stripID = instrumentationSupport.stripID();
            try (DebugCloseable closeable = graph.withNodeSourcePosition(controlSplitNode.getNodeSourcePosition())) {
                ConditionalInstrumentationNode node = ConditionalInstrumentationNode.create(graph, keySuccessors, successorBCIs, successor.getNodeSourcePosition().getBCI(),
                                controlSplitNode instanceof IfNode, counterMemory, stripID);
                if (node == null) {
                    continue;
                }
                // Placing the counter right after the successor's begin node means it executes
                // only when that branch is taken.
                graph.addAfterFixed((FixedWithNextNode) successor, node);
            }
        }
    }

    /**
     * InstrumentationSupport is created only for selected methods, so unselected graphs never
     * receive counter-memory or strip-ID nodes.
     */
    @Override
    protected final void run(StructuredGraph graph, CoreProviders context) {
        HostedMethod thisMethod = (HostedMethod) graph.method();

        boolean shouldInstrument = Instrumentation.singleton().shouldInstrument(thisMethod);
        if (shouldInstrument) {
            InstrumentationSupport instrumentationSupport = new InstrumentationSupport(graph);
            instrument(graph, context, instrumentationSupport);
        }
    }

    /**
     * Each subclass decides which of the helper instrumentations to apply and in what order.
     */
    protected abstract void instrument(StructuredGraph graph, CoreProviders context, InstrumentationSupport instrumentationSupport);

    /**
     * Carries the last fixed node of the current block, so the node for a floating instanceof can
     * be inserted at its scheduled position.
     */
    private static final class InstrumentInstanceOfNodeIterator extends ScheduledNodeIterator {
        private final StructuredGraph graph;
        private final ValueNode counterMemory;
        private final ValueNode stripID;
        /**
         * Last fixed node seen in the current block, or null at the start of a block.
         */
        FixedNode last;

        private InstrumentInstanceOfNodeIterator(StructuredGraph.ScheduleResult lastSchedule, StructuredGraph graph, InstrumentationSupport instrumentationSupport) {
            super(lastSchedule);
            this.graph = graph;
            this.counterMemory = instrumentationSupport.counterMemory();
            this.stripID = instrumentationSupport.stripID();
        }

        @Override
        protected void processNode(Node node, HIRBlock block, ListIterator<Node> iter) {
            // The last fixed node is updated before the instanceof check, and cleared at the
            // block's end node so that the next block starts from its begin node.
            if (node instanceof FixedNode fixedNode) {
                last = fixedNode;
            }

            if (node instanceof InstanceOfNode instanceOfNode) {
                processInstanceofNode(block, instanceOfNode);
            }

            if (node.equals(block.getEndNode())) {
                last = null;
            }
        }

        private void processInstanceofNode(HIRBlock block, InstanceOfNode instanceOfNode) {
            try (DebugCloseable closeable = graph.withNodeSourcePosition(instanceOfNode.getNodeSourcePosition())) {
                InstanceOfInstrumentationNode instrumentationNode = graph.add(new InstanceOfInstrumentationNode(instanceOfNode.getValue(), types(instanceOfNode.profile()), counterMemory, stripID));
                // With no fixed node seen yet in the block, the frame-state search and the
                // insertion both start at the block's begin node; otherwise the new node is
                // inserted through the iterator at the current scheduled position.
                FrameState lastFrameState = GraphUtil.findLastFrameState(last == null ? block.getBeginNode() : last);
                assert lastFrameState != null : "Last frame-state before the current block should not be null: " + block.getBeginNode();
                instrumentationNode.setStateAfter(lastFrameState.duplicateWithVirtualState());
                if (last == null) {
                    graph.addAfterFixed(block.getBeginNode(), instrumentationNode);
                } else {
                    insert(instrumentationNode, instrumentationNode);
                }
            }
        }
    }
}
