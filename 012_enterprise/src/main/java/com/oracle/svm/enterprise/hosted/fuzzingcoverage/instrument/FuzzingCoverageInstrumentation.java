/*
 * Plugs fuzzing coverage into the profiling framework's lowering. Array and string coverage nodes
 * are rewritten into counter nodes, each built from index values, byte offsets and an array base
 * offset; every other profiling node is lowered by the superclass. When the superclass asks for a
 * counter increment, an inline byte read-add-write or a foreign call is emitted, depending on the
 * configured counter word size. Nodes created during a rewrite are found through a graph mark and
 * lowered in the same step.
 */
package com.oracle.svm.enterprise.hosted.fuzzingcoverage.instrument;

import com.oracle.svm.enterprise.fuzzing.FuzzingCalls;
import com.oracle.svm.enterprise.fuzzing.FuzzingData;
import com.oracle.svm.enterprise.hosted.fuzzingcoverage.nodes.ArrayCoverageCounterNode;
import com.oracle.svm.enterprise.hosted.fuzzingcoverage.nodes.ArrayCoverageNode;
import com.oracle.svm.enterprise.hosted.fuzzingcoverage.nodes.ArrayLengthValueNode;
import com.oracle.svm.enterprise.hosted.fuzzingcoverage.nodes.CoverageCounterNode;
import com.oracle.svm.enterprise.hosted.fuzzingcoverage.nodes.IndexValueNode;
import com.oracle.svm.enterprise.hosted.fuzzingcoverage.nodes.StringCoverageCounterNode;
import com.oracle.svm.enterprise.hosted.fuzzingcoverage.nodes.StringCoverageNode;
import com.oracle.svm.enterprise.hosted.fuzzingcoverage.phases.FuzzingInstrumentationPhase;
import com.oracle.svm.enterprise.hosted.profilingframework.instrument.AbstractProfilingInstrumenter;
import com.oracle.svm.enterprise.hosted.profilingframework.nodes.CounterNode;
import com.oracle.svm.enterprise.hosted.profilingframework.nodes.ProfilingLowerableNode;
import com.oracle.svm.enterprise.profiling.framework.InstrumentationData;
import com.oracle.svm.enterprise.profiling.framework.Metadata;
import com.oracle.svm.enterprise.profiling.framework.ProfilingData;

import jdk.graal.compiler.core.common.memory.BarrierType;
import jdk.graal.compiler.core.common.memory.MemoryOrderMode;
import jdk.graal.compiler.core.common.type.StampFactory;
import jdk.graal.compiler.graph.Graph;
import jdk.graal.compiler.graph.Node;
import jdk.graal.compiler.graph.iterators.NodeIterable;
import jdk.graal.compiler.nodes.ConstantNode;
import jdk.graal.compiler.nodes.FixedNode;
import jdk.graal.compiler.nodes.FixedWithNextNode;
import jdk.graal.compiler.nodes.FrameState;
import jdk.graal.compiler.nodes.NodeView;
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
import jdk.graal.compiler.nodes.util.GraphUtil;
import jdk.graal.compiler.phases.BasePhase;
import jdk.graal.compiler.replacements.StandardGraphBuilderPlugins;
import jdk.vm.ci.meta.JavaKind;
import jdk.vm.ci.meta.ResolvedJavaField;

/**
 * Instruments graphs with coverage counters for fuzzing, lowering the array and string coverage
 * nodes into counter nodes.
 */
public final class FuzzingCoverageInstrumentation extends AbstractProfilingInstrumenter {
    /**
     * The superclass receives a fresh metadata builder; callers supply only the instrumentation
     * data.
     */
    public FuzzingCoverageInstrumentation(InstrumentationData instrumentationData) {
        super(instrumentationData, new Metadata.Builder());
    }

    @Override
    public void lowerNode(ProfilingLowerableNode node, LoweringTool tool) {
        // Only the two coverage node types are handled here. Every other profiling node, including
        // plain counters, falls through to the superclass lowering.
        if (node instanceof ArrayCoverageNode coverageNode) {
            // this is a special array coverage node
            FuzzingCoverageInstrumentation.lowerArrayAccess(coverageNode, tool);
        } else if (node instanceof StringCoverageNode coverageNode) {
            // this is a special string coverage node
            FuzzingCoverageInstrumentation.lowerStringAccess(coverageNode, tool);
        } else {
            super.lowerNode(node, tool);
        }
    }

