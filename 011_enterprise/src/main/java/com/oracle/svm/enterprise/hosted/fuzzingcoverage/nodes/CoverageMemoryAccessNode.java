/*
 * Records a memory access, given by address, value and JavaKind, for instrumentation. Lowering is
 * handed to the ProfilingInstrumentation singleton, which receives this node and can read it
 * through the getters. The node reports ANY_LOCATION, so it counts as touching any memory
 * location. Its stamp is copied from the address.
 */
package com.oracle.svm.enterprise.hosted.fuzzingcoverage.nodes;

import jdk.graal.compiler.graph.NodeClass;
import jdk.graal.compiler.nodeinfo.NodeCycles;
import jdk.graal.compiler.nodeinfo.NodeInfo;
import jdk.graal.compiler.nodeinfo.NodeSize;
import jdk.graal.compiler.nodes.FixedWithNextNode;
import jdk.graal.compiler.nodes.NodeView;
import jdk.graal.compiler.nodes.ValueNode;
import jdk.graal.compiler.nodes.memory.MemoryAccess;
import jdk.graal.compiler.nodes.spi.Lowerable;
import jdk.graal.compiler.nodes.spi.LoweringTool;
import jdk.vm.ci.meta.JavaKind;

import org.graalvm.nativeimage.Platform;
import org.graalvm.nativeimage.Platforms;
import org.graalvm.word.LocationIdentity;

import com.oracle.svm.enterprise.hosted.profilingframework.instrument.ProfilingInstrumentation;
import com.oracle.svm.enterprise.hosted.profilingframework.nodes.ProfilingNode;

@Platforms(Platform.HOSTED_ONLY.class)
@NodeInfo(cycles = NodeCycles.CYCLES_IGNORED, //
        cyclesRationale = "Ignore the cost of the coverage-tracking instrumentation", //
        size = NodeSize.SIZE_IGNORED)
public class CoverageMemoryAccessNode extends FixedWithNextNode implements ProfilingNode, MemoryAccess, Lowerable {
    public static final NodeClass<CoverageMemoryAccessNode> TYPE = NodeClass.create(CoverageMemoryAccessNode.class);
    @Input private ValueNode address;
    @Input private ValueNode value;
    /**
     * Kind of the access. getByteSize derives its width from it, for example 4 for JavaKind.Int
     * and 8 for JavaKind.Long.
     */
    final JavaKind kind;

    public CoverageMemoryAccessNode(ValueNode address, ValueNode value, JavaKind kind) {
        // address must be non-null, because its stamp is read here before any field is set.
        super(TYPE, address.stamp(NodeView.DEFAULT));
        this.address = address;
        this.value = value;
        this.kind = kind;
    }

    @Override
    public void lower(LoweringTool tool) {
        ProfilingInstrumentation.singleton().lower(this, tool);
    }

    public ValueNode getAddress() {
        return address;
    }

    public ValueNode getValue() {
        return value;
    }

    @Override
    public LocationIdentity getLocationIdentity() {
        // Treated as touching any location, so the node stays ordered against every memory
        // operation instead of being tied to one field.
        return LocationIdentity.ANY_LOCATION;
    }

    public int getByteSize() {
        return kind.getByteCount();
    }

    public JavaKind getKind() {
        return kind;
    }
}
