/*
 * A partial escape analysis pass that decides which invokes to inline so that allocations can stay
 * virtual, then applies those inlines to the real graph. run skips graphs that are already too
 * large, copies the graph, and runs the analysis on the copy with a root VirtualizationContext
 * passed through ContextualProviders to the effects closure. The copy's invokes are mapped back to
 * the original, so each request left in the shared InliningRequestsMap can be translated. Requests
 * on the original graph are logged, stored in the optional InliningResultRegistry and executed
 * recursively with their children. The graph is then canonicalized.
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

public final class PartialEscapeSelectiveInliningPhase extends PartialEscapePhase {

    /**
     * Log level at which toString prints the invoke and execute dumps the graph after each inline.
     */
    static final int DETAIL_LOG_LEVEL = 3;
    static final int NODE_BUDGET = 165;

    public static class PartialEscapeSelectiveInliningOptions {
        /**
         * Count of value nodes at or above which run skips a graph, and the limit stored in its
         * InliningContext; 35000 unless set otherwise.
         */
        public static final OptionKey<Integer> MAX_GRAPH_SIZE = new OptionKey<>(35000);
    }

    /**
     * Types looked up for the inlining context of each analyzed graph.
     */
    private static final Class<?>[] LEAF_TYPES = {
            String.class,
            StringBuilder.class.getSuperclass(),    // package-private type
            BigInteger.class,
            BigDecimal.class,
            Throwable.class,
    };

    /**
     * Returns null when the tool does not alias node to a virtual object, for instance once it has
     * been materialized.
     */
    static VirtualObjectNode getVirtualObject(ValueNode node, VirtualizerTool tool) {
        ValueNode alias = tool.getAlias(node);
        if (alias instanceof VirtualObjectNode) {
            return (VirtualObjectNode) alias;
        }
        return null;
    }

    /**
     * Snapshot of one virtual object and the values of its fields, taken from a VirtualizerTool at
     * one point of the analysis.
     */
    static class VirtualState {
        final VirtualObjectNode virtualObject;
        final ValueNode[] entries;

        /**
         * Used only by the two sentinels below; both fields stay null, so their toString is
         * overridden to name the sentinel instead.
         */
        VirtualState() {
            // Dummy constructor for placeholder and missingParam
            this.virtualObject = null;
            this.entries = null;
        }

        static VirtualState placeholder = new VirtualState() {
            @Override
            public String toString() {
                return "V(Placeholder)";
            }
        };

        static VirtualState missingParam = new VirtualState() {
            @Override
            public String toString() {
                return "V(MissingParam)";
            }
        };

        /**
         * Real snapshots must have both an object and an entry array.
         */
        private VirtualState(VirtualObjectNode virtualObject, ValueNode[] entries) {
            assert virtualObject != null && entries != null;
            this.virtualObject = virtualObject;
            this.entries = entries;
        }

        /**
         * Yields null when node has no virtual alias, because fromVirtualObject returns null for a
         * null object.
         */
        static VirtualState fromNode(ValueNode node, VirtualizerTool tool) {
            return fromVirtualObject(getVirtualObject(node, tool), tool);
        }

        /**
         * Reads every entry once, so the array does not follow later changes in the tool; an
         * object with entryCount 3 gives a three-element array indexed 0 to 2.
         */
        static VirtualState fromVirtualObject(VirtualObjectNode virtualObject, VirtualizerTool tool) {
            if (virtualObject == null) {
                return null;
            }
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
     * Represents a request to inline a method at an invoke, together with nested requests.
     */
    public final static class InliningRequest {

        /**
         * Taken from the thread that builds the request and used for all of its logging, including
         * later in execute.
         */
        final DebugContext debug;
        final HostedMethod method;
        /**
         * Graph that execute inlines at the invoke; with a type set, its method is the single
         * target of the type guard.
         */
        final StructuredGraph graph;
        /**
         * When non-null, execute inlines behind a receiver type check for this type instead of
         * unconditionally.
         */
        final ResolvedJavaType type;
        final IdentityHashMap<ReturnNode, ReturnInfo> returnStates = new IdentityHashMap<>();
        /**
         * Amount added to and taken from the InliningRequestsMap weight when this request is put
         * or removed.
         */
        final int size;
        /**
         * Nested requests, executed only after this request's inlining has placed their invokes in
         * the caller.
         */
        final List<InliningRequest> children = new ArrayList<>();
        /**
         * Keyed by node identity; any entry makes the request non-trivial and is printed in index
         * order.
         */
        final IdentityHashMap<ParameterNode, VirtualObjectNode> parameterAliases = new IdentityHashMap<>();

        /**
         * Not final because run rewrites it from the copy's invoke to the matching invoke of the
         * analyzed graph.
         */
        Invoke invoke;
        VirtualState returnValue;
        int extraUnits;

        InliningRequest(Invoke invoke, HostedMethod method,
                        StructuredGraph graph, ResolvedJavaType type, int size) {
            this.invoke = invoke;
            this.debug = DebugContext.forCurrentThread();
            this.method = method;
            this.graph = graph;
            this.type = type;
            this.size = size;
        }

        /**
         * Removes the whole subtree, children first; remove asserts each invoke is present, so
         * every request in the subtree must have been put.
         */
        void reject(InliningContext.InliningRequestsMap requests) {
            for (InliningRequest child : children) {
                child.reject(requests);
            }
            debug.log(2, "        (Reject request %s)", this);
            requests.remove(invoke);
        }

        /**
         * A request carrying no extra units, no aliased parameters and no virtual return value is
         * trivial.
         */
        boolean isTrivial() {
            return (extraUnits == 0) && parameterAliases.isEmpty() && (returnValue == null);
        }

        @Override
        public String toString() {
            // Gives text such as "InliningRequest(A.m(int) ==> B:n(), ret Foo, {#0 Bar}, +3u,
            // virtualThisType(Baz))"; the invoke part appears only at the detail log level.
            String parameters = parameterAliases.keySet().stream()
                    .sorted(Comparator.comparingInt(AbstractLocalNode::index))
                    .map(keys -> String.format("#%d %s", keys.index(), describeType(keys)))
                    .collect(Collectors.joining(", "));

            String returnText = "";
            if (returnValue != null) {
                returnText = String.format("ret %s, ", describeType(returnValue.virtualObject));
            }

            String invokeText = "";
            if (debug.isLogEnabled(DETAIL_LOG_LEVEL)) {
                invokeText = String.format("@ %s, ", invoke);
            }

            String extraText = "";
            if (extraUnits > 0) {
                extraText = ", +" + extraUnits + "u";
            }

            String typeText = "";
            if (type != null) {
                typeText = ", virtualThisType(" + type.getUnqualifiedName() + ")";
            }

            return String.format("InliningRequest(%s ==> %s, %s%s{%s}%s%s)",
                            describeMethod(method),
                            describeMethod(invoke.asNode().graph().method()),
                            invokeText, returnText, parameters, extraText, typeText);
        }

        /**
         * Read-only view; children are added through the field directly.
         */
        public List<InliningRequest> getChildren() {
            return Collections.unmodifiableList(children);
        }

        /**
         * Pre-order walk; this request is visited at depth 0, its children at 1, theirs at 2.
         */
        void forEach2(BiConsumer<InliningRequest, Integer> consumer) {
            forEachAtDepth(consumer, 0);
        }

        void forEachAtDepth(BiConsumer<InliningRequest, Integer> consumer, int depth) {
            consumer.accept(this, depth);
            for (InliningRequest child : children) {
                child.forEachAtDepth(consumer, depth + 1);
            }
        }

        /**
         * One line per request, two spaces of indent per depth, each ending in a newline that run
         * strips from the last line.
         */
        StringBuilder appendTo(StringBuilder builder) {
            forEach2((req, depth) -> indent(builder, depth).append(req).append('\n'));
            return builder;
        }

        /**
         * Inlining copies nodes, so the invoke is looked up in invokeMap to find the node that now
         * stands for it in the caller; entries added here let the children find theirs.
         */
        void execute(int depth, IdentityHashMap<Invoke, Invoke> invokeMap, CoreProviders providers) {
            if (debug.isLogEnabled(2)) {
                debug.log(2, "%s", indent(new StringBuilder(), depth).append("Execute ").append(this));
            }

            Invoke r = invokeMap.get(invoke);
            // The node may already have been deleted from its graph, in which case this request
            // and its children are skipped.
            if (!r.asNode().isAlive()) {
                if (debug.isLogEnabled(2)) {
                    debug.log(2, "%s", indent(new StringBuilder(), depth)
                                    .append("Skip inlining of dead invoke node ").append(r));
                }
                return;
            }

            StructuredGraph graph = this.graph;
            // One profiled type at probability 0.9 mapped to method index 0, with 0.1 for
            // unrecorded types, so the body is inlined behind a check on the receiver type.
            if (type != null) {
                ResolvedJavaMethod[] methods = {graph.method()};
                JavaTypeProfile.ProfiledType[] types = {new JavaTypeProfile.ProfiledType(type, 0.9)};
                Integer[] integers = {0};
                // Assume a default probability of 0.1
                (new MultiTypeGuardInlineInfo(r,
                                new ArrayList<>(Arrays.asList(methods)),
                                new ArrayList<>(Arrays.asList(types)),
                                new ArrayList<>(Arrays.asList(integers)),
                                0.1, true, SpeculationLog.NO_SPECULATION) {

                    // Inlines this request's own graph rather than a fresh parse, and maps each of
                    // its invokes to the copy made in the caller.
                    protected EconomicSet<Node> doInline(int index, Invoke invoke, String reason) {
                        return InliningUtil.inlineForCanonicalization(invoke, graph, false, methodAt(index), duplicateInvokesIds -> {
                            for (Invoke iv : graph.getInvokes()) {
                                invokeMap.put(iv, (Invoke) duplicateInvokesIds.get(iv.asNode()));
                            }
                        }, reason, "PartialEscapeSelectiveInliningPhase");
                    }
                }).inline(providers, "Required by partial escape analysis.");
            } else {
                // Unguarded case: inlines the graph directly and fills invokeMap from the returned
                // duplicates in the same way.
                UnmodifiableEconomicMap<Node, Node> duplicates = InliningUtil.inline(r, graph,
                                true, method, "Required by partial escape analysis.", "PartialEscapeSelectiveInliningPhase");
                for (Invoke iv : graph.getInvokes()) {
                    invokeMap.put(iv, (Invoke) duplicates.get(iv.asNode()));
                }
            }
            debug.dump(DETAIL_LOG_LEVEL, r.asNode().graph(), "InliningRequest.inline after inlining %s", method);
            // Children go after the parent so the map already holds the caller copies of their
            // invokes.
            for (InliningRequest child : children) {
                child.execute(depth + 1, invokeMap, providers);
            }
        }
    }

    /**
     * Per-graph state: the looked-up leaf types, the collected inlining requests and the size
     * limit.
     */
    final static class InliningContext {

        /**
         * Resolved from LEAF_TYPES through the hosted meta access when the context is built.
         */
        final List<? extends ResolvedJavaType> types;

        /**
         * Requests by invoke identity, with a running weight that starts at the graph size and
         * moves by each request's size; a 1000-node graph with requests of 40 and 60 weighs 1100,
         * and 1060 after rejecting the first.
         */
        static final class InliningRequestsMap {

            private final IdentityHashMap<Invoke, InliningRequest> requestsByInvoke = new IdentityHashMap<>();
            /**
             * Removed requests stay counted here, so added is never below removed.
             */
            private int addedCount = 0;
            private int removedCount = 0;
            private int weight;

            InliningRequestsMap(int weight) {
                this.weight = weight;
            }

            InliningRequest remove(Invoke invoke) {
                InliningRequest request = requestsByInvoke.remove(invoke);
                assert request != null;
                weight -= request.size;
                removedCount++;
                return request;
            }

            InliningRequest put(Invoke invoke, InliningRequest request) {
                assert invoke != null && request != null;
                InliningRequest e = requestsByInvoke.put(invoke, request);
                // Each invoke may hold at most one request, so when assertions hold the return
                // value is null.
                assert e == null;
                weight += request.size;
                addedCount++;
                return e;
            }

            Optional<InliningRequest> get(Invoke invoke) {
                return Optional.ofNullable(requestsByInvoke.get(invoke));
            }

            int getWeight() {
                return weight;
            }

            Collection<InliningRequest> getRequests() {
                return Collections.unmodifiableCollection(requestsByInvoke.values());
            }

            /**
             * Ratio is removed over added, for instance 2 of 8 gives 0.25; with nothing added the
             * float division gives NaN.
             */
            String getStatistics() {
                return String.format("InliningRequestsMap Statistics: added %d, removed %d, ratio %.2f",
                                addedCount, removedCount, (float) removedCount / addedCount);
            }
        }

        /**
         * Maps the invokes of the duplicated graph back to the invokes of the original graph.
         */
        final IdentityHashMap<Invoke, Invoke> invokeMap = new IdentityHashMap<>();

        final InliningRequestsMap requests;

        /**
         * The MAX_GRAPH_SIZE value, kept beside the weight that starts at the graph size.
         */
        final int limit;

        InliningContext(List<? extends ResolvedJavaType> leafTypes, int size, int limit) {
            this.types = leafTypes;
            this.requests = new InliningRequestsMap(size);
            this.limit = limit;
        }
    }

    /**
     * States including the argument mapping and the return state.
     */
    final static class ReturnInfo {

        /**
         * Mutable, unlike the argument array whose slots are filled one by one.
         */
        public VirtualState returnState;
        public final VirtualState[] argumentStates;

        /**
         * One slot per argument, all null until set.
         */
        ReturnInfo(int size) {
            this.argumentStates = new VirtualState[size];
        }
    }

    /**
     * One context per analyzed graph, chained to its parent; nested contexts share the root's
     * canonicalizer and InliningContext and are one level deeper.
     */
    final static class VirtualizationContext {

        final VirtualizationContext parent;
        final int depth;

        final VirtualizerTool tool;

        final SubstrateMethodCallTargetNode target;
        final CanonicalizerPhase canonicalizer;
        private final InliningContext inliningContext;
        /**
         * Callbacks per virtual object id; several may be registered for the same object and are
         * kept in order of addition.
         */
        final Map<Integer, List<IntConsumer>> listeners = new HashMap<>();

        /**
         * Copies the shared parts from parent, so every context in a chain records into the same
         * InliningContext.
         */
        VirtualizationContext(VirtualizationContext parent,
                        VirtualizerTool tool, SubstrateMethodCallTargetNode target) {
            this.parent = parent;
            this.canonicalizer = parent.canonicalizer;
            this.inliningContext = parent.inliningContext;
            this.depth = parent.depth + 1;
            this.tool = tool;
            this.target = target;
        }

        /**
         * Root context: depth 0, with no tool and no call target.
         */
        VirtualizationContext(CanonicalizerPhase canonicalizer, InliningContext inliningContext) {
            this.parent = null;
            this.depth = 0;
            this.tool = null;
            this.target = null;
            this.canonicalizer = canonicalizer;
            this.inliningContext = inliningContext;
        }

        /**
         * Decided by the call target alone, which the root constructor leaves null.
         */
        boolean isRoot() {
            return target == null;
        }

        InliningContext getContext() {
            return inliningContext;
        }

        void addListener(VirtualObjectNode virtual, IntConsumer listener) {
            listeners.computeIfAbsent(virtual.getObjectId(), id -> new ArrayList<>()).add(listener);
        }
    }

    public PartialEscapeSelectiveInliningPhase(CanonicalizerPhase canonicalizer, OptionValues options) {
        super(true, canonicalizer, options);
    }

    /**
     * Carries the VirtualizationContext into createEffectsClosure, which casts the providers back
     * to this type.
     */
    static final class ContextualProviders extends CoreProvidersDelegate {

        final VirtualizationContext context;

        ContextualProviders(CoreProviders base, VirtualizationContext context) {
            super(base);
            this.context = context;
        }
    }

    /**
     * The analysis runs on a copy, so the original graph changes only when requests are executed;
     * guards stage and start node are carried over, and the copy's invokes are mapped to the
     * originals before the analysis so its requests can be translated later.
     */
    VirtualizationContext duplicateGraph(StructuredGraph graph, CoreProviders providers,
                    VirtualizationContext parent) {
        StructuredGraph copy = new StructuredGraph.Builder(
                        graph.getOptions(),
                        DebugContext.forCurrentThread())
                                        .name(graph.name)
                                        .method(graph.method())
                                        .recordInlinedMethods(false)
                                        .build();
        copy.getGraphState().setGuardsStage(graph.getGuardsStage());

        EconomicMap<Node, Node> duplicates = EconomicMap.create(Equivalence.IDENTITY);
        duplicates.put(graph.start(), copy.start());
        UnmodifiableEconomicMap<Node, Node> duplicates2;
        try (InliningLog.UpdateScope scope = InliningLog.openDefaultUpdateScope(copy.getInliningLog())) {
            duplicates2 = copy.addDuplicates(graph.getNodes(), graph, graph.getNodeCount(), duplicates);
        }
        for (Invoke invoke : graph.getInvokes()) {
            Invoke newInvoke = (Invoke) duplicates2.get(invoke.asNode());
            parent.inliningContext.invokeMap.put(newInvoke, invoke);
        }
        // Only graphs analyzed for a call target get their returns merged into one; a single
        // return or none is left as is, and a void merge gets a frame state without a value.
        if (parent.target != null) {
            // Merge multiple returns into a single return
            List<ReturnNode> returnNodes = new ArrayList<>();
            copy.getNodes(ReturnNode.TYPE).forEach(returnNodes::add);
            if (returnNodes.size() > 1) {
                MergeNode merge = copy.add(new MergeNode());
                ValueNode returnValue = InliningUtil.mergeReturns(merge, returnNodes);
                ReturnNode newReturnNode = copy.add(new ReturnNode(returnValue));
                // bci -3: frame state after the merge
                merge.setStateAfter(copy.add(returnValue != null ? new FrameState(-3, returnValue) : new FrameState(-3)));
                copy.addAfterFixed(merge, newReturnNode);
            }
        }
        // Must be given ContextualProviders, since createEffectsClosure relies on that type.
        super.run(copy, new ContextualProviders(providers, parent));
        return parent;
    }

    @Override
    protected void run(StructuredGraph graph, CoreProviders providers) {
        final DebugContext debug = DebugContext.forCurrentThread();

        // Value nodes only; with the default limit, a graph of 40000 of them is skipped and one of
        // 34999 is analyzed.
        int size = graph.getNodes().filter(ValueNode.class).count();

        int MAX_GRAPH_SIZE = PartialEscapeSelectiveInliningOptions.MAX_GRAPH_SIZE.getValue(graph.getOptions());
        if (size >= MAX_GRAPH_SIZE) {
            if (debug.isLogEnabled()) {
                debug.log(2,
                                "Skipping PartialEscapeSelectiveInliningPhase for %s: method already too large",
                                describeMethod(graph.method()));
            }
            return;
        }

        if (debug.isLogEnabled()) {
            debug.log(2, "Performing PartialEscapeSelectiveInliningPhase for %s {{{",
                            describeMethod(graph.method()));
        }

        // The request weight starts at the graph's own size.
        InliningContext inliningContext = new InliningContext(((HostedMetaAccess) providers.getMetaAccess()).optionalLookupJavaTypes(Arrays.asList(LEAF_TYPES)), size, MAX_GRAPH_SIZE);
        VirtualizationContext virtualizationContext = duplicateGraph(
                        graph, providers, new VirtualizationContext(canonicalizer, inliningContext));

        debug.log(2, "}}}");

        IdentityHashMap<Invoke, Invoke> invokeMap = virtualizationContext.inliningContext.invokeMap;
        Collection<InliningRequest> requests = virtualizationContext.inliningContext.requests.getRequests();
        // Turns each request's invoke in the copy into the matching invoke of the graph it was
        // copied from.
        for (InliningRequest request : requests) {
            request.invoke = invokeMap.get(request.invoke);
        }

        // Starts as identity for the requests' invokes, so execute's first lookup returns the
        // invoke itself; execute adds entries for invokes copied by inlining.
        final IdentityHashMap<Invoke, Invoke> map = new IdentityHashMap<>();
        for (InliningRequest request : requests) {
            map.put(request.invoke, request.invoke);
        }

        // Only requests whose invoke lies in the analyzed graph are executed here; those in other
        // graphs are not executed directly.
        List<InliningRequest> applicable = requests.stream()
                        .filter(req -> req.invoke.asNode().graph() == graph)
                        .collect(Collectors.toList());

        if (debug.isLogEnabled() && !applicable.isEmpty()) {
            try (Indent indent = debug.logAndIndent(1,
                            "PartialEscapeSelectiveInliningPhase results for %s: {{{", describeMethod(graph.method()))) {
                debug.log(1, "-- %s", virtualizationContext.inliningContext.requests.getStatistics());
                // Each request adds at least one line, so the final newline can be cut off.
                String result = applicable.stream().collect(StringBuilder::new, (builder, req) -> req.appendTo(builder), StringBuilder::append).toString();
                debug.log(1, result.substring(0, result.length() - 1));
            }
            debug.log(1, "}}}");
        }

        // Recording happens only when the singleton was installed.
        if (ImageSingletons.contains(InliningResultRegistry.class)) {
            ImageSingletons.lookup(InliningResultRegistry.class).put(graph.method(), applicable);
        }

        for (InliningRequest request : applicable) {
            request.execute(0, map, providers);
        }

        // Runs whenever requests were applicable, even if every invoke turned out to be dead.
        if (!applicable.isEmpty()) {
            canonicalizer.apply(graph, providers);
        }
    }

    /**
     * Fails with a cast error unless the providers come from duplicateGraph.
     */
    @Override
    protected EffectsPhase.Closure<?> createEffectsClosure(CoreProviders context, StructuredGraph.ScheduleResult schedule, ControlFlowGraph cfg) {
        return new SelectiveInliningClosure(schedule, context,
                        ((ContextualProviders) context).context);
    }

    /**
     * Image singleton that records, per method, the inlining requests applied to its graph.
     */
    public final static class InliningResultRegistry {
        /**
         * Concurrent map, so graphs of different methods can record results from several threads;
         * a second put for a method replaces its list.
         */
        private final ConcurrentHashMap<ResolvedJavaMethod, List<InliningRequest>> resultsByMethod = new ConcurrentHashMap<>();

        public Optional<List<InliningRequest>> get(ResolvedJavaMethod method) {
            // The null check matters because a ConcurrentHashMap lookup rejects a null key.
            return Optional.ofNullable(method == null ? null : resultsByMethod.get(method));
        }

        void put(ResolvedJavaMethod method, List<InliningRequest> request) {
            resultsByMethod.put(method, request);
        }

        public int size() {
            return resultsByMethod.size();
        }
    }

    /**
     * Prints "null" for a missing node instead of failing.
     */
    static String describeType(ValueNode node) {
        if (node == null) {
            return "null";
        }
        return describeStamp(node.stamp(NodeView.DEFAULT));
    }

    /**
     * Adds the node's hash in hex, as in "String@1f".
     */
    static String describeNode(ValueNode node) {
        return describeType(node) + String.format("@%x", node.hashCode());
    }

    static String describeStamp(Stamp stamp) {
        ResolvedJavaType type = StampTool.typeOrNull(stamp);
        // Stamps without an object type, such as primitives, print as "Object".
        return type == null ? "Object" : type.getUnqualifiedName();
    }

    /**
     * Static methods print as "A:m(int)", instance methods as "A.m(int)", and null as
     * "??Invalid!".
     */
    static String describeMethod(ResolvedJavaMethod method) {
        if (method == null) {
            return "??Invalid!";
        }
        return method.format("%h" + (method.isStatic() ? ":" : ".") + "%n(%p)");
    }

    /**
     * Two spaces per depth level; depth 0 appends nothing.
     */
    private static StringBuilder indent(StringBuilder builder, int depth) {
        for (int i = 0; i < depth; i++) {
            builder.append(' ').append(' ');
        }
        return builder;
    }
}