    @Override
    protected void insertCounterIncrement(StructuredGraph graph, CounterNode counterNode, OffsetAddressNode address) {
        // Counters are only valid when the common instrumentation data is fuzzing data; this is
        // checked only when assertions are enabled.
        assert ProfilingData.singleton().commonInstrumentationData() instanceof FuzzingData;
        // Any word size other than Bits8 takes the foreign-call path, and that path asserts
        // Bits32.
        if (instrumentationData.storage().counterWordSize() == InstrumentationData.CounterWordSize.Bits8) {
            addByteCounter(graph, counterNode, address);
        } else {
            addForeignCounter(graph, counterNode, address);
        }
    }

    private void addByteCounter(StructuredGraph graph, CounterNode counterNode, OffsetAddressNode address) {
        assert instrumentationData.storage().counterWordSize() == InstrumentationData.CounterWordSize.Bits8;
        // The constant 1 is given the byte bit width so that the add matches the 8-bit stamp of
        // the load.
        var c1 = graph.unique(ConstantNode.forIntegerBits(JavaKind.Byte.getBitCount(), 1));

        var load = graph.add(new ReadNode(address, InstrumentationData.PROFILING_LOCATION,
                        StampFactory.forUnsignedInteger(JavaKind.Byte.getBitCount()), BarrierType.NONE, MemoryOrderMode.PLAIN));
        var addNode = graph.addOrUniqueWithInputs(AddNode.create(load, c1, NodeView.DEFAULT));
        // The counter update is a side-effect-free write, so it needs no frame state of its own.
        WriteNode store = graph.add(SideEffectFreeWriteNode.createWithoutSideEffect(address, InstrumentationData.PROFILING_LOCATION, addNode));
        graph.addBeforeFixed(counterNode, store);

        // The store was placed before the counter node first, so inserting the load before the
        // store yields load, store, counter. Inserting them in the other order would run the store
        // before the load.
        graph.addBeforeFixed(store, load);
    }

    private void addForeignCounter(StructuredGraph graph, CounterNode counterNode, OffsetAddressNode address) {
        assert instrumentationData.storage().counterWordSize() == InstrumentationData.CounterWordSize.Bits32;
        // The counter address is the only argument; the increment itself happens in the runtime
        // call.
        var foreignCall = graph.add(new ForeignCallNode(FuzzingCalls.incrementCounterCall(),
                        new ValueNode[]{address}));
        graph.addBeforeFixed(counterNode, foreignCall);
        // The call takes a duplicate, including virtual state, of the last frame state reaching
        // its predecessor, so no existing state is shared.
        FrameState state = GraphUtil.findLastFrameState((FixedNode) foreignCall.predecessor());
        foreignCall.setStateAfter(state.duplicateWithVirtualState());
    }

    @Override
    public BasePhase<CoreProviders> createPhase() {
        return new FuzzingInstrumentationPhase();
    }

    private static void lowerAll(NodeIterable<Node> nodeIterable, LoweringTool tool) {
        for (Node n : nodeIterable) {
            // Checking isAlive skips nodes that an earlier lower call in this loop has already
            // removed or replaced.
            if (n instanceof Lowerable && n.isAlive()) {
                ((Lowerable) n).lower(tool);
            }
        }
    }

