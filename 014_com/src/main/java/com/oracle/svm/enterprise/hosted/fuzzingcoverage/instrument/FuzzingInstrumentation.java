/*
 * Lowers fuzzing instrumentation nodes into concrete coverage code, held as a build-time-only
 * singleton. doLower sends array- and string-equality nodes to dedicated lowerings, which compute
 * both operands' byte lengths (zero for null) and replace the node with a trace call. Every other
 * node goes to the CommonInstrumentation base. The overridden insertCounterIncrement emits a
 * counter update, either as an inline 8-bit increment or as a trace-pc-guard foreign call taking
 * the counter address, depending on the configured counter word size. The factory methods supply a
 * high-tier instrumentation phase and a lowering phase; no low-tier phase is returned.
 */
package com.oracle.svm.enterprise.hosted.fuzzingcoverage.instrument;

import com.oracle.svm.enterprise.fuzzing.FuzzingForeignCalls;
import com.oracle.svm.enterprise.fuzzing.FuzzingInstrumentationData;
import com.oracle.svm.enterprise.hosted.fuzzingcoverage.nodes.ArrayEqualsInstrumentationNode;
import com.oracle.svm.enterprise.hosted.fuzzingcoverage.nodes.FuzzingTraceArrayEqualsNode;
import com.oracle.svm.enterprise.hosted.fuzzingcoverage.nodes.FuzzingTraceCallNode;
import com.oracle.svm.enterprise.hosted.fuzzingcoverage.nodes.FuzzingTraceStringEqualsNode;
import com.oracle.svm.enterprise.hosted.fuzzingcoverage.nodes.GuardedArrayLengthOrZeroNode;
import com.oracle.svm.enterprise.hosted.fuzzingcoverage.nodes.GuardedStringValueOrNullNode;
import com.oracle.svm.enterprise.hosted.fuzzingcoverage.nodes.StringEqualsInstrumentationNode;
import com.oracle.svm.enterprise.hosted.fuzzingcoverage.phases.FuzzingInstrumentationLoweringPhase;
import com.oracle.svm.enterprise.hosted.fuzzingcoverage.phases.FuzzingInstrumentationPhase;
import com.oracle.svm.enterprise.hosted.profilingframework.instrument.CommonInstrumentation;
import com.oracle.svm.enterprise.hosted.profilingframework.nodes.CounterInstrumentationNode;
import com.oracle.svm.enterprise.hosted.profilingframework.nodes.InstrumentationNode;
import com.oracle.svm.enterprise.profiling.framework.InstrumentationData;
import com.oracle.svm.enterprise.profiling.framework.Metadata;
import com.oracle.svm.enterprise.profiling.framework.ProfilingData;
import com.oracle.svm.shared.singletons.traits.BuiltinTraits;
import com.oracle.svm.shared.singletons.traits.SingletonTraits;

import jdk.graal.compiler.core.common.memory.BarrierType;
import jdk.graal.compiler.core.common.memory.MemoryOrderMode;
import jdk.graal.compiler.core.common.type.AbstractObjectStamp;
import jdk.graal.compiler.core.common.type.StampFactory;
import jdk.graal.compiler.graph.Graph;
import jdk.graal.compiler.graph.Node;
import jdk.graal.compiler.graph.iterators.NodeIterable;
import jdk.graal.compiler.nodes.ConstantNode;
import jdk.graal.compiler.nodes.FixedWithNextNode;
import jdk.graal.compiler.nodes.NodeView;
import jdk.graal.compiler.nodes.PiNode;
import jdk.graal.compiler.nodes.StructuredGraph;
import jdk.graal.compiler.nodes.ValueNode;
import jdk.graal.compiler.nodes.calc.AddNode;
import jdk.graal.compiler.nodes.calc.MulNode;
import jdk.graal.compiler.nodes.calc.SignExtendNode;
import jdk.graal.compiler.nodes.extended.ForeignCallNode;
import jdk.graal.compiler.nodes.java.ArrayLengthNode;
import jdk.graal.compiler.nodes.java.LoadFieldNode;
import jdk.graal.compiler.nodes.memory.ReadNode;
import jdk.graal.compiler.nodes.memory.SideEffectFreeWriteNode;
import jdk.graal.compiler.nodes.memory.WriteNode;
import jdk.graal.compiler.nodes.memory.address.OffsetAddressNode;
import jdk.graal.compiler.nodes.spi.CoreProviders;
import jdk.graal.compiler.nodes.spi.Lowerable;
import jdk.graal.compiler.nodes.spi.LoweringTool;
import jdk.graal.compiler.phases.BasePhase;
import jdk.graal.compiler.phases.common.CanonicalizerPhase;
import jdk.graal.compiler.replacements.StandardGraphBuilderPlugins;
import jdk.vm.ci.meta.JavaKind;
import jdk.vm.ci.meta.ResolvedJavaField;

