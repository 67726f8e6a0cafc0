/*
 * Runs partial escape analysis across a priority inliner's call tree. analyze creates a fresh
 * InvocationState and a root InlineContext for the tree root. runOnCopy then duplicates the graph
 * and runs the inherited escape analysis on the copy, passing the context inside a
 * ContextProviders wrapper, which createEffectsClosure unwraps to build an
 * InterproceduralEffectsClosure bound to that context. Every InlineContext of one run shares the
 * same InvocationState, which collects allocations per call tree node, call-site value sources and
 * the map from copied invokes to their originals. reanalyze reruns a child context on a new copy
 * of its graph, starting from a fresh copy of its saved virtualizer snapshot.
 */
package com.oracle.svm.enterprise.hosted.phases.priorityinline;

import com.oracle.graal.phases.preciseinline.priorityinline.PriorityInliner;
import com.oracle.graal.phases.preciseinline.priorityinline.nodes.CallTreeNode;
import com.oracle.graal.phases.preciseinline.priorityinline.nodes.GraphCallTreeNode;
import com.oracle.svm.core.nodes.SubstrateMethodCallTargetNode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jdk.graal.compiler.core.common.type.Stamp;
import jdk.graal.compiler.debug.DebugContext;
import jdk.graal.compiler.graph.Node;
import jdk.graal.compiler.graph.iterators.NodeIterable;
import jdk.graal.compiler.nodes.FixedNode;
import jdk.graal.compiler.nodes.FrameState;
import jdk.graal.compiler.nodes.InliningLog;
import jdk.graal.compiler.nodes.Invoke;
import jdk.graal.compiler.nodes.MergeNode;
import jdk.graal.compiler.nodes.NodeView;
import jdk.graal.compiler.nodes.ReturnNode;
import jdk.graal.compiler.nodes.StructuredGraph;
import jdk.graal.compiler.nodes.ValueNode;
import jdk.graal.compiler.nodes.cfg.ControlFlowGraph;
import jdk.graal.compiler.nodes.spi.CoreProviders;
import jdk.graal.compiler.nodes.spi.CoreProvidersDelegate;
import jdk.graal.compiler.nodes.spi.VirtualizableAllocation;
import jdk.graal.compiler.nodes.spi.VirtualizerTool;
import jdk.graal.compiler.nodes.type.StampTool;
import jdk.graal.compiler.nodes.virtual.VirtualObjectNode;
import jdk.graal.compiler.options.OptionValues;
import jdk.graal.compiler.phases.common.CanonicalizerPhase;
import jdk.graal.compiler.phases.common.inlining.InliningUtil;
import jdk.graal.compiler.virtual.phases.ea.EffectsPhase;
import jdk.graal.compiler.virtual.phases.ea.PartialEscapePhase;
import jdk.vm.ci.meta.ResolvedJavaMethod;
import jdk.vm.ci.meta.ResolvedJavaType;

import org.graalvm.collections.EconomicMap;
import org.graalvm.collections.EconomicSet;
import org.graalvm.collections.Equivalence;
import org.graalvm.collections.UnmodifiableEconomicMap;

public class InterproceduralPartialEscapeAnalysisPhase extends PartialEscapePhase {

    /**
     * Resolves v through the tool's current aliases. It returns the virtual object v stands for,
     * or null when the alias is not a VirtualObjectNode, for example once the object has been
     * materialized.
     */
    static VirtualObjectNode getVirtualObject(ValueNode v, VirtualizerTool tool) {
        ValueNode alias = tool.getAlias(v);
        if (alias instanceof VirtualObjectNode) {
            return (VirtualObjectNode) alias;
        }
        return null;
    }

    /**
     * Holds an array of {@link ValueNode}s representing the values of a virtual object.
     */
    static class VirtualState2 {
        /**
         * Sentinel with null virtualObject and entries. Only toString is overridden, so code can
         * tell the sentinels apart only by reference, and reading entries from one throws.
         */
        static VirtualState2 placeholder = new VirtualState2() {
            @Override
            public String toString() {
                return "V(Placeholder)";
            }
        };