    private static void lowerArrayAccess(ArrayCoverageNode coverageNode, LoweringTool tool) {
        StructuredGraph graph = coverageNode.graph();
        // The mark lets getNewNodes return exactly the nodes created below, so that only they are
        // lowered at the end.
        Graph.Mark mark = graph.getMark();

        // The base offset depends on the element kind, so arrays of different kinds get different
        // constants.
        ConstantNode arrayBase = graph.addOrUnique(ConstantNode.forLong(tool.getMetaAccess().getArrayBaseOffset(coverageNode.elementKind()), graph));

        // Index values are fixed nodes, so they are not wired into control flow here; they are
        // inserted before the coverage node further down.
        FixedWithNextNode firstIndex = graph.addOrUniqueWithInputs(new IndexValueNode(coverageNode.firstOperand()));
        FixedWithNextNode secondIndex = graph.addOrUniqueWithInputs(new IndexValueNode(coverageNode.secondOperand()));

        // The 32-bit index is sign-extended to 64 bits and multiplied by the element size to get a
        // byte offset. For example, index 3 with 4-byte elements gives offset 12.
        ValueNode scaledFirst = graph.addOrUniqueWithInputs(MulNode.create(SignExtendNode.create(firstIndex, Long.SIZE, NodeView.DEFAULT), ConstantNode.forLong(coverageNode.elementSize()),
                        NodeView.DEFAULT));
        ValueNode scaledSecond = graph.addOrUniqueWithInputs(MulNode.create(SignExtendNode.create(secondIndex, Long.SIZE, NodeView.DEFAULT), ConstantNode.forLong(coverageNode.elementSize()),
                        NodeView.DEFAULT));

        // Both operands use the same base offset constant because both index the same element
        // kind.
        CoverageCounterNode counterNode = graph.addOrUniqueWithInputs(new ArrayCoverageCounterNode(coverageNode.firstOperand(),
                        coverageNode.secondOperand(),
                        scaledFirst,
                        scaledSecond,
                        arrayBase,
                        arrayBase));

        // The frame state comes from the control flow leading to the coverage node and is
        // duplicated so the counter owns its copy.
        FrameState stateAfter = GraphUtil.findLastFrameState((FixedNode) coverageNode.predecessor()).duplicateWithVirtualState();

        assert stateAfter != null;
        counterNode.setStateAfter(stateAfter);

        // Inserting each index before the coverage node keeps their order: the first index runs
        // before the second, and both run before the counter that reads them.
        graph.addBeforeFixed(coverageNode, firstIndex);
        graph.addBeforeFixed(coverageNode, secondIndex);

        // The counter takes over the coverage node's place in control flow, so the coverage node
        // itself is removed.
        graph.replaceFixedWithFixed(coverageNode, counterNode);

        // Now it is necessary to lower the nodes we have just created as well
        lowerAll(graph.getNewNodes(mark), tool);
    }

    private static void lowerStringAccess(StringCoverageNode coverageNode, LoweringTool tool) {
        StructuredGraph graph = coverageNode.graph();
        Graph.Mark mark = graph.getMark();

        // Calculate the base offset of the byte array.
        ConstantNode stringBase = ConstantNode.forLong(tool.getMetaAccess().getArrayBaseOffset(JavaKind.Byte), graph);

        // Get the field representing the underlying byte array.
        ResolvedJavaField valueStringField = tool.getMetaAccess().lookupJavaField(StandardGraphBuilderPlugins.STRING_VALUE_FIELD);
        ValueNode string = coverageNode.string();
        // The string's backing array is read through the value field that the standard graph
        // builder plugins name.
        LoadFieldNode valueField = graph.addOrUniqueWithInputs(LoadFieldNode.create(graph.getAssumptions(), string, valueStringField));

        // Load the array length.
        FixedWithNextNode arrayLen = graph.addOrUniqueWithInputs(new ArrayLengthNode(valueField));
        // The backing array length is widened to 64 bits so it can be used alongside the 64-bit
        // offsets.
        ValueNode storageLen = SignExtendNode.create(arrayLen, Long.SIZE, NodeView.DEFAULT);

        // Calculate the mapped string length.
        ArrayLengthValueNode mappingLength = graph.addOrUniqueWithInputs(new ArrayLengthValueNode(coverageNode.mapping(), tool.getMetaAccess()));

        // Load the index
        FixedWithNextNode arrayIndex = graph.addOrUniqueWithInputs(new IndexValueNode(mappingLength));

        // Elements are single bytes, so the sign-extended index is already a byte offset, with no
        // multiply. For example, index 5 gives offset 5.
        ValueNode scaledIndex = SignExtendNode.create(arrayIndex, Long.SIZE, NodeView.DEFAULT);

        // Construct the counter.
        CoverageCounterNode counterNode = graph.addOrUniqueWithInputs(new StringCoverageCounterNode(mappingLength,
                        valueField,
                        scaledIndex,
                        storageLen,
                        stringBase,
                        stringBase));

        // Find the state after we are interested in.
        FrameState stateAfter = GraphUtil.findLastFrameState((FixedNode) coverageNode.predecessor()).duplicateWithVirtualState();

        // The frame state is duplicated from the path reaching the coverage node, as for arrays.
        assert stateAfter != null;
        counterNode.setStateAfter(stateAfter);

        // This order follows data dependencies: the field load comes before its length, and the
        // mapped length comes before the index derived from it.
        graph.addBeforeFixed(coverageNode, valueField);
        graph.addBeforeFixed(coverageNode, arrayLen);
        graph.addBeforeFixed(coverageNode, mappingLength);
        graph.addBeforeFixed(coverageNode, arrayIndex);

        // The counter node takes over the coverage node's position in the fixed-node chain.
        graph.replaceFixedWithFixed(coverageNode, counterNode);

        // Now it is necessary to lower the nodes we have just created as well
        lowerAll(graph.getNewNodes(mark), tool);
    }
}
