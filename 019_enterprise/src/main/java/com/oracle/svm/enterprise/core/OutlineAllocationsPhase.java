package com.oracle.svm.enterprise.core;

import com.oracle.graal.pointsto.infrastructure.UniverseMetaAccess;
import com.oracle.svm.core.AlwaysInline;
import com.oracle.svm.core.code.FactoryMethodMarker;
import com.oracle.svm.core.graal.nodes.LoweredDeadEndNode;
import com.oracle.svm.core.nodes.SubstrateMethodCallTargetNode;
import com.oracle.svm.core.option.HostedOptionKey;
import com.oracle.svm.core.util.VMError;
import com.oracle.svm.hosted.code.FactoryMethodSupport;

import java.util.Arrays;
import java.util.List;

import jdk.vm.ci.meta.JavaKind;
import jdk.vm.ci.meta.ResolvedJavaMethod;
import jdk.vm.ci.meta.ResolvedJavaType;

import jdk.graal.compiler.core.common.type.StampFactory;
import jdk.graal.compiler.core.common.type.StampPair;
import jdk.graal.compiler.debug.GraalError;
import jdk.graal.compiler.nodes.AbstractMergeNode;
import jdk.graal.compiler.nodes.BeginNode;
import jdk.graal.compiler.nodes.CallTargetNode;
import jdk.graal.compiler.nodes.EndNode;
import jdk.graal.compiler.nodes.FrameState;
import jdk.graal.compiler.nodes.InvokeWithExceptionNode;
import jdk.graal.compiler.nodes.PhiNode;
import jdk.graal.compiler.nodes.StructuredGraph;
import jdk.graal.compiler.nodes.ValueNode;
import jdk.graal.compiler.nodes.java.ExceptionObjectNode;
import jdk.graal.compiler.nodes.java.MethodCallTargetNode;
import jdk.graal.compiler.nodes.spi.CoreProviders;
import jdk.graal.compiler.nodes.util.GraphUtil;
import jdk.graal.compiler.nodes.virtual.AllocatedObjectNode;
import jdk.graal.compiler.nodes.virtual.MaterializedObjectState;
import jdk.graal.compiler.nodes.virtual.VirtualObjectNode;
import jdk.graal.compiler.phases.BasePhase;
import org.graalvm.nativeimage.AnnotationAccess;
import org.graalvm.nativeimage.Platform;
import org.graalvm.nativeimage.Platforms;

/**
 * Replaces constructor calls on freshly allocated objects with calls to factory methods that
 * allocate and initialize the object.
 */
@Platforms(Platform.HOSTED_ONLY.class)
public final class OutlineAllocationsPhase extends BasePhase<CoreProviders> {

    public static final class Options {
        public static final HostedOptionKey<Boolean> OutlineAllocations = new HostedOptionKey<>(true);
    }

    @Override
    protected void run(StructuredGraph graph, CoreProviders context) {
        // A factory method's own constructor call must stay a real constructor call, otherwise the
        // factory would call itself.
        if (AnnotationAccess.isAnnotationPresent(graph.method().getDeclaringClass(), FactoryMethodMarker.class)) {
            // Factory methods themselves are not processed.
            return;
        }

        // A snapshot is taken because outlining deletes and adds call targets while iterating;
        // already-deleted targets are skipped.
        for (MethodCallTargetNode target : graph.getNodes(MethodCallTargetNode.TYPE).snapshot()) {
            if (target.isAlive()) {
                outlineAllocation(graph, context, target);
            }
        }
    }

    /**
     * Returns true if {@code allocated} occurs exactly once in {@code values}.
     */
    private static boolean isSingleOccurrence(List<ValueNode> values, ValueNode allocated) {
        int occurrence = 0;
        for (ValueNode v : values) {
            if (v == allocated) {
                occurrence++;
                if (occurrence > 1) {
                    return false;
                }
            }
        }
        return occurrence == 1;
    }

