/*
 * Runs partial escape analysis on a duplicate of a method's graph. The effects closure records
 * InliningRequests, keyed by invokes of the duplicate, for calls that would have to be inlined to
 * keep objects virtual. Afterwards run maps those invokes back to the original graph through
 * originalInvokes, executes each request tree on the original graph and canonicalizes it. The
 * analysis and the closure share one InliningState, passed through PhaseContext and
 * ContextProviders. duplicateAndRun must finish before the mapping step, because it is the step
 * that fills originalInvokes.
 */
package com.oracle.svm.enterprise.hosted.phases;

import com.oracle.svm.core.nodes.SubstrateMethodCallTargetNode;
import com.oracle.svm.hosted.meta.HostedMetaAccess;
import com.oracle.svm.hosted.meta.HostedMethod;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;
import java.util.function.IntConsumer;
import java.util.stream.Collectors;

import jdk.vm.ci.meta.JavaTypeProfile;
import jdk.vm.ci.meta.ResolvedJavaMethod;
import jdk.vm.ci.meta.ResolvedJavaType;
import jdk.vm.ci.meta.SpeculationLog;

import org.graalvm.collections.EconomicMap;
import org.graalvm.collections.EconomicSet;
import org.graalvm.collections.Equivalence;
import org.graalvm.collections.UnmodifiableEconomicMap;
import jdk.graal.compiler.core.common.type.Stamp;
import jdk.graal.compiler.debug.DebugContext;
import jdk.graal.compiler.debug.Indent;
import jdk.graal.compiler.graph.Node;
import jdk.graal.compiler.nodes.AbstractLocalNode;
import jdk.graal.compiler.nodes.FrameState;
import jdk.graal.compiler.nodes.InliningLog;
import jdk.graal.compiler.nodes.Invoke;
import jdk.graal.compiler.nodes.MergeNode;
import jdk.graal.compiler.nodes.NodeView;
import jdk.graal.compiler.nodes.ParameterNode;
import jdk.graal.compiler.nodes.ReturnNode;
import jdk.graal.compiler.nodes.StructuredGraph;
import jdk.graal.compiler.nodes.ValueNode;
import jdk.graal.compiler.nodes.cfg.ControlFlowGraph;
import jdk.graal.compiler.nodes.spi.CoreProviders;
import jdk.graal.compiler.nodes.spi.CoreProvidersDelegate;
import jdk.graal.compiler.nodes.spi.VirtualizerTool;
import jdk.graal.compiler.nodes.type.StampTool;
import jdk.graal.compiler.nodes.virtual.VirtualObjectNode;
import jdk.graal.compiler.options.OptionKey;
import jdk.graal.compiler.options.OptionValues;
import jdk.graal.compiler.phases.common.CanonicalizerPhase;
import jdk.graal.compiler.phases.common.inlining.InliningUtil;
import jdk.graal.compiler.phases.common.inlining.info.MultiTypeGuardInlineInfo;
import jdk.graal.compiler.virtual.phases.ea.EffectsPhase;
import jdk.graal.compiler.virtual.phases.ea.PartialEscapePhase;
import org.graalvm.nativeimage.ImageSingletons;

/**
 * Partial escape analysis that runs on a copy of the graph and records which invokes would have to
 * be inlined to keep objects virtual. The recorded {@link InliningRequest}s are then executed on the
 * original graph.
 */
public final class PartialEscapeSelectiveInliningPhase extends PartialEscapePhase {
    /**
     * Gates the costlier log output: the invoke shown in InliningRequest.toString and the graph
     * dump after each inlining.
     */
    static final int VERBOSE_LOG_LEVEL = DebugContext.VERBOSE_LEVEL;
    static final int DEFAULT_LIMIT = 165;

    /**
     * Methods with at least this many value nodes are skipped by the phase.
     */
    public static class Options {
        /**
         * Compared with >= against the graph's ValueNode count in run, so a graph with exactly
         * 35,000 value nodes is already skipped.
         */
        public static final OptionKey<Integer> MaxValueNodesPartialEscapeSelectiveInlining = new OptionKey<>(35_000);
    }