        /**
         * Second sentinel of the same empty shape, distinguished from placeholder only by identity
         * and its printed form.
         */
        static VirtualState2 missingParam = new VirtualState2() {
            @Override
            public String toString() {
                return "V(MissingParam)";
            }
        };

        final VirtualObjectNode virtualObject;
        final ValueNode[] entries;

        /**
         * Called only by the two sentinels. The other constructor asserts that both fields are
         * non-null, so a captured state never has the sentinels' empty shape.
         */
        private VirtualState2() {
            this.virtualObject = null;
            this.entries = null;
        }

        private VirtualState2(VirtualObjectNode virtualObject, ValueNode[] entries) {
            assert (virtualObject != null && entries != null);
            this.virtualObject = virtualObject;
            this.entries = entries;
        }

        static VirtualState2 virtualStateOf(ValueNode node, VirtualizerTool tool) {
            VirtualObjectNode virtualObject = getVirtualObject(node, tool);
            // Gives null rather than a state when node is not virtual, because capture passes a
            // null virtual object straight through.
            return capture(virtualObject, tool);
        }

        static VirtualState2 capture(VirtualObjectNode vobj, VirtualizerTool tool) {
            if (vobj == null) {
                return null;
            } else {
                // Copies each entry's current value from the tool into a new array, so later tool
                // updates to the object do not show up in this state. For example, an object with
                // 3 entries yields entries[0] to entries[2], read by getEntry.
                ValueNode[] entries = new ValueNode[vobj.entryCount()];
                for (int idx = 0; idx < entries.length; idx++) {
                    entries[idx] = tool.getEntry(vobj, idx);
                }
                return new VirtualState2(vobj, entries);
            }
        }

        @Override
        public String toString() {
            return "V(" + virtualObject + ", " + Arrays.toString(entries) + ")";
        }
    }

    /**
     * Analysis state shared by all {@link InlineContext}s of one analysis run.
     */
    static final class InvocationState {

        /**
         * This class represents a {@link FixedNode} with its estimated relative frequency.
         *
         */
        static final class WeightedNode {
            /**
             * Wraps node without copying it. Equality is identity, so two WeightedNodes for the
             * same node are distinct.
             */
            FixedNode node;
            double frequency;

            WeightedNode(FixedNode node) {
                this.node = node;
                // Uses the relative frequency of the block holding node in the graph's most recent
                // schedule, so the graph must already have a schedule when the WeightedNode is
                // built.
                frequency = node.graph().getLastSchedule().getCFG().blockFor(node).getRelativeFrequency();
            }
        }

        static final class ValueSource {
            private final SourceKind kind;

            enum SourceKind {
                ARGUMENT,
                RETURN;

                public static SourceKind fromName(String name) {
                    // Throws IllegalArgumentException for any name other than exactly ARGUMENT or
                    // RETURN, as Enum.valueOf does.
                    return Enum.valueOf(SourceKind.class, name);
                }
            }

            ValueSource(SourceKind kind) {
                this.kind = kind;
            }

            /**
             * The enum has only two kinds, so any source that is not an argument is a RETURN
             * source.
             */
            boolean isArgument() {
                return kind == SourceKind.ARGUMENT;
            }
        }

        /**
         * The possible allocations for a particular call tree node.
         */
        public final EconomicMap<CallTreeNode, EconomicMap<VirtualizableAllocation, EconomicSet<WeightedNode>>> allocationsByNode = EconomicMap.create(
                Equivalence.IDENTITY);

        /**
         * Value sources recorded per call tree node. forgetNode clears these together with
         * allocationsByNode.
         */
        private final EconomicMap<CallTreeNode, List<ValueSource>> callSites = EconomicMap.create(Equivalence.IDENTITY);

        /**
         * Each InlineContext registers itself here from its constructor, so a later context for
         * the same call tree node replaces the earlier one. forgetNode leaves this map untouched.
         */
        private final EconomicMap<CallTreeNode, InlineContext> contextByNode = EconomicMap.create(Equivalence.IDENTITY);

