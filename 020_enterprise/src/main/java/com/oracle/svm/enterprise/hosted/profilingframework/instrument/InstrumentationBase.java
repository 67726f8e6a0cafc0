/*
 * Lowers profiling instrumentation nodes into plain graph operations and prepares the metadata
 * those operations depend on. beforeCompilation must run before any lowering: it reserves the
 * per-type monitor counters at the start of the data storage and fixes the set of types that
 * isInstrumentable accepts. lowerInstrumentation sends each node kind to its own routine.
 * Entry-style probes (markers, slots, type nodes) register their inlined calling context with the
 * shared metadata builder to get a counter ID, then emit a read-add-write of a counter before the
 * probe. Accesses emit a receiver-type foreign call instead, and typed writes expand into an
 * exact-type instanceof chain. Monitor profiling is a snippet that lowers ProfilingFlushNode.
 */
package com.oracle.svm.enterprise.hosted.profilingframework.instrument;

import com.oracle.svm.core.code.IsolateEnterStub;
import com.oracle.svm.core.graal.snippets.NodeLoweringProvider;
import com.oracle.svm.core.graal.snippets.SubstrateTemplates;
import com.oracle.svm.core.hub.DynamicHub;
import com.oracle.svm.core.hub.DynamicHubSupport;
import com.oracle.svm.core.meta.SharedMethod;
import com.oracle.svm.core.util.VMError;
import com.oracle.svm.enterprise.hosted.profiling.features.ProfilingFeature;
import com.oracle.svm.enterprise.hosted.profilingframework.nodes.EntryProbeNode;
import com.oracle.svm.enterprise.hosted.profilingframework.nodes.InstrumentationNode;
import com.oracle.svm.enterprise.hosted.profilingframework.nodes.ProfilingFlushNode;
import com.oracle.svm.enterprise.hosted.profilingframework.nodes.ProfilingMarkerNode;
import com.oracle.svm.enterprise.hosted.profilingframework.nodes.ProfilingReadNode;
import com.oracle.svm.enterprise.hosted.profilingframework.nodes.ProfilingSlotNode;
import com.oracle.svm.enterprise.hosted.profilingframework.nodes.ProfilingTimestampNode;
import com.oracle.svm.enterprise.hosted.profilingframework.nodes.ProfilingAccessNode;
import com.oracle.svm.enterprise.hosted.profilingframework.nodes.ProfilingTypeNode;
import com.oracle.svm.enterprise.hosted.profilingframework.nodes.ProfilingValueNode;
import com.oracle.svm.enterprise.hosted.profilingframework.nodes.ProfilingWriteNode;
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
import jdk.graal.compiler.nodes.memory.address.OffsetAddressNode;
import jdk.graal.compiler.nodes.spi.Lowerable;
import jdk.graal.compiler.nodes.spi.LoweringTool;
import jdk.graal.compiler.options.OptionValues;
import jdk.graal.compiler.phases.util.Providers;
import jdk.graal.compiler.replacements.SnippetTemplate;
import jdk.graal.compiler.replacements.Snippets;
import jdk.vm.ci.meta.JavaKind;
import jdk.vm.ci.meta.JavaType;
import jdk.vm.ci.meta.ResolvedJavaMethod;
import jdk.vm.ci.meta.ResolvedJavaType;

import org.graalvm.nativeimage.ImageSingletons;

/**
 * Support class for instrumentation that relies on {@link InstrumentationData} and {@link Metadata}
 * to be filled with data as part of the {@link FeatureImpl.BeforeCompilationAccessImpl} stage of the profiling
 * instrumentation. Lowers more complex nodes, e.g., {@link ProfilingMarkerNode},
 * {@link ProfilingSlotNode}, {@link ProfilingReadNode}, {@link ProfilingWriteNode} and
 * {@link ProfilingTypeNode}, to simpler ones.
 */
public abstract class InstrumentationBase implements ProfilingInstrumentation {
    /**
     * Created once and returned by every createMetadataBuilder call, so the probes lowered by this
     * instance and the settings from beforeCompilation share one builder.
     */
    private final Metadata.Builder metadataBuilder;
    /**
     * Supplies counter-slot reservation, the storage layout (counter width and off-heap base) and
     * the list of types that must not be instrumented.
     */
    private final InstrumentationData instrumentationData;

