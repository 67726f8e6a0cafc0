/*
 * Rewrites constructor calls on freshly committed allocations into calls of static factory
 * methods, so that allocation and construction happen inside one outlined method. run walks a
 * snapshot of the graph's method call targets and hands each live one to outlineAllocation, which
 * checks a series of shape conditions and returns unchanged on the first one that fails. When the
 * constructed object is a Throwable whose normal and exceptional results meet in one phi,
 * tryMatchExceptionUnwind makes the phase choose a factory variant that throws the object, and the
 * normal path after the call becomes a dead end. Otherwise the factory call's result replaces the
 * allocated object everywhere.
 */
package com.oracle.svm.enterprise.core;

import com.oracle.graal.pointsto.meta.AnalysisMetaAccess;
import com.oracle.graal.pointsto.meta.AnalysisMethod;
import com.oracle.svm.core.code.FactoryMethodMarker;
import com.oracle.svm.core.graal.nodes.LoweredDeadEndNode;
import com.oracle.svm.core.nodes.SubstrateMethodCallTargetNode;
import com.oracle.svm.hosted.code.FactoryMethodSupport;
import com.oracle.svm.shared.AlwaysInline;
import com.oracle.svm.core.option.HostedOptionKey;
import com.oracle.svm.shared.util.VMError;
import com.oracle.svm.util.AnnotationUtil;

import java.util.Arrays;
import java.util.List;

import jdk.graal.compiler.core.common.type.StampFactory;
import jdk.graal.compiler.core.common.type.StampPair;
import jdk.graal.compiler.debug.GraalError;
import jdk.graal.compiler.nodes.AbstractMergeNode;
import jdk.graal.compiler.nodes.BeginNode;
import jdk.graal.compiler.nodes.CallTargetNode;
import jdk.graal.compiler.nodes.EndNode;
import jdk.graal.compiler.nodes.FixedNode;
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
import jdk.graal.compiler.nodes.virtual.CommitAllocationNode;
import jdk.graal.compiler.nodes.virtual.MaterializedObjectState;
import jdk.graal.compiler.options.Option;
import jdk.graal.compiler.phases.BasePhase;
import jdk.vm.ci.meta.JavaKind;
import jdk.vm.ci.meta.ResolvedJavaMethod;
import jdk.vm.ci.meta.ResolvedJavaType;

import org.graalvm.nativeimage.Platform;
import org.graalvm.nativeimage.Platforms;

@Platforms(Platform.HOSTED_ONLY.class)
public final class OutlineAllocationsPhase extends BasePhase<CoreProviders> {

    /**
     * Hosted option whose help text describes this outlining; its default value is true.
     */
    public static final class Options {
        @Option(help = "Outline allocations into factory methods.")//
        public static final HostedOptionKey<Boolean> OutlineAllocations = new HostedOptionKey<>(true);
    }

    @Override
    protected void run(StructuredGraph graph, CoreProviders providers) {
        if (AnnotationUtil.isAnnotationPresent(graph.method().getDeclaringClass(), FactoryMethodMarker.class)) {
            // Allocations inside factory methods are not outlined again.
            return;
        }
        // A snapshot is iterated because outlining deletes and adds call target nodes while the
        // loop runs. The isAlive check skips targets that an earlier rewrite already removed, for
        // instance when killCFG cleared the control flow after a throwing factory call.
        for (var callTarget : graph.getNodes(MethodCallTargetNode.TYPE).snapshot()) {
            if (callTarget.isAlive()) {
                outlineAllocation(graph, providers, callTarget);
            }
        }
    }

    /**
     * Counts identity matches of needle and stops early at the second one, so the result is true
     * only for exactly one match; an empty list, or one without needle, gives false. For [a, v, b]
     * and needle v the count ends at 1 and the result is true; for [v, b, v] the second v returns
     * false at once.
     */
    private static boolean containsSingleMatch(List<ValueNode> haystack, ValueNode needle) {
        int count = 0;
        for (var value : haystack) {
            if (value == needle && ++count > 1) {
                return false;
            }
        }
        return count == 1;
    }

