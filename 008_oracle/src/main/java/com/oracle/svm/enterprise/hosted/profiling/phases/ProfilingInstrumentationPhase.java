/*
 * Inserts profiling probe nodes into a compiler graph so that method entries, branch outcomes,
 * receiver types at indirect calls and monitor entries can be counted, each probe tied to a
 * bytecode source position. run first adds a method-entry probe after the start node. It then
 * collects If and Switch splits through groupSplitsByPosition, which drops splits leading to
 * bytecode exceptions, splits with the BCI -5 or -6 in their caller chain, and splits thinned out
 * by probability where several share a position, and it puts a branch probe on every successor of
 * each remaining split. Indirect call targets and monitor enters get probes next, each with its
 * own copied frame state, and the canonicalizer runs last.
 */
package com.oracle.svm.enterprise.hosted.profiling.phases;

import com.oracle.svm.enterprise.profiling.kinds.ProfileKind;
import com.oracle.svm.enterprise.profiling.nodes.BranchProfileNode;
import com.oracle.svm.enterprise.profiling.nodes.MonitorEnterProfileNode;
import com.oracle.svm.enterprise.profiling.nodes.MethodEntryProfileNode;
import com.oracle.svm.enterprise.profiling.nodes.ReceiverTypeProfileNode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import jdk.vm.ci.meta.ResolvedJavaMethod;
import jdk.vm.ci.meta.ResolvedJavaType;

import org.graalvm.collections.EconomicMap;
import jdk.graal.compiler.debug.DebugCloseable;
import jdk.graal.compiler.graph.Node;
import jdk.graal.compiler.graph.NodeSourcePosition;
import jdk.graal.compiler.graph.iterators.NodeIterable;
import jdk.graal.compiler.nodes.AbstractBeginNode;
import jdk.graal.compiler.nodes.ControlSplitNode;
import jdk.graal.compiler.nodes.FixedNode;
import jdk.graal.compiler.nodes.FixedWithNextNode;
import jdk.graal.compiler.nodes.IfNode;
import jdk.graal.compiler.nodes.StartNode;
import jdk.graal.compiler.nodes.StructuredGraph;
import jdk.graal.compiler.nodes.extended.BytecodeExceptionNode;
import jdk.graal.compiler.nodes.extended.SwitchNode;
import jdk.graal.compiler.nodes.java.MethodCallTargetNode;
import jdk.graal.compiler.nodes.java.MonitorEnterNode;
import jdk.graal.compiler.nodes.spi.CoreProviders;
import jdk.graal.compiler.nodes.util.GraphUtil;
import jdk.graal.compiler.phases.BasePhase;
import jdk.graal.compiler.phases.common.CanonicalizerPhase;

public class ProfilingInstrumentationPhase extends BasePhase<CoreProviders> {

    public static final int DEFAULT_VALUE = 0;

    /**
     * Supplied by the caller and applied once in run, after every probe is in place.
     */
    private final CanonicalizerPhase canonicalizer;

    /**
     * Creates new instance of {@link ProfilingInstrumentationPhase} instrumentation phase.
     *
     * @param canonicalizer Canonicalizer applied after instrumentation.
     */
    public ProfilingInstrumentationPhase(CanonicalizerPhase canonicalizer) {
        this.canonicalizer = canonicalizer;
    }