    protected InstrumentationBase(InstrumentationData instrumentationData) {
        this.instrumentationData = instrumentationData;
        metadataBuilder = new Metadata.Builder();
    }

    @Override
    public Metadata.Builder createMetadataBuilder() {
        return metadataBuilder;
    }

    @Override
    public void lowerInstrumentation(InstrumentationNode instrumentation, LoweringTool tool) {
        if (instrumentation instanceof ProfilingMarkerNode marker) {
            lowerMarker(marker, tool);
        } else if (instrumentation instanceof ProfilingSlotNode slot) {
            lowerSlot(slot, tool);
        } else if (instrumentation instanceof ProfilingWriteNode write) {
            lowerWrite(write, tool);
        } else if (instrumentation instanceof ProfilingReadNode read) {
            lowerRead(read, tool);
        } else if (instrumentation instanceof ProfilingTypeNode typeNode) {
            lowerTypeProfile(typeNode, tool);
        } else {
            ProfilingInstrumentation.super.lowerInstrumentation(instrumentation, tool);
        }
    }

    @Override
    public boolean isEntryPoint(ResolvedJavaMethod method) {
        return ((SharedMethod) method).isEntryPoint();
    }

    @Override
    public void registerLowerings(OptionValues options, Providers providers, Map<Class<? extends Node>, NodeLoweringProvider<?>> lowerings) {
        ProfilingInstrumentation.super.registerLowerings(options, providers, lowerings);
        new MonitorEnterSnippets<>(options, providers, lowerings);
    }

    @Override
    public void beforeCompilation(FeatureImpl.BeforeCompilationAccessImpl arg) {
        initMaxMonitorTypeId();
        configureTypesToInstrument(arg);
    }

    /**
     * Reserves one counter per type ID from 0 to the maximum, e.g. a maximum type ID of 500
     * reserves 501 slots. With profiling disabled the maximum is set to 0 and nothing is reserved.
     */
    private void initMaxMonitorTypeId() {
        if (!ProfilingFeature.Options.ProfilingEnabled.getValue()) {
            metadataBuilder.setMaxMonitorTypeID(0);
            return;
        }
        int maxMonitorTypeID = ImageSingletons.lookup(DynamicHubSupport.class).getMaxTypeId();
        VMError.guarantee(maxMonitorTypeID > 0, "maxTypeID should be positive!");
        // The returned start index must be 0, which the monitor snippet relies on by reading its
        // counts at offset 0.
        VMError.guarantee(ProfilingData.singleton().commonInstrumentationData().reserveUniqueCounterIDSlots(maxMonitorTypeID + 1) == 0, "The monitor record should be at the beginning of the data storage.");
        metadataBuilder.setMaxMonitorTypeID(maxMonitorTypeID);
    }

    /**
     * The option is a comma-separated list of packages, each split on dots into segments;
     * "com.foo,org" becomes [com, foo] and [org]. With the option unset no type is selected.
     * IsolateEnterStub is added regardless of the prefixes.
     */
    private void configureTypesToInstrument(FeatureImpl.BeforeCompilationAccessImpl arg) {
        if (!ProfilingFeature.Options.ProfilingPackagePrefixes.hasBeenSet()) {
            metadataBuilder.setTypesToInstrument(Collections.emptySet());
            return;
        }
        Set<List<String>> parsedPrefixes = Arrays.stream(ProfilingFeature.Options.ProfilingPackagePrefixes.getValue().split(",")).map(s -> s.split("\\.")).map(Arrays::asList)
                        .collect(Collectors.toSet());
        Set<String> typesToProfile = arg.getUniverse().getTypes().stream().filter(t -> isInPackagePrefixes(t, parsedPrefixes)).map(JavaType::toClassName).collect(Collectors.toSet());
        typesToProfile.add(IsolateEnterStub.class.getName());
        metadataBuilder.setTypesToInstrument(typesToProfile);
    }

    private static boolean isInPackagePrefixes(HostedType t, Set<List<String>> parsedPackages) {
        if (t.isPrimitive() || (t.isArray() && t.getBaseType().isPrimitive())) {
            // always profile primitives
            return true;
        }
        // Matching is done segment by segment, so prefix com.fo does not match package com.foo.
        List<String> packageParts = packageParts(t);
        return parsedPackages.stream().anyMatch(p -> hasPrefix(packageParts, p));
    }