    private static void outlineAllocation(StructuredGraph graph, CoreProviders context, MethodCallTargetNode target) {
        // The throwing variant rewires both successors, and the rest of the rewrite relies on the
        // invoke having an exception edge.
        if (!(target.invoke() instanceof InvokeWithExceptionNode)) {
            /* Only invokes with an exception edge are handled. */
            return;
        }
        InvokeWithExceptionNode invoke = (InvokeWithExceptionNode) target.invoke();

        if (!target.targetMethod().isConstructor()) {
            /* Not a constructor. */
            return;
        }
        if (!(target.receiver() instanceof AllocatedObjectNode)) {
            /* This is not an allocation. */
            return;
        }
        if (AnnotationAccess.isAnnotationPresent(target.targetMethod(), AlwaysInline.class)) {
            /* Constructors that are always inlined are not outlined. */
            return;
        }

        AllocatedObjectNode allocatedObject = (AllocatedObjectNode) target.receiver();
        // Only an allocation whose commit is directly followed by the constructor call can be
        // folded into one factory call without moving other side effects.
        if (allocatedObject.getCommit().next() != invoke) {
            /* The allocation must be committed right before the constructor call. */
            return;
        }
        VirtualObjectNode virtualObject = allocatedObject.getVirtualObject();

        ResolvedJavaType allocatedType = virtualObject.type();
        // A subclass allocation calling a superclass constructor is skipped, since the factory
        // allocates the constructor's declaring class.
        if (!target.targetMethod().getDeclaringClass().equals(allocatedType)) {
            /* Not the constructor of the same class. */
            return;
        }

        /* Multiple checks on the state after the constructor call. */
        FrameState stateAfter = invoke.stateAfter();
        // The check on an empty stack must come first, because stackAt(-1) is invalid.
        if (stateAfter.stackSize() == 0 || stateAfter.stackAt(stateAfter.stackSize() - 1) != virtualObject) {
            /* The allocated value is not on top of the stack. */
            return;
        }
        // Only the top-of-stack occurrence is rewritten to the invoke result below, so any other
        // occurrence would be left pointing at a removed virtual object.
        if (!isSingleOccurrence(stateAfter.values(), virtualObject)) {
            /*
             * The allocated value is kept on the stack and also somewhere else. Multiple
             * occurrences are not maintained by the outlining.
             */
            return;
        }
        // The throw pattern must be matched before the call target is replaced, because the lookup
        // selects a throwing or a returning factory.
        boolean throwAllocatedObject = matchesExceptionPattern(context, invoke, allocatedObject);
        if (throwAllocatedObject) {
            /*
             * The factory method throws the allocated object, so the object is popped from the
             * state after the call.
             */
            FrameState throwState = stateAfter.duplicateModified(graph, stateAfter.bci, stateAfter.rethrowException(), stateAfter.duringCall(), JavaKind.Object, null, null, null, false);
            // The new state pops the object because a void call leaves nothing on the stack; the
            // old state is deleted only after the invoke no longer uses it.
            invoke.setStateAfter(throwState);
            stateAfter.safeDelete();
        }

        /* Look up the factory method. */
        ResolvedJavaMethod factoryMethod = FactoryMethodSupport.singleton().lookup((UniverseMetaAccess) context.getMetaAccess(), target.targetMethod(), throwAllocatedObject);

        /* Replace the constructor call with a call into a factory method. */
        ValueNode[] arguments = target.arguments().toArray(ValueNode.EMPTY_ARRAY);
        // Index 0 is the receiver, which the static factory allocates itself; a no-argument
        // constructor leaves an empty array.
        ValueNode[] withoutReceiver = Arrays.copyOfRange(arguments, 1, arguments.length);
        /* The factory method returns the allocated type. */
        StampPair returnStamp = StampFactory.forDeclaredType(graph.getAssumptions(), allocatedType, true);
        SubstrateMethodCallTargetNode substrateTarget = graph.add(new SubstrateMethodCallTargetNode(CallTargetNode.InvokeKind.Static, factoryMethod, withoutReceiver, returnStamp, null, null, null));
        substrateTarget.setNodeSourcePosition(target.getNodeSourcePosition());
        // Usages are switched before deletion so the invoke now points at the new static target.
        target.replaceAtAllUsages(substrateTarget, true);
        target.safeDelete();

        /*
         * Remove the link between the frame state and the MaterializedObjectState as the object is
         * now materialized.
         */
        for (MaterializedObjectState materializedObjectState : allocatedObject.usages().filter(MaterializedObjectState.class).snapshot()) {
            // Every materialized state found here must describe this allocation, otherwise the
            // rewrite below would corrupt an unrelated mapping.
            VMError.guarantee(materializedObjectState.materializedValue() == allocatedObject);
            for (FrameState frameState : materializedObjectState.usages().filter(FrameState.class).snapshot()) {
                for (int i = 0; i < frameState.virtualObjectMappingCount(); i++) {
                    if (frameState.virtualObjectMappingAt(i) == materializedObjectState) {
                        frameState.virtualObjectMappings().remove(i);
                        // Virtual references in the state become the invoke, which now yields the
                        // materialized object.
                        frameState.values().replaceAll(v -> v == allocatedObject.getVirtualObject() ? invoke : v);
                        assert !frameState.virtualObjectMappings().contains(materializedObjectState) : "Each MaterializedObjectState must be registered only once in the object mappings";
                        break;
                    }
                }
            }
            // Anything other than frame states still using the mapping would dangle after
            // deletion, so it is treated as an internal error.
            if (!materializedObjectState.usages().isEmpty()) {
                throw GraalError.shouldNotReachHere("Unexpected usages of MaterializedObjectState: " + materializedObjectState.usages().first());
            }
            materializedObjectState.safeDelete();
        }

        if (throwAllocatedObject) {
            /* The invoke keeps the void kind of the replaced constructor call. */
            assert invoke.getStackKind() == JavaKind.Void;
        } else {
            // The invoke now produces the object, so its stamp changes from void to the allocated
            // type before the allocation's usages are moved to it.
            invoke.setStamp(returnStamp.getTrustedStamp());
            assert invoke.getStackKind() == JavaKind.Object;
        }

        // Usages of the allocation move to the invoke; in the throw case the only usage was the
        // phi input on the branch that is killed below.
        allocatedObject.replaceAtAllUsages(invoke, true);
        allocatedObject.safeDelete();

        if (throwAllocatedObject) {
            /* The normal successor is unreachable because the factory method always throws. */
            GraphUtil.killCFG(invoke.next().next());
            assert invoke.next().next() == null;
            invoke.next().setNext(graph.add(new LoweredDeadEndNode()));
        }
    }

