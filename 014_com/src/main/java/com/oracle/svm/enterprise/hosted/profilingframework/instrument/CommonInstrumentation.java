/*
 * Turns profiling instrumentation nodes in compiler graphs into counter increments, type-check
 * cascades, foreign calls and snippet instances, and records each instrumented site in the
 * metadata builder under its calling context. The public lower method filters nodes through
 * Instrumentation.shouldLower, and doLower then hands each node to a private overload chosen by
 * node class. Most overloads reach reserveCounterAndInsertIncrement, which gets a counter ID from
 * metadataBuilder.addIfAbsent, builds a striped address from the node's counter memory, and
 * inserts a read-add-write of that counter. beforeCompilation must run before any node is lowered,
 * because it reserves the per-type counter slots at counter ID 0 and sets the types to instrument.
 * The instrumentationData and metadataBuilder fields are state shared by all of these steps.
 */
package com.oracle.svm.enterprise.hosted.profilingframework.instrument;

import com.oracle.svm.core.code.IsolateEnterStub;
import com.oracle.svm.core.graal.snippets.SubstrateTemplates;
import com.oracle.svm.core.hub.DynamicHub;
import com.oracle.svm.core.hub.DynamicHubSupport;
import com.oracle.svm.core.meta.SharedMethod;
import com.oracle.svm.enterprise.hosted.profilingframework.ProfilingOptions;
import com.oracle.svm.enterprise.hosted.profilingframework.nodes.ConditionalInstrumentationNode;
import com.oracle.svm.enterprise.hosted.profilingframework.nodes.CounterInstrumentationNode;
import com.oracle.svm.enterprise.hosted.profilingframework.nodes.InstanceOfInstrumentationNode;
import com.oracle.svm.enterprise.hosted.profilingframework.nodes.InstrumentationNode;
import com.oracle.svm.enterprise.hosted.profilingframework.nodes.LoweredMethodCallTimestampInstrumentationNode;
import com.oracle.svm.enterprise.hosted.profilingframework.nodes.LoweredTypeTrackingInstrumentationNode;
import com.oracle.svm.enterprise.hosted.profilingframework.nodes.MethodCallTimestampInstrumentationNode;
import com.oracle.svm.enterprise.hosted.profilingframework.nodes.MethodEntryInstrumentationNode;
import com.oracle.svm.enterprise.hosted.profilingframework.nodes.MonitorInstrumentationNode;
import com.oracle.svm.enterprise.hosted.profilingframework.nodes.StripedByteOffsetFromProfilingMemoryBaseNode;
import com.oracle.svm.enterprise.hosted.profilingframework.nodes.TypeTrackingInstrumentationNode;
import com.oracle.svm.enterprise.hosted.profilingframework.nodes.VirtualCallInstrumentationNode;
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
import com.oracle.svm.shared.util.VMError;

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
import jdk.graal.compiler.core.common.type.AbstractPointerStamp;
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
import jdk.graal.compiler.nodes.PiNode;
import jdk.graal.compiler.nodes.ProfileData;
import jdk.graal.compiler.nodes.SnippetAnchorNode;
import jdk.graal.compiler.nodes.StructuredGraph;
import jdk.graal.compiler.nodes.ValueNode;
import jdk.graal.compiler.nodes.calc.AddNode;
import jdk.graal.compiler.nodes.calc.IsNullNode;
import jdk.graal.compiler.nodes.extended.BranchProbabilityNode;
import jdk.graal.compiler.nodes.extended.ForeignCallNode;
import jdk.graal.compiler.nodes.java.InstanceOfNode;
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

/**
 * Shared base implementation of {@link Instrumentation}. Provides the counter and timestamp
 * storage model, the shared node-lowering logic (method entry, conditional, virtual call,
 * instance-of, type-tracking and method call timestamp nodes), and the registration of the
 * profiling snippets.
 * <p>
 * The {@link InstrumentationSnippets} class below holds the snippet templates and their
 * node-to-snippet lowering wiring.
 */
public abstract class CommonInstrumentation implements Instrumentation {

    /// The object to which to write local profiling metadata.
    private final Metadata.Builder metadataBuilder;
    /// The profiling data.
    protected final InstrumentationData instrumentationData;

    /**
     * Both arguments are stored as given. The builder is the one metadataBuilder() returns, and
     * every lowering below registers calling contexts in it.
     */
    protected CommonInstrumentation(InstrumentationData instrumentationData, Metadata.Builder metadataBuilder) {
        this.instrumentationData = instrumentationData;
        this.metadataBuilder = metadataBuilder;
    }

    @Override
    public Metadata.Builder metadataBuilder() {
        return metadataBuilder;
    }

    @Override
    public final void lower(InstrumentationNode instrumentationNode, LoweringTool tool) {
        // The cast assumes each InstrumentationNode is also a graph ValueNode. When shouldLower
        // rejects the node, nothing happens and the node stays in the graph unchanged.
        if (Instrumentation.shouldLower((ValueNode) instrumentationNode)) {
            doLower(instrumentationNode, tool);
        }
    }