    /**
     * Drops the last dot-separated segment, the simple class name: "com.foo.Bar" yields [com,
     * foo], and a type without a package yields an empty list.
     */
    private static List<String> packageParts(HostedType t) {
        String[] javaName = t.toJavaName().split("\\.");
        return List.of(Arrays.copyOf(javaName, javaName.length - 1));
    }

    private static boolean hasPrefix(List<String> parts, List<String> prefix) {
        // A prefix longer than the package can't match, and this check also keeps subList from
        // being asked for more elements than exist.
        if (prefix.size() > parts.size()) {
            return false;
        }
        return parts.subList(0, prefix.size()).equals(prefix);
    }

    @Override
    public boolean isInstrumentable(HostedMethod method) {
        return !SubstrateCompilationDirectives.isDeoptTarget(method) &&
                        !instrumentationData.isTypeNonInstrumentable(method.getDeclaringClass().getJavaClass().getName()) &&
                        metadataBuilder.shouldInstrumentType(method.getDeclaringClass());
    }

    private void lowerMarker(ProfilingMarkerNode marker, LoweringTool tool) {
        // Without a source position no calling context can be built, since callingContextOf
        // asserts a non-null position. With assertions off the marker is removed without being
        // instrumented.
        if (marker.getNodeSourcePosition() == null) {
            assert false : "Should not call lower with node without node source position.";
            marker.graph().removeFixed(marker);
            return;
        }
        // A method-entry marker takes one counter slot and always increments the counter at
        // position 0.
        lowerEntryProbe(marker, tool, new CommonInstrumentationData.MethodEntryPayload(), () -> instrumentationData.reserveUniqueCounterIDSlots(1), 0);
    }

    private void lowerEntryProbe(EntryProbeNode probe, LoweringTool tool, CallingContextForest.Payload payload, IntSupplier counterReservation, int position) {
        // The counter code is inserted before the probe, so removing the probe afterwards leaves
        // the increment in its place in the control flow.
        emitEntryProbe(probe, tool, payload, counterReservation, position);
        probe.graph().removeFixed(probe);
    }

    /**
     * The increment constant matches the counter width, a long 1 for 64-bit counters and an int 1
     * otherwise. The read and the write are plain memory accesses with no barrier.
     */
    protected void incrementCounter(StructuredGraph graph, EntryProbeNode probe, OffsetAddressNode address) {
        InstrumentationData.CounterWordSize counterWordSize = instrumentationData.storage().counterWordSize();
        JavaKind kind = counterWordSize.kind();
        ValueNode increment = counterWordSize == InstrumentationData.CounterWordSize.Bits64  ? graph.unique(ConstantNode.forLong(1L)) : graph.unique(ConstantNode.forInt(1));
        ReadNode currentValue = graph.add(new ReadNode(address, InstrumentationData.PROFILING_LOCATION, StampFactory.forKind(kind), BarrierType.NONE, MemoryOrderMode.PLAIN));
        ValueNode addNode = graph.addOrUniqueWithInputs(AddNode.create(currentValue, increment, NodeView.DEFAULT));
        // A side-effect-free write needs no frame state, so it can be placed at the probe's
        // position in the graph.
        WriteNode write = graph.add(SideEffectFreeWriteNode.createWithoutSideEffect(address, InstrumentationData.PROFILING_LOCATION, addNode));
        // Both nodes are placed before the probe, and the read is then placed before the write,
        // giving read, write, probe in control-flow order.
        graph.addBeforeFixed(probe, write);
        graph.addBeforeFixed(write, currentValue);
    }

    private void lowerSlot(ProfilingSlotNode slot, LoweringTool tool) {
        if (slot.getNodeSourcePosition() == null) {
            assert false : "Should not call lower with node without node source position.";
            slot.graph().removeFixed(slot);
            return;
        }
        // Flagged slots record an if with only its keys, and the others record a switch with keys
        // and values. One slot is reserved per value, and the slot's position chooses which of
        // those counters this probe increments.
        lowerEntryProbe(slot, tool, slot.isFlagged() ? new CommonInstrumentationData.IfPayload(slot.getKeys()) : new CommonInstrumentationData.SwitchPayload(slot.getKeys(), slot.getValues()),
                        () -> instrumentationData.reserveUniqueCounterIDSlots(slot.getValues().length), slot.getPosition());
    }

