/*
 * Inserts profiling probe nodes into a compiler graph; subclasses call the protected static
 * instrument and addEntryProbe methods from their run method, in the order they choose. An entry
 * probe goes after the start node, and counter slots go at the head of each branch successor of
 * ifs and switches. A type-recording write goes before each indirect invoke, a flush goes after
 * each monitor enter, and a type-check read goes at each instanceof once the graph has been
 * scheduled. Each probe is created inside a withNodeSourcePosition scope: the method's start for
 * the entry probe, the profiled node for the others. Probes that carry a frame state take the
 * start node's own state, or one found by GraphUtil.findLastFrameState from the insertion point.
 */
package com.oracle.svm.enterprise.hosted.profilingframework.phases;

import com.oracle.svm.enterprise.hosted.profilingframework.instrument.ProfilingInstrumentation;
import com.oracle.svm.enterprise.hosted.profilingframework.nodes.AllocateCountersNode;
import com.oracle.svm.enterprise.hosted.profilingframework.nodes.ProfilingFlushNode;
import com.oracle.svm.enterprise.hosted.profilingframework.nodes.ProfilingMarkerNode;
import com.oracle.svm.enterprise.hosted.profilingframework.nodes.ProfilingReadNode;
import com.oracle.svm.enterprise.hosted.profilingframework.nodes.ProfilingSlotNode;
import com.oracle.svm.enterprise.hosted.profilingframework.nodes.ProfilingWriteNode;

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
import jdk.graal.compiler.nodes.StartNode;
import jdk.graal.compiler.nodes.StructuredGraph;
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
 * Base class containing some common instrumentation point handling.
 */
public abstract class CommonInstrumentationPhase extends BasePhase<CoreProviders> {

    /**
     * Bytecode index used for the entry probe's source position: the method's first instruction,
     * with no caller.
     */
    public static final int START_BCI = 0;
    /**
     * Placeholder BCI for successors that have no node source position.
     */
    private static final int UNKNOWN_BCI = -5;

    /**
     * Successor keys for an if: index 0 is the true successor and 1 the false, matching the order
     * in which branchBcis fills its array.
     */
    private static final int[] IF_SUCCESSOR_KEYS = new int[]{0, 1};