    /**
     * Lowers the profiling node based on its type. Nodes not handled here are passed to the
     * default lowering of {@link Instrumentation}.
     */
    protected void doLower(InstrumentationNode instrumentationNode, LoweringTool tool) {
        // Each instanceof branch sends the node to the matching private overload. Any other node
        // type, including MonitorInstrumentationNode and
        // LoweredMethodCallTimestampInstrumentationNode (for which InstrumentationSnippets
        // registers lowerings), falls through to the interface's default lowering.
        if (instrumentationNode instanceof MethodEntryInstrumentationNode methodEntryInstrumentationNode) {
            lower(methodEntryInstrumentationNode, tool);
        } else if (instrumentationNode instanceof ConditionalInstrumentationNode conditionalProfilingNode) {
            lower(conditionalProfilingNode, tool);
        } else if (instrumentationNode instanceof VirtualCallInstrumentationNode virtualCallInstrumentationNode) {
            lower(virtualCallInstrumentationNode, tool);
        } else if (instrumentationNode instanceof InstanceOfInstrumentationNode instanceOfInstrumentationNode) {
            lower(instanceOfInstrumentationNode, tool);
        } else if (instrumentationNode instanceof LoweredTypeTrackingInstrumentationNode loweredTypeTrackingInstrumentationNode) {
            lower(loweredTypeTrackingInstrumentationNode, tool);
        } else if (instrumentationNode instanceof MethodCallTimestampInstrumentationNode methodCallTimestampInstrumentationNode) {
            lower(methodCallTimestampInstrumentationNode, tool);
        } else {
            Instrumentation.super.lower(instrumentationNode, tool);
        }
    }

    @Override
    public boolean shouldAllocateCountersMemory(ResolvedJavaMethod method) {
        // The cast requires a SharedMethod. Only methods that are entry points are given their own
        // counter memory.
        return ((SharedMethod) method).isEntryPoint();
    }

    @Override
    public void registerLowering(OptionValues options, Providers providers, Map<Class<? extends Node>, ? super InstrumentationNodeLoweringProvider<?>> lowerings) {
        // The interface's registrations are added first. Building InstrumentationSnippets then
        // puts two more lowering providers into the same map as a side effect, and the object
        // itself is not kept. A later put with the same key replaces an earlier entry.
        Instrumentation.super.registerLowering(options, providers, lowerings);
        // noinspection unused
        new InstrumentationSnippets<>(options, providers, lowerings);
    }

    @Override
    public void beforeCompilation(FeatureImpl.BeforeCompilationAccessImpl access) {
        // Type slots are reserved before anything else in this method, because
        // allocateCounterSlotsForTypesAndSetMaxTypeID requires its reservation to come first and
        // start at counter ID 0.
        allocateCounterSlotsForTypesAndSetMaxTypeID();
        computeTypesToInstrument(access);
    }

    @Override
    public void afterHeapLayout(FeatureImpl.AfterHeapLayoutAccessImpl access) {
        // Nothing to do.
    }

    private void allocateCounterSlotsForTypesAndSetMaxTypeID() {
        // When profiling is disabled, no slots are reserved and the maximum monitor type ID
        // recorded is 0.
        if (!ProfilingOptions.ProfilingEnabled.getValue()) {
            metadataBuilder.setMaxMonitorTypeID(0);
        } else {
            int maxTypeID = DynamicHubSupport.currentLayer().getMaxTypeId();
            VMError.guarantee(maxTypeID > 0, "maxTypeID should be positive!");
            // Allocate counter slots for types. This must be the first reservation of unique
            // counter ID slots, so that the slots for types start at counter ID 0.
            int counterID = ProfilingData.singleton().commonInstrumentationData().reserveNonStripedUniqueCounterIDSlots(maxTypeID + 1);
            // If any other unique-counter reservation ran earlier, counterID would be nonzero and
            // the guarantee would stop the build.
            VMError.guarantee(counterID == 0, "The monitor record should be at the beginning of the data storage.");
            metadataBuilder.setMaxMonitorTypeID(maxTypeID);
        }
    }

    private void computeTypesToInstrument(FeatureImpl.BeforeCompilationAccessImpl access) {
        // With no package prefixes set, the recorded set of types to instrument is empty.
        if (!ProfilingOptions.ProfilingPackagePrefixes.hasBeenSet()) {
            metadataBuilder.setTypesToInstrument(Collections.emptySet());
        } else {
            // The option is a comma-separated list, and each entry is split at dots into package
            // segments. For example, "com.acme,org.util" becomes the set {[com, acme], [org,
            // util]}.
            Set<List<String>> acceptedQualifiers = Arrays.stream(ProfilingOptions.ProfilingPackagePrefixes.getValue().split(","))
                            .map(p -> p.split("\\."))
                            .map(Arrays::asList)
                            .collect(Collectors.toSet());
            // Every type in the hosted universe that matches a prefix contributes its class name.
            // IsolateEnterStub is then added whatever the prefixes are.
            Set<String> typesToInstrument = access.getUniverse().getTypes().stream()
                            .filter(t -> typeMatchesPackagePrefix(t, acceptedQualifiers))
                            .map(JavaType::toClassName)
                            .collect(Collectors.toSet());
            typesToInstrument.add(IsolateEnterStub.class.getName());
            metadataBuilder.setTypesToInstrument(typesToInstrument);
        }
    }

