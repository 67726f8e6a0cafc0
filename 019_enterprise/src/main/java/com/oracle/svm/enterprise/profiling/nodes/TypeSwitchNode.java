/*
 * Defines a node that profiles which receiver type reaches a virtual call. When the stamp already
 * pins the receiver to an exact type, canonicalization turns it into one TypeProfileNode. When
 * types are unknown or none fit the receiver's stamp, lowering emits a virtual-invoke profiling
 * foreign call. Otherwise lowering builds exact-type instanceof tests, one TypeProfileNode per
 * applicable type, with all branches meeting at a merge. Each TypeProfileNode receives the same
 * sorted types array and its index in it, so counters sit at that index past the block start.
 */
package com.oracle.svm.enterprise.profiling.nodes;

import com.oracle.svm.enterprise.profiling.ProfileNodeFactory;
import com.oracle.svm.enterprise.profiling.data.ProfilingData;
import com.oracle.svm.enterprise.profiling.kinds.ProfilingKind;
import com.oracle.svm.enterprise.profiling.metadata.MetadataBuilder;
import com.oracle.svm.enterprise.profiling.metadata.cctree.CallTreeNode;
import com.oracle.svm.enterprise.profiling.profiles.ProfilingInstrumentationProfile;

import java.util.Arrays;
import java.util.Optional;

import jdk.vm.ci.meta.ResolvedJavaType;

import jdk.graal.compiler.core.common.type.AbstractObjectStamp;
import jdk.graal.compiler.core.common.type.StampFactory;
import jdk.graal.compiler.core.common.type.TypeReference;
import jdk.graal.compiler.debug.DebugCloseable;
import jdk.graal.compiler.graph.Node;
import jdk.graal.compiler.graph.NodeClass;
import jdk.graal.compiler.nodeinfo.NodeCycles;
import jdk.graal.compiler.nodeinfo.NodeInfo;
import jdk.graal.compiler.nodeinfo.NodeSize;
import jdk.graal.compiler.nodes.AbstractStateSplit;
import jdk.graal.compiler.nodes.EndNode;
import jdk.graal.compiler.nodes.FixedNode;
import jdk.graal.compiler.nodes.FixedWithNextNode;
import jdk.graal.compiler.nodes.IfNode;
import jdk.graal.compiler.nodes.LogicNode;
import jdk.graal.compiler.nodes.MergeNode;
import jdk.graal.compiler.nodes.NodeView;
import jdk.graal.compiler.nodes.ProfileData;
import jdk.graal.compiler.nodes.ValueNode;
import jdk.graal.compiler.nodes.extended.ForeignCallNode;
import jdk.graal.compiler.nodes.java.InstanceOfNode;
import jdk.graal.compiler.nodes.memory.MemoryAccess;
import jdk.graal.compiler.nodes.memory.SingleMemoryKill;
import jdk.graal.compiler.nodes.spi.Canonicalizable;
import jdk.graal.compiler.nodes.spi.CanonicalizerTool;
import jdk.graal.compiler.nodes.spi.Lowerable;
import jdk.graal.compiler.nodes.spi.LoweringTool;
import jdk.graal.compiler.nodes.spi.Virtualizable;
import jdk.graal.compiler.nodes.spi.VirtualizerTool;
import org.graalvm.nativeimage.Platform;
import org.graalvm.nativeimage.Platforms;
import org.graalvm.word.LocationIdentity;

/**
 * It controls the execution flow of the program based on the type of the specified
 * {@link #receiver}. With known types it is lowered to a sequence of {@link InstanceOfNode}s
 * nested in {@link IfNode}s, each leading to a {@link TypeProfileNode}. Without applicable types a
 * {@link ForeignCallNode} to profile a virtual invoke is compiled instead.
 */
@Platforms(Platform.HOSTED_ONLY.class)
@NodeInfo(cycles = NodeCycles.CYCLES_IGNORED, size = NodeSize.SIZE_IGNORED)
public final class TypeSwitchNode extends AbstractStateSplit implements MemoryAccess, SingleMemoryKill, Canonicalizable, Lowerable, Virtualizable {
    private static final NodeClass<TypeSwitchNode> TYPE = NodeClass.create(TypeSwitchNode.class);

