/*
 * Marks a comparison of two arrays of one element kind so that the instrumentation framework can
 * expand it later. Lowering is handed to the Instrumentation singleton, which receives this node
 * and the lowering tool. As a memory access, the node is treated as reading any location but
 * killing only the profiling location. The memory graph therefore orders it against profiling
 * writes and other memory kills. The two array inputs, the element kind and its byte count are
 * exposed through accessors.
 */
package com.oracle.svm.enterprise.hosted.fuzzingcoverage.nodes;

import com.oracle.svm.enterprise.hosted.profilingframework.instrument.Instrumentation;
import com.oracle.svm.enterprise.hosted.profilingframework.nodes.InstrumentationNode;
import com.oracle.svm.enterprise.profiling.framework.InstrumentationData;

import jdk.graal.compiler.graph.NodeClass;
import jdk.graal.compiler.nodeinfo.InputType;
import jdk.graal.compiler.nodeinfo.NodeCycles;
import jdk.graal.compiler.nodeinfo.NodeInfo;
import jdk.graal.compiler.nodeinfo.NodeSize;
import jdk.graal.compiler.nodes.FixedWithNextNode;
import jdk.graal.compiler.nodes.NodeView;
import jdk.graal.compiler.nodes.ValueNode;
import jdk.graal.compiler.nodes.memory.MemoryAccess;
import jdk.graal.compiler.nodes.memory.MemoryKill;
import jdk.graal.compiler.nodes.memory.SingleMemoryKill;
import jdk.graal.compiler.nodes.spi.Lowerable;
import jdk.graal.compiler.nodes.spi.LoweringTool;
import jdk.vm.ci.meta.JavaKind;

import org.graalvm.nativeimage.Platform;
import org.graalvm.nativeimage.Platforms;
import org.graalvm.word.LocationIdentity;

@Platforms(Platform.HOSTED_ONLY.class)
@NodeInfo(allowedUsageTypes = {InputType.Memory}, cycles = NodeCycles.CYCLES_IGNORED, cyclesRationale = "Ignore the cost of the coverage-tracking instrumentation", size = NodeSize.SIZE_IGNORED)
public class ArrayEqualsInstrumentationNode extends FixedWithNextNode implements Lowerable, InstrumentationNode, MemoryAccess, SingleMemoryKill {
    public static final NodeClass<ArrayEqualsInstrumentationNode> TYPE = NodeClass.create(ArrayEqualsInstrumentationNode.class);

    @Input private ValueNode array0;
    @Input private ValueNode array1;

    // Optional memory input that is filled in through setLastLocationAccess when the memory graph
    // is built; it stays null until then.
    @OptionalInput(InputType.Memory) protected MemoryKill lastLocationAccess;
    final JavaKind kind;

    public ArrayEqualsInstrumentationNode(ValueNode array0, ValueNode array1, JavaKind kind) {
        // The node takes array0's stamp as its own, so array0 must already be a valid graph value
        // when the node is constructed.
        super(TYPE, array0.stamp(NodeView.DEFAULT));
        this.array0 = array0;
        this.array1 = array1;
        this.kind = kind;
    }

    @Override
    public void lower(LoweringTool tool) {
        Instrumentation.singleton().lower(this, tool);
    }

    public ValueNode array0() {
        return array0;
    }

    public ValueNode array1() {
        return array1;
    }

    @Override
    public LocationIdentity getLocationIdentity() {
        // Reporting ANY_LOCATION means any earlier memory kill may affect this node, so no write
        // can be scheduled across it.
        return LocationIdentity.ANY_LOCATION;
    }

    @Override
    public LocationIdentity getKilledLocationIdentity() {
        // Only the profiling location counts as overwritten, so reads of other locations are not
        // ordered after this node.
        return InstrumentationData.PROFILING_LOCATION;
    }

    @Override
    public MemoryKill getLastLocationAccess() {
        return lastLocationAccess;
    }

    @Override
    public void setLastLocationAccess(MemoryKill lla) {
        // The usage lists are updated before the field is overwritten; otherwise the old memory
        // kill would still list this node as a usage.
        updateUsagesInterface(lastLocationAccess, lla);
        lastLocationAccess = lla;
    }

    public int getArrayTypeByteCount() {
        // Byte size of one element of the recorded kind, for example 4 for JavaKind.Int or 1 for
        // JavaKind.Byte.
        return kind.getByteCount();
    }

    public JavaKind getKind() {
        return kind;
    }
}