    @Override
    protected void run(StructuredGraph graph, CoreProviders context) {
        // Probes take their positions from the nodes they profile; this assert only fires with
        // assertions enabled, so the null checks below still guard each probe kind.
        assert graph.trackNodeSourcePosition() : "Without source positions AOT instrumentation is useless.";

        instrumentMethodEntry(graph.start());

        // Grouping only decides which splits are kept; every split in every group is instrumented,
        // so one position can still get probes from several splits.
        EconomicMap<NodeSourcePosition, List<ControlSplitNode>> groupedSplits = groupSplitsByPosition(graph);
        for (List<ControlSplitNode> splits : groupedSplits.getValues()) {
            for (ControlSplitNode split : splits) {
                instrumentSplit(split);
            }
        }

        // Only call targets whose invoke kind is indirect get a receiver-type probe; direct calls
        // are skipped.
        for (MethodCallTargetNode target : graph.getNodes(MethodCallTargetNode.TYPE).filter(node -> ((MethodCallTargetNode) node).invokeKind().isIndirect())) {
            assert target.getNodeSourcePosition() != null;
            if (target.getNodeSourcePosition() != null) {
                instrumentCallTarget(target);
            }
        }
        for (MonitorEnterNode monitorEnter : graph.getNodes(MonitorEnterNode.TYPE)) {
            assert monitorEnter.getNodeSourcePosition() != null;
            if (monitorEnter.getNodeSourcePosition() != null) {
                instrumentMonitorEnter(monitorEnter);
            }
        }

        canonicalizer.apply(graph, context);
    }

    /**
     * Splits without a source position are dropped later, during grouping, not by these filters.
     */
    public static EconomicMap<NodeSourcePosition, List<ControlSplitNode>> groupSplitsByPosition(StructuredGraph graph) {
        return groupByPosition(getControlSplitNodes(graph)
                        .filter(split -> hasNoExceptionSuccessors((ControlSplitNode) split))
                        .filter(split -> !isSynthetic(split)));
    }

    public static NodeIterable<Node> getControlSplitNodes(StructuredGraph graph) {
        return graph.getNodes().filter(node -> node instanceof IfNode || node instanceof SwitchNode);
    }

