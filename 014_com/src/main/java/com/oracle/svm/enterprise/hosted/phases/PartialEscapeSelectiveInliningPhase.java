/*
 * Runs partial escape analysis on a duplicate of a method's graph rather than on the graph itself,
 * only to collect the invokes whose inlining the analysis asks for, and then inlines just those
 * into the original graph. run skips graphs already at the node limit, builds one InliningState
 * that every nested VirtualizationContext shares, and calls duplicateGraph, which copies the
 * graph, records which copied invoke came from which original, and runs the inherited analysis
 * with a ContextProviders so createEffectsClosure can reach the context. Afterwards the collected
 * requests are remapped to original invokes, filtered to this graph, optionally registered, and
 * executed as trees: each request inlines its graph, then its children.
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
 * A partial escape phase that runs escape analysis on a copy of the graph to collect invokes whose
 * inlining is required by partial escape analysis, and then inlines those invokes into the
 * original graph.
 *
 * @see PartialEscapePhase
 */
public final class PartialEscapeSelectiveInliningPhase extends PartialEscapePhase {

    /**
     * The limit is read from each graph's own options; it both gates run and becomes
     * InliningState.nodeLimit.
     */
    public static class PhaseOptions {
        /** Graphs with at least this many value nodes are skipped. */
        public static final OptionKey<Integer> INLINING_NODE_LIMIT = new OptionKey<>(35000);
    }

    /**
     * Resolved in run through the hosted meta access and kept as InliningState.types; the entry
     * for StringBuilder names its superclass rather than StringBuilder itself.
     */
    private static final Class<?>[] VALUE_TYPES = new Class<?>[]{
        String.class, StringBuilder.class.getSuperclass(), BigInteger.class, BigDecimal.class, Throwable.class
    };

    static final int SMALL_INVOKE_LIMIT = 3;

    static final int MAX_NODE_COUNT = 165;

    /**
     * Yields the alias only when it is a virtual object, so null means the value is not
     * virtualized at this point.
     */
    static VirtualObjectNode getVirtualObject(ValueNode node, VirtualizerTool tool) {
        var entry = tool.getAlias(node);
        return entry instanceof VirtualObjectNode v ? v : null;
    }

    /**
     * A virtual object together with a snapshot of its entries.
     */
    static class VirtualState {
        /**
         * Null only in the two sentinel instances below; states built by fromVirtualObject always
         * carry an object.
         */
        final VirtualObjectNode virtualObject;
        final ValueNode[] entries;

        /**
         * Leaves both fields null; used only for the sentinels, which are told apart by reference
         * and by their toString.
         */
        VirtualState() {
            this.virtualObject = null;
            this.entries = null;
        }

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

        /**
         * Both arguments must be non-null, as asserted.
         */
        private VirtualState(VirtualObjectNode virtualObject, ValueNode[] entries) {
            assert virtualObject != null && entries != null;
            this.virtualObject = virtualObject;
            this.entries = entries;
        }

        /**
         * Returns null when the node has no virtual alias, since fromVirtualObject passes null
         * through.
         */
        static VirtualState fromNode(ValueNode node, VirtualizerTool tool) {
            return fromVirtualObject(getVirtualObject(node, tool), tool);
        }