    /**
     * Replaces one constructor invoke on a committed allocation with a static factory call. Every
     * check before the factory lookup returns without touching the graph.
     */
    private static void outlineAllocation(StructuredGraph graph, CoreProviders providers, MethodCallTargetNode callTarget) {
        if (!(callTarget.invoke() instanceof InvokeWithExceptionNode)) {
            // Only invokes with an exception edge are outlined.
            return;
        }
        var invoke = (InvokeWithExceptionNode) callTarget.invoke();

        // Only constructor calls whose receiver is an object materialized by a
        // CommitAllocationNode qualify; calls with any other receiver fall through and nothing
        // changes.
        if (callTarget.targetMethod().isConstructor() && callTarget.receiver() instanceof AllocatedObjectNode) {
            if (AnnotationUtil.isAnnotationPresent(callTarget.targetMethod(), AlwaysInline.class)) {
                // Constructors that must always be inlined are left alone.
                return;
            }
            var allocatedObject = (AllocatedObjectNode) callTarget.receiver();
            var commitAllocation = allocatedObject.getCommit();
            // The commit must be the invoke's direct predecessor. If any fixed node sat between
            // them, moving the allocation into the factory would move it past that node, so such
            // calls are left as they are.
            if (commitAllocation.next() != invoke) {
                return;
            }

            // The constructor must belong to the allocated type itself.
            ResolvedJavaType allocatedType = allocatedObject.getVirtualObject().type();
            // Super-constructor calls made on the new object fail this check, because their
            // declaring class is a supertype of the allocated type.
            if (!callTarget.targetMethod().getDeclaringClass().equals(allocatedType)) {
                return;
            }

            var stateAfter = invoke.stateAfter();
            // stackSize is tested first so that stackAt is never asked for index -1 on an empty
            // stack.
            if (stateAfter.stackSize() == 0 || stateAfter.stackAt(stateAfter.stackSize() - 1) != allocatedObject.getVirtualObject()) {
                // The allocated object must be on top of the expression stack.
                return;
            }

            // Together with the previous check, this means the top stack slot is the only place in
            // stateAfter that refers to the object.
            if (!containsSingleMatch(stateAfter.values(), allocatedObject.getVirtualObject())) {
                // The allocated object must appear only once in the state.
                return;
            }

            // In the throwing case the state after the call is rebuilt with the Object on top
            // popped, because the throwing factory produces no value. The old state is deleted
            // only after the invoke holds the copy.
            var throwAllocatedObject = tryMatchExceptionUnwind(providers, invoke, allocatedObject);
            if (throwAllocatedObject) {
                invoke.setStateAfter(stateAfter.duplicateModified(graph, stateAfter.bci, stateAfter.getStackState(), JavaKind.Object, null, null, null, false));
                stateAfter.safeDelete();
            }

            // The flag selects between a factory that returns the new object and one that throws
            // it. The rest of this method relies on the first having an Object result and the
            // second a void one, as the asserts below check.
            ResolvedJavaMethod factoryMethod = FactoryMethodSupport.singleton().lookup((AnalysisMetaAccess) providers.getMetaAccess(), (AnalysisMethod) callTarget.targetMethod(), throwAllocatedObject);

            ValueNode[] argumentsWithReceiver = callTarget.arguments().toArray(ValueNode.EMPTY_ARRAY);
            // The receiver is argument 0 and is dropped, because the static factory creates it: a
            // constructor call (obj, x, y) becomes factory(x, y).
            ValueNode[] argumentsWithoutReceiver = Arrays.copyOfRange(argumentsWithReceiver, 1, argumentsWithReceiver.length);
            // The stamp is non-null and typed with the allocated class, which matches what a
            // successful allocation yields.
            var returnStamp = StampFactory.forDeclaredType(graph.getAssumptions(), allocatedType, true);
            var factoryCallTarget = graph.add(new SubstrateMethodCallTargetNode(CallTargetNode.InvokeKind.Static, factoryMethod, argumentsWithoutReceiver, returnStamp));
            factoryCallTarget.setNodeSourcePosition(callTarget.getNodeSourcePosition());
            // Swapping the call target at its usages points the existing invoke at the factory;
            // the invoke node itself keeps its exception edge and states.
            callTarget.replaceAtAllUsages(factoryCallTarget, true);
            callTarget.safeDelete();

            // Frame states that rebuild the object from its virtual description are rewritten to
            // refer to the invoke's value directly, because the object no longer comes from a
            // commit here.
            for (var materializedObjectState : allocatedObject.usages().filter(MaterializedObjectState.class).snapshot()) {
                VMError.guarantee(materializedObjectState.materializedValue() == allocatedObject);
                for (var frameState : materializedObjectState.usages().filter(FrameState.class).snapshot()) {
                    var n = frameState.virtualObjectMappingCount();
                    for (var i = 0; i < n; ++i) {
                        if (frameState.virtualObjectMappingAt(i) == materializedObjectState) {
                            // The mapping is removed and the invoke is substituted for the virtual
                            // object in the same state, which keeps that state's values and
                            // mappings consistent. The break relies on each mapping being
                            // registered only once.
                            frameState.virtualObjectMappings().remove(i);
                            frameState.values().replaceAll(value -> value == allocatedObject.getVirtualObject() ? invoke : value);
                            assert !frameState.virtualObjectMappings().contains(materializedObjectState) : "Each MaterializedObjectState must be registered only once in the object mappings";
                            break;
                        }
                    }
                }
                // After the loop every frame state usage is gone. Any usage that remains is a kind
                // of node this rewrite does not handle, so compilation stops with an error.
                if (!materializedObjectState.usages().isEmpty()) {
                    throw GraalError.shouldNotReachHere("Unexpected usages of MaterializedObjectState: " + materializedObjectState.usages().first());
                }
                materializedObjectState.safeDelete();
            }

            if (throwAllocatedObject) {
                assert invoke.getStackKind() == JavaKind.Void;
                // The normal successor is Begin followed by End into the merge. Killing from the
                // End removes the merge path that expected a returned object, and the Begin stays
                // to anchor the new dead end.
                GraphUtil.killCFG(invoke.next().next());
                assert invoke.next().next() == null;

                // A LoweredDeadEndNode marks that control does not continue after the Begin,
                // because the chosen factory variant leaves by throwing.
                FixedNode deadEnd = graph.add(new LoweredDeadEndNode());
                invoke.next().setNext(deadEnd);

                // If allocatedObject is now dead, it is removed as well.
                if (allocatedObject.isAlive()) {
                    GraalError.guarantee(allocatedObject.hasNoUsages(), "Unexpected usages of allocated object: %s", allocatedObject.usages().first());
                    allocatedObject.safeDelete();
                }
            } else {
                // The invoke takes over the allocation's role: it receives the non-null
                // allocated-type stamp, and every user of allocatedObject now reads the factory's
                // return value.
                invoke.setStamp(returnStamp.getTrustedStamp());
                assert invoke.getStackKind() == JavaKind.Object;
                allocatedObject.replaceAtAllUsages(invoke, true);
                allocatedObject.safeDelete();
            }
        }
    }

