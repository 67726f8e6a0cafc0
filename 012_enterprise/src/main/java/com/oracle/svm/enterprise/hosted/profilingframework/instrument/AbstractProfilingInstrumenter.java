/*
 * Turns profiling marker nodes into real instrumentation while the hosted image is compiled. For
 * each marker, the position it was inlined at becomes a calling context, a chain of method ID and
 * bytecode index pairs. The metadata builder maps that context to a counter ID and reserves
 * counter slots for it. Most markers then become a plain read, add and write on off-heap profiling
 * memory, placed before the marker, and the marker is removed. Type profiles that already list
 * candidate types become a chain of exact type tests, each ending in its own counter.
 * Receiver-type, monitor-enter and timestamp profiles become a runtime foreign call or snippet
 * calls. Before compilation, the monitor counters are reserved at the very start of the storage
 * and the set of types to instrument is fixed.
 */
package com.oracle.svm.enterprise.hosted.profilingframework.instrument;

import com.oracle.svm.core.code.IsolateEnterStub;
import com.oracle.svm.core.graal.snippets.NodeLoweringProvider;
import com.oracle.svm.core.graal.snippets.SubstrateTemplates;
import com.oracle.svm.core.hub.DynamicHub;
import com.oracle.svm.core.hub.DynamicHubSupport;
import com.oracle.svm.core.meta.SharedMethod;
import com.oracle.svm.core.util.VMError;
import com.oracle.svm.enterprise.hosted.profilingframework.PgoInstrumentationFeature;
import com.oracle.svm.enterprise.hosted.profilingframework.nodes.BranchNode;
import com.oracle.svm.enterprise.hosted.profilingframework.nodes.CounterBaseNode;
import com.oracle.svm.enterprise.hosted.profilingframework.nodes.CounterNode;
import com.oracle.svm.enterprise.hosted.profilingframework.nodes.CounterOffsetNode;
import com.oracle.svm.enterprise.hosted.profilingframework.nodes.InstanceOfProfileNode;
import com.oracle.svm.enterprise.hosted.profilingframework.nodes.MethodEntryNode;
import com.oracle.svm.enterprise.hosted.profilingframework.nodes.MonitorEnterNode;
import com.oracle.svm.enterprise.hosted.profilingframework.nodes.ProfilingLowerableNode;
import com.oracle.svm.enterprise.hosted.profilingframework.nodes.TimestampCallNode;
import com.oracle.svm.enterprise.hosted.profilingframework.nodes.TimestampNode;
import com.oracle.svm.enterprise.hosted.profilingframework.nodes.TypeProfileNode;
import com.oracle.svm.enterprise.hosted.profilingframework.nodes.VirtualCallNode;
import com.oracle.svm.enterprise.hosted.profilingframework.nodes.VirtualCallProfileNode;
import com.oracle.svm.enterprise.profiling.framework.CommonInstrumentationData;
import com.oracle.svm.enterprise.profiling.framework.InstrumentationData;
import com.oracle.svm.enterprise.profiling.framework.Metadata;
import com.oracle.svm.enterprise.profiling.framework.ProfilingData;
import com.oracle.svm.enterprise.profiling.framework.collection.CallingContext;
import com.oracle.svm.enterprise.profiling.framework.collection.CallingContextForest;
import com.oracle.svm.enterprise.profiling.framework.collection.CodePosition;
import com.oracle.svm.hosted.FeatureImpl;
import com.oracle.svm.hosted.code.SubstrateCompilationDirectives;
import com.oracle.svm.hosted.meta.HostedMethod;
import com.oracle.svm.hosted.meta.HostedType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.IntSupplier;
import java.util.stream.Collectors;

