// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.nodes;

import jdk.graal.compiler.nodes.cfg.ControlFlowGraph;
import jdk.graal.compiler.options.OptionValues;

import jdk.graal.compiler.graph.NodeMap;
import jdk.graal.compiler.nodes.cfg.HIRBlock;

import jdk.graal.compiler.debug.DebugCloseable;
import jdk.graal.compiler.graph.NodeClass;
import jdk.graal.compiler.graph.iterators.NodeIterable;

import org.graalvm.collections.EconomicMap;
import org.graalvm.collections.UnmodifiableEconomicMap;

import com.oracle.svm.core.graal.jdk.SubstrateObjectCloneWithExceptionNode;
import com.oracle.svm.core.graal.nodes.LoweredDeadEndNode;
import com.oracle.svm.core.graal.nodes.SubstrateNewHybridInstanceNode;
import jdk.graal.compiler.debug.DebugContext;
import jdk.graal.compiler.graph.Graph;
import jdk.graal.compiler.graph.NodeBitMap;
import jdk.graal.compiler.graph.NodeSourcePosition;
import jdk.graal.compiler.nodes.extended.ForeignCallNode;
import jdk.graal.compiler.nodes.extended.RawLoadNode;
import jdk.graal.compiler.nodes.java.ArrayLengthNode;
import jdk.graal.compiler.nodes.java.LoadFieldNode;
import jdk.graal.compiler.nodes.java.MethodCallTargetNode;
import jdk.graal.compiler.nodes.java.MonitorEnterNode;
import jdk.graal.compiler.nodes.java.NewArrayNode;
import jdk.graal.compiler.nodes.java.NewInstanceNode;
import jdk.graal.compiler.nodes.java.StoreFieldNode;
import jdk.graal.compiler.nodes.memory.ReadNode;
import jdk.graal.compiler.nodes.memory.SideEffectFreeWriteNode;
import jdk.graal.compiler.nodes.memory.WriteNode;
import jdk.graal.compiler.nodes.memory.address.OffsetAddressNode;
import jdk.graal.compiler.replacements.nodes.ArrayEqualsNode;
import jdk.graal.compiler.replacements.nodes.ArrayIndexOfNode;
import jdk.graal.compiler.replacements.nodes.ArrayRegionEqualsNode;
import jdk.graal.compiler.replacements.nodes.BasicArrayCopyNode;

import java.util.ArrayList;
import java.util.List;

import jdk.graal.compiler.graph.Node;
import jdk.vm.ci.meta.Assumptions;
import jdk.vm.ci.meta.ResolvedJavaMethod;

/** The compiler graph of a method: the nodes added to it. */
public class StructuredGraph extends Graph {
    /** How far guards have been fixed in the graph. */
    public enum GuardsStage {
        FLOATING_GUARDS,
        FIXED_DEOPTS,
        AFTER_FSA;

        public boolean areFrameStatesAtDeopts() {
            return this == AFTER_FSA;
        }
    }

    private final List<Node> nodes = new ArrayList<>();
    private ResolvedJavaMethod method;
    /**
     * Never assigned here, so it stays 0 for every graph; the compiler gives each graph its own
     * id.
     */
    private long graphId;
    private StartNode start;
    private GuardsStage guardsStage = GuardsStage.FLOATING_GUARDS;

    public ResolvedJavaMethod method() {
        return method;
    }

    public long graphId() {
        return graphId;
    }

    public StartNode start() {
        return start;
    }

    public GuardsStage getGuardsStage() {
        return guardsStage;
    }

    public <T extends Node> T add(T node) {
        nodes.add(node);
        node.setGraph(this);
        return node;
    }

    /** Adds the node unless an equal one is already in the graph, which is then handed back. */
    @SuppressWarnings("unchecked")
    public <T extends Node> T unique(T node) {
        // Finds a match with equals over the list, so nodes that don't override equals are matched
        // only to themselves; the compiler matches nodes by their class and data.
        int i = nodes.indexOf(node);
        return i >= 0 ? (T) nodes.get(i) : add(node);
    }

    public <T extends Node> T addOrUnique(T node) {
        return unique(node);
    }

    public <T extends Node> T addOrUniqueWithInputs(T node) {
        return unique(node);
    }

    public <T extends Node> T addWithoutUniqueWithInputs(T node) {
        return add(node);
    }

    /** Removes a node from the graph. */
    public void removeNode(Node node) {
        nodes.remove(node);
    }

    /**
     * Only drops the node from the list in this stub; the compiler also links its predecessor to
     * its next node before deleting it.
     */
    public void removeFixed(FixedWithNextNode node) {
        nodes.remove(node);
    }

