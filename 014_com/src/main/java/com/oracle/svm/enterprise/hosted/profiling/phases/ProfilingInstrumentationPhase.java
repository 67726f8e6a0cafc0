package com.oracle.svm.enterprise.hosted.profiling.phases;

import com.oracle.svm.enterprise.profiling.kinds.d;
import com.oracle.svm.enterprise.profiling.nodes.a;
import com.oracle.svm.enterprise.profiling.nodes.e;
import com.oracle.svm.enterprise.profiling.nodes.f;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import jdk.vm.ci.meta.JavaTypeProfile;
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

/**
 * Phase responsible for adding instrumentation nodes to the graph. The graph must track node
 * source positions.
 */
public class ProfilingInstrumentationPhase extends BasePhase<CoreProviders> {

    public static final int DEFAULT_ID = 0;
    private final CanonicalizerPhase canonicalizer;

    public ProfilingInstrumentationPhase(CanonicalizerPhase canonicalizer) {
        this.canonicalizer = canonicalizer;
    }

    @Override
    protected void run(StructuredGraph graph, CoreProviders context) {
        // Source positions are the only link between the inserted probes and bytecode, so the
        // phase needs them; builds without assertions still run and skip nodes that lack a
        // position.
        assert graph.trackNodeSourcePosition() : "Without source positions AOT instrumentation is useless.";

        // The call-count probe goes in first, directly after the start node, so it runs on every
        // entry before any branch probe.
        instrumentStart(graph.start());

        // Only the groups that survive splitNodesByPosition are instrumented, so at most one
        // non-skewed split per source position gets probes, plus any skewed ones kept first.
        for (List<ControlSplitNode> splitNodes : splitNodesByPosition(graph).getValues()) {
            for (ControlSplitNode node : splitNodes) {
                instrumentSplit(node);
            }
        }

        // Only indirect calls get a receiver type probe; direct calls have a single target, so a
        // type profile says nothing there.
        for (MethodCallTargetNode callTargetNode : graph.getNodes(MethodCallTargetNode.TYPE).filter(c -> c.invokeKind().isIndirect())) {
            assert callTargetNode.getNodeSourcePosition() != null;
            // Nodes without a position are skipped rather than instrumented with a wrong bci.
            if (callTargetNode.getNodeSourcePosition() != null) {
                instrumentIndirectCall(callTargetNode);
            }
        }

        for (MonitorEnterNode monitorEnterNode : graph.getNodes(MonitorEnterNode.TYPE)) {
            assert monitorEnterNode.getNodeSourcePosition() != null;
            if (monitorEnterNode.getNodeSourcePosition() != null) {
                instrumentMonitorEnter(monitorEnterNode);
            }
        }

        // Canonicalization runs last so that it sees every inserted probe node.
        canonicalizer.apply(graph, context);
    }

    /**
     * Returns the splits worth instrumenting, grouped by source position: splits that lead into a
     * bytecode exception and splits whose position chain has a synthetic bci are dropped.
     */
    public static EconomicMap<NodeSourcePosition, List<ControlSplitNode>> splitNodesByPosition(StructuredGraph graph) {
        return groupBySourcePosition(splitNodes(graph)
                        .filter(node -> hasNoExceptionSuccessors((ControlSplitNode) node))
                        .filter(node -> !isSyntheticPosition(node)));
    }

    /**
     * Returns all split nodes in the graph.
     *
     * @param graph the graph with control split nodes
     * @return all control split nodes
     */
    public static NodeIterable<Node> splitNodes(StructuredGraph graph) {
        // Only If and Switch nodes count; other control splits such as invokes with exception
        // edges are never instrumented.
        return graph.getNodes().filter(node -> node instanceof IfNode || node instanceof SwitchNode);
    }

    /**
     * Checks if ControlSplitNode should be instrumented for profiling or not.
     *
     * @param node ControlSplitNode to test
     * @return true iff ControlSplitNode has no successors with BytecodeExceptionNode
     */
    public static boolean hasNoExceptionSuccessors(ControlSplitNode node) {

        // Each successor is cast to AbstractBeginNode, so this relies on every split successor
        // being a begin node.
        for (Node successor : node.successors().snapshot()) {
            if (((AbstractBeginNode) successor).next() instanceof BytecodeExceptionNode) {
                return false;
            }
        }

        return true;
    }

    /**
     * Check whether the node or one of its callers has a synthetic bci (-5 or -6).
     */
    private static boolean isSyntheticPosition(Node node) {
        var pos = node.getNodeSourcePosition();

        while (pos != null) {
            // A caller frame with a synthetic bci also counts, since the check walks the whole
            // inlining chain up to the root.
            if (pos.getBCI() == -5 ||
                            pos.getBCI() == -6) {
                return true;
            }
            pos = pos.getCaller();
        }

        return false;
    }