import jdk.graal.compiler.api.replacements.Snippet;
import jdk.graal.compiler.core.common.memory.BarrierType;
import jdk.graal.compiler.core.common.memory.MemoryOrderMode;
import jdk.graal.compiler.core.common.type.IntegerStamp;
import jdk.graal.compiler.core.common.type.StampFactory;
import jdk.graal.compiler.core.common.type.TypeReference;
import jdk.graal.compiler.debug.DebugCloseable;
import jdk.graal.compiler.graph.Node;
import jdk.graal.compiler.graph.NodeSourcePosition;
import jdk.graal.compiler.nodes.AbstractBeginNode;
import jdk.graal.compiler.nodes.BeginNode;
import jdk.graal.compiler.nodes.ConstantNode;
import jdk.graal.compiler.nodes.EndNode;
import jdk.graal.compiler.nodes.FixedNode;
import jdk.graal.compiler.nodes.FixedWithNextNode;
import jdk.graal.compiler.nodes.IfNode;
import jdk.graal.compiler.nodes.LogicNode;
import jdk.graal.compiler.nodes.MergeNode;
import jdk.graal.compiler.nodes.NodeView;
import jdk.graal.compiler.nodes.ProfileData;
import jdk.graal.compiler.nodes.StructuredGraph;
import jdk.graal.compiler.nodes.ValueNode;
import jdk.graal.compiler.nodes.calc.AddNode;
import jdk.graal.compiler.nodes.extended.ForeignCallNode;
import jdk.graal.compiler.nodes.java.InstanceOfNode;
import jdk.graal.compiler.nodes.memory.FloatingReadNode;
import jdk.graal.compiler.nodes.memory.ReadNode;
import jdk.graal.compiler.nodes.memory.SideEffectFreeWriteNode;
import jdk.graal.compiler.nodes.memory.WriteNode;
import jdk.graal.compiler.nodes.memory.address.AddressNode;
import jdk.graal.compiler.nodes.memory.address.OffsetAddressNode;
import jdk.graal.compiler.nodes.spi.Lowerable;
import jdk.graal.compiler.nodes.spi.LoweringTool;
import jdk.graal.compiler.options.OptionValues;
import jdk.graal.compiler.phases.util.Providers;
import jdk.graal.compiler.replacements.SnippetTemplate;
import jdk.graal.compiler.replacements.Snippets;
import jdk.vm.ci.meta.JavaKind;
import jdk.vm.ci.meta.ResolvedJavaMethod;
import jdk.vm.ci.meta.ResolvedJavaType;

/**
 * Shared base for profiling instrumenters. Subclasses can override insertCounterIncrement,
 * profileCounter, lowerTypeChecks and profileVirtualCall to change how counters are emitted while
 * reusing the dispatch and address logic here.
 */
public abstract class AbstractProfilingInstrumenter implements InstrumentationRegistry {
    /**
     * Shared metadata for the whole image: calling contexts with their counter IDs, the highest
     * monitor type ID and the types to instrument.
     */
    private final Metadata.Builder builder;
    /**
     * Gives the counter word size and off-heap storage base, and hands out counter slots.
     */
    protected final InstrumentationData instrumentationData;

    protected AbstractProfilingInstrumenter(InstrumentationData instrumentationData, Metadata.Builder builder) {
        this.instrumentationData = instrumentationData;
        this.builder = builder;
    }

    @Override
    public Metadata.Builder getMetadataBuilder() {
        return builder;
    }

    @Override
    public void lowerNode(ProfilingLowerableNode node, LoweringTool tool) {
        // Each supported marker kind gets its own lowering; any other profiling node falls back to
        // the interface's default lowering.
        if (node instanceof MethodEntryNode methodEntry) {
            lowerMethodEntry(methodEntry, tool);
        } else if (node instanceof BranchNode branch) {
            lowerBranch(branch, tool);
        } else if (node instanceof TypeProfileNode typeProfile) {
            lowerTypeProfile(typeProfile, tool);
        } else if (node instanceof InstanceOfProfileNode instanceOf) {
            lowerInstanceOf(instanceOf, tool);
        } else if (node instanceof VirtualCallNode virtualCall) {
            lowerVirtualCall(virtualCall, tool);
        } else if (node instanceof TimestampNode timestamp) {
            lowerTimestamp(timestamp, tool);
        } else {
            InstrumentationRegistry.super.lowerNode(node, tool);
        }
    }

    @Override
    public boolean isEntryPointMethod(ResolvedJavaMethod method) {
        // The cast requires a SharedMethod. The result decides in readCounterBase whether the
        // storage base is read with a fixed read or a floating read.
        return ((SharedMethod) method).isEntryPoint();
    }

    @Override
    public void registerLowerings(OptionValues options, Providers providers, Map<Class<? extends Node>, NodeLoweringProvider<?>> lowerings) {
        // Default lowerings are registered first. Creating ProfilingSnippets then puts lowerings
        // for MonitorEnterNode and TimestampCallNode into the same map, replacing any earlier
        // entries for those keys.
        InstrumentationRegistry.super.registerLowerings(options, providers, lowerings);
        new ProfilingSnippets<>(options, providers, lowerings);
    }