    /**
     * Returns true if the allocated object is a {@link Throwable} and the normal and exception
     * successors of the invoke end right away in a merge with a single phi that takes the allocated
     * object and the exception object.
     */
    private static boolean matchesExceptionPattern(CoreProviders context, InvokeWithExceptionNode invoke, AllocatedObjectNode allocatedObject) {
        // the type of the allocated object is an instance of Throwable
        if (!context.getMetaAccess().lookupJavaType(Throwable.class).isAssignableFrom(allocatedObject.getVirtualObject().type())) {
            return false;
        }
        // The normal successor must be nothing but a begin followed directly by an end into the
        // merge.
        if (!(invoke.next() instanceof BeginNode && invoke.next().next() instanceof EndNode)) {
            return false;
        }
        EndNode normalEnd = (EndNode) invoke.next().next();
        if (!(invoke.exceptionEdge() instanceof ExceptionObjectNode && invoke.exceptionEdge().next() instanceof EndNode)) {
            return false;
        }
        ExceptionObjectNode exceptionEdge = (ExceptionObjectNode) invoke.exceptionEdge();
        EndNode exceptionEnd = (EndNode) exceptionEdge.next();
        if (normalEnd.merge() != exceptionEnd.merge()) {
            return false;
        }
        AbstractMergeNode merge = normalEnd.merge();
        // A second phi would carry other values that still depend on the normal branch, which is
        // removed when the object is thrown.
        if (merge.phis().count() != 1) {
            return false;
        }
        PhiNode phi = (PhiNode) merge.phis().first();
        // The merge must select the new object on the normal path and the caught exception on the
        // exception path, so the code that follows only ever sees a thrown value.
        if (phi.valueAt(normalEnd) != allocatedObject || phi.valueAt(exceptionEnd) != exceptionEdge) {
            return false;
        }
        return true;
    }
}