@SingletonTraits(access = BuiltinTraits.BuildtimeAccessOnly.class, layeredCallbacks = BuiltinTraits.NoLayeredCallbacks.class, other = BuiltinTraits.Disallowed.class)
public final class FuzzingInstrumentation extends CommonInstrumentation {
    public FuzzingInstrumentation(InstrumentationData instrumentationData) {
        super(instrumentationData, new Metadata.Builder());
    }

    @Override
    protected void doLower(InstrumentationNode instrumentationNode, LoweringTool tool) {
        // Only the two equality node types are handled here; counter nodes and any other
        // instrumentation node fall through to the base implementation.
        if (instrumentationNode instanceof ArrayEqualsInstrumentationNode arrayEqualsInstrumentationNode) {
            lower(arrayEqualsInstrumentationNode, tool);
        } else if (instrumentationNode instanceof StringEqualsInstrumentationNode stringEqualsInstrumentationNode) {
            lower(stringEqualsInstrumentationNode, tool);
        } else {
            super.doLower(instrumentationNode, tool);
        }
    }

    @Override
    protected void insertCounterIncrement(StructuredGraph graph, CounterInstrumentationNode instrumentationNode, OffsetAddressNode offsetAddress) {
        // Checks only when assertions are enabled that the active profiling data is the fuzzing
        // variant; with assertions off, nothing is verified.
        assert ProfilingData.singleton().commonInstrumentationData() instanceof FuzzingInstrumentationData;

        // The counter word size chosen by the storage decides the code shape. The foreign-call
        // path asserts that the only other size it expects is 32 bits.
        if (instrumentationData.storage().counterWordSize() == InstrumentationData.CounterWordSize.Bits8) {
            // Counters stored as bytes are incremented inline.
            insertInline8BitCounter(graph, instrumentationNode, offsetAddress);
        } else {
            // Otherwise fall back to a trace-pc-guard style foreign call.
            insertTracePCGuardForeignCall(graph, instrumentationNode, offsetAddress);
        }
    }

    /**
     * Inserts code that corresponds to the <code>*offsetAddress += 1;</code> statement, where
     * <code>*offsetAddress</code> is 8-bit.
     *
     * The counter wraps around from <code>0xff</code> to <code>0x00</code>.
     */
    private void insertInline8BitCounter(StructuredGraph graph, CounterInstrumentationNode instrumentationNode, OffsetAddressNode offsetAddress) {
        assert instrumentationData.storage().counterWordSize() == InstrumentationData.CounterWordSize.Bits8;

        // An 8-bit constant 1 matches the width of the 8-bit unsigned read, so both AddNode
        // operands have equal width; unique() reuses an identical constant already present in the
        // graph.
        ValueNode increment = (ValueNode) graph.unique(ConstantNode.forIntegerBits(8, 1));

        // A plain, barrier-free read of the counter byte in the profiling location.
        ReadNode memoryRead = graph.add(new ReadNode(offsetAddress, InstrumentationData.PROFILING_LOCATION,
                        StampFactory.forUnsignedInteger(8), BarrierType.NONE, MemoryOrderMode.PLAIN));
        ValueNode addNode = (ValueNode) graph.addOrUniqueWithInputs(AddNode.create(memoryRead, increment, NodeView.DEFAULT));
        // The store is created without a side effect, so placing it here adds no new side effect
        // to the graph.
        WriteNode memoryWrite = graph.add(SideEffectFreeWriteNode.createWithoutSideEffect(offsetAddress, InstrumentationData.PROFILING_LOCATION, addNode));

        // Order matters: the write goes before the instrumentation node, then the read goes before
        // the write. This yields read, write, instrumentation node, so the add uses the value read
        // before the new value is stored.
        graph.addBeforeFixed(instrumentationNode, memoryWrite);
        graph.addBeforeFixed(memoryWrite, memoryRead);
    }