    /**
     * Looked up with optionalLookupJavaTypes and kept in InliningState.types.
     * StringBuilder.class.getSuperclass() names the package-private base class of StringBuilder,
     * which the JDK does not let outside code reference directly.
     */
    private static final Class<?>[] SPECIAL_TYPES = {
                    String.class,
                    StringBuilder.class.getSuperclass(),
                    BigInteger.class,
                    BigDecimal.class,
                    Throwable.class
    };

    /**
     * Returns null when the node's alias is not virtual.
     */
    static VirtualObjectNode getVirtualObject(ValueNode node, VirtualizerTool tool) {
        ValueNode alias = tool.getAlias(node);
        if (alias instanceof VirtualObjectNode virtualObjectNode) {
            return virtualObjectNode;
        }
        return null;
    }

    /**
     * Snapshot of a virtual object together with the values of its entries at one point in the
     * analysis. The two sentinels keep null fields, so code must test for them before reading
     * virtualObject or entries.
     */
    static class VirtualState {
        final VirtualObjectNode virtualObject;
        final ValueNode[] entries;

        private VirtualState() {
            this.virtualObject = null;
            this.entries = null;
        }

        /**
         * The sentinels override toString because the shared version would print only null fields.
         */
        static VirtualState PLACEHOLDER = new VirtualState() {
            @Override
            public String toString() {
                return "V(Placeholder)";
            }
        };

        static VirtualState MISSING_PARAM = new VirtualState() {
            @Override
            public String toString() {
                return "V(MissingParam)";
            }
        };

        private VirtualState(VirtualObjectNode virtualObject, ValueNode[] entries) {
            assert virtualObject != null && entries != null;
            this.virtualObject = virtualObject;
            this.entries = entries;
        }

        static VirtualState fromNode(ValueNode node, VirtualizerTool tool) {
            return fromVirtualObject(getVirtualObject(node, tool), tool);
        }

        static VirtualState fromVirtualObject(VirtualObjectNode virtualObject, VirtualizerTool tool) {
            if (virtualObject == null) {
                return null;
            }
            // Copies each entry into a new array at call time, so later changes to the virtual
            // object do not change this snapshot.
            ValueNode[] entries = new ValueNode[virtualObject.entryCount()];
            for (int i = 0; i < entries.length; ++i) {
                entries[i] = tool.getEntry(virtualObject, i);
            }
            return new VirtualState(virtualObject, entries);
        }

        @Override
        public String toString() {
            return "V(" + virtualObject + ", " + Arrays.toString(entries) + ")";
        }
    }

    /**
     * One invoke to inline, plus child requests for invokes inside the callee that are inlined
     * after it. invoke is not final because run swaps the invoke from the duplicate for the
     * matching invoke of the original graph.
     */
    public static final class InliningRequest {
        Invoke invoke;
        final DebugContext debug;
        final HostedMethod method;
        final ResolvedJavaType virtualThisType;
        /**
         * Recorded state for each return node of the callee, compared by identity.
         */
        final IdentityHashMap<ReturnNode, ReturnState> returnStates = new IdentityHashMap<>();
        /**
         * Added to or removed from InliningRequestsMap's running total as the request is added or
         * rejected.
         */
        final int size;
        final List<InliningRequest> children = new ArrayList<>();
        /**
         * Callee parameters that receive virtual objects, keyed by node identity.
         */
        final IdentityHashMap<ParameterNode, VirtualObjectNode> parameters = new IdentityHashMap<>();
        VirtualState returnValue;
        int extraUnits;

        InliningRequest(Invoke invoke, HostedMethod method, ResolvedJavaType virtualThisType, int size) {
            this.invoke = invoke;
            this.debug = DebugContext.forCurrentThread();
            this.method = method;
            this.virtualThisType = virtualThisType;
            this.size = size;
        }