    private void lowerTypeProfile(ProfilingTypeNode typeNode, LoweringTool tool) {
        // Reserves one counter per profiled type from the common instrumentation data, and passes
        // the node's getTypeCount() as the position within that block.
        lowerEntryProbe(typeNode, tool, new CommonInstrumentationData.VirtualCallPayload(typeNode.getTypeIds()),
                        () -> ProfilingData.singleton().commonInstrumentationData().reserveUniqueCounterIDSlots(typeNode.getTypes().length), typeNode.getTypeCount());
    }

    private void lowerRead(ProfilingReadNode read, LoweringTool tool) {
        // Reads never carry a type profile, so their context is recorded with an InstanceOfPayload
        // that has no types.
        assert read.getTypes() == null : "Unexpected non-null type profile for instanceof node" + read.getNode();
        lowerAccess(read, tool, new CommonInstrumentationData.InstanceOfPayload(null));
        read.graph().removeFixed(read);
    }

    private void lowerWrite(ProfilingWriteNode write, LoweringTool tool) {
        // Writes without a type profile get the receiver-type runtime call, and non-empty profiles
        // get the instanceof dispatch. With an empty type array nothing is emitted and the node is
        // only removed.
        if (write.getTypes() == null) {
            // no type profile exists
            lowerAccess(write, tool, new CommonInstrumentationData.VirtualCallPayload(null));
        } else if (write.getTypes().length != 0) {
            lowerTypedWrite(write, tool);
        }
        write.graph().removeFixed(write);
    }

    public static CallingContext callingContextOf(NodeSourcePosition position) {
        assert position != null;
        List<CodePosition> lineStack = new ArrayList<>();
        // Walks from the innermost inlined position out to the outermost caller, so the innermost
        // frame comes first. A probe at bci 3 of A, inlined into B at bci 7, yields [(A, 3), (B,
        // 7)].
        for (NodeSourcePosition p = position; p != null; p = p.getCaller()) {
            HostedMethod javaMethod = (HostedMethod) p.getMethod();
            lineStack.add(new CodePosition(javaMethod.getWrapped().getId(), p.getBCI()));
        }
        return CallingContext.create(lineStack);
    }

    protected void emitEntryProbe(EntryProbeNode probe, LoweringTool tool, CallingContextForest.Payload payload, IntSupplier counterReservation, int position) {
        // The builder maps the calling context and payload to a counter ID; the reservation
        // supplier is passed on to it rather than called here.
        int counterID = createMetadataBuilder().addIfAbsent(callingContextOf(probe.getNodeSourcePosition()), payload, counterReservation);
        OffsetAddressNode counterAddress = counterAddress(probe, tool, counterID, position);
        incrementCounter(probe.graph(), probe, counterAddress);
    }

    private OffsetAddressNode counterAddress(EntryProbeNode probe, LoweringTool tool, int counterID, int position) {
        StructuredGraph graph = probe.graph();
        ValueNode base = profilingBase(probe, graph);
        // Byte offset of the chosen counter within its block: position 2 with 8-byte counters
        // gives 16.
        ConstantNode offsetNode = graph.unique(ConstantNode.forInt(position * instrumentationData.storage().counterWordSize().byteCount()));
        ProfilingTimestampNode timestamp = graph.unique(new ProfilingTimestampNode());
        ConstantNode counterIDNode = graph.unique(ConstantNode.forInt(counterID));
        // The address is the profiling base plus this value, which combines the timestamp, the
        // counter ID and the byte offset.
        ProfilingValueNode value = graph.unique(new ProfilingValueNode(timestamp, counterIDNode, offsetNode));
        OffsetAddressNode address = graph.addOrUniqueWithInputs(OffsetAddressNode.create(graph.addOrUnique(AddNode.create(base, value, NodeView.DEFAULT))));

        // Both nodes are created during lowering, so they are lowered here directly.
        timestamp.lower(tool);
        value.lower(tool);
        return address;
    }

