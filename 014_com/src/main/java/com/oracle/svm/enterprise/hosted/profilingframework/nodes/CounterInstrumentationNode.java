/*
 * Defines the abstract base of fixed instrumentation nodes that both read and kill the profiling
 * counter location. Each keeps a memory edge to the previous access, so counter updates stay
 * ordered. In methods that are deoptimization targets, lowering removes the node; everywhere else
 * it hands the node to Instrumentation.singleton().lower.
 */
package com.oracle.svm.enterprise.hosted.profilingframework.nodes;

import com.oracle.svm.enterprise.hosted.profilingframework.instrument.Instrumentation;
import com.oracle.svm.enterprise.profiling.framework.InstrumentationData;
import com.oracle.svm.hosted.code.SubstrateCompilationDirectives;

import jdk.graal.compiler.core.common.type.Stamp;
import jdk.graal.compiler.graph.NodeClass;
import jdk.graal.compiler.graph.spi.NodeWithIdentity;
import jdk.graal.compiler.nodeinfo.InputType;
import jdk.graal.compiler.nodeinfo.NodeCycles;
import jdk.graal.compiler.nodeinfo.NodeInfo;
import jdk.graal.compiler.nodeinfo.NodeSize;
import jdk.graal.compiler.nodes.FixedWithNextNode;
import jdk.graal.compiler.nodes.memory.MemoryAccess;
import jdk.graal.compiler.nodes.memory.MemoryKill;
import jdk.graal.compiler.nodes.memory.SingleMemoryKill;
import jdk.graal.compiler.nodes.spi.Lowerable;
import jdk.graal.compiler.nodes.spi.LoweringTool;

import org.graalvm.nativeimage.Platform;
import org.graalvm.nativeimage.Platforms;
import org.graalvm.word.LocationIdentity;

/** Instrumentation node that increments profiling counters. */
@Platforms(Platform.HOSTED_ONLY.class)
@NodeInfo(cycles = NodeCycles.CYCLES_IGNORED, size = NodeSize.SIZE_IGNORED, allowedUsageTypes = InputType.Memory)
public abstract class CounterInstrumentationNode extends FixedWithNextNode implements Lowerable, MemoryAccess, SingleMemoryKill, InstrumentationNode, NodeWithIdentity {
    public static final NodeClass<CounterInstrumentationNode> TYPE = NodeClass.create(CounterInstrumentationNode.class);

    /**
     * Optional memory input linking to the preceding access; it may be null.
     */
    @OptionalInput(InputType.Memory) protected MemoryKill lastLocationAccess;

    protected CounterInstrumentationNode(NodeClass<? extends FixedWithNextNode> c, Stamp stamp) {
        super(c, stamp);
    }

    @Override
    public LocationIdentity getLocationIdentity() {
        return InstrumentationData.PROFILING_LOCATION;
    }

    @Override
    public LocationIdentity getKilledLocationIdentity() {
        // The node kills the same location it reads, so successive counter updates are ordered
        // against each other.
        return getLocationIdentity();
    }

    @Override
    public MemoryKill getLastLocationAccess() {
        return lastLocationAccess;
    }

    @Override
    public void setLastLocationAccess(MemoryKill lla) {
        // Usage lists are updated before the field is overwritten, so the old input drops this
        // node as a user and the new one gains it.
        updateUsagesInterface(lastLocationAccess, lla);
        lastLocationAccess = lla;
    }

    @Override
    public void lower(LoweringTool tool) {
        // Checked first: in deoptimization targets the node is unlinked from the control flow and
        // nothing else is lowered.
        if (SubstrateCompilationDirectives.isDeoptTarget(graph().method())) {
            /* Instrumentation is dropped in deoptimization targets. */
            graph().removeFixed(this);
            return;
        }
        Instrumentation.singleton().lower(this, tool);
    }

}