    /**
     * True only for an IfNode where either successor begin is directly followed by a
     * BytecodeExceptionNode; switches and other splits always yield false, so this test never
     * skips them.
     */
    private static boolean hasExceptionSuccessor(ControlSplitNode controlSplitNode) {
        if (controlSplitNode instanceof IfNode) {
            for (Node succ : controlSplitNode.successors()) {
                if (((AbstractBeginNode) succ).next() instanceof BytecodeExceptionNode) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Walks the position and its whole chain of callers, and returns true if the BCI is -5 or -6
     * at any level. A split inlined from a caller with such a position is therefore skipped too,
     * and a node with no position returns false.
     */
    private static boolean hasSyntheticPosition(Node n) {
        NodeSourcePosition position = n.getNodeSourcePosition();
        while (position != null) {
            if (position.getBCI() == -5 || position.getBCI() == -6) {
                return true;
            }
            position = position.getCaller();
        }
        return false;
    }

    /**
     * Reads each successor's own source position, and a successor without one gets UNKNOWN_BCI.
     * The array length comes from the successor count, which is two for an if, so slots 0 and 1
     * fill it.
     */
    private static int[] branchBcis(final IfNode ifNode) {
        int[] branchBCI = new int[ifNode.successors().count()];
        NodeSourcePosition trueBranchSourcePosition = ifNode.trueSuccessor().getNodeSourcePosition();
        NodeSourcePosition falseBranchSourcePosition = ifNode.falseSuccessor().getNodeSourcePosition();
        branchBCI[0] = trueBranchSourcePosition != null ? trueBranchSourcePosition.getBCI() : UNKNOWN_BCI;
        branchBCI[1] = falseBranchSourcePosition != null ? falseBranchSourcePosition.getBCI() : UNKNOWN_BCI;
        return branchBCI;
    }

    protected static void instrumentMonitorEnters(StructuredGraph graph) {
        for (MonitorEnterNode monitorEnter : graph.getNodes(MonitorEnterNode.TYPE)) {
            // A monitor enter without a position trips the assertion when assertions are on; when
            // they are off it is left without a probe.
            if (monitorEnter.getNodeSourcePosition() == null) {
                assert false : "Method call target with no node source position";
                continue;
            }
            addMonitorProbe(graph, monitorEnter);
        }
    }

    private static void addMonitorProbe(StructuredGraph graph, MonitorEnterNode monitor) {
        // The flush records the locked object, monitor.object(), under the monitor's source
        // position.
        try (DebugCloseable ignored = graph.withNodeSourcePosition(monitor.getNodeSourcePosition())) {
            // The probe is inserted after the monitor enter.
            graph.addAfterFixed(monitor, graph.add(new ProfilingFlushNode(monitor.object())));
        }
    }

    protected static void instrumentIndirectCalls(StructuredGraph graph) {
        // Only call targets whose invoke kind is indirect get a probe; direct calls are filtered
        // out here.
        for (MethodCallTargetNode methodCallTarget : graph.getNodes(MethodCallTargetNode.TYPE).filter(m -> ((MethodCallTargetNode) m).invokeKind().isIndirect())) {
            if (methodCallTarget.getNodeSourcePosition() == null) {
                assert false : "Unexpected method call target with no node source position";
                continue;
            }
            // A call target not attached to an invoke has no node to insert the probe before, so
            // it is skipped after the assertion.
            if (methodCallTarget.invoke() == null) {
                assert false : "Unexpected missing invoke node";
                continue;
            }
            addCallTargetProbe(graph, methodCallTarget);
        }
    }

    private static void addCallTargetProbe(StructuredGraph graph, MethodCallTargetNode methodCallTarget) {
        Invoke invoke = methodCallTarget.invoke();
        // The frame state search starts at the node before the invoke, so the invoke's own state
        // is not the one used.
        FixedNode node = (FixedNode) invoke.predecessor();
        FrameState state = GraphUtil.findLastFrameState(node);
        if (state == null) {
            // No frame state available before the invoke; skip it.
            return;
        }
        try (DebugCloseable ignored = graph.withNodeSourcePosition(invoke.asNode().getNodeSourcePosition())) {
            // Records the receiver together with the types the existing profile holds, which are
            // null when there is no profile; the probe is placed directly before the invoke.
            ProfilingWriteNode typeProfile = new ProfilingWriteNode(invoke.getReceiver(), profiledTypes(methodCallTarget.getTypeProfile()));
            graph.addBeforeFixed(invoke.asFixedNode(), graph.add(typeProfile));
            // The probe gets the result of duplicateWithVirtualState, not the found state node
            // itself, which stays with the node that already owns it.
            typeProfile.setStateAfter(state.duplicateWithVirtualState());
        }
    }

    /**
     * Adds a type-check probe for every {@link InstanceOfNode} in the scheduled graph.
     */
    protected static void instrumentTypeChecks(StructuredGraph graph) {
        // InstanceOfNode is floating, so the graph is scheduled first; the schedule puts each
        // check in a block, and the iterator walks the nodes in scheduled order.
        SchedulePhase.runWithoutContextOptimizations(graph);
        StructuredGraph.ScheduleResult scheduledGraph = graph.getLastSchedule();
        ScheduledNodeIterator iterator = new ProbeInsertionIterator(scheduledGraph, graph);
        HIRBlock[] blocks = scheduledGraph.getCFG().getBlocks();
        // Each block is processed on its own, and lastFixedNode is cleared at each block end, so
        // no insertion point carries over from one block to the next.
        for (HIRBlock block : blocks) {
            iterator.processNodes(block);
        }
    }

    /**
     * Returns null for a missing profile, otherwise one type per profile entry, in the profile's
     * order and without probabilities. Example: a profile of two types gives a two-element array.
     */
    private static ResolvedJavaType[] profiledTypes(JavaTypeProfile typeProfile) {
        if (typeProfile == null) {
            return null;
        }
        JavaTypeProfile.ProfiledType[] profiledTypes = typeProfile.getTypes();
        ResolvedJavaType[] resolvedTypes = new ResolvedJavaType[profiledTypes.length];
        for (int i = 0; i < profiledTypes.length; i++) {
            resolvedTypes[i] = profiledTypes[i].getType();
        }
        return resolvedTypes;
    }

    protected static void addEntryProbe(StructuredGraph graph) {
        // The position is BCI 0 of the graph's method with no caller, so both entry nodes are
        // attributed to the method entry.
        NodeSourcePosition nodeSourcePosition = new NodeSourcePosition(null, graph.method(), START_BCI);
        FixedWithNextNode start = graph.start();
        try (DebugCloseable ignored = graph.withNodeSourcePosition(nodeSourcePosition)) {
            // start is replaced by the counter-allocation node when one is added, so the marker
            // lands after it, giving start, allocate counters, marker. Without allocation the
            // marker follows the start directly.
            start = addStartProbe(graph, start);
            graph.addAfterFixed(start, graph.add(new ProfilingMarkerNode()));
        }
    }

    private static FixedWithNextNode addStartProbe(StructuredGraph graph, FixedWithNextNode start) {
        // Counters are allocated only for methods that the ProfilingInstrumentation singleton
        // reports as instrumentable.
        if (ProfilingInstrumentation.singleton().isInstrumentable(graph.method())) {
            AllocateCountersNode entryProbe = new AllocateCountersNode();
            entryProbe = graph.add(entryProbe);
            graph.addAfterFixed(start, entryProbe);
            // The cast holds because addEntryProbe passes graph.start(); the probe reuses the
            // start node's state after.
            entryProbe.setStateAfter(((StartNode) start).stateAfter());
            return entryProbe;
        } else {
            return start;
        }
    }

    protected static void instrumentBranches(StructuredGraph graph) {
        // Walks every node, instrumenting only control splits that lead neither to a bytecode
        // exception nor come from a -5/-6 position.
        for (Node node : graph.getNodes()) {
            if (node instanceof ControlSplitNode) {
                ControlSplitNode controlSplit = (ControlSplitNode) node;
                if (hasExceptionSuccessor(controlSplit)) {
                    // Branches leading to exception paths are not profiled.
                    continue;
                }
                if (hasSyntheticPosition(node)) {
                    continue;
                }
                // Switches pass their key-to-successor table. Control splits that are neither a
                // switch nor an if receive no probe.
                if (node instanceof SwitchNode) {
                    SwitchNode controlSplitNode = (SwitchNode) node;
                    addBranchProbes(graph, controlSplitNode, controlSplitNode.getKeySuccessors(), switchSuccessorBcis(controlSplitNode));
                } else if (node instanceof IfNode) {
                    IfNode ifNode = (IfNode) node;
                    addBranchProbes(graph, ifNode, IF_SUCCESSOR_KEYS, branchBcis(ifNode));
                }
            }
        }
    }

    /**
     * Gives each key the BCI of the successor it jumps to, but only the first key for each
     * successor gets a real value; later keys to the same successor get UNKNOWN_BCI. Example: key
     * successors {0, 1, 0} with successor BCIs 10 and 20 give {10, 20, UNKNOWN_BCI}.
     */
    private static int[] switchSuccessorBcis(SwitchNode controlSplitNode) {
        List<Node> succNodes = controlSplitNode.successors().snapshot();
        int[] successorKeys = controlSplitNode.getKeySuccessors();
        int[] bcis = new int[successorKeys.length];
        Set<Integer> visited = new HashSet<>();
        for (int i = 0; i < successorKeys.length; i++) {
            if (!visited.contains(successorKeys[i])) {
                // Key successor entries are indices into the successor list, so the snapshot taken
                // above is indexed with them.
                Node successor = succNodes.get(successorKeys[i]);
                NodeSourcePosition position = successor.getNodeSourcePosition();
                bcis[i] = position != null ? position.getBCI() : UNKNOWN_BCI;
                visited.add(successorKeys[i]);
            } else {
                // Only the first key that leads to a successor gets its BCI.
                bcis[i] = UNKNOWN_BCI;
            }
        }
        return bcis;
    }

    /**
     * Adds one slot per successor that has a position, each built from the whole key and BCI
     * tables plus that successor's own BCI; the last argument tells create whether the split is an
     * if.
     */
    private static void addBranchProbes(StructuredGraph graph, ControlSplitNode node, int[] successorKeys, int[] successorBcis) {
        if (node.getNodeSourcePosition() == null) {
            assert false : "Unexpected control split node with no node source position";
            return;
        }
        for (Node successor : node.successors()) {
            if (successor.getNodeSourcePosition() == null) {
                continue;
            }
            try (DebugCloseable ignored = graph.withNodeSourcePosition(node.getNodeSourcePosition())) {
                // create may return null for a successor, and that successor then gets no counter.
                ProfilingSlotNode counterNode = ProfilingSlotNode.create(graph, successorKeys, successorBcis, successor.getNodeSourcePosition().getBCI(), node instanceof IfNode);
                if (counterNode == null) {
                    continue;
                }
                // The counter goes right after the successor's begin node, so it sits only on the
                // path of that branch.
                graph.addAfterFixed((FixedWithNextNode) successor, counterNode);
            }
        }
    }

    /**
     * Scheduled walk that tracks the latest fixed node in the current block, so that type-check
     * probes can be placed after it and can take its frame state.
     */
    private static final class ProbeInsertionIterator extends ScheduledNodeIterator {
        private final StructuredGraph graph;
        /**
         * Null at the start of each block until a fixed node is seen, and reset when the block's
         * end node is reached.
         */
        FixedNode lastFixedNode;

        private ProbeInsertionIterator(StructuredGraph.ScheduleResult schedule, StructuredGraph graph) {
            super(schedule);
            this.graph = graph;
        }

        @Override
        protected void processNode(Node node, HIRBlock block, ListIterator<Node> iterator) {
            // Updated before the instanceof test, so a probe is placed relative to the most recent
            // fixed node in scheduled order.
            if (node instanceof FixedNode) {
                lastFixedNode = (FixedNode) node;
            }
            if (node instanceof InstanceOfNode) {
                addTypeCheckProbe(block, (InstanceOfNode) node);
            }
            if (node.equals(block.getEndNode())) {
                this.lastFixedNode = null;
            }
        }

        private void addTypeCheckProbe(HIRBlock block, InstanceOfNode check) {
            ProfilingReadNode typeCheckProbe;
            try (DebugCloseable ignored = graph.withNodeSourcePosition(check.getNodeSourcePosition())) {
                typeCheckProbe = graph.add(new ProfilingReadNode(check.getValue(), profiledTypes(check.profile())));
                // Before any fixed node in the block, the search starts from the block's begin
                // node; otherwise it starts from the last fixed node.
                FrameState stateAfter = GraphUtil.findLastFrameState(lastFixedNode == null ? block.getBeginNode() : lastFixedNode);
                assert stateAfter != null : "Last frame-state before the current block should not be null: " + block.getBeginNode();
                typeCheckProbe.setStateAfter(stateAfter.duplicateWithVirtualState());

                // With no fixed node yet, the probe is linked right after the block's begin.
                // Otherwise it goes through the iterator's insert, with the probe as both first
                // and last node.
                if (lastFixedNode == null) {
                    graph.addAfterFixed(block.getBeginNode(), typeCheckProbe);
                } else {
                    insert(typeCheckProbe, typeCheckProbe);
                }
            }
        }
    }
}