    private static boolean typeMatchesPackagePrefix(HostedType type, Set<List<String>> prefixes) {
        // Primitive types, and arrays whose base type is primitive, always match. They therefore
        // land in the set whenever any prefix is configured.
        if (type.isPrimitive() || (type.isArray() && type.getBaseType().isPrimitive())) {
            return true;
        } else {
            // Other types are compared by package segments rather than by raw string prefix.
            List<String> typeQualifier = qualifierList(type);
            return prefixes.stream().anyMatch(prefix -> listStartsWith(typeQualifier, prefix));
        }
    }

    private static List<String> qualifierList(HostedType type) {
        // The last dot-separated segment of the Java name, the simple class name, is dropped. For
        // example, "com.acme.Foo" yields [com, acme], and a name with no dot yields an empty list.
        String[] qualifiers = type.toJavaName().split("\\.");
        return List.of(Arrays.copyOf(qualifiers, qualifiers.length - 1));
    }

    private static boolean listStartsWith(List<String> original, List<String> prefix) {
        // This check also guards the subList call below, which would throw if the prefix were
        // longer than the type's package path.
        if (prefix.size() > original.size()) {
            return false;
        }
        // Matching is whole-segment. The prefix [com, ac] does not match package [com, acme],
        // because "ac" is not equal to "acme".
        return original.subList(0, prefix.size()).equals(prefix);
    }

    @Override
    public boolean shouldInstrument(HostedMethod method) {
        // A method is instrumented only if it is not a deoptimization target, its declaring class
        // name is not marked non-instrumentable, and the metadata builder accepts its declaring
        // type.
        return !SubstrateCompilationDirectives.isDeoptTarget(method) && !instrumentationData.isTypeNonInstrumentable(method.getDeclaringClass().getJavaClass().getName()) &&
                        metadataBuilder.shouldInstrumentType(method.getDeclaringClass());
    }

    private void lower(MethodEntryInstrumentationNode methodEntryInstrumentationNode, LoweringTool tool) {
        /*
         * A node without a source position cannot be attributed to a calling context, so it is
         * removed instead.
         */
        if (methodEntryInstrumentationNode.getNodeSourcePosition() == null) {
            // With assertions enabled, this fails. Without them, the node is removed and no
            // counter is reserved.
            assert false : "Should not call lower with node without node source position.";
            methodEntryInstrumentationNode.graph().removeFixed(methodEntryInstrumentationNode);
            return;
        }
        // The calling context gets one striped slot, and this node always increments component 0.
        lowerInstrumentationNodeToCounter(methodEntryInstrumentationNode, tool, new CommonInstrumentationData.MethodEntryPayload(),
                        () -> instrumentationData.reserveStripedUniqueCounterIDSlots(1), 0, methodEntryInstrumentationNode.getCounterMemory(),
                        methodEntryInstrumentationNode.getStripID());
    }

    /**
     * Reserves a counter slot according to the given counterAllocator for the node according to its
     * parent method and bci. Adds the payload in the metadata, inserts the counter increment for
     * the node and removes the node.
     */
    private void lowerInstrumentationNodeToCounter(CounterInstrumentationNode instrumentationNode, LoweringTool tool, CallingContextForest.Payload payload, IntSupplier counterAllocator,
                    int counterComponent, ValueNode counterMemory, ValueNode stripIDNode) {
        // The increment is inserted before the node, so removing the node afterwards leaves the
        // increment in its place in the control flow.
        reserveCounterAndInsertIncrement(instrumentationNode, tool, payload, counterAllocator, counterComponent, counterMemory, stripIDNode);
        instrumentationNode.graph().removeFixed(instrumentationNode);
    }

    /// Inserts an increment operation for the counter at the given address.
    protected void insertCounterIncrement(StructuredGraph graph, CounterInstrumentationNode instrumentationNode, OffsetAddressNode offsetAddress) {
        // The constant 1 has the same width as the counter kind, so the add works on matching
        // types. For example, Bits64 pairs a long read with a long constant.
        InstrumentationData.CounterWordSize counterWordSize = instrumentationData.storage().counterWordSize();
        JavaKind counterKind = counterWordSize.kind();
        ValueNode increment = (counterWordSize == InstrumentationData.CounterWordSize.Bits64) ? graph.unique(ConstantNode.forLong(1)) : graph.unique(ConstantNode.forInt(1));
        // The read and the write are both plain accesses to the profiling location, with no
        // barrier and a PLAIN memory order.
        ReadNode memoryRead = graph.add(new ReadNode(offsetAddress, InstrumentationData.PROFILING_LOCATION, StampFactory.forKind(counterKind), BarrierType.NONE, MemoryOrderMode.PLAIN));
        ValueNode addNode = graph.addOrUniqueWithInputs(AddNode.create(memoryRead, increment, NodeView.DEFAULT));
        WriteNode memoryWrite = graph.add(SideEffectFreeWriteNode.createWithoutSideEffect(offsetAddress, InstrumentationData.PROFILING_LOCATION, addNode));
        // The write goes before the node first, then the read goes before the write. The resulting
        // order is read, then write, then the instrumentation node; reversing these two calls
        // would fail, because the write would not yet be in the graph.
        graph.addBeforeFixed(instrumentationNode, memoryWrite);
        graph.addBeforeFixed(memoryWrite, memoryRead);
    }

