/*
 * Changes how JNI call wrappers build object allocations when string inlining is on. For a String
 * constructor, createNewObjectCall allocates through the overridden createNewInstance and calls
 * the constructor on that fresh object. It then inlines the call and returns a phi joining the
 * object and a null constant at the merge after the invoke. With the option off, or for any other
 * method or type, both methods defer to the superclass.
 */
package com.oracle.svm.enterprise.jni;

import com.oracle.svm.enterprise.core.DebugOptions;
import com.oracle.svm.enterprise.core.guards.TypeAllocationNode;
import com.oracle.svm.enterprise.hosted.stringinlining.StringValueLookup;
import com.oracle.svm.hosted.meta.HostedMethod;
import com.oracle.svm.hosted.meta.HostedType;
import com.oracle.svm.jni.hosted.JNIGraphKit;
import com.oracle.svm.jni.hosted.JNIJavaCallWrapperMethodSupport;

import jdk.vm.ci.meta.JavaKind;
import jdk.vm.ci.meta.ResolvedJavaMethod;
import jdk.vm.ci.meta.ResolvedJavaType;

import jdk.graal.compiler.core.common.type.Stamp;
import jdk.graal.compiler.core.common.type.StampFactory;
import jdk.graal.compiler.java.FrameStateBuilder;
import jdk.graal.compiler.nodes.AbstractMergeNode;
import jdk.graal.compiler.nodes.CallTargetNode;
import jdk.graal.compiler.nodes.ConstantNode;
import jdk.graal.compiler.nodes.InvokeWithExceptionNode;
import jdk.graal.compiler.nodes.ValueNode;
import jdk.graal.compiler.nodes.ValuePhiNode;
import jdk.graal.compiler.nodes.calc.FloatingNode;
import jdk.graal.compiler.nodes.java.AbstractNewObjectNode;

public final class StringCallWrapperSupport extends JNIJavaCallWrapperMethodSupport {
    @Override
    public ValueNode createNewObjectCall(JNIGraphKit kit, ResolvedJavaMethod method, FrameStateBuilder frameState, ValueNode... args) {
        // All three conditions must hold. A non-hosted method or a constructor that
        // StringValueLookup does not recognize takes the ordinary superclass path.
        if (method instanceof HostedMethod && DebugOptions.useStringInlining() &&
                        StringValueLookup.getInstance().isStringConstructor((HostedMethod) method)) {
            // This goes through the createNewInstance override below, so a string type gets a
            // TypeAllocationNode instead of the superclass allocation.
            AbstractNewObjectNode newObj = createNewInstance(kit, method.getDeclaringClass(), true);
            int bci = kit.bci();
            // Slot 0 is the receiver of the special invoke. Overwriting it makes the constructor
            // initialize the object just allocated rather than the value the caller put there.
            args[0] = newObj;
            InvokeWithExceptionNode invokeNode = startInvokeWithRetainedException(kit, method, CallTargetNode.InvokeKind.Special, frameState, bci, args);
            // The merge joins the continuations after the invoke and needs a frame state at the
            // call's bci, the same bci the invoke was started with.
            AbstractMergeNode mergeNode = kit.endInvokeWithException();
            mergeNode.setStateAfter(frameState.create(bci, mergeNode));

            // After inlining, the constructor body works directly on newObj. The reason string
            // passed here states why the inlining is required.
            kit.inline(invokeNode, "String constructors must be inlined for the String inlining optimization", "JNIJavaCallWrapperMethod");

            // The third argument is false, so the stamp is not non-null. One phi input is the null
            // constant, so a non-null stamp would be wrong.
            Stamp phiStamp = StampFactory.forDeclaredType(null, method.getDeclaringClass(), false).getTrustedStamp();
            FloatingNode nullConstant = kit.unique(ConstantNode.defaultForKind(JavaKind.Object));
            // The first phi input, newObj, pairs with the merge's first end and the null constant
            // with the second. The phi is added as a new node without searching for an equal
            // existing one.
            return (ValueNode) kit.getGraph().addWithoutUnique(new ValuePhiNode(phiStamp, mergeNode, newObj, nullConstant));
        } else {
            return super.createNewObjectCall(kit, method, frameState, args);
        }
    }

    @Override
    protected AbstractNewObjectNode createNewInstance(JNIGraphKit kit, ResolvedJavaType type, boolean fillContents) {
        // fillContents is not forwarded to TypeAllocationNode. Only hosted types that
        // StringValueLookup reports as string types take this branch.
        if (type instanceof HostedType && DebugOptions.useStringInlining() && StringValueLookup.getInstance().isStringType((HostedType) type)) {
            return (AbstractNewObjectNode) kit.append(new TypeAllocationNode(type, null));
        }
        return super.createNewInstance(kit, type, fillContents);
    }
}