    /**
     * Nodes with a null position are dropped. The first node at a position always opens a new
     * group; later ones go through addToGroup.
     */
    private static EconomicMap<NodeSourcePosition, List<ControlSplitNode>> groupBySourcePosition(NodeIterable<Node> iterator) {

        EconomicMap<NodeSourcePosition, List<ControlSplitNode>> groups = EconomicMap.create();

        iterator.forEach(node -> {

            ControlSplitNode controlSplitNode = (ControlSplitNode) node;

            NodeSourcePosition position = controlSplitNode.getNodeSourcePosition();
            if (position == null) {
                return;
            }

            if (groups.containsKey(position)) {
                List<ControlSplitNode> group = groups.get(position);
                groups.put(position, addToGroup(controlSplitNode, group));
            } else {
                List<ControlSplitNode> list = new ArrayList<>();
                list.add(controlSplitNode);
                groups.put(position, list);
            }
        });

        return groups;
    }

    /**
     * Distinguishes between nodes with the same source position, preferring nodes whose successor
     * probabilities are not skewed.
     *
     * @param node ControlSplitNode to add into group.
     * @param group group where to add ControlSplitNode.
     * @return if ControlSplitNode has skewed probabilities, the group without any update. Otherwise
     * group[0] is removed if it has skewed probabilities, and the node is added to the group.
     */
    private static List<ControlSplitNode> addToGroup(ControlSplitNode node, List<ControlSplitNode> group) {

        assert node.getNodeSourcePosition().equals(group.get(0).getNodeSourcePosition()) : "This method distinguishes between nodes with the same source position.";

        // A skewed newcomer never displaces anything, so the first node seen at a position stays
        // in the group even if it is skewed.
        if (hasSkewedProbability(node)) {
            return group;
        }

        // Only index 0 is checked, so a skewed head is replaced by the first non-skewed node. The
        // list then holds only non-skewed nodes and can grow past one.
        if (hasSkewedProbability(group.get(0))) {
            group.remove(0);
        }
        group.add(node);
        return group;
    }

    /**
     * Skewed means some successor probability differs exactly from the uniform share. Example: two
     * successors give an expected 0.5, so 0.5/0.5 is not skewed but 0.6/0.4 is. Compare is exact,
     * so 0.5000001 also counts as skewed.
     */
    public static boolean hasSkewedProbability(ControlSplitNode controlSplit) {
        double expected = 1.0 / controlSplit.successors().count();

        for (Node successor : controlSplit.successors().snapshot()) {
            if (Double.compare(controlSplit.probability((AbstractBeginNode) successor), expected) != 0) {
                return true;
            }
        }

        return false;
    }

    /**
     * Generate a call count probe node and insert it in the beginning of compilation unit.
     *
     * @param startNode first node of compilation unit.
     */
    private static void instrumentStart(StartNode startNode) {

        var graph = startNode.graph();

        ResolvedJavaMethod method = graph.method();
        // The method entry has no real node position, so a bci 0 position without a caller is made
        // for the probe.
        NodeSourcePosition artificialBci0Position = new NodeSourcePosition(null, method, 0);

        // Nodes added inside this block receive the artificial position; closing it restores the
        // previous one.
        try (DebugCloseable position = graph.withNodeSourcePosition(artificialBci0Position)) {
            graph.addAfterFixed(startNode, graph.add(
                            new f(method, d.CALL_COUNT.gN())
            ));
        }
    }

    /**
     * Generate Profile Node and put it on each successor of ControlSplitNode.
     * Profile Node's associated Bci (node source position) equals to ControlSplitNode's associated Bci.
     *
     * @param node ControlSplitNode to instrument.
     */
    private static void instrumentSplit(ControlSplitNode node) {
        if (node.getNodeSourcePosition() == null) {
            return;
        }

        var graph = node.graph();
        // Probes added here take the split node's position, so the profile is keyed to the branch
        // bci rather than the successor's.
        try (var ignored = graph.withNodeSourcePosition(node)) {
            node.successors().forEach(successor -> instrumentSuccessor(node, successor, graph));
        }
    }

    /**
     * Adds a profile node to successor, if it has associated Bci.
     *
     * @param node      ControlSplitNode to instrument.
     * @param successor ControlSplitNode's successor
     * @param graph     graph where profile node should be added.
     */
    private static void instrumentSuccessor(ControlSplitNode node, Node successor, StructuredGraph graph) {

        NodeSourcePosition successorPosition = successor.getNodeSourcePosition();
        // A successor without a position gets no probe, so its branch goes uncounted.
        if (successorPosition == null) {
            return;
        }

        a profileNode = new a(successorPosition.getBCI(),
                        successorBcis(node),
                        successorIds(node),
                        d.CONDITIONAL.gN());

        // The successor is assumed to be a FixedWithNextNode, which holds for the begin nodes of
        // If and Switch successors.
        graph.addAfterFixed((FixedWithNextNode) successor, graph.add(profileNode));
    }