    private void lower(ConditionalInstrumentationNode instrumentationNode, LoweringTool tool) {
        if (instrumentationNode.getNodeSourcePosition() == null) {
            // As with method entry, a node without a position is removed, and assertions flag the
            // case.
            assert false : "Should not call lower with node without node source position.";
            instrumentationNode.graph().removeFixed(instrumentationNode);
            return;
        }
        // An if node gets an IfPayload built from its successor BCIs. A switch node gets a
        // SwitchPayload that also carries its key successors.
        CommonInstrumentationData.ConditionalPayload payload = instrumentationNode.isIfNode()
                        ? new CommonInstrumentationData.IfPayload(instrumentationNode.successorBCIs())
                        : new CommonInstrumentationData.SwitchPayload(instrumentationNode.successorBCIs(), instrumentationNode.keySuccessors());
        // The allocator reserves one slot per key successor, and componentIndex picks the slot
        // this node increments. That slot sits at byte offset componentIndex times the counter
        // size; with 8-byte counters, component 2 is 16 bytes into the counter.
        lowerInstrumentationNodeToCounter(instrumentationNode, tool, payload,
                        () -> instrumentationData.reserveStripedUniqueCounterIDSlots(instrumentationNode.keySuccessors().length), instrumentationNode.componentIndex(),
                        instrumentationNode.getCounterMemory(), instrumentationNode.getStripID());
    }

    private void lower(LoweredTypeTrackingInstrumentationNode instrumentationNode, LoweringTool tool) {
        // One striped slot is reserved per tracked type, and typeIndex selects the component that
        // belongs to this node's type.
        lowerInstrumentationNodeToCounter(instrumentationNode, tool, createPayload(instrumentationNode),
                        () -> ProfilingData.singleton().commonInstrumentationData().reserveStripedUniqueCounterIDSlots(instrumentationNode.types().length), instrumentationNode.typeIndex(),
                        instrumentationNode.getCounterMemory(), instrumentationNode.getStripID());
    }

    private void lower(InstanceOfInstrumentationNode instrumentationNode, LoweringTool tool) {
        // The replacement is built off this node's next pointer, so removing the node afterwards
        // splices the replacement into the control flow.
        lower(instrumentationNode, tool, LoweredTypeTrackingInstrumentationNode.Kind.INSTANCE_OF);
        instrumentationNode.graph().removeFixed(instrumentationNode);
    }

    private void lower(VirtualCallInstrumentationNode instrumentationNode, LoweringTool tool) {
        lower(instrumentationNode, tool, LoweredTypeTrackingInstrumentationNode.Kind.VIRTUAL_CALL);
        instrumentationNode.graph().removeFixed(instrumentationNode);
    }

    private void lower(TypeTrackingInstrumentationNode instrumentationNode, LoweringTool tool, LoweredTypeTrackingInstrumentationNode.Kind kind) {
        // Types of null means the receiver types are unknown, so profiling falls back to a runtime
        // foreign call. An empty array inserts nothing, and the caller then simply removes the
        // node.
        if (instrumentationNode.types() == null) {
            reserveCounterAndInsertIncrementForUnknownTypes(instrumentationNode, createPayload(kind, null), instrumentationNode.getStripID());
        } else if (instrumentationNode.types().length != 0) {
            // The original successor is captured before the cascade is inserted between this node
            // and that successor.
            FixedNode instrumentationNext = instrumentationNode.next();
            reserveCounterAndInsertIncrementForKnownTypes(instrumentationNode, tool, kind);
            if (kind.equals(LoweredTypeTrackingInstrumentationNode.Kind.INSTANCE_OF)) {
                // Only instance-of profiling adds a null guard, and only when the receiver's stamp
                // does not already prove it is non-null.
                boolean isReceiverNonNull = ((AbstractPointerStamp) instrumentationNode.receiver().stamp(NodeView.DEFAULT)).nonNull();
                if (!isReceiverNonNull) {
                    StructuredGraph graph = instrumentationNode.graph();
                    EndNode trueEnd = graph.add(new EndNode());
                    EndNode falseEnd = graph.add(new EndNode());
                    // After the cascade is built, the original successor's predecessor is the
                    // cascade's last node, either its merge or its single block's tail. That node
                    // is redirected to falseEnd.
                    FixedWithNextNode lastInstrumentationNode = (FixedWithNextNode) instrumentationNext.predecessor();
                    lastInstrumentationNode.setNext(falseEnd);
                    // The cascade head is detached from the node, so it can become the non-null
                    // branch of the new IfNode.
                    FixedNode falseSuccessor = instrumentationNode.next();
                    instrumentationNode.setNext(null);
                    // A null receiver takes trueEnd and skips the cascade. A non-null receiver
                    // enters the cascade, and the null branch is marked unlikely.
                    IfNode ifNode = graph.add(new IfNode(graph.unique(IsNullNode.create(instrumentationNode.receiver())), trueEnd, falseSuccessor, BranchProbabilityNode.NOT_LIKELY_PROFILE));
                    instrumentationNode.setNext(ifNode);
                    // Both paths meet at a merge that takes the node's frame state and continues
                    // at the original successor.
                    MergeNode merge = graph.add(new MergeNode());
                    merge.addForwardEnd(trueEnd);
                    merge.addForwardEnd(falseEnd);
                    merge.setStateAfter(instrumentationNode.stateAfter());
                    merge.setNext(instrumentationNext);
                }
            }
        }
    }