        /**
         * Removes the children first, then this request. Each invoke must still be in the map,
         * because InliningRequestsMap.remove asserts that it is.
         */
        void reject(InliningState.InliningRequestsMap requests) {
            for (InliningRequest child : children) {
                child.reject(requests);
            }
            debug.log(2, "        (Reject request %s)", this);
            requests.remove(invoke);
        }

        boolean hasNoEffects() {
            // True only when the request has no extra units, no virtual parameters and no virtual
            // return value.
            return extraUnits == 0 && parameters.isEmpty() && returnValue == null;
        }

        @Override
        public String toString() {
            // Parameters are sorted by index. For example, a request with a virtual Point return,
            // parameter 0 of type Point and 3 extra units, with verbose logging off, prints as
            // InliningRequest(A.foo(int) ==> B.bar(), ret Point, {#0 Point}, +3u).
            String pl = parameters.keySet().stream().sorted(Comparator.comparingInt(AbstractLocalNode::index))
                            .map(node -> String.format("#%d %s", node.index(), typeName(node))).collect(Collectors.joining(", "));
            String r = "";
            if (returnValue != null) {
                r = String.format("ret %s, ", typeName(returnValue.virtualObject));
            }
            String a = "";
            if (debug.isLogEnabled(VERBOSE_LOG_LEVEL)) {
                a = String.format("@ %s, ", invoke);
            }
            String e = "";
            if (extraUnits > 0) {
                e = ", +" + extraUnits + "u";
            }
            String v = "";
            if (virtualThisType != null) {
                v = ", virtualThisType(" + virtualThisType.getUnqualifiedName() + ")";
            }
            return String.format("InliningRequest(%s ==> %s, %s%s{%s}%s%s)", formatMethod(method), formatMethod(invoke.asNode().graph().method()), a, r, pl, e, v);
        }

        public List<InliningRequest> getChildren() {
            return Collections.unmodifiableList(children);
        }

        /**
         * Visits the requests in pre-order, with the root at depth 0.
         */
        void walk(BiConsumer<InliningRequest, Integer> consumer) {
            walkWithDepth(consumer, 0);
        }

        void walkWithDepth(BiConsumer<InliningRequest, Integer> consumer, int depth) {
            consumer.accept(this, depth);
            for (InliningRequest child : children) {
                child.walkWithDepth(consumer, depth + 1);
            }
        }

        StringBuilder appendTree(StringBuilder sb) {
            // Writes one line per request, indented two spaces per depth and ending in a newline;
            // run relies on that last newline when it cuts the final character.
            walk((request, depth) -> indent(sb, depth).append(request).append('\n'));
            return sb;
        }