        /**
         * Maps invocations in duplicated graphs to the original invocations they were copied from.
         */
        private final EconomicMap<Invoke, Invoke> originalInvokes = EconomicMap.create(Equivalence.IDENTITY_WITH_SYSTEM_HASHCODE);

        /**
         * The allocation set for particular call tree nodes.
         */
        private final EconomicMap<CallTreeNode, EconomicSet<VirtualizableAllocation>> allocationSetsByNode = EconomicMap.create(Equivalence.IDENTITY);

        /**
         * The {@link VirtualizableAllocation} for a {@link VirtualObjectNode}.
         */
        private final EconomicMap<VirtualObjectNode, VirtualizableAllocation> allocationsByVirtualObject = EconomicMap.create(Equivalence.IDENTITY_WITH_SYSTEM_HASHCODE);

        CallTreeNode mapInvoke(Invoke nodeAfter, CallTreeNode nodeBefore) {
            // Looks up the original that nodeAfter was copied from and returns nodeBefore's child
            // for it. nodeAfter must come from a graph built by duplicateGraph; otherwise the
            // lookup yields null and getChild receives null.
            return nodeBefore.getChild(originalInvokes.get(nodeAfter));
        }

        public void forgetNode(CallTreeNode root) {
            // Walks the whole subtree, root included, but clears only allocationsByNode and
            // callSites. contextByNode, originalInvokes, allocationSetsByNode and
            // allocationsByVirtualObject keep their entries.
            root.forEachInSubtree(node -> {
                allocationsByNode.removeKey(node);
                callSites.removeKey(node);
            });
        }

        EconomicMap<CallTreeNode, EconomicMap<VirtualizableAllocation, EconomicSet<WeightedNode>>> getAllocationsByNode() {
            return allocationsByNode;
        }

        public EconomicMap<CallTreeNode, List<ValueSource>> getCallSites() {
            return callSites;
        }

        public EconomicMap<CallTreeNode, InlineContext> getContextByNode() {
            return contextByNode;
        }

        public EconomicMap<Invoke, Invoke> getOriginalInvokes() {
            return originalInvokes;
        }

        public EconomicMap<CallTreeNode, EconomicSet<VirtualizableAllocation>> getAllocationSetsByNode() {
            return allocationSetsByNode;
        }

        public EconomicMap<VirtualObjectNode, VirtualizableAllocation> getAllocationsByVirtualObject() {
            return allocationsByVirtualObject;
        }
    }

    /**
     * This class represents information about one particular execution/duplication in the
     * interprocedural analysis.
     */
    static final class InlineContext {

        final InlineContext parent;
        final int depth;
        /**
         * The tool this context analyzes with. reanalyze replaces it with a new snapshot before
         * each rerun.
         */
        VirtualizerTool tool;
        /**
         * Taken once in the child constructor and never mutated; reanalyze always copies it. The
         * root constructor leaves it null, so only child contexts can be reanalyzed.
         */
        VirtualizerTool snapshotTool;

        final SubstrateMethodCallTargetNode callTarget;

        /**
         * The canonicalizer for the graph.
         */
        final CanonicalizerPhase canonicalizer;

        /**
         * The call tree node of this context.
         */
        private final CallTreeNode invokeNode;

        /**
         * The {@link VirtualState2}s of the arguments, by index.
         */
        private final ArrayList<VirtualState2> argumentStates;

        /**
         * Virtual states produced by callees, keyed by the invoke in this context's graph.
         * Children write into it through putCallState.
         */
        private final EconomicMap<Invoke, VirtualState2> callStates = EconomicMap.create();

        /**
         * Shared with every descendant, because the child constructor copies the parent's
         * reference.
         */
        InvocationState phaseState;