    @Override
    public void beforeCompilation(FeatureImpl.BeforeCompilationAccessImpl access) {
        // Monitor slots must be reserved before any other slot, since setupMonitorTypeIDs checks
        // that its reservation starts at slot 0.
        setupMonitorTypeIDs();
        configureTypesToInstrument(access);
    }

    /**
     * With profiling off, the maximum monitor type ID is set to 0 and nothing is reserved.
     * Otherwise it reserves maxTypeID + 1 slots, enough to index type IDs 0 through maxTypeID. For
     * example, a max type ID of 500 reserves 501 slots, starting at slot 0.
     */
    private void setupMonitorTypeIDs() {
        if (!PgoInstrumentationFeature.ProfilingOptions.ProfilingEnabled.getValue()) {
            builder.setMaxMonitorTypeID(0);
            return;
        }

        int maxTypeID = DynamicHubSupport.currentLayer().getMaxTypeId();
        VMError.guarantee(maxTypeID > 0, "maxTypeID should be positive!");
        // The reservation must return 0, because the monitor snippet reads and writes monitor
        // counts at record index 0.
        VMError.guarantee(ProfilingData.singleton().commonInstrumentationData().reserveUniqueCounterIDSlots(maxTypeID + 1) == 0, "The monitor record should be at the beginning of the data storage.");
        builder.setMaxMonitorTypeID(maxTypeID);
    }

    /**
     * Configures the set of types to instrument from the configured package prefixes.
     */
    private void configureTypesToInstrument(FeatureImpl.BeforeCompilationAccessImpl access) {
        // Without the package prefix option, the builder gets an empty set of types to instrument.
        if (!PgoInstrumentationFeature.ProfilingOptions.ProfilingPackagePrefixes.hasBeenSet()) {
            builder.setTypesToInstrument(Collections.emptySet());
            return;
        }
        // Splits each comma-separated prefix into its dot-separated package segments. For example,
        // "com.foo,org.bar" becomes {[com, foo], [org, bar]}. Matching is by whole segments, so
        // "com.fo" does not match package com.foo.
        Set<List<String>> prefixes = Arrays.stream(PgoInstrumentationFeature.ProfilingOptions.ProfilingPackagePrefixes.getValue().split(","))
                        .map(s -> s.split("\\."))
                        .map(Arrays::asList)
                        .collect(Collectors.toSet());
        // Keeps every hosted type whose package starts with a configured prefix and collects the
        // types' class names.
        Set<String> typesToInstrument = access.getUniverse().getTypes().stream()
                        .filter(t -> matchesPackagePrefix(t, prefixes))
                        .map(HostedType::toClassName)
                        .collect(Collectors.toSet());
        // Isolate entry stubs are always instrumented.
        typesToInstrument.add(IsolateEnterStub.class.getName());
        builder.setTypesToInstrument(typesToInstrument);
    }

    private static boolean matchesPackagePrefix(HostedType type, Set<List<String>> instrumentedPrefixes) {
        // Primitive types and arrays of primitives carry no package, so they pass the filter
        // whatever the prefixes are.
        if (type.isPrimitive() || (type.isArray() && type.getBaseType().isPrimitive())) {
            return true;
        }
        List<String> packageParts = packageParts(type);
        return instrumentedPrefixes.stream().anyMatch(prefix -> startsWithPrefix(packageParts, prefix));
    }

    /**
     * Drops the last dot-separated part of the Java name, the simple name. For example,
     * "com.foo.Bar" gives [com, foo], and a type with no dot gives an empty list.
     */
    private static List<String> packageParts(HostedType type) {
        String[] parts = type.toJavaName().split("\\.");
        return List.of(Arrays.copyOf(parts, parts.length - 1));
    }

    /**
     * A prefix longer than the package cannot match. Otherwise the first prefixSize segments must
     * be equal. For example, package [com, foo, bar] matches prefix [com, foo] but not [com, foo,
     * bar, baz].
     */
    private static boolean startsWithPrefix(List<String> packageParts, List<String> prefix) {
        int prefixSize = prefix.size();
        if (prefixSize > packageParts.size()) {
            return false;
        }
        return packageParts.subList(0, prefixSize).equals(prefix);
    }