        void execute(int level, IdentityHashMap<Invoke, Invoke> invokeMapping, CoreProviders providers) {
            if (debug.isLogEnabled(2)) {
                debug.log(2, "%s", indent(new StringBuilder(), level).append("Execute ").append(this));
            }
            // Looks up the current node for the invoke, since earlier inlinings may have replaced
            // it with a copy; an invoke that is no longer alive is skipped together with its
            // children.
            Invoke invokeToInline = invokeMapping.get(invoke);
            if (!invokeToInline.asNode().isAlive()) {
                if (debug.isLogEnabled(2)) {
                    debug.log(2, "%s", indent(new StringBuilder(), level).append("Skip inlining of dead invoke node ").append(invokeToInline));
                }
                return;
            }
            StructuredGraph graph = getGraph(method);
            // With a known receiver type, the callee graph is inlined behind a type guard for that
            // one type: the profile gives it probability 0.9 and 0.1 to types not recorded, and
            // maps it to the method at index 0.
            if (virtualThisType != null) {
                ResolvedJavaMethod mc[] = {
                                graph.method(),
                };
                JavaTypeProfile.ProfiledType vc[] = {
                                new JavaTypeProfile.ProfiledType(virtualThisType, 0.9),
                };
                Integer cnt[] = {
                                0,
                };
                new MultiTypeGuardInlineInfo(invokeToInline,
                                new ArrayList<>(Arrays.asList(mc)),
                                new ArrayList<>(Arrays.asList(vc)),
                                new ArrayList<>(Arrays.asList(cnt)),
                                0.1,
                                true,
                                SpeculationLog.NO_SPECULATION) {
                    @Override
                    protected EconomicSet<Node> doInline(int i, Invoke invoke2, String reason) {
                        // Inlines the callee graph for canonicalization, then maps each of its
                        // invokes to the copy now in the caller.
                        return InliningUtil.inlineForCanonicalization(invoke2, graph, false, methodAt(i), copies -> {
                            for (Invoke newInvoke : graph.getInvokes()) {
                                invokeMapping.put(newInvoke, (Invoke) copies.get(newInvoke.asNode()));
                            }
                        }, reason, "PartialEscapeSelectiveInliningPhase");
                    }
                }.inline(providers, "Required by partial escape analysis.");
            } else {
                UnmodifiableEconomicMap<jdk.graal.compiler.graph.Node, Node> copies = InliningUtil.inline(invokeToInline, graph, true, method, "Required by partial escape analysis.",
                                "PartialEscapeSelectiveInliningPhase");
                // Every invoke of the callee graph is mapped to its inlined copy, so the children
                // can find their invokes in the caller.
                for (Invoke newInvoke : graph.getInvokes()) {
                    invokeMapping.put(newInvoke, (Invoke) copies.get(newInvoke.asNode()));
                }
            }
            debug.dump(VERBOSE_LOG_LEVEL, invokeToInline.asNode().graph(), "InliningRequest.inline after inlining %s", method);
            // Children run only after the parent is inlined, because their invokes exist in the
            // caller only from then on.
            for (InliningRequest child : children) {
                child.execute(level + 1, invokeMapping, providers);
            }
        }
    }

    /**
     * State shared by every PhaseContext of one run: the special types, the mapping from duplicate
     * invokes to original ones, the pending requests and the node limit.
     */
    static final class InliningState {
        final List<? extends ResolvedJavaType> types;

        /**
         * Pending inlining requests by invoke, together with the total size of all requests.
         */
        static final class InliningRequestsMap {
            private final IdentityHashMap<Invoke, InliningRequest> requestsByInvoke = new IdentityHashMap<>();
            /**
             * Counters used only to build getStatistics.
             */
            private int addedCount = 0;
            private int removedCount = 0;
            /**
             * Starts at the graph's initial value-node count, then rises and falls with the size
             * of each request added or removed.
             */
            private int totalSize;

            InliningRequestsMap(int totalSize) {
                this.totalSize = totalSize;
            }

            InliningRequest remove(Invoke invoke) {
                InliningRequest value = requestsByInvoke.remove(invoke);
                // Asserts that the invoke has a request.
                assert value != null;
                totalSize -= value.size;
                removedCount += 1;
                return value;
            }

            InliningRequest add(Invoke invoke, InliningRequest value) {
                assert invoke != null && value != null;
                InliningRequest returnValue = requestsByInvoke.put(invoke, value);
                // Asserts that no request existed for the invoke, so with assertions on the return
                // value is always null.
                assert returnValue == null;
                totalSize += value.size;
                addedCount += 1;
                return returnValue;
            }

            Optional<InliningRequest> find(Invoke invoke) {
                return Optional.ofNullable(requestsByInvoke.get(invoke));
            }

            int getTotalSize() {
                return totalSize;
            }

            Collection<InliningRequest> getRequests() {
                return Collections.unmodifiableCollection(requestsByInvoke.values());
            }

            String getStatistics() {
                // For example, 8 added and 2 removed gives ratio 0.25; with nothing added, float
                // 0/0 prints NaN.
                return String.format("InliningRequestsMap Statistics: added %d, removed %d, ratio %.2f", addedCount, removedCount, (float) removedCount / (float) addedCount);
            }
        }

