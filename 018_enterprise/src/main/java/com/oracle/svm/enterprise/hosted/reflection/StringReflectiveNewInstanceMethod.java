/*
 * Builds the reflective new-instance graph for String. While String inlining is on, the allocation
 * is a TypeAllocationNode and the constructor invocation is inlined into the graph. When inlining
 * is off, or the target is not a hosted type or method, allocation falls back to the base class
 * and the invoke is left as it is.
 */
package com.oracle.svm.enterprise.hosted.reflection;

import com.oracle.svm.enterprise.core.DebugOptions;
import com.oracle.svm.enterprise.core.guards.TypeAllocationNode;
import com.oracle.svm.hosted.meta.HostedMethod;
import com.oracle.svm.hosted.meta.HostedType;
import com.oracle.svm.reflect.hosted.ReflectionGraphKit;
import com.oracle.svm.reflect.hosted.ReflectiveNewInstanceMethod;

import java.lang.reflect.Constructor;

import jdk.vm.ci.meta.ResolvedJavaMethod;
import jdk.vm.ci.meta.ResolvedJavaType;

import jdk.graal.compiler.nodes.InvokeWithExceptionNode;
import jdk.graal.compiler.nodes.ValueNode;

/**
 * Allows java.lang.String instantiation through the standard {@linkplain ReflectiveNewInstanceMethod} mechanism.
 */
class StringReflectiveNewInstanceMethod extends ReflectiveNewInstanceMethod {

    StringReflectiveNewInstanceMethod(String name, ResolvedJavaMethod method, Constructor<?> ctor) {
        super(name, method, ctor);
    }

    /**
     * Inlines only invokes whose target is a HostedMethod while String inlining is on; other
     * invokes are left untouched, and the base implementation is never called.
     */
    protected void processInvoke(ReflectionGraphKit kit, InvokeWithExceptionNode invoke) {
        ResolvedJavaMethod targetMethod = invoke.getTargetMethod();
        if (targetMethod instanceof HostedMethod && DebugOptions.useStringInlining()) {
            kit.inline(invoke, "String constructors must be inlined for the String inlining optimization", "ReflectiveNewStringInstanceMethod");
        }
    }

    @Override
    protected ValueNode createNewInstanceNode(ResolvedJavaType targetType) {
        if (targetType instanceof HostedType && DebugOptions.useStringInlining()) {
            return new TypeAllocationNode(targetType, null);
        }
        return super.createNewInstanceNode(targetType);
    }
}
