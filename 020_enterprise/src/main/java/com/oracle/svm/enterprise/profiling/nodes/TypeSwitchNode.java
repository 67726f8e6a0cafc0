/*
 * Profiles the receiver of a virtual call against a set of candidate types. The types are sorted
 * once. Lowering then takes one of three shapes: it removes the node when the receiver stamp is
 * empty, emits TypeProfileNodes behind exact-type checks when candidates match the receiver's
 * stamp, or emits a foreign call when there are no candidates or none match. Canonicalization and
 * virtualization remove the node, or reduce it to one TypeProfileNode, when the receiver is known
 * to be null or of one exact type. It reads and kills only the profiling counter location.
 */
package com.oracle.svm.enterprise.profiling.nodes;

import com.oracle.svm.enterprise.profiling.ProfilingSupport;
import com.oracle.svm.enterprise.profiling.data.ProfilingDataCounterStore;
import com.oracle.svm.enterprise.profiling.kinds.ProfilingKind;
import com.oracle.svm.enterprise.profiling.metadata.cctree.CallContextLeaf;
import com.oracle.svm.enterprise.profiling.profiles.ProfilingRuntimeProfile;

import java.util.Arrays;
import java.util.Optional;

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
import jdk.graal.compiler.nodes.StructuredGraph;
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
import jdk.vm.ci.meta.ResolvedJavaType;

import org.graalvm.nativeimage.Platform;
import org.graalvm.nativeimage.Platforms;
import org.graalvm.word.LocationIdentity;

/**
 * Profiles the receiver type of a virtual call. When known candidate types remain for the receiver,
 * lowering emits a chain of exact-type checks, each branch holding a {@link TypeProfileNode}.
 * Otherwise it is lowered to a foreign call that records the receiver at run time.
 */
@Platforms(Platform.HOSTED_ONLY.class)
@NodeInfo(cycles = NodeCycles.CYCLES_IGNORED, size = NodeSize.SIZE_IGNORED)
public final class TypeSwitchNode extends AbstractStateSplit implements MemoryAccess, SingleMemoryKill, Canonicalizable, Lowerable, Virtualizable {
    private static final NodeClass<TypeSwitchNode> TYPE = NodeClass.create(TypeSwitchNode.class);

    @Input private ValueNode receiver;
    /**
     * A sorted copy of the given types, or null. The indices stored in TypeProfileNodes refer to
     * this sorted order.
     */
    private final ResolvedJavaType[] types;

    public TypeSwitchNode(ValueNode receiver, ResolvedJavaType[] types) {
        super(TYPE, StampFactory.forVoid());
        this.receiver = receiver;
        this.types = sortTypes(types);
    }

    /**
     * Supertypes go before their subtypes. With A and B extends A, comparing B to A gives
     * Boolean.compare(true, false) = 1, so A sorts first; unrelated types compare equal. The array
     * is cloned so the caller's array keeps its order.
     */
    private static ResolvedJavaType[] sortTypes(ResolvedJavaType[] types) {
        if (types == null) {
            return null;
        }
        ResolvedJavaType[] result = types.clone();
        Arrays.sort(result, (first, second) -> Boolean.compare(second.isAssignableFrom(first), first.isAssignableFrom(second)));
        return result;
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
        StructuredGraph g = graph();

        // An empty stamp means the receiver has no possible value here, so there is nothing to
        // count.
        if (receiver.stamp(NodeView.DEFAULT).isEmpty()) {
            g.removeFixed(this);
        } else if (hasTypes() && computeMatchingIndices().length > 0) {
            assert stateAfter() != null;

            // Only candidates that the stamp allows get a check; the others could never match.
            int[] matchingIndices = computeMatchingIndices();
            assert matchingIndices.length != 0 : "All types should not be filtered out: " + Arrays.toString(types);

            if (matchingIndices.length == 1) {
                // A single candidate needs no check: its profile node takes this node's place
                // directly.
                TypeProfileNode typeProfileNode = createTypeNode(matchingIndices[0]);
                g.replaceFixedWithFixed(this, typeProfileNode);
                typeProfileNode.lower(tool);
            } else {
                // The merge joins the fall-through end, where no type matched, with one end per
                // profiled branch, and it takes over this node's frame state.
                MergeNode mergeNode = g.add(new MergeNode());
                mergeNode.setStateAfter(stateAfter());
                EndNode endNode = g.add(new EndNode());
                mergeNode.addForwardEnd(endNode);
                var currentFalseSuccessor = (FixedNode) endNode;

                // The chain is built inside out: each new IfNode wraps the previous false
                // successor, so the last index is tested first. With three matches the tests run
                // with probabilities 1/3, 1/2 and 1. That gives each type an equal 1/3 share and
                // leaves nothing for the fall-through.
                for (int i = 0; i < matchingIndices.length; i++) {
                    int index = matchingIndices[i];

                    // An exact-type test, so a subtype does not match its supertype's check.
                    LogicNode condition = (LogicNode) g.unique(InstanceOfNode.create(TypeReference.createExactTrusted(types[index]), receiver, null, null));
                    FixedWithNextNode typeProfileNode = createTypeNode(index);
                    EndNode endTypeProfileNode = g.add(new EndNode());
                    typeProfileNode.setNext(endTypeProfileNode);
                    mergeNode.addForwardEnd(endTypeProfileNode);
                    currentFalseSuccessor = g.add(new IfNode(condition, typeProfileNode, currentFalseSuccessor, ProfileData.BranchProbabilityData.injected(1. / (i + 1))));

                    // The new conditions and profile nodes are lowered right here, in the same
                    // step as this node.
                    if (condition instanceof Lowerable) {
                        ((Lowerable) condition).lower(tool);
                    }
                    ((Lowerable) typeProfileNode).lower(tool);
                }
                // The head of the chain takes this node's place after its predecessor. The merge
                // then replaces this node, so execution continues with its old successor.
                replaceAtPredecessor(currentFalseSuccessor);
                g.replaceFixedWithFixed(this, mergeNode);
            }
        } else {
            assert stateAfter() != null;

            // Fallback: a single context with 16 counters, flagged as a virtual invoke, whose slot
            // goes to a run-time call that records the receiver.
            var builder = ProfilingRuntimeProfile.metadataBuilder();
            var data = ProfilingRuntimeProfile.instance().data();

            Optional<CallContextLeaf> optionalCallContexLeaf = builder.addCallingContext(
                    ProfilingSupport.collectCodePositions(getNodeSourcePosition(), builder::internPlain), ProfilingKind.VIRTUAL_INVOKE.getCode(), data.allocate(16));

            // Without a context leaf there is no slot to count into, so the node is dropped.
            if (optionalCallContexLeaf.isEmpty()) {
                g.removeFixed(this);
            } else {
                int position = optionalCallContexLeaf.get().getSlot();
                ForeignCallNode partialFallbackEntry = ProfilingSupport.createVirtualCallReceiverNode(g, receiver, position);
                partialFallbackEntry.setStateAfter(stateAfter());
                g.replaceFixedWithFixed(this, partialFallbackEntry);
            }
        }
    }