    /**
     * Inserts a foreign call to the trace-pc-guard function that models the behavior of
     * {@code __sanitizer_cov_trace_pc_guard}, passing the counter address.
     */
    private void insertTracePCGuardForeignCall(StructuredGraph graph, CounterInstrumentationNode instrumentationNode, OffsetAddressNode offsetAddress) {
        assert instrumentationData.storage().counterWordSize() == InstrumentationData.CounterWordSize.Bits32;
        // The counter's address is the foreign call's only argument.
        ForeignCallNode foreignCallNode = graph.add(new ForeignCallNode(FuzzingForeignCalls.getTracePcGuardCall(), offsetAddress));
        graph.addBeforeFixed(instrumentationNode, foreignCallNode);
    }

    @Override
    public BasePhase<CoreProviders> highTierInstrumentationPhase() {
        return new FuzzingInstrumentationPhase();
    }

    @Override
    public BasePhase<CoreProviders> lowTierInstrumentationPhase() {
        return null;
    }

    @Override
    public BasePhase<CoreProviders> instrumentationLoweringPhase(CanonicalizerPhase canonicalizer) {
        return new FuzzingInstrumentationLoweringPhase(canonicalizer);
    }

    /**
     * Lowers every node created since a mark that is Lowerable and still alive, so the helper
     * nodes built by the equality lowerings are lowered in the same step. Nodes already deleted by
     * an earlier lowering in the loop are skipped.
     */
    private static void lowerNewNodes(NodeIterable<Node> nodes, LoweringTool tool) {
        for (Node node : nodes) {
            if (node instanceof Lowerable && node.isAlive()) {
                ((Lowerable) node).lower(tool);
            }
        }
    }

    /**
     * Replaces the array equality instrumentation with a trace call that receives both arrays,
     * their lengths in bytes (0 for a null array) and the array base offset.
     */
    private static void lower(ArrayEqualsInstrumentationNode instrumentationNode, LoweringTool tool) {
        StructuredGraph graph = instrumentationNode.graph();
        // The mark is taken before any node is added, so getNewNodes later returns exactly the
        // nodes this lowering created.
        Graph.Mark beforeLowering = graph.getMark();

        // Both arrays have the node's element kind, so a single base-offset constant serves as
        // both offset arguments.
        ConstantNode arrayBaseOffset = (ConstantNode) graph.addOrUnique(ConstantNode.forLong(tool.getMetaAccess().getArrayBaseOffset(instrumentationNode.getKind()), graph));

        // Each guarded length yields 0 for a null array instead of faulting. These are fixed nodes
        // and are placed into control flow further below.
        FixedWithNextNode arg0LengthGuarded = (FixedWithNextNode) graph.addOrUniqueWithInputs(new GuardedArrayLengthOrZeroNode(instrumentationNode.array0()));
        FixedWithNextNode arg1LengthGuarded = (FixedWithNextNode) graph.addOrUniqueWithInputs(new GuardedArrayLengthOrZeroNode(instrumentationNode.array1()));

        // The int length is sign-extended to 64 bits before it is multiplied by
        // getArrayTypeByteCount, so large arrays do not overflow int. For example, a length of 5
        // with a byte count of 4 gives 20, and a null array gives 0 × 4 = 0.
        ValueNode arg0LengthBytesGuarded = (ValueNode) graph.addOrUniqueWithInputs(
                        MulNode.create(SignExtendNode.create(arg0LengthGuarded, 64, NodeView.DEFAULT), ConstantNode.forLong(instrumentationNode.getArrayTypeByteCount()), NodeView.DEFAULT));
        ValueNode arg1LengthBytesGuarded = (ValueNode) graph.addOrUniqueWithInputs(
                        MulNode.create(SignExtendNode.create(arg1LengthGuarded, 64, NodeView.DEFAULT), ConstantNode.forLong(instrumentationNode.getArrayTypeByteCount()), NodeView.DEFAULT));

        FuzzingTraceCallNode traceCall = (FuzzingTraceCallNode) graph
                        .addOrUniqueWithInputs(new FuzzingTraceArrayEqualsNode(instrumentationNode.array0(), instrumentationNode.array1(),
                                        arg0LengthBytesGuarded, arg1LengthBytesGuarded,
                                        arrayBaseOffset, arrayBaseOffset));

        // Both guarded lengths are inserted in order before the node, and then the node itself is
        // replaced by the trace call, so both lengths exist before the call runs.
        graph.addBeforeFixed(instrumentationNode, arg0LengthGuarded);
        graph.addBeforeFixed(instrumentationNode, arg1LengthGuarded);
        graph.replaceFixedWithFixed(instrumentationNode, traceCall);
        lowerNewNodes(graph.getNewNodes(beforeLowering), tool);
    }