    private void lower(MethodCallTimestampInstrumentationNode instrumentationNode, LoweringTool tool) {
        StructuredGraph graph = instrumentationNode.graph();
        // A timestamp counter needs a source position, since
        // createCallingContextForNodeSourcePosition asserts it is non-null. Nodes at the same
        // calling context share a counter.
        int counterID = allocateMethodTimestampCounterForNodeSourcePosition(instrumentationNode.getNodeSourcePosition());
        LoweredMethodCallTimestampInstrumentationNode impl = graph.add(new LoweredMethodCallTimestampInstrumentationNode(counterID));
        // The replacement is added after the node before the node is removed, so it takes the
        // node's place. It is then lowered right away, in this same lowering step.
        graph.addAfterFixed(instrumentationNode, impl);
        graph.removeFixed(instrumentationNode);
        impl.lower(tool);
    }

    private int allocateMethodTimestampCounterForNodeSourcePosition(NodeSourcePosition nodeSourcePosition) {
        return allocateMethodTimestampCounterForCallingContext(createCallingContextForNodeSourcePosition(nodeSourcePosition));
    }

    protected int allocateMethodTimestampCounterForSingleMethod(HostedMethod method) {
        // This gives the same code-position list, [(method ID, 0)], as a source position at bci 0
        // of the method with no caller.
        return allocateMethodTimestampCounterForCallingContext(createCallingContextForSingleMethod(method));
    }

    private int allocateMethodTimestampCounterForCallingContext(CallingContext callingContext) {
        /*
         * Each distinct calling context maps to a single timestamp counter; the same context
         * yields the already reserved counter.
         */
        return metadataBuilder().addIfAbsent(
                        callingContext, new CommonInstrumentationData.TimestampPayload(), () -> instrumentationData.reserveNonStripedUniqueCounterIDSlots(1));
    }

    /**
     * Creates a {@link CallingContext} from the given {@link NodeSourcePosition} and its chain of
     * callers. The obtained object identifies the counter registered for it in the
     * {@link CallingContextForest} by {@link Metadata.Builder#addIfAbsent}.
     */
    private static CallingContext createCallingContextForNodeSourcePosition(NodeSourcePosition nodeSourcePosition) {
        assert nodeSourcePosition != null;
        // Code positions run from innermost to outermost, using the wrapped method's ID. For
        // example, bci 7 in b, inlined into a at bci 3, gives [(id(b), 7), (id(a), 3)].
        List<CodePosition> codePositions = new ArrayList<>();
        NodeSourcePosition current = nodeSourcePosition;
        while (current != null) {
            // The cast assumes every method in the position chain is a HostedMethod.
            HostedMethod method = (HostedMethod) current.getMethod();
            codePositions.add(new CodePosition(method.getWrapped().getId(), current.getBCI()));
            current = current.getCaller();
        }
        return CallingContext.create(codePositions);
    }

    /**
     * Creates a {@link CallingContext} from the given {@link HostedMethod}. The obtained object
     * identifies the counter registered for it in the {@link CallingContextForest} by
     * {@link Metadata.Builder#addIfAbsent}.
     */
    private static CallingContext createCallingContextForSingleMethod(HostedMethod method) {
        assert method != null;
        List<CodePosition> codePositions = new ArrayList<>();
        // The single position is the start of the method.
        codePositions.add(new CodePosition(method.getWrapped().getId(), 0));
        return CallingContext.create(codePositions);
    }

    private static CallingContextForest.Payload createPayload(LoweredTypeTrackingInstrumentationNode instrumentationNode) {
        // The kind and type IDs stored in the lowered node decide which payload is built.
        return createPayload(instrumentationNode.kind(), instrumentationNode.typeIDs());
    }

    private static CallingContextForest.Payload createPayload(LoweredTypeTrackingInstrumentationNode.Kind kind, int[] typeIDs) {
        // Type IDs may be null, which is the case for receivers with unknown types.
        return switch (kind) {
            case VIRTUAL_CALL -> new CommonInstrumentationData.VirtualCallPayload(typeIDs);
            case INSTANCE_OF -> new CommonInstrumentationData.InstanceOfPayload(typeIDs);
        };
    }