    public static class ScheduleResult {
        private final ControlFlowGraph cfg;
        private final java.util.Map<HIRBlock, List<Node>> blockToNodes;
        private final java.util.Map<Node, HIRBlock> nodeToBlock = new java.util.HashMap<>();

        public ScheduleResult(ControlFlowGraph cfg, java.util.Map<HIRBlock, List<Node>> blockToNodes) {
            this.cfg = cfg;
            this.blockToNodes = blockToNodes;
            blockToNodes.forEach((block, blockNodes) -> blockNodes.forEach(n -> nodeToBlock.put(n, block)));
        }

        public ScheduleResult() {
            this(null, new java.util.HashMap<>());
        }

        public ControlFlowGraph getCFG() {
            return cfg;
        }

        public java.util.Map<HIRBlock, List<Node>> getBlockToNodesMap() {
            return blockToNodes;
        }

        /** The nodes of the block in their scheduled order. */
        public List<Node> nodesFor(HIRBlock block) {
            return blockToNodes.get(block);
        }

        public HIRBlock blockFor(Node node) {
            return nodeToBlock.get(node);
        }


        public NodeMap<HIRBlock> getNodeToBlockMap() {
            NodeMap<HIRBlock> map = new NodeMap<>(nodeToBlock.isEmpty() ? null : nodeToBlock.keySet().iterator().next().graph());
            nodeToBlock.forEach(map::set);
            return map;
        }
    }

    private DebugContext debug;
    private OptionValues options;

    public DebugContext getDebug() {
        return debug;
    }

    /**
     * Always false in this stub; the compiler answers whether the graph has a loop begin.
     */
    public boolean hasLoops() {
        return false;
    }

    public OptionValues getOptions() {
        return options;
    }

    public void removeSplitPropagate(IfNode arg0, AbstractBeginNode arg1) {
    }

    /** The nodes of the graph. */
    public NodeIterable<Node> getNodes() {
        return nodes::iterator;
    }

    /** The nodes of the graph of the node class. */
    public <T extends Node> NodeIterable<T> getNodes(NodeClass<T> nodeClass) {
        return getNodes().filter(nodeClass.getJavaClass());
    }

    private final Assumptions assumptions = new Assumptions();
    private final GraphState graphState = new GraphState();

    /** What the compiled code of the graph assumes, which makes it invalid when it stops holding. */
    public Assumptions getAssumptions() {
        return assumptions;
    }

    public GraphState getGraphState() {
        return graphState;
    }

    /**
     * Does nothing in this stub, nor do the other replaceFixedWithFixed overloads; the compiler
     * moves the old node's usages and control flow onto the new one.
     */
    public void replaceFixedWithFixed(Object arg0, ForeignCallNode arg1) {
    }

    public Iterable<Invoke> getInvokes() {
        return null;
    }

    private GlobalProfileProvider globalProfileProvider = new GlobalProfileProvider() {
    };

    public void setGlobalProfileProvider(Object arg0) {
        this.globalProfileProvider = (GlobalProfileProvider) arg0;
    }

    public WriteNode add(SideEffectFreeWriteNode arg0) {
        return add((WriteNode) arg0);
    }

    public void addBeforeFixed(WriteNode arg0, ReadNode arg1) {
        addBeforeFixed((FixedNode) arg0, (FixedWithNextNode) arg1);
    }

    public void addAfterFixed(Object arg0, Object arg1) {
        addAfterFixed((FixedWithNextNode) arg0, arg1);
    }

    public void removeFixed(AbstractBeginNode arg0) {
    }

    public Graph.Mark getMark() {
        return null;
    }

    public void replaceFixedWithFixed(Object arg0, Object arg1) {
    }

    public void addAfterFixed(FixedWithNextNode arg0, ArrayLengthNode arg1) {
        addAfterFixed(arg0, (Object) arg1);
    }

    public void addAfterFixed(FixedWithNextNode arg0, LoadFieldNode arg1) {
        addAfterFixed(arg0, (Object) arg1);
    }

    public void removeFixed(ReadNode arg0) {
    }

    public DebugCloseable withNodeSourcePosition(NodeSourcePosition arg0) {
        return null;
    }

    public void addAfterFixed(MonitorEnterNode arg0, Object arg1) {
        addAfterFixed((FixedWithNextNode) arg0, arg1);
    }

    /**
     * Always null in this stub, so getLastCFG below gives null as well; the compiler returns the
     * schedule computed last.
     */
    public StructuredGraph.ScheduleResult getLastSchedule() {
        return null;
    }

    /** The control flow graph of the last schedule, or null before the graph was scheduled. */
    public ControlFlowGraph getLastCFG() {
        ScheduleResult schedule = getLastSchedule();
        return schedule == null ? null : schedule.getCFG();
    }