        /**
         * Requires a non-null parent. It inherits the parent's canonicalizer and shared state and
         * sits one level deeper, so a direct callee of the root has depth 1 and its own callee
         * depth 2.
         */
        InlineContext(InlineContext parent, VirtualizerTool tool, SubstrateMethodCallTargetNode callTarget, CallTreeNode invokeNode, ArrayList<VirtualState2> argumentStates) {
            this.parent = parent;
            this.canonicalizer = parent.canonicalizer;
            this.phaseState = parent.phaseState;
            this.depth = parent.depth + 1;
            this.tool = tool;
            // The snapshot is taken before any analysis of this context runs, which gives
            // reanalyze a clean starting point.
            this.snapshotTool = tool.createSnapshot();
            this.callTarget = callTarget;
            this.invokeNode = invokeNode;
            // Registering in the constructor means that creating a context is enough to make it
            // reachable from its call tree node.
            this.getPhaseState().contextByNode.put(invokeNode, this);
            this.argumentStates = argumentStates;
        }

        /**
         * Construct the root context, i.e., the start of an analysis procedure.
         */
        InlineContext(CanonicalizerPhase canonicalizer, InvocationState state, CallTreeNode invokeNode) {
            this.parent = null;
            this.depth = 0;
            this.tool = null;
            this.callTarget = null;
            this.canonicalizer = canonicalizer;
            this.phaseState = state;
            this.invokeNode = invokeNode;
            this.getPhaseState().contextByNode.put(invokeNode, this);
            this.argumentStates = null;
        }

        boolean isRoot() {
            // Decided by callTarget alone, which the root constructor sets to null.
            return this.callTarget == null;
        }

        InvocationState getPhaseState() {
            return this.phaseState;
        }

        StructuredGraph getGraph() {
            // Works only when invokeNode is a GraphCallTreeNode; any other node type throws
            // ClassCastException.
            return ((GraphCallTreeNode) invokeNode).getGraph();
        }

        void putCallState(VirtualState2 vstate) {
            // Hands a callee's resulting state to the caller under this context's invoke. It needs
            // a parent and a call target, so it fails on the root.
            this.parent.callStates.put(this.callTarget.invoke(), vstate);
        }

        VirtualState2 getCallState(Invoke invoke) {
            return this.callStates.get(invoke);
        }

        VirtualState2 getArgumentState(int idx) {
            // Indexed by argument position. The root has no argument list, so this is for child
            // contexts only.
            return this.argumentStates.get(idx);
        }

        void addAllocationNode(FixedNode node, VirtualizableAllocation allocation) {
            // A null allocation is silently ignored.
            if (allocation == null) {
                return;
            }

            // Creates the per-node identity map and the per-allocation identity set on first use,
            // so later calls only append.
            EconomicMap<VirtualizableAllocation, EconomicSet<WeightedNode>> allocationMap = this.getPhaseState().allocationsByNode.get(invokeNode);
            if (allocationMap == null) {
                allocationMap = EconomicMap.create(Equivalence.IDENTITY);
                this.getPhaseState().allocationsByNode.put(invokeNode, allocationMap);
            }
            EconomicSet<WeightedNode> allocationSet = allocationMap.get(allocation);
            if (allocationSet == null) {
                allocationSet = EconomicSet.create(Equivalence.IDENTITY);
                allocationMap.put(allocation, allocationSet);
            }
            // Each call wraps node in a new WeightedNode, and the set compares by identity, so
            // recording the same FixedNode twice yields two entries.
            allocationSet.add(new InvocationState.WeightedNode(node));
        }

        CallTreeNode getInvokeNode() {
            return invokeNode;
        }

        public void addAllocationSet(CallTreeNode invokeNode, VirtualizableAllocation allocation) {
            // Takes the call tree node as a parameter instead of using this context's node. The
            // set compares by identity, so adding the same allocation twice keeps a single entry.
            EconomicSet<VirtualizableAllocation> allocationSet = this.getPhaseState().allocationSetsByNode.get(invokeNode);
            if (allocationSet == null) {
                allocationSet = EconomicSet.create(Equivalence.IDENTITY);
                this.getPhaseState().allocationSetsByNode.put(invokeNode, allocationSet);
            }
            allocationSet.add(allocation);
        }

