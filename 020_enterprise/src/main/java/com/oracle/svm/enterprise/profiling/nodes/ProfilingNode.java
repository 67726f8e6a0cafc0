/*
 * The base for graph nodes that each count one profiling event. Each subclass supplies
 * computeLocation, which uses lookupProfile to allocate counters, register the node's call context
 * in the profiling metadata, and return the context's slot with an offset into it. At lowering the
 * node hands the slot, the offset, the profiling memory base and whether the target has RDPID to
 * the path collection. It then removes itself, so none of these nodes remain after lowering. Reads
 * and kills are both on the profiling location, which keeps these nodes in order with other
 * accesses to the profiling counters.
 */
package com.oracle.svm.enterprise.profiling.nodes;

import com.oracle.svm.enterprise.profiling.ProfilingSupport;
import com.oracle.svm.enterprise.profiling.data.ProfilingDataCounterStore;
import com.oracle.svm.enterprise.profiling.metadata.ProfilingMetadata;
import com.oracle.svm.enterprise.profiling.metadata.cctree.CallContextLeaf;
import com.oracle.svm.enterprise.profiling.metadata.codepositions.CodePosition2;
import com.oracle.svm.enterprise.profiling.profiles.ProfilingRuntimeProfile;
import com.oracle.svm.hosted.code.SubstrateCompilationDirectives;

import java.util.function.BiFunction;
import java.util.function.Function;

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
import jdk.vm.ci.amd64.AMD64;

import org.graalvm.collections.Pair;
import org.graalvm.nativeimage.Platform;
import org.graalvm.nativeimage.Platforms;
import org.graalvm.word.LocationIdentity;

@Platforms(Platform.HOSTED_ONLY.class)
@NodeInfo(cycles = NodeCycles.CYCLES_IGNORED, size = NodeSize.SIZE_IGNORED)
public abstract class ProfilingNode<T> extends FixedWithNextNode implements MemoryAccess, SingleMemoryKill, Lowerable {
    public static final NodeClass<ProfilingNode> TYPE = NodeClass.create(ProfilingNode.class);
    /**
     * Slot value meaning no call context was registered; lower drops the node in that case.
     */
    public static final int NO_POSITION = -1;
    protected final T value;
    /**
     * Passed as the flags of the call context when it is registered.
     */
    protected byte flags;

    protected ProfilingNode(NodeClass<? extends ProfilingNode<T>> c, T value, byte flags) {
        super(c, StampFactory.forVoid());
        assert value != null;
        this.value = value;
        this.flags = flags;
    }

    /**
     * Provide a profile and the offset inside the code position of the value profiled by this node.
     * */
    protected abstract Pair<Integer, Integer> computeLocation();

    /**
     * @return Pair of unique identifier of a code position and offset into that code position.
     * */
    protected Pair<Integer, Integer> lookupProfile(Function<ProfilingMetadata, BiFunction<Integer, Integer, CodePosition2<?>>> builderToStartEndPoints,
                                                   int length, int offset) {
        // lower removes nodes in deoptimization targets before it calls computeLocation, so on
        // that path this check always holds.
        assert !SubstrateCompilationDirectives.isDeoptTarget(graph().method()) : "Profiling nodes should not be in a deoptimization target";
        ProfilingDataCounterStore profilingDataStore = ProfilingRuntimeProfile.instance().data();
        ProfilingMetadata profilingMetadata = ProfilingRuntimeProfile.metadataBuilder();

        // The code positions come from this node's source position, turned into entries by the
        // builder function. length counters are allocated in the data store. When
        // addCallingContext yields no leaf, the slot is NO_POSITION. The offset is returned
        // unchanged.
        return Pair.create(
                profilingMetadata.addCallingContext(ProfilingSupport.collectCodePositions(getNodeSourcePosition(), builderToStartEndPoints.apply(profilingMetadata)),
                        flags, profilingDataStore.allocate(length)).map(CallContextLeaf::getSlot).orElse(NO_POSITION), offset);
    }

    @Override
    public LocationIdentity getLocationIdentity() {
        return ProfilingDataCounterStore.PROFILING_LOCATION;
    }

    @Override
    public LocationIdentity getKilledLocationIdentity() {
        return ProfilingDataCounterStore.PROFILING_LOCATION;
    }

    @Override
    public void lower(LoweringTool tool) {
        if (SubstrateCompilationDirectives.isDeoptTarget(graph().method())) {
            graph().removeFixed(this);
            return;
        }

        Pair<Integer, Integer> pair = computeLocation();
        if (pair.getLeft() == NO_POSITION) {
            graph().removeFixed(this);
            return;
        }
        ValueNode dataBase = graph().unique(ProfilingSupport.getProfilingMemoryBaseNode());
        // Whether the target CPU offers RDPID is read from its feature set and recorded along with
        // the counter update.
        boolean isRDPID = tool.getLowerer().getTarget().arch.getFeatures().contains(AMD64.CPUFeature.RDPID);

        // The offset becomes a long constant, shared with an equal one if the graph already has
        // it.
        ConstantNode offset = graph().addOrUniqueWithInputs(ConstantNode.forLong(pair.getRight()));
        ProfilingSupport.getPathCollection().record(this, pair.getLeft(), offset, dataBase, isRDPID);
        // The node is removed on every path; the recorded entry stands in for it.
        graph().removeFixed(this);
    }
}