    /**
     * Reserves a counter slot for the calling context of the node and inserts a counter
     * increment.
     */
    protected void reserveCounterAndInsertIncrement(CounterInstrumentationNode instrumentationNode, LoweringTool tool, CallingContextForest.Payload payload, IntSupplier counterAllocator,
                    int counterComponent, ValueNode counterMemory, ValueNode stripIDNode) {
        // The allocator is handed to addIfAbsent, which calls it to reserve slots for a calling
        // context not yet registered, according to that method's contract stated above.
        StructuredGraph graph = instrumentationNode.graph();
        int counterID = metadataBuilder().addIfAbsent(createCallingContextForNodeSourcePosition(instrumentationNode.getNodeSourcePosition()), payload, counterAllocator);
        OffsetAddressNode offsetAddress = createOffsetAddress(instrumentationNode, tool, counterID, counterComponent, counterMemory, stripIDNode);
        insertCounterIncrement(graph, instrumentationNode, offsetAddress);
    }

    /// Creates an address node used for storing the counter with the given id at the given component.
    private OffsetAddressNode createOffsetAddress(CounterInstrumentationNode instrumentationNode, LoweringTool tool, int counterID, int counterComponent, ValueNode counterMemory,
                    ValueNode stripIDNode) {
        StructuredGraph graph = instrumentationNode.graph();
        // The component's byte offset is the component index times the counter word size. For
        // example, component 3 with 4-byte counters is at offset 12.
        int counterBytes = instrumentationData.storage().counterWordSize().byteCount();
        ConstantNode byteOffset = graph.unique(ConstantNode.forInt(counterComponent * counterBytes));
        ConstantNode counterIDNode = graph.unique(ConstantNode.forInt(counterID));
        // The absolute counter address is counterMemory plus the striped offset computed from the
        // strip ID, counter ID and component offset. Using unique lets identical constant and
        // offset nodes be shared within the graph.
        StripedByteOffsetFromProfilingMemoryBaseNode stripedByteOffsetFromProfilingMemoryBaseNode = graph.unique(
                        new StripedByteOffsetFromProfilingMemoryBaseNode(stripIDNode, counterIDNode, byteOffset));
        ValueNode absoluteCounterOffset = graph.addOrUnique(AddNode.create(counterMemory, stripedByteOffsetFromProfilingMemoryBaseNode, NodeView.DEFAULT));
        OffsetAddressNode offsetAddressNode = graph.addOrUniqueWithInputs(OffsetAddressNode.create(absoluteCounterOffset));
        // The striped offset node is lowered right away, once it and its users are in the graph.
        stripedByteOffsetFromProfilingMemoryBaseNode.lower(tool);
        return offsetAddressNode;
    }

    protected void reserveCounterAndInsertIncrementForKnownTypes(TypeTrackingInstrumentationNode instrumentationNode, LoweringTool tool, LoweredTypeTrackingInstrumentationNode.Kind kind) {
        // Nodes created inside this block are given the instrumentation node's source position.
        try (DebugCloseable closeable = instrumentationNode.withNodeSourcePosition()) {
            ResolvedJavaType[] types = instrumentationNode.types();
            assert types.length > 0;
            StructuredGraph graph = instrumentationNode.graph();
            /*
             * Build an if-cascade with one counter block per type. The begin node at the head of
             * the cascade is not needed after the instrumentation node and is removed.
             */
            AbstractBeginNode lastBlock = reserveCounterAndInsertIncrementForKnownTypes(tool, graph, instrumentationNode, kind, types);
            graph.removeFixed(lastBlock);
        }
    }

    private static AbstractBeginNode reserveCounterAndInsertIncrementForKnownTypes(LoweringTool tool, StructuredGraph graph, TypeTrackingInstrumentationNode instrumentationNode,
                    LoweredTypeTrackingInstrumentationNode.Kind kind, ResolvedJavaType[] types) {
        EndNode[] endNodes = new EndNode[types.length];
        // The cascade is built backwards. The block for the last type has no type check, so any
        // receiver that fails every earlier exact check is counted under the last type.
        AbstractBeginNode lastBlock = createCounterBlockForType(types, types.length - 1, graph, endNodes, instrumentationNode.getCounterMemory(), instrumentationNode.getStripID(), kind);
        // Each block is lowered immediately after it is created, while its begin node's successor
        // is still the lowered tracking node.
        lowerLoweredTypeTrackingInstrumentationNodeAtStartOfBlock(lastBlock, tool);

        for (int i = types.length - 2; i >= 0; i--) {
            ResolvedJavaType type = types[i];
            AbstractBeginNode currentBlock = createCounterBlockForType(types, i, graph, endNodes, instrumentationNode.getCounterMemory(), instrumentationNode.getStripID(), kind);
            // Each earlier type gets an exact-type check. For types [A, B, C], the result is:
            // exact A goes to block 0, else exact B goes to block 1, else block 2.
            LogicNode instanceOf = graph.addOrUniqueWithInputs(InstanceOfNode.create(TypeReference.createExactTrusted(type), instrumentationNode.receiver()));

            // The IfNode is wrapped in a begin node so it can serve as the false successor of the
            // next, earlier check.
            lastBlock = BeginNode.begin(graph.add(new IfNode(instanceOf, currentBlock, lastBlock, ifCascadeBranchProbability(types, i))));
            // Lower the instance-of check right away if it needs lowering.
            if (instanceOf instanceof Lowerable lowerable) {
                lowerable.lower(tool);
            }
            lowerLoweredTypeTrackingInstrumentationNodeAtStartOfBlock(currentBlock, tool);
        }

        FixedNode instrumentationNext = instrumentationNode.next();
        // The cascade head replaces the node's old successor. That successor is reattached below,
        // after the merge or the single block.
        instrumentationNode.setNext(lastBlock);

        if (endNodes.length > 1) {
            /* Connect all successors with a merge node. */
            MergeNode merge = graph.add(new MergeNode());
            for (EndNode endNode : endNodes) {
                merge.addForwardEnd(endNode);
            }
            merge.setStateAfter(instrumentationNode.stateAfter());
            merge.setNext(instrumentationNext);
        } else {
            /*
             * Single counter block needed, there is no use for a merge node. Connect the end node
             * of that block to the node that was originally succeeding the instrumentation node.
             */
            EndNode singleEndNode = endNodes[0];
            // The block's last node is pointed at the original successor, and the now unused end
            // node is deleted.
            singleEndNode.replaceAtPredecessor(instrumentationNext);
            singleEndNode.safeDelete();
        }

        return lastBlock;
    }