        public void putAllocation(VirtualObjectNode virtualObject, VirtualizableAllocation allocation) {
            // A later put for the same virtual object replaces the earlier allocation in the
            // shared map.
            this.getPhaseState().allocationsByVirtualObject.put(virtualObject, allocation);
        }

        public VirtualizableAllocation getAllocation(VirtualObjectNode virtualObject) {
            return this.getPhaseState().allocationsByVirtualObject.get(virtualObject);
        }
    }

    public InterproceduralPartialEscapeAnalysisPhase(CanonicalizerPhase canonicalizer, OptionValues options) {
        // The canonicalizer passed here becomes this.canonicalizer, which analyze hands to the
        // root context and which every child then inherits.
        super(true, canonicalizer, options);
    }

    /**
     * Carries the InlineContext through the providers argument of run, because
     * createEffectsClosure receives only providers. Every provider lookup delegates to the wrapped
     * providers.
     */
    static final class ContextProviders extends CoreProvidersDelegate {
        final InlineContext inlineContext;

        ContextProviders(CoreProviders providers, InlineContext context) {
            super(providers);
            this.inlineContext = context;
        }
    }

    /**
     * Creates a copy of {@code graph} and records each copied {@link Invoke} with its original in
     * the state of {@code context}.
     * <p>
     * When {@code context} has a call target, multiple {@link ReturnNode}s are merged.
     */
    StructuredGraph duplicateGraph(StructuredGraph graph, InlineContext context) {
        // The copy takes over the name, method and options of graph but uses the current thread's
        // debug context.
        StructuredGraph duplicate = new StructuredGraph.Builder(
                graph.getOptions(),
                DebugContext.forCurrentThread())
                        .name(graph.name)
                        .method(graph.method())
                        .build();
        // The copy must report the same guards stage as the source graph, since it is built from
        // scratch by the builder.
        duplicate.getGraphState().setGuardsStage(graph.getGuardsStage());

        EconomicMap<Node, Node> inlineeNodes = EconomicMap.create(Equivalence.IDENTITY);
        // Pre-mapping the start node makes addDuplicates attach the copied nodes to the
        // duplicate's existing start instead of creating a second one.
        inlineeNodes.put(graph.start(), duplicate.start());
        final UnmodifiableEconomicMap<Node, Node> nodesMap;
        // The nodes are added inside an update scope on the duplicate's inlining log, which
        // try-with-resources closes before invokes are recorded.
        try (InliningLog.UpdateScope scope = InliningLog.openDefaultUpdateScope(duplicate.getInliningLog())) {
            nodesMap = duplicate.addDuplicates(
                    graph.getNodes(),
                    graph,
                    graph.getNodeCount(),
                    inlineeNodes);
        }
        for (Node node : graph.getNodes()) {
            if (node instanceof Invoke) {
                // Keys are invokes in the copy and values their originals, which mapInvoke uses to
                // find the matching call tree child. Entries from earlier copies stay in the
                // shared map.
                context.getPhaseState().getOriginalInvokes().put((Invoke) nodesMap.get(node), (Invoke) node);
            }
        }

        /* Merge return-nodes if we are inlining */
        if (context.callTarget != null) {
            NodeIterable<ReturnNode> returns = duplicate.getNodes(ReturnNode.TYPE);
            List<ReturnNode> list = new ArrayList<>();
            returns.forEach(list::add);
            // A graph with zero or one return is left as it is. With two returns, both feed one
            // MergeNode, whose merged value (if any) goes to a single new ReturnNode.
            if (list.size() > 1) {
                MergeNode mergedReturnsNode = duplicate.add(new MergeNode());
                ValueNode returnVal = InliningUtil.mergeReturns(mergedReturnsNode, list);
                ReturnNode newReturn = duplicate.add(new ReturnNode(returnVal));
                // The merge gets a frame state carrying the merged value when one exists, and a
                // state without a value for void returns.
                FrameState stateAfter = duplicate.add(returnVal != null ? new FrameState(-3, returnVal) : new FrameState(-3));
                mergedReturnsNode.setStateAfter(stateAfter);
                // Placing the new return right after the merge leaves the copy with one
                // ReturnNode.
                duplicate.addAfterFixed(mergedReturnsNode, newReturn);
            }
        }
        return duplicate;
    }