    @Override
    public boolean shouldInstrumentMethod(HostedMethod method) {
        // A method is instrumented only if it is not a deoptimization target, its declaring class
        // is not marked non-instrumentable, and the builder accepts its declaring type.
        return !SubstrateCompilationDirectives.isDeoptTarget(method) && !instrumentationData.isTypeNonInstrumentable(method.getDeclaringClass().getJavaClass().getName()) &&
                        builder.shouldInstrumentType(method.getDeclaringClass());
    }

    private void lowerMethodEntry(MethodEntryNode node, LoweringTool tool) {
        // A calling context needs a source position. With assertions enabled this fails; otherwise
        // the marker is just removed and no counter is emitted.
        if (node.getNodeSourcePosition() == null) {
            assert false : "Should not call lower with node without node source position.";
            node.graph().removeFixed(node);
            return;
        }

        // A method entry reserves one slot and always increments the slot at offset 0.
        lowerCounter(node, tool, new CommonInstrumentationData.MethodEntryPayload(), () -> instrumentationData.reserveUniqueCounterIDSlots(1), 0);
    }

    /**
     * The last argument is passed to counterAddress as the slot offset inside the counter's
     * reserved block; the amount added is always one.
     */
    private void lowerCounter(CounterNode node, LoweringTool loweringTool, CallingContextForest.Payload payload, IntSupplier slotReservationSupplier, int increment) {
        profileCounter(node, loweringTool, payload, slotReservationSupplier, increment);
        StructuredGraph graph = node.graph();
        // The increment has already been placed before the marker, so removing the marker leaves
        // the increment in its place in the control flow.
        graph.removeFixed(node);
    }

    /**
     * The constant one is built with the same width as the counter word, so the add keeps the
     * counter's kind.
     */
    protected void insertCounterIncrement(StructuredGraph graph, CounterNode node, OffsetAddressNode counter) {
        var wordSize = instrumentationData.storage().counterWordSize();
        JavaKind kind = wordSize.kind();
        ValueNode one;
        if (wordSize == InstrumentationData.CounterWordSize.Bits64) {
            one = graph.unique(ConstantNode.forLong(1L));
        } else {
            one = graph.unique(ConstantNode.forInt(1));
        }
        // A plain read with no barrier, on the dedicated profiling memory location.
        ReadNode memRead = graph.add(new ReadNode(counter, InstrumentationData.PROFILING_LOCATION, StampFactory.forKind(kind), BarrierType.NONE, MemoryOrderMode.PLAIN));
        var add = graph.addOrUniqueWithInputs(AddNode.create(memRead, one, NodeView.DEFAULT));
        // A side-effect-free write, so the counter update does not act as a side effect for the
        // surrounding code.
        WriteNode memWrite = graph.add(SideEffectFreeWriteNode.createWithoutSideEffect(counter, InstrumentationData.PROFILING_LOCATION, add));
        // The write goes before the marker first, then the read goes before the write. The final
        // order is read, add, write, marker.
        graph.addBeforeFixed(node, memWrite);
        graph.addBeforeFixed(memWrite, memRead);
    }

    private void lowerBranch(BranchNode node, LoweringTool tool) {
        if (node.getNodeSourcePosition() == null) {
            assert false : "Should not call lower with node without node source position.";
            node.graph().removeFixed(node);
            return;
        }

        CallingContextForest.Payload payload;
        // An if uses an IfPayload. A switch uses a SwitchPayload that also stores its successor
        // keys.
        if (node.isIfBranch()) {
            payload = new CommonInstrumentationData.IfPayload(node.branchInfo());
        } else {
            payload = new CommonInstrumentationData.SwitchPayload(node.branchInfo(), node.successorKeys());
        }
        // One slot is reserved per successor key, and the taken successor's index picks the slot.
        // For example, a switch with 4 keys reserves 4 slots, and taking successor 2 uses offset
        // 2.
        lowerCounter(node, tool, payload, () -> instrumentationData.reserveUniqueCounterIDSlots(node.successorKeys().length), node.successorIndex());
    }

    /**
     * One slot is reserved per candidate type, taken from the common data singleton. The
     * candidate's index picks the slot. This is how each branch of buildTypeDispatch counts its
     * own type.
     */
    private void lowerVirtualCall(VirtualCallNode node, LoweringTool tool) {
        CallingContextForest.Payload payload = new CommonInstrumentationData.VirtualCallPayload(node.candidateType());
        IntSupplier slotReservationSupplier = () -> ProfilingData.singleton().commonInstrumentationData().reserveUniqueCounterIDSlots(node.candidateTypes().length);
        lowerCounter(node, tool, payload, slotReservationSupplier, node.candidateIndex());
    }