        /**
         * Copies each entry as the tool currently sees it, so later updates in the tool do not
         * show up in the snapshot; an object with entryCount 3 gets a new array holding entries 0,
         * 1 and 2.
         */
        static VirtualState fromVirtualObject(VirtualObjectNode virtualObject, VirtualizerTool tool) {
            if (virtualObject == null) {
                return null;
            }
            var entries = new ValueNode[virtualObject.entryCount()];
            for (var i = 0; i < entries.length; i++) {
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
     * A request to inline a method at an invoke, together with the requests that are executed
     * after it.
     */
    public static final class InliningRequest {
        /**
         * The invoke to inline. Before execution it is remapped to the corresponding invoke of the
         * original graph.
         */
        Invoke invoke;

        /**
         * The debug context of the thread that created the request.
         */
        final DebugContext debug;

        /**
         * The method being inlined.
         */
        final HostedMethod method;

        /**
         * The graph that is inlined at the invoke.
         */
        final StructuredGraph graph;

        /**
         * If not null, the invoke is inlined behind a type guard for this receiver type.
         */
        final ResolvedJavaType virtualThisType;

        /**
         * Virtual states recorded at the return nodes.
         */
        final IdentityHashMap<ReturnNode, ReturnStates> returnStates = new IdentityHashMap<>();

        /**
         * The size this request adds to the total of the requests map.
         */
        final int size;

        /**
         * Requests executed after this one.
         */
        final List<InliningRequest> children = new ArrayList<>();

        /**
         * Virtual objects passed in through parameters.
         */
        final IdentityHashMap<ParameterNode, VirtualObjectNode> parameterObjects = new IdentityHashMap<>();

        /**
         * The state of the returned virtual object, if any.
         */
        VirtualState returnState;

        /**
         * Extra units on top of {@link #size}.
         */
        int extraUnits;

        /**
         * Captures the creating thread's debug context so that reject and execute later log to
         * that same context.
         */
        InliningRequest(Invoke invoke, HostedMethod method, StructuredGraph graph, ResolvedJavaType type, int size) {
            this.invoke = invoke;
            this.debug = DebugContext.forCurrentThread();
            this.method = method;
            this.graph = graph;

            this.virtualThisType = type;
            this.size = size;
        }

        /** Remove self and all pending children from the map. */
        void reject(InliningState.InliningRequestsMap requests) {
            // Children are rejected first, so the whole subtree leaves the map; each remove
            // asserts that the invoke is present, so every child must have been added before it is
            // rejected.
            for (InliningRequest child : children) {
                child.reject(requests);
            }
            debug.log(2, "        (Reject request %s)", this);
            // Removing also subtracts this request's size from the map's running total.
            requests.remove(invoke);
        }

        /**
         * True when the request carries no extra units, no virtual parameters and no returned
         * virtual object.
         */
        boolean isEmpty() {
            return extraUnits == 0 && parameterObjects.isEmpty() && returnState == null;
        }

        @Override
        public String toString() {
            // Parameters are sorted by index so the text is stable despite IdentityHashMap's
            // arbitrary order, for example "#0 Foo, #2 String".
            String nodes = parameterObjects.keySet().stream()
                            .sorted(Comparator.comparingInt(AbstractLocalNode::index))
                            .map(n -> String.format("#%d %s", n.index(), describeNode(n)))
                            .collect(Collectors.joining(", "));
            String ret = "";
            if (returnState != null) {
                ret = String.format("ret %s, ", describeNode(returnState.virtualObject));
            }
            String at = "";
            // The invoke's position is printed only at log level 3 and above.
            if (debug.isLogEnabled(3)) {
                at = String.format("@ %s, ", invoke);
            }
            String extra = "";
            if (extraUnits > 0) {
                extra = ", +" + extraUnits + "u";
            }
            String thisType = "";
            if (virtualThisType != null) {
                thisType = ", virtualThisType(" + virtualThisType.getUnqualifiedName() + ")";
            }
            // For example, a request with a virtual return of type Foo, one virtual parameter and
            // two extra units prints as "InliningRequest(A.m(int) ==> B.n(), ret Foo, {#0 Foo},
            // +2u)".
            return String.format("InliningRequest(%s ==> %s, %s%s{%s}%s%s)", describeMethod(method), describeMethod(invoke.asNode().graph().method()), at, ret, nodes, extra, thisType);
        }

        /**
         * Read-only view; children are added through the field itself.
         */
        public List<InliningRequest> getChildren() {
            return Collections.unmodifiableList(children);
        }

        void visit(BiConsumer<InliningRequest, Integer> consumer) {
            visitAtDepth(consumer, 0);
        }

        /**
         * Pre-order walk: a request is passed to the consumer before its children, at a depth one
         * greater than its parent's.
         */
        void visitAtDepth(BiConsumer<InliningRequest, Integer> consumer, int depth) {
            consumer.accept(this, depth);
            for (InliningRequest child : children) {
                child.visitAtDepth(consumer, depth + 1);
            }
        }

        StringBuilder appendTree(StringBuilder builder) {
            // Writes one line per request, indented two spaces per depth and ending in a newline,
            // including after the last line.
            visit((req, d) -> appendIndent(builder, d).append(req).append('\n'));
            return builder;
        }

        /**
         * Inlines this request's invoke and then executes the children.
         *
         * @param depth Indentation level for debugging
         * @param invokeMapping Maps request invokes to the invokes of the graph being inlined into
         * @param providers Providers used for inlining
         */
        void execute(int depth, IdentityHashMap<Invoke, Invoke> invokeMapping, CoreProviders providers) {
            if (debug.isLogEnabled(2)) {
                debug.log(2, "%s", appendIndent(new StringBuilder(), depth).append("Execute ").append(this));
            }

            // The mapping must hold this request's invoke: run maps top-level invokes to
            // themselves, and a parent's inlining maps its callee's invokes to their copies.
            Invoke target = invokeMapping.get(invoke);
            // Earlier inlining or canonicalization may already have removed the invoke; returning
            // here also skips every child, since their invokes were never copied.
            if (!target.asNode().isAlive()) {
                if (debug.isLogEnabled(2)) {
                    debug.log(2, "%s", appendIndent(new StringBuilder(), depth).append("Skip inlining of dead invoke node ").append(target));
                }
                return;
            }

            StructuredGraph graph = this.graph;
            /*
             * With a known receiver type the graph is inlined behind a type guard, otherwise it is
             * inlined directly. In both cases the invokes of the inlined graph are mapped to their
             * copies so that the children can find them.
             */
            if (this.virtualThisType != null) {
                // One concrete method, one profiled type for the receiver, and index 0 linking
                // that type to the method.
                ResolvedJavaMethod[] methods = new ResolvedJavaMethod[]{graph.method()};
                JavaTypeProfile.ProfiledType[] types = new JavaTypeProfile.ProfiledType[]{new JavaTypeProfile.ProfiledType(this.virtualThisType, .9)};
                Integer[] integers = new Integer[]{0};
                MultiTypeGuardInlineInfo inline = new MultiTypeGuardInlineInfo(target, new ArrayList<>(Arrays.asList(methods)), new ArrayList<>(Arrays.asList(types)),
                                new ArrayList<>(Arrays.asList(integers)), 0.1, true, SpeculationLog.NO_SPECULATION) {
                    @Override
                    protected EconomicSet<Node> doInline(int index, Invoke invoke, String reason) {
                        // doInline is overridden so that, while the callee is copied in, each
                        // callee invoke is mapped to its duplicate, which the children then look
                        // up.
                        return InliningUtil.inlineForCanonicalization(invoke, graph, false, methodAt(index), duplicates -> {
                            for (Invoke in : graph.getInvokes()) {
                                invokeMapping.put(in, (Invoke) duplicates.get(in.asNode()));
                            }
                        }, reason, "PartialEscapeSelectiveInliningPhase");
                    }
                };
                inline.inline(providers, "Required by partial escape analysis.");
            } else {
                // The returned map goes from callee nodes to their copies in the caller, so each
                // callee invoke is recorded against the copy its child request must inline into.
                UnmodifiableEconomicMap<Node, Node> map = InliningUtil.inline(target, graph, true, method, "Required by partial escape analysis.", "PartialEscapeSelectiveInliningPhase");
                for (Invoke in : graph.getInvokes()) {
                    invokeMapping.put(in, (Invoke) map.get(in.asNode()));
                }
            }

            // Dumps the caller graph at level 3 after each inlining step.
            debug.dump(3, target.asNode().graph(), "InliningRequest.inline after inlining %s", method);

            // Children run only after this inlining, because their invokes exist in the caller
            // only from then on.
            for (InliningRequest child : children) {
                child.execute(depth + 1, invokeMapping, providers);
            }
        }

    }

    /**
     * The state shared by one run of the phase.
     */
    static final class InliningState {
        final List<? extends ResolvedJavaType> types;

        /**
         * Pending inlining requests keyed by invoke, with their total size and add/remove counts.
         */
        final static class InliningRequestsMap {
            /**
             * Keyed by identity, so two equal but distinct invokes keep separate entries; add
             * asserts that no request is already present.
             */
            private final IdentityHashMap<Invoke, InliningRequest> requestsByInvoke = new IdentityHashMap<>();
            private int addedCount = 0;
            private int removedCount = 0;

            /**
             * Starts at the graph's value-node count and then moves with every add and remove.
             */
            private int totalSize;

            InliningRequestsMap(int totalSize) {
                this.totalSize = totalSize;
            }

            /**
             * For example, a total of 100 drops to 80 when a request of size 20 is removed.
             */
            InliningRequest remove(Invoke invoke) {
                InliningRequest request = requestsByInvoke.remove(invoke);
                assert request != null;
                this.totalSize -= request.size;
                this.removedCount++;

                return request;
            }

            /**
             * The previous value is asserted to be null, so this returns null whenever assertions
             * hold.
             */
            InliningRequest add(Invoke invoke, InliningRequest request) {
                assert invoke != null && request != null;
                var old = requestsByInvoke.put(invoke, request);
                assert old == null;
                this.totalSize += request.size;
                this.addedCount++;
                return old;
            }

            Optional<InliningRequest> get(Invoke invoke) {
                return Optional.ofNullable(requestsByInvoke.get(invoke));
            }

            int getTotalSize() {
                return totalSize;
            }

            Collection<InliningRequest> getRequests() {
                return Collections.unmodifiableCollection(requestsByInvoke.values());
            }

            String getStatistics() {
                // For example, 10 added and 4 removed prints ratio 0.40; with nothing added the
                // float division 0/0 prints NaN.
                return String.format("InliningRequestsMap Statistics: added %d, removed %d, ratio %.2f", addedCount, removedCount, (float) removedCount / (float) addedCount);
            }
        }

        /**
         * Maps the invokes of the duplicated graph to the invokes of the original graph.
         */
        final IdentityHashMap<Invoke, Invoke> invokeMapping = new IdentityHashMap<>();

        /**
         * Requests collected during escape analysis.
         */
        final InliningRequestsMap requests;

        /**
         * Node count limit from {@link PhaseOptions#INLINING_NODE_LIMIT}.
         */
        final int nodeLimit;

        /**
         * The starting total seeds the requests map.
         */
        InliningState(List<? extends ResolvedJavaType> types, int totalSize, int nodeLimit) {
            this.types = types;
            this.requests = new InliningRequestsMap(totalSize);
            this.nodeLimit = nodeLimit;
        }
    }

    /**
     * Virtual states recorded at a return node.
     */
    static final class ReturnStates {
        public VirtualState result;
        public final VirtualState[] states;

        ReturnStates(int size) {
            this.states = new VirtualState[size];
        }
    }

    /**
     * Contexts form a chain, one per duplicated graph; a child copies its parent's canonicalizer
     * and inlining state, so every level writes to the same requests and invoke mapping.
     */
    static final class VirtualizationContext {
        /** The enclosing context, or null for the root. */
        final VirtualizationContext parent;

        /** Nesting level, where 0 is the root. */
        final int depth;

        final VirtualizerTool tool;

        /** The call target being inlined, or null for the root. */
        final SubstrateMethodCallTargetNode target;

        final CanonicalizerPhase canonicalizer;

        private final InliningState inliningState;

        /**
         * Consumers registered per virtual object id.
         */
        final Map<Integer, List<IntConsumer>> consumersByObjectId = new HashMap<>();

        /**
         * The parent must be non-null, since its fields are read here.
         */
        VirtualizationContext(VirtualizationContext parent, VirtualizerTool tool, SubstrateMethodCallTargetNode target) {
            this.parent = parent;
            this.canonicalizer = parent.canonicalizer;
            this.inliningState = parent.inliningState;
            this.depth = parent.depth + 1;
            this.tool = tool;
            this.target = target;
        }

        /**
         * Creates the root context.
         */
        VirtualizationContext(CanonicalizerPhase canonicalizer, InliningState inliningState) {
            this.parent = null;
            this.depth = 0;
            this.tool = null;
            this.target = null;

            this.canonicalizer = canonicalizer;
            this.inliningState = inliningState;
        }

        /**
         * Returns true if this context has no call target.
         */
        boolean isRoot() {
            // Root status depends only on target, so a child context built with a null target also
            // counts as root.
            return target == null;
        }

        InliningState getInliningState() {
            return inliningState;
        }

        void addConsumer(VirtualObjectNode object, IntConsumer consumer) {
            // The list for an object id is created on first use, and adding the same consumer
            // twice keeps both copies.
            consumersByObjectId.computeIfAbsent(object.getObjectId(), u -> new ArrayList<>())
                            .add(consumer);
        }
    }

    public PartialEscapeSelectiveInliningPhase(CanonicalizerPhase canonicalizer, OptionValues options) {
        super(true, canonicalizer, options);
    }

    /**
     * Carries the context through the inherited run so that createEffectsClosure can recover it by
     * a cast.
     */
    static final class ContextProviders extends CoreProvidersDelegate {
        final VirtualizationContext context;

        ContextProviders(CoreProviders providers, VirtualizationContext context) {
            super(providers);
            this.context = context;
        }
    }

    VirtualizationContext duplicateGraph(StructuredGraph graph, CoreProviders providers, VirtualizationContext parent) {
        // The copy keeps the name, method and options but does not record inlined methods.
        StructuredGraph target = new StructuredGraph.Builder(graph.getOptions(), DebugContext.forCurrentThread()).name(graph.name).method(graph.method()).recordInlinedMethods(false).build();
        // The guards stage is copied so the analysis sees the copy at the same stage as the
        // original.
        target.getGraphState().setGuardsStage(graph.getGuardsStage());
        EconomicMap<Node, Node> mark = EconomicMap.create(Equivalence.IDENTITY);
        // Mapping start to start beforehand makes addDuplicates reuse the copy's start node
        // instead of adding a second one.
        mark.put(graph.start(), target.start());
        UnmodifiableEconomicMap<Node, Node> duplicates;
        try (InliningLog.UpdateScope scope = InliningLog.openDefaultUpdateScope(target.getInliningLog())) {
            duplicates = target.addDuplicates(graph.getNodes(), graph, graph.getNodeCount(), mark);
        }
        // Records copy-to-original for every invoke in the shared state; run later uses this to
        // move requests back onto the original graph.
        for (Invoke u : graph.getInvokes()) {
            parent.inliningState.invokeMapping.put((Invoke) duplicates.get(u.asNode()), u);
        }
        // Only nested contexts that are inlining a call target get their returns merged into a
        // single return.
        if (parent.target != null) {
            // Merge multiple returns into a single one
            var exits = new ArrayList<ReturnNode>();
            target.getNodes(ReturnNode.TYPE).forEach(exits::add);
            if (exits.size() > 1) {
                var merge = target.add(new MergeNode());
                var result = InliningUtil.mergeReturns(merge, exits);
                var ret = target.add(new ReturnNode(result));
                // The merge gets a frame state, which carries the merged value when the callee
                // returns one.
                merge.setStateAfter(target.add(result != null ? new FrameState(-3, result) : new FrameState(-3)));
                target.addAfterFixed(merge, ret);
            }
        }
        // The escape analysis runs on the copy only; the original graph is not changed at this
        // stage.
        super.run(target, new ContextProviders(providers, parent));
        // Returns the context passed in, not a new one, so callers read its shared inlining state.
        return parent;
    }

    @Override
    protected void run(StructuredGraph graph, CoreProviders providers) {
        var debug = DebugContext.forCurrentThread();
        // Only value nodes are counted, and this count also seeds the requests map's total.
        var start = graph.getNodes().filter(ValueNode.class).count();
        var limit = PhaseOptions.INLINING_NODE_LIMIT.getValue(graph.getOptions());
        // With the default limit of 35000, a graph with exactly 35000 value nodes is already
        // skipped.
        if (start >= limit) {
            if (debug.isLogEnabled()) {
                debug.log(2, "Skipping PartialEscapeSelectiveInliningPhase for %s: method already too large", describeMethod(graph.method()));
            }
            return;
        }
        if (debug.isLogEnabled()) {
            debug.log(2, "Performing PartialEscapeSelectiveInliningPhase for %s {{{", describeMethod(graph.method()));
        }
        // The cast relies on the providers exposing the hosted meta access.
        var state = new InliningState(((HostedMetaAccess) providers.getMetaAccess()).optionalLookupJavaTypes(Arrays.asList(VALUE_TYPES)), (int) start, limit);
        var context = duplicateGraph(graph, providers, new VirtualizationContext(canonicalizer, state));
        debug.log(2, "}}}");

        var invokeMapping = context.inliningState.invokeMapping;
        var requests = context.inliningState.requests.getRequests();
        var requestMapping = new IdentityHashMap<Invoke, Invoke>();
        // Each request's invoke is moved from the copy to the original; requestMapping then maps
        // those invokes to themselves for the top-level lookup in execute.
        for (var request : requests) {
            request.invoke = invokeMapping.get(request.invoke);
            requestMapping.put(request.invoke, request.invoke);
        }

        // Only requests whose invoke lies in this graph are executed directly; the others run as
        // children of these.
        var execute = requests.stream()
                        .filter(r -> (r.invoke).asNode().graph() == graph)
                        .collect(Collectors.toList());

        if (debug.isLogEnabled() && !execute.isEmpty()) {
            try (Indent scope = debug.logAndIndent(1, "PartialEscapeSelectiveInliningPhase results for %s: {{{", describeMethod(graph.method()))) {
                debug.log(1, "-- %s", context.inliningState.requests.getStatistics());
                // The trees are joined into one string, and the substring drops the final newline.
                var s = execute.stream().collect(StringBuilder::new, (builder, r) -> r.appendTree(builder), StringBuilder::append).toString();
                debug.log(1, "%s", s.substring(0, s.length() - 1));
            }
            debug.log(1, "}}}");
        }

        // Registration happens only when a registry singleton is installed.
        if (ImageSingletons.contains(InliningRequestRegistry.class)) {
            var registry = ImageSingletons.lookup(InliningRequestRegistry.class);
            registry.register(graph.method(), execute);
        }

        // Requests run in the map's iteration order, each completing its whole subtree before the
        // next starts.
        for (var request : execute) {
            request.execute(0, requestMapping, providers);
        }
        // Canonicalization runs whenever requests exist, even if every one of them was skipped as
        // dead.
        if (!execute.isEmpty()) {
            canonicalizer.apply(graph, providers);
        }
    }

    /**
     * Creates the closure that collects inlining requests for the context carried by the
     * providers.
     */
    @Override
    protected EffectsPhase.Closure<?> createEffectsClosure(CoreProviders context, StructuredGraph.ScheduleResult forest, ControlFlowGraph graph) {
        // The cast holds because duplicateGraph always passes ContextProviders to the inherited
        // run.
        return new SelectiveInliningClosure(forest, context, ((ContextProviders) context).context);
    }

    /**
     * Gives the stamp's type name, or "Object" when the stamp has no type, and "null" for a
     * missing node.
     */
    static String describeNode(ValueNode node) {
        if (node == null) {
            return "null";
        }
        return describeStamp(node.stamp(NodeView.DEFAULT));
    }

    /**
     * The node must be non-null, since hashCode is called on it; for example "String@1a2b".
     */
    static String describeNodeWithHash(ValueNode node) {
        return describeNode(node) + String.format("@%x", node.hashCode());
    }

    static String describeStamp(Stamp stamp) {
        var type = StampTool.typeOrNull(stamp);
        return type == null ? "Object" : type.getUnqualifiedName();
    }

    /**
     * An instance method prints as "Foo.bar(int)", a static one as "Foo:bar(int)".
     */
    static String describeMethod(ResolvedJavaMethod method) {
        if (method == null) {
            return "??Invalid!";
        }
        String format = method.format("%h" + (method.isStatic() ? ":" : ".") + "%n(%p)");
        return format;
    }

    /**
     * Two spaces per level, so level 3 appends six spaces.
     */
    private static StringBuilder appendIndent(StringBuilder builder, int level) {
        for (int i = 0; i < level; ++i) {
            builder.append(' ').append(' ');
        }
        return builder;
    }

    /**
     * The inlining requests executed for each compiled method.
     */
    public static final class InliningRequestRegistry {
        /**
         * A concurrent map, so registrations from different compilations can proceed together;
         * registering the same method again replaces its list.
         */
        private final ConcurrentHashMap<ResolvedJavaMethod, List<InliningRequest>> requestsByMethod = new ConcurrentHashMap<>();

        public Optional<List<InliningRequest>> getRequests(ResolvedJavaMethod method) {
            // A null method gives an empty result directly, because ConcurrentHashMap.get would
            // throw on a null key.
            return Optional.ofNullable(method == null ? null : requestsByMethod.get(method));
        }

        void register(ResolvedJavaMethod method, List<InliningRequest> requests) {
            this.requestsByMethod.put(method, requests);
        }

        public int size() {
            return requestsByMethod.size();
        }
    }
}
