/*
 * Turns a profiling node into a write to the runtime profile buffer during lowering. lower first
 * drops nodes in deoptimization targets, then calls the subclass's computeRange. That in turn
 * calls resolvePosition to map the source position to a call tree id. If the id is NO_POSITION the
 * node is also dropped. Otherwise lower builds the buffer and index inputs, hands them to the
 * recorder, and removes the node.
 */
package com.oracle.svm.enterprise.profiling.nodes;

import com.oracle.svm.common.meta.MultiMethod;
import com.oracle.svm.core.Uninterruptible;
import com.oracle.svm.enterprise.profiling.ProfilingUtils;
import com.oracle.svm.enterprise.profiling.data.ProfilingData;
import com.oracle.svm.enterprise.profiling.metadata.MetadataBuilder;
import com.oracle.svm.enterprise.profiling.metadata.cctree.CallTreeNode;
import com.oracle.svm.enterprise.profiling.metadata.codepositions.PositionKey;
import com.oracle.svm.enterprise.profiling.profiles.ProfilingRuntimeProfile;

import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Function;

import jdk.vm.ci.amd64.AMD64;

import org.graalvm.collections.Pair;
import jdk.graal.compiler.core.common.type.StampFactory;
import jdk.graal.compiler.graph.NodeClass;
import jdk.graal.compiler.nodeinfo.NodeCycles;
import jdk.graal.compiler.nodeinfo.NodeInfo;
import jdk.graal.compiler.nodeinfo.NodeSize;
import jdk.graal.compiler.nodes.ConstantNode;
import jdk.graal.compiler.nodes.FixedWithNextNode;
import jdk.graal.compiler.nodes.ValueNode;
import jdk.graal.compiler.nodes.memory.MemoryAccess;
import jdk.graal.compiler.nodes.memory.SingleMemoryKill;
import jdk.graal.compiler.nodes.spi.Lowerable;
import jdk.graal.compiler.nodes.spi.LoweringTool;
import org.graalvm.nativeimage.Platform;
import org.graalvm.nativeimage.Platforms;
import org.graalvm.word.LocationIdentity;

/*
 * Base profiling node. On lowering, the node's source position is resolved to a call-tree id in the
 * profiling metadata and a record of that id is emitted into the runtime profile buffer. The node is
 * removed without a record in deoptimization targets or when no id can be assigned.
 */
@Platforms(Platform.HOSTED_ONLY.class)
@NodeInfo(cycles = NodeCycles.CYCLES_IGNORED, size = NodeSize.SIZE_IGNORED)
public abstract class ProfileNode<T> extends FixedWithNextNode implements MemoryAccess, SingleMemoryKill, Lowerable {

    public static final NodeClass<ProfileNode> TYPE = NodeClass.create(ProfileNode.class);

    /**
     * Returned as the id when the metadata builder yields no call tree node; lower then removes
     * the node without a record.
     */
    public static final int NO_POSITION = -1;

    protected final T position;
    protected byte flags;

    protected ProfileNode(NodeClass<? extends ProfileNode<T>> c, T position, byte flags) {
        super(c, StampFactory.forVoid());
        assert position != null;
        this.position = position;
        this.flags = flags;
    }

    /**
     * Returns the call tree id on the left and the subclass's index on the right. Subclasses
     * implement it by calling resolvePosition with their own builder and buffer capacity.
     */
    protected abstract Pair<Integer, Integer> computeRange();

    protected Pair<Integer, Integer> resolvePosition(Function<MetadataBuilder, BiFunction<Integer, Integer, PositionKey<?>>> builderFunction, int capacity, int index) {
        assert !MultiMethod.isDeoptTarget(graph().method()) : "Profiling nodes should not be in a deoptimization target";
        ProfilingData profilingData = ProfilingRuntimeProfile.instance().data();
        MetadataBuilder metadataBuilder = ProfilingRuntimeProfile.metadataBuilder();
        List<PositionKey<?>> stack = ProfilingUtils.toPositionList(getNodeSourcePosition(), builderFunction.apply(metadataBuilder));
        // The same uninterruptible flag is passed to both getEntry and build.
        boolean inUninterruptible = Uninterruptible.Utils.isUninterruptible(graph().method());
        // @formatter:off
        int id = metadataBuilder
                .build(stack, flags, profilingData.getEntry(capacity, inUninterruptible), inUninterruptible)
                .map(CallTreeNode::getNodeId).orElse(NO_POSITION);
        // The index passes through unchanged; only the id depends on the metadata.
        return Pair.create(id, index);
        // @formatter:on
    }

    /**
     * Reading and killing the same profiling location keeps profiling accesses ordered among
     * themselves.
     */
    @Override
    public LocationIdentity getLocationIdentity() {
        return ProfilingData.profilingLocation;
    }

    @Override
    public LocationIdentity getKilledLocationIdentity() {
        return ProfilingData.profilingLocation;
    }

    @Override
    public void lower(LoweringTool tool) {
        // removeFixed unlinks the node and joins its predecessor to its successor, so the graph
        // stays valid without a record.
        if (MultiMethod.isDeoptTarget(graph().method())) {
            graph().removeFixed(this);
            return;
        }

        Pair<Integer, Integer> recordParams = computeRange();
        if (recordParams.getLeft() == NO_POSITION) {
            graph().removeFixed(this);
            return;
        }

        // unique returns an existing equal node if there is one, so the profiling nodes in a graph
        // share these inputs.
        ValueNode bufferBase = (ValueNode) graph().unique(ProfilingUtils.getBufferNode());
        ValueNode bufferIndex = (ValueNode) graph().unique(ProfilingUtils.getIndexNode());

        boolean hasRdpid = false;
        // valueOf throws IllegalArgumentException if the AMD64 feature enum has no RDPID constant;
        // the flag then stays false.
        try {
            hasRdpid = tool.getLowerer().getTarget().arch.getFeatures().contains(AMD64.CPUFeature.valueOf("RDPID"));
        } catch (IllegalArgumentException ignore) {
        }

        // @formatter:off
        ConstantNode position = (ConstantNode) graph().addOrUniqueWithInputs(ConstantNode.forLong(recordParams.getRight()));
        // The index becomes a long constant that is reused if an equal one is already in the
        // graph.
        ProfilingUtils.getRecorder().record(this,
                recordParams.getLeft(),
                position,
                bufferBase,
                bufferIndex,
                Uninterruptible.Utils.isUninterruptible(graph().method()),
                hasRdpid);
        // @formatter:on
        graph().removeFixed(this);
    }
}