        final IdentityHashMap<Invoke, Invoke> originalInvokes = new IdentityHashMap<>();
        final InliningRequestsMap requests;
        final int maxNodes;

        InliningState(List<? extends ResolvedJavaType> types, int totalSize, int maxNodes) {
            this.types = types;
            this.requests = new InliningRequestsMap(totalSize);
            this.maxNodes = maxNodes;
        }
    }

    /**
     * Virtual state at one return of a callee: the returned value and one slot for each parameter.
     */
    static final class ReturnState {
        public VirtualState returnValue;
        public final VirtualState[] paramStates;

        ReturnState(int nParams) {
            this.paramStates = new VirtualState[nParams];
        }
    }

    /**
     * One context for each nested analysis level. A child context reuses its parent's
     * canonicalizer and InliningState and has a depth one greater. The root context has no tool or
     * call target.
     */
    static final class PhaseContext {
        final PhaseContext parent;
        final int depth;
        final VirtualizerTool tool;
        final SubstrateMethodCallTargetNode callTarget;
        final CanonicalizerPhase canonicalizer;
        private final InliningState inliningState;
        /**
         * Consumers waiting on a virtual object, keyed by its object id; several consumers may
         * gather under one id.
         */
        final Map<Integer, List<IntConsumer>> pendingConsumers = new HashMap<>();

        PhaseContext(PhaseContext parent, VirtualizerTool tool, SubstrateMethodCallTargetNode callTarget) {
            this.parent = parent;
            this.canonicalizer = parent.canonicalizer;
            this.inliningState = parent.inliningState;
            this.depth = parent.depth + 1;
            this.tool = tool;
            this.callTarget = callTarget;
        }

        PhaseContext(CanonicalizerPhase canonicalizer, InliningState inliningState) {
            this.parent = null;
            this.depth = 0;
            this.tool = null;
            this.callTarget = null;
            this.canonicalizer = canonicalizer;
            this.inliningState = inliningState;
        }

        boolean isRoot() {
            return callTarget == null;
        }

        InliningState getInliningState() {
            return inliningState;
        }

        void addConsumer(VirtualObjectNode key, IntConsumer consumer) {
            pendingConsumers.computeIfAbsent(key.getObjectId(), k -> new ArrayList<>()).add(consumer);
        }
    }

    public PartialEscapeSelectiveInliningPhase(CanonicalizerPhase canonicalizer, OptionValues options) {
        super(true, canonicalizer, options);
    }

    /**
     * Providers that also carry the {@link PhaseContext} for the effects closure.
     */
    static final class ContextProviders extends CoreProvidersDelegate {
        /**
         * Lets createEffectsClosure reach the context. run must go through ContextProviders, or
         * the cast there fails.
         */
        final PhaseContext context;

        ContextProviders(CoreProviders providers, PhaseContext context) {
            super(providers);
            this.context = context;
        }
    }