    /** Indices of the types the receiver's stamp admits; all indices if the stamp has no type. */
    private int[] computeMatchingIndices() {
        // The cast requires an object stamp on the receiver. For stamp type A and types [A, B
        // extends A, C], the result is [0, 1], kept in type order.
        ResolvedJavaType type = ((AbstractObjectStamp) receiver.stamp(NodeView.DEFAULT)).type();
        int[] result = new int[types.length];

        if (type != null) {
            int next = 0;
            for (int i = 0; i < result.length; i++) {
                if (type.isAssignableFrom(types[i])) {
                    result[next++] = i;
                }
            }
            return Arrays.copyOfRange(result, 0, next);
        } else {
            // A stamp with no type is expected only to be plain object, non-null object or empty,
            // and then every candidate counts.
            assert receiver.stamp(NodeView.DEFAULT).equals(StampFactory.object())
                    || receiver.stamp(NodeView.DEFAULT).equals(StampFactory.objectNonNull())
                    || receiver.stamp(NodeView.DEFAULT).isEmpty() : "Stamp of the receiver " + receiver + " must be object or objectNonNull. Got " + receiver.stamp(NodeView.DEFAULT);
            for (int i = 0; i < result.length; i++) {
                result[i] = i;
            }
            return result;
        }
    }

    private TypeProfileNode createTypeNode(int index) {
        // The new node takes this node's source position, which ProfilingNode uses to collect the
        // code positions of its profile.
        try (DebugCloseable ignored = withNodeSourcePosition()) {
            return graph().add(new TypeProfileNode(index, types, ProfilingKind.VIRTUAL_INVOKE.getCode()));
        }
    }

    @Override
    public Node canonical(CanonicalizerTool tool) {
        AbstractObjectStamp receiverStamp = (AbstractObjectStamp) receiver.stamp(NodeView.DEFAULT);
        // Returning null deletes the node: a receiver that is always null, or has an empty stamp,
        // has no type to count.
        if (receiverStamp.alwaysNull() || receiverStamp.isEmpty()) {
            return null;
        } else if (hasTypes() && receiverStamp.isExactType()) {
            // With an exact stamp the outcome of the check is already known, so the node reduces
            // to the profile node for that type's index.
            int index = Arrays.asList(types).indexOf(receiverStamp.type());
            if (index == -1) {
                // the exact receiver type is not one of the profiled types
                return null;
            }
            return new TypeProfileNode(index, types, ProfilingKind.VIRTUAL_INVOKE.getCode());
        }
        return this;
    }

    @Override
    public void virtualize(VirtualizerTool tool) {
        // During virtualization the receiver is looked up through its alias; if that alias is
        // known to be null, the node is deleted.
        ValueNode alias = tool.getAlias(receiver);
        if (((AbstractObjectStamp) alias.stamp(NodeView.DEFAULT)).alwaysNull()) {
            tool.delete();
        }
    }

    private boolean hasTypes() {
        return types != null;
    }

}