    private ValueNode profilingBase(EntryProbeNode probe, StructuredGraph graph) {
        // This addresses the memory cell that holds the profiling base, not the base itself, and
        // the cast requires off-heap storage.
        OffsetAddressNode profilingBase = graph
                        .addOrUniqueWithInputs(OffsetAddressNode.create(graph.unique(((InstrumentationData.OffHeapStorage) instrumentationData.storage()).profilingMemoryBaseNode())));
        if (isEntryPoint(graph.method())) {
            // In entry points the base is read by a fixed node placed before the probe
            ReadNode fixedBase = graph.add(new ReadNode(profilingBase, InstrumentationData.PROFILING_LOCATION, IntegerStamp.create(64), BarrierType.NONE, MemoryOrderMode.PLAIN));
            graph.addBeforeFixed(probe, fixedBase);
            return fixedBase;
        } else {
            // Outside entry points the base read floats, anchored at the graph start, so it can be
            // shared by every probe in the method.
            return graph.addOrUniqueWithInputs(
                            new FloatingReadNode(profilingBase, InstrumentationData.PROFILING_LOCATION, graph.start(), IntegerStamp.create(64)));
        }
    }

    protected void lowerTypedWrite(ProfilingWriteNode write, LoweringTool tool) {

        // New nodes inherit the write's source position, which the ProfilingTypeNode lowering
        // needs to build calling contexts.
        try (DebugCloseable ignored = write.withNodeSourcePosition()) {

            var types = write.getTypes();
            assert types.length > 0;

            var graph = write.graph();

            var start = buildTypeDispatch(tool, graph, write, types);

            // The write now points at the begin node above the first type check, and removing that
            // begin links the write directly to the dispatch.
            graph.removeFixed(start);
        }
    }

    /**
     * Builds the chain from the last type backwards. The last type gets no check and becomes the
     * final else branch, so for types [A, B, C] any receiver that is not exactly A or B is counted
     * under C. Each branch ends in its own EndNode, collected for the merge below.
     */
    private static AbstractBeginNode buildTypeDispatch(LoweringTool tool, StructuredGraph graph, ProfilingWriteNode write, jdk.vm.ci.meta.ResolvedJavaType[] types) {
        var ends = new EndNode[types.length];

        var previous = createTypeCheckBranch(types, types.length - 1, graph, ends);
        lowerTypeNode(previous, tool);
        // Each step wraps the chain built so far as the false branch of an exact-type check for
        // types[i].
        for (int i = types.length - 2; i >= 0; i--) {
            var type = types[i];

            var trueBranch = createTypeCheckBranch(types, i, graph, ends);

            LogicNode typeCheck = graph.unique(InstanceOfNode.create(TypeReference.createExactTrusted(type), write.getNode()));
            var cond = graph.add(new IfNode(typeCheck, trueBranch, previous, branchProbability(types, i)));
            previous = BeginNode.begin(cond);

            if (typeCheck instanceof Lowerable) {
                ((Lowerable) typeCheck).lower(tool);
            }

            lowerTypeNode(trueBranch, tool);
        }

        // The dispatch is spliced between the write and its old successor, and the branches rejoin
        // before that successor.
        FixedNode next = write.next();
        write.setNext(previous);

        // Two or more branches need a merge, which takes the write's state after. With one type
        // its end is replaced by the successor directly.
        if (ends.length > 1) {
            MergeNode merge = graph.add(new MergeNode());
            for (EndNode end : ends) {
                merge.addForwardEnd(end);
            }
            merge.setStateAfter(write.stateAfter());
            merge.setNext(next);
        } else {
            ends[0].replaceAtPredecessor(next);
        }
        return previous;
    }

    /**
     * Relies on createTypeCheckBranch having placed a ProfilingTypeNode right after the begin
     * node.
     */
    private static void lowerTypeNode(AbstractBeginNode previous, LoweringTool tool) {
        ((ProfilingTypeNode) previous.next()).lower(tool);
    }

    /**
     * Each branch is a begin node, then a ProfilingTypeNode for index i, then an EndNode stored at
     * ends[i] for the later merge.
     */
    private static AbstractBeginNode createTypeCheckBranch(ResolvedJavaType[] types, int i, StructuredGraph graph, EndNode[] ends) {
        ProfilingTypeNode profilingType = graph.add(new ProfilingTypeNode(types, i));
        EndNode end = graph.add(new EndNode());
        profilingType.setNext(end);
        ends[i] = end;
        return BeginNode.begin(profilingType);
    }

    /**
     * Spreads probability evenly over the types still left: with 3 types, the check for index 0
     * gets 1/3 and the check for index 1 gets 1/2.
     */
    private static ProfileData.BranchProbabilityData branchProbability(ResolvedJavaType[] types, int i) {
        return ProfileData.BranchProbabilityData.injected(1.0 / (types.length - i));
    }