    /**
     * Duplicates the graph, merges its returns into one when it is a callee, and runs partial escape
     * analysis on the copy.
     */
    PhaseContext duplicateAndRun(StructuredGraph graph, CoreProviders providers, PhaseContext parentContext) {
        // The duplicate keeps the graph's options, name and method but does not record inlined
        // methods; its guards stage is copied below.
        StructuredGraph copy = new StructuredGraph.Builder(graph.getOptions(), DebugContext.forCurrentThread()).name(graph.name).method(graph.method()).recordInlinedMethods(false).build();
        copy.setGuardsStage(graph.getGuardsStage());
        EconomicMap<Node, Node> dups = EconomicMap.create(Equivalence.IDENTITY);
        // Mapping the start node to the duplicate's existing start stops addDuplicates from
        // creating a second start node.
        dups.put(graph.start(), copy.start());
        UnmodifiableEconomicMap<jdk.graal.compiler.graph.Node, Node> duplicates;
        try (InliningLog.UpdateScope ignored = copy.getInliningLog().openDefaultUpdateScope()) {
            duplicates = copy.addDuplicates(graph.getNodes(), graph, graph.getNodeCount(), dups);
        }
        // Records, for each invoke, its duplicate together with the original, so requests made on
        // the duplicate can be mapped back.
        for (Invoke invoke : graph.getInvokes()) {
            Invoke copiedInvoke = (Invoke) duplicates.get(invoke.asNode());
            parentContext.inliningState.originalInvokes.put(copiedInvoke, invoke);
        }
        // A callee graph gets a single return
        if (parentContext.callTarget != null) {
            List<ReturnNode> returnNodes = new ArrayList<>();
            copy.getNodes(ReturnNode.TYPE).forEach(returnNodes::add);
            // A callee with zero or one return is left as is. Otherwise, for example three
            // returns, the returns feed one MergeNode that flows into a single new ReturnNode.
            if (returnNodes.size() > 1) {
                MergeNode merge = copy.add(new MergeNode());
                ValueNode returnValue = InliningUtil.mergeReturns(merge, returnNodes);
                ReturnNode newReturn = copy.add(new ReturnNode(returnValue));
                // mergeReturns gives null for a callee with no return value, so the frame state
                // then carries no value.
                FrameState stateAfter = copy.add(returnValue != null ? new FrameState(-3, returnValue) : new FrameState(-3));
                merge.setStateAfter(stateAfter);
                copy.addAfterFixed(merge, newReturn);
            }
        }
        PhaseContext context = parentContext;
        // The analysis runs only on the duplicate and leaves the original graph untouched; its
        // requests collect in the shared InliningState.
        super.run(copy, new ContextProviders(providers, context));
        return parentContext;
    }

    @Override
    protected void run(StructuredGraph graph, CoreProviders providers) {
        DebugContext debug = DebugContext.forCurrentThread();
        // Estimate graph size by number of value nodes
        int initialCount = graph.getNodes().filter(ValueNode.class).count();
        // Example: a graph with 40,000 value nodes and the default limit of 35,000 returns here
        // without any analysis.
        final int maxCount = Options.MaxValueNodesPartialEscapeSelectiveInlining.getValue(graph.getOptions());
        if (initialCount >= maxCount) {
            if (debug.isLogEnabled()) {
                debug.log(2, "Skipping PartialEscapeSelectiveInliningPhase for %s: method already too large", formatMethod(graph.method()));
            }
            return;
        }
        if (debug.isLogEnabled()) {
            debug.log(2, "Performing PartialEscapeSelectiveInliningPhase for %s {{{", formatMethod(graph.method()));
        }
        HostedMetaAccess metaAccess = (HostedMetaAccess) providers.getMetaAccess();
        // The initial value-node count is the requests map's starting total, and the option value
        // is the node limit.
        InliningState inliningState = new InliningState(metaAccess.optionalLookupJavaTypes(Arrays.asList(SPECIAL_TYPES)), initialCount, maxCount);
        PhaseContext root = new PhaseContext(canonicalizer, inliningState);
        root = duplicateAndRun(graph, providers, root);
        debug.log(2, "}}}");

        // Map the requests recorded on the copy back to the invokes of the original graph
        IdentityHashMap<Invoke, Invoke> invokeMapping = root.inliningState.originalInvokes;
        Collection<InliningRequest> oldRequests = root.inliningState.requests.getRequests();
        IdentityHashMap<Invoke, Invoke> invokesToInline = new IdentityHashMap<>();
        for (InliningRequest oldParent : oldRequests) {
            // Only top-level requests are rewritten here; invokesToInline maps each original
            // invoke to itself, and execute later adds entries for inlined copies.
            oldParent.invoke = invokeMapping.get(oldParent.invoke);
            invokesToInline.put(oldParent.invoke, oldParent.invoke);
        }
        // Requests whose invoke does not belong to this graph are left out of execution and of the
        // registry entry.
        List<InliningRequest> requestsToApply = oldRequests.stream().filter(a -> a.invoke.asNode().graph() == graph).collect(Collectors.toList());
        if (debug.isLogEnabled() && !requestsToApply.isEmpty()) {
            try (Indent ignored = debug.logAndIndent(1, "PartialEscapeSelectiveInliningPhase results for %s: {{{", formatMethod(graph.method()))) {
                debug.log(1, "-- %s", root.inliningState.requests.getStatistics());
                String string = requestsToApply.stream().collect(StringBuilder::new, (sb, request) -> request.appendTree(sb), StringBuilder::append).toString();
                // Removes the trailing newline added by appendTree.
                debug.log(1, string.substring(0, string.length() - 1));
            }
            debug.log(1, "}}}");
        }
        // Results are stored only when the registry is installed as an image singleton, and an
        // empty list is stored too.
        if (ImageSingletons.contains(InliningResultsRegistry.class)) {
            ImageSingletons.lookup(InliningResultsRegistry.class).put(graph.method(), requestsToApply);
        }
        for (InliningRequest request : requestsToApply) {
            request.execute(0, invokesToInline, providers);
        }
        // Canonicalizes only when at least one request tree was executed.
        if (!requestsToApply.isEmpty()) {
            canonicalizer.apply(graph, providers);
        }
    }