    /** Puts the node into the control flow right after the fixed node. */
    public void addAfterFixed(FixedWithNextNode arg0, Object arg1) {
        FixedWithNextNode node = (FixedWithNextNode) arg1;
        FixedNode next = arg0.next();
        arg0.setNext(node);
        node.setNext(next);
        if (node.graph() != this) {
            add(node);
        }
    }

    public void addAfterFixed(StartNode arg0, Object arg1) {
        addAfterFixed((FixedWithNextNode) arg0, arg1);
    }

    public List<ResolvedJavaMethod> getMethods() {
        return null;
    }

    /**
     * Always false in this stub; the compiler's returns true for a graph that passes its checks
     * and throws otherwise.
     */
    public boolean verify() {
        return false;
    }

    public void replaceFixedWithFixed(RawLoadNode arg0, RawLoadNode arg1) {
    }

    public void replaceFixedWithFixed(ArrayEqualsNode arg0, Object arg1) {
    }

    public void replaceFixedWithFixed(ArrayRegionEqualsNode arg0, Object arg1) {
    }

    public void replaceFixedWithFixed(ArrayIndexOfNode arg0, Object arg1) {
    }

    public void replaceWithExceptionSplit(SubstrateObjectCloneWithExceptionNode arg0, Object arg1) {
    }

    public void addBeforeFixed(NewArrayNode arg0, ArrayLengthNode arg1) {
        addBeforeFixed((FixedNode) arg0, (FixedWithNextNode) arg1);
    }

    public void replaceWithExceptionSplit(BasicArrayCopyNode arg0, Object arg1) {
    }

    public void removeFixed(LoadFieldNode arg0) {
    }

    public void addBeforeFixed(StoreFieldNode arg0, SubstrateNewHybridInstanceNode arg1) {
        addBeforeFixed((FixedNode) arg0, (FixedWithNextNode) arg1);
    }

    public void removeFixed(NewInstanceNode arg0) {
    }

    public void replaceFixedWithFixed(NewInstanceNode arg0, SubstrateNewHybridInstanceNode arg1) {
    }

    public void addBeforeFixed(FixedNode arg0, LoadFieldNode arg1) {
        addBeforeFixed(arg0, (FixedWithNextNode) arg1);
    }

    public void addBeforeFixed(FixedNode arg0, WriteNode arg1) {
        addBeforeFixed(arg0, (FixedWithNextNode) arg1);
    }

    public void addBeforeFixed(FixedNode arg0, ForeignCallNode arg1) {
        addBeforeFixed(arg0, (FixedWithNextNode) arg1);
    }

    public void addBeforeFixed(FixedNode arg0, NewArrayNode arg1) {
        addBeforeFixed(arg0, (FixedWithNextNode) arg1);
    }

    /** Puts the node into the control flow right before the fixed node. */
    public void addBeforeFixed(FixedNode arg0, FixedWithNextNode arg1) {
        // A predecessor that is null or not a FixedWithNextNode is passed over here, so nothing
        // links to the new node; the compiler casts the predecessor and fails.
        if (arg0.predecessor() instanceof FixedWithNextNode before) {
            before.setNext(arg1);
        }
        arg1.setNext(arg0);
        if (arg1.graph() != this) {
            add(arg1);
        }
    }

    public NodeBitMap createNodeBitMap() {
        return new NodeBitMap();
    }

    public static interface GlobalProfileProvider {

        default boolean hotCaller() {
            return false;
        }
    }

    /** Builds a graph for a method, with the options and debug context it is compiled under. */
    public static class Builder {
        private final StructuredGraph graph = new StructuredGraph();

        public Builder(OptionValues options, DebugContext debug) {
            graph.options = options;
            graph.debug = debug;
        }

        public Builder method(ResolvedJavaMethod method) {
            graph.method = method;
            return this;
        }

        /**
         * Ignored in this stub, as are the next two settings; the compiler's builder keeps them
         * for the graph.
         */
        public Builder recordInlinedMethods(boolean record) {
            return this;
        }

        public Builder trackNodeSourcePosition(boolean track) {
            return this;
        }

        public Builder compilationId(jdk.graal.compiler.core.common.CompilationIdentifier id) {
            return this;
        }

        /**
         * The graph comes back without a start node, unlike the compiler's, which is made with one
         * added.
         */
        public StructuredGraph build() {
            return graph;
        }
    }

    public NodeIterable<Node> getNewNodes(Object arg0) {
        return null;
    }

    public void removeSplit(IfNode arg0, AbstractBeginNode arg1) {
    }
    /** Adds the node even if an equal one is already in the graph. */
    public <T extends Node> T addWithoutUnique(T node) {
        return add(node);
    }
    public GlobalProfileProvider globalProfileProvider() {
        return globalProfileProvider;
    }
}