    private static int[] successorBcis(ControlSplitNode node) {

        if (node instanceof IfNode) {
            return ifSuccessorBcis((IfNode) node);
        } else {
            assert node instanceof SwitchNode;
            return switchSuccessorBcis((SwitchNode) node);
        }
    }

    private static int[] ifSuccessorBcis(IfNode node) {

        // The If has exactly two successors, so index 0 is the true branch and index 1 the false
        // branch; -5 marks a branch without a position.
        int[] BCIs = new int[node.successors().count()];

        var trueBeginNodePosition = node.trueSuccessor().getNodeSourcePosition();
        var falseBeginNodePosition = node.falseSuccessor().getNodeSourcePosition();

        BCIs[0] = (trueBeginNodePosition != null) ? trueBeginNodePosition.getBCI() : -5;
        BCIs[1] = (falseBeginNodePosition != null) ? falseBeginNodePosition.getBCI() : -5;

        return BCIs;
    }

    private static int[] switchSuccessorBcis(SwitchNode node) {

        List<Node> successors = node.successors().snapshot();
        int[] keySuccessors = node.getKeySuccessors();
        // The result has one entry per key successor index, including the default, not one per
        // distinct successor. Later keys that reach a successor already handled get -5. Example:
        // key successors {0,1,0} give {bci0, bci1, -5}.
        int[] successorBcis = new int[keySuccessors.length];
        Set<Integer> handledSuccessors = new HashSet<>();

        for (int i = 0; i < keySuccessors.length; i++) {
            if (!handledSuccessors.contains(keySuccessors[i])) {
                NodeSourcePosition caseBeginNodePosition = successors.get(keySuccessors[i]).getNodeSourcePosition();
                successorBcis[i] = caseBeginNodePosition != null ? caseBeginNodePosition.getBCI() : -5;
                handledSuccessors.add(keySuccessors[i]);
            } else {
                successorBcis[i] = -5;
            }
        }

        return successorBcis;
    }

    private static int[] successorIds(ControlSplitNode node) {

        if (node instanceof IfNode) {
            return ifSuccessorIds();
        } else {
            assert node instanceof SwitchNode;
            return switchSuccessorIds((SwitchNode) node);
        }
    }

    private static int[] switchSuccessorIds(SwitchNode node) {
        return node.getKeySuccessors();
    }

    private static int[] ifSuccessorIds() {
        // Ids line up with ifSuccessorBcis: 0 is true, 1 is false.
        return new int[]{0, 1};
    }

    /**
     * Inserts a type profile node before MethodCallTarget.invoke.
     *
     * @param targetNode MethodCallTarget to instrument.
     */
    private static void instrumentIndirectCall(MethodCallTargetNode targetNode) {

        StructuredGraph graph = targetNode.graph();

        try (var position = graph.withNodeSourcePosition(targetNode)) {
            ResolvedJavaType[] profile;
            // A null type profile is passed on as a null array, not an empty one.
            if (targetNode.getTypeProfile() == null) {
                profile = null;
            } else {
                profile = new ResolvedJavaType[targetNode.getTypeProfile().getTypes().length];
                JavaTypeProfile.ProfiledType[] originalProfile = targetNode.getTypeProfile().getTypes();
                for (int i = 0; i < originalProfile.length; i++) {
                    profile[i] = originalProfile[i].getType();
                }
            }

            var typeProfileNode = new com.oracle.svm.enterprise.profiling.nodes.d(targetNode.receiver(), profile);
            // The probe goes before the invoke so it sees the receiver before the call runs.
            graph.addBeforeFixed(targetNode.invoke().asFixedNode(), graph.add(typeProfileNode));
            // The probe needs its own frame state. It reuses a copy of the last state that
            // dominates its predecessor, so the original stays owned by its node.
            typeProfileNode.setStateAfter(GraphUtil.findLastFrameState((FixedNode) typeProfileNode.predecessor()).duplicateWithVirtualState());
        }
    }

    /**
     * Insert a monitor profile node after monitor enter.
     *
     * @param enterNode MonitorEnterNode to instrument.
     */
    private static void instrumentMonitorEnter(MonitorEnterNode enterNode) {

        StructuredGraph graph = enterNode.graph();

        try (var position = graph.withNodeSourcePosition(enterNode)) {
            e monitorProfileNode = new e(enterNode.object());
            // The probe goes after the enter, so it runs only once the lock is held.
            graph.addAfterFixed(enterNode, graph.add(monitorProfileNode));
            // Like the call probe, it gets a copy of the dominating frame state rather than
            // sharing it.
            monitorProfileNode.setStateAfter(GraphUtil.findLastFrameState((FixedNode) monitorProfileNode.predecessor()).duplicateWithVirtualState());
        }
    }
}