    private void lowerInstanceOf(InstanceOfProfileNode node, LoweringTool tool) {
        // Instanceof profiles are collected at run time from the receiver, so no types may have
        // been computed in advance.
        assert node.profiledTypes() == null : "Unexpected non-null type profile for instanceof node" + node.receiver();
        final var instanceOfPayload = new CommonInstrumentationData.InstanceOfPayload(null);
        profileVirtualCall(node, tool, instanceOfPayload);
        // The profile node is only a marker and is removed once the profiling code is in place.
        StructuredGraph graph = node.graph();
        graph.removeFixed(node);
    }

    private void lowerTypeProfile(TypeProfileNode node, LoweringTool tool) {
        // There are three cases. With no profiled types, the receiver type is recorded at run
        // time. With candidate types, a type-test chain is built. With an empty array, nothing is
        // emitted and the marker is simply dropped.
        if (node.profiledTypes() == null) {
            final var virtualCallPayload = new CommonInstrumentationData.VirtualCallPayload(null);
            profileVirtualCall(node, tool, virtualCallPayload);
        } else if (node.profiledTypes().length != 0) {
            lowerTypeChecks(node, tool);
        }
        // The profile node is only a marker and is removed once the profiling code is in place.
        StructuredGraph graph = node.graph();
        graph.removeFixed(node);
    }

    private void lowerTimestamp(TimestampNode node, LoweringTool tool) {
        StructuredGraph graph = node.graph();

        Metadata.Builder metaBuilder = getMetadataBuilder();
        // A timestamp takes one slot for its calling context.
        int counterID = metaBuilder.addIfAbsent(callingContextOf(node.getNodeSourcePosition()),
                        new CommonInstrumentationData.TimestampPayload(), () -> instrumentationData.reserveUniqueCounterIDSlots(1));
        TimestampCallNode timestampCallNode = graph.add(new TimestampCallNode(counterID));

        // The call is inserted while the marker is still in the graph, because its position comes
        // from the marker.
        graph.addAfterFixed(node, timestampCallNode); // Insert the timestamp call
        graph.removeFixed(node); // Remove the timestamp node as it is not needed any longer
        // Lowering goes through the TimestampLowering registered in ProfilingSnippets, which turns
        // the call into the profileMethodCallTimestamp snippet.
        timestampCallNode.lower(tool); // Lower the call to its snippet
    }

    /**
     * Walks from the innermost inlined position outward through the callers, so the first entry is
     * the node's own method and the last is the outermost caller. For example, bci 7 in m2 inlined
     * into m1 at bci 3 gives [(id of m2, 7), (id of m1, 3)].
     */
    public static CallingContext callingContextOf(NodeSourcePosition nodePosition) {
        assert nodePosition != null;
        List<CodePosition> chain = new ArrayList<>();
        while (nodePosition != null) {
            // Every position in the chain must belong to a HostedMethod; the ID is taken from the
            // method it wraps.
            HostedMethod method = (HostedMethod) nodePosition.getMethod();

            int bci = nodePosition.getBCI();
            int idx = method.getWrapped().getId();
            chain.add(new CodePosition(idx, bci));

            nodePosition = nodePosition.getCaller();
        }
        return CallingContext.create(chain);
    }

    // Registers the counter for the node's calling context and emits its increment before the node.
    protected void profileCounter(CounterNode node, LoweringTool loweringTool, CallingContextForest.Payload payload, IntSupplier slotReservationSupplier, int increment) {
        StructuredGraph graph = node.graph();
        NodeSourcePosition source = node.getNodeSourcePosition();

        Metadata.Builder metadataBuilder = getMetadataBuilder();

        CallingContext chain = callingContextOf(source);
        // The same calling context is always mapped to the same counter ID. Slot reservation is
        // handed to the builder as a supplier.
        int counterId = metadataBuilder.addIfAbsent(chain, payload, slotReservationSupplier);

        OffsetAddressNode counterOffsetAddr = counterAddress(node, loweringTool, counterId, increment);
        insertCounterIncrement(graph, node, counterOffsetAddr);
    }