    /**
     * Returns true only for a Throwable allocation whose normal path (Begin, then End) and
     * exception path (ExceptionObject, then End) reach the same merge, and whose single phi there
     * takes allocatedObject from the normal end and the exception object from the exception end.
     * That is the shape in which either outcome continues with a Throwable into one place, so a
     * factory that throws the new object can stand in for both paths.
     */
    private static boolean tryMatchExceptionUnwind(CoreProviders providers, InvokeWithExceptionNode invoke, AllocatedObjectNode allocatedObject) {
        if (!providers.getMetaAccess().lookupJavaType(Throwable.class).isAssignableFrom(allocatedObject.getVirtualObject().type())) {
            return false;
        }

        if (!(invoke.next() instanceof BeginNode) || !(invoke.next().next() instanceof EndNode)) {
            return false;
        }
        var normalEnd = (EndNode) invoke.next().next();

        if (!(invoke.exceptionEdge() instanceof ExceptionObjectNode) || !(invoke.exceptionEdge().next() instanceof EndNode)) {
            return false;
        }

        var exceptionObject = (ExceptionObjectNode) invoke.exceptionEdge();
        var exceptionEnd = (EndNode) exceptionObject.next();
        if (normalEnd.merge() != exceptionEnd.merge()) {
            return false;
        }

        AbstractMergeNode merge = normalEnd.merge();
        // With a second phi, some other value would depend on which path was taken, so the merge
        // could not be treated as receiving only the Throwable.
        if (merge.phis().count() != 1) {
            return false;
        }
        PhiNode phi = (PhiNode) merge.phis().first();
        if (phi.valueAt(normalEnd) != allocatedObject || phi.valueAt(exceptionEnd) != exceptionObject) {
            return false;
        }

        return true;
    }
}