    /**
     * The actual run method that is used for
     * {@link #analyze(PriorityInliner, StructuredGraph, CoreProviders) initial analysis} of an
     * entry method and {@link #reanalyze(InlineContext, CoreProviders)} later inline runs.
     * <p>
     * Runs the partial escape analysis on a copy of {@code compiledGraph}, with {@code context}
     * attached to the providers.
     */
    InlineContext runOnCopy(StructuredGraph compiledGraph, CoreProviders providers, InlineContext context) {
        StructuredGraph duplicate = duplicateGraph(compiledGraph, context);

        ContextProviders contextProviders = new ContextProviders(providers, context);
        // Analysis always runs on the fresh copy, so each call, including each reanalyze, starts
        // from an unmodified graph.
        super.run(duplicate, contextProviders);

        // Returns the same context it was given. Results are left in that context and its shared
        // InvocationState.
        return context;
    }

    /**
     * This is the initial call that creates a {@link InvocationState} for the analysis procedure.
     */
    public InlineContext analyze(PriorityInliner initialGraph, StructuredGraph graph,
            CoreProviders providers) {
        DebugContext debug = DebugContext.forCurrentThread();
        if (debug.isLogEnabled()) {
            debug.log(DebugContext.INFO_LEVEL, "Performing PartialEscapeSelectiveInliningAnalysisPhase for %s {{{",
                    formatMethod(graph.method()));
        }
        // A new InvocationState per analyze call keeps separate runs from sharing recorded data.
        InvocationState state = new InvocationState();
        // The root context is keyed by the priority inliner's root call tree node, so lookups in
        // contextByNode start there.
        InlineContext initialContext = new InlineContext(this.canonicalizer, state, initialGraph.getRoot());

        return runOnCopy(graph, providers, initialContext);
    }

    public InlineContext reanalyze(InlineContext context, CoreProviders providers) {
        // Restarts from a fresh copy of the snapshot taken at construction, which discards the
        // effects of earlier runs on the tool. The root has no snapshot, so this applies to child
        // contexts.
        context.tool = context.snapshotTool.createSnapshot();

        // Goes through getGraph, so the context's call tree node must be a GraphCallTreeNode.
        return runOnCopy(context.getGraph(), providers, context);
    }

    @Override
    protected EffectsPhase.Closure<?> createEffectsClosure(CoreProviders context, StructuredGraph.ScheduleResult schedule, ControlFlowGraph cfg, OptionValues options) {
        // The cast holds only when run was reached through runOnCopy; plain providers throw
        // ClassCastException here.
        ContextProviders cp = (ContextProviders) context;
        return new InterproceduralEffectsClosure(schedule, context, cp.inlineContext);
    }

    static String describeNodeType(ValueNode n) {
        // A null node prints "null". Otherwise the stamp's unqualified type name is used, for
        // example String for a node stamped with java.lang.String.
        if (n == null) {
            return "null";
        }
        return typeNameOf(n.stamp(NodeView.DEFAULT));
    }

    static String typeNameOf(Stamp stamp) {
        ResolvedJavaType type = StampTool.typeOrNull(stamp);
        // A stamp without a resolvable type prints as Object.
        return type == null ? "Object" : type.getUnqualifiedName();
    }

    static String formatMethod(ResolvedJavaMethod method) {
        if (method == null) {
            // A null method prints a fixed marker instead of throwing.
            return "??Invalid!";
        }
        // Holder and name are separated by ':' for static methods and '.' for instance methods, so
        // a static foo(int) in Bar formats as Bar:foo(int).
        return method.format("%h" + (method.isStatic() ? ":" : ".") + "%n(%p)");
    }
}