    private static void lowerLoweredTypeTrackingInstrumentationNodeAtStartOfBlock(AbstractBeginNode block, LoweringTool tool) {
        /*
         * Each counter block starts with the lowered type tracking node created for it.
         */
        LoweredTypeTrackingInstrumentationNode instrumentationNode = (LoweredTypeTrackingInstrumentationNode) block.next();
        // The cast relies on the block's first fixed node still being the one that
        // createCounterBlockForType put there.
        instrumentationNode.lower(tool);
    }

    private static AbstractBeginNode createCounterBlockForType(ResolvedJavaType[] types, int typeIndex, StructuredGraph graph, EndNode[] endNodes, ValueNode baseMemory, ValueNode stripID,
                    LoweredTypeTrackingInstrumentationNode.Kind kind) {
        // Each block has the form begin, then the lowered tracking node for types[typeIndex], then
        // an end. The end is stored at typeIndex so the caller can merge all ends.
        LoweredTypeTrackingInstrumentationNode instrumentationNode = graph.add(new LoweredTypeTrackingInstrumentationNode(types, typeIndex, baseMemory, stripID, kind));
        EndNode endNode = graph.add(new EndNode());
        instrumentationNode.setNext(endNode);
        endNodes[typeIndex] = endNode;
        return BeginNode.begin(instrumentationNode);
    }

    /**
     * Creates branch probability data for the check of {@code types[i]} inside the if-cascade for
     * instance-of checks and virtual call profiling, assuming that each of the remaining types is
     * equally likely.
     *
     * @param types the types that are profiled at the call site
     * @param i the index of the checked type
     * @return the branch probability for the if
     */
    private static ProfileData.BranchProbabilityData ifCascadeBranchProbability(ResolvedJavaType[] types, int i) {
        // Each value is the chance of one type among those not yet excluded. With four types, the
        // checks at i = 0, 1 and 2 get 1/4, 1/3 and 1/2.
        return ProfileData.BranchProbabilityData.injected(1.0 / (types.length - i));
    }

    protected void reserveCounterAndInsertIncrementForUnknownTypes(TypeTrackingInstrumentationNode instrumentationNode, CallingContextForest.Payload payload, ValueNode stripIDNode) {
        Metadata.Builder metaDataBuilder = Instrumentation.singleton().metadataBuilder();
        // An unknown-type site reserves virtualCallComponentsPerCounter() striped slots, once per
        // calling context. The builder used here is taken from the Instrumentation singleton.
        int counterID = metaDataBuilder.addIfAbsent(createCallingContextForNodeSourcePosition(instrumentationNode.getNodeSourcePosition()), payload,
                        () -> instrumentationData.reserveStripedUniqueCounterIDSlots(CommonInstrumentationData.ProfilingRuntimeCalls.virtualCallComponentsPerCounter()));
        StructuredGraph graph = instrumentationNode.graph();
        // This form of ConstantNode.forInt adds the constant to the graph directly.
        ConstantNode counterIDNode = ConstantNode.forInt(counterID, graph);
        insertTypeTrackingInstrumentationForUnknownTypes(graph, instrumentationNode, counterIDNode, stripIDNode);
    }

    private static void insertTypeTrackingInstrumentationForUnknownTypes(StructuredGraph graph, TypeTrackingInstrumentationNode instrumentationNode, ConstantNode counterIDNode,
                    ValueNode stripIDNode) {
        /*
         * The receiver type is profiled at run time by a foreign call.
         */
        ForeignCallNode profileVirtualCallReceiverType = graph.add(new ForeignCallNode(CommonInstrumentationData.PROFILE_VIRTUAL_CALL_RECEIVER_TYPE, instrumentationNode.receiver(), stripIDNode,
                        counterIDNode));
        // The call takes the receiver, strip ID and counter ID as arguments. It gets the node's
        // frame state after and is placed before the node, which the caller removes afterwards.
        profileVirtualCallReceiverType.setStateAfter(instrumentationNode.stateAfter());
        graph.addBeforeFixed(instrumentationNode, profileVirtualCallReceiverType);
    }