    // Returns a reference to the counter with the specified ID, at the specified offset, as an
    // OffsetAddressNode.
    private OffsetAddressNode counterAddress(CounterNode counterNode, LoweringTool loweringTool, int id, int offset) {
        StructuredGraph graph = counterNode.graph();
        // The storage base comes first; for entry points it is a fixed read placed before the
        // counter node.
        ValueNode base = readCounterBase(counterNode, graph);

        // The counter address is the storage base plus the offset of the counter slot.
        ConstantNode counterStride = graph.unique(ConstantNode.forInt(offset * instrumentationData.storage().counterWordSize().byteCount()));
        // graph.unique lets equal nodes be shared among the counters of one graph.
        CounterBaseNode baseValue = graph.unique(new CounterBaseNode());
        ValueNode unlocalizedIDValue = graph.unique(ConstantNode.forInt(id));
        CounterOffsetNode counterOffsetNode = graph.unique(new CounterOffsetNode(baseValue, unlocalizedIDValue, counterStride));
        // The absolute address is the storage base plus the value the CounterOffsetNode computes
        // from the ID and the stride.
        ValueNode nodeAddress = graph.addOrUnique(AddNode.create(base, counterOffsetNode, NodeView.DEFAULT));
        OffsetAddressNode counterOffsetAddr = graph.addOrUniqueWithInputs(OffsetAddressNode.create(nodeAddress));

        // Both nodes are created during lowering, so they are lowered here right away.
        baseValue.lower(loweringTool);
        counterOffsetNode.lower(loweringTool);
        return counterOffsetAddr;
    }

    /**
     * Returns the base address of the profiling memory as a node within the given graph for the
     * given counter.
     */
    private ValueNode readCounterBase(CounterNode counterNode, StructuredGraph graph) {
        // Requires off-heap storage; the cast fails for any other storage kind. The address wraps
        // the profiling memory base node.
        AddressNode storageBaseAddress = graph.addOrUniqueWithInputs(OffsetAddressNode.create(graph.unique(((InstrumentationData.OffHeapStorage) instrumentationData.storage()).profilingMemoryBaseNode())));
        /*
         * Entry points read the base with a fixed read placed before the counter node; other
         * methods use a floating read anchored at the graph start.
         */
        if (isEntryPointMethod(graph.method())) {
            // A 64-bit stamp, since the base is an address-sized word.
            ReadNode storageBaseRead = graph.add(new ReadNode(storageBaseAddress, InstrumentationData.PROFILING_LOCATION, IntegerStamp.create(64), BarrierType.NONE, MemoryOrderMode.PLAIN));
            graph.addBeforeFixed(counterNode, storageBaseRead);
            return storageBaseRead;
        } else {
            return graph.addOrUniqueWithInputs(
                            new FloatingReadNode(storageBaseAddress, InstrumentationData.PROFILING_LOCATION, graph.start(), IntegerStamp.create(64)));
        }
    }

    protected void lowerTypeChecks(TypeProfileNode node, LoweringTool tool) {
        // Nodes created inside this scope take the marker's source position.
        try (DebugCloseable scope = node.withNodeSourcePosition()) {
            var candidateTypes = node.profiledTypes();
            assert candidateTypes.length > 0;
            StructuredGraph graph = node.graph();
            AbstractBeginNode dispatchNode = buildTypeDispatch(tool, graph, node, candidateTypes);
            // The chain's head begin node is removed, so the marker leads directly into the first
            // test, or into the only counter when there is one candidate.
            graph.removeFixed(dispatchNode);
        }
    }