    protected void lowerAccess(ProfilingAccessNode access, LoweringTool tool, CallingContextForest.Payload payload) {
        // Uses the singleton's metadata builder, and reserves as many slots as one virtual-call
        // counter has components.
        int counterID = ProfilingInstrumentation.singleton().createMetadataBuilder().addIfAbsent(callingContextOf(access.getNodeSourcePosition()), payload,
                        () -> instrumentationData.reserveUniqueCounterIDSlots(CommonInstrumentationData.ProfilingRuntimeCalls.virtualCallComponentsPerCounter()));

        StructuredGraph graph = access.graph();
        ConstantNode counterIDNode = ConstantNode.forInt(counterID, graph);

        emitReceiverTypeCall(graph, tool, access, counterIDNode);
    }

    private static void emitReceiverTypeCall(StructuredGraph graph, LoweringTool tool, ProfilingAccessNode access, ConstantNode counterIDNode) {
        ProfilingTimestampNode timestamp = graph.unique(new ProfilingTimestampNode());
        ForeignCallNode call = graph.add(new ForeignCallNode(CommonInstrumentationData.PROFILE_VIRTUAL_CALL_RECEIVER_TYPE, access.getNode(), timestamp, counterIDNode));
        // The call takes the access's state after, and is inserted before the access, which is
        // removed by its caller.
        call.setStateAfter(access.stateAfter());
        graph.addBeforeFixed(access, call);
        // The timestamp is lowered immediately because it is created during this lowering.
        timestamp.lower(tool);
    }

    /**
     * Snippet for inserting profiling instrumentation into every single monitor method invocation to
     * profile the type of the object.
     *
     */
    static final class MonitorEnterSnippets<T extends FixedWithNextNode> extends SubstrateTemplates implements Snippets {
        /**
         * Snippet built from profileMonitorEnterSnippet and used each time a ProfilingFlushNode is
         * lowered.
         */
        private final SnippetTemplate.SnippetInfo snippetInfo;

        private MonitorEnterSnippets(
                        OptionValues options, Providers runtime, Map<Class<? extends Node>, NodeLoweringProvider<?>> lowerings) {
            super(options, runtime);
            this.snippetInfo = snippet(runtime,
                            MonitorEnterSnippets.class,
                            "profileMonitorEnterSnippet");
            // Registering here is the only way the flush lowering reaches the map passed to
            // registerLowerings.
            lowerings.put(ProfilingFlushNode.class, new MonitorEnterLowering());
        }

        @Snippet(allowMissingProbabilities = true)
        private static void profileMonitorEnterSnippet(Object object) {
            // The monitor counters are indexed by type ID, which fits in the maxTypeId + 1 slots
            // reserved by initMaxMonitorTypeId.
            DynamicHub hub = DynamicHub.fromClass(object.getClass());
            int typeID = hub.getTypeID();

            CommonInstrumentationData blob = (CommonInstrumentationData) InstrumentationData.singleton();
            // Offset 0 matches the guarantee in initMaxMonitorTypeId that the monitor record
            // starts at the beginning of the data storage.
            long top = 0;
            long currentValue = blob.readMonitorCount(top, typeID);
            // The count is incremented by a plain read and a side-effect-free write, so the
            // snippet adds no frame state.
            blob.sideEffectFreeWriteMonitorCount(top, typeID, currentValue + 1);
        }

        private class MonitorEnterLowering implements NodeLoweringProvider<ProfilingFlushNode> {

            public void lowerFlush(ProfilingFlushNode flush, LoweringTool tool) {
                // The snippet's only parameter is bound to the flushed value, whose runtime class
                // selects the counter.
                SnippetTemplate.Arguments args = new SnippetTemplate.Arguments(snippetInfo, flush.graph().getGuardsStage(), tool.getLoweringStage());
                args.add("object", flush.getValue());

                SnippetTemplate template = template(tool, flush, args);
                // Allowing the location to be removed lets the template replace the flush node
                // completely when it is instantiated.
                template.setMayRemoveLocation(true);
                template.instantiate(tool.getMetaAccess(), flush, SnippetTemplate.DEFAULT_REPLACER, args);
            }

            @Override
            public void lower(Node n, LoweringTool tool) {
                lowerFlush((ProfilingFlushNode) n, tool);
            }
        }
    }

}