    @Input private ValueNode receiver;

    private final ResolvedJavaType[] types;

    public TypeSwitchNode(ValueNode receiver, ResolvedJavaType[] types) {
        super(TYPE, StampFactory.forVoid());
        this.receiver = receiver;
        this.types = TypeSwitchNode.sortTypes(types);
    }

    /**
     * The clone leaves the caller's array unchanged. The comparator puts a type after any type it
     * is a subtype of, so {String, Object} becomes {Object, String}. Unrelated types compare as
     * equal.
     */
    private static ResolvedJavaType[] sortTypes(ResolvedJavaType[] types) {
        if (types == null) {
            return null;
        }

        ResolvedJavaType[] copy = types.clone();
        Arrays.sort(copy, (t1, t2) -> Boolean.compare(t2.isAssignableFrom(t1), t1.isAssignableFrom(t2)));
        return copy;
    }

    /**
     * Uses the same location as ProfileCounterNode, so this node is ordered with the counter reads
     * and writes it lowers into.
     */
    public LocationIdentity getLocationIdentity() {
        return ProfileCounterNode.profilingLocation;
    }

    @Override
    public LocationIdentity getKilledLocationIdentity() {
        return getLocationIdentity();
    }

    @Override
    public void lower(LoweringTool tool) {
        // An empty stamp means the receiver can never have a value here, so nothing is profiled.
        if (receiver.stamp(NodeView.DEFAULT).isEmpty()) {
            graph().removeFixed(this);
            return;
        }

        // Fallback path: a 16-slot request is tied to the call tree node for this position, and
        // its index is passed to the virtual-invoke profiling call. If there is no call tree node,
        // the node is removed.
        if (!hasTypes() || applicableTypeIndices().length <= 0) {
            assert stateAfter() != null;
            MetadataBuilder builder = ProfilingInstrumentationProfile.metadataBuilder();
            ProfilingData data = ProfilingInstrumentationProfile.instance().data();
            Optional<CallTreeNode> ctn = builder.callTreeNode(ProfileNodeFactory.keyForPosition(this.getNodeSourcePosition(), builder::positionKey),
                    ProfilingKind.VIRTUAL_INVOKE.kindId(), data.allocate(16));
            if (ctn.isEmpty()) {
                graph().removeFixed(this);
                return;
            }

            int callTreeIndex = ctn.get().index();
            ForeignCallNode foreignCall = ProfileNodeFactory.virtualInvokeProfileCall(graph(), receiver, callTreeIndex);
            foreignCall.setStateAfter(stateAfter());
            graph().replaceFixedWithFixed(this, foreignCall);
            return;
        }

        assert stateAfter() != null;
        assert isInexactReceiver(receiver);
        int[] indices = applicableTypeIndices();
        assert indices.length != 0 : "All types should not be filtered out: " + Arrays.toString(types);
        // A single applicable type needs no test. The new counter node is lowered at once so that
        // it turns into its read and write during this lowering.
        if (indices.length == 1) {
            TypeProfileNode typeProfileNode = createCase(indices[0]);
            graph().replaceFixedWithFixed(this, typeProfileNode);

            typeProfileNode.lower(tool);
            return;
        }

        // All type branches, and the path where no type matches, join here. The merge takes over
        // this node's frame state.
        MergeNode m = graph().add(new MergeNode());
        m.setStateAfter(stateAfter());

        // This end is the innermost false branch: a receiver matching none of the types reaches
        // the merge without incrementing any counter.
        EndNode endNode = graph().add(new EndNode());
        m.addForwardEnd(endNode);

        FixedNode lastNode = endNode;

        for (int i = 0; i < indices.length; i++) {
            int tIdx = indices[i];
            // The type reference is exact, so each test matches only that type and not its
            // subtypes.
            LogicNode logic = graph().unique(InstanceOfNode.create(TypeReference.createExactTrusted(types[tIdx]), receiver, null, null));
            FixedWithNextNode c = createCase(tIdx);

            EndNode nextEndNode = graph().add(new EndNode());
            c.setNext(nextEndNode);
            m.addForwardEnd(nextEndNode);

            // The chain is built inside out, so the last If is tested first with 1/n, the next
            // with 1/(n-1), and so on down to 1.0. For three types this gives 1/3, then 1/2 of
            // 2/3, then 2/3 × 1/2 × 1.0, so each type gets 1/3.
            double profP = 1.0 / (i + 1);
            lastNode = graph().add(new IfNode(logic, c, lastNode, ProfileData.BranchProbabilityData.injected(profP)));

            // The test and the counter are created during lowering, so they are lowered here
            // directly.
            if (logic instanceof Lowerable) {
                ((Lowerable) logic).lower(tool);
            }
            ((Lowerable) c).lower(tool);
        }

        // Attaching the outermost If to this node's predecessor first detaches this node from
        // above. The next call then only moves its successor and usages onto the merge.
        replaceAtPredecessor(lastNode);
        graph().replaceFixedWithFixed(this, m);
    }