    /**
     * The chain is built from the last candidate backward. The last candidate becomes the fallback
     * with no test; each earlier candidate i tests for exactly its type, goes to its own counter
     * on true, and otherwise goes to the rest of the chain. For candidates A, B, C this gives:
     * exactly A counts A, else exactly B counts B, else C is counted.
     */
    private static AbstractBeginNode buildTypeDispatch(LoweringTool tool, StructuredGraph graph, TypeProfileNode node, ResolvedJavaType[] candidateTypes) {
        // Indexed by candidate position; every branch ends in one of these ends.
        EndNode[] ends = new EndNode[candidateTypes.length];
        AbstractBeginNode lastSuccessorNode = createDispatchBranch(candidateTypes, candidateTypes.length - 1, graph, ends);
        lowerDispatchCall(lastSuccessorNode, tool);

        for (int i = candidateTypes.length - 2; i >= 0; i--) {
            var type = candidateTypes[i];
            AbstractBeginNode trueSuccessorNode = createDispatchBranch(candidateTypes, i, graph, ends);

            ValueNode virtualCallSite = node.receiver();
            // The type test is exact, so a subtype of an earlier candidate does not match it and
            // falls through to the later tests and finally to the last branch.
            LogicNode typeCheck = graph.unique(InstanceOfNode.create(TypeReference.createExactTrusted(type), virtualCallSite));
            ProfileData.BranchProbabilityData branchProbability = branchProbability(candidateTypes, i);
            IfNode dispatch = graph.add(new IfNode(typeCheck, trueSuccessorNode, lastSuccessorNode, branchProbability));
            lastSuccessorNode = BeginNode.begin(dispatch);

            // A type check that can be lowered is lowered at once, since it is created during
            // lowering.
            if (typeCheck instanceof Lowerable) {
                ((Lowerable) typeCheck).lower(tool);
            }
            lowerDispatchCall(trueSuccessorNode, tool);
        }

        // The marker's old successor is reattached after the chain, and the marker now flows into
        // the chain.
        FixedNode successor = node.next();
        node.setNext(lastSuccessorNode);
        if (ends.length > 1) {
            // With several candidates, a merge joins all branch ends and takes the marker's state
            // after.
            MergeNode merge = graph.add(new MergeNode());
            for (EndNode end : ends) {
                merge.addForwardEnd(end);
            }
            merge.setStateAfter(node.stateAfter());
            merge.setNext(successor);
        } else {
            // With a single candidate the loop does not run, so its one end is replaced directly
            // by the old successor.
            ends[0].replaceAtPredecessor(successor);
        }
        return lastSuccessorNode;
    }

    /**
     * The node after the begin must be the VirtualCallNode built by createDispatchBranch, or the
     * cast fails.
     */
    private static void lowerDispatchCall(AbstractBeginNode trueSuccessorNode, LoweringTool tool) {
        VirtualCallNode call = (VirtualCallNode) trueSuccessorNode.next();
        call.lower(tool);
    }

    /**
     * Builds the branch begin, then a VirtualCallNode for the candidate at currentCandidate, then
     * an EndNode, and stores the end at that candidate's index.
     */
    private static AbstractBeginNode createDispatchBranch(ResolvedJavaType[] candidateTypes, int currentCandidate, StructuredGraph graph, EndNode[] ends) {
        VirtualCallNode trueSuccessor = graph.add(new VirtualCallNode(candidateTypes, currentCandidate));
        EndNode trueSuccessorEnd = graph.add(new EndNode());
        trueSuccessor.setNext(trueSuccessorEnd);
        ends[currentCandidate] = trueSuccessorEnd;
        return BeginNode.begin(trueSuccessor);
    }

    /**
     * Divides the probability still left evenly among the tests that remain. For n = 3, candidate
     * 0 gets 1/3 and candidate 1 gets 1/2 of what is left, so each of the three branches ends up
     * with 1/3 overall.
     */
    private static ProfileData.BranchProbabilityData branchProbability(ResolvedJavaType[] candidateTypes, int currentCandidate) {
        double probability = 1.0d / (candidateTypes.length - (double) currentCandidate);
        return ProfileData.BranchProbabilityData.injected(probability);
    }

    protected void profileVirtualCall(VirtualCallProfileNode node, LoweringTool tool, CallingContextForest.Payload vcpProfile) {
        StructuredGraph graph = node.graph();
        NodeSourcePosition nodePosition = node.getNodeSourcePosition();
        // The metadata builder comes from the registry singleton, not from this instance's field.
        Metadata.Builder metaBuilder = InstrumentationRegistry.singleton().getMetadataBuilder();
        // Reserves as many slots as the runtime receiver-type call uses per counter.
        int unlocalizedCounterID = metaBuilder.addIfAbsent(callingContextOf(nodePosition), vcpProfile, () -> instrumentationData.reserveUniqueCounterIDSlots(
                        CommonInstrumentationData.ProfilingRuntimeCalls.virtualCallComponentsPerCounter()));
        var id = ConstantNode.forInt(unlocalizedCounterID, graph);
        emitVirtualCallProfile(graph, tool, node, id);
    }