    @Override
    protected EffectsPhase.Closure<?> createEffectsClosure(CoreProviders context, StructuredGraph.ScheduleResult schedule, ControlFlowGraph cfg) {
        // Relies on the providers being the ContextProviders passed in duplicateAndRun.
        return new SelectiveInliningClosure(schedule, context, ((ContextProviders) context).context);
    }

    /**
     * Returns the graph of the given {@link HostedMethod}.
     */
    static StructuredGraph getGraph(HostedMethod m) {
        return m.compilationInfo.getGraph();
    }

    /**
     * Retrieves the name of the stamp to be used in logging
     */
    static String typeName(ValueNode node) {
        if (node == null) {
            return "null";
        }
        return stampTypeName(node.stamp(NodeView.DEFAULT));
    }

    static String describeNode(ValueNode node) {
        // Adds the hash code in hex, for example Point@1b6d3586.
        return typeName(node) + String.format("@%x", node.hashCode());
    }

    static String stampTypeName(Stamp stamp) {
        ResolvedJavaType type = StampTool.typeOrNull(stamp);
        if (type == null) {
            // A stamp with no Java type is shown as Object.
            return "Object";
        }
        return type.getUnqualifiedName();
    }

    static String formatMethod(ResolvedJavaMethod method) {
        if (method == null) {
            return "??Invalid!";
        }
        // Static methods use a colon and instance methods a dot, for example Math:max(int, int) as
        // against String.length(); a null method prints ??Invalid!.
        return method.format("%h" + (method.isStatic() ? ":" : ".") + "%n(%p)");
    }

    /**
     * Appends {@code depth} repeat of two spaces to the builder and returns it.
     */
    private static StringBuilder indent(StringBuilder sb, int depth) {
        for (int i = 0; i < depth; i++) {
            sb.append(' ').append(' ');
        }
        return sb;
    }

    /**
     * Inlining results from run, by root method. lookup gives an empty Optional for a null method
     * or a method with no stored result, and a later put for the same method replaces the earlier
     * list.
     */
    public static final class InliningResultsRegistry {
        private final ConcurrentHashMap<ResolvedJavaMethod, List<InliningRequest>> resultsByMethod = new ConcurrentHashMap<>();

        public Optional<List<InliningRequest>> lookup(ResolvedJavaMethod method) {
            return Optional.ofNullable(method == null ? null : resultsByMethod.get(method));
        }

        void put(ResolvedJavaMethod method, List<InliningRequest> inliningResult) {
            resultsByMethod.put(method, inliningResult);
        }

        public int size() {
            return resultsByMethod.size();
        }
    }
}