    /**
     * Returns positions in the sorted types array, in ascending order. With a receiver type of
     * Number and types {Object, Integer}, only index 1 is kept. A receiver with no known type
     * keeps every index.
     */
    private int[] applicableTypeIndices() {
        ResolvedJavaType receiverType = ((AbstractObjectStamp) receiver.stamp(NodeView.DEFAULT)).type();
        int[] typeIndices = new int[types.length];
        if (receiverType != null) {
            int j = 0;
            /* find all applicable types */
            for (int i = 0; i < typeIndices.length; i++) {
                // Keeps types that are the receiver type or one of its subtypes, since only those
                // can be the receiver's runtime type.
                if (receiverType.isAssignableFrom(types[i])) {
                    typeIndices[j++] = i;
                }
            }
            return Arrays.copyOfRange(typeIndices, 0, j);
        } else {
            assert receiver.stamp(NodeView.DEFAULT).equals(StampFactory.object()) || receiver.stamp(NodeView.DEFAULT).equals(StampFactory.objectNonNull()) || receiver.stamp(NodeView.DEFAULT).isEmpty() : "Stamp of the receiver " + receiver + " must be object or objectNonNull. Got " + receiver.stamp(NodeView.DEFAULT);
            for (int i = 0; i < typeIndices.length; i++) {
                typeIndices[i] = i;
            }
            return typeIndices;
        }
    }

    /**
     * Opening the source-position scope gives the new node this node's source position, which
     * TypeProfileNode.computeSlot needs to find its call tree node.
     */
    private TypeProfileNode createCase(int index) {
        try (DebugCloseable ignored = withNodeSourcePosition()) {
            return graph().add(new TypeProfileNode(index, types, ProfilingKind.VIRTUAL_INVOKE.kindId()));
        }
    }

    @Override
    public Node canonical(CanonicalizerTool tool) {
        AbstractObjectStamp stamp = (AbstractObjectStamp) receiver.stamp(NodeView.DEFAULT);
        // Returning null deletes the node: a receiver that is always null or has no value never
        // dispatches.
        if (stamp.alwaysNull() || stamp.isEmpty()) {
            return null;
        }

        // With an exact receiver type the outcome is known at compile time, so one counter
        // replaces the switch. If the type is not in types, the node is dropped instead.
        if (hasTypes() && stamp.isExactType()) {
            ResolvedJavaType type = stamp.type();
            int tIdx = Arrays.asList(types).indexOf(type);
            if (tIdx == -1) {
                return null;
            }
            return new TypeProfileNode(tIdx, types, ProfilingKind.VIRTUAL_INVOKE.kindId());
        }

        return this;
    }

    @Override
    public void virtualize(VirtualizerTool tool) {
        /*
         * This node is removed if the receiver's alias is always null.
         */
        ValueNode alias = tool.getAlias(receiver);
        if (((AbstractObjectStamp) alias.stamp(NodeView.DEFAULT)).alwaysNull()) {
            tool.delete();
        }
    }

    /**
     * Lowering expects this to hold, since canonical already handles a receiver that is always
     * null or of exact type.
     */
    private static boolean isInexactReceiver(ValueNode receiver) {
        AbstractObjectStamp stamp = (AbstractObjectStamp) receiver.stamp(NodeView.DEFAULT);
        return !stamp.alwaysNull() && !stamp.isExactType();
    }

    private boolean hasTypes() {
        return types != null;
    }
}