    /**
     * Snippets and their lowerings for monitor instrumentation nodes and lowered method call
     * timestamp instrumentation nodes.
     */
    static final class InstrumentationSnippets<T extends FixedWithNextNode> extends SubstrateTemplates implements Snippets {
        /**
         * These hold the snippets resolved by method name in the constructor, and they are used by
         * the two lowering classes below.
         */
        private final SnippetTemplate.SnippetInfo profileMonitorEnterSnippet;
        private final SnippetTemplate.SnippetInfo profileMethodCallTimestampSnippet;

        private InstrumentationSnippets(OptionValues options, Providers providers, Map<Class<? extends Node>, ? super InstrumentationNodeLoweringProvider<?>> lowerings) {
            super(options, providers);

            // The strings must match the snippet method names below. Renaming a method without
            // updating its string would break the lookup.
            profileMonitorEnterSnippet = snippet(providers, InstrumentationSnippets.class, "profileMonitorEnterSnippet");
            profileMethodCallTimestampSnippet = snippet(providers, InstrumentationSnippets.class, "profileMethodCallTimestamp");

            // Each entry is keyed by node class, so these two node types are lowered by
            // instantiating their snippet.
            lowerings.put(MonitorInstrumentationNode.class, new MonitorInstrumentationNodeLowering());
            lowerings.put(LoweredMethodCallTimestampInstrumentationNode.class, new MethodCallTimestampInstrumentationNodeLowering());
        }

        @Snippet(allowMissingProbabilities = true)
        private static void profileMonitorEnterSnippet(Object object, int typeID) {
            // A typeID of -1 means the type was not known when the graph was built. In that case
            // the object must be non-null, because it is cast to non-null and its class is read to
            // get the type ID.
            int finalTypeID = typeID;
            if (typeID == -1) {
                // -1 indicates unknown type which needs to be looked up from the DynamicHub.
                Object nonNullObject = PiNode.piCastNonNull(object, SnippetAnchorNode.anchor());
                final DynamicHub dynamicHub = DynamicHub.fromClass(nonNullObject.getClass());
                finalTypeID = dynamicHub.getTypeID();
            }

            // The cast requires the singleton to be a CommonInstrumentationData. The monitor count
            // for the type ID is then read, incremented by one and written back.
            var instrumentationData = (CommonInstrumentationData) InstrumentationData.singleton();
            long oldValue = instrumentationData.readMonitorCount(finalTypeID);
            instrumentationData.sideEffectFreeWriteMonitorCount(finalTypeID, oldValue + 1);
        }

        /**
         * Replace monitor instrumentation nodes with the monitor enter profiling snippet.
         */
        private final class MonitorInstrumentationNodeLowering extends InstrumentationNodeLoweringProvider<MonitorInstrumentationNode> {
            @Override
            public void doLower(MonitorInstrumentationNode node, LoweringTool tool) {
                // The argument names "object" and "typeID" must match the snippet's parameter
                // names.
                SnippetTemplate.Arguments args = new SnippetTemplate.Arguments(profileMonitorEnterSnippet, node.graph(), tool.getLoweringStage());
                args.add("object", node.object());
                args.add("typeID", node.typeID());
                SnippetTemplate template = template(tool, node, args);

                template.setMayRemoveLocation(true);
                template.instantiate(tool.getMetaAccess(), node, SnippetTemplate.DEFAULT_REPLACER, args);
            }
        }

        @Snippet(allowMissingProbabilities = true)
        private static void profileMethodCallTimestamp(int counterID) {
            // This records the timestamp for the counter ID that was reserved per calling context
            // in lower(MethodCallTimestampInstrumentationNode).
            var instrumentationData = (CommonInstrumentationData) InstrumentationData.singleton();
            instrumentationData.updateTimestampValue(counterID);
        }

        /**
         * Replace lowered method call timestamp nodes with the timestamp profiling snippet.
         */
        private final class MethodCallTimestampInstrumentationNodeLowering extends InstrumentationNodeLoweringProvider<LoweredMethodCallTimestampInstrumentationNode> {
            @Override
            public void doLower(LoweredMethodCallTimestampInstrumentationNode node, LoweringTool tool) {
                SnippetTemplate.Arguments args = new SnippetTemplate.Arguments(profileMethodCallTimestampSnippet, node.graph(), tool.getLoweringStage());
                // The argument name "counterID" must match the snippet's parameter name.
                args.add("counterID", node.counterID());
                SnippetTemplate template = template(tool, node, args);

                template.setMayRemoveLocation(true);
                template.instantiate(tool.getMetaAccess(), node, SnippetTemplate.DEFAULT_REPLACER, args);
            }
        }
    }
}
