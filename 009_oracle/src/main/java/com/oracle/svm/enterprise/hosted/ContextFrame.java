package com.oracle.svm.enterprise.hosted;

import jdk.vm.ci.meta.ResolvedJavaMethod;

/**
 * One frame of a calling context: a method and the bytecode index in it. A context is a list of
 * frames, innermost first, and two contexts are equal when their frames are.
 */
public record ContextFrame(ResolvedJavaMethod method, int bci) {

    @Override
    public String toString() {
        // Prints the method as holder.name(parameter types), then " @ " and the bytecode index.
        return method.format("%H.%n(%p)") + " @ " + bci;
    }
}