    private static void emitVirtualCallProfile(StructuredGraph graph, LoweringTool loweringTool, VirtualCallProfileNode node, ConstantNode id) {
        // The runtime call is given the receiver, the counter storage base and the counter ID.
        CounterBaseNode baseValue = graph.unique(new CounterBaseNode());
        ForeignCallNode objectTypeCall = graph.add(new ForeignCallNode(
                        CommonInstrumentationData.PROFILE_VIRTUAL_CALL_RECEIVER_TYPE,
                        new ValueNode[]{node.receiver(), baseValue, id}));
        // The call reuses the marker's state after and is placed before the marker, which the
        // caller removes.
        objectTypeCall.setStateAfter(node.stateAfter());
        graph.addBeforeFixed(node, objectTypeCall);

        // The counter base node is lowered only after the call has been inserted into the graph.
        baseValue.lower(loweringTool);
    }

    /**
     * Holds the snippets for monitor-enter and timestamp profiling, and the lowerings that replace
     * those nodes with the snippets.
     */
    static final class ProfilingSnippets<T extends FixedWithNextNode> extends SubstrateTemplates implements Snippets {
        private final SnippetTemplate.SnippetInfo monitorEnterSnippet;
        private final SnippetTemplate.SnippetInfo timestampSnippet;

        private ProfilingSnippets(OptionValues options, Providers providers, Map<Class<? extends Node>, NodeLoweringProvider<?>> lowerings) {
            super(options, providers);
            monitorEnterSnippet = snippet(providers, ProfilingSnippets.class, "profileMonitorEnterSnippet");
            timestampSnippet = snippet(providers, ProfilingSnippets.class, "profileMethodCallTimestamp");
            lowerings.put(MonitorEnterNode.class, new MonitorEnterLowering());
            lowerings.put(TimestampCallNode.class, new TimestampLowering());
        }

        @Snippet(allowMissingProbabilities = true)
        private static void profileMonitorEnterSnippet(Object object) {
            Class<?> type = object.getClass();
            DynamicHub hub = DynamicHub.fromClass(type);
            int typeID = hub.getTypeID();
            CommonInstrumentationData storage = (CommonInstrumentationData) InstrumentationData.singleton();
            long index = 0L;

            // Increment the monitor count of the object's type.
            storage.sideEffectFreeWriteMonitorCount(index, typeID, storage.readMonitorCount(index, typeID) + 1L);
        }

        /**
         * Replaces a MonitorEnterNode with an instance of profileMonitorEnterSnippet, passing the
         * locked object as its argument.
         */
        private final class MonitorEnterLowering implements NodeLoweringProvider<MonitorEnterNode> {
            @Override
            public void lower(Node node, LoweringTool tool) {
                MonitorEnterNode monitorEnterNode = (MonitorEnterNode) node;

                SnippetTemplate.Arguments args = new SnippetTemplate.Arguments(monitorEnterSnippet, monitorEnterNode.graph().getGuardsStage(), tool.getLoweringStage());
                args.add("object", monitorEnterNode.object());

                SnippetTemplate template = template(tool, monitorEnterNode, args);
                template.setMayRemoveLocation(true);
                template.instantiate(tool.getMetaAccess(), monitorEnterNode, SnippetTemplate.DEFAULT_REPLACER, args);
            }
        }

        @Snippet(allowMissingProbabilities = true)
        private static void profileMethodCallTimestamp(int counterID) {
            // Records the timestamp for the given counter.
            CommonInstrumentationData storage = (CommonInstrumentationData) InstrumentationData.singleton();
            storage.updateTimestampValue(counterID);
        }

        /**
         * Replaces a TimestampCallNode with profileMethodCallTimestamp, passing the node's counter
         * ID as the snippet argument.
         */
        private final class TimestampLowering implements NodeLoweringProvider<TimestampCallNode> {
            @Override
            public void lower(Node node, LoweringTool tool) {
                TimestampCallNode timestampCallNode = (TimestampCallNode) node;

                SnippetTemplate.Arguments args = new SnippetTemplate.Arguments(timestampSnippet, timestampCallNode.graph().getGuardsStage(), tool.getLoweringStage());
                args.add("counterID", timestampCallNode.counterID());

                SnippetTemplate template = template(tool, timestampCallNode, args);
                template.setMayRemoveLocation(true);
                template.instantiate(tool.getMetaAccess(), timestampCallNode, SnippetTemplate.DEFAULT_REPLACER, args);
            }
        }
    }
}