    private static void lower(StringEqualsInstrumentationNode instrumentationNode, LoweringTool tool) {
        StructuredGraph graph = instrumentationNode.graph();
        Graph.Mark beforeLowering = graph.getMark();

        // The string's value field is measured and offset as a byte array, so the byte-array base
        // offset is used for both operands.
        ConstantNode arrayBaseOffset = ConstantNode.forLong(tool.getMetaAccess().getArrayBaseOffset(JavaKind.Byte), graph);
        ResolvedJavaField valueField = tool.getMetaAccess().lookupJavaField(StandardGraphBuilderPlugins.STRING_VALUE_FIELD);

        // load String.value of the receiver
        ValueNode thisString = instrumentationNode.thisString();
        AbstractObjectStamp stringStamp = (AbstractObjectStamp) thisString.stamp(NodeView.DEFAULT);

        // A PiNode narrows the stamp to non-null only when it is not already non-null, because the
        // field load needs a non-null receiver. The loaded value array gets the same treatment
        // before its length is taken.
        ValueNode nonNullString = stringStamp.nonNull() ? thisString : (ValueNode) graph.addOrUnique(PiNode.create(thisString, stringStamp.asNonNull()));
        LoadFieldNode thisValue = (LoadFieldNode) graph.addOrUniqueWithInputs(LoadFieldNode.create(graph.getAssumptions(), nonNullString, valueField));
        AbstractObjectStamp valueStamp = (AbstractObjectStamp) thisValue.stamp(NodeView.DEFAULT);
        ValueNode nonNullValue = valueStamp.nonNull() ? thisValue : (ValueNode) graph.addOrUnique(PiNode.create(thisValue, valueStamp.asNonNull()));

        // sign extend array length to long
        ValueNode thisLengthInt = (ValueNode) graph.addOrUniqueWithInputs(ArrayLengthNode.create(nonNullValue, tool.getConstantReflection()));
        ValueNode thisLength = SignExtendNode.create(thisLengthInt, 64, NodeView.DEFAULT);

        // The argument of equals may be null. The guarded node yields its value array or null, and
        // the guarded length that follows turns null into 0.
        GuardedStringValueOrNullNode otherValue = (GuardedStringValueOrNullNode) graph.addOrUniqueWithInputs(new GuardedStringValueOrNullNode(instrumentationNode.otherString(), tool.getMetaAccess()));
        // length of the other string's value (0 if null), sign extended to long
        FixedWithNextNode otherLengthInt = (FixedWithNextNode) graph.addOrUniqueWithInputs(new GuardedArrayLengthOrZeroNode(otherValue));
        ValueNode otherLength = SignExtendNode.create(otherLengthInt, 64, NodeView.DEFAULT);

        // The other string's array and length come first and the receiver's come second, each with
        // the same byte-array base offset.
        FuzzingTraceCallNode traceCall = (FuzzingTraceCallNode) graph
                        .addOrUniqueWithInputs(new FuzzingTraceStringEqualsNode(otherValue, nonNullValue,
                                        otherLength, thisLength,
                                        arrayBaseOffset, arrayBaseOffset));

        // Fixed nodes go in before the instrumentation node in dependency order: receiver value,
        // receiver length, other value, then the other length that reads that value.
        graph.addBeforeFixed(instrumentationNode, thisValue);
        // ArrayLengthNode.create can return a floating node, such as a folded constant length,
        // which needs no place in control flow.
        if (thisLengthInt instanceof FixedWithNextNode thisLengthIntFixedWithNextNode) {
            graph.addBeforeFixed(instrumentationNode, thisLengthIntFixedWithNextNode);
        }
        graph.addBeforeFixed(instrumentationNode, otherValue);
        graph.addBeforeFixed(instrumentationNode, otherLengthInt);
        graph.replaceFixedWithFixed(instrumentationNode, traceCall);
        // Lowers the guarded nodes and the trace call just created here, in the same step.
        lowerNewNodes(graph.getNewNodes(beforeLowering), tool);
    }
}