    public static boolean hasNoExceptionSuccessors(ControlSplitNode split) {
        // The successor list is snapshotted before iterating; one successor whose next node is a
        // BytecodeExceptionNode is enough to exclude the whole split, e.g. an If whose false
        // branch throws.
        for (Node successorBegin : split.successors().snapshot()) {
            if (((AbstractBeginNode) successorBegin).next() instanceof BytecodeExceptionNode) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns true if the node or one of its callers has the BCI -5 or -6.
     */
    private static boolean isSynthetic(Node n) {
        // Walks from the node's own position up through its inlining callers; a null position or a
        // chain without -5 or -6 yields false.
        NodeSourcePosition caller = n.getNodeSourcePosition();
        while (caller != null) {
            if (caller.getBCI() == -5 || caller.getBCI() == -6) {
                return true;
            }
            caller = caller.getCaller();
        }
        return false;
    }

    private static EconomicMap<NodeSourcePosition, List<ControlSplitNode>> groupByPosition(NodeIterable<Node> nodes) {
        // EconomicMap keeps insertion order, so groups come out in the order their first split was
        // seen.
        EconomicMap<NodeSourcePosition, List<ControlSplitNode>> map = EconomicMap.create();
        nodes.forEach(node -> {
            NodeSourcePosition position = node.getNodeSourcePosition();
            if (position == null) {
                return;
            }
            // Later splits at a known position go through mergeSplitIntoGroup, which edits the
            // stored list in place; the first split at a position starts a list even if it is
            // skewed.
            if (map.containsKey(position)) {
                List<ControlSplitNode> oldValue = map.get(position);
                map.put(position, mergeSplitIntoGroup((ControlSplitNode) node, oldValue));
            } else {
                List<ControlSplitNode> list = new ArrayList<>();
                list.add((ControlSplitNode) node);
                map.put(position, list);
            }
        });
        return map;
    }

    /**
     * Adds the split to the group of splits with the same position. A split with skewed
     * probability is not added; a skewed split at the head of the group is removed before the
     * given split is appended.
     */
    private static List<ControlSplitNode> mergeSplitIntoGroup(ControlSplitNode split, List<ControlSplitNode> group) {
        assert split.getNodeSourcePosition().equals(group.get(0).getNodeSourcePosition()) : "This method distinguishes between nodes with the same source position.";
        // Example: group [A at 0.9/0.1] with a new B at 0.5/0.5 becomes [B]; group [A at 0.5/0.5]
        // with B at 0.5/0.5 becomes [A, B]; a skewed B leaves the group unchanged. The group never
        // becomes empty, since a removal is always followed by an add.
        if (hasSkewedProbability(split)) {
            return group;
        }

        if (hasSkewedProbability(group.get(0))) {
            group.remove(0);
        }
        group.add(split);
        return group;
    }

    /**
     * Evaluates if the split has any branches with probability different from the one expected in
     * the case of uniform distribution.
     */
    public static boolean hasSkewedProbability(ControlSplitNode split) {
        // For n successors the expected probability is 1/n: an If expects 0.5, so 0.5/0.5 is
        // uniform and 0.9/0.1 is skewed. Double.compare tests exact equality, so three switch
        // successors must each equal 1/3 to the bit.
        double expectedProbability = 1. / split.successors().count();
        for (Node successor : split.successors().snapshot()) {
            if (Double.compare(split.probability((AbstractBeginNode) successor), expectedProbability) != 0) {
                return true;
            }
        }

        return false;
    }

    private static void instrumentMethodEntry(StartNode start) {
        StructuredGraph graph = start.graph();
        final ResolvedJavaMethod method = graph.method();
        // The position has no caller, the graph's method and BCI 0, so the entry probe is
        // attributed to the start of the compiled method rather than to any inlined caller.
        try (DebugCloseable position = graph.withNodeSourcePosition(new NodeSourcePosition(null, method, 0))) {
            MethodEntryProfileNode counterNode = new MethodEntryProfileNode(method, ProfileKind.CALL_COUNT.getValue());
            // Placed directly after the start node, so it lies on the path of every entry into the
            // method.
            graph.addAfterFixed(start, graph.add(counterNode));
        }
    }

    private static void instrumentSplit(ControlSplitNode split) {
        if (split.getNodeSourcePosition() == null) {
            // Splits without position information are not instrumented
            return;
        }
        StructuredGraph graph = split.graph();
        try (DebugCloseable position = graph.withNodeSourcePosition(split)) {
            // Insert a probe after each successor's begin node
            split.successors().forEach(successor -> instrumentBranchEdge(split, successor, graph));
        }
    }

    private static void instrumentBranchEdge(ControlSplitNode split, Node successor, StructuredGraph graph) {
        // The successor's own position supplies the probe's BCI, which identifies the edge taken;
        // edges without a position get no probe.
        NodeSourcePosition nodePosition = successor.getNodeSourcePosition();
        if (nodePosition == null) {
            // We cannot track this edge back to the code
            return;
        }

        // Each edge probe carries the split's full successor-BCI and key-to-successor arrays, not
        // only its own edge; for an If these are the true and false BCIs and [0, 1].
        BranchProfileNode branchProbe = new BranchProfileNode(
                        nodePosition.getBCI(),
                        getSuccessorBcis(split),
                        getSuccessorIndices(split),
                        ProfileKind.CONDITIONAL.getValue());

        // The successor is cast to FixedWithNextNode and the probe goes right after it, ahead of
        // the branch's first node.
        graph.addAfterFixed((FixedWithNextNode) successor, graph.add(branchProbe));
    }

    private static int[] getSuccessorBcis(ControlSplitNode split) {
        if (split instanceof IfNode) {
            return getIfSuccessorBcis((IfNode) split);
        } else {
            assert split instanceof SwitchNode;
            return getSwitchSuccessorBcis((SwitchNode) split);
        }
    }

    private static int[] getIfSuccessorBcis(IfNode ifNode) {
        // An If has two successors: index 0 holds the true successor's BCI, index 1 the false
        // one's, and -5 where a successor has no position.
        int[] targets = new int[ifNode.successors().count()];

        NodeSourcePosition trueTargetPosition = ifNode.trueSuccessor().getNodeSourcePosition();
        NodeSourcePosition falseTargetPosition = ifNode.falseSuccessor().getNodeSourcePosition();

        targets[0] = trueTargetPosition != null ? trueTargetPosition.getBCI() : -5;
        targets[1] = falseTargetPosition != null ? falseTargetPosition.getBCI() : -5;

        return targets;
    }

    /**
     * Get an array where index i contains the BCI of the successor of key i. When several keys
     * share the same successor, only the first of them gets the successor's BCI, the rest get -5.
     * A successor without position information also yields -5.
     */
    private static int[] getSwitchSuccessorBcis(SwitchNode switchNode) {
        // Example: keySuccessors [1, 0, 1] with successor BCIs 10 and 20 gives [20, 10, -5],
        // because successor 1 was already reported for key 0.
        List<Node> successors = switchNode.successors().snapshot();
        int[] keySuccessors = switchNode.getKeySuccessors();
        int[] successorBcis = new int[keySuccessors.length];

        // Holds successor indices already reported, not BCIs.
        Set<Integer> reportedBcis = new HashSet<>();

        for (int i = 0; i < keySuccessors.length; i++) {
            if (!reportedBcis.contains(keySuccessors[i])) {
                NodeSourcePosition successorPosition = successors.get(keySuccessors[i]).getNodeSourcePosition();
                successorBcis[i] = successorPosition != null ? successorPosition.getBCI() : -5;
                reportedBcis.add(keySuccessors[i]);
            } else {
                successorBcis[i] = -5;
            }
        }
        return successorBcis;
    }

    private static int[] getSuccessorIndices(ControlSplitNode split) {
        if (split instanceof IfNode) {
            return ifSuccessorKeys();
        } else {
            assert split instanceof SwitchNode;
            return getSwitchKeySuccessors((SwitchNode) split);
        }
    }

    private static int[] getSwitchKeySuccessors(SwitchNode switchNode) {
        // Returned unchanged, so the probe and getSwitchSuccessorBcis index keys the same way.
        return switchNode.getKeySuccessors();
    }

    private static int[] ifSuccessorKeys() {
        // Keys 0 and 1 match the true-then-false order of getIfSuccessorBcis.
        int[] keys = new int[2];
        keys[0] = 0;
        keys[1] = 1;
        return keys;
    }

    private static void instrumentCallTarget(MethodCallTargetNode target) {
        StructuredGraph graph = target.graph();
        try (DebugCloseable position = graph.withNodeSourcePosition(target)) {
            // Without a type profile, null is passed; otherwise the profiled types are unwrapped
            // in profile order.
            ResolvedJavaType[] profiledTypes = target.getTypeProfile() == null ? null : Arrays.stream(target.getTypeProfile().getTypes()).map(type -> type.getType()).toArray(size -> new ResolvedJavaType[size]);
            ReceiverTypeProfileNode callTargetProbe = new ReceiverTypeProfileNode(target.receiver(), profiledTypes);
            // Inserted just before the invoke, so the receiver is recorded before the call
            // happens.
            graph.addBeforeFixed(target.invoke().asFixedNode(), graph.add(callTargetProbe));
            // The probe gets a duplicate of the last frame state found walking back from its
            // predecessor, so it does not share that frame state object.
            callTargetProbe.setStateAfter(GraphUtil.findLastFrameState((FixedNode) callTargetProbe.predecessor()).duplicateWithVirtualState());
        }
    }

    private static void instrumentMonitorEnter(MonitorEnterNode monitor) {
        StructuredGraph graph = monitor.graph();
        try (DebugCloseable position = graph.withNodeSourcePosition(monitor)) {
            MonitorEnterProfileNode monitorProbeNode = new MonitorEnterProfileNode(monitor.object());
            // Placed directly after the monitor enter; like the call probe, it receives its own
            // copy of the nearest preceding frame state.
            graph.addAfterFixed(monitor, graph.add(monitorProbeNode));
            monitorProbeNode.setStateAfter(GraphUtil.findLastFrameState((FixedNode) monitorProbeNode.predecessor()).duplicateWithVirtualState());
        }
    }
}
